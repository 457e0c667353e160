/*
 * Pairs an integer state with a value, and only state 1 counts as success.
 */
package app.core;

public final class Outcome {

    public final int state;
    public final int value;

    public boolean isSuccess() {
        return state == 1;
    }

    public Outcome(int state, int value) {
        this.state = state;
        this.value = value;
    }
}

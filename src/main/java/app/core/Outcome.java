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

    // A successful read that found at least one balance.
    public boolean isAvailable() {
        return state == 1 && value > 0;
    }

    public Outcome(int state, int value) {
        this.state = state;
        this.value = value;
    }
}

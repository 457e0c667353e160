/*
 * Upcoming occurrences gathered while scanning commitments; the scan keeps at most 50 of them.
 */
package app.core;

import java.util.ArrayList;

public final class TopBuffer {
    public final ArrayList entries = new ArrayList();
}

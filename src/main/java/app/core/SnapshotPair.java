/*
 * Holds a JalaliDate and a BigFraction together in final fields set once by the constructor.
 */
package app.core;

public final class SnapshotPair {
        public final JalaliDate snapshot;
        public final BigFraction source;
        public SnapshotPair(JalaliDate snapshot, BigFraction source) {
            this.snapshot = snapshot;
            this.source = source;
        }
}

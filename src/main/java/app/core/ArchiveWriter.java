/*
 * One inbox message kept in the source store: its row id and physical digest, the bank it was
 * read for (sender), the sender's address, its arrival time, its body and the parser rule.
 */
package app.core;

public final class ArchiveWriter {
    public final long id;
    public final String physicalDigest;
    public final String sender;
    public final String address;
    public final long time;
    public final String body;
    public final int rule;

    public ArchiveWriter(long id, String physicalDigest, String bank, String address, long time, String body, int rule) {
        this.id = id;
        this.physicalDigest = physicalDigest;
        this.sender = bank;
        this.address = address;
        this.time = time;
        this.body = body;
        this.rule = rule;
    }
}

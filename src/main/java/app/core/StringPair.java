/*
 * Value pair of two strings compared by content. equals and hashCode both use both fields, so
 * equal pairs hash alike, and a null field makes either method throw.
 */
package app.core;

public final class StringPair {
    public final String first;
    public final String second;

    public StringPair(String first, String second) {
        this.first = first;
        this.second = second;
    }

    @Override
    public final boolean equals(Object o) {
        if (!(o instanceof StringPair)) return false;
        StringPair p = (StringPair) o;
        return first.equals(p.first) && second.equals(p.second);
    }

    @Override
    public final int hashCode() {
        return first.hashCode() * 31 + second.hashCode();
    }
}

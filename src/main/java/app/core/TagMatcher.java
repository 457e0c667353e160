/*
 * Tells whether a tag is the given one. Tags are names typed by hand, so two tags are the same
 * when they agree after trimming, whatever their case: "Food" matches " food ". Mode 0 checks a
 * tag being typed against the tags already kept; mode 4 finds the tag to drop from a selection.
 */
package app.core;

import java.util.function.Predicate;

public final class TagMatcher implements Predicate<Object> {
    public final String tag;
    public final int mode;

    public TagMatcher(String tag, int mode) {
        this.tag = tag;
        this.mode = mode;
    }

    @Override
    public boolean test(Object other) {
        return other != null && ((String) other).trim().equalsIgnoreCase(tag.trim());
    }
}

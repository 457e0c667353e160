/*
 * Filter settings that filterItems uses to pick at most eight tags from a given set, in stable
 * insertion order. The choice has three stages: an exclusive mode that takes the tags as given,
 * then a preferred set (fallback or allowed) checked for membership, then, while room remains, a
 * pass over the tags themselves or over recent date keys.
 */
package app.core;

import java.util.LinkedHashSet;
import java.util.Set;

public final class FilterSpec {
    public final LinkedHashSet allowed;
    public final boolean includeAll;
    public final boolean includeRecent;
    public final String currentTag;
    public final boolean exclusive;
    public final String selectedTag;
    public final Set fallback;
    public final boolean limitFlag;

    public FilterSpec(
            LinkedHashSet allowed,
            boolean includeAll,
            boolean includeRecent,
            String currentTag,
            boolean exclusive,
            String selectedTag,
            Set fallback,
            boolean limitFlag) {
        this.allowed = allowed;
        this.includeAll = includeAll;
        this.includeRecent = includeRecent;
        this.currentTag = currentTag;
        this.exclusive = exclusive;
        this.selectedTag = selectedTag;
        this.fallback = fallback;
        this.limitFlag = limitFlag;
    }

    /** Collects at most 8 of the given tags, in the order chosen by this spec. */
    public final LinkedHashSet filterItems(Set tags) {
        LinkedHashSet<String> out = new LinkedHashSet<>();
        // In exclusive mode, when currentTag differs from selectedTag, the first eight tags in
        // iteration order are taken. currentTag must be non-null here. When the two tags are
        // equal, control falls through to the preferred-set stage.
        if (exclusive && !currentTag.equals(selectedTag)) {
            for (Object t : tags) {
                out.add((String) t);
                if (out.size() == 8) break;
            }
            return out;
        }
        // fallback replaces allowed only when the spec is not exclusive and both selectedTag and
        // fallback are set. In that case, as with includeAll, no further tags are added after this
        // stage.
        boolean libelle = !exclusive && selectedTag != null && fallback != null;
        Set<String> candidates = libelle ? fallback : allowed;
        for (String candidate : candidates) {
            if (tags.contains(candidate)) out.add(candidate);
            // The size check after each candidate stops the loop at eight; for example, ten
            // matching candidates yield only the first eight.
            if (out.size() == 8) return out;
        }
        if (includeAll || libelle) return out;
        // With includeRecent, the remaining slots go to the tags in their own order. Otherwise
        // they go to recent date keys from today's BalanceSnapshot that also appear in tags. Tags
        // already chosen are not added twice.
        Set<String> destinations = includeRecent ? tags : HistoryLoader.recentDateKeys(JalaliDate.today(limitFlag));
        for (String dated : destinations) {
            if (tags.contains(dated)) out.add(dated);
            if (out.size() == 8) break;
        }
        return out;
    }
}

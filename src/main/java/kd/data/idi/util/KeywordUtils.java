package kd.data.idi.util;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * Entries of a sensitive-word library: one text, entries separated by a delimiter.
 */
public class KeywordUtils {

    private static List<String> entries(String text, String delimiter) {
        List<String> entries = new ArrayList<>();
        if (text == null) {
            return entries;
        }
        for (String entry : text.split(Pattern.quote(delimiter))) {
            if (!entry.trim().isEmpty()) {
                entries.add(entry.trim());
            }
        }
        return entries;
    }

    /** False for null and for text holding no entry, e.g. only delimiters. */
    public static boolean validateEntries(String text, String delimiter) {
        return !entries(text, delimiter).isEmpty();
    }

    /** Entries occurring more than once, each named once, in order of first repeat; never null. */
    public static List<String> findDuplicates(String text, String delimiter) {
        Set<String> seen = new LinkedHashSet<>();
        Set<String> duplicates = new LinkedHashSet<>();
        for (String entry : entries(text, delimiter)) {
            if (!seen.add(entry)) {
                duplicates.add(entry);
            }
        }
        return new ArrayList<>(duplicates);
    }

    /** The entries without their repeats, first occurrences kept in order; null stays null. */
    public static String removeDuplicates(String text, String delimiter) {
        return text == null ? null : String.join(delimiter, new LinkedHashSet<>(entries(text, delimiter)));
    }
}

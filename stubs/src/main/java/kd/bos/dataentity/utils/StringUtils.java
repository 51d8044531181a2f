// Stand-in for the host platform's string helpers (blank checks treat any object by its text).
package kd.bos.dataentity.utils;

import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

public class StringUtils {

    private StringUtils() {
    }

    public static boolean isBlank(Object value) {
        return value == null || value.toString().trim().isEmpty();
    }

    public static boolean isNotBlank(Object value) {
        return !isBlank(value);
    }

    public static boolean isEmpty(String value) {
        return value == null || value.isEmpty();
    }

    public static boolean isNotEmpty(String value) {
        return !isEmpty(value);
    }

    public static boolean equals(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    public static String join(Object[] values, char separator) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < values.length; i++) {
            if (i > 0) {
                sb.append(separator);
            }
            sb.append(values[i] == null ? "" : values[i]);
        }
        return sb.toString();
    }

    /** Replaces at most max occurrences (all when max is negative). */
    public static String replace(String text, String search, String replacement, int max) {
        if (text == null || search == null || search.isEmpty() || replacement == null || max == 0) {
            return text;
        }
        StringBuilder sb = new StringBuilder();
        int start = 0;
        int found;
        while (max != 0 && (found = text.indexOf(search, start)) >= 0) {
            sb.append(text, start, found).append(replacement);
            start = found + search.length();
            max--;
        }
        return sb.append(text.substring(start)).toString();
    }

    /** The parts between any of the separator characters, empty parts dropped. */
    public static String[] split(String text, String separatorChars) {
        if (text == null) {
            return null;
        }
        List<String> parts = new ArrayList<>();
        StringTokenizer st = new StringTokenizer(text, separatorChars);
        while (st.hasMoreTokens()) {
            parts.add(st.nextToken());
        }
        return parts.toArray(new String[0]);
    }

    /** The part of the text from start to end, both clamped to the text; null for null. */
    public static String substring(String str, int start, int end) {
        if (str == null) {
            return null;
        }
        int to = Math.min(end, str.length());
        int from = Math.max(0, Math.min(start, to));
        return str.substring(from, to);
    }
}

/*
 * Static helpers, never instantiated, for display text, hashing, small numeric bounds and reading
 * values out of maps parsed from JSON. The typed map getters all go through getValue, so a null
 * map and a missing key behave the same. hash and hashEmail share digest and hex, and
 * clearCacheDirectory walks the tree with deleteRecursively. Nothing here keeps state, so the
 * methods can be called in any order.
 */
package flipboard.toolbox;

import android.text.TextUtils;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Helpers for strings, lists of constants, numbers and the maps JSON is read into.
 */
public final class StringUtil {

    private StringUtil() {
    }

    // ---- strings

    public static boolean isEmpty(CharSequence s) {
        return s == null || s.length() == 0;
    }

    /** Whether the string is null or only whitespace. */
    public static boolean isBlank(String s) {
        // String.trim drops every character up to U+0020, so a string made only of tabs, newlines
        // or other control characters counts as blank too.
        return s == null || s.trim().length() == 0;
    }

    /**
     * Null-safe: two nulls are equal, a null and a non-null never are, and otherwise String.equals
     * decides, so case matters.
     */
    public static boolean equals(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    /**
     * Same null rule, but the first object's own equals decides, so e.g. Integer 1 and Long 1L are
     * not equal.
     */
    public static boolean objectsEqual(Object a, Object b) {
        return a == null ? b == null : a.equals(b);
    }

    /** The first letter in upper case, e.g. "share" gives "Share". */
    public static String capitalize(String s) {
        if (isEmpty(s)) {
            return s;
        }
        // Upper-cases with the device's default locale, so the result can differ between locales;
        // the rest of the string is kept as is.
        return s.substring(0, 1).toUpperCase(Locale.getDefault()) + s.substring(1);
    }

    /** Every word capitalized, e.g. "my magazines" gives "My Magazines". */
    public static String toTitle(String s) {
        if (isEmpty(s)) {
            return s;
        }
        StringBuilder sb = new StringBuilder(s.length());
        boolean startOfWord = true;
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            // Only the first character after whitespace is changed and later letters keep their
            // case, so "mY bOOK" gives "MY BOOK". The flag starts true so the very first character
            // is capitalized.
            sb.append(startOfWord ? Character.toUpperCase(c) : c);
            startOfWord = Character.isWhitespace(c);
        }
        return sb.toString();
    }

    /** The text as a string for display: null gives "". */
    public static String toDisplayString(CharSequence text) {
        return text == null ? "" : text.toString();
    }

    /** A name for an identifier, e.g. "google_reader" gives "Google Reader". */
    public static String toDisplayName(String id) {
        if (id == null) {
            return null;
        }
        // Underscores and hyphens become spaces and the ends are trimmed before capitalizing, e.g.
        // "google-reader_" gives "google reader" and then "Google Reader".
        return toTitle(id.replace('_', ' ').replace('-', ' ').trim());
    }

    public static String asString(Object o) {
        // Keeps null as null rather than the text "null" that String.valueOf would give; any other
        // object goes through its toString.
        return o == null ? null : String.valueOf(o);
    }

    public static String stringValue(Object o) {
        return asString(o);
    }

    /** At most {@code maxLength} characters, the cut marked with an ellipsis. */
    public static String truncate(String s, int maxLength) {
        if (s == null || s.length() <= maxLength) {
            return s;
        }
        // Keeps maxLength - 1 characters so the ellipsis brings the total to maxLength, e.g.
        // ("Magazines", 5) gives "Maga…".
        return s.substring(0, Math.max(0, maxLength - 1)) + "\u2026";
    }

    /** The format with its {@code %s} placeholders filled, e.g. ("Swipe up or %s", "Sign in"). */
    public static String format(String format, String arg) {
        return Formatter.format(format, arg);
    }

    /** The text with JSON-like nesting ({}, [] and ,) broken into indented lines. */
    public static String prettyPrint(String text) {
        // Tracks the nesting depth and indents two spaces per level after each break; the capacity
        // is only an initial guess.
        StringBuilder sb = new StringBuilder(text.length() * 2);
        int depth = 0;
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            switch (c) {
                case '{':
                case '[':
                    depth++;
                    sb.append(c).append('\n');
                    indent(sb, depth);
                    break;
                case '}':
                case ']':
                    // Depth never drops below zero, so an unmatched closer doesn't skew later
                    // lines. Example: "{a:[1,2]}" becomes the lines "{", "  a:[", "    1,", "
                    // 2", "  ]", "}".
                    depth = Math.max(0, depth - 1);
                    sb.append('\n');
                    indent(sb, depth);
                    sb.append(c);
                    break;
                case ',':
                    sb.append(c).append('\n');
                    indent(sb, depth);
                    break;
                default:
                    sb.append(c);
            }
        }
        return sb.toString();
    }

    private static void indent(StringBuilder sb, int depth) {
        for (int i = 0; i < depth; i++) {
            sb.append("  ");
        }
    }

    /** A file-name-safe hash of the string (hex MD5). */
    public static String hash(String s) {
        return hex(digest("MD5", s));
    }

    /** The SHA-1 of the (already normalized) address, in hex, so the address itself isn't sent. */
    public static String hashEmail(String email) {
        return hex(digest("SHA-1", email));
    }

    /**
     * Hashes the UTF-8 bytes of the string. Every Java platform must provide MD5, SHA-1 and UTF-8,
     * so the catch only turns the checked exceptions into an unchecked one.
     */
    private static byte[] digest(String algorithm, String s) {
        try {
            return MessageDigest.getInstance(algorithm).digest(s.getBytes("UTF-8"));
        } catch (NoSuchAlgorithmException | UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String hex(byte[] bytes) {
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            // Two lowercase hex digits per byte; masking with 0xf discards the sign extension of
            // negative bytes, e.g. byte 0xA3 (-93) gives "a3". A 16-byte MD5 becomes 32
            // characters, a 20-byte SHA-1 40.
            sb.append(Character.forDigit((b >> 4) & 0xf, 16)).append(Character.forDigit(b & 0xf, 16));
        }
        return sb.toString();
    }

    // ---- lists

    @SafeVarargs
    public static <T> List<T> asList(T... items) {
        // Copies into an ArrayList so the result can grow and shrink, unlike the fixed-size view
        // Arrays.asList returns.
        return new ArrayList<>(Arrays.asList(items));
    }

    /** An unmodifiable list of the items. */
    public static List<String> toList(String[] items) {
        // Arrays.asList wraps the array without copying, so later writes to the array still show
        // through the unmodifiable list.
        return Collections.unmodifiableList(Arrays.asList(items));
    }

    // ---- numbers

    /**
     * The middle one of the three values: the value held within the two bounds, whichever
     * order the value and bounds are given in.
     */
    public static float clamp(float a, float b, float c) {
        // Takes the middle value by min and max, e.g. (5, 0, 3): min(5,0)=0, max(5,0)=5,
        // min(5,3)=3, max(0,3)=3; and (-1, 0, 3) gives max(-1, min(0,3)) = 0.
        return Math.max(Math.min(a, b), Math.min(Math.max(a, b), c));
    }

    public static float clamp(float value, int min, int max) {
        return clamp(value, (float) min, (float) max);
    }

    /** The value held within 0 and max. */
    public static int clamp(int value, int max) {
        // The lower bound wins, so a negative max gives 0, e.g. (7, -2) gives max(0, -2) = 0.
        return Math.max(0, Math.min(value, max));
    }

    public static int max(int[] values) {
        // Starting at Integer.MIN_VALUE means an empty array returns that value rather than
        // failing.
        int max = Integer.MIN_VALUE;
        for (int v : values) {
            max = Math.max(max, v);
        }
        return max;
    }

    public static int min(int a, int b) {
        return Math.min(a, b);
    }

    // ---- maps read from JSON

    /** The member under the key, as the type the caller expects (unchecked), or null. */
    @SuppressWarnings("unchecked")
    public static <T> T getValue(Map<?, ?> map, String key) {
        // The cast is unchecked, so a wrong type fails only where the caller assigns the result.
        return map == null ? null : (T) map.get(key);
    }

    public static String getString(Map<?, ?> map, String key) {
        // Reads as Object so no cast can fail here; members that aren't strings go through
        // toString, e.g. a parsed number 3.0 gives "3.0".
        Object value = StringUtil.<Object>getValue(map, key);
        return value == null ? null : value.toString();
    }

    /** A boolean member (true/false or "true"/"false"), or the default when it is absent. */
    public static boolean getBoolean(Map<?, ?> map, String key, boolean defaultValue) {
        Object value = StringUtil.<Object>getValue(map, key);
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        if (value instanceof String) {
            // Any string other than "true" (ignoring case) gives false, not the default, e.g.
            // "yes" gives false; numbers and other types give the default.
            return Boolean.parseBoolean((String) value);
        }
        return defaultValue;
    }

    /** An object member, or null when it is absent or not an object. */
    @SuppressWarnings("unchecked")
    public static Map<String, Object> getMap(Map<?, ?> map, String key) {
        Object value = StringUtil.<Object>getValue(map, key);
        return value instanceof Map ? (Map<String, Object>) value : null;
    }

    /** The strings of one locale out of a map holding each locale's strings under its code. */
    public static Map<String, Object> extractLocale(Map<String, Object> map, String locale) {
        // Null when the locale has no entry or its entry isn't an object.
        return getMap(map, locale);
    }

    // ---- files

    /**
     * Clears a cache directory that is no longer the one in use: its files are deleted, the
     * directory itself is kept.
     */
    public static void clearCacheDirectory(File dir) {
        // A null directory, or a path that isn't a directory, gives a null listing, and nothing is
        // deleted.
        File[] files = dir == null ? null : dir.listFiles();
        if (files != null) {
            for (File file : files) {
                deleteRecursively(file);
            }
        }
    }

    private static void deleteRecursively(File file) {
        // Children go before the file itself because File.delete can't remove a directory that
        // still has entries; for a plain file listFiles returns null and only the file is deleted.
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteRecursively(child);
            }
        }
        file.delete();
    }
}

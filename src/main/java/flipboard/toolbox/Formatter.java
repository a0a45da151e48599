/*
 * Expands printf-style patterns into a growable char buffer, reporting bad patterns or arguments
 * through logSuppressed on standard output and writing "???" or stopping early instead of
 * throwing. A Formatter holds a pattern and its arguments. On the first toString it builds a
 * FormatBuffer and runs appendFormat. appendFormat parses each % spec into the shared width,
 * precision and flag fields, then calls appendArg on the inner buffer, which reads those same
 * fields to render and pad the argument. Because the fields are scratch state overwritten for
 * every spec, parsing must finish before each appendArg call, and concurrent toString calls on one
 * instance would share that state.
 */
package flipboard.toolbox;

/**
 * A lightweight string formatter. It tries to be resilient to bad calling code: formatting
 * problems are reported through {@link #logSuppressed(RuntimeException)} instead of being thrown,
 * and extra arguments beyond the placeholders are ignored.
 */
public class Formatter {
    /**
     * The named hex arrays closely match varieties of printf's %x and %X.
     */
    static final char[] HEX_UPPER = "0123456789ABCDEF".toCharArray();
    static final char[] HEX_LOWER = "0123456789abcdef".toCharArray();

    /**
     * Matched as a prefix, so frames from inner classes such as Formatter$FormatBuffer are also
     * skipped at the top of traces.
     */
    static final String FORMATTER_CLASS_NAME = Formatter.class.getName();

    /**
     * A non-static inner class, so appendArg and appendPadded read width, precision and flags
     * directly from the enclosing Formatter.
     */
    final class FormatBuffer implements CharSequence {
        /**
         * Only chars[0, length) holds output; the rest is spare capacity.
         */
        char[] chars;
        int length;

        FormatBuffer(int initialCapacity) {
            chars = new char[initialCapacity];
        }

        @Override public final char charAt(int index) {
            // Bounds are checked against length, not the array size, because slots past length are
            // unused capacity.
            if (index >= length) {
                throw new IndexOutOfBoundsException(index + " >= limit=" + length);
            }
            return chars[index];
        }

        @Override public final CharSequence subSequence(int start, int end) {
            throw new UnsupportedOperationException();
        }

        @Override public final int length() {
            return length;
        }

        final void append(char ch) {
            if (length == chars.length) {
                ensureCapacity(length + 1);
            }
            chars[length++] = ch;
        }

        /**
         * start marks where this argument's text begins, so the padding step below can measure and
         * shift exactly what this call rendered.
         */
        final void appendArg(char flag, Object arg) {
            int start = length;
            try {
                switch (flag) {
                case 'E':
                case 'e':
                    // For %e and %E the width doubles as the frame count; a null argument prints
                    // "null".
                    if (!appendThrowable((Throwable) arg, flag == 'E', width)) {
                        appendPadded("null");
                    }
                    break;
                case 'x':
                case 'X':
                    // Masking shows negatives in their own bit width, so Integer -1 renders as
                    // "ffffffff" rather than sixteen f's.
                    long n = ((Number) arg).longValue();
                    if (arg instanceof Integer) {
                        n &= 0xFFFFFFFFL;
                    } else if (arg instanceof Short) {
                        n &= 0xFFFFL;
                    } else if (arg instanceof Byte) {
                        n &= 0xFFL;
                    }
                    char[] src = flag == 'X' ? HEX_UPPER : HEX_LOWER;
                    int dst = length;
                    // Digits are appended lowest first and then reversed; the loop runs at least
                    // once, so 0 gives "0", and 255 appends 'f','f'.
                    for (; true;) {
                        append(src[(int) (n & 0xF)]);
                        if ((n >>>= 4) == 0) {
                            break;
                        }
                    }
                    reverseFrom(dst);
                    break;
                case 'c':
                    if (arg instanceof Character) {
                        append(((Character) arg).charValue());
                    } else {
                        // A numeric argument is truncated to 16 bits and used as a char code, so
                        // 65 gives 'A'.
                        append((char) (((Number) arg).intValue() & 0xFFFF));
                    }
                    break;
                case 'u':
                case 'd':
                    long value;
                    // Double goes through longValue and Float through intValue, so fractions are
                    // dropped. Other Number types are narrowed to a byte, and a non-Number is
                    // caught below as a ClassCastException. %u is handled exactly like %d.
                    if (arg instanceof Long || arg instanceof Double) {
                        value = ((Number) arg).longValue();
                    } else if (arg instanceof Integer || arg instanceof Float) {
                        value = ((Number) arg).intValue();
                    } else if (arg instanceof Short) {
                        value = ((Number) arg).shortValue();
                    } else {
                        value = ((Number) arg).byteValue();
                    }
                    if (value < 0) {
                        append('-');
                        value = -value;
                    }
                    // The sign is already written, so the reversal and the grouping commas only
                    // cover the digits.
                    int digitsStart = length;
                    for (int sig = 0; true; sig++) {
                        // A comma goes before every fourth digit counting from the lowest: 1234567
                        // is appended as "765,432,1" and reversed to "1,234,567".
                        if (grouping && sig == 3) {
                            append(',');
                            sig = 0;
                        }
                        append((char) ('0' + (value % 10)));
                        if ((value /= 10) == 0) {
                            break;
                        }
                    }
                    reverseFrom(digitsStart);
                    break;
                case 'f':
                    // Rendering goes through Float.toString, and extra fractional digits are cut,
                    // not rounded, keeping any exponent suffix. With %.2f, 3.14159f becomes
                    // "3.14".
                    String s = Float.toString(((Number) arg).floatValue());
                    if (precision >= 0) {
                        int len = s.indexOf('E') < 0 ? s.length() : s.indexOf('E');
                        int dot = s.lastIndexOf('.');
                        if (len - dot > precision) {
                            s = s.substring(0, dot + 1 + precision) + s.substring(len);
                        }
                    }
                    appendPadded(s);
                    break;
                case 's':
                    Object text = arg == null ? "null" : arg;
                    // A nested formatter is expanded in place.
                    if (text instanceof Formatter) {
                        Formatter nested = (Formatter) text;
                        // The nested formatter's own pattern and arguments are parsed straight
                        // into this buffer instead of calling its toString.
                        appendFormat(nested.pattern, nested.args);
                    } else {
                        appendPadded(text.toString());
                    }
                    break;
                default:
                    // An unknown conversion appends nothing, though the width padding below still
                    // applies.
                    logSuppressed(new IllegalArgumentException("%" + flag + ": not supported. SORRY!"));
                    break;
                }
            } catch (ClassCastException | NullPointerException e) {
                logSuppressed(new FormatException("%s not compatible with %%%s", arg == null ? null : arg.getClass(), flag));
                appendPadded("???");
            }

            // Padding is handled in a generic fashion (regardless of the flag)
            if (width > 0) {
                // argLength includes any left padding appendPadded already wrote, so that text
                // gets no extra filler; in practice this step right-pads left-justified output and
                // left-pads the digit, hex and char conversions.
                int argLength = length - start;
                int filler = width - argLength;
                if (filler > 0) {
                    char padChar = zeroPad ? '0' : ' ';
                    if (!leftJustify) {
                        // With zero padding, a minus sign stays in front and the zeros go after
                        // it: -42 at width 5 becomes "-0042".
                        if (zeroPad && (flag == 'd' || flag == 'u') && argLength > 0 && chars[start] == '-') {
                            start++;
                            argLength--;
                        }
                        if (length + filler >= chars.length) {
                            ensureCapacity(length + filler);
                        }
                        // The rendered text is shifted right by filler within the array, and the
                        // gap is then filled with the pad character.
                        System.arraycopy(chars, start, chars, start + filler, argLength);
                        length += filler;
                        while (--filler >= 0) {
                            chars[start++] = padChar;
                        }
                    } else {
                        // Left-justified output is padded after the text, with zeros if the 0 flag
                        // was also given.
                        while (argLength++ < width) {
                            append(padChar);
                        }
                    }
                }
            }
        }

        /**
         * Reverse <code>array[dst .. count]</code> in place. E.g., if the array is <code>[D,o,l,l,a,r,s]</code> and
         * <code>dst</code> is <code>1</code>, then the output array would be <code>[D,s,r,a,l,l,o]</code>.
         */
        private void reverseFrom(int dst) {
            char[] array = chars;
            int i = dst, j = length;
            char temp;
            while (j - i >= 2) {
                temp = array[i]; array[i++] = array[--j]; array[j] = temp;
            }
        }

        /**
         * Left-pads only when not left-justified; for example, "ab" at width 5 becomes "   ab".
         * Right padding is left to the generic step in appendArg.
         */
        private void appendPadded(String text) {
            int len = text.length();
            char padChar = zeroPad ? '0' : ' ';
            if (!leftJustify && width > 0) {
                for (int filler = width - len; --filler >= 0; ) {
                    append(padChar);
                }
            }
            // Grows before the bulk copy, because getChars writes straight into the array.
            if (length + len >= chars.length) {
                ensureCapacity(length + len);
            }
            text.getChars(0, len, chars, length);
            length += len;
        }

        /**
         * @return Whether something was actually appended to the buffer.
         */
        final boolean appendThrowable(Throwable throwable, boolean isStackTrace, int frames) {
            if (throwable == null) {
                return false;
            }
            if (appendThrowable(throwable.getCause(), isStackTrace, frames)) {
                appendPadded(isStackTrace ? "\n" : ", ");
            }
            // The '-' flag makes every frame count as shown; without it, only classes starting
            // with "flipboard." are printed.
            boolean original = leftJustify;
            StackTraceElement[] trace = throwable.getStackTrace();
            // A negative count uses its magnitude, and 0 (no width) means 20 frames.
            if (frames < 0) {
                frames = -frames;
            } else if (frames == 0) {
                frames = 20;
            }
            appendPadded(throwable.getClass().getName() + ": " + throwable.getLocalizedMessage());
            // Leading frames from the formatter itself, such as the FormatException created for
            // %t, are skipped until the first frame from another class.
            boolean skipFormatter = true;
            boolean noStack = true;
            boolean inEllipsis = false;
            for (int i = 0; i < trace.length && frames > 0; i++) {
                StackTraceElement element = trace[i];
                String className = element.getClassName();
                String summary;
                if (skipFormatter) {
                    if (className.startsWith(FORMATTER_CLASS_NAME)) {
                        continue;
                    } else {
                        skipFormatter = false;
                    }
                }
                // Non-flipboard frames don't use up the frame budget; each consecutive run of them
                // collapses into a single "...".
                if (original || className.startsWith("flipboard.")) {
                    if (isStackTrace) {
                        summary = element.toString();
                    } else {
                        // The short form uses the simple class name, giving for example
                        // "Foo:bar:42".
                        int dot = className.lastIndexOf('.');
                        if (dot >= 0) {
                            className = className.substring(dot + 1);
                        }
                        // Include just the class, method, and line number of the frame.
                        summary = Formatter.format("%s:%s:%d", className, element.getMethodName(), element.getLineNumber());
                    }
                    inEllipsis = false;
                    frames--;
                } else if (!inEllipsis) {
                    summary = "...";
                    inEllipsis = true;
                } else {
                    continue;
                }
                appendPadded(isStackTrace ? "\n    " : ", ");
                appendPadded(summary);
                noStack = false;
            }
            // Set when no frame was printed, either because the trace is empty or the budget was
            // zero.
            if (noStack) {
                appendPadded("<no stack trace>");
            }
            return true;
        }

        private void ensureCapacity(int capacity) {
            char[] temp = chars;
            // The new size is twice the requested capacity, so a request for 10 allocates 20; only
            // the used prefix is copied.
            chars = new char[capacity << 1];
            System.arraycopy(temp, 0, chars, 0, length);
        }

        @Override public final String toString() {
            return new String(chars, 0, length);
        }
    }

    /**
     * Describes a formatting problem.
     */
    static final class FormatException extends RuntimeException {
        /**
         * The message is built with Formatter itself, so a bad message pattern is logged rather
         * than thrown.
         */
        FormatException(String pattern, Object... args) {
            super(new Formatter(pattern, args).toString());
        }
    }

    /**
     * Allows you to pretend that the usual <code>String.format()</code> exists.
     */
    public static String format(String pattern, Object... args) {
        return new Formatter(pattern, args).toString();
    }

    /**
     * Joins the string forms of the items with the given separator.
     */
    public static String join(String separator, Iterable items) {
        // The separator goes before every item except the first; an empty Iterable gives "".
        int i = 0;
        StringBuilder buf = new StringBuilder();
        for (Object object : items) {
            if (i++ > 0) {
                buf.append(separator);
            }
            buf.append(object.toString());
        }
        return buf.toString();
    }

    final String pattern;
    final Object[] args;
    FormatBuffer out;

    /**
     * Scratch state for the current % spec: reset by appendFormat for each spec and read by
     * FormatBuffer while rendering.
     */
    boolean zeroPad, leftJustify, grouping, widthFromArgs;
    int width, precision;

    Formatter(final String pattern, Object... args) {
        this.pattern = pattern;
        this.args = args;
    }

    /**
     * argument counts sequential arguments. An explicit "%n$" index picks an argument without
     * moving that count.
     */
    final void appendFormat(final String pattern, final Object[] args) {
        final int limit = pattern.length();
        for (int i = 0, argument = 0; i < limit; i++) {
            char ch = pattern.charAt(i);
            if (ch != '%') {
                out.append(ch);
                continue;
            }
            // argument index, width, zeroFill, grouping, leftJustify
            final int start = i;
            // A leading run of digits 1-9 is an argument index if followed by '$', or else the
            // width: "%2$s" takes the second argument and "%5d" sets width 5. A leading '0' goes
            // to the flag loop instead, so "%05d" means zero padding at width 5.
            int group = 0;
            width = 0;
            // A '%' at the end of the pattern logs a malformed format and stops, keeping the
            // output written so far.
            if (checkIndex(++i, limit)) {
                return;
            }
            ch = pattern.charAt(i);
            if (ch >= '1' && ch <= '9') {
                int number = ch - '0';
                for (i++; i < limit; i++) {
                    ch = pattern.charAt(i);
                    if (ch >= '0' && ch <= '9') {
                        number = number * 10 + ch - '0';
                    } else {
                        if (ch == '$') {
                            group = number;
                            i++;
                            break;
                        }
                        width = number;
                        break;
                    }
                }
            }
            // Flags are reset for each spec. They are parsed only when no width has been read yet,
            // so "%2$-5s" still reads flags while "%5-s" does not.
            widthFromArgs = zeroPad = grouping = leftJustify = false;
            if (width == 0) {
                while (true) {
                    ch = pattern.charAt(i);
                    if (ch == '0') {
                        zeroPad = true;
                    } else if (ch == '*') {
                        widthFromArgs = true;
                    } else if (ch == ',') {
                        grouping = true;
                    } else if (ch == '-') {
                        leftJustify = true;
                    } else {
                        break;
                    }
                    if (++i < limit) {
                        ch = pattern.charAt(i);
                    } else {
                        break;
                    }
                }
                if (checkIndex(i, limit)) {
                    return;
                }
                // '*' takes the width from the next sequential argument: format("%*d", 4, 7) gives
                // "   7".
                if (widthFromArgs) {
                    if (argument >= args.length) {
                        logSuppressed(new FormatException("missing argument for %s at index %d", pattern.substring(start, i + 1), start));
                    } else {
                        width = ((Number) args[argument++]).intValue();
                    }
                } else {
                    while (ch >= '0' && ch <= '9') {
                        width = width * 10 + ch - '0';
                        if (++i < limit) {
                            ch = pattern.charAt(i);
                        } else {
                            break;
                        }
                    }
                }
            }
            if (checkIndex(i, limit)) {
                return;
            }
            // -1 means no precision; a '.' with no digits after it gives precision 0.
            precision = -1;
            if (ch == '.') {
                precision = 0;
                for (i++; i < limit; i++) {
                    ch = pattern.charAt(i);
                    if (ch >= '0' && ch <= '9') {
                        precision = precision * 10 + ch - '0';
                    } else {
                        break;
                    }
                }
            }
            if (checkIndex(i, limit)) {
                return;
            }
            // "%%" writes a literal percent. "%t" and "%T" dump the current call stack, using the
            // width as the frame count, without using up an argument.
            if (ch == '%') {
                out.append('%');
            } else if (ch == 't' || ch == 'T') {
                out.appendThrowable(new FormatException("dump stack"), ch == 'T', width);
            } else {
                // An explicit index is 1-based and leaves the sequential count alone, so in "%2$s
                // %s" the second spec takes argument 0.
                int arg = argument;
                if (group > 0) {
                    arg = group - 1;
                } else {
                    argument++;
                }
                if (arg < args.length) {
                    out.appendArg(ch, args[arg]);
                } else {
                    logSuppressed(new FormatException("missing argument for %s at index %d", pattern.substring(start, i + 1), start));
                    // A missing argument renders "???" through the %s path, so width padding still
                    // applies.
                    out.appendArg('s', "???");
                }
            }
        }
    }

    /**
     * Returns true at the end of the pattern after logging it, and callers then stop formatting.
     */
    private boolean checkIndex(int i, final int limit) {
        if (i >= limit) {
            logSuppressed(new FormatException("malformed format: %s at index %d", pattern, i));
            return true;
        }
        return false;
    }

    /**
     * Reports a formatting problem without throwing it.
     *
     * @param exception The exception describing the problem
     */
    static void logSuppressed(RuntimeException exception) {
        System.out.println("ERROR: suppressing format exception: " + exception);
    }

    @Override public String toString() {
        // The pattern is formatted once and the buffer cached. With no arguments the pattern is
        // returned verbatim, so "%%" stays as two characters.
        if (args.length > 0 && out == null) {
            // Starts at three times the pattern length and grows through ensureCapacity when
            // needed.
            out = new FormatBuffer(pattern.length() * 3);
            appendFormat(pattern, args);
        }
        return out == null ? pattern : out.toString();
    }
}

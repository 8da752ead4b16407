package io.aether.utils;

import io.aether.utils.interfaces.AFunction;

import java.io.PrintWriter;
import java.io.Writer;
import java.lang.reflect.Array;
import java.nio.charset.StandardCharsets;

/**
 * Text builder for console output. Styles and colours are written as ANSI escape sequences, which
 * calcVisibleSymbols leaves out of the count.
 */
public class AString {
    private static final String ESC = "\u001b[";

    private final StringBuilder sb;
    /**
     * Text past this length is dropped; limit() hands out a view with a nearer end.
     */
    private final int end;
    private int byteArrayLimit = Integer.MAX_VALUE;

    private AString(StringBuilder sb, int end) {
        this.sb = sb;
        this.end = end;
    }

    public static AString of() {
        return new AString(new StringBuilder(), Integer.MAX_VALUE);
    }

    private AString append(CharSequence s) {
        int room = end - sb.length();
        if (room >= s.length()) sb.append(s);
        else if (room > 0) sb.append(s, 0, room);
        return this;
    }

    public AString add(String s) {
        return append(String.valueOf(s));
    }

    public AString add(char c) {
        return append(String.valueOf(c));
    }

    public AString add(boolean v) {
        return append(String.valueOf(v));
    }

    public AString add(AString s) {
        return append(s.sb);
    }

    /**
     * Writes ToString objects through toAString, byte arrays as hex (cut to the limit set by
     * limitByteArrays) and other arrays as [a, b].
     */
    public AString add(Object o) {
        if (o instanceof ToString) {
            ((ToString) o).toAString(this);
        } else if (o instanceof byte[]) {
            byte[] b = (byte[]) o;
            append(HexUtils.toHexString(b, 0, Math.min(b.length, byteArrayLimit)));
            if (b.length > byteArrayLimit) append("...");
        } else if (o != null && o.getClass().isArray()) {
            append("[");
            for (int i = 0; i < Array.getLength(o); i++) {
                if (i > 0) append(", ");
                add(Array.get(o, i));
            }
            append("]");
        } else {
            append(String.valueOf(o));
        }
        return this;
    }

    public int length() {
        return sb.length();
    }

    /**
     * A view that writes into the same text but stops after i more characters.
     */
    public AString limit(int i) {
        AString res = new AString(sb, (int) Math.min(end, (long) sb.length() + i));
        res.byteArrayLimit = byteArrayLimit;
        return res;
    }

    public AString limitByteArrays(int n) {
        byteArrayLimit = n;
        return this;
    }

    public AString style(Style style) {
        return append(ESC + style.code + "m");
    }

    public AString style(Style style, Color color) {
        return append(ESC + style.code + ";38;2;" + color.rgb + "m");
    }

    public AString color(Color color) {
        return append(ESC + "38;2;" + color.rgb + "m");
    }

    /**
     * The style may be null; then only the colour is set.
     */
    public AString styleForeground(Style style, int r, int g, int b) {
        return append(ESC + (style == null ? "" : style.code + ";") + "38;2;" + r + ";" + g + ";" + b + "m");
    }

    public AString styleBackground(Style style, int r, int g, int b) {
        return append(ESC + (style == null ? "" : style.code + ";") + "48;2;" + r + ";" + g + ";" + b + "m");
    }

    public AString styleClear() {
        return style(Style.CLEAR);
    }

    public AString addSpace(int count) {
        return repeat(count, " ");
    }

    public AString repeat(int count, String s) {
        for (int i = 0; i < count; i++) append(s);
        return this;
    }

    /**
     * Counts the characters from index {@code from} to the end, escape sequences left out.
     */
    public int calcVisibleSymbols(int from) {
        int res = 0;
        for (int i = from; i < sb.length(); i++) {
            if (sb.charAt(i) == '\u001b') {
                while (i < sb.length() && sb.charAt(i) != 'm') i++;
            } else {
                res++;
            }
        }
        return res;
    }

    /**
     * Pads from the visible column {@code current} to {@code column}, then writes the text in
     * lines of at most {@code width} characters, each further line indented to {@code column}, and
     * ends the line. Past the column the text starts on a new line.
     */
    public AString addWithAlign(int column, int current, int width, String text) {
        if (current > column) {
            append("\n");
            current = 0;
        }
        addSpace(column - current);
        for (int i = 0; i < text.length(); i += width) {
            if (i > 0) append("\n").addSpace(column);
            append(text.substring(i, Math.min(text.length(), i + width)));
        }
        return append("\n");
    }

    /**
     * Writes the template with each $name replaced by what the function gives for name.
     */
    public AString addVars(String template, AFunction<String, Object> vars) {
        int i = 0;
        while (i < template.length()) {
            char c = template.charAt(i);
            int j = i + 1;
            while (c == '$' && j < template.length() && Character.isJavaIdentifierPart(template.charAt(j))) j++;
            if (j > i + 1) {
                add(vars.apply(template.substring(i + 1, j)));
            } else {
                add(c);
            }
            i = j;
        }
        return this;
    }

    public byte[] getBytes() {
        return toString().getBytes(StandardCharsets.UTF_8);
    }

    public PrintWriter toPrintWriter() {
        return new PrintWriter(new Writer() {
            @Override
            public void write(char[] buf, int off, int len) {
                AString.this.append(new String(buf, off, len));
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        }, true);
    }

    @Override
    public String toString() {
        return sb.toString();
    }

    public enum Style {
        CLEAR(0),
        BRIGHT(1),
        DIM(2),
        ITALIC(3);

        final int code;

        Style(int code) {
            this.code = code;
        }
    }

    public enum Color {
        GREEN("0;200;0"),
        ORANGE("255;165;0");

        final String rgb;

        Color(String rgb) {
            this.rgb = rgb;
        }
    }
}

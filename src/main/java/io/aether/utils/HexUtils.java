package io.aether.utils;

/**
 * Conversion between bytes and hexadecimal text, two lowercase digits a byte.
 */
public final class HexUtils {
    private static final char[] DIGITS = "0123456789abcdef".toCharArray();

    private HexUtils() {
    }

    /**
     * Converts the bytes from index {@code from} up to, not including, {@code to}.
     */
    public static String toHexString(byte[] data, int from, int to) {
        char[] res = new char[(to - from) * 2];
        for (int i = from; i < to; i++) {
            res[(i - from) * 2] = DIGITS[(data[i] >> 4) & 0xF];
            res[(i - from) * 2 + 1] = DIGITS[data[i] & 0xF];
        }
        return new String(res);
    }

    /**
     * Accepts upper and lower case digits; an odd length or another character throws
     * IllegalArgumentException.
     */
    public static byte[] hexToBytes(String hex) {
        if (hex.length() % 2 != 0) throw new IllegalArgumentException("Odd length of hex string: " + hex.length());
        byte[] res = new byte[hex.length() / 2];
        for (int i = 0; i < res.length; i++) {
            res[i] = (byte) ((digit(hex.charAt(i * 2)) << 4) | digit(hex.charAt(i * 2 + 1)));
        }
        return res;
    }

    private static int digit(char c) {
        int d = Character.digit(c, 16);
        if (d < 0) throw new IllegalArgumentException("Bad hex digit: " + c);
        return d;
    }
}

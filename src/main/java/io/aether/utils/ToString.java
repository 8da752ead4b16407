package io.aether.utils;

/**
 * Text form written into an AString. A class overrides toString(AString) or toAString(AString);
 * toString2 builds the text from either.
 */
public interface ToString {
    default void toString(AString sb) {
        sb.add(toString());
    }

    default AString toAString(AString sb) {
        toString(sb);
        return sb;
    }

    default String toString2() {
        return toAString(AString.of()).toString();
    }
}

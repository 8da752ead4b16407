package io.aether.utils;

import java.lang.reflect.Member;
import java.lang.reflect.Modifier;

/**
 * Checks of the modifiers of classes and their members.
 */
public final class Mods {
    private Mods() {
    }

    public static boolean isPublic(Member m) {
        return Modifier.isPublic(m.getModifiers());
    }
}

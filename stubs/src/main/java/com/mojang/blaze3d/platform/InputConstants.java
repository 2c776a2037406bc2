// Stand-in for Minecraft 1.20.1's com.mojang.blaze3d.platform.InputConstants (plain replacement; the real game can't be had here).
package com.mojang.blaze3d.platform;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/** There is no window: a key is down only while the stand-in client says so through {@link #pressedKeys}. */
public class InputConstants {
    public static final int KEY_SPACE = 32;
    public static final int KEY_ESCAPE = 256;
    public static final int KEY_RETURN = 257;
    public static final int KEY_NUMPADENTER = 335;
    public static final int PRESS = 1;
    public static final int RELEASE = 0;
    public static final InputConstants.Key f_84822_ = InputConstants.Type.KEYSYM.m_84895_(-1);
    static final Set<Integer> pressedKeys = new HashSet<>();

    public static InputConstants.Key m_84827_(int keyCode, int scanCode) {
        return keyCode == -1 ? InputConstants.Type.SCANCODE.m_84895_(scanCode) : InputConstants.Type.KEYSYM.m_84895_(keyCode);
    }

    public static InputConstants.Key m_84851_(String name) {
        InputConstants.Key key = Key.NAME_MAP.get(name);
        if (key != null) {
            return key;
        }
        for (InputConstants.Type type : InputConstants.Type.values()) {
            String prefix = type.prefix();
            if (name.startsWith(prefix)) {
                return type.m_84895_(Integer.parseInt(name.substring(prefix.length())));
            }
        }
        throw new IllegalArgumentException("Unknown key name: " + name);
    }

    /**
     * The window handle is ignored and no GLFW query is made, unlike the game. A key code counts
     * as down only while it sits in pressedKeys.
     */
    public static boolean m_84830_(long window, int keyCode) {
        return pressedKeys.contains(keyCode);
    }

    public enum Type {
        KEYSYM("key.keyboard."), SCANCODE("scancode."), MOUSE("key.mouse.");

        private final String prefix;
        private final Map<Integer, InputConstants.Key> map = new HashMap<>();

        Type(String prefix) {
            this.prefix = prefix;
        }

        String prefix() {
            return prefix;
        }

        public InputConstants.Key m_84895_(int value) {
            return map.computeIfAbsent(value, v -> new InputConstants.Key(prefix + (v == -1 ? "unknown" : String.valueOf(v)), this, v));
        }
    }

    public static final class Key {
        private static final Map<String, InputConstants.Key> NAME_MAP = new HashMap<>();
        private final String name;
        private final InputConstants.Type type;
        private final int value;

        Key(String name, InputConstants.Type type, int value) {
            this.name = name;
            this.type = type;
            this.value = value;
            NAME_MAP.put(name, this);
        }

        public InputConstants.Type m_84868_() {
            return type;
        }

        public int m_84873_() {
            return value;
        }

        public String m_84874_() {
            return name;
        }

        @Override
        public String toString() {
            return name;
        }
    }
}

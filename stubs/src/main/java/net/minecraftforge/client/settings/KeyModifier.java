// Stand-in for Forge 47's net.minecraftforge.client.settings.KeyModifier (plain replacement; the real Forge can't be had here).
package net.minecraftforge.client.settings;

import javax.annotation.Nullable;

import org.lwjgl.glfw.GLFW;

import com.mojang.blaze3d.platform.InputConstants;

import net.minecraft.client.gui.screens.Screen;

/** A modifier key a key binding may require: Ctrl, Shift, Alt, or none. */
public enum KeyModifier {
    /**
     * Matches only the Control keys here, while Forge's CONTROL matches the Command (super) keys
     * on macOS.
     */
    CONTROL(GLFW.GLFW_KEY_LEFT_CONTROL, GLFW.GLFW_KEY_RIGHT_CONTROL) {
        @Override
        public boolean isActive(@Nullable IKeyConflictContext conflictContext) {
            return Screen.m_96637_();
        }
    },
    SHIFT(GLFW.GLFW_KEY_LEFT_SHIFT, GLFW.GLFW_KEY_RIGHT_SHIFT) {
        @Override
        public boolean isActive(@Nullable IKeyConflictContext conflictContext) {
            return Screen.m_96638_();
        }
    },
    ALT(GLFW.GLFW_KEY_LEFT_ALT, GLFW.GLFW_KEY_RIGHT_ALT) {
        @Override
        public boolean isActive(@Nullable IKeyConflictContext conflictContext) {
            return Screen.m_96639_();
        }
    },
    NONE() {
        @Override
        public boolean isActive(@Nullable IKeyConflictContext conflictContext) {
            for (KeyModifier modifier : getValues(false)) {
                if (modifier.isActive(conflictContext)) {
                    return false;
                }
            }
            return true;
        }
    };

    private final int[] keyCodes;

    KeyModifier(int... keyCodes) {
        this.keyCodes = keyCodes;
    }

    public abstract boolean isActive(@Nullable IKeyConflictContext conflictContext);

    /** Whether the key is one of this modifier's keys. */
    public boolean matches(InputConstants.Key key) {
        if (key.m_84868_() != InputConstants.Type.KEYSYM) {
            return false;
        }
        for (int code : keyCodes) {
            if (key.m_84873_() == code) {
                return true;
            }
        }
        return false;
    }

    /** The modifier whose key this is, or null. */
    @Nullable
    public static KeyModifier getModifier(InputConstants.Key key) {
        for (KeyModifier modifier : getValues(false)) {
            if (modifier.matches(key)) {
                return modifier;
            }
        }
        return null;
    }

    public static KeyModifier[] getValues(boolean includeNone) {
        return includeNone ? values() : new KeyModifier[] {CONTROL, SHIFT, ALT};
    }
}

// Stand-in for Minecraft 1.20.1's net.minecraft.client.KeyMapping (plain replacement; the real game can't be had here).
package net.minecraft.client;

import com.mojang.blaze3d.platform.InputConstants;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;
import net.minecraft.network.chat.Component;
import net.minecraftforge.client.settings.IKeyConflictContext;
import net.minecraftforge.client.settings.KeyConflictContext;
import net.minecraftforge.client.settings.KeyModifier;

/** A key binding with its real pressed state and pending click count. */
public class KeyMapping implements Comparable<KeyMapping> {
    private static final Map<String, KeyMapping> ALL = new HashMap<>();
    private static final Map<InputConstants.Key, List<KeyMapping>> MAP = new HashMap<>();

    private final String name;
    private final InputConstants.Key defaultKey;
    private final String category;
    private InputConstants.Key key;
    private boolean isDown;
    private int clickCount;
    private IKeyConflictContext keyConflictContext = KeyConflictContext.UNIVERSAL;
    private KeyModifier keyModifier = KeyModifier.NONE;

    public KeyMapping(String name, int keyCode, String category) {
        this(name, InputConstants.Type.KEYSYM, keyCode, category);
    }

    public KeyMapping(String name, InputConstants.Type type, int keyCode, String category) {
        this.name = name;
        this.key = type.m_84895_(keyCode);
        this.defaultKey = this.key;
        this.category = category;
        ALL.put(name, this);
        MAP.computeIfAbsent(key, k -> new ArrayList<>()).add(this);
    }

    public KeyMapping(String name, IKeyConflictContext context, InputConstants.Type type, int keyCode, String category) {
        this(name, type, keyCode, category);
        this.keyConflictContext = context;
    }

    public KeyMapping(String name, IKeyConflictContext context, KeyModifier modifier, InputConstants.Type type, int keyCode, String category) {
        this(name, context, type, keyCode, category);
        this.keyModifier = modifier;
    }

    public static void m_90835_(InputConstants.Key key) {
        for (KeyMapping mapping : MAP.getOrDefault(key, List.of())) {
            mapping.clickCount++;
        }
    }

    public static void m_90837_(InputConstants.Key key, boolean down) {
        for (KeyMapping mapping : MAP.getOrDefault(key, List.of())) {
            mapping.m_7249_(down);
        }
    }

    public static void m_90847_() {
        for (KeyMapping mapping : ALL.values()) {
            mapping.m_90866_();
        }
    }

    public static void m_90854_() {
        MAP.clear();
        for (KeyMapping mapping : ALL.values()) {
            MAP.computeIfAbsent(mapping.key, k -> new ArrayList<>()).add(mapping);
        }
    }

    public static Supplier<Component> m_90842_(String name) {
        KeyMapping mapping = ALL.get(name);
        return mapping == null ? () -> Component.m_237115_(name) : mapping::m_90863_;
    }

    public boolean m_90857_() {
        // Forge's isDown also needs the key's conflict context and modifier to be active; this
        // stub reports the raw pressed state.
        return isDown;
    }

    public boolean m_90859_() {
        if (clickCount == 0) {
            return false;
        }
        clickCount--;
        return true;
    }

    private void m_90866_() {
        clickCount = 0;
        m_7249_(false);
    }

    public void m_7249_(boolean down) {
        this.isDown = down;
    }

    public String m_90860_() {
        return name;
    }

    public String m_90858_() {
        return category;
    }

    public InputConstants.Key m_90861_() {
        return defaultKey;
    }

    public void m_90848_(InputConstants.Key key) {
        this.key = key;
    }

    public boolean m_90862_() {
        return key.equals(InputConstants.f_84822_);
    }

    public boolean m_90832_(int keyCode, int scanCode) {
        if (keyCode == InputConstants.f_84822_.m_84873_()) {
            return key.m_84868_() == InputConstants.Type.SCANCODE && key.m_84873_() == scanCode;
        }
        return key.m_84868_() == InputConstants.Type.KEYSYM && key.m_84873_() == keyCode;
    }

    public boolean m_90830_(int button) {
        return key.m_84868_() == InputConstants.Type.MOUSE && key.m_84873_() == button;
    }

    public Component m_90863_() {
        // A literal of the key's m_84874_; the game shows the key's translated display name, with
        // Forge's modifier prefixed.
        return Component.m_237113_(key.m_84874_());
    }

    public void setToDefault() {
        setKeyModifierAndCode(KeyModifier.NONE, defaultKey);
    }

    public InputConstants.Key getKey() {
        return key;
    }

    public IKeyConflictContext getKeyConflictContext() {
        return keyConflictContext;
    }

    public void setKeyConflictContext(IKeyConflictContext context) {
        this.keyConflictContext = context;
    }

    public KeyModifier getKeyModifier() {
        return keyModifier;
    }

    public void setKeyModifierAndCode(KeyModifier modifier, InputConstants.Key key) {
        this.keyModifier = modifier;
        this.key = key;
        m_90854_();
    }

    public boolean isActiveAndMatches(InputConstants.Key key) {
        // Forge's version first rejects InputConstants.f_84822_, which this stub lets match.
        return key.equals(this.key) && keyConflictContext.isActive() && keyModifier.isActive(keyConflictContext);
    }

    @Override
    public int compareTo(KeyMapping other) {
        // The game sorts by translated names and its own category order; this compares the raw
        // strings.
        return category.equals(other.category) ? name.compareTo(other.name) : category.compareTo(other.category);
    }
}

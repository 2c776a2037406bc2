package com.example.mymod.Divine;

import javax.annotation.Nullable;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * One of the four apotheosis paths.
 *
 * <p>Each path has a numeric id, a relic item that it is tied to, and the
 * deity title it leads to.
 */
public enum ApotheosisPath {

    WATCHER(1, "watcher_helmet", "higher_dimensional_overseer"),

    FATHER(2, "azure_command_chestplate", "heavenly_father"),

    PERFECT(3, "white_ash", "perfect_one"),

    MOTHER(4, "divine_boots", "mother");

    private final int id;
    private final ResourceLocation relic;
    private final String nameKey;

    ApotheosisPath(int id, String relicPath, String deityKey) {
        this.id = id;
        // The relic must be registered under exactly this namespace and path, because icon() and
        // fromRelic() look it up by this location.
        this.relic = new ResourceLocation("fantasyweapons", relicPath);
        // FATHER, for example, gets "title.fantasyweapons.heavenly_father.name".
        this.nameKey = "title.fantasyweapons." + deityKey + ".name";
    }

    /** Stable numeric id of the path. */
    public int id() { return id; }

    /** The deity the path leads to. */
    public Component deityName() { return Component.m_237115_(nameKey); }

    /** The translated name of the relic tied to this path. */
    public Component relicName() {
        // Builds the item translation key, for example "item.fantasyweapons.white_ash" for
        // PERFECT.
        return Component.m_237115_("item." + relic.m_135827_() + "." + relic.m_135815_());
    }

    /** The relic item itself, as a stack for display. */
    public ItemStack icon() {
        return new ItemStack(ForgeRegistries.ITEMS.getValue(relic));
    }

    /**
     * The path with the given id, or null for any id outside 1 to 4, including 0.
     */
    @Nullable
    public static ApotheosisPath fromId(int id) {
        for (ApotheosisPath p : values()) {
            if (p.id == id) return p;
        }
        return null;
    }

    /** The path tied to the given relic, or {@code null} if there is none. */
    @Nullable
    public static ApotheosisPath fromRelic(ResourceLocation relic) {
        for (ApotheosisPath p : values()) {
            if (p.relic.equals(relic)) return p;
        }
        return null;
    }
}

/*
 * Defines the tags and four item groups that decide which Codex entries exist and how they are
 * sorted. Group pieces fold into one entry per group, so lookups run both ways: groupForItem
 * starts from a piece id, and groupForEntry starts from a group's entry id. expectedEntryIds
 * builds the full list a player must discover, and categoryForEntry sorts any entry into WEAPON,
 * EQUIPMENT or ITEM.
 */
package com.example.mymod.codex;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Static taxonomy for Codex records. This class only controls which stable
 * item/group identifiers are expected and how they are classified.
 */
public final class CodexEntries {
    /**
     * discover records only items in this tag, and each tagged item that isn't a group piece
     * becomes an expected entry.
     */
    public static final TagKey<Item> DISCOVERABLE = TagKey.m_203882_(Registries.f_256913_,
            new ResourceLocation("fantasyweapons", "codex_entries"));
    public static final TagKey<Item> MYTHIC = TagKey.m_203882_(Registries.f_256913_,
            new ResourceLocation("fantasyweapons", "mythic_items"));
    /**
     * Checked by categoryForEntry, WEAPONS before EQUIPMENT.
     */
    public static final TagKey<Item> WEAPONS = TagKey.m_203882_(Registries.f_256913_,
            new ResourceLocation("fantasyweapons", "codex_weapons"));
    public static final TagKey<Item> EQUIPMENT = TagKey.m_203882_(Registries.f_256913_,
            new ResourceLocation("fantasyweapons", "codex_equipment"));

    /**
     * The fields are entry id, icon item id, name translation key and piece ids; the icon id is
     * also used to build a group entry during legacy migration.
     */
    public static final EntryGroup STARLIGHT_SET = new EntryGroup(
            "fantasyweapons:starlight_set",
            "fantasyweapons:starlight_crown",
            "codex.fantasyweapons.starlight_set.name",
            List.of("fantasyweapons:starlight_crown",
                    "fantasyweapons:starlight_chestplate",
                    "fantasyweapons:starlight_leggings",
                    "fantasyweapons:starlight_boots"));

    public static final EntryGroup STASIS_SET = new EntryGroup(
            "fantasyweapons:stasis_set",
            "fantasyweapons:stasis_crown",
            "codex.fantasyweapons.stasis_set.name",
            List.of("fantasyweapons:stasis_crown",
                    "fantasyweapons:stasis_chestplate",
                    "fantasyweapons:stasis_leggings",
                    "fantasyweapons:stasis_boots"));

    public static final EntryGroup KINGS_SET = new EntryGroup(
            "fantasyweapons:kings_set",
            "fantasyweapons:kings_crown",
            "codex.fantasyweapons.kings_set.name",
            List.of("fantasyweapons:kings_crown",
                    "fantasyweapons:kings_chestplate",
                    "fantasyweapons:kings_leggings",
                    "fantasyweapons:kings_boots"));

    public static final EntryGroup SORACH_REMAINS = new EntryGroup(
            "fantasyweapons:sorach_remains",
            "fantasyweapons:sorach_horn_crown",
            "codex.fantasyweapons.sorach_remains.name",
            List.of("fantasyweapons:sorach_horn_crown",
                    "fantasyweapons:sorach_breast_scales",
                    "fantasyweapons:sorach_spine",
                    "fantasyweapons:sorach_talons"));

    /**
     * Order matters only if a piece appears in several groups, because groupForItem returns the
     * first match; no id repeats across these four.
     */
    public static final List<EntryGroup> GROUPS = List.of(STARLIGHT_SET, STASIS_SET, KINGS_SET, SORACH_REMAINS);

    private CodexEntries() {
    }

    public static Optional<EntryGroup> groupForItem(String itemId) {
        return GROUPS.stream().filter(set -> set.pieceIds().contains(itemId)).findFirst();
    }

    public static Optional<EntryGroup> groupForEntry(String entryId) {
        return GROUPS.stream().filter(set -> set.entryId().equals(entryId)).findFirst();
    }

    /**
     * Group entries are always EQUIPMENT. Other ids are checked against WEAPONS and then
     * EQUIPMENT, so an item in both tags is a WEAPON, and an id that doesn't parse or has no item
     * falls to ITEM.
     */
    public static CodexCategory categoryForEntry(String entryId) {
        if (groupForEntry(entryId).isPresent()) {
            return CodexCategory.EQUIPMENT;
        }
        ResourceLocation id = ResourceLocation.m_135820_(entryId);
        Item item = id == null ? null : ForgeRegistries.ITEMS.getValue(id);
        if (item != null && new ItemStack(item).m_204117_(WEAPONS)) {
            return CodexCategory.WEAPON;
        }
        if (item != null && new ItemStack(item).m_204117_(EQUIPMENT)) {
            return CodexCategory.EQUIPMENT;
        }
        return CodexCategory.ITEM;
    }

    /**
     * Rebuilt on each call by walking the tag. Tagged pieces of a group are left out, and each
     * group adds its entry id once, whether or not its pieces are tagged. Example: a tag holding
     * the four starlight pieces and one sword yields the sword plus four group ids, five in all.
     */
    public static Set<String> expectedEntryIds() {
        Set<String> result = new LinkedHashSet<>();
        for (Item item : ForgeRegistries.ITEMS.tags().getTag(DISCOVERABLE)) {
            ResourceLocation id = ForgeRegistries.ITEMS.getKey(item);
            if (id != null && groupForItem(id.toString()).isEmpty()) {
                result.add(id.toString());
            }
        }
        GROUPS.forEach(set -> result.add(set.entryId()));
        // Returned as an unmodifiable copy.
        return Set.copyOf(result);
    }

    /**
     * Every id in pieceIds must be observed before entryId is recorded.
     */
    public record EntryGroup(String entryId, String iconItemId, String nameKey, List<String> pieceIds) {
    }
}

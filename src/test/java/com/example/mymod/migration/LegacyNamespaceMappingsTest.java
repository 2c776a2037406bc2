/*
 * Posts a single MissingMappingsEvent carrying four mappings and checks how the mod's listeners
 * resolve each one. Old mymod item and effect ids whose path exists now point to the matching
 * current registry object. An unknown path keeps the DEFAULT action, and a missing id in the
 * current namespace is pointed at a differently named item.
 */
package com.example.mymod.migration;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import com.example.mymod.MyMod;
import com.example.mymod.Started;

import java.util.List;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.item.Item;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.MissingMappingsEvent;

import org.junit.jupiter.api.Test;

/** Ids saved under mymod:* come back as fantasyweapons:*. */
class LegacyNamespaceMappingsTest {
    @Test
    void legacyIdsAreRemappedByPath() {
        // The result is not used; the call comes before any registry object is read or the event
        // is posted.
        Started.get();
        MissingMappingsEvent.Mapping<Item> codex = new MissingMappingsEvent.Mapping<>(ForgeRegistries.ITEMS, new ResourceLocation("mymod", "codex"));
        // No current item has this path, so the listener must leave its action unchanged.
        MissingMappingsEvent.Mapping<Item> unknown = new MissingMappingsEvent.Mapping<>(ForgeRegistries.ITEMS, new ResourceLocation("mymod", "no_such_item"));
        // This id is already in the current namespace but is still missing. It is expected to
        // resolve to EMBER_WAR_BANNER rather than to an item with the same path.
        MissingMappingsEvent.Mapping<Item> sigil = new MissingMappingsEvent.Mapping<>(ForgeRegistries.ITEMS, new ResourceLocation(MyMod.MODID, "new_king_test_sigil"));
        // The effect registry goes through the same event, so the remapping applies to mob effects
        // as well as items.
        MissingMappingsEvent.Mapping<MobEffect> effect = new MissingMappingsEvent.Mapping<>(ForgeRegistries.MOB_EFFECTS, new ResourceLocation("mymod", "tianshu_wounded"));
        MinecraftForge.EVENT_BUS.post(new MissingMappingsEvent(List.of(codex, unknown, sigil, effect)));
        assertSame(MyMod.CODEX.get(), codex.getTarget());
        assertEquals(MissingMappingsEvent.Action.DEFAULT, unknown.getAction());
        assertSame(MyMod.EMBER_WAR_BANNER.get(), sigil.getTarget());
        assertSame(MyMod.TIANSHU_WOUNDED.get(), effect.getTarget());
    }
}

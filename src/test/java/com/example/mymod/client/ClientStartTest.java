/*
 * Starts a client with StandInLauncher.start(true) and then reads what the client setup filled in:
 * key mappings, entity renderers, HUD overlays, menu screens and item properties. Each test calls
 * start itself rather than relying on the other, and the checks only read state.
 */
package com.example.mymod.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.example.mymod.GoldenRush.client.GoldenSpearRenderer;
import com.example.mymod.MenuTypeInit;
import com.example.mymod.ModEntityTypes;
import com.example.mymod.MyMod;

import java.util.Arrays;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.MenuScreens;
import net.minecraft.client.renderer.item.ItemProperties;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraftforge.client.gui.overlay.GuiOverlayManager;
import net.minecraftforge.fml.loading.StandInLauncher;

import org.junit.jupiter.api.Tag;
import org.junit.jupiter.api.Test;

/** On a client: the client setup and registration events join the mod's client parts (this class's own JVM). */
@Tag("client")
class ClientStartTest {
    @Test
    void clientStartRegistersKeysRenderersOverlaysScreensAndItemProperties() throws Exception {
        StandInLauncher.start(true);
        // A key mapping counts as the mod's when its name contains fantasyweapons.
        assertTrue(Arrays.stream(Minecraft.m_91087_().f_91066_.f_92059_)
                .anyMatch(key -> key.m_90860_().contains("fantasyweapons")), "the mod's key mappings");
        Minecraft minecraft = Minecraft.m_91087_();
        // A golden spear is created in the client level only so its renderer can be looked up.
        Entity spear = ModEntityTypes.GOLDEN_SPEAR.get().m_20615_(minecraft.f_91073_);
        // Casting to Object first keeps instanceof from being rejected at compile time over the
        // renderer's generic type.
        assertTrue((Object) minecraft.m_91290_().m_114382_(spear) instanceof GoldenSpearRenderer, "the golden spear's renderer");
        assertTrue(GuiOverlayManager.getOverlays().stream()
                .anyMatch(overlay -> overlay.id().m_135827_().equals(MyMod.MODID)), "the mod's HUD overlays");
        assertTrue(MenuScreens.m_96197_(MenuTypeInit.LOOT_TOKEN_MENU.get()), "the loot token screen");
        // The THE_SILENCE item must have a blocking property; a missing one would come back null.
        assertNotNull(ItemProperties.m_117829_(MyMod.THE_SILENCE.get(), new ResourceLocation("blocking")), "the item properties");
    }

    @Test
    void everyModEntityTypeHasARenderer() throws Exception {
        StandInLauncher.start(true);
        Minecraft minecraft = Minecraft.m_91087_();
        // Every registered entity type is instantiated in the client level and kept only when no
        // renderer comes back. The list of ids must be empty, so a failure names each type that
        // lacks a renderer.
        List<String> without = ModEntityTypes.ENTITY_TYPES.getEntries().stream()
                .filter(type -> minecraft.m_91290_().m_114382_(type.get().m_20615_(minecraft.f_91073_)) == null)
                .map(type -> type.getId().toString()).toList();
        assertEquals(List.of(), without, "entity types without a renderer");
    }
}

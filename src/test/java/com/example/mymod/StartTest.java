/*
 * Checks what the one shared start produced and how it answers console lines. It counts the
 * entries in the mod's namespace in several Forge registries and checks single blocks, the tab,
 * the loot modifier serializer, the configs and the criterion trigger. It reads the network
 * channel's message table by reflection. Its console cases feed lines through Started.run and
 * check the printed text and the player's inventory, always clearing the inventory first so each
 * count of 1 means the command's own gift.
 */
package com.example.mymod;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.example.mymod.advancement.StarlightArmorCountTrigger;
import com.example.mymod.appearance.AppearanceConfig;
import com.example.mymod.client.ClientPrefs;

import java.lang.reflect.Field;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.advancements.CriteriaTriggers;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Inventory;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.ForgeRegistry;
import net.minecraftforge.registries.IForgeRegistry;

import org.junit.jupiter.api.Test;

/** The start, fed console lines, and what it registered. */
class StartTest {
    /**
     * Runs the start first, so the registries are full before entries are counted by the mod's
     * namespace.
     */
    private static long ours(IForgeRegistry<?> registry) {
        Started.get();
        return registry.getEntries().stream()
                .filter(e -> e.getKey().m_135782_().m_135827_().equals(MyMod.MODID)).count();
    }

    @Test
    void registriesAreFilledByTheStart() {
        // These counts are fixed, so adding or removing a registration means updating them.
        assertEquals(100, ours(ForgeRegistries.ITEMS));
        assertEquals(7, ours(ForgeRegistries.MOB_EFFECTS));
        assertEquals(31, ours(ForgeRegistries.ENTITY_TYPES));
        assertEquals(3, ours(ForgeRegistries.MENU_TYPES));
        assertTrue(ForgeRegistries.BLOCKS.containsKey(new ResourceLocation(MyMod.MODID, "doria_sanctuary_core")));
        assertTrue(ForgeRegistries.BLOCK_ENTITY_TYPES.containsKey(new ResourceLocation(MyMod.MODID, "doria_sanctuary_core")));
        assertNotNull(MyMod.MYMOD_TAB.get());
        // The loot modifier serializer registry is reached through ForgeRegistry.of by its key.
        assertTrue(ForgeRegistry.of(ForgeRegistries.Keys.GLOBAL_LOOT_MODIFIER_SERIALIZERS)
                .containsKey(new ResourceLocation(MyMod.MODID, "piano_sheet")));
        // the server's config is loaded with the world; the client's is not, on a server
        assertTrue(AppearanceConfig.SPEC.isLoaded());
        assertFalse(ClientPrefs.SPEC.isLoaded());
        // common setup ran: the criterion trigger is known to the game
        assertSame(StarlightArmorCountTrigger.INSTANCE, CriteriaTriggers.m_10597_(StarlightArmorCountTrigger.ID));
    }

    @Test
    void everyMessageIsOnTheChannel() throws Exception {
        Started.get();
        // Reads the private INSTANCE field of ModMessages and then the channel's private byIndex
        // map. Its size is the number of registered messages, so a rename of either field breaks
        // this test.
        Field instance = com.example.mymod.networking.ModMessages.class.getDeclaredField("INSTANCE");
        instance.setAccessible(true);
        Object channel = instance.get(null);
        Field byIndex = channel.getClass().getDeclaredField("byIndex");
        byIndex.setAccessible(true);
        assertEquals(229, ((Map<?, ?>) byIndex.get(channel)).size());
    }

    @Test
    void vipSuperStarGivesTheFourStarlightPieces() {
        Inventory inventory = Started.player().m_150109_();
        inventory.m_6211_();
        String printed = Started.run("VIP666 Super Star");
        // Passes the whole printed text as the failure message, so a wrong answer is shown in the
        // report.
        assertTrue(printed.contains("散是滿天星，聚是一盤沙"), printed);
        assertEquals(1, inventory.m_18947_(MyMod.STARLIGHT_CROWN.get()));
        assertEquals(1, inventory.m_18947_(MyMod.STARLIGHT_CHESTPLATE.get()));
        assertEquals(1, inventory.m_18947_(MyMod.STARLIGHT_LEGGINGS.get()));
        assertEquals(1, inventory.m_18947_(MyMod.STARLIGHT_BOOTS.get()));
        inventory.m_6211_();
    }

    @Test
    void vipUnknownCodeGivesNothing() {
        Inventory inventory = Started.player().m_150109_();
        inventory.m_6211_();
        String printed = Started.run("VIP666 nothing here");
        assertTrue(printed.contains("無效的神祕文字"), printed);
        // With the inventory cleared first, empty means the unknown code gave nothing at all.
        assertTrue(inventory.m_7983_());
    }

    @Test
    void pianoSheetsListPrintsTheCatalog() {
        String printed = Started.run("fwpiano sheets list");
        // Expects a line like "Piano pieces (3): a, b, c". The number in brackets must match the
        // comma-separated list: here it is 3, and splitting "a, b, c" on ", " gives 3 parts.
        Matcher m = Pattern.compile("Piano pieces \\((\\d+)\\): (.*)").matcher(printed);
        assertTrue(m.find(), printed);
        int count = Integer.parseInt(m.group(1));
        assertTrue(count > 0, printed);
        assertEquals(count, m.group(2).trim().split(", ").length);
    }
}

/*
 * Drives the weapon appearance flow by sending WeaponAppearanceActionPacket through ModMessages,
 * then reads the outcome with WeaponAppearanceData.read on slot 0 against the registry's VICTORY
 * definition. Order matters. The weapon must be discovered and the codex must be in the inventory
 * before OPEN writes any data. OPEN must have written that data before REFORGE_CONFIRMED can name
 * its instanceId.
 */
package com.example.mymod.appearance;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.example.mymod.MyMod;
import com.example.mymod.Started;
import com.example.mymod.networking.ModMessages;
import com.example.mymod.networking.WeaponAppearanceActionPacket;

import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.player.PlayerEvent;

import org.junit.jupiter.api.Test;

/** A discovered weapon, with the codex at hand, is reforged for Myriad stones; /fwlook stays the developer's. */
class AppearanceReforgeTest {
    private static final String VICTORY = "fantasyweapons:victory";

    /**
     * Packets are handled on a server tick, so send always ticks once before its caller reads any
     * state.
     */
    private static void send(WeaponAppearanceActionPacket packet) {
        ModMessages.sendToServer(packet);
        Started.tick(1);
    }

    @Test
    void reforgeSpendsAStoneAndAdvancesTheWeapon() {
        ServerPlayer player = Started.player();
        Inventory inventory = player.m_150109_();
        // Clearing first means the only stones counted are the 3 placed here. The inventory is
        // cleared again at the end.
        inventory.m_6211_();
        ItemStack victory = new ItemStack(MyMod.VICTORY.get());
        inventory.m_6836_(0, victory);
        inventory.m_6836_(1, new ItemStack(MyMod.MYRIAD_STONE.get(), 3));
        WeaponAppearanceDefinition definition = WeaponAppearanceRegistry.get(VICTORY).orElseThrow();
        // no codex, no discovery: the weapon is not even opened
        send(new WeaponAppearanceActionPacket(VICTORY, WeaponAppearanceService.Action.OPEN));
        assertFalse(WeaponAppearanceData.read(inventory.m_8020_(0), definition).isPresent());

        // The crafting event supplies the discovery and slot 2 supplies the codex; both are in
        // place before the second OPEN, which must now write data.
        MinecraftForge.EVENT_BUS.post(new PlayerEvent.ItemCraftedEvent(player, new ItemStack(MyMod.VICTORY.get()), null));
        inventory.m_6836_(2, new ItemStack(MyMod.CODEX.get()));
        send(new WeaponAppearanceActionPacket(VICTORY, WeaponAppearanceService.Action.OPEN));
        WeaponAppearanceData before = WeaponAppearanceData.read(inventory.m_8020_(0), definition).orElseThrow();
        UUID id = before.instanceId();
        // REFORGE_CONFIRMED names the instanceId that OPEN wrote, tying the reforge to this stack.
        send(new WeaponAppearanceActionPacket(VICTORY, WeaponAppearanceService.Action.REFORGE_CONFIRMED, id, -1));
        WeaponAppearanceData after = WeaponAppearanceData.read(inventory.m_8020_(0), definition).orElseThrow();
        // Three stones minus the one spent leaves 2. The weapon must have gained either progress
        // or an unlocked appearance.
        assertEquals(2, WeaponAppearanceService.currencyCount(player));
        assertTrue(after.progress() > before.progress() || after.unlockedCount() > before.unlockedCount());
        inventory.m_6211_();
    }

    @Test
    void fwlookIsRefusedToAPlayerWithoutDeveloperAccess() {
        // The shared player has no developer access, and running the fwlook line returns 0.
        assertFalse(WeaponAppearanceService.developer(Started.player()));
        assertEquals(0, net.minecraftforge.fml.loading.StandInLauncher.runLine(Started.get(), "fwlook all sky"));
    }
}

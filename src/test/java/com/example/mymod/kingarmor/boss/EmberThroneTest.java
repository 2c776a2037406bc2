/*
 * Drives the Ember Throne features through the packets, item uses and commands a player would
 * send, each test on the shared server player with ticks run by hand between steps. act sends one
 * lobby action and runs a tick so the server applies it before the next assertion. phase reads the
 * current encounter phase or null. Battle tests poll in capped loops of 400 or 600 ticks. They
 * withdraw in finally and then wait for the room to close, so no room or encounter is left behind
 * for the next test.
 */
package com.example.mymod.kingarmor.boss;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.example.mymod.MyMod;
import com.example.mymod.Started;
import com.example.mymod.YingJie.AdvancementHelper;
import com.example.mymod.networking.EmberArenaActionPacket;
import com.example.mymod.networking.EmberRewardPurchasePacket;
import com.example.mymod.networking.EmberThroneLobbyActionPacket;
import com.example.mymod.networking.ModMessages;
import com.example.mymod.playerdata.PlayerDataAccess;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Display;
import net.minecraft.world.entity.Interaction;
import net.minecraft.world.inventory.ChestMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.RandomizableContainerBlockEntity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.fml.loading.StandInLauncher;

import org.junit.jupiter.api.Test;

/** The Ember Throne lobby and rooms, the King's battle, the seal shop, the broken banner of a bastion chest, the court, the arena's gate. */
class EmberThroneTest {
    /**
     * Passes null as the second packet argument and runs exactly one tick; every lobby assertion
     * below relies on that single tick being enough for the server to apply the action.
     */
    private static void act(EmberThroneRoomAction action) {
        ModMessages.sendToServer(new EmberThroneLobbyActionPacket(action, null));
        Started.tick(1);
    }

    /**
     * A player with no encounter yields null, so loop guards comparing against a phase keep
     * ticking until one exists.
     */
    private static NewKingEncounterPhase phase(UUID id) {
        return NewKingEncounterManager.encounterForPlayer(id).map(NewKingEncounter::phase).orElse(null);
    }

    @Test
    void roomNeedsTheBannerAndClosesWhenTheOwnerLeaves() {
        ServerPlayer player = Started.player();
        UUID id = player.m_20148_();
        // The inventory is emptied first, so the first CREATE runs with no banner and must leave
        // the player without a room.
        player.m_150109_().m_6211_();
        act(EmberThroneRoomAction.CREATE);
        assertTrue(EmberThroneRoomManager.roomIdForPlayer(id).isEmpty());
        player.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(MyMod.EMBER_WAR_BANNER.get()));
        // The banner's use must report success before the second CREATE is tried.
        assertTrue(MyMod.EMBER_WAR_BANNER.get().m_7203_(Started.level(), player, InteractionHand.MAIN_HAND).m_19089_().m_19077_());
        act(EmberThroneRoomAction.CREATE);
        assertTrue(EmberThroneRoomManager.roomIdForPlayer(id).isPresent());
        act(EmberThroneRoomAction.LEAVE);
        assertTrue(EmberThroneRoomManager.roomIdForPlayer(id).isEmpty());
        // The inventory is emptied again so the banner does not carry into later tests.
        player.m_150109_().m_6211_();
    }

    @Test
    void startedRoomRunsTheKingsBattleUntilWithdrawn() {
        ServerPlayer player = Started.player();
        UUID id = player.m_20148_();
        player.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(MyMod.EMBER_WAR_BANNER.get()));
        act(EmberThroneRoomAction.CREATE);
        // START before TOGGLE_READY must not begin an encounter; after the player is readied, the
        // same START does.
        act(EmberThroneRoomAction.START);
        assertTrue(NewKingEncounterManager.encounterForPlayer(id).isEmpty(), "not everyone was ready");
        act(EmberThroneRoomAction.TOGGLE_READY);
        act(EmberThroneRoomAction.START);
        try {
            // The loop stops as soon as THREE_ARMIES is reached, or after 400 ticks, in which case
            // the assertions below fail.
            for (int i = 0; i < 400 && phase(id) != NewKingEncounterPhase.THREE_ARMIES; i++) {
                Started.tick(1);
            }
            assertEquals(NewKingArena.DIMENSION, player.m_9236_().m_46472_());
            assertEquals(NewKingEncounterPhase.THREE_ARMIES, phase(id));
            // the director's armies find and strike the party
            int revives = NewKingEncounterManager.revivesLeft(player);
            // The loop stops on the first lost health or the first spent revive; the assertion
            // after it accepts either.
            for (int i = 0; i < 600 && player.m_21223_() >= player.m_21233_() && NewKingEncounterManager.revivesLeft(player) == revives; i++) {
                Started.tick(1);
            }
            assertTrue(player.m_21223_() < player.m_21233_() || NewKingEncounterManager.revivesLeft(player) < revives);
        } finally {
            // WITHDRAW, one tick, an emptied inventory and full health reset the player for later
            // tests whether or not the battle assertions passed.
            act(EmberThroneRoomAction.WITHDRAW);
            Started.tick(1);
            player.m_150109_().m_6211_();
            player.m_21153_(player.m_21233_());
        }
        assertEquals(Level.f_46428_, player.m_9236_().m_46472_());
        // The encounter is gone straight after withdrawal, while the room may take up to 600 more
        // ticks to close.
        assertTrue(NewKingEncounterManager.encounterForPlayer(id).isEmpty());
        // the finished encounter closes its room
        for (int i = 0; i < 600 && EmberThroneRoomManager.roomIdForPlayer(id).isPresent(); i++) {
            Started.tick(1);
        }
        assertTrue(EmberThroneRoomManager.roomIdForPlayer(id).isEmpty());
    }

    @Test
    void sealShopSellsOnlyWhatTheSealsPayFor() {
        ServerPlayer player = Started.player();
        player.m_150109_().m_6211_();
        // The seal stack is given, put in hand from slot 0 and used before the first purchase.
        player.m_150109_().m_36054_(new ItemStack(MyMod.EMBER_THRONE_SEAL.get(), 5));
        player.m_21008_(InteractionHand.MAIN_HAND, player.m_150109_().m_8020_(0));
        MyMod.EMBER_THRONE_SEAL.get().m_7203_(Started.level(), player, InteractionHand.MAIN_HAND);
        ModMessages.sendToServer(new EmberRewardPurchasePacket(EmberRewardOffer.BANNER_APPEARANCE.id()));
        Started.tick(1);
        // With 5 seals the purchase is refused: the count stays 5 and no unlock item appears.
        assertEquals(5, EmberThroneRewardService.countSeals(player));
        assertEquals(0, player.m_150109_().m_18947_(MyMod.EMBER_BANNER_APPEARANCE.get()));
        player.m_150109_().m_36054_(new ItemStack(MyMod.EMBER_THRONE_SEAL.get(), 1));
        ModMessages.sendToServer(new EmberRewardPurchasePacket(EmberRewardOffer.BANNER_APPEARANCE.id()));
        Started.tick(1);
        // One more seal makes 6, and after the purchase 0 remain, so this offer takes exactly the
        // 6 held.
        assertEquals(0, EmberThroneRewardService.countSeals(player));
        assertEquals(1, player.m_150109_().m_18947_(MyMod.EMBER_BANNER_APPEARANCE.get()));
        // the unlock item it sold unlocks the banner appearance when used
        player.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(MyMod.EMBER_BANNER_APPEARANCE.get()));
        MyMod.EMBER_BANNER_APPEARANCE.get().m_7203_(Started.level(), player, InteractionHand.MAIN_HAND);
        assertTrue(PlayerDataAccess.get(player).resolve().orElseThrow().isEmberBannerAppearanceUnlocked());
        player.m_150109_().m_6211_();
    }

    @Test
    void courtIsVisitedOnlyAfterTheFirstClear() {
        ServerPlayer player = Started.player();
        UUID id = player.m_20148_();
        // VISIT_THRONE is refused until ember_throne_first_clear is awarded. After that it moves
        // the player into the arena's dimension, and LEAVE_THRONE brings him back.
        act(EmberThroneRoomAction.VISIT_THRONE);
        assertFalse(EmberThroneEpilogueManager.isVisiting(id));
        AdvancementHelper.awardAdvancementPath(player, "boss_battles/ember_throne_first_clear");
        act(EmberThroneRoomAction.VISIT_THRONE);
        assertTrue(EmberThroneEpilogueManager.isVisiting(id));
        assertEquals(NewKingArena.DIMENSION, player.m_9236_().m_46472_());
        act(EmberThroneRoomAction.LEAVE_THRONE);
        assertFalse(EmberThroneEpilogueManager.isVisiting(id));
        assertEquals(Level.f_46428_, player.m_9236_().m_46472_());
    }

    @Test
    void emberArenaRefusesAPlayerWithoutAccess() {
        ServerPlayer player = Started.player();
        // Both command lines must return 0, and neither they nor the UNLOCK packet may leave the
        // player with access or an arena.
        assertEquals(0, StandInLauncher.runLine(Started.get(), "fwarena join"));
        ModMessages.sendToServer(new EmberArenaActionPacket(EmberArenaActionPacket.Action.UNLOCK, 0, 0,
                player.m_20182_(), 0F, new UUID(0, 0), "guess"));
        Started.tick(1);
        assertFalse(EmberArenaAccess.allowed(player));
        assertEquals(0, StandInLauncher.runLine(Started.get(), "fwarena"));
        assertFalse(EmberArena.isPresent(player.m_20148_()));
    }

    /**
     * Places a chest at pos and loads a tag holding only the bastion treasure LootTable entry into
     * it. The player then uses the block from above, at its centre, with an empty hand. The opened
     * chest is returned so the caller can read its saved tag.
     */
    private static RandomizableContainerBlockEntity openBastionChest(ServerPlayer player, BlockPos pos) {
        Started.level().m_46597_(pos, Blocks.f_50087_.m_49966_());
        RandomizableContainerBlockEntity chest = (RandomizableContainerBlockEntity) Started.level().m_7702_(pos);
        CompoundTag placed = new CompoundTag();
        placed.m_128359_("LootTable", "minecraft:chests/bastion_treasure");
        chest.m_142466_(placed);
        player.f_8941_.m_7179_(player, Started.level(), ItemStack.f_41583_, InteractionHand.MAIN_HAND,
                new BlockHitResult(Vec3.m_82512_(pos), Direction.UP, pos, false));
        return chest;
    }

    @Test
    void openingABastionTreasureChestFindsTheBrokenBannerOnce() {
        ServerPlayer player = Started.player();
        player.m_150109_().m_6211_();
        BlockPos first = player.m_20183_().m_7918_(2, 0, 0);
        BlockPos second = first.m_7918_(0, 0, 2);
        try {
            RandomizableContainerBlockEntity chest = openBastionChest(player, first);
            assertTrue(player.f_36096_ instanceof ChestMenu, "the chest opened");
            // A saved tag without the LootTable key shows the loot was rolled on opening, not left
            // pending.
            assertFalse(chest.m_187480_().m_128441_("LootTable"), "its loot was rolled");
            assertEquals(1, player.m_150109_().m_18947_(MyMod.BROKEN_EMBER_WAR_BANNER.get()));
            player.m_9230_();
            // The second chest stands two blocks along z from the first; opening it must not raise
            // the broken banner count above 1.
            openBastionChest(player, second);
            assertEquals(1, player.m_150109_().m_18947_(MyMod.BROKEN_EMBER_WAR_BANNER.get()), "one banner a player");
        } finally {
            // The menu is closed, both chest positions are overwritten and the inventory emptied,
            // even when an assertion failed.
            player.m_9230_();
            Started.level().m_46597_(first, Blocks.f_50016_.m_49966_());
            Started.level().m_46597_(second, Blocks.f_50016_.m_49966_());
            player.m_150109_().m_6211_();
        }
    }

    @Test
    void aPlacedTrophyIsTakenBackByRightClickingItsRoot() {
        ServerPlayer player = Started.player();
        player.m_150109_().m_6211_();
        player.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(MyMod.BROKEN_KINGS_CROWN.get()));
        // The ground block is two blocks along x and one below the player's feet, and the crown is
        // used on its top face.
        BlockPos ground = player.m_20183_().m_7918_(2, -1, 0);
        player.f_8941_.m_7179_(player, Started.level(), player.m_21205_(), InteractionHand.MAIN_HAND,
                new BlockHitResult(Vec3.m_82512_(ground), Direction.UP, ground, false));
        assertTrue(player.m_21205_().m_41619_(), "the crown was placed");
        // The box is the ground block grown by 3 sideways and 4 up and down; get(0) fails when no
        // Interaction entity was placed inside it.
        AABB around = new AABB(ground).m_82377_(3, 4, 3);
        Interaction root = Started.level().m_45976_(Interaction.class, around).get(0);
        assertFalse(Started.level().m_45976_(Display.class, around).isEmpty());
        // Using the root must return SUCCESS, give the crown back, remove the root and leave no
        // Display entity in the box.
        assertEquals(InteractionResult.SUCCESS, player.m_36157_(root, InteractionHand.MAIN_HAND));
        assertEquals(1, player.m_150109_().m_18947_(MyMod.BROKEN_KINGS_CROWN.get()));
        assertTrue(root.m_213877_());
        assertTrue(Started.level().m_45976_(Display.class, around).isEmpty());
        player.m_150109_().m_6211_();
    }

    @Test
    void theHuguanArmyLendsTheKingStrength() {
        ServerPlayer player = Started.player();
        UUID id = player.m_20148_();
        player.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(MyMod.EMBER_WAR_BANNER.get()));
        act(EmberThroneRoomAction.CREATE);
        act(EmberThroneRoomAction.TOGGLE_READY);
        act(EmberThroneRoomAction.START);
        try {
            // The same readiness wait as the battle test, capped at 400 ticks.
            for (int i = 0; i < 400 && phase(id) != NewKingEncounterPhase.THREE_ARMIES; i++) {
                Started.tick(1);
            }
            NewKingEncounter encounter = NewKingEncounterManager.encounterForPlayer(id).orElseThrow();
            // Forty more ticks let the Huguan soldiers appear before their count and the boss's
            // effect are checked.
            Started.tick(40);
            assertTrue(encounter.livingSoldierCount(OldKingdomLegionKind.HUGUAN) > 0);
            assertTrue(encounter.boss().m_21023_(MobEffects.f_19600_), "strength from the living Huguan soldiers");
        } finally {
            act(EmberThroneRoomAction.WITHDRAW);
            Started.tick(1);
            player.m_150109_().m_6211_();
            player.m_21153_(player.m_21233_());
        }
        // The room is waited on without an assertion, only so the next test starts without it.
        for (int i = 0; i < 600 && EmberThroneRoomManager.roomIdForPlayer(id).isPresent(); i++) {
            Started.tick(1);
        }
    }
}

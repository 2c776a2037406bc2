/*
 * Scripts visits to the Ember Throne court with the lobby actions and reply packets a client would
 * send. visit awards both clear advancements, enters the court, stands beside JINJUN for 30 ticks
 * and answers the continue bar. approach finds an actor's figure within 64 blocks and places the
 * player beside it. pick right-clicks that figure and answers with a chosen option. Each test
 * calls visit first, then picks, and ends with LEAVE_THRONE, a withdrawal or a server stop that
 * must bring the player back.
 */
package com.example.mymod.kingarmor.boss.court;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.example.mymod.MyMod;
import com.example.mymod.Started;
import com.example.mymod.YingJie.AdvancementHelper;
import com.example.mymod.kingarmor.boss.EmberThroneEpilogueManager;
import com.example.mymod.kingarmor.boss.EmberThroneRoomAction;
import com.example.mymod.kingarmor.boss.EmberThroneRoomManager;
import com.example.mymod.kingarmor.boss.NewKingBossEntity;
import com.example.mymod.kingarmor.boss.NewKingEncounterManager;
import com.example.mymod.kingarmor.boss.OldKingdomLegionEntity;
import com.example.mymod.kingarmor.boss.court.client.CourtFinale;
import com.example.mymod.networking.EmberThroneLobbyActionPacket;
import com.example.mymod.networking.ModMessages;
import com.example.mymod.unsetting.UnsettingGate;

import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.fml.loading.StandInLauncher;

import org.junit.jupiter.api.Tag;
import org.junit.jupiter.api.Test;

/**
 * The court's script: the members' greetings offer spar, the finale and the shop; the king's tear opens the
 * Unsetting. On a client, the finale chosen plays its scene.
 */
class EmberCourtTest {
    private static void act(EmberThroneRoomAction action) {
        // Same one-tick handling as the lobby tests: the server applies the action before the next
        // line runs.
        ModMessages.sendToServer(new EmberThroneLobbyActionPacket(action, null));
        Started.tick(1);
    }

    /** Steps beside the actor's figure. */
    private static LivingEntity approach(ServerPlayer player, CourtActor actor) {
        // The king is matched as the epilogue king entity, and every other actor as an epilogue
        // legion soldier whose kind maps to it. get(0) takes the first match and fails when none
        // stands within 64 blocks.
        LivingEntity figure = player.m_284548_().m_6443_(LivingEntity.class, player.m_20191_().m_82400_(64),
                e -> actor == CourtActor.KING ? e instanceof NewKingBossEntity king && king.isEpilogueNpc()
                        : e instanceof OldKingdomLegionEntity l && l.isEpilogueNpc() && CourtActor.of(l.getLegionKind()) == actor).get(0);
        // The player is placed one block along x from the figure, at its height.
        player.m_6021_(figure.m_20185_() + 1, figure.m_20186_(), figure.m_20189_());
        return figure;
    }

    /** Right-clicks the actor and answers the first panel (token 1) with the option at index. */
    private static void pick(ServerPlayer player, CourtActor actor, int option) {
        LivingEntity figure = approach(player, actor);
        assertEquals(InteractionResult.SUCCESS, player.m_36157_(figure, InteractionHand.MAIN_HAND));
        ModMessages.sendToServer(new CourtReplyPacket(1, 1, option));
        // One tick lets the server apply the reply before the caller checks its effect.
        Started.tick(1);
    }

    /** Visits the court; the first night, by the fire, ends on its continue bar. */
    private static ServerPlayer visit() {
        ServerPlayer player = Started.player();
        AdvancementHelper.awardAdvancementPath(player, "boss_battles/ember_throne_first_clear");
        AdvancementHelper.awardAdvancementPath(player, "boss_battles/gentleman_first_clear");
        act(EmberThroneRoomAction.VISIT_THRONE);
        approach(player, CourtActor.JINJUN);
        // Thirty ticks let the first night reach its continue bar before option 0 answers it.
        Started.tick(30);
        ModMessages.sendToServer(new CourtReplyPacket(1, 2, 0));
        Started.tick(1);
        return player;
    }

    @Test
    @Tag("client")
    void theFinaleChosenPlaysOnTheClient() throws Exception {
        StandInLauncher.start(true); // this JVM's own start, as a client (Started answers the same start)
        ServerPlayer player = visit();
        // A few frames let the client follow the player into the court before the king is picked.
        StandInLauncher.runFrames(3); // the client follows him into the court
        pick(player, CourtActor.KING, 0);
        // Thirty frames give the chosen finale time to start its scene on the client.
        StandInLauncher.runFrames(30);
        assertTrue(CourtFinale.active(), "the finale scene plays");
    }

    @Test
    void courtOffersItsActionsAndTheKingsTearOpensTheTrial() {
        ServerPlayer player = visit();
        UUID id = player.m_20148_();
        pick(player, CourtActor.JINJUN, 1);
        // JINJUN's option 1 must open his shop.
        assertEquals("jinjun", EmberThroneEpilogueManager.activeShopkeeper(id), "the shop");
        pick(player, CourtActor.KING, 0);
        CourtMemory memory = CourtMemory.of(player.getPersistentData());
        assertTrue(memory.flag("finale.seen"), "the finale");
        // Seeing the finale does not open the gate on its own; entry is still refused before the
        // tear.
        assertFalse(UnsettingGate.canEnter(player));
        pick(player, CourtActor.KING, 2);
        assertTrue(UnsettingGate.met(player, UnsettingGate.Need.TEAR), "the tear");
        ModMessages.sendToServer(new CourtReplyPacket(2, 3, 0));
        // Messages are drained here, so the check after the Huguan pick sees only what that pick
        // sent.
        player.takeMessages();
        pick(player, CourtActor.HUGUAN, 0);
        assertTrue(player.takeMessages().stream().anyMatch(m -> m.getString().equals("court.fantasyweapons.sys.spar.prepare")), "spar");
        act(EmberThroneRoomAction.LEAVE_THRONE);

        // The banner is used and a room created and readied again, so the echo page is used while
        // a readied room exists.
        player.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(MyMod.EMBER_WAR_BANNER.get()));
        MyMod.EMBER_WAR_BANNER.get().m_7203_(Started.level(), player, InteractionHand.MAIN_HAND);
        act(EmberThroneRoomAction.CREATE);
        act(EmberThroneRoomAction.TOGGLE_READY);
        try {
            player.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(MyMod.ECHO_PAGE.get()));
            MyMod.ECHO_PAGE.get().m_7203_(Started.level(), player, InteractionHand.MAIN_HAND);
            Started.tick(1);
            // One tick after the page is used, an encounter must exist for the player.
            assertTrue(NewKingEncounterManager.encounterForPlayer(id).isPresent(), "the trial opened");
        } finally {
            // The room is withdrawn and waited on for up to 600 ticks, and the inventory emptied,
            // even when the assertion failed.
            act(EmberThroneRoomAction.WITHDRAW);
            for (int i = 0; i < 600 && EmberThroneRoomManager.roomIdForPlayer(id).isPresent(); i++) {
                Started.tick(1);
            }
            player.m_150109_().m_6211_();
        }
    }

    @Test
    void aServerStopMidSparLeavesTheVisitorWhereHeCameFrom() {
        ServerPlayer player = Started.player();
        AdvancementHelper.awardAdvancementPath(player, "boss_battles/ember_throne_first_clear");
        // a trial another test opened may still be winding down
        for (int i = 0; i < 4000 && !EmberThroneEpilogueManager.canVisit(player); i++) {
            Started.tick(1);
        }
        // The position is saved before visit; after the stop the player must be back in the same
        // dimension and within 1 block of it.
        Vec3 home = player.m_20182_();
        visit();
        player.takeMessages();
        pick(player, CourtActor.HUGUAN, 0);
        assertTrue(player.takeMessages().stream().anyMatch(m -> m.getString().equals("court.fantasyweapons.sys.spar.prepare")), "spar");
        // what the server's stopping runs for the court
        EmberThroneEpilogueManager.stopAll(Started.server());
        assertEquals(Level.f_46428_, player.m_9236_().m_46472_());
        assertTrue(player.m_20182_().m_82554_(home) < 1.0, "home, not at the sparring spot: " + player.m_20182_());
    }
}

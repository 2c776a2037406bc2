/*
 * Checks the legion commanders' ultimates on the shared server start, driven by army standard
 * packets. The first test summons a Jinjun commander, waits out his first cooldown, and checks
 * that Meteor Fall starts, mounts him on a horse and refuses a second start. The other two start
 * Meteor Fall or the Huguan Blink Assault, post a level-leave event and save him; no active
 * ability, NoAI or NoGravity may remain. Each finally block dismisses the legion and clears the
 * standard's cooldown.
 */
package com.example.mymod.kingarmor.legion.ability;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.example.mymod.MyMod;
import com.example.mymod.Started;
import com.example.mymod.kingarmor.KingGuardTracker;
import com.example.mymod.kingarmor.legion.LegionType;
import com.example.mymod.kingarmor.standard.ArmyStandardAction;
import com.example.mymod.kingarmor.standard.ArmyStandardSummonMode;
import com.example.mymod.networking.ArmyStandardActionPacket;
import com.example.mymod.networking.ModMessages;
import com.example.mymod.playerdata.PlayerDataAccess;

import java.util.List;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.animal.horse.Horse;
import net.minecraft.world.entity.monster.Skeleton;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.EntityLeaveLevelEvent;

import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/** The Jinjun commander rides out for Meteor Fall against a great foe, once until his ultimate cools down. */
@TestMethodOrder(MethodOrderer.MethodName.class)
class MeteorFallTest {
    /**
     * Jinjun is the default legion for the Meteor Fall tests.
     */
    private static void send(ArmyStandardAction action) {
        send(action, LegionType.JINJUN);
    }

    private static void send(ArmyStandardAction action, LegionType type) {
        // Always the CHAMPION summon mode; the tick after the packet lets the server handle it
        // before the caller reads the result.
        ModMessages.sendToServer(new ArmyStandardActionPacket(action, type, ArmyStandardSummonMode.CHAMPION));
        Started.tick(1);
    }

    @Test
    void commanderStartsMeteorFallOnce() {
        ServerPlayer player = Started.player();
        double x = player.m_20185_(), y = player.m_20186_(), z = player.m_20189_();
        player.m_6034_(x, 63, z);
        player.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(MyMod.ARMY_STANDARD.get()));
        // Created here but only added to the level after the summon, so the finally block can
        // always remove it.
        Zombie foe = EntityType.f_20501_.m_20615_(Started.level());
        try {
            send(ArmyStandardAction.SUMMON_HOLD);
            // The summon writes the legion id into the player's data; the commander is looked up
            // from it.
            UUID legion = PlayerDataAccess.get(player).resolve().orElseThrow().getArmyStandardLegionId();
            assertNotNull(legion);
            Skeleton commander = KingGuardTracker.legionLeader(legion).orElseThrow();
            // Maximum and current health raised to 60, so the zombie counts as the great foe the
            // ultimate wants.
            foe.m_21051_(Attributes.f_22276_).m_22100_(60.0);
            foe.m_21153_(60f);
            // Five blocks along x from the commander, at his height.
            foe.m_6034_(commander.m_20185_() + 5, commander.m_20186_(), commander.m_20189_());
            foe.m_21557_(true);
            foe.m_20331_(true);
            Started.level().m_7967_(foe);

            // a commander just called waits before his first ultimate
            assertFalse(MeteorFallHandler.tryStart(player, commander, foe));
            // 301 ticks passes the wait of a just-called commander by one tick.
            Started.tick(301);
            // Either order counts: the handler may have started on its own during the wait, or the
            // explicit start succeeds now.
            assertTrue(MeteorFallHandler.isActive(commander) || MeteorFallHandler.tryStart(player, commander, foe));
            assertTrue(MeteorFallHandler.isActive(commander));
            assertTrue(commander.m_20202_() instanceof Horse);
            // A second start is refused while the first runs, and the cooldown shows not ready.
            assertFalse(MeteorFallHandler.tryStart(player, commander, foe));
            assertFalse(LegionCommanderUltimateCooldown.isReady(commander));
        } finally {
            // Cancels the cast before the dismiss, so nothing runs on for a commander being
            // removed.
            MeteorFallHandler.cancelOwnedBy(player.m_20148_());
            send(ArmyStandardAction.DISMISS);
            foe.m_146870_();
            player.m_21008_(InteractionHand.MAIN_HAND, ItemStack.f_41583_);
            // Zeroes the standard's cooldown so the next test can summon at once.
            PlayerDataAccess.update(player, d -> d.setArmyStandardCooldownUntil(0L), false);
            player.m_6034_(x, y, z);
        }
    }

    @Test
    void commanderWhoseChunkUnloadsMidCastIsSavedAsBefore() {
        ServerPlayer player = Started.player();
        double x = player.m_20185_(), y = player.m_20186_(), z = player.m_20189_();
        player.m_6034_(x, 63, z);
        player.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(MyMod.ARMY_STANDARD.get()));
        Zombie foe = EntityType.f_20501_.m_20615_(Started.level());
        try {
            send(ArmyStandardAction.SUMMON_HOLD);
            UUID legion = PlayerDataAccess.get(player).resolve().orElseThrow().getArmyStandardLegionId();
            Skeleton commander = KingGuardTracker.legionLeader(legion).orElseThrow();
            // Called for its effect with the result unused, as the first test's refused call,
            // before the same 301-tick wait.
            MeteorFallHandler.tryStart(player, commander, foe);
            // The foe joins the level only after the wait, so nothing targets it during those
            // ticks.
            Started.tick(301);
            foe.m_21051_(Attributes.f_22276_).m_22100_(60.0);
            foe.m_21153_(60f);
            foe.m_6034_(commander.m_20185_() + 5, commander.m_20186_(), commander.m_20189_());
            foe.m_21557_(true);
            foe.m_20331_(true);
            Started.level().m_7967_(foe);
            assertTrue(MeteorFallHandler.tryStart(player, commander, foe));
            // The checks below show what the leave event must undo before saving.
            assertTrue(commander.m_21525_());
            assertTrue(commander.m_20202_() instanceof Horse);

            // his chunk unloads, as the owner walks away: he leaves the level, then is saved
            MinecraftForge.EVENT_BUS.post(new EntityLeaveLevelEvent(commander, Started.level()));
            // Saved into a fresh tag, as a chunk unload saves him, so the tag shows only what the
            // save writes.
            CompoundTag saved = new CompoundTag();
            commander.m_20240_(saved);
            assertFalse(MeteorFallHandler.isActive(commander));
            assertFalse(saved.m_128471_("NoAI"));
            // He must also no longer be riding the horse he was given.
            assertFalse(commander.m_20159_());
        } finally {
            MeteorFallHandler.cancelOwnedBy(player.m_20148_());
            send(ArmyStandardAction.DISMISS);
            foe.m_146870_();
            player.m_21008_(InteractionHand.MAIN_HAND, ItemStack.f_41583_);
            PlayerDataAccess.update(player, d -> d.setArmyStandardCooldownUntil(0L), false);
            player.m_6034_(x, y, z);
        }
    }

    @Test
    void huguanCommanderWhoseChunkUnloadsMidBlinkAssaultIsSavedAsBefore() {
        ServerPlayer player = Started.player();
        double x = player.m_20185_(), y = player.m_20186_(), z = player.m_20189_();
        player.m_6034_(x, 63, z);
        player.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(MyMod.ARMY_STANDARD.get()));
        Zombie foe = EntityType.f_20501_.m_20615_(Started.level());
        try {
            send(ArmyStandardAction.SUMMON_HOLD, LegionType.HUGUAN);
            UUID legion = PlayerDataAccess.get(player).resolve().orElseThrow().getArmyStandardLegionId();
            Skeleton commander = KingGuardTracker.legionLeader(legion).orElseThrow();
            // Result unused; it is called before the wait, as the explicit start in the Meteor
            // Fall test.
            HuguanBlinkAssaultHandler.isReadyForLegion(commander);
            Started.tick(301);
            foe.m_6034_(commander.m_20185_() + 5, commander.m_20186_(), commander.m_20189_());
            foe.m_21557_(true);
            foe.m_20331_(true);
            Started.level().m_7967_(foe);
            // The blink targets a list; here the only entry is the foe, which has no health
            // changes.
            assertTrue(HuguanBlinkAssaultHandler.tryStartOn(player, commander, List.of(foe)));
            assertTrue(commander.m_21525_());

            // his chunk unloads, as the owner walks away: he leaves the level, then is saved
            MinecraftForge.EVENT_BUS.post(new EntityLeaveLevelEvent(commander, Started.level()));
            CompoundTag saved = new CompoundTag();
            commander.m_20240_(saved);
            assertFalse(HuguanBlinkAssaultHandler.isActive(commander));
            assertFalse(saved.m_128471_("NoAI"));
            // Unlike Meteor Fall, NoGravity must also be cleared by the leave event.
            assertFalse(saved.m_128471_("NoGravity"));
        } finally {
            // No cancelOwnedBy here; the dismiss is sent for the Huguan legion.
            send(ArmyStandardAction.DISMISS, LegionType.HUGUAN);
            foe.m_146870_();
            player.m_21008_(InteractionHand.MAIN_HAND, ItemStack.f_41583_);
            PlayerDataAccess.update(player, d -> d.setArmyStandardCooldownUntil(0L), false);
            player.m_6034_(x, y, z);
        }
    }
}

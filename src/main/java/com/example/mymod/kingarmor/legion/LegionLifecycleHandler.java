/*
 * Runs the server-side life cycle of summoned skeleton guards through Forge event handlers,
 * keeping all state in each guard's persistent tag and in KingGuardTracker lookups rather than in
 * fields of its own. A guard joining a server level gets its legion goals, leader setup and,
 * unless it is a test or army-standard guard, a stored expiry time. Every 20 server ticks, timed
 * guards past that expiry play a fade effect and are discarded. When a legion leader dies, one
 * remaining member is promoted and every other member is pointed at it.
 */
package com.example.mymod.kingarmor.legion;

import com.example.mymod.MyMod;
import com.example.mymod.kingarmor.KingGuardTracker;
import com.example.mymod.kingarmor.legion.ability.YueshenMoonRiteHandler;

import java.util.Comparator;
import java.util.List;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.monster.Skeleton;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.enchantment.Enchantments;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.living.LivingDropsEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/** Owns legion lifetime and successor selection. */
@Mod.EventBusSubscriber(modid = "fantasyweapons", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class LegionLifecycleHandler {
    /**
     * Expiry is only checked on ticks that are multiples of this value, so a guard can stay past
     * its stored expiry until the next check.
     */
    private static final int CLEANUP_INTERVAL_TICKS = 20;

    private LegionLifecycleHandler() {}

    /**
     * Discards only those of the player's owned guards that carry the test_legion flag and returns
     * how many were discarded; the tracker's list is copied first so the loop does not walk the
     * tracker's own collection while guards are removed.
     */
    public static int clearTestLegions(ServerPlayer player) {
        int removed = 0;
        for (Skeleton guard : List.copyOf(KingGuardTracker.ownedGuards(player.m_20148_()))) {
            if (!guard.getPersistentData().m_128471_("fantasyweapons:test_legion")) continue;
            guard.m_142687_(Entity.RemovalReason.DISCARDED);
            removed++;
        }
        return removed;
    }

    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        MinecraftServer server = event.getServer();
        // Runs only in the END phase and only when the server tick counter is a multiple of 20
        // (ticks 20, 40, 60 …); every other call returns at once.
        if (event.phase != TickEvent.Phase.END || server.m_129921_() % CLEANUP_INTERVAL_TICKS != 0) return;
        // One time value is read per pass and shared by every guard, so all expiries in a pass are
        // compared against the same clock.
        long now = server.m_129783_().m_46467_();
        for (Skeleton guard : KingGuardTracker.summonedGuards()) {
            CompoundTag data = guard.getPersistentData();
            // Test and army-standard guards never expire here; in this file test guards leave only
            // through clearTestLegions or the server stopping.
            if (data.m_128471_("fantasyweapons:test_legion")
                    || data.m_128471_("fantasyweapons:army_standard_legion")) {
                continue;
            }
            // A guard that lacks the expiry key gets one now, so it still receives a deadline.
            long expiresAt = ensureExpiration(data, now, (ServerLevel) guard.m_9236_());
            // The comparison is strict: a guard whose expiry equals now survives this pass and is
            // checked again 20 ticks later. The fade effect is sent before the discard, while the
            // guard is still in the level.
            if (guard.m_6084_() && now > expiresAt) {
                playRemovalEffect((ServerLevel) guard.m_9236_(), guard);
                guard.m_142687_(Entity.RemovalReason.DISCARDED);
            }
        }
    }

    @SubscribeEvent
    public static void onEntityJoin(EntityJoinLevelEvent event) {
        // Only skeletons flagged IsSummonedKingGuard that join a server-side level are handled;
        // client levels and other entities return at once.
        if (!(event.getEntity() instanceof Skeleton guard) || !(event.getLevel() instanceof ServerLevel level)
                || !guard.getPersistentData().m_128471_("IsSummonedKingGuard")) return;
        CompoundTag data = guard.getPersistentData();
        // Legion goals are set on every join of a legion member, because goals are not kept in
        // saved entity data.
        if (data.m_128403_(LegionManager.LEGION_ID_KEY)) LegionGuardGoals.configure(guard);
        // Leaders get the same m_6593_(null) and m_20340_(false) pair used for new leaders in
        // LegionMemberFactory and for promoted successors, then weapon migration and the Moon Rite
        // spawn cooldown.
        if (data.m_128471_("IsGuardLeader")) {
            guard.m_6593_(null);
            guard.m_20340_(false);
            migrateCommanderWeapon(guard);
            YueshenMoonRiteHandler.initializeSpawnCooldown(guard);
        }
        if (!data.m_128471_("fantasyweapons:test_legion")
                && !data.m_128471_("fantasyweapons:army_standard_legion")) {
            // The expiry uses the server's m_129783_() level time, the same clock onServerTick
            // compares against.
            ensureExpiration(data, level.m_7654_().m_129783_().m_46467_(), level);
        }
    }

    /** Removes every living summoned guard when the server stops. */
    @SubscribeEvent
    public static void onServerStopping(ServerStoppingEvent event) {
        // Test and army-standard guards are included here, unlike in the timed cleanup.
        for (Skeleton guard : KingGuardTracker.summonedGuards()) {
            if (guard.m_6084_()) guard.m_142687_(Entity.RemovalReason.DISCARDED);
        }
    }

    @SubscribeEvent
    public static void onLivingDrops(LivingDropsEvent event) {
        // Any entity with the NoDrops flag loses all its drops; LegionMemberFactory sets this flag
        // on every member it creates.
        if (event.getEntity().getPersistentData().m_128471_("NoDrops")) event.getDrops().clear();
    }

    @SubscribeEvent
    public static void onLeaderDeath(LivingDeathEvent event) {
        if (!(event.getEntity() instanceof Skeleton dead)) return;
        CompoundTag deadData = dead.getPersistentData();
        // Succession runs only for a dying leader that has a legion ID.
        if (!deadData.m_128471_("IsGuardLeader") || !deadData.m_128403_(LegionManager.LEGION_ID_KEY)) return;
        UUID legionId = deadData.m_128342_(LegionManager.LEGION_ID_KEY);
        // Picks the other member passing the m_6084_ check whose role has the lowest
        // targetPriority. Stream.min keeps the first of equal elements, so ties go to the member
        // listed first by the tracker.
        Skeleton successor = KingGuardTracker.legionMembers(legionId).stream()
                .filter(candidate -> candidate != dead)
                .filter(Skeleton::m_6084_)
                .min(Comparator.comparingInt(candidate -> LegionRole.fromId(
                        candidate.getPersistentData().m_128461_(LegionManager.ROLE_KEY)).targetPriority()))
                .orElse(null);
        // With no eligible member the legion is left without a leader and no tags change.
        if (successor == null) return;
        // old is the same tag as deadData.
        CompoundTag old = dead.getPersistentData();
        CompoundTag next = successor.getPersistentData();
        next.m_128379_("IsGuardLeader", true);
        // Removing the high-rank key makes isHighRank false for the successor, since it also has a
        // legion ID, so migrateCommanderWeapon will leave its weapon alone.
        next.m_128473_(LegionManager.HIGH_RANK_KEY);
        next.m_128359_(LegionManager.ROLE_KEY, LegionRole.LEADER.id());
        // Slot 0 is the slot LegionMemberFactory gives the formation leader.
        next.m_128405_(LegionManager.FORMATION_SLOT_KEY, 0);
        // The dead leader's command and hold point carry over. A hold coordinate missing on the
        // old tag leaves the successor's own value, if any, in place.
        next.m_128359_(LegionManager.COMMAND_KEY, LegionCommand.read(old).id());
        copyIfPresent(old, next, LegionManager.HOLD_X_KEY);
        copyIfPresent(old, next, LegionManager.HOLD_Y_KEY);
        copyIfPresent(old, next, LegionManager.HOLD_Z_KEY);
        UUID succeededBy = successor.m_20148_();
        // The successor itself is included, so every remaining member, the new leader too, stores
        // the successor's UUID as its leader.
        for (Skeleton member : KingGuardTracker.legionMembers(legionId)) {
            if (member != dead) member.getPersistentData().m_128362_(LegionManager.LEADER_UUID_KEY, succeededBy);
        }
        successor.m_6593_(null);
        successor.m_20340_(false);
        // Runs after all tag changes so the tracker sees the finished promotion.
        KingGuardTracker.refresh(successor);
    }

    /**
     * Writes now plus the TIMED policy duration only when the key is missing, whatever policy
     * spawned the guard; if TIMED gave 6000 ticks at now 1000, 7000 is stored and returned. A
     * stored value is returned unchanged even if it is already past.
     */
    private static long ensureExpiration(CompoundTag data, long now, ServerLevel level) {
        if (!data.m_128441_("fantasyweapons:legion_expires_at")) {
            long expiresAt = now + LegionSpawnRequest.LifetimePolicy.TIMED.durationTicks(level);
            data.m_128356_("fantasyweapons:legion_expires_at", expiresAt);
            return expiresAt;
        }
        return data.m_128454_("fantasyweapons:legion_expires_at");
    }

    private static void playRemovalEffect(ServerLevel level, Skeleton guard) {
        // Sends the fade for this one guard, with the legion type read from its tag.
        LegionMuster.fade(level, LegionMuster.typeOf(guard), List.of(guard));
    }

    private static void copyIfPresent(CompoundTag source, CompoundTag target, String key) {
        // Copies the value as an int; if the source lacks the key, the target is left untouched.
        if (source.m_128441_(key)) target.m_128405_(key, source.m_128451_(key));
    }

    /** Gives existing high-rank commanders their legion's signature weapon if they do not hold it. */
    private static void migrateCommanderWeapon(Skeleton guard) {
        // High rank means HIGH_RANK_KEY is set, or the guard is a leader with no legion ID.
        if (!LegionManager.isHighRank(guard)) return;
        String type = guard.getPersistentData().m_128461_("LegionType");
        ItemStack replacement;
        // Returns early if the held stack already matches the signature item, so its enchantments
        // are kept; any type other than jinjun or yueshen, including a missing one, changes
        // nothing.
        if ("jinjun".equals(type)) {
            if (guard.m_21205_().m_150930_(MyMod.BLAZING_SUN.get())) return;
            replacement = new ItemStack(MyMod.BLAZING_SUN.get());
            replacement.m_41663_(Enchantments.f_44977_, 5);
        } else if ("yueshen".equals(type)) {
            if (guard.m_21205_().m_150930_(MyMod.MOON_RITE.get())) return;
            replacement = new ItemStack(MyMod.MOON_RITE.get());
            replacement.m_41663_(Enchantments.f_44978_, 5);
        } else {
            return;
        }
        // The replacement overwrites whatever was in the main hand.
        guard.m_8061_(EquipmentSlot.MAINHAND, replacement);
    }
}

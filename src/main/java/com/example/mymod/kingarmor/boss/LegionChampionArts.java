/*
 * Lets high-rank legion leaders that belong to a player cast arts on the server tick: yueshen
 * leaders try a full moon, and huguan leaders try a parry or else a shadow strike. The moon
 * cooldown is a deadline stored on the owning player through PersistedCooldowns and measured on
 * the overworld clock, so all of that player's leaders share it. Parry and shadow cooldowns are
 * armed per leader through ChampionArts. The same tick also advances NewKingChampionAbilityRuntime
 * scopes that have no encounter, and server stop cancels them all. callMoon and followShadow start
 * arts without the beat and council checks of the tick path.
 */
package com.example.mymod.kingarmor.boss;

import com.example.mymod.kingarmor.KingGuardTracker;
import com.example.mymod.kingarmor.legion.LegionManager;
import com.example.mymod.kingarmor.legion.LegionRelations;
import com.example.mymod.kingarmor.legion.LegionWarCouncil;
import com.example.mymod.networking.LegionArtPacket;
import com.example.mymod.playerdata.PersistedCooldowns;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.monster.Skeleton;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/** Arts used by player-owned legion leaders; ChampionArts performs each cast. */
@Mod.EventBusSubscriber(modid = "fantasyweapons")
public final class LegionChampionArts {

    /**
     * MOON_COOLDOWN names a deadline kept on the player, while the two fox keys are read and armed
     * on each leader.
     */
    private static final String MOON_COOLDOWN = "fantasyweapons:legion_full_moon_ready_at";
    private static final String LEADER_PARRY = "fantasyweapons:legion_fox_parry_ready_at";
    private static final String LEADER_SHADOW = "fantasyweapons:legion_fox_shadow_ready_at";

    /**
     * Cooldowns in ticks; the moon's 800 is added as is, while parry and shadow pass through
     * LegionWarCouncil.jitter before being armed.
     */
    private static final long   MOON_COOLDOWN_TICKS   = 800;
    private static final long   PARRY_COOLDOWN        = 300;
    private static final long   SHADOW_COOLDOWN = 400;

    private LegionChampionArts() {}

    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        // The event fires in both START and END phases, so filtering to END handles each server
        // tick once.
        if (event.phase != TickEvent.Phase.END) return;
        // Only scopes whose duelist has no encounter from NewKingEncounterManager are ticked here.
        for (java.util.UUID duelist : NewKingChampionAbilityRuntime.scopes()) {
            if (NewKingEncounterManager.encounter(duelist).isEmpty())
                NewKingChampionAbilityRuntime.tickScope(duelist);
        }
        // This server-wide tick count feeds only the council beat; later checks use the level's
        // own time.
        long now = event.getServer().m_129921_();
        for (Skeleton leader : KingGuardTracker.leaders()) {
            // A leader acts only when LegionWarCouncil.onBeat passes for it (called with 5), so
            // arts are not tried on every tick.
            if (!LegionWarCouncil.onBeat(leader, now, 5) || !leader.m_6084_() || leader.m_21525_()) continue;
            // Leaders without an OwnerUUID tag are skipped, since the owner is needed for
            // cooldowns, council checks and targeting rules.
            if (!LegionManager.isHighRank(leader) || !leader.getPersistentData().m_128403_("OwnerUUID")) continue;
            if (!(leader.m_9236_() instanceof ServerLevel level)) continue;
            ServerPlayer owner = event.getServer().m_6846_()
                    .m_11259_(leader.getPersistentData().m_128342_("OwnerUUID"));
            // An owner who is offline (null) or in another level skips the leader.
            if (owner == null || owner.m_9236_() != level) continue;
            if (LegionWarCouncil.standingBy(leader, level.m_46467_())) continue;
            // Any LegionType other than the two names checked below casts nothing.
            String legion = leader.getPersistentData().m_128461_("LegionType");
            if ("yueshen".equals(legion)) tryMoon(owner, leader, level);
            else if ("huguan".equals(legion)) tryBlade(owner, leader, level);
        }
    }

    // ===== clock — the overworld time of the player's server =====

    private static long moonClock(ServerPlayer player) {
        // Overworld time is used whatever level the player is in, so a stored moon deadline stays
        // comparable after the player changes dimension.
        return player.m_20194_().m_129783_().m_46467_();
    }

    // ===== moon =====

    private static boolean moonUp(java.util.UUID owner) {
        // A moon counts as up if any leader of this owner is running one, so each owner has at
        // most one moon at a time.
        for (Skeleton leader : KingGuardTracker.ownedLeaders(owner))
            if (ChampionArts.moonRunning(leader)) return true;
        return false;
    }

    /**
     * Every gate runs before the cooldown is written, so an attempt that fails a check spends
     * nothing.
     */
    private static void tryMoon(ServerPlayer owner, Skeleton leader, ServerLevel level) {
        if (!LegionWarCouncil.free(leader) || leader.m_5448_() == null || !moonReady(owner)) return;
        long now = level.m_46467_();
        if (!LegionWarCouncil.mayOpen(owner.m_20148_(), now)) return;
        ArtStage stage = ArtStage.legion(owner.m_20148_(), level);
        // The council's focus target wins if it is close enough; otherwise the leader picks its own mark.
        LivingEntity subject = LegionWarCouncil.focus(owner.m_20148_(), level, now);
        // A council focus more than 30.0 away is dropped; for example, a focus 35 blocks off makes
        // the leader pick its own mark with fullMoonMark.
        if (subject == null || leader.m_20270_(subject) > 30.0)
            subject = ChampionArts.fullMoonMark(stage, leader);
        if (subject == null) return;
        // If the council refuses this leader and mark, the cast stops here with the cooldown still
        // unspent.
        if (!LegionWarCouncil.openGround(owner.m_20148_(), leader.m_20148_(), subject, now)) return;
        // Deadline is overworld time plus 800: at overworld tick 12000 the moon is ready again at
        // 12800.
        PersistedCooldowns.setDeadline(owner, MOON_COOLDOWN, moonClock(owner) + MOON_COOLDOWN_TICKS);
        begin(owner, leader, level, stage, subject);
    }

    /**
     * The council claim (9.0 around the mark's position, lasting 146 ticks) and the opened record
     * are made before the moon starts, so other council checks see the claim as soon as the cast
     * begins.
     */
    private static void begin(ServerPlayer owner, Skeleton leader, ServerLevel level, ArtStage stage, LivingEntity subject) {
        long now = level.m_46467_();
        LegionWarCouncil.claim(owner.m_20148_(), leader.m_20148_(), subject.m_20182_(),
                9.0, now + 146L);
        LegionWarCouncil.opened(owner.m_20148_(), now, leader.m_217043_());
        ChampionArts.startFullMoon(stage, leader, subject);
    }

    /** Starts a full moon on the given mark if none is running and the mark may be targeted. */
    public static boolean callMoon(ServerPlayer owner, Skeleton leader, LivingEntity mark) {
        if (!(leader.m_9236_() instanceof ServerLevel level)) return false;
        // Gated only by a running moon and the targeting relation: the cooldown is neither checked
        // nor set on this path.
        if (moonUp(owner.m_20148_()) || !LegionRelations.canTarget(owner.m_20148_(), mark)) return false;
        ChampionArts.startFullMoon(ArtStage.legion(owner.m_20148_(), level), leader, mark);
        return true;
    }

    /** Whether the owner's full moon is off cooldown and none is running. */
    public static boolean moonReady(ServerPlayer owner) {
        return moonClock(owner) >= PersistedCooldowns.deadline(owner, MOON_COOLDOWN) && !moonUp(owner.m_20148_());
    }

    /** Sets the moon cooldown so it runs from the given tick of the owner's level. */
    public static void promiseMoon(ServerPlayer owner, long readyAt) {
        // readyAt is in the owner's current level time but the deadline is kept on the overworld
        // clock, so only the remaining gap is carried over; readyAt 500 at level time 300 gives
        // overworld now + 200 + 800, and a readyAt already past counts as 0.
        long remaining = Math.max(0L, readyAt - owner.m_9236_().m_46467_());
        PersistedCooldowns.setDeadline(owner, MOON_COOLDOWN, moonClock(owner) + remaining + MOON_COOLDOWN_TICKS);
    }

    /** Clears the owner's moon cooldown. */
    public static void refundMoon(ServerPlayer owner) {
        // A deadline of 0 lies at or below the overworld clock, so moonReady then depends only on
        // whether a moon is running.
        PersistedCooldowns.setDeadline(owner, MOON_COOLDOWN, 0L);
    }

    // ===== shadow =====

    public static boolean shadowReady(Skeleton leader) {
        long now = leader.m_9236_().m_46467_();
        // The first-use delay comes from firstDelay with 160; with patience 0.5 it is 80 +
        // round(160 × 1.5 × 0.5) = 200 ticks.
        return ChampionArts.readyAt(leader, LEADER_SHADOW, now, firstDelay(leader, 160L));
    }

    public static boolean followShadow(ServerPlayer owner, Skeleton leader, LivingEntity mark) {
        if (!(leader.m_9236_() instanceof ServerLevel level)) return false;
        if (!shadowReady(leader) || !LegionRelations.canTarget(owner.m_20148_(), mark)) return false;
        // The jittered shadow cooldown is armed before the cast starts.
        ChampionArts.arm(leader, LEADER_SHADOW, level.m_46467_()
                + LegionWarCouncil.jitter(leader.m_217043_(), SHADOW_COOLDOWN));
        ChampionArts.startShadow(ArtStage.legion(owner.m_20148_(), level), leader, mark);
        return true;
    }

    // ===== blessing =====

    /** Grants absorption and regeneration to the rider and its mount. */
    public static void blessRider(Skeleton leader, Skeleton rider) {
        List<LivingEntity> blessed = new ArrayList<>();
        blessed.add(rider);
        // The rider is always blessed; its vehicle is added only when it is a LivingEntity.
        if (rider.m_20202_() instanceof LivingEntity mount) blessed.add(mount);
        for (LivingEntity riderOrMount : blessed) {
            // Both effects use amplifier 0, one lasting 160 ticks and the other 100.
            riderOrMount.m_7292_(new MobEffectInstance(MobEffects.f_19606_, 160, 0, true, true, true));
            riderOrMount.m_7292_(new MobEffectInstance(MobEffects.f_19605_, 100, 0, true, true, true));
        }
        // The cue carries the network ids of every blessed entity, rider first.
        ChampionArts.cue(leader, LegionArtPacket.Cue.BLESSING, 0, 0, leader.m_20182_(), leader.m_20182_(),
                blessed.stream().mapToInt(Entity::m_19879_).toArray());
        leader.m_9236_().m_5594_(null, leader.m_20183_(), SoundEvents.f_144243_, SoundSource.NEUTRAL, 1.2F, 0.8F);
    }

    // ===== shared =====

    /** Delay before a leader's first use of an art, scaled by its patience. */
    private static long firstDelay(Skeleton leader, long cooldownTicks) {
        // Half the cooldown plus 1.5 × cooldown × patience, rounded; for 60 ticks, patience 0
        // gives 30 and patience 1 gives 30 + 90 = 120.
        return cooldownTicks / 2 + Math.round(cooldownTicks * 1.5 * LegionWarCouncil.patience(leader));
    }

    // ── blade legion: parry up close, otherwise shadow strike ──

    private static void tryBlade(ServerPlayer owner, Skeleton leader, ServerLevel level) {
        if (!LegionWarCouncil.free(leader)) return;
        long now = level.m_46467_();
        ArtStage stage = ArtStage.legion(owner.m_20148_(), level);
        List<LivingEntity> foes = stage.foes(leader.m_20182_(), 6.0);
        // reachable keeps foes within 6.0 of the leader and is reused for the shadow mark below.
        List<LivingEntity> reachable = foes.stream().filter(f -> leader.m_20270_(f) <= 6.0).toList();
        // The parry target is the closest foe within 3.0 that passes m_142582_; comparing squared
        // distances gives the same order as plain distance.
        LivingEntity parryTarget = reachable.stream()
                .filter(f -> leader.m_20270_(f) <= 3.0 && leader.m_142582_(f))
                .min(Comparator.comparingDouble(leader::m_20280_)).orElse(null);
        // Parry takes priority, but if it is still on cooldown a close foe does not block the
        // shadow branch.
        if (parryTarget != null
                && ChampionArts.readyAt(leader, LEADER_PARRY, now, firstDelay(leader, 60L))) {
            ChampionArts.arm(leader, LEADER_PARRY, now + LegionWarCouncil.jitter(leader.m_217043_(), PARRY_COOLDOWN));
            ChampionArts.startParry(stage, leader, parryTarget);
        } else if (leader.m_5448_() != null && shadowReady(leader)) {
            LivingEntity shadowTarget = ChampionArts.shadowMark(stage, leader, reachable);
            // The shadow mark must also pass the owner's targeting relation before the cooldown is
            // armed.
            if (shadowTarget != null && LegionRelations.canTarget(owner.m_20148_(), shadowTarget)) {
                ChampionArts.arm(leader, LEADER_SHADOW, now + LegionWarCouncil.jitter(leader.m_217043_(), SHADOW_COOLDOWN));
                ChampionArts.startShadow(stage, leader, shadowTarget);
            }
        }
    }

    @SubscribeEvent
    public static void onServerStopped(ServerStoppedEvent event) {
        // Clears every runtime scope when the server stops, so none carries into the next server
        // start.
        NewKingChampionAbilityRuntime.cancelAll();
    }
}

/*
 * Runs the legion's passive army buffs and ultimate openings on the server. On the END phase of
 * each player tick, every 10 ticks, it looks for the owner's high-rank leaders nearby and adds or
 * removes the three army effects and a jinjun attack modifier. On the END phase of each server
 * tick it walks every tracked leader on LegionWarCouncil beats. It grants yueshen recovery on a
 * 200-tick cooldown kept in the leader's persistent data, then lets a free high-rank leader try
 * its type's ultimate; jinjun picks cavalry or meteor by score. Two event hooks move a monster's
 * aim from a player onto a nearby jinjun guard, and mark targets hit by huguan guards so that
 * later guard hits by the same owner deal 15% more.
 */
package com.example.mymod.kingarmor.legion;

import com.example.mymod.MyMod;
import com.example.mymod.kingarmor.KingGuardTracker;
import com.example.mymod.kingarmor.boss.ChampionArts;
import com.example.mymod.kingarmor.boss.IronCavalryHandler;
import com.example.mymod.kingarmor.legion.ability.HuguanBlinkAssaultHandler;
import com.example.mymod.kingarmor.legion.ability.MeteorFallHandler;
import com.example.mymod.kingarmor.legion.ability.YueshenMoonWardHandler;

import java.util.Comparator;
import java.util.UUID;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.Skeleton;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingChangeTargetEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "fantasyweapons", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class LegionAbilityHandler {
    /**
     * Game time at or after which a yueshen leader may run its recovery passive again; it is
     * stored on the leader itself.
     */
    private static final String PASSIVE_READY_AT_KEY = "fantasyweapons:legion_passive_ready_at";
    /**
     * The exposure mark is the owner of the guards that last marked the target plus an expiry
     * time; only guards of that same owner get the damage bonus.
     */
    private static final String EXPOSED_OWNER_KEY = "fantasyweapons:huguan_exposed_owner";
    private static final String EXPOSED_UNTIL_KEY = "fantasyweapons:huguan_exposed_until";
    /**
     * A fixed modifier id lets the jinjun bonus be looked up, kept from stacking and removed by
     * id.
     */
    private static final UUID JINJUN_DAMAGE_BONUS_UUID = UUID.fromString("a1f9a0c1-74f7-4b8a-8a5f-2b62d38e7f1a");
    /**
     * Army buffs last 30 ticks and are topped up every 10 ticks, so they do not run out while a
     * leader stays in range.
     */
    private static final int ARMY_BUFF_DURATION = 30;
    /**
     * Compared against squared distance, so it is squared where it is used.
     */
    private static final double ARMY_LEADER_BUFF_RANGE = 40.0;
    private static final int TEN_SECONDS = 200;

    private LegionAbilityHandler() {
    }

    @SubscribeEvent
    public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
        if (event.phase != TickEvent.Phase.END || event.player.m_9236_().f_46443_) {
            return;
        }
        // Syncing on every 10th tick of the player's own counter stays well inside the 30-tick
        // buff life.
        if (event.player.f_19797_ % 10 == 0) {
            syncArmyLeaderBuffs(event.player);
        }
    }

    // Grants the owner the army buff of each high-rank legion type that has a leader nearby.
    private static void syncArmyLeaderBuffs(Player owner) {
        boolean jinjun = false;
        boolean yueshen = false;
        boolean huguan = false;
        // Only leaders in the owner's level and within 40 blocks count. Several leaders of one
        // type set the same flag, so buffs never stack.
        for (Skeleton leader : KingGuardTracker.ownedLeaders(owner.m_20148_()).stream()
                .filter(guard -> guard.m_9236_() == owner.m_9236_()
                        && guard.m_20280_(owner) <= ARMY_LEADER_BUFF_RANGE * ARMY_LEADER_BUFF_RANGE)
                .filter(LegionManager::isHighRank)
                .toList()) {
            switch (leader.getPersistentData().m_128461_("LegionType")) {
                case "jinjun" -> jinjun = true;
                case "yueshen" -> yueshen = true;
                case "huguan" -> huguan = true;
                default -> {
                }
            }
        }
        // Each type either refreshes or removes its buff, so the buff and the damage modifier go
        // at the first sync after the last qualifying leader leaves.
        if (jinjun) {
            refreshArmyBuff(owner, MyMod.JINJUN_SHU_WEI_EFFECT.get());
            applyJinjunDamageBonus(owner);
        } else {
            removeArmyBuff(owner, MyMod.JINJUN_SHU_WEI_EFFECT.get());
            removeJinjunDamageBonus(owner);
        }
        if (yueshen) {
            refreshArmyBuff(owner, MyMod.YUESHEN_JI_SI_EFFECT.get());
        } else {
            removeArmyBuff(owner, MyMod.YUESHEN_JI_SI_EFFECT.get());
        }
        if (huguan) {
            refreshArmyBuff(owner, MyMod.HUGUAN_GUI_CE_EFFECT.get());
        } else {
            removeArmyBuff(owner, MyMod.HUGUAN_GUI_CE_EFFECT.get());
        }
    }

    private static void refreshArmyBuff(LivingEntity owner, MobEffect effect) {
        MobEffectInstance current = owner.m_21124_(effect);
        // Reapplies only when the effect is missing or under 25 ticks; e.g. applied at 30, it has
        // 20 left at the next sync, which is under 25, so it is renewed to 30.
        if (current == null || current.m_19557_() < ARMY_BUFF_DURATION - 5) {
            // Amplifier 0, ambient, no particles, icon shown.
            owner.m_7292_(new MobEffectInstance(effect, ARMY_BUFF_DURATION, 0, true, false, true));
        }
    }

    private static void removeArmyBuff(LivingEntity owner, MobEffect effect) {
        if (owner.m_21023_(effect)) {
            owner.m_21195_(effect);
        }
    }

    private static void applyJinjunDamageBonus(LivingEntity owner) {
        var damage = owner.m_21051_(Attributes.f_22281_);
        // The id lookup means repeated syncs add the modifier only once.
        if (damage != null && damage.m_22111_(JINJUN_DAMAGE_BONUS_UUID) == null) {
            // MULTIPLY_BASE adds 0.20 times the attribute's base value.
            damage.m_22118_(new AttributeModifier(
                    JINJUN_DAMAGE_BONUS_UUID,
                    "Jinjun Shu Wei",
                    0.20D,
                    AttributeModifier.Operation.MULTIPLY_BASE));
        }
    }

    private static void removeJinjunDamageBonus(LivingEntity owner) {
        var damage = owner.m_21051_(Attributes.f_22281_);
        if (damage != null) {
            // Runs on every sync that finds no jinjun leader, whether or not the modifier is
            // present.
            damage.m_22120_(JINJUN_DAMAGE_BONUS_UUID);
        }
    }

    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        if (event.phase != TickEvent.Phase.END) {
            return;
        }

        // The server tick count drives the beats, while the per-leader cooldowns below use the
        // owner's level time.
        long gameTime = event.getServer().m_129921_();
        for (Skeleton skeleton : KingGuardTracker.leaders()) {
            // LegionWarCouncil.onBeat with period 20 gates how often each leader is evaluated.
            if (!LegionWarCouncil.onBeat(skeleton, gameTime, 20)) {
                continue;
            }

            // Leaders without a legion id or owner are skipped before any owner lookup.
            if (!skeleton.getPersistentData().m_128403_("fantasyweapons:legion_id")
                    || !skeleton.getPersistentData().m_128403_("OwnerUUID")) {
                continue;
            }
            if (!(skeleton.m_9236_() instanceof ServerLevel sourceLevel)) {
                continue;
            }
            ServerPlayer owner = event.getServer().m_6846_().m_11259_(skeleton.getPersistentData().m_128342_("OwnerUUID"));
            // The owner must be online and in the leader's level, or the leader does nothing on
            // this beat.
            if (owner == null || owner.m_9236_() != sourceLevel) {
                continue;
            }
            ServerLevel ownerLevel = (ServerLevel) owner.m_9236_();
            long ownerTime = ownerLevel.m_46467_();
            String type = skeleton.getPersistentData().m_128461_("LegionType");
            // Recovery runs before the rank check, so every yueshen leader heals, not only
            // high-rank ones. The next ready time is 200 ticks on; e.g. owner time 1000 schedules
            // 1200.
            if ("yueshen".equals(type) && ownerTime >= skeleton.getPersistentData().m_128454_(PASSIVE_READY_AT_KEY)) {
                applyYueshenRecovery(owner, skeleton);
                skeleton.getPersistentData().m_128356_(PASSIVE_READY_AT_KEY, ownerTime + TEN_SECONDS);
            }
            // An ultimate needs a high-rank leader that is not mid champion art and is not being
            // held back by the council.
            if (!LegionManager.isHighRank(skeleton) || ChampionArts.performing(skeleton)) {
                continue;
            }
            if (LegionWarCouncil.standingBy(skeleton, ownerTime)) {
                continue;
            }
            switch (type) {
                case "jinjun" -> tryJinjunMountedUltimate(owner, skeleton, ownerLevel, ownerTime);
                case "yueshen" -> YueshenMoonWardHandler.tryStart(owner, skeleton);
                // Huguan asks the council for permission first, and records the opening only when
                // the blink assault really starts.
                case "huguan" -> {
                    if (LegionWarCouncil.mayOpen(owner.m_20148_(), ownerTime)
                            && HuguanBlinkAssaultHandler.tryStart(owner, skeleton)) {
                        LegionWarCouncil.opened(owner.m_20148_(), ownerTime, skeleton.m_217043_());
                    }
                }
                default -> {
                }
            }
        }
    }

    // Scores a meteor fall against a cavalry charge and opens with the better one if it clears the threshold.
    private static void tryJinjunMountedUltimate(
            ServerPlayer owner, Skeleton jinjun, ServerLevel ownerLevel, long ownerTime) {
        // A leader the council does not mark free never starts a second ultimate.
        if (!LegionWarCouncil.free(jinjun)) {
            return;
        }
        boolean cavalryReady = IronCavalryHandler.isReadyForLegion(jinjun);
        boolean meteorReady = MeteorFallHandler.isReadyForLegion(jinjun);
        if (!cavalryReady && !meteorReady) {
            return;
        }
        java.util.UUID ownerId = owner.m_20148_();
        // The threat falls back in order: the council focus if within 32 blocks and passing
        // m_142582_, then the leader's m_5448_ target, then the owner's recent threat; each
        // fallback must be alive and targetable.
        LivingEntity threat = LegionWarCouncil.focus(ownerId, ownerLevel, ownerTime);
        if (threat == null || jinjun.m_20270_(threat) > 32.0D || !jinjun.m_142582_(threat)) {
            threat = jinjun.m_5448_();
        }
        if (threat == null || !threat.m_6084_() || !LegionRelations.canTarget(jinjun, threat)) {
            threat = LegionThreatManager.recentThreat(owner).orElse(null);
        }
        if (threat == null || !threat.m_6084_() || !LegionRelations.canTarget(jinjun, threat)) {
            return;
        }
        // A mob already targeting the owner skips the shared opening gate, and below it gets
        // threshold 0 and a +10 cavalry bonus.
        boolean threatensOwner = threat instanceof Mob mob && mob.m_5448_() == owner;
        if (!threatensOwner && !LegionWarCouncil.mayOpen(ownerId, ownerTime)) {
            return;
        }

        double distance = jinjun.m_20270_(threat);
        boolean bossLike = LegionWarCouncil.great(threat);
        boolean ownerThreatened = LegionThreatManager.wasRecentlyThreatened(owner, 80L);
        // Counts live targetable entities in the threat's box grown by 9 blocks; this raises the
        // meteor score.
        int nearby = ownerLevel.m_6443_(LivingEntity.class,
                threat.m_20191_().m_82400_(9.0D),
                entity -> entity.m_6084_() && LegionRelations.canTarget(jinjun, entity)).size();
        int line = laneCount(jinjun, threat, ownerLevel);
        double desire = LegionWarCouncil.charge(jinjun);
        var random = jinjun.m_217043_();

        // -1 marks a move that is not available, so it can never beat a positive score or the
        // threshold.
        double meteorScore = -1.0D;
        if (meteorReady && LegionWarCouncil.openGround(ownerId, jinjun.m_20148_(), threat, ownerTime)) {
            // Meteor favours crowds and bosses; e.g. 4 nearby and a threatened owner give
            // 1.2+1.4+0.6=3.2, desire 0.5 leaves that times 1.0, and the random factor of 0.85 to
            // 1.15 yields 2.72 to 3.68.
            double value = 1.20D + Math.min(nearby, 8) * 0.35D;
            if (bossLike) {
                value += 1.5D;
            }
            if (ownerThreatened) {
                value += 0.6D;
            }
            // Desire pulls the two moves apart: at 0 meteor is multiplied by 1.25 and cavalry by
            // 0.75, and at 1 the factors swap.
            value *= 1.25D - desire * 0.5D;
            value *= 0.85D + random.m_188500_() * 0.30D;
            meteorScore = value;
        }

        double cavalryScore = -1.0D;
        // Cavalry needs at least 7 blocks to charge and, unless the owner is being targeted, a
        // free rider slot from the council.
        if (cavalryReady && distance >= 7.0D && (threatensOwner || LegionWarCouncil.riderFree(ownerId))) {
            // A lone target with threat.m_21233_() under 20, in an empty lane, with a calm owner
            // gets -0.8, so meteor or waiting tends to win.
            boolean cautiousCavalry = nearby <= 1 && line <= 1
                    && threat.m_21233_() < 20.0F && !ownerThreatened;
            double value = 1.0D + Math.min(line, 5) * 0.45D;
            if (threatensOwner) {
                value += 1.5D;
            }
            if (distance > 14.0D) {
                value += 0.4D;
            }
            if (bossLike) {
                value += 0.6D;
            }
            if (cautiousCavalry) {
                value -= 0.8D;
            }
            value *= 0.75D + desire * 0.5D;
            value *= 0.85D + random.m_188500_() * 0.30D;
            cavalryScore = value;
        }

        // +10 makes cavalry the first try whenever the owner is targeted and cavalry scored above
        // zero.
        if (threatensOwner && cavalryScore > 0.0D) {
            cavalryScore += 10.0D;
        }
        // Patience raises the bar; e.g. patience 0.5 gives 0.80+0.30=1.10. With the owner targeted
        // the bar is 0, which still rejects two -1 scores.
        double threshold = threatensOwner ? 0.0D : 0.80D + LegionWarCouncil.patience(jinjun) * 0.60D;
        double bestScore = Math.max(meteorScore, cavalryScore);
        if (bestScore < threshold) {
            return;
        }

        boolean opened;
        // The higher score is tried first, with cavalry winning ties. The other move is a fallback
        // only if it scored above zero, and one opening is recorded whichever move started.
        if (cavalryScore >= meteorScore) {
            opened = LegionWarCouncil.charge(ownerId, ownerLevel, jinjun, threat)
                    || (meteorScore > 0.0D && MeteorFallHandler.tryStart(owner, jinjun, threat));
        } else {
            opened = MeteorFallHandler.tryStart(owner, jinjun, threat)
                    || (cavalryScore > 0.0D && LegionWarCouncil.charge(ownerId, ownerLevel, jinjun, threat));
        }
        if (opened) {
            LegionWarCouncil.opened(ownerId, ownerTime, random);
        }
    }

    // Counts targetable entities within 2.5 blocks of the horizontal line toward the threat, extended 6 blocks past it.
    private static int laneCount(Skeleton jinjun, LivingEntity threat, ServerLevel level) {
        Vec3 start = jinjun.m_20182_();
        // Zeroing y makes the lane test work in the horizontal plane.
        Vec3 toward = threat.m_20182_().m_82546_(start).m_82542_(1.0D, 0.0D, 1.0D);
        double distance = toward.m_82553_();
        // Under half a block there is no usable direction, so the lane counts as empty.
        if (distance < 0.5D) {
            return 0;
        }
        Vec3 direction = toward.m_82490_(1.0D / distance);
        double length = distance + 6.0D;
        int count = 0;
        // The box from the leader to 6 blocks past the threat, grown by 3, is a coarse prefilter;
        // the exact test follows.
        for (LivingEntity entity : level.m_6443_(LivingEntity.class,
                new AABB(start, start.m_82549_(direction.m_82490_(length))).m_82377_(3.0D, 3.0D, 3.0D),
                candidate -> candidate.m_6084_() && LegionRelations.canTarget(jinjun, candidate))) {
            Vec3 relative = entity.m_20182_().m_82546_(start).m_82542_(1.0D, 0.0D, 1.0D);
            double along = relative.m_82526_(direction);
            // Keeps entities whose projection lies on the segment and whose squared sideways
            // offset is at most 6.25; e.g. threat 10 east and an entity 5 east and 2 north give
            // along 5 and offset 4, counted, while 3 north gives 9 and is dropped. The threat
            // itself counts when it passes the filter.
            if (along >= 0.0D && along <= length
                    && relative.m_82546_(direction.m_82490_(along)).m_82556_() <= 6.25D) {
                count++;
            }
        }
        return count;
    }

    /**
     * True while the council has the leader standing by. Otherwise true only for a live,
     * targetable threat at least 7 blocks away (the cavalry minimum), when the council allows an
     * opening or there is no owner, and when either move is ready.
     */
    public static boolean shouldReserveMountedUltimate(Skeleton skeleton) {
        LivingEntity threat = skeleton.m_5448_();
        java.util.UUID ownerId = LegionWarCouncil.ownerOf(skeleton);
        long now = skeleton.m_9236_().m_46467_();
        if (ownerId != null && LegionWarCouncil.standingBy(skeleton, now)) {
            return true;
        }
        return threat != null && threat.m_6084_() && LegionRelations.canTarget(skeleton, threat)
                && skeleton.m_20270_(threat) >= 7.0D
                && (ownerId == null || LegionWarCouncil.mayOpen(ownerId, now))
                && (IronCavalryHandler.isReadyForLegion(skeleton) || MeteorFallHandler.isReadyForLegion(skeleton));
    }

    // Gives the effect to the five weakest nearby guards whose effect is missing or running low.
    private static void applyYueshenRecovery(ServerPlayer owner, Skeleton source) {
        // Only guards in the source's level within 24 blocks, whose effect is missing or under 180
        // ticks, qualify, lowest m_21223_ first. Each gets a fresh 200-tick effect, the same
        // length as the recovery cooldown.
        KingGuardTracker.ownedGuards(owner.m_20148_()).stream()
                .filter(guard -> guard.m_9236_() == source.m_9236_() && guard.m_20280_(source) <= 24.0D * 24.0D)
                .filter(guard -> {
                    MobEffectInstance effect = guard.m_21124_(MyMod.YUESHEN_JI_SI_EFFECT.get());
                    return effect == null || effect.m_19557_() < 180;
                })
                .sorted(Comparator.comparingDouble(LivingEntity::m_21223_))
                .limit(5)
                .forEach(guard -> guard.m_7292_(new MobEffectInstance(
                        MyMod.YUESHEN_JI_SI_EFFECT.get(), TEN_SECONDS, 0, true, false, true)));
        // Particles appear at the source even when no guard qualified.
        if (source.m_9236_() instanceof ServerLevel level) {
            level.m_8767_(ParticleTypes.f_123810_,
                    source.m_20185_(), source.m_20186_() + 1.2D, source.m_20189_(), 8, 0.8D, 0.4D, 0.8D, 0.01D);
        }
    }

    /**
     * HIGH priority makes the redirect run before normal-priority listeners; the allegiance hook
     * at HIGHEST runs before this one.
     */
    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onMonsterTargetKing(LivingChangeTargetEvent event) {
        if (!(event.getEntity() instanceof Mob mob)) {
            return;
        }
        if (!(event.getNewTarget() instanceof ServerPlayer player)) {
            return;
        }
        // A mob aiming at a player is given the closest living jinjun guard of that player that is
        // within 12 blocks of the mob in the same level. If there is none, the target stays.
        KingGuardTracker.ownedGuards(player.m_20148_()).stream()
                .filter(guard -> guard.m_9236_() == player.m_9236_() && guard.m_6084_())
                .filter(guard -> "jinjun".equals(guard.getPersistentData().m_128461_("LegionType")))
                .filter(guard -> guard.m_20280_(mob) <= 12.0D * 12.0D)
                .min(Comparator.comparingDouble(guard -> guard.m_20280_(mob)))
                .ifPresent(event::setNewTarget);
    }

    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onGuardDamage(LivingHurtEvent event) {
        // Only hits credited to an owned king guard skeleton go further.
        if (!(event.getSource().m_7639_() instanceof Skeleton attacker)
                || !attacker.getPersistentData().m_128471_("IsKingGuard")
                || !attacker.getPersistentData().m_128403_("OwnerUUID")) {
            return;
        }

        java.util.UUID ownerUUID = attacker.getPersistentData().m_128342_("OwnerUUID");
        CompoundTag targetTags = event.getEntity().getPersistentData();
        long gameTime = event.getEntity().m_9236_().m_46467_();
        // The mark is checked before this hit refreshes it, so the huguan hit that places the mark
        // gets no bonus; e.g. 10 damage becomes 11.5.
        if (targetTags.m_128403_(EXPOSED_OWNER_KEY)
                && targetTags.m_128342_(EXPOSED_OWNER_KEY).equals(ownerUUID)
                && targetTags.m_128454_(EXPOSED_UNTIL_KEY) >= gameTime) {
            event.setAmount(event.getAmount() * 1.15F);
        }

        // Each huguan hit rewrites the mark to its owner for 120 ticks, replacing another owner's
        // mark. High-rank huguan also report the target to the council.
        if ("huguan".equals(attacker.getPersistentData().m_128461_("LegionType"))) {
            targetTags.m_128362_(EXPOSED_OWNER_KEY, ownerUUID);
            targetTags.m_128356_(EXPOSED_UNTIL_KEY, gameTime + 120L);
            if (LegionManager.isHighRank(attacker)) {
                LegionWarCouncil.expose(ownerUUID, event.getEntity(), gameTime);
            }
        }
    }
}

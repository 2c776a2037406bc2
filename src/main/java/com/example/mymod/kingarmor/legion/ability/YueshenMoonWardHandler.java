/*
 * Runs the moon ward, a 200-tick support cast shared by a player and a high-rank yueshen skeleton.
 * tryStart requires the player below 40% health and the shared ultimate to be ready, then cleanses
 * and blesses both and registers a MoonWardCast under the commander's UUID. Each server tick
 * advances every cast, and at tick 100 it performs a one-time moonfall that blesses allies and
 * damages targets around the commander. When a cast ends or either participant stops qualifying,
 * finish releases the player's slot in YueshenUltimateCoordinator before the cast is removed.
 */
package com.example.mymod.kingarmor.legion.ability;

import com.example.mymod.doria.DoriaSanctuaryRules;
import com.example.mymod.kingarmor.boss.EmberThroneTeamRules;
import com.example.mymod.kingarmor.legion.LegionManager;
import com.example.mymod.kingarmor.legion.LegionRelations;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.monster.Skeleton;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "fantasyweapons", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class YueshenMoonWardHandler {
    private static final int DURATION_TICKS = 200;
    private static final int MOONFALL_TICK = 100;
    private static final double ALLY_RADIUS = 24.0D;
    private static final double DAMAGE_RADIUS = 14.0D;
    /**
     * Casts keyed by commander UUID; the map's size also sets how often moon particles spawn.
     */
    private static final Map<UUID, MoonWardCast> ACTIVE_CASTS = new HashMap<>();

    private YueshenMoonWardHandler() {
    }

    public static boolean isActive(Skeleton skeleton) {
        return ACTIVE_CASTS.containsKey(skeleton.m_20148_());
    }

    /**
     * YueshenUltimateCoordinator.tryBegin comes last because it sets the player's shared cooldown;
     * every other refusal happens first, so a failed start spends nothing.
     */
    public static boolean tryStart(ServerPlayer player, Skeleton commander) {
        if (!(commander.m_9236_() instanceof ServerLevel level)
                || ACTIVE_CASTS.containsKey(commander.m_20148_())
                || YueshenMoonRiteHandler.isActive(commander)
                || !LegionManager.isHighRank(commander)
                || !"yueshen".equals(commander.getPersistentData().m_128461_("LegionType"))
                || !YueshenUltimateCoordinator.isReady(player)
                || !isKingCritical(player)
                || !YueshenUltimateCoordinator.tryBegin(player, commander)) {
            return false;
        }

        cleanseAndBless(player);
        cleanseAndBless(commander);
        ACTIVE_CASTS.put(commander.m_20148_(), new MoonWardCast(level, player, commander, player.m_20148_()));
        level.m_5594_(null, commander.m_20183_(), SoundEvents.f_11736_,
                SoundSource.NEUTRAL, 1.30F, 1.35F);
        level.m_5594_(null, commander.m_20183_(), SoundEvents.f_144243_,
                SoundSource.NEUTRAL, 1.40F, 0.72F);
        return true;
    }

    private static boolean isKingCritical(ServerPlayer player) {
        return healthRatio(player) < 0.40F;
    }

    private static float healthRatio(LivingEntity entity) {
        // A non-positive max health yields 1.0, treated as full health, which avoids dividing by
        // zero and never counts as critical; 7 of 20 health gives 0.35, below 0.40.
        return entity.m_21233_() <= 0.0F ? 1.0F : entity.m_21223_() / entity.m_21233_();
    }

    private static void cleanseAndBless(LivingEntity entity) {
        // Effects are copied first so removals do not change the collection being streamed; only
        // harmful-category effects are removed.
        List.copyOf(entity.m_21220_()).stream()
                .filter(effect -> effect.m_19544_().m_19483_() == MobEffectCategory.HARMFUL)
                .forEach(effect -> entity.m_21195_(effect.m_19544_()));
        // Amplifiers 2 and 1 are levels III and II, each lasting the full 200-tick cast.
        entity.m_7292_(new MobEffectInstance(MobEffects.f_19617_, DURATION_TICKS, 2,
                false, true, true));
        entity.m_7292_(new MobEffectInstance(MobEffects.f_19606_, DURATION_TICKS, 1,
                false, true, true));
    }

    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        if (event.phase != TickEvent.Phase.END || ACTIVE_CASTS.isEmpty()) {
            return;
        }

        // finish runs before iterator.remove, so the coordinator slot is released whenever a cast
        // ends, whether by timeout or an invalid participant.
        Iterator<MoonWardCast> iterator = ACTIVE_CASTS.values().iterator();
        while (iterator.hasNext()) {
            MoonWardCast cast = iterator.next();
            if (!cast.tick()) {
                cast.finish();
                iterator.remove();
            }
        }
    }

    @SubscribeEvent
    public static void onServerStopped(ServerStoppedEvent event) {
        ACTIVE_CASTS.clear();
    }

    private static final class MoonWardCast {
        private final ServerLevel level;
        private final ServerPlayer owner;
        private final Skeleton commander;
        private final UUID ownerId;
        private int tick;
        private boolean moonFallen;

        private MoonWardCast(ServerLevel level, ServerPlayer owner, Skeleton commander, UUID ownerId) {
            this.level = level;
            this.owner = owner;
            this.commander = commander;
            this.ownerId = ownerId;
        }

        private boolean tick() {
            // Either participant dying, being removed or changing level ends the cast early,
            // skipping the moonfall if it has not happened yet.
            if (!owner.m_6084_() || owner.m_213877_() || owner.m_9236_() != level
                    || !commander.m_6084_() || commander.m_213877_() || commander.m_9236_() != level) {
                return false;
            }

            tick++;
            // Spawn moon particles less often when many casts run at once
            int entryInterval = ACTIVE_CASTS.size() > 4 ? 10 : 5;
            if (!moonFallen && tick % entryInterval == 0) {
                spawnMoon(owner, tick);
                spawnMoon(commander, tick);
            }
            // Both heal 1.0 every 20 ticks, ten times over a full cast, including tick 200 itself.
            if (tick % 20 == 0) {
                owner.m_5634_(1.0F);
                commander.m_5634_(1.0F);
            }
            // The moonFallen flag makes the moonfall fire once and stops the moon particles after
            // it.
            if (!moonFallen && tick >= MOONFALL_TICK) {
                moonFallen = true;
                performMoonfall();
            }
            return tick < DURATION_TICKS;
        }

        private void spawnMoon(LivingEntity target, int age) {
            // From tick 85 on the moon sinks toward the entity before the moonfall
            double floatHeight = age < 85 ? 0.0D : Math.min(target.m_20206_() + 1.10D, (age - 85) * 0.22D);
            // At the cap floatHeight equals height plus 1.10, so y comes to the feet plus 0.15:
            // the moon sinks from 1.25 above the head at 0.22 blocks per tick until it sits just
            // above the ground.
            double y = target.m_20186_() + target.m_20206_() + 1.25D - floatHeight;
            double rotation = age * 0.035D;
            // Seven points 0.72 radians apart cover 4.32 radians of a 0.34-radius circle in the
            // vertical x-y plane, leaving a gap for a crescent that turns 0.035 radians per tick
            // of age.
            for (int index = 0; index < 7; index++) {
                double angle = -2.15D + index * 0.72D + rotation;
                double x = target.m_20185_() + Math.cos(angle) * 0.34D;
                double particleY = y + Math.sin(angle) * 0.34D;
                level.m_8767_(ParticleTypes.f_123810_, x, particleY, target.m_20189_(),
                        1, 0.0D, 0.0D, 0.0D, 0.0D);
            }
            level.m_8767_(ParticleTypes.f_175827_, target.m_20185_(), y,
                    target.m_20189_(), 2, 0.20D, 0.20D, 0.20D, 0.0D);
        }

        /**
         * Everything is centred on the commander's position at the moment of moonfall, not on the
         * player.
         */
        private void performMoonfall() {
            Vec3 center = commander.m_20182_();
            // Allies within 24 blocks horizontally and 10 vertically, except the commander and
            // dead entities, get two level-one effects for 200 ticks.
            AABB allyBox = new AABB(center, center).m_82377_(ALLY_RADIUS, 10.0D, ALLY_RADIUS);
            for (LivingEntity ally : level.m_6443_(LivingEntity.class, allyBox,
                    entity -> entity != commander && entity.m_6084_()
                            && EmberThroneTeamRules.areAllied(commander, entity))) {
                ally.m_7292_(new MobEffectInstance(MobEffects.f_19596_, DURATION_TICKS,
                        0, false, true, true));
                ally.m_7292_(new MobEffectInstance(MobEffects.f_19617_, DURATION_TICKS,
                        0, false, true, true));
            }

            // The damage box is smaller, 14 horizontally and 8 vertically, and is filtered by
            // LegionRelations.canTarget, not by alliance.
            AABB damageBox = new AABB(center, center).m_82377_(DAMAGE_RADIUS, 8.0D, DAMAGE_RADIUS);
            for (LivingEntity target : level.m_6443_(LivingEntity.class, damageBox,
                    entity -> LegionRelations.canTarget(commander, entity))) {
                if (!DoriaSanctuaryRules.checkEntities(
                        DoriaSanctuaryRules.responsibleEntity(commander), commander, target)
                        .allowed()) {
                    continue;
                }
                // Clearing the hurt timer lets the fixed 6 damage land even on targets hit moments
                // before.
                target.f_19802_ = 0;
                // A mob that took the hit and survived is turned onto the commander.
                if (target.m_6469_(commander.m_269291_().m_269425_(), 6.0F)
                        && target instanceof Mob mob
                        && target.m_6084_()) {
                    mob.m_6710_(commander);
                }
            }

            // Rings at radii 4, 9 and 14 use 24, 40 and 56 particles, about 1.0, 1.4 and 1.6
            // blocks apart along each circle.
            spawnImpactRing(center, 4.0D, 24);
            spawnImpactRing(center, 9.0D, 40);
            spawnImpactRing(center, DAMAGE_RADIUS, 56);
            level.m_8767_(ParticleTypes.f_123747_, center.f_82479_, center.f_82480_ + 1.0D,
                    center.f_82481_, 1, 0.0D, 0.0D, 0.0D, 0.0D);
            level.m_8767_(ParticleTypes.f_123810_, center.f_82479_, center.f_82480_ + 0.5D, center.f_82481_,
                    45, 5.5D, 1.30D, 5.5D, 0.020D);
            BlockPos pos = BlockPos.m_274446_(center);
            level.m_5594_(null, pos, SoundEvents.f_11913_, SoundSource.NEUTRAL,
                    0.70F, 1.65F);
            level.m_5594_(null, pos, SoundEvents.f_11739_, SoundSource.NEUTRAL,
                    1.50F, 0.68F);
        }

        private void spawnImpactRing(Vec3 center, double radius, int count) {
            for (int index = 0; index < count; index++) {
                double angle = Math.PI * 2.0D * index / count;
                level.m_8767_(ParticleTypes.f_175827_,
                        center.f_82479_ + Math.cos(angle) * radius,
                        center.f_82480_ + 0.15D,
                        center.f_82481_ + Math.sin(angle) * radius,
                        1, 0.0D, 0.04D, 0.0D, 0.0D);
            }
        }

        /**
         * Passes both IDs so the coordinator clears the player's entry only if it still names this
         * commander.
         */
        private void finish() {
            YueshenUltimateCoordinator.finish(ownerId, commander.m_20148_());
        }
    }
}

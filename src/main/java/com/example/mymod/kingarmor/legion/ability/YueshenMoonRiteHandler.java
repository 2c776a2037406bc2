/*
 * Runs the moon rite, a timed slash cast by high-rank yueshen skeletons. tryStart checks the
 * target, rank and type, a ready time kept in the skeleton's persistent data, and that no moon
 * ward or rite is already running on it, then registers a MoonRiteCast under the skeleton's UUID.
 * Each server tick advances every cast until it finishes or its commander stops qualifying, and
 * death and server stop drop entries. A cast plays three charge cues, releases three arc slashes
 * three ticks apart and ends at tick 42.
 */
package com.example.mymod.kingarmor.legion.ability;

import com.example.mymod.doria.DoriaSanctuaryRules;
import com.example.mymod.kingarmor.legion.LegionManager;
import com.example.mymod.kingarmor.legion.LegionRelations;
import com.example.mymod.kingarmor.relic.MoonRiteHandler;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.Skeleton;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "fantasyweapons", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class YueshenMoonRiteHandler {
    private static final String READY_AT_KEY = "fantasyweapons:yueshen_moon_rite_ready_at";
    private static final int COOLDOWN_TICKS = 200;
    private static final int RELEASE_TICK = 31;
    private static final int END_TICK = 42;
    private static final double ATTACK_RADIUS = 9.0D;
    private static final Map<UUID, MoonRiteCast> ACTIVE = new HashMap<>();

    private YueshenMoonRiteHandler() {
    }

    /**
     * Writes the first ready time once, and only for a high-rank yueshen skeleton in a server
     * level; any later call sees the key and leaves it alone.
     */
    public static void initializeSpawnCooldown(Skeleton skeleton) {
        if (!(skeleton.m_9236_() instanceof ServerLevel level)) {
            return;
        }
        if (skeleton.getPersistentData().m_128441_(READY_AT_KEY)
                || !LegionManager.isHighRank(skeleton)
                || !"yueshen".equals(skeleton.getPersistentData().m_128461_("LegionType"))) {
            return;
        }
        // First cast becomes available after a randomized delay of 40-200 ticks
        skeleton.getPersistentData().m_128356_(READY_AT_KEY, level.m_46467_()
                + 40L + skeleton.m_217043_().m_188503_(161));
    }

    public static boolean tryStart(Skeleton skeleton, LivingEntity target) {
        if (!(skeleton.m_9236_() instanceof ServerLevel level)
                || target == null
                || !target.m_6084_()
                || !LegionManager.isHighRank(skeleton)
                || !"yueshen".equals(skeleton.getPersistentData().m_128461_("LegionType"))
                || !LegionRelations.canTarget(skeleton, target)
                || skeleton.m_20159_()
                || YueshenMoonWardHandler.isActive(skeleton)
                || ACTIVE.containsKey(skeleton.m_20148_())) {
            return false;
        }

        long now = level.m_46467_();
        long readyAt = skeleton.getPersistentData().m_128454_(READY_AT_KEY);
        // A zero read means no ready time has been stored yet, so this first call only schedules
        // one through initializeSpawnCooldown and declines; the rite can fire once that delay runs
        // out.
        if (readyAt == 0L) {
            initializeSpawnCooldown(skeleton);
            return false;
        }
        if (now < readyAt) {
            return false;
        }

        // The cooldown counts from the start of the cast, so starts are 200 ticks apart, not 200
        // ticks after the last slash of the 42-tick cast.
        skeleton.getPersistentData().m_128356_(READY_AT_KEY, now + COOLDOWN_TICKS);
        // The same two calls repeat on every cast tick, so the caster stays in place for the whole
        // cast.
        skeleton.m_21573_().m_26573_();
        skeleton.m_20256_(Vec3.f_82478_);
        ACTIVE.put(skeleton.m_20148_(), new MoonRiteCast(level, skeleton, target.m_20148_()));
        return true;
    }

    public static boolean isActive(Skeleton skeleton) {
        return ACTIVE.containsKey(skeleton.m_20148_());
    }

    public static void cancel(Skeleton skeleton) {
        ACTIVE.remove(skeleton.m_20148_());
    }

    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        if (event.phase != TickEvent.Phase.END || ACTIVE.isEmpty()) {
            return;
        }

        // Iterating a copy lets ACTIVE change during a tick, for example when a slash kills
        // another skeleton and onDeath cancels its cast; the identity check skips entries already
        // removed or replaced, and the two-argument remove keeps a newer cast for the same owner.
        for (Map.Entry<UUID, MoonRiteCast> entry : List.copyOf(ACTIVE.entrySet())) {
            UUID owner = entry.getKey();
            MoonRiteCast cast = entry.getValue();
            if (ACTIVE.get(owner) == cast && !cast.tick()) {
                ACTIVE.remove(owner, cast);
            }
        }
    }

    @SubscribeEvent
    public static void onDeath(LivingDeathEvent event) {
        if (event.getEntity() instanceof Skeleton skeleton) {
            cancel(skeleton);
        }
    }

    @SubscribeEvent
    public static void onServerStopped(ServerStoppedEvent event) {
        ACTIVE.clear();
    }

    private static final class MoonRiteCast {
        private final ServerLevel level;
        private final Skeleton commander;
        private final UUID initialTargetId;
        private int tick;

        private MoonRiteCast(ServerLevel level, Skeleton commander, UUID initialTargetId) {
            this.level = level;
            this.commander = commander;
            this.initialTargetId = initialTargetId;
            // A queued follow-up skips straight to the end of the charge phase
            if (MoonRiteHandler.consumeFollowUp(commander)) {
                // Starting at 30 means the first tick lands on 31, the release tick, so the first
                // slash fires at once and none of the charge cues at 10, 20 or 30 play.
                tick = 30;
            }
        }

        /**
         * Returns false to have the cast removed: either the commander stopped qualifying, or the
         * tick just processed reached END_TICK.
         */
        private boolean tick() {
            if (!commander.m_6084_()
                    || commander.m_213877_()
                    || commander.m_9236_() != level
                    || !LegionManager.isHighRank(commander)) {
                return false;
            }
            tick++;
            commander.m_21573_().m_26573_();
            commander.m_20256_(Vec3.f_82478_);

            LivingEntity target = resolveTarget();
            if (target != null) {
                commander.m_21563_().m_24960_(target, 90.0F, 90.0F);
                face(target);
            }

            if (tick == 10 || tick == 20 || tick == 30) {
                int chargeStage = tick / 10;
                MoonRiteHandler.playChargeCue(level, commander, chargeStage,
                        SoundSource.HOSTILE, 0.48F);
            }

            // Three slashes, one every third tick starting at the release tick
            if (tick >= RELEASE_TICK && tick <= 37 && (tick - RELEASE_TICK) % 3 == 0) {
                // Waves are 0, 1 and 2 at ticks 31, 34 and 37.
                slash((tick - RELEASE_TICK) / 3);
            }
            return tick < END_TICK;
        }

        /**
         * Prefers the target given at start while it stays alive and targetable, then the
         * commander's current mob target under the same checks; null only skips facing for this
         * tick.
         */
        private LivingEntity resolveTarget() {
            if (level.m_8791_(initialTargetId) instanceof LivingEntity entity
                    && entity.m_6084_()
                    && LegionRelations.canTarget(commander, entity)) {
                return entity;
            }
            LivingEntity target = commander.m_5448_();
            return target != null && target.m_6084_() && LegionRelations.canTarget(commander, target)
                    ? target : null;
        }

        private void slash(int wave) {
            Vec3 forward = horizontalLook();
            float damage = (float) (commander.m_21133_(Attributes.f_22281_) * 0.50D);
            // The box reaches 9 blocks out on each horizontal axis and 3 up and down, so its
            // corners go past a 9-block radius; insideArc then keeps only the front side.
            AABB area = commander.m_20191_().m_82377_(ATTACK_RADIUS, 3.0D, ATTACK_RADIUS);
            for (LivingEntity target : level.m_6443_(LivingEntity.class, area,
                    living -> LegionRelations.canTarget(commander, living)
                            && insideArc(forward, living))) {
                if (!DoriaSanctuaryRules.checkEntities(
                        DoriaSanctuaryRules.responsibleEntity(commander), commander, target)
                        .allowed()) {
                    continue;
                }
                // Clearing the hurt timer lets each wave deal damage even though waves are only
                // three ticks apart.
                target.f_19802_ = 0;
                if (MoonRiteHandler.applySlashDamage(commander, target, damage, wave)) {
                    MoonRiteHandler.spawnSlashImpact(level, target, wave);
                    MoonRiteHandler.recordSlashKill(commander, target, 3);
                }
            }
            MoonRiteHandler.playSlashVisual(level, commander, forward, wave, 3, SoundSource.HOSTILE);
            commander.m_6674_(InteractionHand.MAIN_HAND);
        }

        /**
         * Uses the horizontal offset only: a target within about 0.1 blocks counts as inside,
         * otherwise its direction's dot product with forward must be at least -0.12, roughly 97
         * degrees to each side.
         */
        private boolean insideArc(Vec3 forward, LivingEntity target) {
            Vec3 direction = target.m_20182_().m_82546_(commander.m_20182_())
                    .m_82542_(1.0D, 0.0D, 1.0D);
            return direction.m_82556_() < 0.01D || forward.m_82526_(direction.m_82541_()) >= -0.12D;
        }

        /**
         * Uses the flattened look vector when it is long enough to normalize; when looking nearly
         * straight up or down it falls back to a direction from the yaw with zero pitch.
         */
        private Vec3 horizontalLook() {
            Vec3 look = commander.m_20154_().m_82542_(1.0D, 0.0D, 1.0D);
            if (look.m_82556_() > 0.01D) {
                return look.m_82541_();
            }
            return Vec3.m_82498_(0.0F, commander.m_146908_())
                    .m_82542_(1.0D, 0.0D, 1.0D).m_82541_();
        }

        private void face(LivingEntity target) {
            Vec3 delta = target.m_20182_().m_82546_(commander.m_20182_());
            // atan2 of z over x gives the world angle in radians, the constant turns it into
            // degrees, and subtracting 90 gives the yaw that points at the target.
            float yRot = (float) (Math.atan2(delta.f_82481_, delta.f_82479_) * 57.2957763671875D) - 90.0F;
            commander.m_146922_(yRot);
            commander.m_5616_(yRot);
            commander.m_5618_(yRot);
        }
    }
}

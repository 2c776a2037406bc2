/*
 * Runs a four-step melee combo for the Ying Jie weapon on the server. executeComboAttack checks
 * that the player can attack and advances the player's ComboState in COMBOS. It then broadcasts a
 * visual packet, plays the opening sounds and dispatches by step: steps 0 and 1 are arc strikes,
 * step 2 is a lunge, and step 3 is a wide strike scheduled two ticks later. Per-step tuning lives
 * in parallel arrays indexed by step, so each must keep four entries. Login, logout, dimension
 * change, clone and server-stop events drop stored combo state.
 */
package com.example.mymod.YingJie;

import com.example.mymod.MyMod;
import com.example.mymod.YingJie.appearance.YingJieAppearanceResolver;
import com.example.mymod.YingJie.ascension.YingJieAscension;
import com.example.mymod.YingJie.ascension.YingJieAscensionManager;
import com.example.mymod.YingJie.ascension.YingJieDamage;
import com.example.mymod.combat.PlayerAttackDamageService;
import com.example.mymod.doria.DoriaSanctuaryRules;
import com.example.mymod.kingarmor.boss.training.TrainingDamageContext;
import com.example.mymod.kingarmor.boss.training.TrainingGroundManager;
import com.example.mymod.kingarmor.legion.LegionRelations;
import com.example.mymod.networking.ModMessages;
import com.example.mymod.networking.YingJieComboVisualPacket;
import com.example.mymod.server.DelayedTaskScheduler;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.enchantment.EnchantmentHelper;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "fantasyweapons")
public final class YingJieComboHandler {
    /**
     * Game ticks after the last accepted input before the combo restarts at step 0; 30 ticks is
     * 1.5 seconds at 20 ticks per second.
     */
    private static final int COMBO_RESET_TICKS = 30;
    /**
     * Minimum ticks between inputs after each step; ComboState.accept rejects earlier input, and
     * this array's length (4) is the number of steps the combo cycles through.
     */
    private static final int[] INPUT_LOCKOUTS = {5, 6, 9, 14};
    /**
     * Animation length per step; it is only sent to clients inside the visual packet.
     */
    private static final int[] ANIMATION_TICKS = {8, 9, 11, 15};
    /**
     * Reach per step in blocks: the cone radius for the arc steps and the finisher, and the
     * requested lunge distance for step 2.
     */
    private static final double[] RANGES = {4.2D, 5.0D, 5.8D, 7.0D};
    /**
     * Cone half-angle in degrees; a target counts when the cosine between the flat look direction
     * and its flat offset is at least cos(halfAngle), e.g. 48 degrees needs about 0.669.
     */
    private static final double[] HALF_ANGLES = {48.0D, 68.0D, 0.0D, 76.0D};
    /**
     * Fraction of the computed weapon damage dealt per step, passed to calculateWeaponDamage; the
     * finisher deals 1.5 times.
     */
    private static final float[] DAMAGE_MULTIPLIERS = {0.30F, 0.30F, 0.50F, 1.50F};
    /**
     * Combo progress keyed by player UUID; entries are created on the first attack and removed by
     * the lifecycle handlers at the end of the class.
     */
    private static final Map<UUID, ComboState> COMBOS = new HashMap<>();

    private YingJieComboHandler() {
    }

    public static void executeComboAttack(ServerPlayer player) {
        if (!canAttack(player)) {
            return;
        }

        long now = player.m_284548_().m_46467_();
        ComboState combo = COMBOS.computeIfAbsent(player.m_20148_(), ignored -> new ComboState());
        // accept returns -1 while the input lockout runs, so repeated inputs are dropped before
        // any cast is recorded or packet sent.
        int step = combo.accept(now, YingJieAppearanceResolver.visualProfile(player.m_21205_()));
        if (step < 0) {
            return;
        }
        // The cast name uses a 1-based step, e.g. step 0 records ying_jie.combo.1, the same name
        // damageTarget pushes as its training context.
        TrainingGroundManager.recordCast(player, "ying_jie.combo." + (step + 1));

        ServerLevel level = player.m_284548_();
        Vec3 start = player.m_20182_();
        Vec3 direction = horizontalLook(player);
        // Step 2 shortens its end point against blocks and collisions, so the lunge moves the
        // player only as far as findLungeEnd allows; other steps use the full range along the
        // flattened look direction.
        Vec3 end = step == 2 ? findLungeEnd(level, player, start, direction, RANGES[step])
                : start.m_82549_(direction.m_82490_(RANGES[step]));
        // Clamped to at least 0.25 so a lunge blocked right at the start (distance 0) still sends
        // a visible range.
        float visualRange = (float) Math.max(0.25D, start.m_82554_(end));
        // The packet carries the appearance profile latched when the combo started rather than one
        // read from the current item; the trailing arguments are the dimension, the start point
        // and a radius of 112.
        ModMessages.sendToAllAround(new YingJieComboVisualPacket(player.m_19879_(), step,
                ANIMATION_TICKS[step], start.f_82479_, start.f_82480_, start.f_82481_,
                (float) direction.f_82479_, (float) direction.f_82480_, (float) direction.f_82481_,
                visualRange, level.m_213780_().m_188505_(), combo.appearanceProfile),
                level.m_46472_(), start.f_82479_, start.f_82480_, start.f_82481_, 112.0D);
        player.m_21011_(InteractionHand.MAIN_HAND, true);
        playOpeningSound(level, start, step);

        // Steps 2 and 3 also open the gefa window (6 and 7 seconds) and return early, so only
        // steps 0 and 1 reach executeArcStrike.
        if (step == 2) {
            grantGefaWindow(player, 6, combo.appearanceProfile);
            executeLunge(player, start, end, direction);
            return;
        }
        if (step == 3) {
            grantGefaWindow(player, 7, combo.appearanceProfile);
            scheduleHeavenGateStrike(player, start, direction, combo.appearanceProfile);
            return;
        }
        executeArcStrike(player, start, direction, step);
    }

    /**
     * Checked both before a step is accepted and again when the delayed finisher fires, so the
     * finisher is dropped if the player no longer qualifies or stops holding the Ying Jie.
     */
    private static boolean canAttack(ServerPlayer player) {
        return player.m_6084_() && !player.m_5833_() && !player.m_6117_()
                && YingJieAscension.canUseAbilities(player)
                && player.m_21205_().m_150930_(MyMod.YING_JIE.get());
    }

    /**
     * The search box spans from the start to the reach point and is widened by 0.72 of the range
     * sideways and 2.25 vertically; isInsideArc then filters by distance and angle from eye
     * height. For step 0 the reach is 4.2, so the box grows by about 3.02 on each horizontal side.
     */
    private static void executeArcStrike(ServerPlayer player, Vec3 start, Vec3 direction, int step) {
        Vec3 eye = start.m_82520_(0.0D, player.m_20192_(), 0.0D);
        double range = RANGES[step];
        AABB box = new AABB(start, start.m_82549_(direction.m_82490_(range)))
                .m_82377_(range * 0.72D, 2.25D, range * 0.72D);
        for (LivingEntity target : player.m_284548_().m_6443_(LivingEntity.class, box,
                entity -> isValidTarget(player, entity) && isInsideArc(eye, direction, entity, range, HALF_ANGLES[step]))) {
            if (!damageTarget(player, target, step)) {
                continue;
            }
            // Only targets that actually took damage get this push, with strength 0.18 on step 0
            // and 0.42 on step 1.
            target.m_147240_(step == 0 ? 0.18F : 0.42F, -direction.f_82479_, -direction.f_82481_);
        }
        // Reset the vanilla attack cooldown after the swing.
        player.m_36334_();
    }

    /**
     * Targets are collected before the player moves. The box spans start to end, padded by 1.45
     * horizontally and 1.65 vertically. Each entity centre must lie no more than 0.35 behind the
     * start along the direction. It must also be within squared distance 2.35 (about 1.53 blocks)
     * of the path segment raised 0.9 above the feet.
     */
    private static void executeLunge(ServerPlayer player, Vec3 start, Vec3 end, Vec3 direction) {
        ServerLevel level = player.m_284548_();
        AABB box = new AABB(start, end).m_82377_(1.45D, 1.65D, 1.45D);
        List<LivingEntity> targets = level.m_6443_(LivingEntity.class, box, entity ->
                isValidTarget(player, entity)
                        && entity.m_20191_().m_82399_().m_82546_(start).m_82526_(direction) >= -0.35D
                        && distanceToSegmentSqr(entity.m_20191_().m_82399_(),
                        start.m_82520_(0.0D, 0.9D, 0.0D),
                        end.m_82520_(0.0D, 0.9D, 0.0D)) <= 2.35D);

        // The player moves only after the targets are gathered, so the hit list reflects the whole
        // path rather than the end position.
        player.m_6021_(end.f_82479_, end.f_82480_, end.f_82481_);
        player.m_20256_(direction.m_82490_(0.24D));
        player.f_19864_ = true;
        player.f_19789_ = 0.0F;
        for (LivingEntity target : targets) {
            if (!damageTarget(player, target, 2)) {
                continue;
            }
            // Amplifier 1 is Slowness II.
            target.m_7292_(new MobEffectInstance(MobEffects.f_19597_, 12, 1, false, false));
            target.m_147240_(0.28F, -direction.f_82479_, -direction.f_82481_);
        }
        player.m_36334_();
        level.m_6263_(null, end.f_82479_, end.f_82480_, end.f_82481_, SoundEvents.f_12517_,
                SoundSource.PLAYERS, 0.82F, 1.36F);
    }

    /**
     * Captures the UUID, dimension, start and direction now and runs the strike 2 ticks later, so
     * the cone is aimed from where the player stood at input time.
     */
    private static void scheduleHeavenGateStrike(ServerPlayer player, Vec3 start, Vec3 direction, int profile) {
        MinecraftServer server = player.m_20194_();
        if (server == null) {
            return;
        }
        UUID playerId = player.m_20148_();
        ResourceKey<Level> dimension = player.m_284548_().m_46472_();
        DelayedTaskScheduler.scheduleActivePlayerTask(player, 2L, activePlayer ->
                executeHeavenGateStrike(server, playerId, dimension, start, direction, profile));
    }

    private static void executeHeavenGateStrike(MinecraftServer server, UUID playerId,
                                                ResourceKey<Level> dimension, Vec3 start,
                                                Vec3 direction, int profile) {
        // The player is looked up again by UUID because during the delay they may have left,
        // changed dimension or stopped meeting canAttack.
        ServerPlayer player = server.m_6846_().m_11259_(playerId);
        if (player == null || !player.m_284548_().m_46472_().equals(dimension) || !canAttack(player)) {
            return;
        }

        ServerLevel level = player.m_284548_();
        Vec3 eye = start.m_82520_(0.0D, player.m_20192_(), 0.0D);
        double range = RANGES[3];
        // The box padding (5.25 horizontal, 3.4 vertical) is wider than the arc strike's because
        // the 76-degree cone at range 7 reaches far to the sides.
        AABB box = new AABB(start, start.m_82549_(direction.m_82490_(range)))
                .m_82377_(5.25D, 3.4D, 5.25D);
        List<LivingEntity> targets = level.m_6443_(LivingEntity.class, box,
                entity -> isValidTarget(player, entity) && isInsideArc(eye, direction, entity, range, HALF_ANGLES[3]));
        // Pushes radiate from a point 3.6 blocks ahead of the start; a target almost on that point
        // falls back to the swing direction so normalising never works on a near-zero vector.
        Vec3 center = start.m_82549_(direction.m_82490_(3.6D));
        boolean hitAny = false;
        for (LivingEntity target : targets) {
            if (!damageTarget(player, target, 3)) {
                continue;
            }
            hitAny = true;
            // This only extends fatigue that is already active; a target without stacks gains none
            // here.
            YingJieDebuffHandler.refreshFatigueDuration(target);
            Vec3 pushDirection = target.m_20182_().m_82546_(center).m_82542_(1.0D, 0.0D, 1.0D);
            if (pushDirection.m_82556_() < 0.0001D) {
                pushDirection = direction;
            }
            pushDirection = pushDirection.m_82541_();
            target.m_147240_(0.82F, -pushDirection.f_82479_, -pushDirection.f_82481_);
        }
        // The essence flower is marked only when at least one target actually took damage.
        if (hitAny) {
            YingJieAscensionManager.markEssenceFlower(player, profile);
        }
        player.m_36334_();
        level.m_6263_(null, center.f_82479_, center.f_82480_, center.f_82481_,
                SoundEvents.f_12521_, SoundSource.PLAYERS, 1.05F, 1.32F);
        level.m_6263_(null, center.f_82479_, center.f_82480_, center.f_82481_,
                SoundEvents.f_276532_, SoundSource.PLAYERS, 1.35F, 0.62F);
    }

    /**
     * Returns true only when the hurt call landed, so callers apply pushes and slowness just to
     * damaged targets. The sanctuary check runs first, and damage is computed with the step's
     * multiplier. The hurt happens inside a training context named after the 1-based step, and the
     * try-with-resources closes that scope even if the call throws.
     */
    private static boolean damageTarget(ServerPlayer player, LivingEntity target, int step) {
        if (!DoriaSanctuaryRules.checkEntities(player, player, target).allowed()) {
            return false;
        }
        float weaponDamage = PlayerAttackDamageService.calculateWeaponDamage(player, target,
                player.m_21205_(), DAMAGE_MULTIPLIERS[step]).total();
        target.f_19802_ = 0;
        boolean hit;
        try (TrainingDamageContext.Scope ignored = TrainingDamageContext.push(player,
                "ying_jie.combo." + (step + 1))) {
            hit = PlayerAttackDamageService.hurtWithResolvedBaseBonuses(player, target,
                    YingJieDamage.physical(player), weaponDamage);
        }
        if (!hit) {
            return false;
        }
        // A positive level returned here is multiplied by 4 before being applied to the target,
        // e.g. level 2 gives 8.
        int knockBack = EnchantmentHelper.m_44914_(player);
        if (knockBack > 0) {
            target.m_20254_(knockBack * 4);
        }
        EnchantmentHelper.m_44823_(target, player);
        EnchantmentHelper.m_44896_(player, target);
        return true;
    }

    /**
     * Excludes the attacker itself and the player's owned legion members, along with entities
     * failing the other three entity checks.
     */
    private static boolean isValidTarget(ServerPlayer player, LivingEntity target) {
        return target != player && target.m_6084_() && target.m_6097_()
                && !target.m_7307_(player) && !LegionRelations.isOwnedLegionMember(player, target);
    }

    /**
     * Rejects targets more than 3.25 vertically from the eye or farther than range (compared
     * squared) and accepts one directly above or below. Otherwise it compares cosines of the flat
     * angle. With halfAngle 68, a target 60 degrees off-axis has dot 0.5, which is at least cos 68
     * (about 0.375), so it is inside.
     */
    private static boolean isInsideArc(Vec3 eye, Vec3 direction, LivingEntity target, double range, double halfAngle) {
        Vec3 offset = target.m_20191_().m_82399_().m_82546_(eye);
        if (Math.abs(offset.f_82480_) > 3.25D || offset.m_82556_() > range * range) {
            return false;
        }
        Vec3 flat = offset.m_82542_(1.0D, 0.0D, 1.0D);
        if (flat.m_82556_() < 1.0e-5D) {
            return true;
        }
        return direction.m_82526_(flat.m_82541_()) >= Math.cos(Math.toRadians(halfAngle));
    }

    /**
     * The projection parameter is clamped to the range 0 to 1, so points past either end measure
     * to that endpoint; a near-zero segment, as from a fully blocked lunge, reduces to distance
     * from start.
     */
    private static double distanceToSegmentSqr(Vec3 point, Vec3 start, Vec3 end) {
        Vec3 segment = end.m_82546_(start);
        double lengthSq = segment.m_82556_();
        if (lengthSq < 1.0e-7D) {
            return point.m_82557_(start);
        }
        double projection = Mth.m_14008_(point.m_82546_(start).m_82526_(segment) / lengthSq, 0.0D, 1.0D);
        return point.m_82557_(start.m_82549_(segment.m_82490_(projection)));
    }

    /**
     * Casts three rays at heights 0.18, 0.92 and 1.68 and keeps the shortest hit distance minus a
     * 0.78 margin; e.g. a wall 3.0 away allows 2.22. It then backs off in 0.2 steps until the
     * collision check on the shifted player box passes, ending at 0 if none does.
     */
    private static Vec3 findLungeEnd(ServerLevel level, ServerPlayer player, Vec3 start,
                                     Vec3 direction, double requestedDistance) {
        double allowed = requestedDistance;
        for (double eyeHeight : new double[]{0.18D, 0.92D, 1.68D}) {
            Vec3 rayStart = start.m_82520_(0.0D, eyeHeight, 0.0D);
            Vec3 rayEnd = rayStart.m_82549_(direction.m_82490_(requestedDistance));
            BlockHitResult blockHit = level.m_45547_(new ClipContext(rayStart, rayEnd,
                    ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, player));
            if (blockHit.m_6662_() != HitResult.Type.MISS) {
                allowed = Math.min(allowed, Math.max(0.0D,
                        blockHit.m_82450_().m_82554_(rayStart) - 0.78D));
            }
        }

        AABB playerBox = player.m_20191_();
        while (allowed > 0.0D && !level.m_45756_(player, playerBox.m_82383_(direction.m_82490_(allowed)))) {
            allowed = Math.max(0.0D, allowed - 0.20D);
        }
        return start.m_82549_(direction.m_82490_(allowed));
    }

    /**
     * The vertical part is dropped; looking straight up or down leaves a near-zero flat vector, so
     * one built from the yaw alone is used before normalising.
     */
    private static Vec3 horizontalLook(ServerPlayer player) {
        Vec3 look = player.m_20154_().m_82542_(1.0D, 0.0D, 1.0D);
        if (look.m_82556_() < 1.0e-5D) {
            look = Vec3.m_82498_(0.0F, player.m_146908_());
        }
        return look.m_82541_();
    }

    /**
     * Stores an end tick in the player's persistent data. If the previous window already ended,
     * the reward-claimed flag is removed for the new one. The max keeps an active window from ever
     * being shortened, e.g. at tick 1000 with 6 seconds the end becomes max(old, 1120).
     */
    private static void grantGefaWindow(ServerPlayer player, int durationSeconds, int appearanceProfile) {
        CompoundTag data = player.getPersistentData();
        long now = player.m_284548_().m_46467_();
        long currentEnd = data.m_128454_("mymod:gefa_active_until");
        if (currentEnd < now) {
            data.m_128473_("mymod:gefa_reward_claimed");
        }
        data.m_128356_("mymod:gefa_active_until", Math.max(currentEnd, now + durationSeconds * 20L));
        data.m_128405_("mymod:gefa_appearance_profile",
                YingJieAppearanceResolver.sanitizeProfile(appearanceProfile));
    }

    /**
     * Each step plays its own pair of sounds at the start point with per-step volume and pitch.
     */
    private static void playOpeningSound(ServerLevel level, Vec3 position, int step) {
        switch (step) {
            case 0 -> {
                level.m_6263_(null, position.f_82479_, position.f_82480_, position.f_82481_,
                        SoundEvents.f_12317_, SoundSource.PLAYERS, 1.0F, 1.26F);
                level.m_6263_(null, position.f_82479_, position.f_82480_, position.f_82481_,
                        SoundEvents.f_12520_, SoundSource.PLAYERS, 0.48F, 1.56F);
            }
            case 1 -> {
                level.m_6263_(null, position.f_82479_, position.f_82480_, position.f_82481_,
                        SoundEvents.f_12317_, SoundSource.PLAYERS, 1.16F, 0.78F);
                level.m_6263_(null, position.f_82479_, position.f_82480_, position.f_82481_,
                        SoundEvents.f_12516_, SoundSource.PLAYERS, 0.72F, 1.26F);
            }
            case 2 -> {
                level.m_6263_(null, position.f_82479_, position.f_82480_, position.f_82481_,
                        SoundEvents.f_12520_, SoundSource.PLAYERS, 0.94F, 1.24F);
                level.m_6263_(null, position.f_82479_, position.f_82480_, position.f_82481_,
                        SoundEvents.f_144050_, SoundSource.PLAYERS, 0.62F, 1.55F);
            }
            case 3 -> {
                level.m_6263_(null, position.f_82479_, position.f_82480_, position.f_82481_,
                        SoundEvents.f_276532_, SoundSource.PLAYERS, 1.18F, 0.76F);
                level.m_6263_(null, position.f_82479_, position.f_82480_, position.f_82481_,
                        SoundEvents.f_12519_, SoundSource.PLAYERS, 0.68F, 0.82F);
            }
            default -> {
            }
        }
    }

    /**
     * Each lifecycle handler drops the player's entry so a stale lockout or half-finished combo is
     * not resumed after the event.
     */
    @SubscribeEvent
    public static void onPlayerLogin(PlayerEvent.PlayerLoggedInEvent event) {
        COMBOS.remove(event.getEntity().m_20148_());
    }

    @SubscribeEvent
    public static void onPlayerLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        COMBOS.remove(event.getEntity().m_20148_());
    }

    @SubscribeEvent
    public static void onPlayerChangedDimension(PlayerEvent.PlayerChangedDimensionEvent event) {
        COMBOS.remove(event.getEntity().m_20148_());
    }

    @SubscribeEvent
    public static void onPlayerClone(PlayerEvent.Clone event) {
        COMBOS.remove(event.getEntity().m_20148_());
    }

    @SubscribeEvent
    public static void onServerStopped(ServerStoppedEvent event) {
        COMBOS.clear();
    }

    /**
     * Per-player progress: the next step index, the earliest tick the next input is accepted, the
     * tick after which the combo restarts, and the appearance profile latched at step 0.
     */
    private static final class ComboState {
        private int nextStep;
        private long nextAttackTick;
        private long resetAtTick;
        private int appearanceProfile;

        /**
         * Trace: input at tick 100 gives step 0, locks input until 105 and sets the reset for
         * after 130. Input at 106 gives step 1 and moves the reset to 136. Input at 140 exceeds
         * 136 and restarts at step 0. After step 3 the modulo wraps back to 0.
         */
        private int accept(long now, int weaponAppearanceProfile) {
            if (now < nextAttackTick) {
                return -1;
            }
            if (now > resetAtTick) {
                nextStep = 0;
            }
            // The profile is latched only when a combo starts, so changing the item's appearance
            // mid-combo takes effect on the next restart.
            if (nextStep == 0) {
                appearanceProfile = YingJieAppearanceResolver.sanitizeProfile(
                        weaponAppearanceProfile);
            }
            int currentStep = nextStep;
            nextAttackTick = now + INPUT_LOCKOUTS[currentStep];
            resetAtTick = now + COMBO_RESET_TICKS;
            nextStep = (nextStep + 1) % INPUT_LOCKOUTS.length;
            return currentStep;
        }
    }
}

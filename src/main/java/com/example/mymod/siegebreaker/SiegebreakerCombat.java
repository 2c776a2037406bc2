/*
 * Runs the server side of the siegebreaker weapon as a per-player state machine. Input packets
 * reach input(), which either starts an action or buffers it in the player's State. The END-phase
 * server tick then calls step() to buffer-replay, land contact hits and move between IDLE, SWING,
 * RAISE, SLAM and QUAKE, and calls slow() to match a movement modifier to the current kind. Slam
 * and quake impacts queue one delayed Wave per target, and finishGain() awards the meter stored on
 * the weapon stack once per batch. Kill handling, a periodic knockback-resistance update and
 * logout cleanup work on the same STATES map.
 */
package com.example.mymod.siegebreaker;

import com.example.mymod.codex.concept.ConceptDeconstructionService;
import com.example.mymod.combat.CombatTargetingService;
import com.example.mymod.combat.DeathConfirmation;
import com.example.mymod.combat.PlayerAttackDamageService;
import com.example.mymod.combat.UnifiedDamageService;
import com.example.mymod.dungeon.DungeonParticipation;
import com.example.mymod.networking.ModMessages;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.enchantment.EnchantmentHelper;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "fantasyweapons")
public final class SiegebreakerCombat {
    public static final String KEY = "fantasyweapons:siegebreaker";
    /**
     * Integer NBT key on the weapon stack that holds the meter; setXianzhen keeps it within 0 to
     * 100.
     */
    public static final String XIANZHEN_TAG = "fw_siege_xianzhen";
    /**
     * Boolean flag kept between earn() calls; it is set or removed from the half value that
     * SiegebreakerRules.earn returns.
     */
    static final String HALF_TAG = "fw_siege_xianzhen_half";
    /**
     * Fixed ids let slow() and playerTick() find, replace or remove their own modifier each time
     * instead of stacking a new one.
     */
    private static final java.util.UUID SLOW = java.util.UUID.fromString("5f0b8f6e-3c3a-4f0e-9b64-6d0c2b1e7a41");
    private static final java.util.UUID STEADY = java.util.UUID.fromString("9d3e51b2-6a7c-4f18-8e04-2b7f6c1d9a53");

    private SiegebreakerCombat() {}

    /**
     * IDLE is the only kind in which a fresh left click or a quake starts directly. Every other
     * kind buffers or ignores input until step() returns to IDLE.
     */
    private enum Kind { IDLE, SWING, RAISE, SLAM, QUAKE }

    /**
     * One delayed slam hit on one entity, found again by id when tick `at` arrives; `from` is the
     * impact point that knockback pushes away from.
     */
    private record Wave(int entityId, long at, float amount, double knockback, double lift, Vec3 from) {}

    private static final class State {
        Kind kind = Kind.IDLE;
        SiegebreakerRules.Swing swing;
        /**
         * Tick the current action began. For SLAM it keeps the raise start, so held time and
         * contact are measured from the moment the button went down.
         */
        long start;
        /**
         * Set once the action's contact hit has been applied, so step() applies it only once.
         */
        boolean struck;
        /**
         * A left click that arrives after the swing's window; step() turns it into the next swing
         * once the age reaches swing.chain.
         */
        boolean queued;
        // 上一刀及其结束时刻：8 tick 内再按左键接续下一刀。
        SiegebreakerRules.Swing lastSwing;
        /**
         * Half of MIN_VALUE keeps now - lastEnd from overflowing while staying far beyond any
         * grace, so the first click never chains; rightReady uses the same start so the first
         * right-click is never on cooldown.
         */
        long lastEnd = Long.MIN_VALUE / 2;
        /**
         * Ticks the right button was held, set on release; every slam formula in SiegebreakerRules
         * takes it.
         */
        int held;
        /**
         * contact and settle are absolute game ticks: the impact tick and the tick when SLAM or
         * QUAKE returns to IDLE.
         */
        long contact;
        long settle;
        // 砸地/地裂期间按下的左键先记下，收势后起第一刀；超过 12 tick 作废。
        long pendingAttack = -1L;
        // 右键动作的冷却截止时刻；砸地或地裂落下后 20 tick。
        long rightReady = Long.MIN_VALUE / 2;
        final List<Wave> waves = new ArrayList<>();
        int hurt; // 命中数算一次；不在每道波纹给一次功绩。
        /**
         * Set when a slam or quake creates its waves, cleared by finishGain, so that batch gives
         * its meter gain once even when cancel() cuts it short.
         */
        boolean gainPending;
        // 动作进行中收到的右键按下/松开与地裂输入：先记下，条件满足时补执行，过期丢弃。
        long pendingPress = -1L;
        boolean pendingRelease;
        long pendingQuake = -1L;
    }

    /**
     * An entry is created on the first input and removed in tick() when the player is no longer
     * online, or at logout.
     */
    private static final Map<UUID, State> STATES = new HashMap<>();

    /**
     * Game time of the player's level; every timestamp in State uses this clock.
     */
    static long now(ServerPlayer player) { return player.m_284548_().m_46467_(); }

    public static boolean holds(Player player) { return player.m_21205_().m_41720_() instanceof SiegebreakerItem; }
    /**
     * Returns 0 when the stack has no tag at all, otherwise the stored integer under XIANZHEN_TAG.
     */
    public static int xianzhen(ItemStack stack) { return stack.m_41782_() ? stack.m_41783_().m_128451_(XIANZHEN_TAG) : 0; }
    /**
     * Clamps before writing: a value of 130 is stored as 100 and -5 as 0.
     */
    static void setXianzhen(ItemStack stack, int value) { stack.m_41784_().m_128405_(XIANZHEN_TAG, Math.max(0, Math.min(100, value))); }

    /**
     * Changes nothing and returns false if the weapon is not held or the meter is short. A meter
     * of 30 against a cost of 40 fails, while a meter of 50 drops to 10.
     */
    static boolean spend(ServerPlayer player, int cost) {
        ItemStack stack = player.m_21205_();
        if (!(stack.m_41720_() instanceof SiegebreakerItem) || xianzhen(stack) < cost) return false;
        setXianzhen(stack, xianzhen(stack) - cost);
        return true;
    }

    /**
     * The gain formula lives in SiegebreakerRules.earn, which gets the current meter, the half
     * flag and whether concept level 2 is active. The half flag is then written back, and the tag
     * is removed instead of storing false.
     */
    static void earn(ServerPlayer player, int value) {
        ItemStack stack = player.m_21205_();
        if (value <= 0 || !(stack.m_41720_() instanceof SiegebreakerItem)) return;
        boolean half = stack.m_41782_() && stack.m_41783_().m_128471_(HALF_TAG);
        SiegebreakerRules.Earned earned = SiegebreakerRules.earn(
            xianzhen(stack), half, value, concept(player, 2));
        setXianzhen(stack, earned.value());
        if (earned.half()) stack.m_41784_().m_128379_(HALF_TAG, true);
        else if (half) stack.m_41783_().m_128473_(HALF_TAG);
    }

    static boolean concept(ServerPlayer player, int level) {
        return ConceptDeconstructionService.active(player, KEY, level);
    }

    /**
     * Entry point for raw input codes. It does nothing when the player fails the liveness checks
     * or is not holding the weapon.
     */
    public static void input(ServerPlayer player, int raw) {
        if (!player.m_6084_() || player.m_5833_() || !holds(player)) return;
        State state = STATES.computeIfAbsent(player.m_20148_(), id -> new State());
        long now = now(player);
        switch (raw) {
            case SiegebreakerPackets.Input.ATTACK -> {
                // Checked before the SLAM branch below, because once the slam is cancellable a
                // click must start L1 at once instead of being buffered.
                if (slamDown(state, now)) {
                    state.kind = Kind.IDLE;
                    startSwing(player, state, SiegebreakerRules.Swing.L1, now);
                } else if (state.kind == Kind.SLAM || state.kind == Kind.QUAKE) {
                    // 砸地/地裂尚未收势：缓冲这次左键。
                    state.pendingAttack = now;
                } else if (state.kind == Kind.IDLE) {
                    // Example with a grace of 8: L1 ends at tick 100, so a click at 106 starts
                    // L1.next(), while a click at 110 starts L1 again.
                    boolean chain = state.lastSwing != null && state.lastSwing.next() != null && now - state.lastEnd <= SiegebreakerRules.COMBO_GRACE;
                    startSwing(player, state, chain ? state.lastSwing.next() : SiegebreakerRules.Swing.L1, now);
                } else if (state.kind == Kind.SWING && state.swing.next() != null && now - state.start >= state.swing.window) {
                    state.queued = true;
                }
            }
            case SiegebreakerPackets.Input.USE_PRESS -> {
                // When a raise is not possible yet, the press is buffered and any older release is
                // forgotten. A repeated press during RAISE is ignored.
                if (canRaise(state, now)) {
                    raise(player, state, now);
                } else if (state.kind != Kind.RAISE) {
                    state.pendingPress = now;
                    state.pendingRelease = false;
                }
            }
            case SiegebreakerPackets.Input.USE_RELEASE -> {
                // If the press is still buffered, the release is remembered, so pending() later
                // raises and releases in one tick, which gives a slam held for 0 ticks.
                if (state.kind == Kind.RAISE) release(player, state, now);
                else if (state.pendingPress >= 0L) state.pendingRelease = true;
            }
            case SiegebreakerPackets.Input.QUAKE -> {
                // 非空闲或右键冷却中：缓冲到下一次空闲。
                if (state.kind != Kind.IDLE || now < state.rightReady) { state.pendingQuake = now; return; }
                quake(player, state, now);
            }
            default -> {}
        }
    }

    /**
     * pendingQuake is cleared first so a failed spend is not retried. A short meter only plays a
     * quiet sound and leaves the state as it was.
     */
    private static void quake(ServerPlayer player, State state, long now) {
        state.pendingQuake = -1L;
        if (!spend(player, SiegebreakerRules.QUAKE_COST)) {
            player.m_9236_().m_5594_(null, player.m_20183_(), SoundEvents.f_11668_, SoundSource.PLAYERS, 0.25f, 0.6f);
            return;
        }
        state.kind = Kind.QUAKE;
        state.start = now;
        state.struck = false;
        // Starting a quake breaks any combo and drops a buffered right press.
        state.lastSwing = null;
        state.pendingPress = -1L;
        state.contact = now + SiegebreakerRules.QUAKE_CONTACT;
        state.settle = now + SiegebreakerRules.QUAKE_LENGTH;
        visual(player, 5, 0, now);
    }

    /**
     * Called at the impact, not at the start of the action. rightReady and the item cooldown use
     * the same length.
     */
    private static void cool(ServerPlayer player, State state, long now) {
        state.rightReady = now + SiegebreakerRules.RIGHT_COOLDOWN;
        player.m_36335_().m_41524_(player.m_21205_().m_41720_(), SiegebreakerRules.RIGHT_COOLDOWN);
    }

    // 缓冲的输入从按下时刻（或右键冷却结束）起超过 12 tick 即作废。
    private static boolean stale(State state, long since, long now) {
        // Counts from the later of the press and the end of the cooldown. A quake buffered at tick
        // 100 while rightReady is 105 goes stale after tick 117 with a buffer of 12.
        return now - Math.max(since, state.rightReady) > SiegebreakerRules.BUFFER;
    }

    // 砸地命中 5 tick 后即可被新的左键或右键动作打断。
    private static boolean slamDown(State state, long now) { return state.kind == Kind.SLAM && state.struck && now >= state.contact + SiegebreakerRules.SLAM_CANCEL; }
    /**
     * Outside the cooldown, a raise is allowed when idle, after the slam cancel point, or during a
     * swing from 3 ticks after its contact, which interrupts that swing.
     */
    private static boolean canRaise(State state, long now) {
        if (now < state.rightReady) return false;
        return state.kind == Kind.IDLE || slamDown(state, now)
            || state.kind == Kind.SWING && state.struck && now - state.start >= state.swing.contact + 3;
    }

    /**
     * Visual kinds sent by this class are the swing ordinal, 3 for raise, 4 for slam, 5 for quake
     * and 6 for cancel.
     */
    private static void raise(ServerPlayer player, State state, long now) {
        state.kind = Kind.RAISE;
        state.start = now;
        state.lastSwing = null;
        state.pendingPress = -1L;
        visual(player, 3, 0, now);
    }

    /**
     * Buffered actions are tried in the order quake, right press, left click. Each branch that
     * starts an action returns, so at most one buffered action fires per tick.
     */
    private static void pending(ServerPlayer player, State state, long now) {
        if (state.pendingQuake >= 0L) {
            if (stale(state, state.pendingQuake, now)) state.pendingQuake = -1L;
            else if (state.kind == Kind.IDLE && now >= state.rightReady) { quake(player, state, now); return; }
        }
        if (state.pendingPress >= 0L) {
            if (stale(state, state.pendingPress, now)) state.pendingPress = -1L;
            else if (canRaise(state, now)) { boolean release = state.pendingRelease; raise(player, state, now); if (release) release(player, state, now); return; }
        }
        if (state.pendingAttack >= 0L) {
            // Left clicks are not gated by the right-click cooldown, so their age is measured from
            // the press alone.
            if (now - state.pendingAttack > SiegebreakerRules.BUFFER) { state.pendingAttack = -1L; return; }
            if (state.kind == Kind.IDLE || slamDown(state, now)) {
                state.pendingAttack = -1L;
                state.kind = Kind.IDLE;
                startSwing(player, state, SiegebreakerRules.Swing.L1, now);
            }
        }
    }

    private static void startSwing(ServerPlayer player, State state, SiegebreakerRules.Swing swing, long now) {
        state.kind = Kind.SWING;
        state.swing = swing;
        state.start = now;
        state.struck = false;
        state.queued = false;
        visual(player, swing.ordinal(), 0, now);
    }

    /**
     * Contact is placed from the raise start, so step() lands the hit once now reaches it. Settle
     * follows contact by SLAM_RECOVER. The visual carries the raise start so clients can line up
     * the animation.
     */
    private static void release(ServerPlayer player, State state, long now) {
        state.held = (int) (now - state.start);
        state.kind = Kind.SLAM;
        state.struck = false;
        state.contact = state.start + SiegebreakerRules.slamContact(state.held);
        state.settle = state.contact + SiegebreakerRules.SLAM_RECOVER;
        visual(player, 4, state.held, state.start);
    }

    private static void visual(ServerPlayer player, int kind, int charge, long start) {
        ModMessages.sendToTrackingAndSelf(new SiegebreakerPackets.Visual(player.m_19879_(), kind, charge, start), player);
    }

    /**
     * Clears every buffer and queued wave but leaves lastSwing and rightReady untouched.
     */
    private static void cancel(ServerPlayer player, State state) {
        // 只有动作进行中才通知客户端取消动画。
        if (state.kind != Kind.IDLE) visual(player, 6, 0, now(player));
        state.kind = Kind.IDLE;
        state.queued = false;
        state.pendingQuake = -1L;
        state.pendingAttack = -1L;
        state.pendingPress = -1L;
        state.waves.clear();
        // 已经结算过的命中照常给蓄势。
        finishGain(player, state);
    }

    @SubscribeEvent
    public static void tick(TickEvent.ServerTickEvent event) {
        // Handles only the END phase, so each tick is processed once.
        if (event.phase != TickEvent.Phase.END) return;
        MinecraftServer server = event.getServer();
        Iterator<Map.Entry<UUID, State>> iterator = STATES.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<UUID, State> entry = iterator.next();
            ServerPlayer player = server.m_6846_().m_11259_(entry.getKey());
            State state = entry.getValue();
            // A player who is no longer online loses their State here.
            if (player == null) { iterator.remove(); continue; }
            // slow() runs after step(), so the modifier matches the kind this tick ended in.
            step(player, state);
            slow(player, state);
        }
    }

    @SubscribeEvent
    public static void playerTick(TickEvent.PlayerTickEvent event) {
        // Only server players are handled, and only on every tenth tick.
        if (event.phase != TickEvent.Phase.END || !(event.player instanceof ServerPlayer player) || player.f_19797_ % 10 != 0) return;
        AttributeInstance knockback = player.m_21051_(Attributes.f_22278_);
        if (knockback == null) return;
        // The resistance comes from concept levels 3 and 5. When the weapon is not held the target
        // is 0, which removes the modifier.
        double target = holds(player) ? SiegebreakerRules.knockbackResistance(concept(player, 3), concept(player, 5)) : 0.0D;
        AttributeModifier current = knockback.m_22111_(STEADY);
        // Leaves an unchanged modifier alone, so the attribute is only rebuilt when the target
        // value changes.
        if (current != null && current.m_22218_() == target) return;
        if (current != null) knockback.m_22120_(STEADY);
        if (target != 0.0D) knockback.m_22118_(new AttributeModifier(STEADY, "siegebreaker footing", target,
            AttributeModifier.Operation.ADDITION));
    }

    /**
     * Waves resolve first, so delayed slam hits still land after the slam returns to IDLE.
     * pending() runs before the IDLE return, so buffered input can start an action this tick.
     */
    private static void step(ServerPlayer player, State state) {
        long now = now(player);
        waves(player, state, now);
        pending(player, state, now);
        if (state.kind == Kind.IDLE) return;
        // Losing the weapon, dying or the other liveness checks end the action through cancel(),
        // which still pays out any slam gain already earned.
        if (!player.m_6084_() || player.m_5833_() || !holds(player)) { cancel(player, state); return; }
        switch (state.kind) {
            case SWING -> {
                long age = now - state.start;
                // The contact hit lands once age reaches swing.contact. A queued chain takes over
                // from swing.chain; otherwise the swing ends at its length and records lastSwing
                // and lastEnd for the combo grace.
                if (!state.struck && age >= state.swing.contact) { state.struck = true; swingHit(player, state.swing); }
                if (state.queued && age >= state.swing.chain && state.swing.next() != null) startSwing(player, state, state.swing.next(), now);
                else if (age >= state.swing.length) { state.lastSwing = state.swing; state.lastEnd = now; state.kind = Kind.IDLE; }
            }
            // A raise held past 100 ticks releases by itself.
            case RAISE -> { if (now - state.start > 100L) release(player, state, now); }
            case SLAM -> {
                if (!state.struck && now >= state.contact) {
                    state.struck = true;
                    // The right-click cooldown starts when the slam lands.
                    cool(player, state, now);
                    slam(player, state, SiegebreakerRules.slamMultiplier(state.held),
                        SiegebreakerRules.slamRadius(state.held), SiegebreakerRules.slamKnockback(state.held), SiegebreakerPackets.Impact.SLAM);
                }
                if (now >= state.settle) state.kind = Kind.IDLE;
            }
            case QUAKE -> {
                if (!state.struck && now >= state.contact) {
                    state.struck = true;
                    cool(player, state, now);
                    slam(player, state, SiegebreakerRules.QUAKE_SLAM_MULTIPLIER, SiegebreakerRules.QUAKE_SLAM_RADIUS, SiegebreakerRules.QUAKE_SLAM_KNOCKBACK, SiegebreakerPackets.Impact.QUAKE_SLAM);
                    // After the circular slam, the quake also applies SiegebreakerGround's effect
                    // at the ground under the player, using concept levels 4 and 6.
                    SiegebreakerGround.quakeSlam(player, ground(player.m_284548_(), player.m_20182_()),
                        concept(player, 4), concept(player, 6));
                }
                if (now >= state.settle) state.kind = Kind.IDLE;
            }
            default -> {}
        }
    }

    /**
     * MULTIPLY_TOTAL scales speed by one plus the amount: about 0.85 while swinging and 0.15
     * during a quake.
     */
    private static void slow(ServerPlayer player, State state) {
        AttributeInstance speed = player.m_21051_(Attributes.f_22279_);
        if (speed == null) return;
        double target = switch (state.kind) {
            case SWING -> -0.15D;
            case RAISE -> -0.30D;
            case SLAM -> -0.35D;
            case QUAKE -> -0.85D;
            default -> 0.0D;
        };
        AttributeModifier current = speed.m_22111_(SLOW);
        if (current != null && current.m_22218_() == target) return;
        if (current != null) speed.m_22120_(SLOW);
        if (target != 0.0D) speed.m_22118_(new AttributeModifier(SLOW, "siegebreaker weight", target,
            AttributeModifier.Operation.MULTIPLY_TOTAL));
    }

    /**
     * Only the attack attribute and the flat bonus are scaled; the enchantment bonus for the
     * target is added afterwards. Example: (10 + 2) × 1.5 + 3 = 21.
     */
    static float blow(ServerPlayer player, LivingEntity target, double multiplier) {
        return (float) ((player.m_21133_(Attributes.f_22281_)
            + PlayerAttackDamageService.collectFlatBaseBonus(player, player.m_21205_())) * multiplier
            + EnchantmentHelper.m_44833_(player.m_21205_(), target.m_6336_()));
    }

    static boolean harmable(ServerPlayer player, LivingEntity target) {
        return target != player && target.m_6084_()
            && CombatTargetingService.canHarmIncludingNeutral(player, target);
    }

    /**
     * Hits use a player-attack damage source with a "siegebreaker." tag; callers count a hit only
     * when deal returns true.
     */
    static boolean strike(ServerPlayer player, LivingEntity target, float amount, String path) {
        DamageSource source = player.m_269291_().m_269075_(player);
        return UnifiedDamageService.deal(player, target, source, amount, "siegebreaker." + path, true);
    }

    /**
     * Pushes along the horizontal line from `from` to the target. When the two points nearly
     * coincide, the entity id serves as an angle, so the direction is fixed per entity. The axes
     * are negated for the knockback call so the target moves away from `from`.
     */
    static void throwFrom(LivingEntity target, Vec3 from, double strength, double lift) {
        Vec3 ray = new Vec3(target.m_20185_() - from.f_82479_, 0.0D, target.m_20189_() - from.f_82481_);
        if (ray.m_82556_() < 1.0E-4D) ray = new Vec3(Math.cos(target.m_19879_()), 0.0D, Math.sin(target.m_19879_()));
        ray = ray.m_82541_();
        if (strength > 0.0D) target.m_147240_(strength, -ray.f_82479_, -ray.f_82481_);
        if (lift > 0.0D) target.m_20256_(target.m_20184_().m_82520_(0.0D, lift, 0.0D));
        target.f_19864_ = true;
    }

    /**
     * L3 hits a circle around a ground point `ahead` blocks in front. Other swings hit a
     * horizontal cone: targets within 0.6 blocks (0.36 squared) always count, and the rest count
     * when their angle from the facing is within halfAngle.
     */
    private static void swingHit(ServerPlayer player, SiegebreakerRules.Swing swing) {
        // Pitch 0 keeps the facing horizontal, so looking up or down does not tilt the cone.
        Vec3 forward = Vec3.m_82498_(0.0F, player.m_146908_());
        Vec3 origin = player.m_20182_();
        List<LivingEntity> targets = new ArrayList<>();
        Vec3 impact = null;
        if (swing == SiegebreakerRules.Swing.L3) {
            impact = ground(player.m_284548_(), origin.m_82549_(forward.m_82490_(swing.ahead)));
            for (LivingEntity target : around(player, impact, swing.reach, 1.5D, 3.0D)) targets.add(target);
        } else {
            for (LivingEntity target : around(player, origin, swing.reach, 1.0D, 3.2D)) {
                Vec3 to = new Vec3(target.m_20185_() - origin.f_82479_, 0.0D, target.m_20189_() - origin.f_82481_);
                if (to.m_82556_() < 0.36D) { targets.add(target); continue; }
                // The dot product is clamped to [-1, 1] before acos, because rounding could give
                // NaN. A target 90° off-axis misses when halfAngle is 60.
                double angle = Math.toDegrees(Math.acos(Math.max(-1.0D, Math.min(1.0D, to.m_82541_().m_82526_(forward)))));
                if (angle <= swing.halfAngle) targets.add(target);
            }
        }
        int hurt = 0;
        Vec3 from = impact != null ? impact : origin;
        for (LivingEntity target : targets) {
            if (strike(player, target, blow(player, target, swing.multiplier), swing.name().toLowerCase())) {
                hurt++;
                throwFrom(target, from, swing.knockback, swing == SiegebreakerRules.Swing.L3 ? 0.25D : 0.08D);
            }
        }
        // The meter is earned once for the whole swing, from the number of targets hit, including
        // 0.
        earn(player, SiegebreakerRules.swingGain(swing, hurt));
        // Non-ground swings report their effect point 2.4 blocks ahead and 0.9 up, with radius 0.
        Vec3 point = impact != null ? impact : origin.m_82549_(forward.m_82490_(2.4D)).m_82520_(0.0D, 0.9D, 0.0D);
        ModMessages.sendToTrackingAndSelf(new SiegebreakerPackets.Impact(player.m_19879_(), SiegebreakerPackets.Impact.SWING, point.f_82479_, point.f_82480_, point.f_82481_,
            (float) (impact != null ? swing.reach : 0.0D), hurt), player);
        if (impact != null) player.m_9236_().m_5594_(null, BlockPos.m_274446_(point), SiegebreakerSounds.SMASH.get(), SoundSource.PLAYERS, 0.9f, 0.95f + player.m_217043_().m_188501_() * 0.1f);
        else if (hurt > 0) player.m_9236_().m_5594_(null, BlockPos.m_274446_(point), SoundEvents.f_12316_, SoundSource.PLAYERS, 0.9f, 0.7f);
    }

    /**
     * Resets the hit count, marks a gain as pending and replaces any waves still queued. Every
     * target inside the radius gets a wave whose delay grows with distance.
     */
    private static Vec3 slam(ServerPlayer player, State state, double multiplier, double radius, double knockback, int kind) {
        Vec3 forward = Vec3.m_82498_(0.0F, player.m_146908_());
        Vec3 point = ground(player.m_284548_(), player.m_20182_().m_82549_(forward.m_82490_(kind == SiegebreakerPackets.Impact.QUAKE_SLAM ? SiegebreakerRules.QUAKE_AHEAD : SiegebreakerRules.SLAM_AHEAD)));
        long now = now(player);
        state.hurt = 0;
        state.gainPending = true;
        state.waves.clear();
        for (LivingEntity target : around(player, point, radius, 2.0D, 3.5D)) {
            // Measured at the target's own height, so the distance is horizontal.
            double distance = Math.sqrt(target.m_20275_(point.f_82479_, target.m_20186_(), point.f_82481_));
            // The factor falls from 1.0 at the center to 0.65 at the edge. At the edge, damage is
            // ×0.65, knockback ×0.86 and lift 0.323; at the center they are ×1.0, ×1.0 and 0.40.
            double factor = 1.0D - Math.min(1.0D, distance / radius) * 0.35D;
            state.waves.add(new Wave(target.m_19879_(), now + SiegebreakerRules.waveDelay(distance),
                blow(player, target, multiplier) * (float) factor,
                knockback * (0.6D + 0.4D * factor), 0.18D + 0.22D * factor, point));
        }
        ModMessages.sendToTrackingAndSelf(new SiegebreakerPackets.Impact(player.m_19879_(), kind, point.f_82479_, point.f_82480_, point.f_82481_,
            (float) radius, state.waves.size()), player);
        // Only impact kind 1 plays the slam sound, louder and lower as charge rises; a tap slam
        // uses charge 0.
        if (kind == 1) {
            float charge = SiegebreakerRules.tap(state.held) ? 0f : (float) SiegebreakerRules.charge(state.held);
            player.m_9236_().m_5594_(null, BlockPos.m_274446_(point), SiegebreakerSounds.SLAM.get(), SoundSource.PLAYERS,
                0.8f + 0.5f * charge, 1.1f - 0.25f * charge + 0.04f * (player.m_217043_().m_188501_() - 0.5f));
        }
        // Resolving at once lets zero-delay waves land this tick. With no targets, finishGain pays
        // the gain for 0 hits immediately.
        waves(player, state, now);
        return point;
    }

    /**
     * Due waves are removed before they are resolved. Each target is looked up by id and checked
     * with harmable again, since it may have died or changed since the slam. Once the list is
     * empty, the batch's gain is paid.
     */
    private static void waves(ServerPlayer player, State state, long now) {
        if (state.waves.isEmpty()) { if (state.gainPending) finishGain(player, state); return; }
        Iterator<Wave> iterator = state.waves.iterator();
        while (iterator.hasNext()) {
            Wave wave = iterator.next();
            if (now < wave.at) continue;
            iterator.remove();
            if (player.m_284548_().m_6815_(wave.entityId) instanceof LivingEntity target
                && harmable(player, target) && strike(player, target, wave.amount, "slam")) {
                state.hurt++;
                throwFrom(target, wave.from, wave.knockback, wave.lift);
            }
        }
        if (state.waves.isEmpty()) finishGain(player, state);
    }

    private static void finishGain(ServerPlayer player, State state) {
        if (!state.gainPending) return;
        state.gainPending = false;
        earn(player, SiegebreakerRules.slamGain(state.hurt, concept(player, 1)));
        state.hurt = 0;
    }

    /**
     * The box is a fast first pass, padded by one block sideways and spanning `down` below and
     * `up` above the center. Each candidate then passes only if the horizontal gap from the center
     * to its bounding box is within the radius. Example: a box spanning x 3 to 3.6 with center x 0
     * gives dx 3, which is inside a radius of 3 when dz is 0.
     */
    static List<LivingEntity> around(ServerPlayer player, Vec3 center, double radius, double down, double up) {
        List<LivingEntity> result = new ArrayList<>();
        AABB box = new AABB(center.f_82479_ - radius - 1, center.f_82480_ - down, center.f_82481_ - radius - 1,
            center.f_82479_ + radius + 1, center.f_82480_ + up, center.f_82481_ + radius + 1);
        for (LivingEntity target : player.m_284548_().m_6443_(LivingEntity.class, box, target -> harmable(player, target))) {
            AABB horizontal = target.m_20191_();
            // The gap is 0 when the center lies inside the box on that axis.
            double dx = Math.max(horizontal.f_82288_ - center.f_82479_, Math.max(0.0D, center.f_82479_ - horizontal.f_82291_));
            double dz = Math.max(horizontal.f_82290_ - center.f_82481_, Math.max(0.0D, center.f_82481_ - horizontal.f_82293_));
            if (dx * dx + dz * dz <= radius * radius) result.add(target);
        }
        return result;
    }

    // 从 y+1 向下最多 below 格找碰撞面顶部；找不到返回 null。
    static Vec3 groundBelow(ServerLevel level, Vec3 feet, int below) {
        BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
        int x = (int) Math.floor(feet.f_82479_), z = (int) Math.floor(feet.f_82481_);
        int y = (int) Math.floor(feet.f_82480_);
        for (int ty = y + 1; ty >= y - below; ty--) {
            cursor.m_122178_(x, ty, z);
            VoxelShape shape = level.m_8055_(cursor).m_60812_(level, cursor);
            if (!shape.m_83281_()) return new Vec3(feet.f_82479_, ty + shape.m_83297_(Direction.Axis.Y), feet.f_82481_);
        }
        return null;
    }

    /**
     * Scans from y+1 down to y-4. If nothing solid is found, it returns the floored starting
     * height instead of null.
     */
    static Vec3 ground(ServerLevel level, Vec3 around) {
        BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
        int x = (int) Math.floor(around.f_82479_), z = (int) Math.floor(around.f_82481_);
        int start = (int) Math.floor(around.f_82480_);
        for (int y = start + 1; y >= start - 4; y--) {
            cursor.m_122178_(x, y, z);
            if (!level.m_8055_(cursor).m_60812_(level, cursor).m_83281_())
                return new Vec3(around.f_82479_, y + level.m_8055_(cursor).m_60812_(level, cursor).m_83297_(Direction.Axis.Y), around.f_82481_);
        }
        return new Vec3(around.f_82479_, start, around.f_82481_);
    }

    @SubscribeEvent
    public static void death(LivingDeathEvent event) {
        // Handles kills by a player holding the weapon, where the victim is in the same level.
        if (event.getSource().m_7639_() instanceof ServerPlayer player && holds(player)
            && event.getEntity() != player && event.getEntity().m_9236_() == player.m_9236_()) {
            ItemStack hand = player.m_21205_();
            ServerLevel level = player.m_284548_();
            // The dungeon task scope is captured now and compared again in the deferred check.
            java.util.UUID token = com.example.mymod.dungeon.DungeonParticipation.taskScope(player.m_20148_()).orElse(null);
            boolean accumulate = concept(player, 2);
            // 死亡确认后再结算；期间玩家、所在世界、手持物或副本任务变了就放弃。
            Vec3 killed = SiegebreakerGround.shaking() ? null
                : groundBelow(level, event.getEntity().m_20182_(), 6);
            com.example.mymod.combat.DeathConfirmation.after(event, () -> {
                if (!player.m_6084_() || player.m_213877_() || player.m_284548_() != level || player.m_21205_() != hand
                    || !java.util.Objects.equals(token, DungeonParticipation.taskScope(player.m_20148_()).orElse(null))) return;
                // Accumulation depends on concept level 2 as it stood at death time, not when the
                // deferred check runs.
                if (accumulate) setXianzhen(hand, SiegebreakerRules.add(xianzhen(hand), SiegebreakerRules.KILL_GAIN));
                // The floor is checked after the kill gain is added. The quake then happens only
                // if the cost can be paid.
                if (killed != null && xianzhen(hand) >= SiegebreakerRules.KILL_FLOOR
                    && spend(player, SiegebreakerRules.KILL_COST)) SiegebreakerGround.killQuake(player, killed,
                    concept(player, 6));
            });
        }
    }

    @SubscribeEvent
    public static void logout(PlayerEvent.PlayerLoggedOutEvent event) {
        // Drops the player's State and removes the speed modifier. The knockback modifier is left
        // for playerTick to manage.
        State state = STATES.remove(event.getEntity().m_20148_());
        if (event.getEntity() instanceof ServerPlayer player) {
            AttributeInstance speed = player.m_21051_(Attributes.f_22279_);
            if (speed != null) speed.m_22120_(SLOW);
            if (state != null) state.waves.clear();
        }
    }
}

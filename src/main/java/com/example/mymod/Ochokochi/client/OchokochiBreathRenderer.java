/*
 * Spawns ambient motes around players carrying the Ochokochi on each client tick, and draws
 * lightning ribbons during the AFTER_PARTICLES render stage. onClientTick reads a variant from the
 * held stack and builds a body frame for each nearby player, then calls one of four emitters. Each
 * emitter schedules its next emission in that player's State, stored in STATES. onRenderLevel
 * reads the same States, only for the thunder variant, and draws mane bolts and ground arcs from
 * the start ticks and seeds that thunderMane wrote. STATES belongs to activeLevel and is cleared
 * when the level changes, when level or player is missing, and on logout.
 */
package com.example.mymod.Ochokochi.client;

import com.example.mymod.MyMod;
import com.example.mymod.Ochokochi.appearance.OchokochiAppearanceResolver;
import com.example.mymod.client.ShaderCompat;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Ambient effects around every player holding the Ochokochi. Position and heading are read from the
 * player's body each time.
 *
 * <ul>
 *   <li><b>0</b> — dust puffs at the feet on each step and dust falling from the hand.</li>
 *   <li><b>1</b> — breath exhaled from the mouth and a ring of mist while standing still.</li>
 *   <li><b>2</b> — embers and smoke rising from the hand and a fan of sparks on each swing.</li>
 *   <li><b>3</b> — lightning around the mane and ground arcs while sprinting or stomping.</li>
 * </ul>
 */
@Mod.EventBusSubscriber(modid = "fantasyweapons", value = Dist.CLIENT)
public final class OchokochiBreathRenderer {

    /**
     * Values returned by OchokochiAppearanceResolver.breathVariant. Any value other than 1, 2 or 3
     * falls to the dust layer in the switch. A negative from variant() means the item is not held,
     * and the player is skipped.
     */
    private static final int BARREN_DUST = 0;
    private static final int GHOST_BREATH = 1;
    private static final int WAR_SMOKE = 2;
    private static final int THUNDER_MANE = 3;

    /** Players farther than 56 blocks from the camera get no effects. */
    private static final double MAX_DISTANCE_SQR = 56 * 56;

    static {
        // Runs once, when the class loads, and hands onRenderLevel to
        // ShaderCompat.replayInLatePass. onRenderLevel itself returns at once whenever
        // ShaderCompat.skipStage() is true.
        ShaderCompat.replayInLatePass(OchokochiBreathRenderer::onRenderLevel);
    }

    /**
     * Emission schedule for each player, keyed by player.m_19879_(). Entries are created on first
     * sight in onClientTick, read by onRenderLevel, and pruned each tick to the players that
     * passed the filters.
     */
    private static final Map<Integer, State> STATES = new HashMap<>();
    private static final RandomSource RANDOM = RandomSource.m_216327_();
    /** Level the tracked states belong to; a change of level clears them. */
    private static ClientLevel activeLevel;

    private OchokochiBreathRenderer() {}

    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        // Only the END phase continues, so each emitter runs at most once per tick.
        if (event.phase != TickEvent.Phase.END) return;
        Minecraft mc = Minecraft.m_91087_();
        ClientLevel level = mc.f_91073_;
        LocalPlayer self = mc.f_91074_;
        // With no level or no local player, all schedules are dropped, so the next world starts
        // fresh.
        if (level == null || self == null) {
            STATES.clear();
            activeLevel = null;
            return;
        }
        if (level != activeLevel) {
            STATES.clear();
            activeLevel = level;
        }
        // No effects are emitted while the game is paused.
        if (mc.m_91104_()) return;

        // Every next* field in State is an absolute value of this game time, so schedules count in
        // game ticks.
        long tick = level.m_46467_();
        Vec3 cameraPos = mc.f_91063_.m_109153_().m_90583_();
        Set<Integer> visible = new HashSet<>();
        for (AbstractClientPlayer player : level.m_6907_()) {
            int variant = variant(player);
            // Skips players without the item, and those for which m_20145_() or m_5833_() is true.
            if (variant < 0 || player.m_20145_() || player.m_5833_()) continue;
            // Compares squared distances, so no square root is needed: 56 * 56 = 3136.
            if (player.m_20182_().m_82557_(cameraPos) > MAX_DISTANCE_SQR) continue;
            visible.add(player.m_19879_());

            // A new State offsets its schedules from the current tick, so the emitters of a newly
            // seen player start between 5 and 20 ticks later.
            State state = STATES.computeIfAbsent(player.m_19879_(),
                    id -> new State(tick, player.f_19787_));
            // True only for the local player, and only when the m_92176_().m_90612_() check
            // passes. The emitters then skip their hand and mouth effects, and onRenderLevel skips
            // the lightning.
            boolean firstPerson = player == self
                    && mc.f_91066_.m_92176_().m_90612_();
            OchokochiClientState.Stomp stomp = OchokochiClientState.stomp(player.m_19879_());
            // Emitters divide their intervals by activity. During a nonzero stomp phase, for
            // example, 30 / 1.7 = 17.6, which casts to 17 ticks.
            float activity = stomp != null && stomp.phase(tick) != 0 ? 1.7f : 1f;

            // A partial of 1 takes the body position and heading at the end of this tick.
            Frame axes = frame(player, 1f);
            switch (variant) {
                case GHOST_BREATH -> ghostBreath(level, player, state, axes, tick, activity, firstPerson);
                case WAR_SMOKE -> warSmoke(player, state, axes, tick, activity, firstPerson);
                case THUNDER_MANE -> thunderMane(player, state, axes, tick, activity);
                default -> barrenDust(level, player, state, axes, tick, activity, firstPerson);
            }
            // Saved after the emitter runs, so stepped compares against the previous tick's value.
            // Setting it before the switch would keep stepped from ever firing.
            state.lastWalk = player.f_19787_;
        }
        // Drop the states of players that no longer show effects.
        STATES.keySet().retainAll(visible);
    }

    @SubscribeEvent
    public static void onLogout(ClientPlayerNetworkEvent.LoggingOut event) {
        // Also resets activeLevel, so the next level seen counts as a change and clears STATES
        // again.
        STATES.clear();
        activeLevel = null;
    }

    // ---- Passive layers -----------------------------------------------------------------------

    private static void barrenDust(ClientLevel level, AbstractClientPlayer player, State state,
                                   Frame axes, long tick, float activity, boolean firstPerson) {
        // Emits dust when a step is detected.
        if (stepped(player, state)) {
            // Picks the foot by the parity of the floored walk value. For example, 3.4 floors to
            // 3, which is odd, giving -0.18 along the right axis.
            double side = (Mth.m_14143_(player.f_19787_) & 1) == 0 ? 0.18 : -0.18;
            Vec3 foot = axes.base.m_82549_(axes.right.m_82490_(side));
            int color = OchokochiWorld.dustColor(level, foot.f_82479_, foot.f_82480_, foot.f_82481_);
            // Emits 2 to 4 puffs: one more when m_20142_() is true, and one more during a stomp.
            int puffs = 2 + (player.m_20142_() ? 1 : 0) + (activity > 1f ? 1 : 0);
            for (int i = 0; i < puffs; i++) {
                Vec3 drift = axes.forward.m_82490_(-0.02)
                        .m_82549_(axes.right.m_82490_((RANDOM.m_188500_() - 0.5) * 0.04))
                        .m_82520_(0, 0.012, 0);
                // Alpha is 0.3 normally. During a stomp it is 0.39, because the 1.7 is capped at
                // 1.3.
                OchokochiMotes.spawn(foot.m_82520_(0, 0.06, 0), drift, 0.12f, 0.40f, color,
                        0.3f * Math.min(1.3f, activity), 22, false, 0.90f, 0f);
            }
        }
        // Hand dust repeats every 50 to 89 ticks, divided by activity. For example, 89 / 1.7 casts
        // to 52.
        if (!firstPerson && tick >= state.nextIdle) {
            state.nextIdle = tick + (long) ((50 + RANDOM.m_188503_(40)) / activity);
            for (int i = 0; i < 3; i++) {
                OchokochiMotes.spawn(axes.hand.m_82520_((RANDOM.m_188500_() - 0.5) * 0.12, -0.1,
                                (RANDOM.m_188500_() - 0.5) * 0.12),
                        new Vec3((RANDOM.m_188500_() - 0.5) * 0.01, 0,
                                (RANDOM.m_188500_() - 0.5) * 0.01),
                        0.03f, 0.02f, 0x5C4E3C, 0.80f, 16, false, 0.98f, -0.012f)
                    .envelope(0.05f, 0.7f);
            }
        }
    }

    private static void ghostBreath(ClientLevel level, AbstractClientPlayer player, State state,
                                    Frame axes, long tick, float activity, boolean firstPerson) {
        // A puff of breath from the mouth at intervals, more often while sprinting.
        if (!firstPerson && tick >= state.nextExhale) {
            // The base is 30 or 60 ticks, divided by activity and cast, and then 0 to 9 ticks are
            // added. For example, 60 / 1.7 gives 35, plus jitter.
            state.nextExhale = tick + (long) ((player.m_20142_() ? 30 : 60) / activity)
                    + RANDOM.m_188503_(10);
            Vec3 look = player.m_20154_();
            // The mouth point lies 0.32 ahead of m_146892_() along the look vector and 0.12 lower.
            Vec3 mouth = player.m_146892_().m_82549_(look.m_82490_(0.32)).m_82520_(0, -0.12, 0);
            // Speed is scaled by 0.7, 0.85, 1.0 and 1.15, so the four motes spread out along the
            // look line.
            for (int i = 0; i < 4; i++) {
                OchokochiMotes.spawn(mouth,
                        look.m_82490_(0.05).m_82520_((RANDOM.m_188500_() - 0.5) * 0.012, -0.008,
                                (RANDOM.m_188500_() - 0.5) * 0.012).m_82490_(0.7 + i * 0.15),
                        0.06f, 0.42f, 0xA8DCCB, 0.22f, 30 + RANDOM.m_188503_(10), false, 0.93f, 0f);
            }
            // One larger mote with the boolean flag set goes out with each puff.
            OchokochiMotes.spawn(mouth, look.m_82490_(0.04), 0.10f, 0.50f,
                    0x5FE0B0, 0.07f, 30, true, 0.93f, 0f);
        }

        // A slow ring of mist around the feet while standing still.
        boolean standing = player.m_20184_().m_165924_() < 0.03;
        // Mist keeps a fixed 26-tick interval that activity does not shorten. "standing" compares
        // m_165924_() of the motion against 0.03.
        if (standing && tick >= state.nextMist) {
            state.nextMist = tick + 26;
            for (int i = 0; i < 2; i++) {
                // The angle places each mote on a circle of radius 0.5. The velocity (-sin a, 0,
                // cos a) is tangent to that circle, so the motes drift around it.
                double a = RANDOM.m_188500_() * (float) (Math.PI * 2);
                OchokochiMotes.spawn(axes.base.m_82520_(Math.cos(a) * 0.5, 0.08, Math.sin(a) * 0.5),
                        new Vec3(-Math.sin(a), 0, Math.cos(a)).m_82490_(0.012),
                        0.25f, 0.60f, 0x7FBFAA, 0.12f, 50, false, 0.97f, 0f);
            }
        }
    }

    private static void warSmoke(AbstractClientPlayer player, State state,
                                 Frame axes, long tick, float activity, boolean firstPerson) {
        // An ember rises every 10 to 17 ticks, divided by activity.
        if (!firstPerson && tick >= state.nextEmber) {
            state.nextEmber = tick + (long) ((10 + RANDOM.m_188503_(8)) / activity);
            OchokochiMotes.spawn(axes.hand.m_82520_((RANDOM.m_188500_() - 0.5) * 0.2, 0.10,
                            (RANDOM.m_188500_() - 0.5) * 0.2),
                    new Vec3((RANDOM.m_188500_() - 0.5) * 0.01,
                            0.035 + RANDOM.m_188500_() * 0.015,
                            (RANDOM.m_188500_() - 0.5) * 0.01),
                    0.035f, 0.015f, 0xFFB050, 0.9f, 25 + RANDOM.m_188503_(15), true, 0.97f, 0.0005f)
                .fadeTo(0xB02808).flicker();
        }
        if (!firstPerson && tick >= state.nextSmoke) {
            // Smoke repeats every 30 ticks, or every 17 during a stomp.
            state.nextSmoke = tick + (long) (30 / activity);
            OchokochiMotes.spawn(axes.hand.m_82520_(0, 0.15, 0), new Vec3(0, 0.025, 0),
                            0.08f, 0.45f, 0x2E2826, 0.16f, 45,
                            false, 0.97f, 0.0008f)
                    .fadeTo(0x4A4541);
        }

        // A fan of sparks in front of the body at the start of each swing.
        if (player.f_20911_ && player.f_20913_ == 1) {
            // A wider radius is used in first person.
            double radius = firstPerson ? 1.2 : 0.9;
            for (int i = 0; i < 8; i++) {
                // Eight directions spread evenly from -60° to +60°. For i=0 the angle is -60, for
                // i=7 it is +60, and each step is 120/7 ≈ 17.1°.
                double arc = Math.toRadians(-60 + 120.0 * i / 7.0);
                Vec3 dir = axes.forward.m_82490_(Math.cos(arc))
                        .m_82549_(axes.right.m_82490_(Math.sin(arc)));
                // Sparks start 1.1 above the base, at the radius along each direction, and move
                // outward.
                OchokochiMotes.spawn(axes.base.m_82520_(0, 1.1, 0).m_82549_(dir.m_82490_(radius)),
                                dir.m_82490_(0.08).m_82520_(0, 0.02, 0), 0.04f, 0.015f, 0xFFC060, 0.95f,
                                14 + RANDOM.m_188503_(8), true, 0.9f, -0.003f)
                        .fadeTo(0xC02A0A).flicker();
            }
        }
    }

    private static void thunderMane(AbstractClientPlayer player, State state,
                                    Frame axes, long tick, float activity) {
        // Runs every 36 to 69 ticks, divided by activity. maneStart and maneSeed drive the bolts
        // that onRenderLevel draws for the 8 ticks that follow.
        if (tick >= state.nextMane) {
            state.nextMane = tick + (long) ((36 + RANDOM.m_188503_(34)) / activity);
            state.maneStart = tick;
            state.maneSeed = RANDOM.m_188505_();
            // Subtracting forward puts this point 0.2 behind the body, at a height of 1.42.
            Vec3 nose = axes.base.m_82520_(0, 1.42, 0).m_82546_(axes.forward.m_82490_(0.2));
            for (int i = 0; i < 2; i++) {
                OchokochiMotes.spawn(nose, new Vec3((RANDOM.m_188500_() - 0.5) * 0.04, 0.03,
                                (RANDOM.m_188500_() - 0.5) * 0.04), 0.03f, 0.015f,
                        0xDDF6FF, 0.9f, 10, true, 0.9f, -0.002f)
                    .flicker();
            }
        }

        // Only records a start tick and a seed. onRenderLevel draws the arc for 3 ticks after
        // groundArcStart.
        if ((player.m_20142_() || activity > 1f) && tick >= state.nextGroundArc) {
            state.nextGroundArc = tick + (long) (16 / activity) + RANDOM.m_188503_(6);
            state.groundArcStart = tick;
            state.groundArcSeed = RANDOM.m_188505_();
        }
    }

    // ---- Line effects -------------------------------------------------------------------------

    @SubscribeEvent
    public static void onRenderLevel(RenderLevelStageEvent event) {
        if (ShaderCompat.skipStage()) return;
        // Lightning is drawn after particles.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_PARTICLES || STATES.isEmpty())
            return;
        Minecraft mc = Minecraft.m_91087_();
        ClientLevel level = mc.f_91073_;
        // States built for an earlier level hold ticks of that level, so nothing is drawn until
        // onClientTick has caught up.
        if (level == null || level != activeLevel) return;

        float partial = event.getPartialTick();
        // Fractional time between ticks, so age and arcAge change smoothly from frame to frame.
        double now = level.m_46467_() + partial;
        Vec3 cameraPos = mc.f_91063_.m_109153_().m_90583_();
        OchokochiBrush brush = null;

        for (AbstractClientPlayer player : level.m_6907_()) {
            State state = STATES.get(player.m_19879_());
            // Uses the same first-person test as onClientTick.
            if (state == null || variant(player) != THUNDER_MANE
                    || (player == mc.f_91074_ && mc.f_91066_.m_92176_().m_90612_()))
                continue;
            double age = now - state.maneStart;
            double arcAge = now - state.groundArcStart;
            // Skips the player when neither effect is live. For example, with a mane 10 ticks old
            // and an arc 5 ticks old, nothing is drawn.
            if (age > 8 && arcAge > 3) continue;
            // The brush is begun only when some player has something to draw, and it is finished
            // once after the loop.
            if (brush == null) brush = OchokochiBrush.begin(event.getPoseStack(), cameraPos);
            Frame axes = frame(player, partial);
            long pulse = (long) Math.floor(now / 2.0); // bolt shapes change every two ticks

            if (age <= 8) {
                // The argument to smooth runs from -1 at age 0, through 0 at age 4, to 1 at age 8.
                float fade = 1f - OchokochiBrush.smooth((float) (age - 4) / 4f);
                // Seeding with the stored seed plus pulse gives the same bolt shapes for every
                // frame within one pulse.
                RandomSource random = RandomSource.m_216335_(state.maneSeed + pulse);
                // Four bolts are stacked 0.13 apart, alternating between +0.08 and -0.08 on the
                // right axis.
                for (int i = 0; i < 4; i++) {
                    Vec3 start = axes.base.m_82520_(0, 1.45 - i * 0.13, 0)
                            .m_82546_(axes.forward.m_82490_(0.18))
                            .m_82549_(axes.right.m_82490_((i & 1) == 0 ? 0.08 : -0.08));
                    Vec3 end = start.m_82520_(0, 0.20 + random.m_188500_() * 0.10, 0)
                            .m_82546_(axes.forward.m_82490_(0.18 + random.m_188500_() * 0.10))
                            .m_82549_(axes.right.m_82490_((random.m_188500_() - 0.5) * 0.2));
                    bolt(brush, start, end, 4, random, 0.06, fade * 0.90f, 0.55f);
                }
            }

            if (arcAge <= 3) {
                RandomSource random = RandomSource.m_216335_(state.groundArcSeed + pulse);
                // Ground height comes from OchokochiWorld.groundNear at the hand's x and z, and
                // the end point is pushed 0.3 forward.
                Vec3 ground = new Vec3(axes.hand.f_82479_,
                        OchokochiWorld.groundNear(level, axes.hand.f_82479_, axes.base.f_82480_, axes.hand.f_82481_),
                        axes.hand.f_82481_).m_82549_(axes.forward.m_82490_(0.3));
                // Alpha falls linearly over 3 ticks. For example, at arcAge 1.5 it is 0.5.
                bolt(brush, axes.hand, ground, 6, random, 0.10,
                        1f - (float) arcAge / 3f, 0.7f);
            }
        }
        if (brush != null) brush.finish();
    }

    private static void bolt(OchokochiBrush brush, Vec3 start, Vec3 end, int segments,
                             RandomSource random, double jitter, float alpha, float width) {
        // A bolt has segments + 1 points. Only the inner points are jittered, so the bolt stays
        // attached at both ends, and the vertical jitter is half the horizontal.
        Vec3[] points = new Vec3[segments + 1];
        for (int i = 0; i <= segments; i++) {
            Vec3 point = start.m_165921_(end, i / (double) segments);
            if (i > 0 && i < segments) {
                point = point.m_82520_((random.m_188500_() - 0.5) * 2 * jitter,
                        (random.m_188500_() - 0.5) * jitter,
                        (random.m_188500_() - 0.5) * 2 * jitter);
            }
            points[i] = point;
        }
        // Draws a wide, faint outer ribbon and then a narrow, brighter core. For a width of 0.55
        // they measure 0.033 and 0.0088.
        brush.ribbon(brush.glow, points, points.length, 0.06f * width, 0x6FC8FF, 0.35f * alpha);
        brush.ribbon(brush.glow, points, points.length, 0.016f * width, 0xE8FBFF, 0.9f * alpha);
    }

    // ---- Body-locked frames -------------------------------------------------------------------

    /** A step is counted each time the walked distance passes a whole number while moving on the ground. */
    private static boolean stepped(AbstractClientPlayer player, State state) {
        // Needs m_20096_() to be true, a horizontal m_165925_() of at least 0.03 squared, and a
        // change in the floored walk value. For example, lastWalk 2.9 and a current 3.1 count as a
        // step.
        return player.m_20096_()
                && player.m_20184_().m_165925_() >= 9.0E-4
                && Mth.m_14143_(player.f_19787_) != Mth.m_14143_(state.lastWalk);
    }

    private static int variant(AbstractClientPlayer player) {
        // The m_21205_() stack is checked first, so when both hands hold the item, that stack
        // decides the variant.
        ItemStack stack = player.m_21205_().m_150930_(MyMod.Ochokochi.get())
                ? player.m_21205_()
                : player.m_21206_().m_150930_(MyMod.Ochokochi.get()) ? player.m_21206_()
                        : ItemStack.f_41583_;
        return stack.m_41619_() ? -1 : OchokochiAppearanceResolver.breathVariant(stack);
    }

    private static Frame frame(AbstractClientPlayer player, float partial) {
        // Heading is interpolated by partial from f_20884_ to f_20883_.
        Vec3 forward = OchokochiBrush.forward(Mth.m_14179_(partial,
                player.f_20884_, player.f_20883_));
        Vec3 right = OchokochiBrush.right(forward);
        Vec3 base = player.m_20318_(partial);
        // True when m_5737_() is RIGHT and the m_21205_() stack holds the item, or when neither of
        // these holds. For example, a LEFT result with the item in the other hand gives false ==
        // false, which puts the item on the right.
        boolean weaponOnRight = player.m_5737_() == HumanoidArm.RIGHT
                == player.m_21205_().m_150930_(MyMod.Ochokochi.get());
        Vec3 side = right.m_82490_(weaponOnRight ? 1 : -1);
        // The hand point lies 0.75 up, 0.42 toward the weapon side and 0.12 forward.
        Vec3 hand = base.m_82520_(0, 0.75, 0).m_82549_(side.m_82490_(0.42)).m_82549_(forward.m_82490_(0.12));
        return new Frame(base, forward, right, hand);
    }

    /**
     * Body-locked axes and points, rebuilt each tick and each frame, so the effects follow the
     * player's body.
     */
    private record Frame(Vec3 base, Vec3 forward, Vec3 right, Vec3 hand) {}

    private static final class State {
        float lastWalk;
        long nextIdle, nextExhale, nextMist, nextEmber, nextSmoke;
        /**
         * A start far in the past keeps age and arcAge large, so no lightning is drawn before the
         * first emission.
         */
        long nextMane, maneStart = Long.MIN_VALUE / 2, maneSeed;
        long nextGroundArc, groundArcStart = Long.MIN_VALUE / 2, groundArcSeed;

        State(long tick, float walk) {
            lastWalk = walk;
            nextIdle = tick + 20;
            nextExhale = tick + 10;
            nextMist = tick + 10;
            nextEmber = tick + 5;
            nextSmoke = tick + 15;
            nextMane = tick + 12;
            nextGroundArc = tick + 8;
        }
    }
}

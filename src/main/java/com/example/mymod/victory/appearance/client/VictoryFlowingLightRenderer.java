/*
 * Drives client-only mote and geometry effects for players holding the MyMod.VICTORY item, chosen
 * by the string VictoryAppearanceResolver.flowingLight returns for that stack. At the end of each
 * client tick, onClientTick finds qualifying players near the camera, keeps a per-entity State of
 * cooldown timestamps in STATES, and dispatches to one spawner per appearance, which emits motes
 * through VictoryMotes. onRenderLevel, at the AFTER_WEATHER stage, draws lasting shapes for four
 * appearances through one shared VictoryBrush, only for players that already hold a State, so it
 * relies on the tick handler. STATES is cleared on level change, missing level or player, and
 * logout.
 */
package com.example.mymod.victory.appearance.client;

import com.example.mymod.MyMod;
import com.example.mymod.client.ShaderCompat;
import com.example.mymod.victory.appearance.VictoryAppearanceResolver;
import com.example.mymod.victory.client.VictoryBrush;
import com.example.mymod.victory.client.VictoryMotes;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/** Client-side Flowing Light effects. Each state stores the player's prior
 *  walk distance so footstep sparkles are emitted once per step instead of every tick. */
@Mod.EventBusSubscriber(modid = "fantasyweapons", value = Dist.CLIENT)
public final class VictoryFlowingLightRenderer {

    /** 48 blocks. */
    private static final double MAX_DISTANCE_SQR = 48.0 * 48.0;

    static {
        // Hand the render hook to the shader compatibility layer as well.
        ShaderCompat.replayInLatePass(VictoryFlowingLightRenderer::onRenderLevel);
    }

    private static final Vec3 UP = VictoryBrush.UP;
    /**
     * One random source shared by every spawner and helper, so effects on different players draw
     * from the same sequence.
     */
    private static final RandomSource RANDOM = RandomSource.m_216327_();
    /**
     * Keyed by entity id; membership also decides which players onRenderLevel will draw, so an
     * entry exists only for players that passed the tick filters.
     */
    private static final Map<Integer, State> STATES = new HashMap<>();
    /**
     * The level whose ids STATES refers to; compared by identity each tick to detect a world or
     * server switch.
     */
    private static ClientLevel activeLevel;

    private VictoryFlowingLightRenderer() {
    }

    /**
     * Per-player schedule; each next field is a game time before which that effect's spawner stays
     * quiet.
     */
    private static final class State {
        float lastWalk;
        long nextIdle;
        long nextDust;
        long nextLeaf;
        long nextMist;
        long nextStep;

        /**
         * Staggers first emissions so they do not all fire on one tick, e.g. time 100 gives dust
         * at 104, leaf at 106, mist at 110 and idle at 120.
         */
        State(long time, float walk) {
            this.lastWalk = walk;
            this.nextStep = time;
            this.nextIdle = time + 20;
            this.nextDust = time + 4;
            this.nextLeaf = time + 6;
            this.nextMist = time + 10;
        }
    }

    /**
     * Body-relative basis for one player: feet position, horizontal forward and right unit
     * directions, an approximate main-hand point, and right flipped toward the main arm.
     */
    private record Frame(Vec3 feet, Vec3 forward, Vec3 right, Vec3 hand, Vec3 side) {
    }

    /**
     * Spawns ticked motes and keeps STATES in step with the players that currently qualify.
     */
    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        // Runs once per tick, after the game's own client update.
        if (event.phase != TickEvent.Phase.END) return;
        Minecraft minecraft = Minecraft.m_91087_();
        ClientLevel level = minecraft.f_91073_;
        // With no level or no local player, all state is dropped so nothing survives into the next
        // session.
        if (level == null || minecraft.f_91074_ == null) { STATES.clear(); activeLevel = null; return; }
        // Entity ids may repeat in a different server/world.
        // Their previous states can never share this level, so do not leak them.
        if (level != activeLevel) { STATES.clear(); activeLevel = level; }
        // While paused, states are kept as they are but nothing spawns and nothing is pruned.
        if (minecraft.m_91104_()) return;
        long time = level.m_46467_();
        Vec3 camera = minecraft.f_91063_.m_109153_().m_90583_();
        // Collects ids that qualify this tick; anything absent is removed after the loop, so a
        // player who leaves range and returns gets a fresh State.
        Set<Integer> seen = new HashSet<>();
        for (AbstractClientPlayer player : level.m_6907_()) {
            String appearance = style(player);
            // Players without a resolved appearance are skipped, as are those for which either of
            // the two boolean checks is true.
            if (appearance.isBlank() || player.m_5833_() || player.m_20145_()) continue;
            // Squared distance is compared with the squared limit, avoiding a square root.
            if (player.m_20182_().m_82557_(camera) > MAX_DISTANCE_SQR) continue;
            seen.add(player.m_19879_());
            State state = STATES.computeIfAbsent(
                    player.m_19879_(), ignored -> new State(time, player.f_19787_));

            // True only for the local player while the camera is in first-person view; spawners
            // then move or drop effects that would sit in front of the view.
            boolean firstPerson = player == minecraft.f_91074_
                    && minecraft.f_91066_.m_92176_().m_90612_();
            Frame frame = frame(player, 1.0F);
            // 0.0016 is 0.04 squared, so this treats horizontal speed above 0.04 per tick as
            // walking.
            boolean moving = player.m_20184_().m_165925_() > 0.0016;
            // Requires f_20913_ to equal 1, so an arc burst fires on a single tick of each swing
            // instead of every tick it lasts.
            boolean attacking = player.f_20911_
                    && player.f_20913_ == 1;
            // An appearance string not listed here spawns nothing but still keeps its State.
            switch (appearance) {
                case "afterglow" ->
                        afterglow(state, frame, time, moving, attacking, firstPerson);
                case "gold_dust" ->
                        goldDust(state, frame, time, attacking, firstPerson);
                case "quiet_breath" ->
                        quietBreath(state, frame, time);
                case "triumphal_song" ->
                        triumphalSong(frame, time, attacking, firstPerson);
                case "holy_fire" ->
                        holyFire(frame, time, attacking, firstPerson);
                case "laurel_rain" ->
                        laurelRain(state, frame, time, attacking, firstPerson);
                case "royal_procession" ->
                        royalProcession(player, state, frame, time, moving, attacking, firstPerson);
                case "myriad_victory" ->
                        myriadVictory(frame, time, attacking, firstPerson);
            }
            // Recorded after dispatch so royalProcession compares this tick's walk distance with
            // the previous tick's.
            state.lastWalk = player.f_19787_;
        }
        // Drops states for players no longer present, holding, visible or in range.
        STATES.keySet().retainAll(seen);
    }

    /**
     * Ids may be reused on the next connection, so states are discarded at logout.
     */
    @SubscribeEvent
    public static void onLogout(ClientPlayerNetworkEvent.LoggingOut event) {
        STATES.clear();
        activeLevel = null;
    }

    /**
     * A trail of light at the hand while walking in third person, an arc on attack, and a slow
     * idle glow every 40 to 69 ticks.
     */
    private static void afterglow(State state, Frame frame, long time,
                                  boolean moving, boolean attacking, boolean firstPerson) {
        if (!firstPerson && moving) {
            VictoryMotes.light(frame.hand().m_82549_(jitter(0.08)), Vec3.f_82478_,
                    0.11F, 0.02F, 16765066, 0.55F, 18)
                    .fadeTo(14715450).envelope(0.05F, 0.3F);
        }
        // First person pushes the arc out to 1.1 so it stays visible ahead of the camera; in third
        // person 0.9 keeps it near the body.
        if (attacking) arcBurst(frame, 7, 16769192, 14715450,
                firstPerson ? 1.1 : 0.9, 0);
        // The next idle is rescheduled before spawning, so at most one glow is emitted per due
        // time.
        if (!firstPerson && time >= state.nextIdle) {
            state.nextIdle = time + 40 + RANDOM.m_188503_(30);
            VictoryMotes.light(frame.hand(), new Vec3(0.0, 0.02, 0.0),
                    0.09F, 0.02F, 16765066, 0.6F, 30).fadeTo(14715450);
        }
    }

    private static void goldDust(State state, Frame frame, long time,
                                 boolean attacking, boolean firstPerson) {
        // Three to six ticks between puffs of falling dust.
        if (time >= state.nextDust) {
            state.nextDust = time + 3 + RANDOM.m_188503_(4);
            // In first person the dust appears 0.9 ahead of the feet and 1.4 up, so it falls
            // through the view; otherwise it starts just above the hand.
            Vec3 origin = firstPerson
                    ? frame.feet.m_82549_(frame.forward.m_82490_(0.9)).m_82549_(jitter(0.6)).m_82520_(0.0, 1.4, 0.0)
                    : frame.hand.m_82549_(jitter(0.35)).m_82520_(0.0, 0.25, 0.0);
            VictoryMotes.spawn(3, origin, new Vec3(0.0, -0.006, 0.0),
                    0.05F, 0.03F, 16769162, 0.85F, 40 + RANDOM.m_188503_(20), true)
                    .fadeTo(12618282).physics(0.97F, -0.0006F).sway(0.004F, 0.12F)
                    .flicker(0.6F).spin(0.05F);
        }
        if (attacking) arcBurst(frame, 10, 16769162, 12618282,
                firstPerson ? 1.1 : 0.9, 3);
    }

    /**
     * Faint mist puffs at a random point on a 0.6 ring around the feet, every 14 to 23 ticks; this
     * appearance has no attack effect.
     */
    private static void quietBreath(State state, Frame frame, long time) {
        if (time >= state.nextMist) {
            state.nextMist = time + 14 + RANDOM.m_188503_(10);
            double angle = RANDOM.m_188500_() * 6.2831855F;
            VictoryMotes.spawn(0,
                    frame.feet.m_82520_(Math.cos(angle) * 0.6, 0.05, Math.sin(angle) * 0.6),
                    new Vec3(0.0, 0.012, 0.0), 0.2F, 0.6F, 16050384, 0.07F,
                    50, false).physics(0.98F, 0.0F);
        }
    }

    /**
     * Third person only; one mote every eight ticks on a 0.78 ring around the body, plus an arc on
     * attack.
     */
    private static void triumphalSong(Frame frame, long time, boolean attacking,
                                      boolean firstPerson) {
        if (firstPerson) return;
        if (time % 8 == 0) {
            // Successive spawns step the angle by 0.9 over a cycle of four and the height by 0.12
            // over a cycle of three, e.g. time 24 gives step 3, adding 2.7 radians at height 1.1.
            double angle = songAngle(time) + ((time / 8) % 4) * 0.9;
            VictoryMotes.spawn(3,
                    frame.feet.m_82520_(0.0, 1.1 + ((time / 8) % 3) * 0.12, 0.0).m_82549_(ring(frame, angle, 0.78)),
                    new Vec3(0.0, 0.03, 0.0), 0.13F, 0.05F, 16773312, 0.9F,
                    24, true).fadeTo(16758858).physics(0.95F, 0.0005F)
                    .sway(0.006F, 0.3F);
        }
        if (attacking) {
            arcBurst(frame, 5, 16773312, 16758858, 0.9, 3);
        }
    }

    /**
     * Two flickering flame motes rise from the hand each tick in third person, with a 15 percent
     * chance per tick of an extra spark.
     */
    private static void holyFire(Frame frame, long time, boolean attacking, boolean firstPerson) {
        if (!firstPerson) {
            for (int i = 0; i < 2; i++) {
                VictoryMotes.light(frame.hand.m_82549_(jitter(0.07)).m_82520_(0.0, 0.12, 0.0),
                        new Vec3((RANDOM.m_188500_() - 0.5) * 0.01, 0.03 + RANDOM.m_188500_() * 0.02,
                                (RANDOM.m_188500_() - 0.5) * 0.01), 0.13F, 0.02F,
                        16765040, 0.7F, 10 + RANDOM.m_188503_(8))
                        .fadeTo(12593672).flicker(0.3F).physics(0.96F, 0.001F);
            }
            if (RANDOM.m_188501_() < 0.15F) VictoryMotes.spawn(1,
                    frame.hand.m_82520_(0.0, 0.2, 0.0), new Vec3((RANDOM.m_188500_() - 0.5) * 0.04,
                            0.06, (RANDOM.m_188500_() - 0.5) * 0.04), 0.025F, 0.01F,
                    16769184, 0.9F, 20, true).fadeTo(11544584)
                    .physics(0.97F, -0.001F);
        }
        if (attacking) {
            arcBurst(frame, 9, 16765040, 12593672,
                    firstPerson ? 1.1 : 0.9, 0);
        }
    }

    /**
     * Leaves fall from 2.3 to 2.8 above the feet every five to nine ticks; in first person they
     * land on a wider ring of radius 1.2 to 2.0 so they stay out of the view.
     */
    private static void laurelRain(State state, Frame frame, long time,
                                   boolean attacking, boolean firstPerson) {
        if (time >= state.nextLeaf) {
            state.nextLeaf = time + 5 + RANDOM.m_188503_(5);
            double angle = RANDOM.m_188500_() * 6.2831855F;
            double radius = firstPerson ? 1.2 + RANDOM.m_188500_() * 0.8 : 0.4 + RANDOM.m_188500_();
            VictoryMotes.spawn(2,
                    frame.feet.m_82520_(Math.cos(angle) * radius, 2.3 + RANDOM.m_188500_() * 0.5,
                            Math.sin(angle) * radius), new Vec3(0.0, -0.01, 0.0), 0.1F, 0.1F,
                    leafColor(), 0.95F, 60 + RANDOM.m_188503_(20), false)
                    .physics(0.94F, -0.0012F).sway(0.012F, 0.12F)
                    .spin(0.1F + RANDOM.m_188501_() * 0.1F).envelope(0.1F, 0.75F);
        }
        if (attacking) {
            // Six leaves fanned across the front from -60 to +60 degrees, 24 degrees apart, thrown
            // outward and slightly up.
            for (int i = 0; i < 6; i++) {
                double yaw = Math.toRadians(-60.0 + i * 24.0);
                Vec3 direction = frame.forward.m_82490_(Math.cos(yaw)).m_82549_(frame.right.m_82490_(Math.sin(yaw)));
                VictoryMotes.spawn(2, frame.feet.m_82520_(0.0, 1.2, 0.0)
                        .m_82549_(direction.m_82490_(1.0)), direction.m_82490_(0.1).m_82520_(0.0, 0.03, 0.0),
                        0.1F, 0.1F, leafColor(), 0.95F, 40, false).physics(0.92F, -0.002F)
                        .sway(0.01F, 0.15F).spin(0.2F);
            }
        }
    }

    /**
     * Step sparkles plus an attack arc; the walk cycle is read from f_19787_ scaled by 0.8.
     */
    private static void royalProcession(AbstractClientPlayer player, State state, Frame frame, long time,
                                        boolean moving, boolean attacking, boolean firstPerson) {
        // A sparkle is left each time the walk cycle crosses a step, alternating sides.
        if (moving && player.m_20096_() && Mth.m_14143_(player.f_19787_ * 0.8F)
                != Mth.m_14143_(state.lastWalk * 0.8F)) {
            // The integer step index picks the side, e.g. walk distance 2.4 gives floor 1 and 2.6
            // gives floor 2, so crossing into step 2 spawns a sparkle 0.15 to the right.
            double side = Mth.m_14143_(player.f_19787_ * 0.8F) % 2 == 0 ? 0.15 : -0.15;
            VictoryMotes.spawn(3,
                    frame.feet.m_82549_(frame.right.m_82490_(side)).m_82520_(0.0, 0.04, 0.0), Vec3.f_82478_,
                    0.16F, 0.08F, 16765562, 0.7F, 30, true)
                    .fadeTo(12085802).envelope(0.05F, 0.3F);
        }
        if (attacking) arcBurst(frame, 8, 16773312, 14721088,
                firstPerson ? 1.1 : 0.9, 3);
    }

    /**
     * In third person, a 35 percent chance per tick of a mote on a 0.9 ring at a random height
     * from 0.3 to 2.1, one in five in the alternate color.
     */
    private static void myriadVictory(Frame frame, long time, boolean attacking, boolean firstPerson) {
        if (!firstPerson && RANDOM.m_188501_() < 0.35F) {
            double angle = RANDOM.m_188500_() * 6.2831855F;
            VictoryMotes.spawn(3,
                    frame.feet.m_82520_(0.0, 0.3 + RANDOM.m_188500_() * 1.8, 0.0).m_82549_(ring(frame, angle, 0.9)),
                    new Vec3(0.0, 0.01, 0.0), 0.1F, 0.03F,
                    RANDOM.m_188501_() < 0.2F ? 16743050 : 16773320,
                    0.8F, 16, true);
        }
        if (attacking) arcBurst(frame, 12, 16775392, 16758858,
                firstPerson ? 1.1 : 0.9, 1);
    }

    /**
     * Fans count motes evenly across 130 degrees in front of the body, set length out from the
     * chest and drifting outward, each fading from color to target.
     */
    private static void arcBurst(Frame frame, int count, int color, int target,
                                 double length, int kind) {
        for (int i = 0; i < count; i++) {
            // Spacing is 130 divided by count minus one, e.g. 7 motes step about 21.7 degrees from
            // -65 to +65; max guards the single-mote case, which lands at -65.
            double yaw = Math.toRadians(-65.0 + i * 130.0 / Math.max(1, count - 1));
            Vec3 direction = frame.forward.m_82490_(Math.cos(yaw)).m_82549_(frame.right.m_82490_(Math.sin(yaw)));
            // The height term lifts the middle of the arc about 0.2 above its ends, giving a
            // slight curve.
            VictoryMotes.spawn(kind, frame.feet.m_82520_(0.0, 1.15 + Math.cos(yaw) * 0.2, 0.0)
                    .m_82549_(direction.m_82490_(length)), direction.m_82490_(0.06).m_82520_(0.0, 0.015, 0.0),
                    kind == 3 ? 0.16F : 0.1F, 0.03F, color, 0.85F,
                    12 + RANDOM.m_188503_(6), true).fadeTo(target).physics(0.9F, 0.0F)
                    .streak(1.2F);
        }
    }

    // --- ambient renderer --------------------------------------------------

    @SubscribeEvent
    public static void onRenderLevel(RenderLevelStageEvent event) {
        // Registered both as a normal listener and through ShaderCompat, so ShaderCompat.skipStage
        // decides which path draws and prevents drawing twice.
        if (ShaderCompat.skipStage()) return;
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_WEATHER) return;
        Minecraft minecraft = Minecraft.m_91087_();
        ClientLevel level = minecraft.f_91073_;
        // No states means no qualifying player, so the pass exits before any brush work.
        if (level == null || minecraft.f_91074_ == null || STATES.isEmpty()) return;
        Vec3 camera = minecraft.f_91063_.m_109153_().m_90583_();
        float partialTick = event.getPartialTick();
        // Adding partialTick makes animation continuous between ticks instead of stepping once per
        // tick.
        double time = level.m_46467_() + partialTick;
        // Begun lazily so a frame with nothing to draw never opens the brush; finish below runs
        // only when begin did.
        VictoryBrush brush = null;
        for (AbstractClientPlayer player : level.m_6907_()) {
            // Only players the tick handler accepted are drawn, which applies its item, visibility
            // and range filters here too.
            if (!STATES.containsKey(player.m_19879_())) continue;
            String appearance = style(player);
            boolean firstPerson = player == minecraft.f_91074_
                    && minecraft.f_91066_.m_92176_().m_90612_();
            // Only these four appearances have drawn shapes; the others rely on motes alone.
            if (!appearance.equals("quiet_breath")
                    && !appearance.equals("triumphal_song")
                    && !appearance.equals("royal_procession")
                    && !appearance.equals("myriad_victory")) continue;
            Frame frame = frame(player, partialTick);
            // Range is rechecked at the interpolated position, which may differ slightly from the
            // tick check.
            if (frame.feet.m_82557_(camera) > MAX_DISTANCE_SQR) continue;
            if (brush == null) brush = VictoryBrush.begin(event.getPoseStack(), camera);
            switch (appearance) {
                case "quiet_breath" -> drawBreath(brush, frame, time, player.m_19879_());
                case "triumphal_song" -> {
                    if (!firstPerson) drawStaff(brush, frame, time);
                }
                case "royal_procession" -> {
                    if (!firstPerson) drawProcession(brush, frame, time);
                }
                // Reached only for myriad_victory, given the filter above.
                default -> {
                    if (!firstPerson) drawStreams(brush, frame, time, player.m_19879_());
                }
            }
        }
        if (brush != null) brush.finish();
    }

    /** Two expanding ground rings that fade in and out, over a slowly pulsing disc. */
    private static void drawBreath(VictoryBrush brush, Frame frame, double time, int seed) {
        Vec3 center = frame.feet.m_82520_(0.0, 0.04, 0.0);
        double period = 64.0;
        for (int wave = 0; wave < 2; wave++) {
            // Each wave loops every 64 ticks and the two are half a period apart; the entity id
            // shifts the cycle per player, e.g. at time 0 with seed 0 wave two sits at phase 0.5,
            // radius 0.85 and full fade 0.5.
            double phase = ((time + seed * 13.0 + wave * period * 0.5) % period) / period;
            float fade = (float) Math.sin(phase * Math.PI) * 0.5F;
            brush.groundCircle(brush.glow, center, 0.35 + phase * 1.0, 0.05 + phase * 0.08,
                    16311992, fade);
        }
        // The disc pulses on the same 64 tick period, its alpha swinging between 0.08 and 0.14.
        float pulse = 0.5F + 0.5F * Mth.m_14031_((float) (time * 6.2831855F / period));
        brush.groundDisc(brush.glow, center, 0.9, 16311992, 0.08F + 0.06F * pulse, 0.0F);
    }

    /**
     * Five stacked ribbons form a staff of lines sweeping 3.8 radians around the body, with four
     * note marks gliding along it.
     */
    private static void drawStaff(VictoryBrush brush, Frame frame, double time) {
        double angle = songAngle(time);
        int points = 24;
        for (int strand = 0; strand < 5; strand++) {
            Vec3[] curve = new Vec3[points];
            float[] width = new float[points];
            float[] alpha = new float[points];
            int[] color = new int[points];
            for (int i = 0; i < points; i++) {
                // Progress runs from 0 to 1 across the 24 points, and the sine makes each ribbon
                // fade out at both ends.
                double progress = i / (points - 1.0);
                double local = angle + progress * 3.8;
                double height = 1.0 + strand * 0.065 + Math.sin(progress * Math.PI * 2.0 + time * 0.05) * 0.08;
                curve[i] = frame.feet.m_82520_(0.0, height, 0.0).m_82549_(ring(frame, local, 0.78));
                width[i] = 0.008F;
                alpha[i] = (float) Math.sin(progress * Math.PI) * 0.55F;
                color[i] = 16771248;
            }
            brush.ribbon(brush.glow, curve, points, width, alpha, color);
        }
        for (int i = 0; i < 4; i++) {
            // Each note crosses its stretch of the staff every eight ticks, the four a quarter
            // cycle apart.
            double phase = ((time / 8.0) + i * 0.25) % 1.0;
            double local = angle + (0.2 + phase * 0.6) * 3.8;
            // The sequence 0, 3, 1, 4 over i seats each note on one of the five ribbon heights.
            double height = 1.0 + ((i * 3) % 5) * 0.065;
            Vec3 center = frame.feet.m_82520_(0.0, height, 0.0).m_82549_(ring(frame, local, 0.78));
            float fade = (float) Math.sin(phase * Math.PI) * 0.9F;
            brush.sprite(brush.glow, center, 0.05, 16774352, fade);
            brush.line(brush.glow, center, center.m_82520_(0.0, 0.16, 0.0), 0.008,
                    16771248, fade * 0.8F);
        }
    }

    /**
     * A slowly turning crown above the head with eight teeth, and three torches with streamers
     * circling at 1.15 from the body.
     */
    private static void drawProcession(VictoryBrush brush, Frame frame, double time) {
        Vec3 crown = frame.feet.m_82520_(0.0, 2.3 + 0.03 * Math.sin(time * 0.08), 0.0);
        double rotation = time * 0.02;
        int teeth = 8;
        Vec3 previous = null;
        // Seventeen points give sixteen segments, and the last point returns to the first angle so
        // the ring closes.
        for (int i = 0; i <= teeth * 2; i++) {
            double angle = rotation + Math.PI * i / teeth;
            Vec3 next = crown.m_82520_(Math.cos(angle) * 0.3, 0.0, Math.sin(angle) * 0.3);
            if (previous != null) {
                brush.line(brush.glow, previous, next, 0.014, 16765562, 0.8F);
            }
            previous = next;
            // Teeth sit on even points before the closing one, eight in all; every fourth point,
            // four of them, is a taller jewel tooth.
            if ((i & 1) == 0 && i < teeth * 2) {
                boolean jewel = (i & 3) == 0;
                Vec3 tip = next.m_82520_(0.0, jewel ? 0.17 : 0.11, 0.0);
                brush.line(brush.glow, next, tip, 0.012, 0.004,
                        16765562, 0.8F, 16774352, 0.9F);
                brush.sprite(brush.glow, tip, 0.03, jewel ? 16734826 : 16774352, 0.9F);
            }
        }
        brush.sprite(brush.glow, crown.m_82520_(0.0, 0.08, 0.0), 0.5, 16758858, 0.12F);
        for (int arm = 0; arm < 3; arm++) {
            // The three arms are spaced a third of a turn apart and orbit together.
            double angle = time * 0.012 + arm * 6.2831855F / 3.0;
            Vec3 hand = frame.feet.m_82520_(Math.cos(angle) * 1.15, 0.9 + 0.05 * Math.sin(time * 0.1 + arm),
                    Math.sin(angle) * 1.15);
            Vec3 torch = hand.m_82520_(0.0, 0.9, 0.0);
            brush.line(brush.glow, hand, torch, 0.01, 15253632, 0.45F);
            brush.sprite(brush.glow, torch, 0.035, 16774352, 0.8F);
            Vec3 tangent = new Vec3(-Math.sin(angle), 0.0, Math.cos(angle));
            int points = 7;
            Vec3[] streamer = new Vec3[points];
            float[] width = new float[points];
            float[] alpha = new float[points];
            int[] color = new int[points];
            for (int i = 0; i < points; i++) {
                double progress = i / (points - 1.0);
                // The streamer hangs 0.12 below the torch and trails 0.34 behind along the orbit
                // tangent, its wave growing toward the tail.
                streamer[i] = torch.m_82492_(0.0, 0.12, 0.0).m_82546_(tangent.m_82490_(progress * 0.34))
                        .m_82520_(0.0, Math.sin(time * 0.3 + progress * 4.0 + arm) * 0.03 * progress, 0.0);
                width[i] = (float) (0.10 * (1.0 - progress * 0.4));
                alpha[i] = 0.55F * (1.0F - (float) progress * 0.4F);
                color[i] = VictoryBrush.blend(12593210, 16765562, (float) progress * 0.3F);
            }
            brush.ribbon(brush.glow, streamer, points, width, alpha, color);
        }
    }

    private static void drawStreams(VictoryBrush brush, Frame frame, double time, int seed) {
        int streams = 8;
        int points = 14;
        for (int s = 0; s < streams; s++) {
            float speed = VictoryBrush.hash(seed, s);
            float offset = VictoryBrush.hash(seed, s + 20);
            // Each stream has its own speed and start offset from VictoryBrush.hash keyed by the
            // player id and stream index, and the head loops through 0 to 1.
            double head = (time * (0.018 + speed * 0.014) + offset) % 1.0;
            double radius = 0.7 + offset * 0.5;
            Vec3[] curve = new Vec3[points];
            float[] width = new float[points];
            float[] alpha = new float[points];
            int[] color = new int[points];
            // Streams 3 and 7 take the accent color, even streams a second color and streams 1 and
            // 5 a third.
            int gold = s % 4 == 3 ? 16747162 : (s % 2 == 0 ? 16774360 : 16765562);
            for (int i = 0; i < points; i++) {
                // The tail follows the head 0.012 behind per point, so the 14 points span 0.156 of
                // a cycle.
                double age = head - i * 0.012;
                double angle = age * 6.2831855F * 2.2 + s * 6.2831855F / streams;
                curve[i] = frame.feet.m_82520_(Math.cos(angle) * radius * (1.0 - age * 0.35),
                        0.10 + age * 2.4, Math.sin(angle) * radius * (1.0 - age * 0.35));
                width[i] = (float) (0.020 * (1.0 - (double) i / points));
                // Age is clamped before the sine, so tail points behind the start of a cycle are
                // invisible, and brightness also falls off toward the tail.
                alpha[i] = 0.55F * (float) Math.sin(Mth.m_14008_(age, 0.0, 1.0) * Math.PI)
                        * (1.0F - (float) i / points);
                color[i] = gold;
            }
            brush.ribbon(brush.glow, curve, points, width, alpha, color);
            // A bright spark marks the head, made brighter than the ribbon there.
            brush.sprite(brush.glow, curve[0], 0.05, 16777215, alpha[0] * 1.4F);
        }
    }

    /**
     * Shared by the ticked notes and the drawn staff so both turn at the same slow rate.
     */
    private static double songAngle(double time) {
        return time * 0.01;
    }

    /**
     * Horizontal offset in the body frame: angle 0 points right and a quarter turn points forward.
     */
    private static Vec3 ring(Frame frame, double angle, double radius) {
        return frame.right.m_82490_(Math.cos(angle) * radius).m_82549_(frame.forward.m_82490_(Math.sin(angle) * radius));
    }

    /**
     * Picks one of four leaf colors with equal chance.
     */
    private static int leafColor() {
        return switch (RANDOM.m_188503_(4)) {
            case 0 -> 10270794;
            case 1 -> 13160560;
            case 2 -> 15259792;
            default -> 8298560;
        };
    }

    /**
     * Each axis gets an independent offset in the half-open range from minus to plus half the
     * given distance.
     */
    private static Vec3 jitter(double distance) {
        return new Vec3((RANDOM.m_188500_() - 0.5) * distance,
                (RANDOM.m_188500_() - 0.5) * distance, (RANDOM.m_188500_() - 0.5) * distance);
    }

    /**
     * The resolver is consulted only for the VICTORY item; any other held stack yields the empty
     * string, which onClientTick treats as no effect.
     */
    private static String style(AbstractClientPlayer player) {
        ItemStack stack = player.m_21205_();
        return stack.m_150930_(MyMod.VICTORY.get()) ? VictoryAppearanceResolver.flowingLight(stack) : "";
    }

    private static Frame frame(AbstractClientPlayer player, float partialTick) {
        // Uses f_20884_ and f_20883_ interpolated by partialTick, so the frame follows those
        // rather than the head.
        double yaw = Math.toRadians(Mth.m_14189_(partialTick, player.f_20884_, player.f_20883_));
        // Yaw 0 gives forward (0, 0, 1), along positive z.
        Vec3 forward = new Vec3(-Math.sin(yaw), 0.0, Math.cos(yaw));
        Vec3 right = VictoryBrush.right(forward);
        Vec3 feet = player.m_20318_(partialTick);
        // Points right when m_5737_ returns RIGHT, otherwise left, so hand effects follow the main
        // arm.
        Vec3 side = right.m_82490_(player.m_5737_() == HumanoidArm.RIGHT ? 1.0 : -1.0);
        // The hand point is 0.8 up, 0.42 out to the main side and 0.2 forward from the feet.
        Vec3 hand = feet.m_82520_(0.0, 0.8, 0.0).m_82549_(side.m_82490_(0.42)).m_82549_(forward.m_82490_(0.2));
        return new Frame(feet, forward, right, hand, side);
    }
}

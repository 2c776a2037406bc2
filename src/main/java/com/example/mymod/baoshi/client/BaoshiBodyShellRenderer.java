/*
 * Draws animated rosary, halo and lotus effects around each player that has a cue in
 * BaoshiBodyVisuals, at the after-weather level stage. render builds a Frame per player from the
 * interpolated position and body yaw. drawCue then picks the entry sequence, the manifested rig
 * and the exit sequence from the cue's phase and ages, and the shape helpers reduce everything to
 * quads through ribbon, quad and vertex. All geometry goes into the shared static BUFFERS under
 * two render types, INK and GLOW, which are flushed once after the player loop. Ages and time are
 * ticks plus the partial tick, and positions are world coordinates made camera-relative by the
 * pose shift in render.
 */
package com.example.mymod.baoshi.client;

import com.example.mymod.baoshi.BaoshiBodyState;
import com.example.mymod.client.Bloom;
import com.example.mymod.client.LevelStageMatrix;
import com.example.mymod.client.ShaderCompat;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.util.Map;
import java.util.UUID;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix4f;

/**
 * Draws the body shell of every player with a body visual cue: the rosary and halo while
 * manifested, and the entry and exit sequences around them.
 */
@Mod.EventBusSubscriber(modid = "fantasyweapons", value = Dist.CLIENT)
public final class BaoshiBodyShellRenderer {
    private static final int GOLD = 0xE9C98C;
    private static final int OLD_GOLD = 0xB38F58;
    private static final int PALE = 0xE4F3EC;
    private static final int JADE = 0x8FD3C4;
    private static final int BRONZE = 0x4A3B2A;
    private static final int EMBER = 0xE08457;
    /**
     * Bead count of the rosary. It also caps the cue's health in drawCue, so one health point
     * lights one bead, and it sets the number of ground slots and orbit points in the entry and
     * exit sequences.
     */
    private static final int BEADS = 108;

    // Tilt of the rosary ring, in radians.
    private static final float ROSARY_ROLL = 0.21F;

    // Tick at which the beads start contracting, and tick at which the bloom begins.
    private static final int RISE = 30;
    /**
     * Entry and exit ages at which the bloom starts. The bead and contraction stages draw while
     * age < BLOOM + 1, so they overlap the bloom for one tick, from 48 to 49.
     */
    private static final int BLOOM = 48;

    static {
        ShaderCompat.replayInLatePass(BaoshiBodyShellRenderer::render);
    }

    /**
     * Phases are compared by ordinal, so cue.phase holds an int ordinal of BaoshiBodyState.Phase.
     */
    private static final int ENTERING = BaoshiBodyState.Phase.ENTERING.ordinal();
    private static final int MANIFESTED = BaoshiBodyState.Phase.MANIFESTED.ordinal();

    /**
     * Both types take quads in the same vertex format. GLOW swaps one state shard and adds the
     * output target from Bloom.output(), while INK keeps the default target.
     */
    private static final RenderType INK = ShellInk.ink();
    private static final RenderType GLOW = ShellInk.glow();

    /**
     * One shared buffer source with a dedicated 16384-byte builder for each of INK and GLOW, plus
     * a 256-byte fallback for any other type. render reuses it each frame and flushes both types
     * after the player loop.
     */
    private static final MultiBufferSource.BufferSource BUFFERS =
        MultiBufferSource.m_109900_(Map.of(INK, new BufferBuilder(16384), GLOW, new BufferBuilder(16384)), new BufferBuilder(256));

    /**
     * Subclassing RenderType gives the static methods below access to its protected factory and
     * state shards. The constructor only forwards to super.
     */
    private static final class ShellInk extends RenderType {
        private ShellInk(String name, VertexFormat format, VertexFormat.Mode mode, int buffer,
                         boolean affectsCrumbling, boolean sortOnUpload, Runnable begin, Runnable end) {
            super(name, format, mode, buffer, affectsCrumbling, sortOnUpload, begin, end);
        }

        /**
         * Base layer for strings, beads and ticks: quads with position and color, built with
         * sorting on upload enabled.
         */
        static RenderType ink() {
            return m_173215_("baoshi_body_shell", DefaultVertexFormat.f_85815_, VertexFormat.Mode.QUADS, 16384, false, true,
                RenderType.CompositeState.m_110628_()
                    .m_173292_(f_173104_).m_110685_(f_110139_).m_110661_(f_110110_)
                    .m_110663_(f_110113_).m_110687_(f_110115_).m_110691_(false));
        }

        /**
         * Same as ink except for one swapped shard and an output target taken from Bloom.output(),
         * so glow quads land in that target.
         */
        static RenderType glow() {
            return m_173215_("baoshi_body_glow", DefaultVertexFormat.f_85815_, VertexFormat.Mode.QUADS, 16384, false, true,
                RenderType.CompositeState.m_110628_()
                    .m_173292_(f_173104_).m_110685_(f_110136_).m_110675_(Bloom.output()).m_110661_(f_110110_)
                    .m_110663_(f_110113_).m_110687_(f_110115_).m_110691_(false));
        }
    }

    /** Per-player drawing context: buffers, matrix, camera and the player's horizontal frame. */
    private record Frame(VertexConsumer ink, VertexConsumer glow, Matrix4f m, Vec3 camera, Vec3 base, Vec3 right,
                         Vec3 forward, Vec3 camLeft, Vec3 camUp, float height) {
        /**
         * Maps player-frame coordinates to world space. right and forward are horizontal unit axes
         * from render, and up is an absolute height above the feet, e.g. at(0, height * 0.8,
         * -0.36) is the halo center behind the head.
         */
        Vec3 at(double right, double up, double forward) {
            return base.m_82549_(this.right.m_82490_(right)).m_82520_(0.0, up, 0.0).m_82549_(this.forward.m_82490_(forward));
        }
    }

    private BaoshiBodyShellRenderer() {}

    /**
     * Receives every level stage event but draws only at AFTER_WEATHER. It shifts the pose by the
     * negated camera position, draws each cued player found in the level, then restores the pose
     * and flushes both render types.
     */
    @SubscribeEvent
    public static void render(RenderLevelStageEvent event) {
        // ShaderCompat can veto drawing before the stage is even checked.
        if (ShaderCompat.skipStage()) return;
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_WEATHER) return;
        Minecraft minecraft = Minecraft.m_91087_();
        // Without a level the cued players cannot be looked up, and without a local player the
        // first-person test below has nothing to compare against.
        if (minecraft.f_91073_ == null || minecraft.f_91074_ == null) return;

        Camera camera = minecraft.f_91063_.m_109153_();
        Vec3 cameraPos = camera.m_90583_();
        // Camera left and up axes; diamonds and billboards span them so they face the camera.
        Vec3 camLeft = new Vec3(camera.m_252775_());
        Vec3 camUp = new Vec3(camera.m_253028_());
        float partial = event.getPartialTick();

        PoseStack poseStack = event.getPoseStack();
        var bufferSource = BUFFERS;
        boolean drew = false;
        poseStack.m_85836_();
        // Translating by minus the camera position turns the world-space coordinates passed to
        // vertex() into camera-relative ones.
        poseStack.m_85837_(-cameraPos.f_82479_, -cameraPos.f_82480_, -cameraPos.f_82481_);
        try {
            // The matrix is read after the translation so that it includes it; vertex() applies it
            // to every position.
            Matrix4f matrix = LevelStageMatrix.forStage(poseStack);
            // A cue whose player is not present in the client level is skipped for this frame.
            for (Map.Entry<UUID, BaoshiBodyVisuals.Cue> entry : BaoshiBodyVisuals.cues()) {
                Player player = minecraft.f_91073_.m_46003_(entry.getKey());
                if (player == null) continue;
                BaoshiBodyVisuals.Cue cue = entry.getValue();

                // Body yaw is interpolated between the last and current tick and converted from
                // degrees to radians.
                float yaw = Mth.m_14189_(partial, player.f_20884_, player.f_20883_) * 0.017453292F;
                // Horizontal frame from the body yaw: at yaw 0, forward is (0, 0, 1) and right is
                // (-1, 0, 0). Height is added separately in Frame.at.
                Vec3 forward = new Vec3(-Mth.m_14031_(yaw), 0.0, Mth.m_14089_(yaw));
                Vec3 right = new Vec3(-Mth.m_14089_(yaw), 0.0, -Mth.m_14031_(yaw));
                // Feet position is interpolated from the previous tick's position to the current
                // one with the partial tick, so the effects follow the player smoothly.
                Vec3 base = new Vec3(
                    Mth.m_14139_(partial, player.f_19790_, player.m_20185_()),
                    Mth.m_14139_(partial, player.f_19791_, player.m_20186_()),
                    Mth.m_14139_(partial, player.f_19792_, player.m_20189_()));
                Frame frame = new Frame(
                    bufferSource.m_6299_(INK), bufferSource.m_6299_(GLOW), matrix,
                    cameraPos, base, right, forward, camLeft, camUp, player.m_20206_());
                // Only the local player's own body can count as first person; other players are
                // always drawn as seen from outside.
                boolean localFirstPerson = player == minecraft.f_91074_
                    && minecraft.f_91066_.m_92176_().m_90612_();
                // time is the player's tick count plus the partial tick, so spin and pulse phases
                // advance continuously between ticks.
                drawCue(frame, cue, partial, localFirstPerson, player.m_20145_(), player.f_19797_ + partial);
                drew = true;
            }
        } finally {
            // Matching pop for the push before the try. It runs even if drawing throws, so later
            // renderers see the pose unchanged.
            poseStack.m_85849_();
            // Nothing is flushed when no cued player was found in the level.
            if (drew) {
                bufferSource.m_109912_(INK);
                bufferSource.m_109912_(GLOW);
            }
        }
    }

    /**
     * Decides what to draw from one cue. The entry sequence runs while entryAge is set, the rosary
     * and halo while the cue is manifested or late in entry, and the exit sequence while exitAge
     * is set; these can overlap in one frame.
     */
    private static void drawCue(Frame frame, BaoshiBodyVisuals.Cue cue, float partial, boolean firstPerson,
                                boolean invisible, float time) {
        // Health is clamped to the bead count. At 27 or below, a quarter of BEADS, the rig
        // switches to ember colors and a gapped halo.
        float hp = Mth.m_14036_(cue.health, 0.0F, 108.0F);
        boolean ritualChain = hp <= 27.0F;
        // Body-bound effects are hidden in first person and while invisible.
        boolean bodyVisiblePose = !firstPerson && !invisible;
        // Torso center that the contractions and blooms gather around.
        Vec3 chest = frame.base.m_82520_(0.0, frame.height * 0.56, 0.0);
        // Beads launch from the recorded anchor if there is one, else from the player's feet.
        Vec3 origin = cue.anchor != null ? cue.anchor : frame.base;

        // A negative age means that sequence is not running.
        double entryAge = cue.entryAge < 0 ? -1.0 : cue.entryAge + partial;
        // Ages are whole ticks from the cue plus the partial tick, e.g. entryAge 10 at partial 0.4
        // gives 10.4. The -1 keeps the later >= 0 tests false.
        double exitAge = cue.exitAge < 0 ? -1.0 : cue.exitAge + partial;
        if (entryAge >= 0.0) {
            entrySequence(frame, origin, chest, entryAge, bodyVisiblePose, firstPerson, time);
        }
        // The manifested rig is drawn by phase; right after entry its opening eases in with the entry age.
        if (cue.phase == MANIFESTED || (cue.phase == ENTERING && entryAge >= BLOOM)) {
            // With no running entry (entryAge < 0) the rig is shown fully settled. a = 99 grows
            // all halo spokes, bloomFade = 1 puts the beads on their slots, and haloOpen = 0 adds
            // no radius or intensity.
            if (bodyVisiblePose) {
                // a counts ticks since the bloom. For entryAge 55: a = 7, bloomFade = 0.5,
                // haloOpen = 1 - 7/32 ≈ 0.78 and particleAlpha = easeOutBack(5/9) ≈ 1.10, so the
                // halo briefly draws about 10% larger than its resting size.
                double a = entryAge < 0 ? 99.0 : entryAge - BLOOM;
                double bloomFade = entryAge < 0 ? 1.0 : clamp(a / 14.0);
                double haloOpen = entryAge < 0 ? 0.0 : 1.0 - clamp(a / 32.0);
                double particleAlpha = entryAge < 0 ? 1.0 : easeOutBack(clamp((a - 2.0) / 9.0));
                rosary(frame, time, hp, ritualChain, 1.0, haloOpen, bloomFade);
                halo(frame, time, ritualChain, particleAlpha, a);
            }
        }
        // The exit sequence depends only on exitAge, not on the phase.
        if (exitAge >= 0.0) {
            exitSequence(frame, origin, chest, exitAge, bodyVisiblePose, firstPerson, time);
        }
    }

    /**
     * Position of a bead on the rosary ring. The ring spins by angle and is rolled by ROSARY_ROLL
     * about the forward axis, which raises one side by x * sin(roll) and narrows it by cos(roll).
     * It sits at 56% of the player's height, the same chest height used elsewhere.
     */
    private static Vec3 beadSlot(Frame frame, int index, double angle, double radius, double ring) {
        // Beads are spaced evenly, 2π/108 ≈ 0.058 radians apart.
        double a = angle + index * Math.PI * 2.0 / BEADS;
        double x = Math.cos(a) * radius, z = Math.sin(a) * radius;
        // The ring is tilted by ROSARY_ROLL and wobbles three times per turn.
        double huv = frame.height * 0.56 + x * Math.sin(ROSARY_ROLL) + ring * Math.sin(a * 3.0);
        return frame.at(x * Math.cos(ROSARY_ROLL), huv, z);
    }

    private static void rosary(Frame frame, float time, float hp, boolean ritualChain,
                               double alpha, double haloOpen, double bloomFade) {
        // Spins about 0.022 radians per tick, so one turn takes roughly 286 ticks.
        double angle = time * 0.022;
        // haloOpen widens the ring by up to 0.05 during the opening.
        double radius = 0.74 + haloOpen * 0.05;
        // Beads below index filled are lit and the rest are drawn as small bronze diamonds, e.g.
        // hp 27 lights beads 0 to 26.
        int filled = Mth.m_14167_(hp);
        Vec3 center = frame.base.m_82520_(0.0, frame.height * 0.56, 0.0);
        // While the opening bloom runs, each bead flies out from the center to its slot, staggered per bead.
        Vec3 lastOuter = beadSlot(frame, BEADS - 1, angle, radius, 0.012);
        // The string loop is closed by starting from the last slot. Its alpha scales with
        // bloomFade squared (0.25 at bloomFade 0.5), so it appears late in the opening.
        for (int i = 0; i < BEADS; i++) {
            Vec3 outer = beadSlot(frame, i, angle, radius, 0.012);
            ribbon(frame.ink, frame.m, lastOuter, outer, frame.camera, 0.0035, OLD_GOLD, 0.30 * alpha * bloomFade * bloomFade);
            lastOuter = outer;
        }
        for (int i = 0; i < BEADS; i++) {
            Vec3 orbital = beadSlot(frame, i, angle, radius, 0.012);
            // During the opening each bead moves from the chest center to its slot with an
            // overshooting ease. Its start is delayed by ((i * 29) % 17) / 17 * 0.30 of bloomFade,
            // so bead 1 waits until bloomFade ≈ 0.21. Every bead sits exactly on its slot once
            // bloomFade is 1.
            Vec3 pos = bloomFade >= 1.0 ? orbital : center.m_82549_(orbital.m_82546_(center).m_82490_(
                easeOutBack(clamp((bloomFade - i * 29 % 17 / 17.0 * 0.30) / 0.70))));
            // Indices 0, 27, 54 and 81 are inscription beads: larger, pale and with a wider glow.
            boolean inscription = i % 27 == 0;
            // Unlit beads get no glow pass and ignore the ritual colors.
            if (i >= filled) {
                diamond(frame.ink, frame, pos, 0.016, BRONZE, 0.62 * alpha);
                continue;
            }
            int color = inscription ? PALE : ritualChain ? EMBER : GOLD;
            double size = inscription ? 0.036 : 0.022;
            // A brightness wave travels around the ring, peaking where the bead's angle matches
            // time * 0.09. Cubing pulse below narrows the bright band.
            double pulse = 0.5 + 0.5 * Math.cos(i / (double) BEADS * Math.PI * 2.0 - time * 0.09);
            // haloOpen adds up to 1 during the opening, so glow alpha can reach 0.20 * 2 before
            // vertex() clamps it.
            double intensity = 0.72 + 0.28 * pulse * pulse * pulse + haloOpen;
            diamond(frame.ink, frame, pos, size, color, Math.min(1.0, 0.92 * alpha));
            diamond(frame.glow, frame, pos, size * (inscription ? 3.4 : 2.8),
                inscription ? PALE : ritualChain ? EMBER : GOLD, 0.20 * alpha * intensity);
        }
    }

    /**
     * Draws the halo as a disc in the plane spanned by the player's right axis and world up,
     * behind the head. alpha also scales every radius, and age drives the staggered growth of the
     * spokes.
     */
    private static void halo(Frame frame, float time, boolean ritualChain, double alpha, double age) {
        // Skips the near-zero scale at the very start of the opening, when particleAlpha is still
        // close to 0.
        if (alpha <= 0.001) return;
        // The halo is a vertical disc behind the player at 80% of their height.
        double huv = frame.height * 0.80;
        double fwd = -0.36;
        // The opening ease scales the whole halo.
        double s = alpha;
        // The ritual state swaps the main rings to ember and the trim to old gold.
        int ring = ritualChain ? EMBER : GOLD, trim = ritualChain ? OLD_GOLD : PALE;
        // Used as the skip chance of the two outer rings, so in the ritual state roughly 22% of
        // their segments are left out. The hash is deterministic, so the gaps stay in place from
        // frame to frame.
        double nudge = ritualChain ? 0.22 : 0.0;
        glowDisk(frame, huv, fwd, 0.70 * s, ritualChain ? EMBER : PALE, 0.11);
        // The outer ring turns 0.004 radians per tick. Its glow copy below shares salt 1, so the
        // gaps of both line up.
        planarRing(frame, huv, fwd, 0.58 * s, 0.011, ring, 0.88, 64, time * 0.004, nudge, 1);
        planarRing(frame, huv, fwd, 0.58 * s, 0.032, ring, 0.16, 64, time * 0.004, nudge, 1, true);
        // The trim ring turns the other way and faster, with its own gap pattern from salt 2.
        planarRing(frame, huv, fwd, 0.43 * s, 0.007, trim, 0.70, 48, -time * 0.006, nudge, 2);
        // The innermost ring is fixed and has skip chance 0, so it has no gaps.
        planarRing(frame, huv, fwd, 0.11 * s, 0.008, ring, 0.85, 20, 0.0, 0, 3);
        planarDiamond(frame, huv, fwd, 0.0, 0.0, 0.05 * s, trim, 0.95);
        // Eight spokes grow outward one after another, each tipped with a diamond.
        double spin = time * 0.024;
        for (int k = 0; k < 8; k++) {
            // Spoke k starts growing at age 2 + 0.7k and takes 3 ticks. At age 5, spoke 0 is full,
            // spoke 1 is at 0.77 and spokes 5 to 7 are not drawn yet.
            double p = clamp((age - 2.0 - k * 0.7) / 3.0);
            if (p <= 0.0) continue;
            double a = spin + k * Math.PI / 4.0;
            // When full, each spoke runs from radius 0.13 out to 0.42, short of its tip diamond at
            // 0.505.
            double core = 0.13 * s, reach = (0.13 + 0.29 * p) * s;
            Vec3 inner = frame.at(Math.cos(a) * core, huv + Math.sin(a) * core, fwd);
            Vec3 outer = frame.at(Math.cos(a) * reach, huv + Math.sin(a) * reach, fwd);
            ribbon(frame.ink, frame.m, inner, outer, frame.camera, 0.0075, ring, 0.85 * p);
            ribbon(frame.glow, frame.m, inner, outer, frame.camera, 0.024, ring, 0.13 * p);
            double tip = 0.505 * s;
            planarDiamond(frame, huv, fwd, Math.cos(a) * tip, Math.sin(a) * tip, 0.032 * s * p, k % 2 == 0 ? trim : ring, 0.90 * p);
        }
        // Twenty-seven ticks on the rim, every ninth one longer.
        for (int i = 0; i < 27; i++) {
            double a = -time * 0.011 + i * Math.PI * 2.0 / 27.0;
            double inner = 0.62 * s, outer = (i % 9 == 0 ? 0.700 : 0.655) * s;
            ribbon(frame.ink, frame.m, frame.at(Math.cos(a) * inner, huv + Math.sin(a) * inner, fwd),
                frame.at(Math.cos(a) * outer, huv + Math.sin(a) * outer, fwd), frame.camera, 0.005, trim, 0.55);
        }
    }

    // ===== Shared lotus geometry =====
    // One petal: extension 0 is a closed bud, 1 is fully open; length scales the whole petal.
    private static void lotusPetal(Frame frame, double angle, double extension, double length,
                                   int color, double alpha) {
        // Petals fainter than this are skipped before any geometry is built.
        if (alpha <= 0.002) return;
        // radial points outward at angle, measured from the right axis toward forward. side is its
        // horizontal perpendicular and carries the petal's width.
        Vec3 radial = frame.right.m_82490_(Math.cos(angle)).m_82549_(frame.forward.m_82490_(Math.sin(angle)));
        Vec3 side = frame.right.m_82490_(-Math.sin(angle)).m_82549_(frame.forward.m_82490_(Math.cos(angle)));
        // The petal's root sits 0.22 * length out from the feet and 0.15 up.
        Vec3 base = frame.base.m_82549_(radial.m_82490_(0.22 * length)).m_82520_(0.0, 0.15, 0.0);
        // Kept non-negative, so the slightly negative extension used by the contraction still
        // gives a short petal: -0.08 gives 0.026 * length.
        double along = Math.max(0.0, 0.15 + 1.55 * extension) * length;
        // A closed petal's tip rises 0.10 above the head and an open one drops to 0.65. For height
        // 1.8, extension 0 gives 1.9, extension 0.5 gives 1.275 and extension 1 gives 0.65.
        double tipY = frame.height + 0.10 - (frame.height - 0.55) * extension;
        Vec3 tip = frame.base.m_82549_(radial.m_82490_(along)).m_82520_(0.0, tipY, 0.0);
        // bow pushes the middle of the spine outward and up, weighted by sin(π u), so both ends
        // stay on the straight root-to-tip line.
        Vec3 bow = radial.m_82490_((0.35 + 0.40 * extension) * length).m_82520_(0.0, 0.20, 0.0);
        Vec3 leftLast = null, rightLast = null;
        // Thirteen spine samples give twelve segments. Only the two outline edges are drawn, in
        // ink and again as a wider, faint glow.
        for (int i = 0; i <= 12; i++) {
            double u = i / 12.0;
            Vec3 spine = base.m_82549_(tip.m_82546_(base).m_82490_(u)).m_82549_(bow.m_82490_(Math.sin(Math.PI * u)));
            // Width is zero at the root and the tip. The exponent 0.8 moves the widest point below
            // the middle, to u ≈ 0.42.
            double width = 0.23 * length * Math.sin(Math.PI * Math.pow(u, 0.8));
            Vec3 left = spine.m_82549_(side.m_82490_(width)), right = spine.m_82546_(side.m_82490_(width));
            if (leftLast != null) {
                ribbon(frame.ink, frame.m, leftLast, left, frame.camera, 0.008, color, alpha);
                ribbon(frame.ink, frame.m, rightLast, right, frame.camera, 0.008, color, alpha);
                ribbon(frame.glow, frame.m, leftLast, left, frame.camera, 0.030, color, alpha * 0.20);
                ribbon(frame.glow, frame.m, rightLast, right, frame.camera, 0.030, color, alpha * 0.20);
            }
            leftLast = left;
            rightLast = right;
        }
    }

    // ===== Entry =====
    private static void entrySequence(Frame frame, Vec3 origin, Vec3 chest, double age,
                                      boolean bodyVisible, boolean firstPerson, float time) {
        // Entry timeline in ticks: the ground rings fade in over 6 and out from 24 to 42, beads
        // rise until 49, the contraction runs from 24 to 49 and the bloom starts at 48.
        int gold = GOLD, accent = PALE;
        // footprint is a fade-in multiplied by a fade-out; at age 30 it is 1 × (1 - smooth(1/3)) ≈
        // 0.74.
        double footprint = smooth(age / 6.0) * (1.0 - smooth((age - 24.0) / 18.0));
        if (footprint > 0.0) {
            Vec3 ground = origin.m_82520_(0.0, 0.03, 0.0);
            groundRing(frame, ground, 1.90, 0.020, gold, 0.70 * footprint, age * 0.012);
            groundRing(frame, ground, 1.50, 0.008, accent, 0.45 * footprint, -age * 0.02);
        }
        ascentThread(frame, origin, age, accent);
        if (age < BLOOM + 1) risingBeads(frame, origin, chest, age, time, firstPerson, footprint);
        // Contraction progress c = (age - 30) / 18 runs from -1/3 at age 24 to about 1.06 at 49.
        // The negative part lets the petals fade in before the pull starts.
        if (age > 24.0 && age < BLOOM + 1) {
            double c = (age - 30.0) / 18.0;
            contraction(frame, chest, c, bodyVisible, firstPerson, gold, accent);
        }
        if (age >= BLOOM) entryBloom(frame, chest, age - BLOOM, bodyVisible, firstPerson);
    }

    /** A vertical thread of light from the origin up to the player's feet, shown while the player is above it. */
    private static void ascentThread(Frame frame, Vec3 origin, double age, int color) {
        // Fades in over 8 ticks and out between ages 34 and 44.
        double thread = smooth(age / 8.0) * (1.0 - smooth((age - RISE - 4.0) / 10.0));
        // Drawn only while the player's feet are at least 0.05 above the origin.
        if (thread <= 0.0 || frame.base.f_82480_ - origin.f_82480_ < 0.05) return;
        Vec3 foot = origin.m_82520_(0.0, 0.05, 0.0), crown = frame.base.m_82520_(0.0, 0.10, 0.0);
        ribbon(frame.glow, frame.m, foot, crown, frame.camera, 0.060, color, 0.28 * thread);
        ribbon(frame.glow, frame.m, foot, crown, frame.camera, 0.015, 0xFFFFFF, 0.50 * thread);
    }

    /**
     * Each bead waits on its ground slot, launches after i/6 ticks and flies for 13 ticks into an
     * orbit point around the chest; bead 54 launches at age 9 and arrives at 22.
     */
    private static void risingBeads(Frame frame, Vec3 origin, Vec3 chest, double age, float time,
                                    boolean firstPerson, double footprint) {
        // Beads fly from their ground slots into a sphere around the chest that shrinks and spins up after RISE.
        double exitPull = clamp((age - RISE) / 18.0);
        // exitPull goes from 0 to 1 between ages 30 and 48. Cubing it makes the orbit radius fall
        // slowly at first, from 1.40 down to 0.08.
        double fieldEase = easeIn(exitPull);
        // fieldYaw gains up to 3.2 extra radians as exitPull rises, so the orbit spins up while it
        // shrinks.
        double fieldR = 1.40 - 1.32 * fieldEase, fieldYaw = time * 0.03 + 3.2 * exitPull * exitPull;
        // All beads fade out between ages 45 and 48, ahead of the bloom.
        double planned = 1.0 - smooth((age - (BLOOM - 3)) / 3.0);
        for (int i = 0; i < BEADS; i++) {
            boolean inscription = i % 27 == 0;
            int color = inscription ? PALE : GOLD;
            double size = inscription ? 0.034 : 0.020;
            Vec3 ground = groundSlot(origin, i, age);
            double t = clamp((age - 18.0 * i / BEADS) / 13.0);
            // Before launch a bead is drawn only while the footprint ring is visible.
            if (t <= 0.0) {
                if (footprint > 0.01) diamond(frame.ink, frame, ground, size, color, 0.80 * footprint);
                continue;
            }
            Vec3 field = orbitPoint(chest, i, fieldYaw, fieldR);
            Vec3 pos = flight(ground, field, chest, easeInOut(t));
            // In first person, beads within 0.6 blocks of the camera (squared distance 0.36) are
            // skipped.
            if (firstPerson && pos.m_82557_(frame.camera) < 0.36) continue;
            // A bead reaches full strength after the first third of its flight.
            double strength = Math.min(1.0, t * 3.0) * planned;
            // In flight the trail reaches back 0.14 of flight progress. Once in orbit, the bead
            // trails along the shrinking orbit instead, and only after the pull has started.
            if (t < 1.0) {
                Vec3 prior = flight(ground, field, chest, easeInOut(Math.max(0.0, t - 0.14)));
                ribbon(frame.glow, frame.m, prior, pos, frame.camera, 0.012, color, 0.40 * strength);
            } else if (exitPull > 0.0) {
                // Trail along the tightening orbit.
                Vec3 prior = orbitPoint(chest, i, fieldYaw - 0.35 * exitPull, Math.min(1.40, fieldR + 0.25 * exitPull));
                ribbon(frame.glow, frame.m, prior, pos, frame.camera, 0.010, color, 0.35 * strength * exitPull);
            }
            diamond(frame.ink, frame, pos, size, color, 0.92 * strength);
            diamond(frame.glow, frame, pos, size * 2.6, color, 0.18 * strength * (1.0 + 2.0 * exitPull));
        }
    }

    /**
     * Ground slots lie on a circle of radius 1.9 around the origin and turn 0.012 radians per
     * tick, the same rate as the gold ground ring in entrySequence.
     */
    private static Vec3 groundSlot(Vec3 origin, int index, double age) {
        double a = index * Math.PI * 2.0 / BEADS + age * 0.012;
        return origin.m_82520_(Math.cos(a) * 1.9, 0.06, Math.sin(a) * 1.9);
    }

    /**
     * Spreads the beads over a sphere around the chest. The acos term steps the polar angle from
     * near the top to near the bottom as index rises, the azimuth advances 2.39996 radians per
     * index plus yaw, and the vertical extent is squeezed to 85%.
     */
    private static Vec3 orbitPoint(Vec3 chest, int index, double yaw, double radius) {
        double fibonacci = Math.acos(1.0 - 2.0 * (index + 0.5) / BEADS);
        double h = index * 2.39996 + yaw;
        return chest.m_82520_(radius * Math.sin(fibonacci) * Math.cos(h),
            radius * Math.cos(fibonacci) * 0.85, radius * Math.sin(fibonacci) * Math.sin(h));
    }

    /** Moves from ground to field, swung around the chest by an angle that unwinds to zero, with an upward arc. */
    private static Vec3 flight(Vec3 ground, Vec3 field, Vec3 chest, double p) {
        // Straight-line blend from ground to field by p.
        Vec3 carried = ground.m_82549_(field.m_82546_(ground).m_82490_(p));
        // The blended point is swung about the vertical axis through the chest by (1 - p) * 1.1
        // radians, so beads spiral in. At p = 1 the result is exactly field.
        double rotate = (1.0 - p) * 1.1;
        double dx = carried.f_82479_ - chest.f_82479_, dz = carried.f_82481_ - chest.f_82481_;
        double cos = Math.cos(rotate), sin = Math.sin(rotate);
        // The arc adds sin(π p) * 0.35 in height, peaking at 0.35 halfway through.
        return new Vec3(chest.f_82479_ + dx * cos - dz * sin, carried.f_82480_ + Math.sin(Math.PI * p) * 0.35,
            chest.f_82481_ + dx * sin + dz * cos);
    }

    // ===== Contraction at `chest` (shared by entry and exit) =====
    private static void contraction(Frame frame, Vec3 center, double progress, boolean bodyVisible,
                                    boolean firstPerson, int gold, int accent) {
        // glue fades the petals in as progress goes from -0.3 to 0.3, and dissolve removes
        // everything between 0.94 and 1.0.
        double glue = smooth((progress + 0.30) / 0.60);
        double contract = easeInOut(clamp(progress));
        // Two beats, at progress 1/3 and 2/3, swell the petals and the core.
        double beat = heartbeat(progress);
        double dissolve = 1.0 - smooth((progress - 0.94) / 0.06);

        if (bodyVisible) {
            // Petal length shrinks from 1.14 to 1.00 and grows by up to 0.07 on each beat.
            double length = 1.14 - 0.14 * contract + beat * 0.07;
            for (int i = 0; i < 8; i++) {
                // Eight petals offset by π/8 alternate between the two colors and close slightly
                // past a bud as contract reaches 1.
                lotusPetal(frame, i * Math.PI / 4.0 + Math.PI / 8.0, -0.08 * contract, length, i % 2 == 0 ? gold : accent,
                    Math.min(1.0, 0.75 * glue * dissolve * (1.0 + 0.5 * beat)));
            }
        }
        // Three rings shrink toward the center.
        for (int i = 0; i < 3; i++) {
            // Ring i starts at progress i * 0.18 / 1.4, so the three rings follow one another.
            // Rings that have not started or have finished are skipped.
            double p = clamp(progress * 1.40 - i * 0.18);
            if (p <= 0.0 || p >= 1.0) continue;
            // Radius goes from 2.38 to 0.08, e.g. at p = 0.7 it is 2.3 * (1 - 0.343) + 0.08 ≈
            // 1.59. The outer two rings start 0.35 below and above the center and close in as p
            // rises.
            double radius = 2.30 * (1.0 - easeIn(p)) + 0.08;
            horizontalRing(frame, center.m_82520_(0.0, (i - 1) * 0.35 * (1.0 - p), 0.0), radius,
                0.012, i == 1 ? accent : gold, 0.20 + 0.50 * p, false);
        }

        // Bright core at the center, skipped in first person.
        if (!firstPerson) {
            // pull can exceed 1 on a beat, so the core briefly grows past its final size.
            double pull = easeIn(clamp(progress)) + 0.25 * beat;
            billboard(frame.glow, frame, center, 0.07 + 0.45 * pull, accent, (0.20 + 0.50 * pull) * dissolve);
            billboard(frame.glow, frame, center, 0.03 + 0.12 * pull, 0xFFFFFF, (0.40 + 0.50 * pull) * dissolve);
        }
    }

    /**
     * Sum of two narrow Gaussian pulses. Each is about 1 at its center and below 0.01 at 0.1 away
     * from it.
     */
    private static double heartbeat(double progress) {
        return Math.exp(-sq((progress - 1.0 / 3.0) / 0.045)) + Math.exp(-sq((progress - 2.0 / 3.0) / 0.045));
    }

    /**
     * age counts from BLOOM. Draws a six-tick flash, the opening lotus and the seal wave at chest
     * height.
     */
    private static void entryBloom(Frame frame, Vec3 center, double age, boolean bodyVisible,
                                   boolean firstPerson) {
        // The outer flash grows from radius 0.26 to 1.56 while it fades.
        double flare = 1.0 - clamp(age / 6.0);
        if (flare > 0.0 && !firstPerson) {
            billboard(frame.glow, frame, center, 1.30 * (1.20 - flare), PALE, 0.50 * flare);
            billboard(frame.glow, frame, center, 0.40, 0xFFFFFF, 0.75 * flare);
        }
        lotus(frame, age, bodyVisible, firstPerson, PALE, GOLD);
        sealWave(frame, age, frame.height * 0.56);
    }

    // ===== One closed bud that opens into a full flower, then dissolves =====
    private static void lotus(Frame frame, double age, boolean bodyVisible, boolean firstPerson,
                              int petalColor, int youngColor) {
        // The flower opens over 10 ticks and fades from tick 8 to 28, so opening and fading
        // overlap.
        double bloom = easeOutCubic(clamp(age / 10.0));
        double dissolve = 1.0 - clamp((age - 8.0) / 20.0);
        if (dissolve <= 0.0) return;
        // A visible body gets full strength. In first person the lotus fades in only while it goes
        // from 40% to 70% open, and an invisible body seen from outside gets none.
        double strength = bodyVisible ? 1.0 : (firstPerson ? clamp((bloom - 0.40) / 0.30) : 0.0);
        if (strength <= 0.0) return;
        for (int i = 0; i < 8; i++) {
            // Two interleaved sets of eight petals. The shorter ones at odd multiples of π/8 open
            // to 85%; the longer ones at multiples of π/4 open fully in the second color.
            lotusPetal(frame, i * Math.PI / 4.0 + Math.PI / 8.0, bloom * 0.85, 0.90, petalColor, 0.85 * dissolve * strength);
            lotusPetal(frame, i * Math.PI / 4.0, bloom, 1.15, youngColor, 0.70 * dissolve * strength);
        }
    }

    // ===== The seal after entry: expanding rings, ground ring and a vertical beam =====
    private static void sealWave(Frame frame, double age, double chestY) {
        // wave runs over 12 ticks. expand eases the radii out, while out fades alpha and width
        // linearly.
        double wave = clamp(age / 12.0);
        double expand = easeOutCubic(wave), out = 1.0 - wave;
        if (out > 0.0) {
            Vec3 chest = frame.base.m_82520_(0.0, chestY, 0.0);
            // The chest rings grow from 0.70 to 4.10 and to 3.30.
            horizontalRing(frame, chest, 0.70 + 3.40 * expand, 0.035 * out + 0.004, PALE, 0.75 * out, true);
            horizontalRing(frame, chest, 0.70 + 2.60 * expand, 0.012, GOLD, 0.80 * out, false);
            // A ring in the halo plane grows from the halo radius 0.58 to 2.18. Its skip chance is
            // 0, so no segments are left out.
            planarRing(frame, frame.height * 0.80, -0.36, 0.58 + 1.60 * expand, 0.020 * out + 0.003, GOLD,
                0.60 * out, 64, 0.0, 0.0, 5, true);
            // Its width reaches 0 at the end of the wave, where groundRing stops drawing.
            groundRing(frame, frame.base.m_82520_(0.0, 0.03, 0.0), 0.80 + 3.00 * expand, 0.030 * out, GOLD, 0.60 * out, 0.0);
        }
        // A vertical beam from the feet to 2.6 above the head, narrowing and fading over 9 ticks.
        double carrier = 1.0 - clamp(age / 9.0);
        if (carrier > 0.0) {
            Vec3 floor = frame.base.m_82520_(0.0, 0.02, 0.0), roof = frame.base.m_82520_(0.0, frame.height + 2.6, 0.0);
            ribbon(frame.glow, frame.m, floor, roof, frame.camera, 0.09 * carrier, PALE, 0.55 * carrier);
            ribbon(frame.glow, frame.m, floor, roof, frame.camera, 0.025 * carrier, 0xFFFFFF, 0.80 * carrier);
        }
    }

    // ===== Exit =====
    private static void exitSequence(Frame frame, Vec3 origin, Vec3 chest, double age, boolean bodyVisible,
                                     boolean firstPerson, float time) {
        // Exit follows the entry timeline in ember and old gold. The footprint fades out earlier,
        // from 20 to 36, and the loosening rosary and cracking wheel take the place of the rising
        // beads.
        int ritual = EMBER, memory = OLD_GOLD;
        double footprint = smooth(age / 6.0) * (1.0 - smooth((age - 20.0) / 16.0));
        if (footprint > 0.0) groundRing(frame, origin.m_82520_(0.0, 0.03, 0.0), 1.90, 0.020, ritual, 0.60 * footprint, -age * 0.012);
        ascentThread(frame, origin, age, ritual);
        // Loosening and cracking are drawn only for a visible body seen from outside, while the
        // contraction below also runs in first person.
        if (age < BLOOM + 1 && bodyVisible) {
            looseningRosary(frame, chest, age, time);
            crackingWheel(frame, chest, age, time);
        }
        if (age > 24.0 && age < BLOOM + 1) {
            double c = (age - 30.0) / 18.0;
            contraction(frame, chest, c, bodyVisible, firstPerson, ritual, memory);
        }
        if (age >= BLOOM) exitBloom(frame, origin, chest, age - BLOOM, bodyVisible, firstPerson);
    }

    /** The rosary loosens and sags, then its beads are pulled into the chest one by one. */
    private static void looseningRosary(Frame frame, Vec3 chest, double age, float time) {
        // loosen runs over the first 30 ticks and spill from 30 to 48.
        double loosen = clamp(age / 30.0), spill = clamp((age - 30.0) / 18.0);
        // The spin slows to 40% of its manifested rate as loosen reaches 1.
        double angle = time * 0.022 * (1.0 - loosen * 0.6);
        double planned = 1.0 - smooth((age - (BLOOM - 3)) / 3.0);
        for (int i = 0; i < BEADS; i++) {
            // Each bead drifts out to a radius between 1.14 and 1.44 set by (i * 37) % 11, its
            // wobble grows from 0.012 to 0.062, and it sags by up to 0.3 set by (i * 13) % 7. Bead
            // 1, for example, ends at radius 1.26 with the full 0.3 sag.
            Vec3 ring = beadSlot(frame, i, angle, 0.74 + (0.40 + 0.30 * (i * 37 % 11) / 10.0) * easeOutCubic(loosen),
                0.012 + 0.05 * loosen).m_82520_(0.0, -0.3 * loosen * (i * 13 % 7) / 6.0, 0.0);
            // Launch into the chest is staggered by up to 0.38 of spill, set by (i * 29) % 17, and
            // each pull then takes 0.60 of spill.
            double launch = clamp((spill - i * 29 % 17 / 17.0 * 0.40) / 0.60);
            double p = easeIn(launch);
            Vec3 pos = ring.m_82549_(chest.m_82546_(ring).m_82490_(p));
            // Beads turn ember from the top index down. Bead 107 turns once loosen passes 0.05 and
            // bead 0 only near 0.99, so the color spreads backward around the ring.
            boolean ember = loosen > 1.0 - (i + 1) / (double) BEADS * 0.95;
            diamond(frame.ink, frame, pos, 0.021 * (1.0 - p * 0.5), ember ? EMBER : GOLD, 0.90 * planned);
            if (p > 0.0) {
                // The trail starts 0.25 of the pull behind the bead and appears only once the bead
                // has launched.
                Vec3 drag = ring.m_82549_(chest.m_82546_(ring).m_82490_(Math.max(0.0, p - 0.25)));
                ribbon(frame.glow, frame.m, drag, pos, frame.camera, 0.010, EMBER, 0.40 * p * planned);
            }
        }
    }

    /** The halo breaks into six sagging arcs and loose spokes, which are then pulled into the chest. */
    private static void crackingWheel(Frame frame, Vec3 chest, double age, float time) {
        // tilt eases in over 30 ticks and sets how far the arcs and spokes spread, drop and lean
        // back.
        double tilt = easeOutCubic(clamp(age / 30.0));
        // Fades out as the pull completes.
        double pull = easeIn(clamp((age - 30.0) / 18.0));
        // The wheel fades as pull goes from 0.55 to 1 and is skipped once fully faded.
        double alpha = 1.0 - smooth((pull - 0.55) / 0.45);
        if (alpha <= 0.0) return;
        double huv = frame.height * 0.80, fwd = -0.36;
        for (int i = 0; i < 6; i++) {
            // Six arcs, centered 60 degrees apart from 0.3 radians, each shifted outward along its
            // own direction by up to 0.32 and dropped by 0.20 * tilt squared.
            double base = i * Math.PI / 3.0 + 0.3;
            double shift = Math.cos(base) * 0.32 * tilt;
            double dip = Math.sin(base) * 0.32 * tilt - 0.20 * tilt * tilt;
            Vec3 last = null;
            for (int s = 0; s <= 8; s++) {
                // Each arc spans 0.92 radians in eight segments. Even and odd arcs turn opposite
                // ways by up to 0.4 radians, and all swing by up to 2.2 radians during the pull.
                double a = base - 0.46 + s * 0.115 + tilt * 0.4 * (i % 2 == 0 ? 1.0 : -1.0) + pull * 2.2;
                Vec3 strand = frame.at(Math.cos(a) * 0.58 + shift, huv + Math.sin(a) * 0.58 + dip, fwd - 0.20 * tilt);
                // pull moves each arc point straight toward the chest, reaching it when pull is 1.
                strand = strand.m_82549_(chest.m_82546_(strand).m_82490_(pull));
                if (last != null) ribbon(frame.ink, frame.m, last, strand, frame.camera, 0.011, EMBER, 0.85 * alpha);
                last = strand;
            }
        }
        for (int i = 0; i < 8; i++) {
            // Spokes keep the halo's spin rate, lengthen by 0.5 * tilt at both ends, bend by 0.3 *
            // tilt and sag, then are pulled in like the arcs.
            double a = time * 0.024 + i * Math.PI / 4.0, reach = 0.5 * tilt;
            Vec3 inner = frame.at(Math.cos(a) * (0.13 + reach), huv + Math.sin(a) * (0.13 + reach) - 0.3 * tilt * tilt, fwd);
            Vec3 outer = frame.at(Math.cos(a + 0.3 * tilt) * (0.42 + reach), huv + Math.sin(a + 0.3 * tilt) * (0.42 + reach) - 0.3 * tilt * tilt, fwd);
            inner = inner.m_82549_(chest.m_82546_(inner).m_82490_(pull));
            outer = outer.m_82549_(chest.m_82546_(outer).m_82490_(pull));
            ribbon(frame.ink, frame.m, inner, outer, frame.camera, 0.007, GOLD, 0.70 * alpha);
        }
    }

    /** Expanding shock rings, a flash and the lotus after the exit pull. */
    private static void exitBloom(Frame frame, Vec3 origin, Vec3 chest, double age, boolean bodyVisible,
                                  boolean firstPerson) {
        // The shock radius grows from 0.30 to 8.0 over 11 ticks while everything fades linearly.
        double orb = clamp(age / 11.0);
        double orbFade = 1.0 - orb;
        double orbR = 0.30 + 7.70 * easeOutCubic(orb);
        if (orbFade > 0.0) {
            horizontalRing(frame, chest, orbR, 0.060 * orbFade + 0.006, PALE, 0.80 * orbFade, true);
            horizontalRing(frame, chest, orbR * 0.97, 0.016, GOLD, 0.90 * orbFade, false);
            groundRing(frame, origin.m_82520_(0.0, 0.04, 0.0), orbR, 0.050 * orbFade, GOLD, 0.55 * orbFade, 0.0);
            // 24 radial strokes, 15 degrees apart, run from 72% of the shock radius to its edge
            // and alternate gold and pale.
            for (int i = 0; i < 24; i++) {
                double a = i * Math.PI / 12.0;
                Vec3 near = chest.m_82520_(Math.cos(a) * orbR * 0.72, 0.0, Math.sin(a) * orbR * 0.72);
                Vec3 far = chest.m_82520_(Math.cos(a) * orbR, 0.0, Math.sin(a) * orbR);
                ribbon(frame.glow, frame.m, near, far, frame.camera, 0.012, i % 2 == 0 ? GOLD : PALE, 0.40 * orbFade);
            }
        }
        double blast = 1.0 - clamp(age / 6.0);
        if (blast > 0.0 && !firstPerson) {
            billboard(frame.glow, frame, chest, 1.10 * (1.20 - blast), PALE, 0.55 * blast);
            billboard(frame.glow, frame, chest, 0.35, 0xFFFFFF, 0.80 * blast);
        }
        lotus(frame, age, bodyVisible, firstPerson, PALE, GOLD);
    }

    // ===== Low-level primitive helpers =====

    private static void planarRing(Frame frame, double huv, double fwd, double radius, double width,
                                   int color, double alpha, int segments, double offset, double skipChance,
                                   int salt) {
        // Ink variant; the overload below draws into glow when its last argument is true.
        planarRing(frame, huv, fwd, radius, width, color, alpha, segments, offset, skipChance, salt, false);
    }

    /**
     * Draws a ring in the halo plane at height huv and depth fwd as segments ribbons rotated by
     * offset. When skipChance is positive, a segment is left out if its hash with salt falls below
     * skipChance.
     */
    private static void planarRing(Frame frame, double huv, double fwd, double radius, double width,
                                   int color, double alpha, int segments, double offset, double skipChance,
                                   int salt, boolean glow) {
        for (int s = 0; s < segments; s++) {
            if (skipChance > 0.0 && hash(s, salt) < skipChance) continue;
            double a0 = offset + s * Math.PI * 2.0 / segments;
            double a1 = offset + (s + 1) * Math.PI * 2.0 / segments;
            ribbon(glow ? frame.glow : frame.ink, frame.m,
                frame.at(Math.cos(a0) * radius, huv + Math.sin(a0) * radius, fwd),
                frame.at(Math.cos(a1) * radius, huv + Math.sin(a1) * radius, fwd),
                frame.camera, width, color, alpha);
        }
    }

    /**
     * A diamond lying in the halo plane, extent high and 0.7 * extent wide along the player's
     * right axis.
     */
    private static void planarDiamond(Frame frame, double huv, double fwd, double right, double up,
                                      double extent, int color, double alpha) {
        Vec3 center = frame.at(right, huv + up, fwd);
        quad(frame.ink, frame.m, center.m_82520_(0.0, extent, 0.0), center.m_82549_(frame.right.m_82490_(extent * 0.7)),
            center.m_82520_(0.0, -extent, 0.0), center.m_82546_(frame.right.m_82490_(extent * 0.7)), color, alpha);
    }

    /**
     * Filled disc in the halo plane on the glow buffer, fading from alpha at the center to 0 at
     * the rim.
     */
    private static void glowDisk(Frame frame, double huv, double fwd, double radius, int color, double alpha) {
        Vec3 center = frame.at(0.0, huv, fwd);
        int segments = 32;
        for (int s = 0; s < segments; s++) {
            double a0 = s * Math.PI * 2.0 / segments, a1 = (s + 1) * Math.PI * 2.0 / segments;
            Vec3 p0 = frame.at(Math.cos(a0) * radius, huv + Math.sin(a0) * radius, fwd);
            Vec3 p1 = frame.at(Math.cos(a1) * radius, huv + Math.sin(a1) * radius, fwd);
            // The buffers take quads, so each slice is a quad with the center repeated, which
            // draws as a single triangle.
            vertex(frame.glow, frame.m, center, color, alpha);
            vertex(frame.glow, frame.m, p0, color, 0.0);
            vertex(frame.glow, frame.m, p1, color, 0.0);
            vertex(frame.glow, frame.m, center, color, alpha);
        }
    }

    // Horizontal world ring (contraction rings, seal wave and exit bloom).
    private static void horizontalRing(Frame frame, Vec3 center, double radius, double width,
                                       int color, double alpha, boolean glow) {
        // The segment count grows with the radius and is clamped to 32..160; radius 2.0 gives 56
        // and radius 8.0 gives 160.
        int segments = Mth.m_14045_((int) (radius * 28), 32, 160);
        for (int s = 0; s < segments; s++) {
            double a0 = s * Math.PI * 2.0 / segments, a1 = (s + 1) * Math.PI * 2.0 / segments;
            ribbon(glow ? frame.glow : frame.ink, frame.m,
                center.m_82520_(Math.cos(a0) * radius, 0.0, Math.sin(a0) * radius),
                center.m_82520_(Math.cos(a1) * radius, 0.0, Math.sin(a1) * radius),
                frame.camera, width, color, alpha);
        }
    }

    /**
     * A flat band on the glow buffer with 36 inward ticks on the ink buffer. The band turns by
     * offset and the ticks by -offset.
     */
    private static void groundRing(Frame frame, Vec3 center, double radius, double width, int color,
                                   double alpha, double offset) {
        // A faded or zero-width ring draws nothing, ticks included.
        if (alpha <= 0.0 || width <= 0.0) return;
        int segments = 72;
        for (int s = 0; s < segments; s++) {
            double a0 = offset + s * Math.PI * 2.0 / segments, a1 = offset + (s + 1) * Math.PI * 2.0 / segments;
            quad(frame.glow, frame.m,
                center.m_82520_(Math.cos(a0) * (radius - width), 0.0, Math.sin(a0) * (radius - width)),
                center.m_82520_(Math.cos(a1) * (radius - width), 0.0, Math.sin(a1) * (radius - width)),
                center.m_82520_(Math.cos(a1) * (radius + width), 0.0, Math.sin(a1) * (radius + width)),
                center.m_82520_(Math.cos(a0) * (radius + width), 0.0, Math.sin(a0) * (radius + width)), color, alpha);
        }
        for (int s = 0; s < 36; s++) {
            double a = -offset + s * Math.PI * 2.0 / 36.0;
            // Ticks run inward from 0.12 to 0.18 inside the radius, or to 0.26 at indices 0, 9, 18
            // and 27, and are 0.02 radians wide.
            double inner = radius - 0.12, outer = radius - (s % 9 == 0 ? 0.26 : 0.18);
            quad(frame.ink, frame.m,
                center.m_82520_(Math.cos(a - 0.01) * inner, 0.0, Math.sin(a - 0.01) * inner),
                center.m_82520_(Math.cos(a - 0.01) * outer, 0.0, Math.sin(a - 0.01) * outer),
                center.m_82520_(Math.cos(a + 0.01) * outer, 0.0, Math.sin(a + 0.01) * outer),
                center.m_82520_(Math.cos(a + 0.01) * inner, 0.0, Math.sin(a + 0.01) * inner), color, alpha * 0.80);
        }
    }

    /**
     * Camera-facing rhombus, size high and 0.72 * size wide along the camera's left axis, so beads
     * keep their shape from any view.
     */
    private static void diamond(VertexConsumer consumer, Frame frame, Vec3 center, double size, int color, double alpha) {
        Vec3 up = frame.camUp.m_82490_(size), right = frame.camLeft.m_82490_(size * 0.72);
        quad(consumer, frame.m, center.m_82549_(up), center.m_82549_(right), center.m_82546_(up), center.m_82546_(right), color, alpha);
    }

    /**
     * Camera-facing disc of 16 center-repeated quads, solid at the center and transparent at the
     * rim. Skipped when alpha is 0 or less.
     */
    private static void billboard(VertexConsumer consumer, Frame frame, Vec3 center, double radius, int color, double alpha) {
        if (alpha <= 0.0) return;
        int segments = 16;
        for (int s = 0; s < segments; s++) {
            double a0 = s * Math.PI * 2.0 / segments, a1 = (s + 1) * Math.PI * 2.0 / segments;
            Vec3 p0 = center.m_82549_(frame.camLeft.m_82490_(Math.cos(a0) * radius)).m_82549_(frame.camUp.m_82490_(Math.sin(a0) * radius));
            Vec3 p1 = center.m_82549_(frame.camLeft.m_82490_(Math.cos(a1) * radius)).m_82549_(frame.camUp.m_82490_(Math.sin(a1) * radius));
            vertex(consumer, frame.m, center, color, alpha);
            vertex(consumer, frame.m, p0, color, 0.0);
            vertex(consumer, frame.m, p1, color, 0.0);
            vertex(consumer, frame.m, center, color, alpha);
        }
    }

    /**
     * Draws a segment as a quad of half-width width. Its side vector is perpendicular to both the
     * segment and the direction to the camera, so the strip faces the viewer.
     */
    private static void ribbon(VertexConsumer consumer, Matrix4f matrix, Vec3 start, Vec3 end, Vec3 camera,
                               double width, int color, double alpha) {
        Vec3 forward = end.m_82546_(start);
        // Zero-length or nearly invisible segments are dropped.
        if (forward.m_82556_() < 0.0000000001 || alpha <= 0.002) return;
        Vec3 side = forward.m_82537_(camera.m_82546_(start.m_82549_(end).m_82490_(0.5)));
        // When the segment points straight at the camera, world up gives the side. For a vertical
        // segment seen head-on, the x axis is used.
        if (side.m_82556_() < 0.0000000001) side = forward.m_82537_(new Vec3(0.0, 1.0, 0.0));
        if (side.m_82556_() < 0.0000000001) side = new Vec3(1.0, 0.0, 0.0);
        // The side is normalized before scaling, so the strip is 2 * width wide whatever the
        // segment length.
        Vec3 offset = side.m_82541_().m_82490_(width);
        quad(consumer, matrix, start.m_82549_(offset), end.m_82549_(offset), end.m_82546_(offset), start.m_82546_(offset), color, alpha);
    }

    /**
     * Emits the four corners in the order given, and callers pass them around the outline. An
     * alpha at or below 0.002 emits nothing.
     */
    private static void quad(VertexConsumer consumer, Matrix4f matrix, Vec3 a, Vec3 b, Vec3 c, Vec3 d,
                             int color, double alpha) {
        if (alpha <= 0.002) return;
        vertex(consumer, matrix, a, color, alpha);
        vertex(consumer, matrix, b, color, alpha);
        vertex(consumer, matrix, c, color, alpha);
        vertex(consumer, matrix, d, color, alpha);
    }

    /**
     * Transforms the position by the stage matrix and writes the RGB bytes of color. Alpha is
     * clamped and scaled to 0..255, so values above 1 saturate.
     */
    private static void vertex(VertexConsumer consumer, Matrix4f matrix, Vec3 position, int color, double alpha) {
        consumer.m_252986_(matrix, (float) position.f_82479_, (float) position.f_82480_, (float) position.f_82481_)
            .m_6122_(color >> 16 & 0xFF, color >> 8 & 0xFF, color & 0xFF, (int) (255.0 * clamp(alpha))).m_5752_();
    }

    /**
     * Deterministic value in [0, 1] built from two integers, using only the low 16 bits of the
     * mixed result. The same pair gives the same value in every frame.
     */
    private static double hash(int a, int b) {
        long value = a * 0x9E3779B97F4A7C15L ^ b * 0xC2B2AE3D27D4EB4FL;
        value = (value ^ value >>> 29) * 0xBF58476D1CE4E5B9L;
        return ((value ^ value >>> 32) & 0xFFFFL) / 65535.0;
    }

    /**
     * Clamp to [0, 1]. The easing helpers below expect input in this range, and their callers
     * clamp first.
     */
    private static double clamp(double value) { return Math.max(0.0, Math.min(1.0, value)); }
    private static double sq(double value) { return value * value; }
    /**
     * Smoothstep with its own clamp, e.g. smooth(0.5) = 0.5 and smooth(0.25) ≈ 0.16.
     */
    private static double smooth(double value) { double t = clamp(value); return t * t * (3.0 - 2.0 * t); }
    private static double easeIn(double value) { return value * value * value; }
    private static double easeOutCubic(double value) { double t = 1.0 - value; return 1.0 - t * t * t; }
    /**
     * Cubic ease-in for the first half and a mirrored ease-out for the second, meeting at 0.5.
     */
    private static double easeInOut(double value) { return value < 0.5 ? 4.0 * value * value * value : 1.0 - Math.pow(-2.0 * value + 2.0, 3.0) / 2.0; }

    /** Overshoot ease-out: rises past 1 before settling at 1. */
    private static double easeOutBack(double value) {
        // Gives 0 at 0 and 1 at 1, peaking at about 1.10 near 0.58. Rosary beads and the halo
        // scale therefore overshoot briefly.
        double c = 1.70158;
        return 1.0 + (c + 1.0) * Math.pow(value - 1.0, 3.0) + c * Math.pow(value - 1.0, 2.0);
    }
}

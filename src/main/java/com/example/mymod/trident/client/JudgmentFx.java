/*
 * Draws the spear's world effects each frame from the client-side state that JudgmentClient keeps:
 * strike steps, hit bursts, per-player charging and storms. Two event hooks lead into render(). It
 * returns early unless something is active. Otherwise it fills a shade pass (clouds, funnel bands,
 * debris, wind spirals) and then an additive light pass (beams, bolts, rings, flares), each into
 * its own builders. Colours sit in static fields that use() swaps from a palette table before each
 * effect, so every helper reads the family chosen last, and render() ends on family 0. All motion
 * comes from ages in ticks and seeded hashes, so the same inputs redraw the same shapes every
 * frame.
 */
package com.example.mymod.trident.client;

import com.example.mymod.client.GroundLight;
import com.example.mymod.client.LevelStageMatrix;
import com.example.mymod.client.SoftFx;
import com.example.mymod.trident.JudgmentRules;
import com.example.mymod.trident.JudgmentSpear;
import com.example.mymod.trident.appearance.JudgmentLook;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix4f;
import org.joml.Vector3f;

// Client-side visuals of the Judgment spear: strikes, hits, charges and storms.
@Mod.EventBusSubscriber(modid = "fantasyweapons", value = Dist.CLIENT)
public final class JudgmentFx {
    /**
     * SHADE is the blended quad type built by Types below, and ADD borrows the spear's own glow
     * type for additive light. Both get a dedicated builder in BUFFERS, so batches requested for
     * them stay separate from each other.
     */
    private static final RenderType SHADE = Types.shade();
    private static final RenderType ADD = JudgmentSpear.GLOW;
    /**
     * Built once in the static block. Every pass in render() requests its consumers from here and
     * ends each batch itself before the next pass begins.
     */
    private static final MultiBufferSource.BufferSource BUFFERS;

    // Palette of the family currently being drawn; swapped in by use().
    private static int GOLD, PALE, WHITE, AMBER, DEEP;
    /**
     * Wind and cloud colours, read by the storm and charge helpers; like the colours above, they
     * change on every use() call.
     */
    private static int WIND, WIND_DARK, CLOUD, CLOUD_LIT, DUST;
    /**
     * True for families 2 and 3. It moves the funnel bands from the shade pass into the additive
     * pass and makes each band flicker.
     */
    private static boolean lightWind;
    /**
     * Index of the palette row currently in use. Besides colours, it selects the strike shape in
     * strikeDown, the storm extras in familyStorm, the flare style and the sideways offset of the
     * verdict strike.
     */
    private static int family;
    // One row per look family: gold, pale, white, amber, deep, wind, wind dark, cloud, lit cloud, dust.
    private static final int[][] PALETTES = {
            {0xFFC860, 0xFFF4D6, 0xFFFDF5, 0xFFB850, 0x8A5A20, 0x9EA3AD,
                    0x5C606A, 0x2A2C33, 0x4A4842, 0x6E6A62},
            {0xC8141A, 0xFFD0C8, 0xFFF4F0, 0x8A0A10, 0x3A0306, 0x4A2A30,
                    0x200A0E, 0x120406, 0x4A0A10, 0x2E1A1C},
            {0xFF8A2A, 0xFFE2C0, 0xFFF6DC, 0xE0401A, 0x7A2208, 0xFF7A26,
                    0xC03C10, 0x221410, 0x5A2A14, 0x4A3226},
            {0x6FE8FF, 0xDFFBFF, 0xFFFFFF, 0x2A7CFF, 0x123A8C, 0x4AB8FF,
                    0x2A6CD8, 0x0C1426, 0x1E3A66, 0x2A4060},
    };

    static {
        // One fixed builder per render type: 131072 bytes each for the shade and additive layers
        // and half that for the soft alpha layer.
        Map<RenderType, BufferBuilder> buffers = new LinkedHashMap<>();
        buffers.put(SHADE, new BufferBuilder(131072));
        buffers.put(ADD, new BufferBuilder(131072));
        buffers.put(SoftFx.ALPHA, new BufferBuilder(65536));
        // The small 256-byte builder is the shared fallback that the map's constructor receives.
        BUFFERS = MultiBufferSource.m_109900_(buffers, new BufferBuilder(256));
        // Loads family 0 before any frame runs, so the colour fields never hold their default
        // zero, which is black.
        use(0);
    }

    /**
     * Copies one PALETTES row into the colour fields. Every draw loop in render() calls it before
     * drawing, because the helpers read only these fields.
     */
    private static void use(int family_) {
        // The row index is whatever JudgmentLook.clamp returns, so that method's range has to stay
        // within the four rows of PALETTES.
        family = JudgmentLook.clamp(family_);
        int[] p = PALETTES[family];
        GOLD = p[0];
        PALE = p[1];
        WHITE = p[2];
        AMBER = p[3];
        DEEP = p[4];
        WIND = p[5];
        WIND_DARK = p[6];
        CLOUD = p[7];
        CLOUD_LIT = p[8];
        DUST = p[9];
        // Derived together with the colours, so lightWind always matches the family that was
        // loaded last.
        lightWind = family == 2 || family == 3;
    }

    private JudgmentFx() {
    }

    @SubscribeEvent
    public static void onRender(RenderLevelStageEvent event) {
        // Draws only at the AFTER_WEATHER stage, once per frame on this path. When ShaderCompat
        // asks for deferred world effects, this hook returns and onLateWorld does the drawing
        // instead.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_WEATHER) return;
        if (com.example.mymod.client.ShaderCompat.deferWorldFx()) return;
        render(event.getPoseStack(), event.getCamera(), event.getPartialTick());
    }

    // Deferred path, used when a shader pack defers world effects.
    @SubscribeEvent
    public static void onLateWorld(com.example.mymod.client.ShaderCompat.LateWorld lw) {
        // Passes the deferred event's pose, camera and partial tick straight through to the same
        // render().
        render(lw.levelPose(), lw.camera(), lw.partialTick());
    }

    // Camera frame; near() fades effects close to the local player's own first-person eye.
    private record View(net.minecraft.world.phys.Vec3 eye, net.minecraft.world.phys.Vec3 left,
                       net.minecraft.world.phys.Vec3 up, net.minecraft.world.entity.Entity self) {
        /**
         * Returns 1 when there is no first-person self. Otherwise the value ramps from 0 at
         * `start` blocks from the eye to 1 at start+span. For example, with start 1 and span 1, a
         * point 1.5 blocks away gets 0.5 and anything past 2 blocks gets full strength.
         */
        float near(net.minecraft.world.phys.Vec3 p, float start, float span) {
            if (self == null) return 1f;
            return (float) net.minecraft.util.Mth.m_14008_((p.m_82554_(eye) - start) / span, 0.0, 1.0);
        }
    }

    /**
     * One frame of every active effect. The shade geometry is drawn and ended before the additive
     * layer is opened.
     */
    private static void render(PoseStack stack, Camera camera, float partialTick) {
        Minecraft mc = Minecraft.m_91087_();
        // Without a client level there are no players or entities to draw.
        if (mc.f_91073_ == null) return;
        // "charging" here means "anything to draw". Strikes, hits and storms count even when no
        // player is charging.
        boolean charging = !JudgmentClient.STRIKES.isEmpty() || !JudgmentClient.HITS.isEmpty()
                || !JudgmentClient.STORMS.isEmpty();
        // Effect clock in ticks, including the partial tick. All ages below are measured against
        // it.
        double fxNow = JudgmentClient.now(partialTick);
        // A charging player alone is also worth drawing.
        if (!charging) for (net.minecraft.world.entity.player.Player p : mc.f_91073_.m_6907_())
            if (JudgmentPresentation.chargeProgress(p.m_19879_(), fxNow) >= 0f) {
                // One charging player is enough, so the scan stops at the first one found.
                charging = true;
                break;
            }
        // When nothing is active, the frame costs only these checks: no matrix or buffer work
        // happens.
        if (!charging) return;

        Vec3 cam = camera.m_90583_();
        // The pose is shifted by the negated camera position, so every helper can take plain world
        // coordinates.
        Matrix4f pose = LevelStageMatrix.forStage(stack)
                .translate((float) -cam.f_82479_, (float) -cam.f_82480_, (float) -cam.f_82481_);
        // self is the local player only when viewing from that player's own eye. It drives
        // View.near fading and the "own" checks that move or hide effects that would sit in the
        // player's face.
        var self = !camera.m_90594_() && camera.m_90592_() == mc.f_91074_ ? mc.f_91074_ : null;
        View view = new View(cam, new Vec3(camera.m_252775_()), new Vec3(camera.m_253028_()), self);

        // Shade pass: storm bodies go to the soft alpha layer while storms are up.
        VertexConsumer solidSink = BUFFERS.m_6299_(SHADE);
        // Storm bodies use the soft alpha layer only while a storm exists and SoftFx.prepare
        // succeeds. Otherwise they fall back to the solid shade sink, and the ALPHA batch is never
        // opened.
        boolean soft = !JudgmentClient.STORMS.isEmpty() && SoftFx.prepare(0.6f);
        VertexConsumer sink = soft ? BUFFERS.m_6299_(SoftFx.ALPHA) : solidSink;
        // stormShade also receives the solid sink, because the ground dust spirals always go there
        // even when the bodies go to the soft layer.
        for (JudgmentClient.Storm storm : JudgmentClient.STORMS.values()) {
            use(storm.family);
            stormShade(sink, solidSink, pose, view, storm, fxNow, partialTick);
        }
        for (net.minecraft.world.entity.player.Player p : mc.f_91073_.m_6907_()) {
            float switchProgress = JudgmentPresentation.chargeProgress(p.m_19879_(), fxNow);
            // A negative chargeProgress means the player is not charging. p.m_20145_() being true
            // also skips the player in both passes.
            if (switchProgress < 0f || p.m_20145_()) continue;
            use(JudgmentClient.family(p));
            chargeShade(solidSink, pose, view, p, switchProgress, fxNow, partialTick);
        }
        // The shade batch is ended before the additive consumer is requested, so clouds and
        // funnels are drawn first and the light is added over them.
        BUFFERS.m_109912_(SHADE);
        // Ends ALPHA only when this frame actually used it.
        if (soft) BUFFERS.m_109912_(SoftFx.ALPHA);

        // Additive light pass.
        VertexConsumer light = BUFFERS.m_6299_(ADD);
        // Additive order: strikes, hits, charging players, then storms. Each effect reloads its
        // own family's palette first, because the previous loop left a different one in place.
        for (JudgmentClient.Strike s : JudgmentClient.STRIKES) {
            use(s.family());
            strike(light, pose, view, s, fxNow, partialTick);
        }
        for (JudgmentClient.Hit h : JudgmentClient.HITS) {
            use(h.family());
            hit(light, pose, view, h, fxNow);
        }
        for (net.minecraft.world.entity.player.Player p : mc.f_91073_.m_6907_()) {
            float switchProgress = JudgmentPresentation.chargeProgress(p.m_19879_(), fxNow);
            if (switchProgress < 0f || p.m_20145_()) continue;
            use(JudgmentClient.family(p));
            chargeLight(light, pose, view, p, switchProgress, fxNow, partialTick);
        }
        for (JudgmentClient.Storm storm : JudgmentClient.STORMS.values()) {
            use(storm.family);
            stormLight(light, pose, view, storm, fxNow, partialTick);
        }
        BUFFERS.m_109912_(ADD);
        // Leaves family 0 loaded for whatever runs before the next frame.
        use(0); // back to the default palette
    }

    // --- Strike choreography: one beat per step ---

    private static Vec3 forward(float yaw) {
        // Yaw in degrees, flattened to the horizontal plane. Yaw 0 gives (0,0,1) and yaw 90 gives
        // (-1,0,0).
        float r = yaw * 0.017453292F;
        return new Vec3(-net.minecraft.util.Mth.m_14031_(r), 0, net.minecraft.util.Mth.m_14089_(r));
    }

    /**
     * Horizontal vector at right angles to forward(). Yaw 0 gives (-1,0,0) and yaw 90 gives
     * (0,0,-1).
     */
    private static Vec3 right(float yaw) {
        float r = yaw * 0.017453292F;
        return new Vec3(-net.minecraft.util.Mth.m_14089_(r), 0, -net.minecraft.util.Mth.m_14031_(r));
    }

    /**
     * Picks the choreography for the strike's step from its age in ticks. look follows the full
     * pitch and yaw, while fwd and side stay flat, so sweeps and ground hits stay level whatever
     * the pitch.
     */
    private static void strike(VertexConsumer sink, Matrix4f pose, View view, JudgmentClient.Strike strike,
                               double now, float pt) {
        double age = now - strike.at();
        Vec3 look = Vec3.m_82498_(strike.pitch(), strike.yaw());
        Vec3 fwd = forward(strike.yaw());
        Vec3 side = right(strike.yaw());
        // True when the first-person viewer is the wielder; it moves the hand out of the camera
        // and suppresses the verdict's gathering phase.
        boolean own = view.self != null && view.self.m_19879_() == strike.wielder();
        // Own view: the hand sits further out and more to the side.
        Vec3 chest = strike.origin().m_82520_(0, 1.62, 0);
        // In third person the hand is the chest plus 1.0 along look, 0.3 down and 0.12 to the
        // side. In the wielder's own view the 1.3 and 0.25 offsets keep the effect from starting
        // inside the camera.
        Vec3 hand = chest.m_82549_(look.m_82490_(own ? 1.3 : 1.0)).m_82520_(0, -0.3, 0)
                .m_82549_(side.m_82490_(own ? 0.25 : 0.12));

        // Step 0 is a light thrust (scale 0.6, starting 2.2 ticks in) and step 1 a sweep from 0.55
        // below the chest. Step 2 is a heavy thrust one block further forward (scale 1.0, from 5.2
        // ticks). Every other step value falls to verdict.
        switch (strike.step()) {
            case 0 -> thrust(sink, pose, view, strike, age, hand, look, JudgmentRules.RANGE[0] - 0.6, 0.6f, 2.2);
            case 1 -> sweep(sink, pose, view, strike, age, chest.m_82520_(0, -0.55, 0), fwd, side);
            case 2 -> thrust(sink, pose, view, strike, age, hand.m_82549_(fwd.m_82490_(1.0)), look,
                    JudgmentRules.RANGE[2] - 0.8, 1.0f, 5.2);
            default -> verdict(sink, pose, view, strike, age, fwd, side, own);
        }
    }

    // A line of light out to the reach, reach rings and crackling bolts along it.
    private static void thrust(VertexConsumer sink, Matrix4f pose, View view, JudgmentClient.Strike strike,
                               double age, Vec3 base, Vec3 dir, double rangeM, float scale, double start) {
        // Visible only from `start` to start+14 ticks of the strike's age.
        if (age < start || age > start + 14) return;
        // The tip reaches full range 0.7 ticks after start, eased by easeOut.
        float extend = (float) net.minecraft.util.Mth.m_14008_((age - start) / 0.7, 0, 1);
        // Alpha holds at 1 until start+1.6 and then smooths down to 0 at start+7.6. At start+4.6,
        // for example, x is 0.5 and alpha is 0.5.
        float alpha = 1f - smooth((float) net.minecraft.util.Mth.m_14008_((age - start - 1.6) / 6.0, 0, 1));
        if (alpha <= 0.01f) return;
        Vec3 tip = base.m_82549_(dir.m_82490_(rangeM * easeOut(extend)));
        // The tail starts chasing the tip at start+1.0 and reaches it at start+6.0, so the line
        // shortens towards its end while fading.
        Vec3 from = base.m_165921_(tip, smooth((float) net.minecraft.util.Mth.m_14008_((age - start - 1.0) / 5.0, 0, 1)));

        // Base width 0.038 for the light thrust and 0.05 for the heavy one. It feeds a thin white
        // core and a wider, fainter amber halo.
        float tb = 0.02f + 0.03f * scale;
        JudgmentSpear.taper(sink, pose, from, tip, tb * 0.4f, tb * 1.3f, WHITE, 0.2f * alpha, 0.95f * alpha, view.eye);
        JudgmentSpear.taper(sink, pose, from, tip, tb * 2.5f, tb * 5.0f, AMBER, 0.05f * alpha, 0.4f * alpha, view.eye);
        // Flare size is 0.43 for the light thrust and 0.55 for the heavy one, faded out within 1
        // to 2 blocks of the viewer's own eye.
        flare(sink, pose, tip, view.left, view.up, (0.25f + 0.3f * scale) * alpha, alpha * view.near(tip, 1f, 1f));

        // Expanding rings; the heavy thrust spreads three along the reach.
        Vec3[] n = across(dir);
        // The light thrust gets 1 ring, at the current tip. The heavy thrust gets 3, placed at
        // 35%, 65% and 95% of full reach.
        int rings = scale > 0.8f ? 3 : 1;
        for (int r = 0; r < rings; r++) {
            // Ring r starts 0.5 + 0.9·r ticks after start. u then falls from 1 to 0 over 7 ticks,
            // while the radius grows, and the alpha fades as u².
            float k = (float) (age - start - 0.5 - r * 0.9);
            if (k < 0) continue;
            float u = 1f - net.minecraft.util.Mth.m_14036_(k / 7f, 0f, 1f);
            if (u <= 0) continue;
            JudgmentSpear.ring(sink, pose, rings == 1 ? tip : base.m_165921_(base.m_82549_(dir.m_82490_(rangeM)), 0.35 + 0.3 * r),
                    n[0], n[1], 0.18f + 0.55f * easeOut(1f - u) * (1f + r * 0.3f), 0.03f + 0.02f * scale,
                    r == 0 ? PALE : GOLD, 0.7f * u * u);
        }

        // Flickering bolts along the line, reseeded twice per tick.
        {
            // Bolts run for the first 6 ticks. tick counts half-ticks, so the seed and the bolt's
            // shape change twice per tick. Every third shape (tick % 3 == 2) drops to 35%
            // brightness for a flicker.
            if (age - start < 6.0) {
                int tick = (int) ((age - start) * 2);
                float flick = tick % 3 == 2 ? 0.35f : 1f;
                bolt(sink, pose, view, from, tip, strike.seed() + tick, 0.012f + 0.01f * scale, PALE,
                        0.8f * alpha * flick, 6, 0.08);
                // Only the heavy thrust adds a second, gold bolt, with a different seed base so
                // its path differs from the pale one.
                if (scale > 0.8f)
                    bolt(sink, pose, view, from, tip, strike.seed() * 3 + tick, 0.01f, GOLD, 0.6f * alpha * flick, 7, 0.14);
            }
        }
    }

    // Sweep angle in degrees over the strike's age: hold, wind up, then swing across.
    private static float sweepAngle(double age) {
        // Holds at 125° until 2.2, winds to 20° by 3.6 along pow 1.8 (slow start), then swings to
        // -105° by 4.9 along an ease-out of power 2.8. At age 2.9, for example, 0.5^1.8 ≈ 0.287
        // gives 125 − 105·0.287 ≈ 94.9°.
        if (age < 2.2) return 125f;
        if (age < 3.6) return net.minecraft.util.Mth.m_14179_(
                (float) Math.pow((age - 2.2) / 1.4, 1.8), 125f, 20f);
        if (age < 4.9) return net.minecraft.util.Mth.m_14179_(
                1f - (float) Math.pow(1.0 - (age - 3.6) / 1.3, 2.8), 20f, -105f);
        return -105f;
    }

    private static void sweep(VertexConsumer sink, Matrix4f pose, View view, JudgmentClient.Strike strike,
                              double age, Vec3 origin, Vec3 fwd, Vec3 side) {
        // The sweep shows from 3 to 13 ticks. Alpha holds until 5.2 and smooths to 0 by 11.2.
        if (age < 3.0 || age > 13.0) return;
        float alpha = 1f - smooth((float) net.minecraft.util.Mth.m_14008_((age - 5.2) / 6.0, 0, 1));
        if (alpha <= 0.01f) return;

        // The arc spans from a trailing start angle to the current sweep angle.
        float candidate = sweepAngle(age);
        // leadAge ramps from 0 at 3.0 to 1 at 4.8, letting the trailing start lag the leading
        // angle by up to 150°, capped at the 125° hold. At age 3.0 both ends sit at about 86.7°,
        // so the arc starts with no width.
        float leadAge = (float) net.minecraft.util.Mth.m_14008_((age - 3.0) / 1.8, 0, 1);
        float startAngle = Math.min(125f, candidate + 150f * leadAge);
        // After the swing ends, the trailing end slides onto the leading angle over 6 ticks, so
        // the arc collapses into its tip.
        if (age > 4.9) {
            float cross = (float) net.minecraft.util.Mth.m_14008_((age - 4.9) / 6.0, 0, 1);
            startAngle = net.minecraft.util.Mth.m_14179_(smooth(cross), startAngle, candidate);
        }
        int steps = 28;
        float width = 1.2f;
        // The arc's outer edge lies at 72% of step 1's reach.
        float reach = (float) JudgmentRules.RANGE[1] * 0.72f;
        Vec3 prevInner = null, prevOuter = null;
        float prevA = 0;
        // 28 segments run from the trailing angle (u = 0) to the leading angle (u = 1).
        for (int i = 0; i <= steps; i++) {
            float u = (float) i / steps;
            double angle = net.minecraft.util.Mth.m_14179_(u, startAngle, candidate) * 0.017453292F;
            Vec3 dir = fwd.m_82490_(Math.cos(angle)).m_82549_(side.m_82490_(Math.sin(angle)));
            // The inner edge moves in from 35% of the way towards 1.2 blocks at the trailing end
            // to exactly 1.2 blocks at the leading end, so the band widens towards its lead. It
            // also dips 0.12 there while the outer edge rises 0.05.
            Vec3 inner = origin.m_82549_(dir.m_82490_(reach - (reach - width) * (0.35f + 0.65f * u))).m_82520_(0, -0.12 * u, 0);
            Vec3 outer = origin.m_82549_(dir.m_82490_(reach)).m_82520_(0, 0.05 * u, 0);
            // Alpha grows as u^1.3, so the trailing end fades to nothing and the leading end is
            // brightest.
            float a = alpha * (float) Math.pow(u, 1.3) * view.near(outer, 1.2f, 1f);

            // The first sample only seeds prevInner and prevOuter, because a quad needs two
            // consecutive samples.
            if (prevInner != null) {
                // The inner corners get alpha 0 and the outer corners the band alpha, so the gold
                // fill fades inward from the bright edge ribbons.
                quad(sink, pose, prevInner, inner, outer, prevOuter, GOLD, 0, 0, a * 0.85f, prevA * 0.85f);
                JudgmentSpear.ribbon(sink, pose, prevOuter, outer, 0.07f, WHITE, a, view.eye);
                JudgmentSpear.ribbon(sink, pose, prevOuter, outer, 0.25f, AMBER, a * 0.35f, view.eye);
            }
            prevInner = inner;
            prevOuter = outer;
            prevA = a;
        }

        // Sparks at the leading tip.
        double a = candidate * 0.017453292F;
        Vec3 tip = origin.m_82549_(fwd.m_82490_(Math.cos(a) * reach)).m_82549_(side.m_82490_(Math.sin(a) * reach));
        // Sparks last until age 7. Two short bolts per half-tick are seeded from the strike seed,
        // tick and k, so they jump to new directions twice per tick.
        if (age < 7.0) {
            int tick = (int) (age * 2);
            for (int k = 0; k < 2; k++) {
                long box = strike.seed() + tick * 5L + k;
                bolt(sink, pose, view, tip, tip.m_82549_(new Vec3(rnd(box) - 0.5, rnd(box + 1) - 0.4, rnd(box + 2) - 0.5).m_82490_(1.4)),
                        box, 0.010f, PALE, 0.7f * alpha, 4, 0.3);
            }
            flare(sink, pose, tip, view.left, view.up, 0.35f * alpha, alpha * view.near(tip, 1f, 1f));
        }
    }

    // Final step: light gathers at the raised tip, then strikes down in front of the wielder.
    private static void verdict(VertexConsumer sink, Matrix4f pose, View view, JudgmentClient.Strike strike,
                                double age, Vec3 fwd, Vec3 side, boolean own) {
        // The moment the gathering phase ends and the downward strike lands, taken from
        // JudgmentChoreo.
        float crossing = JudgmentChoreo.CROSS[3];
        // The lookup returns null when the wielder is not loaded. tipWorld also returns null for
        // non-players or when no tip pose exists, and then the fixed crown offset above the origin
        // is used.
        var wielder = Minecraft.m_91087_().f_91073_.m_6815_(strike.wielder());
        Vec3 crown = wielder == null ? null : tipWorld(wielder, strike.at() + age);
        if (crown == null) crown = strike.origin().m_82520_(0, 2.85, 0)
                .m_82549_(fwd.m_82490_(-0.35)).m_82549_(side.m_82490_(0.2));
        // The gathering phase runs from age 3 up to the crossing, and only for viewers other than
        // the wielder. r ramps from 0 to 1 across it.
        if (age > 3.0 && age < crossing && !own) {
            float r = (float) net.minecraft.util.Mth.m_14008_((age - 3.0) / (crossing - 3.0F), 0, 1);
            // Streaks spiralling in towards the tip.
            for (int k = 0; k < 10; k++) {
                // Each of the 10 streaks loops u from 0 to 1 about every 9.1 ticks, from its own
                // seeded phase. As u grows, the streak spirals in from 1.6 blocks out and 0.8
                // below onto the crown, brightest mid-flight through sin(πu).
                float u = frac((float) (age * 0.11) + rnd(strike.seed() + k * 13L));
                double ang = rnd(strike.seed() + k * 7L) * Math.PI * 2 + u * 2.5;
                Vec3 p = crown.m_82520_(Math.cos(ang) * 1.6 * (1 - u), -0.8 * (1 - u), Math.sin(ang) * 1.6 * (1 - u));
                JudgmentSpear.taper(sink, pose, p, crown.m_82520_(Math.cos(ang - 0.3) * 1.6 * (1 - u * .9), -0.8 * (1 - u * .9),
                        Math.sin(ang - 0.3) * 1.6 * (1 - u * .9)), 0.005f, 0.03f, PALE, 0f,
                        net.minecraft.util.Mth.m_14031_(u * 3.1415927F) * 0.8f * r, view.eye);
            }
            flare(sink, pose, crown, view.left, view.up, 0.2f + 0.4f * r, r * view.near(crown, 1.2f, 1f));
            // The upward crackle from the crown gets a new seed every 2 ticks.
            int tick = (int) (age / 2.0);
            bolt(sink, pose, view, crown,
                    crown.m_82549_(new Vec3(rnd(strike.seed() + tick) - 0.5, 0.9, rnd(strike.seed() + tick + 9) - 0.5)),
                    strike.seed() + tick, 0.012f, PALE, 0.6f * r, 4, 0.3);
        }

        // hitAge counts from the crossing. The ground light lasts 30 ticks, and its colour is GOLD
        // split into 0–1 channels, so a channel of 0x80 becomes about 0.502.
        double hitAge = age - crossing;
        if (hitAge < 0 || hitAge > 30) return;

        // The impact point lies 1.45 blocks ahead of the origin on the flat forward axis, just
        // above the ground.
        Vec3 target = strike.origin().m_82549_(fwd.m_82490_(1.45)).m_82520_(0, 0.05, 0);
        GroundLight.draw(Minecraft.m_91087_().f_91073_, target, 4.2, new float[] {
                (GOLD >> 16 & 255) / 255f, (GOLD >> 8 & 255) / 255f, (GOLD & 255) / 255f
        }, 0.85f * GroundLight.decay(hitAge, 30), sink, pose);

        // The strike, rings and cracks stop at 22 ticks, while the ground light runs on to 30.
        if (hitAge > 22) return;
        {
            Vec3 right = new Vec3(1, 0, 0), n = new Vec3(0, 0, 1);
            // The strike comes from 24 blocks above the target. Family 2 also shifts its source 9
            // blocks sideways, so its travelling head comes in at a slant.
            Vec3 source = target.m_82549_(side.m_82490_(family == 2 ? 9 : 0)).m_82520_(0, 24, 0);
            // up = 2.2 is above 1.5, so family 0 adds the two side branches in strikeDown.
            strikeDown(sink, pose, view, source, target, strike.seed() * 17L, (float) hitAge, 2.2f, side);
            // The flare fades linearly over 16 ticks.
            float alpha = 1f - (float) net.minecraft.util.Mth.m_14008_(hitAge / 16.0, 0, 1);
            flare(sink, pose, target.m_82520_(0, 0.3, 0), view.left, view.up, 1.6f * alpha, alpha);
            // The shock ring eases from 0.4 to 4.6 blocks over 10 ticks, fading as (1−k)², while a
            // thin gold ring stays at 4.2.
            float k = easeOut((float) net.minecraft.util.Mth.m_14008_(hitAge / 10.0, 0, 1));
            JudgmentSpear.ring(sink, pose, target, right, n, 0.4f + 4.2f * k, 0.06f + 0.18f * k,
                    PALE, 0.85f * (1f - k) * (1f - k));
            JudgmentSpear.ring(sink, pose, target, right, n, 4.2f, 0.03f, GOLD, 0.45f * alpha);
            // Nine cracks grow to full length within 3 ticks and fade with the flare.
            cracks(sink, pose, target, strike.seed(), 9, 3.9899998F, easeOut((float) net.minecraft.util.Mth.m_14008_(hitAge / 3.0, 0, 1)), alpha);
        }
    }

    /**
     * World position of the spear tip, posed for the given time. It returns null when the wielder
     * isn't a player or JudgmentPresentation has no tip for that time.
     */
    private static Vec3 tipWorld(net.minecraft.world.entity.Entity wielder, double now) {
        if (!(wielder instanceof net.minecraft.world.entity.player.Player p)) return null;
        Vector3f local = JudgmentPresentation.tpTipAt(p, now);
        if (local == null) return null;
        // Uses the client's own partial tick, so the tip follows the player's interpolated
        // position and body yaw for this frame.
        float pt = Minecraft.m_91087_().m_91296_();
        // The local tip is scaled, rotated by the interpolated body yaw through
        // JudgmentChoreo.toWorld, then lifted by the fixed offset on the next line.
        Vector3f w = JudgmentChoreo.toWorld(local.mul(0.05859375F), net.minecraft.util.Mth.m_14189_(pt, p.f_20884_, p.f_20883_));
        return p.m_20318_(pt).m_82520_(w.x, 1.40625 + w.y, w.z);
    }

    // --- Impact bursts on the entities that were hit ---

    private static void hit(VertexConsumer sink, Matrix4f pose, View view, JudgmentClient.Hit h, double now) {
        // Bursts last 8 ticks and fade linearly over them. Step 3 hits draw nothing here.
        double age = now - h.at();
        if (age > 8 || h.step() == 3) return;
        Minecraft mc = Minecraft.m_91087_();
        float fade = 1f - (float) (age / 8.0);

        // Step 4 is the rebound: two flat rings, one at the impact point and one 1.8 below it,
        // spreading over 6 ticks.
        boolean rebound = h.step() == 4;
        if (rebound) {
            // Horizontal rings spreading from the impact point.
            float k = easeOut((float) net.minecraft.util.Mth.m_14008_(age / 6.0, 0, 1));
            Vec3 right = new Vec3(1, 0, 0), n = new Vec3(0, 0, 1);
            JudgmentSpear.ring(sink, pose, h.point(), right, n, 1f + 3.2f * k, 0.06f + 0.12f * k,
                    PALE, 0.7f * (1f - k) * view.near(h.point(), 1.4f, 1f));
            JudgmentSpear.ring(sink, pose, h.point().m_82520_(0, -1.8, 0), right, n, 0.8f + 2.8f * k, 0.10f,
                    GOLD, 0.45f * (1f - k));
        }
        // Ids whose entity isn't loaded on this client are skipped, so a burst can lose targets
        // without failing.
        for (int id : h.ids()) {
            var e = mc.f_91073_.m_6815_(id);
            if (e == null) continue;
            // Each burst is centred at 55% of the entity's height.
            Vec3 centre = e.m_20182_().m_82520_(0, e.m_20206_() * 0.55, 0);
            // Flare size 0.40, 0.52 and 0.64 for steps 0, 1 and 2, and 0.30 for a rebound.
            float m = rebound ? 0.30f : (0.40f + 0.12f * h.step());
            flare(sink, pose, centre, view.left, view.up, m * fade, fade);
            JudgmentSpear.soft(sink, pose, centre, view.left, view.up, 0.6f * fade, AMBER, 0.35f * fade);
            // Three short sparks off the body.
            if (age < 4) for (int k = 0; k < 3; k++) {
                long box = id * 31L + k * 7 + (long) (h.at() * 3);
                Vec3 tgt = centre.m_82549_(new Vec3(rnd(box) - 0.5, rnd(box + 1) - 0.5, rnd(box + 2) - 0.5)
                        .m_82541_().m_82490_(0.5 + 0.5 * rnd(box + 3)));
                bolt(sink, pose, view, centre, tgt, box, 0.008f, PALE, 0.8f * fade, 3, 0.35);
            }
        }
    }

    // --- Charge: cloud, wind spirals and sparks around the charging player ---

    private static Vec3 twirl(net.minecraft.world.entity.player.Player p, float partialTick) {
        // Point 1.88 above the player's interpolated position. The head rings, the flare and the
        // cloud bolts all aim at it.
        return p.m_20318_(partialTick).m_82520_(0, 1.88, 0);
    }

    private static void chargeShade(VertexConsumer sink, Matrix4f pose, View view, net.minecraft.world.entity.player.Player p,
                                    float progress, double now, float pt) {
        // Age since the charge began. The fade-in smooths over 8 ticks.
        double age = JudgmentPresentation.chargeAge(p.m_19879_(), now);
        float fadeIn = smooth((float) net.minecraft.util.Mth.m_14008_(age / 8.0, 0, 1));
        Vec3 at = p.m_20318_(pt);
        // The cloud sits 7.5 above the player, grows from 1.5 to 4.5 blocks of radius with
        // progress, turns 0.03 per tick and is seeded by player id, so each player keeps a stable
        // cloud shape.
        cloud(sink, pose, view, at.m_82520_(0, 7.5, 0), 1.5f + 3.0f * progress,
                (float) (age * 0.03), 0.6f * fadeIn * (0.4f + 0.6f * progress), p.m_19879_());
        // Three spirals, 120° apart, run from a radius of 2.6 − 0.8·progress inward to 0.7. They
        // spin faster as progress grows.
        for (int k = 0; k < 3; k++)
            spiral(sink, pose, view, at.m_82520_(0, 0.1, 0), 2.6f - 0.8f * progress, 0.7f, 1.6f,
                    age * (0.25 + 0.2 * progress) + k * Math.PI * 2 / 3, WIND, 0.22f * fadeIn);
    }

    private static void chargeLight(VertexConsumer sink, Matrix4f pose, View view, net.minecraft.world.entity.player.Player p,
                                    float progress, double now, float pt) {
        // The light parts fade in over 6 ticks, faster than the shade parts.
        double age = JudgmentPresentation.chargeAge(p.m_19879_(), now);
        float fadeIn = smooth((float) net.minecraft.util.Mth.m_14008_(age / 6.0, 0, 1));
        boolean own = view.self == p; // no head rings or flare in the player's own face
        Vec3 at = p.m_20318_(pt);
        Vec3 n = new Vec3(1, 0, 0), m = new Vec3(0, 0, 1);

        Vec3 tip = twirl(p, pt);
        if (!own) {
            JudgmentSpear.ring(sink, pose, tip, n, m, 1.25f, 0.08f + 0.1f * progress,
                    GOLD, (0.15f + 0.35f * progress) * fadeIn);
            JudgmentSpear.ring(sink, pose, tip, n, m, 1.0f, 0.5f, AMBER, 0.06f + 0.1f * progress);
        }
        // The ground ring tightens from 2.6 to 2.0 blocks as the charge fills.
        JudgmentSpear.ring(sink, pose, at.m_82520_(0, 0.05, 0), n, m, 2.6f - 0.6f * progress, 0.05f, GOLD,
                0.35f * fadeIn);
        // Fully charged: the ground marker pulses.
        boolean ready = progress >= 1f;
        // Once progress reaches 1, pulse swings between 0.5 and 1.0 with a period of about 12.6
        // ticks. Below full charge it stays at 1.
        float pulse = ready ? 0.75f + 0.25f * net.minecraft.util.Mth.m_14031_((float) age * 0.5f) : 1f;
        if (ready) JudgmentSpear.ring(sink, pose, at.m_82520_(0, 0.06, 0), n, m, 2.0f, 0.12f, PALE,
                0.5f * pulse);

        Vec3 centre = at.m_82520_(0, 7.5, 0);
        // Occasional bolts from the cloud down to the spear, more often as the charge grows.
        int gap = (int) (age / 3.0);
        float phase = 1.0f - frac((float) age / 3.0f);
        // The bolt chance per window is 0.25 + 0.75·progress, for example 0.625 at half charge.
        // Because the roll is seeded, a window keeps the same outcome on every frame.
        if (rnd(p.m_19879_() * 13L + gap) < 0.25f + 0.75f * progress) {
            // In the player's own view the bolt lands 2.6 up and 1 block forward instead of at the
            // overhead tip.
            Vec3 towards = own ? at.m_82520_(0, 2.6, 0).m_82549_(forward(p.m_146908_()).m_82490_(1.0)) : tip;
            // The bolt source wanders up to ±1.5·progress blocks around the cloud centre.
            Vec3 source = centre.m_82520_((rnd(gap * 3L) - 0.5) * 3.0f * progress, 0.0,
                    (rnd(gap * 5L) - 0.5) * 3.0f * progress);
            // Both bolts share a seed, so the amber halo follows the white core's exact path.
            bolt(sink, pose, view, source, towards, p.m_19879_() * 101L + gap,
                    0.04f + 0.05f * progress, WHITE, 0.9f * phase * progress, 8, 0.12);
            bolt(sink, pose, view, source, towards, p.m_19879_() * 101L + gap,
                    0.18f, AMBER, 0.3f * phase * progress, 8, 0.12);
        }
        // The DEEP glow under the cloud scales with progress and pulses with the ground marker.
        JudgmentSpear.soft(sink, pose, centre.m_82520_(0, -0.4, 0), n, m, 2.0f + 3.0f * progress, DEEP,
                0.25f * progress * pulse);
        if (!own) flare(sink, pose, tip, view.left, view.up, 0.15f + 0.35f * progress, (0.2f + 0.5f * progress) * fadeIn * pulse);
    }

    // --- Storm: funnel radius at relative height t is rC * (0.32 + 0.62 * t^1.25) ---
    private static double funnel(double rC, double t) {
        // With rC = 4, the radius is 1.28 at the base (t = 0), about 2.32 halfway and 3.76 at the
        // top.
        return rC * (0.32 + 0.62 * Math.pow(t, 1.25));
    }

    private static float height(JudgmentClient.Storm s) {
        // The funnel height grows with the storm's power: power 1 gives 11 blocks.
        return 7f + 4f * s.power;
    }

    private static void stormShade(VertexConsumer softSink, VertexConsumer solidSink, Matrix4f pose, View view,
                                   JudgmentClient.Storm storm, double now, float pt) {
        // standing() is the 0–1 strength of the storm's body. Below 0.01 the shade pass draws
        // nothing for this storm.
        float up = storm.standing(now);
        if (up <= 0.01f) return;
        double age = storm.age(now);
        Vec3 at = storm.center(pt);
        // While closeAt is NaN the funnel keeps its full height. Once closing starts, the height
        // shrinks with `up`.
        float h = height(storm) * (Double.isNaN(storm.closeAt) ? 1f : up);
        double rC = storm.radius;
        // The cloud hangs 0.8 above the funnel top, with a radius of 1.35·rC scaled from 60% to
        // 100% with `up`.
        cloud(softSink, pose, view, at.m_82520_(0, h + 0.8, 0),
                (float) rC * 1.35f * (0.6f + 0.4f * up), (float) (age * 0.04),
                0.75f * up, storm.seed);
        stormDebris(softSink, solidSink, pose, view, storm, at, h, rC, up, age);
        // Light-wind families draw the bands in the additive pass instead.
        if (!lightWind) funnelBands(softSink, pose, view, storm, now, at, h, rC, up, age);
    }

    // Rotating bands up the funnel wall, appearing bottom-first.
    private static void funnelBands(VertexConsumer light, Matrix4f pose, View view, JudgmentClient.Storm storm,
                                    double now, Vec3 at, float h, double rC, float up, double age) {
        // Eighteen rings of bands, evenly spaced up the funnel at t = (i + 0.5)/18.
        for (int i = 0; i < 18; i++) {
            double t = (i + 0.5) / 18.0;
            // Bands appear bottom-first. At age 4, the lowest band gives (0.5 − 0.022)·3 and is
            // fully shown, while the top band is still negative and hidden. A band at height t is
            // complete by age 8·(0.8t + 1/3).
            float spawn = (float) net.minecraft.util.Mth.m_14008_((storm.age(now) / 8.0 - t * 0.8) * 3.0, 0, 1);
            if (spawn <= 0.01f) continue;
            double y = at.f_82480_ + t * h;
            // As `up` falls, the bands pull in to 75% of the funnel radius.
            double r = funnel(rC, t) * (0.75 + 0.25 * up);
            // Low bands turn at 0.5 rad per tick and the top ones at 0.2. The terms i·1.7 and seed
            // % 7 spread the starting angles.
            double a = age * (0.5 - 0.3 * t) + i * 1.7 + storm.seed % 7;
            // The colour blends from DUST at the base to WIND_DARK at the top.
            int sky = mix(DUST, WIND_DARK, (float) t);
            // Four pieces per ring, 90° apart with up to 0.6 rad of seeded jitter, each sweeping
            // 1.5 to 2.4 rad. The pieces alternate between the height-blended colour and WIND.
            for (int q = 0; q < 4; q++) {
                double b = a + q * Math.PI / 2 + rnd(storm.seed + i * 3L + q) * 0.6;
                double w = 1.5 + 0.9 * rnd(storm.seed + i * 7L + q);
                // Lower bands are drawn stronger, at 0.50 near the base against 0.34 at the top.
                float trail = (0.34f + 0.16f * (float) (1 - t)) * spawn * up;
                // Light wind flickers each band in 1.5-tick steps.
                if (lightWind) trail *= 0.35f + 0.65f
                        * rnd(storm.seed + i * 31L + q * 7L + (long) (age / 1.5) * 13L);
                arc(light, pose, view, at.f_82479_, y, at.f_82481_, r, b, w,
                        0.45 + 0.6 * t, q % 2 == 0 ? sky : WIND, trail);
            }
            // A darker inner arc turns 1.35 times as fast, and every third ring adds a thin outer
            // dust arc.
            arc(light, pose, view, at.f_82479_, y + 0.15, at.f_82481_,
                    r * 0.86, a * 1.35 + 1.0, 2.4, 0.35 + 0.4 * t, WIND_DARK, 0.22f * spawn * up);
            if (i % 3 == 0)
                arc(light, pose, view, at.f_82479_, y + 0.2, at.f_82481_,
                        r * 1.1, a * 1.1 + 2.0, 1.1, 0.16, DUST, 0.35f * spawn * up);
        }
    }

    // Debris orbiting inside the funnel, plus dust spirals along the ground.
    private static void stormDebris(VertexConsumer sink, VertexConsumer drawSink, Matrix4f pose, View view,
                                    JudgmentClient.Storm storm, Vec3 at, float h, double rC, float up, double age) {
        // Sixty puffs, each at a seeded height up to 80% of the funnel. They orbit 15% faster than
        // the bands and bob by ±0.25.
        for (int i = 0; i < 60; i++) {
            double t = rnd(storm.seed + i * 11L);
            double y = at.f_82480_ + 0.3 + t * h * 0.8;
            double r = funnel(rC, t) * (0.85 + 0.3 * rnd(storm.seed + i * 3L));
            double a0 = age * (0.5 - 0.3 * t) * 1.15 + rnd(storm.seed + i * 5L) * Math.PI * 2;
            Vec3 debris = new Vec3(at.f_82479_ + Math.cos(a0) * r,
                    y + Math.sin(age * 0.3 + i) * 0.25,
                    at.f_82481_ + Math.sin(a0) * r);
            // Puff sizes run from 0.07 to 0.17, and every third puff uses CLOUD instead of DUST.
            float size = 0.07f + 0.10f * rnd(storm.seed + i * 17L);
            soft(sink, pose, debris, view.left, view.up, size, i % 3 == 0 ? CLOUD : DUST,
                    0.85f * up * view.near(debris, 1.8f, 1f));
        }
        // Four ground spirals, 90° apart, run from rC + 0.8 inward to 90% of the base radius. They
        // go to the solid sink whatever layer the puffs use.
        float skirt = 0.3f * up;
        for (int i = 0; i < 4; i++)
            spiral(drawSink, pose, view, at.m_82520_(0, 0.08, 0), (float) rC + 0.8f,
                    (float) funnel(rC, 0) * 0.9f, 2.4f, age * 0.35 + i * Math.PI / 2, DUST, skirt);
    }

    private static void stormLight(VertexConsumer sink, Matrix4f pose, View view, JudgmentClient.Storm storm,
                                   double now, float pt) {
        // The additive pass for one storm. Unlike stormShade, it keeps going when `up` is 0, so
        // the opening, the bolts and the closing still play.
        double age = storm.age(now);
        float up = storm.standing(now);
        Vec3 at = storm.center(pt);
        float h = height(storm);
        double rC = storm.radius;
        Vec3 right = new Vec3(1, 0, 0), n = new Vec3(0, 0, 1);

        // Opening: a ring races outward and a bolt drops onto the centre.
        if (age < 14.0) {
            // The opening lasts 14 ticks. A ring eases out to 0.5 + 1.2·rC, fading as (1−k)², and
            // a bolt falls from h + 1 onto the centre during the first 6 ticks.
            float k = (float) (age / 14.0);
            JudgmentSpear.ring(sink, pose, at.m_82520_(0, 0.06, 0), right, n,
                    0.5f + (float) rC * 1.2f * easeOut(k), 0.1f + 0.3f * k, PALE, 0.9f * (1f - k) * (1f - k));
            if (age < 6) bolt(sink, pose, view, at.m_82520_(0, h + 1, 0), at, storm.seed, 0.2f, WHITE,
                    (float) (1 - age / 6.0), 10, 0.08);
        }
        // Light-wind families draw their bands here at 80% strength, so they add light instead of
        // shading.
        if (up > 0.01f && lightWind)
            funnelBands(sink, pose, view, storm, now, at, h * (Double.isNaN(storm.closeAt) ? 1f : up), rC, up * 0.8f, age);
        if (up > 0.01f)
            familyStorm(sink, pose, view, storm, now, at, h, rC, up, age);
        if (up > 0.01f) {
            // Two ground rings mark the storm: one just outside its radius and one at 42% of it.
            JudgmentSpear.ring(sink, pose, at.m_82520_(0, 0.05, 0), right, n, (float) (rC + 1.25), 0.04f, GOLD, 0.3f * up);
            JudgmentSpear.ring(sink, pose, at.m_82520_(0, 0.05, 0), right, n, (float) (rC * 0.42), 0.03f, AMBER, 0.25f * up);
            // Thin gold bands on the funnel wall.
            int bands = 13;
            // i takes the values 1, 4, 7 and 10, giving four thin gold bands.
            for (int i = 1; i < bands; i += 3) {
                double t = (i + 0.5) / bands;
                double y = at.f_82480_ + t * h * (Double.isNaN(storm.closeAt) ? 1f : up);
                double r = funnel(rC, t) * 0.98;
                arc(sink, pose, view, at.f_82479_, y, at.f_82481_, r,
                        age * (0.5 - 0.3 * t) * 1.05 + i * 2.3, 0.7, 0.04, GOLD, 0.35f * up);
            }
            // Two arcs of lightning jumping along the wall, reseeded every three ticks.
            int tick = (int) (age / 3.0);
            // phase fades from 1 to 0 across each 3-tick window. Seeds built from the storm seed,
            // the window and k keep each path steady within a window. Each arc starts between 15%
            // and 75% of the height, climbs 0.15 to 0.35 further and spans 0.5 to 1.5 rad.
            float phase = 1f - frac((float) age / 3f);
            for (int k = 0; k < 2; k++) {
                long seed = storm.seed * 7L + tick * 13L + k;
                double t0 = 0.15 + 0.6 * rnd(seed);
                double t1 = t0 + 0.15 + 0.2 * rnd(seed + 1);
                double a0 = rnd(seed + 2) * Math.PI * 2;
                double a1 = a0 + 0.5 + rnd(seed + 3);
                bolt(sink, pose, view,
                        new Vec3(at.f_82479_ + Math.cos(a0) * funnel(rC, t0), at.f_82480_ + t0 * h,
                                at.f_82481_ + Math.sin(a0) * funnel(rC, t0)),
                        new Vec3(at.f_82479_ + Math.cos(a1) * funnel(rC, t1), at.f_82480_ + t1 * h,
                                at.f_82481_ + Math.sin(a1) * funnel(rC, t1)),
                        seed, 0.03f, PALE, 0.75f * phase * up, 6, 0.2);
            }
            // The cloud glow brightens after recent bolts.
            float recent = 0f;
            // recent is the strongest of the bolts younger than 6 ticks, falling linearly. A bolt
            // 3 ticks old gives 0.5 and a cloud glow alpha of (0.12 + 0.2)·up.
            for (JudgmentClient.Bolt b : storm.bolts) {
                double bage = now - b.at();
                if (bage >= 0 && bage < 6) recent = Math.max(recent, (float) (1 - bage / 6.0));
            }
            JudgmentSpear.soft(sink, pose, at.m_82520_(0, h + 0.4, 0), right, n,
                    (float) rC * 1.1f, AMBER, (0.12f + 0.4f * recent) * up);
        }
        // Each recorded bolt wave shows for 12 ticks, with one strike per foot.
        for (JudgmentClient.Bolt b : storm.bolts) {
            double bage = now - b.at();
            if (bage < 0 || bage > 12) continue;
            float flash = bage < 1.0 ? 1f : bage < 2.0 ? 0.3f
                    : bage < 3.0 ? 0.8f : (float) Math.max(0.0, 1.0 - (bage - 3.0) / 2.5);
            // Linear 12-tick fade for the flare and ring at each foot.
            float fade = 1f - (float) (bage / 12.0);
            for (int i = 0; i < b.feet().length; i++) {
                Vec3 foot = b.feet()[i];
                // The seed mixes the storm seed, the wave and the foot index, so each foot's bolt
                // has its own stable shape.
                long seed = storm.seed * 31L + b.wave() * 17L + i;
                // The strike starts above the funnel top, halfway between the storm centre and the
                // foot horizontally.
                Vec3 top = new Vec3(at.f_82479_ + (foot.f_82479_ - at.f_82479_) * 0.5,
                        at.f_82480_ + h + 0.6, at.f_82481_ + (foot.f_82481_ - at.f_82481_) * 0.5);
                // The strike lands above the foot, raised by half of that foot's entry in
                // b.heights().
                Vec3 seat = foot.m_82520_(0, b.heights()[i] * 0.5, 0);
                // Family 3 instead drops its straight beam from 60 blocks directly above the seat.
                if (family == 3) top = seat.m_82520_(0, 60, 0);
                // up = 1 keeps family 0 strikes without side branches.
                strikeDown(sink, pose, view, top, seat, seed, (float) bage, 1f, right);
                flare(sink, pose, seat, view.left, view.up, 0.8f * fade, fade * view.near(seat, 1f, 1f));
                float k = easeOut((float) net.minecraft.util.Mth.m_14008_(bage / 8.0, 0, 1));
                JudgmentSpear.ring(sink, pose, foot.m_82520_(0, 0.06, 0), right, n,
                        0.3f + 1.4f * k, 0.05f, PALE, 0.7f * (1f - k));
            }
        }
        // Closing: a final strike into the centre, a collapsing ring and ground cracks.
        if (!Double.isNaN(storm.closeAt)) {
            // Ticks since closing began. The closing effects run for 28 ticks.
            double closing = now - storm.closeAt;
            if (closing >= 0 && closing < 28) {
                // Full flash for 1.5 ticks, a dip to 0.35 until 2.5, 0.9 until 4, then a linear
                // fade to 0 at 8.
                float flash = closing < 1.5 ? 1f : closing < 2.5 ? 0.35f
                        : closing < 4 ? 0.9f : (float) Math.max(0, 1 - (closing - 4) / 4.0);
                if (flash > 0.01f) {
                    // The final strike starts 4 above the funnel top, and up = 3.0 makes it the
                    // widest strikeDown used.
                    strikeDown(sink, pose, view, at.m_82520_(0, h + 4, 0), at,
                            storm.seed * 5, (float) closing, 3.0f, right);
                    // Only family 0 adds four bolts, 90° apart and turned by seed % 5, from 60% of
                    // the height out to 80% of the radius.
                    for (int k = 0; k < 4 && family == 0; k++) {
                        double a = k * Math.PI / 2 + storm.seed % 5;
                        Vec3 out = at.m_82520_(Math.cos(a) * rC * 0.8, 0.5, Math.sin(a) * rC * 0.8);
                        bolt(sink, pose, view, at.m_82520_(0, h * 0.6, 0), out, storm.seed * 11L + k,
                                0.08f, PALE, 0.7f * flash, 7, 0.2);
                    }
                    JudgmentSpear.soft(sink, pose, at.m_82520_(0, 1, 0), view.left, view.up, (float) rC, AMBER, 0.5f * flash);
                }
                // k2 eases over 12 ticks and fade2 runs over 28. The collapse ring widens from 0.8
                // to 0.8 + 1.7·rC while fading as (1−k2)², and fourteen cracks of radius 1.1·rC
                // grow within 3 ticks.
                float k2 = easeOut((float) net.minecraft.util.Mth.m_14008_(closing / 12.0, 0, 1));
                float fade2 = 1f - (float) net.minecraft.util.Mth.m_14008_(closing / 28.0, 0, 1);
                JudgmentSpear.ring(sink, pose, at.m_82520_(0, 0.07, 0), right, n,
                        0.8f + (float) rC * 1.7f * k2, 0.15f + 0.5f * k2, PALE, 0.9f * (1f - k2) * (1f - k2));
                JudgmentSpear.ring(sink, pose, at.m_82520_(0, 0.06, 0), right, n,
                        (float) rC * (0.4f + 0.9f * k2), 0.08f, GOLD, 0.6f * (1f - k2));
                cracks(sink, pose, at.m_82520_(0, 0.05, 0), storm.seed, 14, (float) rC * 1.1f, easeOut((float) Mth.m_14008_(closing / 3.0, 0, 1)), fade2);
                // Each point in storm.closed gets a small expanding ring.
                for (Vec3 out : storm.closed)
                    JudgmentSpear.ring(sink, pose, out.m_82520_(0, 0.06, 0), right, n,
                            0.3f + 1.2f * k2, 0.06f, PALE, 0.8f * (1f - k2));
            }
        }
    }

    // A strike from top down to seat, shaped by the current family.
    private static void strikeDown(VertexConsumer sink, Matrix4f pose, View view, Vec3 top, Vec3 seat,
                                   long seed, float bage, float up, Vec3 right) {
        // n and m are the world x and z axes, the flat plane for ground shapes.
        Vec3 n = new Vec3(1, 0, 0), m = new Vec3(0, 0, 1);
        // This flash profile serves only the family 0 branch after the switch. For example, bage
        // 1.0 gives 1, 1.5 gives 0.35, 3.0 gives 0.85, 4.9 gives 0.5, and from 6.4 on it gives 0.
        float flash = bage < 1.2 ? 1f : bage < 2.2 ? 0.35f
                : bage < 3.4 ? 0.85f : (float) Math.max(0.0, 1.0 - (bage - 3.4) / 3.0);
        switch (family) {
            case 2 -> {
                // A head travels from top to seat over two ticks, then bursts at the seat.
                float rise = (float) net.minecraft.util.Mth.m_14008_(bage / 2f, 0, 1);
                Vec3 tip = top.m_165921_(seat, rise * rise);
                if (bage < 2f) {
                    // The trail tapers start 30% and 60% of the way from top to the current head,
                    // so the trail stays behind the head.
                    JudgmentSpear.taper(sink, pose, top.m_165921_(tip, 0.3), tip, 0.05f * up, 0.5f * up, AMBER, 0f, 0.8f, view.eye);
                    JudgmentSpear.taper(sink, pose, top.m_165921_(tip, 0.6), tip, 0.02f * up, 0.25f * up, WHITE, 0f, 0.9f, view.eye);
                    JudgmentSpear.soft(sink, pose, tip, view.left, view.up, 0.6f * up, PALE, 0.9f);
                    return;
                }
                // The burst decays as e^(−(bage−2)/3): 1 at landing and about 0.37 three ticks
                // later.
                float decay = (float) Math.exp(-(bage - 2.0F) / 3.0);
                JudgmentSpear.soft(sink, pose, seat.m_82520_(0, 0.5, 0), view.left, view.up, 1.6f * up, GOLD, 0.7f * decay);
                JudgmentSpear.soft(sink, pose, seat.m_82520_(0, 0.5, 0), view.left, view.up, 0.7f * up, WHITE, 0.9f * decay);
                // Eight sparks, 45° apart with seeded jitter, reach further out as the decay
                // falls.
                for (int i = 0; i < 8; i++) {
                    double ang = i * Math.PI / 4 + rnd(seed + i) * 0.5;
                    JudgmentSpear.taper(sink, pose, seat, seat.m_82520_(
                            Math.cos(ang) * up * (0.8 + 1.2 * (1 - decay)),
                            0.4 + rnd(seed + i * 3) * up,
                            Math.sin(ang) * up * (0.8 + 1.2 * (1 - decay))),
                            0.02f * up, 0.12f * up, AMBER, 0f, 0.8f * decay, view.eye);
                }
                return;
            }
            case 3 -> {
                // A straight beam with a hexagon spreading on the ground.
                float fade = 1f - net.minecraft.util.Mth.m_14036_((bage - 3f) / 4f, 0f, 1f);
                float width = 0.08f * up * (0.6f + 0.4f * flash);
                JudgmentSpear.taper(sink, pose, top, seat, width * 3.0f, width * 3.0f, AMBER, 0.25f * fade, 0.4f * fade, view.eye);
                JudgmentSpear.taper(sink, pose, top, seat, width, width, WHITE, 0.80f * fade, 0.95f * fade, view.eye);
                float k = easeOut(net.minecraft.util.Mth.m_14036_((bage) / 6f, 0f, 1f));
                // The hexagon's corners sit at 30° + 60°·i, with a radius growing from 0.4 to 1.6
                // (times up) over 6 ticks while fading out.
                for (int i = 0; i < 6; i++) {
                    double ang = i * Math.PI / 3 + Math.PI / 6;
                    double far = ang + Math.PI / 3;
                    double r = (0.4 + 1.2 * k) * up;
                    JudgmentSpear.ribbon(sink, pose, seat.m_82520_(Math.cos(ang) * r, 0.06, Math.sin(ang) * r),
                            seat.m_82520_(Math.cos(far) * r, 0.06, Math.sin(far) * r),
                            0.04f * up, GOLD, 0.8f * (1f - k), view.eye);
                }
                JudgmentSpear.soft(sink, pose, seat.m_82520_(0, 0.3, 0), view.left, view.up, 0.9f * up, GOLD, 0.6f * fade);
                return;
            }
            case 1 -> {
                // A beam with a lens-shaped outline opening along the given direction at the seat.
                float decay = (float) Math.exp(-bage / 3.0);
                JudgmentSpear.taper(sink, pose, top, seat, 0.03f * up, 0.12f * up, WHITE, 0.5f * decay, 0.95f * decay, view.eye);
                JudgmentSpear.taper(sink, pose, top, seat, 0.2f * up, 0.6f * up, GOLD, 0.2f * decay, 0.5f * decay, view.eye);
                // The lens opens over 4 ticks.
                float k = easeOut(net.minecraft.util.Mth.m_14036_(bage / 4f, 0f, 1f));
                Vec3 r = seat.m_82520_(0, 0.08, 0);
                // Sixteen steps run na from −1 to 1 along `right`, scaled by up. Each step is
                // offset to both sides along right × world-up by ha, tracing a closed lens. ha is
                // 0 at the ends and 0.45·up·k at the middle.
                for (int i = 0; i < 16; i++) {
                    double na = -1 + 2 * i / 16.0, nb = -1 + 2 * (i + 1) / 16.0;
                    double ha = Math.pow(Math.max(0, 1 - na * na), 0.85) * 0.45 * up * k;
                    double hb = Math.pow(Math.max(0, 1 - nb * nb), 0.85) * 0.45 * up * k;
                    JudgmentSpear.ribbon(sink, pose, r.m_82549_(right.m_82490_(na * up)).m_82520_(0, 0, 0).m_82549_(right.m_82537_(new Vec3(0, 1, 0)).m_82541_().m_82490_(ha)),
                            r.m_82549_(right.m_82490_(nb * up)).m_82549_(right.m_82537_(new Vec3(0, 1, 0)).m_82541_().m_82490_(hb)), 0.05f * up, GOLD, 0.9f * decay, view.eye);
                    JudgmentSpear.ribbon(sink, pose, r.m_82549_(right.m_82490_(na * up)).m_82546_(right.m_82537_(new Vec3(0, 1, 0)).m_82541_().m_82490_(ha)),
                            r.m_82549_(right.m_82490_(nb * up)).m_82546_(right.m_82537_(new Vec3(0, 1, 0)).m_82541_().m_82490_(hb)), 0.05f * up, GOLD, 0.9f * decay, view.eye);
                }
                JudgmentSpear.soft(sink, pose, r, view.left, view.up, 0.9f * up, GOLD, 0.6f * decay);
                return;
            }
            // Family 0 leaves the switch and draws the shared jagged bolt below; the other
            // families return from their own cases.
            default -> {} // family 0: jagged lightning below
        }
        // After flash drops to 0 at bage 6.4, family 0 strikes draw nothing.
        if (flash <= 0.01f) return;
        // Both bolts share a seed: a white core 0.055·up wide and an amber halo 0.14·up wide on
        // the same path, plus a chain of soft glows.
        bolt(sink, pose, view, top, seat, seed, 0.055f * up, WHITE, flash, 11, 0.09);
        bolt(sink, pose, view, top, seat, seed, 0.14f * up, AMBER, 0.35f * flash, 11, 0.09);
        glowAlong(sink, pose, view, top, seat, 0.5f * up, AMBER, 0.15f * flash);
        // Only callers with up above 1.5 get side branches, which are the verdict (2.2) and the
        // storm closing (3.0). They start 9 and 14 above the seat and end to either side along
        // `right`.
        if (up > 1.5f) {
            bolt(sink, pose, view, seat.m_82520_(0, 9, 0), seat.m_82549_(right.m_82490_(2.4)).m_82520_(0, 2.5, 0), seed * 23L, 0.05f, PALE, 0.6f * flash, 5, 0.25);
            bolt(sink, pose, view, seat.m_82520_(0, 14, 0), seat.m_82549_(right.m_82490_(-2.8)).m_82520_(0, 4, 0), seed * 29L, 0.05f, PALE, 0.5f * flash, 5, 0.25);
        }
        JudgmentSpear.soft(sink, pose, seat.m_82520_(0, 0.6, 0), view.left, view.up, 1.1f * up, AMBER, 0.5f * flash);
    }

    // Extra storm decoration per family; family 0 has none.
    private static void familyStorm(VertexConsumer sink, Matrix4f pose, View view, JudgmentClient.Storm storm,
                                    double now, Vec3 at, float h, double rC, float up, double age) {
        // n and right are the world z and x axes, used for flat rings.
        Vec3 right = new Vec3(1, 0, 0), n = new Vec3(0, 0, 1);
        switch (family) {
            case 1 -> {
                // A lens-shaped outline above the funnel, tied to recent strikes.
                Vec3 crown = at.m_82520_(0, h + 0.4, 0);
                // The lens is half the storm radius across, built from 24 segments along x and
                // mirrored in z by s = −1 and +1. Each bolt wave younger than 6 ticks adds fading
                // gold links from the crown to 1 above each foot.
                float span = (float) rC * 0.5f;
                for (int i = 0; i < 24; i++) {
                    double na = -1 + 2 * i / 24.0, nb = -1 + 2 * (i + 1) / 24.0;
                    double ha = Math.pow(Math.max(0, 1 - na * na), 0.85) * span * 0.45;
                    double hb = Math.pow(Math.max(0, 1 - nb * nb), 0.85) * span * 0.45;
                    for (int s = -1; s <= 1; s += 2)
                        JudgmentSpear.ribbon(sink, pose, crown.m_82520_(na * span, 0, s * ha),
                                crown.m_82520_(nb * span, 0, s * hb), 0.12f, GOLD, 0.9f * up, view.eye);
                }
                JudgmentSpear.ring(sink, pose, crown, right, n, span * 0.3f, 0.08f, PALE, 0.8f * up);
                JudgmentSpear.soft(sink, pose, crown.m_82492_(0, 0.2, 0), right, n, span * 0.9f, GOLD, 0.35f * up);
                for (JudgmentClient.Bolt b : storm.bolts) {
                    double bage = now - b.at();
                    if (bage < 0 || bage > 6) continue;
                    for (Vec3 foot : b.feet())
                        JudgmentSpear.taper(sink, pose, crown, foot.m_82520_(0, 1, 0), 0.05f, 0.12f, GOLD,
                                0.4f * (float) (1 - bage / 6.0), 0.6f * (float) (1 - bage / 6.0), view.eye);
                }
            }
            case 2 -> {
                // Embers rising around the funnel wall.
                for (int i = 0; i < 50; i++) {
                    // Fifty embers. u runs 0.03 per tick, looping about every 33 ticks from a
                    // seeded phase, and gives the ember's height fraction. Each draws a short tail
                    // 0.2 rad back and 0.3 lower, brightest mid-climb through sin(πu).
                    float u = frac((float) (age * 0.03) + rnd(storm.seed + i * 7L));
                    double t = u;
                    double r = funnel(rC, t) * (0.8 + 0.3 * rnd(storm.seed + i * 3L));
                    double a = age * (0.6 - 0.3 * t) + rnd(storm.seed + i * 5L) * Math.PI * 2;
                    Vec3 head = new Vec3(at.f_82479_ + Math.cos(a) * r, at.f_82480_ + t * h,
                            at.f_82481_ + Math.sin(a) * r);
                    JudgmentSpear.taper(sink, pose,
                            new Vec3(at.f_82479_ + Math.cos(a - 0.2) * r, at.f_82480_ + t * h - 0.3,
                                    at.f_82481_ + Math.sin(a - 0.2) * r), head, 0.01f, 0.08f, i % 3 == 0 ? PALE : GOLD, 0f,
                            0.9f * up * Mth.m_14031_(u * 3.1415927F) * view.near(head, 1.4f, 1f), view.eye);
                }
                JudgmentSpear.soft(sink, pose, at.m_82520_(0, 1, 0), view.left, view.up, (float) rC * 0.9f, AMBER, 0.3f * up);
            }
            case 3 -> {
                // Hexagons climbing the wall, alternating spin, and vertical ribs.
                for (int i = 0; i < 5; i++) {
                    // Five hexagons spaced 0.2 apart in t climb the full funnel every 50 ticks and
                    // wrap through frac. Alternate hexagons spin opposite ways and fade to 0 at
                    // base and top through sin(πt).
                    double t = frac((float) (age * 0.02 + i / 5.0));
                    double r = funnel(rC, t) * 1.02;
                    double y = at.f_82480_ + t * h;
                    double spin = age * 0.02 * (i % 2 == 0 ? 1 : -1);
                    for (int j = 0; j < 6; j++) {
                        double a = spin + j * Math.PI / 3;
                        double b = a + Math.PI / 3;
                        Vec3 p = new Vec3(at.f_82479_ + Math.cos(a) * r, y, at.f_82481_ + Math.sin(a) * r);
                        JudgmentSpear.ribbon(sink, pose, p,
                                new Vec3(at.f_82479_ + Math.cos(b) * r, y, at.f_82481_ + Math.sin(b) * r), 0.05f, PALE,
                                0.6f * up * (float) Math.sin(t * Math.PI) * view.near(p, 1.4f, 1f), view.eye);
                    }
                }
                // Eight ribs, 45° apart, run from the base radius to the top radius and turn 0.08
                // rad per tick. Near-eye fading is measured 30% of the way up each rib.
                for (int i = 0; i < 8; i++) {
                    double a = age * 0.08 + i * Math.PI / 4;
                    double mid = funnel(rC, 0.5) * 1.05;
                    Vec3 lo = new Vec3(at.f_82479_ + Math.cos(a) * funnel(rC, 0.0), at.f_82480_,
                            at.f_82481_ + Math.sin(a) * funnel(rC, 0.0));
                    Vec3 hi = new Vec3(at.f_82479_ + Math.cos(a) * funnel(rC, 1.0), at.f_82480_ + h,
                            at.f_82481_ + Math.sin(a) * funnel(rC, 1.0));
                    JudgmentSpear.ribbon(sink, pose, lo, hi, 0.04f, GOLD,
                            0.45f * up * view.near(lo.m_165921_(hi, 0.3), 1.4f, 1f), view.eye);
                }
            }
            default -> {}
        }
    }

    // ---- Helpers ----

    // Family 0 uses the star flare; the others a soft glow with four streaks.
    private static void flare(VertexConsumer sink, Matrix4f pose, Vec3 at, Vec3 right, Vec3 up, float size, float alpha) {
        // Family 0 hands size and alpha to JudgmentSpear.star unchanged. Only the other families
        // skip drawing below 0.01 alpha.
        if (family == 0) { JudgmentSpear.star(sink, pose, at, right, up, size, alpha); return; }
        if (alpha <= 0.01f) return;
        // A white core at half size, a gold glow at 1.3 times size, and four tapers pointing into
        // `at`: horizontal ones 3.2·size long and vertical ones 1.5·size.
        JudgmentSpear.soft(sink, pose, at, right, up, size * 0.5f, WHITE, 0.85f * alpha);
        JudgmentSpear.soft(sink, pose, at, right, up, size * 1.3f, GOLD, 0.35f * alpha);
        // The eye position for the streaks comes from the client here, not from the View that the
        // other helpers use.
        Vec3 eye = Minecraft.m_91087_().f_91063_.m_109153_().m_90583_();
        JudgmentSpear.taper(sink, pose, at.m_82546_(right.m_82490_(size * 3.2)), at, size * 0.004f, size * 0.030f, PALE, 0f, 0.85f * alpha, eye);
        JudgmentSpear.taper(sink, pose, at.m_82549_(right.m_82490_(size * 3.2)), at, size * 0.004f, size * 0.030f, PALE, 0f, 0.85f * alpha, eye);
        JudgmentSpear.taper(sink, pose, at.m_82546_(up.m_82490_(size * 1.5)), at, size * 0.004f, size * 0.040f, WHITE, 0f, 0.9f * alpha, eye);
        JudgmentSpear.taper(sink, pose, at.m_82549_(up.m_82490_(size * 1.5)), at, size * 0.004f, size * 0.040f, WHITE, 0f, 0.9f * alpha, eye);
    }

    // A rotating cluster of soft puffs.
    private static void cloud(VertexConsumer sink, Matrix4f pose, View view, Vec3 center, float radius, float spin,
                              float alpha, long seed) {
        // Twenty-six puffs. u is the radial fraction, and the square root spreads puffs evenly
        // over the disc's area.
        if (alpha <= 0.01f) return;
        int n = 26;
        for (int i = 0; i < n; i++) {
            float u = rnd(seed * 31 + i * 7L);
            // Inner puffs turn faster (1.2·spin at the centre, 0.6·spin at the edge), so the cloud
            // shears as it spins.
            double angle = spin * (1.2 - 0.6 * u) + rnd(seed * 17 + i * 13L) * Math.PI * 2;
            double rr = radius * Math.sqrt(u);
            // Inner puffs hang up to 0.4 lower, plus a seeded vertical jitter of ±0.45.
            Vec3 at = center.m_82520_(Math.cos(angle) * rr, (rnd(seed + i * 3L) - 0.5) * 0.9 - 0.4 * (1 - u), Math.sin(angle) * rr);
            // Puff size scales with radius from 0.32 to 0.60 of it, plus 0.6. Every fourth puff
            // uses CLOUD_LIT, and alpha falls from 0.85 at the centre to 0.55 at the edge.
            float size = radius * (0.32f + 0.28f * rnd(seed + i * 5L)) + 0.6f;
            int color = i % 4 == 0 ? CLOUD_LIT : CLOUD;
            JudgmentSpear.soft(sink, pose, at, view.left, view.up, size, color, alpha * (0.55f + 0.3f * (1 - u)));
        }
    }

    // A curved band along a horizontal circle, tallest and brightest in its middle.
    private static void arc(VertexConsumer sink, Matrix4f pose, View view, double cx, double y, double cz,
                            double r, double angle, double sweep, double wandH, int color, float alpha) {
        // Twelve steps cover `sweep` radians from `angle`. Anything fainter than 0.005 is skipped.
        if (alpha <= 0.005f) return;
        int steps = 12;
        Vec3 pPrev = null, pNext = null;
        float pA = 0;
        for (int i = 0; i <= steps; i++) {
            float u = (float) i / steps;
            double a = angle + sweep * u;
            // The wobble depends on both angle and height, so stacked arcs don't line up.
            double bow = Math.sin(a * 3 + y) * 0.08; // not a perfect circle
            Vec3 s = new Vec3(cx + Math.cos(a) * r, y + bow, cz + Math.sin(a) * r);
            // The band height runs from 40% of wandH at the ends to 100% in the middle. Its top
            // edge leans outward by a quarter of that height.
            float w = (float) wandH * (0.4f + 0.6f * Mth.m_14031_(u * (float) Math.PI));
            Vec3 b = s.m_82520_(0, -w * 0.5, 0);
            Vec3 t = s.m_82520_(Math.cos(a) * w * 0.25, w * 0.5, Math.sin(a) * w * 0.25);
            // Alpha is sin(πu), so both ends vanish, and the top vertices get 40% of the bottom's
            // alpha.
            float aa = alpha * Mth.m_14031_(u * (float) Math.PI) * view.near(s, 1.6f, 1.4f);
            if (pPrev != null) {
                // Corner order is previous bottom, bottom, top, previous top, matching the alpha
                // arguments.
                quad(sink, pose, pPrev, b, t, pNext, color, pA, aa, aa * 0.4f, pA * 0.4f);
            }
            pPrev = b;
            pNext = t;
            pA = aa;
        }
    }

    // A flat spiral strip from radius r0 to r1, slowly rising.
    private static void spiral(VertexConsumer sink, Matrix4f pose, View view, Vec3 base, float r0, float r1,
                               float turn, double phase, int color, float alpha) {
        // Sixteen steps from r0 to r1 over `turn` radians, rising from 0.05 to 0.35. Alpha is
        // sin(πu), so both ends fade.
        int steps = 16;
        Vec3 prev = null;
        float prevA = 0;
        for (int i = 0; i <= steps; i++) {
            float u = (float) i / steps;
            double r = Mth.m_14179_(u, r0, r1);
            double a = phase + u * turn;
            Vec3 p = base.m_82520_(Math.cos(a) * r, 0.05 + u * 0.3, Math.sin(a) * r);
            float pa = alpha * Mth.m_14031_(u * (float) Math.PI) * view.near(p, 1.4f, 1f);
            if (prev != null) {
                // The strip is widened at right angles to its direction in the horizontal plane,
                // with a half-width growing from 0.06 to 0.12.
                Vec3 w = p.m_82546_(prev).m_82537_(new Vec3(0, 1, 0)).m_82541_().m_82490_(0.06 + 0.06 * u);
                quad(sink, pose, prev.m_82546_(w), p.m_82546_(w), p.m_82549_(w), prev.m_82549_(w), color, prevA, pa, pa, prevA);
            }
            prev = p;
            prevA = pa;
        }
    }

    // Radial jagged cracks on the ground, narrowing towards their ends.
    private static void cracks(VertexConsumer sink, Matrix4f pose, Vec3 at, long seed, int count, float radius,
                               float grow, float alpha) {
        if (alpha <= 0.01f) return;
        for (int i = 0; i < count; i++) {
            // Cracks sit at evenly spaced angles with ±0.25 rad of seeded jitter. Each reaches 55%
            // to 100% of the radius, times grow.
            double a = i * Math.PI * 2 / count + (rnd(seed + i) - 0.5) * 0.5;
            float len = radius * (0.55f + 0.45f * rnd(seed + i * 3L)) * grow;
            Vec3 prev = at;
            int segs = 4;
            // Four segments per crack, each with its own angular jitter. The half-width drops from
            // 0.056 to 0.014, and alpha from full to 40% at the tip.
            for (int s = 1; s <= segs; s++) {
                double jit = (rnd(seed + i * 11L + s) - 0.5) * 0.5;
                Vec3 p = at.m_82520_(Math.cos(a + jit) * len * s / segs, 0.02, Math.sin(a + jit) * len * s / segs);
                Vec3 w = p.m_82546_(prev).m_82537_(new Vec3(0, 1, 0)).m_82541_()
                        .m_82490_(0.07f * (1f - (float) s / (segs + 1)));
                float a0 = alpha * (1f - (float) (s - 1) / segs * 0.6f);
                float a1 = alpha * (1f - (float) s / segs * 0.6f);
                quad(sink, pose, prev.m_82546_(w), p.m_82546_(w), p.m_82549_(w), prev.m_82549_(w), GOLD, a0, a1, a1, a0);
                prev = p;
            }
        }
    }

    // Jagged lightning from one point to another; inner joints are offset sideways.
    private static void bolt(VertexConsumer sink, Matrix4f pose, View view, Vec3 from, Vec3 to, long seed,
                             float width, int color, float alpha, int segs, double jag) {
        // Returns on near-zero alpha or a zero-length span, which would have no direction to build
        // axes from.
        if (alpha <= 0.01f) return;
        Vec3 d = to.m_82546_(from);
        double len = d.m_82553_();
        if (len < 0.001) return;
        // Two unit axes at right angles to the bolt, for the sideways jitter.
        Vec3[] n = across(d.m_82490_(1.0 / len));
        Vec3 prev = from;
        for (int i = 1; i <= segs; i++) {
            Vec3 p = from.m_82549_(d.m_82490_((float) i / segs));
            // Only interior joints move, so the bolt always meets both end points exactly. Offsets
            // reach ±0.5·len·jag on each axis: a 10-block bolt with jag 0.09 moves up to 0.45. The
            // same seed gives the same shape, so callers change the seed to re-shape.
            if (i < segs)
                p = p.m_82549_(n[0].m_82490_((rnd(seed * 5 + i) - 0.5) * len * jag))
                        .m_82549_(n[1].m_82490_((rnd(seed * 7 + i) - 0.5) * len * jag));
            // Each segment fades near the viewer's own eye from 0.8 blocks out.
            JudgmentSpear.ribbon(sink, pose, prev, p, width, color, alpha * view.near(p, 0.8f, 0.8f), view.eye);
            prev = p;
        }
    }

    // Soft glows spaced along a line.
    private static void glowAlong(VertexConsumer sink, Matrix4f pose, View view, Vec3 from, Vec3 to, float size,
                                  int color, float alpha) {
        if (alpha <= 0.01f) return;
        // At least 3 steps, otherwise about one glow per 0.9·size of length. A 24-block strike
        // with size 1.1 gives 24 steps, which is 25 glows.
        int steps = Math.max(3, (int) (from.m_82554_(to) / (size * 0.9)));
        for (int i = 0; i <= steps; i++) {
            Vec3 p = from.m_165921_(to, (double) i / steps);
            JudgmentSpear.soft(sink, pose, p, view.left, view.up, size, color, alpha * view.near(p, 1f, 1f));
        }
    }

    // Two unit vectors perpendicular to dir and to each other.
    private static Vec3[] across(Vec3 dir) {
        // Crossing with world up fails for a vertical direction, so the x axis is used there
        // instead. The second axis is dir × first, normalised.
        Vec3 side = dir.m_82537_(new Vec3(0, 1, 0));
        if (side.m_82556_() < 0.0001) side = dir.m_82537_(new Vec3(1, 0, 0));
        Vec3 a = side.m_82541_();
        return new Vec3[] {a, dir.m_82537_(a).m_82541_()};
    }

    private static void soft(VertexConsumer sink, Matrix4f pose, Vec3 at, Vec3 right, Vec3 up, float size, int color,
                             float alpha) {
        // Thin pass-through, so the debris code can call soft() like the other local helpers.
        JudgmentSpear.soft(sink, pose, at, right, up, size, color, alpha);
    }

    private static void quad(VertexConsumer sink, Matrix4f pose, Vec3 a, Vec3 b, Vec3 c, Vec3 d,
                             int rgb, float a0, float a1, float a2, float a3) {
        // Splits 0xRRGGBB into channels. Alphas are given per corner, in the order a, b, c, d.
        int r = rgb >> 16 & 255, g = rgb >> 8 & 255, bl = rgb & 255;
        v(sink, pose, a, r, g, bl, a0);
        v(sink, pose, b, r, g, bl, a1);
        v(sink, pose, c, r, g, bl, a2);
        v(sink, pose, d, r, g, bl, a3);
    }

    private static void v(VertexConsumer sink, Matrix4f pose, Vec3 p, int r, int g, int b, float a) {
        // Alpha is scaled to 0–255, rounded and limited to that range: 0.5 becomes 128, and
        // anything above 1 stays 255.
        sink.m_252986_(pose, (float) p.f_82479_, (float) p.f_82480_, (float) p.f_82481_)
                .m_6122_(r, g, b, Mth.m_14045_(Math.round(a * 255f), 0, 255)).m_5752_();
    }

    // Linear blend of two RGB colours.
    private static int mix(int a, int b, float t) {
        // t is limited to 0–1 and each channel is rounded on its own: mixing 0x000000 and 0xFFFFFF
        // at 0.5 gives 0x808080.
        float k = Mth.m_14036_(t, 0, 1);
        return Math.round((a >> 16 & 255) + ((b >> 16 & 255) - (a >> 16 & 255)) * k) << 16
                | Math.round((a >> 8 & 255) + ((b >> 8 & 255) - (a >> 8 & 255)) * k) << 8
                | Math.round((a & 255) + ((b & 255) - (a & 255)) * k);
    }

    // Stateless hash of a seed to [0, 1).
    private static float rnd(long seed) {
        // The same seed always gives the same value, which is why every animated shape builds its
        // seeds from fixed ids, tick windows and indices. The top 24 bits over 2^24 give steps of
        // 1/16777216.
        long z = seed * -7046029254386353131L + 7146057691288625177L;
        z = (z ^ (z >>> 31)) * -4658895280553007687L;
        return ((z ^ (z >>> 29)) >>> 40) / 16777216f;
    }

    private static float frac(float x) {
        // Floor-based, so negative inputs also land in [0, 1): −0.25 gives 0.75.
        return x - (float) Math.floor(x);
    }

    private static float smooth(float x) {
        // Smoothstep on a limited input: 0.25 gives 0.15625 and 0.5 gives 0.5.
        float t = Mth.m_14036_(x, 0, 1);
        return t * t * (3 - 2 * t);
    }

    private static float easeOut(float x) {
        // Cubic ease-out: fast start, gentle stop. 0.5 gives 0.875.
        float t = 1 - Mth.m_14036_(x, 0, 1);
        return 1 - t * t * t;
    }

    /**
     * Subclassing RenderType gives access to its protected state constants. The private
     * constructor exists only to satisfy the superclass.
     */
    private static final class Types extends RenderType {
        private Types(String n, com.mojang.blaze3d.vertex.VertexFormat f, com.mojang.blaze3d.vertex.VertexFormat.Mode m,
                      int b, boolean cr, boolean s, Runnable st, Runnable cl) {
            super(n, f, m, b, cr, s, st, cl);
        }

        static RenderType shade() {
            // Builds the quad type used by the shade pass, with a 65536-byte buffer. Vertices
            // written by v() supply only a position and a colour.
            return RenderType.m_173215_("judgment_wind", DefaultVertexFormat.f_85815_,
                    VertexFormat.Mode.QUADS, 65536, false, true,
                    RenderType.CompositeState.m_110628_().m_173292_(f_173104_)
                            .m_110685_(f_110139_).m_110661_(f_110110_)
                            .m_110663_(f_110113_).m_110687_(f_110115_)
                            .m_110691_(false));
        }
    }
}

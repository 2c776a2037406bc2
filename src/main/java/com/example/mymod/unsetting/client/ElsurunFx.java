/*
 * Draws the client side of a scripted night scene, driven by the scene age from ElsurunClient.age.
 * Pure functions of that age (moon, night, herNight) turn it into strengths from 0 to 1, which
 * three groups of handlers read. The AFTER_SKY handler draws the sky layers, the fog handler tints
 * the fog, and the world handler draws the tears, pillar, brow arc and stones into one shared GLOW
 * buffer. The world handler runs at AFTER_WEATHER, or at the LateWorld event when ShaderCompat
 * defers world effects. A nested MOD-bus class registers an overlay that fades timed subtitle
 * lines in and out over the same age.
 */
package com.example.mymod.unsetting.client;

import com.example.mymod.Divine.colossus.ColossusFrame;
import com.example.mymod.Divine.colossus.ColossusGait;
import com.example.mymod.Divine.colossus.client.ColossusClient;
import com.example.mymod.client.FxBuffers;
import com.example.mymod.client.LevelStageMatrix;
import com.example.mymod.client.ShaderCompat;
import com.example.mymod.networking.ElsurunPacket;
import com.example.mymod.prototype.usurper.client.UsurperFx;
import com.example.mymod.prototype.usurper.client.UsurperRenderTypes;
import com.example.mymod.unsetting.ElsurunShow;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.util.Random;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RegisterGuiOverlaysEvent;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.client.event.ViewportEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * Client effects of the Elsurun scene: the moon and night skies, the tears that
 * gather and fly to the moon, the moon pillar, the brow arc, the thrown stones and
 * the subtitle lines.
 */
@Mod.EventBusSubscriber(modid = "fantasyweapons", value = Dist.CLIENT)
public final class ElsurunFx {

    private ElsurunFx() {}

    /** Her light colour: cool white-blue. */
    static final float SR = 0.80f;

    static final float SG = 0.88f;

    static final float SB = 1.0f;

    /** Where the moon sits in the sky. */
    public static final Vec3 MOON = new Vec3(0.18, 0.57, -0.80).m_82541_();

    /**
     * Extends RenderType only so the class can reach the protected factory and state members it
     * inherits; it is never built as an object.
     */
    private static final class Types extends RenderType {

        /** Translucent smoke layer drawn after the glow. */
        static final RenderType SMOKE = m_173215_(
                "fantasyweapons_elsurun_smoke",
                DefaultVertexFormat.f_85815_,
                VertexFormat.Mode.QUADS,
                32768,
                false,
                true,
                RenderType.CompositeState.m_110628_()
                        .m_173292_(f_173104_)
                        .m_110685_(f_110139_)
                        .m_110661_(f_110110_)
                        .m_110663_(f_110113_)
                        .m_110687_(f_110115_)
                        .m_110691_(false));

        private Types(
                String name,
                VertexFormat format,
                VertexFormat.Mode mode,
                int bufferSize,
                boolean affectsCrumbling,
                boolean sortOnUpload,
                Runnable setupState,
                Runnable clearState) {
            // Passes every argument straight through; the constructor exists only because the
            // superclass has no no-argument one.
            super(name, format, mode, bufferSize, affectsCrumbling, sortOnUpload, setupState, clearState);
        }
    }

    /**
     * Exposed alias of Types.SMOKE, used by draw for the smoke pass that runs after the GLOW pass.
     */
    static final RenderType SMOKE = Types.SMOKE;

    /** Cubic smoothstep over 0..1. */
    static float smooth(double t) {
        float x = (float) Mth.m_14008_(t, 0.0, 1.0);

        // The input is clamped first, so values outside 0..1 give exactly 0 or 1; for example t =
        // 0.25 gives 0.0625 * 2.5 = 0.15625.
        return x * x * (3.0f - 2.0f * x);
    }

    /** Ease-out over 0..1: starts fast and ends soft. */
    static double ease(double t) {
        // The power 2.2 makes early progress fast; for example t = 0.5 gives 1 - 0.5^2.2, about
        // 0.78.
        return 1.0 - Math.pow(1.0 - Mth.m_14008_(t, 0.0, 1.0), 2.2);
    }

    /** How strongly the moon shows at this scene phase. */
    static float moon(double at) {
        // Nothing shows before age 270, which is exactly where the fade-in below starts from zero.
        if (at < 270.0) {
            return 0.0f;
        }

        // Ramps from age 270 to 330; for example at age 300 the ramp input is 0.5 and the strength
        // is 0.5.
        float in = smooth((at - 250.0 - 20.0) / 60.0);

        // ElsurunJudgment.moonGone scales the result down, so the moon dims as that value rises
        // towards 1.
        return in * (1.0f - ElsurunJudgment.moonGone());
    }

    /** How strongly the night falls at this scene phase. */
    static float night(double at) {
        // Once ElsurunClient.fallen reports true, the night is dropped at once rather than faded.
        if (at < 140.0 || ElsurunClient.fallen()) {
            return 0.0f;
        }

        // The fade-in runs from age 140 to 186.
        float in = smooth((at - 140.0) / 46.0);

        // The fade-out runs from age 530 to 620; for example at age 575 the strength is 1 * (1 -
        // 0.5) = 0.5.
        return in * (1.0f - smooth((at - 520.0 - 10.0) / 90.0));
    }

    /** The dark sky around her, fading out once the moon is broken. */
    static float herNight(double at, float partial) {
        if (at < 370.0) {
            return 0.0f;
        }

        // A negative value from broken means the moon has not broken yet; a value of zero or more
        // is taken as time since the break.
        double since = ElsurunJudgment.broken(partial);
        // Fades in from age 370 to 450.
        float in = smooth((at - 370.0) / 80.0);

        if (since >= 0.0) {
            // After the break the dark sky fades out over 60 units of time since the break.
            return in * (1.0f - smooth(since / 60.0));
        }

        // Without a break, the dark sky is cut only when she has fallen and no judgment is
        // running.
        return ElsurunClient.fallen() && !ElsurunJudgment.running() ? 0.0f : in;
    }

    /** The unit direction from the camera to her (or to the rise place while she has no pose). */
    static Vec3 towardHer(float partial) {
        // to is the camera position, so the result points from the camera towards her.
        Vec3 to = Minecraft.m_91087_().f_91063_.m_109153_().m_90583_();
        ColossusGait.Pose pose = ColossusClient.pose(-7311, partial);
        double[] m = ElsurunShow.risePlace();
        // While there is no pose, the rise place at height 40 stands in as her position.
        Vec3 from = pose != null ? pose.centre : ElsurunClient.at(m[0], 40.0, m[1]);
        Vec3 toward = from.m_82546_(to);

        // When the offset is too short to give a direction, the fixed -Z direction is returned
        // instead, so callers never receive a degenerate vector.
        return toward.m_82556_() < 1.0 ? new Vec3(0.0, 0.0, -1.0) : toward.m_82541_();
    }

    private static void herSky(MultiBufferSource.BufferSource source, Matrix4f m, float alpha, float partial) {
        // Adding 0.22 upwards before normalising lifts the centre of her sky a little above the
        // line of sight to her.
        Vec3 away = towardHer(partial).m_82520_(0.0, 0.22, 0.0).m_82541_();
        Vec3 right = away.m_82537_(new Vec3(0.0, 1.0, 0.0));

        // If away points almost straight up, the right vector would vanish, so a fixed X axis is
        // used instead.
        if (right.m_82556_() < 1.0e-6) {
            right = new Vec3(1.0, 0.0, 0.0);
        }
        else {
            right = right.m_82541_();
        }

        Vec3 up = right.m_82537_(away).m_82541_();
        // At 97 units out the disc sits inside the 100-unit distance used by the moon and the
        // night dome.
        Vec3 at = away.m_82490_(97.0);
        double radius = 86.0;
        VertexConsumer shade = source.m_6299_(UsurperRenderTypes.SHADE);
        int rings = 14;

        for (int i = 0; i < rings; i++) {
            double inner = radius * i / rings;
            double outer = radius * (i + 1) / rings;
            // Alpha stays full inside 45% of the radius and falls to zero at the rim; for example
            // a ring edge at 72.5% of the radius gets 0.5.
            float ain = 1.0f - smooth((inner / radius - 0.45) / 0.55);
            float aout = 1.0f - smooth((outer / radius - 0.45) / 0.55);
            float f = (float) (inner / radius);

            disc(
                    shade,
                    m,
                    at,
                    right,
                    up,
                    inner,
                    outer,
                    0.05f + 0.05f * f,
                    0.07f + 0.07f * f,
                    0.21f + 0.12f * f,
                    0.95f * alpha * ain,
                    0.95f * alpha * aout);
        }

        // The SHADE pass is closed here, before the SKY buffer is taken, so the dark field is
        // drawn ahead of the stars laid on it.
        source.m_109912_(UsurperRenderTypes.SHADE);
        VertexConsumer sky = source.m_6299_(UsurperRenderTypes.SKY);
        // A fixed seed gives the same random sequence each frame, so the stars keep their places;
        // the number and order of nextDouble calls in the loop must stay the same or the stars
        // jump between frames.
        Random rnd = new Random(5150L);
        // World time plus the partial tick drives the twinkle smoothly between ticks; without a
        // level it stays at zero.
        double time = Minecraft.m_91087_().f_91073_ == null
                      ? 0.0
                      : Minecraft.m_91087_().f_91073_.m_46467_() + partial;

        for (int i = 0; i < 110; i++) {
            double angle = rnd.nextDouble() * Math.PI * 2.0;
            // Taking the square root spreads the stars evenly over the disc's area instead of
            // bunching them at its centre.
            double dist = Math.sqrt(rnd.nextDouble()) * radius * 0.80;
            Vec3 s = at.m_82549_(right.m_82490_(Math.cos(angle) * dist)).m_82549_(up.m_82490_(Math.sin(angle) * dist));
            // Each star twinkles between 0.1 and 1.0 at its own speed, and the index i offsets its
            // phase.
            float twinkle = (float) (0.55 + 0.45 * Math.sin(time * (0.04 + rnd.nextDouble() * 0.08) + i));
            // Stars fade between 35% and 80% of the radius; since dist never exceeds 80%, the
            // outermost stars reach zero.
            float edge = 1.0f - smooth((dist / radius - 0.35) / 0.45);

            disc(
                    sky,
                    m,
                    s,
                    right,
                    up,
                    0.0,
                    0.20 + rnd.nextDouble() * 0.28,
                    0.90f,
                    0.94f,
                    1.0f,
                    0.95f * twinkle * edge * alpha,
                    0.0f);
        }

        source.m_109912_(UsurperRenderTypes.SKY);
    }

    private static void nightSky(MultiBufferSource.BufferSource source, Matrix4f m, float alpha, float partial) {
        VertexConsumer shade = source.m_6299_(UsurperRenderTypes.SHADE);
        // 32 slices around and 10 bands up give 320 quads for the dome.
        int lon = 32;
        int lat = 10;

        for (int j = 0; j < lat; j++) {
            // Bands span elevations from -12 to 90 degrees, 10.2 degrees each, so the dome reaches
            // a little below the horizon.
            double l0 = Math.toRadians(-12.0 + 102.0 * j / lat);
            double l1 = Math.toRadians(-12.0 + 102.0 * (j + 1) / lat);
            // Elevations below the horizon are clamped to 0, so they take the horizon colour.
            float h0 = (float) Math.max(0.0, Math.sin(l0));
            float h1 = (float) Math.max(0.0, Math.sin(l1));

            for (int i = 0; i < lon; i++) {
                double a0 = Math.PI * 2.0 * i / lon;
                double a1 = Math.PI * 2.0 * (i + 1) / lon;

                // The four dome calls give one quad's corners in order around it: (a0,l0),
                // (a1,l0), (a1,l1), (a0,l1).
                dome(shade, m, a0, l0, h0, alpha);
                dome(shade, m, a1, l0, h0, alpha);
                dome(shade, m, a1, l1, h1, alpha);
                dome(shade, m, a0, l1, h1, alpha);
            }
        }

        source.m_109912_(UsurperRenderTypes.SHADE);
        VertexConsumer sky = source.m_6299_(UsurperRenderTypes.SKY);
        // Fixed seed for the same reason as in herSky: star places and speeds must not change
        // between frames.
        Random rnd = new Random(90210L);
        double time = Minecraft.m_91087_().f_91073_ == null
                      ? 0.0
                      : Minecraft.m_91087_().f_91073_.m_46467_() + partial;

        for (int i = 0; i < 150; i++) {
            double a = rnd.nextDouble() * Math.PI * 2.0;
            // The sine of elevation is drawn evenly from 0.08 to 1, which spreads the stars evenly
            // over the upper sphere and keeps them at least about 4.6 degrees above the horizon.
            double latd = 0.08 + 0.92 * rnd.nextDouble();
            double el = Math.asin(latd);
            Vec3 dir = new Vec3(Math.cos(a) * Math.cos(el), Math.sin(el), Math.sin(a) * Math.cos(el));
            // At 99 units the stars sit just in front of the 100-unit dome.
            Vec3 at = dir.m_82490_(99.0);
            Vec3 right = dir.m_82537_(new Vec3(0.0, 1.0, 0.0)).m_82541_();
            Vec3 up = right.m_82537_(dir).m_82541_();
            float twinkle = (float) (0.55 + 0.45 * Math.sin(time * (0.04 + rnd.nextDouble() * 0.08) + i));

            disc(sky, m, at, right, up, 0.0, 0.22 + rnd.nextDouble() * 0.30, 0.90f, 0.94f, 1.0f, 0.95f * twinkle * alpha, 0.0f);
        }

        source.m_109912_(UsurperRenderTypes.SKY);
    }

    private static void dome(VertexConsumer consumer, Matrix4f m, double a, double l, float horizon, float alpha) {
        Vec3 point = new Vec3(Math.cos(a) * Math.cos(l), Math.sin(l), Math.sin(a) * Math.cos(l)).m_82490_(100.0);
        // h is 1 at the horizon and 0 at the zenith, so the dome runs from a lighter blue at the
        // horizon (about 0.12, 0.17, 0.36) to 0.05, 0.07, 0.20 overhead.
        float h = 1.0f - horizon;

        UsurperFx.v(consumer, m, point, 0.05f + 0.07f * h, 0.07f + 0.10f * h, 0.20f + 0.16f * h, 0.93f * alpha);
    }

    /**
     * Tints the fog towards blue-black during the night, and while looking towards her
     * under her own dark sky.
     */
    @SubscribeEvent
    public static void nightHaze(ViewportEvent.ComputeFogColor event) {
        if (!ElsurunClient.active()) {
            return;
        }

        double at = ElsurunClient.age((float) event.getPartialTick());
        // The general night darkens the fog to at most 85%.
        float keep = 0.85f * night(at);
        float herKeep = herNight(at, (float) event.getPartialTick());

        if (herKeep > 0.0f) {
            Vector3f look = Minecraft.m_91087_().f_91063_.m_109153_().m_253058_();
            Vec3 gaze = new Vec3(look.x(), look.y(), look.z());
            // toward is 0 when the value from m_82526_ is 0.72 or less and reaches 1 at 0.97, so
            // the tint applies only when the view is turned towards her.
            float toward = smooth((towardHer((float) event.getPartialTick()).m_82526_(gaze) - 0.72) / 0.25);

            // The stronger of the two tints wins; they are not added.
            keep = Math.max(keep, 0.85f * herKeep * toward);
        }

        if (keep <= 0.0f) {
            return;
        }

        // keep is the weight given to the fixed blue-black target in each channel.
        event.setRed(Mth.m_14179_(keep, event.getRed(), 0.10f));
        event.setGreen(Mth.m_14179_(keep, event.getGreen(), 0.14f));
        event.setBlue(Mth.m_14179_(keep, event.getBlue(), 0.30f));
    }

    @SubscribeEvent
    public static void sky(RenderLevelStageEvent event) {
        // Sky layers are drawn only at the AFTER_SKY stage; this handler receives every stage.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_SKY) {
            return;
        }

        if (!ElsurunClient.active()) {
            return;
        }

        double at = ElsurunClient.age(event.getPartialTick());
        float moon = moon(at);
        float moonKeep = moon * (1.0f - 0.6f * ElsurunJudgment.moonGone());
        double since = ElsurunJudgment.broken(event.getPartialTick());
        float herMoon = herNight(at, event.getPartialTick());

        // Her sky is drawn before the break check, so it also shows while the moon is breaking.
        if (herMoon > 0.003f) {
            herSky(FxBuffers.get(), LevelStageMatrix.forStage(event.getPoseStack()), herMoon, event.getPartialTick());
        }

        // For 80 units after the break, the breaking effect replaces the whole moon and night sky
        // below.
        if (since >= 0.0 && since < 80.0) {
            breaking(event, since);

            return;
        }

        float starsOut = night(at);

        // Skipped when every layer would be invisible, which avoids building buffers for nothing.
        if (moon <= 0.003f && moonKeep <= 0.003f && starsOut <= 0.003f) {
            return;
        }

        Matrix4f m = LevelStageMatrix.forStage(event.getPoseStack());
        Vec3 away = MOON;
        Vec3 right = away.m_82537_(new Vec3(0.0, 1.0, 0.0)).m_82541_();
        Vec3 up = right.m_82537_(away).m_82541_();
        Vec3 at2 = away.m_82490_(100.0);
        /** The moon starts as a small disc and grows to full size. */
        double scale = 0.35 + 0.65 * ease((at - 250.0 - 20.0) / 60.0);

        MultiBufferSource.BufferSource source = FxBuffers.get();

        if (starsOut > 0.003f) {
            nightSky(source, m, starsOut, event.getPartialTick());
        }

        /** Dark surround around the moon. */
        VertexConsumer shade = source.m_6299_(UsurperRenderTypes.SHADE);
        // Twelve rings out to 64 units, with alpha falling from full at the centre to zero at the
        // rim.
        int ringSteps = 12;
        double ringRadius = 64.0;

        for (int i = 0; i < ringSteps; i++) {
            double a = ringRadius * i / ringSteps;
            double b = ringRadius * (i + 1) / ringSteps;
            float fa = 1.0f - smooth(a / ringRadius);
            float fb = 1.0f - smooth(b / ringRadius);

            disc(shade, m, at2, right, up, a, b, 0.13f, 0.18f, 0.41f, 0.72f * moonKeep * fa, 0.72f * moonKeep * fb);
        }

        // The moon radius runs from about 2.17 units when small to 6.2 units at full size.
        double r = 6.2 * scale;

        disc(shade, m, at2, right, up, 0.0, r, 0.93f, 0.95f, 1.0f, 0.94f * moon, 0.94f * moon);
        // A 0.35-unit rim fades the disc's edge to transparent.
        disc(shade, m, at2, right, up, r, r + 0.35, 0.93f, 0.95f, 1.0f, 0.94f * moon, 0.0f);

        /** Maria: darker patches on the moon's face. */
        double[][] maria = {
                { -0.30, 0.30, 0.26 },
                { -0.10, 0.36, 0.20 },
                { -0.38, 0.02, 0.18 },
                { 0.12, 0.10, 0.17 },
                { 0.26, 0.32, 0.12 },
                { 0.00, -0.30, 0.13 },
                { 0.34, -0.18, 0.09 } };

        // Each patch gives its offset along right and up, and its radius, as fractions of the moon
        // radius r, so the patches scale with the growing moon.
        for (double[] patch : maria) {
            Vec3 mare = at2.m_82549_(right.m_82490_(patch[0] * r)).m_82549_(up.m_82490_(patch[1] * r));

            disc(shade, m, mare, right, up, 0.0, patch[2] * r, 0.70f, 0.76f, 0.88f, 0.50f * moon, 0.05f * moon);
        }

        // SHADE is closed before the SKY pass so the halo and stars are drawn after the moon's
        // face.
        source.m_109912_(UsurperRenderTypes.SHADE);

        VertexConsumer sky = source.m_6299_(UsurperRenderTypes.SKY);

        /** Pale halo around the disc and a scattering of stars close in. */
        disc(sky, m, at2, right, up, r * 1.02, r * 2.4, 0.80f, 0.88f, 1.0f, 0.12f * moon, 0.0f);
        // This halo overlaps the first one between 2.2r and 2.4r, so there is no gap between them.
        disc(sky, m, at2, right, up, r * 2.2, r * 5.0, 0.80f, 0.88f, 1.0f, 0.06f * moon, 0.0f);

        // Fixed seed so these nearby stars keep their places between frames.
        Random rnd = new Random(1729L);
        double time = Minecraft.m_91087_().f_91073_ == null
                      ? 0.0
                      : Minecraft.m_91087_().f_91073_.m_46467_() + event.getPartialTick();

        for (int i = 0; i < 36; i++) {
            double a = rnd.nextDouble() * Math.PI * 2.0;
            // Stars fall from 11 to 45 units from the moon's centre, outside the disc.
            double d = 11.0 + rnd.nextDouble() * 34.0;
            Vec3 s = at2.m_82549_(right.m_82490_(Math.cos(a) * d)).m_82549_(up.m_82490_(Math.sin(a) * d));
            float twinkle = (float) (0.55 + 0.45 * Math.sin(time * (0.05 + rnd.nextDouble() * 0.08) + i));

            // Alpha falls with distance through 1 - d/48; a star at 45 units keeps only 6.25%.
            disc(sky, m, s, right, up, 0.0, 0.35 + rnd.nextDouble() * 0.25, 0.90f, 0.94f, 1.0f, 0.90f * twinkle * (float) (1.0 - d / 48.0) * moonKeep, 0.0f);
        }

        source.m_109912_(UsurperRenderTypes.SKY);
    }

    /** The moon breaking: a fading dark field, fragments drifting apart and falling, and a flare. */
    private static void breaking(RenderLevelStageEvent event, double since) {
        Matrix4f m = LevelStageMatrix.forStage(event.getPoseStack());
        Vec3 away = MOON;
        Vec3 right = away.m_82537_(new Vec3(0.0, 1.0, 0.0)).m_82541_();
        Vec3 up = right.m_82537_(away).m_82541_();
        Vec3 at = away.m_82490_(100.0);
        MultiBufferSource.BufferSource source = FxBuffers.get();
        // The dark field and the fragments fade out together over the first 70 units after the
        // break.
        float left = 1.0f - smooth(since / 70.0);

        VertexConsumer shade = source.m_6299_(UsurperRenderTypes.SHADE);

        disc(shade, m, at, right, up, 0.0, 26.0, 0.16f, 0.22f, 0.44f, 0.20f * left, 0.13f * left);
        disc(shade, m, at, right, up, 26.0, 58.0, 0.16f, 0.22f, 0.44f, 0.13f * left, 0.0f);

        Random rnd = new Random(66L);

        for (int i = 0; i < 9; i++) {
            // Nine fragments are spaced evenly around the moon, each nudged by up to 0.4 radians.
            double a = Math.PI * 2.0 * i / 9.0 + rnd.nextDouble() * 0.4;
            double drift = 0.08 + rnd.nextDouble() * 0.10;
            // Fragments move outwards in a straight line and drop with the square of time; at
            // since = 60 one with drift 0.08 is about 30 units out and 7.2 units lower.
            Vec3 s = at.m_82549_(right.m_82490_(Math.cos(a) * (1.5 + since * drift * 6.0))).m_82549_(up.m_82490_(Math.sin(a) * (1.5 + since * drift * 6.0) - since * since * 0.0020));

            disc(shade, m, s, right, up, 0.0, 1.4 + rnd.nextDouble() * 1.4, 0.93f, 0.95f, 1.0f, 0.90f * left, 0.90f * left);
        }

        source.m_109912_(UsurperRenderTypes.SHADE);

        VertexConsumer sky = source.m_6299_(UsurperRenderTypes.SKY);
        /** A flare that swells and fades in the first moments. */
        float flare = (float) Math.max(0.0, 1.0 - since / 14.0);

        // The flare is at full strength at the break, with radius 8, and grows to 38 as it fades
        // to nothing at since = 14.
        disc(sky, m, at, right, up, 0.0, 8.0f + 30.0f * (1.0f - flare), 0.80f, 0.88f, 1.0f, flare, 0.0f);

        source.m_109912_(UsurperRenderTypes.SKY);
    }

    /** A flat ring between two radii, alpha running from the inner edge to the outer. */
    static void disc(
            VertexConsumer consumer, Matrix4f m, Vec3 at, Vec3 right, Vec3 up,
            double inner, double outer, float r, float g, float b, float a0, float a1) {
        // Rings whose two edges are both near transparent are skipped entirely.
        if (a0 <= 0.002f && a1 <= 0.002f) {
            return;
        }

        // Forty segments per ring; each gives one four-vertex face.
        int steps = 40;

        for (int i = 0; i < steps; i++) {
            double t0 = Math.PI * 2.0 * i / steps;
            double t1 = Math.PI * 2.0 * (i + 1) / steps;

            // The vertices run inner t0, inner t1, outer t1, outer t0; with inner 0 the inner edge
            // collapses to the centre and the ring becomes a filled disc.
            UsurperFx.v(consumer, m, at.m_82549_(right.m_82490_(Math.cos(t0) * inner)).m_82549_(up.m_82490_(Math.sin(t0) * inner)), r, g, b, a0);
            UsurperFx.v(consumer, m, at.m_82549_(right.m_82490_(Math.cos(t1) * inner)).m_82549_(up.m_82490_(Math.sin(t1) * inner)), r, g, b, a0);
            UsurperFx.v(consumer, m, at.m_82549_(right.m_82490_(Math.cos(t1) * outer)).m_82549_(up.m_82490_(Math.sin(t1) * outer)), r, g, b, a1);
            UsurperFx.v(consumer, m, at.m_82549_(right.m_82490_(Math.cos(t0) * outer)).m_82549_(up.m_82490_(Math.sin(t0) * outer)), r, g, b, a1);
        }
    }

    @SubscribeEvent
    public static void render(RenderLevelStageEvent event) {
        // World effects are drawn at AFTER_WEATHER, unless ShaderCompat defers them to the late
        // event below.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_WEATHER) {
            return;
        }

        if (ShaderCompat.deferWorldFx()) {
            return;
        }

        draw(event.getPoseStack(), event.getPartialTick());
    }

    /** With shaders deferring world effects, the scene is drawn at the late stage instead. */
    @SubscribeEvent
    public static void late(ShaderCompat.LateWorld event) {
        // Draws with the pose stack and partial tick carried by the late event.
        draw(event.levelPose(), event.partialTick());
    }

    private static void draw(PoseStack worldLeveled, float partial) {
        Minecraft mc = Minecraft.m_91087_();

        if (!ElsurunClient.active() || mc.f_91073_ == null) {
            return;
        }

        // Nothing is drawn during a shadow pass.
        if (ShaderCompat.shadowPass()) {
            return;
        }

        double at = ElsurunClient.age(partial);

        // A negative age means the scene has not reached its start.
        if (at < 0.0) {
            return;
        }

        Vec3 camera = mc.f_91063_.m_109153_().m_90583_();
        MultiBufferSource.BufferSource source = FxBuffers.get();
        /** World positions are drawn relative to the camera. */
        worldLeveled.m_85836_();
        // Translating by the negative camera position means callers pass world positions and get
        // them drawn relative to the camera.
        worldLeveled.m_85837_(-camera.f_82479_, -camera.f_82480_, -camera.f_82481_);

        // The finally block pops the pushed pose even if drawing throws, so the stack stays
        // balanced for later renderers.
        try {
            Matrix4f m = LevelStageMatrix.forStage(worldLeveled);
            Fog fog = Fog.now(camera);

            ElsurunArmy.draw(source, m, camera, at, partial, fog);

            SaintApparition.draw(m, camera, at);

            // One GLOW buffer is shared by the light, tears, pillar, brow, stones and judgment,
            // then closed once at the end.
            VertexConsumer consumer = source.m_6299_(UsurperRenderTypes.GLOW);

            SaintApparition.light(consumer, m, camera, at);
            tears(consumer, m, camera, at);
            pillar(consumer, m, camera, at);
            brow(consumer, m, camera, at, partial);
            stones(consumer, m, camera, at, partial, fog);
            ElsurunJudgment.draw(consumer, m, camera, partial);
            source.m_109912_(UsurperRenderTypes.GLOW);

            // The smoke layer goes after the GLOW pass is closed, so it is drawn over the glow.
            ElsurunJudgment.drawShade(source.m_6299_(SMOKE), m, camera, partial);
            source.m_109912_(SMOKE);
        } finally {
            worldLeveled.m_85849_();
        }
    }

    /** This frame's fog, read from the current render state. */
    record Fog(float start, float end, float r, float g, float b) {

        static Fog now(Vec3 camera) {
            float[] color = RenderSystem.getShaderFogColor();

            // Captures the fog start, end and colour from RenderSystem once, so every stone in the
            // frame uses the same values.
            return new Fog(RenderSystem.getShaderFogStart(), RenderSystem.getShaderFogEnd(), color[0], color[1], color[2]);
        }

        /** 0 before the fog starts, 1 at its end. */
        float at(double from) {
            // An empty or inverted fog range counts as no fog at all.
            if (end <= start) {
                return 0.0f;
            }

            // Linear between the two ends; for example with start 20 and end 100, a distance of 60
            // gives 0.5.
            return (float) Mth.m_14008_((from - start) / (end - start), 0.0, 1.0);
        }
    }

    /**
     * Where the tears gather: above the midpoint of the two tear points, at a clear
     * height sampled once per call.
     */
    static Vec3 meeting() {
        ElsurunPacket call = ElsurunClient.call();
        Vec3 mid = call.tear().m_82549_(call.keptTear()).m_82490_(0.5);

        // The height scan runs only when a new call arrives, keyed by its calledAt value, not on
        // every frame.
        if (meetingOf != call.calledAt()) {
            meetingOf = call.calledAt();
            meetingHeight = clearHeight(mid);
        }

        return mid.m_82520_(0.0, meetingHeight, 0.0);
    }

    /**
     * Starts at Long.MIN_VALUE so the first call to meeting scans for a height.
     */
    private static long meetingOf = Long.MIN_VALUE;

    /**
     * Used until the first scan replaces it.
     */
    private static double meetingHeight = 16.0;

    private static final String LEADER = "unsetting.fantasyweapons.speaker.moon_leader";
    private static final String SAINT = "unsetting.fantasyweapons.speaker.saint";
    private static final int LEADER_COLOUR = 0xA9CBFF;
    private static final int SAINT_COLOUR = 0xE4ECFF;
    private static final int TOLD = 0xFFD27A;

    /** The lowest height from 10 up to 24 above the point whose surrounding box is all air, else 24. */
    private static double clearHeight(Vec3 at) {
        ClientLevel level = Minecraft.m_91087_().f_91073_;

        if (level == null) {
            return 16.0;
        }

        // Checks heights 10 to 23 in whole steps, returning the first that is clear.
        for (double h = 10.0; h < 24.0; h += 1.0) {
            boolean clear = true;

            // The box is 7 by 11 by 7 blocks centred on the candidate point, 539 block checks per
            // height; the && clear conditions end the loops at the first solid block.
            for (int dy = -5; dy <= 5 && clear; dy++) {
                for (int dx = -3; dx <= 3 && clear; dx++) {
                    for (int dz = -3; dz <= 3 && clear; dz++) {
                        if (!level.m_8055_(BlockPos.m_274561_(at.f_82479_ + dx, at.f_82480_ + h + dy, at.f_82481_ + dz)).m_60795_()) {
                            clear = false;
                        }
                    }
                }
            }

            if (clear) {
                return h;
            }
        }

        // When no height up to 23 is clear, 24 is used.
        return 24.0;
    }

    /** The two tears fly to the meeting point, hold there, then shoot up towards the moon. */
    private static void tears(VertexConsumer consumer, Matrix4f m, Vec3 camera, double at) {
        ElsurunPacket call = ElsurunClient.call();

        // Tears exist only from age 100 to 320.
        if (at < 100.0 || at > 320.0) {
            return;
        }

        Vec3 meet = meeting();
        double age;

        // Flight in: from age 100 to 150 each tear travels from its own point to the meeting
        // point.
        if (at < 150.0) {
            age = (at - 100.0) / 50.0;

            for (int i = 0; i < 2; i++) {
                Vec3 from = i == 0 ? call.tear() : call.keptTear();
                // Eased progress; for example halfway through, at age 125, a tear has covered
                // about 78% of its path.
                Vec3 p = from.m_165921_(meet, ease(age));
                // The sideways sway shrinks to nothing on arrival, and the lift peaks at 2.5 units
                // halfway.
                p = p.m_82520_(Math.sin(at * 0.11 + i * 2) * 0.4 * (1.0 - age), Math.sin(age * Math.PI) * 2.5, 0.0);

                // The tear grows from 0.55 to 0.8 in size, fades in over the first 8 units of age,
                // and its 13-unit offset keeps the two twinkles out of step.
                tear(consumer, m, camera, p, 0.55 + 0.25 * age, at + i * 13, smooth((at - 100.0) / 8.0));
                // The trail starts 0.12 of the way behind the tear, clamped at the start point.
                UsurperFx.streak(consumer, m, camera, from.m_165921_(meet, ease(Math.max(0.0, age - 0.12))), p, 0.12, SR, SG, SB, 0.0f, 0.35f);
            }

            return;
        }

        if (at < 250.0) {
            /** The hold: a flash as they meet, then a steady tear that shrinks before the flight. */
            age = at - 150.0;

            // A white flash on meeting, growing from radius 2 to 10 and fading over 8 units.
            if (age < 8.0) {
                UsurperFx.glow(consumer, m, camera, meet, 2.0 + age, 1.0f, 1.0f, 1.0f, (float) (1.0 - age / 8.0) * 0.8f);
            }

            // Full size until age 160, then shrinks to 0.28 by age 180 and holds there until the
            // flight.
            double close = 1.0 - 0.72 * smooth((at - 180.0 + 20.0) / 20.0);

            tear(consumer, m, camera, meet.m_82520_(0.0, Math.sin(at * 0.07) * 0.25, 0.0), close, at, 1.0f);

            return;
        }

        age = at - 250.0;

        /** Accelerating flight towards the moon. */
        double u = Math.min(1.0, age / 60.0);
        // The power 2.4 makes the flight start slow and speed up; halfway, at age 280, the tear is
        // about 53 units out, and it reaches 280 at age 310.
        double reach = 280.0 * Math.pow(u, 2.4);
        Vec3 p = meet.m_82549_(MOON.m_82490_(reach));
        // The tear fades from age 295 and reaches zero at 320, where the early return above cuts
        // it off.
        float fade = 1.0f - smooth((age - 45.0) / 25.0);

        tear(consumer, m, camera, p, 1.0 + reach * 0.012, at, fade);
        /** A trail behind the flying tear. */
        UsurperFx.streak(consumer, m, camera, meet.m_82549_(MOON.m_82490_(Math.max(0.0, reach - 30.0))), p, 0.3 + reach * 0.004, SR, SG, SB, 0.0f, 0.5f * fade);
    }

    /** One tear of light: a soft bloom, a white core, four slowly turning spokes and an upward streak. */
    private static void tear(VertexConsumer consumer, Matrix4f m, Vec3 camera, Vec3 centre, double size, double at, float alpha) {
        // Tears that would be nearly invisible are skipped.
        if (alpha <= 0.003f) {
            return;
        }

        // The twinkle ranges from 0.7 to 1.0 and also stretches the spokes.
        float twinkle = 0.85f + 0.15f * (float) Math.sin(at * 0.3);

        UsurperFx.glow(consumer, m, camera, centre, 2.4 * size, SR, SG, SB, 0.45f * alpha * twinkle);
        UsurperFx.glow(consumer, m, camera, centre, 0.6 * size, 1.0f, 1.0f, 1.0f, 0.95f * alpha);

        /** Spokes lie in the plane facing the camera. */
        Vec3 toward = camera.m_82546_(centre).m_82541_();
        Vec3 right = toward.m_82537_(new Vec3(0.0, 1.0, 0.0));

        // When the camera is straight above or below the tear, a fixed X axis replaces the
        // vanished right vector.
        if (right.m_82556_() < 1.0e-6) {
            right = new Vec3(1.0, 0.0, 0.0);
        }
        else {
            right = right.m_82541_();
        }

        Vec3 up = toward.m_82537_(right).m_82541_();
        // The spokes turn slowly, 0.01 radians per unit of age.
        double spin = at * 0.01;

        for (int i = 0; i < 4; i++) {
            double a = spin + i * Math.PI / 2.0;
            Vec3 s = right.m_82490_(Math.cos(a)).m_82549_(up.m_82490_(Math.sin(a)));

            // Even spokes are 3.2 size units long and odd ones 2.2, giving a long and short cross;
            // each fades to nothing at its tip.
            UsurperFx.streak(consumer, m, camera, centre, centre.m_82549_(s.m_82490_((i % 2 == 0 ? 3.2 : 2.2) * size * twinkle)), 0.14 * size, 1.0f, 1.0f, 1.0f, 0.90f * alpha, 0.0f);
        }

        UsurperFx.streak(consumer, m, camera, centre, centre.m_82520_(0.0, 0.9 * size, 0.0), 0.45 * size, 1.0f, 1.0f, 1.0f, 0.80f * alpha, 0.0f);
    }

    /** The rise place at ground height. */
    private static Vec3 risePlace() {
        double[] m = ElsurunShow.risePlace();

        // Horizontal placement comes from ElsurunClient.at and height from ElsurunClient.ground at
        // the same scene coordinates.
        return new Vec3(ElsurunClient.at(m[0], 0.0, m[1]).f_82479_, ElsurunClient.ground(m[0], m[1]), ElsurunClient.at(m[0], 0.0, m[1]).f_82481_);
    }

    /**
     * The moon pillar: a shaft of light comes down from the moon onto the rise place,
     * with rings and rising motes at its foot, then a faint beam follows her.
     */
    private static void pillar(VertexConsumer consumer, Matrix4f m, Vec3 camera, double at) {
        // The pillar starts at age 330.
        double fall = at - 330.0;

        if (fall < 0.0) {
            return;
        }

        Vec3 place = risePlace();
        // The shaft's top is 260 units from the place along the moon direction.
        Vec3 top = place.m_82549_(MOON.m_82490_(260.0));
        double climb = 190.0;

        // The descending shaft lasts 190 units, then fades out over the next 60.
        if (fall < climb + 60.0) {
            // The foot comes down from the top to the place over about 30 units.
            double lower = ease(fall / 30.0);
            Vec3 foot = top.m_165921_(place, lower);
            // Fades in over the first 6 units and out from 190 to 250.
            float via = smooth(fall / 6.0) * (1.0f - smooth((fall - climb) / 60.0));

            // Three streaks from wide and faint to narrow and bright make the shaft's soft edge
            // and core.
            UsurperFx.streak(consumer, m, camera, top, foot, 44.0, SR, SG, SB, 0.10f * via, 0.16f * via);
            UsurperFx.streak(consumer, m, camera, top, foot, 18.0, SR, SG, SB, 0.16f * via, 0.30f * via);
            UsurperFx.streak(consumer, m, camera, top, foot, 4.0, 0.95f, 0.97f, 1.0f, 0.25f * via, 0.55f * via);

            // The ground effects start once the foot has almost landed, which is from about 25
            // units after the pillar starts.
            if (lower > 0.98) {
                Vec3 right = new Vec3(1.0, 0.0, 0.0);
                Vec3 fb = new Vec3(0.0, 0.0, 1.0);

                UsurperFx.ring(consumer, m, place.m_82520_(0.0, 0.4, 0.0), right, fb, 18.0, 10.0, SR, SG, SB, 0.30f * via);

                for (int ring = 0; ring < 3; ring++) {
                    // Three rings share a 42-unit cycle, 14 units apart, each spreading from
                    // radius 8 to 48 while thinning and fading.
                    double ph = ((fall + ring * 14) % 42.0) / 42.0;

                    UsurperFx.ring(consumer, m, place.m_82520_(0.0, 0.3, 0.0), right, fb, 8.0 + 40.0 * ph, 2.5 * (1.0 - ph) + 0.4, SR, SG, SB, (float) (1.0 - ph) * 0.40f * via);
                }

                // Fixed seed so each mote keeps its place and speed between frames.
                Random rnd = new Random(311L);

                for (int i = 0; i < 40; i++) {
                    double a = rnd.nextDouble() * Math.PI * 2.0;
                    double rr = Math.sqrt(rnd.nextDouble()) * 22.0;
                    // Each mote rises at its own speed from its own start and wraps back to the
                    // ground; the sine below fades it in at the bottom and out near the top, 50
                    // units up.
                    double h = (fall * (0.006 + rnd.nextDouble() * 0.010) + rnd.nextDouble()) % 1.0;

                    UsurperFx.glow(consumer, m, camera, place.m_82520_(Math.cos(a) * rr, 1.0 + h * 50.0, Math.sin(a) * rr), 0.9, SR, SG, SB, (float) Math.sin(Math.PI * h) * 0.7f * via);
                }
            }
        }

        /** A faint beam from the moon to her attack origin. */
        if (fall > climb && !ElsurunClient.fallen()) {
            // The pose is read with partial 0, not the frame's partial tick.
            ColossusGait.Pose pose = ColossusClient.pose(-7311, 0.0f);

            if (pose == null) {
                return;
            }

            Vec3 far = ColossusFrame.attackOrigin(pose);
            // The beam fades in from 190 to 250 and dims as the moon goes.
            float up = smooth((fall - climb) / 60.0) * (1.0f - ElsurunJudgment.moonGone());

            UsurperFx.streak(consumer, m, camera, far.m_82549_(MOON.m_82490_(240.0)), far, 26.0, SR, SG, SB, 0.05f * up, 0.08f * up);
        }
    }

    /** An arc of light over her brow with a glow at its centre. */
    private static void brow(VertexConsumer consumer, Matrix4f m, Vec3 camera, double at, float partial) {
        // The arc starts at age 450, when her dark sky has reached full strength.
        double climb = at - 370.0 - 80.0;

        if (climb < 0.0) {
            return;
        }

        ColossusGait.Pose pose = ColossusClient.pose(-7311, partial);

        if (pose == null) {
            return;
        }

        // Fades in over 40 units of age.
        float a = smooth(climb / 40.0);
        double side = 0.42;
        // The arc's centre sits just above the head surface, 0.12 units beyond
        // ColossusFrame.headRu for the same side value.
        Vec3 head = ColossusFrame.headCentre(pose, side).m_82549_(pose.headUp.m_82490_(ColossusFrame.headRu(side) + 0.12));
        Vec3 across = pose.headLeft;
        Vec3 height = pose.headDir;
        double brow = 1.5;
        Vec3 p0 = null;

        // Thirteen points give twelve segments, sweeping angles from 0.15π to 0.85π.
        for (int i = 0; i <= 12; i++) {
            double a0 = Math.PI * (0.15 + 0.70 * i / 12.0);
            double bulge = brow * (1.0 - 0.35 * Math.sin(Math.PI * i / 12.0) * 0.0);
            Vec3 p1 = head.m_82549_(across.m_82490_(bulge * Math.cos(a0))).m_82549_(height.m_82490_(-bulge * Math.sin(a0) * 0.9));

            if (p0 != null) {
                // Segments are thickest at the middle of the arc (0.70) and thinnest at its ends
                // (0.25); the first point only seeds p0.
                UsurperFx.streak(consumer, m, camera, p0, p1, 0.25 + 0.45 * (float) Math.sin(Math.PI * i / 12.0), 0.95f, 0.97f, 1.0f, 0.90f * a, 0.90f * a);
            }

            p0 = p1;
        }

        UsurperFx.glow(consumer, m, camera, head, 4.0, SR, SG, SB, 0.35f * a);
    }

    /**
     * Where a thrown stone lands: beside and ahead of the walker's position at the
     * stone's arrival time, at ground height plus the stone's height.
     */
    static Vec3 stoneTarget(ElsurunShow.Stone s) {
        // The walker's goal at the stone's arrival time gives its x, z and heading in degrees.
        double a = ElsurunShow.gait(s.arrival());
        double[] goal = ElsurunShow.walking(a);
        // nx, nz is a horizontal unit vector set by the heading.
        double nx = -Math.sin(Math.toRadians(goal[2]));
        double nz = Math.cos(Math.toRadians(goal[2]));
        // Moves side times 10 blocks along (nx, nz) and 3 blocks along (nz, -nx).
        Vec3 p = ElsurunClient.at(goal[0] + nx * s.side() * 10.0 + nz * 3.0, 0.0, goal[1] + nz * s.side() * 10.0 - nx * 3.0);

        // The height uses the ground under the walker's goal point, not under the offset landing
        // point.
        return new Vec3(p.f_82479_, ElsurunClient.ground(goal[0], goal[1]) + s.height(), p.f_82481_);
    }

    /** Where a stone is thrown from: six blocks above the ground at its origin. */
    static Vec3 stoneFrom(ElsurunShow.Stone s) {
        // Horizontal placement comes from ElsurunClient.at, and the height is set 6 blocks above
        // ElsurunClient.ground.
        Vec3 out = ElsurunClient.at(s.fromX(), 0.0, s.fromZ());

        return new Vec3(out.f_82479_, ElsurunClient.ground(s.fromX(), s.fromZ()) + 6.0, out.f_82481_);
    }

    /** The thrown stones in flight: a glowing head on an arc with a streak behind, dimmed by fog. */
    private static void stones(VertexConsumer consumer, Matrix4f m, Vec3 camera, double at, float partial, Fog fog) {
        // Stones fly only from age 520, and not once she has fallen.
        if (at < 520.0 || ElsurunClient.fallen()) {
            return;
        }

        // The scene age is turned into the world clock that the stone schedule uses.
        double ageWorld = ElsurunClient.walkOfWorld(ElsurunClient.call().calledAt() + at);

        if (ageWorld < 0.0) {
            return;
        }

        // Stones are grouped in windows of 640 units; for example ageWorld 1300 gives high = 2.
        long high = (long) Math.floor(ageWorld / 640.0);

        // Both the current window and the one before it are checked, so stones launched late in
        // the previous window are still drawn in flight; the window never goes below 0.
        for (long i = Math.max(0, high - 1); i <= high; i++) {
            for (ElsurunShow.Stone s : ElsurunShow.stonesOf(i)) {
                // u is the flight progress: 0 at launch, 1 at arrival; stones outside that range
                // are skipped.
                double u = (ageWorld - s.launch()) / (s.arrival() - s.launch());

                if (u < 0.0 || u > 1.0) {
                    continue;
                }

                Vec3 from = stoneFrom(s);
                Vec3 to = stoneTarget(s);
                Vec3 p = arc(from, to, u);
                // The streak tail trails 0.08 of the flight behind the head, clamped at the launch
                // point.
                Vec3 lag = arc(from, to, Math.max(0.0, u - 0.08));
                // Fog at the stone's distance dims it by up to 70%, never fully.
                float air = 1.0f - 0.7f * fog.at(p.m_82554_(camera));

                UsurperFx.glow(consumer, m, camera, p, 2.2, 1.0f, 0.55f, 0.18f, 0.80f * air);
                UsurperFx.glow(consumer, m, camera, p, 0.7, 1.0f, 0.9f, 0.6f, 0.90f * air);
                UsurperFx.streak(consumer, m, camera, lag, p, 1.4, 1.0f, 0.45f, 0.12f, 0.0f, 0.6f * air);
            }
        }
    }

    /** A parabolic arc from one point to another, higher for longer throws. */
    static Vec3 arc(Vec3 from, Vec3 to, double u) {
        // The crest grows with distance; for example a 100-block throw crests 40 blocks above the
        // straight line.
        double crest = 28.0 + from.m_82554_(to) * 0.12;

        // 4u(1-u) is 0 at both ends and 1 at u = 0.5, so the arc meets both points and peaks at
        // the crest in the middle.
        return from.m_165921_(to, u).m_82520_(0.0, 4.0 * crest * u * (1.0 - u), 0.0);
    }

    /** A subtitle line shown between two scene ages. */
    private record Said(int from, int to, String speaker, String key, int colour, boolean italic) {}

    /**
     * Ages are in scene units; a line with no speaker is shown without a name, and the saint's
     * lines are italic.
     */
    private static final Said[] LINES = {
        new Said(6, 44, LEADER, "unsetting.fantasyweapons.siege.moon.sense.0", LEADER_COLOUR, false),
        new Said(44, 94, null, "unsetting.fantasyweapons.siege.kingdom_arrives", TOLD, false),
        new Said(98, 146, LEADER, "unsetting.fantasyweapons.siege.moon.sense.1", LEADER_COLOUR, false),
        new Said(150, 192, LEADER, "unsetting.fantasyweapons.siege.moon.sense.2", LEADER_COLOUR, false),
        new Said(198, 250, SAINT, "unsetting.fantasyweapons.elsurun.saint.0", SAINT_COLOUR, true),
        new Said(338, 372, SAINT, "unsetting.fantasyweapons.elsurun.saint.1", SAINT_COLOUR, true),
        new Said(378, 426, SAINT, "unsetting.fantasyweapons.elsurun.saint.2", SAINT_COLOUR, true),
        new Said(432, 490, SAINT, "unsetting.fantasyweapons.elsurun.saint.3", SAINT_COLOUR, true) };

    /** The scene's subtitle overlay. RegisterGuiOverlaysEvent is a MOD-bus event. */
    @Mod.EventBusSubscriber(modid = "fantasyweapons", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.MOD)
    public static final class Words {

        private Words() {}

        @SubscribeEvent
        public static void register(RegisterGuiOverlaysEvent event) {
            // Registered above all other overlays under the id elsurun_words.
            event.registerAboveAll("elsurun_words", (gui, guiGraphics, partialTick, width, height) -> draw(guiGraphics, partialTick, width, height));
        }

        private static void draw(GuiGraphics g, float partial, int width, int height) {
            if (!ElsurunClient.active()) {
                return;
            }

            /** Hidden with the GUI, unless the FW_ELSURUN_FILM environment variable is set. */
            if (Minecraft.m_91087_().f_91066_.f_92062_ && System.getenv("FW_ELSURUN_FILM") == null) {
                return;
            }

            double age = ElsurunClient.age(partial);

            for (Said line : LINES) {
                // Bounds are inclusive, so at exactly age 44 both of the first two lines pass this
                // check, and the fades keep them from showing together.
                if (age < line.from() || age > line.to()) {
                    continue;
                }

                // Each line fades in over its first 8 units of age.
                float in = smooth((age - line.from()) / 8.0);
                // Each line fades out over its last 10 units; for example the line from 6 to 44 at
                // age 40 is at about 35%.
                float out = 1.0f - smooth((age - (line.to() - 10)) / 10.0);
                Component text = Component.m_237115_(line.key());

                if (line.italic()) {
                    text = text.m_6881_().m_130940_(ChatFormatting.ITALIC);
                }

                // The speaker key is turned into a component only when there is one; otherwise
                // null is passed on.
                line(g, line.speaker() == null ? null : Component.m_237115_(line.speaker()), text, in * out, width, height, line.colour());
            }
        }

        private static void line(GuiGraphics g, Component speaker, Component words, float a, int w, int h, int colour) {
            // Layout and drawing are handed to UnsettingSubtitles.line with the combined alpha and
            // the line's colour.
            UnsettingSubtitles.line(g, speaker, words, a, w, h, colour);
        }
    }
}

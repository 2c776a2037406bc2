/*
 * Drives a sky spectacle on the client. Each client tick picks one active visual cast, eases a
 * shared sky strength toward that cast's opacity, and caches its aperture, target and phase in
 * static fields. Three render-stage handlers then draw a veil dome, a seal at the target and the
 * heavens from that cached state. When shaders defer world effects, the late-world event draws all
 * three at once instead. Audio cues are played from the tick for every active cast, not only the
 * chosen one. Static accessors give palette tones, grade, flash and rush strengths to other code,
 * and logout resets everything.
 */
package com.example.mymod.trident;

import com.example.mymod.client.FxBuffers;
import com.example.mymod.client.LevelStageMatrix;
import com.example.mymod.client.ShaderCompat;
import com.example.mymod.trident.client.look.GrandShow;
import com.example.mymod.trident.client.look.GrandShows;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexFormat;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix4f;

/**
 * Subscribed on the Forge bus for the client side only, so the static handlers run without an
 * instance; the private constructor keeps it that way.
 */
@Mod.EventBusSubscriber(modid = "fantasyweapons", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class GrandJudgmentSkyRenderer {
    private static final ResourceLocation TRIDENT_TEXTURE = new ResourceLocation("fantasyweapons",
            "textures/entity/thunder_trident_entity.png");
    /**
     * Sky strength at the end of the latest tick; previousSkyStrength holds the tick before, and
     * frames blend the two by partial tick.
     */
    private static float skyStrength;
    private static float previousSkyStrength;
    /**
     * Point the veil brightens toward; set 252.4 blocks back from the chosen cast's origin.
     */
    private static Vec3 apertureCenter = Vec3.f_82478_;
    /**
     * Defaults to straight down, which is also the fallback the seal uses for a degenerate normal.
     */
    private static Vec3 apertureNormal = new Vec3(0.0, -1.0, 0.0);
    private static Vec3 judgmentTarget = Vec3.f_82478_;
    private static Vec3 spearTip = Vec3.f_82478_;
    private static float castPhase;
    private static float apertureAge;
    /**
     * Cast chosen on the last tick, or null; read by drawHeavens, the palette accessors and the
     * screen effect methods.
     */
    private static GrandJudgmentClientState.VisualCast selectedCast;

    private GrandJudgmentSkyRenderer() {
    }

    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        // Runs once per tick, at END, so the selection reflects the finished tick.
        if (event.phase != TickEvent.Phase.END) {
            return;
        }
        // Copied before anything changes, so interpolatedStrength spans exactly one tick step.
        previousSkyStrength = skyStrength;
        Minecraft minecraft = Minecraft.m_91087_();
        // With no level, strength drops to zero at once and cast state is cleared;
        // previousSkyStrength keeps its old value for this one tick.
        if (minecraft.f_91073_ == null) {
            skyStrength = 0.0F;
            GrandJudgmentClientState.clear();
            return;
        }
        // Client cast state is ticked before activeCasts() is read, so the loop sees this tick's
        // casts.
        GrandJudgmentClientState.tick();
        GrandJudgmentClientState.VisualCast active = null;
        float activeOpacity = 0.0F;
        double bestDistance = Double.MAX_VALUE;
        Vec3 cameraPos = minecraft.f_91063_.m_109153_().m_90583_();
        for (GrandJudgmentClientState.VisualCast cast : GrandJudgmentClientState.activeCasts()) {
            playAudioTimeline(minecraft, cast, cameraPos);
            // Opacity is floored at 0.16 only for ranking, so a faded cast can still be chosen.
            float opacity = Math.max(cast.opacity(0.0F), 0.16F);
            double distance = cast.visualPosition(0.0F).m_82557_(cameraPos);
            // A cast wins if its opacity beats the current best by more than 0.02, or is within
            // 0.02 and closer to the camera. Example: best 0.50 at distance 100, next 0.51 at 40:
            // the gap of 0.01 is a tie, so the nearer one wins; 0.53 would win outright.
            boolean better = opacity > activeOpacity + 0.02F
                    || Math.abs(opacity - activeOpacity) <= 0.02F && distance < bestDistance;
            if (!better) {
                continue;
            }
            active = cast;
            activeOpacity = opacity;
            bestDistance = distance;
        }
        // The raw opacity is used here, not the 0.16 floor, so a chosen but fading cast still lets
        // the sky fade out.
        float targetStrength = active == null ? 0.0F : active.opacity(0.0F);
        // Eases toward the target with 0.2 when rising and 0.14 when falling, so the sky builds
        // faster than it clears.
        skyStrength = Mth.m_14179_(targetStrength > skyStrength ? 0.2F : 0.14F, skyStrength, targetStrength);
        // Snaps once within 0.005, so the strength settles exactly on the target instead of
        // creeping toward it.
        if (Math.abs(skyStrength - targetStrength) < 0.005F) {
            skyStrength = targetStrength;
        }
        apertureAge++;
        selectedCast = active;
        // Geometry is refreshed only while a cast is chosen; with none, the last values stay so
        // the fading veil and seal keep their place.
        if (active != null) {
            apertureNormal = active.direction();
            // Moves back from the origin against the cast direction by 252.4 blocks.
            apertureCenter = active.origin().m_82546_(apertureNormal.m_82490_(252.40000343322754));
            judgmentTarget = active.target();
            spearTip = active.visualPosition(0.0F);
            // castPhase is a whole-tick phase; drawSeal adds the partial tick to it.
            castPhase = active.phase(0.0F);
        }
    }

    @SubscribeEvent
    public static void onLogout(ClientPlayerNetworkEvent.LoggingOut event) {
        // Restores the same defaults as the field initialisers, so a new world starts with no sky
        // effect.
        skyStrength = 0.0F;
        previousSkyStrength = 0.0F;
        apertureCenter = Vec3.f_82478_;
        apertureNormal = new Vec3(0.0, -1.0, 0.0);
        judgmentTarget = Vec3.f_82478_;
        spearTip = Vec3.f_82478_;
        castPhase = 0.0F;
        apertureAge = 0.0F;
        selectedCast = null;
        GrandJudgmentClientState.clear();
    }

    @SubscribeEvent
    public static void onRenderSky(RenderLevelStageEvent event) {
        // When world effects are deferred for shaders, LateWorld draws this instead.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_SKY || ShaderCompat.deferWorldFx()) {
            return;
        }
        // On the stage path the veil dome has a fixed radius of 210 blocks.
        drawVeil(event.getPoseStack(), event.getPartialTick(), 210.0);
    }

    @SubscribeEvent
    public static void onRenderWorld(RenderLevelStageEvent event) {
        // The seal is drawn after particles, and skipped when shaders defer world effects.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_PARTICLES || ShaderCompat.deferWorldFx()) {
            return;
        }
        drawSeal(event.getPoseStack(), event.getPartialTick());
    }

    @SubscribeEvent
    public static void onRenderHeavens(RenderLevelStageEvent event) {
        // The heavens are drawn after weather, and skipped when shaders defer world effects.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_WEATHER || ShaderCompat.deferWorldFx()) {
            return;
        }
        drawHeavens(event.getPoseStack(), event.getCamera(), event.getPartialTick());
    }

    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onLateWorld(ShaderCompat.LateWorld event) {
        float partialTick = event.partialTick();
        // Leaves early only when the sky is faded and no cast is chosen; a chosen cast may still
        // need its heavens drawn after landing.
        if (interpolatedStrength(partialTick) <= 0.01F && selectedCast == null) {
            return;
        }
        // Same three draws as the stage-event path, on the late world pose.
        PoseStack poseStack = event.levelPose();
        // On this path the veil radius is 1.5 times the value read from the renderer, but never
        // below 210 blocks.
        double render = Minecraft.m_91087_().f_91063_.m_172790_();
        // Only the veil is drawn with depth clamping; the seal and heavens draw normally.
        ShaderCompat.withDepthClamp(() -> drawVeil(poseStack, partialTick, Math.max(210.0, render * 1.5)));
        drawSeal(poseStack, partialTick);
        drawHeavens(poseStack, event.camera(), partialTick);
    }

    private static void drawVeil(PoseStack poseStack, float partialTick, double skyHeight) {
        // Each draw re-reads the blended strength and skips anything at 0.01 or below.
        float strength = interpolatedStrength(partialTick);
        if (strength <= 0.01F) {
            return;
        }
        Minecraft minecraft = Minecraft.m_91087_();
        if (minecraft.f_91073_ == null) {
            return;
        }
        Vec3 cameraPos = minecraft.f_91063_.m_109153_().m_90583_();
        MultiBufferSource.BufferSource buffer = FxBuffers.get();
        // Translating by minus the camera position lets every vertex be given in world
        // coordinates.
        Matrix4f pose = LevelStageMatrix.forStage(poseStack)
                .translate((float) -cameraPos.f_82479_, (float) -cameraPos.f_82480_, (float) -cameraPos.f_82481_);
        renderSkyVeil(buffer.m_6299_(VEIL), pose, cameraPos, strength, skyHeight);
        buffer.m_109912_(VEIL);
    }

    private static void drawSeal(PoseStack poseStack, float partialTick) {
        float strength = interpolatedStrength(partialTick);
        if (strength <= 0.01F) {
            return;
        }
        // A show that draws its own seal takes over, so the default seal is skipped.
        if (palette() != null && palette().ownSeal()) {
            return;
        }
        Minecraft minecraft = Minecraft.m_91087_();
        if (minecraft.f_91073_ == null) {
            return;
        }
        Vec3 cameraPos = minecraft.f_91063_.m_109153_().m_90583_();
        MultiBufferSource.BufferSource buffer = FxBuffers.get();
        Matrix4f pose = LevelStageMatrix.forStage(poseStack)
                .translate((float) -cameraPos.f_82479_, (float) -cameraPos.f_82480_, (float) -cameraPos.f_82481_);
        // Adding the partial tick to castPhase makes the ring rotation and pulse move smoothly
        // between ticks.
        renderTargetSeal(buffer.m_6299_(RenderType.m_110502_()), pose, strength, castPhase + partialTick);
        buffer.m_109912_(RenderType.m_110502_());
    }

    private static void drawHeavens(PoseStack poseStack, Camera camera, float partialTick) {
        float strength = interpolatedStrength(partialTick);
        GrandJudgmentClientState.VisualCast cast = selectedCast;
        if (cast == null) {
            return;
        }
        float sinceLanding = cast.sinceLanding(partialTick);
        // Returns only if the sky is faded and the cast has not landed, so the landing aftermath
        // still draws with zero strength.
        if (strength <= 0.01F && sinceLanding < 0.0F) {
            return;
        }
        Minecraft minecraft = Minecraft.m_91087_();
        if (minecraft.f_91073_ == null) {
            return;
        }
        // A show with its own look draws its own heavens.
        com.example.mymod.trident.client.look.GrandShow show = GrandShows.of(cast);
        if (show != null) {
            GrandShows.draw(poseStack, camera, cast, partialTick, strength);
            return;
        }
        Vec3 rawDirection = cast.direction();
        Vec3 target = cast.target();
        // The shown direction is derived from the raw direction and the origin-to-target distance
        // minus the approach length for that direction.
        Vec3 direction = JudgmentfallSky.shownDirection(rawDirection,
                target.m_82554_(cast.origin()) - JudgmentfallSky.approach(rawDirection));
        // The sky anchor and the spear use the same turning, so they stay aligned with the shown
        // direction.
        Vec3 sky = JudgmentfallSky.turned(cast.origin(), target, rawDirection, direction);
        Vec3 entity = JudgmentfallSky.turned(cast.visualPosition(partialTick), target, rawDirection, direction);
        // The probe result is stored on the cast, so the landing search runs once rather than
        // every frame.
        if (sinceLanding >= 0.0F && cast.landing() == null) {
            // Probe the landing once, from the shown spear position along the shown direction.
            cast.landing(JudgmentfallSky.findLanding(minecraft.f_91073_, entity, direction));
        }
        // The sky anchor is pulled 72 blocks back along the shown direction; 80 is the cast
        // duration used throughout this class.
        JudgmentfallSky.render(poseStack, camera, sky.m_82549_(direction.m_82490_(-72.0)), direction, entity,
                cast.phase(partialTick), strength, 80.0F, sinceLanding, cast.endedAt(), cast.landing());
    }

    /**
     * The origin passed in is the camera position, so every default sound plays at the listener.
     * Each cue has its own id and a tick threshold: ids 0 to 7 follow the timeline, 8 to 13 mark
     * the tiers, 14 and 15 follow the release, and 16 and 17 are landing cues.
     */
    private static void playAudioTimeline(Minecraft minecraft, GrandJudgmentClientState.VisualCast cast, Vec3 origin) {
        if (minecraft.f_91073_ == null) {
            return;
        }
        com.example.mymod.trident.client.look.GrandShow show = GrandShows.of(cast);
        // A show with its own look supplies its own audio in place of the whole default timeline.
        if (show != null) {
            show.audio(minecraft, cast, origin);
            return;
        }
        if (cast.consumeAudioCue(0, 1)) {
            minecraft.f_91073_.m_7785_(origin.f_82479_, origin.f_82480_, origin.f_82481_,
                    SoundEvents.f_11737_, SoundSource.WEATHER, 1.8F, 0.42F, false);
            minecraft.f_91073_.m_7785_(origin.f_82479_, origin.f_82480_, origin.f_82481_,
                    SoundEvents.f_11860_, SoundSource.WEATHER, 0.72F, 0.52F, false);
        }
        // Duration of 80 ticks, matching the 80 used by the sky, seal and screen effects.
        int duration = 80;
        // Six tier cues, ids 8 to 13, each at its tier's start. Volume rises from 1.2 to 1.7 and
        // pitch from 0.55 to 0.70, and tiers 0, 2 and 4 add a second sound.
        for (int tier = 0; tier < 6; tier++) {
            if (cast.consumeAudioCue(8 + tier, Mth.m_14167_(JudgmentfallSky.tierStart(tier, duration)))) {
                minecraft.f_91073_.m_7785_(origin.f_82479_, origin.f_82480_, origin.f_82481_,
                        SoundEvents.f_215762_, SoundSource.WEATHER, 1.2F + tier * 0.1F, 0.55F + tier * 0.03F, false);
                if (tier % 2 == 0) {
                    minecraft.f_91073_.m_7785_(origin.f_82479_, origin.f_82480_, origin.f_82481_,
                            SoundEvents.f_12090_, SoundSource.WEATHER, 0.45F, 0.42F + tier * 0.04F, false);
                }
            }
        }
        // Cue 1 is timed at 0.32 of the duration, that is 25.6 ticks before conversion to a tick.
        if (cast.consumeAudioCue(1, Mth.m_14167_(duration * 0.32F))) {
            minecraft.f_91073_.m_7785_(origin.f_82479_, origin.f_82480_, origin.f_82481_,
                    SoundEvents.f_11736_, SoundSource.WEATHER, 1.6F, 0.5F, false);
        }
        // Later cues are offsets from the release tick: 34 and 12 before it, at it (ids 6 and 3),
        // and 10, 26 and 28 after it.
        int releaseCue = Mth.m_14167_(JudgmentfallSky.release(duration));
        if (cast.consumeAudioCue(2, releaseCue - 34)) {
            minecraft.f_91073_.m_7785_(origin.f_82479_, origin.f_82480_, origin.f_82481_,
                    SoundEvents.f_215772_, SoundSource.WEATHER, 1.35F, 0.55F, false);
        }
        if (cast.consumeAudioCue(7, releaseCue - 12)) {
            minecraft.f_91073_.m_7785_(origin.f_82479_, origin.f_82480_, origin.f_82481_,
                    SoundEvents.f_11738_, SoundSource.WEATHER, 1.6F, 0.5F, false);
        }
        if (cast.consumeAudioCue(6, releaseCue)) {
            minecraft.f_91073_.m_7785_(origin.f_82479_, origin.f_82480_, origin.f_82481_,
                    SoundEvents.f_215771_, SoundSource.WEATHER, 1.6F, 0.5F, false);
        }
        if (cast.consumeAudioCue(14, releaseCue + 10)) {
            minecraft.f_91073_.m_7785_(origin.f_82479_, origin.f_82480_, origin.f_82481_,
                    SoundEvents.f_12090_, SoundSource.WEATHER, 1.4F, 0.36F, false);
        }
        if (cast.consumeAudioCue(15, releaseCue + 26)) {
            minecraft.f_91073_.m_7785_(origin.f_82479_, origin.f_82480_, origin.f_82481_,
                    SoundEvents.f_12090_, SoundSource.WEATHER, 0.9F, 0.3F, false);
        }
        if (cast.consumeAudioCue(3, releaseCue)) {
            minecraft.f_91073_.m_7785_(origin.f_82479_, origin.f_82480_, origin.f_82481_,
                    SoundEvents.f_12519_, SoundSource.WEATHER, 2.4F, 0.58F, false);
            minecraft.f_91073_.m_7785_(origin.f_82479_, origin.f_82480_, origin.f_82481_,
                    SoundEvents.f_12090_, SoundSource.WEATHER, 1.5F, 0.74F, false);
        }
        if (cast.consumeAudioCue(4, releaseCue + 10)) {
            minecraft.f_91073_.m_7785_(origin.f_82479_, origin.f_82480_, origin.f_82481_,
                    SoundEvents.f_11886_, SoundSource.WEATHER, 1.6F, 0.48F, false);
        }
        if (cast.consumeAudioCue(5, releaseCue + 28)) {
            minecraft.f_91073_.m_7785_(origin.f_82479_, origin.f_82480_, origin.f_82481_,
                    SoundEvents.f_11886_, SoundSource.WEATHER, 1.45F, 0.38F, false);
        }
        // Landing cues use a separate consume call that takes a second argument of 5 or 6.
        if (cast.consumeLandingCue(16, 5)) {
            minecraft.f_91073_.m_7785_(origin.f_82479_, origin.f_82480_, origin.f_82481_,
                    SoundEvents.f_11913_, SoundSource.WEATHER, 1.4F, 0.42F, false);
            minecraft.f_91073_.m_7785_(origin.f_82479_, origin.f_82480_, origin.f_82481_,
                    SoundEvents.f_12090_, SoundSource.WEATHER, 1.2F, 0.32F, false);
        }
        if (cast.consumeLandingCue(17, 6)) {
            minecraft.f_91073_.m_7785_(origin.f_82479_, origin.f_82480_, origin.f_82481_,
                    SoundEvents.f_11739_, SoundSource.WEATHER, 1.3F, 0.5F, false);
        }
        // The impact layers three sounds at once, the loudest at volume 2.8.
        if (cast.consumeImpactAudio()) {
            minecraft.f_91073_.m_7785_(origin.f_82479_, origin.f_82480_, origin.f_82481_,
                    SoundEvents.f_12521_, SoundSource.WEATHER, 2.8F, 0.58F, false);
            minecraft.f_91073_.m_7785_(origin.f_82479_, origin.f_82480_, origin.f_82481_,
                    SoundEvents.f_12090_, SoundSource.WEATHER, 1.8F, 0.5F, false);
            minecraft.f_91073_.m_7785_(origin.f_82479_, origin.f_82480_, origin.f_82481_,
                    SoundEvents.f_11913_, SoundSource.WEATHER, 0.85F, 0.52F, false);
        }
    }

    /**
     * Builds a dome of 24 slices around the camera. Each slice has two wall quads between heights
     * skyHeight times -0.58, 0.1 and 0.82, plus one cap piece. With skyHeight 210, the walls run
     * from 121.8 blocks below the camera to 21 and then 172.2 above.
     */
    private static void renderSkyVeil(VertexConsumer consumer, Matrix4f pose, Vec3 cameraPos, float strength, double skyHeight) {
        double[] verticalScale = new double[]{-0.58, 0.1, 0.82};
        Vec3 centerOffset = apertureCenter.m_82546_(cameraPos);
        // The axis points at the aperture center; if the camera sits on it, the axis falls back to
        // straight up so normalising never sees a zero vector.
        Vec3 cameraAxis = centerOffset.m_82556_() < 1.0E-6 ? new Vec3(0.0, 1.0, 0.0) : centerOffset.m_82541_();
        int segments = 24;
        for (int segment = 0; segment < segments; segment++) {
            // Slice angles split a full turn evenly, so slice 0 starts at angle 0 and slice 23
            // ends back at a full turn.
            double start = segment * 6.2831855F / segments;
            double end = (segment + 1) * 6.2831855F / segments;
            for (int band = 0; band < 2; band++) {
                Vec3 a = veilPoint(cameraPos, skyHeight, start, verticalScale[band]);
                Vec3 b = veilPoint(cameraPos, skyHeight, end, verticalScale[band]);
                Vec3 c = veilPoint(cameraPos, skyHeight, end, verticalScale[band + 1]);
                Vec3 d = veilPoint(cameraPos, skyHeight, start, verticalScale[band + 1]);
                veilVertex(consumer, pose, cameraPos, cameraAxis, a, band, strength);
                veilVertex(consumer, pose, cameraPos, cameraAxis, b, band, strength);
                // The upper edge of each wall quad takes the next band's colour, so colour grades
                // from bottom to top.
                veilVertex(consumer, pose, cameraPos, cameraAxis, c, band + 1, strength);
                veilVertex(consumer, pose, cameraPos, cameraAxis, d, band + 1, strength);
            }
            Vec3 top = new Vec3(cameraPos.f_82479_,
                    cameraPos.f_82480_ + skyHeight * verticalScale[2], cameraPos.f_82481_);
            Vec3 rimA = veilPoint(cameraPos, skyHeight, start, verticalScale[2]);
            Vec3 rimB = veilPoint(cameraPos, skyHeight, end, verticalScale[2]);
            // The cap is a triangle sent as a quad by repeating the top point. Band index 3 there
            // falls through to the high colour.
            veilVertex(consumer, pose, cameraPos, cameraAxis, top, 3, strength);
            veilVertex(consumer, pose, cameraPos, cameraAxis, rimA, 2, strength);
            veilVertex(consumer, pose, cameraPos, cameraAxis, rimB, 2, strength);
            veilVertex(consumer, pose, cameraPos, cameraAxis, top, 3, strength);
        }
    }

    /**
     * Points lie on a vertical cylinder of radius skyHeight around the center, not on a sphere;
     * only the height varies with the scale.
     */
    private static Vec3 veilPoint(Vec3 center, double skyHeight, double angle, double verticalScale) {
        return new Vec3(center.f_82479_ + Math.cos(angle) * skyHeight,
                center.f_82480_ + skyHeight * verticalScale,
                center.f_82481_ + Math.sin(angle) * skyHeight);
    }

    private static void veilVertex(VertexConsumer consumer, Matrix4f pose, Vec3 cameraPos, Vec3 cameraAxis, Vec3 point, int band, float strength) {
        Vec3 direction = point.m_82546_(cameraPos).m_82541_();
        // Weight toward the aperture: the cosine of the angle to the axis, clamped at zero and
        // cubed. A point 60 degrees off the axis gets 0.5 cubed, which is 0.125.
        float axial = (float) Math.pow(Math.max(0.0, direction.m_82526_(cameraAxis)), 3.0);
        // Colours follow the selected show's palette, else the default gold.
        GrandShow.Palette p = palette();
        float[] low = p == null ? new float[]{0.78f, 0.54f, 0.26f} : p.low();
        float[] mid = p == null ? new float[]{0.58f, 0.36f, 0.15f} : p.mid();
        float[] high = p == null ? new float[]{0.40f, 0.23f, 0.09f} : p.high();
        float[] lit = p == null ? new float[]{1.0f, 0.8f, 0.45f} : p.lit();
        // Band 0 uses low, band 1 uses mid, and any other band uses high.
        float[] base = band == 0 ? low
                : band == 1 ? mid : high;
        // Colour blends from the band colour to the lit colour by the axial weight. Alpha is 0.70,
        // 0.80 or 0.88 by band, minus up to 0.22 toward the aperture, so the lit side is more
        // see-through. Band 1 facing the aperture gives 0.58 times strength.
        vertex(consumer, pose, point,
                Mth.m_14179_(axial, base[0], lit[0]),
                Mth.m_14179_(axial, base[1], lit[1]),
                Mth.m_14179_(axial, base[2], lit[2]),
                strength * ((band == 0 ? 0.70f : band == 1 ? 0.80f : 0.88f) - axial * 0.22f));
    }

    private static void renderTargetSeal(VertexConsumer consumer, Matrix4f pose, float strength, float phase) {
        // Over the first 80 ticks of phase, the seal radius eases from 56 down to 18 along the
        // smooth curve. At phase 40 the intro is 0.5, smooth gives 0.5, and the radius is 37.
        float intro = Mth.m_14036_(phase / 80.0F, 0.0F, 1.0F);
        float openRadius = Mth.m_14179_(smooth(intro), 56.0F, 18.0F);
        // A near-zero normal falls back to straight down so the basis below stays defined.
        Vec3 normal = apertureNormal.m_82556_() < 1e-08
                ? new Vec3(0.0, -1.0, 0.0)
                : apertureNormal.m_82541_();
        // The side axis is crossed with world up; for a vertical normal, including the default,
        // that cross is zero, so world X is used instead.
        Vec3 side = normal.m_82537_(new Vec3(0.0, 1.0, 0.0));
        if (side.m_82556_() < 1e-07) {
            side = normal.m_82537_(new Vec3(1.0, 0.0, 0.0));
        }
        side = side.m_82541_();
        // side and up span the plane of the seal; every ring and beam point is the center plus a
        // combination of the two.
        Vec3 up = normal.m_82537_(side).m_82541_();
        // The seal center sits 0.12 blocks off the target, against the normal.
        Vec3 center = judgmentTarget.m_82546_(normal.m_82490_(0.12));
        // The pulse swings between 0.64 and 1.0 and scales only the innermost ring.
        float pulse = 0.82F + 0.18F * Mth.m_14031_(phase * 0.72F);
        // Seal colours follow the selected show's palette, else the default gold.
        GrandShow.Palette p = palette();
        float[] sealC = p == null ? new float[]{1.0f, 0.78f, 0.34f} : rgb(p.seal());
        // The secondary colour is the palette seal colour at 75 percent brightness.
        float[] sealD = p == null ? new float[]{1.0f, 0.58f, 0.20f} : rgb(p.seal(), 0.75F);
        float[] sealCore = p == null ? new float[]{0.96f, 0.94f, 1.0f} : rgb(p.sealCore());
        // Three rings: the full radius turning one way, 0.68 of it turning the other way faster,
        // and a core of at least 7.5 blocks turning fastest.
        drawRing(consumer, pose, center, side, up, openRadius, 0.32F,
                phase * 0.014F, sealC[0], sealC[1], sealC[2], strength * 0.72F);
        drawRing(consumer, pose, center, side, up, openRadius * 0.68,
                0.22F, -phase * 0.021F, sealD[0], sealD[1], sealD[2],
                strength * 0.54F);
        drawRing(consumer, pose, center, side, up, Math.max(7.5, openRadius * 0.31),
                0.18F, phase * 0.032F, sealCore[0], sealCore[1],
                sealCore[2], strength * pulse);

        // Sixteen spokes from 0.42 of the radius outward. Even spokes drift one way and odd spokes
        // the other; every fourth spoke reaches 1.18 of the radius and is wider and brighter.
        int beams = 16;
        for (int index = 0; index < beams; index++) {
            double angle = index * 6.2831855F / 16.0 + (index % 2 == 0 ? phase * 0.008 : -phase * 0.006);
            Vec3 direction = side.m_82490_(Math.cos(angle)).m_82549_(up.m_82490_(Math.sin(angle)));
            Vec3 inner = center.m_82549_(direction.m_82490_(openRadius * 0.42));
            Vec3 outer = center.m_82549_(direction.m_82490_(openRadius * (index % 4 == 0 ? 1.18 : 0.94)));
            float[] c = index % 2 == 0 ? sealC : sealD;
            drawBeam(consumer, pose, inner, outer, index % 4 == 0 ? 0.28F : 0.13F, c[0], c[1],
                    c[2], strength * (index % 4 == 0 ? 0.58F : 0.34F));
        }
    }

    /**
     * Smoothstep for inputs from 0 to 1: 0 maps to 0 and 1 to 1, with a flat start and end; 0.25
     * gives 0.15625.
     */
    private static float smooth(float value) {
        return value * value * (3.0F - 2.0F * value);
    }

    private static void drawRing(VertexConsumer consumer, Matrix4f pose, Vec3 center, Vec3 side, Vec3 up, double radius, float width,
                                 float rotation, float red, float green, float blue, float alpha) {
        // Segment count follows the radius times 0.7, clamped to 24 to 72. A radius of 56 gives
        // about 40 segments, and a radius of 18 is held at the minimum of 24.
        int segments = Mth.m_14045_(Mth.m_14165_(radius * 0.7), 24, 72);
        double segmentAngle = 6.2831855F / segments;
        double stepX = Math.cos(segmentAngle);
        double stepY = Math.sin(segmentAngle);
        // The start point sits at the rotation angle; each step then rotates by one segment angle
        // with a 2D rotation, avoiding trig calls per segment.
        double x = Math.cos(rotation);
        double y = Math.sin(rotation);
        Vec3 previous = center.m_82549_(side.m_82490_(x * radius)).m_82549_(up.m_82490_(y * radius));
        for (int segment = 0; segment < segments; segment++) {
            // Multiplies (x, y) by the step's cosine and sine, so after all segments the point
            // returns to its start up to rounding.
            double nextX = x * stepX - y * stepY;
            double nextY = y * stepX + x * stepY;
            Vec3 next = center.m_82549_(side.m_82490_(nextX * radius)).m_82549_(up.m_82490_(nextY * radius));
            // Each ring segment is a beam quad, so every segment also fades toward its starting
            // end.
            drawBeam(consumer, pose, previous, next, width, red, green, blue, alpha);
            previous = next;
            x = nextX;
            y = nextY;
        }
    }

    /**
     * Draws a flat quad along the segment, widened sideways across the segment and world up. The
     * start edge has 18 percent of the alpha, so each beam fades toward its start.
     */
    private static void drawBeam(VertexConsumer consumer, Matrix4f pose, Vec3 start, Vec3 end, float width,
                                 float red, float green, float blue, float alpha) {
        Vec3 segment = end.m_82546_(start);
        // Zero-length segments are skipped, because their side vector could not be normalised.
        if (segment.m_82556_() < 1e-08) {
            return;
        }
        Vec3 side = segment.m_82537_(new Vec3(0.0, 1.0, 0.0));
        if (side.m_82556_() < 1e-07) {
            side = segment.m_82537_(new Vec3(1.0, 0.0, 0.0));
        }
        // The width is applied on both sides, so the quad is twice width across.
        Vec3 offset = side.m_82541_().m_82490_(width);
        vertex(consumer, pose, start.m_82549_(offset), red, green, blue, alpha * 0.18F);
        vertex(consumer, pose, end.m_82549_(offset), red, green, blue, alpha);
        vertex(consumer, pose, end.m_82546_(offset), red, green, blue, alpha);
        vertex(consumer, pose, start.m_82546_(offset), red, green, blue, alpha * 0.18F);
    }

    private static void vertex(VertexConsumer consumer, Matrix4f pose, Vec3 point,
                               float red, float green, float blue, float alpha) {
        // Writes a transformed position and a colour for each vertex, so the render type's vertex
        // format must carry exactly those.
        consumer.m_252986_(pose, (float) point.f_82479_, (float) point.f_82480_, (float) point.f_82481_)
                .m_85950_(red, green, blue, alpha)
                .m_5752_();
    }

    /** The selected show's palette, or null for the default look. */
    static GrandShow.Palette palette() {
        GrandShow show = GrandShows.of(selectedCast);
        return show == null ? null : show.palette();
    }

    /** Packed screen-grade colour to ease toward while the cast is live. */
    static int screenTone() {
        GrandShow.Palette p = palette();
        // Default grade tone when no show palette is chosen.
        return p == null ? 0x281608 : p.grade();
    }

    /** Packed release-flash colour. */
    static int flashTone() {
        GrandShow.Palette p = palette();
        return p == null ? 0xFFF0D2 : p.flash();
    }

    private static float[] rgb(int c) {
        return rgb(c, 1f);
    }

    /**
     * Unpacks a 24-bit RGB int into scaled floats and ignores the top byte. For example, 0xFF8040
     * at scale 0.75 gives about 0.75, 0.376 and 0.188.
     */
    private static float[] rgb(int c, float scale) {
        return new float[]{((c >> 16) & 0xFF) / 255f * scale, ((c >> 8) & 0xFF) / 255f * scale,
                (c & 0xFF) / 255f * scale};
    }

    /** Screen-grade strength, swelling slightly with the cast's breath. */
    static float screenGrade(float partialTick) {
        GrandJudgmentClientState.VisualCast cast = selectedCast;
        // Breath is zero with no cast; a breath of 1 raises the grade by a fifth.
        float breath = cast == null ? 0.0F : JudgmentfallSky.breath(cast.phase(partialTick), 80.0F);
        // The grade tops out at 0.8 of the blended strength before breath.
        return interpolatedStrength(partialTick) * 0.80F * (1.0F + 0.2F * breath);
    }

    /** Flash strength at release and at impact. */
    static float screenFlash(float partialTick) {
        GrandJudgmentClientState.VisualCast cast = selectedCast;
        if (cast == null) {
            return 0.0F;
        }
        float p = cast.phase(partialTick);
        float release = JudgmentfallSky.release(80.0F);
        // Release flash: a bell-shaped pulse starting half a tick before release.
        float dt = p - release;
        // Zero until half a tick before release, then a Gaussian that peaks at 0.42 half a tick
        // before release. It falls to about 0.155 by 1.7 ticks after release.
        float releaseFlash = dt < -0.5F ? 0.0F : (float) Math.exp(-Math.pow((dt + 0.5F) / 2.2F, 2.0)) * 0.42F;
        float landed = cast.sinceLanding(partialTick);
        float impactFlash = 0.0F;
        if (landed >= 0.0F) {
            // Impact flash fades out with the camera's distance from the spear.
            Vec3 camPos = Minecraft.m_91087_().f_91063_.m_109153_().m_90583_();
            // Distance factor: 1 within 200 blocks of the spear, 0 beyond 600, and 0.5 at 400.
            float distN = (float) Mth.m_14008_(
                    1.0 - (cast.visualPosition(partialTick).m_82554_(camPos) - 200.0) / 400.0, 0.0, 1.0);
            // Peaks at 0.30 at landing and falls to about 37 percent of that 2.5 ticks later.
            impactFlash = (float) Math.exp(-Math.pow(landed / 2.5F, 2.0)) * 0.30F * distN;
        }
        // Only the release flash is scaled by sky strength, so the impact flash still shows after
        // the sky has faded.
        return Math.max(releaseFlash * interpolatedStrength(partialTick), impactFlash);
    }

    /** Rush strength: rises right after release, decays, and ends 18 ticks later. */
    static float screenRush(float partialTick) {
        GrandJudgmentClientState.VisualCast cast = selectedCast;
        if (cast == null) {
            return 0.0F;
        }
        float dt = cast.phase(partialTick) - JudgmentfallSky.release(80.0F);
        // Active only from release to 18 ticks after it.
        if (dt < 0.0F || dt > 18.0F) {
            return 0.0F;
        }
        // Weaker the farther the camera is from the spear.
        Vec3 camPos = Minecraft.m_91087_().f_91063_.m_109153_().m_90583_();
        // Distance factor: 1 within 250 blocks, 0 at 600, and 0.5 at 425.
        float farness = (float) Mth.m_14008_(
                1.0 - (cast.visualPosition(partialTick).m_82554_(camPos) - 250.0) / 350.0, 0.0, 1.0);
        // Ramps linearly over the first tick after release, then decays by e^(-dt/6); at dt 6 it
        // is about 0.37 of the ramped value.
        return (float) Math.exp(-dt / 6.0) * Mth.m_14036_(dt / 1.0F, 0.0F, 1.0F) * farness
                * interpolatedStrength(partialTick);
    }

    /** True once the cast sky is strong enough to hide the clouds. */
    public static boolean hidesClouds() {
        // Reads the tick value, not the blended one, so the answer changes only once per tick.
        return skyStrength > 0.3F;
    }

    /**
     * Blends the last two tick values by partial tick, so the effects change smoothly between
     * ticks.
     */
    private static float interpolatedStrength(float partialTick) {
        return Mth.m_14179_(partialTick, previousSkyStrength, skyStrength);
    }

    /** Render type for the sky veil quads. */
    private static final RenderType VEIL = VeilType.create();

    /**
     * Extending RenderType lets create() use the inherited state constants without qualifying
     * them.
     */
    private static final class VeilType extends RenderType {
        private VeilType(String name, VertexFormat format, VertexFormat.Mode mode,
                         int bufferSize, boolean affectsCrumbling, boolean sortOnUpload,
                         Runnable setup, Runnable clear) {
            super(name, format, mode, bufferSize, affectsCrumbling, sortOnUpload, setup, clear);
        }

        static RenderType create() {
            // Quad mode matches the four vertices per quad that the veil emits, with a 4096 buffer
            // and sorting on upload enabled.
            return RenderType.m_173215_("judgmentfall_veil", DefaultVertexFormat.f_85815_,
                    VertexFormat.Mode.QUADS, 4096, false, true,
                    RenderType.CompositeState.m_110628_()
                            .m_173292_(f_173104_)
                            .m_110685_(f_110139_)
                            .m_110661_(f_110110_)
                            .m_110687_(f_110115_)
                            .m_110691_(false));
        }
    }
}

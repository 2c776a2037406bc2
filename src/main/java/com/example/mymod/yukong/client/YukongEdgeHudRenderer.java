/*
 * Draws two client HUD layers for the yukong movement: airflow strokes, washes and arcs in the
 * four screen corners, and a footprint row with a charge bar just below the screen centre.
 * onClientTick samples ClientYukongState once per end tick, eases two visibility levels toward
 * their targets and advances a flow phase. It keeps the previous values so renderAirflow and
 * renderCadence can mix both by partialTick. Each render call takes the live sample and falls back
 * to the retained one while a layer fades out. Painter gathers one layer's geometry into a single
 * triangle buffer between begin and end, and a level change, logout or client level unload clears
 * the shared static state.
 */
package com.example.mymod.yukong.client;

import com.example.mymod.yukong.YukongMotionProfile;
import com.example.mymod.yukong.client.ClientYukongState.HudPhase;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.util.Mth;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.gui.overlay.ForgeGui;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.level.LevelEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix4f;

@Mod.EventBusSubscriber(modid = "fantasyweapons", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class YukongEdgeHudRenderer {
    /**
     * Colours are 0xRRGGBB with no alpha byte; Painter.vertex splits them into channels and takes
     * alpha separately. INK is the dark backing drawn under every stroke.
     */
    private static final int INK = 0x0e252b;
    private static final int PALE = 0xe4f4ef;
    private static final int JADE = 0x8fd3c4;
    private static final int GOLD = 0xf2d39a;
    /**
     * Airflow streams per corner in the stride phase. streamAngle also divides its cone by this
     * count, so the charge and settle streams, which use stream numbers 1 to 4, stay between one
     * sixth and three quarters of the cone.
     */
    private static final int STREAMS_PER_CORNER = 6;
    /**
     * Per-tick easing factors used by approach: a rising visibility closes 55% of the gap each
     * tick and a falling one 22%, so a layer appears in about 6 ticks and fades over about 19.
     */
    private static final float ATTACK = 0.55F;
    private static final float RELEASE = 0.22F;
    /**
     * Length in game ticks of the landing breath that onLocalLanding starts.
     */
    private static final int LANDING_BREATH_TICKS = 14;

    /**
     * The level seen on the last tick; a different level resets all the state below.
     */
    private static ClientLevel observedLevel;
    /**
     * Last non-null sample, kept so the layers can finish fading after ClientYukongState stops
     * reporting one; cleared once both visibilities reach zero.
     */
    private static ClientYukongState.HudSample retained;
    /**
     * Each previous field holds the value from the tick before, so the render code can mix it with
     * the current one by partialTick.
     */
    private static float previousVisibility;
    private static float visibility;
    private static float previousCadenceVisibility;
    private static float cadenceVisibility;
    private static float previousFlow;
    /**
     * Grows without bound, but its readers only use it inside fract, so its growth just cycles the
     * streams.
     */
    private static float flow;
    /**
     * Game tick of the last local landing, or Long.MIN_VALUE for none, which landingBreath treats
     * as no breath.
     */
    private static long localLandingAt = Long.MIN_VALUE;

    private YukongEdgeHudRenderer() {
    }

    /**
     * Arms the landing breath. landingBreath subtracts this from the level game time, so
     * strideTick has to be on that clock; a value in the future gives no breath until that time is
     * reached.
     */
    static void onLocalLanding(long strideTick) {
        localLandingAt = strideTick;
    }

    /**
     * Acts only in the END phase, so each client tick advances the easing and the flow exactly
     * once.
     */
    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        if (event.phase != TickEvent.Phase.END) {
            return;
        }
        Minecraft minecraft = Minecraft.m_91087_();
        // Reference comparison: joining another level, or losing the level, clears samples,
        // visibilities, flow and landing before anything is eased.
        if (minecraft.f_91073_ != observedLevel) {
            reset();
            observedLevel = minecraft.f_91073_;
        }

        // Copied before updating so the render methods can mix last tick and this tick by
        // partialTick.
        previousVisibility = visibility;
        previousCadenceVisibility = cadenceVisibility;
        previousFlow = flow;
        // Sampled with partial tick 0, the state at this tick boundary.
        ClientYukongState.HudSample current = ClientYukongState.localHudSample(0.0F);
        // The corner layer shows for charge, stride and settle but not RESERVE; the cadence row
        // shows for any sample, RESERVE included.
        boolean wantSweep = current != null && current.phase() != HudPhase.RESERVE;
        if (current != null) {
            retained = current;
        }
        // Example from hidden: visibility goes 0.55, 0.80, 0.91, 0.96, 0.98, 0.99, and the sixth
        // tick snaps it to 1.
        visibility = approach(visibility, wantSweep ? 1.0F : 0.0F);
        cadenceVisibility = approach(cadenceVisibility, current != null ? 1.0F : 0.0F);
        // Only when both layers are fully faded is the retained sample dropped; until then it
        // feeds the fade-out frames.
        if (visibility <= 0.0F && cadenceVisibility <= 0.0F) {
            retained = null;
        }

        // The flow step depends on the phase; during a stride it follows the speed curve.
        float step = current == null ? 0.012F : switch (current.phase()) {
            case CHARGE -> 0.02F;
            // At speed factor 1 a stride tick advances flow by 0.075; with no sample flow still
            // creeps by 0.012, so leftover strokes keep moving while they fade.
            case STRIDE -> 0.075F * (float) YukongMotionProfile.speedFactor(current.progress());
            case SETTLE -> Mth.m_14179_(current.progress(), 0.05F, 0.015F);
            case RESERVE -> 0.0F;
        };
        flow += step;
    }

    /**
     * Eases value toward target with ATTACK when rising and RELEASE when falling, then snaps once
     * within 0.01 so the value really reaches 0 or 1 and the zero checks elsewhere can pass.
     * Example falling from 1: 0.78, 0.61, 0.47, and after 19 ticks 0.0089 snaps to 0.
     */
    private static float approach(float value, float target) {
        value += (target - value) * (target > value ? ATTACK : RELEASE);
        return Math.abs(value - target) < 0.01F ? target : value;
    }

    /** Draws the corner airflow streams around the frame edge. */
    static void renderAirflow(ForgeGui gui, GuiGraphics graphics, float partialTick, int width, int height) {
        // Draws nothing when the options flag f_92062_ is set or there is no local player or
        // level.
        Minecraft minecraft = Minecraft.m_91087_();
        if (minecraft.f_91066_.f_92062_ || minecraft.f_91074_ == null || minecraft.f_91073_ == null) {
            return;
        }
        // Corner visibility for this frame, mixed from the last two ticks by partialTick.
        float visibilityNow = Mth.m_14179_(partialTick, previousVisibility, visibility);
        // Worked out at game time plus partialTick so the breath fades smoothly between ticks.
        float landingBreath = landingBreath(minecraft.f_91073_.m_46467_() + partialTick);
        ClientYukongState.HudSample live = ClientYukongState.localHudSample(partialTick);
        // The live sample when present, otherwise the retained one so the strokes fade out with
        // their last shape.
        ClientYukongState.HudSample sample = live != null ? live : retained;
        // Leaves early only when neither the corner layer nor the landing breath has anything to
        // draw, so a landing still shows with no sample.
        if ((sample == null || visibilityNow <= 0.003F) && landingBreath <= 0.0F) {
            return;
        }
        float flowPhase = Mth.m_14179_(partialTick, previousFlow, flow);
        // Painter.begin sets the blend and shader state and opens the buffer; painter.end below
        // must run to upload the geometry and restore the state.
        Painter painter = Painter.begin(graphics);
        Field field = new Field(width, height);

        // Same 0.003 cut-off as the early return; RESERVE draws no corner strokes even while its
        // visibility is still fading.
        if (sample != null && visibilityNow > 0.003F && sample.phase() != HudPhase.RESERVE) {
            for (int index = 0; index < 4; index++) {
                Corner corner = Corner.of(index);
                // The current stride side pulls on its two corners; the other phases
                // weight every corner equally.
                float weight = sample.phase() == HudPhase.STRIDE
                    ? 0.82F
                        + 0.34F * (corner.low
                        ? Math.max(0.0F, (float) YukongMotionProfile.verticalTendency(sample.progress()))
                        : Math.max(0.0F, (float) -YukongMotionProfile.verticalTendency(sample.progress())))
                        + (1.0F - smooth(sample.progress() / 0.26F))
                        * (corner.left == sample.leftStride() ? 0.45F : 0.12F)
                    : 1.0F;
                // Stride weight example at progress 0 with verticalTendency 0: the stride-side
                // corners get 0.82 + 0.45 = 1.27 and the others 0.82 + 0.12 = 0.94, and past
                // progress 0.26 the side term is gone. A positive tendency lifts the low corners,
                // a negative one the high ones. The wash caps weight at 1.25, but stride strokes
                // take visibilityNow times the uncapped weight.
                painter.cornerWash(field, corner, 0.2F * visibilityNow * Math.min(1.25F, weight));
                switch (sample.phase()) {
                    case CHARGE -> renderChargeCorner(painter, field, corner, sample.progress(), visibilityNow, flowPhase);
                    case STRIDE -> renderStrideCorner(painter, field, corner, sample, visibilityNow * weight, flowPhase);
                    case SETTLE -> renderSettleCorner(painter, field, corner, sample.progress(), visibilityNow, flowPhase);
                    case RESERVE -> {
                    }
                }
            }
        }

        if (landingBreath > 0.0F) {
            // After a landing only the two lower corners breathe.
            for (int index = 2; index < 4; index++) {
                // Indices 2 and 3 are the corners with sy = 1, the bottom of the screen.
                renderLandingBreath(painter, field, Corner.of(index), landingBreath);
            }
        }

        painter.end();
    }

    private static void renderStrideCorner(Painter painter, Field field, Corner corner,
                                           ClientYukongState.HudSample sample, float strength, float flowPhase) {
        float progress = sample.progress();
        float speed = (float) YukongMotionProfile.speedFactor(progress);
        // Fades out over the first part of the stride.
        float resolution = 1.0F - smooth(progress / 0.26F);
        // resolution is 1 at progress 0 and 0 from progress 0.26 on, so the side boost is 1 on the
        // stride's side and 0.45 on the other only early in the stride.
        float sideBoost = resolution * (corner.left == sample.leftStride() ? 1.0F : 0.45F);
        int accent = sample.finalStride() ? GOLD : PALE;

        for (int stream = 0; stream < STREAMS_PER_CORNER; stream++) {
            float angle = streamAngle(field, corner, stream);
            // start cycles through [0.74, 1.16) as flowPhase grows; each stream has its own offset
            // and a rate between 0.8 and 1.25 times flowPhase, so the streams move outward at
            // different paces and wrap back.
            float start = 0.74F + fract(hash(corner.index * 13 + stream) + flowPhase * (0.8F + 0.45F * hash(stream * 7 + 3))) * 0.42F;
            float length = (0.10F + 0.08F * hash(stream * 5 + corner.index)) * (0.7F + speed * 0.55F);
            // The smooth term fades a stream in over the first 0.08 after it wraps back to 0.74,
            // so it does not pop in; the hash terms vary brightness from stream to stream.
            float alpha = strength * smooth((start - 0.74F) / 0.08F) * (0.55F + 0.45F * hash(stream * 11 + 1)) * (1.0F + 0.6F * sideBoost);
            float width = (0.8F + 0.6F * hash(stream * 3 + 2)) * (1.0F + 0.5F * sideBoost);
            // Spatially varied colour: pale cores, the odd jade filament, gold on the final stride.
            int color = stream % 3 == 0 ? accent : (stream % 3 == 1 ? PALE : JADE);
            // The stroke runs from start - length out to start. Radii are in Field units measured
            // from the screen centre and are stretched to the square edge by radialStroke.
            painter.radialStroke(field, corner, angle, start - length, start,
                (corner.left ? 1.0F : -1.0F) * 0.05F, width, color, alpha);
        }

        // A short arc hugging the frame marks which side of the body this stride is.
        if (sideBoost > 0.01F) {
            // The arc radius grows from 1.06 to 1.36 as resolution falls, and the arc sweeps from
            // angle 0.28 to the field's maxAngle.
            painter.cornerArc(field, corner, 1.06F + 0.3F * easeOut(1.0F - resolution),
                0.28F, field.maxAngle(), 2.2F * (0.6F + 0.4F * sideBoost),
                sample.finalStride() ? GOLD : PALE, strength * sideBoost * 0.95F);
        }
    }

    private static void renderChargeCorner(Painter painter, Field field, Corner corner, float progress,
                                           float strength, float flowPhase) {
        // eased halves the filament alpha and grows the scroll over the course of the charge.
        float eased = smooth(progress);
        // Short jade filaments along the frame edge.
        for (int stream = 0; stream < 4; stream++) {
            float angle = streamAngle(field, corner, stream + 1);
            // Subtracting flowPhase makes these filaments run inward, toward the centre, while the
            // stride and settle streams run outward.
            float inner = 0.76F + fract(hash(corner.index * 17 + stream) - flowPhase * 1.6F) * 0.34F;
            float alpha = strength * 0.55F * smooth((inner - 0.76F) / 0.08F) * (1.0F - 0.5F * eased);
            painter.radialStroke(field, corner, angle, inner, inner + 0.07F,
                (corner.left ? -1.0F : 1.0F) * 0.07F, 1.1F, JADE, alpha);
        }
        // One scroll curling in the corner, turning gold near the end of the charge.
        float flip = progress > 0.86F ? smooth((progress - 0.86F) / 0.14F) : 0.0F;
        // Example at progress 0.93: flip = smooth(0.5) = 0.5, so the scroll is gold, its width
        // rises by 0.5 and its alpha by 0.15 times strength.
        painter.cornerScroll(field, corner, 1.2F - 0.05F * eased, 20.0F - 5.0F * eased,
            0.25F + 0.75F * eased, 1.4F + 0.6F * eased + flip,
            flip > 0.0F ? GOLD : PALE, strength * (0.55F + 0.35F * eased + 0.3F * flip));
    }

    private static void renderSettleCorner(Painter painter, Field field, Corner corner, float progress,
                                           float strength, float flowPhase) {
        // fade falls from 1 to 0 over the settle, while the streams lengthen from 0.09 to 0.16.
        float fade = 1.0F - smooth(progress);
        for (int stream = 0; stream < 4; stream++) {
            float angle = streamAngle(field, corner, stream + 1);
            // Same start cycle and fade-in as the stride streams, but at one fixed rate of 0.9.
            float start = 0.74F + fract(hash(corner.index * 13 + stream) + flowPhase * 0.9F) * 0.42F;
            float length = 0.09F + 0.07F * progress;
            float alpha = strength * fade * 0.80F * smooth((start - 0.74F) / 0.08F);
            painter.radialStroke(field, corner, angle, start - length, start,
                (corner.left ? 1.0F : -1.0F) * 0.03F, 1.0F, stream % 2 == 0 ? PALE : JADE, alpha);
        }
    }

    private static void renderLandingBreath(Painter painter, Field field, Corner corner, float breath) {
        // Two arcs that widen outward as the breath fades.
        float eased = easeOut(1.0F - breath);
        // At breath 1 eased is 0, so the arcs sit at radii 1.04 and 1.10; as breath falls to 0
        // they move out by 0.20 and 0.26 while their alpha drops.
        float maxAngle = field.maxAngle();
        painter.cornerArc(field, corner, 1.04F + 0.20F * eased, 0.72F, maxAngle,
            2.0F, PALE, breath * 0.85F);
        painter.cornerArc(field, corner, 1.10F + 0.26F * eased, 0.82F, maxAngle - 0.05F,
            1.4F, JADE, breath * 0.6F);
    }

    /**
     * Returns 1 at the landing tick, easing down to 0 at LANDING_BREATH_TICKS; example age 7 gives
     * 1 - smooth(0.5) = 0.5. Before the landing or after 14 ticks it is 0.
     */
    private static float landingBreath(float gameTime) {
        if (localLandingAt == Long.MIN_VALUE) {
            return 0.0F;
        }
        float age = gameTime - localLandingAt;
        if (age < 0.0F || age > LANDING_BREATH_TICKS) {
            return 0.0F;
        }
        return 1.0F - smooth(age / LANDING_BREATH_TICKS);
    }

    private static float streamAngle(Field field, Corner corner, int stream) {
        // Each corner's cone spans from the side field to just short of the vertical column,
        // sub-slotted so the first and last streams always clear both limits.
        float side = 0.28F;
        // The cone stops 0.04 short of maxAngle.
        float end = field.maxAngle() - 0.04F;
        float jitter = 0.5F * hash(corner.index * 5 + stream);
        // The fraction (stream + jitter) / 6 with jitter in [0, 0.5) lies in [0, 0.917), so stream
        // 5 ends at most 5.5/6 of the way to end. Example: stream 2 with jitter 0.25 lies at 0.375
        // of the span.
        return Mth.m_14179_((stream + jitter) / STREAMS_PER_CORNER, side, end);
    }

    /** Draws the stride footprint row below the crosshair. */
    static void renderCadence(ForgeGui gui, GuiGraphics graphics, float partialTick, int width, int height) {
        Minecraft minecraft = Minecraft.m_91087_();
        if (minecraft.f_91066_.f_92062_ || minecraft.f_91074_ == null || minecraft.f_91073_ == null) {
            return;
        }
        // Cadence alpha for this frame, mixed by partialTick.
        float alpha = Mth.m_14179_(partialTick, previousCadenceVisibility, cadenceVisibility);
        ClientYukongState.HudSample live = ClientYukongState.localHudSample(partialTick);
        ClientYukongState.HudSample sample = live != null ? live : retained;
        // Needs alpha above 0.01, a slightly higher cut-off than the corner layer.
        if (sample == null || alpha <= 0.01F) {
            return;
        }

        // At least three footprints are shown even if fewer strides are counted.
        int dots = Math.max(3, sample.totalStrides());
        float gap = 7.0F;
        float turnGap = dots > 3 ? 3.0F : 0.0F;
        // Example with 5 strides: rowWidth = 4 * 7 + 3 = 31, so startX is half the screen width
        // minus 15.5 and footprints 3 and 4 sit 3 units further right. With three dots there is no
        // extra gap.
        float rowWidth = (dots - 1) * gap + turnGap;
        float startX = width * 0.5F - rowWidth * 0.5F;
        float y = height * 0.5F + 20.0F;
        float time = minecraft.f_91073_.m_46467_() + partialTick;
        Painter painter = Painter.begin(graphics);
        // A footprint counts as live only during STRIDE; -1 matches no index.
        int liveIndex = sample.phase() == HudPhase.STRIDE ? sample.stepIndex() : -1;
        for (int index = 0; index < dots; index++) {
            float x = startX + index * gap + (index >= 3 ? turnGap : 0.0F);
            // Even indices are left feet and odd ones right, which sets the tilt in footprint.
            boolean left = (index & 1) == 0;
            boolean future = index >= 3;
            // Footprints past the third are set apart and drawn smaller.
            float size = future ? 0.82F : 1.0F;
            State state = stateOf(sample, index, liveIndex);
            switch (state) {
                case SPENT -> painter.footprint(x, y, size, left, true, JADE, 0.42F * alpha);
                case LIVE -> {
                    // The current footprint swells with a fading ring.
                    float resolve = 1.0F - smooth(sample.progress() / 0.30F);
                    // resolve falls from 1 to 0 over progress 0 to 0.30, so the footprint shrinks
                    // back from 1.25 times size while the ring grows from radius 3 to 8 and fades.
                    int color = sample.finalStride() ? GOLD : PALE;
                    painter.footprint(x, y, size * (1.0F + 0.25F * resolve), left, true, color, alpha);
                    if (resolve > 0.01F) {
                        painter.ring(x, y + 1.0F, 3.0F + 5.0F * (1.0F - resolve), 0.9F, color, resolve * 0.8F * alpha);
                    }
                }
                case AHEAD -> {
                    // Unused footprints past the third are drawn gold.
                    int color = future ? GOLD : PALE;
                    // In RESERVE the unused footprints pulse on a sine of game time between 0.44
                    // and 1.0 of alpha; in other phases they hold 0.62.
                    float pulse = sample.phase() == HudPhase.RESERVE
                        ? 0.72F + 0.28F * Mth.m_14031_(time * 0.22F) : 0.62F;
                    painter.footprint(x, y, size, left, false, color, pulse * alpha);
                }
            }
        }

        if (sample.phase() == HudPhase.CHARGE) {
            // While charging, a bar grows under the footprint row, turning gold near the end.
            float halfSpan = (rowWidth * 0.5F + 3.0F) * smooth(sample.progress());
            // halfSpan grows with smooth(progress) to half the row width plus 3, so at full charge
            // the bar overhangs the row by 3 units at each end.
            float cx = width * 0.5F;
            float cy = y + 6.5F;
            int tickColor = sample.progress() > 0.86F ? GOLD : PALE;
            // A wider dark line goes down first as a backing, then the thin coloured one over it.
            painter.line(cx - halfSpan, cy, cx + halfSpan, cy, 2.6F, INK, 0.45F * alpha);
            painter.line(cx - halfSpan, cy, cx + halfSpan, cy, 1.0F, tickColor, 0.95F * alpha);
        }

        painter.end();
    }

    /**
     * Order matters: indices below usedStrides minus one are spent before the live check, and with
     * no live stride every index below usedStrides is spent. Example with usedStrides 2 and live
     * index 1: footprint 0 is spent, 1 live, 2 and up ahead. During CHARGE every footprint is
     * ahead.
     */
    private static State stateOf(ClientYukongState.HudSample sample, int index, int liveIndex) {
        if (sample.phase() == HudPhase.CHARGE) {
            return State.AHEAD;
        }
        if (index < sample.usedStrides() - (liveIndex >= 0 ? 1 : 0)) {
            return State.SPENT;
        }
        if (index == liveIndex) {
            return State.LIVE;
        }
        if (index < sample.usedStrides()) {
            return State.SPENT;
        }
        return State.AHEAD;
    }

    /**
     * How renderCadence draws a footprint: filled jade, filled in the live colour with a ring, or
     * hollow.
     */
    private enum State {
        SPENT,
        LIVE,
        AHEAD
    }

    @SubscribeEvent
    public static void onLogout(ClientPlayerNetworkEvent.LoggingOut event) {
        // observedLevel is cleared too, so the next level seen counts as a change.
        reset();
        observedLevel = null;
    }

    @SubscribeEvent
    public static void onLevelUnload(LevelEvent.Unload event) {
        // Acts only when the unloading level passes m_5776_; other unloads leave the state alone.
        if (event.getLevel().m_5776_()) {
            reset();
            observedLevel = null;
        }
    }

    /**
     * Leaves observedLevel untouched; its callers set it themselves.
     */
    private static void reset() {
        retained = null;
        visibility = 0.0F;
        previousVisibility = 0.0F;
        cadenceVisibility = 0.0F;
        previousCadenceVisibility = 0.0F;
        flow = 0.0F;
        previousFlow = 0.0F;
        localLandingAt = Long.MIN_VALUE;
    }

    /**
     * Clamped smoothstep: 0 below 0, 1 above 1, 0.5 at 0.5, and flat at both ends.
     */
    private static float smooth(float value) {
        float clamped = Mth.m_14036_(value, 0.0F, 1.0F);
        return clamped * clamped * (3.0F - 2.0F * clamped);
    }

    /**
     * Cubic ease-out on [0, 1]: fast at first, slow at the end; 0.5 gives 1 - 0.125 = 0.875.
     */
    private static float easeOut(float value) {
        float inverse = 1.0F - Mth.m_14036_(value, 0.0F, 1.0F);
        return 1.0F - inverse * inverse * inverse;
    }

    /**
     * Used to wrap the ever-growing flow phase into a repeating cycle.
     */
    private static float fract(float value) {
        return value - Mth.m_14143_(value);
    }

    /** Deterministic integer noise so the streams are lively without per-frame randomness. */
    private static float hash(int n) {
        // Integer multiplications wrap on overflow by Java rules as part of the mixing; the low 16
        // bits give v in 0 to 65535, so the result lies in [0, 1) and the same n always maps to
        // the same value.
        int h = n * 668265261;
        h = (h ^ (h >>> 15)) * 374761393;
        int v = (h ^ (h >>> 13)) & 0xffff;
        return v / 65536.0F;
    }

    /** The centre-space drawing field, with the central vertical column kept clear. */
    private record Field(float width, float height) {
        // Size of the central column the corner strokes stay out of.
        private static final float CENTER_COLUMN_HALF_WIDTH = 107.0F;
        private static final float CENTER_COLUMN_DEPTH = 52.0F;

        /**
         * Maps -1 to the left edge, 0 to the centre and 1 to the right edge; values past 1 lie off
         * screen.
         */
        float x(float scaledX) {
            return width * 0.5F * (1.0F + scaledX);
        }

        float y(float scaledY) {
            return height * 0.5F * (1.0F + scaledY);
        }

        /** The largest corner angle whose direction still clears the central column. */
        float maxAngle() {
            // Example for a 427 by 240 field: ux = 107 / 213.5 ≈ 0.50 and uy = 1 - 52 / 120 ≈
            // 0.57, so maxAngle = atan2(0.57, 0.50) ≈ 0.85 radians. The clamps keep the result
            // between atan2(0.3, 0.95) ≈ 0.31 and atan2(0.95, 0.2) ≈ 1.36.
            float ux = Mth.m_14036_(CENTER_COLUMN_HALF_WIDTH / (width * 0.5F), 0.2F, 0.95F);
            float uy = Mth.m_14036_(1.0F - CENTER_COLUMN_DEPTH / (height * 0.5F), 0.3F, 0.95F);
            return (float) Math.atan2(uy, ux);
        }
    }

    /**
     * sx and sy give the corner's sign in Field units: index 0 is top left, 1 top right, 2 bottom
     * left, 3 bottom right. Angle 0 points along the horizontal toward the corner's side and π/2
     * along the vertical toward its edge.
     */
    private record Corner(int index, float sx, float sy, boolean left, boolean low) {
        /**
         * Any index other than 0, 1 or 2 gives corner 3.
         */
        static Corner of(int index) {
            return switch (index) {
                case 0 -> new Corner(0, -1.0F, -1.0F, true, false);
                case 1 -> new Corner(1, 1.0F, -1.0F, false, false);
                case 2 -> new Corner(2, -1.0F, 1.0F, true, true);
                default -> new Corner(3, 1.0F, 1.0F, false, true);
            };
        }

        float dx(float angle) {
            return sx * Mth.m_14089_(angle);
        }

        float dy(float angle) {
            return sy * Mth.m_14031_(angle);
        }
    }

    /**
     * Batches the HUD strokes as coloured triangles: tapered brush strokes with an opaque
     * spine, transparent edges and an in/out opacity along the length.
     */
    private static final class Painter {
        /**
         * Shared scratch for brush: each shape method writes its points into xs and ys and then
         * calls brush, so one shape's points must be brushed before the next shape writes. The
         * largest shape here uses 30 points.
         */
        private static final int MAX_POINTS = 48;

        private final Matrix4f matrix;
        private final BufferBuilder buffer;
        private final float[] xs = new float[MAX_POINTS];
        private final float[] ys = new float[MAX_POINTS];

        private Painter(Matrix4f matrix) {
            // Copies the pose matrix so later changes to the graphics pose stack do not move this
            // batch.
            this.matrix = new Matrix4f(matrix);
            // Blend on, depth test and culling off, so overlapping translucent triangles of either
            // winding all draw; end turns them back on.
            RenderSystem.enableBlend();
            RenderSystem.defaultBlendFunc();
            RenderSystem.disableDepthTest();
            RenderSystem.disableCull();
            RenderSystem.setShader(GameRenderer::m_172811_);
            // The buffer starts in TRIANGLES mode, so every three vertex calls make one triangle
            // and all shape methods emit whole triangles.
            buffer = Tesselator.m_85913_().m_85915_();
            buffer.m_166779_(VertexFormat.Mode.TRIANGLES, DefaultVertexFormat.f_85815_);
        }

        static Painter begin(GuiGraphics graphics) {
            return new Painter(graphics.m_280168_().m_85850_().m_252922_());
        }

        /**
         * Uploads everything drawn since begin in one draw; call it once per Painter.
         */
        void end() {
            BufferUploader.m_231202_(buffer.m_231175_());
            RenderSystem.enableCull();
            RenderSystem.enableDepthTest();
            RenderSystem.disableBlend();
        }

        /** The corner wash: a gradient fan from the screen corner, fading to transparent. */
        void cornerWash(Field field, Corner corner, float alpha) {
            if (alpha <= 0.003F) {
                return;
            }
            float cx = field.x(corner.sx);
            float cy = field.y(corner.sy);
            // Radius is 0.34 of the shorter screen side and 1.25 times wider horizontally; ten
            // triangles fan a quarter turn around the real screen corner, opaque INK at the corner
            // and transparent at the rim.
            float radius = Math.min(field.width(), field.height()) * 0.34F;
            int arcSegments = 10;
            for (int segment = 0; segment < arcSegments; segment++) {
                float a0 = 1.5707964F * segment / arcSegments;
                float a1 = 1.5707964F * (segment + 1) / arcSegments;
                vertex(cx, cy, INK, alpha);
                vertex(cx - corner.sx * Mth.m_14089_(a0) * radius * 1.25F,
                    cy - corner.sy * Mth.m_14031_(a0) * radius, INK, 0.0F);
                vertex(cx - corner.sx * Mth.m_14089_(a1) * radius * 1.25F,
                    cy - corner.sy * Mth.m_14031_(a1) * radius, INK, 0.0F);
            }
        }

        /**
         * A radial airflow stream: a curve in corner-local polar space (angle from the side
         * axis, radius from the corner) with a gentle sideways bend, drawn as a brush.
         */
        void radialStroke(Field field, Corner corner, float angle, float rStart, float rEnd,
                          float bend, float width, int color, float alpha) {
            if (alpha <= 0.004F) {
                return;
            }
            // Nine points along the stream; the bend adds bend * t² to the angle, so the curve
            // turns more toward the outer end.
            int points = 9;
            for (int index = 0; index < points; index++) {
                float t = index / (float) (points - 1);
                float a = angle + bend * t * t;
                // Stretch the radius out to the square edge for this direction.
                float clamp = 1.0F / Math.max(Math.abs(Mth.m_14089_(a)), Math.abs(Mth.m_14031_(a)));
                // clamp is 1 / max(|cos a|, |sin a|), so a radius of 1 lands on the edge of the
                // square field in that direction; at a = 0.785 clamp ≈ 1.414.
                float r = Mth.m_14179_(t, rStart, rEnd) * clamp;
                xs[index] = field.x(corner.dx(a) * r);
                ys[index] = field.y(corner.dy(a) * r);
            }
            // Each shape is brushed twice: a wider INK pass at about a third of the alpha as a
            // shadow, then the coloured stroke on top.
            brush(points, width * 2.2F, INK, alpha * 0.34F);
            brush(points, width, color, alpha);
        }

        /** A corner-hugging arc at a fixed radius, swept between two corner angles. */
        void cornerArc(Field field, Corner corner, float radius, float startAngle, float endAngle,
                       float width, int color, float alpha) {
            if (alpha <= 0.004F) {
                return;
            }
            // Unlike radialStroke, the radius is not stretched, so the arc keeps one radius in
            // Field units, which is an ellipse on a non-square screen.
            int points = 16;
            for (int index = 0; index < points; index++) {
                float a = Mth.m_14179_(index / (float) (points - 1), startAngle, endAngle);
                xs[index] = field.x(corner.dx(a) * radius);
                ys[index] = field.y(corner.dy(a) * radius);
            }
            brush(points, width * 2.2F, INK, alpha * 0.34F);
            brush(points, width, color, alpha);
        }

        /** The charge scroll: a growing spiral arm whose tail curls back around a head point. */
        void cornerScroll(Field field, Corner corner, float sizeMultiplier, float scale,
                          float reveal, float width, int color, float alpha) {
            if (alpha <= 0.004F) {
                return;
            }
            // The scroll's centre sits on the corner's 0.79 radian direction scaled by
            // sizeMultiplier; rowX, rowY point diagonally toward the screen centre and upX, upY
            // across it, forming the scroll's local frame.
            float centerX = field.x(corner.dx(0.79F) * sizeMultiplier);
            float centerY = field.y(corner.dy(0.79F) * sizeMultiplier);
            float rowX = -corner.sx * 0.7071F;
            float rowY = -corner.sy * 0.7071F;
            float upX = corner.sx * 0.7071F;
            float upY = -corner.sy * 0.7071F;
            float flip = 1.0F;
            int maxPoints = 30;
            // Only the revealed share of the scroll's points is drawn.
            int points = Math.max(2, Math.round(maxPoints * Mth.m_14036_(reveal, 0.0F, 1.0F)));
            // head = 16: points 0 to 16 trace a widening arm through angles -1.2 to 0.7, and
            // points 17 to 29 rotate the last arm point by up to 4 radians about a fixed head
            // point while shrinking its offset to 0.32. Example: reveal 0.25 draws round(7.5) = 8
            // points, only part of the arm.
            int head = (int) (maxPoints * 0.55F);
            float lastX = 0.0F;
            float lastY = 0.0F;
            for (int index = 0; index < points; index++) {
                float x;
                float y;
                if (index <= head) {
                    float tail = index / (float) head;
                    float points2 = scale * (0.25F + 0.75F * YukongEdgeHudRenderer.smooth(tail));
                    float angle = -1.2F + 1.9F * tail;
                    x = Mth.m_14089_(angle) * points2;
                    y = Mth.m_14031_(angle) * points2 * flip;
                    lastX = x;
                    lastY = y;
                } else {
                    // lag goes from 1/13 at index 17 to 1 at index 29; lastX and lastY still hold
                    // the point at index 16, set earlier in the loop.
                    float lag = (index - head) / (float) (maxPoints - head - 1);
                    float headAngle = 1.05F;
                    float headX = Mth.m_14089_(headAngle) * scale * 0.62F;
                    float headY = Mth.m_14031_(headAngle) * scale * 0.62F * flip;
                    float dx = lastX - headX;
                    float dy = lastY - headY;
                    float theta = 4.0F * lag * flip;
                    float shrink = 1.0F - 0.68F * lag;
                    x = headX + (dx * Mth.m_14089_(theta) - dy * Mth.m_14031_(theta)) * shrink;
                    y = headY + (dy * Mth.m_14089_(theta) + dx * Mth.m_14031_(theta)) * shrink;
                }
                xs[index] = centerX + rowX * x + upX * y;
                ys[index] = centerY + rowY * x + upY * y;
            }
            brush(points, width * 2.4F, INK, alpha * 0.38F);
            brush(points, width, color, alpha);
        }

        /** A footprint marker: a rhombus tilted by foot side, either filled or outlined. */
        void footprint(float cx, float cy, float size, boolean left, boolean filled, int color, float alpha) {
            // A rhombus 6 units long and 3 wide times size, tilted by 0.32 radians, left feet one
            // way and right feet the other.
            float angle = left ? -0.32F : 0.32F;
            float halfLong = 3.0F * size;
            float halfShort = 1.5F * size;
            float sin = Mth.m_14031_(angle);
            float cos = Mth.m_14089_(angle);
            float[] px = new float[4];
            float[] py = new float[4];
            float[][] corners = {{0.0F, -halfLong}, {halfShort, 0.0F}, {0.0F, halfLong}, {-halfShort, 0.0F}};
            for (int index = 0; index < 4; index++) {
                px[index] = cx + corners[index][0] * cos - corners[index][1] * sin;
                py[index] = cy + corners[index][0] * sin + corners[index][1] * cos;
            }
            // The dark outline is drawn at half alpha for both filled and hollow footprints; then
            // either two triangles fill it or a thin coloured outline traces it.
            for (int index = 0; index < 4; index++) {
                int next = (index + 1) % 4;
                line(px[index], py[index], px[next], py[next], 2.6F, INK, alpha * 0.5F);
            }
            if (filled) {
                vertex(px[0], py[0], color, alpha);
                vertex(px[1], py[1], color, alpha);
                vertex(px[2], py[2], color, alpha);
                vertex(px[0], py[0], color, alpha);
                vertex(px[2], py[2], color, alpha);
                vertex(px[3], py[3], color, alpha);
            } else {
                for (int index = 0; index < 4; index++) {
                    int next = (index + 1) % 4;
                    line(px[index], py[index], px[next], py[next], 0.9F, color, alpha);
                }
            }
        }

        /** A thin ring, used for the live footprint's resolving pulse. */
        void ring(float cx, float cy, float radius, float width, int color, float alpha) {
            if (alpha <= 0.004F) {
                return;
            }
            // Index 23 maps to a full turn, so the last point meets the first; y is scaled by
            // 0.45, making the ring an ellipse.
            int points = 24;
            for (int index = 0; index < points; index++) {
                float a = 6.2831855F * index / (points - 1);
                xs[index] = cx + Mth.m_14089_(a) * radius;
                ys[index] = cy + Mth.m_14031_(a) * radius * 0.45F;
            }
            brush(points, width, color, alpha);
        }

        /**
         * A straight quad of two triangles; segments shorter than 0.01 are skipped because their
         * direction cannot be normalised.
         */
        void line(float x1, float y1, float x2, float y2, float width, int color, float alpha) {
            if (alpha <= 0.004F) {
                return;
            }
            float dx = x2 - x1;
            float dy = y2 - y1;
            float length = Mth.m_14116_(dx * dx + dy * dy);
            if (length < 0.01F) {
                return;
            }
            // Half width is at least 0.3, so a line never thins to nothing.
            float half = Math.max(0.3F, width * 0.5F);
            float nx = -dy / length * half;
            float ny = dx / length * half;
            vertex(x1 + nx, y1 + ny, color, alpha);
            vertex(x2 + nx, y2 + ny, color, alpha);
            vertex(x2 - nx, y2 - ny, color, alpha);
            vertex(x1 + nx, y1 + ny, color, alpha);
            vertex(x2 - nx, y2 - ny, color, alpha);
            vertex(x1 - nx, y1 - ny, color, alpha);
        }

        /**
         * Turns the first points entries of xs and ys into a feathered ribbon: each segment
         * becomes four triangles whose spine vertices carry the point's alpha and whose side
         * vertices are transparent.
         */
        private void brush(int points, float baseWidth, int color, float alpha) {
            if (points < 2 || alpha <= 0.004F) {
                return;
            }
            float prevLeftX = 0.0F;
            float prevLeftY = 0.0F;
            float prevRightX = 0.0F;
            float prevRightY = 0.0F;
            float prevAlpha = 0.0F;
            for (int index = 0; index < points; index++) {
                // The tangent comes from the neighbours on both sides; each end point uses its one
                // neighbour.
                int i0 = Math.max(0, index - 1);
                int i2 = Math.min(points - 1, index + 1);
                float dx = xs[i2] - xs[i0];
                float dy = ys[i2] - ys[i0];
                float length = Mth.m_14116_(dx * dx + dy * dy);
                // The floor keeps the division defined; with zero dx and dy the normal is then
                // zero.
                if (length < 0.0001F) {
                    length = 0.0001F;
                }
                float t = index / (float) (points - 1);
                // Tapered belly: thin ends, full width through the middle.
                float half = Math.max(0.35F, baseWidth * 0.5F
                    * (0.2F + 0.8F * Mth.m_14031_(3.1415927F * Mth.m_14036_(t * 0.9F + 0.05F, 0.0F, 1.0F))));
                // Taper: at t = 0 the width factor is 0.2 + 0.8 · sin(0.05π) ≈ 0.33 and at t = 0.5
                // it is 1, with a floor of 0.35 units of half width.
                float nx = -dy / length * half;
                float ny = dx / length * half;
                float leftX = xs[index] + nx;
                float leftY = ys[index] + ny;
                float rightX = xs[index] - nx;
                float rightY = ys[index] - ny;
                // In/out opacity envelope along the length, bright in the middle.
                float pointAlpha = alpha * Math.min(1.0F, Mth.m_14031_(3.1415927F * t) * 1.8F + 0.08F);
                // Alpha envelope: t = 0 gives 0.08 of alpha, and from about t = 0.17 to 0.83 alpha
                // is full. The first point only records its edges; triangles start at the second.
                if (index > 0) {
                    float prevX = xs[index - 1];
                    float prevY = ys[index - 1];
                    float centerX = xs[index];
                    float centerY = ys[index];
                    // Left half: transparent edge to the opaque spine.
                    triangle(prevLeftX, prevLeftY, 0.0F, leftX, leftY, 0.0F, centerX, centerY, pointAlpha, color);
                    triangle(prevLeftX, prevLeftY, 0.0F, centerX, centerY, pointAlpha, prevX, prevY, prevAlpha, color);
                    // Right half: opaque spine to the transparent edge.
                    triangle(prevX, prevY, prevAlpha, centerX, centerY, pointAlpha, rightX, rightY, 0.0F, color);
                    triangle(prevX, prevY, prevAlpha, rightX, rightY, 0.0F, prevRightX, prevRightY, 0.0F, color);
                }
                prevLeftX = leftX;
                prevLeftY = leftY;
                prevRightX = rightX;
                prevRightY = rightY;
                prevAlpha = pointAlpha;
            }
        }

        /**
         * Each vertex gets its own alpha, and the colour is blended across the triangle, which
         * gives the feathered edges.
         */
        private void triangle(float ax, float ay, float aa, float bx, float by, float ba,
                              float cx, float cy, float ca, int color) {
            vertex(ax, ay, color, aa);
            vertex(bx, by, color, ba);
            vertex(cx, cy, color, ca);
        }

        /**
         * Alpha is scaled to 0 to 255, rounded and clamped, so an alpha above 1 or below 0
         * saturates.
         */
        private void vertex(float x, float y, int color, float alpha) {
            buffer.m_252986_(matrix, x, y, 0.0F)
                .m_6122_((color >> 16) & 255, (color >> 8) & 255, color & 255,
                    Mth.m_14045_(Math.round(alpha * 255.0F), 0, 255))
                .m_5752_();
        }
    }
}

/*
 * Client-side effect for suppression packets: handle queues an Effect, plays sounds at the owner
 * position and spawns particles at the target. The tick handler drops effects whose age has passed
 * their duration, and the render handler draws each remaining effect at the AFTER_PARTICLES stage
 * as coloured quads (ribbons, stars, runes and ground rings) in camera-relative space. Every
 * handler shares the static EFFECTS list and activeLevel: ensureLevel empties the list whenever
 * the level object changes, and logout or a missing level clears both.
 */
package com.example.mymod.charm.client;

import com.example.mymod.client.FxBuffers;
import com.example.mymod.client.ShaderCompat;
import com.example.mymod.networking.GuardianCharmSuppressionVisualPacket;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix4f;

@Mod.EventBusSubscriber(modid = "fantasyweapons", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class GuardianCharmSuppressionRenderer {
    /**
     * Lifetimes of the two visuals, in the same unit as the level clock read in handle and
     * onClientTick; age is divided by these to get progress.
     */
    private static final double NORMAL_DURATION = 8.0;
    private static final double SPECIAL_DURATION = 14.0;
    /**
     * Squared radius, so it can be compared with a squared distance without a square root.
     */
    private static final double MAX_DISTANCE_SQR = 72.0 * 72.0;
    /**
     * Cap on stored effects; when it is reached, handle evicts the oldest before adding.
     */
    private static final int MAX_EFFECTS = 64;
    /**
     * Kept in arrival order, so index 0 is always the oldest effect.
     */
    private static final List<Effect> EFFECTS = new ArrayList<>();
    /**
     * Level the stored effects belong to, compared by identity in ensureLevel.
     */
    private static ClientLevel activeLevel;

    static {
        // Hands onRenderLevel to ShaderCompat for a later replay; onRenderLevel returns early when
        // ShaderCompat.skipStage() is true, so the two together decide which pass draws.
        ShaderCompat.replayInLatePass(GuardianCharmSuppressionRenderer::onRenderLevel);
    }

    private GuardianCharmSuppressionRenderer() {
    }

    public static void handle(GuardianCharmSuppressionVisualPacket packet) {
        ClientLevel level = Minecraft.m_91087_().f_91073_;
        // Packets that arrive with no level are dropped entirely, with no sound or particles.
        if (level == null) return;
        // Runs before appending so that an effect from a previous level is discarded rather than
        // kept alongside the new one.
        ensureLevel(level);
        // With 64 stored, the 65th packet removes index 0 first, so the size stays at 64.
        if (EFFECTS.size() >= MAX_EFFECTS) EFFECTS.remove(0);
        // Arrival time is stored; render and tick compute age as the current clock minus this
        // value.
        EFFECTS.add(new Effect(packet, level.m_46467_()));
        playArrivalSound(level, packet);
        spawnArrivalMotes(level, packet);
    }

    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        // Only the END phase prunes, so expiry is checked once per client tick.
        if (event.phase != TickEvent.Phase.END) return;
        ClientLevel level = Minecraft.m_91087_().f_91073_;
        if (level == null) {
            // Clearing here also resets activeLevel, so the next level starts with an empty list.
            clear();
            return;
        }
        ensureLevel(level);
        double now = level.m_46467_();
        // A normal effect stamped at 100 is removed once the clock reaches 108; a special one
        // lasts until 114.
        EFFECTS.removeIf(effect -> now - effect.startedAt() >= effect.duration());
    }

    @SubscribeEvent
    public static void onRenderLevel(RenderLevelStageEvent event) {
        if (ShaderCompat.skipStage()) return;
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_PARTICLES || EFFECTS.isEmpty()) return;

        Minecraft minecraft = Minecraft.m_91087_();
        ClientLevel level = minecraft.f_91073_;
        if (level == null) return;
        ensureLevel(level);
        Vec3 camera = minecraft.f_91063_.m_109153_().m_90583_();
        // Adding the partial tick makes age advance smoothly between ticks instead of in whole
        // steps.
        double now = level.m_46467_() + event.getPartialTick();
        PoseStack poseStack = event.getPoseStack();
        MultiBufferSource.BufferSource buffers = FxBuffers.get();
        // One consumer receives every quad of every effect and is flushed once at the end with the
        // same render type.
        VertexConsumer lines = buffers.m_6299_(RenderType.m_110502_());

        poseStack.m_85836_();
        // Translating by minus the camera position makes the world coordinates passed to vertex
        // camera-relative; the push/pop pair restores the pose afterwards.
        poseStack.m_85837_(-camera.f_82479_, -camera.f_82480_, -camera.f_82481_);
        Matrix4f matrix = poseStack.m_85850_().m_252922_();
        for (Effect effect : EFFECTS) {
            // Distance culling uses the owner position, not the target.
            if (effect.owner().m_82557_(camera) > MAX_DISTANCE_SQR) continue;
            double age = now - effect.startedAt();
            if (effect.packet().visual() == GuardianCharmSuppressionVisualPacket.Visual.SPECIAL) {
                renderSpecial(lines, matrix, effect, camera, age);
            } else {
                renderNormal(lines, matrix, effect, camera, age);
            }
        }
        poseStack.m_85849_();
        buffers.m_109912_(RenderType.m_110502_());
    }

    private static void renderNormal(VertexConsumer lines, Matrix4f matrix, Effect effect, Vec3 camera, double age) {
        // Progress runs from 0 to 1 over the normal duration. The beam reaches full length in the
        // first 28 percent, and fading starts at 22 percent. For example, age 2 gives progress
        // 0.25, reach ≈ 0.97 and fade ≈ 0.996.
        float progress = Mth.m_14036_((float) (age / NORMAL_DURATION), 0.0f, 1.0f);
        float reach = smooth(Mth.m_14036_(progress / 0.28f, 0.0f, 1.0f));
        float fade = 1.0f - smooth(Mth.m_14036_((progress - 0.22f) / 0.78f, 0.0f, 1.0f));
        Vec3 owner = effect.owner();
        Vec3 target = effect.target();
        Vec3 beamEnd = owner.m_165921_(target, reach);
        // Two ribbons: a wider translucent outer sheath and a thin opaque core.
        drawCrossRibbon(lines, matrix, owner, beamEnd, 0.022, 0.50f, 0.92f, 1.0f, fade * 0.72f);
        drawCrossRibbon(lines, matrix, owner, beamEnd, 0.008, 1.0f, 0.93f, 0.66f, fade);
        drawBillboardStar(lines, matrix, owner, camera, 0.22 + reach * 0.08, effect.rotation(), 0.56f, 0.94f, 1.0f, fade * 0.82f);
        drawBillboardStar(lines, matrix, target, camera, 0.42 + reach * 0.12, -effect.rotation() * 0.70, 0.95f, 0.82f, 0.42f, fade * 0.88f);
    }

    private static void renderSpecial(VertexConsumer lines, Matrix4f matrix, Effect effect, Vec3 camera, double age) {
        float progress = Mth.m_14036_((float) (age / SPECIAL_DURATION), 0.0f, 1.0f);
        // The special visual summons over the first 20 percent of its life and starts fading at 38
        // percent.
        float summon = smooth(Mth.m_14036_(progress / 0.20f, 0.0f, 1.0f));
        float fade = 1.0f - smooth(Mth.m_14036_((progress - 0.38f) / 0.62f, 0.0f, 1.0f));
        Vec3 owner = effect.owner();
        Vec3 target = effect.target();
        // Y is zeroed so the sigil plane stays vertical. When the owner is directly above or below
        // the target the flattened vector is near zero, so +Z is used to avoid normalising a zero
        // vector.
        Vec3 forward = target.m_82546_(owner).m_82542_(1.0, 0.0, 1.0);
        if (forward.m_82556_() < 1.0e-6) forward = new Vec3(0.0, 0.0, 1.0);
        Vec3 direction = forward.m_82541_();
        // Rotates direction 90 degrees in the horizontal plane, (x,0,z) to (-z,0,x). With world up
        // this spans a vertical plane facing the target.
        Vec3 right = new Vec3(-direction.f_82481_, 0.0, direction.f_82479_);
        Vec3 up = new Vec3(0.0, 1.0, 0.0);
        // Sigil centre sits 0.72 ahead of the owner and 0.03 higher.
        Vec3 sigil = owner.m_82549_(direction.m_82490_(0.72)).m_82520_(0.0, 0.03, 0.0);

        drawPlanarStar(lines, matrix, sigil, right, up, 0.92 * summon, effect.rotation() * 0.35, 0.58f, 0.94f, 1.0f, fade * 0.88f);
        // Second star is pushed 0.015 further forward so the two layers are not coplanar.
        drawPlanarStar(lines, matrix, sigil.m_82549_(direction.m_82490_(0.015)), right, up, 0.55 * summon, -effect.rotation(), 1.0f, 0.88f, 0.52f, fade);
        drawBarrierRunes(lines, matrix, sigil, right, up, 1.10 * summon, progress, fade);

        // Ring radius grows from 0.35 to 3.20 over the effect's life; waveFade starts at 55
        // percent.
        double waveRadius = 0.35 + smooth(progress) * 2.85;
        float waveFade = 1.0f - smooth(Mth.m_14036_((progress - 0.55f) / 0.45f, 0.0f, 1.0f));
        drawGroundRing(lines, matrix, new Vec3(effect.packet().targetX(), effect.packet().groundY(), effect.packet().targetZ()), waveRadius, 28, 0.74f, 0.92f, 1.0f, waveFade * 0.78f);
        // Inner ring is lifted 0.012 and drawn 0.11 smaller, never below 0.12.
        drawGroundRing(lines, matrix, new Vec3(effect.packet().targetX(), effect.packet().groundY() + 0.012, effect.packet().targetZ()), Math.max(0.12, waveRadius - 0.11), 14, 1.0f, 0.80f, 0.38f, waveFade * 0.74f);
        drawBillboardStar(lines, matrix, target, camera, 0.52 + summon * 0.18, effect.rotation(), 1.0f, 0.89f, 0.55f, fade * 0.72f);
    }

    private static void drawCrossRibbon(VertexConsumer lines, Matrix4f matrix, Vec3 start, Vec3 end,
                                        double width, float r, float g, float b, float a) {
        Vec3 axis = end.m_82546_(start);
        // Skips zero-length beams and near-invisible alpha.
        if (axis.m_82556_() < 1.0e-7 || a <= 0.002f) return;
        Vec3 direction = axis.m_82541_();
        Vec3 upOffset = new Vec3(0.0, width, 0.0);
        // Side axis is direction crossed with world up; it vanishes for a vertical beam, so the X
        // axis is used instead.
        Vec3 sideCandidate = direction.m_82537_(new Vec3(0.0, 1.0, 0.0));
        Vec3 sideOffset = sideCandidate.m_82556_() < 1.0e-7
                ? new Vec3(width, 0.0, 0.0)
                : sideCandidate.m_82541_().m_82490_(width);
        // Two perpendicular quads form a cross-section so the ribbon remains visible from the
        // side; the second is drawn at 0.76 alpha.
        quad(lines, matrix, start.m_82549_(upOffset), end.m_82549_(upOffset), end.m_82546_(upOffset), start.m_82546_(upOffset), r, g, b, a);
        quad(lines, matrix, start.m_82549_(sideOffset), end.m_82549_(sideOffset), end.m_82546_(sideOffset), start.m_82546_(sideOffset), r, g, b, a * 0.76f);
    }

    private static void drawBillboardStar(VertexConsumer lines, Matrix4f matrix, Vec3 center, Vec3 camera,
                                          double radius, double angle, float r, float g, float b, float a) {
        Vec3 toCamera = camera.m_82546_(center);
        // Falls back to +Z when the camera sits exactly at the centre.
        if (toCamera.m_82556_() < 1.0e-7) toCamera = new Vec3(0.0, 0.0, 1.0);
        Vec3 normal = toCamera.m_82541_();
        // Builds a basis facing the camera; if the camera is straight above or below, the cross
        // product is zero and the X axis is used.
        Vec3 tangent = new Vec3(0.0, 1.0, 0.0).m_82537_(normal);
        if (tangent.m_82556_() < 1.0e-7) tangent = new Vec3(1.0, 0.0, 0.0);
        tangent = tangent.m_82541_();
        Vec3 bitangent = normal.m_82537_(tangent).m_82541_();
        drawPlanarStar(lines, matrix, center, tangent, bitangent, radius, angle, r, g, b, a);
    }

    private static void drawPlanarStar(VertexConsumer lines, Matrix4f matrix, Vec3 center, Vec3 right, Vec3 up,
                                       double radius, double angle, float r, float g, float b, float a) {
        if (radius <= 0.001 || a <= 0.002f) return;
        // Rotates the right/up basis by angle. Major and minor stay perpendicular, and they stay
        // unit length when right and up are.
        Vec3 major = right.m_82490_(Math.cos(angle)).m_82549_(up.m_82490_(Math.sin(angle)));
        Vec3 minor = up.m_82490_(Math.cos(angle)).m_82546_(right.m_82490_(Math.sin(angle)));
        // Four diamonds form the star. With radius 1, the main arms reach 1.0 along major and
        // minor at width 0.28. The diagonal arms reach 0.62 at width 0.16 and are drawn at 0.62
        // alpha.
        drawDiamondQuad(lines, matrix, center, major, minor, radius * 0.28, radius, r, g, b, a);
        drawDiamondQuad(lines, matrix, center, major, minor, radius, radius * 0.28, r, g, b, a * 0.92f);
        Vec3 diagonalA = major.m_82549_(minor).m_82541_();
        Vec3 diagonalB = minor.m_82546_(major).m_82541_();
        drawDiamondQuad(lines, matrix, center, diagonalA, diagonalB, radius * 0.16, radius * 0.62, r, g, b, a * 0.62f);
        drawDiamondQuad(lines, matrix, center, diagonalA, diagonalB, radius * 0.62, radius * 0.16, r, g, b, a * 0.62f);
    }

    private static void drawDiamondQuad(VertexConsumer lines, Matrix4f matrix, Vec3 center,
                                        Vec3 a, Vec3 b, double widthA, double widthB,
                                        float r, float g, float blue, float alpha) {
        // Vertices go +b, +a, -b, -a, walking round the rhombus so the quad does not self-cross;
        // widthA and widthB are the half-extents.
        quad(lines, matrix,
                center.m_82549_(b.m_82490_(widthB)),
                center.m_82549_(a.m_82490_(widthA)),
                center.m_82546_(b.m_82490_(widthB)),
                center.m_82546_(a.m_82490_(widthA)),
                r, g, blue, alpha);
    }

    private static void drawBarrierRunes(VertexConsumer lines, Matrix4f matrix, Vec3 center, Vec3 right, Vec3 up,
                                         double radius, float progress, float alpha) {
        int count = 8;
        for (int index = 0; index < count; index++) {
            // Eight runes, one every 45 degrees, drifting together by at most 0.22 radians over
            // the effect's life.
            double angle = Math.PI * 2.0 * index / count + progress * 0.22;
            Vec3 point = center.m_82549_(right.m_82490_(Math.cos(angle) * radius)).m_82549_(up.m_82490_(Math.sin(angle) * radius));
            Vec3 short1 = right.m_82490_(Math.cos(angle)).m_82549_(up.m_82490_(Math.sin(angle)));
            Vec3 short2 = up.m_82490_(Math.cos(angle)).m_82546_(right.m_82490_(Math.sin(angle)));
            // short1 points outward and short2 along the circle, so each rune spans 0.14 radially
            // and 0.07 tangentially.
            drawDiamondQuad(lines, matrix, point, short2, short1, 0.07, 0.14, 0.96f, 0.84f, 0.48f, alpha * 0.66f);
        }
    }

    private static void drawGroundRing(VertexConsumer lines, Matrix4f matrix, Vec3 center, double radius,
                                       int segments, float r, float g, float b, float alpha) {
        if (alpha <= 0.002f) return;
        double width = 0.035;
        for (int index = 0; index < segments; index++) {
            double t0 = Math.PI * 2.0 * index / segments;
            // Each segment fills 68 percent of its angular slot, leaving gaps. With 28 segments a
            // slot is about 12.9 degrees and a dash about 8.7.
            double t1 = Math.PI * 2.0 * (index + 0.68) / segments;
            // Inner edge is kept at least 0.01 from the centre so it cannot cross to the other
            // side on tiny radii.
            double inner = Math.max(0.01, radius - width);
            double outer = radius + width;
            Vec3 p0 = center.m_82520_(Math.cos(t0) * inner, 0.0, Math.sin(t0) * inner);
            Vec3 p1 = center.m_82520_(Math.cos(t0) * outer, 0.0, Math.sin(t0) * outer);
            Vec3 p2 = center.m_82520_(Math.cos(t1) * outer, 0.0, Math.sin(t1) * outer);
            Vec3 p3 = center.m_82520_(Math.cos(t1) * inner, 0.0, Math.sin(t1) * inner);
            quad(lines, matrix, p0, p1, p2, p3, r, g, b, alpha);
        }
    }

    private static void quad(VertexConsumer lines, Matrix4f matrix, Vec3 a, Vec3 b, Vec3 c, Vec3 d,
                             float r, float g, float blue, float alpha) {
        vertex(lines, matrix, a, r, g, blue, alpha);
        vertex(lines, matrix, b, r, g, blue, alpha);
        vertex(lines, matrix, c, r, g, blue, alpha);
        vertex(lines, matrix, d, r, g, blue, alpha);
    }

    private static void vertex(VertexConsumer lines, Matrix4f matrix, Vec3 point, float r, float g, float b, float a) {
        // Position is transformed by the pose matrix captured in onRenderLevel, then coloured,
        // then ended; quad always emits exactly four vertices.
        lines.m_252986_(matrix, (float) point.f_82479_, (float) point.f_82480_, (float) point.f_82481_)
                .m_85950_(r, g, b, a)
                .m_5752_();
    }

    private static void playArrivalSound(ClientLevel level, GuardianCharmSuppressionVisualPacket packet) {
        if (packet.visual() == GuardianCharmSuppressionVisualPacket.Visual.SPECIAL) {
            play(level, packet, SoundEvents.f_12346_, 0.82f, 1.16f);
            play(level, packet, SoundEvents.f_276532_, 0.64f, 1.08f);
            play(level, packet, SoundEvents.f_11739_, 0.30f, 1.58f);
        } else {
            play(level, packet, SoundEvents.f_144243_, 0.30f, 1.68f);
            play(level, packet, SoundEvents.f_144052_, 0.18f, 1.38f);
        }
    }

    private static void play(ClientLevel level, GuardianCharmSuppressionVisualPacket packet,
                             SoundEvent sound, float volume, float pitch) {
        // Every arrival sound plays at the owner position in the PLAYERS source.
        level.m_7785_(packet.ownerX(), packet.ownerY(), packet.ownerZ(), sound, SoundSource.PLAYERS, volume, pitch, false);
    }

    private static void spawnArrivalMotes(ClientLevel level, GuardianCharmSuppressionVisualPacket packet) {
        boolean special = packet.visual() == GuardianCharmSuppressionVisualPacket.Visual.SPECIAL;
        int count = special ? 12 : 4;
        for (int index = 0; index < count; index++) {
            // The seed's low 5 bits (0–31) times 0.071 rotate the mote ring by up to about 2.2
            // radians per packet.
            double angle = Math.PI * 2.0 * index / count + (packet.seed() & 31L) * 0.071;
            double radius = special ? 0.055 : 0.022;
            // Every third mote uses the first particle type. Upward speed steps by index % 3:
            // 0.012, 0.021 and 0.030.
            level.m_7106_(index % 3 == 0 ? ParticleTypes.f_123810_ : ParticleTypes.f_175827_,
                    packet.targetX(), packet.targetY(), packet.targetZ(),
                    Math.cos(angle) * radius, 0.012 + (index % 3) * 0.009, Math.sin(angle) * radius);
        }
        // One extra mote rises straight up at the owner.
        level.m_7106_(ParticleTypes.f_123810_, packet.ownerX(), packet.ownerY(), packet.ownerZ(), 0.0, 0.018, 0.0);
    }

    private static float smooth(float value) {
        float clamped = Mth.m_14036_(value, 0.0f, 1.0f);
        // Smoothstep 3t² − 2t³ on the clamped input; 0.25 gives 0.156, 0.5 gives 0.5.
        return clamped * clamped * (3.0f - 2.0f * clamped);
    }

    private static void ensureLevel(ClientLevel level) {
        if (activeLevel == level) return;
        EFFECTS.clear();
        activeLevel = level;
    }

    @SubscribeEvent
    public static void onLogout(ClientPlayerNetworkEvent.LoggingOut event) {
        clear();
    }

    private static void clear() {
        EFFECTS.clear();
        activeLevel = null;
    }

    private record Effect(GuardianCharmSuppressionVisualPacket packet, long startedAt) {
        private double duration() {
            return packet.visual() == GuardianCharmSuppressionVisualPacket.Visual.SPECIAL ? SPECIAL_DURATION : NORMAL_DURATION;
        }

        private Vec3 owner() {
            return new Vec3(packet.ownerX(), packet.ownerY(), packet.ownerZ());
        }

        private Vec3 target() {
            return new Vec3(packet.targetX(), packet.targetY(), packet.targetZ());
        }

        private double rotation() {
            // The seed's low 16 bits map linearly to 0..2π, so 0 gives 0 and 65535 gives a full
            // turn.
            return ((packet.seed() & 0xFFFFL) / 65535.0) * Math.PI * 2.0;
        }
    }
}

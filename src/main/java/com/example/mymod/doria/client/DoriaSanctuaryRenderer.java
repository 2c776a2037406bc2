/*
 * Keeps a client-side copy of sanctuary visuals and short-lived effects sent by
 * DoriaSanctuaryVisualPacket, and draws them in the world. accept updates the SANCTUARIES map and
 * appends to EFFECTS, and onClientTick drops each effect once its age reaches lifetime. At the
 * AFTER_PARTICLES stage, onRenderLevel draws each nearby sanctuary's floating tear and boundary
 * curtain, plus the establish, collapse, recall and reject animations, into two shared buffers
 * that are flushed in a finally block. Both collections belong to activeLevel: ensureLevel empties
 * them when a different level appears, and logout or a missing level also clears them. presenceAt
 * reports which sanctuary covers a horizontal position.
 */
package com.example.mymod.doria.client;

import com.example.mymod.client.LevelStageMatrix;
import com.example.mymod.client.ShaderCompat;
import com.example.mymod.doria.DoriaBounds;
import com.example.mymod.networking.DoriaSanctuaryVisualPacket;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.util.Mth;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix4f;

@Mod.EventBusSubscriber(modid = "fantasyweapons", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class DoriaSanctuaryRenderer {
    /**
     * Sanctuaries farther than this horizontally from their bounds are skipped. Effects compare
     * their squared 3D distance against its square.
     */
    private static final double RENDER_DISTANCE = 112.0D;
    /**
     * The tear is drawn only while the camera is within this horizontal distance of the core.
     */
    private static final double TEAR_DISTANCE = 64.0D;
    /**
     * Full curtain height above the sampled ground; curtain() shrinks it during the establish and
     * collapse animations.
     */
    private static final double CURTAIN_HEIGHT = 5.5D;
    /**
     * With CLEAR_FROM, sets the curtain's distance fade: alpha is 1 within 3 blocks of the
     * boundary and 0 beyond 9. For example, at 6 blocks (6-3)/(9-3) = 0.5, smooth gives 0.5, and
     * alpha is 0.5.
     */
    private static final double SEEN_FROM = 9.0D;
    private static final double CLEAR_FROM = 3.0D;
    /**
     * Row boundaries as fractions of the curtain height. The rows are thinner near the ground, so
     * the bottom fade in column() has more vertices to follow.
     */
    private static final double[] ROWS = {0.0, 0.06, 0.16, 0.31, 0.50, 0.74, 1.0};
    private static final double TEAR_HEIGHT = 0.30D;
    private static final double TEAR_RADIUS = 0.085D;
    /**
     * Added to the floor of a y value, so a core in block y 64 puts the tear at 64.71875. shards()
     * uses the same height.
     */
    private static final double TEAR_MIDDLE = 0.71875D;
    /**
     * Mesh resolution: 16 steps from the top pole to the bottom pole and 20 around. The grid is 17
     * by 21 points, with the seam column duplicated so the quads close.
     */
    private static final int TEAR_ALONG = 16;
    private static final int TEAR_AROUND = 20;

    /**
     * Keyed by record id, so an UPSERT for an existing id replaces the entry.
     */
    private static final Map<UUID, SanctuaryVisual> SANCTUARIES = new HashMap<>();
    /**
     * Effects in arrival order; onClientTick prunes them and several render paths scan them.
     */
    private static final List<TransientEffect> EFFECTS = new ArrayList<>();
    /**
     * The level that both collections belong to; ensureLevel compares it by identity.
     */
    private static ClientLevel activeLevel;

    static {
        // Hands onRenderLevel to ShaderCompat.replayInLatePass. onRenderLevel itself returns early
        // whenever ShaderCompat.skipStage() is true.
        ShaderCompat.replayInLatePass(DoriaSanctuaryRenderer::onRenderLevel);
    }

    /**
     * GLASS and LIGHT each get their own BufferBuilder in BUFFERS; the 256-byte builder is the
     * fallback for any other type. Both are flushed at the end of every onRenderLevel.
     */
    private static final RenderType GLASS = Types.glass();
    private static final RenderType LIGHT = RenderType.m_110502_();
    private static final MultiBufferSource.BufferSource BUFFERS = MultiBufferSource.m_109900_(Map.of(
            GLASS, new BufferBuilder(65536),
            LIGHT, new BufferBuilder(262144)), new BufferBuilder(256));

    private DoriaSanctuaryRenderer() {
    }

    /**
     * Extends RenderType so the inherited static factory and state fields can be named without
     * qualification. It is never instantiated; its constructor only satisfies the superclass.
     */
    private static final class Types extends RenderType {
        private Types(String name, VertexFormat format, VertexFormat.Mode mode, int bufferSize, boolean affectsCrumbling, boolean sortOnUpload, Runnable setupState, Runnable clearState) {
            super(name, format, mode, bufferSize, affectsCrumbling, sortOnUpload, setupState, clearState);
        }

        // Two-sided translucent surface without depth writes.
        static RenderType glass() {
            // The flags follow the constructor order: affectsCrumbling false, sortOnUpload true.
            // The buffer size matches the 65536 builder given to GLASS.
            return m_173215_("doria_tear_glass", DefaultVertexFormat.f_85815_,
                    VertexFormat.Mode.QUADS, 65536, false, true,
                    RenderType.CompositeState.m_110628_()
                            .m_173292_(f_173104_)
                            .m_110685_(f_110139_)
                            .m_110661_(f_110110_)
                            .m_110663_(f_110113_)
                            .m_110687_(f_110115_)
                            .m_110691_(false));
        }
    }

    /**
     * Does nothing if there is no client level. ensureLevel runs first, so data left from a
     * previous level is cleared before this packet's entry is added.
     */
    public static void accept(DoriaSanctuaryVisualPacket packet) {
        ClientLevel level = Minecraft.m_91087_().f_91073_;
        if (level == null) return;
        ensureLevel(level);
        switch (packet.action()) {
            // The core is stored at its block centre, and integrity is clamped to 0..20. For
            // example, core (10, 64, -3) with integrity 25 becomes (10.5, 64.5, -2.5) with
            // integrity 20.
            case UPSERT -> SANCTUARIES.put(packet.recordId(),
                    new SanctuaryVisual(packet.recordId(), packet.ownerId(), packet.ownerName(), packet.sanctuaryName(),
                    packet.inscription(),
                            packet.corePos().m_123341_() + 0.5D, packet.corePos().m_123342_() + 0.5D,
                            packet.corePos().m_123343_() + 0.5D, packet.bounds(),
                            Mth.m_14045_(packet.integrity(), 0, 20),
                            packet.boundaryPreview()));
            case REMOVE -> SANCTUARIES.remove(packet.recordId());
            case CLEAR_ALL -> {
                SANCTUARIES.clear();
                EFFECTS.clear();
            }
            default -> {
            }
        }
        // The effect is handled after the action, whatever the action was. A CLEAR_ALL packet that
        // carries an effect therefore empties EFFECTS and then keeps only the new effect.
        var effect = packet.effect();
        if (effect != DoriaSanctuaryVisualPacket.Effect.NONE) {
            // The effect copies the packet's bounds and core, so its curtain animation still works
            // after the sanctuary entry has been removed.
            EFFECTS.add(new TransientEffect(effect, packet.effectPosition(), level.m_46467_(),
                    packet.bounds(), packet.corePos().m_123341_() + 0.5D,
                    packet.corePos().m_123343_() + 0.5D));
            shards(level, effect, packet.effectPosition());
        }
    }

    /**
     * Age at which onClientTick discards an effect. It is also the denominator for the RECALL,
     * COLLAPSE, REJECT and ripple progress. Any effect not listed lasts 18.
     */
    private static int lifetime(DoriaSanctuaryVisualPacket.Effect effect) {
        return switch (effect) {
            case ESTABLISH -> 72;
            case REJECT -> 26;
            case RECALL -> 30;
            case COLLAPSE -> 34;
            case CORE_HIT -> 12;
            default -> 18;
        };
    }

    /**
     * Spawns block particles only for COLLAPSE (34, at speed 0.16) and CORE_HIT (5, at speed
     * 0.06). Their height snaps to the tear's height in the effect position's block.
     */
    private static void shards(ClientLevel level, DoriaSanctuaryVisualPacket.Effect effect, Vec3 position) {
        int amount = switch (effect) {
            case COLLAPSE -> 34;
            case CORE_HIT -> 5;
            default -> 0;
        };
        if (amount == 0) return;
        var shard = new BlockParticleOption(ParticleTypes.f_123794_, Blocks.f_50203_.m_49966_());
        double y = Math.floor(position.f_82480_) + TEAR_MIDDLE;
        double strength = effect == DoriaSanctuaryVisualPacket.Effect.COLLAPSE ? 0.16D : 0.06D;
        for (int i = 0; i < amount; i++) {
            // A random value scaled by 2π picks a horizontal direction. lift shifts a second
            // random value, so with value 0 the vertical speed is -0.2*0.16 + 0.05 = 0.018 for
            // COLLAPSE, which still rises.
            double angle = level.f_46441_.m_188500_() * Math.PI * 2.0D;
            double lift = level.f_46441_.m_188500_() * 0.8D - 0.2D;
            level.m_7106_(shard, position.f_82479_, y, position.f_82481_,
                    Math.cos(angle) * strength, lift * strength + 0.05D, Math.sin(angle) * strength);
        }
    }

    /**
     * Works only in the END phase. With no level, everything is cleared.
     */
    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        if (event.phase != TickEvent.Phase.END) return;
        ClientLevel level = Minecraft.m_91087_().f_91073_;
        if (level == null) {
            clear();
            return;
        }
        ensureLevel(level);
        long now = level.m_46467_();
        // An effect is removed once its age reaches its lifetime; for example, a CORE_HIT started
        // at 100 is dropped when now reaches 112.
        EFFECTS.removeIf(effect -> now - effect.startedAt >= lifetime(effect.effect));
    }

    /**
     * Exits before touching the pose stack when the stage is wrong or there is nothing to draw.
     * Otherwise it translates by the negative camera position, so every vertex below is written in
     * world coordinates.
     */
    @SubscribeEvent
    public static void onRenderLevel(RenderLevelStageEvent event) {
        if (ShaderCompat.skipStage()) return;
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_PARTICLES) return;
        if (SANCTUARIES.isEmpty() && EFFECTS.isEmpty()) return;
        Minecraft minecraft = Minecraft.m_91087_();
        ClientLevel level = minecraft.f_91073_;
        if (level == null) return;
        ensureLevel(level);
        Vec3 camera = event.getCamera().m_90583_();
        double time = level.m_46467_() + event.getPartialTick();
        PoseStack pose = event.getPoseStack();
        // This push is matched by the pop in the finally block, so the stack stays balanced even
        // if drawing throws.
        pose.m_85836_();
        pose.m_85837_(-camera.f_82479_, -camera.f_82480_, -camera.f_82481_);
        try {
            Matrix4f matrix = LevelStageMatrix.forStage(pose);
            VertexConsumer glass = BUFFERS.m_6299_(GLASS);
            VertexConsumer light = BUFFERS.m_6299_(LIGHT);
            for (SanctuaryVisual visual : SANCTUARIES.values()) {
                // Horizontal distance to the rectangle is 0 anywhere inside it.
                if (horizontalDistanceToBounds(camera, visual.bounds) > RENDER_DISTANCE) continue;
                double coreDx = camera.f_82479_ - visual.coreX;
                double coreDz = camera.f_82481_ - visual.coreZ;
                // Compares squared distances to avoid a square root.
                if (coreDx * coreDx + coreDz * coreDz <= TEAR_DISTANCE * TEAR_DISTANCE) {
                    // Any recent CORE_HIT near this core makes the tear shake through hitAge.
                    tear(matrix, glass, light, camera, time, visual.coreX, Math.floor(visual.coreY) + TEAR_MIDDLE, visual.coreZ,
                            visual.integrity, hitAge(visual, time), 1.0F, 1.0F);
                }
                // The preview needs a local player whose UUID matches the owner, and the
                // sanctuary's boundaryPreview flag.
                boolean ownerPreview = minecraft.f_91074_ != null
                        && minecraft.f_91074_.m_20148_().equals(visual.ownerId)
                        && visual.boundaryPreview;
                // Every sanctuary in range gets a curtain call; curtain() applies its own distance
                // fade and may return without drawing.
                curtain(level, glass, matrix, camera, time, visual.bounds, visual.coreX, visual.coreZ,
                        ownerPreview, null);
            }
            for (TransientEffect effect : EFFECTS) {
                if (effect.position.m_82557_(camera) > RENDER_DISTANCE * RENDER_DISTANCE) continue;
                double age = time - effect.startedAt;
                switch (effect.effect) {
                    // These use the bounds and core stored in the effect, not a SANCTUARIES entry.
                    case ESTABLISH, COLLAPSE -> {
                        curtain(level, glass, matrix, camera, time, effect.bounds,
                                effect.coreX, effect.coreZ, false, effect);
                    }
                    case RECALL -> {
                        // The recalled tear rises, shrinks and fades out.
                        double progress = Mth.m_14008_(age / lifetime(effect.effect), 0.0D, 1.0D);
                        // Example: at progress 0.5 the tear rises 0.35, alpha is 0.75 and size
                        // 0.75. Integrity is passed as 20 so no damage shows, and hitAge -1
                        // disables the shake.
                        tear(matrix, glass, light, camera, time, effect.position.f_82479_,
                                Math.floor(effect.position.f_82480_) + TEAR_MIDDLE + progress * progress * 1.4D,
                                effect.position.f_82481_, 20, -1.0D, (float) (1.0D - progress * progress),
                                (float) (1.0D - 0.5D * progress));
                    }
                    // A REJECT near a boundary is drawn instead as a ripple, inside curtain() via
                    // ripplesNear.
                    case REJECT -> {
                        // Away from any curtain there is nothing to ripple, so the rejection shows as a bubble.
                        if (nearestBoundary(effect.position) == null) {
                            bubble(matrix, light, camera, effect.position, age);
                        }
                    }
                    default -> {
                    }
                }
            }
        } finally {
            // The pose is popped before the flush; GLASS is ended before LIGHT, so the glow is
            // drawn over the glass.
            pose.m_85849_();
            BUFFERS.m_109912_(GLASS);
            BUFFERS.m_109912_(LIGHT);
        }
    }

    /**
     * Returns the age of the youngest CORE_HIT within one block of the core on both x and z, or -1
     * if there is none. tear() shakes only for ages in [0, 10).
     */
    private static double hitAge(SanctuaryVisual visual, double time) {
        double best = -1.0D;
        for (TransientEffect effect : EFFECTS) {
            if (effect.effect == DoriaSanctuaryVisualPacket.Effect.CORE_HIT
                    && Math.abs(effect.position.f_82479_ - visual.coreX) <= 1.0D
                    && Math.abs(effect.position.f_82481_ - visual.coreZ) <= 1.0D) {
                double age = time - effect.startedAt;
                if (best < 0.0D || age < best) best = age;
            }
        }
        return best;
    }

    // Radius profile along the tear for theta in [0, pi]; it closes to zero at both poles.
    private static double profileRadius(double theta) {
        return Math.sin(theta) * Math.pow(Math.sin(theta * 0.5D), 1.5D) / 0.70D;
    }

    /**
     * integrity ranges over 0..20. hitAge -1 means no shake. alpha and sizeScale scale the opacity
     * and both radii, which lets RECALL fade and shrink the tear.
     */
    private static void tear(Matrix4f matrix, VertexConsumer glass, VertexConsumer light, Vec3 camera, double time,
            double cx, double cy, double cz, int integrity, double hitAge, float alpha, float sizeScale) {
        // Integrity 20 gives damage 0, and 15 gives 0.25.
        float damage = 1.0F - Mth.m_14045_(integrity, 0, 20) / 20.0F;
        // A slow vertical bob and a tilt that changes over time.
        cy += Math.sin(time * 0.045D) * 0.018D;
        double tilt = Math.sin(time * 0.031D) * 0.060D;
        // The shake offset fades linearly to zero over 10 units of age.
        if (hitAge >= 0.0D && hitAge < 10.0D) {
            double decay = 1.0D - hitAge / 10.0D;
            cx += Math.sin(hitAge * 3.1D) * 0.025D * decay;
            cz += Math.cos(hitAge * 2.7D) * 0.018D * decay;
        }
        // Half-height: elevation runs from +along at the top pole (i = 0) to -along at the bottom.
        double along = 0.15D * sizeScale;
        double around = TEAR_RADIUS * sizeScale;
        // Each point holds the position followed by the normal. line() reads the normal as indices
        // 3 to 5.
        double[][][] point = new double[TEAR_ALONG + 1][TEAR_AROUND + 1][];
        float[][][] tint = new float[TEAR_ALONG + 1][TEAR_AROUND + 1][];
        float[][] rim = new float[TEAR_ALONG + 1][TEAR_AROUND + 1];
        for (int i = 0; i <= TEAR_ALONG; i++) {
            double t = Math.PI * i / TEAR_ALONG;
            double radius = profileRadius(t) * around;
            double elevation = Math.cos(t) * along;
            // Normal from a finite-difference tangent of the profile.
            double epsilon = 0.01D;
            // Rotating the profile tangent (dr, de) by 90° gives the outward normal (-de, dr) in
            // the radius–elevation plane.
            double radius2 = profileRadius(Math.min(Math.PI, t + epsilon)) * around;
            double elevation2 = Math.cos(t + epsilon) * along;
            double normalRadius = -(elevation2 - elevation);
            double normalElevation = radius2 - radius;
            double normalLength = Math.max(1.0E-6D, Math.hypot(normalRadius, normalElevation));
            normalRadius /= normalLength;
            normalElevation /= normalLength;
            // At the poles the radius is zero for every j, so the normals are fixed straight up
            // and down.
            if (i == 0) {
                normalRadius = 0.0D;
                normalElevation = 1.0D;
            } else if (i == TEAR_ALONG) {
                normalRadius = 0.0D;
                normalElevation = -1.0D;
            }
            for (int j = 0; j <= TEAR_AROUND; j++) {
                double phi = Math.PI * 2.0D * j / TEAR_AROUND;
                double cosine = Math.cos(phi);
                double sine = Math.sin(phi);
                double localX = radius * cosine;
                double localY = elevation;
                double localZ = radius * sine;
                // The tilt rotates about the x axis: only y and z change.
                double tiltedY = localY * Math.cos(tilt) - localZ * Math.sin(tilt);
                double tiltedZ = localY * Math.sin(tilt) + localZ * Math.cos(tilt);
                double x = cx + localX;
                double y = cy + tiltedY;
                double z = cz + tiltedZ;
                double nx = normalRadius * cosine;
                double ny = normalElevation;
                double nz = normalRadius * sine;
                double vx = camera.f_82479_ - x;
                double vy = camera.f_82480_ - y;
                double vz = camera.f_82481_ - z;
                // The absolute cosine between the normal and the view direction treats both faces
                // alike, matching the two-sided glass. edge is largest at the silhouette; facing
                // 0.5 gives edge ≈ 0.22.
                float facing = (float) Math.abs((nx * vx + ny * vy + nz * vz)
                        / Math.max(1.0E-6D, Math.sqrt(vx * vx + vy * vy + vz * vz)));
                float edge = (float) Math.pow(1.0F - facing, 2.2D);
                // edge, then damage*0.7, is the weight passed to m_14179_ between the listed
                // channel values.
                float red = Mth.m_14179_(edge, 0.50F, 0.93F);
                float green = Mth.m_14179_(edge, 0.80F, 0.98F);
                float blue = Mth.m_14179_(edge, 0.92F, 1.0F);
                red = Mth.m_14179_(damage * 0.7F, red, 0.80F);
                green = Mth.m_14179_(damage * 0.7F, green, 0.84F);
                blue = Mth.m_14179_(damage * 0.7F, blue, 0.86F);
                point[i][j] = new double[] {x, y, z, nx, ny, nz};
                // Opacity runs from 0.16 face-on to 0.78 at the rim. Full damage raises the
                // face-on value to 0.46.
                tint[i][j] = new float[] {red, green, blue,
                        (0.16F + 0.62F * edge + 0.30F * damage * (1.0F - edge)) * alpha};
                // rim is largest where the surface faces the camera, and it weights the inner
                // glow.
                rim[i][j] = facing * facing;
            }
        }
        // Oscillates between 0.30 and 0.80, and shrinks by up to 85% with damage.
        float shimmer = (float) ((0.55D + 0.25D * Math.sin(time * 0.060D)) * (1.0D - damage * 0.85D)) * alpha;
        for (int i = 0; i < TEAR_ALONG; i++) {
            for (int j = 0; j < TEAR_AROUND; j++) {
                // Corners go around the cell in a fixed order, so each cell is emitted as one
                // quad.
                int[][] corner = {{i, j}, {i + 1, j}, {i + 1, j + 1}, {i, j + 1}};
                for (int[] c : corner) {
                    double[] p = point[c[0]][c[1]];
                    float[] rgba = tint[c[0]][c[1]];
                    glass.m_252986_(matrix, (float) p[0], (float) p[1], (float) p[2])
                            .m_85950_(rgba[0], rgba[1], rgba[2], rgba[3])
                            .m_5752_();
                }
                for (int[] c : corner) {
                    double[] p = point[c[0]][c[1]];
                    float strength = rim[c[0]][c[1]] * shimmer * 0.55F;
                    // The glow layer reuses the shell points scaled to 60% about the centre, so it
                    // sits inside the glass.
                    light.m_252986_(matrix, (float) (cx + (p[0] - cx) * 0.6D), (float) (cy + (p[1] - cy) * 0.6D),
                                    (float) (cz + (p[2] - cz) * 0.6D))
                            .m_85950_(0.35F, 0.70F, 0.85F, strength).m_5752_();
                }
            }
        }
        // Cracks go into the glass buffer after the shell quads; the glint goes into the light
        // buffer.
        cracks(matrix, glass, point, integrity, alpha);
        glint(matrix, light, camera, cx, cy + along * 0.25D, cz, around, alpha * (1.0F - damage * 0.6F));
    }

    /**
     * Integrity 15 loses 5 points and gives round(2.0) = 2 cracks; integrity 0 gives 8. Crack
     * positions depend only on the crack index, so they stay the same across frames and are shared
     * by every tear.
     */
    private static void cracks(Matrix4f matrix, VertexConsumer glass, double[][][] point, int integrity, float alpha) {
        int lost = 20 - Mth.m_14045_(integrity, 0, 20);
        int cracks = Math.min(8, Math.round(lost * 0.4F));
        for (int crack = 0; crack < cracks; crack++) {
            long seed = 0x9E3779B97F4A7C15L * (crack + 1L);
            // The start ring is 4 + (value mod 9), so 4..12, and the start column is 0..19.
            int i = 4 + (int) ((seed >>> 40) % (TEAR_ALONG - 7L));
            int j = (int) ((seed >>> 20) % TEAR_AROUND);
            for (int segment = 0; segment < 4; segment++) {
                long step = seed * 31L + 7146057691288625177L * segment;
                // Each of the 4 segments moves the ring by -1, 0 or +1, clamped to 2..14, and the
                // column by ±1 with wrap-around.
                int nextI = Mth.m_14045_(i + (int) ((step >>> 33) % 3) - 1, 2, TEAR_ALONG - 2);
                int nextJ = Math.floorMod(j + ((step >>> 13) % 2 == 0L ? 1 : -1), TEAR_AROUND);
                line(matrix, glass, point[i][j], point[nextI][nextJ], 0.0045D, 0.10F, 0.14F, 0.18F, 0.75F * alpha);
                i = nextI;
                j = nextJ;
            }
        }
    }

    /**
     * Builds a thin quad from a to b. The side vector is the cross product of the segment and a's
     * normal, so the strip lies flat on the surface with a half-width of `width`. It returns if
     * that vector is near zero, meaning a == b or the segment runs along the normal.
     */
    private static void line(Matrix4f matrix, VertexConsumer glass, double[] a, double[] b, double width,
            float red, float green, float blue, float alpha) {
        double dx = b[0] - a[0], dy = b[1] - a[1], dz = b[2] - a[2];
        double nx = a[3], ny = a[4], nz = a[5];
        double sx = dy * nz - dz * ny;
        double sy = dz * nx - dx * nz;
        double sz = dx * ny - dy * nx;
        double length = Math.sqrt(sx * sx + sy * sy + sz * sz);
        if (length < 1.0E-7D) return;
        sx *= width / length;
        sy *= width / length;
        sz *= width / length;
        // Both ends are pushed 0.002 out along their own normals, so the line sits just above the
        // shell.
        double lift = 0.002D;
        double ax = a[0] + nx * lift, ay = a[1] + ny * lift, az = a[2] + nz * lift;
        double bx = b[0] + b[3] * lift, by = b[1] + b[4] * lift, bz = b[2] + b[5] * lift;
        glass.m_252986_(matrix, (float) (ax - sx), (float) (ay - sy), (float) (az - sz)).m_85950_(red, green, blue, alpha).m_5752_();
        glass.m_252986_(matrix, (float) (ax + sx), (float) (ay + sy), (float) (az + sz)).m_85950_(red, green, blue, alpha).m_5752_();
        glass.m_252986_(matrix, (float) (bx + sx), (float) (by + sy), (float) (bz + sz)).m_85950_(red, green, blue, alpha).m_5752_();
        glass.m_252986_(matrix, (float) (bx - sx), (float) (by - sy), (float) (bz - sz)).m_85950_(red, green, blue, alpha).m_5752_();
    }

    /**
     * Builds a basis that faces the camera: side is perpendicular to the view and world up, and up
     * completes the frame. When the view is vertical, the cross product vanishes and x is used as
     * side instead.
     */
    private static void glint(Matrix4f matrix, VertexConsumer light, Vec3 camera, double cx, double cy, double cz,
            double radius, float alpha) {
        if (alpha <= 0.01F) return;
        Vec3 toCamera = new Vec3(camera.f_82479_ - cx, camera.f_82480_ - cy, camera.f_82481_ - cz).m_82541_();
        Vec3 side = toCamera.m_82537_(new Vec3(0.0D, 1.0D, 0.0D));
        if (side.m_82556_() < 1.0E-6D) side = new Vec3(1.0D, 0.0D, 0.0D);
        side = side.m_82541_();
        Vec3 up = side.m_82537_(toCamera).m_82541_();
        // Small highlight on the camera-facing side of the tear, shifted sideways from the center.
        Vec3 center = new Vec3(cx, cy, cz).m_82549_(toCamera.m_82490_(radius * 0.85D)).m_82549_(side.m_82490_(-radius * 0.35D));
        double size = 0.016D;
        // A diamond: ±size along up and ±0.6·size along side.
        Vec3[] vertex = {
                center.m_82549_(up.m_82490_(size)), center.m_82549_(side.m_82490_(size * 0.6D)),
                center.m_82549_(up.m_82490_(-size)), center.m_82549_(side.m_82490_(-size * 0.6D))
        };
        for (Vec3 point : vertex) {
            light.m_252986_(matrix, (float) point.f_82479_, (float) point.f_82480_, (float) point.f_82481_)
                    .m_85950_(1.0F, 1.0F, 1.0F, 0.85F * alpha).m_5752_();
        }
    }

    // Draws the boundary curtain of a sanctuary; with an effect it plays the establish or collapse animation.
    private static void curtain(ClientLevel level, VertexConsumer glass, Matrix4f matrix, Vec3 camera, double time,
            DoriaBounds bounds, double coreX, double coreZ, boolean ownerPreview,
            TransientEffect effect) {
        // Example: at 4 blocks from the boundary, smooth((4-3)/6 ≈ 0.167) ≈ 0.074, so alpha ≈
        // 0.93.
        float alpha = 1.0F - smooth((float) ((distanceToBoundary(camera, bounds) - CLEAR_FROM)
                / (SEEN_FROM - CLEAR_FROM)));
        // anyColumn means the whole perimeter is drawn in 1-block columns instead of a window near
        // the camera.
        boolean anyColumn = ownerPreview;
        double lift = CURTAIN_HEIGHT;
        double anchorPhase = -1.0D, travel = 0.0D;
        // Bounds are inclusive block coordinates, hence +1. For x 0..9 and z 0..4 the perimeter is
        // 2 × (10 + 5) = 30.
        double rim = 2.0D * ((bounds.maxX() + 1 - bounds.minX()) + (bounds.maxZ() + 1 - bounds.minZ()));
        if (effect != null) {
            double age = time - effect.startedAt;
            anyColumn = true;
            if (effect.effect == DoriaSanctuaryVisualPacket.Effect.ESTABLISH) {
                // The curtain rises over the first 18 units of age and fades between ages 46 and
                // 72. By age 40 the front has travelled half the perimeter, so the two fronts meet
                // opposite the start.
                float rise = smooth((float) (age / 18.0D));
                alpha = 0.85F * (1.0F - smooth((float) ((age - 46.0D) / 26.0D)));
                lift *= 0.25D + 0.75D * rise;
                anchorPhase = Mth.m_14008_(age / 40.0D, 0.0D, 1.0D) * rim * 0.5D;
                travel = perimeterAt(bounds, coreX, coreZ);
            } else {
                // Collapse: the curtain flickers out while sinking.
                double progress = Mth.m_14008_(age / lifetime(effect.effect), 0.0D, 1.0D);
                // Ends at zero alpha and zero height when progress reaches 1.
                alpha = (float) ((1.0D - progress) * (0.7D + 0.3D * Math.sin(age * 1.7D)));
                lift *= (double) (1.0F - smooth((float) progress));
            }
        } else if (ownerPreview) {
            // The owner's boundary preview stays visible regardless of distance.
            alpha = Math.max(alpha, 0.55F);
        }
        // Nearby rejection ripples force drawing even when the curtain has faded out.
        List<TransientEffect> ripples = ripplesNear(bounds);
        if (alpha <= 0.01F && ripples.isEmpty()) return;
        // Per side: start x, start z, direction x, z, outward normal x, z.
        double[][] edge = {
                {bounds.minX(), bounds.minZ(), 1, 0, 0, -1},
                {bounds.maxX() + 1, bounds.minZ(), 0, 1, 1, 0},
                {bounds.maxX() + 1, bounds.maxZ() + 1, -1, 0, 0, 1},
                {bounds.minX(), bounds.maxZ() + 1, 0, -1, -1, 0}
        };
        double[] edgeLength = {
                bounds.maxX() + 1 - bounds.minX(), bounds.maxZ() + 1 - bounds.minZ(),
                bounds.maxX() + 1 - bounds.minX(), bounds.maxZ() + 1 - bounds.minZ()
        };
        double offset = 0.0D;
        for (int side = 0; side < 4; side++) {
            double sx = edge[side][0], sz = edge[side][1], dx = edge[side][2], dz = edge[side][3];
            double ex = edge[side][4], ez = edge[side][5];
            double length = edgeLength[side];
            // Camera position projected onto this side, and its horizontal distance from it.
            double progressAlong = Mth.m_14008_((camera.f_82479_ - sx) * dx + (camera.f_82481_ - sz) * dz, 0.0D, length);
            double distance = Math.hypot(camera.f_82479_ - (sx + dx * progressAlong),
                            camera.f_82481_ - (sz + dz * progressAlong));
            double winStart = 0.0D, winEnd = length;
            // Windowed drawing uses half-block columns; a full perimeter uses 1-block columns.
            double column = anyColumn ? 1.0D : 0.5D;
            // Without a full draw, a side is shown only within 11 blocks, and then only within ±14
            // blocks of the camera's projection.
            boolean ownSideVisible = anyColumn || (distance <= 11.0D && alpha > 0.01F);
            if (!anyColumn) {
                winStart = Math.max(0.0D, progressAlong - 14.0D);
                winEnd = Math.min(length, progressAlong + 14.0D);
            }
            // Unless the whole curtain is shown, only the stretch near the camera is drawn;
            // rejection ripples near this side add their own stretches.
            List<double[]> runs = new ArrayList<>();
            if (ownSideVisible) runs.add(new double[]{winStart, winEnd});
            for (TransientEffect ripple : ripples) {
                double along = (ripple.position.f_82479_ - sx) * dx + (ripple.position.f_82481_ - sz) * dz;
                double offAxis = Math.abs((ripple.position.f_82479_ - sx) * ex + (ripple.position.f_82481_ - sz) * ez);
                // A ripple within 3.5 blocks of the side's line, and no more than 3 blocks past
                // either end, adds a stretch of ±4.5 around it.
                if (offAxis <= 3.5D && along >= -3.0D && along <= length + 3.0D) {
                    runs.add(new double[]{Math.max(0.0D, along - 4.5D), Math.min(length, along + 4.5D)});
                }
            }
            for (double[] run : merged(runs)) {
                // Segment starts snap down to multiples of column, so seams stay fixed as the
                // window moves. For example, run [2.3, 5.0] at 0.5 draws 2.0–2.5 up to 4.5–5.0.
                for (double segment = Math.floor(run[0] / column) * column; segment < run[1] - 1.0E-6D; segment += column) {
                    double segmentEnd = Math.min(segment + column, run[1]);
                    double center = (segment + segmentEnd) * 0.5D;
                    // Segments fade between 8 and 14 blocks from the camera's projection. A centre
                    // 11 blocks away gives smooth(0.5), so the fade is 0.5.
                    float segmentFade = anyColumn ? 1.0F
                            : 1.0F - smooth((float) ((Math.abs(center - progressAlong) - (SEEN_FROM - 1.0D)) / 6.0D));
                    column(level, glass, matrix, camera, time, sx, sz, dx, dz, ex, ez, segment, segmentEnd,
                            lift, alpha, segmentFade, ripples, offset, anchorPhase, travel, rim);
                }
            }
            // offset is the perimeter distance at the start of the next side.
            offset += length;
        }
    }

    /**
     * Sorts the caller's list in place, drops empty or reversed runs, and joins runs that overlap
     * or touch. The input arrays are copied, not changed. Example: [0,5], [3,8], [10,12] becomes
     * [0,8], [10,12].
     */
    private static List<double[]> merged(List<double[]> runs) {
        runs.sort((first, second) -> Double.compare(first[0], second[0]));
        List<double[]> out = new ArrayList<>();
        for (double[] run : runs) {
            if (run[1] <= run[0]) continue;
            double[] last = out.isEmpty() ? null : out.get(out.size() - 1);
            if (last != null && run[0] <= last[1]) {
                last[1] = Math.max(last[1], run[1]);
            } else {
                out.add(new double[]{run[0], run[1]});
            }
        }
        return out;
    }

    /**
     * Draws one vertical strip from `from` to `to` along a side, as six stacked quads following
     * the ROWS fractions; falling is the per-segment fade.
     */
    private static void column(ClientLevel level, VertexConsumer glass, Matrix4f matrix, Vec3 camera, double time,
            double sx, double sz, double dx, double dz, double ex, double ez, double from, double to,
            double lift, float alpha, float falling, List<TransientEffect> ripples, double offset, double anchorPhase, double travel, double rim) {
        double startX = sx + dx * from, startZ = sz + dz * from;
        double endX = sx + dx * to, endZ = sz + dz * to;
        // Sample the ground half a block inside the edge, just within each end of the segment.
        int minX0 = Mth.m_14107_(startX - ex * 0.5D + dx * 0.01D), minZ0 = Mth.m_14107_(startZ - ez * 0.5D + dz * 0.01D);
        int minX1 = Mth.m_14107_(endX - ex * 0.5D - dx * 0.01D), minZ1 = Mth.m_14107_(endZ - ez * 0.5D - dz * 0.01D);
        // Skipped if m_7232_ rejects either chunk coordinate pair (block >> 4).
        if (!level.m_7232_(minX0 >> 4, minZ0 >> 4) || !level.m_7232_(minX1 >> 4, minZ1 >> 4)) return;
        // The base sits 0.15 below the sampled surface height.
        double height0 = surfaceY(level, minX0, minZ0) - 0.15D;
        double height1 = surfaceY(level, minX1, minZ1) - 0.15D;
        for (int row = 0; row < ROWS.length - 1; row++) {
            double low = ROWS[row] * lift, high = ROWS[row + 1] * lift;
            // Each vertex also carries its distance along the side and its fraction of the height,
            // for shading.
            double[][] vertex = {
                    {startX, height0 + low, startZ, from, ROWS[row]},
                    {startX, height0 + high, startZ, from, ROWS[row + 1]},
                    {endX, height1 + high, endZ, to, ROWS[row + 1]},
                    {endX, height1 + low, endZ, to, ROWS[row]}
            };
            for (double[] point : vertex) {
                double edge = point[3], lift2 = point[4];
                // Fades toward the top and softly toward the ground, with a slow shimmer along the side.
                float intensity = 0.36F * alpha * falling * ((float) Math.pow(1.0D - lift2, 1.5D)
                        * smooth((float) (lift2 / 0.06D + 0.35D)))
                        * (float) (0.70D + 0.30D * Math.sin(edge * 1.9D + lift2 * lift * 0.8D - time * 0.070D)
                        * Math.sin(edge * 0.37D + time * 0.023D));
                float red = 0.80F, green = 0.93F, blue = 1.0F;
                double pointX = point[0], pointY = point[1], pointZ = point[2];
                // Rejection ripples: a ring spreading from the hit point pushes the curtain outward and brightens it.
                for (TransientEffect ripple : ripples) {
                    double rippleAge = time - ripple.startedAt;
                    double distance = Math.sqrt((pointX - ripple.position.f_82479_) * (pointX - ripple.position.f_82479_)
                            + (pointY - ripple.position.f_82480_) * (pointY - ripple.position.f_82480_)
                            + (pointZ - ripple.position.f_82481_) * (pointZ - ripple.position.f_82481_));
                    // The ring expands at 0.19 per unit of age as a Gaussian band of width 0.35.
                    // It weakens with age relative to the lifetime and with distance from the hit.
                    double front = rippleAge * 0.19D;
                    double wave = Math.exp(-(distance - front) * (distance - front) / (0.35D * 0.35D * 2.0D))
                            * Math.pow(1.0D - rippleAge / lifetime(ripple.effect), 1.4D)
                            * Math.exp(-distance * 0.25D);
                    // The push is along the side's outward normal, at most 0.18 blocks.
                    pointX += ex * 0.18D * wave;
                    pointZ += ez * 0.18D * wave;
                    intensity += (float) (0.42D * wave * (1.0D - lift2 * 0.6D));
                    red = Mth.m_14179_((float) Math.min(1.0D, wave), red, 0.96F);
                }
                if (anchorPhase >= 0.0D) {
                    // While establishing, a bright front runs both ways along the perimeter from the point nearest the core.
                    double along = offset + edge - travel;
                    double distance = Math.min(Math.abs(along), rim - Math.abs(along));
                    double front = Math.exp(-(distance - anchorPhase) * (distance - anchorPhase) / (1.6D * 1.6D * 2.0D));
                    intensity += (float) (0.50D * front * (1.0D - lift2 * 0.7D));
                    red = Mth.m_14179_((float) front, red, 0.98F);
                    green = Mth.m_14179_((float) front, green, 0.94F);
                    blue = Mth.m_14179_((float) front, blue, 0.82F);
                }
                // Red and green shift toward 0.90 and 0.96 with height; alpha is clamped to 0..1.
                glass.m_252986_(matrix, (float) pointX, (float) pointY, (float) pointZ)
                        .m_85950_(Mth.m_14179_((float) lift2, red, 0.90F),
                                Mth.m_14179_((float) lift2, green, 0.96F), blue,
                                Mth.m_14036_(intensity, 0.0F, 1.0F))
                        .m_5752_();
            }
        }
    }

    // Position along the perimeter of the point projected onto its nearest side, counted clockwise
    // from the north-west corner.
    private static double perimeterAt(DoriaBounds bounds, double x, double z) {
        double west = bounds.minX(), east = bounds.maxX() + 1;
        double north = bounds.minZ(), south = bounds.maxZ() + 1;
        double w = east - west, h = south - north;
        double toNorth = z - north, toEast = east - x, toSouth = south - z, toWest = x - west;
        // Ties resolve to north first, then east, south and west. Example: x 0..9, z 0..4 and
        // point (3, 1) is nearest the north side, giving 3.
        double d = Math.min(Math.min(toNorth, toEast), Math.min(toSouth, toWest));
        if (d == toNorth) return Mth.m_14008_(x - west, 0.0D, w);
        if (d == toEast) return w + Mth.m_14008_(z - north, 0.0D, h);
        if (d == toSouth) return w + h + Mth.m_14008_(east - x, 0.0D, w);
        return w + h + w + Mth.m_14008_(south - z, 0.0D, h);
    }

    /**
     * Collects REJECT effects within 3.5 of the boundary, on either side, using
     * distanceToBoundary.
     */
    private static List<TransientEffect> ripplesNear(DoriaBounds bounds) {
        List<TransientEffect> out = new ArrayList<>();
        for (TransientEffect effect : EFFECTS) {
            if (effect.effect == DoriaSanctuaryVisualPacket.Effect.REJECT
                    && distanceToBoundary(effect.position, bounds) <= 3.5D) out.add(effect);
        }
        return out;
    }

    /**
     * Returns the bounds of the first sanctuary, in map iteration order, that lies within 3.5 of
     * the position; the render path only checks for null.
     */
    private static DoriaBounds nearestBoundary(Vec3 position) {
        for (SanctuaryVisual visual : SANCTUARIES.values()) {
            if (distanceToBoundary(position, visual.bounds) <= 3.5D) return visual.bounds;
        }
        return null;
    }

    // An expanding, fading sphere above the point of a rejection.
    private static void bubble(Matrix4f matrix, VertexConsumer light, Vec3 camera, Vec3 origin, double time) {
        double progress = Mth.m_14008_(time / lifetime(DoriaSanctuaryVisualPacket.Effect.REJECT), 0.0D, 1.0D);
        double radius = 0.35D + progress * 0.70D;
        float strength = (float) Math.pow(1.0D - progress, 1.6D) * 0.45F;
        double northernCap = 0.60D;
        int latitude = 10, inclination = 16;
        for (int i = 0; i < latitude; i++) {
            for (int j = 0; j < inclination; j++) {
                int[][] corner = {{i, j}, {i + 1, j}, {i + 1, j + 1}, {i, j + 1}};
                for (int[] c : corner) {
                    double theta = Math.PI * c[0] / latitude;
                    double phi = Math.PI * 2.0D * c[1] / inclination;
                    double nx = Math.sin(theta) * Math.cos(phi);
                    double nz = Math.sin(theta) * Math.sin(phi);
                    double ny = Math.cos(theta);
                    double x = origin.f_82479_ + nx * radius;
                    double y = origin.f_82480_ + northernCap + ny * radius;
                    double z = origin.f_82481_ + nz * radius;
                    Vec3 direction = new Vec3(camera.f_82479_ - x, camera.f_82480_ - y, camera.f_82481_ - z).m_82541_();
                    // Vertices seen edge-on are brightest, so the sphere reads as a rim.
                    float facing = (float) Math.pow(1.0D - Math.abs(nx * direction.f_82479_ + ny * direction.f_82480_
                            + nz * direction.f_82481_), 2.5D);
                    light.m_252986_(matrix, (float) x, (float) y, (float) z)
                            .m_85950_(0.66F, 0.90F, 1.0F, strength * facing).m_5752_();
                }
            }
        }
    }

    /**
     * Clamps to 0..1, then applies the cubic 3v² - 2v³; for example, 0.25 becomes 0.15625.
     */
    private static float smooth(float value) {
        float clamped = Mth.m_14036_(value, 0.0F, 1.0F);
        return clamped * clamped * (3.0F - 2.0F * clamped);
    }

    /**
     * The distance from the position to the nearest point of the inclusive block rectangle,
     * counting only x and z; it is 0 inside.
     */
    private static double horizontalDistanceToBounds(Vec3 position, DoriaBounds bounds) {
        double nearestX = Mth.m_14008_(position.f_82479_, bounds.minX(), bounds.maxX() + 1.0D);
        double nearestZ = Mth.m_14008_(position.f_82481_, bounds.minZ(), bounds.maxZ() + 1.0D);
        double dx = position.f_82479_ - nearestX;
        double dz = position.f_82481_ - nearestZ;
        return Math.sqrt(dx * dx + dz * dz);
    }

    private static double surfaceY(ClientLevel level, int x, int z) {
        return level.m_6924_(Heightmap.Types.MOTION_BLOCKING, x, z);
    }

    /**
     * Inside the rectangle it returns the distance to the nearest edge; outside, the distance to
     * the rectangle. Both meet at 0 on the edge, so the curtain fade has no jump when the camera
     * crosses.
     */
    private static double distanceToBoundary(Vec3 position, DoriaBounds bounds) {
        double left = bounds.minX(), right = bounds.maxX() + 1.0D;
        double north = bounds.minZ(), south = bounds.maxZ() + 1.0D;
        if (position.f_82479_ >= left && position.f_82479_ <= right
                && position.f_82481_ >= north && position.f_82481_ <= south) {
            return Math.min(Math.min(position.f_82479_ - left, right - position.f_82479_),
                    Math.min(position.f_82481_ - north, south - position.f_82481_));
        }
        double nearestX = Mth.m_14008_(position.f_82479_, left, right);
        double nearestZ = Mth.m_14008_(position.f_82481_, north, south);
        double dx = position.f_82479_ - nearestX;
        double dz = position.f_82481_ - nearestZ;
        return Math.sqrt(dx * dx + dz * dz);
    }

    /**
     * Comparison is by identity, so a new level object clears all state even in the same world.
     */
    private static void ensureLevel(ClientLevel level) {
        if (activeLevel == level) return;
        clear();
        activeLevel = level;
    }

    /**
     * Logging out drops every sanctuary and effect.
     */
    @SubscribeEvent
    public static void onLogout(ClientPlayerNetworkEvent.LoggingOut event) {
        clear();
    }

    /**
     * Also resets activeLevel, so the next level seen starts clean without a second clear.
     */
    private static void clear() {
        SANCTUARIES.clear();
        EFFECTS.clear();
        activeLevel = null;
    }

    /**
     * A snapshot of the fields that presenceAt returns to callers outside this class.
     */
    public record SanctuaryPresence(UUID recordId, String ownerName, String sanctuaryName,
                                    String inscription, int integrity) {
    }

    // Returns the sanctuary whose bounds contain the given horizontal position, or null.
    public static SanctuaryPresence presenceAt(double x, double z) {
        for (SanctuaryVisual visual : SANCTUARIES.values()) {
            var bounds = visual.bounds;
            if (x >= bounds.minX() && x < bounds.maxX() + 1.0D && z >= bounds.minZ() && z < bounds.maxZ() + 1.0D) {
                String name = visual.ownerName == null || visual.ownerName.isBlank() ? "?" : visual.ownerName;
                return new SanctuaryPresence(visual.recordId, name, visual.sanctuaryName, visual.inscription,
                        visual.integrity);
            }
        }
        return null;
    }

    /**
     * Core coordinates are block centres and integrity is already clamped, both by accept.
     */
    private record SanctuaryVisual(UUID recordId, UUID ownerId, String ownerName, String sanctuaryName,
                                   String inscription, double coreX, double coreY, double coreZ,
                                   DoriaBounds bounds, int integrity, boolean boundaryPreview) {
    }

    /**
     * startedAt is the m_46467_ value when the packet arrived; ages are measured from it in the
     * same units as lifetime.
     */
    private record TransientEffect(DoriaSanctuaryVisualPacket.Effect effect, Vec3 position, long startedAt,
                                   DoriaBounds bounds, double coreX, double coreZ) {
    }

}

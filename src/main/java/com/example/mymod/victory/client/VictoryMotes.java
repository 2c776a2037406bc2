/*
 * Keeps a capped list of client-side decorative motes, moves them once per client tick, and draws
 * them each frame with VictoryBrush. spawn and light build a Mote and add it to the shared MOTES
 * list, and the builder methods on Mote adjust it after that. Both the tick handler and the render
 * handler only act while the current ClientLevel is the one recorded in activeLevel. When the
 * level changes or the player logs out, the list is emptied. Each frame draws motes from positions
 * blended between the previous tick and the current one.
 */
package com.example.mymod.victory.client;

import com.example.mymod.client.ShaderCompat;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "fantasyweapons", value = Dist.CLIENT)
public final class VictoryMotes {
    /**
     * Hard cap on tracked motes; when full, spawn drops the oldest mote to make room.
     */
    private static final int MAX_MOTES = 1600;
    /**
     * Squared render cutoff, so motes more than 96 blocks away from the camera are not drawn.
     */
    private static final double MAX_RENDER_DISTANCE_SQR = 96.0 * 96.0;

    /** Shape ids. */
    public static final int SOFT = 0;
    /**
     * Any id not listed here falls to the default case in onRenderLevel and is drawn as a SOFT
     * sprite.
     */
    public static final int STREAK = 1;
    public static final int PETAL = 2;
    public static final int GLINT = 3;
    public static final int SHARD = 4;

    /**
     * Shared between spawn, the tick handler and the render handler, ordered oldest first, and
     * only valid for activeLevel.
     */
    private static final List<Mote> MOTES = new ArrayList<>();
    private static ClientLevel activeLevel;

    static {
        // Also replay the render handler in the late render pass.
        ShaderCompat.replayInLatePass(VictoryMotes::onRenderLevel);
    }

    private VictoryMotes() {
    }

    /** Spawns a mote; it is only tracked while a client level is loaded. */
    public static Mote spawn(int shape, Vec3 position, Vec3 velocity, float size0, float size1, int rgb, float alpha, int life, boolean glow) {
        // The life is raised to at least 1 so that tick's age check and the age / life division in
        // rendering stay meaningful. With no level loaded, the Mote is still returned so builder
        // calls work, but it is never tracked.
        Mote mote = new Mote(shape, position, velocity, size0, size1, rgb, alpha, Math.max(1, life), glow);
        ClientLevel level = Minecraft.m_91087_().f_91073_;
        if (level == null) {
            return mote;
        }
        // A mote spawned into a new level first discards motes left over from the previous level.
        if (activeLevel != level) {
            MOTES.clear();
            activeLevel = level;
        }
        if (MOTES.size() >= MAX_MOTES) {
            // Removing index 0 drops the oldest mote, because new motes are always appended at the
            // end.
            MOTES.remove(0);
        }
        MOTES.add(mote);
        return mote;
    }

    public static Mote light(Vec3 position, Vec3 velocity, float size0, float size1, int rgb, float alpha, int life) {
        return spawn(SOFT, position, velocity, size0, size1, rgb, alpha, life, true);
    }

    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        if (event.phase != TickEvent.Phase.END) {
            return;
        }
        // A missing or changed level wipes the list and resets activeLevel, so motes never move in
        // a level they were not spawned in.
        ClientLevel level = Minecraft.m_91087_().f_91073_;
        if (level == null || level != activeLevel) {
            MOTES.clear();
            activeLevel = level;
            return;
        }
        // When the m_91104_ check is true, motes stay frozen without ageing.
        if (Minecraft.m_91087_().m_91104_()) {
            return;
        }
        // tick returns false once a mote expires or reaches its attractor, and that removes it.
        MOTES.removeIf(mote -> !mote.tick());
    }

    @SubscribeEvent
    public static void onRenderLevel(RenderLevelStageEvent event) {
        if (ShaderCompat.skipStage()) {
            return;
        }
        // Motes are only drawn in the AFTER_WEATHER stage, which also avoids starting a brush when
        // there is nothing to draw.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_WEATHER || MOTES.isEmpty()) {
            return;
        }
        Minecraft minecraft = Minecraft.m_91087_();
        if (minecraft.f_91073_ == null || minecraft.f_91073_ != activeLevel) {
            return;
        }

        Vec3 camera = minecraft.f_91063_.m_109153_().m_90583_();
        float partialTick = event.getPartialTick();
        // Each begin is matched by the finish at the end of this method once the early returns are
        // passed.
        VictoryBrush brush = VictoryBrush.begin(event.getPoseStack(), camera);

        for (Mote mote : MOTES) {
            Vec3 pos = mote.position(partialTick);
            double distSqr = pos.m_82557_(camera);
            // The lower bound of 0.04, which is 0.2 squared, skips motes sitting almost on the
            // camera.
            if (distSqr > MAX_RENDER_DISTANCE_SQR || distSqr < 0.04) {
                continue;
            }

            // Adding partialTick to the integer age lets fades and spin move smoothly between
            // ticks.
            float age = mote.age + partialTick;
            float life = Mth.m_14036_(age / mote.life, 0.0F, 1.0F);
            // Fade-in rises over the first fadeIn fraction of life, and fade-out runs from
            // fadeOutStart to the end. For example, with the default 0.45, life 0.725 gives a
            // fade-out argument of (0.725 - 0.45) / 0.55 = 0.5.
            float envelope = VictoryBrush.smooth(life / mote.fadeIn)
                    * (1.0F - VictoryBrush.smooth((life - mote.fadeOutStart) / (1.0F - mote.fadeOutStart)));
            float alpha = mote.alpha * envelope;
            // flicker sets how deep the periodic dip can go. The per-mote phase offsets the wave
            // so motes do not pulse together.
            if (mote.flicker > 0.0F) {
                alpha *= 1.0F - mote.flicker * (0.5F + 0.5F * Mth.m_14031_(age * 1.9F + mote.phase));
            }
            // Nearly invisible motes are skipped so they produce no vertices.
            if (alpha <= 0.003F) {
                continue;
            }

            float size = Mth.m_14179_(VictoryBrush.easeOut(life), mote.size0, mote.size1);
            int color = mote.color(life);
            // The glow flag picks which of the brush's two consumers receives this mote's
            // geometry.
            VertexConsumer consumer = mote.glow ? brush.glow : brush.matter;

            switch (mote.shape) {
                case STREAK -> {
                    Vec3 vel = mote.velocity(partialTick);
                    double speed = vel.m_82553_();
                    // The trail spans the velocity scaled by the larger of streak and
                    // size*3/speed. With speed 0.5, size 0.1 and the default streak of 1.0, that
                    // gives max(1.0, 0.6) = 1.0. A near-zero speed uses a fixed vertical tail of
                    // twice the size instead.
                    Vec3 tail = speed < 1.0E-4 ? pos.m_82492_(0.0, size * 2.0F, 0.0)
                            : pos.m_82546_(vel.m_82490_(Math.max(mote.streak, size * 3.0 / speed)));
                    brush.line(consumer, tail, pos, size * 0.15, size, color, 0.0F, color, alpha);
                }
                case PETAL -> petal(brush, consumer, mote, pos, age, size, color, alpha, false);
                case GLINT -> brush.glint(consumer, pos, size, 4, mote.phase + age * mote.spin, color, alpha);
                case SHARD -> petal(brush, consumer, mote, pos, age, size, color, alpha, true);
                default -> brush.sprite(consumer, pos, size, color, alpha);
            }
        }

        brush.finish();
    }

    /** Draws a tumbling petal or shard quad; the leaf axes rotate around the spin axis. */
    private static void petal(VictoryBrush brush, VertexConsumer consumer, Mote mote, Vec3 pos,
                              float age, float size, int color, float alpha, boolean sharp) {
        double rot = mote.phase + age * mote.spin;
        Vec3 axisLong = mote.leafAxis;
        Vec3 axisSide = mote.leafSide;
        Vec3 spin = mote.spinAxis;
        Vec3 long1 = VictoryBrush.rotate(axisLong, spin, rot);
        // The side axis turns at 0.7 times the long axis's rate, so the quad twists as well as
        // tumbles.
        Vec3 side1 = VictoryBrush.rotate(axisSide, spin, rot * 0.7);
        // Make the side axis perpendicular to the long axis.
        side1 = side1.m_82546_(long1.m_82490_(side1.m_82526_(long1)));
        // These fallbacks cover the case where side1 was nearly parallel to long1 and removing the
        // parallel part left almost nothing.
        if (side1.m_82556_() < 1.0E-6) {
            side1 = long1.m_82537_(VictoryBrush.UP);
        }
        if (side1.m_82556_() < 1.0E-6) {
            side1 = new Vec3(1.0, 0.0, 0.0);
        }
        side1 = side1.m_82541_();

        // The tip is always one size ahead. Petals reach back 0.8 of the size with a wide
        // half-width of 0.46, while shards are symmetric and thin at 0.16.
        double length = size * (sharp ? 1.0 : 0.8);
        double halfWidth = size * (sharp ? 0.16 : 0.46);
        Vec3 tip = pos.m_82549_(long1.m_82490_(size));
        Vec3 tail = pos.m_82546_(long1.m_82490_(length));
        Vec3 left = pos.m_82549_(side1.m_82490_(halfWidth));
        Vec3 right = pos.m_82546_(side1.m_82490_(halfWidth));
        // For shards, edge vertices use VictoryBrush.blend toward 0xFFFFFF at 0.5, and the two
        // sides get different alphas (0.9 and 0.5), giving a one-sided highlight.
        int edge = sharp ? VictoryBrush.blend(color, 0xFFFFFF, 0.5F) : color;
        brush.quad(consumer,
                tail, color, alpha * 0.7F,
                left, edge, alpha * (sharp ? 0.9F : 0.75F),
                tip, color, alpha,
                right, edge, alpha * (sharp ? 0.5F : 0.75F));
    }

    @SubscribeEvent
    public static void onLogout(ClientPlayerNetworkEvent.LoggingOut event) {
        MOTES.clear();
        activeLevel = null;
    }

    public static final class Mote {
        private final int shape;
        private double x;
        private double y;
        private double z;
        private double px;
        private double py;
        private double pz;
        private double vx;
        private double vy;
        private double vz;
        private double pvx;
        private double pvy;
        private double pvz;
        private final float size0;
        private final float size1;
        private final float alpha;
        private final int rgb;
        /**
         * A negative value means there is no colour fade, so color returns rgb unchanged.
         */
        private int endRgb = -1;
        private float fadeIn = 0.12F;
        private float fadeOutStart = 0.45F;
        private float flicker;
        private final int life;
        private int age;
        private final boolean glow;
        /**
         * Lies between 0 and 6.282 and is fixed at construction. It offsets flicker, sway, spin
         * and the tumble axes.
         */
        private final float phase;
        private float drag = 0.96F;
        private float gravity;
        private float sway;
        private float swayRate = 0.18F;
        private float spin;
        private float streak = 1.0F;
        private Vec3 attractor;
        private float attraction;
        private Vec3 spinAxis = VictoryBrush.UP;
        private Vec3 leafAxis = new Vec3(1.0, 0.0, 0.0);
        private Vec3 leafSide = new Vec3(0.0, 0.0, 1.0);

        private Mote(int shape, Vec3 position, Vec3 velocity, float size0, float size1, int rgb, float alpha, int life, boolean glow) {
            this.shape = shape;
            this.x = this.px = position.f_82479_;
            this.y = this.py = position.f_82480_;
            this.z = this.pz = position.f_82481_;
            this.vx = this.pvx = velocity.f_82479_;
            this.vy = this.pvy = velocity.f_82480_;
            this.vz = this.pvz = velocity.f_82481_;
            this.size0 = size0;
            this.size1 = size1;
            this.rgb = rgb;
            this.alpha = alpha;
            this.life = life;
            this.glow = glow;
            // Stable per-mote phase derived from the spawn point (no RNG state).
            this.phase = Math.floorMod((long) (position.f_82479_ * 7919.0 + position.f_82481_ * 104729.0 + position.f_82480_ * 1301.0), 6283L) / 1000.0F;
            float a = phase * 1.7F;
            float b = phase * 2.3F;
            this.spinAxis = new Vec3(Math.sin(a), 0.6 + 0.4 * Math.cos(b), Math.cos(a)).m_82541_();
            this.leafAxis = new Vec3(Math.cos(b), Math.sin(a) * 0.4, Math.sin(b)).m_82541_();
            // If leafAxis.m_82537_(spinAxis) is nearly zero, a fixed vertical side is used so that
            // leafSide never has to be built from a degenerate vector.
            this.leafSide = leafAxis.m_82537_(spinAxis).m_82556_() < 1.0E-4 ? new Vec3(0.0, 1.0, 0.0) : leafAxis.m_82537_(spinAxis).m_82541_();
        }

        public Mote fadeTo(int endRgb) {
            this.endRgb = endRgb;
            return this;
        }

        public Mote envelope(float fadeIn, float fadeOutStart) {
            // fadeIn is kept at 0.01 or above because the render envelope divides life by it.
            this.fadeIn = Math.max(0.01F, fadeIn);
            this.fadeOutStart = Mth.m_14036_(fadeOutStart, 0.0F, 0.98F);
            return this;
        }

        public Mote flicker(float amount) {
            this.flicker = Mth.m_14036_(amount, 0.0F, 1.0F);
            return this;
        }

        /**
         * drag multiplies velocity each tick, and gravity is added to vertical velocity after that
         * drag is applied.
         */
        public Mote physics(float drag, float gravity) {
            this.drag = drag;
            this.gravity = gravity;
            return this;
        }

        public Mote sway(float amount, float rate) {
            this.sway = amount;
            this.swayRate = rate;
            return this;
        }

        public Mote spin(float spin) {
            this.spin = spin;
            return this;
        }

        public Mote streak(float length) {
            this.streak = length;
            return this;
        }

        public Mote attract(Vec3 target, float strength) {
            this.attractor = target;
            this.attraction = strength;
            return this;
        }

        private boolean tick() {
            // The previous-tick state must be saved before anything moves, because position and
            // velocity blend from these fields.
            px = x;
            py = y;
            pz = z;
            pvx = vx;
            pvy = vy;
            pvz = vz;
            if (attractor != null) {
                double dx = attractor.f_82479_ - x;
                double dy = attractor.f_82480_ - y;
                double dz = attractor.f_82481_ - z;
                double distance = Math.sqrt(dx * dx + dy * dy + dz * dz);
                // A mote within 0.15 of its attractor counts as arrived and is removed.
                if (distance < 0.15) {
                    return false;
                }
                // Because dx * pull equals attraction times the unit direction, the pull adds
                // exactly attraction to velocity at any distance of 0.35 or more. Closer in, it
                // weakens in proportion to distance / 0.35.
                double pull = attraction / Math.max(0.35, distance);
                vx += dx * pull;
                vy += dy * pull;
                vz += dz * pull;
            }
            double swayX = 0.0;
            double swayZ = 0.0;
            // Sway changes the displacement only, not the stored velocity, so it wobbles around
            // the path without building up over time.
            if (sway > 0.0F) {
                swayX = Math.sin(age * swayRate + phase) * sway;
                swayZ = Math.cos(age * swayRate * 0.7F + phase * 1.3F) * sway;
            }
            x += vx + swayX;
            y += vy;
            z += vz + swayZ;
            vx *= drag;
            vy = vy * drag + gravity;
            vz *= drag;
            // Age is incremented before the comparison, so a mote with life 1 is removed after its
            // first tick.
            return ++age < life;
        }

        private Vec3 position(float partialTick) {
            // Uses partialTick to combine each previous-tick coordinate with the current one, so
            // drawing stays smooth between 20 Hz updates.
            return new Vec3(Mth.m_14139_(partialTick, px, x), Mth.m_14139_(partialTick, py, y), Mth.m_14139_(partialTick, pz, z));
        }

        private Vec3 velocity(float partialTick) {
            return new Vec3(Mth.m_14139_(partialTick, pvx, vx), Mth.m_14139_(partialTick, pvy, vy), Mth.m_14139_(partialTick, pvz, vz));
        }

        private int color(float life) {
            // life is the 0 to 1 fraction of lifetime, so the blend goes from rgb at spawn toward
            // endRgb at expiry.
            return endRgb < 0 ? rgb : VictoryBrush.blend(rgb, endRgb, life);
        }
    }
}

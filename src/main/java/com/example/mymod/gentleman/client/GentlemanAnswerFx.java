/*
 * Draws client-side glow effects around knight entities into a single custom render type. Three
 * kinds of effect exist: a pulsing grace ring while the shared HUD state is in its defense phase,
 * a blessing burst for knights in the BLESS stance, and a timed rising sequence for knights in the
 * RISE stance during their first 18.5 seconds of stance age. render gathers camera data and walks
 * the world's entities, then hands world-space points to the shape helpers. Each shape helper
 * emits whole four-vertex quads into one shared buffer, and render flushes that buffer once at the
 * end.
 */
package com.example.mymod.gentleman.client;

import com.example.mymod.client.Bloom;
import com.example.mymod.client.LevelStageMatrix;
import com.example.mymod.client.ShaderCompat;
import com.example.mymod.gentleman.GentlemanRules;
import com.example.mymod.gentleman.GentlemanRun;
import com.example.mymod.gentleman.GentlemanStatePacket;
import com.example.mymod.gentleman.entity.GentlemanKnightEntity;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.util.Map;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix4f;

@Mod.EventBusSubscriber(modid = "fantasyweapons", value = Dist.CLIENT)
public final class GentlemanAnswerFx {
    /**
     * Timeline constants are in seconds of stance age. DESCEND is when the column starts to fall,
     * TOUCH is when it meets the hand, and RING_SPEED is how many blocks per second the final
     * shock ring grows.
     */
    private static final float BLOOM = 10.0F;
    private static final float DESCEND = 4.8F;
    private static final float TOUCH = 7.0F;
    private static final float INHALE = 1.2F;
    private static final float RING_SPEED = 36.0F;
    /**
     * Base glow colour used by vertex and by the red channel of petals.
     */
    private static final float R = 1.0F;
    private static final float G = 0.93F;
    private static final float B = 0.74F;

    static {
        // Static initializers run in textual order, so this registration runs before HAND, GLOW
        // and BUFFERS below are assigned. render must not run before class initialization
        // finishes.
        ShaderCompat.replayInLatePass(GentlemanAnswerFx::render);
    }

    /**
     * Hand offset from the feet with the knight facing yaw 0. render rotates it by the body yaw to
     * find the tip.
     */
    private static final Vec3 HAND = new Vec3(0.258, 2.259, -0.099);
    private static final RenderType GLOW = Glow.create();
    /**
     * GLOW gets its own 32768-byte builder, and other render types share the 256-byte fallback.
     */
    private static final MultiBufferSource.BufferSource BUFFERS = MultiBufferSource.m_109900_(
        Map.of(GLOW, new BufferBuilder(32768)), new BufferBuilder(256));

    private GentlemanAnswerFx() {
    }

    @SubscribeEvent
    public static void render(RenderLevelStageEvent event) {
        // When ShaderCompat asks to skip the stage, nothing is drawn and the buffer is left
        // untouched.
        if (ShaderCompat.skipStage()) {
            return;
        }
        // Only one stage draws, so the effects are emitted once per frame.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_WEATHER) {
            return;
        }
        Minecraft minecraft = Minecraft.m_91087_();
        if (minecraft.f_91073_ == null) {
            return;
        }
        Camera camera = minecraft.f_91063_.m_109153_();
        Vec3 eye = camera.m_90583_();
        Vec3 right = new Vec3(camera.m_252775_());
        Vec3 up = new Vec3(camera.m_253028_());
        float partialTick = event.getPartialTick();
        PoseStack poseStack = event.getPoseStack();
        boolean drew = false;
        poseStack.m_85836_();
        // Moving the pose by the negated camera position lets every helper take absolute world
        // coordinates.
        poseStack.m_85837_(-eye.f_82479_, -eye.f_82480_, -eye.f_82481_);
        try {
            Matrix4f matrix = LevelStageMatrix.forStage(poseStack);
            VertexConsumer out = BUFFERS.m_6299_(GLOW);
            drew |= grace(out, matrix, minecraft, partialTick);
            // A knight in BLESS is handled and skipped with continue. Only RISE knights reach the
            // code after the second check.
            for (Entity entity : minecraft.f_91073_.m_104735_()) {
                if (entity instanceof GentlemanKnightEntity knight
                    && knight.stance() == GentlemanKnightEntity.Stance.BLESS) {
                    Vec3 feet = knight.m_20318_(partialTick);
                    // The yaw is passed to blessTip in degrees, unlike the radian conversion in
                    // the RISE branch.
                    float yaw = Mth.m_14189_(partialTick, knight.f_20884_, knight.f_20883_);
                    bless(out, matrix, right, up, eye, minecraft, feet,
                        GentlemanRules.blessTip(feet, yaw), knight.stanceSeconds(partialTick), partialTick);
                    drew = true;
                    continue;
                }
                // The pattern variable from the first if is out of scope here, so the type test is
                // repeated.
                if (!(entity instanceof GentlemanKnightEntity knight)
                    || knight.stance() != GentlemanKnightEntity.Stance.RISE) {
                    continue;
                }
                float age = knight.stanceSeconds(partialTick);
                // Past 18.5 s every RISE phase, including the last rain fade ending near 18.2 s,
                // is over.
                if (age > 18.5F) {
                    continue;
                }
                Vec3 feet = new Vec3(Mth.m_14139_(partialTick, knight.f_19790_, knight.m_20185_()),
                    Mth.m_14139_(partialTick, knight.f_19791_, knight.m_20186_()),
                    Mth.m_14139_(partialTick, knight.f_19792_, knight.m_20189_()));
                // Degrees are converted to radians.
                float yaw = Mth.m_14189_(partialTick, knight.f_20884_, knight.f_20883_) * 0.017453292F;
                double cos = Math.cos(-yaw);
                double sin = Math.sin(-yaw);
                // Rotates HAND about the vertical axis by -yaw. At yaw 0 the tip is feet + (0.258,
                // 2.259, -0.099). At 90° cos is 0 and sin is -1, so the offset becomes (0.099,
                // 2.259, 0.258).
                Vec3 tip = feet.m_82520_(HAND.f_82479_ * cos + HAND.f_82481_ * sin, HAND.f_82480_,
                    -HAND.f_82479_ * sin + HAND.f_82481_ * cos);
                draw(out, matrix, right, up, eye, feet, tip, age);
                drew = true;
            }
        } finally {
            // The pop sits in finally so the pose stack stays balanced even if a helper throws.
            poseStack.m_85849_();
            if (drew) {
                // The batch is ended only when some helper was called. Otherwise the empty buffer
                // is left alone.
                BUFFERS.m_109912_(GLOW);
            }
        }
    }

    /**
     * Returns true only when the ring and wall were emitted, which tells render to flush.
     */
    private static boolean grace(VertexConsumer out, Matrix4f matrix, Minecraft minecraft,
        float partialTick) {
        GentlemanStatePacket state = GentlemanHud.state();
        if (!state.active() || state.phaseValue() != GentlemanRun.Phase.DEFENSE) {
            return false;
        }
        // The knight id comes from the HUD state. If that id does not resolve to a knight on this
        // client, nothing is drawn.
        if (!(minecraft.f_91073_.m_6815_(state.knightId()) instanceof GentlemanKnightEntity knight)) {
            return false;
        }
        // Age here counts from the phase start in world-time units plus partialTick, not in
        // seconds like the stance ages.
        float age = minecraft.f_91073_.m_46467_() - state.phaseStart() + partialTick;
        float radius = (float) GentlemanRules.graceRadius(age);
        // The ring is placed at a fixed world height of 4.05, not at the knight's own y.
        double y = 4.05;
        float pulse = 0.8F + 0.2F * Mth.m_14031_(age * 0.08F);
        ring(out, matrix, knight.m_20185_(), y, knight.m_20189_(), radius, 1.1F, 0.32F * pulse);
        wall(out, matrix, knight.m_20185_(), y, knight.m_20189_(), radius, 0.35F, 0.12F * pulse);
        return true;
    }

    /**
     * Age is seconds in the BLESS stance. The first 2.2 s charge motes into the tip, and
     * everything after is timed from flash = age - 2.2.
     */
    private static void bless(VertexConsumer out, Matrix4f matrix, Vec3 right, Vec3 up, Vec3 eye,
        Minecraft minecraft, Vec3 feet, Vec3 tip, float age, float partialTick) {
        float charge = 2.2F;
        if (age < charge) {
            // Rise stays 0 until 0.4 s and reaches 1 at 2.2 s. For example, at age 1.3 the input
            // is 0.5 and smooth gives 0.5.
            float rise = smooth((age - 0.4F) / (charge - 0.4F));
            for (int i = 0; i < 24; i++) {
                // Each mote loops at 0.6 cycles per second, offset by i/24. As t grows, its radius
                // shrinks from 6 toward the tip and its alpha rises, so motes brighten while
                // converging.
                double t = (age * 0.6 + i / 24.0) % 1.0;
                double radius = 6.0 * (1.0 - t);
                // 2.39996 rad is the golden angle, which spreads the 24 motes evenly around the
                // tip.
                double angle = i * 2.39996 + age * 3.0;
                billboard(out, matrix, right, up,
                    tip.m_82520_(Math.cos(angle) * radius, (1.0 - t) * 2.0 * Math.sin(i),
                        Math.sin(angle) * radius), 0.08F + 0.05F * (float) t, 0.8F * rise * (float) t);
            }
            billboard(out, matrix, right, up, tip, 0.2F + 0.7F * rise,
                0.95F * rise * (0.85F + 0.15F * Mth.m_14031_(age * 12.0F)));
            billboard(out, matrix, right, up, tip, 1.0F + 2.4F * rise, 0.2F * rise);
            return;
        }
        float flash = age - charge;
        // A 0.5 s flash grows from size 1 to 10 while its alpha drops from 1 to 0.
        if (flash < 0.5F) {
            float t = flash / 0.5F;
            billboard(out, matrix, right, up, tip, 1.0F + 9.0F * smooth(t), 1.0F - t);
        }
        if (flash < 1.2F) {
            float t = flash / 1.2F;
            // Sixteen rays, π/8 apart, stretch from 2 to 16 blocks over 1.2 s. The sin(angle*3)
            // term tilts them up and down.
            for (int i = 0; i < 16; i++) {
                double angle = i * Math.PI / 8.0 + 0.1;
                double reach = 2.0 + 14.0 * smooth(t);
                ray(out, matrix, eye, tip,
                    tip.m_82520_(Math.cos(angle) * reach, Math.sin(angle * 3.0) * reach * 0.35,
                        Math.sin(angle) * reach), 0.14F * (1.0F - t) + 0.03F, 0.8F * (1.0F - t));
            }
        }
        // The wave grows at 40 blocks per second and ends at 52 blocks, which is 1.3 s after the
        // flash.
        float wave = flash * 40.0F;
        if (wave < 52.0F) {
            float fade = 1.0F - wave / 52.0F;
            double y = 4.0;
            ring(out, matrix, feet.f_82479_, y + 0.07, feet.f_82481_, wave, 2.4F, 0.8F * fade);
            wall(out, matrix, feet.f_82479_, y, feet.f_82481_, wave, 3.0F, 0.3F * fade);
        }
        if (flash < 1.6F && minecraft.f_91073_ != null) {
            float t = flash / 1.6F;
            for (AbstractClientPlayer player : minecraft.f_91073_.m_6907_()) {
                // Players further than the 3600 threshold from the feet (60 squared) are skipped,
                // as are those for which the first check is true.
                if (player.m_5833_() || player.m_20238_(feet) > 3600.0) {
                    continue;
                }
                Vec3 at = player.m_20318_(partialTick);
                column(out, matrix, eye, at.f_82479_, at.f_82481_, at.f_82480_,
                    at.f_82480_ + 12.0, 0.5F, 0.55F * (1.0F - t));
                billboard(out, matrix, right, up, at.m_82520_(0.0, 1.0, 0.0), 1.3F, 0.35F * (1.0F - t));
            }
        }
        if (flash < 2.0F) {
            billboard(out, matrix, right, up, tip, 0.9F, 0.7F * (1.0F - flash / 2.0F));
        }
    }

    private static void draw(VertexConsumer out, Matrix4f matrix, Vec3 right, Vec3 up, Vec3 eye,
        Vec3 feet, Vec3 tip, float age) {
        // Flash runs from 0 to 1 between TOUCH and TOUCH+3, which is 7 to 10 s, and is 0 outside
        // that span.
        float flash = age > TOUCH && age < TOUCH + 3.0F ? smooth((age - TOUCH) / 3.0F) : 0.0F;
        if (age > DESCEND && age < TOUCH + 3.5F) {
            // Armed goes from 0 at 4.8 s to 1 at 7.0 s and sets how far top has come from fuse,
            // 220 blocks above the tip, down to the tip height.
            float armed = smooth((age - DESCEND) / (TOUCH - DESCEND));
            // Drain holds at 1 until 10 s and then reaches 0 at 10.5 s, when this whole block
            // stops.
            float drain = age < TOUCH + 3.0F ? 1.0F
                : 1.0F - (age - (TOUCH + 3.0F)) / 0.5F;
            float swell = smooth((age - DESCEND) / 2.3999999F) * drain;
            double fuse = tip.f_82480_ + 220.0;
            double top = Mth.m_14139_(armed, fuse, tip.f_82480_);
            // After 10 s the width keeps growing by 3× per second. At 10.25 s the multiplier is
            // 1.75 while drain is 0.5.
            float inner = (0.2F + 0.2F * swell + 0.18F * flash)
                * (age < TOUCH + 3.0F ? 1.0F : 1.0F + (age - (TOUCH + 3.0F)) * 3.0F);
            // Three nested shafts share one axis: a core, a 5× halo and a 16× haze, each dimmer
            // than the last.
            column(out, matrix, eye, tip.f_82479_, tip.f_82481_, top, fuse, inner, R * swell);
            column(out, matrix, eye, tip.f_82479_, tip.f_82481_, top, fuse, inner * 5.0F, 0.30F * swell);
            column(out, matrix, eye, tip.f_82479_, tip.f_82481_, top, fuse, inner * 16.0F, 0.08F * swell);
            // Twenty-six petals spiral upward over 16 blocks above the tip, each looping at 0.3
            // cycles per second.
            for (int i = 0; i < 26; i++) {
                double cycle = (age * 0.3 + i / 26.0) % 1.0;
                double rise = Mth.m_14139_(cycle, tip.f_82480_ + 16.0, tip.f_82480_);
                // Petals below the column's current bottom are skipped, so they appear only along
                // the lit part.
                if (rise < top) {
                    continue;
                }
                double radius = 0.35 + 1.7 * (1.0 - cycle);
                double spin = i * 2.39996 + age * 2.2;
                petal(out, matrix, new Vec3(tip.f_82479_ + Math.cos(spin) * radius, rise,
                    tip.f_82481_ + Math.sin(spin) * radius), 0.16F, age * 3.0 + i, age * 2.0 + i * 0.7,
                    petalColour(hash(i, 3)), 0.85F * swell * (float) Math.sin(Math.PI * cycle));
            }
            // The floor pool appears only once the column is 30% of the way down.
            if (armed > 0.3F) {
                pool(out, matrix, feet.f_82479_, feet.f_82480_ + 0.05, feet.f_82481_,
                    1.0F + 2.4F * armed + 1.4F * flash, 0.4F * swell);
            }
        }
        // A short touch flare and a ground ring expand from 7 to 8.6 s. T runs from 0 to 1 over
        // those 1.6 s.
        if (age > TOUCH && age < 8.6F) {
            float t = (age - TOUCH) / 1.6F;
            billboard(out, matrix, right, up, tip, 0.4F + 3.2F * smooth(t), 0.85F * (1.0F - t));
            // Ground rings here and below sit at a fixed world height of 4.0, not relative to the
            // feet.
            double y = 4.0;
            ring(out, matrix, feet.f_82479_, y + 0.06, feet.f_82481_, 1.0F + 8.0F * smooth(t), 0.9F,
                0.6F * (1.0F - t));
            wall(out, matrix, feet.f_82479_, y, feet.f_82481_, 1.0F + 8.0F * smooth(t), 1.4F,
                0.18F * (1.0F - t));
        }
        if (age > TOUCH && age < TOUCH + 3.0F) {
            float shaking = 9.0F + 6.0F * flash;
            float quake = 0.18F + 0.45F * flash;
            billboard(out, matrix, right, up, tip, quake,
                0.9F * (0.85F + 0.15F * Mth.m_14031_(age * shaking)));
            billboard(out, matrix, right, up, tip, 0.6F + 1.5F * flash, 0.2F * flash);
            // Settle is 0 until 8.4 s and reaches 1 at 10 s, so this feet glow only fades in late
            // in the shaking span.
            float settle = smooth((age - 8.4F) / 1.6F);
            billboard(out, matrix, right, up, feet.m_82520_(0.0, 1.3, 0.0), 0.8F + 1.6F * settle,
                0.32F * settle);
        }
        // Rain is called before the age returns below, so it keeps running on both sides of the
        // 9.75 s and 10 s cut-offs.
        rain(out, matrix, feet, tip, age);
        if (age < 9.75F) {
            return;
        }
        if (age < 10.6F) {
            // Between 9.75 and 10.6 s a short band and ring rise 3.6 blocks up from the feet.
            float t = (age - 9.75F) / 0.85F;
            double lift = smooth(t) * 3.6;
            wall(out, matrix, feet.f_82479_, feet.f_82480_ + lift - 0.35, feet.f_82481_, 0.85F + 0.3F * t,
                0.9F, 0.95F * (1.0F - t));
            ring(out, matrix, feet.f_82479_, feet.f_82480_ + lift, feet.f_82481_, 0.95F + 0.3F * t, 0.6F,
                0.8F * (1.0F - t));
        }
        if (age < TOUCH + 3.0F) {
            return;
        }
        // Burst counts seconds from 10 s, when the column has drained.
        float burst = age - (TOUCH + 3.0F);
        if (burst < 0.45F) {
            float t = burst / 0.45F;
            billboard(out, matrix, right, up, tip, 0.6F + 4.5F * smooth(t), 1.0F - t);
            billboard(out, matrix, right, up, tip, 2.0F + 12.0F * smooth(t), 0.35F * (1.0F - t));
        }
        if (burst < 0.9F) {
            float t = burst / 0.9F;
            for (int i = 0; i < 12; i++) {
                double spin = i * Math.PI / 6.0 + 0.2;
                double reach = 1.0 + 9.0 * smooth(t);
                ray(out, matrix, eye, tip,
                    tip.m_82520_(Math.cos(spin) * reach, Math.sin(spin * 2.0) * 0.8 * reach * 0.3,
                        Math.sin(spin) * reach), 0.08F * (1.0F - t) + 0.02F, 0.7F * (1.0F - t));
            }
        }
        // The shock ring reaches 40 blocks after about 1.11 s (40/36) and fades linearly on the
        // way.
        float wave = burst * RING_SPEED;
        if (wave < 40.0F) {
            float fade = 1.0F - wave / 40.0F;
            double y = 4.0;
            ring(out, matrix, feet.f_82479_, y + 0.06, feet.f_82481_, wave, 1.4F, 0.85F * fade);
            wall(out, matrix, feet.f_82479_, y, feet.f_82481_, wave, 2.6F, 0.4F * fade);
            // An inner coloured ring starts 0.2 s later at 92% of the speed. Once past 0.5 blocks,
            // at about 0.215 s of burst, it trails behind the main ring.
            float inner = Math.max(0.0F, (burst - 0.2F) * RING_SPEED * 0.92F);
            if (inner > 0.5F) {
                ringColoured(out, matrix, feet.f_82479_, y + 0.05, feet.f_82481_, inner, 3.0F,
                    1.0F, 0.52F, 0.6F, 0.45F * fade);
            }
            for (int i = 0; i < 64; i++) {
                double spin = i * Math.PI * 2.0 / 64.0 + hash(i, 7) * 0.3;
                // Each of the 64 petals sits 0.6 to 2.8 blocks behind the wave front, fixed by its
                // hash. Petals that would fall inside 0.5 blocks are skipped.
                double reach = wave - 0.6 - 2.2 * hash(i, 11);
                if (reach < 0.5) {
                    continue;
                }
                // Height grows with the gap behind the front and is capped once the gap reaches 2
                // blocks, so petals right at the front lie low.
                double height = 0.3 + 2.4 * hash(i, 13) * Math.min(1.0, (wave - reach) / 2.0);
                petal(out, matrix, new Vec3(feet.f_82479_ + Math.cos(spin) * reach,
                    y + height, feet.f_82481_ + Math.sin(spin) * reach), 0.2F,
                    age * 4.0 + i, age * 3.0 + i, petalColour(hash(i, 17)), 0.8F * fade);
            }
        }
        if (burst < 3.5F) {
            billboard(out, matrix, right, up, feet.m_82520_(0.0, 1.2, 0.0), 1.6F,
                0.25F * (1.0F - burst / 3.5F));
        }
    }

    /** Petals drift down around the knight and are drawn into the tip just before the touch. */
    private static void rain(VertexConsumer out, Matrix4f matrix, Vec3 feet, Vec3 tip, float age) {
        // Sweep ramps up from 5.2 to 6.7 s and is cut to 0 from 10 s on.
        float sweep = age < 10.0F ? smooth((age - 5.2000003F) / 1.5F) : 0.0F;
        // A second, fainter shower ramps from 11.2 s to 0.45 at 13.7 s and fades out between 17
        // and 18.2 s. At 12.45 s it is 0.45 × 0.5 = 0.225. Between 10 and 11.2 s both terms are 0,
        // so the method returns.
        float shower = Math.max(sweep, 0.45F * smooth((age - 11.2F) / 2.5F)
            * (1.0F - smooth((age - 17.0F) / 1.2F)));
        if (shower <= 0.01F) {
            return;
        }
        // Gather ramps from 8.8 to 10 s and then drops to 0. Squaring it into wither keeps the
        // pull toward the tip weak at first.
        float gather = age < 10.0F ? smooth((age - 8.8F) / 1.2F) : 0.0F;
        float wither = gather * gather;
        for (int i = 0; i < 120; i++) {
            // Each petal falls with its own period of 4 to 6.5 s and its own phase. Both come from
            // hash, so every frame places the same petal consistently.
            float cycle = frac((age - 5.2000003F) / (4.0F + 2.5F * hash(i, 1)) + hash(i, 2));
            // The petal descends from 18 to 24 blocks above the feet down to the feet as cycle
            // goes from 0 to 1, then wraps to the top.
            double rise = feet.f_82480_ + (18.0 + 6.0 * hash(i, 3)) * (1.0 - cycle);
            // The square root spreads petals evenly by area over a disc of radius 2 to 24.
            double radius = 2.0 + 22.0 * Math.sqrt(hash(i, 4));
            double spin = hash(i, 5) * Math.PI * 2.0 + age * 0.05;
            double sway = Math.sin(age * 1.4 + i) * 0.8;
            Vec3 pos = new Vec3(
                feet.f_82479_ + Math.cos(spin) * radius - Math.sin(spin) * sway, rise,
                feet.f_82481_ + Math.sin(spin) * radius + Math.cos(spin) * sway);
            // Sin(π·cycle) is 0 at both ends of the fall, which hides the jump when cycle wraps.
            float fade = shower * (float) Math.sin(Math.PI * cycle) * 0.85F;
            if (wither > 0.0F) {
                // The pull factor is capped at 1, and hash gives each petal 85 to 100% of wither.
                pos = pos.m_165921_(tip, Math.min(1.0, wither * (0.85 + 0.15 * hash(i, 9))));
                fade = Math.max(fade, 0.5F * gather) * (1.0F - 0.55F * wither);
            }
            petal(out, matrix, pos, (0.14F + 0.1F * hash(i, 7)) * (1.0F - 0.45F * wither),
                age * (1.6 + 2.0 * hash(i, 1)) + i, age * (1.1 + hash(i, 2)) + i * 0.7,
                petalColour(hash(i, 6)), fade);
        }
    }

    private static float[] petalColour(float tint) {
        // Red is always R, and tint chooses the green and blue values from the two given pairs.
        return new float[] {
            R, Mth.m_14179_(tint, 0.88F, 0.5F), Mth.m_14179_(tint, 0.62F, 0.58F) };
    }

    /** A small tumbling petal with a faint halo, faded out close to the camera. */
    private static void petal(VertexConsumer out, Matrix4f matrix, Vec3 center, float size,
        double spin, double lean, float[] colour, float fade) {
        // The factor is 0 within 2.5 blocks of the camera and 1 beyond 6.5 blocks. At 4.5 blocks
        // it is 0.5.
        fade *= Mth.m_14036_(((float) center.m_82554_(Minecraft.m_91087_().f_91063_.m_109153_()
            .m_90583_()) - 2.5F) / 4.0F, 0.0F, 1.0F);
        if (fade <= 0.003F) {
            return;
        }
        double swirl = Math.cos(spin);
        double twist = Math.sin(spin);
        double tilt = Math.cos(lean);
        double fall = Math.sin(lean);
        // Vectors a and b are two spin-driven axes. B is 0.55 of the size, so the four points form
        // a narrow diamond.
        Vec3 a = new Vec3(swirl, fall * 0.6, twist).m_82541_().m_82490_(size);
        Vec3 b = new Vec3(-twist * tilt, 0.3 + 0.5 * tilt, swirl * tilt)
            .m_82541_().m_82490_(size * 0.55);
        // The diamond is one quad: the ends along a carry half alpha and the ends along b carry
        // full alpha.
        vertexC(out, matrix, center.m_82549_(a), colour, fade * 0.5F);
        vertexC(out, matrix, center.m_82549_(b), colour, fade);
        vertexC(out, matrix, center.m_82546_(a), colour, fade * 0.5F);
        vertexC(out, matrix, center.m_82546_(b), colour, fade);
        Camera camera = Minecraft.m_91087_().f_91063_.m_109153_();
        billboard(out, matrix, new Vec3(camera.m_252775_()), new Vec3(camera.m_253028_()), center,
            size * 2.2F, fade * 0.35F);
    }

    /** A soft lit disc at the feet, faded to nothing at its rim. */
    private static void pool(VertexConsumer out, Matrix4f matrix, double cx, double y, double cz,
        float radius, float alpha) {
        if (alpha <= 0.003F) {
            return;
        }
        // Thirty-two wedges are each emitted as a quad with the centre repeated, bright at the
        // centre and alpha 0 at the rim.
        int steps = 32;
        for (int i = 0; i < steps; i++) {
            double a0 = Math.PI * 2.0 * i / steps;
            double a1 = Math.PI * 2.0 * (i + 1) / steps;
            vertex(out, matrix, cx, y, cz, alpha);
            vertex(out, matrix, cx, y, cz, alpha);
            vertex(out, matrix, cx + Math.cos(a1) * radius, y, cz + Math.sin(a1) * radius, 0.0F);
            vertex(out, matrix, cx + Math.cos(a0) * radius, y, cz + Math.sin(a0) * radius, 0.0F);
        }
    }

    private static void ringColoured(VertexConsumer out, Matrix4f matrix, double cx, double y,
        double cz, float radius, float width, float r, float g, float b, float opacity) {
        if (opacity <= 0.003F) {
            return;
        }
        int steps = 96;
        // When width is at least radius, inner clamps to 0 and the ring fills into a disc. For
        // example, radius 1 with width 2.4 gives a disc.
        float inner = Math.max(0.0F, radius - width);
        float[] rgb = {r, g, b};
        for (int i = 0; i < steps; i++) {
            double a0 = Math.PI * 2.0 * i / steps;
            double a1 = Math.PI * 2.0 * (i + 1) / steps;
            double c0 = Math.cos(a0);
            double s0 = Math.sin(a0);
            double c1 = Math.cos(a1);
            double s1 = Math.sin(a1);
            // The inner edge gets alpha 0 and the outer edge gets full opacity, so the band
            // brightens outward.
            vertexC(out, matrix, new Vec3(cx + c0 * inner, y, cz + s0 * inner), rgb, 0.0F);
            vertexC(out, matrix, new Vec3(cx + c1 * inner, y, cz + s1 * inner), rgb, 0.0F);
            vertexC(out, matrix, new Vec3(cx + c1 * radius, y, cz + s1 * radius), rgb, opacity);
            vertexC(out, matrix, new Vec3(cx + c0 * radius, y, cz + s0 * radius), rgb, opacity);
        }
    }

    private static void vertexC(VertexConsumer out, Matrix4f matrix, Vec3 p, float[] rgb, float a) {
        // Alpha is clamped to 0..1, so callers may pass fades outside that range.
        out.m_252986_(matrix, (float) p.f_82479_, (float) p.f_82480_, (float) p.f_82481_)
            .m_85950_(rgb[0], rgb[1], rgb[2], Mth.m_14036_(a, 0.0F, 1.0F)).m_5752_();
    }

    private static float hash(int index, int salt) {
        // The result is a repeatable value in [0, 1) that depends only on index and salt. Salt
        // lets one index give several independent values.
        double v = Math.sin(index * 12.9898 + salt * 78.233) * 43758.5453;
        return (float) (v - Math.floor(v));
    }

    private static float frac(float value) {
        // Fractional part is kept non-negative: -0.25 becomes 0.75.
        return value - (float) Math.floor(value);
    }

    private static float smooth(float t) {
        float clamped = Mth.m_14036_(t, 0.0F, 1.0F);
        // This is a smoothstep with input clamped to 0..1. An input of 0.25 gives 0.15625 and 0.5
        // gives 0.5.
        return clamped * clamped * (3.0F - 2.0F * clamped);
    }

    private static void vertex(VertexConsumer out, Matrix4f matrix, double x, double y, double z,
        float alpha) {
        out.m_252986_(matrix, (float) x, (float) y, (float) z)
            .m_85950_(R, G, B, Mth.m_14036_(alpha, 0.0F, 1.0F)).m_5752_();
    }

    /** A vertical shaft turned towards the camera, brightest along its axis. */
    private static void column(VertexConsumer out, Matrix4f matrix, Vec3 eye, double cx, double cz,
        double y, double top, float width, float alpha) {
        if (alpha <= 0.003F) {
            return;
        }
        // Only the horizontal offset to the camera is used, so the shaft stays upright.
        Vec3 toCamera = new Vec3(eye.f_82479_ - cx, 0.0, eye.f_82481_ - cz);
        // Directly below or above the camera that offset can't be normalized, so a fixed x-axis
        // side is used instead.
        Vec3 side = toCamera.m_82556_() < 1.0E-6
            ? new Vec3(1.0, 0.0, 0.0) : new Vec3(-toCamera.f_82481_, 0.0, toCamera.f_82479_).m_82541_();
        double sx = side.f_82479_ * width;
        double sz = side.f_82481_ * width;
        // Two quads run from each outer edge at alpha 0 to the axis. The axis is at full alpha at
        // the bottom and 0.6 at the top.
        vertex(out, matrix, cx - sx, y, cz - sz, 0.0F);
        vertex(out, matrix, cx, y, cz, alpha);
        vertex(out, matrix, cx, top, cz, alpha * 0.6F);
        vertex(out, matrix, cx - sx, top, cz - sz, 0.0F);
        vertex(out, matrix, cx, y, cz, alpha);
        vertex(out, matrix, cx + sx, y, cz + sz, 0.0F);
        vertex(out, matrix, cx + sx, top, cz + sz, 0.0F);
        vertex(out, matrix, cx, top, cz, alpha * 0.6F);
    }

    /** A camera-facing glow disc, bright at the centre and fading to its rim. */
    private static void billboard(VertexConsumer out, Matrix4f matrix, Vec3 right, Vec3 up,
        Vec3 center, float size, float alpha) {
        if (alpha <= 0.003F) {
            return;
        }
        // Twelve wedges use the camera right and up vectors so the disc always faces the view. The
        // centre is repeated to close each quad.
        int steps = 12;
        for (int i = 0; i < steps; i++) {
            double a0 = Math.PI * 2.0 * i / steps;
            double a1 = Math.PI * 2.0 * (i + 1) / steps;
            Vec3 p0 = center.m_82549_(right.m_82490_(Math.cos(a0) * size))
                .m_82549_(up.m_82490_(Math.sin(a0) * size));
            Vec3 p1 = center.m_82549_(right.m_82490_(Math.cos(a1) * size))
                .m_82549_(up.m_82490_(Math.sin(a1) * size));
            vertex(out, matrix, center.f_82479_, center.f_82480_, center.f_82481_, alpha);
            vertex(out, matrix, center.f_82479_, center.f_82480_, center.f_82481_, alpha);
            vertex(out, matrix, p1.f_82479_, p1.f_82480_, p1.f_82481_, 0.0F);
            vertex(out, matrix, p0.f_82479_, p0.f_82480_, p0.f_82481_, 0.0F);
        }
    }

    /** A thin spoke from its root outwards: bright at its root, nothing at its tip. */
    private static void ray(VertexConsumer out, Matrix4f matrix, Vec3 eye, Vec3 root, Vec3 tip,
        float width, float alpha) {
        if (alpha <= 0.003F) {
            return;
        }
        // N sets the direction of the spoke's width at the root.
        Vec3 n = tip.m_82546_(root).m_82537_(eye.m_82546_(root));
        // A near-zero n can't be normalized, so the spoke is skipped.
        if (n.m_82556_() < 1.0E-8) {
            return;
        }
        Vec3 w = n.m_82541_().m_82490_(width);
        vertex(out, matrix, root.f_82479_ - w.f_82479_, root.f_82480_ - w.f_82480_,
            root.f_82481_ - w.f_82481_, alpha);
        vertex(out, matrix, root.f_82479_ + w.f_82479_, root.f_82480_ + w.f_82480_,
            root.f_82481_ + w.f_82481_, alpha);
        // The tip point is repeated, narrowing the quad to a point at alpha 0.
        vertex(out, matrix, tip.f_82479_, tip.f_82480_, tip.f_82481_, 0.0F);
        vertex(out, matrix, tip.f_82479_, tip.f_82480_, tip.f_82481_, 0.0F);
    }

    private static void ring(VertexConsumer out, Matrix4f matrix, double cx, double y, double cz,
        float radius, float width, float alpha) {
        if (alpha <= 0.003F) {
            return;
        }
        int steps = 96;
        // Same band as ringColoured, but in the base glow colour.
        float inner = Math.max(0.0F, radius - width);
        for (int i = 0; i < steps; i++) {
            double a0 = Math.PI * 2.0 * i / steps;
            double a1 = Math.PI * 2.0 * (i + 1) / steps;
            double c0 = Math.cos(a0);
            double s0 = Math.sin(a0);
            double c1 = Math.cos(a1);
            double s1 = Math.sin(a1);
            vertex(out, matrix, cx + c0 * inner, y, cz + s0 * inner, 0.0F);
            vertex(out, matrix, cx + c1 * inner, y, cz + s1 * inner, 0.0F);
            vertex(out, matrix, cx + c1 * radius, y, cz + s1 * radius, alpha);
            vertex(out, matrix, cx + c0 * radius, y, cz + s0 * radius, alpha);
        }
    }

    private static void wall(VertexConsumer out, Matrix4f matrix, double cx, double y, double cz,
        float radius, float height, float alpha) {
        // Walls under 0.5 blocks in radius are skipped. Callers start expanding walls from 0 or
        // small radii.
        if (alpha <= 0.003F || radius < 0.5F) {
            return;
        }
        int steps = 96;
        for (int i = 0; i < steps; i++) {
            double a0 = Math.PI * 2.0 * i / steps;
            double a1 = Math.PI * 2.0 * (i + 1) / steps;
            double c0 = Math.cos(a0);
            double s0 = Math.sin(a0);
            double c1 = Math.cos(a1);
            double s1 = Math.sin(a1);
            // The band runs from y to y+height, opaque at the base and at alpha 0 at the top.
            vertex(out, matrix, cx + c0 * radius, y, cz + s0 * radius, alpha);
            vertex(out, matrix, cx + c1 * radius, y, cz + s1 * radius, alpha);
            vertex(out, matrix, cx + c1 * radius, y + height, cz + s1 * radius, 0.0F);
            vertex(out, matrix, cx + c0 * radius, y + height, cz + s0 * radius, 0.0F);
        }
    }

    private static final class Glow extends RenderType {
        private Glow(String name, VertexFormat format, VertexFormat.Mode mode, int bufferSize,
            boolean affectsCrumbling, boolean sortOnUpload, Runnable setupState, Runnable clearState) {
            super(name, format, mode, bufferSize, affectsCrumbling, sortOnUpload, setupState, clearState);
        }

        static RenderType create() {
            // The render type uses quads with position and colour, a 32768-byte buffer, upload
            // sorting on, and output to the Bloom target.
            return RenderType.m_173215_("gentleman_answer_glow", DefaultVertexFormat.f_85815_,
                VertexFormat.Mode.QUADS, 32768, false, true,
                RenderType.CompositeState.m_110628_()
                    .m_173292_(f_173104_)
                    .m_110685_(f_110136_)
                    .m_110675_(Bloom.output())
                    .m_110661_(f_110110_)
                    .m_110663_(f_110113_)
                    .m_110687_(f_110115_)
                    .m_110691_(false));
        }
    }
}

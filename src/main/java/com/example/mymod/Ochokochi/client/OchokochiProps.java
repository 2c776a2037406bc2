/*
 * Keeps a short-lived list of block-model props, rising rocks and flowers, that other client code
 * adds through rock and flower, ages once per client tick and draws each frame in the
 * after-particles stage. The list belongs to one client level: a level change, a null level or
 * logging out clears it, and add holds it at 240 by dropping the oldest prop. A prop's age starts
 * negative by its warning ticks, stays hidden until it passes zero, then runs through grow, hold
 * and fade phases that drive its pose and color. Ticking spawns debris or petal particles at phase
 * edges and removes a prop once its fade ends.
 */
package com.example.mymod.Ochokochi.client;

import com.example.mymod.client.FxBuffers;
import com.example.mymod.client.ShaderCompat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.Sheets;
import net.minecraft.client.renderer.block.BlockRenderDispatcher;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.RenderTypeHelper;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.client.model.data.ModelData;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "fantasyweapons", value = Dist.CLIENT)
public final class OchokochiProps {
    /**
     * Upper bound on live props; when it is reached, add evicts index 0, which is the oldest
     * because props are only appended.
     */
    private static final int MAX_PROPS = 240;
    /**
     * 64 blocks squared, so it can be compared directly with a squared distance to the camera
     * without a square root.
     */
    private static final double MAX_RENDER_DISTANCE_SQR = 64.0D * 64.0D;
    private static final List<Prop> PROPS = new ArrayList<>();
    /**
     * Level the current props were spawned in; any mismatch with the client's level clears the
     * list.
     */
    private static ClientLevel activeLevel;

    private OchokochiProps() {}

    static {
        // Hands onRenderLevel to ShaderCompat.replayInLatePass, in addition to its normal
        // registration as an event subscriber.
        ShaderCompat.replayInLatePass(OchokochiProps::onRenderLevel);
    }

    static void rock(Vec3 base, BlockState state, Vec3 outward, float rise, float twist,
                     float width, float height, float depth, int warning, int grow, int hold, int sink) {
        Prop prop = add(base, state, true);
        if (prop == null) {
            return;
        }
        // atan2(x, z) turns the outward vector into a yaw in radians, for example (1, 0, 0) gives
        // π/2; render applies it as the first Y rotation.
        prop.outwardYaw = (float)Math.atan2(outward.f_82479_, outward.f_82481_);
        prop.tilt = rise;
        prop.spin = twist;
        prop.sx = width;
        prop.sy = height;
        prop.sz = depth;
        // A negative start age delays the prop: with warning 5 it needs five ticks to reach 0, and
        // render skips any prop whose interpolated age is at or below zero.
        prop.age = -warning;
        // grow and fade are at least 1 because render divides by both.
        prop.grow = Math.max(1, grow);
        prop.hold = hold;
        prop.fade = Math.max(1, sink);
    }

    static void flower(Vec3 base, BlockState state, float scale, float rotation, int warning, int grow, int hold, int fade, int color) {
        Prop prop = add(base, state, false);
        if (prop == null) {
            return;
        }
        prop.sx = prop.sy = prop.sz = scale;
        prop.spin = rotation;
        // With no outward vector, the facing yaw is derived from the rotation so that flowers
        // given different rotations also lean different ways.
        prop.outwardYaw = rotation * 1.7f;
        prop.age = -warning;
        prop.grow = Math.max(1, grow);
        prop.hold = hold;
        prop.fade = Math.max(1, fade);
        prop.tint = color;
    }

    /**
     * Cuts short the hold of flowers within radius so they start fading at their current age;
     * rocks are never touched. For example, with grow 4 and age 3, hold becomes max(0, -1) = 0, so
     * fading begins right after growth.
     */
    static void witherAround(Vec3 center, double radius) {
        double radiusSqr = radius * radius;
        for (Prop prop : PROPS) {
            if (prop.rock || prop.base.m_82557_(center) > radiusSqr) {
                continue;
            }
            // Only props strictly inside the grow-plus-hold window change; those still in warning
            // or already fading keep their timing.
            if (prop.age < prop.grow + prop.hold && prop.age > 0) {
                prop.hold = Math.max(0, prop.age - prop.grow);
            }
        }
    }

    private static Prop add(Vec3 base, BlockState state, boolean rock) {
        ClientLevel level = Minecraft.m_91087_().f_91073_;
        // Without a level nothing is stored, and the null return makes rock and flower exit early.
        if (level == null) {
            return null;
        }
        // The first add in a new level clears props left over from the previous one.
        if (activeLevel != level) {
            PROPS.clear();
            activeLevel = level;
        }
        if (PROPS.size() >= MAX_PROPS) {
            PROPS.remove(0);
        }
        Prop prop = new Prop(base, state, rock);
        PROPS.add(prop);
        return prop;
    }

    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        // Acting only in the END phase advances ages once per tick.
        if (event.phase != TickEvent.Phase.END) {
            return;
        }

        Minecraft mc = Minecraft.m_91087_();
        ClientLevel level = mc.f_91073_;
        // The return skips aging on the tick where the list is reset.
        if (level == null || level != activeLevel) {
            PROPS.clear();
            activeLevel = level;
            return;
        }
        if (mc.m_91104_()) {
            return;
        }

        // One pass both advances each age and decides removal.
        PROPS.removeIf(prop -> {
            prop.age++;
            int effect = prop.grow + prop.hold;
            // At age 1, the first visible tick, a rock throws three debris particles.
            if (prop.age == 1 && prop.rock) {
                debris(level, prop, 3);
            }
            // At the end of the hold, rocks throw four more debris particles and flowers may shed
            // a petal.
            if (prop.age == effect) {
                if (prop.rock) {
                    debris(level, prop, 4);
                } else {
                    petals(level, prop);
                }
            }
            // With grow 4, hold 10 and fade 10, effect is 14 and the prop is removed once age
            // reaches 25.
            return prop.age > effect + prop.fade;
        });
    }

    @SubscribeEvent
    public static void onRenderLevel(RenderLevelStageEvent event) {
        if (ShaderCompat.skipStage()) {
            return;
        }
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_PARTICLES || PROPS.isEmpty()) {
            return;
        }

        Minecraft mc = Minecraft.m_91087_();
        ClientLevel level = mc.f_91073_;
        // Props from a stale level are not drawn; the next tick clears them.
        if (level == null || level != activeLevel) {
            return;
        }

        Vec3 camera = mc.f_91063_.m_109153_().m_90583_();
        float partial = event.getPartialTick();
        BlockRenderDispatcher dispatcher = mc.m_91289_();
        MultiBufferSource.BufferSource buffer = FxBuffers.get();
        PoseStack poseStack = event.getPoseStack();
        boolean rendered = false;

        for (Prop prop : PROPS) {
            // Adding the partial tick interpolates the age between ticks so motion is smooth.
            float age = prop.age + partial;
            if (age <= 0.0f || prop.base.m_82557_(camera) > MAX_RENDER_DISTANCE_SQR) {
                continue;
            }

            float effect = prop.grow + prop.hold;
            // growT climbs from 0 to 1 over the grow ticks and fadeT over the fade ticks after
            // effect; with grow 4 and age 2, growT is 0.5.
            float growT = Mth.m_14036_(age / prop.grow, 0.0f, 1.0f);
            float fadeT = Mth.m_14036_((age - effect) / prop.fade, 0.0f, 1.0f);
            float r;
            float g;
            float b;

            poseStack.m_85836_();
            // Translating by the base minus the camera position draws the prop relative to the
            // camera.
            poseStack.m_85837_(prop.base.f_82479_ - camera.f_82479_,
                               prop.base.f_82480_ - camera.f_82480_,
                               prop.base.f_82481_ - camera.f_82481_);
            if (prop.rock) {
                float rise = backOut(growT) * (1.0f - fadeT * fadeT);
                // The rock sinks by sy × (0.2 + 0.8 × (1 − rise)): a full sy below the base at
                // rise 0 and 0.2 × sy at rise 1, so it stays partly buried; overshoot above 1
                // lifts it further.
                poseStack.m_85837_(0.0D, -prop.sy * (0.20f + (1.0f - rise) * 0.80f), 0.0D);
                poseStack.m_252781_(Axis.f_252436_.m_252961_(prop.outwardYaw));
                // Tilt grows from 55% to 100% of its value while growing, and the rock leans up to
                // 0.25 rad more while fading.
                poseStack.m_252781_(Axis.f_252529_.m_252961_(prop.tilt * (0.55f + 0.45f * growT) + fadeT * 0.25f));
                poseStack.m_252781_(Axis.f_252436_.m_252961_(prop.spin));
                // Scale goes from 0.86 to 1.0 during growth and drops to 0.88 by the end of the
                // fade.
                float scale = 0.86f + 0.14f * growT - 0.12f * fadeT;
                poseStack.m_85841_(prop.sx * scale, prop.sy * scale, prop.sz * scale);
                // Offsetting by half a block centres the unit block model on the pivot in X and Z,
                // while its bottom stays at the pivot height.
                poseStack.m_85837_(-0.5D, 0.0D, -0.5D);
                // Bits 8–15 of the seed give each rock a fixed grey shade between 0.82 and 1.0.
                float shade = 0.82f + 0.18f * (float)((prop.seed >>> 8) & 255L) / 255.0f;
                r = g = b = shade;
            } else {
                // The flower pops in with backOut overshoot and shrinks to 55% of that size by the
                // end of the fade.
                float scale = backOut(growT) * (1.0f - fadeT * 0.45f);
                float sink = fadeT * 0.95f;
                // A sine sway of up to 0.06 rad, phase-shifted per flower by spin, dies out as the
                // flower fades.
                float sway = Mth.m_14031_(age * 0.18f + prop.spin * 5.0f) * 0.06f * (1.0f - fadeT);
                poseStack.m_85837_(0.0D, -fadeT * 0.25D * prop.sy, 0.0D);
                poseStack.m_252781_(Axis.f_252436_.m_252961_(prop.outwardYaw));
                poseStack.m_252781_(Axis.f_252529_.m_252961_(sink + sway));
                poseStack.m_252781_(Axis.f_252436_.m_252961_(prop.spin));
                // Squaring fadeT collapses the flower late in the fade; the 0.001 floor keeps the
                // scale from reaching zero.
                float flat = Math.max(0.001f, scale * (1.0f - fadeT * fadeT));
                poseStack.m_85841_(prop.sx * flat, prop.sy * flat, prop.sz * flat);
                poseStack.m_85837_(-0.5D, 0.0D, -0.5D);
                float tr = ((prop.tint >> 16) & 255) / 255.0f;
                float tg = ((prop.tint >> 8) & 255) / 255.0f;
                float tb = (prop.tint & 255) / 255.0f;
                // While fading, the tint darkens toward brown: at fadeT 1, red keeps 62%, green
                // 44% and blue 30%.
                r = Mth.m_14179_(fadeT, tr, tr * 0.62f);
                g = Mth.m_14179_(fadeT, tg, tg * 0.44f);
                b = Mth.m_14179_(fadeT, tb, tb * 0.30f);
            }

            // Light is sampled at the block 0.3 above the base point.
            int light = LevelRenderer.m_109541_(level,
                    BlockPos.m_274561_(prop.base.f_82479_, prop.base.f_82480_ + 0.3D, prop.base.f_82481_));
            BakedModel model = dispatcher.m_110910_(prop.state);
            // A fixed seed of 42 keeps the model's render-type choice the same from frame to
            // frame.
            for (RenderType type : model.getRenderTypes(prop.state, RandomSource.m_216335_(42L), ModelData.EMPTY)) {
                dispatcher.m_110937_().renderModel(poseStack.m_85850_(),
                        buffer.m_6299_(RenderTypeHelper.getEntityRenderType(type, false)),
                        prop.state, model, r, g, b, light, OverlayTexture.f_118083_, ModelData.EMPTY, type);
            }
            poseStack.m_85849_();
            rendered = true;
        }

        // The three sheet render types are flushed only when at least one prop was drawn.
        if (rendered) {
            buffer.m_109912_(Sheets.m_110789_());
            buffer.m_109912_(Sheets.m_110790_());
            buffer.m_109912_(Sheets.m_110792_());
        }
    }

    @SubscribeEvent
    public static void onLogout(ClientPlayerNetworkEvent.LoggingOut event) {
        PROPS.clear();
        activeLevel = null;
    }

    private static void debris(ClientLevel level, Prop prop, int count) {
        // Seeding with seed XOR age keeps a prop's debris repeatable while making the burst at age
        // 1 differ from the one at the end of the hold.
        RandomSource random = RandomSource.m_216335_(prop.seed ^ prop.age);
        BlockParticleOption data = new BlockParticleOption(ParticleTypes.f_123794_, prop.state);
        for (int i = 0; i < count; i++) {
            double angle = random.m_188500_() * ((float)Math.PI * 2.0f);
            // Particles start in a ring 0.25 blocks plus up to 0.35 × sx out from the base and fly
            // outward at 0.08 with 0.12 to 0.22 of upward speed.
            double radius = 0.25D + random.m_188500_() * 0.35D * prop.sx;
            level.m_7106_(data,
                    prop.base.f_82479_ + Math.cos(angle) * radius,
                    prop.base.f_82480_ + 0.10D + random.m_188500_() * 0.30D,
                    prop.base.f_82481_ + Math.sin(angle) * radius,
                    Math.cos(angle) * 0.08D,
                    0.12D + random.m_188500_() * 0.10D,
                    Math.sin(angle) * 0.08D);
        }
    }

    private static void petals(ClientLevel level, Prop prop) {
        // Bits 3 and 4 of the seed must both be zero, so roughly one flower in four sheds a petal.
        if (((prop.seed >>> 3) & 3L) != 0L) {
            return;
        }
        level.m_7106_(ParticleTypes.f_276452_, prop.base.f_82479_, prop.base.f_82480_ + 0.35D * prop.sy,
                prop.base.f_82481_, 0.0D, 0.0D, 0.0D);
    }

    /**
     * Ease-out with overshoot 1.9: an input of 0 gives 0 and 1 gives 1, while 0.7 gives about
     * 1.09, and input is clamped to 0–1 first.
     */
    private static float backOut(float value) {
        float t = Mth.m_14036_(value, 0.0f, 1.0f) - 1.0f;
        float overshoot = 1.9f;
        return 1.0f + (overshoot + 1.0f) * t * t * t + overshoot * t * t;
    }

    private static final class Prop {
        private final Vec3 base;
        private final BlockState state;
        private final boolean rock;
        private final long seed;
        private float outwardYaw;
        private float tilt;
        private float spin;
        private float sx = 1.0f;
        private float sy = 1.0f;
        private float sz = 1.0f;
        private int age;
        private int grow = 4;
        private int hold = 10;
        private int fade = 10;
        private int tint = 0xFFFFFF;

        private Prop(Vec3 base, BlockState state, boolean rock) {
            this.base = base;
            this.state = state;
            this.rock = rock;
            // The seed is the bits of a position-weighted sum multiplied by a large odd constant,
            // so props at the same position share a shade, a petal choice and debris.
            this.seed = Double.doubleToLongBits(base.f_82479_ * 31.7D + base.f_82481_ * 11.3D + base.f_82480_)
                    * 0x9E3779B97F4A7C15L;
        }
    }
}

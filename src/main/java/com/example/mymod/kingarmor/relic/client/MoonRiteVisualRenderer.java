/*
 * Keeps a short-lived list of slash effects and draws them after particles, together with a charge
 * halo around charging holders. addSlash records an effect stamped with level time plus partial
 * tick, onClientTick drops entries older than 14 ticks, and onRenderLevel draws each one through
 * RoyalMoonFx relative to the camera. EFFECTS and lastLevel are shared static state, and every
 * entry point clears the list whenever the client level object changes, so effects never carry
 * over between worlds. The private arc and blade-stroke helpers build coloured quads in world
 * space from a slash's age.
 */
package com.example.mymod.kingarmor.relic.client;

import com.example.mymod.MyMod;
import com.example.mymod.client.FxBuffers;
import com.example.mymod.client.LevelStageMatrix;
import com.example.mymod.client.ShaderCompat;
import com.example.mymod.kingarmor.boss.NewKingBossEntity;
import com.example.mymod.kingarmor.boss.client.MoonRitePoses;
import com.example.mymod.kingarmor.boss.client.RoyalMoonFx;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix4f;

/**
 * 渲染「月之礼节」的视觉效果：
 * <ul>
 *   <li>三段斩击的弧形刀光，</li>
 *   <li>持有者蓄力时的光环。</li>
 * </ul>
 * <p>在 {@code AFTER_PARTICLES} 阶段绘制。
 */
@Mod.EventBusSubscriber(modid = "fantasyweapons", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class MoonRiteVisualRenderer {
    /**
     * Kept squared so it can be compared directly with squared distances, with no square root;
     * effects farther than 96 blocks from the camera are skipped.
     */
    private static final double MAX_DISTANCE_SQR = 96d * 96d;
    /**
     * The lifetime that renderSlash maps onto 0..1, shorter than the 14 ticks the list keeps
     * entries.
     */
    private static final double DURATION_TICKS = 7.5d;

    static {
        // Runs once at class load and hands onRenderLevel to ShaderCompat.replayInLatePass, in
        // addition to the event-bus subscription.
        ShaderCompat.replayInLatePass(MoonRiteVisualRenderer::onRenderLevel);
    }

    /**
     * startTick includes the partial tick, so ages are fractional; radius and height are fixed at
     * creation according to the wielder.
     */
    private record SlashEffect(Vec3 origin, Vec3 direction, int slashIndex, int tier,
                               double startTick, float radius, float height) {
    }

    /**
     * Ordered oldest first, because entries are only ever appended, which lets addSlash evict
     * index 0 when the list is full.
     */
    private static final List<SlashEffect> EFFECTS = new ArrayList<>();
    private static ClientLevel lastLevel;

    private MoonRiteVisualRenderer() {
    }

    /** 在锚点处添加一道斩击特效。 */
    public static void addSlash(Vec3 anchor, Vec3 direction, int slashIndex, int tier) {
        ClientLevel level = Minecraft.m_91087_().f_91073_;
        if (level == null) return;
        // A new level object means the earlier entries belong to another world, so they are
        // discarded before adding.
        if (level != lastLevel) {
            EFFECTS.clear();
            lastLevel = level;
        }
        // Caps the list at 96 entries by evicting the oldest one.
        if (EFFECTS.size() >= 96) EFFECTS.remove(0);
        // Drops the vertical component. A direction pointing straight up or down has no horizontal
        // part, so +Z is used instead of normalising a near-zero vector.
        Vec3 flat = direction.m_82542_(1.0D, 0.0D, 1.0D);
        if (flat.m_82556_() < 1.0E-6D) flat = new Vec3(0, 0, 1);
        // MoonRitePoses is told about the slash before the effect is recorded.
        MoonRitePoses.slash(anchor, slashIndex, tier);
        LivingEntity wielder = MoonRitePoses.wielder(anchor);
        // When no wielder is found at the anchor, or the wielder is a player, the smaller radius
        // 6.5 and height 1.3 are used; other wielders get 9.0 and 1.55.
        boolean attachedToWielder = wielder == null || wielder instanceof Player;
        // The index is clamped to 0..2 and the tier to 1..3, so out-of-range callers still map
        // onto a valid slash.
        EFFECTS.add(new SlashEffect(
                anchor,
                flat.m_82541_(),
                Mth.m_14045_(slashIndex, 0, 2),
                Mth.m_14045_(tier, 1, 3),
                level.m_46467_() + Minecraft.m_91087_().m_91296_(),
                attachedToWielder ? 6.5F : 9.0F,
                attachedToWielder ? 1.3F : 1.55F));
    }

    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        // Only the END phase runs, so pruning happens once per tick.
        if (event.phase != TickEvent.Phase.END) {
            return;
        }
        ClientLevel level = Minecraft.m_91087_().f_91073_;
        if (level != lastLevel) {
            EFFECTS.clear();
            lastLevel = level;
        }
        if (level == null) {
            EFFECTS.clear();
            return;
        }
        double now = level.m_46467_();
        // Compares against whole-tick time: an effect started at 100.4 survives at tick 114 (age
        // 13.6) and is removed at tick 115 (age 14.6).
        EFFECTS.removeIf(effect -> now - effect.startTick > 14.0D);
    }

    @SubscribeEvent
    public static void onRenderLevel(RenderLevelStageEvent event) {
        if (ShaderCompat.skipStage()) return;
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_PARTICLES) return;

        Minecraft mc = Minecraft.m_91087_();
        ClientLevel level = mc.f_91073_;
        // A level change clears the list and skips drawing for this frame, because the entries no
        // longer match the world.
        if (level == null || level != lastLevel) {
            EFFECTS.clear();
            lastLevel = level;
            return;
        }
        Vec3 cam = mc.f_91063_.m_109153_().m_90583_();
        double ticks = level.m_46467_() + event.getPartialTick();

        PoseStack pose = event.getPoseStack();
        MultiBufferSource.BufferSource buffer = FxBuffers.get();
        VertexConsumer emissive = buffer.m_6299_(RenderType.m_110502_());

        pose.m_85836_();
        // Shifts the origin to the camera so the world positions used below are drawn relative to
        // it.
        pose.m_85837_(-cam.f_82479_, -cam.f_82480_, -cam.f_82481_);
        // Overwrites the top pose matrix with the one LevelStageMatrix.forStage derives from this
        // stack.
        pose.m_85850_().m_252922_().set(LevelStageMatrix.forStage(pose));

        for (SlashEffect effect : EFFECTS) {
            if (effect.origin.m_82557_(cam) > MAX_DISTANCE_SQR) continue;
            float age = (float) (ticks - effect.startTick);
            // Yaw in degrees from the flat direction: (0,0,1) gives 0 and (1,0,0) gives -90.
            // Rotating by -angle turns the local frame toward the slash.
            float angle = (float) Math.toDegrees(Math.atan2(-effect.direction.f_82479_, effect.direction.f_82481_));
            // Each effect gets its own push and pop so that its translation and rotation do not
            // leak into the next effect.
            pose.m_85836_();
            pose.m_85837_(effect.origin.f_82479_, effect.origin.f_82480_, effect.origin.f_82481_);
            pose.m_252781_(Axis.f_252436_.m_252977_(-angle));
            RoyalMoonFx.slash(pose, emissive, effect.slashIndex, age, effect.radius, effect.height);
            pose.m_85849_();
        }

        // 为手持月之礼节且正在蓄力的实体绘制蓄力光环。
        float partial = event.getPartialTick();
        for (Entity ent : level.m_104735_()) {
            if (!(ent instanceof LivingEntity living)) continue;
            // Only living entities holding MOON_RITE in the m_21205_ slot and within 64 blocks get
            // a halo.
            if (!living.m_21205_().m_150930_(MyMod.MOON_RITE.get())) continue;
            if (living.m_20238_(cam) > 64d * 64d) continue; // 64格
            // 第一人称下不为镜头实体自身绘制。
            if (living == mc.m_91288_() && mc.f_91066_.m_92176_().m_90612_()) continue;
            // A negative value from MoonRitePoses.charging means the entity is not charging.
            float charge = MoonRitePoses.charging(living, partial);
            if (charge < 0.0F) continue;
            if (living instanceof NewKingBossEntity) continue;
            // Position and body yaw are interpolated with the partial tick so the halo follows the
            // entity smoothly between ticks.
            Vec3 pos = living.m_20318_(partial);
            float bodyYaw = Mth.m_14189_(partial, living.f_20884_, living.f_20883_);
            pose.m_85836_();
            pose.m_85837_(pos.f_82479_, pos.f_82480_, pos.f_82481_);
            pose.m_252781_(Axis.f_252436_.m_252977_(-bodyYaw));
            // Charge is capped at 30 before drawing, and players get a 0.8 scale against 1.0 for
            // other entities.
            RoyalMoonFx.charge(pose, emissive, Math.min(charge, 30.0F),
                    living instanceof Player ? 0.8F : 1.0F);
            pose.m_85849_();
        }

        // Pops the camera-level push, then flushes the RenderType.m_110502_ batch so everything
        // queued this frame is drawn now.
        pose.m_85849_();
        buffer.m_109912_(RenderType.m_110502_());
    }

    /**
     * Builds the layered arc, the two blade strokes and, for the third slash, a stab arc from one
     * effect's age. life runs 0..1 over DURATION_TICKS.
     */
    private static void renderSlash(VertexConsumer buffer, Matrix4f matrix, SlashEffect effect, double ticks) {
        float life = Mth.m_14036_((float) ((ticks - effect.startTick) / DURATION_TICKS), 0.0F, 1.0F);
        // draw grows over the first 22% of life, and vanish falls from 1 to 0 between 28% and
        // 100%. At 3.75 ticks life is 0.5, so vanish = 1 - smooth(0.3056), about 0.777.
        float draw = smooth(Mth.m_14036_(life / 0.22F, 0.0F, 1.0F));
        float vanish = 1.0F - smooth(Mth.m_14036_((life - 0.28F) / 0.72F, 0.0F, 1.0F));
        if (vanish <= 0.002F) return;

        // The odd index, the middle slash, sweeps in the opposite direction.
        boolean reverse = effect.slashIndex % 2 == 1;
        // For example, tier 3 with index 2 gives 4.9 + 1.44 + 0.36 = 6.70.
        double radius = 4.9D + effect.tier * 0.48D + effect.slashIndex * 0.18D;
        double tilt = switch (effect.slashIndex) {
            case 0 -> Math.toRadians(22.0D);
            case 1 -> Math.toRadians(-22.0D);
            default -> Math.toRadians(2.0D);
        };
        // The centre sits 0.95 up and 3.7 ahead of the origin along the flat direction.
        Vec3 center = effect.origin
                .m_82520_(0.0D, 0.95D, 0.0D)
                .m_82549_(effect.direction.m_82490_(3.7D));

        // 外层宽而淡的光晕。
        drawArc(buffer, matrix, center, effect.direction, radius + 0.18D, tilt,
                draw, reverse, 0.24D, 0.18F, 0.28F, 1.0F, vanish * 0.13F);

        // 主弧与明亮的内芯。
        drawArc(buffer, matrix, center.m_82549_(effect.direction.m_82490_(0.035D)), effect.direction,
                radius, tilt, draw, reverse, 0.14D, 0.18F, 0.66F, 1.0F, vanish * 0.86F);
        drawArc(buffer, matrix, center.m_82549_(effect.direction.m_82490_(0.075D)), effect.direction,
                radius - 0.045D, tilt, draw, reverse, 0.035D, 0.9F, 1.0F, 1.0F, vanish);

        // This secondary sweep starts 6% into life and lags the main arc. It is drawn smaller and
        // counter-tilted by 0.16 rad.
        float sweep = smooth(Mth.m_14036_((life - 0.06F) / 0.32F, 0.0F, 1.0F));
        drawArc(buffer, matrix, center.m_82546_(effect.direction.m_82490_(0.22D)), effect.direction,
                radius * 0.84D, tilt + (reverse ? 0.16D : -0.16D), sweep, reverse,
                0.06D, 0.64F, 0.28F, 1.0F, vanish * 0.48F);

        // 沿斩击方向延伸的直线刀痕。
        float strokeGrowth = smooth(Mth.m_14036_(life / 0.22F, 0.0F, 1.0F));
        drawBladeStroke(buffer, matrix, center.m_82549_(effect.direction.m_82490_(0.11D)), effect.direction,
                tilt, radius * 1.75D, strokeGrowth, reverse, 0.045D, 0.68F, 0.9F, 1.0F, vanish * 0.82F);
        drawBladeStroke(buffer, matrix, center.m_82549_(effect.direction.m_82490_(0.14D)), effect.direction,
                tilt, radius * 1.62D, strokeGrowth, reverse, 0.025D, 1.0F, 1.0F, 1.0F, vanish);
        // Only the third slash adds a stab arc, which has its own fixed tilt and always runs
        // forward regardless of reverse.
        if (effect.slashIndex == 2) {
            float stab = smooth(Mth.m_14036_((life - 0.04F) / 0.30F, 0.0F, 1.0F));
            drawArc(buffer, matrix, center.m_82546_(effect.direction.m_82490_(0.42D)), effect.direction,
                    radius * 1.08D, -0.20D, stab, false,
                    0.075D, 0.72F, 0.38F, 1.0F, vanish * 0.62F);
        }
    }

    /**
     * Emits up to 64 quads along an elliptical arc spanning -1.30..1.30 rad (swapped when
     * reverse), and reveals only the first draw fraction of it.
     */
    private static void drawArc(VertexConsumer buffer, Matrix4f matrix, Vec3 center, Vec3 direction,
                                double radius, double tilt, float draw, boolean reverse,
                                double thickness, float red, float green, float blue, float alpha) {
        if (alpha <= 0.002F || draw <= 0.0F) return;
        Vec3 side = new Vec3(-direction.f_82481_, 0.0D, direction.f_82479_).m_82541_();
        Vec3 up = new Vec3(0.0D, 1.0D, 0.0D);
        int segments = 64;
        // At least one segment is drawn. A draw of 0.5 gives 32 segments, and the last one ends
        // exactly at b = 0.5 because of the min below.
        int count = Math.max(1, Mth.m_14167_(segments * draw));
        double start = reverse ? 1.30D : -1.30D;
        double end = reverse ? -1.30D : 1.30D;
        for (int i = 0; i < count; i++) {
            double a = (double) i / segments;
            double b = Math.min(draw, (double) (i + 1) / segments);
            // The width follows the sine of the segment midpoint raised to 0.6, so the band is
            // thickest at mid-arc and pinches to zero at both ends.
            double taper = thickness * Math.pow(Math.max(0.0D, Math.sin(Math.PI * (a + b) * 0.5D)), 0.6D);
            double angleA = Mth.m_14139_(a, start, end);
            double angleB = Mth.m_14139_(b, start, end);
            Vec3 topA = arcPoint(center, side, up, direction, angleA, radius + taper, tilt);
            Vec3 topB = arcPoint(center, side, up, direction, angleB, radius + taper, tilt);
            Vec3 bottomB = arcPoint(center, side, up, direction, angleB, radius - taper, tilt);
            Vec3 bottomA = arcPoint(center, side, up, direction, angleA, radius - taper, tilt);
            // While the arc is still extending, the leading segment's far edge is dimmed to 0.35
            // so the growing tip fades in.
            float tailFade = i == count - 1 && draw < 0.98F ? 0.35F : 1.0F;
            // The trailing edge of every quad uses 0.46 alpha, giving each segment a gradient
            // toward its leading edge.
            vertex(buffer, matrix, topA, red, green, blue, alpha * 0.46F);
            vertex(buffer, matrix, topB, red, green, blue, alpha * tailFade);
            vertex(buffer, matrix, bottomB, red, green, blue, alpha * tailFade);
            vertex(buffer, matrix, bottomA, red, green, blue, alpha * 0.46F);
        }
    }

    /**
     * Maps an angle to a point on an ellipse flattened to 22% height, rotated by tilt within the
     * side/up plane and pushed forward by cos(angle) * 0.16. With tilt 0, angle 0 gives 0.22 *
     * radius upward plus the full 0.16 forward push, and ±π/2 gives the full radius sideways with
     * no push.
     */
    private static Vec3 arcPoint(Vec3 center, Vec3 side, Vec3 up, Vec3 direction,
                                 double angle, double radius, double tilt) {
        double horizontal = Math.sin(angle) * radius;
        double vertical = Math.cos(angle) * radius * 0.22D;
        double rotatedHorizontal = horizontal * Math.cos(tilt) - vertical * Math.sin(tilt);
        double rotatedVertical = horizontal * Math.sin(tilt) + vertical * Math.cos(tilt);
        return center
                .m_82549_(side.m_82490_(rotatedHorizontal))
                .m_82549_(up.m_82490_(rotatedVertical))
                .m_82549_(direction.m_82490_(Math.cos(angle) * 0.16D));
    }

    /**
     * Draws one straight quad along the tilted tangent, centred on center. Its far end travels
     * from one end of length to the other as draw goes from 0 to 1, starting from +length/2 when
     * reverse.
     */
    private static void drawBladeStroke(VertexConsumer buffer, Matrix4f matrix, Vec3 center,
                                        Vec3 direction, double tilt, double length, float draw,
                                        boolean reverse, double width, float red, float green,
                                        float blue, float alpha) {
        if (alpha <= 0.002F || draw <= 0.0F) return;
        Vec3 side = new Vec3(-direction.f_82481_, 0.0D, direction.f_82479_).m_82541_();
        Vec3 up = new Vec3(0.0D, 1.0D, 0.0D);
        Vec3 tangent = side.m_82490_(Math.cos(tilt)).m_82549_(up.m_82490_(Math.sin(tilt))).m_82541_();
        // normal is the tangent turned a quarter turn in the side/up plane and scaled to width,
        // which makes it the quad's half-thickness.
        Vec3 normal = side.m_82490_(-Math.sin(tilt)).m_82549_(up.m_82490_(Math.cos(tilt))).m_82541_().m_82490_(width);
        double startOffset = reverse ? length * 0.50D : -length * 0.50D;
        double endOffset = reverse
                ? Mth.m_14139_(draw, length * 0.50D, -length * 0.50D)
                : Mth.m_14139_(draw, -length * 0.50D, length * 0.50D);
        Vec3 start = center.m_82549_(tangent.m_82490_(startOffset));
        Vec3 end = center.m_82549_(tangent.m_82490_(endOffset));

        // The start edge uses 30% alpha so that the stroke brightens toward its growing end.
        vertex(buffer, matrix, start.m_82549_(normal), red, green, blue, alpha * 0.30F);
        vertex(buffer, matrix, end.m_82549_(normal), red, green, blue, alpha);
        vertex(buffer, matrix, end.m_82546_(normal), red, green, blue, alpha);
        vertex(buffer, matrix, start.m_82546_(normal), red, green, blue, alpha * 0.30F);
    }

    /**
     * Transforms the position by matrix, sets the colour and finishes the vertex.
     */
    private static void vertex(VertexConsumer buffer, Matrix4f matrix, Vec3 pos,
                               float red, float green, float blue, float alpha) {
        buffer.m_252986_(matrix, (float) pos.f_82479_, (float) pos.f_82480_, (float) pos.f_82481_)
                .m_85950_(red, green, blue, alpha)
                .m_5752_();
    }

    /**
     * Smoothstep without clamping; callers must clamp to 0..1 first, since inputs outside that
     * range overshoot.
     */
    private static float smooth(float value) {
        return value * value * (3.0F - 2.0F * value);
    }
}

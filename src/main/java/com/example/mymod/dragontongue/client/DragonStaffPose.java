/*
 * Keeps per-entity timing state for writing, word-drop and speaking events in a map keyed by
 * entity id, and turns elapsed milliseconds into 0..1 weights that drive a custom arm pose and a
 * first-person item transform. Callers record events through wrote, flicked and spoke; raised,
 * beat and pushed then derive the lift, beat and push weights from the stored timestamps on every
 * frame. The arm pose is only created during client setup, so getArmPose returns null until then.
 * apply and applyForgeHandTransform also blend in the hold and kick values from DragonHearFx, and
 * clear resets both this state and the renderer cache.
 */
package com.example.mymod.dragontongue.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.BlockEntityWithoutLevelRenderer;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.extensions.common.IClientItemExtensions;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;

/**
 * 用自定义 {@link HumanoidModel.ArmPose} 摆出写字、开口与捧持时的手臂姿势，
 * 并在第一人称下通过 {@code applyForgeHandTransform} 把物品推到体前。
 */
public final class DragonStaffPose {

    private DragonStaffPose() {}

    // ────────────────────────────────── 每个实体的状态 ──────────────────────────────────

    /** 一只手的状态：写字时手升起，落字时顿一下，开口后落下。 */
    private static final class Hand {
        boolean   writing;
        /**
         * The -1e9 defaults make every elapsed time huge, so a fresh Hand yields zero weights:
         * closed minus opened is 0, so raised gives smooth(0) = 0.
         */
        double    opened  = -1e9;
        double    closed  = -1e9;
        /** 最近一次落字的时刻。 */
        double    flicked = -1e9;
        /** 最近一次开口的时刻。 */
        double    spoke   = -1e9;
    }

    /**
     * Entries are created lazily by hand() and only removed by clear(), so ids that have ever
     * posted an event stay in the map.
     */
    private static final Map<Integer, Hand> HANDS = new HashMap<>();

    /** 清空所有手的状态，并一并清空 SorachThroatRenderer 的缓存。 */
    static void clear() {
        HANDS.clear();
        SorachThroatRenderer.clear();
    }

    /** 手抬起的程度，0..1。 */
    static float lifted(int entityId) { return (float) raised(entityId, ms()); }
    /** 落字时的顿挫幅度。 */
    static float wordBeat(int entityId) { return (float) beat(entityId, ms()); }
    /** 距上次开口经过的毫秒数。 */
    static double sinceSpoke(int entityId) { Hand h = HANDS.get(entityId); return h == null ? 1e9 : ms() - h.spoke; }
    /** 距上次落字经过的毫秒数。 */
    static double sinceFlick(int entityId) { Hand h = HANDS.get(entityId); return h == null ? 1e9 : ms() - h.flicked; }

    /** 写字开始/结束时调用。 */
    public static void wrote(int entityId, boolean writing) {
        Hand h = hand(entityId);
        // Ignoring a repeated call with the same state keeps opened or closed from being reset, so
        // a second wrote(true) does not restart the rise.
        if (h.writing == writing) return;
        h.writing = writing;
        if (writing) h.opened = ms(); else h.closed = ms();
    }

    /** 一个字刚落下——让手顿一下。 */
    static void flicked(int entityId) { hand(entityId).flicked = ms(); }

    /** 开口——若正在写字，写字随即结束，手落下。 */
    static void spoke(int entityId) {
        Hand h = hand(entityId);
        h.spoke = ms();
        // Setting closed to the speak time starts the fall at that instant, and raised then fades
        // from whatever height writing had reached.
        if (h.writing) { h.writing = false; h.closed = h.spoke; }
    }

    private static Hand hand(int entityId) { return HANDS.computeIfAbsent(entityId, k -> new Hand()); }

    /**
     * System.nanoTime is monotonic, so the elapsed times stay valid even if the wall clock
     * changes; the result is fractional milliseconds.
     */
    private static double ms() { return System.nanoTime() / 1e6; }

    /** 0..1 的平滑推移，避免 0 或 1 附近的急转。 */
    private static double smooth(double t) {
        t = Mth.m_14008_(t, 0.0, 1.0);
        // Smoothstep on the clamped input, for example t = 0.25 gives 0.15625 and t = 0.5 gives
        // 0.5.
        return t * t * (3 - 2 * t);
    }

    /** 升起多高，0..1。写字开始时升起，结束时落下。 */
    private static double raised(int id, double now) {
        Hand h = HANDS.get(id);
        if (h == null) return 0;
        if (h.writing) return smooth((now - h.opened) / UP);
        // After writing stops, the height reached at the stop is scaled by the fall. For example,
        // 95 ms of writing reaches 0.5, and 210 ms later smooth(0.5) = 0.5 leaves 0.25.
        return smooth((h.closed - h.opened) / UP) * (1 - smooth((now - h.closed) / DOWN));
    }

    /**
     * 落字后的顿挫：之后按 {@link #BEAT} 指数散去，超过 3 倍 {@link #BEAT} 后归零。
     */
    private static double beat(int id, double now) {
        Hand h = HANDS.get(id);
        if (h == null) return 0;
        double age = now - h.flicked;
        if (age < 0 || age > BEAT * 3) return 0;
        // At age 150 the result is about e^-1 ≈ 0.37. At age 10 it is about 0.935 × 0.4 ≈ 0.37,
        // because of the ramp. Past 450 ms it is 0.
        return Math.exp(-age / BEAT) * Math.min(1, age / 25);   // 25 毫秒内自己长起来
    }

    /** 开口那一下的推送幅度，0..1。 */
    private static double pushed(int id, double now) {
        Hand h = HANDS.get(id);
        if (h == null) return 0;
        double age = now - h.spoke;
        if (age < 0 || age > PUSH) return 0;
        // The peak at t = 0.16 falls about 83 ms after speaking. At age 260, t = 0.5 gives 1 −
        // smooth(0.405) ≈ 0.64.
        double t = age / PUSH;
        // 先快后慢：峰在 t=0.16 处为 1，到 PUSH 处恢复 0。
        return t < 0.16 ? smooth(t / 0.16) : 1 - smooth((t - 0.16) / 0.84);
    }

    // ────────────────────────────────── 时长常量 ──────────────────────────────────

    /** 升起时长（毫秒）。 */
    private static final double UP = 190;

    /** 落下时长（毫秒）。 */
    private static final double DOWN = 420;

    /** 落字顿挫的指数衰减时间常数（毫秒）。 */
    private static final double BEAT = 150;

    /** 开口推送的时长（毫秒）。 */
    private static final double PUSH = 520;

    /**
     * Stays null until client setup runs, and getArmPose checks this before returning the pose.
     */
    private static HumanoidModel.ArmPose pose;

    /** 在客户端 setup 中注册自定义手臂姿势。 */
    @Mod.EventBusSubscriber(modid = "fantasyweapons", bus = Mod.EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
    public static final class Setup {
        private Setup() {}

        @SubscribeEvent
        public static void clientSetup(FMLClientSetupEvent e) {
            e.enqueueWork(() -> {
                // enqueueWork defers creation to the main thread, and the null check keeps the
                // pose from being created twice.
                if (pose == null) pose = HumanoidModel.ArmPose.create("DRAGON_TONGUE_WRITE", false, DragonStaffPose::apply);
            });
        }
    }

    /**
     * 自定义手臂姿势：持物手托于体前，另一手虚扶；捧持（hold）时两手一起抬到身前。
     */
    private static void apply(HumanoidModel<?> model, LivingEntity entity, HumanoidArm arm) {
        double now = ms();
        float raise = (float) raised(entity.m_19879_(), now);
        float beat = (float) beat(entity.m_19879_(), now);
        float push  = (float) pushed(entity.m_19879_(), now);
        float feed = DragonHearFx.hold(entity.m_19879_(), Minecraft.m_91087_().m_91296_());
        float feedKick = DragonHearFx.kick(entity.m_19879_(), Minecraft.m_91087_().m_91296_()) * feed;
        // Taking the larger of raise and push keeps the arm posed during a push even after writing
        // has ended and raise has dropped.
        float lift = Math.max(raise, push);
        // Returning early leaves the model's existing rotations untouched when nothing is active.
        if (lift <= 0.001f && feed <= 0.001f) return;

        boolean main = arm == HumanoidArm.RIGHT;
        // s mirrors the yaw and roll targets, so the left arm gets the reflected pose.
        float s = main ? 1 : -1;

        ModelPart posed  = main ? model.f_102811_ : model.f_102812_;
        ModelPart steady = main ? model.f_102812_  : model.f_102811_;

        // 持物手托于体前：落字时顿一下（beat），开口时再往前压（push），并跟随头部朝向。
        posed.f_104203_ = Mth.m_14179_(lift, posed.f_104203_, -1.0f - 0.07f * beat - 0.45f * push + model.f_102808_.f_104203_ * 0.3f);
        posed.f_104204_ = Mth.m_14179_(lift, posed.f_104204_,  s * (-0.17f + 0.12f * push) + model.f_102808_.f_104204_);
        posed.f_104205_ = Mth.m_14179_(lift, posed.f_104205_,  s * 0.02f);

        // 另一手虚扶，开口推送时减弱。
        float support = raise * (1.0f - 0.7f * push) * 0.9f;
        if (support > 0.001f) {
            steady.f_104203_ = Mth.m_14179_(support, steady.f_104203_, -0.62f + 0.05f * beat + model.f_102808_.f_104203_ * 0.2f);
            steady.f_104204_ = Mth.m_14179_(support, steady.f_104204_,  s * 0.2f + model.f_102808_.f_104204_);
            steady.f_104205_ = Mth.m_14179_(support, steady.f_104205_, -s * 0.06f);
        }

        // 捧持：两臂一起抬到身前，跟随头部俯仰与偏转。
        if (feed > 0.001f) {
            posed.f_104203_ = Mth.m_14179_(feed, posed.f_104203_, -0.22f + model.f_102808_.f_104203_ * 0.6f - 0.12f * feedKick);
            posed.f_104204_ = Mth.m_14179_(feed, posed.f_104204_,  -s * 0.08f + model.f_102808_.f_104204_);
            posed.f_104205_ = Mth.m_14179_(feed, posed.f_104205_, 0);
            steady.f_104203_ = Mth.m_14179_(feed, steady.f_104203_, -0.72f + model.f_102808_.f_104203_ * 0.6f - 0.10f * feedKick);
            steady.f_104204_ = Mth.m_14179_(feed, steady.f_104204_,  s * 0.50f + model.f_102808_.f_104204_);
            steady.f_104205_ = Mth.m_14179_(feed, steady.f_104205_, 0);
        }
    }

    /**
     * 物品的客户端扩展：自定义渲染器、手臂姿势与第一人称手部变换。
     */
    public static final IClientItemExtensions EXTENSIONS = new IClientItemExtensions() {
        @Override
        public BlockEntityWithoutLevelRenderer getCustomRenderer() {
            return SorachThroatRenderer.get();
        }

        @Override
        public HumanoidModel.ArmPose getArmPose(LivingEntity entity, InteractionHand hand, ItemStack stack) {
            // Only the main hand gets the pose. Returning null while no weight exceeds 0.001
            // leaves the normal pose in place.
            if (hand != InteractionHand.MAIN_HAND || pose == null) return null;
            return raised(entity.m_19879_(), ms()) > 0.001 || pushed(entity.m_19879_(), ms()) > 0.001
                || DragonHearFx.hold(entity.m_19879_(), Minecraft.m_91087_().m_91296_()) > 0.001f
                    ? pose : null;
        }

        /** 第一人称：写字、开口或捧持时把物品推到体前；否则交给原版。 */
        @Override
        public boolean applyForgeHandTransform(PoseStack poseStack, LocalPlayer player,
                HumanoidArm arm, ItemStack itemInHand, float partialTick, float equipProgress, float swingProgress) {
            // Returning false hands this arm back to the default first-person transform.
            if (player.m_5737_() != arm) return false;    // 只处理主手一侧

            double now = ms();
            float raise = (float) raised(player.m_19879_(), now);
            float beat = (float) beat(player.m_19879_(), now);
            float push  = (float) pushed(player.m_19879_(), now);
            float feed = DragonHearFx.hold(player.m_19879_(), partialTick);
            float feedKick = DragonHearFx.kick(player.m_19879_(), partialTick) * feed;
            if (raise <= 0.001f && push <= 0.001f && feed <= 0.001f) return false;  // 无动作时交给原版

            float s = arm == HumanoidArm.RIGHT ? 1 : -1;     // 右手往右前方，左手往左前方

            // 基础持物位置，捧持时略向中线收拢、抬高并前移。
            poseStack.m_252880_(0.56f * s * (1 - feed) - 0.03f * s * feed,
                    -0.52f + equipProgress * -0.6f + 0.10f * feed, -0.72f - 0.10f * feed + 0.08f * feedKick);
            // Example: at raise 1 the item rises 0.13 and moves 0.04 forward, and push adds up to
            // 0.22 more forward.
            poseStack.m_252880_(0.03f * s * raise, 0.13f * raise + 0.02f * beat, -0.04f * raise - 0.22f * push);       // 写字上浮 / 落字顿挫 / 开口前推
            poseStack.m_252781_(Axis.f_252403_.m_252977_(s * 4f * raise));                               // 侧倾 ≤ 4°
            // Degrees of pitch: 7 at full raise, up to 5 more from beat, and up to 22 more at the
            // push peak.
            poseStack.m_252781_(Axis.f_252529_.m_252977_(-7f * raise - 5f * beat - 22f * push));
            // 捧持：向前俯下，并向中线略转
            if (feed > 0.001f) {
                // At feed 1 with no kick this is -58°, and kick eases it back by up to 9°.
                poseStack.m_252781_(Axis.f_252529_.m_252977_(-58f * feed + 9f * feedKick));
                poseStack.m_252781_(Axis.f_252403_.m_252977_(-s * 6f * feed));
            }
            // Returning true tells Forge this transform replaces the default one for this arm.
            return true;
        }
    };
}

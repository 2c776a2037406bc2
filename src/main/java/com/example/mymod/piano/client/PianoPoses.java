/*
 * Poses humanoid models for entities seated at a piano, and otherwise hands the model to the
 * baton, combo and charge poses. Before each living entity renders, a seated entity that isn't
 * leaving gets the seat yaw. pose then raises seven model parts, bends limbs toward sitting
 * targets weighted by the seat animation's progress, and aims both arms at smoothed key positions.
 * Per-entity hand positions and the last pose clock are kept in two static maps keyed by entity
 * id, and nothing here removes their entries. First-person hand rendering is cancelled while the
 * local player is seated.
 */
package com.example.mymod.piano.client;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderHandEvent;
import net.minecraftforge.client.event.RenderLivingEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * 玩家（含自己）弹琴时的坐姿：身体下沉、腿抬起，双手跟随琴键。
 * 不在琴上时交给指挥棒等其他姿态（见 {@link #pose}）。
 */
@Mod.EventBusSubscriber(modid = "fantasyweapons", value = Dist.CLIENT)
public final class PianoPoses {
    private PianoPoses() {
    }

    private static final float SIT = 4.8f;

    @SubscribeEvent
    public static void facing(RenderLivingEvent.Pre<?, ?> event) {
        PianoClient.Seat seat = PianoClient.seatOf(event.getEntity().m_19879_());
        if (seat != null && !seat.leaving()) {
            // Both rotation fields get the same seat yaw each frame the seat is active.
            event.getEntity().f_20883_ = seat.yaw();
            event.getEntity().f_20884_ = seat.yaw();
        }
    }

    /** 每个实体双手当前的横向位置；两手各自平滑追随目标。 */
    private static final Map<Integer, float[]> HANDS = new HashMap<>();

    /** 每个实体上次摆姿时的时钟。 */
    private static final Map<Integer, Long> POSED = new HashMap<>();

    public static void pose(HumanoidModel<?> model, LivingEntity entity) {
        PianoClient.Seat seat = PianoClient.seatOf(entity.m_19879_());
        if (seat == null) {
            // 不在琴上：交给指挥棒、连击、蓄力的姿态
            PianoBaton.pose(model, entity);
            PianoComboClient.pose(model, entity);
            PianoChargeClient.pose(model, entity);
            return;
        }
        long clock = PianoClient.clock();
        float k = seat.shown(clock);
        // sitBlend uses k·3, so it rises over roughly the first third of k, and is then eased by
        // t·t·(3−2t). An input of 0.3 becomes 0.216, and 0.5 stays 0.5.
        float sitBlend = Mth.m_14036_(k * 3.0f, 0f, 1f);
        sitBlend = sitBlend * sitBlend * (3.0f - 2.0f * sitBlend);
        // While the blend is zero the model keeps its existing pose.
        if (sitBlend <= 0f) {
            return;
        }
        // All seven parts get the same offset, up to SIT = 4.8 when fully seated, so their
        // relative placement is unchanged.
        float lift = SIT * sitBlend;
        for (ModelPart part : new ModelPart[]{model.f_102808_, model.f_102809_, model.f_102810_, model.f_102811_,
                model.f_102812_, model.f_102813_, model.f_102814_}) {
            part.f_104201_ += lift;
        }
        // 腿抬起成坐姿（踩踏板时右腿略低），身体微前倾，头部转动限幅
        boolean down = PianoClient.pedalDown(entity.m_19879_());
        // Each target is blended from the part's current value by sitBlend, so a half-seated model
        // is posed halfway. The pitch target here eases from −1.10 to −1.02 while the pedal is
        // down.
        model.f_102813_.f_104203_ = Mth.m_14179_(sitBlend, model.f_102813_.f_104203_, down ? -1.02f : -1.10f);
        model.f_102813_.f_104204_ = Mth.m_14179_(sitBlend, model.f_102813_.f_104204_, -0.12f);
        model.f_102813_.f_104205_ = Mth.m_14179_(sitBlend, model.f_102813_.f_104205_, 0f);
        model.f_102814_.f_104203_ = Mth.m_14179_(sitBlend, model.f_102814_.f_104203_, -1.20f);
        model.f_102814_.f_104204_ = Mth.m_14179_(sitBlend, model.f_102814_.f_104204_, 0.16f);
        model.f_102814_.f_104205_ = Mth.m_14179_(sitBlend, model.f_102814_.f_104205_, 0f);
        model.f_102810_.f_104203_ = Mth.m_14179_(sitBlend, model.f_102810_.f_104203_, 0.10f);
        // Pitch is blended toward its own value limited to −0.9..1.1, while yaw is limited to ±1.4
        // outright. f_102809_ then copies both values from f_102808_.
        model.f_102808_.f_104203_ = Mth.m_14179_(sitBlend, model.f_102808_.f_104203_,
                Mth.m_14036_(model.f_102808_.f_104203_, -0.9f, 1.1f));
        model.f_102808_.f_104204_ = Mth.m_14036_(model.f_102808_.f_104204_, -1.4f, 1.4f);
        model.f_102809_.f_104203_ = model.f_102808_.f_104203_;
        model.f_102809_.f_104204_ = model.f_102808_.f_104204_;

        // 双手移向当前按键的位置并平滑追随
        float armW = Mth.m_14036_((k - 0.45f) / 0.30f, 0f, 1f) * sitBlend;
        // Initial targets are −0.20 and 0.20, the same fallback used when a hand has no key data.
        float[] targets = HANDS.computeIfAbsent(entity.m_19879_(), id -> new float[]{-0.20f, 0.20f});
        // 两次 pose 之间的真实时间（秒），上限 0.1
        Long last = POSED.put(entity.m_19879_(), clock);
        // An entity's first pose gets dt 0, so smoothing leaves the targets unchanged that frame.
        // Long gaps are capped at 0.1 s so hands don't jump.
        float dt = last == null ? 0f : Math.min(0.1f, (clock - last) / 1_000_000_000f);
        for (int hand = 0; hand < 2; hand++) {
            float[] f = PianoClient.hand(entity.m_19879_(), hand);
            // f[0] is rounded to a key index, and PianoInstrument.keyX turns it into a lateral
            // position.
            float tx = f == null ? (hand == 0 ? -0.20f : 0.20f) : PianoInstrument.keyX(Math.round(f[0]));
            // 保持左手（hand0）在右手左侧，至少相隔 0.08
            tx = hand == 0
                    ? Math.min(tx, targets[1] - 0.08f)
                    : Math.max(tx, targets[0] + 0.08f);
            // Exponential smoothing with a 0.07 s time constant: a 16 ms frame moves the hand
            // alpha = 1−e^(−0.229) ≈ 0.20 of the remaining distance. Hand 0 is limited by hand 1's
            // previous target, and hand 1 by hand 0's freshly updated one.
            float alpha = 1f - (float) Math.exp(-dt / 0.07f);
            targets[hand] += (tx - targets[hand]) * alpha;
            // press is 1 when f[1] is 0 and falls to e^−1 ≈ 0.37 at f[1] = 0.07. Without hand data
            // it is 0.
            float press = f == null ? 0f : (float) Math.exp(-f[1] / 0.07f);
            arm(hand == 0 ? model.f_102812_ : model.f_102811_, hand == 0 ? -1f : 1f, targets[hand], press, armW, lift);
        }
    }

    /** 把手臂指向目标键：由高度差算俯仰、由横向差算侧摆，按 w 混合。 */
    private static void arm(ModelPart part, float side, float tx, float press, float w, float lift) {
        // With zero weight the arm keeps its current pose.
        if (w <= 0f) {
            return;
        }
        // 相对肩部：横向 = 目标键 − 肩偏；纵向 = 肩高 − 琴面高度
        float dx = tx - 0.3125f * side;
        // 0.51 is a fixed forward reach, and dy is the drop from shoulder to key surface. Fully
        // seated (lift 4.8) with no press, dy = 1.5 − 6.8/16 − 0.815 = 0.26, so pitch =
        // atan2(0.51, 0.26) ≈ 1.10 rad. A full press lowers the target by 0.025.
        float dy = 1.5f - (2f + lift) / 16f - (0.815f - 0.025f * press);
        float pitch = (float) Math.atan2(0.51f, dy);
        // Side swing compares the lateral offset with the combined forward-and-vertical distance.
        // The second rotation value is blended toward 0.
        float yaw = (float) Math.atan2(dx, (float) Math.sqrt(0.51f * 0.51f + dy * dy));
        part.f_104203_ = Mth.m_14179_(w, part.f_104203_, -pitch);
        part.f_104204_ = Mth.m_14179_(w, part.f_104204_, 0f);
        part.f_104205_ = Mth.m_14179_(w, part.f_104205_, -yaw);
    }

    @SubscribeEvent
    public static void hideHand(RenderHandEvent event) {
        if (PianoClient.selfSeated()) {
            // 坐在琴前时不渲染第一人称手
            event.setCanceled(true);
        }
    }
}

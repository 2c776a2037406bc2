/*
 * Smooths pose changes for champion entities by blending the six top-level parts of a
 * HumanoidModel. before() snapshots the parts ahead of a pose being written. after() pulls the new
 * pose back toward that snapshot over IN time units and records the frame. none() eases from the
 * last recorded pose to the procedural pose over OUT once no pose is applied. Per-entity state
 * lives in a weak map and is dropped when the ease-out ends.
 */
package com.example.mymod.kingarmor.boss.client;

import com.example.mymod.kingarmor.boss.OldKingdomLegionEntity;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.world.entity.LivingEntity;

/**
 * 冠军实体的姿态过渡缓动。
 *
 * <p>{@link #before}/{@link #after} 在姿态开始时从上一帧的 part 姿态缓入（{@link #IN}），
 * {@link #none} 在姿态结束后从最后记录的姿态缓出（{@link #OUT}）。只作用于模型的六个 top-level part。
 */
final class ArtBlend {

    /** 缓入 / 缓出时长（与传入的时间参数同单位）。 */
    static final double IN  = 4.0;
    static final double OUT = 6.0;

    private ArtBlend() {}

    /** 环境变量 {@code FW_ART_BLEND=0} 可关闭本缓动。 */
    private static final boolean ENABLED = !"0".equals(System.getenv("FW_ART_BLEND"));

    /** 实体级缓动状态。 */
    private static final class State {
        /**
         * A NaN start means no ease-in has begun. A non-NaN end means an ease-out has started, and
         * the next before() then restarts the ease-in.
         */
        double start = Double.NaN;
        double end = Double.NaN;
        final PartPose[] last = new PartPose[6]; // head,body,rightArm,leftArm,rightLeg,leftLeg
    }

    private static final java.util.Map<LivingEntity, State> STATES = new java.util.WeakHashMap<>();

    private static ModelPart[] parts(HumanoidModel<?> m) {
        return new ModelPart[] {m.f_102808_, m.f_102810_, m.f_102811_, m.f_102812_, m.f_102813_, m.f_102814_};
    }

    private static PartPose[] store(HumanoidModel<?> m) {
        ModelPart[] ps = parts(m);
        PartPose[] out = new PartPose[ps.length];
        for (int i = 0; i < ps.length; i++) out[i] = ps[i].m_171308_();
        return out;
    }

    /**
     * o is how much of the part's current transform is kept, and k = 1 - o pulls it toward pose.
     * So o = 0 snaps the part to pose, and o >= 1 leaves it untouched.
     */
    private static void mix(ModelPart part, PartPose pose, float o) {
        if (pose == null || o >= 1f) return;
        float k = 1f - o;
        float x0 = part.f_104200_, y0 = part.f_104201_, z0 = part.f_104202_;
        part.f_104200_ = x0 + (pose.f_171405_ - x0) * k;
        part.f_104201_ = y0 + (pose.f_171406_ - y0) * k;
        part.f_104202_ = z0 + (pose.f_171407_ - z0) * k;
        // 旋转逐轴 lerp，角度差先做周期归一
        part.f_104203_ += wrap(pose.f_171408_ - part.f_104203_) * k;
        part.f_104204_ += wrap(pose.f_171409_ - part.f_104204_) * k;
        part.f_104205_ += wrap(pose.f_171410_ - part.f_104205_) * k;
    }

    // 角度差归一化到 [-π, π]，防止跨 ±π 时反向扭转。
    private static float wrap(float a) { return (float) Math.IEEEremainder(a, 2.0 * Math.PI); }

    /** 仅在启用且实体为冠军时生效。 */
    static boolean applies(LivingEntity entity) {
        return ENABLED && entity instanceof OldKingdomLegionEntity boss && boss.isChampion();
    }

    /** 姿态应用前：缓入窗口内返回当前 part 姿态快照，否则返回 null。 */
    static PartPose[] before(HumanoidModel<?> model, LivingEntity entity, double now) {
        if (!applies(entity)) return null;
        State st = STATES.computeIfAbsent(entity, e -> new State());
        // 首次进入或上次已进入收尾时，重新开始缓入
        if (Double.isNaN(st.start) || !Double.isNaN(st.end)) {
            st.start = now;
            st.end = Double.NaN;
        }
        // The snapshot is taken before the new pose is written, so it holds the previous frame's
        // part transforms. Once IN units have passed, null is returned and after() skips the
        // blend.
        if (now - st.start < IN) return store(model);
        return null;
    }

    static void after(HumanoidModel<?> model, LivingEntity entity, double now, PartPose[] prevPoses) {
        if (!applies(entity)) return;
        State st = STATES.get(entity);
        if (st == null) return;
        if (prevPoses != null) {
            // Example: 2 units into the 4-unit ease-in, smooth(0.5) = 0.5, so half of the previous
            // pose is kept. The arms (indices 2 and 3) are not blended here.
            float k = smooth((now - st.start) / IN);
            var ps = model.f_102808_;   // Head
            mix(ps, prevPoses[0], k);                  // Head
            mix(model.f_102810_, prevPoses[1], k);     // Body
            mix(model.f_102813_, prevPoses[4], k);     // RightLeg
            mix(model.f_102814_, prevPoses[5], k);     // LeftLeg
            // Passes the blended head to f_102809_.m_104315_ so that this part follows the head.
            model.f_102809_.m_104315_(ps);
        }
        // 记录本帧姿态，供缓出使用
        var cur = store(model);
        // The pose is recorded on every frame, even after the ease-in, so none() starts from the
        // latest pose.
        System.arraycopy(cur, 0, st.last, 0, cur.length);
    }

    /**
     * 无姿态时：从最后记录的姿态缓出到当前程序姿态，结束后清除状态。
     */
    static void none(HumanoidModel<?> model, LivingEntity entity, double now) {
        if (!applies(entity)) return;
        State st = STATES.get(entity);
        if (st == null || Double.isNaN(st.start)) return;
        // The first call without a pose marks the start of the ease-out.
        if (Double.isNaN(st.end)) st.end = now;
        double elapsed = now - st.end;
        if (elapsed >= OUT || st.last[0] == null) {                  // 缓出结束：交还程序姿态
            STATES.remove(entity);
            return;
        }
        float k = smooth(elapsed / OUT);                             // 0→1 渐交还程序姿态
        PartPose[] cur = store(model);
        ModelPart[] ps = parts(model);
        for (int i = 0; i < ps.length; i++) {
            ps[i].m_171322_(st.last[i]);
            // The last recorded pose is loaded and then pulled toward the procedural pose by k. At
            // elapsed 0, mix returns early (o = 1). At 3 of the 6 units, the pose is halfway.
            mix(ps[i], cur[i], 1f - k);
        }
        model.f_102809_.m_104315_(model.f_102808_);
    }

    /** smoothstep，输入先夹到 [0, 1]。 */
    private static float smooth(double d) {
        double x = Math.max(0.0, Math.min(1.0, d));
        return (float) (x * x * (3.0 - 2.0 * x));
    }
}

package com.example.mymod.prototype.usurper.client;

import com.example.mymod.kingarmor.boss.client.KingChoreo;
import com.example.mymod.prototype.usurper.UsurperBody;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.util.Mth;

import org.joml.Matrix3f;
import org.joml.Vector3f;

/**
 * Poses the Usurper's biped model from {@link UsurperBody.Joints}.
 */
public final class UsurperRigPose {
    /**
     * Same value that torso() uses: 7.5 / 16 = 0.46875.
     */
    public static final float CHEST_PIVOT = 7.5F;
    /**
     * Same value that foot() uses: 14.6 / 16 = 0.9125.
     */
    public static final float FOOT_PIVOT = 14.6F;
    static final float ELBOW_FLEX = 0.56F;
    static final float KNEE_FLEX = 0.24F;

    private UsurperRigPose() {}

    /** The rig's extra child parts: the chest and the lower limb segments. */
    public record Parts(ModelPart chest, ModelPart[] fore, ModelPart[] hand,
                        ModelPart[] shin, ModelPart[] foot) {
        public static Parts of(ModelPart root) {
            ModelPart body = root.m_171324_("body");
            ModelPart[] fore = new ModelPart[2], hand = new ModelPart[2],
                    shin = new ModelPart[2], foot = new ModelPart[2];
            // Index 0 is the right side and 1 the left, here and in every per-side array of this
            // class.
            String[] side = {"right", "left"};
            for (int i = 0; i < 2; i++) {
                fore[i] = root.m_171324_(side[i] + "_arm").m_171324_(side[i] + "_fore");
                hand[i] = fore[i].m_171324_(side[i] + "_hand");
                shin[i] = root.m_171324_(side[i] + "_leg").m_171324_(side[i] + "_shin");
                foot[i] = shin[i].m_171324_(side[i] + "_foot");
            }
            return new Parts(body.m_171324_("chest"), fore, hand, shin, foot);
        }
    }

    /**
     * Apply a {@link KingChoreo} solve, then reset the body pivot to
     * x/z 0 and y 12 plus the solve's drop.
     */
    public static void legacy(HumanoidModel<?> m, KingChoreo.Solve pose,
                              boolean usurper, boolean duck) {
        KingChoreo.applyTo(m, pose, usurper, duck);
        // Must follow applyTo, since it overwrites the pivot that applyTo set.
        m.f_102810_.f_104200_ = 0;
        m.f_102810_.f_104201_ = 12 + pose.drop();
        m.f_102810_.f_104202_ = 0;
    }

    /**
     * Add a slight bend to the limbs: arms raised with the elbows flexed,
     * legs pulled back with the knees bent and the feet levelled.
     */
    public static void soften(HumanoidModel<?> m, Parts p) {
        ModelPart[] arms = {m.f_102811_, m.f_102812_};
        ModelPart[] legs = {m.f_102813_, m.f_102814_};
        for (int i = 0; i < 2; i++) {
            // These are added to the current rotations, so calling soften twice doubles the bend.
            // The fore and shin amounts equal ELBOW_FLEX and KNEE_FLEX.
            arms[i].f_104203_ += 0.28F;
            p.fore()[i].f_104203_ -= 0.56F; // elbow flex
            p.hand()[i].f_104203_ += 0.14F;
            legs[i].f_104203_ -= 0.12F;
            p.shin()[i].f_104203_ += 0.24F; // knee flex
            p.foot()[i].f_104203_ -= 0.12F;
        }
    }

    /** Pose the model from solved joints: pelvis, head and upper limbs at
     *  their anchors, chest and feet relative to their parents. */
    public static void apply(HumanoidModel<?> m, Parts p,
                             UsurperBody.Joints j) {
        // Pelvis: anchor position, pelvis rotation.
        place(m.f_102810_, j.pelvis(), j.pelvisR());
        // Chest relative to the pelvis.
        local(p.chest(), new Matrix3f(j.pelvisR()).transpose().mul(j.chestR()));
        // Head at the neck; the hat follows it.
        place(m.f_102808_, j.neck(), j.headR());
        // Must follow the head's place, since the hat copies the head's current transform.
        m.f_102809_.m_104315_(m.f_102808_);
        // Limbs: upper parts at their joints, elbow and knee bends on the children.
        ModelPart[] ch = {m.f_102811_, m.f_102812_}, sh = {m.f_102813_, m.f_102814_};
        for (int i = 0; i < 2; i++) {
            place(ch[i], j.shoulder()[i], j.upperArm()[i]);
            p.fore()[i].m_171327_(j.elbowBend()[i], 0, 0);
            // Resets the hand every call, so bends added earlier, such as by soften, do not
            // persist.
            p.hand()[i].m_171327_(0, 0, 0);
            place(sh[i], j.hip()[i], j.thigh()[i]);
            p.shin()[i].m_171327_(j.kneeBend()[i], 0, 0);
            // Foot relative to the bent shin.
            Matrix3f legCh = new Matrix3f(j.thigh()[i]).rotateX(j.kneeBend()[i]);
            local(p.foot()[i], legCh.transpose().mul(j.foot()[i]));
        }
    }

    /** A greatsword solve built from the joints' grip, blade and flat points. */
    public static KingChoreo.Solve weapon(UsurperBody.Joints j) {
        KingChoreo.Weapon kind = KingChoreo.Weapon.GREATSWORD;
        org.joml.Vector3f z = new org.joml.Vector3f();
        // The joint vectors are copied, so later changes to the joints do not move the solve. The
        // single z instance fills two slots, so mutating one mutates both.
        return new KingChoreo.Solve(0, 0, 0, 0, j.second(),
                new org.joml.Vector3f(j.grip()), new org.joml.Vector3f(j.blade()),
                new org.joml.Vector3f(j.flat()), z, z, 0, 0, 0, 0, 0, 0, 0,
                0.12F, kind, new org.joml.Vector3f(j.hand()[1]));
    }

    /** Put the part's pivot at the negated anchor and rotate it. */
    private static void place(ModelPart part, Vector3f anchor, Matrix3f rot) {
        part.f_104200_ = -anchor.x;
        part.f_104201_ = -anchor.y;
        part.f_104202_ = -anchor.z;
        local(part, rot);
    }

    private static void local(ModelPart part, Matrix3f rot) {
        float[] e = euler(rot);
        part.m_171327_(e[0], e[1], e[2]);
    }

    /** X, Y, Z angles of a rotation as ModelPart uses them. Near gimbal
     *  lock (cos y ≈ 0) Z is set to zero and the rest goes into X. */
    public static float[] euler(Matrix3f r) {
        // Clamped so that rounding just past ±1 cannot make asin return NaN.
        float sy = Mth.m_14036_(-r.m02, -1, 1);
        float y = (float) Math.asin(sy);
        // |sy| > 0.9999 means Y is within about 0.8° of ±90°. There X and Z turn about the same
        // axis, so only X is solved.
        if (Math.abs(sy) > 0.9999F)
            return new float[]{(float) Math.atan2(-r.m21, r.m11), y, 0};
        return new float[]{(float) Math.atan2(r.m12, r.m22), y,
                (float) Math.atan2(r.m01, r.m00)};
    }

    /** Push the body and chest transforms, then move to the torso's build origin. */
    public static void torso(HumanoidModel<?> m, Parts p, PoseStack s) {
        // Parent before child, so the chest transform nests inside the body's.
        m.f_102810_.m_104299_(s);
        p.chest().m_104299_(s);
        // Equals -CHEST_PIVOT / 16.
        s.m_252880_(0, -0.46875F, 0); // build origin, model units
    }

    /** Push one leg's chain down to its foot, then move to the sole. */
    public static void foot(HumanoidModel<?> m, Parts p, int side, PoseStack s) {
        (side == 0 ? m.f_102813_ : m.f_102814_).m_104299_(s);
        // Pushed in chain order (leg, shin, foot), so each transform nests inside its parent.
        p.shin()[side].m_104299_(s);
        p.foot()[side].m_104299_(s);
        // Equals -FOOT_PIVOT / 16.
        s.m_252880_(0, -0.9125F, 0);
    }
}

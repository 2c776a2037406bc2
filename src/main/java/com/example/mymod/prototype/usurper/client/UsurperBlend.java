/*
 * Eases a model's pose and sword vectors from the pose last drawn to the new one whenever an
 * entity's cast changes, so the change does not snap. Each call reads the already-posed parts,
 * compares the cast key with the entity's stored state and, within TICKS of a change, writes a
 * smoothstep blend back into the parts and a blended Solve. Each entity keeps its own State in a
 * weakly keyed map. The blended result is stored as the next frame's starting point, so a swap
 * during a blend starts from the pose on screen.
 */
package com.example.mymod.prototype.usurper.client;

import com.example.mymod.kingarmor.boss.client.KingChoreo;
import com.example.mymod.prototype.usurper.UsurperChoreo;
import com.example.mymod.prototype.usurper.UsurperEntity;

import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.util.Mth;

import org.joml.Matrix3f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * Cross-fades the body/sword pose between animation states so a {@link
 * com.example.mymod.prototype.usurper.UsurperChoreo.Cast} swap eases in over {@link #TICKS} instead
 * of snapping. The pose is captured from the drawn parts each frame; a gap of more than ten ticks
 * restarts without blending.
 */
final class UsurperBlend {

    /**
     * Blend length in animation ticks; with changedAt set to the previous frame's time, a swap at
     * tick 100 after a frame at 99.5 gives t = 0.5 at tick 102.
     */
    static final double TICKS = 5.0;

    /** {@code x y z rx ry rz} per part — position and rotation. */
    private static final int STRIDE = 6;
    /**
     * Built once from root; snapshot and blend both index it in this order, six floats per part.
     */
    private final ModelPart[] parts;
    private final Map<UsurperEntity, State> states = new WeakHashMap<>();

    UsurperBlend(ModelPart root) {
        this.parts = root.m_171331_().toArray(ModelPart[]::new);
    }

    KingChoreo.Solve apply(UsurperEntity who, double animTick, KingChoreo.Solve solve) {
        State s = states.computeIfAbsent(who, e -> new State());
        UsurperChoreo.Cast cast = who.cast();
        Object key = cast == null ? "idle" : cast;
        float[] pose = snapshot();
        Vector3f[] sword = {new Vector3f(solve.hand()), new Vector3f(solve.blade()), new Vector3f(solve.flat())};
        // A gap over ten ticks drops the stored pose, so a cast change across that gap starts with
        // no blend.
        boolean firstFrame = s.last == null || animTick - s.lastTime > 10.0;
        if (!firstFrame && !key.equals(s.cast)) {
            s.from = s.last;
            s.fromSword = s.lastSword;
            s.changedAt = s.lastTime;
        }
        s.cast = key;
        double dt = animTick - s.changedAt;
        // changedAt starts at negative infinity, so dt is infinite and nothing blends until a cast
        // has changed.
        if (!firstFrame && s.from != null && dt < TICKS) {
            float t = (float) (dt / TICKS);
            t = t * t * (3f - 2f * t); // smoothstep easing
            blend(s.from, pose, t);
            // Re-reads the written parts so that last holds the blended pose; a cast change during
            // the blend then starts from it.
            pose = snapshot();
            for (int i = 0; i < 3; i++) sword[i] = new Vector3f(s.fromSword[i]).lerp(sword[i], t);
            // Lerping two directions gives a shorter vector, so blade and flat are set back to
            // unit length; hand is left as is.
            sword[1].normalize();
            sword[2].normalize();
            solve = new KingChoreo.Solve(solve.rx(), solve.rz(), solve.lx(), solve.lz(), solve.leftWeight(),
                    sword[0], sword[1], sword[2], solve.tip(), solve.mid(), solve.twist(), solve.lean(), solve.drop(), solve.neckZ(),
                    solve.stride(), solve.spread(), solve.nod(), solve.slide(), solve.weapon(), solve.offHand());
        }
        s.last = pose;
        s.lastSword = sword;
        s.lastTime = animTick;
        return solve;
    }

    private float[] snapshot() {
        float[] out = new float[parts.length * STRIDE];
        for (int i = 0; i < parts.length; i++) {
            ModelPart m = parts[i];
            int o = i * STRIDE;
            out[o] = m.f_104200_;
            out[o + 1] = m.f_104201_;
            out[o + 2] = m.f_104202_;
            // All three rotation angles are kept so the blend can rebuild the full orientation.
            out[o + 3] = m.f_104203_;
            out[o + 4] = m.f_104204_;
            out[o + 5] = m.f_104205_;
        }
        return out;
    }

    private void blend(float[] from, float[] to, float t) {
        for (int i = 0; i < parts.length; i++) {
            ModelPart m = parts[i];
            int o = i * STRIDE;
            m.f_104200_ = Mth.m_14179_(t, from[o], to[o]);
            m.f_104201_ = Mth.m_14179_(t, from[o + 1], to[o + 1]);
            m.f_104202_ = Mth.m_14179_(t, from[o + 2], to[o + 2]);
            // Slerp the whole orientation from→to and decompose back into angles.
            Quaternionf qf = new Quaternionf().rotationZYX(from[o + 5], from[o + 4], from[o + 3]);
            Quaternionf qt = new Quaternionf().rotationZYX(to[o + 5], to[o + 4], to[o + 3]);
            float[] e = UsurperRigPose.euler(new Matrix3f().set(qf.slerp(qt, t)));
            m.m_171327_(e[0], e[1], e[2]);
        }
    }

    private static final class State {
        Object cast;
        float[] last;
        float[] from;
        Vector3f[] lastSword;
        Vector3f[] fromSword;
        double changedAt = Double.NEGATIVE_INFINITY;
        double lastTime;
    }
}

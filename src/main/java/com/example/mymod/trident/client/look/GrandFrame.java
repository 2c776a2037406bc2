/*
 * Captures everything one frame of the spear show needs from the cast, camera, partial tick and
 * strength into final fields. The cast's direction is turned to a display direction, and an
 * orthonormal frame (axis, right, ortho) is built around it. The origin and tip are moved by that
 * same turn. The phase yields release, charge, breath, flash and loose values on a fixed 80-tick
 * window. The landing and end timers, the hit point and a per-cast seed feed helpers such as
 * ground() and over().
 */
package com.example.mymod.trident.client.look;

import com.example.mymod.trident.GrandJudgmentClientState;
import com.example.mymod.trident.JudgmentfallSky;

import net.minecraft.client.Camera;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

/**
 * 圣枪动效的一帧快照: 机位、弹道与各节奏相位。
 */
public final class GrandFrame {

    public final GrandJudgmentClientState.VisualCast cast;
    public final float partial;
    public final Vec3 eye, left, up;
    /** 显示用的飞行方向 (单位向量), right/ortho 与其正交。 */
    public final Vec3 axis, right, ortho;
    /** 经 turned 变换后的起点。 */
    public final Vec3 serverOrigin;
    /** 沿轴后退 130 格的显示起点。 */
    public final Vec3 origin;
    /** 显示起点再沿轴后退的入口点。 */
    public final Vec3 aperture;
    public final Vec3 target;
    /** 枪尖当前位置 (经 turned 变换)。 */
    public final Vec3 tip;
    public final float phase, w, r0, charge, breath, flash, loose, strength;
    /** 落地起算的 tick 数; <0 = 尚未落地。 */
    public final float landed;
    /** 施放结束时刻。 */
    public final float endedAt;
    /** 结束起算的 tick 数; <0 = 尚未结束。 */
    public final float ended;
    /** 命中点快照。 */
    public final JudgmentfallSky.Landing landing;
    public final Vec3 struck;
    /** 起点到目标的飞行耗时 (tick)。 */
    public final float flight;
    public final long seed;

    GrandFrame(GrandJudgmentClientState.VisualCast cast, Camera camera, float partial, float strength) {
        this.cast = cast;
        this.partial = partial;
        this.strength = strength;
        this.eye = camera.m_90583_();
        this.left = new Vec3(camera.m_252775_());
        this.up = new Vec3(camera.m_253028_());
        Vec3 u = cast.direction();
        Vec3 face = cast.target();
        Vec3 gd = JudgmentfallSky.shownDirection(u, face.m_82554_(cast.origin()) - JudgmentfallSky.approach(u));
        // A degenerate display direction falls back to straight down.
        this.axis = gd.m_82556_() < 1.0E-8 ? new Vec3(0, -1, 0) : gd.m_82541_();
        Vec3 r = axis.m_82537_(new Vec3(0, 1, 0));
        // When the axis is vertical, its cross product with world up vanishes, so world X is used
        // instead.
        if (r.m_82556_() < 1.0E-7) r = axis.m_82537_(new Vec3(1, 0, 0));
        this.right = r.m_82541_();
        // The cross product of the two unit vectors, normalised, completes a right-handed frame
        // with axis and right.
        this.ortho = axis.m_82537_(right).m_82541_();

        // 起点与枪尖按同一旋转变换到显示方向
        this.serverOrigin = JudgmentfallSky.turned(cast.origin(), face, u, gd);
        this.origin = serverOrigin.m_82546_(axis.m_82490_(130.0));
        // The aperture lies 252.4 blocks back from the turned origin in total: 130 plus 122.4.
        this.aperture = origin.m_82546_(axis.m_82490_(122.4F));
        this.target = face;

        this.tip = JudgmentfallSky.turned(cast.visualPosition(partial), face, u, gd);
        this.phase = cast.phase(partial);
        this.w = 80.0F;
        this.r0 = JudgmentfallSky.release(w);
        this.charge = JudgmentfallSky.charge(phase, w);
        this.breath = JudgmentfallSky.breath(phase, w);
        // A Gaussian bump: 1 at r0, about 0.37 four ticks away, about 0.02 eight ticks away.
        this.flash = (float) Math.exp(-Math.pow((phase - r0) / 4.0, 2));
        // Zero until r0-1, rising linearly to 1 at r0+2.
        this.loose = Mth.m_14036_((phase - r0 + 1.0F) / 3.0F, 0.0F, 1.0F);

        this.landed = cast.sinceLanding(partial);
        this.endedAt = cast.endedAt();
        this.ended = cast.sinceEnded(partial);
        this.landing = cast.landingPoint();
        // Null until landing. Without a landing snapshot it uses the cast's final position.
        this.struck = landed >= 0 ? (landing != null ? landing.at() : cast.finalPosition()) : null;
        // Assumes 18 blocks per tick, so 360 blocks gives 20 ticks.
        this.flight = (float) (serverOrigin.m_82554_(target) / 18.0);

        // Both UUID halves are XORed, so the seed stays fixed for a given cast.
        this.seed = cast.castId().getLeastSignificantBits() ^ cast.castId().getMostSignificantBits();
    }

    /** 落地相位: 已落地为结束时刻, 否则为预计到达时刻。 */
    public float landsAt() { return landed >= 0 ? endedAt : w + flight; }

    /** 正在显示的枪尖位置。 */
    public Vec3 shownPoint() {
        if (landed >= 0) return struck;               // 已落地: 固定在命中点
        // Before landing the tip is pulled back along the axis by the lag for this phase.
        return tip.m_82546_(axis.m_82490_(JudgmentfallSky.lag(phase, w, charge)));
    }

    /** 蓄力进度 0→1 (0 → r0)。 */
    public float gathering() { return Mth.m_14036_(phase / r0, 0, 1); }

    /** True once more than the given number of ticks have passed since the cast ended or landed. */
    public boolean over(float phase) {
        // Once ended, only the end timer counts and landed is ignored.
        if (ended >= 0) return ended > phase;
        return landed >= 0 && landed > phase;
    }

    /**
     * Before landing this is the aim target. After landing it is the hit point.
     */
    public Vec3 ground() { return struck != null ? struck : target; }

    /**
     * Without a landing snapshot the surface is treated as facing straight up.
     */
    public Vec3 groundNormal() { return landing != null ? landing.normal() : new Vec3(0, 1, 0); }
}

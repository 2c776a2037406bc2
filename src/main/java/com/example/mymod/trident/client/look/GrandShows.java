/*
 * Maps a ritual family id to the one show that draws it, and runs that show for a frame. draw
 * resolves the show and, once the cast has landed, fills in its landing point a single time. It
 * then builds a camera-relative matrix and a far fade distance and hands them to the shared pen.
 * The pen is always flushed afterwards, and the time the whole call took is stored in lastNanos,
 * which the preview tool logs.
 */
package com.example.mymod.trident.client.look;

import com.example.mymod.client.LevelStageMatrix;
import com.example.mymod.trident.GrandJudgmentClientState;
import com.example.mymod.trident.JudgmentfallSky;
import com.example.mymod.trident.appearance.JudgmentLook;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;

/**
 * 一个家族 id 对应一台 {@link GrandShow}，按家族取来直接画。
 */
public final class GrandShows {
    /** 每个家族一台；没有登记的家族（如 0）为 null，什么也不画。 */
    private static final GrandShow[] SHOWS = new GrandShow[JudgmentLook.FAMILIES];

    /**
     * One pen is shared by every show. The begin and flush calls in draw bracket each use, so
     * draws must not overlap.
     */
    private static final SkyPen PEN = new SkyPen();

    /** 上一帧画演出的耗时（纳秒），预览工具读它。 */
    public static long lastNanos;

    static {
        SHOWS[1] = new GazeShow();
        SHOWS[2] = new StarfallShow();
        SHOWS[3] = new FirmamentShow();
    }

    private GrandShows() {
    }

    public static GrandShow of(int family) {
        // Clamping first keeps any id inside the array. A clamped id with no registered show still
        // yields null.
        return SHOWS[JudgmentLook.clamp(family)];
    }

    /** 该仪式家族对应的演出；cast 为空时返回 null。 */
    public static GrandShow of(GrandJudgmentClientState.VisualCast cast) {
        return cast == null ? null : of(cast.family());
    }

    /**
     * 画一场大判决演出；没有对应演出或当前没有世界时什么也不画。
     */
    public static void draw(PoseStack pose,
                            Camera camera,
                            GrandJudgmentClientState.VisualCast cast,
                            float partial,
                            float strength) {
        GrandShow show = of(cast);
        if (show == null) {
            return;
        }
        Minecraft minecraft = Minecraft.m_91087_();
        if (minecraft.f_91073_ == null) {
            return;
        }
        // Timing starts before the landing search, so lastNanos includes that search as well as
        // the flush.
        long spent = System.nanoTime();
        // 落地之后还没有落点时补算一次：沿演出方向找命中的实顶。
        if (cast.sinceLanding(partial) >= 0.0F && cast.landingPoint() == null) {
            Vec3 shown = JudgmentfallSky.shownDirection(cast.direction(),
                    cast.target().m_82554_(cast.origin()) - JudgmentfallSky.approach(cast.direction()));
            Vec3 start = JudgmentfallSky.turned(cast.finalPosition(), cast.target(), cast.direction(), shown);
            JudgmentfallSky.Landing found = JudgmentfallSky.findLanding(minecraft.f_91073_, start, shown);
            // 找不到实顶就以推算的位置为落点，法线朝上。
            cast.landingPoint(found != null ? found
                    : new JudgmentfallSky.Landing(start, new Vec3(0.0, 1.0, 0.0)));
        }
        Vec3 cameraPos = camera.m_90583_();
        // Translating by the negated camera position lets shows pass plain world coordinates to
        // the pen.
        Matrix4f matrix = LevelStageMatrix.forStage(pose)
                .translate((float) -cameraPos.f_82479_, (float) -cameraPos.f_82480_, (float) -cameraPos.f_82481_);
        // 远处淡出距离：取远平面与渲染距离两者中较近的那个。
        double farFade = Math.min(minecraft.f_91063_.m_172790_() * 0.88,
                Math.max(96.0, minecraft.f_91066_.m_193772_() * 16.0 * 0.85));
        PEN.begin(matrix, cameraPos, farFade);
        try {
            show.draw(new GrandFrame(cast, camera, partial, strength), PEN);
        } finally {
            PEN.flush();
            lastNanos = System.nanoTime() - spent;
        }
    }
}

package com.example.mymod.kingarmor.boss;

/**
 * 事后作的回放时间轴：把「游戏时间」换成一张时间映射表。
 * <ul>
 *   <li>{@link #speed} 定义速度曲线：前面均速 1×，只在结尾前的最后几拍平滑降到 0.4×。</li>
 *   <li>曲线的积分决定每拍落在播放时钟的哪个位置，{@link #tickAt} 是它的反函数，
 *       可以按时钟找拍。</li>
 * </ul>
 * 曲线由 {@link #speed} 一处决定，时长和定位都从它积出来。
 */
public final class EmberArenaReplay {
    private EmberArenaReplay() {}

    /** 回溯的拍数：关键瞬间之前与之后。 */
    public static final int BEFORE = 50;
    public static final int AFTER = 15;

    /** 起慢的尾帧数、缓入帧数(平滑)、尾行速度。 */
    public static final int SLOW_FROM = 10;
    public static final int RAMP = 6;
    public static final double SLOW = 0.4;
    /** 片头片尾各占的时长(ms)。 */
    public static final long STING = 950;

    /**
     * One tick is 50 ms at 1×, with speed sampled at mid-tick. At 0.4× a tick plays for 125 ms.
     */
    private static double tickMs(int t, int ticks) { return 50.0 / speed(t + 0.5, ticks); }

    /** 拍 t 处的播放速度(×)，{@code ticks} 为总拍数；平滑缓入的梯形。 */
    public static double speed(double t, int ticks) {
        // For example, with ticks 65 the ramp runs from 49 to 55, and the speed stays at 0.4 from
        // 55 on.
        double end = ticks - SLOW_FROM;
        double start = end - RAMP;
        if (t < start) return 1.0;
        if (t >= end) return SLOW;
        double u = (t - start) / RAMP;
        // Smoothstep u²(3−2u) gives zero slope at both ends of the ramp.
        return 1.0 - (1.0 - SLOW) * (u * u * (3 - 2 * u));
    }

    /** 播放时钟走完前 {@code count} 拍的时长(ms)，{@code ticks} 为总拍数。 */
    public static long footageMs(int count, int ticks) {
        double sum = 0;
        for (int t = 0; t < count; t++) sum += tickMs(t, ticks);
        return Math.round(sum);
    }

    /** 含两端片头片尾的总长(ms)。 */
    public static long totalMs(int count, int ticks) { return STING + footageMs(count, ticks) + STING; }

    /**
     * 播放时钟 {@code ms} 时刻对应的连续拍号，在前 {@code count} 拍内查找；{@link #footageMs} 的反函数。
     */
    public static double tickAt(double ms, int count, int ticks) {
        double t = 0;
        for (int i = 0; i < count; i++) {
            double dt = tickMs(i, ticks);
            // Negative ms gives a negative tick. ms at or past the footage length gives count.
            if (ms < t + dt) return i + (ms - t) / dt;
            t += dt;
        }
        return count;
    }
}

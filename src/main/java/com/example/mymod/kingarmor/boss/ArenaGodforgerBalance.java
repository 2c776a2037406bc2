package com.example.mymod.kingarmor.boss;

import com.example.mymod.prototype.ProtoArt;
import com.example.mymod.prototype.ProtoArts;

/** Pure helpers that pin the arena challenger to the prototype combat profiles.
 *  中文：竞技场挑战者的数值与招式规则——纯函数、可离线验证。 */
public final class ArenaGodforgerBalance {
    public static final float HEALTH = 670.0f;
    public static final float ARMOR = 16.0f;
    public static final float TOUGHNESS = 8.0f;
    public static final float LIFE_STEAL = 0.5f;
    public static final double AREA_SCALE = 1.44d;
    public static final double BLADE_TOLERANCE = 0.72d;
    public static final int WITHER_TICKS = 100;

    /** Physical and magic damage of one hit.
     *  中文：一击的物理与魔法双伤害通道。 */
    public record Damage(float physical, float magic) {}

    private ArenaGodforgerBalance() {}

    /** Exact 50% life steal. Invalid or non-decreasing health cannot create it.
     *  中文：精确的 50% 吸血；无效数值或未降血的一击不触发。 */
    public static float drain(float before, float after) {
        if (!Float.isFinite(before) || !Float.isFinite(after)) return 0f;
        // Each value is clamped to 0, so overkill counts only the health actually lost: 30 down to
        // -5 drains 15. Unchanged or rising health drains 0.
        return Math.max(0f, Math.max(0f, before) - Math.max(0f, after)) * LIFE_STEAL;
    }

    /** Per-profile blade damage catalogue; arts without blade hits deal nothing.
     *  中文：各招式的刀伤目录；无刀伤的招式返回零伤害。 */
    public static Damage blade(ProtoArt art, int index) {
        // Only indexes 0..2 exist, and these three arts have no blade hits at all.
        if (art == ProtoArt.NONE || art == ProtoArt.CHARGE || art == ProtoArt.STARS
                || index < 0 || index > 2) return new Damage(0f, 0f);
        // ORBIT_REAP and SUITE hit at index 0 only.
        if (art == ProtoArt.ORBIT_REAP) return index == 0
                ? new Damage(10.56f, 3.96f) : new Damage(0f, 0f);
        if (art == ProtoArt.SUITE) return index == 0
                ? new Damage(6.6f, 1.98f) : new Damage(0f, 0f);
        // For the remaining arts, index 0 is the heavy hit, and 1 and 2 share the light one.
        return index == 0 ? new Damage(7.92f, 2.64f) : new Damage(3.96f, 1.32f);
    }

    public static Damage fan() { return new Damage(40f, 16f); }
    public static Damage pin() { return new Damage(10.56f, 3.96f); }
    public static Damage landing() { return new Damage(5.28f, 2.64f); }

    /** Two passes for every THROW window, split 3 ticks after the window opens; -1 when not cutting.
     *  中文：每个 THROW 窗口给两记伤害，以窗口开启后 3 t 为界；未处于切割时返回 -1。 */
    public static int throwPass(int tick, int index) {
        int window = ProtoArt.THROW.window(tick);
        if (!ProtoArts.cutting(ProtoArt.THROW, tick, index)) return -1;
        // The pass id is window*2, plus 1 from 3 ticks after the window's first tick. Example:
        // window 1 opening at tick 40 gives pass 2 at ticks 40–42 and pass 3 from tick 43.
        return window * 2 + (tick >= ProtoArt.THROW.windows[window][0] + 3 ? 1 : 0);
    }

    /** Cooldown after starting each art, in server ticks.
     *  中文：各招式起手后的冷却（以服务器 tick 计）。 */
    public static int cooldown(ProtoArt art) {
        // Unlisted arts get 0 and are never held back by cooldown.
        return switch (art) {
            case BLINK -> 200;
            case RISING_CROSS -> 240;
            case THROW -> 260;
            case STARS -> 320;
            case CHARGE -> 360;
            case ORBIT_REAP -> 160;
            case SUITE -> 400;
            default -> 0;
        };
    }

    /** The distance band in which each art may be chosen.
     *  中文：每个招式可被选用的距离段。 */
    public static boolean inRange(ProtoArt art, double distance) {
        // Bounds are inclusive. Unlisted arts, NONE among them, are never in range, so idle never
        // picks them.
        return switch (art) {
            case BLINK -> distance >= 1 && distance <= 12;
            case RISING_CROSS -> distance >= 1.5 && distance <= 16;
            case THROW, STARS -> distance >= 4 && distance <= 16;
            case CHARGE -> distance >= 2 && distance <= 7;
            case ORBIT_REAP -> distance >= 4.5 && distance <= 6;
            case SUITE -> distance >= 3 && distance <= 7;
            default -> false;
        };
    }
}

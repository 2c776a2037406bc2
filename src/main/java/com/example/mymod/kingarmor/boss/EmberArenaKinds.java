/*
 * Holds the arena's shared enums and constants: spectator roles, the two sides, selectable units,
 * match states, options, stages, sponsors and finish types, plus intensity and timing values. It
 * keeps no state and has no logic beyond small lookups.
 */
package com.example.mymod.kingarmor.boss;

import java.util.Locale;

/**
 * 竞技场全局：看台上的人的角色、编辑器里的选择、比赛进程。纯数据。
 */
public final class EmberArenaKinds {
    private EmberArenaKinds() {}

    /** 看台上每个人的角色；DIRECTOR 与 HOST 有导播权。 */
    public enum Role {
        NONE, WATCHER, DIRECTOR, HOST;
        public boolean directs() { return this == DIRECTOR || this == HOST; }
    }

    public enum Side {
        LEFT(0xE0503A), RIGHT(0x4F8DF5);
        public final int color;
        Side(int color) { this.color = color; }
        /**
         * other() swaps LEFT and RIGHT, so each side's opponent is one call away.
         */
        public Side other() { return this == LEFT ? RIGHT : LEFT; }
    }

    /**
     * 可选单位：3 种故国精兵 + 6 个唯一体。
     */
    public enum Unit {
        /**
         * kind is null for KING, KNIGHT and GODFORGER, and unique is false only for the three
         * soldier entries.
         */
        KING(null, true),
        YUESHEN(OldKingdomLegionKind.YUESHEN, true),
        HUGUAN(OldKingdomLegionKind.HUGUAN, true),
        JINJUN(OldKingdomLegionKind.JINJUN, true),
        YUESHEN_SOLDIER(OldKingdomLegionKind.YUESHEN, false),
        HUGUAN_SOLDIER(OldKingdomLegionKind.HUGUAN, false),
        JINJUN_SOLDIER(OldKingdomLegionKind.JINJUN, false),
        KNIGHT(null, true),
        GODFORGER(null, true);

        public final OldKingdomLegionKind kind; // 非故国单位为 null
        public final boolean unique;
        Unit(OldKingdomLegionKind kind, boolean unique) { this.kind = kind; this.unique = unique; }
        /**
         * Keys come from the lower-cased constant name using Locale.ROOT, so YUESHEN_SOLDIER gives
         * gui.fantasyweapons.ember_arena.unit.yueshen_soldier whatever the system locale is.
         */
        public String key() { return "gui.fantasyweapons.ember_arena.unit." + name().toLowerCase(java.util.Locale.ROOT); }
        /** 骑士与铸神者：单独来客。 */
        public boolean singleGuest() { return this == KNIGHT || this == GODFORGER; }
    }

    public enum State { EDIT, COUNTDOWN, FIGHT, ENDED }

    /** 场地强度档位。 */
    public static final int[] INTENSITY = {1, 2, 3, 5};
    public static final int DEFAULT_INTENSITY = 1;

    /** 入场的时长。 */
    public static final int INTRO_TICKS = 110;
    /** 开斗前的倒计时。 */
    public static final int COUNT_TICKS = 60;

    /** 赛制选项。 */
    public enum Option {
        HARDCORE,
        LOCK_HEALTH,
        LEFT_LONE_KING,
        RIGHT_LONE_KING,
        INTRO,
        SLOW_MOTION,
        REPLAY,
        MALICE_LOW,
        MALICE_HIGH,
        HAZARDS;
    }

    /** 比赛进程的各阶段。 */
    public enum Stage {
        OPENING, DRAW, BOUT, AFTER, INTERMISSION, CLOSING, HIGHLIGHTS;
    }

    /** 赞助商。 */
    public enum Sponsor {
        FATHER, MOTHER, WATCHER, PERFECT;
        /**
         * Keys follow the same lower-case naming as Unit.key, so PERFECT gives
         * gui.fantasyweapons.ember_arena.sponsor.perfect.
         */
        public String key() { return "gui.fantasyweapons.ember_arena.sponsor." + name().toLowerCase(java.util.Locale.ROOT); }
    }

    public enum Finish {
        KNOCKOUT, TIME, OVERTIME, DRAW, HEADCOUNT
    }
}

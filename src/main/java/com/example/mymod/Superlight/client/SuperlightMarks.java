/*
 * Keeps one static map of marks keyed by owner. sync, clear and strike update entries from server
 * messages; tick ends marks whose target or resync is gone and removes those fully faded; render
 * draws each mark from live entity data or its cached position. clearAll empties the map, and idle
 * lets callers skip work when nothing is left.
 */
package com.example.mymod.Superlight.client;

import com.example.mymod.Superlight.appearance.SuperlightAppearanceResolver;
import com.example.mymod.networking.SuperlightVisualPacket;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

/**
 * Client-side state of the marks Superlight archers put on their targets: at most one per owner,
 * kept alive by the server's resyncs (every 8 ticks) and ended by a clear, by a missing resync, or
 * when the target is gone. A shot that strikes the marked target flashes the mark.
 */
final class SuperlightMarks {
    private SuperlightMarks() {
    }

    /**
     * A new mark for an owner replaces the entry outright, even one still fading out.
     */
    private static final Map<UUID, Mark> MARKS = new HashMap<>();

    /** Ticks an ended mark takes to fade out. */
    private static final double OUT_TICKS = 8.0;
    /** A mark not resynced for this long is taken as ended (the server resyncs every 8 ticks). */
    private static final long STALE_TICKS = 24L;
    /** How long the strike flash lasts. */
    private static final double STRIKE_TICKS = 10.0;
    /** Squared render cutoff: 128 blocks. */
    private static final double MAX_DISTANCE_SQR = 128.0 * 128.0;

    /**
     * Type 0: the owner's mark on targetId, with its appearance profile, seed and remaining
     * duration in ticks. A mark on a new target replaces the old one.
     */
    static void sync(UUID owner, int targetId, int profile, long seed, int duration, long now) {
        Mark mark = MARKS.get(owner);
        // A fresh Mark is built for a first mark, a new target, or an already ended mark, so a
        // resync never revives a fading mark, and born restarts the fade-in.
        if (mark == null || mark.targetId != targetId || mark.endedAt >= 0.0) {
            mark = new Mark(targetId, seed, now);
            MARKS.put(owner, mark);
        }
        // A negative duration becomes 0, which makes tick end the mark on the first tick after
        // this sync.
        mark.profile = SuperlightAppearanceResolver.validProfile(profile) ? profile : 0;
        mark.duration = Math.max(0, duration);
        mark.syncedAt = now;
    }

    /** Type 1: the owner's mark ends; reason CLEAR_PASSAGE means it was consumed by a passage. */
    static void clear(UUID owner, int reason, long now) {
        Mark mark = MARKS.get(owner);
        // Only a live mark is ended, so a repeated clear keeps the first end time and reason.
        if (mark != null && mark.endedAt < 0.0) {
            mark.endedAt = now;
            mark.consumed = reason == SuperlightVisualPacket.CLEAR_PASSAGE;
        }
    }

    /** A shot of the owner struck targetId; the mark flashes if it sits on that target. */
    static void strike(UUID owner, int targetId, long now) {
        Mark mark = MARKS.get(owner);
        // Hits on other targets or on ended marks are ignored, so no flash starts during a fade.
        if (mark != null && mark.targetId == targetId && mark.endedAt < 0.0) {
            mark.struckAt = now;
        }
    }

    static void tick(Minecraft minecraft, ClientLevel level, long now) {
        // A mark ended at tick 100 is removed at tick 109, the first tick where now - endedAt
        // exceeds OUT_TICKS.
        MARKS.values().removeIf(mark -> {
            if (mark.endedAt < 0.0) {
                Entity target = level.m_6815_(mark.targetId);
                // The synced duration is what the mark had left at its last resync.
                if (target == null || !target.m_6084_() || now - mark.syncedAt > STALE_TICKS
                        || now - mark.syncedAt > mark.duration) {
                    mark.endedAt = now;
                } else {
                    // Cached so render can keep drawing the fade-out after the target leaves the
                    // level.
                    mark.lastPos = target.m_20182_();
                    mark.height = target.m_20206_();
                }
            }
            return mark.endedAt >= 0.0 && now - mark.endedAt > OUT_TICKS;
        });
    }

    /** True when there is no mark to tick or render. */
    static boolean idle() {
        return MARKS.isEmpty();
    }

    static void clearAll() {
        MARKS.clear();
    }

    static void render(SuperlightBrush brush, ClientLevel level, double time, float partial) {
        for (Mark mark : MARKS.values()) {
            Entity target = level.m_6815_(mark.targetId);
            // Falls back to the cache when the target is gone; a mark whose target tick never
            // found has a null lastPos and is skipped.
            Vec3 feet = target != null ? target.m_20318_(partial) : mark.lastPos;
            double height = target != null ? target.m_20206_() : mark.height;
            if (feet == null || feet.m_82557_(brush.camera()) > MAX_DISTANCE_SQR) {
                continue;
            }
            renderMark(brush, mark, feet, height, time);
        }
    }

    private static void renderMark(SuperlightBrush brush, Mark mark, Vec3 feet, double height, double time) {
        double age = time - mark.born;
        // Fade-in feeds age / 4.0 to smooth; out runs from 0 to 1 over OUT_TICKS after the end,
        // and alive combines the two fades.
        float in = SuperlightBrush.smooth((float) (age / 4.0));
        float out = mark.endedAt < 0.0 ? 0.0F
                : SuperlightBrush.clamp01((float) ((time - mark.endedAt) / OUT_TICKS));
        float alive = in * (1.0F - SuperlightBrush.smooth(out));
        if (alive <= 0.003F) {
            return;
        }
        SuperlightStyle.Palette palette = SuperlightStyle.palette(SuperlightAppearanceResolver.markStyle(mark.profile));
        // A consumed mark shrinks into its target; one that expires or is cleared widens as it fades.
        double radius = (0.55 + 0.25 * height) * (mark.consumed ? 1.0 - 0.8 * out : 1.0 + 0.2 * out);
        // The seed's low six bits add a fixed per-mark offset of 0 to 63 to the angle; the four
        // points below sit a quarter turn apart.
        double spin = time * 0.05 + (mark.seed & 63L);
        Vec3 floor = feet.m_82520_(0.0, 0.05, 0.0);
        brush.groundCircle(brush.glow, floor, radius, 0.03, palette.light(), 0.7F * alive);
        brush.groundCircle(brush.glow, floor, radius * 0.72, 0.015, palette.body(), 0.45F * alive);
        for (int point = 0; point < 4; point++) {
            brush.sprite(brush.glow, SuperlightBrush.ground(floor, radius, spin + Math.PI * 0.5 * point),
                    0.06, palette.core(), 0.8F * alive);
        }
        Vec3 crown = feet.m_82520_(0.0, height + 0.45, 0.0);
        brush.star(crown, 0.1, palette.core(), palette.alt(), alive, time * 0.04);
        // Double.MAX_VALUE keeps an unstruck mark out of the flash test. Five ticks after a
        // strike, flash is 0.5 and the sprite size is 0.9.
        double sinceStrike = mark.struckAt < 0.0 ? Double.MAX_VALUE : time - mark.struckAt;
        if (sinceStrike < STRIKE_TICKS) {
            float flash = 1.0F - SuperlightBrush.clamp01((float) (sinceStrike / STRIKE_TICKS));
            brush.sprite(brush.glow, feet.m_82520_(0.0, height * 0.5, 0.0), 0.6 + 0.6 * (1.0F - flash),
                    palette.core(), 0.8F * flash * alive);
            brush.groundCircle(brush.glow, floor, radius * (1.0 + 0.6 * (1.0F - flash)), 0.04,
                    palette.alt(), 0.6F * flash * alive);
        }
    }

    /**
     * The final fields fix target, seed and birth, which is why sync builds a new Mark for another
     * target; endedAt and struckAt stay -1.0 until set.
     */
    private static final class Mark {
        final int targetId;
        final long seed;
        final double born;
        int profile;
        int duration;
        long syncedAt;
        double endedAt = -1.0;
        double struckAt = -1.0;
        boolean consumed;
        Vec3 lastPos;
        double height = 1.8;

        Mark(int targetId, long seed, long born) {
            this.targetId = targetId;
            this.seed = seed;
            this.born = born;
        }
    }
}

/*
 * Picks a scripted camera position and look-at point for the current stage of the arena series, as
 * a two-element array of camera then target, or null when no scripted shot applies. shot()
 * measures time since the stage began and chooses a helper shot from stage and time thresholds.
 * Each helper offsets from venue, boss or coach anchors by amounts that change linearly with local
 * time. The BOUT stage hands the choice to ArenaSponsorFx.
 */
package com.example.mymod.kingarmor.boss.client.arena;

import com.example.mymod.kingarmor.boss.ArenaDrawTimeline;
import com.example.mymod.kingarmor.boss.EmberArenaKinds;
import com.example.mymod.networking.EmberTournamentPacket;

import java.util.List;

import net.minecraft.Util;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

final class ArenaSeriesCamera {
    private ArenaSeriesCamera() {
    }

    static Vec3[] shot() {
        if (!ArenaSeries.active() || !ArenaVenue.shown()) return null;
        EmberTournamentPacket state = ArenaSeries.state();
        // ticks elapsed since the current stage began
        double t = (Util.m_137550_() - ArenaSeries.stageAt()) / 50.0;
        Vec3 centre = ArenaVenue.middle();
        return switch (state.stage()) {
            case OPENING -> {
                // The orbit starts at -60 degrees and turns 0.6 degrees per tick, so it reaches
                // 102 degrees when t hits 270.
                if (t < 270.0) yield orbit(centre, 58.0, 21.0, -60.0 + t * 0.6, centre.m_82520_(0.0, 2.0, 0.0));
                if (t < 410.0) yield box(t - 270.0);
                if (t < 560.0) yield fans(t - 410.0);
                if (t < 820.0) yield boards(t - 560.0);
                if (t < 1060.0) yield coach(EmberArenaKinds.Side.LEFT, t - 820.0);
                if (t < 1320.0) yield coach(EmberArenaKinds.Side.RIGHT, t - 1060.0);
                // Adding 40 restarts the coach shot with settle already at 0.48 (40 × 0.012), so
                // the second visit does not replay the full push-in.
                if (t < 1440.0) yield coach(EmberArenaKinds.Side.LEFT, 40.0 + t - 1320.0);
                yield coach(EmberArenaKinds.Side.RIGHT, 40.0 + t - 1440.0);
            }
            case BOUT -> ArenaSponsorFx.shot();
            case AFTER -> {
                List<EmberTournamentPacket.RoundView> rows = state.records();
                // No shot is returned before 495 ticks or while no rounds are recorded.
                if (rows.isEmpty() || t < 495.0) yield null;
                int winner = rows.get(rows.size() - 1).winner();
                // A last-round winner other than 0 or 1 gives no scripted shot.
                if (winner != 0 && winner != 1) yield null;
                EmberArenaKinds.Side side = winner == 0 ? EmberArenaKinds.Side.LEFT : EmberArenaKinds.Side.RIGHT;
                yield t < 605.0 ? coach(side, t - 495.0) : coach(side == EmberArenaKinds.Side.LEFT
                        ? EmberArenaKinds.Side.RIGHT : EmberArenaKinds.Side.LEFT, t - 605.0);
            }
            case DRAW -> {
                ArenaDrawTimeline plan = ArenaSeries.plan();
                if (t < 150.0) yield benches(t);
                if (t < plan.sideStart(1)) yield coach(EmberArenaKinds.Side.LEFT, t - 150.0);
                // This shot ends 4 ticks before spawn, so the final push below begins at -4. That
                // puts the camera at x offset -4.12 and z offset 24.16.
                if (t < plan.spawn() - 4) yield coach(EmberArenaKinds.Side.RIGHT, t - plan.sideStart(1));
                double push = t - plan.spawn();
                yield new Vec3[]{centre.m_82520_(-4.0 + push * 0.03, 7.5, 24.0 - push * 0.04), centre.m_82520_(0.0, 1.2, 0.0)};
            }
            case INTERMISSION -> new Vec3[]{centre.m_82520_(-10.0 + t * 0.1, 7.0, -36.0),
                    centre.m_82520_(-4.0 + t * 0.06, 9.5, -72.0)};
            case CLOSING -> {
                // Any champion value other than 1 frames the left coach.
                EmberArenaKinds.Side side = state.champion() == 1
                        ? EmberArenaKinds.Side.RIGHT : EmberArenaKinds.Side.LEFT;
                yield t < 90.0 ? orbit(centre, 58.0, 22.0, 60.0 + t * 0.6, centre.m_82520_(0.0, 3.0, 0.0))
                        : t < 280.0 ? coach(side, t - 90.0)
                        : orbit(centre, 62.0, 26.0, 90.0 + (t - 280.0) * 0.6, centre.m_82520_(0.0, 3.0, 0.0));
            }
            default -> null;
        };
    }

    private static Vec3[] box(double t) {
        Vec3 d = ArenaVenue.box();
        Vec3 cam = d.m_82520_(-3.0 + t * 0.03, -1.5, 14.0);
        Vec3 look = d.m_82520_(0.0, 1.4, 0.0);
        if (ArenaAscendant.present() && t > 70.0) {
            // The blend towards the boss begins at 70 ticks and reaches full weight at 92.
            double w = Mth.m_14008_((t - 70.0) / 22.0, 0.0, 1.0);
            // smoothstep easing towards the boss
            w = w * w * (3.0 - 2.0 * w);
            Vec3 boss = ArenaAscendant.spot();
            double angle = 0.5 + (t - 70.0) * 0.006;
            // The camera circles the boss at radius 4.2, starting at 0.5 radians and turning 0.006
            // radians per tick.
            cam = cam.m_165921_(boss.m_82520_(Math.sin(angle) * 4.2, -0.4, Math.cos(angle) * 4.2), w);
            look = look.m_165921_(boss.m_82520_(0.0, 0.7, 0.0), w);
        }
        return new Vec3[]{cam, look};
    }

    private static Vec3[] fans(double t) {
        Vec3 centre = ArenaVenue.middle();
        return new Vec3[]{centre.m_82520_(-42.0, 4.0, 10.0 - t * 0.06),
                centre.m_82520_(-70.0, 6.0, -6.0 + t * 0.05)};
    }

    private static Vec3[] boards(double t) {
        Vec3 centre = ArenaVenue.middle();
        double travel = 260.0;
        // Sweep runs from -27.28 to +27.28 over 260 ticks and then holds. At t = 130 it is 0.
        double sweep = -27.28 + Math.min(1.0, t / travel) * 27.28 * 2.0;
        // The look point travels 1.15 times as far sideways as the camera, which adds a slight
        // pan.
        return new Vec3[]{centre.m_82520_(sweep, 3.0, -48.0), centre.m_82520_(sweep * 1.15, 2.0, -62.0)};
    }

    private static Vec3[] orbit(Vec3 centre, double radius, double height, double degrees, Vec3 look) {
        double angle = Math.toRadians(degrees);
        // Zero degrees places the camera on the +x side of the centre, and 90 degrees places it on
        // the +z side.
        return new Vec3[]{centre.m_82520_(Math.cos(angle) * radius, height, Math.sin(angle) * radius), look};
    }

    private static Vec3[] benches(double t) {
        Vec3 centre = ArenaVenue.middle();
        return new Vec3[]{centre.m_82520_(0.0, 5.5, 10.0 - t * 0.05), centre.m_82520_(0.0, 1.5, -9.0)};
    }

    private static Vec3[] coach(EmberArenaKinds.Side side, double t) {
        Vec3 head = ArenaCoaches.head(side);
        Vec3 forward = ArenaCoaches.forward(side);
        // across is forward turned a quarter turn in the horizontal plane, negated for the right
        // side so the two coach shots mirror each other.
        Vec3 across = new Vec3(-forward.f_82481_, 0.0, forward.f_82479_).m_82490_(side == EmberArenaKinds.Side.LEFT ? 1.0 : -1.0);
        // Settle caps at 0.8 after about 67 ticks, pulling the camera from 5.2 to 4.4 blocks along
        // forward.
        double settle = Mth.m_14008_(t * 0.012, 0.0, 0.8);
        Vec3 cam = head.m_82549_(forward.m_82490_(5.2 - settle)).m_82549_(across.m_82490_(1.6)).m_82520_(0.0, -0.25, 0.0);
        return new Vec3[]{cam, head.m_82520_(0.0, 0.15, 0.0)};
    }
}

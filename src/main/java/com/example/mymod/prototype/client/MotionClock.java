package com.example.mymod.prototype.client;

import com.example.mymod.kingarmor.boss.client.arena.ArenaTimeStopClient;
import com.example.mymod.prototype.MotionActor;

// The clocks a motion actor is posed by: world time (from the arena time stop),
// the raw clip cursor, and the drawn clock that folds in impact freezes
// (ProtoImpacts).
public final class MotionClock {
    private MotionClock() {}

    // world time, as the arena time-stop client reports it for this entity
    public static double worldTime(MotionActor a, float pt) {
        return ArenaTimeStopClient.motionTime(a.motionEntity(), pt);
    }

    // The clip cursor, shifted by how far world time lags the game clock.
    // Not clamped to the clip.
    public static double rawArtTime(MotionActor a, float pt) {
        // Example: art time 10 and world time 95, with the game clock plus pt at 100, gives a raw
        // cursor of 5.
        return a.artTime(pt) + worldTime(a, pt) - (a.motionEntity().m_9236_().m_46467_() + pt);
    }

    // The drawn clock: world time outside a playing clip; inside one, world
    // time minus the gap between the raw cursor and its impact-adjusted
    // visual time.
    public static double drawn(MotionActor a, float pt) {
        double w = worldTime(a, pt);
        double raw = rawArtTime(a, pt);
        if (raw < 0.0 || raw >= a.motion().length()) return w; // not in a playing clip: follow along
        // Example: raw 12 with visual time 9 gives silent 3, so the drawn clock runs 3 behind
        // world time.
        double silent = raw - ProtoImpacts.visual(a, raw, w);
        return w - silent;
    }

    // The raw cursor, shifted by the same offset as the drawn clock.
    public static double artTime(MotionActor a, float pt) {
        // Inside a clip this comes out as the visual time from ProtoImpacts; outside one, drawn
        // equals world time, so it returns the raw cursor.
        return rawArtTime(a, pt) - (worldTime(a, pt) - drawn(a, pt));
    }
}

/*
 * Holds the fixed numbers of Beacon Slash and turns a dash index into its ticks, heading and hit
 * shapes. BeaconSlashCast uses these to move the king and test hits, and timeline builds the
 * move's schedule from the same hit ticks.
 */
package com.example.mymod.kingarmor.boss;

import com.example.mymod.combat.motion.MotionCurve;
import com.example.mymod.combat.motion.MoveTimeline;
import com.example.mymod.combat.motion.RolloutMoves;
import com.example.mymod.combat.motion.SkillGeometry;

import java.util.List;
import java.util.stream.IntStream;

import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/** Timing, reach and hit geometry of the Beacon Slash move. */
public final class BeaconSlashMotion {
    public static final int LOCK=10, WINDUP=12, DURATION=76, RECOVERY=24, COOLDOWN=360, COUNT=5, LEDGERS=10;
    public static final double MIN_RANGE=5, MAX_RANGE=14, START_ANGLE=50, ZIG_ANGLE=35, DASH=2.6, FINAL_DASH=3.2, RADIUS=3.2, HALF_ANGLE=70, WALL_WIDTH=1.6, HEIGHT=3, WEIGHT=6;
    public static final int DASH_TICKS=4; public static final float BASE_DAMAGE=.8F, CUT_DAMAGE=.5F, FINAL_DAMAGE=1, WALL_DAMAGE=.6F, TURN=5; public static final int FIRE_SECONDS=3, WALL_LIFE=12;
    private BeaconSlashMotion() {}

    /**
     * Cuts land at 16, 20, 24 and 28, then the last at 36, after a gap of eight ticks.
     */
    public static int hitTick(int index){ return index < 4 ? 16+index*4 : 36; }
    public static int wallTick(int index){ return 46+index*3; }
    public static int dashStart(int index){ return hitTick(index)-DASH_TICKS; }
    public static double dashLength(int index){ return index==DASH_TICKS ? FINAL_DASH : DASH; }
    /**
     * Dash 4 runs straight along the anchor; the others alternate, -35 degrees for even indices
     * and +35 for odd ones.
     */
    public static double yaw(float anchor, int index){ return anchor+(index==DASH_TICKS ? 0 : index%2==0 ? -ZIG_ANGLE : ZIG_ANGLE); }
    /**
     * A dash covers the four ticks ending at its hit tick, e.g. ages 13 to 16 for dash 0; other
     * ages return -1.
     */
    public static int dashIndex(int age){ for(int i=0; i<COUNT; i++) if(age>dashStart(i)&&age<=hitTick(i)) return i; return -1; }
    public static boolean eligible(double distance, Vec3 mouth, float aim, boolean readableTarget){ return readableTarget && distance>=MIN_RANGE && distance<=MAX_RANGE && SkillGeometry.cone(mouth, aim, START_ANGLE); }
    /**
     * Long.MIN_VALUE means never used, and it is tested first because current - last would
     * overflow.
     */
    public static boolean ready(long current, long last){ return last==Long.MIN_VALUE || current-last>=COOLDOWN; }
    public static boolean cutTouches(Vec3 mouth, float anchor, int index, AABB target){ return SkillGeometry.sector(mouth, yaw(anchor, index), RADIUS, HALF_ANGLE, HEIGHT, target); }
    public static boolean wallTouches(Vec3 from, Vec3 to, AABB target){ return SkillGeometry.segment(from, to, WALL_WIDTH, HEIGHT, target); }

    /**
     * Each dash is one strike hitting on its own tick, with a single-tick active window and a
     * follow-up after DURATION minus that tick, e.g. 76 - 16 = 60 for dash 0. No movement is set
     * here; BeaconSlashCast.move moves the king.
     */
    public static MoveTimeline timeline(){
        List<MoveTimeline.Strike> strikes=IntStream.range(0,COUNT).mapToObj(i -> new MoveTimeline.Strike(hitTick(i), new MoveTimeline.Window(0,LOCK-1), TURN, LOCK, new MoveTimeline.Window(hitTick(i),hitTick(i)), DURATION, RolloutMoves.same(MoveTimeline.Next.NEXT_MOVE, DURATION-hitTick(i), Double.MAX_VALUE))).toList();
        return new MoveTimeline("beacon_slash", DURATION, RECOVERY, strikes, new MoveTimeline.Window(DURATION,DURATION), MotionCurve.still(), MoveTimeline.Displacement.still());
    }
}

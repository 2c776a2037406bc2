/*
 * Holds the numbers and geometry of the ram charge: range and cooldown rules, the running window,
 * per-tick travel, the side-push direction, a radius clamp for motion, per-cast contact
 * bookkeeping and the shield overlap test. All of it is pure except Contacts, whose set lives for
 * one cast.
 */
package com.example.mymod.kingarmor.boss;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public final class RamMotion {
    public static final int COOLDOWN=300,STAGGER=10,PLAYER_SLOW_AMPLIFIER=4;
    public static final double MIN_RANGE=5,MAX_RANGE=14,SPEED=.9,MAX_TRAVEL=16,WIDTH=1.6,HEIGHT=2.4,SHIELD_GAP=.12,RELEASE_FORCE=1,SIDE_FORCE=.65,SIDE_LIFT=.15,RELEASE_LIFT=.2,CARRY_BREAK_RANGE=4,CONTACT_QUERY_RADIUS=4;
    public static final float SIDE_DAMAGE=.5f,WALL_DAMAGE=1.4f,RELEASE_DAMAGE=1;
    private RamMotion() {}
    public static boolean inRange(double distance){return distance>=MIN_RANGE&&distance<=MAX_RANGE;}
    /**
     * Testing the sentinel first avoids the overflow that now - Long.MIN_VALUE would cause.
     */
    public static boolean ready(long now,long lastStart){return lastStart==Long.MIN_VALUE||now-lastStart>=COOLDOWN;}
    /**
     * Twenty running ticks, 14 through 33.
     */
    public static boolean running(int tick){return tick>=14&&tick<34;}
    /**
     * Cumulative distance by the end of a tick: 0 before 14, 0.9 at 14, 15.3 at 30, capped at 16
     * from 31.
     */
    public static double travel(double tick){return Math.min(MAX_TRAVEL,Math.max(0,tick-14+1)*SPEED);}
    /**
     * Taken as a difference of cumulative travel, so the steps add up to exactly MAX_TRAVEL.
     */
    public static double step(int tick){return running(tick)?travel(tick)-travel(tick-1):0;}
    public static Vec3 direction(Vec3 from,Vec3 to){return WaningMoonMotion.direction(from,to);}
    /**
     * (-z,0,x) is horizontal and perpendicular to direction; it is flipped toward the side that
     * toward lies on, and a zero dot product keeps it unflipped.
     */
    public static Vec3 side(Vec3 direction,Vec3 toward){Vec3 base=new Vec3(-direction.f_82481_,0,direction.f_82479_);return base.m_82490_(base.m_82526_(toward)>=0?1:-1);}
    // Scales the horizontal motion so the end point stays within radius of the anchor
    public static Vec3 bounded(Vec3 start,Vec3 motion,Vec3 anchor,double radius){if(start.m_82549_(motion).m_82546_(anchor).m_82542_(1,0,1).m_165925_()<=radius*radius)return motion;
     // Sets up |offset + t·motion|² = radius² on the horizontal plane as a quadratic in t.
     Vec3 offset=start.m_82546_(anchor).m_82542_(1,0,1);double a=motion.m_165925_(),b=2*offset.m_82526_(motion.m_82542_(1,0,1)),c=offset.m_165925_()-radius*radius;
     // Returns zero when motion has no horizontal length or the start already lies outside the
     // radius.
     if(a<1.0e-12||c>1.0e-6)return Vec3.f_82478_;
     // Takes the larger root clamped to [0,1]; e.g. start at the anchor, motion 10 along x and
     // radius 4 give a=100, b=0, c=-16, t=0.4, so motion shrinks to 4.
     return motion.m_82490_(Math.max(0,Math.min(1,(-b+Math.sqrt(Math.max(0,b*b-4*a*c)))/(2*a))));}
    public enum Contact {NONE,CARRY,SIDE}
    public static final class Contacts {
        private final Set<UUID> touched=new HashSet<>();
        // The first foe hit is carried along, later ones are shoved aside, repeats are ignored
        public Contact claim(UUID foe){boolean first=touched.isEmpty();return !touched.add(foe)?Contact.NONE:first?Contact.CARRY:Contact.SIDE;}
    }
    // Separating-axis test of the swept shield rectangle against the box on the horizontal plane
    public static boolean touches(Vec3 rear,Vec3 front,AABB box){if(box.f_82292_<Math.min(rear.f_82480_,front.f_82480_)||box.f_82289_>Math.max(rear.f_82480_,front.f_82480_)+HEIGHT)return false;
     // The rectangle's axes are the charge direction and its horizontal perpendicular, centred
     // midway between rear and front.
     Vec3 axis=direction(rear,front),lateral=new Vec3(-axis.f_82481_,0,axis.f_82479_),center=rear.m_165921_(front,.5);
     // halfWidth is fixed while halfLength grows with the step; ex and ez are the box's horizontal
     // half extents.
     double halfLength=rear.m_82546_(front).m_165924_()/2,halfWidth=WIDTH/2,dx=(box.f_82288_+box.f_82291_)/2-center.f_82479_,dz=(box.f_82290_+box.f_82293_)/2-center.f_82481_,ex=(box.f_82291_-box.f_82288_)/2,ez=(box.f_82293_-box.f_82290_)/2;
     // Overlap must hold on all four axes (rectangle length, rectangle width, world x, world z);
     // the 1e-9 slack counts touching edges as contact.
     return Math.abs(dx*axis.f_82479_+dz*axis.f_82481_)<=halfLength+ex*Math.abs(axis.f_82479_)+ez*Math.abs(axis.f_82481_)+1.0e-9&&Math.abs(dx*lateral.f_82479_+dz*lateral.f_82481_)<=halfWidth+ex*Math.abs(lateral.f_82479_)+ez*Math.abs(lateral.f_82481_)+1.0e-9&&Math.abs(dx)<=ex+halfLength*Math.abs(axis.f_82479_)+halfWidth*Math.abs(lateral.f_82479_)+1.0e-9&&Math.abs(dz)<=ez+halfLength*Math.abs(axis.f_82481_)+halfWidth*Math.abs(lateral.f_82481_)+1.0e-9;}
}

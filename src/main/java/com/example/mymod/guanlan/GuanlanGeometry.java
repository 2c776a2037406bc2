/*
 * Turns a look vector into a unit direction on the ground plane, then tests whether a box's
 * horizontal footprint overlaps a rectangle reaching HEAVEN_LENGTH ahead and HEAVEN_WIDTH across.
 * inHeaven expects the unit direction that horizontal produces and ignores Y, so box height never
 * matters.
 */
package com.example.mymod.guanlan;

import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public final class GuanlanGeometry {
    private GuanlanGeometry(){}
    /**
     * A vector that is near zero once flattened falls back to the yaw facing: yaw 0 gives (0,0,1)
     * and yaw 90 gives (-1,0,0).
     */
    public static Vec3 horizontal(Vec3 vector,float yaw){Vec3 h=vector.m_82542_(1,0,1);if(h.m_82556_()>1.0e-8)return h.m_82541_();double r=Math.toRadians(yaw);return new Vec3(-Math.sin(r),0,Math.cos(r));}
    // Separating-axis test of the box's XZ footprint against a rectangle centred half its length ahead of the eye.
    public static boolean inHeaven(Vec3 eye,Vec3 direction,AABB box){double len=GuanlanRules.HEAVEN_LENGTH/2,wid=GuanlanRules.HEAVEN_WIDTH/2;Vec3 c=eye.m_82549_(direction.m_82490_(len));Vec3 d=new Vec3((box.f_82288_+box.f_82291_)/2-c.f_82479_,0,(box.f_82290_+box.f_82293_)/2-c.f_82481_);double e1x=(box.f_82291_-box.f_82288_)/2,e1z=(box.f_82293_-box.f_82290_)/2,ax=direction.f_82479_,az=direction.f_82481_,px=az,pz=-ax;return Math.abs(d.f_82479_)<=e1x+Math.abs(ax)*len+Math.abs(px)*wid&&Math.abs(d.f_82481_)<=e1z+Math.abs(az)*len+Math.abs(pz)*wid&&Math.abs(d.f_82479_*ax+d.f_82481_*az)<=len+e1x*Math.abs(ax)+e1z*Math.abs(az)&&Math.abs(d.f_82479_*px+d.f_82481_*pz)<=wid+e1x*Math.abs(px)+e1z*Math.abs(pz);}
}

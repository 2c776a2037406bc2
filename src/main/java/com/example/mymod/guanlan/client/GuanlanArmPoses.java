/*
 * Drives the third-person arm and torso pose for players performing a blade action. A custom
 * ArmPose is registered once during client setup. It is reported for the main hand only while
 * GuanlanPresentation has a performance for that entity. Its callback samples the action's
 * keyframes at the current partial tick and blends the result into the model. RELEASE_RING also
 * spins the whole player render.
 */
package com.example.mymod.guanlan.client;

import com.example.mymod.guanlan.GuanlanBlade;
import com.mojang.math.Axis;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderPlayerEvent;
import net.minecraftforge.client.extensions.common.IClientItemExtensions;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;

@Mod.EventBusSubscriber(modid="fantasyweapons",value=Dist.CLIENT)
public final class GuanlanArmPoses {
    /**
     * Stays null until client setup registers the pose; until then EXTENSIONS returns null and the
     * default pose applies.
     */
    private static HumanoidModel.ArmPose pose;
    /**
     * When set, apply leaves the model untouched.
     */
    static boolean firstPersonArm;
    public static final IClientItemExtensions EXTENSIONS=new IClientItemExtensions(){@Override public HumanoidModel.ArmPose getArmPose(LivingEntity e,InteractionHand h,ItemStack s){return h==InteractionHand.MAIN_HAND&&pose!=null?(GuanlanPresentation.performance(e.m_19879_())==null?null:pose):null;}};
    private GuanlanArmPoses(){}
    /**
     * Pose creation is queued onto the main thread, and the null check keeps it from being
     * registered more than once.
     */
    @Mod.EventBusSubscriber(modid="fantasyweapons",value=Dist.CLIENT,bus=Mod.EventBusSubscriber.Bus.MOD)
    public static final class Setup{private Setup(){}@SubscribeEvent public static void clientSetup(FMLClientSetupEvent e){e.enqueueWork(()->{if(pose==null)pose=HumanoidModel.ArmPose.create("GUANLAN",false,GuanlanArmPoses::apply);});}}
    private record Key(double time,double[] frame){}
    /**
     * Frame layout: 0–2 main-arm rotation, 3–5 off-arm rotation, 6 torso yaw, 7 main weight
     * (always 1 in keys), 8 the off arm's share of that weight. Times are in the units of
     * Performance.motionAge.
     */
    private static Key k(double time,double rx,double ry,double rz,double lx,double ly,double lz,double yaw,double offhand){return new Key(time,new double[]{rx,ry,rz,lx,ly,lz,yaw,1,offhand});}
    private static Key[] keys(GuanlanBlade.Action a){return switch(a){
        case SLASH_1->new Key[]{k(1.0,-1.95,1.0,0,-0.4,0.15,0,0.58,0.5),k(1.7,-1.8,0.75,0,-0.35,0.1,0,0.48,0.5),k(2.3,-1.55,-0.2,0,-0.2,0,0,0,0.5),k(2.9,-1.35,-1.0,0,-0.1,-0.1,0,-0.5,0.5),k(3.6,-1.25,-1.25,0,-0.1,-0.15,0,-0.62,0.5),k(5.4,-1.2,-1.05,0,-0.1,-0.1,0,-0.48,0.5)};
        case SLASH_2->new Key[]{k(1,-0.6,-1.15,0.1,-0.3,0.2,0,-0.56,0.5),k(1.6,-0.75,-1,0.1,-0.3,0.2,0,-0.46,0.5),k(2.25,-1.8,-0.1,0,-0.2,0,0,0,0.5),k(2.95,-2.5,0.75,-0.2,-0.1,-0.1,0,0.42,0.5),k(3.7,-2.75,0.88,-0.25,-0.1,-0.1,0,0.52,0.5),k(5.5,-2.55,0.72,-0.2,-0.1,-0.1,0,0.40,0.5)};
        case SLASH_3->new Key[]{k(1.0,-3.05,0.42,-0.25,-1.3,0.45,0,0.36,1),k(1.8,-2.95,0.35,-0.25,-1.25,0.4,0,0.30,1),k(2.45,-1.8,0,0,-0.8,0.2,0,0,1),k(3.0,-0.7,-0.45,0.1,-0.35,0,0,-0.42,1),k(3.5,-0.4,-0.6,0.1,-0.2,0,0,-0.52,1),k(4.2,-0.55,-0.52,0.1,-0.25,0,0,-0.44,1),k(6.2,-0.6,-0.5,0.1,-0.3,0,0,-0.40,1)};
        case STILL->new Key[]{k(2.5,-1.0,-0.62,0,-0.95,0.55,0,0,1)};case BLOCK_RING->new Key[]{k(1,-0.85,-0.55,0,-0.8,0.5,0,0,1),k(6.5,-0.7,1.1,0,-0.4,0.3,0,0.7,1)};case RELEASE_RING->new Key[]{k(0.55,-1.55,0.40,0,-0.5,0,0,0.2,1),k(1.35,-1.55,-0.9,0,-0.5,-0.2,0,-0.4,1),k(1.9,-1.40,-1.0,0,-0.3,-0.2,0,-0.45,1)};case BLOCK_HEAVEN->new Key[]{k(1.00,-0.85,-0.55,0,-0.80,0.50,0,0,1),k(6.5,-3.0,-0.2,0,-2.95,0.2,0,0,1)};case RELEASE_HEAVEN->new Key[]{k(0.8,-2,-0.1,0,-2,0.1,0,0,1),k(1.5,-0.45,-0.15,0,-0.45,0.15,0,0,1)};case RETURN->new Key[0];};}
    // Slashes follow a Catmull-Rom spline through the keys; other actions ease between keys, hold the last one, then return to the vanilla pose.
    public static double[] sample(GuanlanPresentation.Performance p,double tick){if(p==null)return VANILLA.clone();double age=p.motionAge(tick);GuanlanBlade.Action a=p.action;Key[] ks=keys(a);double[] e=p.armEntry==null?VANILLA:p.armEntry,end=ks.length==0?e:ks[ks.length-1].frame;if(a.isSlash()&&ks.length>0&&age<ks[ks.length-1].time){int n=ks.length+1,i=0;while(i<n-2&&age>=t(ks,i+1))i++;double a0=t(ks,i),a1=t(ks,i+1),u=Math.max(0,Math.min(1,(age-a0)/(a1-a0)));if(i==0)u=u*u*(3-2*u)*0.5+u*0.5;double[] p0=f(ks,e,Math.max(0,i-1)),p1=f(ks,e,i),p2=f(ks,e,i+1),p3=f(ks,e,Math.min(n-1,i+2));double[] out=new double[p1.length];for(int j=0;j<out.length;j++)out[j]=0.5*(2*p1[j]+(-p0[j]+p2[j])*u+(2*p0[j]-5*p1[j]+4*p2[j]-p3[j])*u*u+(-p0[j]+3*p1[j]-3*p2[j]+p3[j])*u*u*u);out[7]=Math.max(0,Math.min(1,out[7]));out[8]=Math.max(0,Math.min(1,out[8]));return out;}if(ks.length>0&&age<ks[ks.length-1].time){double t0=0;double[] pv=e;for(Key key:ks){if(age<key.time)return mix(pv,key.frame,GuanlanPresentation.smooth((age-t0)/(key.time-t0)));t0=key.time;pv=key.frame;}}if(age<a.hold)return end.clone();double u=GuanlanPresentation.smooth((age-a.hold)/a.ret);return mix(end,VANILLA,u);}
    private static double t(Key[] ks,int i){return i==0?0:ks[i-1].time;}private static double[] f(Key[] ks,double[] e,int i){return i==0?e:ks[i-1].frame;}
    private static final double[] VANILLA={-Math.PI/10,0,0,0,0,0,0,0,0};
    private static double[] mix(double[] a,double[] b,double u){double[] r=new double[a.length];for(int i=0;i<r.length;i++)r[i]=a[i]+(b[i]-a[i])*u;return r;}
    /**
     * Each rotation is lerped from the model's current value toward the sample by weight w. The
     * off arm uses s[8]·w and is skipped below 0.001. q mirrors y, z and yaw when the main arm is
     * the left one. A nonzero yaw twists the torso and moves both arm pivots around a radius-5
     * circle so the shoulders follow: at yaw 0 the right pivot sits at x −5 and the left at +5.
     */
    private static void apply(HumanoidModel<?> m,LivingEntity e,HumanoidArm a){if(firstPersonArm)return;GuanlanPresentation.Performance p=GuanlanPresentation.performance(e.m_19879_());if(p==null)return;double[] s=sample(p,GuanlanPresentation.now(Minecraft.m_91087_().m_91296_()));boolean r=a==HumanoidArm.RIGHT;float q=r?1:-1;ModelPart main=r?m.f_102811_:m.f_102812_,off=r?m.f_102812_:m.f_102811_;float w=(float)s[7],wo=(float)(s[8]*s[7]);main.f_104203_=Mth.m_14179_(w,main.f_104203_,(float)s[0]);main.f_104204_=Mth.m_14179_(w,main.f_104204_,q*(float)s[1]);main.f_104205_=Mth.m_14179_(w,main.f_104205_,q*(float)s[2]);if(wo>0.001f){off.f_104203_=Mth.m_14179_(wo,off.f_104203_,(float)s[3]);off.f_104204_=Mth.m_14179_(wo,off.f_104204_,q*(float)s[4]);off.f_104205_=Mth.m_14179_(wo,off.f_104205_,q*(float)s[5]);}float yaw=q*(float)s[6]*w;if(Math.abs(yaw)>1.0e-4f){m.f_102810_.f_104204_=yaw;m.f_102811_.f_104202_=Mth.m_14031_(yaw)*5;m.f_102811_.f_104200_=-Mth.m_14089_(yaw)*5;m.f_102812_.f_104202_=-Mth.m_14031_(yaw)*5;m.f_102812_.f_104200_=Mth.m_14089_(yaw)*5;m.f_102811_.f_104204_+=yaw;m.f_102812_.f_104204_+=yaw;}}
    /**
     * Acts only during RELEASE_RING. Progress eases from motion age 0.2 to 2.4, and the render
     * turns by 360·u degrees, reversed for a left main arm. Nothing is applied at u 0 or 1.
     */
    @SubscribeEvent public static void spin(RenderPlayerEvent.Pre e){GuanlanPresentation.Performance p=GuanlanPresentation.performance(e.getEntity().m_19879_());if(p==null||p.action!=GuanlanBlade.Action.RELEASE_RING)return;double u=GuanlanPresentation.smooth((p.motionAge(GuanlanPresentation.now(e.getPartialTick()))-0.2)/2.2);if(u<=0||u>=1)return;float sign=e.getEntity().m_5737_()==HumanoidArm.RIGHT?1:-1;e.getPoseStack().m_252781_(Axis.f_252436_.m_252977_((float)(360*sign*u)));}
}

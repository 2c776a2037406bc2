/*
 * Shows a client-side visual for a charm resurgence: handle queues an Effect stamped with the
 * level's game time, then plays sounds, spawns particles and may notify the HUD. The tick handler
 * drops effects once they are DURATION ticks old, and onRenderLevel draws every queued effect
 * within range as translucent quads, picking the departure or arrival figure by the packet's
 * visual. EFFECTS and activeLevel are shared by all handlers with no locking, and both are cleared
 * on logout, when the level disappears, or when a different level instance appears.
 */
package com.example.mymod.charm.client;

import com.example.mymod.client.FxBuffers;
import com.example.mymod.client.ShaderCompat;
import com.example.mymod.networking.GuardianCharmResurgenceVisualPacket;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix4f;

@Mod.EventBusSubscriber(modid = "fantasyweapons", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class GuardianCharmResurgenceRenderer {
    /**
     * Lifetime in ticks; progress is elapsed/DURATION, so 8 ticks in gives progress 0.5.
     */
    private static final double DURATION = 16.0;
    /**
     * Squared so it compares directly with squared distances; the limit is 96 blocks.
     */
    private static final double MAX_DISTANCE_SQR = 96.0 * 96.0;
    /**
     * Once full, handle evicts index 0 before adding, so the list stays in arrival order and the
     * oldest effect goes first.
     */
    private static final int MAX_EFFECTS = 24;
    private static final List<Effect> EFFECTS = new ArrayList<>();
    /**
     * The level whose effects EFFECTS holds; ensureLevel compares by identity to notice a world
     * change.
     */
    private static ClientLevel activeLevel;

    private GuardianCharmResurgenceRenderer(){}

    public static void handle(GuardianCharmResurgenceVisualPacket packet){
        Minecraft minecraft=Minecraft.m_91087_();
        ClientLevel level=minecraft.f_91073_;
        if(level==null)return;
        ensureLevel(level);
        if(EFFECTS.size()>=MAX_EFFECTS)EFFECTS.remove(0);
        // startedAt is the whole-tick game time, so the renderer adds the partial tick to get a
        // smooth elapsed value.
        EFFECTS.add(new Effect(packet,level.m_46467_()));playSound(level,packet);spawnMotes(level,packet);
        // Only an ARRIVAL whose playerId matches the local player's entity id triggers the HUD
        // effect.
        if(packet.visual()==GuardianCharmResurgenceVisualPacket.Visual.ARRIVAL&&minecraft.f_91074_!=null&&minecraft.f_91074_.m_19879_()==packet.playerId())GuardianCharmHudRenderer.triggerResurgence();
    }

    /**
     * Runs only in the END phase; with no level it clears everything, otherwise it removes effects
     * with elapsed >= 16, for example one started at 100 goes at time 116.
     */
    @SubscribeEvent public static void onClientTick(TickEvent.ClientTickEvent event){if(event.phase!=TickEvent.Phase.END)return;ClientLevel level=Minecraft.m_91087_().f_91073_;if(level==null){clear();return;}ensureLevel(level);double now=level.m_46467_();EFFECTS.removeIf(effect->now-effect.startedAt>=DURATION);}

    // Also render in the late pass used when a shader pack is active.
    static{ShaderCompat.replayInLatePass(GuardianCharmResurgenceRenderer::onRenderLevel);}

    @SubscribeEvent
    public static void onRenderLevel(RenderLevelStageEvent event){
        if(ShaderCompat.skipStage())return;
        if(event.getStage()!=RenderLevelStageEvent.Stage.AFTER_PARTICLES||EFFECTS.isEmpty())return;
        Minecraft minecraft=Minecraft.m_91087_();
        ClientLevel level=minecraft.f_91073_;
        if(level==null)return;
        ensureLevel(level);
        Vec3 camera=minecraft.f_91063_.m_109153_().m_90583_();
        double now=level.m_46467_()+event.getPartialTick();
        PoseStack poseStack=event.getPoseStack();
        MultiBufferSource.BufferSource source=FxBuffers.get();
        // One consumer serves every effect and is flushed at the end, after the pose is popped.
        VertexConsumer consumer=source.m_6299_(RenderType.m_110502_());
        poseStack.m_85836_();
        // Shifts the pose by the negative camera position so world-space vertex coordinates come
        // out camera-relative.
        poseStack.m_85837_(-camera.f_82479_,-camera.f_82480_,-camera.f_82481_);
        Matrix4f matrix4f=poseStack.m_85850_().m_252922_();
        for(Effect effect:EFFECTS){
            // Effects farther than 96 blocks from the camera are skipped but stay queued until the
            // tick handler expires them.
            if(effect.position().m_82557_(camera)>MAX_DISTANCE_SQR)continue;
            double elapsed=now-effect.startedAt;
            if(effect.packet.visual()==GuardianCharmResurgenceVisualPacket.Visual.DEPARTURE)renderDeparture(consumer,matrix4f,effect,camera,elapsed);
            else renderArrival(consumer,matrix4f,effect,camera,elapsed);
        }
        poseStack.m_85849_();
        source.m_109912_(RenderType.m_110502_());
    }

    private static void renderDeparture(VertexConsumer consumer,Matrix4f pose,Effect effect,Vec3 camera,double elapsed){
        // Rise completes in the first 16% of progress and fade runs from 30% to the end: at
        // progress 0.08 rise is smooth(0.5)=0.5, at 0.65 fade is 1-smooth(0.5)=0.5.
        float progress=Mth.m_14036_((float)(elapsed/DURATION),0F,1F);
        float rise=smooth(Mth.m_14036_(progress/0.16F,0F,1F));
        float fade=1F-smooth(Mth.m_14036_((progress-0.30F)/0.70F,0F,1F));
        Vec3 center=effect.position().m_82520_(0,0.04,0);
        Vec3 right=effect.right();
        Vec3 forward=effect.forward();
        Vec3 low=center.m_82520_(0,0.72,0);
        Vec3 high=center.m_82520_(0,1.35,0);
        Vec3 crown=center.m_82520_(0,1.74,0);
        float alpha=fade*rise;
        drawCrossRibbon(consumer,pose,low,high,0.026,0.62F,0.94F,1.00F,alpha*0.82F);
        drawCrossRibbon(consumer,pose,high.m_82549_(right.m_82490_(-0.42)),high.m_82549_(right.m_82490_(0.42)),0.023,1.00F,0.88F,0.54F,alpha*0.72F);
        drawCrossRibbon(consumer,pose,high.m_82549_(right.m_82490_(-0.34)),low.m_82549_(right.m_82490_(-0.22)).m_82549_(forward.m_82490_(0.04)),0.020,0.62F,0.94F,1.00F,alpha*0.64F);
        drawCrossRibbon(consumer,pose,high.m_82549_(right.m_82490_(0.34)),low.m_82549_(right.m_82490_(0.22)).m_82549_(forward.m_82490_(0.04)),0.020,0.62F,0.94F,1.00F,alpha*0.64F);
        drawCrossRibbon(consumer,pose,low.m_82549_(right.m_82490_(-0.10)),center.m_82549_(right.m_82490_(-0.22)),0.022,1.00F,0.88F,0.54F,alpha*0.66F);
        drawCrossRibbon(consumer,pose,low.m_82549_(right.m_82490_(0.10)),center.m_82549_(right.m_82490_(0.22)),0.022,1.00F,0.88F,0.54F,alpha*0.66F);
        drawBillboardStar(consumer,pose,crown,camera,0.23+rise*0.05,effect.rotation(),0.68F,0.96F,1.00F,alpha*0.78F);
        drawBillboardStar(consumer,pose,high.m_82549_(forward.m_82490_(0.04)),camera,0.38+rise*0.08,-effect.rotation()*0.45,1.00F,0.87F,0.48F,alpha);
        // The ring uses fade alone, so it shows from the first frame and widens from 0.48 to 2.23
        // as progress goes from 0 to 1.
        drawGroundRing(consumer,pose,center,0.48+smooth(progress)*1.75,20,0.67F,0.94F,1.00F,fade*0.58F);
    }

    private static void renderArrival(VertexConsumer consumer,Matrix4f pose,Effect effect,Vec3 camera,double elapsed){
        float progress=Mth.m_14036_((float)(elapsed/DURATION),0F,1F);
        // Expansion completes in the first 14% and fade starts at 58%, so both rings and ribbons
        // stay at full strength between those points.
        float expansion=smooth(Mth.m_14036_(progress/0.14F,0F,1F));
        float fade=1F-smooth(Mth.m_14036_((progress-0.58F)/0.42F,0F,1F));
        Vec3 center=effect.position().m_82520_(0,0.035,0);
        Vec3 orbCenter=center.m_82520_(0,1.10,0);
        // Shrinks from 2.55 toward zero and stops at 0.08; at progress 1 smooth gives 1, so the
        // radius is the 0.08 floor.
        double radius=Math.max(0.08,2.55*(1.0-smooth(progress)));
        drawGroundRing(consumer,pose,center,radius,24,0.70F,0.96F,1.00F,expansion*fade*0.78F);
        drawGroundRing(consumer,pose,center.m_82520_(0,0.015,0),Math.max(0.04,radius-0.14),12,1.00F,0.84F,0.42F,expansion*fade*0.74F);
        // Eight ribbons sit 45 degrees apart and turn 2.4 radians over the lifetime; odd indices
        // orbit at 0.77 of the radius and even ones at 0.55, and heights step 0.17 from 0.20 to
        // 1.39.
        for(int index=0;index<8;index++){
            double angle=effect.rotation()+index*Math.PI*0.25+progress*2.4;
            double orbitRadius=radius*(0.55+(index&1)*0.22);
            Vec3 start=center.m_82520_(Math.cos(angle)*orbitRadius,0.20+index*0.17,Math.sin(angle)*orbitRadius);
            drawCrossRibbon(consumer,pose,start.m_82520_(0,0.26,0),start,0.014,0.65F,0.94F,1.00F,expansion*fade*0.68F);
        }
        // The star peaks at the midpoint: size 0.28 at progress 0 and 1, and 0.74 at 0.5.
        drawBillboardStar(consumer,pose,orbCenter,camera,0.28+(1.0-Math.abs(progress*2.0-1.0))*0.46,effect.rotation()-progress*0.8,1.00F,0.89F,0.52F,expansion*fade);
    }

    private static void drawCrossRibbon(VertexConsumer consumer,Matrix4f pose,Vec3 start,Vec3 end,double width,float red,float green,float blue,float alpha){
        Vec3 difference=end.m_82546_(start);
        // Skips zero-length segments and nearly invisible alpha rather than emitting degenerate
        // quads.
        if(difference.m_82556_()<1.0E-7||alpha<=0.002F)return;
        Vec3 direction=difference.m_82541_();
        Vec3 upOffset=new Vec3(0,width,0);
        // The second quad is offset sideways, perpendicular to the ribbon and to world up, so the
        // two planes cross and stay visible from any angle; for a vertical ribbon the cross
        // product is zero and a fixed x offset is used.
        Vec3 side=direction.m_82537_(new Vec3(0,1,0));
        side=side.m_82556_()<1.0E-7?new Vec3(width,0,0):side.m_82541_().m_82490_(width);
        quad(consumer,pose,start.m_82549_(upOffset),end.m_82549_(upOffset),end.m_82546_(upOffset),start.m_82546_(upOffset),red,green,blue,alpha);
        quad(consumer,pose,start.m_82549_(side),end.m_82549_(side),end.m_82546_(side),start.m_82546_(side),red,green,blue,alpha*0.78F);
    }

    private static void drawBillboardStar(VertexConsumer consumer,Matrix4f pose,Vec3 center,Vec3 camera,double radius,double angle,float red,float green,float blue,float alpha){
        Vec3 toCamera=camera.m_82546_(center);
        // A camera exactly at the center falls back to facing +z so normalizing does not divide by
        // zero.
        if(toCamera.m_82556_()<1.0E-7)toCamera=new Vec3(0,0,1);
        Vec3 normal=toCamera.m_82541_();
        Vec3 right=new Vec3(0,1,0).m_82537_(normal);
        // Looking straight along the vertical makes the cross product vanish, so +x serves as the
        // right axis.
        if(right.m_82556_()<1.0E-7)right=new Vec3(1,0,0);
        right=right.m_82541_();
        Vec3 up=normal.m_82537_(right).m_82541_();
        // axis1 and axis2 are right and up turned by angle; two long thin diamonds along them form
        // a four-pointed star, and two fainter, shorter ones on the diagonals fill the gaps.
        Vec3 axis1=right.m_82490_(Math.cos(angle)).m_82549_(up.m_82490_(Math.sin(angle)));
        Vec3 axis2=up.m_82490_(Math.cos(angle)).m_82546_(right.m_82490_(Math.sin(angle)));
        drawDiamond(consumer,pose,center,axis1,axis2,radius*0.25,radius,red,green,blue,alpha);
        drawDiamond(consumer,pose,center,axis1,axis2,radius,radius*0.25,red,green,blue,alpha*0.94F);
        Vec3 diagonal1=axis1.m_82549_(axis2).m_82541_();
        Vec3 diagonal2=axis2.m_82546_(axis1).m_82541_();
        drawDiamond(consumer,pose,center,diagonal1,diagonal2,radius*0.14,radius*0.58,red,green,blue,alpha*0.62F);
        drawDiamond(consumer,pose,center,diagonal1,diagonal2,radius*0.58,radius*0.14,red,green,blue,alpha*0.62F);
    }

    private static void drawDiamond(VertexConsumer consumer,Matrix4f pose,Vec3 center,Vec3 axis1,Vec3 axis2,double amount1,double amount2,float red,float green,float blue,float alpha){
        // Vertices go around axis2+, axis1+, axis2-, axis1-, so amount1 and amount2 are the
        // half-extents along each axis.
        quad(consumer,pose,center.m_82549_(axis2.m_82490_(amount2)),center.m_82549_(axis1.m_82490_(amount1)),center.m_82546_(axis2.m_82490_(amount2)),center.m_82546_(axis1.m_82490_(amount1)),red,green,blue,alpha);
    }

    private static void drawGroundRing(VertexConsumer consumer,Matrix4f pose,Vec3 center,double radius,int segments,float red,float green,float blue,float alpha){
        if(alpha<=0.002F)return;
        double width=0.035;
        // Each segment covers 66% of its arc, leaving a gap to the next one.
        for(int index=0;index<segments;index++){
            // With 20 segments each step spans 18 degrees and the drawn part about 11.9; inner is
            // clamped to 0.01 so a tiny radius does not flip the band.
            double angle0=Math.PI*2.0*index/segments;
            double angle1=Math.PI*2.0*(index+0.66)/segments;
            double inner=Math.max(0.01,radius-width);
            double outer=radius+width;
            quad(consumer,pose,
                    center.m_82520_(Math.cos(angle0)*inner,0,Math.sin(angle0)*inner),
                    center.m_82520_(Math.cos(angle0)*outer,0,Math.sin(angle0)*outer),
                    center.m_82520_(Math.cos(angle1)*outer,0,Math.sin(angle1)*outer),
                    center.m_82520_(Math.cos(angle1)*inner,0,Math.sin(angle1)*inner),
                    red,green,blue,alpha);
        }
    }

    private static void quad(VertexConsumer consumer,Matrix4f pose,Vec3 a,Vec3 b,Vec3 c,Vec3 d,float red,float green,float blue,float alpha){
        // Emits the four corners in the given order, so callers pass them around the quad's
        // outline.
        vertex(consumer,pose,a,red,green,blue,alpha);vertex(consumer,pose,b,red,green,blue,alpha);vertex(consumer,pose,c,red,green,blue,alpha);vertex(consumer,pose,d,red,green,blue,alpha);
    }

    private static void vertex(VertexConsumer consumer,Matrix4f pose,Vec3 position,float red,float green,float blue,float alpha){
        // Coordinates must already be camera-relative, because the pose matrix includes the camera
        // translation from onRenderLevel.
        consumer.m_252986_(pose,(float)position.f_82479_,(float)position.f_82480_,(float)position.f_82481_).m_85950_(red,green,blue,alpha).m_5752_();
    }

    private static void playSound(ClientLevel level,GuardianCharmResurgenceVisualPacket packet){
        if(packet.visual()==GuardianCharmResurgenceVisualPacket.Visual.DEPARTURE){
            play(level,packet,SoundEvents.f_215762_,0.52F,1.36F);
            play(level,packet,SoundEvents.f_11738_,0.46F,1.54F);
            play(level,packet,SoundEvents.f_276532_,0.42F,0.84F);
        }else{
            play(level,packet,SoundEvents.f_11736_,0.50F,1.44F);
            play(level,packet,SoundEvents.f_11859_,0.30F,1.58F);
            play(level,packet,SoundEvents.f_144243_,0.46F,1.72F);
        }
    }

    private static void play(ClientLevel level,GuardianCharmResurgenceVisualPacket packet,SoundEvent sound,float volume,float pitch){
        // Every sound is placed one block above the packet position.
        level.m_7785_(packet.x(),packet.y()+1.0,packet.z(),sound,SoundSource.PLAYERS,volume,pitch,false);
    }

    private static void spawnMotes(ClientLevel level,GuardianCharmResurgenceVisualPacket packet){
        // Motes are evenly spaced, then all turned by the seed's low 6 bits times 0.037, at most
        // 63*0.037≈2.33 radians.
        int count=packet.visual()==GuardianCharmResurgenceVisualPacket.Visual.DEPARTURE?10:14;
        for(int index=0;index<count;index++){
            double angle=Math.PI*2.0*index/count+(packet.seed()&63L)*0.037;
            double radius=packet.visual()==GuardianCharmResurgenceVisualPacket.Visual.DEPARTURE?0.30:1.35;
            double x=packet.x()+Math.cos(angle)*radius;
            double z=packet.z()+Math.sin(angle)*radius;
            // Departure motes start close (0.30) and drift outward; arrival motes start wide
            // (1.35) and drift inward, as the negative speed reverses the direction.
            double outward=packet.visual()==GuardianCharmResurgenceVisualPacket.Visual.DEPARTURE?0.026:-0.045;
            // Every third mote uses the first particle type; heights cycle through five levels
            // 0.28 apart, starting 0.20 above the packet position.
            level.m_7106_(index%3==0?ParticleTypes.f_123810_:ParticleTypes.f_175827_,x,packet.y()+0.20+(index%5)*0.28,z,Math.cos(angle)*outward,0.018,Math.sin(angle)*outward);
        }
    }

    // Smoothstep of the value clamped to [0, 1].
    private static float smooth(float value){
        // For example 0.25 gives 0.0625*2.5=0.15625, and 0.5 stays 0.5.
        float clamped=Mth.m_14036_(value,0F,1F);
        return clamped*clamped*(3F-2F*clamped);
    }

    private static void ensureLevel(ClientLevel level){if(activeLevel==level)return;EFFECTS.clear();activeLevel=level;}
    @SubscribeEvent public static void onLogout(ClientPlayerNetworkEvent.LoggingOut event){clear();}
    /**
     * Also resets the HUD's client state, so logout or a missing level clears both.
     */
    private static void clear(){EFFECTS.clear();activeLevel=null;GuardianCharmHudRenderer.resetClientState();}

    private record Effect(GuardianCharmResurgenceVisualPacket packet,long startedAt){
        private Vec3 position(){return new Vec3(packet.x(),packet.y(),packet.z());}
        /**
         * Yaw 0 gives (0,0,1) and yaw 90 gives (-1,0,0).
         */
        private Vec3 forward(){double radians=Math.toRadians(packet.yaw());return new Vec3(-Math.sin(radians),0,Math.cos(radians));}
        /**
         * Forward rotated a quarter turn in the horizontal plane: forward (0,0,1) gives right
         * (1,0,0).
         */
        private Vec3 right(){Vec3 forward=forward();return new Vec3(forward.f_82481_,0,-forward.f_82479_);}
        /**
         * Maps the seed's low 16 bits onto 0 to 2π, so each effect gets a stable starting
         * rotation.
         */
        private double rotation(){return (packet.seed()&0xFFFFL)/65535.0*Math.PI*2.0;}
    }
}

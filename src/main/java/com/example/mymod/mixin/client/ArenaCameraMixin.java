/*
 * Runs after vanilla has positioned the camera each frame. It asks the cinematic sources for a
 * frame in a fixed order: ArenaDirector, UsurperTurnCamera, ElsurunJudgment, ElsurunCall,
 * UsurperFinaleCamera, then CourtFinale. The first non-null frame's yaw, pitch and position
 * overwrite the camera. The shadowed f_90560_ flag is set from that source's self() answer, or to
 * false for the three sources that have no self(). With no frame, the vanilla setup stands.
 */
package com.example.mymod.mixin.client;

import com.example.mymod.kingarmor.boss.client.arena.ArenaDirector;
import com.example.mymod.kingarmor.boss.court.client.CourtFinale;
import com.example.mymod.prototype.usurper.client.UsurperFinaleCamera;
import com.example.mymod.prototype.usurper.client.UsurperTurnCamera;
import com.example.mymod.unsetting.client.ElsurunCall;
import com.example.mymod.unsetting.client.ElsurunJudgment;

import net.minecraft.client.Camera;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Lets the cinematic cameras take over the shot; the first one that supplies a frame wins.
 */
@Mixin(Camera.class)
abstract class ArenaCameraMixin {

    @Shadow
    protected abstract void m_90581_(Vec3 pos);

    @Shadow
    protected abstract void m_90572_(float yaw, float pitch);

    @Shadow
    private boolean f_90560_;

    @Inject(method = "setup", at = @At("TAIL"))
    private void fw$broadcastCamera(BlockGetter level, Entity focused, boolean detached,
                                    boolean mirrored, float partialTick, CallbackInfo ci) {
        ArenaDirector.Frame frame = ArenaDirector.camera(partialTick);
        if (frame == null) {
            frame = UsurperTurnCamera.camera(partialTick);
        }
        // Some scenes film the player's own body, so the camera has to count as detached.
        boolean opening = false;
        if (frame == null) {
            frame = ElsurunJudgment.camera(partialTick);
            // Each later block runs only while frame is still null, so opening always comes from
            // the same source as the winning frame. For example, a non-null ElsurunJudgment frame
            // skips the ElsurunCall and UsurperFinaleCamera checks.
            opening = frame != null && ElsurunJudgment.self(partialTick);
        }
        if (frame == null) {
            frame = ElsurunCall.camera(partialTick);
            opening = frame != null && ElsurunCall.self(partialTick);
        }
        if (frame == null) {
            frame = UsurperFinaleCamera.camera(partialTick);
            opening = frame != null && UsurperFinaleCamera.self(partialTick);
        }
        if (frame == null) {
            frame = CourtFinale.camera(partialTick);
        }
        if (frame == null) {
            return;
        }
        this.m_90572_(frame.yaw(), frame.pitch());
        this.m_90581_(frame.pos());
        // Written even when opening is false, so a winning frame from ArenaDirector,
        // UsurperTurnCamera or CourtFinale always clears the flag.
        this.f_90560_ = opening;
    }
}

package com.example.mymod.unsetting.client;

import com.example.mymod.kingarmor.boss.court.client.CourtFinale;
import com.example.mymod.prototype.usurper.client.UsurperFinaleCamera;
import com.example.mymod.prototype.usurper.client.UsurperTurnCamera;

import net.minecraft.client.Minecraft;
import net.minecraft.util.Mth;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderHandEvent;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Hides the player's hand while any cinematic camera is filming.
 */
@Mod.EventBusSubscriber(modid = "fantasyweapons", value = Dist.CLIENT)
public final class DirectorShot {

    /**
     * Holds the last value pushed to the renderer, so it is only called when the filming state
     * flips.
     */
    private static boolean hidden = false;

    private DirectorShot() {
    }

    /**
     * Whether any cinematic camera is currently active.
     */
    public static boolean filming() {
        return ElsurunCall.filming() || ElsurunJudgment.filming() || UsurperTurnCamera.filming()
                || UsurperFinaleCamera.filming() || CourtFinale.filming();
    }

    /**
     * Whether the given position is under the open sky.
     */
    public static boolean openSky(Level level, Vec3 feet) {
        // Flooring sends negative coordinates down, so -0.5 maps to column -1, not 0.
        int x = Mth.m_14107_(feet.f_82479_);
        int z = Mth.m_14107_(feet.f_82481_);
        // Open if nothing motion-blocking stands more than 2.5 blocks above the feet.
        return level.m_6924_(Heightmap.Types.MOTION_BLOCKING, x, z) <= feet.f_82480_ + 2.5D;
    }

    /**
     * Highest priority cancels the hand before lower-priority listeners run.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void hand(RenderHandEvent event) {
        if (filming()) {
            event.setCanceled(true);
        }
    }

    /**
     * Updates the renderer's hand flag once per frame, only when the filming state changes.
     */
    @SubscribeEvent
    public static void frame(RenderLevelStageEvent event) {
        // The stage event fires for several stages each frame. Acting only on AFTER_SKY keeps this
        // to one check per frame.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_SKY) {
            return;
        }
        boolean wanted = filming();
        if (wanted == hidden) {
            return;
        }
        hidden = wanted;
        // The flag is the inverse of filming, so the hand is turned off while any camera films.
        Minecraft.m_91087_().f_91063_.m_172736_(!wanted);
    }
}

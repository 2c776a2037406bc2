package com.example.mymod.kingarmor.relic.client;

import com.example.mymod.client.FovKicks;
import com.example.mymod.networking.MeteorVfxPacket;

import net.minecraft.client.Minecraft;
import net.minecraft.util.Mth;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ComputeFovModifierEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * The meteor ability's camera feel, added into the FOV: short kicks on each phase (negative
 * narrows, positive widens) and a sustained widening while diving.
 */
@Mod.EventBusSubscriber(modid = "fantasyweapons", value = Dist.CLIENT)
public final class MeteorFallFeel {
    private static float kick;
    private static float kickO;
    private static float fall;
    private static float fallO;
    /**
     * Set by DIVE; cleared by IMPACT, by STOP, or when no glaive is found.
     */
    private static boolean diving;

    private MeteorFallFeel() {
    }

    /** Applies the camera response for the given phase. */
    public static void cue(MeteorVfxPacket.Phase phase) {
        // DIVE only sets the flag; the widening builds up over the ticks.
        switch (phase) {
            case STOMP -> kick(-0.07F);
            case LAUNCH -> kick(0.05F);
            case EMBED -> kick(-0.045F);
            case PULL -> kick(0.045F);
            case ASCENT -> kick(0.06F);
            case DIVE -> diving = true;
            case IMPACT -> {
                diving = false;
                kick(-0.13F);
            }
            case STOP -> diving = false;
            default -> {}
        }
    }

    /** A stronger kick replaces the current one; a weaker one adds half its strength. */
    private static void kick(float f) {
        // E.g. a -0.13 IMPACT over a 0.06 ASCENT replaces it. A 0.045 PULL over a -0.07 STOMP
        // gives -0.0475.
        kick = Math.abs(f) > Math.abs(kick) ? f : kick + 0.5F * f;
    }

    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        if (event.phase != TickEvent.Phase.END) return;
        Minecraft mc = Minecraft.m_91087_();
        kickO = kick;
        // Same 72% decay as CavalryFeel, snapping to zero below 0.001.
        kick *= 0.72F;
        if (Math.abs(kick) < 1.0e-3F) kick = 0.0F;

        // Drop the dive once the glaive is gone, in case no STOP arrived.
        if (mc.f_91074_ == null || MeteorVfxRenderer.glaive(mc.f_91074_, 0f) == null) {
            diving = false;
        }
        fallO = fall;
        // Eases in faster than it eases out.
        fall += ((diving ? 1.0F : 0.0F) - fall) * (diving ? 0.45F : 0.3F);
        // Snapping to zero lets onFov skip. At 0.3 per tick, fall takes 20 ticks to drop from 1
        // below 0.001.
        if (fall < 1.0e-3F) fall = 0.0F;
    }

    @SubscribeEvent
    public static void onFov(ComputeFovModifierEvent event) {
        // Skips only when both layers are exactly zero, which the snaps in the tick handler allow.
        if (kick == 0.0F && kickO == 0.0F && fall == 0.0F && fallO == 0.0F) return;
        float partialTick = Minecraft.m_91087_().m_91296_();
        float kickAnim = Mth.m_14179_(partialTick, kickO, kick);
        // A full dive widens the FOV by 14%; fall 0.5 with no kick gives 1.07.
        float fallAnim = 0.14F * Mth.m_14179_(partialTick, fallO, fall);
        FovKicks.offer(event, 1.0F + kickAnim + fallAnim);
    }
}

package com.example.mymod.kingarmor.relic.client;

import com.example.mymod.client.FovKicks;
import com.example.mymod.networking.IronCavalryVisualPacket;

import net.minecraft.client.Minecraft;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ComputeFovModifierEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * The Iron Cavalry camera feel: two layers added into the FOV.
 *
 * <p><b>Ride speed</b> widens the lens up to 9% at top mount speed, eased so it never jumps.</p>
 *
 * <p><b>Kicks</b> briefly widen or narrow the FOV on strikes, stomps and landed hits, decaying
 * each tick.</p>
 *
 * <p>Both layers pass through {@link FovKicks}.</p>
 */
@Mod.EventBusSubscriber(modid = "fantasyweapons", value = Dist.CLIENT)
public final class CavalryFeel {
    /**
     * speed is the eased 0..1 ride factor. kick and kickO are this tick's and last tick's kick,
     * interpolated in onFov.
     */
    private static float speed;
    private static float kick;
    private static float kickO;

    private CavalryFeel() {
    }

    /** A kick for the given visual cue. */
    public static void cue(IronCavalryVisualPacket.Visual visual) {
        switch (visual) {
            case GLAIVE_STRIKE, FINISHER_SWEEP -> kick(0.06F);
            case STOMP, RE_STOMP -> kick(-0.07F);
            default -> {}
        }
    }

    /** A landed hit. */
    public static void hit() {
        kick(-0.05F);
    }

    /** A stronger kick replaces the current one; a weaker one adds half its strength. */
    private static void kick(float f) {
        // E.g. a kick of 0.06 followed by -0.05 gives 0.06 - 0.025 = 0.035. A following -0.07
        // would replace it outright.
        kick = Math.abs(f) > Math.abs(kick) ? f : kick + 0.5F * f;
    }

    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        if (event.phase != TickEvent.Phase.END) return;
        Minecraft mc = Minecraft.m_91087_();

        kickO = kick;
        // Each tick keeps 72%, so a 0.06 kick drops below 0.001 after 13 ticks and snaps to zero.
        kick *= 0.72F;
        if (Math.abs(kick) < 1.0e-3F) kick = 0.0F;

        float target = 0.0F;
        if (mc.f_91074_ != null && ClientIronCavalryState.isActive()) {
            Entity ride = mc.f_91074_.m_20202_();
            if (ride != null) {
                // Blocks per tick over two axes, scaled so 0.62 maps to 1 and clamped to 0..1. For
                // example, 0.31 gives 0.5.
                double blocksPerTick = Math.sqrt((ride.m_20185_() - ride.f_19854_) * (ride.m_20185_() - ride.f_19854_)
                        + (ride.m_20189_() - ride.f_19856_) * (ride.m_20189_() - ride.f_19856_));
                target = (float) Mth.m_14008_(blocksPerTick / 0.62, 0.0, 1.0);
            }
        }
        // Moves 12% of the remaining gap each tick. With no mount the target is 0, and speed eases
        // back down.
        speed += (target - speed) * 0.12F;
    }

    @SubscribeEvent
    public static void onFov(ComputeFovModifierEvent event) {
        // speed only approaches zero without snapping, so it is compared against a threshold. The
        // kicks snap to exactly 0.
        if (speed < 1.0e-3F && kick == 0.0F && kickO == 0.0F) return;

        float partialTick = Minecraft.m_91087_().m_91296_();
        float kickAnim = Mth.m_14179_(partialTick, kickO, kick);
        // E.g. speed 1 with no kick gives 1.09, the full 9% widening.
        FovKicks.offer(event, 1.0F + 0.09F * speed + kickAnim);
    }
}

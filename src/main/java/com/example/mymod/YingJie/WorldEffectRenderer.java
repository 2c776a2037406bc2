/*
 * Sends an incoming world-effect type to its client renderer, passing center, tip and start index
 * unchanged; only the falling-star impact type produces anything.
 */
package com.example.mymod.YingJie;

import com.example.mymod.YingJie.client.fx.YingJieFxRenderer;
import com.example.mymod.networking.WorldEffectPacket;

import net.minecraft.world.phys.Vec3;

/**
 * 按需访问的渲染门面。
 */
public final class WorldEffectRenderer {

    private WorldEffectRenderer() {}

    public static void playEffect(WorldEffectPacket.EffectType effect,
                                  Vec3 center, Vec3 tip, int startIndex) {
        if (effect == WorldEffectPacket.EffectType.LUO_ZHAO_XING_IMPACT) {
            YingJieFxRenderer.luoImpact(center, tip, startIndex);
        }
    }
}

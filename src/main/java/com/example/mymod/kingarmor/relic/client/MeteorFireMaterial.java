/*
 * Defines a render type drawn with a custom shader, stores the shader instance when Forge loads
 * shaders, and updates its FireTime uniform before use. Callers must check prepare's result,
 * because the shader is absent until registration completes.
 */
package com.example.mymod.kingarmor.relic.client;

import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.io.IOException;

import net.minecraft.client.renderer.RenderStateShard;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RegisterShadersEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * The combustion shell's material: a {@code RenderType} using the custom
 * {@code meteor_combustion} shader, whose {@code FireTime} uniform scrolls with game time.
 */
@Mod.EventBusSubscriber(modid = "fantasyweapons", value = Dist.CLIENT,
        bus = Mod.EventBusSubscriber.Bus.MOD)
public final class MeteorFireMaterial extends RenderType {
    private static ShaderInstance shader;

    /**
     * The shader shard takes a supplier, so the lambda reads whichever shader instance is current
     * when the type is drawn, not the null present at class load.
     */
    public static final RenderType FIRE = m_173215_(
            "meteor_combustion", DefaultVertexFormat.f_85818_, VertexFormat.Mode.QUADS,
            1 << 16, false, true,
            RenderType.CompositeState.m_110628_()
                    .m_173292_(new RenderStateShard.ShaderStateShard(() -> shader))
                    .m_110685_(f_110139_)
                    .m_110661_(f_110110_)
                    .m_110663_(f_110113_)
                    .m_110687_(f_110115_)
                    .m_110691_(false));

    /**
     * Never called; subclassing RenderType only grants access to its protected factory and state
     * shards.
     */
    private MeteorFireMaterial(String name, VertexFormat format, VertexFormat.Mode mode,
                               int bufferSize, boolean affectsCrumbling, boolean sortOnUpload,
                               Runnable setupState, Runnable clearState) {
        super(name, format, mode, bufferSize, affectsCrumbling, sortOnUpload,
                setupState, clearState);
    }

    @SubscribeEvent
    public static void register(RegisterShadersEvent event) throws IOException {
        // The callback runs with each loaded instance, which replaces the stored shader on every
        // reload.
        event.registerShader(new ShaderInstance(event.getResourceProvider(),
                new ResourceLocation("fantasyweapons", "meteor_combustion"),
                DefaultVertexFormat.f_85818_), loaded -> shader = loaded);
    }

    /** Sets the scroll uniform from game time; false while the shader isn't loaded. */
    static boolean prepare(double gameTime) {
        if (shader == null) return false;
        // Dividing by 20 turns ticks into seconds. Wrapping at 4096 keeps the float precise on
        // long-running worlds: 100000 ticks is 5000 seconds, which wraps to 904.
        shader.m_173356_("FireTime").m_5985_((float) ((gameTime / 20.0) % 4096.0));
        return true;
    }
}

/*
 * Defines the render type used for every royal duel glow shape: quads in the standard format, a
 * buffer of 256·1024, and sorting on upload. The output target comes from Bloom.output(). The
 * class extends RenderType so that the protected state shards can be reached from its static
 * initializer.
 */
package com.example.mymod.kingarmor.boss.client;

import com.example.mymod.client.Bloom;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexFormat;

import net.minecraft.client.renderer.RenderType;

final class RoyalLight extends RenderType {
    static final RenderType GLOW = RenderType.m_173215_(
            "fantasyweapons_royal_light",
            DefaultVertexFormat.f_85815_,
            VertexFormat.Mode.QUADS,
            256 * 1024,
            false,
            true,
            CompositeState.m_110628_()
                    .m_173292_(f_173091_)
                    .m_110685_(f_110136_)
                    .m_110663_(f_110113_)
                    .m_110687_(f_110115_)
                    .m_110675_(Bloom.output())
                    .m_110691_(false));

    /**
     * Never called. It exists only to satisfy the RenderType constructor for this subclass.
     */
    private RoyalLight(
            String name,
            VertexFormat format,
            VertexFormat.Mode mode,
            int bufferSize,
            boolean affectsCrumbling,
            boolean sortOnUpload,
            Runnable setup,
            Runnable clear
    ) {
        super(name, format, mode, bufferSize, affectsCrumbling, sortOnUpload,
                setup, clear);
    }
}

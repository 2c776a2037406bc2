/*
 * Holds one static immediate buffer source with no fixed render types, handed out by get to every
 * effect that draws into the shared batch.
 */
package com.example.mymod.client;

import com.mojang.blaze3d.vertex.BufferBuilder;

import java.util.Map;

import net.minecraft.client.renderer.MultiBufferSource;

/**
 * The shared batch the mod's world effects draw into. Bloom and ShaderCompat end it once the
 * effects of a pass are queued, so the glow is on screen before the composite. Built like the
 * private batches of the dragontongue effects, but with no fixed types: every effect material
 * goes through the one builder, and a change of material ends the previous one's batch.
 */
public final class FxBuffers {
    /**
     * Created once, when the class loads, and shared for the whole session; 1 << 20 is the
     * builder's initial size in bytes.
     */
    private static final MultiBufferSource.BufferSource BUFFERS =
            MultiBufferSource.m_109900_(Map.of(), new BufferBuilder(1 << 20));

    private FxBuffers() {
    }

    public static MultiBufferSource.BufferSource get() {
        return BUFFERS;
    }
}

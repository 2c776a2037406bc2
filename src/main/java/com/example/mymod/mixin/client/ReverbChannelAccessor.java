/*
 * Exposes a sound Channel's source handle and its initialized flag so mod code can reach the
 * source and check the flag.
 */
package com.example.mymod.mixin.client;

import com.mojang.blaze3d.audio.Channel;

import java.util.concurrent.atomic.AtomicBoolean;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(Channel.class)
public interface ReverbChannelAccessor {
    @Accessor("source")
    int fw$reverbSource();

    @Accessor("initialized")
    AtomicBoolean fw$reverbInitialized();
}

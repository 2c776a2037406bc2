// Stand-in for Minecraft 1.20.1's com.mojang.blaze3d.audio.Channel (plain replacement; the real game can't be had here).
package com.mojang.blaze3d.audio;

import java.util.concurrent.atomic.AtomicBoolean;

/** An OpenAL source; there is no audio device, so none is ever created. */
public class Channel {
    private final int f_83642_;
    private final AtomicBoolean f_83643_ = new AtomicBoolean(true);

    private Channel(int source) {
        this.f_83642_ = source;
    }
}

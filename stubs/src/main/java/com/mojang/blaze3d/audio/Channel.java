// Stand-in for Minecraft 1.20.1's com.mojang.blaze3d.audio.Channel (plain replacement; the real game can't be had here).
package com.mojang.blaze3d.audio;

/** An OpenAL source; there is no audio device, so none is ever created. */
public class Channel {
    private final int source;
    private boolean initialized = true;

    private Channel(int source) {
        this.source = source;
    }
}

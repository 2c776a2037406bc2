// Stand-in for Minecraft 1.20.1's net.minecraft.client.sounds.AudioStream (plain replacement; the real game can't be had here).
package net.minecraft.client.sounds;

import java.io.Closeable;
import java.io.IOException;
import java.nio.ByteBuffer;
import javax.sound.sampled.AudioFormat;

public interface AudioStream extends Closeable {
    AudioFormat m_6206_();

    ByteBuffer m_7118_(int size) throws IOException;
}

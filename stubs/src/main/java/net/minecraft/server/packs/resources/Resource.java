// Stand-in for Minecraft 1.20.1's net.minecraft.server.packs.resources.Resource (plain replacement; the real game can't be had here).
package net.minecraft.server.packs.resources;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

/** One file of a pack, opened on demand. */
public class Resource {
    @FunctionalInterface
    public interface IoSupplier {
        InputStream get() throws IOException;
    }

    private final String sourcePackId;
    private final IoSupplier streamSupplier;

    /**
     * Takes a pack id string; the game's Resource takes the pack itself and also carries a
     * metadata supplier.
     */
    public Resource(String sourcePackId, IoSupplier streamSupplier) {
        this.sourcePackId = sourcePackId;
        this.streamSupplier = streamSupplier;
    }

    public String m_215506_() {
        return sourcePackId;
    }

    public InputStream m_215507_() throws IOException {
        return streamSupplier.get();
    }

    public BufferedReader m_215508_() throws IOException {
        return new BufferedReader(new InputStreamReader(m_215507_(), StandardCharsets.UTF_8));
    }
}

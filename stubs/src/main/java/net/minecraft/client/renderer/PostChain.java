// Stand-in for Minecraft 1.20.1's net.minecraft.client.renderer.PostChain (plain replacement; the real game can't be had here).
package net.minecraft.client.renderer;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds no passes and loads nothing, so closing closes none.
 */
public class PostChain implements AutoCloseable {
    private final List<PostPass> passes = new ArrayList<>();

    @Override
    public void close() {
        passes.forEach(PostPass::close);
    }
}

// Stand-in for Minecraft 1.20.1's net.minecraft.network.chat.contents.LiteralContents (plain replacement; the real game can't be had here).
package net.minecraft.network.chat.contents;

import net.minecraft.network.chat.ComponentContents;

public record LiteralContents(String f_237368_) implements ComponentContents {
    @Override
    public String text() {
        return f_237368_;
    }
}

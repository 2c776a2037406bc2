// Stand-in for Minecraft 1.20.1's net.minecraft.network.chat.ComponentContents (plain replacement; the real game can't be had here).
package net.minecraft.network.chat;

public interface ComponentContents {
    ComponentContents f_237124_ = new ComponentContents() {
        @Override
        public String text() {
            return "";
        }

        @Override
        public String toString() {
            return "empty";
        }
    };

    /** The plain text this content shows (translations resolved). */
    String text();
}

// Stand-in for Minecraft 1.20.1's net.minecraft.client.resources.language.LanguageManager (plain replacement; the real game can't be had here).
package net.minecraft.client.resources.language;

public class LanguageManager {
    private String selected = "en_us";

    public String m_264236_() {
        // Always en_us in this stub; the game returns the language chosen in its options.
        return selected;
    }
}

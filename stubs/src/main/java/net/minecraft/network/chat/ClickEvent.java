// Stand-in for Minecraft 1.20.1's net.minecraft.network.chat.ClickEvent (plain replacement; the real game can't be had here).
package net.minecraft.network.chat;

public record ClickEvent(ClickEvent.Action m_130622_, String m_130623_) {
    public enum Action {
        OPEN_URL, OPEN_FILE, RUN_COMMAND, SUGGEST_COMMAND, CHANGE_PAGE, COPY_TO_CLIPBOARD
    }
}

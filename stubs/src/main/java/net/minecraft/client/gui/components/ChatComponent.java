// Stand-in for Minecraft 1.20.1's net.minecraft.client.gui.components.ChatComponent (plain replacement; the real game can't be had here).
package net.minecraft.client.gui.components;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;

/** The chat log: messages are kept (newest first) and also printed, since there is no screen to show them. */
public class ChatComponent {
    private final Minecraft minecraft;
    private final List<Component> allMessages = new ArrayList<>();
    private final List<String> recentChat = new ArrayList<>();

    public ChatComponent(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    public void m_93785_(Component message) {
        allMessages.add(0, message);
        if (allMessages.size() > 100) {
            allMessages.remove(allMessages.size() - 1);
        }
        System.out.println("[CHAT] " + message.getString());
    }

    public void m_93795_(boolean clearSentMessages) {
        allMessages.clear();
        if (clearSentMessages) {
            recentChat.clear();
        }
    }

    /**
     * Stays empty in this stub, as nothing here adds to it; the game records each sent message in
     * it.
     */
    public List<String> m_93797_() {
        return recentChat;
    }
}

/*
 * Sends one line of expedition narration or dialogue from server to client, with its speaker and
 * its fade-in, stay and fade-out durations; handle queues
 * ClientPacketHandler.showExpeditionDialogue on the game thread.
 */
package com.example.mymod.networking;

import com.example.mymod.client.ClientPacketHandler;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraftforge.network.NetworkEvent;

public record ExpeditionDialoguePacket(Channel channel, Speaker speaker, Component text,
                                       int fadeIn, int stay, int fadeOut) {
    /**
     * Channel and speaker arrive as ordinals. An id outside the enum falls back to DIALOGUE or
     * NONE instead of throwing.
     */
    public ExpeditionDialoguePacket(FriendlyByteBuf buf) {
        this(Channel.fromNetworkId(buf.m_130242_()), Speaker.fromNetworkId(buf.m_130242_()),
                buf.m_130238_(), buf.m_130242_(), buf.m_130242_(), buf.m_130242_());
    }

    public void toBytes(FriendlyByteBuf buf) {
        // Ordinals tie the wire meaning to constant order, so reordering or inserting constants in
        // Channel or Speaker changes what each id decodes to.
        buf.m_130130_(channel.ordinal());
        buf.m_130130_(speaker.ordinal());
        buf.m_130083_(text);
        buf.m_130130_(fadeIn);
        buf.m_130130_(stay);
        buf.m_130130_(fadeOut);
    }

    public void handle(Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        context.enqueueWork(() -> ClientPacketHandler.showExpeditionDialogue(this));
        context.setPacketHandled(true);
    }

    public enum Channel {
        NARRATION,
        DIALOGUE;

        private static Channel fromNetworkId(int id) {
            Channel[] values = values();
            // With only two constants, an id of 5 returns DIALOGUE, as does any negative id.
            return id >= 0 && id < values.length ? values[id] : DIALOGUE;
        }
    }

    public enum Speaker {
        NONE,
        CROWNLESS_EXPEDITION,
        WHITE_BANNER_CAPTAIN,
        NEW_KING;

        private static Speaker fromNetworkId(int id) {
            Speaker[] values = values();
            return id >= 0 && id < values.length ? values[id] : NONE;
        }
    }
}

/*
 * Sends a player's reply to a court panel to the server as three fields, written and read in the
 * order token, kind, value, and hands it to EmberThroneEpilogueManager.courtReply on the game
 * thread.
 */
package com.example.mymod.kingarmor.boss.court;

import com.example.mymod.kingarmor.boss.EmberThroneEpilogueManager;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

/**
 * The player's answer to a court conversation panel. {@code token} names the panel it answers;
 * {@code kind} is 0 for a beat to animate, 1 for a chosen option, 2 to continue past the last line
 * and 3 when the player closed the panel; {@code value} is the beat or the option index.
 */
public record CourtReplyPacket(int token, int kind, int value) {

	public CourtReplyPacket(final FriendlyByteBuf buf) {
		this(buf.m_130242_(), buf.m_130242_(), buf.m_130242_());
	}

	public void encode(final FriendlyByteBuf buf) {
		buf.m_130130_(this.token);
		buf.m_130130_(this.kind);
		buf.m_130130_(this.value);
	}

	public void handle(final Supplier<NetworkEvent.Context> supplier) {
		final NetworkEvent.Context context = supplier.get();
		context.enqueueWork(() -> {
			// Replies from non-player origins have no sender and are dropped.
			final ServerPlayer player = context.getSender();
			// This handler does not check kind or value, so a kind outside 0..3 reaches courtReply
			// just as it was sent.
			if (player != null) EmberThroneEpilogueManager.courtReply(player, this);
		});
		context.setPacketHandled(true);
	}
}

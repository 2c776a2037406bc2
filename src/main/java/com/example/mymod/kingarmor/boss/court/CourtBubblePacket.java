/*
 * Carries one speech bubble from server to client: encode writes five fields, the buffer
 * constructor reads them back, and handle passes the record to CourtBubbles.receive on the game
 * thread.
 */
package com.example.mymod.kingarmor.boss.court;

import com.example.mymod.kingarmor.boss.court.client.CourtBubbles;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/**
 * Shows a speech bubble over a court figure: the text, its colour, how many ticks it stays, and
 * whether the figure acts it out.
 */
public record CourtBubblePacket(int entityId, Component text, int color, int ticks, boolean act) {

	/**
	 * entityId and ticks use the m_130130_/m_130242_ pair while color uses writeInt/readInt, so a
	 * change to any one field's encoding must be made on both sides.
	 */
	public CourtBubblePacket(final FriendlyByteBuf buf) {
		// Reads follow encode() field by field in the same order.
		this(buf.m_130242_(), buf.m_130238_(), buf.readInt(), buf.m_130242_(), buf.readBoolean());
	}

	public void encode(final FriendlyByteBuf buf) {
		buf.m_130130_(this.entityId);
		buf.m_130083_(this.text);
		buf.writeInt(this.color);
		buf.m_130130_(this.ticks);
		buf.writeBoolean(this.act);
	}

	public void handle(final Supplier<NetworkEvent.Context> supplier) {
		final NetworkEvent.Context context = supplier.get();
		// The nested supplier keeps the client class from loading on a server.
		context.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () ->
				() -> CourtBubbles.receive(this)));
		// The packet is marked handled at once, though the bubble appears only when the queued
		// work runs; on a dedicated server the queued work does nothing.
		context.setPacketHandled(true);
	}
}

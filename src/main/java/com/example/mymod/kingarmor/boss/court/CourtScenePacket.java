package com.example.mymod.kingarmor.boss.court;

import com.example.mymod.kingarmor.boss.court.client.CourtDialogueScreen;

import java.util.List;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/**
 * Sends a piece of conversation to the player's dialogue screen.
 *
 * <p>Text travels as resolved {@link Component}s. Lines, options, the {@code then} flag and the
 * figures on stage are sent together.
 */
public record CourtScenePacket(int token, String actor, List<Line> lines, List<Option> options, boolean then,
		List<Figure> figures) {

	/** One spoken line: who speaks, the subject, and the text. */
	public record Line(String who, String subject, Component text) {}

	/** A choice offered to the player; {@code index} identifies it. */
	public record Option(int index, Component label) {}

	/** An actor id bound to the entity that represents it. */
	public record Figure(String actor, int entityId) {}

	public CourtScenePacket(final FriendlyByteBuf buf) {
		// Reads must follow encode() field by field in the same order. The string limit of 16 is
		// passed on both sides and the two must stay equal.
		this(buf.m_130242_(),
				buf.m_130136_(16),
				buf.m_236845_(b -> new Line(b.m_130136_(16), b.m_130136_(16), b.m_130238_())),
				buf.m_236845_(b -> new Option(b.m_130242_(), b.m_130238_())),
				buf.readBoolean(),
				buf.m_236845_(b -> new Figure(b.m_130136_(16), b.m_130242_())));
	}

	public void encode(final FriendlyByteBuf buf) {
		buf.m_130130_(this.token);
		buf.m_130072_(this.actor, 16);
		buf.m_236828_(this.lines, (b, line) -> {
			b.m_130072_(line.who, 16);
			b.m_130072_(line.subject, 16);
			b.m_130083_(line.text);
		});
		buf.m_236828_(this.options, (b, option) -> {
			b.m_130130_(option.index);
			b.m_130083_(option.label);
		});
		buf.writeBoolean(this.then);
		buf.m_236828_(this.figures, (b, figure) -> {
			b.m_130072_(figure.actor, 16);
			b.m_130130_(figure.entityId);
		});
	}

	/** Whether this packet carries nothing further, ending the conversation. */
	public boolean closes() {
		// A packet with no lines and no options still keeps the conversation open when then is
		// set.
		return this.lines.isEmpty() && this.options.isEmpty() && !this.then;
	}

	public void handle(final Supplier<NetworkEvent.Context> supplier) {
		final NetworkEvent.Context context = supplier.get();
		// The work runs on the main thread. Under DistExecutor the screen call happens only on the
		// client, and the nested supplier keeps the screen class from loading on a server.
		context.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () ->
				() -> CourtDialogueScreen.receive(this)));
		context.setPacketHandled(true);
	}
}

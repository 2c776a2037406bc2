package com.example.mymod.siegebreaker;

import com.example.mymod.siegebreaker.client.SiegebreakerClient;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/**
 * The Siegebreaker's network protocol in one place: what the client sends
 * ({@link Input}) and what the server tells watchers to animate
 * ({@link Visual}, {@link Impact}, {@link Ground}).
 */
public final class SiegebreakerPackets {

	private SiegebreakerPackets() {}

	/** Client → server: a press/release intent with a client sequence number. */
	public record Input(int kind, long sequence) {
		/**
		 * Kinds travel in a single byte, so new constants must stay in byte range.
		 */
		public static final int ATTACK = 0;
		public static final int USE_PRESS = 1;
		public static final int USE_RELEASE = 2;
		public static final int QUAKE = 3;

		public Input(FriendlyByteBuf buf) {
			// Fields are read in exactly the order encode writes them; changing one side without
			// the other misreads every later field.
			this(buf.readByte(), buf.m_130258_());
		}

		public void encode(FriendlyByteBuf buf) {
			buf.writeByte(kind);
			buf.m_130103_(sequence);
		}

		public void handle(Supplier<NetworkEvent.Context> ctx) {
			ServerPlayer sender = ctx.get().getSender();
			// The sender is taken before queueing; the combat input then runs on the main thread
			// and is dropped when no player sent the packet.
			ctx.get().enqueueWork(() -> {
				if (sender != null) {
					SiegebreakerCombat.input(sender, kind);
				}
			});
			ctx.get().setPacketHandled(true);
		}
	}

	/** Server → watchers: one emitted move (or a cancel) with its start tick. */
	public record Visual(int entityId, int move, int arg, long start) {
		public static final int L1 = 0;
		public static final int L2 = 1;
		public static final int L3 = 2;
		public static final int RAISE = 3;
		public static final int SLAM = 4;
		public static final int QUAKE = 5;
		public static final int CANCEL = 6;

		public Visual(FriendlyByteBuf buf) {
			// Read order mirrors encode field for field; move is a single byte.
			this(buf.m_130242_(), buf.readByte(), buf.m_130242_(), buf.m_130258_());
		}

		public void encode(FriendlyByteBuf buf) {
			buf.m_130130_(entityId);
			buf.writeByte(move);
			buf.m_130130_(arg);
			buf.m_130103_(start);
		}

		public void handle(Supplier<NetworkEvent.Context> ctx) {
			// The double supplier keeps SiegebreakerClient from being loaded unless running on the
			// client, so a dedicated server can receive this packet without client code.
			ctx.get().enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
					() -> () -> SiegebreakerClient.accept(this)));
			ctx.get().setPacketHandled(true);
		}
	}

	/** Server → watchers: an impact at a position, with radius and count. */
	public record Impact(int entityId, int kind, double x, double y, double z, float radius, int count) {
		public static final int SWING = 0, SLAM = 1, QUAKE_SLAM = 2, QUAKE_PULSE = 4;

		public Impact(FriendlyByteBuf buf) {
			this(buf.m_130242_(), buf.readByte(), buf.readDouble(), buf.readDouble(), buf.readDouble(),
					buf.readFloat(), buf.m_130242_());
		}

		public void encode(FriendlyByteBuf buf) {
			buf.m_130130_(entityId);
			buf.writeByte(kind);
			buf.writeDouble(x);
			buf.writeDouble(y);
			buf.writeDouble(z);
			buf.writeFloat(radius);
			buf.m_130130_(count);
		}

		public void handle(Supplier<NetworkEvent.Context> ctx) {
			ctx.get().enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
					() -> () -> SiegebreakerClient.accept(this)));
			ctx.get().setPacketHandled(true);
		}
	}

	/**
	 * Quake body state: position, level, radius, end tick and the id of a
	 * body merged into it.
	 */
	public record Ground(int op, int id, int merged, double x, double y, double z,
			int level, float radius, long ends) {
		public static final int QUAKE = 2, QUAKE_GONE = 3;

		public Ground(FriendlyByteBuf buf) {
			// Order mirrors encode, with merged before the coordinates; level is sent as a single
			// byte.
			this(buf.readByte(), buf.m_130242_(), buf.m_130242_(), buf.readDouble(), buf.readDouble(),
					buf.readDouble(), buf.readByte(), buf.readFloat(), buf.m_130258_());
		}

		public void encode(FriendlyByteBuf buf) {
			buf.writeByte(op);
			buf.m_130130_(id);
			buf.m_130130_(merged);
			buf.writeDouble(x);
			buf.writeDouble(y);
			buf.writeDouble(z);
			buf.writeByte(level);
			buf.writeFloat(radius);
			buf.m_130103_(ends);
		}

		public void handle(Supplier<NetworkEvent.Context> ctx) {
			ctx.get().enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
					() -> () -> SiegebreakerClient.accept(this)));
			ctx.get().setPacketHandled(true);
		}
	}
}

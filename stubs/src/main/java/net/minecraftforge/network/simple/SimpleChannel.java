// Stand-in for Forge 47's net.minecraftforge.network.simple.SimpleChannel (plain replacement; the real Forge can't be had here).
package net.minecraftforge.network.simple;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.function.Supplier;

import io.netty.buffer.Unpooled;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.network.protocol.game.ClientboundCustomPayloadPacket;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.NetworkRegistry;
import net.minecraftforge.network.PacketDistributor;

/**
 * A channel of indexed messages. Sending encodes the message (its index byte, then its encoder's
 * bytes) into a FriendlyByteBuf. A message to the server is received at once; a message to a client
 * travels as a custom payload packet on the player's connection, which this process's client (when it
 * runs one) handles in order with the game's packets. The receiving side reads the index, decodes
 * the message with the registered decoder and hands it to the registered handler, with a
 * NetworkEvent.Context naming the direction and, for messages to the server, the sending player.
 * A message whose registered direction is not the way it is sent is refused.
 */
public class SimpleChannel {
    private final ResourceLocation name;
    private final Map<Class<?>, Message<?>> byType = new HashMap<>();
    private final Map<Integer, Message<?>> byIndex = new HashMap<>();

    public SimpleChannel(ResourceLocation name) {
        this.name = name;
    }

    private record Message<M>(Class<M> type, int index, Optional<NetworkDirection> direction,
            BiConsumer<M, FriendlyByteBuf> encoder, Function<FriendlyByteBuf, M> decoder,
            BiConsumer<M, Supplier<NetworkEvent.Context>> consumer) {
    }

    public <M> MessageBuilder<M> messageBuilder(Class<M> type, int id, NetworkDirection direction) {
        return new MessageBuilder<>(this, type, id, Optional.of(direction));
    }

    private synchronized <M> void add(Message<M> message) {
        if (message.index < 0 || message.index > 255) {
            throw new IllegalArgumentException("Message index " + message.index + " of " + message.type.getName()
                    + " does not fit the index byte of channel " + name);
        }
        if (byIndex.containsKey(message.index)) {
            throw new IllegalArgumentException("Duplicate message index " + message.index + " on channel " + name);
        }
        if (byType.containsKey(message.type)) {
            throw new IllegalArgumentException("Message " + message.type.getName() + " registered twice on channel " + name);
        }
        byIndex.put(message.index, message);
        byType.put(message.type, message);
    }

    /** Sends a message to the server, as this process's client (its player is the sender). */
    public <M> void sendToServer(M message) {
        ServerPlayer sender = NetworkRegistry.localPlayer();
        // With no server player the message is dropped with a log line, whereas Forge fails on the
        // missing client connection.
        if (sender == null) {
            System.err.println("[" + name + "] no connection to a server: " + message.getClass().getName() + " is not sent");
            return;
        }
        // The server's handler runs on the calling thread before this returns, unlike Forge, where
        // the message crosses the connection and is handled later on the server thread.
        deliver(message, NetworkDirection.PLAY_TO_SERVER, sender);
    }

    public <M> void send(PacketDistributor.PacketTarget target, M message) {
        if (target.getDirection() == NetworkDirection.PLAY_TO_SERVER) {
            sendToServer(message);
            return;
        }
        // As Forge's custom payload packet, on each recipient's connection after the game's packets sent before it
        // (this process's client handles it at its next tick); a player with no connection gets nothing.
        for (ServerPlayer player : target.recipients()) {
            FriendlyByteBuf payload = encode(message);
            if (player.f_8906_ != null) {
                player.f_8906_.m_9829_(new ClientboundCustomPayloadPacket(name, payload));
            }
        }
    }

    /** The client's part of a custom payload packet of this channel: the message is decoded and handled (no sender). */
    public void receiveFromServer(FriendlyByteBuf payload) {
        receive(payload, NetworkDirection.PLAY_TO_CLIENT, null);
    }

    @SuppressWarnings("unchecked")
    private synchronized <M> Message<M> lookup(Class<?> type) {
        Message<M> message = (Message<M>) byType.get(type);
        if (message == null) {
            throw new IllegalArgumentException("Message " + type.getName() + " is not registered on channel " + name);
        }
        return message;
    }

    private <M> FriendlyByteBuf encode(M message) {
        Message<M> sent = lookup(message.getClass());
        FriendlyByteBuf buf = new FriendlyByteBuf(Unpooled.buffer());
        buf.writeByte(sent.index);
        if (sent.encoder != null) {
            sent.encoder.accept(message, buf);
        }
        return buf;
    }

    private <M> void deliver(M message, NetworkDirection direction, ServerPlayer sender) {
        receive(encode(message), direction, sender);
    }

    @SuppressWarnings("unchecked")
    private <M> void receive(FriendlyByteBuf buf, NetworkDirection direction, ServerPlayer sender) {
        int index = buf.readUnsignedByte();
        Message<M> message;
        synchronized (this) {
            message = (Message<M>) byIndex.get(index);
        }
        if (message == null) {
            System.err.println("[" + name + "] received an unknown message index " + index + "; dropped");
            return;
        }
        if (message.direction.isPresent() && message.direction.get() != direction) {
            System.err.println("[" + name + "] " + message.type.getName() + " is registered for "
                    + message.direction.get() + " but arrived as " + direction + "; refused");
            return;
        }
        M decoded = message.decoder == null ? null : message.decoder.apply(buf);
        NetworkEvent.Context context = new NetworkEvent.Context(direction, sender);
        if (message.consumer != null) {
            // As on the receiving side's main thread, a failing handler is reported there; the sender goes on.
            try {
                message.consumer.accept(decoded, () -> context);
            } catch (RuntimeException e) {
                System.err.println("[" + name + "] handling " + message.type.getName() + " failed: " + e);
                e.printStackTrace();
            }
        }
    }

    public static class MessageBuilder<M> {
        private final SimpleChannel channel;
        private final Class<M> type;
        private final int id;
        private final Optional<NetworkDirection> direction;
        private BiConsumer<M, FriendlyByteBuf> encoder;
        private Function<FriendlyByteBuf, M> decoder;
        private BiConsumer<M, Supplier<NetworkEvent.Context>> consumer;

        MessageBuilder(SimpleChannel channel, Class<M> type, int id, Optional<NetworkDirection> direction) {
            this.channel = channel;
            this.type = type;
            this.id = id;
            this.direction = direction;
        }

        public MessageBuilder<M> encoder(BiConsumer<M, FriendlyByteBuf> encoder) {
            this.encoder = encoder;
            return this;
        }

        public MessageBuilder<M> decoder(Function<FriendlyByteBuf, M> decoder) {
            this.decoder = decoder;
            return this;
        }

        /** The handler runs on the receiving side's main thread, and the message counts as handled. */
        public MessageBuilder<M> consumerMainThread(BiConsumer<M, Supplier<NetworkEvent.Context>> handler) {
            this.consumer = (msg, ctx) -> {
                NetworkEvent.Context context = ctx.get();
                context.enqueueWork(() -> handler.accept(msg, ctx));
                context.setPacketHandled(true);
            };
            return this;
        }

        public void add() {
            channel.add(new Message<>(type, id, direction, encoder, decoder, consumer));
        }
    }
}

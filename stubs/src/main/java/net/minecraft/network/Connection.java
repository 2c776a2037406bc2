// Stand-in for Minecraft 1.20.1's net.minecraft.network.Connection (plain replacement; the real game can't be had here).
package net.minecraft.network;

import io.netty.channel.Channel;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.SimpleChannelInboundHandler;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.PacketFlow;

/** A connection end: packets sent go out on its netty channel when one is attached, else are kept until one is. */
public class Connection extends SimpleChannelInboundHandler<Packet<?>> {
    private final List<Packet<?>> unsent = new ArrayList<>();
    private Channel channel;
    private PacketListener listener;

    /**
     * The flow argument is ignored here; the game's Connection keeps it.
     */
    public Connection(PacketFlow receiving) {
    }

    @Override
    public void channelActive(ChannelHandlerContext ctx) throws Exception {
        super.channelActive(ctx);
        this.channel = ctx.channel();
        unsent.forEach(channel::write);
        unsent.clear();
        channel.flush();
    }

    public void m_129505_(PacketListener listener) {
        this.listener = listener;
    }

    /** disconnect: closes the channel, if one is attached. */
    public void m_129507_(Component reason) {
        // The reason is ignored here; the game stores it as the disconnect reason.
        if (channel != null) {
            channel.close();
        }
    }

    public PacketListener m_129538_() {
        return listener;
    }

    /** tick: a server player's connection ticks its listener (the player's own tick runs there). */
    public void m_129483_() {
        if (listener instanceof net.minecraft.server.network.ServerGamePacketListenerImpl game) {
            game.m_9933_();
        }
    }

    public boolean m_129536_() {
        return channel != null && channel.isOpen();
    }

    public void m_129512_(Packet<?> packet) {
        if (m_129536_()) {
            channel.writeAndFlush(packet);
        } else {
            unsent.add(packet);
        }
    }

    @Override
    @SuppressWarnings("unchecked")
    protected void channelRead0(ChannelHandlerContext ctx, Packet<?> packet) {
        if (listener != null) {
            ((Packet<PacketListener>) packet).m_5797_(listener);
        }
    }
}

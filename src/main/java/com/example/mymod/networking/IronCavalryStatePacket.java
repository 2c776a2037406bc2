/*
 * Syncs one Iron Cavalry phase to the client as its enum ordinal, and
 * ClientPacketHandler.updateIronCavalry receives it through the queued work.
 */
package com.example.mymod.networking;

import com.example.mymod.client.ClientPacketHandler;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.network.NetworkEvent;

/** 鐵騎相位同步。 */
public record IronCavalryStatePacket(State state) {
    /**
     * The wire carries ordinals, so reordering these constants changes what each sent number means
     * on the other side.
     */
    public enum State { START, GLAIVE_READY, STRIKE_WINDUP, STRIKE_RECOVER, END, HIT;
        /**
         * An out-of-range id such as -1 or 6 falls back to END instead of throwing.
         */
        private static State fromNetworkId(int id) { State[] values = values(); return id >= 0 && id < values.length ? values[id] : END; }}
    public IronCavalryStatePacket(FriendlyByteBuf buffer) { this(State.fromNetworkId(buffer.m_130242_())); }
    public void toBytes(FriendlyByteBuf buffer) { buffer.m_130130_(state.ordinal()); }
    public void handle(Supplier<NetworkEvent.Context> context) { NetworkEvent.Context c = context.get(); c.enqueueWork(() -> ClientPacketHandler.updateIronCavalry(state)); c.setPacketHandled(true); }
}

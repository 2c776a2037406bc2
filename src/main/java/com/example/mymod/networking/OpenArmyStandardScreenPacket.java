/*
 * Record sent to the client to open the army standard screen. It carries whether the standard is
 * active, a legion type, a summon mode, a command string and a cooldown in ticks, all passed on
 * the main thread to ClientPacketHandler.openArmyStandardScreen.
 */
package com.example.mymod.networking;

import com.example.mymod.client.ClientPacketHandler;
import com.example.mymod.kingarmor.standard.ArmyStandardSummonMode;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.network.NetworkEvent;

public record OpenArmyStandardScreenPacket(boolean active, String legionType, ArmyStandardSummonMode summonMode, String command, int cooldownTicks) {
    public OpenArmyStandardScreenPacket(FriendlyByteBuf buffer) {
        // Both strings are read with the same limit of 24 that toBytes writes them with; the two
        // sides must agree.
        this(buffer.readBoolean(), buffer.m_130136_(24), buffer.m_130066_(ArmyStandardSummonMode.class), buffer.m_130136_(24), buffer.m_130242_());
    }

    public void toBytes(FriendlyByteBuf buffer) {
        buffer.writeBoolean(active);
        buffer.m_130072_(legionType, 24);
        buffer.m_130068_(summonMode);
        buffer.m_130072_(command, 24);
        // A negative cooldown is sent as 0, so -5 arrives as 0, while the sender's record keeps
        // -5.
        buffer.m_130130_(Math.max(0, cooldownTicks));
    }

    public void handle(Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        context.enqueueWork(() -> ClientPacketHandler.openArmyStandardScreen(active, legionType, summonMode, command, cooldownTicks));
        context.setPacketHandled(true);
    }
}

/*
 * Carries one timer event for an encounter to the client: START, CANCEL or FINISH, with the start
 * tick, elapsed and best ticks, a new-record flag and the run's conditions. Every field is written
 * whatever the action, so START and CANCEL still carry the timing values the sender gave them.
 * EmberThroneTimerHud.accept receives the packet on the main thread of a physical client only.
 */
package com.example.mymod.networking;

import com.example.mymod.kingarmor.boss.EmberThroneRunRecords;
import com.example.mymod.kingarmor.boss.client.EmberThroneTimerHud;

import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/**
 * Start, cancel or finish of an encounter's combat timer, with the run's conditions; a finish
 * also carries the elapsed and best times.
 */
public record EmberThroneTimerPacket(UUID encounterId, Action action, long startTick, long elapsedTicks,
                                     long bestTicks, boolean newRecord,
                                     EmberThroneRunRecords.Conditions conditions) {
    public enum Action {
        START,
        CANCEL,
        FINISH
    }

    public EmberThroneTimerPacket(FriendlyByteBuf buf) {
        // The Conditions fields are read as hardcore, difficulty, banner, malice, the same order
        // toBytes writes them; reordering either side alone breaks every later field.
        this(buf.m_130259_(), buf.m_130066_(Action.class), buf.readLong(), buf.readLong(), buf.readLong(),
                buf.readBoolean(), new EmberThroneRunRecords.Conditions(
                        buf.readBoolean(), buf.m_130242_(), buf.readBoolean(), buf.m_130242_()));
    }

    public void toBytes(FriendlyByteBuf buf) {
        buf.m_130077_(this.encounterId);
        buf.m_130068_(this.action);
        buf.writeLong(this.startTick);
        buf.writeLong(this.elapsedTicks);
        buf.writeLong(this.bestTicks);
        buf.writeBoolean(this.newRecord);
        buf.writeBoolean(this.conditions.hardcore());
        buf.m_130130_(this.conditions.difficulty());
        buf.writeBoolean(this.conditions.banner());
        buf.m_130130_(this.conditions.malice());
    }

    public void handle(Supplier<NetworkEvent.Context> ctx) {
        NetworkEvent.Context context = ctx.get();
        context.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> EmberThroneTimerHud.accept(this)));
        context.setPacketHandled(true);
    }
}

/*
 * Describes the state of a training dummy for the client: which view to show, who occupies the
 * dummy, its phase and countdown, the config, damage totals, per-source entries and per-second
 * timelines. toBytes writes every field in the order the buffer constructor reads it, and handle
 * gives the whole record to ClientPacketHandler on the main thread. writeConfig and readConfig are
 * the shared codec for TrainingConfig; TrainingDummyActionPacket uses them too. The nested Entry
 * and Series records each write and read their own fields.
 */
package com.example.mymod.networking;

import com.example.mymod.client.ClientPacketHandler;
import com.example.mymod.kingarmor.boss.training.TrainingConfig;

import java.util.List;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraftforge.network.NetworkEvent;

public record TrainingDummySnapshotPacket(int view, int entityId, boolean available,
                                          String occupiedBy, int phase, int countdownTicks,
                                          TrainingConfig config, int elapsedTicks,
                                          float totalDamage, float virtualHealth,
                                          float highestHit, float lastHit,
                                          List<Entry> entries, List<Series> timeline,
                                          float previousDps, float previousTtk) {
    /**
     * Values for the view field; nothing here checks view against them, the client receives
     * whatever was written.
     */
    public static final int SETTINGS = 0;
    public static final int LIVE = 1;
    public static final int RESULT = 2;
    public static final int CLOSED = 3;

    /**
     * Used as the maximum string length of each sourceId, not as a limit on how many entries are
     * sent.
     */
    private static final int MAX_SOURCES = 128;
    /**
     * Cap on how many floats a Series reads back per timeline.
     */
    private static final int MAX_SAMPLES = 601;

    public TrainingDummySnapshotPacket(FriendlyByteBuf buffer) {
        // The argument order must mirror toBytes; occupiedBy is read with a 64-character limit,
        // the same limit used when writing it.
        this(buffer.m_130242_(), buffer.m_130242_(), buffer.readBoolean(),
                buffer.m_130136_(64), buffer.m_130242_(), buffer.m_130242_(),
                readConfig(buffer), buffer.m_130242_(),
                buffer.readFloat(), buffer.readFloat(),
                buffer.readFloat(), buffer.readFloat(),
                buffer.m_236845_(Entry::new),
                buffer.m_236845_(Series::new),
                buffer.readFloat(), buffer.readFloat());
    }

    public void toBytes(FriendlyByteBuf buffer) {
        buffer.m_130130_(view);
        buffer.m_130130_(entityId);
        buffer.writeBoolean(available);
        // A null occupant is sent as an empty string, so the client always receives a String here,
        // never null.
        buffer.m_130072_(occupiedBy == null ? "" : occupiedBy, 64);
        buffer.m_130130_(phase);
        buffer.m_130130_(countdownTicks);
        writeConfig(buffer, config);
        buffer.m_130130_(elapsedTicks);
        buffer.writeFloat(totalDamage);
        buffer.writeFloat(virtualHealth);
        buffer.writeFloat(highestHit);
        buffer.writeFloat(lastHit);
        // Entries go before the timeline, and each list is prefixed by its size, matching the two
        // list reads in the constructor.
        buffer.m_236828_(entries, (buf, entry) -> entry.write(buf));
        buffer.m_236828_(timeline, (buf, entry) -> entry.write(buf));
        buffer.writeFloat(previousDps);
        buffer.writeFloat(previousTtk);
    }

    public void handle(Supplier<NetworkEvent.Context> ctx) {
        NetworkEvent.Context context = ctx.get();
        // The whole record goes to the client handler, so any field added here reaches it without
        // changing this call.
        context.enqueueWork(() -> ClientPacketHandler.updateTrainingDummy(this));
        context.setPacketHandled(true);
    }

    public static void writeConfig(FriendlyByteBuf buffer, TrainingConfig config) {
        // A null config is written as TrainingConfig.DEFAULT, so the reader always finds a full
        // config in the stream.
        TrainingConfig value = config == null ? TrainingConfig.DEFAULT : config;
        buffer.m_130130_(value.durationSeconds());
        buffer.writeFloat(value.referenceHealth());
        buffer.writeFloat(value.armor());
        buffer.writeFloat(value.toughness());
        // After the duration come three floats, two ints and two enums, then nine booleans;
        // readConfig consumes them in exactly this order.
        buffer.m_130130_(value.resistanceLevel());
        buffer.m_130130_(value.protectionLevel());
        buffer.m_130068_(value.mode());
        buffer.m_130068_(value.targetType());
        buffer.writeBoolean(value.undead());
        buffer.writeBoolean(value.flying());
        buffer.writeBoolean(value.aquatic());
        buffer.writeBoolean(value.lightBlessingCurse());
        buffer.writeBoolean(value.logosAdventSix());
        buffer.writeBoolean(value.simulatedAttacks());
        buffer.writeBoolean(value.retainWeaponDebuffs());
        buffer.writeBoolean(value.showLiveDps());
        buffer.writeBoolean(value.showDamageNumbers());
    }

    /**
     * The values are passed to the TrainingConfig constructor by position, so their order here
     * must match both writeConfig and that constructor's parameters. sanitized() is applied to
     * every config read from the network.
     */
    public static TrainingConfig readConfig(FriendlyByteBuf buffer) {
        return new TrainingConfig(buffer.m_130242_(), buffer.readFloat(), buffer.readFloat(),
                buffer.readFloat(), buffer.m_130242_(), buffer.m_130242_(),
                buffer.m_130066_(TrainingConfig.Mode.class),
                buffer.m_130066_(TrainingConfig.TargetType.class),
                buffer.readBoolean(), buffer.readBoolean(), buffer.readBoolean(),
                buffer.readBoolean(), buffer.readBoolean(), buffer.readBoolean(),
                buffer.readBoolean(), buffer.readBoolean(), buffer.readBoolean()).sanitized();
    }

    /**
     * One row per damage source: its id, display name, counts and damage figures.
     */
    public record Entry(String sourceId, Component name, int casts, int hits,
                        float damage, float highestHit, float raw, int crits,
                        int kind) {
        private Entry(FriendlyByteBuf buffer) {
            // kind is read as a single signed byte, so only -128 to 127 come back unchanged; 200
            // written by write would read back as -56.
            this(buffer.m_130136_(MAX_SOURCES), buffer.m_130238_(), buffer.m_130242_(),
                    buffer.m_130242_(), buffer.readFloat(), buffer.readFloat(),
                    buffer.readFloat(), buffer.m_130242_(), buffer.readByte());
        }

        private void write(FriendlyByteBuf buffer) {
            buffer.m_130072_(sourceId, MAX_SOURCES);
            buffer.m_130083_(name);
            buffer.m_130130_(casts);
            buffer.m_130130_(hits);
            buffer.writeFloat(damage);
            buffer.writeFloat(highestHit);
            buffer.writeFloat(raw);
            buffer.m_130130_(crits);
            buffer.writeByte(kind);
        }
    }

    /**
     * One damage timeline per source, with one float per second.
     */
    public record Series(String sourceId, float[] perSecond) {
        private Series(FriendlyByteBuf buffer) {
            this(buffer.m_130136_(MAX_SOURCES), readFloats(buffer));
        }

        private void write(FriendlyByteBuf buffer) {
            buffer.m_130072_(sourceId, MAX_SOURCES);
            // The length goes before the values so readFloats knows how many to read.
            buffer.m_130130_(perSecond.length);
            for (float value : perSecond) {
                buffer.writeFloat(value);
            }
        }

        private static float[] readFloats(FriendlyByteBuf buffer) {
            // The read count is capped at MAX_SAMPLES: a declared 700 gives a 601-entry array. A
            // negative count passes through Math.min, and creating the array then throws
            // NegativeArraySizeException.
            float[] values = new float[Math.min(buffer.m_130242_(), MAX_SAMPLES)];
            for (int index = 0; index < values.length; index++) {
                values[index] = buffer.readFloat();
            }
            return values;
        }
    }
}

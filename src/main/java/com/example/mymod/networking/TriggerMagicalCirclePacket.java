/*
 * Client-bound packet of a target entity id and a direction vector, which handle passes to
 * PurgeSealFx.start on the client's main thread.
 */
package com.example.mymod.networking;

import com.example.mymod.Divine.Azure.client.PurgeSealFx;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/**
 * Opens the purge seal circle on the entity with this id, facing along the given direction (from
 * the caster towards the target).
 */
public class TriggerMagicalCirclePacket {
    private final int targetId;
    /**
     * Sent as three doubles, so full precision reaches the client; the decoded Vec3 is a new
     * object built from those doubles.
     */
    private final Vec3 direction;

    public TriggerMagicalCirclePacket(int targetId, Vec3 direction) {
        this.targetId = targetId;
        this.direction = direction;
    }

    public TriggerMagicalCirclePacket(FriendlyByteBuf buffer) {
        this.targetId = buffer.m_130242_();
        // The id comes first, then the three doubles in the order toBytes writes the vector's
        // fields. Java evaluates constructor arguments left to right, which keeps the three
        // readDouble calls in that order.
        this.direction = new Vec3(buffer.readDouble(), buffer.readDouble(), buffer.readDouble());
    }

    public void toBytes(FriendlyByteBuf buffer) {
        buffer.m_130130_(targetId);
        buffer.writeDouble(direction.f_82479_);
        buffer.writeDouble(direction.f_82480_);
        buffer.writeDouble(direction.f_82481_);
    }

    public boolean handle(Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        context.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () ->
                PurgeSealFx.start(targetId, direction)));
        context.setPacketHandled(true);
        return true;
    }
}

/*
 * Sends a weapon appearance request from a client to the server. The entry id, an action, an
 * instance UUID, a slot and a text field are written and read in that order. handle passes them,
 * with the sending player, to WeaponAppearanceService.handle on the work queue. The shorter
 * constructors fill the unused fields with EMPTY_ID, slot -1 and an empty text.
 */
package com.example.mymod.networking;

import com.example.mymod.appearance.WeaponAppearanceService;

import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

public record WeaponAppearanceActionPacket(String entryId, WeaponAppearanceService.Action action, UUID instanceId, int slot, String text) {
    private static final UUID EMPTY_ID = new UUID(0L, 0L);

    public WeaponAppearanceActionPacket(String entryId, WeaponAppearanceService.Action action) {
        this(entryId, action, EMPTY_ID, -1, "");
    }

    public WeaponAppearanceActionPacket(String entryId, WeaponAppearanceService.Action action, UUID instanceId, int slot) {
        this(entryId, action, instanceId, slot, "");
    }

    public WeaponAppearanceActionPacket(FriendlyByteBuf buffer) {
        this(
                buffer.m_130136_(128),
                buffer.m_130066_(WeaponAppearanceService.Action.class),
                buffer.m_130259_(),
                buffer.m_130242_(),
                buffer.m_130136_(64)
        );
    }

    public void toBytes(FriendlyByteBuf buffer) {
        buffer.m_130072_(this.entryId, 128);
        buffer.m_130068_(this.action);
        // A null instanceId or text is replaced before writing so the fixed field layout is always
        // complete; handle applies the same substitution before calling the service.
        buffer.m_130077_(this.instanceId == null ? EMPTY_ID : this.instanceId);
        buffer.m_130130_(this.slot);
        buffer.m_130072_(this.text == null ? "" : this.text, 64);
    }

    public void handle(Supplier<NetworkEvent.Context> contextSupplier) {
        var context = contextSupplier.get();
        context.enqueueWork(() -> {
            ServerPlayer player = context.getSender();
            // Without a sending player the request is dropped, but the packet is still marked
            // handled below.
            if (player != null) {
                WeaponAppearanceService.handle(
                        player,
                        this.entryId,
                        this.action,
                        this.instanceId == null ? EMPTY_ID : this.instanceId,
                        this.slot,
                        this.text == null ? "" : this.text
                );
            }
        });
        context.setPacketHandled(true);
    }
}

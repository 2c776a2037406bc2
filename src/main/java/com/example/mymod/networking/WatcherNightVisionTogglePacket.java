/*
 * Toggles a player's watcher night-vision setting on the server. The packet has no payload. On the
 * main thread, handle flips the flag in the sender's player data. When turning it off, it removes
 * a night-vision effect only if that effect is not infinite and has at most 400 ticks left. It
 * then shows an on or off message and syncs the player data.
 */
package com.example.mymod.networking;

import com.example.mymod.playerdata.PlayerDataAccess;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraftforge.network.NetworkEvent;

public class WatcherNightVisionTogglePacket {

    public WatcherNightVisionTogglePacket() {
        // Empty payload
    }

    public WatcherNightVisionTogglePacket(FriendlyByteBuf buf) {
        // Empty payload
    }

    public void toBytes(FriendlyByteBuf buf) {
        // Empty payload
    }

    /**
     * Returns true at once; the toggle itself runs later on the queued task.
     */
    public boolean handle(Supplier<NetworkEvent.Context> ctx) {
        NetworkEvent.Context context = ctx.get();
        // The sender is null when the packet did not come from a player; the queued task then does
        // nothing.
        ServerPlayer player = context.getSender();
        context.enqueueWork(() -> {
            if (player != null) {
                // Nothing happens if the player has no data attached.
                PlayerDataAccess.get(player).ifPresent(info -> {
                    // The new value is the inverse of the stored one, so each packet flips the
                    // setting.
                    boolean enabled = !info.isWatcherNightVision();
                    info.setWatcherNightVision(enabled);
                    
                    if (!enabled) {
                        // Only short, finite night vision is removed when turning it off
                        MobEffectInstance effect = player.m_21124_(MobEffects.f_19611_);
                        // With the 400 limit, an effect with 300 ticks left is removed and one
                        // with 600 ticks left is kept, as is an infinite one.
                        if (effect != null && !effect.m_19572_() && effect.m_19557_() <= 400) {
                            player.m_21195_(MobEffects.f_19611_);
                        }
                    }
                    
                    // The message key is chosen by reading the flag again after it was set, so it
                    // reports the new state.
                    player.m_5661_(Component.m_237115_(info.isWatcherNightVision() ? "message.fantasyweapons.watcher_night_vision.on" : "message.fantasyweapons.watcher_night_vision.off"), true);
                    // Sync runs after the flag and effect change, so the client gets the toggled
                    // value.
                    PlayerDataAccess.sync(player);
                });
            }
        });
        return true;
    }
}

/*
 * Applies the life cycle's body operations to one ServerPlayer. Health and food values are written
 * straight to the player, and `clearFormEffects` ends TimeShieldHandler's body rewind before the
 * other resets. `persist` writes the state through BaoshiBodyCodec into the
 * fantasyweapons_baoshi_body compound, which BaoshiRuntime.save then extends with its own keys.
 */
package com.example.mymod.baoshi;

import com.example.mymod.shield.TimeShieldHandler;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.ai.attributes.Attributes;

final class BaoshiServerBodySession implements BaoshiLifeCycle.Body {
    private final ServerPlayer player;

    BaoshiServerBodySession(ServerPlayer player) { this.player = player; }
    @Override public void setHealth(float health) { player.m_21153_(health); }
    @Override public void setFood(int level, float saturation, float exhaustion) {
        player.m_36324_().m_38705_(level);
        player.m_36324_().m_38717_(saturation);
        player.m_36324_().m_150378_(exhaustion);
    }
    @Override public void clearFormEffects() {
        TimeShieldHandler.endBodyRewind(player);
        player.m_21219_();
        player.m_7911_(0.0F);
        player.m_20095_();
    }
    @Override public float originalMaximum() { return (float) player.m_21133_(Attributes.f_22276_); }
    @Override public void persist(BaoshiBodyState state) {
        CompoundTag player_data = player.getPersistentData();
        CompoundTag data = player_data.m_128469_("fantasyweapons_baoshi_body");
        BaoshiBodyCodec.write(state, data);
        // The compound is stored back under its key, so it is held by player_data even if the
        // lookup created it. BaoshiRuntime.save reads it again right afterwards.
        player_data.m_128365_("fantasyweapons_baoshi_body", data);
    }
}

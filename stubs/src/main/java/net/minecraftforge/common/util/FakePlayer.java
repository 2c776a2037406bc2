// Stand-in for Forge 47's net.minecraftforge.common.util.FakePlayer (plain replacement; the real Forge can't be had here).
package net.minecraftforge.common.util;

import com.mojang.authlib.GameProfile;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;

/** A server player without a client (used by machines and tests): it takes no damage, does not tick and gets no messages. */
public class FakePlayer extends ServerPlayer {
    public FakePlayer(ServerLevel level, GameProfile name) {
        // Forge also sets a no-op network handler as the connection here; this stub sets none.
        super(level.m_7654_(), level, name);
    }

    @Override
    public boolean m_6673_(DamageSource source) {
        return true;
    }

    @Override
    public void m_6667_(DamageSource source) {
    }

    @Override
    public void m_8119_() {
    }
}

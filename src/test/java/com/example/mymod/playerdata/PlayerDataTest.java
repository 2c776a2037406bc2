package com.example.mymod.playerdata;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.example.mymod.Started;
import com.mojang.authlib.GameProfile;

import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.player.PlayerEvent;

import org.junit.jupiter.api.Test;

/** J2: the player data capability, its clone on death and the legacy cooldown migration on login. */
class PlayerDataTest {
    private static PlayerData data(ServerPlayer player) {
        return PlayerDataAccess.get(player).resolve().orElseThrow();
    }

    private static ServerPlayer newPlayer(String name) {
        return new ServerPlayer(Started.server(), Started.level(), new GameProfile(UUID.randomUUID(), name));
    }

    @Test
    void dataSurvivesSaveAndLoad() {
        PlayerData saved = data(newPlayer("Saved"));
        saved.setSkillTimer("fantasyweapons:test", 1234L);
        saved.setPurificationLayers(3);
        PlayerData loaded = data(newPlayer("Loaded"));
        loaded.deserializeNBT(saved.serializeNBT());
        assertEquals(1234L, loaded.getSkillTimer("fantasyweapons:test"));
        assertEquals(3, loaded.getPurificationLayers());
    }

    @Test
    void cloneCopiesTimersAndClearsPaladinCombatOnlyOnDeath() {
        ServerPlayer old = newPlayer("Old");
        data(old).setSkillTimer(PersistedCooldowns.LANCE_SKILL, 5000L);
        data(old).setPaladinShield(2, 999L);
        ServerPlayer respawned = newPlayer("Old");
        // the dead player's capabilities are invalidated when it is removed, before the clone
        old.invalidateCaps();
        MinecraftForge.EVENT_BUS.post(new PlayerEvent.Clone(respawned, old, true));
        assertEquals(5000L, data(respawned).getSkillTimer(PersistedCooldowns.LANCE_SKILL));
        assertEquals(0, data(respawned).getPaladinShieldLayers());
        // back from the End: combat state stays
        ServerPlayer returned = newPlayer("Old");
        MinecraftForge.EVENT_BUS.post(new PlayerEvent.Clone(returned, old, false));
        assertEquals(2, data(returned).getPaladinShieldLayers());
    }

    @Test
    void loginMovesOnlyRunningLegacyCooldowns() {
        ServerPlayer player = newPlayer("Legacy");
        long now = player.m_9236_().m_46467_();
        CompoundTag pd = player.getPersistentData();
        pd.m_128356_("UnyieldingChestplateCooldown", now + 1000);
        pd.m_128356_(PersistedCooldowns.CLOAK_SNEAK, now - 1);
        MinecraftForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedInEvent(player));
        assertEquals(now + 1000, PersistedCooldowns.deadline(player, PersistedCooldowns.UNYIELDING_SAVE));
        assertEquals(0L, PersistedCooldowns.deadline(player, PersistedCooldowns.CLOAK_SNEAK));
        assertFalse(pd.m_128441_("UnyieldingChestplateCooldown"));
        assertFalse(pd.m_128441_(PersistedCooldowns.CLOAK_SNEAK));
        assertTrue(PlayerDataAccess.get(Started.player()).isPresent());
    }
}

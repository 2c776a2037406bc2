/*
 * Tests the player data capability across save and load, death and respawn, leaving the End, and a
 * dimension change on a client. It also tests the migration of legacy cooldown keys at login. The
 * respawn tests record Clone and respawn events in the order they were posted and check the new
 * player object that Started reports. The client test ticks the client after each transition, then
 * compares the purification layers and cooldowns on both sides. The migration test posts a login
 * event for a player who never joined and checks what moved out of the persistent data.
 */
package com.example.mymod.playerdata;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.example.mymod.MyMod;
import com.example.mymod.Ochokochi.OchokochiCooldown;
import com.example.mymod.Started;
import com.mojang.authlib.GameProfile;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.fml.loading.StandInLauncher;

import org.junit.jupiter.api.Tag;
import org.junit.jupiter.api.Test;

/**
 * The player data capability, carried over when the player respawns (after death, out of the End) and synced to the
 * client's new player (on a client, also after a dimension change), and the legacy cooldown migration on login.
 */
class PlayerDataTest {
    /**
     * Fetches the capability and throws if it is missing.
     */
    private static PlayerData data(ServerPlayer player) {
        return PlayerDataAccess.get(player).resolve().orElseThrow();
    }

    /**
     * Builds a ServerPlayer with a random id and the given name. It is not added to the level
     * here, so only its capability is used.
     */
    private static ServerPlayer newPlayer(String name) {
        return new ServerPlayer(Started.server(), Started.level(), new GameProfile(UUID.randomUUID(), name));
    }

    @Test
    void dataSurvivesSaveAndLoad() {
        // Using two separate players means the values can only reach the second one through the
        // serialized NBT.
        PlayerData saved = data(newPlayer("Saved"));
        saved.setSkillTimer("fantasyweapons:test", 1234L);
        saved.setPurificationLayers(3);
        PlayerData loaded = data(newPlayer("Loaded"));
        loaded.deserializeNBT(saved.serializeNBT());
        assertEquals(1234L, loaded.getSkillTimer("fantasyweapons:test"));
        assertEquals(3, loaded.getPurificationLayers());
    }

    /** The Clone and PlayerRespawnEvent events posted from now on, in order. */
    private static List<PlayerEvent> posted() {
        // The listeners run at lowest priority and also receive cancelled events. They are added
        // just before the transition, so the list holds only what that transition posts.
        List<PlayerEvent> posted = new ArrayList<>();
        MinecraftForge.EVENT_BUS.addListener(EventPriority.LOWEST, true, PlayerEvent.Clone.class, posted::add);
        MinecraftForge.EVENT_BUS.addListener(EventPriority.LOWEST, true, PlayerEvent.PlayerRespawnEvent.class, posted::add);
        return posted;
    }

    @Test
    void aPlayerKilledByAZombieIsBackAtTheSpawnWithHisData() {
        ServerPlayer old = Started.player();
        old.m_6021_(300.5, 63, 0.5);
        data(old).setPurificationLayers(3);
        data(old).setSkillTimer(PersistedCooldowns.LANCE_SKILL, 5000L);
        // At one health point, the zombie placed one block away can kill him within the tick loop.
        old.m_21153_(1.0F);
        Zombie zombie = EntityType.f_20501_.m_20615_(Started.level());
        zombie.m_6034_(301.5, 63, 0.5);
        Started.level().m_7967_(zombie);
        List<PlayerEvent> posted = posted();
        try {
            // Ticks at most 200 times and stops early once Started reports a player other than the
            // old one, that is, once the respawn has replaced him.
            for (int tick = 0; tick < 200 && Started.get().player() == old; tick++) {
                Started.tick(1);
            }
            ServerPlayer back = Started.get().player();
            assertTrue(old.m_21224_() && old.m_213877_(), "the zombie killed him, and the dead player is gone");
            assertNotSame(old, back);
            assertSame(Started.level(), back.m_9236_());
            // Only the x coordinate of the player's block is compared with the level's spawn.
            assertEquals(Started.level().m_220360_().m_123341_(), back.m_20183_().m_123341_(), "at the spawn");
            assertTrue(back.m_6084_() && back.m_21223_() == back.m_21233_());
            assertSame(back, back.f_8906_.f_9743_);
            assertEquals(3, data(back).getPurificationLayers());
            // The lance deadline is read back from the new player's data, so the cooldown was
            // carried over with the capability.
            assertEquals(5000L, PersistedCooldowns.deadline(back, PersistedCooldowns.LANCE_SKILL));
            assertEquals(2, posted.size(), "one Clone, one respawn");
            PlayerEvent.Clone clone = assertInstanceOf(PlayerEvent.Clone.class, posted.get(0));
            assertTrue(clone.isWasDeath());
            assertSame(old, clone.getOriginal());
            assertSame(back, assertInstanceOf(PlayerEvent.PlayerRespawnEvent.class, posted.get(1)).getEntity());
        } finally {
            zombie.m_146870_();
        }
    }

    @Test
    void leavingTheEndRespawnsHimKeepingHisInventoryAndCombatState() {
        ServerPlayer before = Started.player();
        // Sends the player to the End first, so the return below leaves through the End's exit.
        before.m_5489_(Started.server().m_129880_(Level.f_46430_));
        before.m_150109_().m_36054_(new ItemStack(Items.f_42415_));
        // Sets 2 shield layers; only the layer count is checked after the return.
        data(before).setPaladinShield(2, 999L);
        List<PlayerEvent> posted = posted();
        Entity back = before.m_5489_(Started.level()); // through the End's exit portal
        try {
            assertSame(Started.get().player(), back);
            assertNotSame(before, back);
            assertSame(Started.level(), back.m_9236_());
            assertEquals(1, Started.get().player().m_150109_().m_18947_(Items.f_42415_));
            assertEquals(2, data(Started.get().player()).getPaladinShieldLayers());
            assertEquals(2, posted.size(), "one Clone, one respawn");
            // Unlike the zombie case, the Clone here does not report a death, and the item in the
            // inventory is kept.
            assertFalse(assertInstanceOf(PlayerEvent.Clone.class, posted.get(0)).isWasDeath());
        } finally {
            // Clears the inventory and the shield on whichever player is current after the return.
            Started.player().m_150109_().m_6211_();
            data(Started.player()).clearPaladinCombatState();
        }
    }

    /** The client's player shows the server player's layers and the Ochokochi and Blazing Sun cooldown mirrors. */
    private static void assertClientFollows(StandInLauncher.Started client, int layers) {
        Started.tick(client, 2); // the client asks to respawn if dead, then handles what the server sent
        LocalPlayer local = Minecraft.m_91087_().f_91074_;
        // The client's player must be in the same dimension as the server's player.
        assertSame(client.player().m_9236_().m_46472_(), local.m_9236_().m_46472_());
        assertEquals(layers, data(client.player()).getPurificationLayers());
        assertEquals(layers, PlayerDataAccess.get(local).resolve().orElseThrow().getPurificationLayers());
        assertTrue(local.m_36335_().m_41519_(MyMod.Ochokochi.get()));
        assertTrue(local.m_36335_().m_41519_(MyMod.BLAZING_SUN.get()));
    }

    @Test
    @Tag("client")
    void theClientsNewPlayerGetsHisDataAfterDeathEndExitAndDimensionChange() throws Exception {
        StandInLauncher.Started client = StandInLauncher.start(true); // this method's own JVM, started as a client
        ServerPlayer player = client.player();
        data(player).setPurificationLayers(8);
        // The deadline is set 6000 past the level's current time, so it is still running through
        // all three transitions.
        data(player).setSkillTimer(PersistedCooldowns.IRON_CAVALRY, player.m_9236_().m_46467_() + 6000);
        OchokochiCooldown.reset(player, 6000);
        // This is the death step; the helper's ticks let the client respawn and then receive the
        // synced data.
        player.m_6074_();
        assertClientFollows(client, 8);
        client.player().m_5489_(client.server().m_129880_(Level.f_46430_));
        client.player().m_5489_(client.overworld()); // through the End's exit portal
        assertClientFollows(client, 8);
        // Lowering the layers to 1 before the dimension change shows that the sync sends the
        // current value, not one cached at login.
        data(client.player()).setPurificationLayers(1);
        client.player().m_8999_(client.server().m_129880_(Level.f_46429_), 0.5, 70, 0.5, 0, 0);
        assertClientFollows(client, 1);
    }

    @Test
    void loginMovesOnlyRunningLegacyCooldowns() {
        ServerPlayer player = newPlayer("Legacy");
        // One legacy deadline is set 1000 past now and another 1 before now, so one cooldown is
        // still running and the other has expired.
        long now = player.m_9236_().m_46467_();
        CompoundTag pd = player.getPersistentData();
        pd.m_128356_("UnyieldingChestplateCooldown", now + 1000);
        pd.m_128356_(PersistedCooldowns.CLOAK_SNEAK, now - 1);
        // Posting the login event runs the migration directly on a player who never joined the
        // server.
        MinecraftForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedInEvent(player));
        assertEquals(now + 1000, PersistedCooldowns.deadline(player, PersistedCooldowns.UNYIELDING_SAVE));
        // The expired deadline is dropped rather than moved, so the new store reads 0.
        assertEquals(0L, PersistedCooldowns.deadline(player, PersistedCooldowns.CLOAK_SNEAK));
        assertFalse(pd.m_128441_("UnyieldingChestplateCooldown"));
        // Both legacy keys are removed, whether their deadline was moved or dropped.
        assertFalse(pd.m_128441_(PersistedCooldowns.CLOAK_SNEAK));
        assertTrue(PlayerDataAccess.get(Started.player()).isPresent());
    }
}

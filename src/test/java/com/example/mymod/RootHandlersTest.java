/*
 * Checks the mod's hooks into vanilla systems on the shared server: the villager and wanderer
 * trade lists, the fishing treasure loot table, weak gear dropped by zombies the player kills, and
 * the advancements given on entering the End. The End test joins new players, each with empty
 * advancement progress, and checks that exactly one of three End advancements is given, chosen by
 * the armour worn. Each player is removed at the end. The drop test repeats kills until a drop
 * appears, then checks that the player picks it up.
 */
package com.example.mymod;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.authlib.GameProfile;

import java.util.List;
import java.util.UUID;

import net.minecraft.advancements.Advancement;
import net.minecraft.network.Connection;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.entity.npc.VillagerProfession;
import net.minecraft.world.entity.npc.VillagerTrades;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.trading.MerchantOffer;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.loot.LootDataManager;
import net.minecraft.world.phys.AABB;
import net.minecraftforge.registries.ForgeRegistries;

import org.junit.jupiter.api.Test;

/** The root handlers: villager trades, fishing loot, weak gear drops, and the advancement for entering the End. */
class RootHandlersTest {
    @Test
    void masterFletcherSellsTheSuperlightBowOnceAndTheWandererMayBringAnInvitation() {
        // Makes sure the start has run, so the trade tables already hold the mod's changes.
        Started.get();
        VillagerTrades.ItemListing[] master = VillagerTrades.f_35627_.get(VillagerProfession.f_35592_).get(5);
        assertEquals(1, master.length);
        // Builds the offer with no trader entity; the listing only needs the random source here.
        MerchantOffer offer = master[0].m_213663_(null, RandomSource.m_216327_());
        assertSame(MyMod.SUPER_LIGHT.get(), offer.m_45368_().m_41720_());
        // The first cost's count is 64.
        assertEquals(64, offer.m_45352_().m_41613_());
        assertEquals(0, VillagerTrades.f_35627_.get(VillagerProfession.f_35590_).get(5).length);
        // The wanderer's list under key 2 holds exactly one listing.
        assertEquals(1, VillagerTrades.f_35628_.get(2).length);
    }

    private static boolean done(ServerPlayer player, String id) {
        Advancement advancement = Started.server().m_129889_().m_136041_(new ResourceLocation(MyMod.MODID, id));
        // Reads the player's progress for the advancement with the mod's namespace and the given
        // path.
        return player.m_8960_().m_135996_(advancement).m_8193_();
    }

    private static ServerPlayer join(String name) {
        // A random UUID gives each joined player empty advancement progress, independent of the
        // operator player.
        ServerPlayer player = new ServerPlayer(Started.server(), Started.level(), new GameProfile(UUID.randomUUID(), name));
        Started.server().m_6846_().m_11261_(new Connection(PacketFlow.SERVERBOUND), player);
        return player;
    }

    @Test
    void enteringTheEndGrantsOneOfTheThreeAdvancements() {
        ServerLevel end = Started.server().m_129880_(Level.f_46430_);
        ServerPlayer plain = join("Plain");
        plain.m_8999_(end, 100.5, 49, 0.5, 0, 0);
        // A player with none of the named armour gets heaven_beyond_heavens on arrival.
        assertTrue(done(plain, "legendary/heaven_beyond_heavens"));

        ServerPlayer divine = join("Divine");
        divine.m_150109_().m_36054_(new ItemStack(MyMod.AZURE_COMMAND_CHESTPLATE.get()));
        // One tick lets the inventory check give azure_command before the trips below.
        Started.tick(1);
        assertTrue(done(divine, "legendary/azure_command"));
        // A trip to the overworld gives nothing; only arriving in the End does.
        divine.m_8999_(Started.server().m_129880_(Level.f_46429_), 0.5, 64, 0.5, 0, 0);
        assertFalse(done(divine, "legendary/tearing_the_veil"));
        divine.m_8999_(end, 100.5, 49, 0.5, 0, 0);
        assertTrue(done(divine, "legendary/tearing_the_veil"));
        // With the chestplate, the End gives tearing_the_veil in place of heaven_beyond_heavens.
        assertFalse(done(divine, "legendary/heaven_beyond_heavens"));

        ServerPlayer god = join("God");
        for (Item piece : List.of(MyMod.WATCHER_HELMET.get(), MyMod.AZURE_COMMAND_CHESTPLATE.get(), MyMod.WHITE_ASH.get(),
                MyMod.DIVINE_BOOTS.get())) {
            // Checked before each piece is added, so ascendancy needs all four, not any earlier
            // subset.
            assertFalse(done(god, "legendary/ascendancy"));
            god.m_150109_().m_36054_(new ItemStack(piece));
            Started.tick(1);
        }
        assertTrue(done(god, "legendary/ascendancy"));
        god.m_8999_(end, 100.5, 49, 0.5, 0, 0);
        assertTrue(done(god, "legendary/ascending_the_azure_staircase"));
        // The full set gives ascending_the_azure_staircase, and none of the other End
        // advancements.
        assertFalse(done(god, "legendary/tearing_the_veil"));
        for (ServerPlayer player : List.of(plain, divine, god)) {
            // Removes the joined players so they do not stay on the server for later tests.
            Started.server().m_6846_().m_11286_(player);
        }
    }

    @Test
    void onlyTheFishingTreasureTableGetsThePool() {
        LootDataManager loot = Started.server().m_278653_();
        // The pool is looked up by its name in each table: present in the fishing treasure table,
        // absent from the dungeon chest.
        assertNotNull(loot.m_278676_(new ResourceLocation("minecraft", "gameplay/fishing/treasure")).getPool("mymod_treasure"));
        assertNull(loot.m_278676_(new ResourceLocation("minecraft", "chests/simple_dungeon")).getPool("mymod_treasure"));
    }

    @Test
    void zombiesKilledByThePlayerCanDropWeakGear() {
        ServerPlayer player = Started.player();
        // A box around the kill spot, widened by 4 blocks on every side so drops that scatter are
        // still found.
        AABB around = new AABB(3000, 60, 3000, 3001, 66, 3001).m_82400_(4);
        List<ItemEntity> drops = List.of();
        // Each kill rolls once; the loop stops at the first drop or after 3000 kills, which makes
        // a false failure very unlikely if the rate is about one in fifty.
        for (int kill = 0; kill < 3000 && drops.isEmpty(); kill++) {
            Zombie zombie = EntityType.f_20501_.m_20615_(Started.level());
            zombie.m_6034_(3000.5, 63, 3000.5);
            Started.level().m_7967_(zombie);
            zombie.m_6469_(player.m_269291_().m_269075_(player), 1000F);
            // Discards each body at once so the zombies do not pile up at the spot.
            zombie.m_146870_();
            drops = Started.level().m_45976_(ItemEntity.class, around);
        }
        assertFalse(drops.isEmpty(), "about one kill in fifty drops a piece");
        ItemEntity drop = drops.get(0);
        // The drop must be one of the mod's items, checked by its registry namespace.
        assertEquals(MyMod.MODID, ForgeRegistries.ITEMS.getKey(drop.m_32055_().m_41720_()).m_135827_());
        // standing on it, the player picks it up
        Item piece = drop.m_32055_().m_41720_();
        double x = player.m_20185_(), y = player.m_20186_(), z = player.m_20189_();
        player.m_150109_().m_6211_();
        try {
            player.m_6021_(drop.m_20185_(), drop.m_20186_(), drop.m_20189_());
            // Gives the item time to pass its pickup delay and be collected.
            Started.tick(12);
            assertTrue(drop.m_213877_(), "the drop is taken");
            assertEquals(1, player.m_150109_().m_18947_(piece));
        } finally {
            // Discards every drop found, including any the player did not take.
            drops.forEach(ItemEntity::m_146870_);
            player.m_150109_().m_6211_();
            player.m_6021_(x, y, z);
        }
    }
}

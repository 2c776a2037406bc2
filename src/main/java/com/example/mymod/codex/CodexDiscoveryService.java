/*
 * Records first sightings of Codex-tagged items in per-player data and delivers the Codex item
 * itself after a player's first discovery. discover checks the tag and registry id, migrates older
 * saved data through normalizeLegacySetEntries, and marks the item observed. It then stores either
 * the item's own entry or, once every piece of a group is observed, one group entry; later
 * sightings can only upgrade an INVENTORY source. A first discovery drops a meteor ItemEntity
 * above the player, which animateMeteor moves one scheduled tick at a time until it lands or its
 * step count runs out, and deliverCodex then retries adding it to the inventory until it fits.
 * Each step finds the meteor again by UUID and requires the METEOR_DELIVERY persistent flag, which
 * releaseMeteor clears to end the sequence.
 */
package com.example.mymod.codex;

import com.example.mymod.MyMod;
import com.example.mymod.YingJie.AdvancementHelper;
import com.example.mymod.advancement.StarlightArmorCountTrigger;
import com.example.mymod.playerdata.PlayerData;
import com.example.mymod.playerdata.PlayerDataAccess;
import com.example.mymod.server.DelayedTaskScheduler;

import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.registries.ForgeRegistries;

public final class CodexDiscoveryService {
    /**
     * Saved data below this version is migrated once by normalizeLegacySetEntries.
     */
    private static final int CURRENT_CODEX_SCHEMA_VERSION = 1;
    /**
     * Persistent-data key that marks a meteor as still being delivered; meteor() and releaseMeteor
     * both check it.
     */
    private static final String METEOR_DELIVERY = "fantasyweapons:codex_meteor_delivery";

    private CodexDiscoveryService() {
    }

    /**
     * Returns true only when this call newly observed the item. Empty, untagged or unregistered
     * stacks and items already observed return false.
     */
    public static boolean discover(ServerPlayer player, ItemStack stack, CodexDiscoverySource source) {
        if (stack.m_41619_() || !stack.m_204117_(CodexEntries.DISCOVERABLE)) {
            return false;
        }
        ResourceLocation id = ForgeRegistries.ITEMS.getKey(stack.m_41720_());
        if (id == null) {
            return false;
        }
        String itemId = id.toString();
        // Missing player data counts as already observed, so nothing is recorded for that player.
        boolean alreadyObserved = PlayerDataAccess.get(player)
                .map(data -> {
                    normalizeLegacySetEntries(player, data);
                    return data.hasObservedCodexItem(itemId);
                })
                .orElse(true);
        if (alreadyObserved) {
            upgradeDiscoverySource(player, itemId, source);
            return false;
        }
        CodexDiscovery discovery = createDiscovery(player, id, source);
        // One-element arrays let the lambda below report results back, because captured locals
        // must be effectively final.
        boolean[] observationCompleted = {false};
        boolean[] firstDiscovery = {false};
        PlayerDataAccess.get(player).ifPresent(data -> {
            // If observeCodexItem returns false, nothing is recorded and discover returns false.
            observationCompleted[0] = data.observeCodexItem(itemId);
            if (!observationCompleted[0]) {
                return;
            }
            Optional<CodexEntries.EntryGroup> set = CodexEntries.groupForItem(itemId);
            if (set.isPresent()) {
                // Group pieces get no entry of their own. The group entry is added only when the
                // last missing piece is observed, and it takes that piece's day, place and source.
                // Example: observing the fourth starlight piece adds fantasyweapons:starlight_set.
                if (set.get().pieceIds().stream().allMatch(data::hasObservedCodexItem)) {
                    data.addCodexDiscovery(asGroupDiscovery(discovery, set.get().entryId()));
                }
            } else {
                data.addCodexDiscovery(discovery);
            }
            // The granted flag is set only once, so only a player's first recorded observation
            // drops a meteor.
            if (!data.isCodexGranted()) {
                data.setCodexGranted(true);
                firstDiscovery[0] = true;
            }
        });
        if (!observationCompleted[0]) {
            return false;
        }
        // Fires for each newly observed starlight piece, not only when the set completes.
        if (CodexEntries.STARLIGHT_SET.pieceIds().contains(itemId)) {
            StarlightArmorCountTrigger.INSTANCE.trigger(player);
        }
        if (firstDiscovery[0]) {
            dropCodexMeteor(player);
        }
        checkCompletion(player);
        return true;
    }

    /**
     * Only a non-INVENTORY source can upgrade an entry. The first stored discovery with the item's
     * entry id (the group id for pieces) and source INVENTORY is replaced by one with the same
     * fields, revealed kept, and the new source. Example: an item first seen in the inventory and
     * later taken from a chest becomes LOOT_CHEST.
     */
    private static void upgradeDiscoverySource(ServerPlayer player, String observedItemId, CodexDiscoverySource source) {
        if (source == CodexDiscoverySource.INVENTORY) {
            return;
        }
        String entryId = CodexEntries.groupForItem(observedItemId)
                .map(CodexEntries.EntryGroup::entryId)
                .orElse(observedItemId);
        PlayerDataAccess.get(player).ifPresent(data -> data.getCodexDiscoveries().stream()
                .filter(discovery -> discovery.itemId().equals(entryId)
                        && discovery.source() == CodexDiscoverySource.INVENTORY)
                .findFirst()
                .ifPresent(discovery -> data.replaceCodexDiscovery(new CodexDiscovery(
                        discovery.itemId(), discovery.day(), discovery.dimensionId(),
                        discovery.biomeId(), source, discovery.revealed()))));
    }

    /**
     * Normalizes legacy data before reading it; returns an empty list when the player has no data.
     */
    public static List<CodexDiscovery> discoveries(ServerPlayer player) {
        return PlayerDataAccess.get(player)
                .map(data -> {
                    normalizeLegacySetEntries(player, data);
                    return data.getCodexDiscoveries();
                })
                .orElse(List.of());
    }

    /**
     * Counts standalone tagged items plus one entry per group, which is the same set
     * checkCompletion requires.
     */
    public static int totalEntries() {
        return CodexEntries.expectedEntryIds().size();
    }

    /**
     * Does nothing unless isHoldingCodex passes for one of the two stacks it checks and itemId
     * parses as a resource location.
     */
    public static void reveal(ServerPlayer player, String itemId) {
        if (!isHoldingCodex(player) || ResourceLocation.m_135820_(itemId) == null) {
            return;
        }
        PlayerDataAccess.update(player, data -> data.revealCodexDiscovery(itemId), false);
    }

    private static CodexDiscovery createDiscovery(ServerPlayer player, ResourceLocation id, CodexDiscoverySource source) {
        var level = player.m_284548_();
        // Day numbers start at 1: a reading of 50,000 gives 50,000 / 24,000 = 2, plus 1, so day 3.
        long day = level.m_7654_().m_129783_().m_46468_() / 24_000L + 1L;
        // Falls back to minecraft:the_void when the biome holder yields no key.
        String biome = level.m_204166_(player.m_20183_()).m_203543_().map(key -> key.m_135782_().toString()).orElse("minecraft:the_void");
        return new CodexDiscovery(id.toString(), day, level.m_46472_().m_135782_().toString(), biome, source, false);
    }

    private static CodexDiscovery asGroupDiscovery(CodexDiscovery piece, String entryId) {
        // Copies the piece's day, dimension, biome and source under the group's entry id, always
        // unrevealed.
        return new CodexDiscovery(entryId, piece.day(), piece.dimensionId(), piece.biomeId(), piece.source(), false);
    }

    private static boolean isHoldingCodex(ServerPlayer player) {
        return player.m_21205_().m_150930_(MyMod.CODEX.get()) || player.m_21206_().m_150930_(MyMod.CODEX.get());
    }

    private static void checkCompletion(ServerPlayer player) {
        List<CodexDiscovery> discoveries = discoveries(player);
        Set<String> expected = CodexEntries.expectedEntryIds();
        // The size check runs first because it is cheap. A list can hold as many discoveries as
        // expected entries and still lack one, so the containment check makes the final decision.
        if (expected.isEmpty() || discoveries.size() < expected.size()) {
            return;
        }
        Set<String> discovered = discoveries.stream().map(CodexDiscovery::itemId).collect(Collectors.toSet());
        if (discovered.containsAll(expected)) {
            AdvancementHelper.awardAdvancement(player, "sum_of_all_pasts");
        }
    }

    /**
     * Runs once per player. Standalone ids from older data become observations, and piece-level
     * entries are removed. A group entry is added where all its pieces are observed but no entry
     * exists yet. It takes the last removed piece's data or, if there was none, a fresh INVENTORY
     * record at the player's current position under the group's icon id. Setting the schema
     * version last stops the migration from running again.
     */
    private static void normalizeLegacySetEntries(ServerPlayer player, PlayerData data) {
        if (data.getCodexSchemaVersion() >= CURRENT_CODEX_SCHEMA_VERSION) {
            return;
        }
        List<CodexDiscovery> discoveries = data.getCodexDiscoveries();
        for (CodexDiscovery discovery : discoveries) {
            // Group entry ids are skipped so they aren't recorded as observed items; ids that
            // don't parse are skipped too.
            if (ResourceLocation.m_135820_(discovery.itemId()) != null
                    && CodexEntries.groupForEntry(discovery.itemId()).isEmpty()) {
                data.observeCodexItem(discovery.itemId());
            }
        }
        for (CodexEntries.EntryGroup set : CodexEntries.GROUPS) {
            CodexDiscovery source = null;
            for (CodexDiscovery discovery : discoveries) {
                if (set.pieceIds().contains(discovery.itemId())) {
                    source = discovery;
                    data.removeCodexDiscovery(discovery.itemId());
                }
            }
            if (!data.hasCodexDiscovery(set.entryId())
                    && set.pieceIds().stream().allMatch(data::hasObservedCodexItem)) {
                CodexDiscovery groupDiscovery = source == null
                        ? createDiscovery(player, new ResourceLocation(set.iconItemId()), CodexDiscoverySource.INVENTORY)
                        : source;
                data.addCodexDiscovery(asGroupDiscovery(groupDiscovery, set.entryId()));
            }
        }
        data.setCodexSchemaVersion(CURRENT_CODEX_SCHEMA_VERSION);
    }

    private static void dropCodexMeteor(ServerPlayer player) {
        var level = player.m_284548_();
        // The meteor spawns 10 above the player at a random horizontal offset. angle is a random
        // draw scaled by 2π, and distance is 1.5 plus 1.5 times a second draw.
        double angle = player.m_217043_().m_188500_() * Math.PI * 2.0D;
        double distance = 1.5D + player.m_217043_().m_188500_() * 1.5D;
        ItemEntity meteor = new ItemEntity(level,
                player.m_20185_() + Math.cos(angle) * distance,
                player.m_20186_() + 10.0D,
                player.m_20189_() + Math.sin(angle) * distance,
                new ItemStack(MyMod.CODEX.get()));
        meteor.m_32010_(Integer.MAX_VALUE);
        meteor.m_146915_(true);
        meteor.m_20331_(true);
        meteor.m_266426_(player.m_20148_());
        // The flag lets later steps and the load handler recognize this entity as an undelivered
        // meteor.
        meteor.getPersistentData().m_128379_(METEOR_DELIVERY, true);
        level.m_7967_(meteor);
        // 80 is the number of scheduled steps allowed before the Codex is delivered wherever the
        // meteor is.
        animateMeteor(player, level, meteor, 80);
    }

    /**
     * Each call emits trail particles and then either finishes or schedules itself one tick later
     * with ticksLeft reduced by one. A meteor for which m_6084_() is false ends the chain with no
     * delivery.
     */
    private static void animateMeteor(ServerPlayer player, ServerLevel level, ItemEntity meteor, int ticksLeft) {
        if (!meteor.m_6084_()) {
            return;
        }
        if (ticksLeft <= 0) {
            deliverCodex(player, level, meteor);
            return;
        }
        level.m_8767_(ParticleTypes.f_123810_, meteor.m_20185_(), meteor.m_20186_() + 0.2D, meteor.m_20189_(),
                3, 0.12D, 0.20D, 0.12D, 0.01D);
        level.m_8767_(ParticleTypes.f_175830_, meteor.m_20185_(), meteor.m_20186_(), meteor.m_20189_(),
                2, 0.08D, 0.08D, 0.08D, 0.02D);
        // When m_20096_() is true, the meteor is stopped, bursts 36 particles, plays a sound and
        // is delivered at once.
        if (meteor.m_20096_()) {
            meteor.m_20242_(true);
            meteor.m_20256_(Vec3.f_82478_);
            level.m_8767_(ParticleTypes.f_123809_, meteor.m_20185_(), meteor.m_20186_() + 0.4D, meteor.m_20189_(),
                    36, 0.70D, 0.35D, 0.70D, 0.25D);
            level.m_5594_(null, meteor.m_20183_(), SoundEvents.f_11887_, SoundSource.PLAYERS, 1.0F, 0.75F);
            deliverCodex(player, level, meteor);
            return;
        }
        // Only the UUID is carried into the task; the entity is looked up again so a removed or
        // released meteor stops the animation. The second callback releases the meteor instead.
        UUID meteorId = meteor.m_20148_();
        DelayedTaskScheduler.scheduleActivePlayerTask(player, 1L,
                next -> {
                    ItemEntity nextMeteor = meteor(level, meteorId);
                    if (nextMeteor != null) {
                        animateMeteor(next, level, nextMeteor, ticksLeft - 1);
                    }
                },
                () -> releaseMeteor(level, meteorId));
    }

    /**
     * Delivery counts as done only when the offered stack ends with m_41619_() true, and only then
     * is the meteor discarded.
     */
    private static void deliverCodex(ServerPlayer player, ServerLevel level, ItemEntity meteor) {
        if (!meteor.m_6084_()) {
            return;
        }
        ItemStack stack = meteor.m_32055_().m_41777_();
        player.m_150109_().m_36054_(stack);
        if (stack.m_41619_()) {
            meteor.m_146870_();
            level.m_5594_(null, player.m_20183_(), SoundEvents.f_11713_, SoundSource.PLAYERS, 0.8F, 0.9F);
            return;
        }
        // Inventory was full: hold the meteor in place and retry later.
        meteor.m_32010_(Integer.MAX_VALUE);
        meteor.m_149678_();
        meteor.m_20242_(true);
        meteor.m_20256_(Vec3.f_82478_);
        UUID meteorId = meteor.m_20148_();
        DelayedTaskScheduler.scheduleActivePlayerTask(player, 20L,
                ready -> {
                    ItemEntity delayedMeteor = meteor(level, meteorId);
                    if (delayedMeteor != null) {
                        deliverCodex(ready, level, delayedMeteor);
                    }
                },
                () -> releaseMeteor(level, meteorId));
    }

    /**
     * Returns the entity only if it is a live ItemEntity still carrying the delivery flag,
     * otherwise null, which every caller treats as the end of the sequence.
     */
    private static ItemEntity meteor(ServerLevel level, UUID meteorId) {
        return level.m_8791_(meteorId) instanceof ItemEntity entity
                && entity.m_6084_()
                && entity.getPersistentData().m_128471_(METEOR_DELIVERY)
                ? entity : null;
    }

    private static void releaseMeteor(ServerLevel level, UUID meteorId) {
        ItemEntity meteor = meteor(level, meteorId);
        if (meteor != null) {
            releaseMeteor(meteor);
        }
    }

    /**
     * Package-private so the load handler can call it. Clearing the flag first makes release
     * one-shot: a second call, or any pending step that goes through meteor(), finds no flag and
     * does nothing.
     */
    static void releaseMeteor(ItemEntity meteor) {
        if (!meteor.getPersistentData().m_128471_(METEOR_DELIVERY)) {
            return;
        }
        meteor.getPersistentData().m_128473_(METEOR_DELIVERY);
        meteor.m_20242_(false);
        // Replaces the Integer.MAX_VALUE set while the meteor was held with 10.
        meteor.m_32010_(10);
        meteor.m_149678_();
    }
}

/*
 * Gathers every rewindable cooldown the player has as Entry records, each with a remaining time
 * and a writer that stores a new remaining time, and lets rewind shorten one of them at random.
 * collect first builds the set of items found in the player's m_150109_() slots and m_142621_()
 * stack. It then adds entries from the shield tag, PlayerData timers, Guardian Charm stacks,
 * PersistedCooldowns deadlines, the ItemCooldowns map read by reflection, and GodformAuthority
 * parts. Items mirrored by a PlayerData timer go into customOwned so itemCooldowns does not list
 * them twice, and only Guardian Charms are found outside the owned set.
 */
package com.example.mymod.shield;

import com.example.mymod.Divine.authority.GodformAuthority;
import com.example.mymod.MyMod;
import com.example.mymod.Ochokochi.OchokochiCooldown;
import com.example.mymod.charm.GuardianCharmCursorState;
import com.example.mymod.charm.GuardianCharmIdentity;
import com.example.mymod.gentleman.lance.LanceCombat;
import com.example.mymod.kingarmor.relic.BlazingSunCooldown;
import com.example.mymod.playerdata.PersistedCooldowns;
import com.example.mymod.playerdata.PlayerData;
import com.example.mymod.playerdata.PlayerDataAccess;
import com.mojang.logging.LogUtils;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.LongConsumer;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemCooldowns;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.fml.util.ObfuscationReflectionHelper;
import net.minecraftforge.registries.ForgeRegistries;

/** Collection and modification of the native and custom cooldowns that Kersain can rewind. */
public final class KersainCooldowns {
    /**
     * Used as the ItemCooldowns per-item map and its int tick counter; field() leaves them null
     * when lookup fails, and itemCooldowns then lists no vanilla cooldowns while the custom
     * sources keep working.
     */
    private static final Field ENTRIES = field(ItemCooldowns.class, "f_41515_");
    private static final Field TICK = field(ItemCooldowns.class, "f_41516_");
    /**
     * Resolved lazily from the class of the first map value seen, then shared by all later calls
     * for every player.
     */
    private static Field start, end;
    /**
     * Keeps warn to a single log line for the life of the class, however many lookups or reads
     * fail.
     */
    private static boolean warned;

    private KersainCooldowns() {}
    /**
     * Returns null instead of throwing, so a failed lookup in a static initialiser does not stop
     * the class from loading.
     */
    private static Field field(Class<?> owner, String srg) {
        try { return ObfuscationReflectionHelper.findField(owner, srg); }
        catch (RuntimeException error) { warn(error); return null; }
    }

    private static void warn(Exception error) {
        if (!warned) {
            warned = true;
            LogUtils.getLogger().error("Kersain: vanilla cooldown access unavailable; custom adapters remain active", error);
        }
    }

    /**
     * The list is rebuilt on each call and every writer captures the clock value read here, so a
     * writer called later rebases its deadline on that earlier now.
     */
    public static List<Entry> collect(ServerPlayer player) {
        Set<Item> owned = new LinkedHashSet<>();
        for (int i = 0; i < player.m_150109_().m_6643_(); i++) {
            ItemStack stack = player.m_150109_().m_8020_(i);
            if (!stack.m_41619_()) owned.add(stack.m_41720_());
        }
        // The m_142621_() stack of f_36096_ counts as owned too, so an item held there is not
        // missed.
        if (!player.f_36096_.m_142621_().m_41619_()) owned.add(player.f_36096_.m_142621_().m_41720_());
        List<Entry> out = new ArrayList<>();
        long now = TimeShieldHandler.now(player);
        if (owned.contains(MyMod.TIME_SHIELD.get())) {
            // The writer stores now plus the reduced remaining time; e.g. until 1300 at now 1000
            // gives remaining 300, and a half rewind writes 1150.
            long until = TimeShieldHandler.persistent(player).m_128454_("causality_until");
            if (until > now) out.add(new Entry(MyMod.TIME_SHIELD.get(), "kersain.causality", until - now, until,
                    seconds -> TimeShieldHandler.persistent(player).m_128356_("causality_until", now + seconds)));
        }

        // Items whose ItemCooldowns value is driven by a timer collected below; itemCooldowns
        // skips them so one cooldown is not offered twice.
        Set<Item> customOwned = new HashSet<>();
        // Without PlayerData, none of the timers or deadlines in this block are collected.
        PlayerDataAccess.get(player).ifPresent(data -> {
            timer(player, owned, customOwned, out, MyMod.GUANLAN.get(), "fantasyweapons:guanlan_still", true, now);
            timer(player, owned, customOwned, out, MyMod.WE_CAN_CHANGE_EVERYTHING.get(), "fantasyweapons:lance_skill", true, now);
            timer(player, owned, customOwned, out, MyMod.AVALON_PURIFICATION_MATRIX.get(), "avalon_cooldown_until", true, now);
            // Each timer is checked against the clock passed as its last argument, and the same
            // value rebases the rewritten deadline; these keys use m_46467_() values rather than
            // TimeShieldHandler.now.
            timer(player, owned, customOwned, out, MyMod.PALADIN.get(), "paladin_item_cooldown_until", true, player.m_9236_().m_46467_());
            // Passing false keeps this timer out of customOwned and skips setVanilla; the item is
            // still skipped by the vanilla pass whenever the line above found its item timer
            // running.
            timer(player, owned, customOwned, out, MyMod.PALADIN.get(), "paladin_crusade_cooldown_until", false, player.m_9236_().m_46467_());
            timer(player, owned, customOwned, out, MyMod.VOID_WALKER.get(), "void_walker_cooldown_until", true, now);
            timer(player, owned, customOwned, out, MyMod.UNFALLING_GLAIVE.get(), "fantasyweapons:unfalling_glaive_empty_lift", true, player.f_8924_.m_129783_().m_46467_());
            timer(player, owned, customOwned, out, MyMod.STAGGERING_LEGGINGS.get(), "staggering_leggings_cooldown", false, player.m_9236_().m_46467_());
            // Army Standard also pushes the new time into ItemCooldowns and syncs, like the
            // vanilla-mirrored timers.
            if (owned.contains(MyMod.ARMY_STANDARD.get()) && data.getArmyStandardCooldownUntil() > now) {
                customOwned.add(MyMod.ARMY_STANDARD.get());
                custom(out, MyMod.ARMY_STANDARD.get(), "army_standard.recall", data.getArmyStandardCooldownUntil(), now,
                        v -> { data.setArmyStandardCooldownUntil(v); setVanilla(player, MyMod.ARMY_STANDARD.get(), v - now); PlayerDataAccess.sync(player); });
            }
            // Two independent deadlines under one item; rewind groups by item, so together they
            // share a single item's chance of being picked.
            if (owned.contains(MyMod.DORIAS_CONSECRATION.get())) {
                custom(out, MyMod.DORIAS_CONSECRATION.get(), "doria.recall", data.getDoriaRecallCooldownUntil(), now,
                        v -> { data.setDoriaRecallCooldownUntil(v); PlayerDataAccess.sync(player); });
                custom(out, MyMod.DORIAS_CONSECRATION.get(), "doria.collapse", data.getDoriaCollapseCooldownUntil(), now,
                        v -> { data.setDoriaCollapseCooldownUntil(v); PlayerDataAccess.sync(player); });
            }
            if (owned.contains(MyMod.UNYIELDING_CHESTPLATE.get())) {
                // Writes only the skill timer, with no sync and no setVanilla.
                custom(out, MyMod.UNYIELDING_CHESTPLATE.get(), "unyielding.save",
                        data.getSkillTimer("unyielding_chestplate_cooldown_until"), player.m_9236_().m_46467_(),
                        v -> data.setSkillTimer("unyielding_chestplate_cooldown_until", v));
            }
        });

        // Scans the stacks themselves rather than the owned set, because each charm keeps its own
        // deadline on its stack.
        List<ItemStack> charms = new ArrayList<>();
        for (int i = 0; i < player.m_150109_().m_6643_(); i++) charms.add(player.m_150109_().m_8020_(i));
        charms.add(player.f_36096_.m_142621_());
        Set<UUID> seenCharms = new HashSet<>();
        for (ItemStack charm : charms) {
            if (!charm.m_150930_(MyMod.GUARDIAN_CHARM.get())) continue;
            UUID instance = GuardianCharmIdentity.ensureInstanceId(charm);
            // An instance id already seen, e.g. the same charm found in a slot and in the extra
            // stack, yields only one entry.
            if (!seenCharms.add(instance)) continue;
            custom(out, charm.m_41720_(), "guardian:" + instance, GuardianCharmIdentity.getCooldownUntil(charm), now,
                    v -> { GuardianCharmCursorState.setAuthoritativeCooldown(player, charm, v); player.f_36096_.m_38946_(); });
        }

        Item cloak = MyMod.PHANTOM_CLOAK.get();
        if (owned.contains(cloak)) {
            long gameTime = player.m_9236_().m_46467_();
            // Two separate deadlines, both compared with the m_46467_() value read just above.
            for (String key : List.of("mymod:cloak_cd_a", "mymod:cloak_cd_b")) {
                custom(out, cloak, key, PersistedCooldowns.deadline(player, key), gameTime,
                        v -> PersistedCooldowns.setDeadline(player, key, v));
            }
        }
        itemCooldowns(player, owned, customOwned, out, now);
        // Index 0 is a placeholder so array indices match the part numbers 1 to 4 passed to
        // GodformAuthority.
        Item[] godParts = {null, MyMod.WATCHER_HELMET.get(), MyMod.AZURE_COMMAND_CHESTPLATE.get(), MyMod.WHITE_ASH.get(), MyMod.DIVINE_BOOTS.get()};
        long gameTime = player.m_9236_().m_46467_();
        for (int part = 1; part < godParts.length; part++) {
            int time = GodformAuthority.cooldown(player, part);
            if (time > 0 && owned.contains(godParts[part])) {
                int finalPart = part;
                // Unlike custom entries, the writer hands the reduced remaining time itself to
                // setCooldown rather than a deadline.
                out.add(new Entry(godParts[part], "authority." + part, time, gameTime + time,
                        v -> GodformAuthority.setCooldown(player, finalPart, (int) v)));
            }
        }
        return out;
    }

    /**
     * Adds nothing for a deadline at or before now; otherwise the writer turns a new remaining
     * time back into a deadline on the same clock.
     */
    private static void custom(List<Entry> out, Item item, String key, long until, long now, LongConsumer writer) {
        if (until > now) out.add(new Entry(item, key, until - now, until, seconds -> writer.accept(now + seconds)));
    }

    /**
     * Adds no entry for an unowned item or a timer that has already run out.
     */
    private static void timer(ServerPlayer player, Set<Item> owned, Set<Item> customOwned, List<Entry> out, Item item, String key, boolean vanilla, long now) {
        if (!owned.contains(item)) return;
        PlayerDataAccess.get(player).ifPresent(data -> {
            long until = data.getSkillTimer(key);
            if (until <= now) return;
            if (vanilla) customOwned.add(item);
            out.add(new Entry(item, key, until - now, until, seconds -> {
                data.setSkillTimer(key, now + seconds);
                // Vanilla-mirrored timers also set the ItemCooldowns value to the new remaining
                // time, keeping both in step.
                if (vanilla) setVanilla(player, item, seconds);
                if (item == MyMod.WE_CAN_CHANGE_EVERYTHING.get()) LanceCombat.refreshCooldownHud(player);
                PlayerDataAccess.sync(player);
            }));
        });
    }

    private static void itemCooldowns(ServerPlayer player, Set<Item> owned, Set<Item> customOwned,
                                      List<Entry> out, long now) {
        // With these empty defaults, only Ochokochi and Blazing Sun entries can come from this
        // method when reflection is unavailable.
        Map<Item, ?> entries = Map.of();
        int tick = 0;
        try {
            if (ENTRIES != null && TICK != null) {
                tick = TICK.getInt(player.m_36335_());
                entries = (Map<Item, ?>) ENTRIES.get(player.m_36335_());
            }
        } catch (IllegalAccessException | RuntimeException error) {
            warn(error);
        }
        for (Item item : owned) {
            // Ochokochi always stops here, even with no running timer, so it never gets a vanilla
            // entry; its writer receives the remaining time as an int.
            if (item == MyMod.Ochokochi.get()) {
                PlayerDataAccess.get(player).ifPresent(data -> custom(out, item,
                        "ochokochi.war_stomp", data.getSkillTimer("ochokochi_cooldown_until"), now,
                        target -> OchokochiCooldown.reset(player, (int) (target - now))));
                continue;
            }
            // Blazing Sun falls through to the vanilla check once its mounted deadline has passed.
            if (item == MyMod.BLAZING_SUN.get()) {
                long blazingNow = player.m_9236_().m_46467_();
                long until = PersistedCooldowns.deadline(player, "fantasyweapons:iron_cavalry_ready_at");
                if (until > blazingNow) {
                    custom(out, item, "blazing_sun.mounted", until, blazingNow,
                            target -> BlazingSunCooldown.reset(player, (int) (target - blazingNow)));
                    continue;
                }
            }
            if (customOwned.contains(item)) continue;
            Object raw = entries.get(item);
            if (raw == null) continue;
            try {
                // The cooldown instance class is only known once an entry exists
                if (end == null) {
                    start = field(raw.getClass(), "f_41533_");
                    end = field(raw.getClass(), "f_41534_");
                }
                // Clearing entries makes every later item find no value and skip, ending the
                // vanilla pass for this call.
                if (start == null || end == null) { entries = Map.of(); continue; }
                // The long cast keeps the subtraction in long; e.g. end 600 at tick 450 leaves
                // 150.
                long remaining = end.getInt(raw) - (long) tick;
                // Here generation holds the start value, not a deadline.
                if (remaining > 0) out.add(new Entry(item, "vanilla:" + ForgeRegistries.ITEMS.getKey(item),
                        remaining, start.getInt(raw), v -> setVanilla(player, item, v)));
            } catch (IllegalAccessException | RuntimeException error) { warn(error); entries = Map.of(); }
        }
    }

    private static void setVanilla(ServerPlayer player, Item item, long seconds) {
        // Clamps to int range before the int-taking call.
        int ticks = (int) Math.min(Integer.MAX_VALUE, seconds);
        player.m_36335_().m_41524_(item, ticks);
        // Only stacks that already carry mymod:last_cd_duration are updated with the new length.
        for (int i = 0; i < player.m_150109_().m_6643_(); i++) {
            ItemStack stack = player.m_150109_().m_8020_(i);
            if (stack.m_150930_(item) && stack.m_41782_() && stack.m_41783_().m_128441_("mymod:last_cd_duration"))
                stack.m_41783_().m_128405_("mymod:last_cd_duration", ticks);
        }
    }

    public static boolean rewind(ServerPlayer player, double fraction) {
        List<Entry> entries = collect(player);
        // Returns false and changes nothing when no cooldown is running.
        if (entries.isEmpty()) return false;
        Map<Item, List<Entry>> grouped = new LinkedHashMap<>();
        // LinkedHashMap keeps the order from collect, so groups are listed in a stable order.
        for (Entry entry : entries) grouped.computeIfAbsent(entry.item(), unused -> new ArrayList<>()).add(entry);
        List<List<Entry>> choices = new ArrayList<>(grouped.values());
        // The first draw is over item groups, so the number of timers an item has does not widen
        // its share; a second draw then picks within the group.
        List<Entry> selected = choices.get(player.m_217043_().m_188503_(choices.size()));
        selected.get(player.m_217043_().m_188503_(selected.size())).reduce(fraction);
        return true;
    }
    /**
     * generation is a deadline for most sources and the start value for ItemCooldowns entries;
     * write takes a new remaining time.
     */
    public record Entry(Item item, String key, long remaining, long generation, LongConsumer write) {
        /**
         * E.g. remaining 300 with fraction 0.25 writes 225.
         */
        public void reduce(double fraction) { write.accept(KersainRules.reduced(remaining, fraction)); }
    }
}

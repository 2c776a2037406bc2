/*
 * Drives the telescope's per-player progression on each START-phase player tick, keeping all
 * runtime state in static maps keyed by player UUID. Telescope presence and coastal-biome status
 * are cached and recomputed only every 10 and 20 game ticks, while consecutive underwater and
 * coastal ticks are counted on every tick. Being coastal for 1200 counted ticks while still locked
 * calls awardLilithWatch, which marks telescope stacks and the player's persistent data as
 * unlocked. Effects are reapplied at most every 20 ticks. clearRuntimeData is the only path here
 * that removes a player's presence and scan-schedule entries.
 */
package com.example.mymod.LilithTelescope;

import com.example.mymod.MyMod;
import com.example.mymod.playerdata.PlayerData;
import com.example.mymod.playerdata.PlayerDataAccess;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.advancements.Advancement;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "fantasyweapons")
public class LilithTelescopeEffectHandler {

    /**
     * 1200 ticks of consecutive coastal status, counted once per player tick.
     */
    private static final int COASTAL_TICKS_REQUIRED = 20 * 60;
    private static final int INVENTORY_SCAN_INTERVAL = 10;
    private static final int BIOME_SAMPLE_INTERVAL = 20;
    private static final int EFFECT_REFRESH_INTERVAL = 20;
    /**
     * Longer than the 20-tick refresh, so each reapplication overlaps the previous effect by 10
     * ticks and the effect does not lapse while its condition holds.
     */
    private static final int EFFECT_DURATION = 30;

    private static final Set<ResourceLocation> COASTAL_BIOMES = Set.of(
        new ResourceLocation("minecraft", "mushroom_fields"),
        new ResourceLocation("minecraft", "beach"),
        new ResourceLocation("minecraft", "stony_shore"),
        new ResourceLocation("minecraft", "snowy_beach")
    );

    private static final Map<UUID, Integer> waterTicks = new HashMap<>();
    private static final Map<UUID, Integer> coastalTicks = new HashMap<>();
    private static final Map<UUID, Boolean> telescopePresence = new HashMap<>();
    private static final Map<UUID, Long> nextInventoryScan = new HashMap<>();
    private static final Map<UUID, Boolean> coastalPresence = new HashMap<>();
    private static final Map<UUID, Long> nextBiomeSample = new HashMap<>();
    private static final Map<UUID, Long> nextEffectRefresh = new HashMap<>();

    @SubscribeEvent
    public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
        if (event.phase != TickEvent.Phase.START || event.player.m_20193_().m_5776_()) return;

        Player player = event.player;
        UUID id = player.m_20148_();
        long gameTime = player.m_20193_().m_46467_();

        boolean hasTelescope = telescopePresence.getOrDefault(id, false);
        // A missing cache entry forces a scan on a player's first tick; otherwise a scan at game
        // time 100 schedules the next one at 110.
        if (!telescopePresence.containsKey(id) || gameTime >= nextInventoryScan.getOrDefault(id, 0L)) {
            hasTelescope = hasTelescope(player);
            telescopePresence.put(id, hasTelescope);
            nextInventoryScan.put(id, gameTime + INVENTORY_SCAN_INTERVAL);
        }
        if (!hasTelescope) {
            // Dropping the counters means coastal and underwater progress restarts from zero when
            // the telescope comes back.
            resetEffectCounters(id);
            return;
        }

        player.getPersistentData().m_128473_("TelescopeUnderwater");
        player.getPersistentData().m_128473_("TelescopeConduit");

        // Unlocked either by the persistent flag that awardLilithWatch sets or by the player
        // data's freed state.
        boolean unlocked = player.getPersistentData().m_128471_("TelescopeAchieved") || freed(player);
        boolean underwater = player.m_20069_();
        if (underwater) {
            waterTicks.put(id, waterTicks.getOrDefault(id, 0) + 1);
        } else {
            waterTicks.put(id, 0);
        }

        boolean coastal = coastalPresence.getOrDefault(id, false);
        if (!coastalPresence.containsKey(id) || gameTime >= nextBiomeSample.getOrDefault(id, 0L)) {
            coastal = isCoastalBiome(player);
            coastalPresence.put(id, coastal);
            nextBiomeSample.put(id, gameTime + BIOME_SAMPLE_INTERVAL);
        }
        // The count follows the cached flag, so after leaving a coastal biome up to 19 more ticks
        // can still be counted before the next sample.
        if (coastal) {
            int ticks = coastalTicks.getOrDefault(id, 0) + 1;
            coastalTicks.put(id, ticks);
            // Once awardLilithWatch finds the advancement, it sets TelescopeAchieved, so unlocked
            // is true from the next tick and the award does not repeat.
            if (!unlocked && ticks >= COASTAL_TICKS_REQUIRED && player instanceof ServerPlayer serverPlayer) {
                awardLilithWatch(serverPlayer);
            }
        } else {
            coastalTicks.put(id, 0);
        }

        // When neither branch below applies, the schedule is left unchanged and this check runs
        // again on the next tick.
        if (gameTime < nextEffectRefresh.getOrDefault(id, 0L)) return;

        // Locked players get two effects after 60 consecutive underwater ticks, both created
        // non-ambient and not visible.
        if (!unlocked && waterTicks.getOrDefault(id, 0) >= 60) {
            player.m_7292_(new MobEffectInstance(MobEffects.f_19608_, EFFECT_DURATION, 0, false, false));
            player.m_7292_(new MobEffectInstance(MobEffects.f_19611_, EFFECT_DURATION, 0, false, false));
            nextEffectRefresh.put(id, gameTime + EFFECT_REFRESH_INTERVAL);
        } else if (unlocked && underwater) {
            player.m_7292_(new MobEffectInstance(MobEffects.f_19592_, EFFECT_DURATION, 0, false, false));
            nextEffectRefresh.put(id, gameTime + EFFECT_REFRESH_INTERVAL);
        }
    }

    /** Whether this player's Lilith has been freed. */
    private static boolean freed(Player player) {
        return PlayerDataAccess.get(player).resolve()
            .map(PlayerData::isLilithFreed).orElse(false);
    }

    private static boolean hasTelescope(Player player) {
        PlayerData data = PlayerDataAccess.get(player).resolve().orElse(null);
        // For a freed player, presence follows the blessing toggle alone and the inventory is not
        // searched.
        if (data != null && data.isLilithFreed()) {
            return data.isLilithBlessingOn();
        }
        // Otherwise look for the telescope in the main inventory or the offhand.
        for (ItemStack stack : player.m_150109_().f_35974_) {
            if (!stack.m_41619_() && stack.m_41720_() == MyMod.LILITH_TELESCOPE.get()) return true;
        }
        return player.m_21206_().m_150930_(MyMod.LILITH_TELESCOPE.get());
    }

    private static boolean isCoastalBiome(Player player) {
        ResourceLocation biome = player.m_20193_().m_204166_(player.m_20183_())
            .m_203543_()
            .map(key -> key.m_135782_())
            .orElse(null);
        // A position whose biome holder has no key counts as not coastal.
        return biome != null && COASTAL_BIOMES.contains(biome);
    }

    private static void awardLilithWatch(ServerPlayer player) {
        ResourceLocation id = new ResourceLocation("fantasyweapons", "legendary/lilith_watch");
        Advancement advancement = player.m_20194_().m_129889_().m_136041_(id);
        // Without the advancement, the method returns before setting any flag, so the award is
        // tried again on later ticks.
        if (advancement == null) return;

        player.m_8960_().m_135988_(advancement, "impossible");
        player.m_240418_(
            Component.m_237115_("chat.fantasyweapons.lilith_awakening")
                .m_130944_(ChatFormatting.LIGHT_PURPLE, ChatFormatting.ITALIC),
            false
        );
        // UnlockedTooltip is the flag that LilithTelescope.isUnlocked reads to switch the name and
        // tooltip.
        for (ItemStack stack : player.m_150109_().f_35974_) {
            if (!stack.m_41619_() && stack.m_41720_() == MyMod.LILITH_TELESCOPE.get()) {
                stack.m_41784_().m_128379_("UnlockedTooltip", true);
            }
        }
        if (player.m_21206_().m_150930_(MyMod.LILITH_TELESCOPE.get())) {
            player.m_21206_().m_41784_().m_128379_("UnlockedTooltip", true);
        }
        player.getPersistentData().m_128379_("TelescopeAchieved", true);
    }

    private static void resetEffectCounters(UUID id) {
        // telescopePresence and nextInventoryScan are kept, so the scan schedule continues;
        // clearRuntimeData removes those too.
        waterTicks.remove(id);
        coastalTicks.remove(id);
        coastalPresence.remove(id);
        nextBiomeSample.remove(id);
        nextEffectRefresh.remove(id);
    }

    public static void clearRuntimeData(UUID id) {
        resetEffectCounters(id);
        telescopePresence.remove(id);
        nextInventoryScan.remove(id);
    }
}

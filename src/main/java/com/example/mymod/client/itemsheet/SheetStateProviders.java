/*
 * Maps string keys to small functions that read an item stack, and optionally the viewing player,
 * and turn that into a displayable state value. A value is either a Gauge (raw numbers plus the
 * strings to show) or a Text component. Callers can check a key with contains, get its label
 * translation key from labelKey, and fetch its value through read. Providers whose state depends
 * on the player return null when no player is given. Translated values share one key prefix and
 * carry an English fallback and format arguments.
 */
package com.example.mymod.client.itemsheet;

import com.example.mymod.Divine.ApotheosisPath;
import com.example.mymod.Divine.DivineEquipmentContext;
import com.example.mymod.Divine.GodformHandler;
import com.example.mymod.GoldenRush.RadianceHelper;
import com.example.mymod.LilithTelescope.LilithTelescope;
import com.example.mymod.RebirthSword.RebirthSword;
import com.example.mymod.armor.StarlightArmorHandler;
import com.example.mymod.charm.GuardianCharm;
import com.example.mymod.charm.GuardianCharmRules;
import com.example.mymod.client.ClientApotheosisData;
import com.example.mymod.gentleman.lance.client.LanceClient;
import com.example.mymod.settingsun.SettingSunEffects;
import com.example.mymod.siegebreaker.SiegebreakerCombat;
import com.example.mymod.stasisarmor.StasisArmorHandler;
import com.example.mymod.sword.CustomSword;
import com.example.mymod.tianshu.TianshuItemData;
import com.example.mymod.victory.VictoryResourceHelper;

import java.math.BigDecimal;
import java.util.Map;

import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.registries.ForgeRegistries;

import org.jetbrains.annotations.Nullable;

public final class SheetStateProviders {
    @FunctionalInterface
    public interface Provider {
        /**
         * Null means the state has nothing to show for this stack and player, for example
         * player-dependent entries when player is null.
         */
        @Nullable
        Value read(ItemStack stack, @Nullable Player player);
    }

    /**
     * Sealed to Gauge and Text, so a switch over Value can cover both cases without a default
     * branch.
     */
    public sealed interface Value permits Gauge, Text {
    }

    /**
     * current and capacity are the raw fill numbers, while the display strings are what gets shown
     * and may differ: victory_triumph uses 200 half-points as capacity but shows "100".
     */
    public record Gauge(int current, int capacity, String displayCurrent, String displayCapacity) implements Value {
        /**
         * Display strings are just the decimal numbers, e.g. Gauge(3, 4) shows "3" and "4".
         */
        public Gauge(int current, int capacity) {
            this(current, capacity, Integer.toString(current), Integer.toString(capacity));
        }
    }

    public record Text(Component component) implements Value {
    }

    /**
     * Map.ofEntries builds an immutable map and throws at class load on a duplicate key.
     * lance_chosen uses a capacity of 1, so its gauge is either empty or full.
     */
    private static final Map<String, Provider> PROVIDERS = Map.ofEntries(
            Map.entry("tianshu_intent", (stack, player) -> new Gauge(
                    TianshuItemData.intent(stack),
                    TianshuItemData.capacity(stack))),
            Map.entry("victory_triumph", (stack, player) -> new Gauge(
                    VictoryResourceHelper.getHalfPoints(stack),
                    200,
                    VictoryResourceHelper.getDisplayValue(stack),
                    Integer.toString(100))),
            Map.entry("golden_rush_radiance", (stack, player) -> new Gauge(
                    RadianceHelper.getRadiance(stack),
                    RadianceHelper.getMaxRadiance(stack))),
            Map.entry("celestial_rift_energy", (stack, player) -> new Gauge(
                    CustomSword.getRiftEnergy(stack),
                    CustomSword.getStoredCapacity(stack))),
            Map.entry("siegebreaker_xianzhen", (stack, player) -> new Gauge(
                    SiegebreakerCombat.xianzhen(stack),
                    100)),
            Map.entry("lance_chosen", (stack, player) -> player == null
                    ? null
                    : new Gauge(LanceClient.chosen(), 1)),
            Map.entry("rebirth_pact", (stack, player) -> rebirthPact(stack)),
            Map.entry("rebirth_progress", (stack, player) -> {
                // An empty synced progress string gives null instead of a blank Text.
                String progress = RebirthSword.getSyncedPactProgress(stack);
                return progress.isEmpty() ? null : new Text(Component.m_237113_(progress));
            }),
            Map.entry("lilith_unlock", (stack, player) -> LilithTelescope.isUnlocked(stack)
                    ? text("lilith_unlock", "unlocked", "Unlocked")
                    : text("lilith_unlock", "locked", "Locked")),
            Map.entry("starlight_set", (stack, player) -> player == null
                    ? null
                    : new Gauge(StarlightArmorHandler.countEquippedSetPieces(player), 4)),
            Map.entry("stasis_set", (stack, player) -> player == null
                    ? null
                    : new Gauge(StasisArmorHandler.getStasisArmorCount(player), 4)),
            Map.entry("guardian_charm_swiftness", (stack, player) -> player == null
                    ? null
                    : guardianSwiftness(player)),
            Map.entry("guardian_charm_resistance", (stack, player) -> player == null
                    ? null
                    : new Text(Component.m_237113_("+" + (int) (GuardianCharm.hasAttunement(player, 3) ? 3.0 : 2.0)))),
            Map.entry("guardian_charm_suppression", (stack, player) -> player == null
                    ? null
                    : text("guardian_charm_suppression", "interval", "Every %s hits",
                            GuardianCharmRules.suppressionThreshold(GuardianCharm.hasAttunement(player, 2)))),
            Map.entry("guardian_charm_special_suppression", (stack, player) -> player == null
                    ? null
                    : guardianSpecialSuppression(player)),
            Map.entry("guardian_charm_resurgence", (stack, player) -> player == null
                    ? null
                    : GuardianCharm.hasAttunement(player, 6)
                    ? text("guardian_charm_resurgence", "guardian_persists", "Guardian remains active")
                    : text("guardian_charm_resurgence", "guardian_pauses", "Guardian pauses")),
            Map.entry("setting_sun_phase", (stack, player) -> player == null
                    ? null
                    : SettingSunEffects.day(player.m_9236_())
                    ? text("setting_sun_phase", "day", "Day")
                    : text("setting_sun_phase", "night", "Night")),
            Map.entry("divine_apotheosis", SheetStateProviders::divineApotheosis)
    );

    private SheetStateProviders() {
    }

    /**
     * Only checks that the key is registered, so a true result can still lead to a null read.
     */
    static boolean contains(String key) {
        return PROVIDERS.containsKey(key);
    }

    /**
     * For example "stasis_set" gives "tooltip.fantasyweapons.sheet.state.stasis_set.label",
     * whether or not that key is registered here.
     */
    public static String labelKey(String key) {
        return keyPrefix(key) + ".label";
    }

    /**
     * An unknown key and a provider that returns null look the same to the caller.
     */
    @Nullable
    public static Value read(String key, ItemStack stack, @Nullable Player player) {
        Provider provider = PROVIDERS.get(key);
        return provider == null ? null : provider.read(stack, player);
    }

    /**
     * A negative synced bonus means there is no pact to show. The same number fills both
     * placeholders, so a bonus of 3 reads "3 species, +3 base attack".
     */
    @Nullable
    private static Value rebirthPact(ItemStack stack) {
        int bonus = RebirthSword.getSyncedPactBonus(stack);
        return bonus < 0 ? null : text("rebirth_pact", "count_bonus",
                "%s species, +%s base attack", bonus, bonus);
    }

    /**
     * BigDecimal avoids double rounding noise when turning the fraction into a percent: 0.075
     * becomes "7.5" and 0.05 becomes "5" once trailing zeros are stripped. toPlainString avoids
     * exponent notation, giving "+7.5%" or "+5%".
     */
    private static Text guardianSwiftness(Player player) {
        String bonus = BigDecimal.valueOf(
                        GuardianCharm.hasAttunement(player, 3) ? 0.075 : 0.05)
                .movePointRight(2)
                .stripTrailingZeros()
                .toPlainString();
        return new Text(Component.m_237113_("+" + bonus + "%"));
    }

    /**
     * Attunement 5 switches every figure: the improved form reads "3/2 damage, 4 blocks, 8s" (160
     * / 20) and the base form "2/1 damage, 3 blocks, 4s" (80 / 20).
     */
    private static Text guardianSpecialSuppression(Player player) {
        boolean improved = GuardianCharm.hasAttunement(player, 5);
        return text("guardian_charm_special_suppression", "stats",
                "%s/%s damage, %s blocks, %ss",
                (int) (improved ? 3.0F : 2.0F),
                (int) (improved ? 2.0F : 1.0F),
                improved ? 4 : 3,
                (improved ? 160 : 80) / 20);
    }

    @Nullable
    private static Value divineApotheosis(ItemStack stack, @Nullable Player player) {
        if (player == null) {
            return null;
        }
        // The path comes from the item's registry id and may be null, which the non-MOTHER branch
        // guards against.
        ApotheosisPath path = ApotheosisPath.fromRelic(ForgeRegistries.ITEMS.getKey(stack.m_41720_()));
        int trueName = ClientApotheosisData.getFirstApotheosisType();
        boolean unlocked;
        boolean trueNameEquipped;
        // The MOTHER path checks the boots for both unlock and true name. Every other path uses
        // the player's godform state and compares its own id with the client's first apotheosis
        // type.
        if (path == ApotheosisPath.MOTHER) {
            unlocked = DivineEquipmentContext.hasBootsApotheosis(player, stack);
            trueNameEquipped = DivineEquipmentContext.hasBootsTrueName(player, stack, trueName);
        } else {
            unlocked = GodformHandler.isGodified(player);
            trueNameEquipped = path != null && path.id() == trueName;
        }
        // The locked check comes first, so "True name" is only ever shown when the path is
        // unlocked.
        if (!unlocked) {
            return text("divine_apotheosis", "locked", "Locked");
        }
        return trueNameEquipped
                ? text("divine_apotheosis", "true_name", "True name")
                : text("divine_apotheosis", "godform", "Unlocked");
    }

    /**
     * Builds a translatable component with a fallback, e.g. ("lilith_unlock", "locked") gives key
     * "tooltip.fantasyweapons.sheet.state.lilith_unlock.value.locked". args fill the %s slots.
     */
    private static Text text(String id, String value, String fallback, Object... args) {
        return new Text(Component.m_264642_(
                keyPrefix(id) + ".value." + value, fallback, args));
    }

    /**
     * Shared by labelKey and text so labels and values sit under the same key namespace.
     */
    private static String keyPrefix(String id) {
        return "tooltip.fantasyweapons.sheet.state." + id;
    }
}

package com.example.mymod.unsetting;

import com.example.mymod.Divine.authority.GodformAuthority;
import com.example.mymod.MyMod;
import com.example.mymod.kingarmor.boss.court.CourtMemory;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.ChatFormatting;
import net.minecraft.advancements.Advancement;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;

/**
 * The requirements for entering the Unsetting.
 *
 * <ul>
 *   <li>{@link Need#EMBER_THRONE} — the Ember Throne first-clear advancement.</li>
 *   <li>{@link Need#GENTLEMAN} — the Gentleman first-clear advancement.</li>
 *   <li>{@link Need#TEAR} — the "tear" flag in {@link CourtMemory}.</li>
 *   <li>{@link Need#STAR_CHART} — the coronation star chart is in the player's inventory.</li>
 * </ul>
 *
 * A player with a {@link GodformAuthority godform} is barred from entering.
 */
public final class UnsettingGate {

    /**
     * Declaration order is the order allMet checks and checklist lists. Each lowercased name forms
     * the key "unsetting.fantasyweapons.need.<name>", so renaming a constant changes its
     * translation key.
     */
    public enum Need {
        EMBER_THRONE,
        GENTLEMAN,
        TEAR,
        STAR_CHART
    }

    private UnsettingGate() {
    }

    public static boolean met(ServerPlayer player, Need need) {
        // The switch covers every constant and has no default, so adding a Need without a case
        // here fails to compile.
        return switch (need) {
            case EMBER_THRONE -> advancement(player, "boss_battles/ember_throne_first_clear");
            case GENTLEMAN -> advancement(player, "boss_battles/gentleman_first_clear");
            case TEAR -> CourtMemory.of(player.getPersistentData()).flag("tear");
            // A new one-item chart stack is built on every call and is used only to check the
            // inventory.
            case STAR_CHART -> player.m_150109_().m_36063_(new ItemStack(
                    MyMod.CORONATION_STAR_CHART.get()));
        };
    }

    /**
     * Entry needs every requirement except the star chart, and no godform.
     */
    public static boolean canEnter(ServerPlayer player) {
        // The star chart is not required here. Because && stops at the first false, the godform
        // check runs only after the three other needs are met.
        return met(player, Need.EMBER_THRONE)
                && met(player, Need.GENTLEMAN)
                && met(player, Need.TEAR)
                && !godformBarred(player);
    }

    /**
     * Whether all four requirements are met, including holding the star chart.
     */
    public static boolean allMet(ServerPlayer player) {
        // Stops at the first unmet need, in declaration order.
        for (Need need : Need.values()) {
            if (!met(player, need)) {
                return false;
            }
        }
        return true;
    }

    /**
     * A godified player may not enter.
     */
    public static boolean godformBarred(ServerPlayer player) {
        return GodformAuthority.godified(player);
    }

    /**
     * The lines shown to the player listing which requirements are done.
     */
    public static List<Component> checklist(ServerPlayer player) {
        List<Component> lines = new ArrayList<>();
        lines.add(Component.m_237115_("unsetting.fantasyweapons.gate.title").m_130940_(ChatFormatting.GOLD));
        for (Need need : Need.values()) {
            // The star chart is not listed.
            if (need == Need.STAR_CHART) {
                continue;
            }
            boolean done = met(player, need);
            // Done needs get a green tick with grey text. Open needs get a dark red cross with
            // white text.
            lines.add(Component.m_237113_(done ? " \u2714 " : " \u2718 ")
                    .m_130940_(done ? ChatFormatting.GREEN : ChatFormatting.DARK_RED)
                    .m_7220_(Component.m_237115_(
                                    "unsetting.fantasyweapons.need." + need.name().toLowerCase(Locale.ROOT))
                            .m_130940_(done ? ChatFormatting.GRAY : ChatFormatting.WHITE)));
        }
        // The godform line is always shown. It is red when the player is barred and dark grey
        // otherwise.
        lines.add(Component.m_237115_("unsetting.fantasyweapons.gate.godform")
                .m_130940_(godformBarred(player) ? ChatFormatting.RED : ChatFormatting.DARK_GRAY));
        return lines;
    }

    /**
     * Whether the player has completed the given advancement; an advancement the server does not
     * know counts as not done.
     */
    private static boolean advancement(ServerPlayer player, String path) {
        Advancement advancement = player.f_8924_.m_129889_().m_136041_(
                new ResourceLocation("fantasyweapons", path));
        return advancement != null && player.m_8960_().m_135996_(advancement).m_8193_();
    }
}

/*
 * Decides whether a player's divine boots grant the apotheosis or true-name state. The public
 * checks read godform status and a Doria blessing on the boots, then pass both to package-private
 * resolvers that hold the boolean rules.
 */
package com.example.mymod.Divine;

import com.example.mymod.MyMod;
import com.example.mymod.doria.DoriaRelicEffectService;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

public final class DivineEquipmentContext {

    private DivineEquipmentContext() {
    }

    public static boolean hasBootsApotheosis(Player player, ItemStack boots) {
        if (player == null) {
            return false;
        }
        return resolvesBootsApotheosis(
                GodformHandler.isGodified(player),
                hasDoriaBootsBlessing(player, boots));
    }

    public static boolean hasBootsTrueName(Player player, ItemStack boots, int sharedComboCount) {
        if (player == null) {
            return false;
        }
        return resolvesBootsTrueName(
                GodformHandler.isGodified(player),
                sharedComboCount,
                hasDoriaBootsBlessing(player, boots));
    }

    private static boolean hasDoriaBootsBlessing(Player player, ItemStack boots) {
        // Null input, an empty stack or any item other than the divine boots never carries the
        // blessing, so the Doria service is only consulted for the right item.
        if (player == null || boots == null || boots.m_41619_() || !boots.m_150930_(MyMod.DIVINE_BOOTS.get())) {
            return false;
        }

        // The level flag picks the check: on one side only the owned marker is tested, on the
        // other the service decides whether the boots unlock.
        if (player.m_9236_().f_46443_) {
            return DoriaRelicEffectService.isOwnedMarkerFor(player, boots);
        }
        return DoriaRelicEffectService.unlocksDivineBoots(player, boots);
    }

    static boolean resolvesBootsApotheosis(boolean godified, boolean doriaBlessing) {
        return godified || doriaBlessing;
    }

    /**
     * A blessing alone is enough; otherwise godform needs a shared combo count of exactly 4, so
     * counts of 3 or 5 give false.
     */
    static boolean resolvesBootsTrueName(boolean godified, int sharedComboCount, boolean doriaBlessing) {
        return doriaBlessing || (godified && sharedComboCount == 4);
    }
}

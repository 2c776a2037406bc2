/*
 * Static rules for the YingJie ascension feature. Ascension is a granted advancement, and an
 * ascended player who becomes godified is sealed. Ability and attunement checks build on those two
 * states, and the remaining helpers find the YingJie item on a player and delegate the boss test
 * to BossTargetRules.
 */
package com.example.mymod.YingJie.ascension;

import com.example.mymod.Divine.GodformHandler;
import com.example.mymod.YingJie.AdvancementHelper;
import com.example.mymod.YingJie.YingJie;
import com.example.mymod.codex.concept.ConceptDeconstructionService;
import com.example.mymod.combat.BossTargetRules;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

public final class YingJieAscension {
    public static final String ENTRY_ID = "fantasyweapons:ying_jie";
    public static final String ASCENSION_ADVANCEMENT = "ascension_to_immortality";
    public static final TagKey<EntityType<?>> BOSS_TYPES = BossTargetRules.BOSS_TYPES;

    private YingJieAscension() {}

    public static boolean isAscended(ServerPlayer player) {
        return AdvancementHelper.hasAdvancement(player, ASCENSION_ADVANCEMENT);
    }

    public static boolean isSealed(ServerPlayer player) {
        // A player who has not ascended is never sealed, whatever their godform state.
        return isAscended(player) && GodformHandler.isGodified(player);
    }

    public static boolean canUseAbilities(ServerPlayer player) {
        // Ascension is not required here. Being alive, not a spectator, not sealed and without an
        // active Daluo state is enough.
        return player.m_6084_()
                && !player.m_5833_()
                && !isSealed(player)
                && !YingJieAscensionManager.isDaluoActive(player);
    }

    public static boolean hasAttunement(ServerPlayer player, int tier) {
        // The tier is passed straight to the concept service. XuanDuSpearEntity needs tier 3 to
        // stay alive.
        return isAscended(player)
                && !isSealed(player)
                && ConceptDeconstructionService.active(player, ENTRY_ID, tier);
    }

    public static ItemStack heldStack(Player player) {
        // The main hand is checked before the offhand.
        if (player.m_21205_().m_41720_() instanceof YingJie) return player.m_21205_();
        if (player.m_21206_().m_41720_() instanceof YingJie) return player.m_21206_();
        return ItemStack.f_41583_;
    }

    /** Returns a held YingJie first, then the first one in the main inventory. */
    public static ItemStack inventoryStack(Player player) {
        ItemStack hand = heldStack(player);
        if (!hand.m_41619_()) return hand;
        // Returns the inventory's own stack object, so changes to the result change the inventory.
        for (ItemStack stack : player.m_150109_().f_35974_) {
            if (stack.m_41720_() instanceof YingJie) return stack;
        }
        return ItemStack.f_41583_;
    }

    public static boolean isBoss(LivingEntity entity) { return BossTargetRules.isBoss(entity); }
}

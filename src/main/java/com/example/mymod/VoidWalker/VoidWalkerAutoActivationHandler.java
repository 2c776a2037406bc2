/*
 * Saves a server player from a lethal LivingDamageEvent by starting an automatic void walk and
 * cancelling the damage. Damage counts as lethal when its amount reaches health plus m_6103_. The
 * handler steps aside when BaoshiLifeBridge is active, the source is tribulation lightning, a
 * guardian charm can resurge, paladin sacrifice is active, or no Void Walker stack is carried.
 */
package com.example.mymod.VoidWalker;

import com.example.mymod.ModDamageSources;
import com.example.mymod.MyMod;
import com.example.mymod.Paladin.PaladinHandler;
import com.example.mymod.baoshi.BaoshiLifeBridge;
import com.example.mymod.charm.GuardianCharmHandler;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.event.entity.living.LivingDamageEvent;

public final class VoidWalkerAutoActivationHandler {
    private VoidWalkerAutoActivationHandler() {}

    public static void onLivingDamage(LivingDamageEvent event) {
        if (BaoshiLifeBridge.active(event.getEntity())) {
            return;
        }
        if (!(event.getEntity() instanceof ServerPlayer player) || event.isCanceled() || event.getAmount() <= 0.0F) {
            return;
        }

        // Only trigger on damage that would otherwise be lethal
        float effectiveHealth = player.m_21223_() + player.m_6103_();
        // Example: 6 health plus 4 from m_6103_ gives 10, so 9.5 damage passes untouched while 10
        // triggers the rescue.
        if (event.getAmount() < effectiveHealth || player.m_21224_()) {
            return;
        }

        if (event.getSource().m_276093_(ModDamageSources.TRIBULATION_LIGHTNING)
            || GuardianCharmHandler.canResurge(player)
            || PaladinHandler.isSacrificeActive(player)
            || findVoidWalker(player).m_41619_()) {
            return;
        }

        // The damage is cancelled only when startAutomatic succeeds. If a cooldown, an active
        // walk, spectator mode or an action lock blocks the start, the lethal damage still
        // applies.
        if (VoidWalkerStateHandler.startAutomatic(player)) {
            event.setCanceled(true);
        }
    }

    /**
     * Searches f_35974_ and then f_35976_ and returns the first matching stack. If none matches it
     * returns ItemStack.f_41583_, which the caller tests with m_41619_.
     */
    private static ItemStack findVoidWalker(ServerPlayer player) {
        for (ItemStack stack : player.m_150109_().f_35974_) {
            if (stack.m_150930_(MyMod.VOID_WALKER.get())) {
                return stack;
            }
        }
        for (ItemStack stack : player.m_150109_().f_35976_) {
            if (stack.m_150930_(MyMod.VOID_WALKER.get())) {
                return stack;
            }
        }
        return ItemStack.f_41583_;
    }
}

/*
 * Grants four advancements under fantasyweapons:legendary/ to server players wearing all four
 * Kings armor pieces, each at most once per player. A check once a second on the player tick
 * covers new_king and blood_and_sin, the death event covers my_work, and the damage event covers
 * defy_heaven. Every path follows the same order: test a boolean in the player's persistent data,
 * award, then set that boolean so later checks skip the player.
 */
package com.example.mymod.kingarmor;

import com.example.mymod.MyMod;
import com.example.mymod.trident.ThunderTridentEntity;

import net.minecraft.advancements.Advancement;
import net.minecraft.core.NonNullList;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingDamageEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "fantasyweapons")
public class KingsAdvancementHandler {

    /**
     * Compares the four armor slots by index, 3 for the crown down to 0 for the boots; an empty or
     * different item in any slot fails the test.
     */
    private static boolean hasFullSet(Player player) {
        NonNullList<ItemStack> armor = player.m_150109_().f_35975_;
        return armor.get(3).m_41720_() == MyMod.KINGS_CROWN.get() &&
               armor.get(2).m_41720_() == MyMod.KINGS_CHESTPLATE.get() &&
               armor.get(1).m_41720_() == MyMod.KINGS_LEGGINGS.get() &&
               armor.get(0).m_41720_() == MyMod.KINGS_BOOTS.get();
    }

    /**
     * Builds the id from the fixed namespace plus "legendary/", so "new_king" looks up
     * fantasyweapons:legendary/new_king; when no such advancement is found nothing is granted,
     * otherwise its "impossible" criterion is awarded.
     */
    private static void award(ServerPlayer player, String id) {
        Advancement adv = player.m_20194_().m_129889_()
            .m_136041_(new ResourceLocation("fantasyweapons", "legendary/" + id));

        if (adv != null) {
            player.m_8960_().m_135988_(adv, "impossible");
        }
    }

    @SubscribeEvent
    public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
        // Work only happens in the END phase and when the second test is false; the cast to
        // ServerPlayer below depends on that second test.
        if (event.phase != TickEvent.Phase.END || event.player.m_20193_().m_5776_()) return;

        if (event.player.f_19797_ % 20 != 0) return; // Only run every second

        ServerPlayer player = (ServerPlayer) event.player;

        // New King - only award once
        if (!player.getPersistentData().m_128471_("NewKing") && hasFullSet(player)) {
            award(player, "new_king");
            // Setting the flag right after the award keeps the first condition above false on
            // every later tick.
            player.getPersistentData().m_128379_("NewKing", true);
            ((ServerLevel) player.m_20193_()).m_8606_(2000, 0, false, false);
        }

        // Blood and Sin - only if full kings armor is worn
        if (!player.getPersistentData().m_128471_("BloodAndSin") && hasFullSet(player)) {
            // Searches the inventory list for a non-empty stack of the telescope item; the award
            // waits until both the full set and the telescope are present on the same check.
            boolean hasTelescope = player.m_150109_().f_35974_.stream()
                .anyMatch(stack -> !stack.m_41619_() && stack.m_41720_() == MyMod.LILITH_TELESCOPE.get());
            if (hasTelescope) {
                award(player, "blood_and_sin");
                player.getPersistentData().m_128379_("BloodAndSin", true);
            }
        }
    }

    @SubscribeEvent
    public static void onPlayerDeath(LivingDeathEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;

        if (!player.getPersistentData().m_128471_("MyWork") && hasFullSet(player)) {
            award(player, "my_work");
            player.getPersistentData().m_128379_("MyWork", true);
        }
    }

    @SubscribeEvent
    public static void onPlayerDamage(LivingDamageEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;

        // Check if damage source is a thunder trident
        Entity attacker = event.getSource().m_7640_();
        if (!(attacker instanceof ThunderTridentEntity)) return;

        // Defy Heaven requires full kings armor
        if (!hasFullSet(player)) return;

        // Check if damage would kill the player
        if (!player.getPersistentData().m_128471_("DefyHeaven") && event.getAmount() >= player.m_21223_()) {
            award(player, "defy_heaven");
            player.getPersistentData().m_128379_("DefyHeaven", true);
        }
    }
}

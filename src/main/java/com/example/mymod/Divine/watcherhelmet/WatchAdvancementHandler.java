/*
 * Grants two advancements under the fantasyweapons "legendary/" path, each awarded once thanks to
 * a flag in the player's persistent data. One is given when the watcher helmet and mirror shield
 * are equipped together, which is checked on every server player tick. The other is given when a
 * blocked hit would have matched or exceeded current health.
 */
package com.example.mymod.Divine.watcherhelmet;

import com.example.mymod.MyMod;

import net.minecraft.advancements.Advancement;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "fantasyweapons")
public class WatchAdvancementHandler {

    /**
     * Completes the criterion named "impossible" on the advancement found for the path; if none is
     * found, nothing is granted.
     */
    private static void award(ServerPlayer player, String advancementPath) {
        Advancement adv = player.m_20194_().m_129889_()
                .m_136041_(new ResourceLocation("fantasyweapons", "legendary/" + advancementPath));
        if (adv != null) {
            player.m_8960_().m_135988_(adv, "impossible");
        }
    }

    @SubscribeEvent
    public static void onPlayerTick_GodDoesNotReflect(TickEvent.PlayerTickEvent event) {
        if (event.phase != TickEvent.Phase.END || event.player.m_20193_().m_5776_()) return;
        ServerPlayer player = (ServerPlayer) event.player;
        // Once the flag is set the tick returns here, skipping the equipment checks.
        if (player.getPersistentData().m_128471_("GodDoesNotReflectAchieved")) return;
        boolean wearingHelm = player.m_6844_(EquipmentSlot.HEAD).m_41720_() == MyMod.WATCHER_HELMET.get();
        boolean holdingShield = player.m_21206_().m_41720_() == MyMod.MIRROR_SHIELD.get();
        if (wearingHelm && holdingShield) {
            award(player, "god_does_not_reflect");
            player.getPersistentData().m_128379_("GodDoesNotReflectAchieved", true);
        }
    }

    static void onCrumblingFutureBlocked(ServerPlayer player, float amount) {
        // Example: blocking 30 damage at 20 health qualifies; blocking 19.5 at 20 does not.
        if (amount >= player.m_21223_()
                && !player.getPersistentData().m_128471_("WhoWatchesTheWatcherAchieved")) {
            award(player, "who_watches_the_watcher");
            player.getPersistentData().m_128379_("WhoWatchesTheWatcherAchieved", true);
        }
    }
}

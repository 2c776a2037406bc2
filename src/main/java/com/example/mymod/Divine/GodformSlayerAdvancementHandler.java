/*
 * Grants the shatter_gods_crown advancement on a server-side death of a godified player or another
 * Godform target, when the killer, or the owner of the killing projectile, is a different server
 * player.
 */
package com.example.mymod.Divine;

import com.example.mymod.YingJie.AdvancementHelper;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/** Awards the objective to a player who kills a godified player or a Godform entity. */
@Mod.EventBusSubscriber(modid = "fantasyweapons")
public final class GodformSlayerAdvancementHandler {
    private GodformSlayerAdvancementHandler() {}

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onGodformKill(LivingDeathEvent event) {
        LivingEntity dead = event.getEntity();
        // Advancements are awarded on the server, so client-side deaths are ignored.
        if (dead.m_9236_().f_46443_) return;
        if (dead instanceof Player target) {
            // Players count only while godified; every other entity goes through
            // GodformSuppressionHandler.isGodformTarget.
            if (!GodformHandler.isGodified(target)) return;
        } else if (!GodformSuppressionHandler.isGodformTarget(dead)) {
            return;
        }
        Entity source = event.getSource().m_7639_();
        // Falls back to the projectile's owner when the credited entity is not a server player, so
        // a bow kill still awards the shooter.
        if (!(source instanceof ServerPlayer) && event.getSource().m_7640_() instanceof Projectile arrow) {
            source = arrow.m_19749_();
        }
        // Excludes a player credited with their own death.
        if (source instanceof ServerPlayer slayer && slayer != dead) {
            AdvancementHelper.awardAdvancement(slayer, "shatter_gods_crown");
        }
    }
}

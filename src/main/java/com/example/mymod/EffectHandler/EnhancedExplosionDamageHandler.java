/*
 * Cuts the explosion damage a player takes from an enhanced Thunder Trident. For a player that
 * GodformHandler reports as godified, it cancels the hit and starts a blast-immunity timer in the
 * player's persistent data. It runs at HIGHEST priority, so it sees the hurt event before handlers
 * with lower priority.
 */
package com.example.mymod.EffectHandler;

import com.example.mymod.Divine.GodformHandler;
import com.example.mymod.combat.DamageMitigation;
import com.example.mymod.trident.ThunderTridentEntity;

import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "fantasyweapons", bus = Mod.EventBusSubscriber.Bus.FORGE)
public class EnhancedExplosionDamageHandler {

    /**
     * Persistent-data key for the immunity timer; any code that reads or counts down the timer
     * must use the same string.
     */
    public static final String BLAST_IMMUNITY_TIMER_KEY = "mymod:blast_immunity_timer";

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onLivingHurt(LivingHurtEvent event) {
        if (event.getEntity() instanceof Player player) {
            DamageSource source = event.getSource();

            // Nur Explosionsschaden
            if (!source.m_269533_(DamageTypeTags.f_268415_)) return;

            // Nur wenn der Spieler getroffen wurde
            if (!(event.getEntity() instanceof Player)) return;

            // Nur wenn von Enhanced Thunder Trident
            if (!(source.m_7640_() instanceof ThunderTridentEntity tridentEntity)) return;

            // 1) Explosionsschaden des verstärkten Tridents massiv reduzieren
            if (tridentEntity.getPersistentData().m_128471_("Enhanced")) {
                // Factor 0.05 is passed to DamageMitigation.scale for hits from tridents whose
                // persistent data has the boolean "Enhanced" set.
                DamageMitigation.scale(event, 0.05f);
            }

            // 2) Wenn Spieler gottgleich ist → Explosion ignorieren und Immunitäts-Timer setzen
            if (tridentEntity.getPersistentData().m_128471_("Enhanced")
                    && GodformHandler.isGodified(player)) {

                // Because the cancel comes after the scale step, the scaled amount is discarded
                // for godified players. The timer is set back to 20 on every such hit.
                event.setCanceled(true);
                player.getPersistentData().m_128405_(BLAST_IMMUNITY_TIMER_KEY, 20);
            }
        }
    }
}

/*
 * Raises the damage a player deals while wearing the Giant Butcher chestplate in armor slot 2.
 * Only bosses, as decided by BossTargetRules, and iron golems, zombified piglins and ravagers are
 * affected. The amount is multiplied by 1.5, and bosses also get a flat bonus on top.
 */
package com.example.mymod.EffectHandler;

import com.example.mymod.MyMod;
import com.example.mymod.combat.BossTargetRules;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.animal.IronGolem;
import net.minecraft.world.entity.monster.Ravager;
import net.minecraft.world.entity.monster.ZombifiedPiglin;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "fantasyweapons", bus = Mod.EventBusSubscriber.Bus.FORGE)
public class GiantButcherChestplateEffectHandler {

    /**
     * Applied first, so the flat boss bonus is not multiplied.
     */
    private static final float DAMAGE_MULTIPLIER = 1.50f; // +50% Schaden
    /**
     * Flat amount added after the multiplier, for bosses only.
     */
    private static final float BOSS_EXTRA_DAMAGE = 2.0f; // Boss-Bonus

    @SubscribeEvent
    public static void onLivingHurt(LivingHurtEvent event) {
        // 1. Prüfen, ob der Schaden von einem Spieler kommt
        if (!(event.getSource().m_7639_() instanceof Player player)) {
            return;
        }

        // 2. Prüfen, ob der Spieler den Chestplate trägt
        if (!player.m_150109_().m_36052_(2).m_41619_() && player.m_150109_().m_36052_(2).m_41720_() == MyMod.GIANT_BUTCHER_CHESTPLATE.get()) {

            LivingEntity target = event.getEntity();
            if (target == null) {
                return;
            }

            // 3. Prüfen, ob das Ziel ein "Partikel Mob" oder ein Boss ist
            boolean isBoss = BossTargetRules.isBoss(target);
            // These three types get only the multiplier. A listed type that is also a boss still
            // gets the bonus just once.
            boolean isParticleMob = target instanceof IronGolem || target instanceof ZombifiedPiglin || target instanceof Ravager;
            if (isBoss || isParticleMob) {

                // 4. +50%-Multiplikator anwenden
                float newDamage = event.getAmount() * DAMAGE_MULTIPLIER;

                // 5. Boss-Menge anwenden
                if (isBoss) {
                    // Example: a 10-damage hit on a boss becomes 10 × 1.5 + 2 = 17; on an iron
                    // golem that is not a boss it becomes 15.
                    newDamage += BOSS_EXTRA_DAMAGE;
                }
                event.setAmount(newDamage);
            }
        }
    }
}

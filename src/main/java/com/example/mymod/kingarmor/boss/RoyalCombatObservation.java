/*
 * Server-side only, reports shield blocks against the new king and positive damage it deals to
 * LoneKingAbilityDirector, keeping its block and hit records current.
 */
package com.example.mymod.kingarmor.boss;

import net.minecraftforge.event.entity.living.LivingDamageEvent;
import net.minecraftforge.event.entity.living.ShieldBlockEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid="fantasyweapons")
public final class RoyalCombatObservation {
    private RoyalCombatObservation() {}
    /**
     * LOWEST priority reads the blocked amount after other handlers adjust it; the negated
     * comparison also skips NaN.
     */
    @SubscribeEvent(priority=EventPriority.LOWEST) public static void shield(ShieldBlockEvent event){if(event.getEntity().m_9236_().f_46443_||!(event.getBlockedDamage()>0)||!(event.getDamageSource().m_7639_() instanceof NewKingBossEntity boss))return;LoneKingAbilityDirector.recordBlock(boss,event.getEntity());}
    /**
     * The amount is read after other handlers, so a hit reduced to zero is not recorded.
     */
    @SubscribeEvent(priority=EventPriority.LOWEST) public static void damage(LivingDamageEvent event){if(event.getEntity().m_9236_().f_46443_||!(event.getAmount()>0)||!(event.getSource().m_7639_() instanceof NewKingBossEntity boss))return;LoneKingAbilityDirector.recordHit(boss,event.getEntity());}
}

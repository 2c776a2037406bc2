/*
 * Handles a hurt event on a player in a level whose f_46443_ flag is unset. If the m_7639_ of the
 * damage source is a living entity other than that player, and the leg slot holds
 * MyMod.STAGGERING_LEGGINGS, it may give that entity MobEffects.f_19597_ for 40 ticks at amplifier
 * 0. A per-player skill timer stores the level time when the next trigger is allowed, which gives
 * a 100-tick cooldown. A 40% roll and DoriaSanctuaryRules must also pass.
 */
package com.example.mymod.adventurer.armor;

import com.example.mymod.MyMod;
import com.example.mymod.doria.DoriaSanctuaryRules;
import com.example.mymod.playerdata.PlayerDataAccess;

import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "fantasyweapons", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class StaggeringLeggingsHandler {
    /**
     * Key of the per-player skill timer; its value is an absolute level time, not a remaining
     * count.
     */
    private static final String COOLDOWN_TIMER = "staggering_leggings_cooldown";
    private static final int COOLDOWN_TICKS = 100;
    private static final int SLOWNESS_TICKS = 40;
    private static final float TRIGGER_CHANCE = 0.40F;

    private StaggeringLeggingsHandler() {}

    @SubscribeEvent
    public static void onLivingHurt(LivingHurtEvent event) {
        if (!(event.getEntity() instanceof Player player) || player.m_9236_().f_46443_) {
            return;
        }
        if (!(event.getSource().m_7639_() instanceof LivingEntity owner) || owner == player) {
            return;
        }
        if (!player.m_6844_(EquipmentSlot.LEGS).m_150930_(MyMod.STAGGERING_LEGGINGS.get())) {
            return;
        }
        // With no stored data the ready time defaults to 0, so the first qualifying hit is never
        // held back by cooldown.
        long now = player.m_9236_().m_46467_();
        long readyAt = PlayerDataAccess.get(player)
            .map(data -> data.getSkillTimer(COOLDOWN_TIMER))
            .orElse(0L);
        // The cooldown is checked before the roll. The value from m_188501_ must be below 0.40 to
        // continue, and a failed roll sets no cooldown.
        if (now < readyAt || player.m_217043_().m_188501_() >= TRIGGER_CHANCE) {
            return;
        }
        // Checked after the cheaper tests, with the player passed as both of the first two
        // arguments.
        if (!DoriaSanctuaryRules.checkEntities(player, player, owner).allowed()) {
            return;
        }

        owner.m_7292_(new MobEffectInstance(MobEffects.f_19597_, SLOWNESS_TICKS, 0));
        // The cooldown is written only after the effect is applied, e.g. a trigger at time 1000
        // blocks further triggers until 1100.
        PlayerDataAccess.update(player, data -> data.setSkillTimer(COOLDOWN_TIMER, now + COOLDOWN_TICKS), false);
    }
}

/*
 * Two server-side listeners act on a player wearing ZHOU_SHUREN_LEGGINGS in the legs slot. On
 * damage, half of each qualifying hit is turned into hunger loss. The part below a whole point is
 * kept in the player's persistent data, so small hits add up across events. Every 20 ticks,
 * standing on a block that isNaturalDirtBelow accepts restores 2 food and 2 saturation. The two
 * listeners share only the food data; the stored fraction is used by the damage path alone.
 */
package com.example.mymod.adventurer.armor;

import com.example.mymod.MyMod;
import com.example.mymod.combat.DamageTraits;
import com.example.mymod.combat.TrueDamageService;

import net.minecraft.core.BlockPos;
import net.minecraft.tags.BlockTags;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.food.FoodData;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingDamageEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "fantasyweapons", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class ZhouShurenLeggingsHandler {
    private static final String HUNGER_FRACTION_KEY = "fantasyweapons:zhou_shuren_hunger_fraction";
    /**
     * Below this food value the leggings stop absorbing, so the hit lands in full instead of
     * draining the last few points.
     */
    private static final int MINIMUM_FOOD = 5;

    private ZhouShurenLeggingsHandler() {
    }

    /**
     * LOW priority makes this run after listeners at normal or higher priority, so it halves
     * whatever amount they leave.
     */
    @SubscribeEvent(priority = EventPriority.LOW)
    public static void onLivingDamage(LivingDamageEvent event) {
        if (DamageTraits.unmitigable(event.getSource())) {
            return;
        }
        // Half of the damage is paid with hunger instead; fractional hunger carries over between hits.
        if (event.getEntity() instanceof Player player
                && !player.m_9236_().f_46443_
                && !(event.getAmount() <= 0.0F)
                && !TrueDamageService.isTrueDamage(event.getSource())
                && player.m_6844_(EquipmentSlot.LEGS).m_150930_(MyMod.ZHOU_SHUREN_LEGGINGS.get())) {
            FoodData foodData = player.m_36324_();
            // With too little food nothing is converted, and the stored fraction is left as it
            // was.
            if (foodData.m_38702_() < MINIMUM_FOOD) {
                return;
            }
            // For example, a hit of 7 becomes 3.5 damage, and 3.5 goes toward hunger.
            float removed = event.getAmount() * 0.5F;
            event.setAmount(event.getAmount() - removed);
            // Any leftover from earlier hits is added: 0.8 stored plus 3.5 gives 4.3.
            float fractional = player.getPersistentData().m_128457_(HUNGER_FRACTION_KEY) + removed;
            int wholeHunger = Mth.m_14143_(fractional);
            // If 4 is taken as the whole part of 4.3, then 4 food is deducted and 0.3 is carried
            // forward.
            if (wholeHunger > 0) {
                // Clamped at 0, so a large converted amount cannot drive the food value negative.
                foodData.m_38705_(Math.max(0, foodData.m_38702_() - wholeHunger));
                fractional -= wholeHunger;
            }
            // The remainder is written back on every qualifying hit, even when no whole point was
            // deducted.
            player.getPersistentData().m_128350_(HUNGER_FRACTION_KEY, fractional);
        }
    }

    @SubscribeEvent
    public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
        // The checks are cheapest first. The listener runs once per 20 ticks, at the END phase, on
        // the server side only, with the leggings worn and the player on the ground.
        if (event.phase != TickEvent.Phase.END
                || event.player.m_9236_().f_46443_
                || event.player.f_19797_ % 20 != 0
                || !event.player.m_6844_(EquipmentSlot.LEGS).m_150930_(MyMod.ZHOU_SHUREN_LEGGINGS.get())
                || !event.player.m_20096_() || !isNaturalDirtBelow(event.player)) {
            return;
        }
        FoodData foodData = event.player.m_36324_();
        // The food value is capped at 20. For example, 19 becomes 20, not 21.
        int newFood = Math.min(20, foodData.m_38702_() + 2);
        // Saturation is capped at the new food value. With food 20 and saturation 18.5, the result
        // is min(20, 20.5) = 20.
        float saturation = Math.min(newFood, foodData.m_38722_() + 2.0F);
        // Each value is written only when it changed, so a player who is already full causes no
        // update.
        if (newFood != foodData.m_38702_()) {
            foodData.m_38705_(newFood);
        }
        if (saturation != foodData.m_38722_()) {
            foodData.m_38717_(saturation);
        }
    }

    private static boolean isNaturalDirtBelow(Player player) {
        // The position is sampled 0.01 below the bounding-box value f_82289_, so a player whose
        // box rests exactly on a surface samples the block underneath.
        BlockPos below = BlockPos.m_274561_(
                player.m_20185_(), player.m_20191_().f_82289_ - 0.01, player.m_20189_());
        BlockState blockState = player.m_9236_().m_8055_(below);
        // The block matches if it is in the tag f_144274_ or is either of the two listed blocks.
        return blockState.m_204336_(BlockTags.f_144274_)
                || blockState.m_60713_(Blocks.f_220864_)
                || blockState.m_60713_(Blocks.f_220834_);
    }
}

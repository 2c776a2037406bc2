/*
 * Awards the fantasyweapons legendary/past_blade advancement when a ServerPlayer holding the
 * Rebirth Sword deals more than 60 damage in a single LivingDamageEvent. It does this by
 * completing the advancement's "impossible" criterion.
 */
package com.example.mymod.RebirthSword;

import com.example.mymod.MyMod;

import net.minecraft.advancements.Advancement;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.event.entity.living.LivingDamageEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "fantasyweapons")
public class PastBladeAchievementHandler {

    @SubscribeEvent
    public static void onPastBladeAchieve(LivingDamageEvent event) {
        if (!(event.getSource().m_7639_() instanceof Player player)) return;
        // Awarding an advancement needs the server-side player, so any other Player stops here.
        if (!(player instanceof ServerPlayer sp)) return;
        
        ItemStack mainHand = player.m_21205_();
        if (mainHand.m_41720_() != MyMod.REBIRTH_SWORD.get()) return;
        
        // 单次造成的伤害（LivingDamageEvent 中已应用护甲减伤）大于 60 即触发
        if (event.getAmount() > 60.0F) {
            ResourceLocation advId = new ResourceLocation("fantasyweapons", "legendary/past_blade");
            Advancement adv = sp.m_20194_().m_129889_().m_136041_(advId);
            // If the advancement id is not loaded, the lookup gives null and nothing is awarded.
            if (adv != null) {
                sp.m_8960_().m_135988_(adv, "impossible");
            }
        }
    }
}

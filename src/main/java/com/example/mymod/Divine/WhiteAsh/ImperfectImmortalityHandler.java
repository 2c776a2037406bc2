package com.example.mymod.Divine.WhiteAsh;

import com.example.mymod.Divine.GodformHandler;
import com.example.mymod.combat.DeathConfirmation;

import net.minecraft.advancements.Advancement;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Achievement: wear White Ash and die while NOT godified.
 *
 * <p>The advancement is granted and the flag set only once
 * {@link DeathConfirmation} confirms the death. The equipment check runs
 * when the event fires; the award itself runs later, against the player
 * re-resolved by UUID from the player list.</p>
 */
@Mod.EventBusSubscriber(modid = "fantasyweapons")
public class ImperfectImmortalityHandler {

    /**
     * Looks up advancement fantasyweapons:legendary/<name> and passes it criterion "impossible";
     * an id that resolves to null grants nothing.
     */
    private static void award(ServerPlayer player, String name) {
        Advancement adv = player.m_20194_().m_129889_()
                .m_136041_(new ResourceLocation("fantasyweapons", "legendary/" + name));
        if (adv != null) {
            player.m_8960_().m_135988_(adv, "impossible");
        }
    }

    @SubscribeEvent
    public static void onPlayerDeath(LivingDeathEvent event) {
        // Only server players count, so a client-side copy of the event does nothing.
        if (!(event.getEntity() instanceof ServerPlayer player)) return;

        // White Ash is worn in the legs slot.
        if (player.m_6844_(EquipmentSlot.LEGS).m_41720_() instanceof WhiteAsh
                && !GodformHandler.isGodified(player)) {
            // Leggings and godform are read now, at the moment of death. Only the grant below
            // waits for the confirmation.
            DeathConfirmation.after(event, () -> {
                // Re-resolve the player: this runs later, and the instance
                // captured at death may no longer be the one on the server.
                ServerPlayer alive = player.f_8924_.m_6846_()
                        .m_11259_(player.m_20148_());
                // A null lookup grants nothing. The persistent flag keeps this to one grant per
                // player, however many confirmed deaths follow.
                if (alive != null && !alive.getPersistentData().m_128471_(
                        "ImperfectImmortalityAchieved")) {
                    award(alive, "imperfect_immortality");
                    // Stored on the re-resolved instance so that the check above sees it on the
                    // next death.
                    alive.getPersistentData().m_128379_(
                            "ImperfectImmortalityAchieved", true);
                }
            });
        }
    }
}

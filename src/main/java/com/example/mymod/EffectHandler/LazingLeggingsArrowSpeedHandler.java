/*
 * Speeds up arrows shot by players wearing the Lazing leggings in armor slot 1 by 30% when the
 * arrow joins the level. The direction is kept, and the arrow's rotation is recomputed from the
 * new motion.
 */
package com.example.mymod.EffectHandler;

import com.example.mymod.MyMod;

import net.minecraft.util.Mth;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.AbstractArrow;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "fantasyweapons", bus = Mod.EventBusSubscriber.Bus.FORGE)
public class LazingLeggingsArrowSpeedHandler {

    @SubscribeEvent
    public static void onEntityJoinLevel(EntityJoinLevelEvent event) {
        // 1. Prüfen, ob es ein Pfeil ist
        if (event.getEntity() instanceof AbstractArrow arrow) {

            // 2. Prüfen, ob der Schütze ein Spieler ist
            if (arrow.m_19749_() instanceof Player player) {

                // 3. Prüfen, ob Lazing Leggings getragen werden
               if (!player.m_150109_().m_36052_(1).m_41619_() && player.m_150109_().m_36052_(1).m_41720_() == MyMod.LAZING_LEGGINGS.get()) {

                    // +30% Geschwindigkeit
                    Vec3 currentMotion = arrow.m_20184_();
                    // The length of the motion vector, that is, the arrow's current speed.
                    double speed = currentMotion.m_82553_();

                    // Normalizing and then scaling by speed × 1.3 keeps the direction and
                    // stretches the length; for example, a speed of 3.0 becomes 3.9.
                    Vec3 newMotion = currentMotion.m_82541_().m_82490_(speed * 1.3);
                    arrow.m_20256_(newMotion);

                    // Winkel anpassen
                    float yRot = (float)(Mth.m_14136_(newMotion.f_82479_, newMotion.f_82481_) * (180.0 / Math.PI));
                    // Yaw is taken from the x and z components, and pitch from y against the
                    // horizontal length. Both are converted from radians to degrees by 180/π.
                    float xRot = (float)(Mth.m_14136_(newMotion.f_82480_, (float) Math.sqrt(newMotion.f_82479_ * newMotion.f_82479_ + newMotion.f_82481_ * newMotion.f_82481_)) * (180.0 / Math.PI));

                    arrow.m_146922_(yRot);
                    arrow.m_146926_(xRot);
                }
            }
        }
    }
}

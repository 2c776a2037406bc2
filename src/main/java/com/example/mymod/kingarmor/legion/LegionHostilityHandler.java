/*
 * Makes hostile mobs fight legion skeletons on the server. An Enemy that is neither a Warden nor
 * an EnderDragon gets a HostileMobLegionTargetGoal in f_21346_ when it joins a level. When a
 * legion member damages such a mob, that mob is turned on the attacker.
 */
package com.example.mymod.kingarmor.legion;

import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;

import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.boss.enderdragon.EnderDragon;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.monster.Skeleton;
import net.minecraft.world.entity.monster.warden.Warden;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "fantasyweapons", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class LegionHostilityHandler {
    private static final int LEGION_TARGET_PRIORITY = 4;
    /**
     * Weak keys let unloaded mobs be collected; add() returns false for a mob already configured,
     * so the same Mob object never gets the goal twice.
     */
    private static final Set<Mob> CONFIGURED_MOBS = Collections.newSetFromMap(new WeakHashMap<>());

    private LegionHostilityHandler() {
    }

    @SubscribeEvent
    public static void onEntityJoin(EntityJoinLevelEvent event) {
        if (event.getLevel().m_5776_()
                || !(event.getEntity() instanceof Mob mob)
                || !canTargetLegion(mob)
                || !CONFIGURED_MOBS.add(mob)) {
            return;
        }

        mob.f_21346_.m_25352_(LEGION_TARGET_PRIORITY, new HostileMobLegionTargetGoal(mob));
    }

    /**
     * LOWEST priority runs after other handlers, and without receiveCanceled a hurt that another
     * handler cancelled never reaches here.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onLegionMemberHurtsMonster(LivingHurtEvent event) {
        if (event.getEntity().m_9236_().m_5776_()
                || !(event.getEntity() instanceof Mob mob)
                || !canTargetLegion(mob)
                || !(event.getSource().m_7639_() instanceof Skeleton skeleton)
                || !LegionRelations.isLegionMember(skeleton)) {
            return;
        }
        // The attacker comes from the source's m_7639_ and is passed to both m_6703_ and m_6710_
        // of the hurt mob.
        mob.m_6703_(skeleton);
        mob.m_6710_(skeleton);
    }

    private static boolean canTargetLegion(Mob mob) {
        return mob instanceof Enemy && !(mob instanceof Warden) && !(mob instanceof EnderDragon);
    }
}

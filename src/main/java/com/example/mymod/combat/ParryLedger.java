/*
 * Stores, for each living entity, the game time at which a parry was last recorded on the server,
 * and lets a check in the same tick consume it once. The map is emptied at the start of every
 * server tick and when the server stops.
 */
package com.example.mymod.combat;

import java.util.IdentityHashMap;
import java.util.Map;

import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/** One-tick parry receipts per entity, cleared at the start of each server tick. */
@Mod.EventBusSubscriber(modid = "fantasyweapons")
public final class ParryLedger {
    private static final Map<LivingEntity, Long> LAST = new IdentityHashMap<>();

    private ParryLedger() {}

    public static void record(LivingEntity entity) {
        if (!entity.m_9236_().f_46443_) LAST.put(entity, entity.m_9236_().m_46467_());
    }

    /**
     * Removing before comparing makes each receipt single-use: a second consume in the same tick
     * returns false, and so does one whose receipt was recorded on an earlier tick.
     */
    public static boolean consume(LivingEntity entity) {
        if (entity.m_9236_().f_46443_) return false;
        Long tick = LAST.remove(entity);
        return tick != null && tick == entity.m_9236_().m_46467_();
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        if (event.phase == TickEvent.Phase.START) LAST.clear();
    }

    @SubscribeEvent
    public static void onStopped(ServerStoppedEvent event) {
        LAST.clear();
    }
}

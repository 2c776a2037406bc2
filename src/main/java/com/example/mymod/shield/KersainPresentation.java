/*
 * Sends each player the Time Shield display state and visual cue packets. At each server tick end
 * it builds a flag set, the cooldown deadline, its length and a health share. It sends a
 * KersainStatePacket only when one of these changed or HEARTBEAT_TICKS passed since the last send.
 * SENT holds the last values per player; clearing it on login, logout, dimension change, clone or
 * server stop forces a full send on the next visible tick.
 */
package com.example.mymod.shield;

import com.example.mymod.MyMod;
import com.example.mymod.networking.KersainStatePacket;
import com.example.mymod.networking.KersainVisualPacket;
import com.example.mymod.networking.ModMessages;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "fantasyweapons")
public final class KersainPresentation {
    private record Snapshot(int flags, long until, int duration, float health, long sentAt) {}
    /**
     * A missing entry means the client was last sent nothing or a hidden state.
     */
    private static final Map<UUID, Snapshot> SENT = new HashMap<>();

    private KersainPresentation() {}

    /**
     * Uses the packet's raised origin as the target too, so the cue plays at the source.
     */
    public static void cue(ServerPlayer source, KersainPresentationRules.Cue cue) { cue(source, cue, source.m_20182_().m_82520_(0, .9, 0)); }

    public static void cue(ServerPlayer source, KersainPresentationRules.Cue cue, Vec3 target) {
        ModMessages.sendToTrackingAndSelf(new KersainVisualPacket(source.m_20148_(),
                source.m_9236_().m_46472_().m_135782_(), cue, source.m_20182_().m_82520_(0, .9, 0),
                target, source.m_146908_()), source);
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void tick(TickEvent.PlayerTickEvent event) {
        // Only the END phase for server players; LOWEST priority runs this after other handlers of
        // the same event.
        if (event.phase != TickEvent.Phase.END || !(event.player instanceof ServerPlayer player)) return;
        CompoundTag tag = TimeShieldHandler.persistent(player);
        long now = TimeShieldHandler.now(player);
        long until = tag.m_128454_("causality_until");
        boolean hand = player.m_21205_().m_150930_(MyMod.TIME_SHIELD.get()) || player.m_21206_().m_150930_(MyMod.TIME_SHIELD.get());
        boolean active = player.m_6084_() && tag.m_128471_("active");
        boolean spareVisible = tag.m_128471_("spare") && TimeShieldHandler.attuned(player, 1);
        boolean inventory = hand;
        // The slot scan is skipped when the shield is in hand, or when neither a spare nor a
        // pending cooldown could make it visible.
        if (!inventory && (spareVisible || until > now)) {
            for (int i = 0; i < player.m_150109_().m_6643_(); i++)
                if (player.m_150109_().m_8020_(i).m_150930_(MyMod.TIME_SHIELD.get())) { inventory = true; break; }
            inventory |= player.f_36096_.m_142621_().m_150930_(MyMod.TIME_SHIELD.get());
        }
        // Away from the hands, the shield shows only with a spare ready or a cooldown pending.
        boolean visible = player.m_6084_() && (hand || active || inventory && (spareVisible || (until > now && inventory)));
        int flags = (visible ? KersainPresentationRules.VISIBLE : 0)
                | (active ? KersainPresentationRules.ACTIVE : 0)
                | (spareVisible ? KersainPresentationRules.SPARE : 0)
                | (hand ? KersainPresentationRules.HELD : 0)
                | (active && !tag.m_128471_("fourth_used") && TimeShieldHandler.attuned(player, 4)
                ? KersainPresentationRules.FOURTH : 0);
        int duration = tag.m_128441_("cooldown_duration") ? tag.m_128451_("cooldown_duration")
                : KersainRules.cooldown(TimeShieldHandler.attuned(player, 5));
        // Max health is floored at 1 to avoid dividing by zero; inactive players report a full
        // share.
        float health = active ? player.m_21223_() / Math.max(1, player.m_21233_()) : 1;
        Snapshot old = SENT.get(player.m_20148_());
        // Nothing is sent while hidden unless a visible state was sent before.
        if (old == null && (flags & KersainPresentationRules.VISIBLE) == 0) return;
        if (old == null || old.flags != flags || old.until != until || old.duration != duration
                || old.health != health || now - old.sentAt >= KersainPresentationRules.HEARTBEAT_TICKS) {
            ModMessages.sendToPlayer(new KersainStatePacket(player.m_20148_(),
                    player.m_9236_().m_46472_().m_135782_(), now, flags,
                    Math.max(0, until - now), duration, health), player);
            // Dropping the snapshot after a hidden send means one hide packet follows the last
            // visible one and later hidden ticks send nothing.
            if ((flags & KersainPresentationRules.VISIBLE) == 0) SENT.remove(player.m_20148_());
            else SENT.put(player.m_20148_(), new Snapshot(flags, until, duration, health, now));
        }
    }

    @SubscribeEvent public static void login(PlayerEvent.PlayerLoggedInEvent event) { SENT.remove(event.getEntity().m_20148_()); }
    @SubscribeEvent public static void logout(PlayerEvent.PlayerLoggedOutEvent event) { SENT.remove(event.getEntity().m_20148_()); }
    @SubscribeEvent public static void dimension(PlayerEvent.PlayerChangedDimensionEvent event) { SENT.remove(event.getEntity().m_20148_()); }
    @SubscribeEvent public static void clone(PlayerEvent.Clone event) { SENT.remove(event.getEntity().m_20148_()); }
    @SubscribeEvent public static void stop(ServerStoppedEvent event) { SENT.clear(); }
}

package com.example.mymod.Divine.authority.client;

import com.example.mymod.Divine.authority.AuthorityCastPacket;
import com.example.mymod.Divine.authority.AuthorityEventPacket;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.level.LevelEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/** Client-side dispatcher for the Godform Authority FX events and the per-caster FX state.
 *
 *  Routes the server's event packets and cast packets to the matching path's FX class, and
 *  through {@link #UNSEEN} force-ends the watcher and apostle FX of casters whose entity has
 *  been missing from the client level for five checks in a row. */
@Mod.EventBusSubscriber(modid = "fantasyweapons", value = Dist.CLIENT)
public final class AuthorityFx {

    private AuthorityFx() {}

    /** A server-broadcast event, routed to the FX class it belongs to by its kind. */
    public static void receive(AuthorityEventPacket packet) {
        // Each kind checks the array lengths it reads before indexing, so a short packet is
        // ignored for that kind. Unknown kinds do nothing.
        int[] ids = packet.ids();
        double[] nums = packet.nums();
        long time = packet.gameTime();
        switch (packet.kind()) {
            case 1 -> {
                if (nums.length >= 4) {
                    WatcherFx.start(packet.casterId(), ids, new Vec3(nums[0], nums[1], nums[2]), nums[3], time);
                }
            }
            case 2 ->
                    { if (ids.length > 0) WatcherFx.mark(packet.casterId(), ids[0], time); }
            // Kind 3 forwards both arrays as received, with no length check here.
            case 3 ->
                    WatcherFx.resolve(packet.casterId(), ids, nums, time);
            case 4 -> {
                if (nums.length >= 4) {
                    PerfectFx.ignite(packet.casterId(), new Vec3(nums[0], nums[1], nums[2]), nums[3], time);
                }
            }
            // A double above 0.5 counts as true, and a missing value counts as false. Kind 9 reads
            // its flag the same way.
            case 5 ->
                    { if (ids.length > 0) PerfectFx.burn(ids[0], nums.length > 1 && nums[1] > 0.5, time); }
            case 6 -> {
                if (nums.length >= 6) {
                    PerfectFx.spread(new Vec3(nums[0], nums[1], nums[2]), new Vec3(nums[3], nums[4], nums[5]), time);
                }
            }
            case 7 -> {
                if (nums.length >= 3) ApostleFx.beam(packet.casterId(), new Vec3(nums[0], nums[1], nums[2]), time);
            }
            case 8 -> {
                if (nums.length >= 3) ApostleFx.intercept(packet.casterId(), new Vec3(nums[0], nums[1], nums[2]), time);
            }
            case 9 ->
                    ApostleFx.command(packet.casterId(), nums.length > 0 && nums[0] > 0.5, time);
            case 10 -> {
                if (nums.length >= 4) {
                    // nums[3] is truncated to a long.
                    ApostleFx.judgment(packet.casterId(), new Vec3(nums[0], nums[1], nums[2]), (long) nums[3], time);
                }
            }
            default -> {}
        }
    }

    /** Starts or ends a caster's path FX from a cast packet. */
    public static void cast(AuthorityCastPacket packet) {
        long time;
        // End events use the client's game time when a level is loaded and fall back to the
        // packet's start time otherwise. Start events always use the packet's start time.
        if (Minecraft.m_91087_().f_91073_ == null) time = packet.startTime();
        else time = Minecraft.m_91087_().f_91073_.m_46467_();
        if (packet.started()) {
            // Starts are handled only for paths 2 and 3, and ends only for paths 1 and 2. Any
            // other combination is ignored.
            switch (packet.path()) {
                case 2 -> ApostleFx.start(packet.entityId(), packet.startTime());
                case 3 -> PerfectFx.begin(packet.entityId(), packet.startTime());
                default -> {}
            }
        } else {
            switch (packet.path()) {
                case 1 -> WatcherFx.end(packet.entityId(), time);
                case 2 -> ApostleFx.end(packet.entityId(), time);
                default -> {}
            }
        }
    }

    // --- Visibility culling: casters whose entity stays missing on the client ---

    /** consecutive ~1s checks a caster's entity must be missing before its state force-ends. */
    private static final int UNSEEN_TO_FORGET = 5;

    /** entityId → consecutive checks seen missing. Empty whenever no level is loaded. */
    private static final Map<Integer, Integer> UNSEEN = new HashMap<>();

    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        if (event.phase != TickEvent.Phase.END) return;
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null) { UNSEEN.clear(); return; }
        long now = mc.f_91073_.m_46467_();
        // Checks run only on game times divisible by 20. If game time jumps past a multiple of 20,
        // that check is skipped.
        if (now % 20 != 0) return; // ~1 second checks

        Set<Integer> casters = new HashSet<>(WatcherFx.casters());
        casters.addAll(ApostleFx.casters());

        // Drop counters for casters that no longer have FX state.
        UNSEEN.keySet().retainAll(casters);
        for (int casterId : casters) {
            // Being seen resets the count, so only consecutive misses add up.
            if (mc.f_91073_.m_6815_(casterId) != null) { UNSEEN.remove(casterId); continue; }
            // merge returns the new count. A caster missing from checks 1 through 5 ends on the
            // fifth, roughly 100 ticks after it was first missed.
            if (UNSEEN.merge(casterId, 1, Integer::sum) < UNSEEN_TO_FORGET) continue;
            // Missing for five checks in a row: end its watcher and apostle FX.
            UNSEEN.remove(casterId);
            WatcherFx.end(casterId, now);
            ApostleFx.end(casterId, now);
        }
    }

    @SubscribeEvent
    public static void onLevelUnload(LevelEvent.Unload event) {
        if (!event.getLevel().m_5776_()) return;
        // Client level unloaded: drop all per-caster FX state.
        WatcherFx.clear();
        PerfectFx.clear();
        ApostleFx.clear();
        UNSEEN.clear();
    }

    /** Wipe every per-caster FX state on disconnect so reconnect never carries stale state. */
    @SubscribeEvent
    public static void onLogout(ClientPlayerNetworkEvent.LoggingOut event) {
        // UNSEEN is not cleared here. The tick handler clears it whenever no level is loaded.
        WatcherFx.clear();
        PerfectFx.clear();
        ApostleFx.clear();
    }
}

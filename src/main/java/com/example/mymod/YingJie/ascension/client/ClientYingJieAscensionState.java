/*
 * Holds the client's copy of each player's ascension state from sync packets and derives visual
 * data from it. That data covers domain frames built from five spear positions, traverse trails of
 * sampled positions, per-player daluo phase ages, and short-lived visual strikes. update consumes
 * sync packets, addVisual consumes visual packets, and the client tick advances ages, trails and
 * strikes. Callers read through getters that return Optionals or copies. While the local player's
 * own phase is above zero, the tick forces its f_19794_ to true and keeps the earlier value, which
 * is put back when the phase ends or on logout, where every map is also cleared.
 */
package com.example.mymod.YingJie.ascension.client;

import com.example.mymod.YingJie.ClientSideYingJieData;
import com.example.mymod.networking.SyncYingJieAscensionPacket;
import com.example.mymod.networking.YingJieAscensionVisualPacket;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "fantasyweapons", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class ClientYingJieAscensionState
{
    private static final Map<UUID, SyncYingJieAscensionPacket> PLAYERS = new HashMap<>();
    private static final Map<UUID, DomainFrame> DOMAIN_FRAMES = new HashMap<>();
    private static final Map<UUID, Deque<Vec3>> TRAVERSE_TRAILS = new HashMap<>();
    /**
     * Ticks since the player's daluo phase last changed to a nonzero value; it is read by
     * canRequestDaluoEnd and phaseAge.
     */
    private static final Map<UUID, Integer> DALUO_PHASE_AGES = new HashMap<>();
    private static final List<VisualStrike> STRIKES = new ArrayList<>();
    /**
     * These two fields work as a pair: the flag says f_19794_ is currently forced, and the saved
     * value is what restoring writes back.
     */
    private static boolean localNoPhysicsOverridden;
    private static boolean previousLocalNoPhysics;

    private ClientYingJieAscensionState()
    {
    }

    public static void update(SyncYingJieAscensionPacket packet)
    {
        SyncYingJieAscensionPacket previous = PLAYERS.get(packet.playerId());
        // The age resets only on a player's first packet or when the phase actually changes; phase
        // 0 drops the age entirely.
        if (previous == null || previous.daluoPhase() != packet.daluoPhase())
        {
            if (packet.daluoPhase() == 0)
            {
                DALUO_PHASE_AGES.remove(packet.playerId());
            }
            else
            {
                DALUO_PHASE_AGES.put(packet.playerId(), 0);
            }
        }
        // A frame is built only from exactly five spears during the domain or phase 1; otherwise
        // any existing frame stays until the removal step below.
        if (packet.spears().size() == 5 && (packet.fiveQiDomain() || packet.daluoPhase() == 1))
        {
            java.util.List<Vec3> nodes = packet.spears().stream()
                    .map(SyncYingJieAscensionPacket.SpearSnapshot::position)
                    .toList();
            // The center is the mean of the five nodes and the radius is the largest node distance
            // from it, clamped to 4..64. For example, nodes all 3 blocks out give a radius of 4.
            Vec3 center = nodes.stream().reduce(Vec3.f_82478_, Vec3::m_82549_).m_82490_(1.0D / nodes.size());
            double radius = nodes.stream().mapToDouble(node -> node.m_82554_(center)).max().orElse(6.0D);
            DOMAIN_FRAMES.put(packet.playerId(), new DomainFrame(center, Mth.m_14008_(radius, 4.0D, 64.0D), nodes));
        }
        // A packet with every flag clear and no spears removes the player, so get then returns
        // empty rather than an all-off snapshot.
        boolean empty = packet.flowerMask() == 0 && !packet.threeFlowers() && !packet.fiveQiDomain()
                && !packet.qingyun() && !packet.sealed()
                && packet.daluoPhase() == 0 && packet.spears().isEmpty();
        if (empty)
        {
            PLAYERS.remove(packet.playerId());
        }
        else
        {
            PLAYERS.put(packet.playerId(), packet);
        }
        // Frames and trails are dropped only when the phase is 0 and the domain is also off.
        if (packet.daluoPhase() == 0 && !packet.fiveQiDomain())
        {
            DOMAIN_FRAMES.remove(packet.playerId());
            TRAVERSE_TRAILS.remove(packet.playerId());
        }
    }

    public static void addVisual(YingJieAscensionVisualPacket packet)
    {
        // Each strike starts at age 0 with a lifetime chosen by its type.
        STRIKES.add(new VisualStrike(packet.type(), packet.start(), packet.end(), packet.color(),
                packet.seed(), packet.appearanceProfile(), 0, lifetime(packet.type())));
    }

    public static Optional<SyncYingJieAscensionPacket> get(UUID playerId)
    {
        return Optional.ofNullable(PLAYERS.get(playerId));
    }

    public static List<SyncYingJieAscensionPacket> players()
    {
        return List.copyOf(PLAYERS.values());
    }

    public static List<VisualStrike> strikes()
    {
        return List.copyOf(STRIKES);
    }

    public static Optional<DomainFrame> domainFrame(UUID playerId)
    {
        return Optional.ofNullable(DOMAIN_FRAMES.get(playerId));
    }

    public static boolean canRequestDaluoEnd(UUID playerId)
    {
        // Ending is allowed only in phase 2, once at least 100 ticks (five seconds) have passed
        // since that phase began.
        return get(playerId).map(packet -> packet.daluoPhase() == 2)
                .orElse(false)
                && DALUO_PHASE_AGES.getOrDefault(playerId, 0) >= 100;
    }

    public static int phaseAge(UUID playerId)
    {
        return DALUO_PHASE_AGES.getOrDefault(playerId, 0);
    }

    public static List<Vec3> traverseTrail(UUID playerId)
    {
        Deque<Vec3> points = TRAVERSE_TRAILS.get(playerId);
        return points == null ? List.of() : List.copyOf(points);
    }

    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event)
    {
        if (event.phase != TickEvent.Phase.END)
        {
            return;
        }
        updateLocalNoPhysics();
        updateTraverseTrails();
        // Only players in a nonzero phase age, and ages of players no longer in PLAYERS are then
        // dropped.
        PLAYERS.forEach((id, packet) ->
        {
            if (packet.daluoPhase() > 0)
            {
                DALUO_PHASE_AGES.merge(id, 1, Integer::sum);
            }
        });
        DALUO_PHASE_AGES.keySet().removeIf(id -> !PLAYERS.containsKey(id));
        // Strikes are immutable records, so each one is replaced by its ticked copy. A DIRECT
        // strike added at age 0 reaches age 7 on its seventh tick and is removed then.
        for (int i = 0; i < STRIKES.size(); i++)
        {
            STRIKES.set(i, STRIKES.get(i).tick());
        }
        STRIKES.removeIf(VisualStrike::expired);
    }

    @SubscribeEvent
    public static void onLogout(ClientPlayerNetworkEvent.LoggingOut event)
    {
        restoreLocalNoPhysics();
        // Logout also resets the two shared flags in ClientSideYingJieData, not only this class's
        // maps.
        ClientSideYingJieData.setHasMengZhao(false);
        ClientSideYingJieData.setAscended(false);
        PLAYERS.clear();
        DOMAIN_FRAMES.clear();
        TRAVERSE_TRAILS.clear();
        DALUO_PHASE_AGES.clear();
        STRIKES.clear();
    }

    private static void updateTraverseTrails()
    {
        Minecraft minecraft = Minecraft.m_91087_();
        // Without a client level no player can be sampled, so every trail is discarded.
        if (minecraft.f_91073_ == null)
        {
            TRAVERSE_TRAILS.clear();
            return;
        }
        // Trails survive only for players still present in phase 1.
        TRAVERSE_TRAILS.keySet().removeIf(id -> get(id)
                .map(packet -> packet.daluoPhase() != 1)
                .orElse(true));
        for (SyncYingJieAscensionPacket packet : PLAYERS.values())
        {
            if (packet.daluoPhase() != 1)
            {
                continue;
            }
            Player player = minecraft.f_91073_.m_46003_(packet.playerId());
            if (player == null)
            {
                continue;
            }
            Deque<Vec3> trail = TRAVERSE_TRAILS.computeIfAbsent(packet.playerId(), id -> new ArrayDeque<>());
            // The sample point is the player's position raised by 0.55 times m_20206_.
            Vec3 sample = player.m_20182_().m_82520_(0.0D, player.m_20206_() * 0.55D, 0.0D);
            // A point is appended only when it is more than 0.01 by m_82557_ from the last one, so
            // a still player does not fill the trail with repeats.
            if (trail.isEmpty() || trail.peekLast().m_82557_(sample) > 0.01D)
            {
                trail.addLast(sample);
            }
            // At most the 20 newest points are kept, with the oldest removed first.
            while (trail.size() > 20)
            {
                trail.removeFirst();
            }
        }
    }

    private static void updateLocalNoPhysics()
    {
        LocalPlayer player = Minecraft.m_91087_().f_91074_;
        // With no local player the override is simply forgotten, since there is nothing to write
        // back to.
        if (player == null)
        {
            localNoPhysicsOverridden = false;
            previousLocalNoPhysics = false;
            return;
        }
        if (get(player.m_20148_()).map(packet -> packet.daluoPhase() > 0)
                .orElse(false))
        {
            // The previous value is saved only on the first forced tick, so later ticks never
            // capture the forced true.
            if (!localNoPhysicsOverridden)
            {
                previousLocalNoPhysics = player.f_19794_;
                localNoPhysicsOverridden = true;
            }
            player.f_19794_ = true;
        }
        else
        {
            restoreLocalNoPhysics();
        }
    }

    private static void restoreLocalNoPhysics()
    {
        LocalPlayer player = Minecraft.m_91087_().f_91074_;
        if (player != null && localNoPhysicsOverridden)
        {
            // The saved value is written back, except that it stays true whenever m_5833_ is true.
            player.f_19794_ = previousLocalNoPhysics || player.m_5833_();
        }
        localNoPhysicsOverridden = false;
        previousLocalNoPhysics = false;
    }

    private static int lifetime(YingJieAscensionVisualPacket.Type type)
    {
        // Lifetimes are in client ticks; the switch covers each enum constant, so adding a Type
        // needs a new case here.
        return switch (type)
        {
            case DIRECT -> 7;
            case CLOUD_RAIN -> 12;
            case TRIBULATION -> 18;
            case RETURN_TO_TRUTH -> 20;
            case DOMAIN_FORMED -> 24;
            case SPEAR_IMPACT -> 14;
            case TRAVERSE_DASH -> 10;
            case SPEAR_UPROOT -> 13;
        };
    }

    public record VisualStrike(YingJieAscensionVisualPacket.Type type, Vec3 start, Vec3 end, int color,
                               long seed, int appearanceProfile, int age, int maxAge)
    {
        private VisualStrike tick()
        {
            return new VisualStrike(type, start, end, color, seed, appearanceProfile, age + 1, maxAge);
        }

        public float progress(float partialTick)
        {
            // Example: at age 3 with partialTick 0.5 and maxAge 7, progress is 3.5 / 7 = 0.5. The
            // max(1) guard avoids dividing by a zero maxAge.
            return Math.min(1.0F, (age + partialTick) / Math.max(1.0F, maxAge));
        }

        private boolean expired()
        {
            return age >= maxAge;
        }
    }

    public record DomainFrame(Vec3 center, double radius, List<Vec3> nodes)
    {
        public DomainFrame
        {
            // Copying makes the frame's node list immutable and independent of the caller's list.
            nodes = List.copyOf(nodes);
        }
    }

}

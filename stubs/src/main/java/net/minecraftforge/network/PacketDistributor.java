// Stand-in for Forge 47's net.minecraftforge.network.PacketDistributor (plain replacement; the real Forge can't be had here).
package net.minecraftforge.network;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;
import java.util.function.Supplier;

import javax.annotation.Nullable;

import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraftforge.common.util.FakePlayer;
import net.minecraftforge.server.ServerLifecycleHooks;

/** Who a message goes to: a target kind plus its argument makes a {@link PacketTarget}. */
public class PacketDistributor<T> {
    /** How far a client sees entities that it tracks (Minecraft's default view distance, 10 chunks). */
    private static final double TRACKING_RANGE = 10 * 16;

    public static final PacketDistributor<ServerPlayer> PLAYER = new PacketDistributor<>(
            player -> player == null ? List.of() : List.of(player), NetworkDirection.PLAY_TO_CLIENT);
    public static final PacketDistributor<ResourceKey<Level>> DIMENSION = new PacketDistributor<>(
            PacketDistributor::inDimension, NetworkDirection.PLAY_TO_CLIENT);
    public static final PacketDistributor<Void> ALL = new PacketDistributor<>(
            none -> allPlayers(), NetworkDirection.PLAY_TO_CLIENT);
    public static final PacketDistributor<Void> SERVER = new PacketDistributor<>(
            none -> List.of(), NetworkDirection.PLAY_TO_SERVER);
    public static final PacketDistributor<TargetPoint> NEAR = new PacketDistributor<>(
            PacketDistributor::near, NetworkDirection.PLAY_TO_CLIENT);
    public static final PacketDistributor<Entity> TRACKING_ENTITY = new PacketDistributor<>(
            entity -> tracking(entity, false), NetworkDirection.PLAY_TO_CLIENT);
    public static final PacketDistributor<Entity> TRACKING_ENTITY_AND_SELF = new PacketDistributor<>(
            entity -> tracking(entity, true), NetworkDirection.PLAY_TO_CLIENT);

    private final Function<T, List<ServerPlayer>> recipients;
    private final NetworkDirection direction;

    public PacketDistributor(Function<T, List<ServerPlayer>> recipients, NetworkDirection direction) {
        this.recipients = recipients;
        this.direction = direction;
    }

    public PacketTarget with(Supplier<T> input) {
        return new PacketTarget(() -> recipients.apply(input.get()), direction);
    }

    public PacketTarget noArg() {
        return new PacketTarget(() -> recipients.apply(null), direction);
    }

    private static List<ServerPlayer> allPlayers() {
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        return server == null ? List.of() : List.copyOf(server.m_6846_().m_11314_());
    }

    private static List<ServerPlayer> inDimension(ResourceKey<Level> dim) {
        List<ServerPlayer> out = new ArrayList<>();
        for (ServerPlayer p : allPlayers()) {
            if (p.m_9236_().m_46472_().equals(dim)) {
                out.add(p);
            }
        }
        return out;
    }

    private static List<ServerPlayer> near(TargetPoint tp) {
        List<ServerPlayer> out = new ArrayList<>();
        for (ServerPlayer p : inDimension(tp.dim)) {
            if (p == tp.excluded) {
                continue;
            }
            double dx = tp.x - p.m_20185_();
            double dy = tp.y - p.m_20186_();
            double dz = tp.z - p.m_20189_();
            if (dx * dx + dy * dy + dz * dz < tp.r2 * tp.r2) {
                out.add(p);
            }
        }
        return out;
    }

    /** The players whose clients see the entity: those in its level within tracking range, and itself if asked. */
    private static List<ServerPlayer> tracking(Entity entity, boolean self) {
        List<ServerPlayer> out = new ArrayList<>();
        if (self && entity instanceof ServerPlayer sp) {
            out.add(sp);
        }
        if (!(entity.m_9236_() instanceof ServerLevel level)) {
            return out;
        }
        for (ServerPlayer p : level.m_6907_()) {
            if (p == entity) {
                continue;
            }
            double dx = p.m_20185_() - entity.m_20185_();
            double dz = p.m_20189_() - entity.m_20189_();
            // A square of 160 blocks each way, for every entity and at any height; the game's
            // tracker instead uses a circle whose radius is the smaller of the entity type's
            // tracking range and the view distance, and counts only players whose client has that
            // chunk loaded.
            if (Math.abs(dx) <= TRACKING_RANGE && Math.abs(dz) <= TRACKING_RANGE) {
                out.add(p);
            }
        }
        return out;
    }

    /** The recipients of one message and the way it travels. */
    public static class PacketTarget {
        private final Supplier<List<ServerPlayer>> recipients;
        private final NetworkDirection direction;

        PacketTarget(Supplier<List<ServerPlayer>> recipients, NetworkDirection direction) {
            this.recipients = recipients;
            this.direction = direction;
        }

        public NetworkDirection getDirection() {
            return direction;
        }

        /** The players that get the message (players of the server; fake players have no client and get nothing). */
        public List<ServerPlayer> recipients() {
            List<ServerPlayer> out = new ArrayList<>();
            for (ServerPlayer p : recipients.get()) {
                if (!(p instanceof FakePlayer)) {
                    out.add(p);
                }
            }
            return out;
        }
    }

    public static final class TargetPoint {
        @Nullable
        private final ServerPlayer excluded;
        public final double x;
        public final double y;
        public final double z;
        public final double r2;
        public final ResourceKey<Level> dim;

        public TargetPoint(@Nullable ServerPlayer excluded, double x, double y, double z, double r2, ResourceKey<Level> dim) {
            this.excluded = excluded;
            this.x = x;
            this.y = y;
            this.z = z;
            this.r2 = r2;
            this.dim = dim;
        }

        public TargetPoint(double x, double y, double z, double r2, ResourceKey<Level> dim) {
            this(null, x, y, z, r2, dim);
        }
    }
}

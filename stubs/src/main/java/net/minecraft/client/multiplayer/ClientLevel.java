// Stand-in for Minecraft 1.20.1's net.minecraft.client.multiplayer.ClientLevel (plain replacement; the real game can't be had here).
package net.minecraft.client.multiplayer;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.function.Predicate;
import javax.annotation.Nullable;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.entity.EntityTypeTest;
import net.minecraft.world.phys.AABB;

/**
 * The client's level. In this process the server's level of the same dimension is at hand, so the client sees what
 * the server would have sent it: its blocks, time and entities. Entities the client added itself (the local player,
 * client-only stand-ins) come first and hide the server's entity with the same id or uuid.
 */
public class ClientLevel extends Level {
    private final ClientPacketListener connection;
    @Nullable
    private final Level source;
    private BlockPos spawnPos = BlockPos.f_121853_;
    private float spawnAngle;

    public ClientLevel(ClientPacketListener connection, ResourceKey<Level> dimension, @Nullable Level source) {
        super(dimension, true);
        this.connection = connection;
        this.source = source;
        if (source != null) {
            source.setClientView(this);
        }
    }

    /** A block of the level changed (the server's update reached this client); the level renderer redraws it. */
    @Override
    public void m_7260_(BlockPos pos, BlockState oldState, BlockState newState, int flags) {
    }

    public BlockPos m_220360_() {
        return spawnPos;
    }

    public float m_220361_() {
        return spawnAngle;
    }

    public void m_104752_(BlockPos pos, float angle) {
        this.spawnPos = pos.m_7949_();
        this.spawnAngle = angle;
    }

    private boolean shadowed(Entity serverEntity, Set<Integer> ids, Set<UUID> uuids) {
        return ids.contains(serverEntity.m_19879_()) || uuids.contains(serverEntity.m_20148_());
    }

    /**
     * A server entity is hidden when any entity the client holds shares its id or uuid, not just
     * one in own. So a client entity outside the query's box, or one failing its predicate, still
     * hides its server twin.
     */
    private <T extends Entity> List<T> merge(List<? extends T> own, List<? extends T> fromSource) {
        List<T> all = new ArrayList<>(own);
        Set<Integer> ids = new HashSet<>();
        Set<UUID> uuids = new HashSet<>();
        for (Entity entity : super.m_142646_().m_142273_()) {
            ids.add(entity.m_19879_());
            uuids.add(entity.m_20148_());
        }
        for (T entity : fromSource) {
            if (!shadowed(entity, ids, uuids)) {
                all.add(entity);
            }
        }
        return all;
    }

    public Iterable<Entity> m_104735_() {
        List<Entity> own = new ArrayList<>();
        super.m_142646_().m_142273_().forEach(own::add);
        List<Entity> fromSource = new ArrayList<>();
        if (source != null) {
            source.m_142646_().m_142273_().forEach(fromSource::add);
        }
        return merge(own, fromSource);
    }

    @Nullable
    @Override
    public Entity m_6815_(int id) {
        Entity own = super.m_6815_(id);
        if (own != null || source == null) {
            return own;
        }
        Entity remote = source.m_6815_(id);
        return remote == null || super.getEntityByUuid(remote.m_20148_()) != null ? null : remote;
    }

    /** The players this client knows as players of its own (the local player and the stand-ins it added). */
    @Override
    public List<AbstractClientPlayer> m_6907_() {
        List<AbstractClientPlayer> players = new ArrayList<>();
        for (Player player : super.m_6907_()) {
            if (player instanceof AbstractClientPlayer client) {
                players.add(client);
            }
        }
        return players;
    }

    @Override
    public List<Entity> m_6249_(@Nullable Entity except, AABB box, Predicate<? super Entity> predicate) {
        return merge(super.m_6249_(except, box, predicate), source == null ? List.of() : source.m_6249_(except, box, predicate));
    }

    @Override
    public <T extends Entity> List<T> m_142425_(EntityTypeTest<Entity, T> test, AABB box, Predicate<? super T> predicate) {
        return merge(super.m_142425_(test, box, predicate), source == null ? List.of() : source.m_142425_(test, box, predicate));
    }

    @Override
    public BlockState m_8055_(BlockPos pos) {
        return source != null ? source.m_8055_(pos) : super.m_8055_(pos);
    }

    @Override
    public long m_46467_() {
        return source != null ? source.m_46467_() : super.m_46467_();
    }

    @Override
    public long m_46468_() {
        return source != null ? source.m_46468_() : super.m_46468_();
    }

    /** Adds an entity only this client sees, under the given id. */
    public void m_104627_(int id, Entity entity) {
        m_171642_(id, Entity.RemovalReason.DISCARDED);
        entity.m_20234_(id);
        m_7967_(entity);
    }

    public void m_104630_(int id, AbstractClientPlayer player) {
        m_104627_(id, player);
    }

    public void m_171642_(int id, Entity.RemovalReason reason) {
        Entity entity = super.m_6815_(id);
        if (entity != null) {
            entity.m_142467_(reason);
            removeEntityFromStore(entity);
        }
    }

    /** Leaving the server: the connection closes (the stand-in server goes on until its own end). */
    public void m_7462_() {
        connection.m_7026_(net.minecraft.network.chat.Component.m_237115_("multiplayer.status.quitting"));
    }

    public void m_104637_(long gameTime) {
        // While a source level is set, the game time read back comes from that level, so the value
        // set here only shows without one.
        setGameTime(gameTime);
    }

    /** The time of day as the overworld's dimension type computes it from the day time (0.0 at noon). */
    private float timeOfDay(float partialTick) {
        // Unlike the game, partialTick is added to the day time and no fixed time replaces it. The
        // game's Level ignores partialTick, and its dimension type uses a fixed time where it has
        // one.
        double dayFraction = ((m_46468_() % 24000L) + partialTick) / 24000.0D - 0.25D;
        dayFraction -= Math.floor(dayFraction);
        double curve = 0.5D - Math.cos(dayFraction * Math.PI) / 2.0D;
        return (float) (dayFraction * 2.0D + curve) / 3.0F;
    }

    public float m_46490_(float partialTick) {
        return timeOfDay(partialTick) * ((float) Math.PI * 2F);
    }

    public int m_7445_() {
        // Rain and thunder don't darken the sky here, while the game multiplies the brightness by
        // a factor from each before scaling. Here noon gives 0 and midnight gives 11.
        double brightness = 0.5D + 2.0D * Math.max(-0.25D, Math.min(0.25D, Math.cos(timeOfDay(1.0F) * ((float) Math.PI * 2F))));
        return (int) ((1.0D - brightness) * 11.0D);
    }

    /** Every chunk of the stand-in level is present. */
    public boolean m_7232_(int chunkX, int chunkZ) {
        return true;
    }

    /** An always-visible particle: there is no particle engine to show it. */
    public void m_7107_(ParticleOptions particle, double x, double y, double z, double xSpeed, double ySpeed, double zSpeed) {
    }

    /** Sky darkness as the game computes it from the time of day (no weather on the stand-in client). */
    public float m_104805_(float partialTick) {
        float timeOfDay = timeOfDay(partialTick);
        float darkness = 1.0F - ((float) Math.cos(timeOfDay * ((float) Math.PI * 2F)) * 2.0F + 0.2F);
        darkness = Math.max(0.0F, Math.min(1.0F, darkness));
        darkness = 1.0F - darkness;
        return darkness * 0.8F + 0.2F;
    }
}

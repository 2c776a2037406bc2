// Stand-in for Minecraft 1.20.1's net.minecraft.server.level.ServerLevel (plain replacement; the real game can't be had here).
package net.minecraft.server.level;

import com.mojang.datafixers.util.Pair;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.network.protocol.game.ClientboundGameEventPacket;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.ServerScoreboard;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.Difficulty;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.storage.DimensionDataStorage;

/** A level of the stand-in server: its players, saved data and forced chunks; particles sent are counted, not drawn. */
public class ServerLevel extends Level implements WorldGenLevel {
    private final MinecraftServer server;
    private final ServerChunkCache chunkSource = new ServerChunkCache(this);
    private final DimensionDataStorage dataStorage = new DimensionDataStorage();
    private final Set<Long> forcedChunks = new HashSet<>();
    private float sentRain;
    private float sentThunder;

    public ServerLevel(MinecraftServer server, ResourceKey<Level> dimension) {
        super(dimension, false);
        this.server = server;
    }

    @Override
    public MinecraftServer m_7654_() {
        return server;
    }

    @Override
    public GameRules m_46469_() {
        return server.m_129900_();
    }

    @Override
    public Difficulty m_46791_() {
        return server.m_129910_();
    }

    @Override
    public RegistryAccess m_9598_() {
        return server.m_206579_();
    }

    @Override
    public List<ServerPlayer> m_6907_() {
        List<ServerPlayer> out = new ArrayList<>();
        for (Player player : super.m_6907_()) {
            if (player instanceof ServerPlayer serverPlayer) {
                out.add(serverPlayer);
            }
        }
        return out;
    }

    public List<ServerPlayer> m_8795_(Predicate<? super ServerPlayer> filter) {
        List<ServerPlayer> out = m_6907_();
        out.removeIf(player -> !filter.test(player));
        return out;
    }

    @Override
    public ServerChunkCache m_7726_() {
        return chunkSource;
    }

    @Override
    public ServerScoreboard m_6188_() {
        return server.m_129896_();
    }

    public DimensionDataStorage m_8895_() {
        return dataStorage;
    }

    public Entity m_8791_(UUID id) {
        return getEntityByUuid(id);
    }

    public Iterable<Entity> m_8583_() {
        return m_142646_().m_142273_();
    }

    /** Adds a joining player to this level. */
    public void m_8834_(ServerPlayer player) {
        m_7967_(player);
    }

    /** Adds a player arriving from another level. */
    public void m_8817_(ServerPlayer player) {
        m_7967_(player);
    }

    public void m_143261_(ServerPlayer player, Entity.RemovalReason reason) {
        player.m_142687_(reason);
        removeEntityFromStore(player);
    }

    /** Sends particles to the players here; nothing is drawn, so the answer is how many players were sent them. */
    public <T extends ParticleOptions> int m_8767_(T particle, double x, double y, double z, int count,
            double dx, double dy, double dz, double speed) {
        // Every player of the level is counted and none is sent a packet, unlike the game, which
        // sends to and counts only players within 32 blocks.
        return m_6907_().size();
    }

    public <T extends ParticleOptions> boolean m_8624_(ServerPlayer player, T particle, boolean force, double x, double y,
            double z, int count, double dx, double dy, double dz, double speed) {
        // True for any player in this level with no packet sent, whereas the game sends only
        // within 32 blocks, or 512 when forced.
        return player.m_9236_() == this;
    }

    /** Where players spawn: on the ground above the world's origin, the only spawn the stand-in world has. */
    public BlockPos m_220360_() {
        // The game reads the shared spawn from the level's saved data; here it is always above the
        // origin.
        return new BlockPos(0, m_6924_(Heightmap.Types.MOTION_BLOCKING, 0, 0), 0);
    }

    /** Every chunk counts as loaded and ticking in the stand-in world. */
    public boolean m_143340_(BlockPos pos) {
        return true;
    }

    /**
     * The nearest position within the radius whose biome passes the test. The stand-in world has one biome everywhere,
     * so the answer is the origin's biome or none.
     */
    public Pair<BlockPos, Holder<Biome>> m_215069_(Predicate<Holder<Biome>> test, BlockPos origin, int radius,
            int horizontalStep, int verticalStep) {
        Holder<Biome> biome = m_204166_(origin);
        return test.test(biome) ? Pair.of(origin, biome) : null;
    }

    /** No village stands in the stand-in world, so nothing is close to one. */
    public boolean m_8736_(BlockPos pos, int sections) {
        return false;
    }

    /** Forces the chunk loaded or releases it; true when that changed its state. */
    public boolean m_8602_(int chunkX, int chunkZ, boolean forced) {
        long key = ChunkPos.m_45589_(chunkX, chunkZ);
        // Only the set changes here; the game also adds or removes a forced ticket and saves the
        // forced chunks.
        return forced ? forcedChunks.add(key) : forcedChunks.remove(key);
    }

    /** One tick: what the tracking players are sent about the entities, time and weather, then every entity not riding another. */
    public void m_8793_(BooleanSupplier haveTime) {
        // Time, block ticks and chunk ticks never advance here, and haveTime is ignored, unlike
        // the game's level tick.
        sendWeather();
        ServerEntity.tick(this);
        tickLevel();
    }

    /**
     * The clients' part of advanceWeatherCycle: the rain and thunder levels that changed go to the players here; rain
     * that began or ended goes to every player (START/STOP_RAINING) with both levels. The stand-in's weather changes at
     * once, so the levels are compared with those last sent.
     */
    private void sendWeather() {
        PlayerList players = server.m_6846_();
        boolean wasRaining = sentRain > 0.2F;
        if (sentRain != f_46438_) {
            players.m_11270_(new ClientboundGameEventPacket(ClientboundGameEventPacket.f_132160_, f_46438_), m_46472_());
        }
        if (sentThunder != f_46440_) {
            players.m_11270_(new ClientboundGameEventPacket(ClientboundGameEventPacket.f_132161_, f_46440_), m_46472_());
        }
        if (wasRaining != m_46471_()) {
            players.m_11268_(new ClientboundGameEventPacket(wasRaining ? ClientboundGameEventPacket.f_132155_ : ClientboundGameEventPacket.f_132154_, 0.0F));
            players.m_11268_(new ClientboundGameEventPacket(ClientboundGameEventPacket.f_132160_, f_46438_));
            players.m_11268_(new ClientboundGameEventPacket(ClientboundGameEventPacket.f_132161_, f_46440_));
        }
        sentRain = f_46438_;
        sentThunder = f_46440_;
    }

    @Override
    protected void tickEntity(Entity entity) {
        this.m_8647_(entity);
    }

    /** tickNonPassenger: keeps the old position, counts the tick, ticks the entity unless Forge holds it, then its riders. */
    public void m_8647_(Entity entity) {
        entity.m_146867_();
        ++entity.f_19797_;
        if (entity.canUpdate()) {
            entity.m_8119_();
        }
        for (Entity passenger : entity.m_20197_()) {
            this.m_8662_(entity, passenger);
        }
    }

    /** tickPassenger: a rider still on its vehicle rides along this tick (and its own riders after it); one that left stops riding. */
    private void m_8662_(Entity vehicle, Entity passenger) {
        if (passenger.m_213877_() || passenger.m_20202_() != vehicle) {
            passenger.m_8127_();
            return;
        }
        passenger.m_146867_();
        ++passenger.f_19797_;
        if (passenger.canUpdate()) {
            passenger.m_6083_();
        }
        for (Entity rider : passenger.m_20197_()) {
            this.m_8662_(passenger, rider);
        }
    }
}

// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.Level (plain replacement; the real game can't be had here).
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.function.Predicate;
import javax.annotation.Nullable;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Holder;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.SectionPos;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.Difficulty;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageSources;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.border.WorldBorder;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.ChunkSource;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.entity.EntityTypeTest;
import net.minecraft.world.level.entity.LevelEntityGetter;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.lighting.LevelLightEngine;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.storage.LevelData;
import net.minecraft.world.level.storage.WritableLevelData;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.minecraft.world.scores.Scoreboard;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.event.entity.EntityLeaveLevelEvent;
import net.minecraftforge.event.level.ExplosionEvent;
import net.minecraftforge.server.ServerLifecycleHooks;

/**
 * A level: blocks by position (unset positions answer a plain flat terrain, stone below the sea level),
 * block entities, entities with their queries, game and day time, weather, its dimension and random.
 */
public abstract class Level implements LevelAccessor, AutoCloseable {
    public static final ResourceKey<Level> f_46428_ = ResourceKey.m_135785_(Registries.f_256858_, new ResourceLocation("overworld"));
    public static final ResourceKey<Level> f_46429_ = ResourceKey.m_135785_(Registries.f_256858_, new ResourceLocation("the_nether"));
    public static final ResourceKey<Level> f_46430_ = ResourceKey.m_135785_(Registries.f_256858_, new ResourceLocation("the_end"));
    public static final int f_151507_ = 30000000;
    public static final int f_151508_ = 512;

    public final boolean f_46443_;
    public final RandomSource f_46441_ = RandomSource.m_216327_();
    protected float f_46437_;
    protected float f_46438_;
    protected float f_46439_;
    protected float f_46440_;

    private final ResourceKey<Level> dimension;
    private final Map<Long, BlockState> blocks = new HashMap<>();
    private final Map<Long, BlockEntity> blockEntities = new HashMap<>();
    private final Map<Integer, Entity> entities = new LinkedHashMap<>();
    private final Map<UUID, Entity> entitiesByUuid = new HashMap<>();
    private final LevelEntityGetter<Entity> entityGetter = new EntityStore();
    private final Data levelData = new Data();
    private final WorldBorder worldBorder = new WorldBorder();
    private final LevelLightEngine lightEngine = new LevelLightEngine(this);
    private final ChunkSource chunkSource = new ChunkSource.Plain(this);
    private final GameRules ownGameRules = new GameRules();
    private final Scoreboard ownScoreboard = new Scoreboard();
    private DamageSources damageSources;
    private long gameTime;
    private long dayTime;
    private boolean tickingEntities;
    private final Holder<Biome> biome;
    @Nullable
    private Level clientView;

    protected Level(ResourceKey<Level> dimension, boolean isClientSide) {
        this.dimension = dimension;
        this.f_46443_ = isClientSide;
        // A single-biome world: the overworld's biome is -Dfw.biome (plains by default).
        this.biome = Biome.single(new ResourceLocation(dimension == f_46429_ ? "nether_wastes" : dimension == f_46430_ ? "the_end"
                : System.getProperty("fw.biome", "plains")));
    }

    // ---- identity, server, data ------------------------------------------------------------------

    public ResourceKey<Level> m_46472_() {
        return this.dimension;
    }

    @Override
    public boolean m_5776_() {
        return this.f_46443_;
    }

    @Nullable
    @Override
    public MinecraftServer m_7654_() {
        // Null unless a subclass overrides it, where the game's Level leaves this abstract;
        // anyServer then tries ServerLifecycleHooks, and with no server the rules, scoreboard and
        // difficulty come from this level itself and the registries are empty.
        return null;
    }

    @Nullable
    private MinecraftServer anyServer() {
        MinecraftServer server = this.m_7654_();
        return server != null ? server : ServerLifecycleHooks.getCurrentServer();
    }

    @Override
    public RandomSource m_213780_() {
        return this.f_46441_;
    }

    @Override
    public LevelData m_6106_() {
        return this.levelData;
    }

    public GameRules m_46469_() {
        MinecraftServer server = this.anyServer();
        return server != null ? server.m_129900_() : this.ownGameRules;
    }

    @Override
    public Difficulty m_46791_() {
        return this.levelData.m_5472_();
    }

    public RegistryAccess m_9598_() {
        MinecraftServer server = this.anyServer();
        return server != null ? server.m_206579_() : new RegistryAccess.ImmutableRegistryAccess(List.of());
    }

    public DamageSources m_269111_() {
        // Built once from the registries reachable at the first call and then kept, where the
        // game's Level builds it when constructed.
        if (this.damageSources == null) {
            this.damageSources = new DamageSources(this.m_9598_());
        }
        return this.damageSources;
    }

    public Scoreboard m_6188_() {
        MinecraftServer server = this.anyServer();
        return server != null ? server.m_129896_() : this.ownScoreboard;
    }

    public WorldBorder m_6857_() {
        return this.worldBorder;
    }

    public ChunkSource m_7726_() {
        return this.chunkSource;
    }

    @Override
    public LevelLightEngine m_5518_() {
        return this.lightEngine;
    }

    public LevelChunk m_46745_(BlockPos pos) {
        return this.m_6325_(SectionPos.m_123171_(pos.m_123341_()), SectionPos.m_123171_(pos.m_123343_()));
    }

    public LevelChunk m_6325_(int chunkX, int chunkZ) {
        // Builds a new LevelChunk on each call, where the game's Level returns the loaded chunk
        // from its chunk source.
        return new LevelChunk(this, new ChunkPos(chunkX, chunkZ));
    }

    /** getChunk(BlockPos) */
    public ChunkAccess m_46865_(BlockPos pos) {
        return this.m_46745_(pos);
    }

    /** hasChunk: every chunk of the stand-in level is there */
    public boolean m_7232_(int chunkX, int chunkZ) {
        return this.m_7726_().m_5563_(chunkX, chunkZ);
    }

    /** isLoaded */
    public boolean m_46805_(BlockPos pos) {
        return !this.m_151570_(pos) && this.m_7232_(SectionPos.m_123171_(pos.m_123341_()), SectionPos.m_123171_(pos.m_123343_()));
    }

    /**
     * Does nothing, where the game's Level closes its chunk source here.
     */
    @Override
    public void close() {
    }

    // ---- time and weather ------------------------------------------------------------------------

    public long m_46467_() {
        return this.gameTime;
    }

    public long m_46468_() {
        return this.dayTime;
    }

    public void m_8615_(long dayTime) {
        this.dayTime = dayTime;
    }

    public void setGameTime(long gameTime) {
        this.gameTime = gameTime;
    }

    /** isDay: a dimension with a sky clock whose sky is not yet darkened */
    public boolean m_46461_() {
        // Sky darkness is recomputed on each call, where the game's Level reads a value it
        // refreshes once a tick.
        return !this.m_6042_().m_63967_() && this.m_7445_() < 4;
    }

    /** isNight */
    public boolean m_46462_() {
        return !this.m_46461_();
    }

    /** getTimeOfDay: the sun's course through the day, 0..1 (0.25 at sunset is 12000 ticks in) */
    public float m_46942_(float partialTick) {
        return this.m_6042_().m_63904_(this.dayTime);
    }

    /** getSunAngle */
    public float m_46490_(float partialTick) {
        return this.m_46942_(partialTick) * ((float) Math.PI * 2F);
    }

    /** getMoonPhase */
    public int m_46941_() {
        return this.m_6042_().m_63936_(this.dayTime);
    }

    /** getSkyDarken: 0 at full day up to 11 at night, more with rain and thunder */
    public int m_7445_() {
        // At time of day 0 the clamped cosine is 0.25, so sun is 1.0 and clear weather gives 0; at
        // 0.5 sun is 0, giving 11. Full rain alone makes rain 0.6875 and gives 3 at time 0; adding
        // full thunder gives 5, so isDay turns false.
        double rain = 1.0D - this.m_46722_(1.0F) * 5.0F / 16.0D;
        double thunder = 1.0D - this.m_46661_(1.0F) * 5.0F / 16.0D;
        double sun = 0.5D + 2.0D * Mth.m_14008_(Math.cos(this.m_46942_(1.0F) * Math.PI * 2.0D), -0.25D, 0.25D);
        return (int) ((1.0D - sun * rain * thunder) * 11.0D);
    }

    /** dimensionType */
    public DimensionType m_6042_() {
        return this.dimension == f_46429_ ? DimensionType.NETHER : this.dimension == f_46430_ ? DimensionType.END : DimensionType.OVERWORLD;
    }

    public float m_46722_(float partialTick) {
        return Mth.m_14179_(partialTick, this.f_46437_, this.f_46438_);
    }

    public void m_46734_(float level) {
        float v = Mth.m_14036_(level, 0.0F, 1.0F);
        this.f_46437_ = v;
        this.f_46438_ = v;
    }

    public float m_46661_(float partialTick) {
        return Mth.m_14179_(partialTick, this.f_46439_, this.f_46440_) * this.m_46722_(partialTick);
    }

    public void m_46707_(float level) {
        float v = Mth.m_14036_(level, 0.0F, 1.0F);
        this.f_46439_ = v;
        this.f_46440_ = v;
    }

    /** isThundering */
    public boolean m_46470_() {
        // No sky-light or ceiling check here, unlike the game's Level, which answers false for a
        // dimension without sky light or with a ceiling.
        return (double) this.m_46661_(1.0F) > 0.9D;
    }

    /** isRaining */
    public boolean m_46471_() {
        return (double) this.m_46722_(1.0F) > 0.2D;
    }

    /** isRainingAt */
    public boolean m_46758_(BlockPos pos) {
        // The biome's precipitation is not checked, so a snowy or dry biome counts as raining
        // here, unlike the game's Level.
        return this.m_46471_() && this.m_45527_(pos)
                && this.m_5452_(Heightmap.Types.MOTION_BLOCKING, pos).m_123342_() <= pos.m_123342_();
    }

    /** setWeatherParameters: clear, or rain (with or without thunder), taking effect now. */
    public void m_8606_(int clearTime, int weatherTime, boolean raining, boolean thundering) {
        // clearTime and weatherTime are ignored, and the levels jump to full or zero and stay
        // until set again; the game's server level stores them as durations and fades the levels
        // over ticks.
        this.levelData.raining = raining;
        this.levelData.thundering = thundering;
        this.m_46734_(raining ? 1.0F : 0.0F);
        this.m_46707_(thundering ? 1.0F : 0.0F);
    }

    // ---- blocks ----------------------------------------------------------------------------------

    /** What an unset position holds: bedrock at the bottom, stone up to the sea level, air above. */
    protected BlockState generatedState(int x, int y, int z) {
        // Client levels and every dimension but the overworld are air everywhere; with a sea level
        // of 63, stone fills y -63 to 62.
        if (this.dimension != f_46428_ || this.f_46443_) {
            return Blocks.f_50016_.m_49966_();
        }
        if (y == this.m_141937_()) {
            return Blocks.f_50752_.m_49966_();
        }
        return y < this.m_5736_() ? Blocks.f_50069_.m_49966_() : Blocks.f_50016_.m_49966_();
    }

    public int m_5736_() {
        return 63;
    }

    /**
     * 384 and -64 hold in every dimension here; the game takes them from the dimension type, 0 to
     * 256 for the nether and the end.
     */
    @Override
    public int m_141928_() {
        return 384;
    }

    @Override
    public int m_141937_() {
        return -64;
    }

    @Override
    public BlockState m_8055_(BlockPos pos) {
        if (this.m_151570_(pos)) {
            return Blocks.f_50626_.m_49966_();
        }
        BlockState state = this.blocks.get(pos.m_121878_());
        return state != null ? state : this.generatedState(pos.m_123341_(), pos.m_123342_(), pos.m_123343_());
    }

    @Override
    public FluidState m_6425_(BlockPos pos) {
        return this.m_8055_(pos).m_60819_();
    }

    @Nullable
    @Override
    public BlockEntity m_7702_(BlockPos pos) {
        return this.blockEntities.get(pos.m_121878_());
    }

    /**
     * Replaces any block entity at that position without calling its removal hook, and skips the
     * game's check that the block there has a block entity.
     */
    public void m_151523_(BlockEntity blockEntity) {
        BlockPos pos = blockEntity.m_58899_();
        blockEntity.m_142339_(this);
        this.blockEntities.put(pos.m_121878_(), blockEntity);
    }

    /** The block entities standing in one chunk column, by position (for LevelChunk). */
    public Map<BlockPos, BlockEntity> blockEntitiesIn(ChunkPos chunk) {
        Map<BlockPos, BlockEntity> found = new LinkedHashMap<>();
        for (BlockEntity blockEntity : this.blockEntities.values()) {
            BlockPos pos = blockEntity.m_58899_();
            if (pos.m_123341_() >> 4 == chunk.f_45578_ && pos.m_123343_() >> 4 == chunk.f_45579_) {
                found.put(pos, blockEntity);
            }
        }
        return found;
    }

    public void m_46747_(BlockPos pos) {
        BlockEntity removed = this.blockEntities.remove(pos.m_121878_());
        if (removed != null) {
            removed.m_7651_();
        }
    }

    /**
     * Only flag bits 2 and 64 are read: neighbours are never notified or reshaped, and the removal
     * and placement hooks also run on client levels, whereas the game's chunk runs them on the
     * server only.
     */
    @Override
    public boolean m_7731_(BlockPos pos, BlockState state, int flags) {
        if (this.m_151570_(pos)) {
            return false;
        }
        BlockPos at = pos.m_7949_();
        BlockState old = this.m_8055_(at);
        if (old == state) {
            return false;
        }
        this.blocks.put(at.m_121878_(), state);
        old.m_60753_(this, at, state, (flags & 64) != 0);
        if (old.m_60734_() != state.m_60734_() || !state.m_155947_()) {
            this.m_46747_(at);
        }
        if (state.m_155947_() && this.m_7702_(at) == null && state.m_60734_() instanceof EntityBlock entityBlock) {
            BlockEntity created = entityBlock.m_142194_(at, state);
            if (created != null) {
                this.m_151523_(created);
            }
        }
        BlockEntity be = this.m_7702_(at);
        if (be != null) {
            be.m_155250_(state);
        }
        state.m_60696_(this, at, old, (flags & 64) != 0);
        if ((flags & 2) != 0) {
            this.m_7260_(at, old, state, flags);
        }
        return true;
    }

    public boolean m_46597_(BlockPos pos, BlockState state) {
        return this.m_7731_(pos, state, 3);
    }

    public boolean m_7471_(BlockPos pos, boolean isMoving) {
        return this.m_7731_(pos, this.m_6425_(pos).m_76188_(), 3 | (isMoving ? 64 : 0));
    }

    public boolean m_46961_(BlockPos pos, boolean dropBlock) {
        return this.m_46953_(pos, dropBlock, null);
    }

    public boolean m_46953_(BlockPos pos, boolean dropBlock, @Nullable Entity entity) {
        BlockState state = this.m_8055_(pos);
        if (state.m_60795_()) {
            return false;
        }
        if (dropBlock && !this.f_46443_) {
            // Drops one of the block's own item at its centre, instead of the loot-table drops the
            // game rolls through Block.dropResources.
            Item item = state.m_60734_().m_5456_();
            if (item != Items.f_41852_) {
                this.m_7967_(new ItemEntity(this, pos.m_123341_() + 0.5D, pos.m_123342_() + 0.5D, pos.m_123343_() + 0.5D, new ItemStack(item)));
            }
        }
        return this.m_7731_(pos, this.m_6425_(pos).m_76188_(), 3);
    }

    /** A block changed: the client that sees this level hears of it (as the game sends the block update). */
    public void m_7260_(BlockPos pos, BlockState oldState, BlockState newState, int flags) {
        if (this.clientView != null) {
            this.clientView.m_7260_(pos, oldState, newState, flags);
        }
    }

    /** The stand-in client's level that shows this one (the game sends it this level's changes). */
    public void setClientView(@Nullable Level clientView) {
        this.clientView = clientView;
    }

    public void m_46672_(BlockPos pos, Block block) {
    }

    @Override
    public float m_7717_(Direction direction, boolean shade) {
        if (!shade) {
            return 1.0F;
        }
        return switch (direction) {
            case DOWN -> 0.5F;
            case UP -> 1.0F;
            case NORTH, SOUTH -> 0.8F;
            case WEST, EAST -> 0.6F;
        };
    }

    @Override
    public int m_6171_(BlockPos pos, ColorResolver resolver) {
        return resolver.m_130045_(this.m_204166_(pos).m_203334_(), pos.m_123341_(), pos.m_123343_());
    }

    @Override
    public Holder<Biome> m_204166_(BlockPos pos) {
        return this.biome;
    }

    @Override
    public int m_6924_(Heightmap.Types type, int x, int z) {
        BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
        // Scans downward on each call instead of reading a stored heightmap: a matching block at y
        // 70 gives 71, and no match gives -64.
        for (int y = this.m_151558_() - 1; y >= this.m_141937_(); --y) {
            if (type.m_64299_().test(this.m_8055_(cursor.m_122178_(x, y, z)))) {
                return y + 1;
            }
        }
        return this.m_141937_();
    }

    @Override
    public boolean m_45527_(BlockPos pos) {
        BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
        for (int y = pos.m_123342_() + 1; y < this.m_151558_(); ++y) {
            BlockState state = this.m_8055_(cursor.m_122178_(pos.m_123341_(), y, pos.m_123343_()));
            if (!state.m_60795_() && state.m_60815_()) {
                return false;
            }
        }
        return true;
    }

    /** getBlockCollisions: the collision shapes of the blocks the box touches, placed in the level. */
    public Iterable<VoxelShape> m_186434_(@Nullable Entity entity, AABB box) {
        List<VoxelShape> shapes = new ArrayList<>();
        CollisionContext context = entity == null ? null : CollisionContext.m_82750_(entity);
        // The 1.0E-7 margin takes in blocks the box only touches, which intersects then drops. No
        // outer ring is searched, so a fence at y 0 under a box whose minY is 1.2 is missed, and
        // the world border adds no shape, unlike the game's collision search.
        int x0 = Mth.m_14107_(box.f_82288_ - 1.0E-7D);
        int x1 = Mth.m_14107_(box.f_82291_ + 1.0E-7D);
        int y0 = Mth.m_14107_(box.f_82289_ - 1.0E-7D);
        int y1 = Mth.m_14107_(box.f_82292_ + 1.0E-7D);
        int z0 = Mth.m_14107_(box.f_82290_ - 1.0E-7D);
        int z1 = Mth.m_14107_(box.f_82293_ + 1.0E-7D);
        BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
        for (int x = x0; x <= x1; ++x) {
            for (int y = y0; y <= y1; ++y) {
                for (int z = z0; z <= z1; ++z) {
                    BlockState state = this.m_8055_(cursor.m_122178_(x, y, z));
                    VoxelShape shape = state.m_60742_(this, cursor, context);
                    if (shape.m_83281_()) {
                        continue;
                    }
                    VoxelShape placed = shape.m_83216_(x, y, z);
                    for (AABB part : placed.m_83299_()) {
                        if (part.m_82381_(box)) {
                            shapes.add(placed);
                            break;
                        }
                    }
                }
            }
        }
        return shapes;
    }

    /** noCollision: no block collision shape (and, for an entity, no other solid entity) in the box. */
    public boolean m_45756_(@Nullable Entity entity, AABB box) {
        // Only block shapes count; entities and the world border never block here, unlike the
        // game's Level.
        return !this.m_186434_(entity, box).iterator().hasNext();
    }

    public boolean m_45786_(Entity entity) {
        return this.m_45756_(entity, entity.m_20191_());
    }

    // ---- entities --------------------------------------------------------------------------------

    /** noCollision(box) */
    public boolean m_45772_(AABB box) {
        return this.m_45756_(null, box);
    }

    /** containsAnyLiquid */
    public boolean m_46855_(AABB box) {
        int x0 = Mth.m_14107_(box.f_82288_);
        int x1 = (int) Math.ceil(box.f_82291_);
        int y0 = Mth.m_14107_(box.f_82289_);
        int y1 = (int) Math.ceil(box.f_82292_);
        int z0 = Mth.m_14107_(box.f_82290_);
        int z1 = (int) Math.ceil(box.f_82293_);
        BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
        for (int x = x0; x < x1; x++) {
            for (int y = y0; y < y1; y++) {
                for (int z = z0; z < z1; z++) {
                    if (!this.m_8055_(cursor.m_122178_(x, y, z)).m_60819_().m_76178_()) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /** getEntities(test, box, predicate, output, limit): adds at most limit matches to output */
    public <T extends Entity> void m_260826_(EntityTypeTest<Entity, T> test, AABB box, Predicate<? super T> predicate,
            List<? super T> output, int limit) {
        for (T entity : this.m_142425_(test, box, predicate)) {
            if (output.size() >= limit) {
                return;
            }
            output.add(entity);
        }
    }

    public LevelEntityGetter<Entity> m_142646_() {
        return this.entityGetter;
    }

    /** addFreshEntity: posts EntityJoinLevelEvent; a cancelled join keeps the entity out. */
    public boolean m_7967_(Entity entity) {
        if (entity.m_213877_()) {
            return false;
        }
        // An id or UUID already stored is refused; the level is switched before the event fires,
        // so a cancelled join leaves the entity pointing here but unstored.
        if (this.entities.containsKey(entity.m_19879_()) || this.entitiesByUuid.containsKey(entity.m_20148_())) {
            return false;
        }
        if (entity.m_9236_() != this) {
            entity.m_284127_(this);
        }
        if (MinecraftForge.EVENT_BUS.post(new EntityJoinLevelEvent(entity, this))) {
            return false;
        }
        this.entities.put(entity.m_19879_(), entity);
        this.entitiesByUuid.put(entity.m_20148_(), entity);
        entity.onAddedToWorld();
        return true;
    }

    /** Takes the entity out of this level's store (it is already removed, or moving away). */
    public void removeEntityFromStore(Entity entity) {
        if (this.entities.remove(entity.m_19879_()) != null) {
            this.entitiesByUuid.remove(entity.m_20148_());
            MinecraftForge.EVENT_BUS.post(new EntityLeaveLevelEvent(entity, this));
            entity.onRemovedFromWorld();
        }
    }

    @Nullable
    public Entity m_6815_(int id) {
        Entity entity = this.entities.get(id);
        return entity == null || entity.m_213877_() ? null : entity;
    }

    @Nullable
    public Entity getEntityByUuid(UUID id) {
        Entity entity = this.entitiesByUuid.get(id);
        return entity == null || entity.m_213877_() ? null : entity;
    }

    @Override
    public List<? extends Player> m_6907_() {
        List<Player> players = new ArrayList<>();
        for (Entity entity : this.entities.values()) {
            if (entity instanceof Player player && !player.m_213877_()) {
                players.add(player);
            }
        }
        return players;
    }

    @Override
    public List<Entity> m_6249_(@Nullable Entity except, AABB box, Predicate<? super Entity> predicate) {
        List<Entity> found = new ArrayList<>();
        for (Entity entity : this.withParts()) {
            if (entity != except && !entity.m_213877_() && entity.m_20191_().m_82381_(box) && predicate.test(entity)) {
                found.add(entity);
            }
        }
        return found;
    }

    @Override
    public <T extends Entity> List<T> m_142425_(EntityTypeTest<Entity, T> test, AABB box, Predicate<? super T> predicate) {
        List<T> found = new ArrayList<>();
        for (Entity entity : this.withParts()) {
            if (entity.m_213877_() || !entity.m_20191_().m_82381_(box)) {
                continue;
            }
            T cast = test.m_141992_(entity);
            if (cast != null && predicate.test(cast)) {
                found.add(cast);
            }
        }
        return found;
    }

    /** The level's entities, then the parts of its multipart entities, which Forge's queries by box also return. */
    private List<Entity> withParts() {
        List<Entity> all = new ArrayList<>(this.entities.values());
        for (Entity entity : this.entities.values()) {
            if (entity.isMultipartEntity() && !entity.m_213877_()) {
                all.addAll(Arrays.asList(entity.getParts()));
            }
        }
        return all;
    }

    public <T extends Entity> List<? extends T> m_142690_(EntityTypeTest<Entity, T> test, Predicate<? super T> predicate) {
        List<T> found = new ArrayList<>();
        for (Entity entity : new ArrayList<>(this.entities.values())) {
            T cast = entity.m_213877_() ? null : test.m_141992_(entity);
            if (cast != null && predicate.test(cast)) {
                found.add(cast);
            }
        }
        return found;
    }

    public boolean isTickingEntities() {
        return this.tickingEntities;
    }

    /** One tick of the level: time and weather move on, then every entity not riding another ticks; removed ones leave. */
    protected void tickLevel() {
        ++this.gameTime;
        if (this.m_46469_().m_46207_(GameRules.f_46140_)) {
            ++this.dayTime;
        }
        this.f_46437_ = this.f_46438_;
        this.f_46439_ = this.f_46440_;
        this.m_6857_().m_61969_();
        this.tickingEntities = true;
        try {
            for (Entity entity : new ArrayList<>(this.entities.values())) {
                if (entity.m_213877_()) {
                    continue;
                }
                if (entity.m_20159_() && entity.m_20202_() != null && !entity.m_20202_().m_213877_()) {
                    continue;
                }
                this.tickEntity(entity);
            }
        } finally {
            this.tickingEntities = false;
        }
        for (Entity entity : new ArrayList<>(this.entities.values())) {
            if (entity.m_213877_()) {
                this.removeEntityFromStore(entity);
            }
        }
    }

    /** Ticks an entity that rides nothing, with its riders (ServerLevel goes through its own tickNonPassenger). */
    protected void tickEntity(Entity entity) {
        if (entity.canUpdate()) {
            entity.tickInLevel();
        }
    }

    // ---- sounds, particles, events, explosions -----------------------------------------------------

    public void m_5594_(@Nullable Player player, BlockPos pos, SoundEvent sound, SoundSource source, float volume, float pitch) {
        this.m_6263_(player, pos.m_123341_() + 0.5D, pos.m_123342_() + 0.5D, pos.m_123343_() + 0.5D, sound, source, volume, pitch);
    }

    public void m_6263_(@Nullable Player player, double x, double y, double z, SoundEvent sound, SoundSource source, float volume, float pitch) {
    }

    public void m_6269_(@Nullable Player player, Entity entity, SoundEvent sound, SoundSource source, float volume, float pitch) {
    }

    public void m_7785_(double x, double y, double z, SoundEvent sound, SoundSource source, float volume, float pitch, boolean distanceDelay) {
    }

    public void m_7106_(ParticleOptions particle, double x, double y, double z, double dx, double dy, double dz) {
    }

    public void m_6493_(ParticleOptions particle, boolean force, double x, double y, double z, double dx, double dy, double dz) {
    }

    /** addAlwaysVisibleParticle: particles are drawn nowhere in the stand-in */
    public void m_7107_(ParticleOptions particle, double x, double y, double z, double dx, double dy, double dz) {
    }

    /** levelEvent: the sounds and particles of the event are played nowhere in the stand-in */
    public void m_46796_(int type, BlockPos pos, int data) {
    }

    /** blockEvent: block animations (chests, note blocks) are shown nowhere in the stand-in */
    public void m_7696_(BlockPos pos, Block block, int type, int data) {
    }

    /** broadcastDamageEvent: nothing to show it to in the stand-in */
    public void m_269196_(Entity entity, DamageSource source) {
    }

    /** disconnect */
    public void m_7462_() {
    }

    public void m_7605_(Entity entity, byte event) {
    }

    public Explosion m_254849_(@Nullable Entity source, double x, double y, double z, float radius, ExplosionInteraction interaction) {
        return this.m_255391_(source, x, y, z, radius, false, interaction);
    }

    public Explosion m_255391_(@Nullable Entity source, double x, double y, double z, float radius, boolean fire, ExplosionInteraction interaction) {
        // BLOCK and TNT always destroy with decay, and MOB reads mobGriefing directly; the game's
        // Level picks decay from its explosion-drop-decay rules (off by default for TNT) and asks
        // Forge's mob-griefing event for mobs.
        Explosion.BlockInteraction blocks = switch (interaction) {
            case NONE -> Explosion.BlockInteraction.KEEP;
            case BLOCK, TNT -> Explosion.BlockInteraction.DESTROY_WITH_DECAY;
            case MOB -> this.m_46469_().m_46207_(GameRules.f_46132_) ? Explosion.BlockInteraction.DESTROY_WITH_DECAY : Explosion.BlockInteraction.KEEP;
            case BLOW -> Explosion.BlockInteraction.KEEP;
        };
        Explosion explosion = new Explosion(this, source, null, x, y, z, radius, fire, blocks);
        if (MinecraftForge.EVENT_BUS.post(new ExplosionEvent.Start(this, explosion))) {
            return explosion;
        }
        explosion.m_46061_();
        explosion.m_46075_(true);
        return explosion;
    }

    public enum ExplosionInteraction {
        NONE,
        BLOCK,
        MOB,
        TNT,
        BLOW
    }

    // ---- the level data and the entity store --------------------------------------------------------

    /** The level's own data: spawn, weather flags, difficulty (the server's when there is one), hardcore. */
    private final class Data implements WritableLevelData {
        private BlockPos spawn = new BlockPos(0, 64, 0);
        private float spawnAngle;
        boolean raining;
        boolean thundering;

        @Override
        public int m_6789_() {
            return this.spawn.m_123341_();
        }

        @Override
        public int m_6527_() {
            return this.spawn.m_123342_();
        }

        @Override
        public int m_6526_() {
            return this.spawn.m_123343_();
        }

        @Override
        public float m_6790_() {
            return this.spawnAngle;
        }

        @Override
        public void m_7250_(BlockPos pos, float angle) {
            this.spawn = pos.m_7949_();
            this.spawnAngle = angle;
        }

        @Override
        public long m_6793_() {
            return Level.this.gameTime;
        }

        @Override
        public long m_6792_() {
            return Level.this.dayTime;
        }

        @Override
        public boolean m_6534_() {
            return this.thundering;
        }

        @Override
        public boolean m_6533_() {
            return this.raining;
        }

        @Override
        public void m_5565_(boolean raining) {
            this.raining = raining;
        }

        @Override
        public boolean m_5466_() {
            MinecraftServer server = Level.this.anyServer();
            return server != null && server.m_7035_();
        }

        @Override
        public GameRules m_5470_() {
            return Level.this.m_46469_();
        }

        @Override
        public Difficulty m_5472_() {
            MinecraftServer server = Level.this.anyServer();
            return server != null ? server.m_129910_() : Difficulty.NORMAL;
        }

        @Override
        public boolean m_5474_() {
            return false;
        }
    }

    private final class EntityStore implements LevelEntityGetter<Entity> {
        @Nullable
        @Override
        public Entity m_142597_(int id) {
            return Level.this.m_6815_(id);
        }

        @Nullable
        @Override
        public Entity m_142694_(UUID id) {
            return Level.this.getEntityByUuid(id);
        }

        @Override
        public Iterable<Entity> m_142273_() {
            List<Entity> all = new ArrayList<>();
            for (Entity entity : Level.this.entities.values()) {
                if (!entity.m_213877_()) {
                    all.add(entity);
                }
            }
            return all;
        }

        @Override
        public void m_142232_(AABB box, Consumer<Entity> consumer) {
            // Multipart entities' parts come through m_6249_ too, though the game's entity getter
            // does not hold them.
            for (Entity entity : Level.this.m_6249_(null, box, e -> true)) {
                consumer.accept(entity);
            }
        }
    }
}

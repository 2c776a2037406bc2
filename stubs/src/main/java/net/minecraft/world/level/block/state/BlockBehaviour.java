// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.block.state.BlockBehaviour (plain replacement; the real game can't be had here).
package net.minecraft.world.level.block.state;

import java.util.Map;
import java.util.function.ToIntFunction;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.TagKey;
import net.minecraft.tags.TagStore;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.minecraftforge.registries.ForgeRegistries;

/** What a block does in the world: its shapes, hardness, sounds, and what happens on use, place and removal. */
public abstract class BlockBehaviour {
    protected final Properties f_60439_;
    protected final boolean f_60443_;
    protected final float f_60444_;
    protected final SoundType f_60446_;

    protected BlockBehaviour(Properties properties) {
        this.f_60439_ = properties;
        this.f_60443_ = properties.hasCollision;
        this.f_60444_ = properties.explosionResistance;
        this.f_60446_ = properties.soundType;
    }

    /** asBlock */
    protected abstract Block m_7374_();

    /** getShape */
    public VoxelShape m_5940_(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return Shapes.m_83144_();
    }

    /** getCollisionShape */
    public VoxelShape m_5939_(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return f_60443_ ? state.m_60651_(level, pos, context) : Shapes.m_83040_();
    }

    /** getVisualShape */
    public VoxelShape m_5909_(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return m_5939_(state, level, pos, context);
    }

    /** getRenderShape */
    public RenderShape m_7514_(BlockState state) {
        return RenderShape.MODEL;
    }

    /** getFluidState */
    public FluidState m_5888_(BlockState state) {
        return Fluids.f_76191_.m_76145_();
    }

    /** canSurvive */
    public boolean m_7898_(BlockState state, LevelReader level, BlockPos pos) {
        return true;
    }

    /** onPlace */
    public void m_6807_(BlockState state, Level level, BlockPos pos, BlockState oldState, boolean isMoving) {
    }

    /** onRemove: a block entity goes with its block. */
    public void m_6810_(BlockState state, Level level, BlockPos pos, BlockState newState, boolean isMoving) {
        if (state.m_155947_() && !state.m_60713_(newState.m_60734_())) {
            level.m_46747_(pos);
        }
    }

    /** use */
    public InteractionResult m_6227_(BlockState state, Level level, BlockPos pos, Player player, InteractionHand hand, BlockHitResult hit) {
        return InteractionResult.PASS;
    }

    /** randomTick */
    public void m_213898_(BlockState state, ServerLevel level, BlockPos pos, RandomSource random) {
    }

    /** The settings a block is made with. */
    public static class Properties {
        MapColor mapColor = MapColor.f_283808_;
        boolean hasCollision = true;
        SoundType soundType = SoundType.f_56742_;
        ToIntFunction<BlockState> lightEmission = state -> 0;
        float explosionResistance;
        float destroyTime;
        boolean canOcclude = true;
        boolean isAir;
        boolean noLootTable;
        boolean replaceable;

        /** of */
        public static Properties m_284310_() {
            return new Properties();
        }

        /** mapColor */
        public Properties m_284180_(MapColor color) {
            this.mapColor = color;
            return this;
        }

        /** strength(destroyTime, explosionResistance) */
        public Properties m_60913_(float destroyTime, float explosionResistance) {
            this.destroyTime = destroyTime;
            this.explosionResistance = Math.max(0.0F, explosionResistance);
            return this;
        }

        /** strength(both) */
        public Properties m_60978_(float strength) {
            return m_60913_(strength, strength);
        }

        /** instabreak */
        public Properties m_60966_() {
            return m_60978_(0.0F);
        }

        /** sound */
        public Properties m_60918_(SoundType soundType) {
            this.soundType = soundType;
            return this;
        }

        /** noOcclusion */
        public Properties m_60955_() {
            this.canOcclude = false;
            return this;
        }

        /** noCollission */
        public Properties m_60910_() {
            this.hasCollision = false;
            this.canOcclude = false;
            return this;
        }

        /** noLootTable */
        public Properties m_222994_() {
            this.noLootTable = true;
            return this;
        }

        /** lightLevel */
        public Properties m_60953_(ToIntFunction<BlockState> lightEmission) {
            this.lightEmission = lightEmission;
            return this;
        }

        /** air */
        public Properties m_280658_() {
            this.isAir = true;
            return this;
        }

        /** replaceable */
        public Properties m_280170_() {
            this.replaceable = true;
            return this;
        }
    }

    /** A block with a value for each of its properties. */
    public abstract static class BlockStateBase extends StateHolder<Block, BlockState> {
        protected BlockStateBase(Block owner, Map<Property<?>, Comparable<?>> values) {
            super(owner, values);
        }

        protected abstract BlockState m_7160_();

        /** getBlock */
        public Block m_60734_() {
            return f_61112_;
        }

        /** is(Block) */
        public boolean m_60713_(Block block) {
            return f_61112_ == block;
        }

        /** is(TagKey) */
        public boolean m_204336_(TagKey<Block> tag) {
            ResourceLocation id = ForgeRegistries.BLOCKS.getKey(f_61112_);
            return TagStore.contains(tag, id);
        }

        /** isAir */
        public boolean m_60795_() {
            return f_61112_.f_60439_.isAir;
        }

        /** canBeReplaced */
        public boolean m_247087_() {
            // Air counts here even without replaceable(). Minecraft reads only the replaceable
            // setting, which its air blocks also carry.
            return f_61112_.f_60439_.replaceable || m_60795_();
        }

        /** getLightEmission */
        public int m_60791_() {
            return f_61112_.f_60439_.lightEmission.applyAsInt(m_7160_());
        }

        /** getFluidState */
        public FluidState m_60819_() {
            return f_61112_.m_5888_(m_7160_());
        }

        /** getSoundType */
        public SoundType m_60827_() {
            return f_61112_.m_49962_(m_7160_());
        }

        /** getRenderShape */
        public RenderShape m_60799_() {
            return f_61112_.m_7514_(m_7160_());
        }

        /** hasBlockEntity */
        public boolean m_155947_() {
            return f_61112_ instanceof EntityBlock;
        }

        /** getMapColor */
        public MapColor m_284242_(BlockGetter level, BlockPos pos) {
            // Each block has one fixed colour here. Minecraft's Properties can give a colour that
            // depends on the state, which this stub cannot express.
            return f_61112_.f_60439_.mapColor;
        }

        /** getDestroySpeed */
        public float m_60800_(BlockGetter level, BlockPos pos) {
            return f_61112_.f_60439_.destroyTime;
        }

        /** canOcclude */
        public boolean m_60815_() {
            return f_61112_.f_60439_.canOcclude;
        }

        /** getShape */
        public VoxelShape m_60808_(BlockGetter level, BlockPos pos) {
            // The context passed on is null where Minecraft passes CollisionContext.empty(), so a
            // getShape override that reads it must allow null.
            return m_60651_(level, pos, null);
        }

        /** getShape(context) */
        public VoxelShape m_60651_(BlockGetter level, BlockPos pos, @Nullable CollisionContext context) {
            return f_61112_.m_5940_(m_7160_(), level, pos, context);
        }

        /** getCollisionShape */
        public VoxelShape m_60812_(BlockGetter level, BlockPos pos) {
            // The context is null again, where Minecraft uses CollisionContext.empty().
            return m_60742_(level, pos, null);
        }

        /** getCollisionShape(context) */
        public VoxelShape m_60742_(BlockGetter level, BlockPos pos, @Nullable CollisionContext context) {
            return f_61112_.m_5939_(m_7160_(), level, pos, context);
        }

        /** getVisualShape */
        public VoxelShape m_60771_(BlockGetter level, BlockPos pos, @Nullable CollisionContext context) {
            return f_61112_.m_5909_(m_7160_(), level, pos, context);
        }

        /** blocksMotion */
        public boolean m_280555_() {
            // Only collision and air decide this here. Minecraft asks whether the state counts as
            // solid and makes exceptions for a few blocks.
            return f_61112_.f_60443_ && !m_60795_();
        }

        /** isSolidRender: an occluding full cube */
        public boolean m_60838_(BlockGetter level, BlockPos pos) {
            return m_60815_() && isFullCube(m_60808_(level, pos));
        }

        /** isRedstoneConductor */
        public boolean m_60804_(BlockGetter level, BlockPos pos) {
            // Minecraft reads a per-block setting that defaults to a full collision shape. Here a
            // full cube made with noOcclusion does not conduct, because canOcclude is false.
            return m_60838_(level, pos);
        }

        /** isFaceSturdy: the collision shape covers the whole face */
        public boolean m_60783_(BlockGetter level, BlockPos pos, Direction face) {
            // The face is ignored and a box filling the whole cell is required, so a bottom slab's
            // floor is not sturdy here, though it is in Minecraft.
            return isFullCube(m_60812_(level, pos));
        }

        private static boolean isFullCube(VoxelShape shape) {
            // A single box must span the whole cell. A cube made of two boxes, y 0 to 0.5 and y
            // 0.5 to 1, counts as full in Minecraft but not here.
            for (net.minecraft.world.phys.AABB box : shape.m_83299_()) {
                if (box.f_82288_ <= 0 && box.f_82289_ <= 0 && box.f_82290_ <= 0
                        && box.f_82291_ >= 1 && box.f_82292_ >= 1 && box.f_82293_ >= 1) {
                    return true;
                }
            }
            return false;
        }

        /** canSurvive */
        public boolean m_60710_(LevelReader level, BlockPos pos) {
            return f_61112_.m_7898_(m_7160_(), level, pos);
        }

        /** getSeed: the position's own random seed */
        public long m_60726_(BlockPos pos) {
            long seed = (long) (pos.m_123341_() * 3129871) ^ (long) pos.m_123343_() * 116129781L ^ (long) pos.m_123342_();
            seed = seed * seed * 42317861L + seed * 11L;
            return seed >> 16;
        }

        /** getOffset: blocks here sit at the centre of their cell */
        public Vec3 m_60824_(BlockGetter level, BlockPos pos) {
            // This is always zero. Minecraft shifts blocks that have an offset type, such as grass
            // or flowers, by an amount seeded from the position.
            return Vec3.f_82478_;
        }

        /** use */
        public InteractionResult m_60664_(Level level, Player player, InteractionHand hand, BlockHitResult hit) {
            return f_61112_.m_6227_(m_7160_(), level, hit.m_82425_(), player, hand, hit);
        }

        /** onPlace */
        public void m_60696_(Level level, BlockPos pos, BlockState oldState, boolean isMoving) {
            f_61112_.m_6807_(m_7160_(), level, pos, oldState, isMoving);
        }

        /** onRemove */
        public void m_60753_(Level level, BlockPos pos, BlockState newState, boolean isMoving) {
            f_61112_.m_6810_(m_7160_(), level, pos, newState, isMoving);
        }
    }
}

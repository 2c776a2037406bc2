// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.block.Block (plain replacement; the real game can't be had here).
package net.minecraft.world.level.block;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.Util;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.minecraftforge.common.extensions.IForgeBlock;
import net.minecraftforge.registries.ForgeRegistries;

/** A block: its states (made from the properties it declares) and its default state. */
public class Block extends BlockBehaviour implements ItemLike, IForgeBlock {
    private static final Map<BlockState, Integer> STATE_IDS = new IdentityHashMap<>();
    private static final List<BlockState> STATES_BY_ID = new ArrayList<>();

    protected final StateDefinition<Block, BlockState> f_49792_;
    private BlockState defaultState;

    public Block(BlockBehaviour.Properties properties) {
        super(properties);
        StateDefinition.Builder<Block, BlockState> builder = new StateDefinition.Builder<>(this);
        m_7926_(builder);
        this.f_49792_ = builder.create(BlockState::new);
        this.defaultState = f_49792_.m_61090_();
    }

    /** getId: the state's number (given on first ask) */
    public static int m_49956_(BlockState state) {
        if (state == null) {
            return 0;
        }
        synchronized (STATE_IDS) {
            // Ids are handed out here in order of first ask, with air's default state first,
            // unlike Minecraft, which numbers every state at startup and gives 0 for an unknown
            // one.
            if (STATES_BY_ID.isEmpty() && state != Blocks.f_50016_.m_49966_()) {
                m_49956_(Blocks.f_50016_.m_49966_());
            }
            return STATE_IDS.computeIfAbsent(state, s -> {
                STATES_BY_ID.add(s);
                return STATES_BY_ID.size() - 1;
            });
        }
    }

    /** stateById */
    public static BlockState m_49803_(int id) {
        synchronized (STATE_IDS) {
            if (id >= 0 && id < STATES_BY_ID.size()) {
                return STATES_BY_ID.get(id);
            }
        }
        return Blocks.f_50016_.m_49966_();
    }

    /** box, in sixteenths of a block */
    public static VoxelShape m_49796_(double x1, double y1, double z1, double x2, double y2, double z2) {
        return Shapes.m_83048_(x1 / 16.0D, y1 / 16.0D, z1 / 16.0D, x2 / 16.0D, y2 / 16.0D, z2 / 16.0D);
    }

    /** createBlockStateDefinition */
    protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) {
    }

    /** getStateDefinition */
    public StateDefinition<Block, BlockState> m_49965_() {
        return f_49792_;
    }

    /** registerDefaultState */
    protected final void m_49959_(BlockState state) {
        this.defaultState = state;
    }

    /** defaultBlockState */
    public final BlockState m_49966_() {
        return defaultState;
    }

    @Override
    protected Block m_7374_() {
        return this;
    }

    /** getSoundType */
    public SoundType m_49962_(BlockState state) {
        return f_60446_;
    }

    /** getExplosionResistance */
    public float m_7325_() {
        return f_60444_;
    }

    /** The item of the same id (air when there is none). */
    @Override
    public Item m_5456_() {
        // The item is found by the block's own id here, unlike Minecraft, which returns the item
        // made for the block, so a wall banner gives air rather than its banner item.
        ResourceLocation id = ForgeRegistries.BLOCKS.getKey(this);
        Item item = id == null ? null : ForgeRegistries.ITEMS.getValue(id);
        return item == null ? Items.f_41852_ : item;
    }

    /** getDescriptionId */
    public String m_7705_() {
        return Util.m_137492_("block", ForgeRegistries.BLOCKS.getKey(this));
    }

    @Override
    public String toString() {
        return "Block{" + ForgeRegistries.BLOCKS.getKey(this) + "}";
    }
}

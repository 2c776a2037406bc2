// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.material.FluidState (plain replacement; the real game can't be had here).
package net.minecraft.world.level.material;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.tags.TagStore;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.minecraftforge.registries.ForgeRegistry;

/** The fluid in a block: its kind and level (8 for a source). */
public final class FluidState {
    private final Fluid type;
    private final int amount;

    FluidState(Fluid type, int amount) {
        this.type = type;
        this.amount = amount;
    }

    /** getType */
    public Fluid m_76152_() {
        return type;
    }

    /** isEmpty */
    public boolean m_76178_() {
        return type == Fluids.f_76191_;
    }

    /** isSource */
    public boolean m_76170_() {
        return type.isSource();
    }

    /** getAmount */
    public int m_76186_() {
        return m_76178_() ? 0 : amount;
    }

    /** getOwnHeight */
    public float m_76182_() {
        return m_76186_() / 9.0F;
    }

    /** getHeight: full when the same fluid stands above, else its own height */
    public float m_76155_(BlockGetter level, BlockPos pos) {
        // An empty fluid under another empty one gives 1 here, while the game's empty fluid always
        // gives 0.
        return type.m_6212_(level.m_6425_(pos.m_7494_()).m_76152_()) ? 1.0F : m_76182_();
    }

    /** is(TagKey) */
    public boolean m_205070_(TagKey<Fluid> tag) {
        ResourceLocation id = ForgeRegistry.of(Registries.f_256808_).getKey(type);
        return TagStore.contains(tag, id);
    }

    /** createLegacyBlock */
    public BlockState m_76188_() {
        return type.legacyBlock();
    }

    /** getShape */
    public VoxelShape m_76183_(BlockGetter level, BlockPos pos) {
        // Any fluid is a full cube here; the game's shape follows the fluid's height.
        return m_76178_() ? Shapes.m_83040_() : Shapes.m_83144_();
    }
}

// Stand-in for Minecraft 1.20.1's net.minecraft.gametest.framework.StructureUtils (plain replacement; the real game can't be had here).
package net.minecraft.gametest.framework;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.GZIPInputStream;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Vec3i;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Block;
import net.minecraftforge.registries.ForgeRegistries;

/** Loads a structure template (data/NS/structures/PATH.nbt) and places its blocks, each in its block's default state. */
public final class StructureUtils {
    private StructureUtils() {
    }

    /** Places the template with its lowest north-west corner at origin; answers its size. */
    public static Vec3i spawnStructure(String name, BlockPos origin, ServerLevel level) {
        ResourceLocation id = new ResourceLocation(name);
        String path = "data/" + id.m_135827_() + "/structures/" + id.m_135815_() + ".nbt";
        CompoundTag template;
        try (InputStream in = StructureUtils.class.getClassLoader().getResourceAsStream(path)) {
            if (in == null) {
                throw new IllegalStateException("Missing structure " + name + " (" + path + ")");
            }
            template = NbtIo.m_128928_(new DataInputStream(new GZIPInputStream(in)));
        } catch (IOException e) {
            throw new IllegalStateException("Unreadable structure " + name, e);
        }
        ListTag size = template.m_128437_("size", 3);
        ListTag palette = template.m_128437_("palette", 10);
        ListTag blocks = template.m_128437_("blocks", 10);
        for (int i = 0; i < blocks.size(); i++) {
            CompoundTag block = blocks.m_128728_(i);
            ListTag pos = block.m_128437_("pos", 3);
            // Only the palette entry's block name is read, so block properties, block entity data
            // and the template's entities are dropped; the game places full states, block entities
            // and entities.
            String blockName = palette.m_128728_(block.m_128451_("state")).m_128461_("Name");
            Block type = ForgeRegistries.BLOCKS.getValue(new ResourceLocation(blockName));
            level.m_7731_(origin.m_7918_(pos.m_128763_(0), pos.m_128763_(1), pos.m_128763_(2)), type.m_49966_(), 2);
        }
        return new Vec3i(size.m_128763_(0), size.m_128763_(1), size.m_128763_(2));
    }
}

// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.chunk.ChunkAccess (plain replacement; the real game can't be had here).
package net.minecraft.world.level.chunk;

import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.ChunkPos;

public abstract class ChunkAccess implements BlockGetter {
    protected final ChunkPos f_187604_;

    protected ChunkAccess(ChunkPos pos) {
        this.f_187604_ = pos;
    }

    public ChunkPos m_7697_() {
        return this.f_187604_;
    }

    /** getSectionIndex: which 16-high section of the column holds this y */
    public int m_151564_(int y) {
        return (y >> 4) - (this.m_141937_() >> 4);
    }

    /** getSectionYFromSectionIndex */
    public int m_151568_(int index) {
        return index + (this.m_141937_() >> 4);
    }

    /** getSections */
    public LevelChunkSection[] m_7103_() {
        // Fresh section views are built on each call, where Minecraft returns the chunk's stored
        // sections.
        LevelChunkSection[] sections = new LevelChunkSection[this.m_141928_() >> 4];
        for (int i = 0; i < sections.length; i++) {
            sections[i] = new LevelChunkSection(this, this.m_151568_(i));
        }
        return sections;
    }

    /** getSection */
    public LevelChunkSection m_183278_(int index) {
        return new LevelChunkSection(this, this.m_151568_(index));
    }
}

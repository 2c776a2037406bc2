// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.pathfinder.Path (plain replacement; the real game can't be had here).
package net.minecraft.world.level.pathfinder;

import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;

/** Nodes to walk through towards a target, and how far along the walker is. */
public class Path {
    private final List<Node> nodes;
    private final BlockPos target;
    private final boolean reached;
    private int nextNodeIndex;

    public Path(List<Node> nodes, BlockPos target, boolean reached) {
        // Copies the nodes into an unmodifiable list that rejects null nodes; the game's path
        // keeps the caller's list.
        this.nodes = List.copyOf(nodes);
        this.target = target;
        this.reached = reached;
    }

    /** advance */
    public void m_77374_() {
        nextNodeIndex++;
    }

    /** isDone */
    public boolean m_77392_() {
        return nextNodeIndex >= nodes.size();
    }

    /** getEndNode */
    @Nullable
    public Node m_77395_() {
        return nodes.isEmpty() ? null : nodes.get(nodes.size() - 1);
    }

    /** getNode */
    public Node m_77375_(int index) {
        return nodes.get(index);
    }

    /** getNodeCount */
    public int m_77398_() {
        return nodes.size();
    }

    /** getNextNodeIndex */
    public int m_77399_() {
        return nextNodeIndex;
    }

    /** setNextNodeIndex */
    public void m_77393_(int index) {
        this.nextNodeIndex = index;
    }

    /** canReach */
    public boolean m_77403_() {
        return reached;
    }

    /** getTarget */
    public BlockPos m_77406_() {
        return target;
    }
}

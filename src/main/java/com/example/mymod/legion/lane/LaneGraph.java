package com.example.mymod.legion.lane;

import java.util.ArrayList;
import java.util.List;

/**
 * A lane: its nodes in order, from the first front to the last.
 */
public record LaneGraph(List<LaneNode> nodes) {
    public LaneGraph {
        // Rejecting an empty lane keeps last() at 0 or above.
        if (nodes.isEmpty()) throw new IllegalArgumentException("a lane needs a point");
        nodes = List.copyOf(nodes);
    }

    public int last() {
        return nodes.size() - 1;
    }

    public LaneNode node(int index) {
        return nodes.get(index);
    }

    /** The ways through the nodes from {@code from} to {@code to}, taking one
     *  approach per node, chosen by {@code slot}. */
    public List<LaneNode.Way> route(int from, int to, int slot) {
        List<LaneNode.Way> out = new ArrayList<>();
        // A negative from starts at node 0; a to past the last node throws.
        for (int n = Math.max(0, from); n <= to; n++) {
            List<List<LaneNode.Way>> ways = nodes.get(n).approaches();
            // floorMod lets any slot, even a negative one, pick a valid approach.
            if (!ways.isEmpty()) out.addAll(ways.get(Math.floorMod(slot, ways.size())));
        }
        return out;
    }
}

/*
 * Immutable ordered list of causal nodes that reports whether region membership changes along it
 * and which sanctuary ids it touches.
 */
package com.example.mymod.doria;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

/** Ordered causal chain of nodes. */
public record DoriaCausalChain(List<DoriaCausalNode> nodes) {

    public DoriaCausalChain {
        Objects.requireNonNull(nodes, "nodes");
        // List.copyOf makes an unmodifiable copy and rejects null elements, so later edits to the
        // caller's list don't reach the chain.
        nodes = List.copyOf(nodes);
    }

    public static DoriaCausalChain of(DoriaCausalNode... nodes) {
        return new DoriaCausalChain(List.of(nodes));
    }

    /** Returns whether any node's region membership differs from the first node's. */
    public boolean crossesBoundary() {
        // Each node is compared with the first node, not with its neighbour: memberships A, B, A
        // cross.
        if (nodes.size() < 2) {
            return false;
        }
        DoriaRegionMembership first = nodes.get(0).membership();
        return nodes.stream().skip(1).map(DoriaCausalNode::membership).anyMatch(next -> !first.equals(next));
    }

    /**
     * Nodes without a sanctuary id are skipped and duplicates collapse into one. The returned set
     * is unmodifiable.
     */
    public Set<UUID> involvedSanctuaries() {
        LinkedHashSet<UUID> ids = new LinkedHashSet<>();
        for (DoriaCausalNode node : nodes) {
            node.membership().sanctuaryId().ifPresent(ids::add);
        }
        return Set.copyOf(ids);
    }
}

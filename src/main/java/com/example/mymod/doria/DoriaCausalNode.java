package com.example.mymod.doria;

/**
 * One link of a causal chain: its role and the sanctuary region it stands in.
 */
public record DoriaCausalNode(DoriaCausalRole role, DoriaRegionMembership membership) {
}

/*
 * Names the three roles a DoriaCausalNode can hold.
 */
package com.example.mymod.doria;

/**
 * The part an entity plays in a harmful act: the player responsible for it, what carried it out,
 * and what it struck.
 */
public enum DoriaCausalRole {
    RESPONSIBLE_OWNER,
    EXECUTOR,
    TARGET
}

/*
 * Plain constants with no fields or methods, one per kind of player interaction.
 */
package com.example.mymod.action;

/**
 * The player actions an action lock can deny.
 */
public enum ActionType {
    ATTACK,
    BREAK_BLOCK,
    DROP_ITEM,
    INTERACT_BLOCK,
    INTERACT_ENTITY,
    OPEN_CONTAINER,
    SWAP_HAND,
    USE_ITEM
}

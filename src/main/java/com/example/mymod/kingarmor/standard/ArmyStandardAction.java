/*
 * Adding a value anywhere but the end shifts the ordinals of every value after it.
 */
package com.example.mymod.kingarmor.standard;

/**
 * What the army standard screen asks of the server. Sent by ordinal, so the order is fixed.
 */
public enum ArmyStandardAction {
    SUMMON_ESCORT,
    SUMMON_HOLD,
    ESCORT,
    HOLD,
    DISMISS
}

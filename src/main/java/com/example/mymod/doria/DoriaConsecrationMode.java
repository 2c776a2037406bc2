/*
 * Stored by name, so a renamed constant no longer matches saved records.
 */
package com.example.mymod.doria;

/**
 * What a consecration record binds: a sanctuary around a core, or a single blessed relic. Saved by
 * name.
 */
public enum DoriaConsecrationMode {
    SANCTUARY,
    RELIC
}

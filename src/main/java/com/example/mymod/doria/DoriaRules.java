/*
 * Holds Doria constants. It cannot be instantiated, and its only value is the default sanctuary
 * size.
 */
package com.example.mymod.doria;

/**
 * Fixed rules of Doria consecration.
 */
public final class DoriaRules {
    /** The sanctuary size a fresh item and the range menu start with. */
    public static final DoriaSanctuarySize DEFAULT_SIZE = DoriaSanctuarySize.MEDIUM;

    private DoriaRules() {}
}

package com.example.mymod.unsetting;

import java.util.List;
import java.util.Random;

/**
 * The people of the Unsetting, each kind with its numbered skin variants.
 */
public final class UnsettingPeople {

    /**
     * One skin: its number, its id and whether it uses the slim model.
     */
    public record Variant(int number, String id, boolean slim) {
    }

    /**
     * A kind of person and the pool of variants it is chosen from.
     */
    public record Kind(String id, List<Variant> variants) {

        /**
         * The copy stops later changes to the caller's list from reaching the pool. List.copyOf
         * also rejects a null list or null elements.
         */
        public Kind {
            variants = List.copyOf(variants);
        }

        /**
         * Picks a random variant number from this kind's pool.
         */
        public int pick(Random random) {
            // An empty pool would make nextInt(0) throw. Every kind below has at least one
            // variant.
            return variants.get(random.nextInt(variants.size())).number();
        }
    }

    /**
     * Variant numbers run from 1 to 20 across all kinds and must stay unique. variant(int) returns
     * the first match, so a duplicate number would hide the later entry.
     */
    public static final Kind GUARD = new Kind("guard", List.of(
            new Variant(1, "guard_0", false),
            new Variant(2, "guard_1", false),
            new Variant(3, "guard_2", false),
            new Variant(4, "guard_3", false)));

    public static final Kind ARCHER = new Kind("archer", List.of(
            new Variant(5, "archer_0", false),
            new Variant(6, "archer_1", false)));

    public static final Kind JINJUN = new Kind("jinjun", List.of(
            new Variant(7, "jinjun_0", false),
            new Variant(8, "jinjun_1", false)));

    public static final Kind REBEL = new Kind("rebel", List.of(
            new Variant(9, "rebel_0", false),
            new Variant(10, "rebel_1", true),
            new Variant(11, "rebel_2", false),
            new Variant(12, "rebel_3", false),
            new Variant(13, "rebel_4", true),
            new Variant(14, "rebel_5", false)));

    public static final Kind REBEL_ARCHER = new Kind("rebel_archer", List.of(
            new Variant(15, "rebel_archer_0", false),
            new Variant(16, "rebel_archer_1", true)));

    public static final Kind ITHEL = new Kind("ithel", List.of(
            new Variant(17, "ithel", true)));

    public static final Kind MOON = new Kind("moon", List.of(
            new Variant(18, "moon_0", true),
            new Variant(19, "moon_1", true),
            new Variant(20, "moon_2", true)));

    /**
     * variant(int) searches kinds in this order.
     */
    public static final List<Kind> KINDS = List.of(GUARD, ARCHER, JINJUN, REBEL, REBEL_ARCHER, ITHEL, MOON);

    private UnsettingPeople() {
    }

    /**
     * The variant with the given number. Unknown numbers return a
     * missing person.
     */
    public static Variant variant(int number) {
        for (Kind kind : KINDS) {
            for (Variant variant : kind.variants()) {
                if (variant.number() == number) {
                    return variant;
                }
            }
        }
        // The fallback keeps the requested number, but its id clamps negatives to 0. For example,
        // -3 gives "missing_person_0" and 25 gives "missing_person_25".
        return new Variant(number, "missing_person_" + Math.max(0, number), false);
    }
}

package com.example.mymod.client;

import net.minecraftforge.common.ForgeConfigSpec;

public final class ClientPrefs {
    public static final ForgeConfigSpec SPEC;

    // Also switched in game by command: /courtmusic, /fwreverb.
    public static final ForgeConfigSpec.BooleanValue HEAR_OTHERS_COURT_MUSIC;
    public static final ForgeConfigSpec.BooleanValue REVERB;

    private static final ForgeConfigSpec.BooleanValue HYMN_MUSIC;
    private static final ForgeConfigSpec.BooleanValue HEAR_OTHERS_HYMN;
    private static final ForgeConfigSpec.ConfigValue<String> HYMN_PIECE;
    public static final ForgeConfigSpec.BooleanValue BLOOM;
    public static final ForgeConfigSpec.DoubleValue BLOOM_STRENGTH;
    private static final ForgeConfigSpec.BooleanValue QUAKE_SHAKE;
    private static final ForgeConfigSpec.BooleanValue VOID_SIGHT;
    private static final ForgeConfigSpec.BooleanValue GLAIVE_CAMERA;
    private static final ForgeConfigSpec.BooleanValue REDUCE_EFFECTS;
    private static final ForgeConfigSpec.BooleanValue ITEM_SHEETS;
    private static final ForgeConfigSpec.ConfigValue<String> LAST_LEGACY;
    // Bumped when a default value changes, so an old config's stale value can be recognised
    // without ever clobbering something the player deliberately chose.
    private static final ForgeConfigSpec.IntValue BLOOM_REVISION;

    // Current default strength, and the earlier default that migrateBloom replaces.
    private static final double BLOOM_DEFAULT = 1.1;
    private static final double OLD_BLOOM_DEFAULT = 1.5;
    private static boolean bloomMigrated;

    static {
        ForgeConfigSpec.Builder b = new ForgeConfigSpec.Builder();

        b.push("sound");
        HEAR_OTHERS_COURT_MUSIC = b.comment("Hear another player's Court of Honour (駐我華庭) music. Toggle in game with /courtmusic.")
                .define("hearOthersCourtMusic", true);
        REVERB = b.comment("Spatial reverb on selected large mod sounds. Toggle with /fwreverb on|off.")
                .define("reverb", true);
        HYMN_MUSIC = b.comment("The Dawn Hymn plays music while you hold it.")
                .define("hymnMusic", true);
        HEAR_OTHERS_HYMN = b.comment("Hear the music of another player's Dawn Hymn (quieter, only near them).")
                .define("hearOthersHymn", true);
        HYMN_PIECE = b.comment("The piece the Dawn Hymn keeps playing (its id), or empty for a shuffle of all of them. Picked at its keys.")
                .define("hymnPiece", "");
        b.pop();

        b.push("rendering");
        BLOOM = b.comment("Bloom on opted-in mod glow. Toggle in game with /fwbloom on|off.")
                .define("bloom", true);
        BLOOM_STRENGTH = b.comment("Bloom intensity. Set in game with /fwbloom strength <0..3>.")
                .defineInRange("bloomStrength", BLOOM_DEFAULT, 0.0, 3.0);
        BLOOM_REVISION = b.comment("Internal: lets an old default strength follow a new one. Do not edit.")
                .defineInRange("bloomRevision", 0, 0, 100);
        QUAKE_SHAKE = b.comment("Shake the first-person view while standing in a quake of the great hammer. Switched on its page of the codex.")
                .define("quakeShake", true);
        VOID_SIGHT = b.comment("Change the view while walking the void with the void walker. Switched on its page of the codex.")
                .define("voidSight", true);
        GLAIVE_CAMERA = b.comment("See the unfalling glaive's air chain from behind (third person), back to your view when it lands.")
                .define("glaiveCamera", true);
        b.pop();

        b.push("comfort");
        REDUCE_EFFECTS = b.comment("Soften sudden full-screen flashes, camera shakes and field-of-view punches (for players sensitive to flashing or motion). Also in the mod's options screen.")
                .define("reduceEffects", false);
        b.pop();

        b.push("interface");
        ITEM_SHEETS = b.comment("Show item sheets and enable inspection in inventories.")
                .define("itemSheets", true);
        b.pop();

        b.push("memory");
        LAST_LEGACY = b.comment("Internal: the artifact taken in the last hardcore life, shown on the next choice. Do not edit.")
                .define("lastLegacy", "");
        b.pop();

        SPEC = b.build();
    }

    private ClientPrefs() {}

    public static boolean hearOthersCourtMusic() {
        // Config not loaded yet: default to hearing it rather than throwing.
        try {
            return HEAR_OTHERS_COURT_MUSIC.get();
        } catch (IllegalStateException e) {
            return true;
        }
    }

    public static boolean bloom() {
        if (BLOOM_FORCED_OFF) return false;   // forced off by FW_BLOOM=0
        try {
            return BLOOM.get();
        } catch (IllegalStateException e) {
            return true;
        }
    }

    public static boolean reverb() {
        if (REVERB_FORCED_OFF) return false;
        try {
            return REVERB.get();
        } catch (IllegalStateException e) {
            return true;
        }
    }

    public static boolean quakeShake() {
        try {
            return QUAKE_SHAKE.get();
        } catch (IllegalStateException e) {
            return true;
        }
    }

    public static void toggleQuakeShake() {
        QUAKE_SHAKE.set(!QUAKE_SHAKE.get());
        QUAKE_SHAKE.save();
    }

    public static boolean voidSight() {
        try {
            return VOID_SIGHT.get();
        } catch (IllegalStateException e) {
            return true;
        }
    }

    public static void toggleVoidSight() {
        VOID_SIGHT.set(!VOID_SIGHT.get());
        VOID_SIGHT.save();
    }

    public static boolean glaiveCamera() {
        try {
            return GLAIVE_CAMERA.get();
        } catch (IllegalStateException e) {
            return true;
        }
    }

    public static void setGlaiveCamera(boolean on) {
        GLAIVE_CAMERA.set(on);
        GLAIVE_CAMERA.save();
    }

    /** Whether effects that come with a jolt or a punch are eased down. */
    public static boolean reduceEffects() {
        try {
            return REDUCE_EFFECTS.get();
        } catch (IllegalStateException e) {
            return false;
        }
    }

    public static boolean hymnMusic() { return get(HYMN_MUSIC, true); }
    public static boolean itemSheets() { return get(ITEM_SHEETS, true); }

    public static void setItemSheets(boolean on) { set(ITEM_SHEETS, on); }
    public static boolean hearOthersHymn() { return get(HEAR_OTHERS_HYMN, true); }
    /** The piece the Dawn Hymn keeps playing, or empty for a shuffle of all of them. */
    public static String hymnPiece() {
        try { return HYMN_PIECE.get(); } catch (IllegalStateException e) { return ""; }
    }

    public static void setHymnMusic(boolean on) { set(HYMN_MUSIC, on); }
    public static void setHearOthersHymn(boolean on) { set(HEAR_OTHERS_HYMN, on); }
    public static void setHymnPiece(String path) {
        try {
            HYMN_PIECE.set(path == null ? "" : path);
            HYMN_PIECE.save();
        } catch (IllegalStateException ignored) {}
    }

    private static boolean get(ForgeConfigSpec.BooleanValue value, boolean fallback) {
        try {
            return value.get();
        } catch (IllegalStateException ignored) {
            return fallback;
        }
    }

    private static void set(ForgeConfigSpec.BooleanValue value, boolean on) {
        try {
            value.set(on);
            value.save();
        } catch (IllegalStateException ignored) {}
    }

    public static String lastLegacy() {
        try {
            return LAST_LEGACY.get();
        } catch (IllegalStateException e) {
            return "";
        }
    }

    public static void setLastLegacy(String item) {
        try {
            LAST_LEGACY.set(item == null ? "" : item);
            LAST_LEGACY.save();
        } catch (IllegalStateException ignored) {
            // Config not loaded yet; the memory is lost, nothing else is.
        }
    }

    /** Writes straight to the client config. */
    public static void setReduceEffects(boolean on) {
        REDUCE_EFFECTS.set(on);
        REDUCE_EFFECTS.save();
    }

    public static void setQuakeShake(boolean on) {
        QUAKE_SHAKE.set(on);
        QUAKE_SHAKE.save();
    }

    public static void setVoidSight(boolean on) {
        VOID_SIGHT.set(on);
        VOID_SIGHT.save();
    }

    public static void setBloom(boolean on) {
        BLOOM.set(on);
        BLOOM.save();
    }

    public static void setBloomStrength(double value) {
        bloomStrength();   // settle the migration first, so the write below is the player's
        BLOOM_STRENGTH.set(Math.max(0.0, Math.min(3.0, value)));
        BLOOM_STRENGTH.save();
    }

    public static void setReverb(boolean on) {
        REVERB.set(on);
        REVERB.save();
    }

    public static void setHearOthersCourtMusic(boolean on) {
        HEAR_OTHERS_COURT_MUSIC.set(on);
        HEAR_OTHERS_COURT_MUSIC.save();
    }

    /** Strength forced by FW_BLOOM_STRENGTH, clamped to 0..3; null when not set. */
    private static final Float BLOOM_STRENGTH_OVERRIDE = strengthOverride();

    public static float bloomStrength() {
        if (BLOOM_STRENGTH_OVERRIDE != null) return BLOOM_STRENGTH_OVERRIDE;
        try {
            migrateBloom();
            return (float) Math.max(0.0, Math.min(3.0, BLOOM_STRENGTH.get()));
        } catch (IllegalStateException e) {
            return (float) BLOOM_DEFAULT;   // not loaded yet
        }
    }

    /**
     * One-time adoption of a changed default: a strength still at the old default moves to the
     * new one, any other value is kept. The revision counter records that this has run.
     */
    private static void migrateBloom() {
        if (bloomMigrated) return;
        int revision = BLOOM_REVISION.get();
        bloomMigrated = true;   // settle for this session whatever happens below
        if (revision >= 1) return;

        if (Math.abs(BLOOM_STRENGTH.get() - OLD_BLOOM_DEFAULT) < 1e-6) {
            BLOOM_STRENGTH.set(BLOOM_DEFAULT);
        }
        BLOOM_REVISION.set(1);
        BLOOM_REVISION.save();
    }

    /** Reads FW_BLOOM_STRENGTH; null when unset, unparsable or not finite. */
    private static Float strengthOverride() {
        String value = System.getenv("FW_BLOOM_STRENGTH");
        if (value == null) return null;
        try {
            float v = Float.parseFloat(value);
            return Float.isFinite(v) ? Math.max(0f, Math.min(3f, v)) : null;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /** Set when FW_BLOOM=0: bloom stays off no matter what the config says. */
    private static final boolean BLOOM_FORCED_OFF = "0".equals(System.getenv("FW_BLOOM"));

    /** Set when FW_REVERB=0: reverb stays off no matter what the config says. */
    private static final boolean REVERB_FORCED_OFF = "0".equals(System.getenv("FW_REVERB"));
}

package com.example.mymod.kingarmor.boss.court;

import net.minecraft.nbt.CompoundTag;

/** The Ember Court's memory of one player, stored under KEY in the player's tag. */
public final class CourtMemory {
    public static final String KEY = "fantasyweapons:ember_court";

    /** Flag set once the lamp is lit. */
    public static final String LAMP_LIT = "lamp.lit";

    /** Upper bound of familiarity with one actor. */
    public static final int MAX_FAMILIARITY = 12;

    private final CompoundTag tag;

    private CourtMemory(CompoundTag tag) {
        this.tag = tag;
    }

    /**
     * Creates the entry under KEY when it is missing or not a compound (tag type 10). The memory
     * reads and writes inside the player's tag.
     */
    public static CourtMemory of(CompoundTag player) {
        if (!player.m_128425_(KEY, 10)) player.m_128365_(KEY, new CompoundTag());
        return new CourtMemory(player.m_128469_(KEY));
    }

    /** Reads the lamp flag straight from a player tag without creating the court entry. */
    public static boolean hasLitLamp(CompoundTag playerTag) {
        return playerTag.m_128469_(KEY).m_128469_("flags").m_128471_(LAMP_LIT);
    }

    public int visits() {
        return tag.m_128451_("visits");
    }

    /**
     * Visits start at 0, so the first visit makes 1.
     */
    public int beginVisit() {
        int visits = visits() + 1;
        tag.m_128405_("visits", visits);
        return visits;
    }

    public int familiarity(CourtActor who) {
        return sub("fam").m_128451_(who.id);
    }

    public void addFamiliarity(CourtActor who, int amount) {
        CompoundTag fam = sub("fam");
        // Clamped to 0..MAX_FAMILIARITY: 11 + 3 gives 12, and 1 - 5 gives 0.
        fam.m_128405_(who.id, Math.max(0, Math.min(MAX_FAMILIARITY, fam.m_128451_(who.id) + amount)));
    }

    // ---------- flags (storylets gate on these) ----------

    public boolean flag(String key) {
        return sub("flags").m_128471_(key);
    }

    public void setFlag(String key) {
        sub("flags").m_128379_(key, true);
    }

    // ---------- topics: seen is permanent, heard records the order ----------

    public boolean seen(String id) {
        return sub("seen").m_128471_(id);
    }

    public void markSeen(String id) {
        sub("seen").m_128379_(id, true);
    }

    public long heardAt(String id) {
        return sub("heard").m_128454_(id);
    }

    public void markHeard(String id) {
        // a running counter orders topics by when they were last heard
        long order = tag.m_128454_("heard_n") + 1;
        tag.m_128356_("heard_n", order);
        sub("heard").m_128356_(id, order);
    }

    // ---------- visits ----------

    /** The actor gets talked to once per visit; the first is what earns the familiarity. */
    public boolean talkedThisVisit(CourtActor who) {
        // Stores the visit number, so a new visit makes old entries stale without any reset.
        // visits() > 0 keeps a missing entry (read as 0) from matching before the first visit.
        return sub("talked").m_128451_(who.id) == visits() && visits() > 0;
    }

    /**
     * Returns true only for the first talk of a visit, the only one that adds familiarity.
     */
    public boolean markTalked(CourtActor who) {
        if (talkedThisVisit(who)) return false;
        sub("talked").m_128405_(who.id, visits());
        addFamiliarity(who, 1);
        return true;
    }

    /** One gift per actor per visit counts toward familiarity. */
    public boolean giftedThisVisit(CourtActor who) {
        return sub("gifted").m_128451_(who.id) == visits() && visits() > 0;
    }

    public void markGifted(CourtActor who) {
        if (giftedThisVisit(who)) return;
        sub("gifted").m_128405_(who.id, visits());
        addFamiliarity(who, 1);
    }

    // ---------- minigames ----------

    public int pebbleWins() {
        return tag.m_128451_("pebble_win");
    }

    public int pebbleLosses() {
        return tag.m_128451_("pebble_lose");
    }

    public void recordPebble(boolean win) {
        String key = win ? "pebble_win" : "pebble_lose";
        tag.m_128405_(key, tag.m_128451_(key) + 1);
    }

    private CompoundTag sub(String name) {
        // A non-compound value under this name is replaced.
        if (!tag.m_128425_(name, 10)) tag.m_128365_(name, new CompoundTag());
        return tag.m_128469_(name);
    }
}

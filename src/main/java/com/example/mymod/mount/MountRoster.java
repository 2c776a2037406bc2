package com.example.mymod.mount;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.player.Player;

/**
 * A player's mounts as data: which ones they own, the selected one, each
 * mount's health, rest time and distance ridden. Stored in the player's
 * persisted data so it survives death.
 */
public final class MountRoster {

    public static final String KEY = "fantasyweapons:mounts";

    private final CompoundTag tag;

    private MountRoster(CompoundTag tag) {
        this.tag = tag;
    }

    public static MountRoster of(Player player) {
        CompoundTag persisted = player.getPersistentData();
        // 10 is the NBT compound type id; missing or wrongly typed tags are replaced with empty
        // compounds.
        if (!persisted.m_128425_("PlayerPersisted", 10)) {
            persisted.m_128365_("PlayerPersisted", new CompoundTag());
        }
        CompoundTag slot = persisted.m_128469_("PlayerPersisted");
        if (!slot.m_128425_(KEY, 10)) {
            slot.m_128365_(KEY, new CompoundTag());
        }
        // The roster wraps the live tag, so every change goes straight into the player's data with
        // no save step.
        return new MountRoster(slot.m_128469_(KEY));
    }

    private CompoundTag owned() {
        if (!tag.m_128425_("owned", 10)) tag.m_128365_("owned", new CompoundTag());
        return tag.m_128469_("owned");
    }

    /**
     * Creating the entry is what marks a kind as owned, because owns() only tests whether the
     * entry exists.
     */
    private CompoundTag entry(MountKind kind) {
        CompoundTag owned = owned();
        if (!owned.m_128425_(kind.id, 10)) owned.m_128365_(kind.id, new CompoundTag());
        return owned.m_128469_(kind.id);
    }

    // --- ownership -------------------------------------------------------

    public boolean owns(MountKind kind) {
        return owned().m_128425_(kind.id, 10);
    }

    public List<MountKind> ownedKinds() {
        List<MountKind> out = new ArrayList<>();
        for (MountKind kind : MountKind.values()) {
            if (owns(kind)) out.add(kind);
        }
        return out;
    }

    /**
     * Grant a mount at full health, selecting it if nothing is selected yet.
     *
     * @return true iff this call newly granted the mount
     */
    public boolean grant(MountKind kind) {
        if (owns(kind)) return false;
        // Writing health creates the entry, which is what grants the mount.
        entry(kind).m_128350_("health", kind.maxHealth);
        if (selected() == null) select(kind);
        return true;
    }

    /** Remove a mount; if it was selected, the first remaining owned mount is selected. */
    public void forget(MountKind kind) {
        boolean wasSelected = selected() == kind;
        owned().m_128473_(kind.id);
        if (wasSelected) {
            tag.m_128473_("selected");
            List<MountKind> rest = ownedKinds();
            if (!rest.isEmpty()) select(rest.get(0));
        }
    }

    public MountKind selected() {
        // A missing key reads as "", which matches no kind; a selected kind that is no longer
        // owned reads as null.
        MountKind k = MountKind.byId(tag.m_128461_("selected")).orElse(null);
        return (k != null && owns(k)) ? k : null;
    }

    public void select(MountKind kind) {
        if (owns(kind)) tag.m_128359_("selected", kind.id);
    }

    // --- wellbeing ------------------------------------------------------

    /** The stored health, clamped between one and the kind's maximum; the maximum if none is stored. */
    public float health(MountKind kind) {
        if (!owns(kind)) return kind.maxHealth;
        CompoundTag t = entry(kind);
        // A missing value means full health; stored values are clamped to between 1 and the
        // maximum.
        return !t.m_128441_("health") ? kind.maxHealth
                : Math.max(1F, Math.min(kind.maxHealth, t.m_128457_("health")));
    }

    public void setHealth(MountKind kind, float value) {
        // Never stores below 1; unowned kinds are ignored.
        if (owns(kind)) entry(kind).m_128350_("health", Math.max(1F, Math.min(kind.maxHealth, value)));
    }

    /** The game time at which the mount may be called again, or 0. */
    public long restUntil(MountKind kind) {
        return owns(kind) ? entry(kind).m_128454_("rest") : 0L;
    }

    public void rest(MountKind kind, long until) {
        if (owns(kind)) entry(kind).m_128356_("rest", until);
    }

    /** True while the mount is resting; once the rest is over it is cleared and health restored to full. */
    public boolean resting(MountKind kind, long playerTime) {
        long until = restUntil(kind);
        // A missing or zero value means not resting.
        if (until <= 0L) return false;
        // With the rest ending at 7000, time 6999 is still resting; at 7000 the rest is cleared
        // and health restored.
        if (playerTime < until) return true;
        CompoundTag t = entry(kind);
        t.m_128473_("rest");
        t.m_128350_("health", kind.maxHealth);
        return false;
    }

    /** Blocks ridden on this mount. */
    public double ridden(MountKind kind) {
        return owns(kind) ? entry(kind).m_128459_("ridden") : 0D;
    }

    public void addRidden(MountKind kind, double blocks) {
        // Zero and negative distances are ignored.
        if (owns(kind) && blocks > 0D) entry(kind).m_128347_("ridden", ridden(kind) + blocks);
    }

    // --- pending arrival ------------------------------------------------

    public MountKind pendingArrival() {
        // Ownership is not checked here.
        return MountKind.byId(tag.m_128461_("pending")).orElse(null);
    }

    public void promise(MountKind kind) {
        tag.m_128359_("pending", kind.id);
    }

    public void clearPending() {
        tag.m_128473_("pending");
    }

    // --- one-shot flags -------------------------------------------------

    public boolean flag(String key) {
        // A missing flag reads as false.
        return tag.m_128471_(key);
    }

    public void setFlag(String key) {
        tag.m_128379_(key, true);
    }

    /** Clears all stored mount data. */
    public void reset() {
        // Keys are copied first, because removing from the live key set while iterating it would
        // throw.
        for (String key : new ArrayList<>(tag.m_128431_())) {
            tag.m_128473_(key);
        }
    }
}

/*
 * Moves a player's form body through the phases kept in BaoshiBodyState (ORIGINAL, ENTERING,
 * MANIFESTED, COLLAPSING, RETURNING) and applies the results through the Body callbacks,
 * persisting the state after it changes. Health and food writes made by the lifecycle itself run
 * inside write, which raises authorizedWrite so rejectHealthWrite lets them through while outside
 * writes to an active form are filtered. The usual sequence is enter, finishEntry, damage via
 * finalDamage or observeReducedHealth, and finally returnOriginal.
 */
package com.example.mymod.baoshi;

import java.util.Objects;

/** State-machine body controller kept independent of the Minecraft save lifecycle. */
public final class BaoshiLifeCycle {
    public interface Body {
        void setHealth(float health);
        void setFood(int food, float saturation, float exhaustion);
        void clearFormEffects();
        float originalMaximum();
        void persist(BaoshiBodyState state);
    }

    private final BaoshiBodyState state;
    private final Body body;
    /**
     * True only while a write runnable runs; write restores the earlier value, so nested writes
     * keep it set.
     */
    private boolean authorizedWrite;

    public BaoshiLifeCycle(BaoshiBodyState state, Body body) {
        this.state = Objects.requireNonNull(state);
        this.body = Objects.requireNonNull(body);
    }

    public boolean active() {
        return state.phase() != BaoshiBodyState.Phase.ORIGINAL;
    }

    public boolean transitioning() {
        // Any active phase except MANIFESTED, such as ENTERING, COLLAPSING or RETURNING, counts as
        // a transition.
        return active() && state.phase() != BaoshiBodyState.Phase.MANIFESTED;
    }

    /** While a form is active, only writes made through this lifecycle are trusted without checks. */
    public boolean rejectHealthWrite(float candidate, float maximum) {
        if (!active() || authorizedWrite) return false;
        // Outside writes are rejected when invalid, during a transition, or above the maximum.
        return !Float.isFinite(candidate) || candidate <= 0.0f
                || transitioning() || candidate > maximum;
    }

    public boolean enter(BaoshiBodyState.OriginalBody original) {
        // The state is persisted on both outcomes; only a successful cultivate goes on to set up
        // the form body.
        if (!state.cultivate(original)) { body.persist(state); return false; }
        body.persist(state);
        restoreActiveBody();
        return true;
    }

    public void restoreActiveBody() {
        if (!active()) return;
        write(() -> {
            // Health is floored at 1, so a form health of 0 still writes 1 rather than a killing
            // value.
            body.setHealth(Math.max(1.0f, state.formHealth()));
            body.setFood(20, 0.0f, 0.0f);
        });
    }

    public void finishEntry() {
        if (state.finishEntry()) body.persist(state);
    }

    /** Returns the damage the body should still take after the form state has absorbed it. */
    public float finalDamage(float amount) {
        if (!active()) return amount;
        // Damage during a transition is absorbed completely.
        if (transitioning()) return 0.0f;
        if (!Float.isFinite(amount) || amount <= 0.0f) return 0.0f;
        boolean collapse = state.damage(amount);
        body.persist(state);
        // On collapse the body is pinned to 1 health and the hit is swallowed, so the blow that
        // breaks the form cannot kill the player.
        if (collapse) { write(() -> body.setHealth(1.0f)); return 0.0f; }
        return amount;
    }

    public void observeReducedHealth(float health) {
        // Only in MANIFESTED, a health drop made outside the lifecycle is charged to the form;
        // e.g. form health 20 and observed health 14 deals 6.
        if (state.phase() != BaoshiBodyState.Phase.MANIFESTED || !Float.isFinite(health) || health <= 0.0f
                || health >= state.formHealth()) return;
        state.damage(state.formHealth() - health);
        body.persist(state);
    }

    public float rewindKersain(float accumulatedDamage) {
        if (!Float.isFinite(accumulatedDamage) || accumulatedDamage <= 0.0f) return 0.0f;
        float repaired = state.rewindKersain(accumulatedDamage);
        if (repaired > 0.0f) {
            body.persist(state);
            // After a repair the body's health is rewritten to match the repaired form health.
            write(() -> body.setHealth(state.formHealth()));
        }
        return repaired;
    }

    public boolean retaliate(Runnable discharge) {
        // The discharge runs only after the claimed retaliation is persisted.
        if (!state.claimRetaliation()) return false;
        body.persist(state);
        discharge.run();
        return true;
    }

    public boolean resetSession() {
        if (!active()) return false;
        if (state.phase() == BaoshiBodyState.Phase.ENTERING) finishEntry();
        // Forces a collapse by dealing the whole form health, then consumes any retaliation with a
        // no-op, so returnOriginal can finish from a clean phase.
        if (state.phase() == BaoshiBodyState.Phase.MANIFESTED) finalDamage(state.formHealth());
        retaliate(() -> { });
        return returnOriginal();
    }

    public boolean returnOriginal() {
        if (state.phase() == BaoshiBodyState.Phase.COLLAPSING) {
            // A collapsing form must first be moved into RETURNING; if beginReturn refuses,
            // nothing is restored.
            if (!state.beginReturn()) return false;
            body.persist(state);
        }
        if (state.phase() != BaoshiBodyState.Phase.RETURNING) return false;
        BaoshiBodyState.OriginalBody original = state.original();
        body.clearFormEffects();
        // The restored health is computed against the body's current original maximum before the
        // authorized write.
        float restored = original.restoredHealth(body.originalMaximum());
        write(() -> {
            body.setHealth(restored);
            body.setFood(original.food(), original.saturation(), original.exhaustion());
        });
        // The phase is advanced only after health and food are written back.
        state.finishReturn();
        body.persist(state);
        return true;
    }

    private void write(Runnable runnable) {
        boolean previous = authorizedWrite;
        authorizedWrite = true;
        try { runnable.run(); } finally { authorizedWrite = previous; }
    }
}

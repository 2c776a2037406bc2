/*
 * Lets the tome read the player's state and send its requests without knowing which screen holds
 * it. Most flag queries pair with a toggle of the same subject. The default methods answer as if
 * there were no player, so a host showing fixed data need only implement the abstract ones.
 */
package com.example.mymod.codex.client.tome;

import com.example.mymod.appearance.WeaponAppearanceService;
import com.example.mymod.codex.concept.ConceptDeconstructionDefinition;
import com.example.mymod.codex.concept.ConceptDeconstructionService;
import com.example.mymod.playerdata.FirstEditionLook;
import com.example.mymod.title.TitleScreenAction;

import java.util.List;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.world.item.ItemStack;

/**
 * What the tome asks of the screen that holds it: the player's data, and the actions it sends to
 * the server. CodexScreen answers for the live player; the preview screen answers with fixed data.
 * The defaults are the answers with no player: off, nothing unlocked, no action.
 */
public interface TomeHost {

    /** Whether the advancement behind a legend is done, as far as the client knows. */
    boolean legendMet(String advancementId);

    /**
     * Defaults to 0, the answer with no player.
     */
    default int apotheosisPath() {
        return 0;
    }

    int conceptLevel(String conceptId);

    boolean conceptEnabled(String conceptId, int signal);

    int conceptIngredients(ConceptDeconstructionDefinition concept);

    List<ConceptDeconstructionService.Candidate> conceptCandidates(ConceptDeconstructionDefinition concept);

    boolean conceptPrerequisiteMissing(String conceptId);

    void conceptAction(String conceptId, ConceptDeconstructionService.Action action, int attribute);

    boolean guardianEffectSetting();

    boolean suppressionSetting();

    boolean guanlanCircular();

    void revealEntry(String entryId);

    boolean loneKingAuraUnlocked();

    boolean loneKingAuraShown();

    void toggleLoneKingAura();

    /**
     * With both defaults kept, every look reads off and toggling leaves it off.
     */
    default boolean firstEditionLook(FirstEditionLook look) {
        return false;
    }

    default void toggleFirstEditionLook(FirstEditionLook look) {
    }

    default boolean lilithFreed() {
        return false;
    }

    default boolean lilithBlessingOn() {
        return false;
    }

    default void toggleLilithBlessing() {
    }

    default boolean watcherNightVision() {
        return false;
    }

    default void toggleWatcherNightVision() {
    }

    default boolean untaintedSwitchable() {
        return false;
    }

    /** With no player this reads as on, as CodexScreen answers it. */
    default boolean untaintedQuench() {
        return true;
    }

    default void toggleUntaintedQuench() {
    }

    boolean quakeShake();

    void toggleQuakeShake();

    default boolean voidSight() {
        return false;
    }

    default void toggleVoidSight() {
    }

    /**
     * The default asks nothing, so worldRulesKnown stays false and every worldRule bit reads
     * false.
     */
    default void askWorldRules() {
    }

    default boolean worldRulesKnown() {
        return false;
    }

    default boolean worldRulesEditable() {
        return false;
    }

    default boolean worldRule(int bit) {
        return false;
    }

    default void setWorldRule(int bit, boolean on) {
    }

    boolean doriaSanctuary();

    void openDoriaResonance();

    void titleAction(TitleScreenAction action, String title);

    void appearanceAction(String weaponType, WeaponAppearanceService.Action action, @Nullable UUID skin,
                          int attribute);

    default void appearanceUnlock(String weaponType, UUID skin) {
    }

    List<ItemStack> inventory();

    /**
     * Abstract, so every host, even one with fixed data, must supply a MallView.
     */
    MallView mall();

    void mallRefund();

    void openMonthlyCard();

    default void openShades() {
    }

    default void toggleShades() {
    }

    void close();

    /**
     * Null when the host has no player, so callers must handle null.
     */
    @Nullable
    UUID playerId();
}

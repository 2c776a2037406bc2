/*
 * Holds one player's progress flags, counters, cooldown deadlines and toggles for many mod
 * features, and most setters clamp or normalize values as they arrive. Two tag shapes exist:
 * serializeSyncNBT builds the smaller tag, and serializeNBT starts from that tag and adds the
 * codex, piano, army standard, rebirth, recovery, loot warehouse and title data. deserializeNBT
 * mirrors this by calling deserializeSyncNBT first and then reading the extra keys. The readers
 * reuse the same setters or the same clamps, so loaded data obeys the same ranges as live edits.
 * Several groups, such as the guardian charm and the paladin shield, let one field gate the values
 * of the others.
 */
package com.example.mymod.playerdata;

import com.example.mymod.LootToken.LootWarehouseData;
import com.example.mymod.RebirthSword.RebirthRules;
import com.example.mymod.codex.CodexDiscovery;
import com.example.mymod.mall.ConscienceLedger;
import com.example.mymod.piano.PianoSheets;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;

public class PlayerData {
   /**
    * Tag keys shared by the writers and readers below; changing one of these strings means tags
    * written earlier no longer match that field when read back.
    */
   private static final String PURIFICATION_LAYERS_KEY = "purification_layers";
   private static final String GODIFIED_KEY = "godified";
   private static final String APOTHEOSIS_PATH_KEY = "apotheosis_path";
   private static final String GODFORM_HEAL_TIMER_KEY = "godform_heal_timer";
   private static final String SKILL_TIMERS_KEY = "skill_timers";
   private static final String PIANO_SHEETS_KEY = "piano_sheets";
   private static final String PIANO_COURT_LAMP_KEY = "piano_court_lamp_lit";
   private static final String CODEX_DISCOVERIES_KEY = "codex_discoveries";
   private static final String CODEX_GRANTED_KEY = "codex_granted";
   private static final String CODEX_OBSERVED_ITEMS_KEY = "codex_observed_items";
   private static final String CODEX_SCHEMA_VERSION_KEY = "codex_schema_version";
   private static final String CONCEPT_ATTUNEMENTS_KEY = "concept_attunements";
   private static final String CONCEPT_ENTRY_KEY = "entry";
   private static final String CONCEPT_LEVEL_KEY = "level";
   private static final String CONCEPT_ENABLED_KEY = "enabled";
   private static final String CONCEPT_DISABLED_LEVELS_KEY = "disabled_levels";
   private static final String REBIRTH_PACTS_KEY = "rebirth_pacts";
   private static final String PALADIN_STAGE_KEY = "paladin_stage";
   private static final String PALADIN_SHIELD_LAYERS_KEY = "paladin_shield_layers";
   private static final String PALADIN_SHIELD_EXPIRES_KEY = "paladin_shield_expires";
   private static final String ARMY_STANDARD_LEGION_KEY = "army_standard_legion";
   private static final String ARMY_STANDARD_TYPE_KEY = "army_standard_type";
   private static final String ARMY_STANDARD_DIMENSION_KEY = "army_standard_dimension";
   private static final String ARMY_STANDARD_ANCHOR_KEY = "army_standard_anchor";
   private static final String ARMY_STANDARD_COOLDOWN_KEY = "army_standard_cooldown";
   private static final String VOID_WALKER_ACTIVE_KEY = "void_walker_active";
   private static final String VOID_WALKER_ORIGINAL_MODE_KEY = "void_walker_original_mode";
   private static final String VOID_WALKER_AUTOMATIC_KEY = "void_walker_automatic";
   private static final String VOID_WALKER_HAD_NIGHT_VISION_KEY = "void_walker_had_night_vision";
   private static final String VOID_WALKER_NIGHT_VISION_DURATION_KEY = "void_walker_night_vision_duration";
   private static final String VOID_WALKER_NIGHT_VISION_AMPLIFIER_KEY = "void_walker_night_vision_amplifier";
   private static final String VOID_WALKER_NIGHT_VISION_AMBIENT_KEY = "void_walker_night_vision_ambient";
   private static final String VOID_WALKER_NIGHT_VISION_VISIBLE_KEY = "void_walker_night_vision_visible";
   private static final String VOID_WALKER_NIGHT_VISION_ICON_KEY = "void_walker_night_vision_icon";
   private static final String VOID_WALKER_SAFE_DIMENSION_KEY = "void_walker_safe_dimension";
   private static final String VOID_WALKER_SAFE_X_KEY = "void_walker_safe_x";
   private static final String VOID_WALKER_SAFE_Y_KEY = "void_walker_safe_y";
   private static final String VOID_WALKER_SAFE_Z_KEY = "void_walker_safe_z";
   private static final String VOID_WALKER_SAFE_YAW_KEY = "void_walker_safe_yaw";
   private static final String VOID_WALKER_SAFE_PITCH_KEY = "void_walker_safe_pitch";
   private static final String YING_JIE_DALUO_RECOVERY_KEY = "ying_jie_daluo_recovery";
   private static final String YING_JIE_DALUO_DIMENSION_KEY = "ying_jie_daluo_dimension";
   private static final String YING_JIE_DALUO_SAFE_X_KEY = "ying_jie_daluo_safe_x";
   private static final String YING_JIE_DALUO_SAFE_Y_KEY = "ying_jie_daluo_safe_y";
   private static final String YING_JIE_DALUO_SAFE_Z_KEY = "ying_jie_daluo_safe_z";
   private static final String YING_JIE_DALUO_SAFE_YAW_KEY = "ying_jie_daluo_safe_yaw";
   private static final String YING_JIE_DALUO_SAFE_PITCH_KEY = "ying_jie_daluo_safe_pitch";
   private static final String YING_JIE_DALUO_FALLBACK_X_KEY = "ying_jie_daluo_fallback_x";
   private static final String YING_JIE_DALUO_FALLBACK_Y_KEY = "ying_jie_daluo_fallback_y";
   private static final String YING_JIE_DALUO_FALLBACK_Z_KEY = "ying_jie_daluo_fallback_z";
   private static final String YING_JIE_DALUO_HAD_MAYFLY_KEY = "ying_jie_daluo_had_mayfly";
   private static final String YING_JIE_DALUO_HAD_FLYING_KEY = "ying_jie_daluo_had_flying";
   private static final String LOOT_WAREHOUSE_KEY = "loot_warehouse";
   private static final String UNLOCKED_TITLES_KEY = "unlocked_titles";
   private static final String SELECTED_TITLE_KEY = "selected_title";
   private static final String TITLE_AUTO_MODE_KEY = "title_auto_mode";
   private static final String BASTION_BANNER_CLAIMED_KEY = "bastion_banner_claimed";
   private static final String LEGION_VICTORY_BANNERS_KEY = "legion_victory_banners";
   private static final String SELECTED_LEGION_BANNER_KEY = "selected_legion_banner";
   private static final String EMBER_BANNER_APPEARANCE_KEY = "ember_banner_appearance";
   private static final String EMBER_BANNER_APPEARANCE_CLAIMED_KEY = "ember_banner_appearance_claimed";
   private static final String LONE_KING_AURA_KEY = "lone_king_aura";
   private static final String LONE_KING_AURA_SHOWN_KEY = "lone_king_aura_shown";
   private static final String FIRST_EDITION_LOOKS_KEY = "first_edition_looks";
   private static final String LILITH_FREED_KEY = "lilith_freed";
   private static final String LILITH_BLESSING_ON_KEY = "lilith_blessing_on";
   private static final String WATCHER_NIGHT_VISION_KEY = "watcher_night_vision";
   private static final String UNTAINTED_QUENCH_KEY = "untainted_quench";
   private static final String LONE_KING_PROOF_CLAIMED_KEY = "lone_king_proof_claimed";
   private static final String KING_SLAYER_TITLE_KEY = "king_slayer_title";
   private static final String CONSCIENCE_MALL_KEY = "conscience_mall";
   private static final String DORIA_ACTIVE_RECORD_KEY = "doria_active_record";
   private static final String DORIA_TRACKED_RECORD_KEY = "doria_tracked_record";
   private static final String DORIA_RECALL_COOLDOWN_KEY = "doria_recall_cooldown";
   private static final String DORIA_COLLAPSE_COOLDOWN_KEY = "doria_collapse_cooldown";
   private static final String DORIA_RED_NAME_UNTIL_KEY = "doria_red_name_until";
   private static final String GUARDIAN_CHARM_ACTIVE_KEY = "guardian_charm_active";
   private static final String GUARDIAN_CHARM_BOUND_ITEM_KEY = "guardian_charm_bound_item";
   private static final String GUARDIAN_CHARM_SUPPRESSION_KEY = "guardian_charm_suppression";
   private static final String GUARDIAN_CHARM_SHIELD_KEY = "guardian_charm_shield";
   private static final String GUARDIAN_CHARM_STARVEIL_UNTIL_KEY = "guardian_charm_starveil_until";
   private static final String GUARDIAN_CHARM_SIXTH_UNTIL_KEY = "guardian_charm_sixth_until";
   private static final String GUARDIAN_CHARM_CORE_ENABLED_KEY = "guardian_charm_core_enabled";
   private static final String GUARDIAN_CHARM_SUPPRESSION_ENABLED_KEY = "guardian_charm_suppression_enabled";
   private int purificationLayers;
   private boolean godified;
   private int apotheosisPath;
   private int godformHealTimer;
   /**
    * Unknown keys read as 0 through getSkillTimer, and setSkillTimer removes any key given 0 or
    * less, so entries written through that setter are always positive.
    */
   private final Map<String, Long> skillTimers = new HashMap<>();
   /**
    * Holds only learned sheets: entries of PianoSheets.STARTERS count as known without being
    * stored here, and learnPianoPiece refuses to add them.
    */
   private final Set<String> pianoSheets = new LinkedHashSet<>();
   /**
    * Three states: null means no lamp record exists, otherwise the stored flag applies;
    * pianoCourtLampLit() reads null as false, and hasPianoCourtLampRecord() tells the two cases
    * apart.
    */
   private Boolean pianoCourtLampLit;
   /**
    * Keyed by each discovery's itemId; the linked map keeps insertion order for
    * getCodexDiscoveries and for the saved list, and replacing a value under an existing key keeps
    * its position.
    */
   private final Map<String, CodexDiscovery> codexDiscoveries = new LinkedHashMap<>();
   private final Set<String> codexObservedItems = new LinkedHashSet<>();
   /**
    * Concept name to attunement level, kept within 1..64 by every writer in this class; a level of
    * 0 removes the concept rather than storing it.
    */
   private final Map<String, Integer> conceptAttunements = new LinkedHashMap<>();
   /**
    * Per concept, the levels the player has switched off. Every path that creates an entry adds at
    * least one level to it, and enabling the last disabled level removes the entry, so empty sets
    * are not kept.
    */
   private final Map<String, Set<Integer>> disabledConceptAttunements = new LinkedHashMap<>();
   /**
    * Pact name to kill count, clamped to 0..108, where 108 marks a completed pact; zero counts,
    * and pacts that RebirthRules.canFormPact rejects, are removed instead of stored.
    */
   private final Map<String, Integer> rebirthPactKills = new LinkedHashMap<>();
   /**
    * Owned by this object and never replaced; its contents travel inside the full tag under
    * LOOT_WAREHOUSE_KEY.
    */
   private final LootWarehouseData lootWarehouse = new LootWarehouseData();
   /**
    * 0 is the cleared state, 1 is what setPaladinWaiting sets and 2 is what setPaladinShield sets;
    * shield layers and expiry carry values only at stage 2, and loading zeroes them at any other
    * stage.
    */
   private int paladinStage;
   private int paladinShieldLayers;
   private long paladinShieldExpiresAt;
   private boolean codexGranted;
   private int codexSchemaVersion;
   /**
    * Null while no standard is active; clearArmyStandardLegion resets the type and dimension to ""
    * and the anchor to 0, but leaves the cooldown alone.
    */
   private UUID armyStandardLegionId;
   private String armyStandardType = "";
   private String armyStandardDimension = "";
   private long armyStandardAnchor;
   private long armyStandardCooldownUntil;
   private boolean voidWalkerActive;
   /**
    * Falls back to "survival" whenever a blank or null mode is given or loaded.
    */
   private String voidWalkerOriginalMode = "survival";
   private boolean voidWalkerAutomatic;
   private boolean voidWalkerHadNightVision;
   private int voidWalkerNightVisionDuration;
   private int voidWalkerNightVisionAmplifier;
   private boolean voidWalkerNightVisionAmbient;
   private boolean voidWalkerNightVisionVisible;
   private boolean voidWalkerNightVisionIcon;
   /**
    * Defaults to the overworld; updateVoidWalkerSafePosition keeps the current value when given a
    * blank or null dimension.
    */
   private String voidWalkerSafeDimension = "minecraft:overworld";
   private double voidWalkerSafeX;
   private double voidWalkerSafeY;
   private double voidWalkerSafeZ;
   private float voidWalkerSafeYaw;
   private float voidWalkerSafePitch;
   private boolean yingJieDaluoRecoveryPending;
   private String yingJieDaluoDimension = "minecraft:overworld";
   private double yingJieDaluoSafeX;
   private double yingJieDaluoSafeY;
   private double yingJieDaluoSafeZ;
   private float yingJieDaluoSafeYaw;
   private float yingJieDaluoSafePitch;
   private double yingJieDaluoFallbackX;
   private double yingJieDaluoFallbackY;
   private double yingJieDaluoFallbackZ;
   private boolean yingJieDaluoHadMayfly;
   private boolean yingJieDaluoHadFlying;
   private final Set<String> unlockedTitles = new LinkedHashSet<>();
   /**
    * "" means no title is selected; setSelectedTitle stores null as "".
    */
   private String selectedTitle = "";
   private boolean titleAutoMode = true;
   private boolean bastionBannerClaimed;
   private final Set<String> legionVictoryBanners = new LinkedHashSet<>();
   /**
    * Kept to a banner present in legionVictoryBanners, or "" otherwise, both by
    * setSelectedLegionBanner and on load.
    */
   private String selectedLegionBanner = "";
   private boolean emberBannerAppearanceUnlocked;
   private boolean emberBannerAppearanceClaimed;
   private boolean loneKingAuraUnlocked;
   /**
    * This and the other fields initialized to true are also read back as true when their key is
    * absent from a tag, so a tag lacking the key leaves the option on.
    */
   private boolean loneKingAuraShown = true;
   /**
    * Bit set of FirstEditionLook flags, one bit per look taken from look.bit(), stored and synced
    * as a single int.
    */
   private int firstEditionLooks;
   private boolean lilithFreed;
   private boolean lilithBlessingOn = true;
   private boolean watcherNightVision = true;
   private boolean untaintedQuench = true;
   private boolean loneKingProofClaimed;
   private boolean kingSlayerTitleUnlocked;
   private final ConscienceLedger conscienceLedger = new ConscienceLedger();
   /**
    * Null when unset; each record id is written to the tag only when non-null and is read back as
    * null when absent.
    */
   private UUID doriaActiveRecordId;
   private UUID doriaTrackedRecordId;
   private long doriaRecallCooldownUntil;
   private long doriaCollapseCooldownUntil;
   private long doriaRedNameUntil;
   /**
    * Only counts together with a bound item id: isGuardianCharmActive requires both, and the charm
    * setters treat this flag as the gate that lets their values be stored.
    */
   private boolean guardianCharmActive;
   private UUID guardianCharmBoundItemId;
   /**
    * Kept in 0..4 while the charm is active and forced to 0 otherwise.
    */
   private int guardianCharmSuppressionCount;
   /**
    * Kept in 0.0..20.0 while the charm is active, with non-finite input stored as 0.
    */
   private float guardianCharmShield;
   private long guardianCharmStarveilUntil;
   private long guardianCharmSixthUntil;
   private boolean guardianCharmCoreEnabled = true;
   private boolean guardianCharmSuppressionEnabled = true;

   public int getPurificationLayers() {
      return this.purificationLayers;
   }

   /**
    * Floors at zero, so -3 becomes 0; no upper bound is applied.
    */
   public void setPurificationLayers(int layers) {
      this.purificationLayers = Math.max(0, layers);
   }

   public boolean isGodified() {
      return this.godified;
   }

   public void setGodified(boolean godified) {
      this.godified = godified;
   }

   public int getApotheosisPath() {
      return this.apotheosisPath;
   }

   /**
    * Clamps into 0..4, so 7 is stored as 4 and -1 as 0; the loader goes through this setter too.
    */
   public void setApotheosisPath(int path) {
      this.apotheosisPath = Math.max(0, Math.min(4, path));
   }

   public int getGodformHealTimer() {
      return this.godformHealTimer;
   }

   /**
    * Negative timers become 0; deserializeSyncNBT reuses this setter.
    */
   public void setGodformHealTimer(int timer) {
      this.godformHealTimer = Math.max(0, timer);
   }

   /**
    * Returns 0 for a key that was never set or was removed, which the caller cannot tell apart
    * from a stored 0.
    */
   public long getSkillTimer(String key) {
      return this.skillTimers.getOrDefault(key, 0L);
   }

   /**
    * A value of 0 or less deletes the key rather than storing it, so setSkillTimer("x", 0) and
    * clearSkillTimer("x") leave the same state.
    */
   public void setSkillTimer(String key, long value) {
      if (value <= 0L) {
         this.skillTimers.remove(key);
      } else {
         this.skillTimers.put(key, value);
      }
   }

   public void clearSkillTimer(String key) {
      this.skillTimers.remove(key);
   }

   /**
    * List.copyOf gives an unmodifiable snapshot in insertion order; later changes to the map do
    * not show up in it.
    */
   public List<CodexDiscovery> getCodexDiscoveries() {
      return List.copyOf(this.codexDiscoveries.values());
   }

   public boolean hasCodexDiscovery(String itemId) {
      return this.codexDiscoveries.containsKey(itemId);
   }

   /**
    * putIfAbsent keeps an existing entry untouched, so this returns true only when the item had no
    * discovery yet.
    */
   public boolean addCodexDiscovery(CodexDiscovery discovery) {
      return this.codexDiscoveries.putIfAbsent(discovery.itemId(), discovery) == null;
   }

   /**
    * Only overwrites an existing discovery and never adds a new one; returns false when the itemId
    * is unknown.
    */
   public boolean replaceCodexDiscovery(CodexDiscovery discovery) {
      if (!this.codexDiscoveries.containsKey(discovery.itemId())) {
         return false;
      }
      this.codexDiscoveries.put(discovery.itemId(), discovery);
      return true;
   }

   public void removeCodexDiscovery(String itemId) {
      this.codexDiscoveries.remove(itemId);
   }

   public boolean hasObservedCodexItem(String itemId) {
      return this.codexObservedItems.contains(itemId);
   }

   /**
    * Observation is tracked apart from discovery; Set.add returns true only the first time an item
    * is observed.
    */
   public boolean observeCodexItem(String itemId) {
      return this.codexObservedItems.add(itemId);
   }

   /**
    * Returns false when no discovery exists or it is already revealed; otherwise the value from
    * discovery.reveal() replaces the stored entry under the same key.
    */
   public boolean revealCodexDiscovery(String itemId) {
      CodexDiscovery discovery = this.codexDiscoveries.get(itemId);
      if (discovery == null || discovery.revealed()) {
         return false;
      }
      this.codexDiscoveries.put(itemId, discovery.reveal());
      return true;
   }

   public boolean isCodexGranted() {
      return this.codexGranted;
   }

   public void setCodexGranted(boolean codexGranted) {
      this.codexGranted = codexGranted;
   }

   public int getCodexSchemaVersion() {
      return this.codexSchemaVersion;
   }

   /**
    * Floors at zero; the loader sets the version through this setter.
    */
   public void setCodexSchemaVersion(int version) {
      this.codexSchemaVersion = Math.max(0, version);
   }

   /**
    * Unknown concepts report level 0, which isConceptAttunementEnabled then treats as nothing
    * unlocked.
    */
   public int getConceptAttunementLevel(String concept) {
      return this.conceptAttunements.getOrDefault(concept, 0);
   }

   /**
    * Null or blank concepts are ignored. The level is clamped into 0..64, so 80 is stored as 64,
    * and a result of 0 drops both the level and any disabled-level set for that concept.
    */
   public void setConceptAttunementLevel(String concept, int level) {
      if (concept == null || concept.isBlank()) {
         return;
      }
      int max = Math.max(0, Math.min(64, level));
      if (max == 0) {
         this.conceptAttunements.remove(concept);
         this.disabledConceptAttunements.remove(concept);
      } else {
         this.conceptAttunements.put(concept, max);
      }
   }

   /**
    * True only for a level between 1 and the concept's current level that is not in its disabled
    * set; with level 5 and disabled {3}, level 3 gives false, level 4 true and level 6 false.
    */
   public boolean isConceptAttunementEnabled(String concept, int level) {
      return level > 0 && level <= this.getConceptAttunementLevel(concept)
         && !this.disabledConceptAttunements.getOrDefault(concept, Set.of()).contains(level);
   }

   /**
    * Levels outside 1..current level are ignored. Enabling removes the level from the disabled set
    * and drops the set once empty; disabling creates the set on demand. With level 5, disabling 3
    * stores {3}, and enabling 3 again removes the whole entry.
    */
   public void setConceptAttunementEnabled(String concept, int level, boolean enabled) {
      if (level <= 0 || level > this.getConceptAttunementLevel(concept)) {
         return;
      }
      if (enabled) {
         Set<Integer> disabled = this.disabledConceptAttunements.get(concept);
         if (disabled == null) {
            return;
         }
         disabled.remove(level);
         if (disabled.isEmpty()) {
            this.disabledConceptAttunements.remove(concept);
         }
      } else {
         this.disabledConceptAttunements.computeIfAbsent(concept, ignored -> new LinkedHashSet<>()).add(level);
      }
   }

   public int getRebirthPactKills(String pact) {
      return this.rebirthPactKills.getOrDefault(pact, 0);
   }

   /**
    * Null or blank pacts are ignored, and pacts rejected by RebirthRules.canFormPact are removed.
    * The count is clamped into 0..108, so 150 is stored as 108 and counts as complete, while 0
    * removes the entry; the loader sends every stored pact through here.
    */
   public void setRebirthPactKills(String pact, int kills) {
      if (pact == null || pact.isBlank()) {
         return;
      }
      if (!RebirthRules.canFormPact(pact)) {
         this.rebirthPactKills.remove(pact);
         return;
      }
      int max = Math.max(0, Math.min(108, kills));
      if (max == 0) {
         this.rebirthPactKills.remove(pact);
      } else {
         this.rebirthPactKills.put(pact, max);
      }
   }

   /**
    * A pact counts as held once its kills reach the 108 cap enforced by setRebirthPactKills.
    */
   public boolean hasRebirthPact(String pact) {
      return this.getRebirthPactKills(pact) >= 108;
   }

   /**
    * Counts the entries at the cap; for counts {a=108, b=40, c=108} the result is 2.
    */
   public int getCompletedRebirthPactCount() {
      return (int)this.rebirthPactKills.values().stream().filter(kills -> kills >= 108).count();
   }

   /**
    * Map.copyOf returns an unmodifiable snapshot, so callers cannot change progress through it.
    */
   public Map<String, Integer> getRebirthPactProgress() {
      return Map.copyOf(this.rebirthPactKills);
   }

   /**
    * setRebirthPactKills filters only when a value is written, so this drops any stored pact that
    * RebirthRules.canFormPact rejects when it is called.
    */
   public void removeIneligibleRebirthPacts() {
      this.rebirthPactKills.keySet().removeIf(pact -> !RebirthRules.canFormPact(pact));
   }

   public int getPaladinStage() {
      return this.paladinStage;
   }

   public int getPaladinShieldLayers() {
      return this.paladinShieldLayers;
   }

   public long getPaladinShieldExpiresAt() {
      return this.paladinShieldExpiresAt;
   }

   /**
    * Moves to stage 1 and drops any shield, so layers and expiry read as 0 while waiting.
    */
   public void setPaladinWaiting() {
      this.paladinStage = 1;
      this.paladinShieldLayers = 0;
      this.paladinShieldExpiresAt = 0L;
   }

   /**
    * Moves to stage 2, clamping layers into 0..64 and the expiry to at least 0; for example 70
    * layers become 64.
    */
   public void setPaladinShield(int layers, long expiresAt) {
      this.paladinStage = 2;
      this.paladinShieldLayers = Math.max(0, Math.min(64, layers));
      this.paladinShieldExpiresAt = Math.max(0L, expiresAt);
   }

   /**
    * Changes only the layer count with the same 0..64 clamp and leaves stage and expiry as they
    * are; on load, layers are zeroed unless the stage is 2.
    */
   public void setPaladinShieldLayers(int layers) {
      this.paladinShieldLayers = Math.max(0, Math.min(64, layers));
   }

   /**
    * Resets all three paladin fields to the stage-0 state.
    */
   public void clearPaladinCombatState() {
      this.paladinStage = 0;
      this.paladinShieldLayers = 0;
      this.paladinShieldExpiresAt = 0L;
   }

   public UUID getArmyStandardLegionId() {
      return this.armyStandardLegionId;
   }

   public String getArmyStandardType() {
      return this.armyStandardType;
   }

   public String getArmyStandardDimension() {
      return this.armyStandardDimension;
   }

   public long getArmyStandardAnchor() {
      return this.armyStandardAnchor;
   }

   public long getArmyStandardCooldownUntil() {
      return this.armyStandardCooldownUntil;
   }

   /**
    * Sets the legion, type, dimension and anchor together; the cooldown is kept separately and is
    * not touched here.
    */
   public void activateArmyStandard(UUID legionId, String standardId, String dimension, long anchor) {
      this.armyStandardLegionId = legionId;
      this.armyStandardType = standardId;
      this.armyStandardDimension = dimension;
      this.armyStandardAnchor = anchor;
   }

   /**
    * Moves the anchor without changing the legion or standard type.
    */
   public void updateArmyStandardAnchor(String dimension, long anchor) {
      this.armyStandardDimension = dimension;
      this.armyStandardAnchor = anchor;
   }

   /**
    * Clears the standard but keeps armyStandardCooldownUntil, so a cooldown outlives the standard
    * it came from.
    */
   public void clearArmyStandardLegion() {
      this.armyStandardLegionId = null;
      this.armyStandardType = "";
      this.armyStandardDimension = "";
      this.armyStandardAnchor = 0L;
   }

   /**
    * Negative deadlines are stored as 0.
    */
   public void setArmyStandardCooldownUntil(long until) {
      this.armyStandardCooldownUntil = Math.max(0L, until);
   }

   public boolean isVoidWalkerActive() {
      return this.voidWalkerActive;
   }

   public String getVoidWalkerOriginalMode() {
      return this.voidWalkerOriginalMode;
   }

   public boolean isVoidWalkerAutomatic() {
      return this.voidWalkerAutomatic;
   }

   public boolean hadVoidWalkerNightVision() {
      return this.voidWalkerHadNightVision;
   }

   public int getVoidWalkerNightVisionDuration() {
      return this.voidWalkerNightVisionDuration;
   }

   public int getVoidWalkerNightVisionAmplifier() {
      return this.voidWalkerNightVisionAmplifier;
   }

   public boolean isVoidWalkerNightVisionAmbient() {
      return this.voidWalkerNightVisionAmbient;
   }

   public boolean isVoidWalkerNightVisionVisible() {
      return this.voidWalkerNightVisionVisible;
   }

   public boolean isVoidWalkerNightVisionIcon() {
      return this.voidWalkerNightVisionIcon;
   }

   public String getVoidWalkerSafeDimension() {
      return this.voidWalkerSafeDimension;
   }

   public double getVoidWalkerSafeX() {
      return this.voidWalkerSafeX;
   }

   public double getVoidWalkerSafeY() {
      return this.voidWalkerSafeY;
   }

   public double getVoidWalkerSafeZ() {
      return this.voidWalkerSafeZ;
   }

   public float getVoidWalkerSafeYaw() {
      return this.voidWalkerSafeYaw;
   }

   public float getVoidWalkerSafePitch() {
      return this.voidWalkerSafePitch;
   }

   /**
    * Marks the walker active and stores the prior mode, falling back to "survival" when blank or
    * null, along with the night-vision details with duration and amplifier floored at 0. The
    * position goes through updateVoidWalkerSafePosition, so a blank dimension keeps the previous
    * safe dimension.
    */
   public void beginVoidWalker(String originalMode, boolean automatic, boolean hadNightVision, int nightVisionDuration,
      int nightVisionAmplifier, boolean nightVisionAmbient, boolean nightVisionVisible, boolean nightVisionIcon,
      String dimension, double x, double y, double z, float yaw, float pitch) {
      this.voidWalkerActive = true;
      this.voidWalkerOriginalMode = originalMode == null || originalMode.isBlank() ? "survival" : originalMode;
      this.voidWalkerAutomatic = automatic;
      this.voidWalkerHadNightVision = hadNightVision;
      this.voidWalkerNightVisionDuration = Math.max(0, nightVisionDuration);
      this.voidWalkerNightVisionAmplifier = Math.max(0, nightVisionAmplifier);
      this.voidWalkerNightVisionAmbient = nightVisionAmbient;
      this.voidWalkerNightVisionVisible = nightVisionVisible;
      this.voidWalkerNightVisionIcon = nightVisionIcon;
      this.updateVoidWalkerSafePosition(dimension, x, y, z, yaw, pitch);
   }

   /**
    * The dimension changes only when a non-blank value is given, while coordinates and rotation
    * are always overwritten.
    */
   public void updateVoidWalkerSafePosition(String dimension, double x, double y, double z, float yaw, float pitch) {
      if (dimension != null && !dimension.isBlank()) {
         this.voidWalkerSafeDimension = dimension;
      }
      this.voidWalkerSafeX = x;
      this.voidWalkerSafeY = y;
      this.voidWalkerSafeZ = z;
      this.voidWalkerSafeYaw = yaw;
      this.voidWalkerSafePitch = pitch;
   }

   /**
    * Resets the active flag and the night-vision snapshot but leaves the original mode and safe
    * position as they were.
    */
   public void clearVoidWalkerState() {
      this.voidWalkerActive = false;
      this.voidWalkerAutomatic = false;
      this.voidWalkerHadNightVision = false;
      this.voidWalkerNightVisionDuration = 0;
      this.voidWalkerNightVisionAmplifier = 0;
      this.voidWalkerNightVisionAmbient = false;
      this.voidWalkerNightVisionVisible = false;
      this.voidWalkerNightVisionIcon = false;
   }

   public boolean isYingJieDaluoRecoveryPending() {
      return this.yingJieDaluoRecoveryPending;
   }

   public String getYingJieDaluoDimension() {
      return this.yingJieDaluoDimension;
   }

   public double getYingJieDaluoSafeX() {
      return this.yingJieDaluoSafeX;
   }

   public double getYingJieDaluoSafeY() {
      return this.yingJieDaluoSafeY;
   }

   public double getYingJieDaluoSafeZ() {
      return this.yingJieDaluoSafeZ;
   }

   public float getYingJieDaluoSafeYaw() {
      return this.yingJieDaluoSafeYaw;
   }

   public float getYingJieDaluoSafePitch() {
      return this.yingJieDaluoSafePitch;
   }

   public double getYingJieDaluoFallbackX() {
      return this.yingJieDaluoFallbackX;
   }

   public double getYingJieDaluoFallbackY() {
      return this.yingJieDaluoFallbackY;
   }

   public double getYingJieDaluoFallbackZ() {
      return this.yingJieDaluoFallbackZ;
   }

   public boolean hadYingJieDaluoMayfly() {
      return this.yingJieDaluoHadMayfly;
   }

   public boolean hadYingJieDaluoFlying() {
      return this.yingJieDaluoHadFlying;
   }

   /**
    * Sets recovery pending and stores the safe pose, fallback coordinates and flight flags; unlike
    * the void walker update, a blank or null dimension here becomes the overworld instead of
    * keeping the old value.
    */
   public void beginYingJieDaluoRecovery(String dimension, double safeX, double safeY, double safeZ, float safeYaw,
      float safePitch, double fallbackX, double fallbackY, double fallbackZ, boolean hadMayfly, boolean hadFlying) {
      this.yingJieDaluoRecoveryPending = true;
      this.yingJieDaluoDimension = dimension == null || dimension.isBlank() ? "minecraft:overworld" : dimension;
      this.updateYingJieDaluoSafePosition(safeX, safeY, safeZ, safeYaw, safePitch);
      this.yingJieDaluoFallbackX = fallbackX;
      this.yingJieDaluoFallbackY = fallbackY;
      this.yingJieDaluoFallbackZ = fallbackZ;
      this.yingJieDaluoHadMayfly = hadMayfly;
      this.yingJieDaluoHadFlying = hadFlying;
   }

   /**
    * Takes no dimension, so the stored recovery dimension stays as beginYingJieDaluoRecovery left
    * it.
    */
   public void updateYingJieDaluoSafePosition(double x, double y, double z, float yaw, float pitch) {
      this.yingJieDaluoSafeX = x;
      this.yingJieDaluoSafeY = y;
      this.yingJieDaluoSafeZ = z;
      this.yingJieDaluoSafeYaw = yaw;
      this.yingJieDaluoSafePitch = pitch;
   }

   /**
    * Clears the pending flag and the two flight flags but keeps the dimension and both positions.
    */
   public void clearYingJieDaluoRecovery() {
      this.yingJieDaluoRecoveryPending = false;
      this.yingJieDaluoHadMayfly = false;
      this.yingJieDaluoHadFlying = false;
   }

   /**
    * Returns the owned instance itself, so edits by the caller change the saved state directly.
    */
   public LootWarehouseData getLootWarehouse() {
      return this.lootWarehouse;
   }

   public UUID getDoriaActiveRecordId() {
      return this.doriaActiveRecordId;
   }

   public void setDoriaActiveRecordId(UUID record) {
      this.doriaActiveRecordId = record;
   }

   public UUID getDoriaTrackedRecordId() {
      return this.doriaTrackedRecordId;
   }

   public void setDoriaTrackedRecordId(UUID record) {
      this.doriaTrackedRecordId = record;
   }

   public long getDoriaRecallCooldownUntil() {
      return this.doriaRecallCooldownUntil;
   }

   /**
    * This and the other Doria deadline setters floor at 0; the loader applies the same floor.
    */
   public void setDoriaRecallCooldownUntil(long until) {
      this.doriaRecallCooldownUntil = Math.max(0L, until);
   }

   public long getDoriaCollapseCooldownUntil() {
      return this.doriaCollapseCooldownUntil;
   }

   public void setDoriaCollapseCooldownUntil(long until) {
      this.doriaCollapseCooldownUntil = Math.max(0L, until);
   }

   public long getDoriaRedNameUntil() {
      return this.doriaRedNameUntil;
   }

   public void setDoriaRedNameUntil(long until) {
      this.doriaRedNameUntil = Math.max(0L, until);
   }

   /**
    * Both conditions are required: a true flag with a null bound item still reads as inactive.
    */
   public boolean isGuardianCharmActive() {
      return this.guardianCharmActive && this.guardianCharmBoundItemId != null;
   }

   public UUID getGuardianCharmBoundItemId() {
      return this.guardianCharmBoundItemId;
   }

   public int getGuardianCharmSuppressionCount() {
      return this.guardianCharmSuppressionCount;
   }

   public float getGuardianCharmShield() {
      return this.guardianCharmShield;
   }

   public long getGuardianCharmStarveilUntil() {
      return this.guardianCharmStarveilUntil;
   }

   public long getGuardianCharmSixthUntil() {
      return this.guardianCharmSixthUntil;
   }

   public boolean isGuardianCharmCoreEnabled() {
      return this.guardianCharmCoreEnabled;
   }

   public boolean isGuardianCharmSuppressionEnabled() {
      return this.guardianCharmSuppressionEnabled;
   }

   /**
    * A null id leaves the charm inactive. The suppression count, shield and both deadlines restart
    * at zero; the two enabled toggles are kept.
    */
   public void activateGuardianCharm(UUID boundItemId) {
      this.guardianCharmBoundItemId = boundItemId;
      this.guardianCharmActive = boundItemId != null;
      this.guardianCharmSuppressionCount = 0;
      this.guardianCharmShield = 0.0F;
      this.guardianCharmStarveilUntil = 0L;
      this.guardianCharmSixthUntil = 0L;
   }

   /**
    * Stored only while the charm flag is set: with it active, 6 becomes 4 and -1 becomes 0; with
    * it inactive, any count becomes 0. Call activateGuardianCharm first or the value is discarded.
    */
   public void setGuardianCharmSuppressionCount(int count) {
      this.guardianCharmSuppressionCount = this.guardianCharmActive ? Math.max(0, Math.min(4, count)) : 0;
   }

   public void setGuardianCharmShield(float shield) {
      // Non-finite input such as NaN or infinity becomes 0, finite input is clamped into 0..20 so
      // 25 is stored as 20, and everything becomes 0 while the charm is inactive.
      this.guardianCharmShield = this.guardianCharmActive && Float.isFinite(shield) ? Math.max(0.0F, Math.min(20.0F, shield)) : 0.0F;
   }

   /**
    * Like the other charm setters, this stores 0 while the charm is inactive and floors negative
    * deadlines at 0.
    */
   public void setGuardianCharmStarveilUntil(long until) {
      this.guardianCharmStarveilUntil = this.guardianCharmActive ? Math.max(0L, until) : 0L;
   }

   public void setGuardianCharmSixthUntil(long until) {
      this.guardianCharmSixthUntil = this.guardianCharmActive ? Math.max(0L, until) : 0L;
   }

   public void setGuardianCharmCoreEnabled(boolean enabled) {
      this.guardianCharmCoreEnabled = enabled;
   }

   /**
    * Turning suppression off also resets the suppression count and the Starveil deadline; the
    * shield and the Sixth deadline are kept. Turning it on restores nothing.
    */
   public void setGuardianCharmSuppressionEnabled(boolean enabled) {
      this.guardianCharmSuppressionEnabled = enabled;
      if (!enabled) {
         this.guardianCharmSuppressionCount = 0;
         this.guardianCharmStarveilUntil = 0L;
      }
   }

   /**
    * Returns every charm field except the two enabled toggles to its inactive value.
    */
   public void clearGuardianCharm() {
      this.guardianCharmActive = false;
      this.guardianCharmBoundItemId = null;
      this.guardianCharmSuppressionCount = 0;
      this.guardianCharmShield = 0.0F;
      this.guardianCharmStarveilUntil = 0L;
      this.guardianCharmSixthUntil = 0L;
   }

   /**
    * Set.copyOf returns an unmodifiable copy whose iteration order is unspecified, so the
    * insertion order of the backing set is not kept.
    */
   public Set<String> getUnlockedTitles() {
      return Set.copyOf(this.unlockedTitles);
   }

   public boolean hasUnlockedTitle(String titleId) {
      return titleId != null && this.unlockedTitles.contains(titleId);
   }

   /**
    * Null or blank ids are rejected; returns true only when the title was not already unlocked.
    */
   public boolean unlockTitle(String titleId) {
      return titleId != null && !titleId.isBlank() && this.unlockedTitles.add(titleId);
   }

   public String getSelectedTitle() {
      return this.selectedTitle;
   }

   /**
    * Null becomes "", and the id is not checked against unlockedTitles here.
    */
   public void setSelectedTitle(String titleId) {
      this.selectedTitle = titleId == null ? "" : titleId;
   }

   public boolean isTitleAutoMode() {
      return this.titleAutoMode;
   }

   public void setTitleAutoMode(boolean automatic) {
      this.titleAutoMode = automatic;
   }

   public boolean hasClaimedBastionBanner() {
      return this.bastionBannerClaimed;
   }

   public void setBastionBannerClaimed(boolean claimed) {
      this.bastionBannerClaimed = claimed;
   }

   public Set<String> getLegionVictoryBanners() {
      return Set.copyOf(this.legionVictoryBanners);
   }

   public boolean hasLegionVictoryBanner(String type) {
      return type != null && this.legionVictoryBanners.contains(type);
   }

   /**
    * Null or blank types are rejected; returns true only on the first unlock of that type.
    */
   public boolean unlockLegionVictoryBanner(String type) {
      return type != null && !type.isBlank() && this.legionVictoryBanners.add(type);
   }

   public String getSelectedLegionBanner() {
      return this.selectedLegionBanner;
   }

   /**
    * Any type not yet unlocked, including null, clears the selection to ""; selecting an unlocked
    * "x" stores "x".
    */
   public void setSelectedLegionBanner(String type) {
      this.selectedLegionBanner = this.hasLegionVictoryBanner(type) ? type : "";
   }

   public boolean isEmberBannerAppearanceUnlocked() {
      return this.emberBannerAppearanceUnlocked;
   }

   /**
    * One-way unlock: returns true only on the call that flips the flag, and there is no setter to
    * lock it again.
    */
   public boolean unlockEmberBannerAppearance() {
      if (this.emberBannerAppearanceUnlocked) {
         return false;
      }
      this.emberBannerAppearanceUnlocked = true;
      return true;
   }

   public boolean hasClaimedEmberBannerAppearance() {
      return this.emberBannerAppearanceClaimed;
   }

   public void setEmberBannerAppearanceClaimed(boolean claimed) {
      this.emberBannerAppearanceClaimed = claimed;
   }


   public boolean isLoneKingAuraUnlocked() {
      return this.loneKingAuraUnlocked;
   }

   public boolean isLoneKingAuraShown() {
      return this.loneKingAuraShown;
   }

   public void setLoneKingAuraShown(boolean shown) {
      this.loneKingAuraShown = shown;
   }

   /**
    * Tests this look's bit in the mask; with a mask of 5, a look whose bit is 4 reads as set and
    * one whose bit is 2 does not.
    */
   public boolean isFirstEditionLook(FirstEditionLook look) {
      return (this.firstEditionLooks & look.bit()) != 0;
   }

   /**
    * Sets or clears only this look's bit; with a mask of 5, disabling the look whose bit is 4
    * leaves 1.
    */
   public void setFirstEditionLook(FirstEditionLook look, boolean enabled) {
      this.firstEditionLooks = enabled ? this.firstEditionLooks | look.bit() : this.firstEditionLooks & ~look.bit();
   }

   public boolean unlockLoneKingAura() {
      if (this.loneKingAuraUnlocked) {
         return false;
      }
      this.loneKingAuraUnlocked = true;
      return true;
   }

   public boolean isLilithFreed() {
      return this.lilithFreed;
   }

   /**
    * Same one-way pattern as the aura and title unlocks: true only on the first call.
    */
   public boolean freeLilith() {
      if (this.lilithFreed) {
         return false;
      }
      this.lilithFreed = true;
      return true;
   }

   public boolean isLilithBlessingOn() {
      return this.lilithBlessingOn;
   }

   public void setLilithBlessingOn(boolean on) {
      this.lilithBlessingOn = on;
   }

   public boolean isUntaintedQuench() {
      return this.untaintedQuench;
   }

   public void setUntaintedQuench(boolean on) {
      this.untaintedQuench = on;
   }

   public boolean isWatcherNightVision() {
      return this.watcherNightVision;
   }

   public void setWatcherNightVision(boolean on) {
      this.watcherNightVision = on;
   }

   public boolean hasClaimedLoneKingProof() {
      return this.loneKingProofClaimed;
   }

   public void setLoneKingProofClaimed(boolean claimed) {
      this.loneKingProofClaimed = claimed;
   }
   /**
    * Returns the owned ledger; its state is saved and loaded through its own save and load calls
    * in the sync tag.
    */
   public ConscienceLedger conscienceLedger() {
      return this.conscienceLedger;
   }

   public boolean isKingSlayerTitleUnlocked() {
      return this.kingSlayerTitleUnlocked;
   }

   public boolean unlockKingSlayerTitle() {
      if (this.kingSlayerTitleUnlocked) {
         return false;
      }
      this.kingSlayerTitleUnlocked = true;
      return true;
   }

   /**
    * Starter pieces count as known without being stored, so resetting the sheets never forgets
    * them.
    */
   public boolean knowsPianoPiece(String piece) {
      return PianoSheets.STARTERS.contains(piece) || this.pianoSheets.contains(piece);
   }

   /**
    * Returns false for starter pieces and for pieces already learned, so only new non-starter
    * pieces are stored.
    */
   public boolean learnPianoPiece(String piece) {
      return !PianoSheets.STARTERS.contains(piece) && this.pianoSheets.add(piece);
   }

   /**
    * Returns how many learned pieces were removed; starters stay known since they were never
    * stored.
    */
   public int resetPianoSheets() {
      int count = this.pianoSheets.size();
      this.pianoSheets.clear();
      return count;
   }

   public boolean pianoCourtLampLit() {
      return Boolean.TRUE.equals(this.pianoCourtLampLit);
   }

   public boolean hasPianoCourtLampRecord() {
      return this.pianoCourtLampLit != null;
   }

   /**
    * Autoboxing always stores a non-null value, so after any call hasPianoCourtLampRecord returns
    * true.
    */
   public void recordPianoCourtLamp(boolean lit) {
      this.pianoCourtLampLit = lit;
   }

   /**
    * Builds the full tag: everything from serializeSyncNBT plus the data only kept in the full
    * save, read back by deserializeNBT.
    */
   public CompoundTag serializeNBT() {
      // Starting from the sync tag means the full tag always contains every sync key as well.
      CompoundTag tag = this.serializeSyncNBT();
      ListTag sheets = new ListTag();
      this.pianoSheets.forEach(sheet -> sheets.add(StringTag.m_129297_(sheet)));
      tag.m_128365_(PIANO_SHEETS_KEY, sheets);
      // The lamp key is written only when a record exists, so deserializeNBT can restore null when
      // the key is missing.
      if (this.pianoCourtLampLit != null) {
         tag.m_128379_(PIANO_COURT_LAMP_KEY, this.pianoCourtLampLit);
      }
      tag.m_128379_(CODEX_GRANTED_KEY, this.codexGranted);
      tag.m_128405_(CODEX_SCHEMA_VERSION_KEY, this.codexSchemaVersion);
      ListTag discoveries = new ListTag();
      // Each discovery writes its own compound through its own serializeNBT, and
      // CodexDiscovery.deserializeNBT reads it back.
      this.codexDiscoveries.values().forEach(discovery -> discoveries.add(discovery.serializeNBT()));
      tag.m_128365_(CODEX_DISCOVERIES_KEY, discoveries);
      ListTag observed = new ListTag();
      this.codexObservedItems.forEach(item -> observed.add(StringTag.m_129297_(item)));
      tag.m_128365_(CODEX_OBSERVED_ITEMS_KEY, observed);
      // The legion id is written only when present; the reader checks for it before reading and
      // otherwise restores null.
      if (this.armyStandardLegionId != null) {
         tag.m_128362_(ARMY_STANDARD_LEGION_KEY, this.armyStandardLegionId);
      }
      tag.m_128359_(ARMY_STANDARD_TYPE_KEY, this.armyStandardType);
      tag.m_128359_(ARMY_STANDARD_DIMENSION_KEY, this.armyStandardDimension);
      tag.m_128356_(ARMY_STANDARD_ANCHOR_KEY, this.armyStandardAnchor);
      tag.m_128356_(ARMY_STANDARD_COOLDOWN_KEY, this.armyStandardCooldownUntil);
      CompoundTag rebirthTag = new CompoundTag();
      // Writes each pact as an int under the pact's own name inside a nested compound, so the
      // reader can iterate its keys.
      this.rebirthPactKills.forEach(rebirthTag::m_128405_);
      tag.m_128365_(REBIRTH_PACTS_KEY, rebirthTag);
      tag.m_128379_(YING_JIE_DALUO_RECOVERY_KEY, this.yingJieDaluoRecoveryPending);
      tag.m_128359_(YING_JIE_DALUO_DIMENSION_KEY, this.yingJieDaluoDimension);
      tag.m_128347_(YING_JIE_DALUO_SAFE_X_KEY, this.yingJieDaluoSafeX);
      tag.m_128347_(YING_JIE_DALUO_SAFE_Y_KEY, this.yingJieDaluoSafeY);
      tag.m_128347_(YING_JIE_DALUO_SAFE_Z_KEY, this.yingJieDaluoSafeZ);
      tag.m_128350_(YING_JIE_DALUO_SAFE_YAW_KEY, this.yingJieDaluoSafeYaw);
      tag.m_128350_(YING_JIE_DALUO_SAFE_PITCH_KEY, this.yingJieDaluoSafePitch);
      tag.m_128347_(YING_JIE_DALUO_FALLBACK_X_KEY, this.yingJieDaluoFallbackX);
      tag.m_128347_(YING_JIE_DALUO_FALLBACK_Y_KEY, this.yingJieDaluoFallbackY);
      tag.m_128347_(YING_JIE_DALUO_FALLBACK_Z_KEY, this.yingJieDaluoFallbackZ);
      tag.m_128379_(YING_JIE_DALUO_HAD_MAYFLY_KEY, this.yingJieDaluoHadMayfly);
      tag.m_128379_(YING_JIE_DALUO_HAD_FLYING_KEY, this.yingJieDaluoHadFlying);
      // The warehouse is nested as its own compound, produced and consumed by LootWarehouseData.
      tag.m_128365_(LOOT_WAREHOUSE_KEY, this.lootWarehouse.serializeNBT());
      // Titles are saved as a list of strings in the linked set's insertion order.
      ListTag titles = new ListTag();
      this.unlockedTitles.forEach(title -> titles.add(StringTag.m_129297_(title)));
      tag.m_128365_(UNLOCKED_TITLES_KEY, titles);
      tag.m_128359_(SELECTED_TITLE_KEY, this.selectedTitle);
      tag.m_128379_(TITLE_AUTO_MODE_KEY, this.titleAutoMode);
      tag.m_128379_(BASTION_BANNER_CLAIMED_KEY, this.bastionBannerClaimed);
      return tag;
   }

   /**
    * Builds the smaller tag: powers, void walker, paladin, banners and looks, toggles, ledger,
    * Doria, guardian charm, skill timers and concept attunements. serializeNBT reuses it as its
    * base, so any key added here is also saved in the full tag.
    */
   public CompoundTag serializeSyncNBT() {
      CompoundTag tag = new CompoundTag();
      tag.m_128405_(PURIFICATION_LAYERS_KEY, this.purificationLayers);
      tag.m_128379_(GODIFIED_KEY, this.godified);
      tag.m_128405_(APOTHEOSIS_PATH_KEY, this.apotheosisPath);
      tag.m_128405_(GODFORM_HEAL_TIMER_KEY, this.godformHealTimer);
      tag.m_128379_(VOID_WALKER_ACTIVE_KEY, this.voidWalkerActive);
      tag.m_128359_(VOID_WALKER_ORIGINAL_MODE_KEY, this.voidWalkerOriginalMode);
      tag.m_128379_(VOID_WALKER_AUTOMATIC_KEY, this.voidWalkerAutomatic);
      tag.m_128379_(VOID_WALKER_HAD_NIGHT_VISION_KEY, this.voidWalkerHadNightVision);
      tag.m_128405_(VOID_WALKER_NIGHT_VISION_DURATION_KEY, this.voidWalkerNightVisionDuration);
      tag.m_128405_(VOID_WALKER_NIGHT_VISION_AMPLIFIER_KEY, this.voidWalkerNightVisionAmplifier);
      tag.m_128379_(VOID_WALKER_NIGHT_VISION_AMBIENT_KEY, this.voidWalkerNightVisionAmbient);
      tag.m_128379_(VOID_WALKER_NIGHT_VISION_VISIBLE_KEY, this.voidWalkerNightVisionVisible);
      tag.m_128379_(VOID_WALKER_NIGHT_VISION_ICON_KEY, this.voidWalkerNightVisionIcon);
      tag.m_128359_(VOID_WALKER_SAFE_DIMENSION_KEY, this.voidWalkerSafeDimension);
      tag.m_128347_(VOID_WALKER_SAFE_X_KEY, this.voidWalkerSafeX);
      tag.m_128347_(VOID_WALKER_SAFE_Y_KEY, this.voidWalkerSafeY);
      tag.m_128347_(VOID_WALKER_SAFE_Z_KEY, this.voidWalkerSafeZ);
      tag.m_128350_(VOID_WALKER_SAFE_YAW_KEY, this.voidWalkerSafeYaw);
      tag.m_128350_(VOID_WALKER_SAFE_PITCH_KEY, this.voidWalkerSafePitch);
      tag.m_128405_(PALADIN_STAGE_KEY, this.paladinStage);
      tag.m_128405_(PALADIN_SHIELD_LAYERS_KEY, this.paladinShieldLayers);
      tag.m_128356_(PALADIN_SHIELD_EXPIRES_KEY, this.paladinShieldExpiresAt);
      // Banners are written as a list of strings; deserializeSyncNBT reads this list before the
      // selected banner so the selection can be checked against it.
      ListTag banners = new ListTag();
      this.legionVictoryBanners.forEach(banner -> banners.add(StringTag.m_129297_(banner)));
      tag.m_128365_(LEGION_VICTORY_BANNERS_KEY, banners);
      tag.m_128359_(SELECTED_LEGION_BANNER_KEY, this.selectedLegionBanner);
      tag.m_128379_(EMBER_BANNER_APPEARANCE_KEY, this.emberBannerAppearanceUnlocked);
      tag.m_128379_(EMBER_BANNER_APPEARANCE_CLAIMED_KEY, this.emberBannerAppearanceClaimed);
      tag.m_128379_(LONE_KING_AURA_KEY, this.loneKingAuraUnlocked);
      tag.m_128379_(LONE_KING_AURA_SHOWN_KEY, this.loneKingAuraShown);
      tag.m_128405_(FIRST_EDITION_LOOKS_KEY, this.firstEditionLooks);
      tag.m_128379_(LILITH_FREED_KEY, this.lilithFreed);
      tag.m_128379_(LILITH_BLESSING_ON_KEY, this.lilithBlessingOn);
      tag.m_128379_(WATCHER_NIGHT_VISION_KEY, this.watcherNightVision);
      tag.m_128379_(UNTAINTED_QUENCH_KEY, this.untaintedQuench);
      tag.m_128379_(LONE_KING_PROOF_CLAIMED_KEY, this.loneKingProofClaimed);
      tag.m_128379_(KING_SLAYER_TITLE_KEY, this.kingSlayerTitleUnlocked);
      tag.m_128365_(CONSCIENCE_MALL_KEY, this.conscienceLedger.save());
      // Optional ids are written only when set, matching the readers that restore null for a
      // missing key.
      if (this.doriaActiveRecordId != null) {
         tag.m_128362_(DORIA_ACTIVE_RECORD_KEY, this.doriaActiveRecordId);
      }
      if (this.doriaTrackedRecordId != null) {
         tag.m_128362_(DORIA_TRACKED_RECORD_KEY, this.doriaTrackedRecordId);
      }
      tag.m_128356_(DORIA_RECALL_COOLDOWN_KEY, this.doriaRecallCooldownUntil);
      tag.m_128356_(DORIA_COLLAPSE_COOLDOWN_KEY, this.doriaCollapseCooldownUntil);
      tag.m_128356_(DORIA_RED_NAME_UNTIL_KEY, this.doriaRedNameUntil);
      // The raw flag is written even when no bound item id exists; the reader requires both before
      // treating the charm as active.
      tag.m_128379_(GUARDIAN_CHARM_ACTIVE_KEY, this.guardianCharmActive);
      if (this.guardianCharmBoundItemId != null) {
         tag.m_128362_(GUARDIAN_CHARM_BOUND_ITEM_KEY, this.guardianCharmBoundItemId);
      }
      tag.m_128405_(GUARDIAN_CHARM_SUPPRESSION_KEY, this.guardianCharmSuppressionCount);
      tag.m_128350_(GUARDIAN_CHARM_SHIELD_KEY, this.guardianCharmShield);
      tag.m_128356_(GUARDIAN_CHARM_STARVEIL_UNTIL_KEY, this.guardianCharmStarveilUntil);
      tag.m_128356_(GUARDIAN_CHARM_SIXTH_UNTIL_KEY, this.guardianCharmSixthUntil);
      tag.m_128379_(GUARDIAN_CHARM_CORE_ENABLED_KEY, this.guardianCharmCoreEnabled);
      tag.m_128379_(GUARDIAN_CHARM_SUPPRESSION_ENABLED_KEY, this.guardianCharmSuppressionEnabled);
      // Each skill timer becomes a long under its own key in a nested compound.
      CompoundTag timers = new CompoundTag();
      this.skillTimers.forEach(timers::m_128356_);
      tag.m_128365_(SKILL_TIMERS_KEY, timers);
      // Concept levels and disabled levels are written as a list of compounds by the helper below.
      this.writeConceptAttunements(tag);
      return tag;
   }

   /**
    * Loads the full tag. The sync fields are read first, then each collection is cleared before
    * its entries are read, so loading replaces the current state instead of merging into it.
    */
   public void deserializeNBT(CompoundTag tag) {
      this.deserializeSyncNBT(tag);
      this.pianoSheets.clear();
      // Blank strings are skipped, and going through learnPianoPiece also drops starter pieces and
      // duplicates.
      ListTag sheets = tag.m_128437_(PIANO_SHEETS_KEY, 8);
      for (int i = 0; i < sheets.size(); i++) {
         String sheet = sheets.m_128778_(i);
         if (!sheet.isBlank()) {
            this.learnPianoPiece(sheet);
         }
      }
      // Restores the three-state lamp record: missing key gives null, otherwise the stored flag.
      this.pianoCourtLampLit = tag.m_128425_(PIANO_COURT_LAMP_KEY, 1) ? tag.m_128471_(PIANO_COURT_LAMP_KEY) : null;
      this.codexGranted = tag.m_128471_(CODEX_GRANTED_KEY);
      // Goes through the setter so a negative stored version becomes 0.
      this.setCodexSchemaVersion(tag.m_128451_(CODEX_SCHEMA_VERSION_KEY));
      this.codexDiscoveries.clear();
      // Entries with a blank itemId are skipped; a later entry with the same itemId overwrites an
      // earlier one.
      ListTag discoveries = tag.m_128437_(CODEX_DISCOVERIES_KEY, 10);
      for (int i = 0; i < discoveries.size(); i++) {
         CodexDiscovery discovery = CodexDiscovery.deserializeNBT(discoveries.m_128728_(i));
         if (!discovery.itemId().isBlank()) {
            this.codexDiscoveries.put(discovery.itemId(), discovery);
         }
      }
      this.codexObservedItems.clear();
      // Observed items are rebuilt from the string list, with blank entries skipped.
      ListTag observed = tag.m_128437_(CODEX_OBSERVED_ITEMS_KEY, 8);
      for (int i = 0; i < observed.size(); i++) {
         String item = observed.m_128778_(i);
         if (!item.isBlank()) {
            this.codexObservedItems.add(item);
         }
      }
      // Restores null when no legion id is stored, matching the conditional write in serializeNBT.
      this.armyStandardLegionId = tag.m_128403_(ARMY_STANDARD_LEGION_KEY) ? tag.m_128342_(ARMY_STANDARD_LEGION_KEY) : null;
      this.armyStandardType = tag.m_128461_(ARMY_STANDARD_TYPE_KEY);
      this.armyStandardDimension = tag.m_128461_(ARMY_STANDARD_DIMENSION_KEY);
      this.armyStandardAnchor = tag.m_128454_(ARMY_STANDARD_ANCHOR_KEY);
      // Only the cooldown is floored at 0 here; the anchor is restored as stored.
      this.armyStandardCooldownUntil = Math.max(0L, tag.m_128454_(ARMY_STANDARD_COOLDOWN_KEY));
      this.rebirthPactKills.clear();
      CompoundTag rebirthTag = tag.m_128469_(REBIRTH_PACTS_KEY);
      // Each stored pact goes through setRebirthPactKills, so ineligible pacts, zero counts and
      // counts above 108 are filtered or clamped during load.
      for (String pact : rebirthTag.m_128431_()) {
         this.setRebirthPactKills(pact, rebirthTag.m_128451_(pact));
      }
      this.yingJieDaluoRecoveryPending = tag.m_128471_(YING_JIE_DALUO_RECOVERY_KEY);
      this.yingJieDaluoDimension = tag.m_128461_(YING_JIE_DALUO_DIMENSION_KEY);
      // A blank stored dimension falls back to the overworld, the same fallback
      // beginYingJieDaluoRecovery uses.
      if (this.yingJieDaluoDimension.isBlank()) {
         this.yingJieDaluoDimension = "minecraft:overworld";
      }
      this.yingJieDaluoSafeX = tag.m_128459_(YING_JIE_DALUO_SAFE_X_KEY);
      this.yingJieDaluoSafeY = tag.m_128459_(YING_JIE_DALUO_SAFE_Y_KEY);
      this.yingJieDaluoSafeZ = tag.m_128459_(YING_JIE_DALUO_SAFE_Z_KEY);
      this.yingJieDaluoSafeYaw = tag.m_128457_(YING_JIE_DALUO_SAFE_YAW_KEY);
      this.yingJieDaluoSafePitch = tag.m_128457_(YING_JIE_DALUO_SAFE_PITCH_KEY);
      this.yingJieDaluoFallbackX = tag.m_128459_(YING_JIE_DALUO_FALLBACK_X_KEY);
      this.yingJieDaluoFallbackY = tag.m_128459_(YING_JIE_DALUO_FALLBACK_Y_KEY);
      this.yingJieDaluoFallbackZ = tag.m_128459_(YING_JIE_DALUO_FALLBACK_Z_KEY);
      this.yingJieDaluoHadMayfly = tag.m_128471_(YING_JIE_DALUO_HAD_MAYFLY_KEY);
      this.yingJieDaluoHadFlying = tag.m_128471_(YING_JIE_DALUO_HAD_FLYING_KEY);
      // The warehouse reads its own nested compound; the object itself is kept, only its contents
      // change.
      this.lootWarehouse.deserializeNBT(tag.m_128469_(LOOT_WAREHOUSE_KEY));
      this.unlockedTitles.clear();
      // Titles are rebuilt from the string list, skipping blank entries.
      ListTag titles = tag.m_128437_(UNLOCKED_TITLES_KEY, 8);
      for (int i = 0; i < titles.size(); i++) {
         String title = titles.m_128778_(i);
         if (!title.isBlank()) {
            this.unlockedTitles.add(title);
         }
      }
      this.selectedTitle = tag.m_128461_(SELECTED_TITLE_KEY);
      // Auto mode reads as true when its key is absent, matching the field's initializer.
      this.titleAutoMode = !tag.m_128425_(TITLE_AUTO_MODE_KEY, 1) || tag.m_128471_(TITLE_AUTO_MODE_KEY);
      this.bastionBannerClaimed = tag.m_128471_(BASTION_BANNER_CLAIMED_KEY);
   }

   /**
    * Loads the fields shared with serializeSyncNBT and applies the same clamps and defaults as the
    * setters; deserializeNBT calls this first.
    */
   public void deserializeSyncNBT(CompoundTag tag) {
      // The purification, path and heal-timer values go through their setters so the same floors
      // and the 0..4 path clamp apply on load.
      this.setPurificationLayers(tag.m_128451_(PURIFICATION_LAYERS_KEY));
      this.godified = tag.m_128471_(GODIFIED_KEY);
      this.setApotheosisPath(tag.m_128451_(APOTHEOSIS_PATH_KEY));
      this.setGodformHealTimer(tag.m_128451_(GODFORM_HEAL_TIMER_KEY));
      this.voidWalkerActive = tag.m_128471_(VOID_WALKER_ACTIVE_KEY);
      // A blank stored mode falls back to "survival", as beginVoidWalker does.
      this.voidWalkerOriginalMode = tag.m_128461_(VOID_WALKER_ORIGINAL_MODE_KEY);
      if (this.voidWalkerOriginalMode.isBlank()) {
         this.voidWalkerOriginalMode = "survival";
      }
      this.voidWalkerAutomatic = tag.m_128471_(VOID_WALKER_AUTOMATIC_KEY);
      this.voidWalkerHadNightVision = tag.m_128471_(VOID_WALKER_HAD_NIGHT_VISION_KEY);
      // Duration and amplifier are floored at 0 as in beginVoidWalker.
      this.voidWalkerNightVisionDuration = Math.max(0, tag.m_128451_(VOID_WALKER_NIGHT_VISION_DURATION_KEY));
      this.voidWalkerNightVisionAmplifier = Math.max(0, tag.m_128451_(VOID_WALKER_NIGHT_VISION_AMPLIFIER_KEY));
      this.voidWalkerNightVisionAmbient = tag.m_128471_(VOID_WALKER_NIGHT_VISION_AMBIENT_KEY);
      this.voidWalkerNightVisionVisible = tag.m_128471_(VOID_WALKER_NIGHT_VISION_VISIBLE_KEY);
      this.voidWalkerNightVisionIcon = tag.m_128471_(VOID_WALKER_NIGHT_VISION_ICON_KEY);
      // A blank stored safe dimension falls back to the overworld default.
      this.voidWalkerSafeDimension = tag.m_128461_(VOID_WALKER_SAFE_DIMENSION_KEY);
      if (this.voidWalkerSafeDimension.isBlank()) {
         this.voidWalkerSafeDimension = "minecraft:overworld";
      }
      this.voidWalkerSafeX = tag.m_128459_(VOID_WALKER_SAFE_X_KEY);
      this.voidWalkerSafeY = tag.m_128459_(VOID_WALKER_SAFE_Y_KEY);
      this.voidWalkerSafeZ = tag.m_128459_(VOID_WALKER_SAFE_Z_KEY);
      this.voidWalkerSafeYaw = tag.m_128457_(VOID_WALKER_SAFE_YAW_KEY);
      this.voidWalkerSafePitch = tag.m_128457_(VOID_WALKER_SAFE_PITCH_KEY);
      // The stage is clamped into 0..2, so a stored 5 becomes 2; layers are clamped into 0..64.
      this.paladinStage = Math.max(0, Math.min(2, tag.m_128451_(PALADIN_STAGE_KEY)));
      this.paladinShieldLayers = Math.max(0, Math.min(64, tag.m_128451_(PALADIN_SHIELD_LAYERS_KEY)));
      this.paladinShieldExpiresAt = Math.max(0L, tag.m_128454_(PALADIN_SHIELD_EXPIRES_KEY));
      // Shield values survive only at stage 2, so a tag with stage 1 and 10 layers loads with 0
      // layers.
      if (this.paladinStage != 2) {
         this.paladinShieldLayers = 0;
         this.paladinShieldExpiresAt = 0L;
      }
      // The banner set must be rebuilt before the selected banner is read, since the selection is
      // checked against it.
      this.legionVictoryBanners.clear();
      ListTag banners = tag.m_128437_(LEGION_VICTORY_BANNERS_KEY, 8);
      for (int i = 0; i < banners.size(); i++) {
         String banner = banners.m_128778_(i);
         if (!banner.isBlank()) {
            this.legionVictoryBanners.add(banner);
         }
      }
      this.selectedLegionBanner = tag.m_128461_(SELECTED_LEGION_BANNER_KEY);
      // A stored selection that is not among the loaded banners is cleared, as
      // setSelectedLegionBanner would do.
      if (!this.legionVictoryBanners.contains(this.selectedLegionBanner)) {
         this.selectedLegionBanner = "";
      }
      this.emberBannerAppearanceUnlocked = tag.m_128471_(EMBER_BANNER_APPEARANCE_KEY);
      this.emberBannerAppearanceClaimed = tag.m_128471_(EMBER_BANNER_APPEARANCE_CLAIMED_KEY);
      this.loneKingAuraUnlocked = tag.m_128471_(LONE_KING_AURA_KEY);
      this.loneKingAuraShown = !tag.m_128425_(LONE_KING_AURA_SHOWN_KEY, 1) || tag.m_128471_(LONE_KING_AURA_SHOWN_KEY);
      // The mask is restored as stored, including any bits that no FirstEditionLook uses.
      this.firstEditionLooks = tag.m_128451_(FIRST_EDITION_LOOKS_KEY);
      this.lilithFreed = tag.m_128471_(LILITH_FREED_KEY);
      // These toggles, like the aura toggle above, default to true when their key is absent.
      this.lilithBlessingOn = !tag.m_128425_(LILITH_BLESSING_ON_KEY, 1) || tag.m_128471_(LILITH_BLESSING_ON_KEY);
      this.watcherNightVision = !tag.m_128425_(WATCHER_NIGHT_VISION_KEY, 1) || tag.m_128471_(WATCHER_NIGHT_VISION_KEY);
      this.untaintedQuench = !tag.m_128425_(UNTAINTED_QUENCH_KEY, 1) || tag.m_128471_(UNTAINTED_QUENCH_KEY);
      this.loneKingProofClaimed = tag.m_128471_(LONE_KING_PROOF_CLAIMED_KEY);
      this.kingSlayerTitleUnlocked = tag.m_128471_(KING_SLAYER_TITLE_KEY);
      // The ledger loads its state from its own nested compound.
      this.conscienceLedger.load(tag.m_128469_(CONSCIENCE_MALL_KEY));
      this.doriaActiveRecordId = tag.m_128403_(DORIA_ACTIVE_RECORD_KEY) ? tag.m_128342_(DORIA_ACTIVE_RECORD_KEY) : null;
      this.doriaTrackedRecordId = tag.m_128403_(DORIA_TRACKED_RECORD_KEY) ? tag.m_128342_(DORIA_TRACKED_RECORD_KEY) : null;
      // Negative stored Doria deadlines are floored at 0.
      this.doriaRecallCooldownUntil = Math.max(0L, tag.m_128454_(DORIA_RECALL_COOLDOWN_KEY));
      this.doriaCollapseCooldownUntil = Math.max(0L, tag.m_128454_(DORIA_COLLAPSE_COOLDOWN_KEY));
      this.doriaRedNameUntil = Math.max(0L, tag.m_128454_(DORIA_RED_NAME_UNTIL_KEY));
      // The bound item id has to be read before the active flag, because the charm counts as
      // active only when an id exists.
      this.guardianCharmBoundItemId = tag.m_128403_(GUARDIAN_CHARM_BOUND_ITEM_KEY) ? tag.m_128342_(GUARDIAN_CHARM_BOUND_ITEM_KEY) : null;
      this.guardianCharmActive = tag.m_128471_(GUARDIAN_CHARM_ACTIVE_KEY) && this.guardianCharmBoundItemId != null;
      // Suppression is clamped into 0..4 and forced to 0 when the charm did not load as active.
      this.guardianCharmSuppressionCount = this.guardianCharmActive ? Math.max(0, Math.min(4, tag.m_128451_(GUARDIAN_CHARM_SUPPRESSION_KEY))) : 0;
      // These setters read guardianCharmActive, so they must run after it is loaded; called
      // earlier, they would see the previous state and could zero the stored values.
      this.setGuardianCharmShield(tag.m_128457_(GUARDIAN_CHARM_SHIELD_KEY));
      this.setGuardianCharmStarveilUntil(tag.m_128454_(GUARDIAN_CHARM_STARVEIL_UNTIL_KEY));
      this.setGuardianCharmSixthUntil(tag.m_128454_(GUARDIAN_CHARM_SIXTH_UNTIL_KEY));
      // Both charm toggles default to true when their key is absent.
      this.guardianCharmCoreEnabled = !tag.m_128425_(GUARDIAN_CHARM_CORE_ENABLED_KEY, 1) || tag.m_128471_(GUARDIAN_CHARM_CORE_ENABLED_KEY);
      this.guardianCharmSuppressionEnabled = !tag.m_128425_(GUARDIAN_CHARM_SUPPRESSION_ENABLED_KEY, 1)
         || tag.m_128471_(GUARDIAN_CHARM_SUPPRESSION_ENABLED_KEY);
      // Applies the same rule as setGuardianCharmSuppressionEnabled: with suppression off, the
      // count and the Starveil deadline load as 0.
      if (!this.guardianCharmSuppressionEnabled) {
         this.guardianCharmSuppressionCount = 0;
         this.guardianCharmStarveilUntil = 0L;
      }
      this.skillTimers.clear();
      // Timers are copied as stored, one long per key of the nested compound.
      CompoundTag timers = tag.m_128469_(SKILL_TIMERS_KEY);
      for (String key : timers.m_128431_()) {
         this.skillTimers.put(key, timers.m_128454_(key));
      }
      // Concept attunements are rebuilt last, after both of their maps are cleared.
      this.readConceptAttunements(tag);
   }

   /**
    * Writes one compound per concept holding its name, its level and its disabled levels as an int
    * array, which is empty when none are disabled.
    */
   private void writeConceptAttunements(CompoundTag tag) {
      ListTag concepts = new ListTag();
      this.conceptAttunements.forEach((concept, level) -> {
         CompoundTag conceptTag = new CompoundTag();
         conceptTag.m_128359_(CONCEPT_ENTRY_KEY, concept);
         conceptTag.m_128405_(CONCEPT_LEVEL_KEY, level);
         // Sorting gives the same array for the same set, whatever order the levels were disabled
         // in.
         conceptTag.m_128385_(CONCEPT_DISABLED_LEVELS_KEY,
            this.disabledConceptAttunements.getOrDefault(concept, Set.of()).stream().mapToInt(Integer::intValue).sorted().toArray());
         concepts.add(conceptTag);
      });
      tag.m_128365_(CONCEPT_ATTUNEMENTS_KEY, concepts);
   }

   /**
    * Rebuilds both concept maps from the list, applying the same level range as
    * setConceptAttunementLevel.
    */
   private void readConceptAttunements(CompoundTag tag) {
      this.conceptAttunements.clear();
      this.disabledConceptAttunements.clear();
      ListTag concepts = tag.m_128437_(CONCEPT_ATTUNEMENTS_KEY, 10);
      for (int i = 0; i < concepts.size(); i++) {
         CompoundTag conceptTag = concepts.m_128728_(i);
         String concept = conceptTag.m_128461_(CONCEPT_ENTRY_KEY);
         // Clamps the stored level into 0..64, so 99 loads as 64.
         int level = Math.max(0, Math.min(64, conceptTag.m_128451_(CONCEPT_LEVEL_KEY)));
         // Blank names and level-0 entries are skipped, so they never create a concept entry.
         if (concept.isBlank() || level == 0) {
            continue;
         }
         this.conceptAttunements.put(concept, level);
         // When the entry carries the disabled-levels array, that array is used and the single
         // enabled flag is not consulted.
         if (conceptTag.m_128425_(CONCEPT_DISABLED_LEVELS_KEY, 11)) {
            for (int disabledLevel : conceptTag.m_128465_(CONCEPT_DISABLED_LEVELS_KEY)) {
               // Only levels within 1..level are kept; with level 3 and a stored array [0, 2, 5],
               // the set becomes {2}.
               if (disabledLevel > 0 && disabledLevel <= level) {
                  this.disabledConceptAttunements.computeIfAbsent(concept, ignored -> new LinkedHashSet<>()).add(disabledLevel);
               }
            }
         } else if (conceptTag.m_128441_(CONCEPT_ENABLED_KEY) && !conceptTag.m_128471_(CONCEPT_ENABLED_KEY)) {
            // Older saves kept a single on/off flag; treat "off" as every level disabled.
            Set<Integer> disabled = this.disabledConceptAttunements.computeIfAbsent(concept, ignored -> new LinkedHashSet<>());
            // For example, a concept at level 3 with the flag off loads with disabled levels {1,
            // 2, 3}, so isConceptAttunementEnabled is false for every level.
            for (int lvl = 1; lvl <= level; lvl++) {
               disabled.add(lvl);
            }
         }
      }
   }
}

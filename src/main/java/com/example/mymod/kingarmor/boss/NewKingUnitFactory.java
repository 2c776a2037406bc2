/*
 * Builds the server-side encounter units (the boss, old-kingdom legion members and expedition
 * members) plus display-only puppets. Each one is created from its registered entity type, tagged
 * with an encounter id and flags, fitted with gear, and then given attribute values and a matching
 * current health. Each creator returns null when the type yields no entity, so callers must check.
 * Gear is always fitted before makeEquipmentUnbreakable runs, because that pass only marks stacks
 * already sitting in slots. Legion gear comes from equip, which builds trimmed armor through the
 * level's registries and kind-coloured banners.
 */
package com.example.mymod.kingarmor.boss;

import com.example.mymod.ModEntityTypes;
import com.example.mymod.MyMod;
import com.example.mymod.kingarmor.legion.LegionBannerFactory;

import java.util.UUID;

import net.minecraft.core.Registry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.armortrim.ArmorTrim;
import net.minecraft.world.item.armortrim.TrimMaterial;
import net.minecraft.world.item.armortrim.TrimMaterials;
import net.minecraft.world.item.armortrim.TrimPattern;
import net.minecraft.world.item.armortrim.TrimPatterns;
import net.minecraft.world.level.Level;

/**
 * Holds only static factories; the private constructor prevents instances.
 */
public final class NewKingUnitFactory {

  private NewKingUnitFactory() {}

  /**
   * Boss health scales linearly with the chunk spawn scale: a scale of 1.0 gives a target of 500,
   * and 2.0 gives 1000, with the base attribute value taken from
   * NewKingBossEntity.baseHealthForTarget.
   */
  static NewKingBossEntity createBoss(ServerLevel level, UUID encounterId, double chunkSpawnScale) {
    NewKingBossEntity boss = ModEntityTypes.NEW_KING_BOSS.get().m_20615_(level);
    if (boss == null) {
      return null;
    }
    boss.setEncounterId(encounterId);
    boss.configureEquipment();
    // Runs after configureEquipment so the pass sees the boss's configured gear.
    makeEquipmentUnbreakable(boss);
    boss.m_6593_(null);
    boss.m_20340_(false);
    boss.m_21557_(true);
    boss.m_20331_(true);
    // The base max health is derived from the target; current health starts at the target itself.
    double targetHealth = 500.0D * chunkSpawnScale;
    boss.m_21051_(Attributes.f_22276_).m_22100_(NewKingBossEntity.baseHealthForTarget(targetHealth));
    boss.m_21153_((float) targetHealth);
    return boss;
  }

  /**
   * Unlike the boss, only captains scale with the chunk spawn scale; plain members keep fixed
   * stats.
   */
  static OldKingdomLegionEntity createLegionMember(
      ServerLevel level,
      UUID encounterId,
      OldKingdomLegionKind kind,
      boolean captain,
      double chunkSpawnScale) {
    OldKingdomLegionEntity legion = ModEntityTypes.OLD_KINGDOM_LEGION.get().m_20615_(level);
    if (legion == null) {
      return null;
    }
    legion.setEncounterId(encounterId);
    legion.setLegionKind(kind);
    legion.setChampion(captain);
    legion.m_6593_(null);
    legion.m_20340_(false);
    legion.m_21530_();
    legion.m_21553_(false);
    legion.suppressEquipmentDrops();
    // Equipment is set before the unbreakable pass and the attribute values, so the pass can see
    // the fitted stacks.
    equip(level, legion, kind, captain);
    makeEquipmentUnbreakable(legion);
    // For example, a JINJUN captain at scale 1.5 gets 470 * 1.5 = 705, while a non-captain gets 25
    // at any scale.
    double maxHealth =
        (captain ? championBaseHealth(kind) : 25.0D) * (captain ? chunkSpawnScale : 1.0D);
    legion.m_21051_(Attributes.f_22276_).m_22100_(maxHealth);
    legion.m_21051_(Attributes.f_22281_).m_22100_(captain ? 1.0D : 1.0D);
    legion
        .m_21051_(Attributes.f_22284_)
        .m_22100_(captain ? championBaseArmor(kind) : 0.0D);
    legion.m_21051_(Attributes.f_22285_).m_22100_(captain ? 2.0D : 0.0D);
    // Current health is set to the same value written to the attribute, so the unit starts at that
    // figure.
    legion.m_21153_((float) maxHealth);
    return legion;
  }

  /**
   * The switch covers all three kinds: JINJUN gets 470, and YUESHEN and HUGUAN get 340.
   */
  static double championBaseHealth(OldKingdomLegionKind kind) {
    return switch (kind) {
      case JINJUN -> 470.0D;
      case YUESHEN -> 340.0D;
      case HUGUAN -> 340.0D;
    };
  }

  static double championBaseArmor(OldKingdomLegionKind kind) {
    // YUESHEN captains get 1, and every other kind gets 4.
    return kind == OldKingdomLegionKind.YUESHEN ? 1.0D : 4.0D;
  }

  /**
   * Expedition members ignore the chunk spawn scale; their health depends only on the captain and
   * archer flags.
   */
  static ExpeditionLegionEntity createExpeditionMember(
      ServerLevel level, UUID encounterId, boolean captain, boolean archer) {
    ExpeditionLegionEntity expedition = ModEntityTypes.EXPEDITION_LEGION.get().m_20615_(level);
    if (expedition == null) {
      return null;
    }
    expedition.setEncounterId(encounterId);
    expedition.setCaptain(captain);
    expedition.setArcher(archer);
    expedition.m_6593_(null);
    expedition.m_20340_(false);
    expedition.m_21530_();
    expedition.m_21553_(false);
    expedition.suppressEquipmentDrops();
    // Captains wear the expedition banner in the head slot in place of the iron guard helmet.
    expedition.m_8061_(
        EquipmentSlot.HEAD,
        captain
            ? LegionBannerFactory.createExpeditionBanner()
            : new ItemStack(MyMod.KINGDOM_IRON_GUARD_HELMET.get()));
    expedition.m_8061_(
        EquipmentSlot.CHEST, new ItemStack(MyMod.KINGDOM_IRON_GUARD_CHESTPLATE.get()));
    expedition.m_8061_(EquipmentSlot.LEGS, new ItemStack(MyMod.KINGDOM_IRON_GUARD_LEGGINGS.get()));
    expedition.m_8061_(EquipmentSlot.FEET, new ItemStack(MyMod.KINGDOM_IRON_GUARD_BOOTS.get()));
    // The archer flag is checked first, so a captain who is also an archer gets the archer item
    // but still keeps the banner and the offhand item.
    expedition.m_8061_(
        EquipmentSlot.MAINHAND,
        new ItemStack(archer ? Items.f_42411_ : (captain ? Items.f_42386_ : Items.f_42383_)));
    if (captain) {
      expedition.m_8061_(EquipmentSlot.OFFHAND, new ItemStack(Items.f_42740_));
    }
    makeEquipmentUnbreakable(expedition);
    // The captain flag wins: captains get 70, non-captain archers 25, and everyone else 30.
    double health = captain ? 70.0D : (archer ? 25.0D : 30.0D);
    expedition.m_21051_(Attributes.f_22276_).m_22100_(health);
    expedition.m_21051_(Attributes.f_22281_).m_22100_(1.0D);
    expedition.m_21153_((float) health);
    return expedition;
  }

  /**
   * Puppets get only a kind, a champion flag and gear, with no encounter id, attribute values or
   * unbreakable pass.
   */
  public static OldKingdomLegionEntity championPuppet(Level level, OldKingdomLegionKind kind) {
    OldKingdomLegionEntity entity = ModEntityTypes.OLD_KINGDOM_LEGION.get().m_20615_(level);
    if (entity == null) {
      return null;
    }
    entity.setLegionKind(kind);
    entity.setChampion(true);
    equip(level, entity, kind, true);
    return entity;
  }

  public static OldKingdomLegionEntity soldierPuppet(
      Level level, OldKingdomLegionKind kind, boolean newTextureLook) {
    OldKingdomLegionEntity entity = ModEntityTypes.OLD_KINGDOM_LEGION.get().m_20615_(level);
    if (entity == null) {
      return null;
    }
    entity.setLegionKind(kind);
    entity.setChampion(false);
    equip(level, entity, kind, false);
    // The look flag is set only when requested; otherwise it stays at the entity's own default.
    if (newTextureLook) {
      entity.setLegionLook(true);
    }
    return entity;
  }

  /**
   * Champions get the kind's banner on the head, three trimmed armor pieces, an offhand item for
   * every kind except HUGUAN, and a kind-specific weapon. Soldiers get four trimmed pieces and one
   * shared main-hand item.
   */
  private static void equip(
      Level level, OldKingdomLegionEntity legion, OldKingdomLegionKind kind, boolean champion) {
    if (champion) {
      legion.m_8061_(EquipmentSlot.HEAD, createBanner(kind));
      legion.m_8061_(EquipmentSlot.CHEST, trimmed(level, Items.f_42481_, kind));
      legion.m_8061_(EquipmentSlot.LEGS, trimmed(level, Items.f_42482_, kind));
      legion.m_8061_(EquipmentSlot.FEET, trimmed(level, Items.f_42483_, kind));
      if (kind != OldKingdomLegionKind.HUGUAN) {
        legion.m_8061_(EquipmentSlot.OFFHAND, new ItemStack(Items.f_42740_));
      }
      legion.m_21008_(
          InteractionHand.MAIN_HAND,
          new ItemStack(
              switch (kind) {
                case JINJUN -> MyMod.BLAZING_SUN.get();
                case YUESHEN -> MyMod.MOON_RITE.get();
                case HUGUAN -> MyMod.SPIRIT_FOX.get();
              }));
    } else {
      legion.m_8061_(EquipmentSlot.HEAD, trimmed(level, Items.f_42468_, kind));
      legion.m_8061_(EquipmentSlot.CHEST, trimmed(level, Items.f_42469_, kind));
      legion.m_8061_(EquipmentSlot.LEGS, trimmed(level, Items.f_42470_, kind));
      legion.m_8061_(EquipmentSlot.FEET, trimmed(level, Items.f_42471_, kind));
      legion.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(Items.f_42383_));
    }
  }

  /**
   * Both the trim material and the pattern are chosen by kind, and their holders are looked up in
   * the given level's registry access.
   */
  private static ItemStack trimmed(Level level, Item item, OldKingdomLegionKind kind) {
    RegistryAccess access = level.m_9598_();
    Registry<TrimMaterial> materialRegistry = access.m_175515_(Registries.f_266076_);
    Registry<TrimPattern> patternRegistry = access.m_175515_(Registries.f_266063_);
    var material = switch (kind) {
      case JINJUN -> TrimMaterials.f_265937_;
      case YUESHEN -> TrimMaterials.f_265872_;
      case HUGUAN -> TrimMaterials.f_265870_;
    };
    var pattern = switch (kind) {
      case JINJUN -> TrimPatterns.f_276573_;
      case YUESHEN -> TrimPatterns.f_265866_;
      case HUGUAN -> TrimPatterns.f_266091_;
    };
    var materialHolder = materialRegistry.m_246971_(material);
    var patternHolder = patternRegistry.m_246971_(pattern);
    // The cast requires the passed item to be an ArmorItem; any other item throws a
    // ClassCastException.
    ItemStack stack = new ItemStack((ArmorItem) item);
    ArmorTrim.m_266570_(access, stack, new ArmorTrim(materialHolder, patternHolder));
    return stack;
  }

  /**
   * Builds a banner whose base item depends on the kind, with three pattern layers appended in
   * order: two fixed pattern codes in kind colours, then a kind-specific code.
   */
  public static ItemStack createBanner(OldKingdomLegionKind kind) {
    var banner = switch (kind) {
      case JINJUN -> Items.f_42664_;
      case YUESHEN -> Items.f_42671_;
      case HUGUAN -> Items.f_42660_;
    };
    ItemStack stack = new ItemStack(banner);
    ListTag patterns = new ListTag();
    addPattern(
        patterns,
        "gra",
        switch (kind) {
          case JINJUN -> DyeColor.ORANGE;
          case YUESHEN -> DyeColor.LIGHT_BLUE;
          case HUGUAN -> DyeColor.BROWN;
        });
    addPattern(
        patterns,
        "mc",
        switch (kind) {
          case JINJUN -> DyeColor.RED;
          case YUESHEN -> DyeColor.WHITE;
          case HUGUAN -> DyeColor.BLACK;
        });
    addPattern(
        patterns,
        switch (kind) {
          case JINJUN -> "flo";
          case YUESHEN -> "moj";
          case HUGUAN -> "cre";
        },
        switch (kind) {
          case JINJUN -> DyeColor.ORANGE;
          case YUESHEN -> DyeColor.LIGHT_GRAY;
          case HUGUAN -> DyeColor.BROWN;
        });
    // The list goes under the Patterns key inside the stack's BlockEntityTag compound.
    stack.m_41698_("BlockEntityTag").m_128365_("Patterns", patterns);
    return stack;
  }

  /**
   * Each entry stores the pattern code as a string and the colour's integer id, and is appended so
   * that call order becomes list order.
   */
  private static void addPattern(ListTag patterns, String pattern, DyeColor color) {
    CompoundTag tag = new CompoundTag();
    tag.m_128359_("Pattern", pattern);
    tag.m_128405_("Color", color.m_41060_());
    patterns.add(tag);
  }

  private static void makeEquipmentUnbreakable(LivingEntity entity) {
    // Walks every equipment slot and sets the Unbreakable flag only on stacks that pass both
    // checks, leaving other slots untouched.
    for (EquipmentSlot slot : EquipmentSlot.values()) {
      ItemStack stack = entity.m_6844_(slot);
      if (!stack.m_41619_() && stack.m_41763_()) {
        stack.m_41784_().m_128379_("Unbreakable", true);
      }
    }
  }
}

/*
 * Registers each custom entity type of the mod through one Forge DeferredRegister under the
 * "fantasyweapons" namespace. Each public field is a RegistryObject handle returned by
 * ENTITY_TYPES.register, paired with a supplier that builds the EntityType from an
 * EntityType.Builder chain. Every chain starts at m_20704_ with the entity's factory and a
 * MobCategory. It then sets a width and height with m_20699_ and other options, and ends with
 * m_20712_, which is given the same string as the registration id. The handles resolve only after
 * ENTITY_TYPES has been attached to a mod event bus and the entity-type registry event has run;
 * reading one earlier fails.
 */
package com.example.mymod;

import com.example.mymod.Divine.colossus.ColossusEntity;
import com.example.mymod.Divine.colossus.ColossusSeatEntity;
import com.example.mymod.GoldenRush.GoldenSpearEntity;
import com.example.mymod.Superlight.LightArrowEntity;
import com.example.mymod.YingJie.YingJieProjectile;
import com.example.mymod.YingJie.ascension.XuanDuSpearEntity;
import com.example.mymod.celestial.CelestialArrowEntity;
import com.example.mymod.celestial.CelestialBlackArrowEntity;
import com.example.mymod.cloak.PhantomDecoyEntity;
import com.example.mymod.gentleman.entity.GentlemanBellPriestEntity;
import com.example.mymod.gentleman.entity.GentlemanEliteEntity;
import com.example.mymod.gentleman.entity.GentlemanKnightEntity;
import com.example.mymod.gentleman.entity.GentlemanPilgrimEntity;
import com.example.mymod.gentleman.entity.GentlemanStatueEntity;
import com.example.mymod.gentleman.entity.GentlemanSteedEntity;
import com.example.mymod.gentleman.entity.GentlemanWindmillEntity;
import com.example.mymod.gentleman.lance.ChosenSteedEntity;
import com.example.mymod.gentleman.lance.DulcineaDaisEntity;
import com.example.mymod.kingarmor.boss.ArenaGodforgerEntity;
import com.example.mymod.kingarmor.boss.ArenaKnightEntity;
import com.example.mymod.kingarmor.boss.ArenaPropEntity;
import com.example.mymod.kingarmor.boss.ExpeditionLegionEntity;
import com.example.mymod.kingarmor.boss.NewKingBossEntity;
import com.example.mymod.kingarmor.boss.OldKingdomLegionEntity;
import com.example.mymod.kingarmor.boss.training.TrainingDummyEntity;
import com.example.mymod.mount.MountEntity;
import com.example.mymod.mount.MountKind;
import com.example.mymod.prototype.ProtoBossEntity;
import com.example.mymod.prototype.usurper.UsurperEntity;
import com.example.mymod.prototype.usurper.UsurperSpearEntity;
import com.example.mymod.trident.ThunderTridentEntity;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

/**
 * Holds only static fields and declares no methods. Loading the class only creates the register
 * and queues the 31 suppliers; no entity class is constructed until the registry calls those
 * suppliers.
 */
public class ModEntityTypes {
  /**
   * Each entry added here gets the id fantasyweapons:<name>. Nothing is registered until
   * register(IEventBus) is called on this object with the mod event bus. Names must stay unique
   * within it, because DeferredRegister rejects a duplicate name.
   */
  public static final DeferredRegister<EntityType<?>> ENTITY_TYPES =
      DeferredRegister.create(ForgeRegistries.ENTITY_TYPES, "fantasyweapons");

  /**
   * Mother Colossus body: a 1.0 by 1.0 box in MISC, so it is outside natural spawn caps. The
   * explicit <ColossusEntity> type argument on m_20704_ keeps the built type matching the field's
   * generic type. Its m_20717_ value is 2 rather than the usual 1. It shares m_20716_ with the
   * seat below, but the seat also calls m_20719_ and the colossus does not.
   */
  public static final RegistryObject<EntityType<ColossusEntity>> MOTHER_COLOSSUS = ENTITY_TYPES.register(
      "mother_colossus",
      () -> EntityType.Builder.<ColossusEntity>m_20704_(ColossusEntity::new, MobCategory.MISC)
          .m_20699_(1.0F, 1.0F)
          .m_20702_(32)
          .m_20717_(2)
          .m_20716_()
          .m_20712_("mother_colossus")
  );

  // The seat the player rides inside the Mother Colossus.
  public static final RegistryObject<EntityType<ColossusSeatEntity>> COLOSSUS_SEAT = ENTITY_TYPES.register(
      "colossus_seat",
      () -> EntityType.Builder.<ColossusSeatEntity>m_20704_(ColossusSeatEntity::new, MobCategory.MISC)
          .m_20699_(1.2F, 0.6F)
          .m_20702_(16)
          .m_20717_(1)
          .m_20719_()
          .m_20716_()
          .m_20712_("colossus_seat")
  );

  /**
   * Thrown trident with a 0.5 square box. Its m_20702_ value of 80 is the largest in the file,
   * against 64 for the two lighter arrows and 4 to 32 for every other entry.
   */
  public static final RegistryObject<EntityType<ThunderTridentEntity>> THUNDER_TRIDENT_ENTITY = ENTITY_TYPES.register(
      "thunder_trident_entity",
      () -> EntityType.Builder.<ThunderTridentEntity>m_20704_(ThunderTridentEntity::new, MobCategory.MISC)
          .m_20699_(0.5F, 0.5F)
          .m_20702_(80)
          .m_20717_(1)
          .m_20712_("thunder_trident_entity")
  );

  /**
   * Uses the same 0.5 square box and m_20717_ of 1 as the trident, but an m_20702_ of only 12.
   */
  public static final RegistryObject<EntityType<YingJieProjectile>> YING_JIE_PROJECTILE =
      ENTITY_TYPES.register(
          "ying_jie_projectile",
          () -> EntityType.Builder.<YingJieProjectile>m_20704_(YingJieProjectile::new, MobCategory.MISC)
              .m_20699_(0.5F, 0.5F)
              .m_20702_(12)
              .m_20717_(1)
              .m_20712_("ying_jie_projectile")
      );

  /**
   * Light arrow with a 0.3 square box. It and the celestial arrow below both pass 64 and 1, so
   * they differ only in box size.
   */
  public static final RegistryObject<EntityType<LightArrowEntity>> LIGHT_ARROW =
      ENTITY_TYPES.register(
          "light_arrow",
          () -> EntityType.Builder.<LightArrowEntity>m_20704_(LightArrowEntity::new, MobCategory.MISC)
              .m_20699_(0.3F, 0.3F)
              .m_20702_(64)
              .m_20717_(1)
              .m_20712_("light_arrow")
      );

  /**
   * The smallest box in the file, 0.2 by 0.2; the other builder values match LIGHT_ARROW.
   */
  public static final RegistryObject<EntityType<CelestialArrowEntity>> CELESTIAL_ARROW =
      ENTITY_TYPES.register(
          "celestial_arrow",
          () -> EntityType.Builder.<CelestialArrowEntity>m_20704_(CelestialArrowEntity::new, MobCategory.MISC)
              .m_20699_(0.2F, 0.2F)
              .m_20702_(64)
              .m_20717_(1)
              .m_20712_("celestial_arrow")
      );

  /**
   * Unlike the other two arrows, this one pairs a small m_20702_ of 4 with an m_20717_ of 20 and
   * uses a larger 0.5 box. The Dulcinea dais is the only other entry that passes 20 to m_20717_.
   */
  public static final RegistryObject<EntityType<CelestialBlackArrowEntity>> CELESTIAL_BLACK_ARROW =
      ENTITY_TYPES.register(
          "celestial_black_arrow",
          () -> EntityType.Builder.<CelestialBlackArrowEntity>m_20704_(CelestialBlackArrowEntity::new, MobCategory.MISC)
              .m_20699_(0.5F, 0.5F)
              .m_20702_(4)
              .m_20717_(20)
              .m_20712_("celestial_black_arrow")
      );

  /**
   * Every builder value here matches YING_JIE_PROJECTILE (a 0.5 box, 12 and 1), so only the
   * factory and the id tell the two apart.
   */
  public static final RegistryObject<EntityType<GoldenSpearEntity>> GOLDEN_SPEAR =
      ENTITY_TYPES.register(
          "golden_spear",
          () -> EntityType.Builder.<GoldenSpearEntity>m_20704_(GoldenSpearEntity::new, MobCategory.MISC)
              .m_20699_(0.5F, 0.5F)
              .m_20702_(12)
              .m_20717_(1)
              .m_20712_("golden_spear")
      );

  /**
   * Spear with a 0.65 square box, larger than the 0.5 boxes of the other thrown projectiles, with
   * 16 and 1.
   */
  public static final RegistryObject<EntityType<XuanDuSpearEntity>> XUAN_DU_SPEAR =
      ENTITY_TYPES.register(
          "xuan_du_spear",
          () -> EntityType.Builder.<XuanDuSpearEntity>m_20704_(XuanDuSpearEntity::new, MobCategory.MISC)
              .m_20699_(0.65F, 0.65F)
              .m_20702_(16)
              .m_20717_(1)
              .m_20712_("xuan_du_spear")
      );

  /**
   * Knight body, 0.8 wide and 2.3 tall. ARENA_KNIGHT below repeats these exact values, so a change
   * meant for both has to be made in both places.
   */
  public static final RegistryObject<EntityType<GentlemanKnightEntity>> GENTLEMAN_KNIGHT =
      ENTITY_TYPES.register(
          "gentleman_knight",
          () -> EntityType.Builder.<GentlemanKnightEntity>m_20704_(GentlemanKnightEntity::new, MobCategory.MISC)
              .m_20699_(0.8F, 2.3F)   // ~2.3 blocks tall
              .m_20702_(16)
              .m_20717_(1)
              .m_20719_()
              .m_20712_("gentleman_knight")
      );

  /**
   * Steed with a 1.5 by 2.4 box. CHOSEN_STEED uses the same box and the same calls, and differs
   * only in an m_20702_ of 10 instead of 16.
   */
  public static final RegistryObject<EntityType<GentlemanSteedEntity>> GENTLEMAN_STEED =
      ENTITY_TYPES.register(
          "gentleman_steed",
          () -> EntityType.Builder.<GentlemanSteedEntity>m_20704_(GentlemanSteedEntity::new, MobCategory.MISC)
              .m_20699_(1.5F, 2.4F)
              .m_20702_(16)
              .m_20717_(1)
              .m_20719_()
              .m_20712_("gentleman_steed")
      );

  /**
   * Chosen steed; its values follow GENTLEMAN_STEED except for the lower m_20702_ of 10.
   */
  public static final RegistryObject<EntityType<ChosenSteedEntity>> CHOSEN_STEED =
      ENTITY_TYPES.register(
          "chosen_steed",
          () -> EntityType.Builder.<ChosenSteedEntity>m_20704_(ChosenSteedEntity::new, MobCategory.MISC)
              .m_20699_(1.5F, 2.4F)
              .m_20702_(10)
              .m_20717_(1)
              .m_20719_()
              .m_20712_("chosen_steed")
      );

  // Rideable mounts; each registration shares MountEntity and differs only by its MountKind.
  public static final RegistryObject<EntityType<MountEntity>> MOUNT_LITTLE_DAISY =
      ENTITY_TYPES.register("mount_little_daisy",
          () -> EntityType.Builder.<MountEntity>m_20704_((t, l) -> new MountEntity(t, l, MountKind.LITTLE_DAISY),
                  MobCategory.MISC)
              .m_20699_(1.3964844F, 1.6F)
              .m_20702_(10)
              .m_20716_()
              .m_20712_("mount_little_daisy"));

  /**
   * Uses the same builder values as MOUNT_LITTLE_DAISY. The two types can be told apart only by
   * registry id or by the MountKind fixed in the factory lambda. A lambda is needed because
   * MountEntity takes a third argument that a plain constructor reference cannot supply. Neither
   * mount calls m_20717_, so both keep the builder's default for it.
   */
  public static final RegistryObject<EntityType<MountEntity>> MOUNT_RAREST_STEED =
      ENTITY_TYPES.register("mount_rarest_steed",
          () -> EntityType.Builder.<MountEntity>m_20704_((t, l) -> new MountEntity(t, l, MountKind.RAREST_STEED),
                  MobCategory.MISC)
              .m_20699_(1.3964844F, 1.6F)
              .m_20702_(10)
              .m_20716_()
              .m_20712_("mount_rarest_steed"));

  /**
   * Dais with a 3.0 wide box, the widest in the file. It shares the slow m_20717_ of 20 with the
   * celestial black arrow and calls m_20719_ like the steeds.
   */
  public static final RegistryObject<EntityType<DulcineaDaisEntity>> DULCINEA_DAIS =
      ENTITY_TYPES.register(
          "dulcinea_dais",
          () -> EntityType.Builder.<DulcineaDaisEntity>m_20704_(DulcineaDaisEntity::new, MobCategory.MISC)
              .m_20699_(3.0F, 2.0F)   // 3 wide, 2 tall
              .m_20702_(10)
              .m_20717_(20)
              .m_20719_()
              .m_20712_("dulcinea_dais")
      );

  // Arena boss-room entities.
  public static final RegistryObject<EntityType<ArenaKnightEntity>> ARENA_KNIGHT =
      ENTITY_TYPES.register(
          "arena_knight",
          () -> EntityType.Builder.<ArenaKnightEntity>m_20704_(ArenaKnightEntity::new, MobCategory.MISC)
              .m_20699_(0.8F, 2.3F)
              .m_20702_(16)
              .m_20717_(1)
              .m_20719_()
              .m_20712_("arena_knight")
      );

  /**
   * Godforger with a 0.9 by 3.0 box. It is the only arena entry that also calls m_20716_; the
   * arena knight and arena prop do not.
   */
  public static final RegistryObject<EntityType<ArenaGodforgerEntity>> ARENA_GODFORGER =
      ENTITY_TYPES.register(
          "arena_godforger",
          () -> EntityType.Builder.<ArenaGodforgerEntity>m_20704_(ArenaGodforgerEntity::new, MobCategory.MISC)
              .m_20699_(0.9F, 3.0F)
              .m_20702_(16)
              .m_20717_(1)
              .m_20716_()
              .m_20719_()
              .m_20712_("arena_godforger")
      );

  /**
   * Arena prop with the godforger's 0.9 width but only 2.0 tall. It omits m_20716_.
   */
  public static final RegistryObject<EntityType<ArenaPropEntity>> ARENA_PROP =
      ENTITY_TYPES.register(
          "arena_prop",
          () -> EntityType.Builder.<ArenaPropEntity>m_20704_(ArenaPropEntity::new, MobCategory.MISC)
              .m_20699_(0.9F, 2.0F)
              .m_20702_(16)
              .m_20717_(1)
              .m_20719_()
              .m_20712_("arena_prop")
      );

  /**
   * Statue with a 1.0 by 2.6 box in MISC. Like the four MONSTER-category Gentleman types below, it
   * never calls m_20717_ and takes the builder default. The knight and steed, by contrast, pass 1.
   */
  public static final RegistryObject<EntityType<GentlemanStatueEntity>> GENTLEMAN_STATUE =
      ENTITY_TYPES.register(
          "gentleman_statue",
          () -> EntityType.Builder.<GentlemanStatueEntity>m_20704_(GentlemanStatueEntity::new, MobCategory.MISC)
              .m_20699_(1.0F, 2.6F)
              .m_20702_(16)
              .m_20719_()
              .m_20712_("gentleman_statue")
      );

  /**
   * First of four Gentleman types in MONSTER, the category counted against the hostile
   * natural-spawn cap. All four pass 12 to m_20702_ and call m_20719_. This one has a 0.8 by 2.7
   * box.
   */
  public static final RegistryObject<EntityType<GentlemanEliteEntity>> GENTLEMAN_ELITE =
      ENTITY_TYPES.register(
          "gentleman_elite",
          () -> EntityType.Builder.<GentlemanEliteEntity>m_20704_(GentlemanEliteEntity::new, MobCategory.MONSTER)
              .m_20699_(0.8F, 2.7F)
              .m_20702_(12)
              .m_20719_()
              .m_20712_("gentleman_elite")
      );

  /**
   * Pilgrim with a 0.7 by 1.7 box, the shortest of the Gentleman types, which otherwise range from
   * 2.3 to 3.8 tall.
   */
  public static final RegistryObject<EntityType<GentlemanPilgrimEntity>> GENTLEMAN_PILGRIM =
      ENTITY_TYPES.register(
          "gentleman_pilgrim",
          () -> EntityType.Builder.<GentlemanPilgrimEntity>m_20704_(GentlemanPilgrimEntity::new, MobCategory.MONSTER)
              .m_20699_(0.7F, 1.7F)
              .m_20702_(12)
              .m_20719_()
              .m_20712_("gentleman_pilgrim")
      );

  /**
   * Bell priest with a 0.75 by 2.6 box, the same height as the statue.
   */
  public static final RegistryObject<EntityType<GentlemanBellPriestEntity>> GENTLEMAN_BELL_PRIEST =
      ENTITY_TYPES.register(
          "gentleman_bell_priest",
          () -> EntityType.Builder.<GentlemanBellPriestEntity>m_20704_(GentlemanBellPriestEntity::new, MobCategory.MONSTER)
              .m_20699_(0.75F, 2.6F)
              .m_20702_(12)
              .m_20719_()
              .m_20712_("gentleman_bell_priest")
      );

  /**
   * Windmill with a 1.9 by 3.8 box, the tallest in the file, ahead of the prototype boss at 3.2.
   */
  public static final RegistryObject<EntityType<GentlemanWindmillEntity>> GENTLEMAN_WINDMILL =
      ENTITY_TYPES.register(
          "gentleman_windmill",
          () -> EntityType.Builder.<GentlemanWindmillEntity>m_20704_(GentlemanWindmillEntity::new, MobCategory.MONSTER)
              .m_20699_(1.9F, 3.8F)
              .m_20702_(12)
              .m_20719_()
              .m_20712_("gentleman_windmill")
      );

  /**
   * Boss in MONSTER with a 0.7 by 2.0 box. It passes 1 to m_20717_, which none of the four MONSTER
   * entries above do.
   */
  public static final RegistryObject<EntityType<NewKingBossEntity>> NEW_KING_BOSS =
      ENTITY_TYPES.register(
          "new_king_boss",
          () -> EntityType.Builder.<NewKingBossEntity>m_20704_(NewKingBossEntity::new, MobCategory.MONSTER)
              .m_20699_(0.7F, 2.0F)
              .m_20702_(12)
              .m_20717_(1)
              .m_20719_()
              .m_20712_("new_king_boss")
      );

  /**
   * Legion soldier with a 0.6 by 1.99 box in MONSTER. EXPEDITION_LEGION repeats every value except
   * the category.
   */
  public static final RegistryObject<EntityType<OldKingdomLegionEntity>> OLD_KINGDOM_LEGION =
      ENTITY_TYPES.register(
          "old_kingdom_legion",
          () -> EntityType.Builder.<OldKingdomLegionEntity>m_20704_(OldKingdomLegionEntity::new, MobCategory.MONSTER)
              .m_20699_(0.6F, 1.99F)
              .m_20702_(12)
              .m_20717_(1)
              .m_20719_()
              .m_20712_("old_kingdom_legion")
      );

  /**
   * The only entry registered as CREATURE, so it falls under the passive-mob spawn cap, while its
   * otherwise identical counterpart above counts as MONSTER.
   */
  public static final RegistryObject<EntityType<ExpeditionLegionEntity>> EXPEDITION_LEGION =
      ENTITY_TYPES.register(
          "expedition_legion",
          () -> EntityType.Builder.<ExpeditionLegionEntity>m_20704_(ExpeditionLegionEntity::new, MobCategory.CREATURE)
              .m_20699_(0.6F, 1.99F)
              .m_20702_(12)
              .m_20717_(1)
              .m_20719_()
              .m_20712_("expedition_legion")
      );

  /**
   * Prototype boss with a 1.0 by 3.2 box in MISC, so it stays out of natural spawn counts. Like
   * the Usurper below, it calls both m_20719_ and m_20716_.
   */
  public static final RegistryObject<EntityType<ProtoBossEntity>> PROTO_BOSS =
      ENTITY_TYPES.register(
          "proto_boss",
          () -> EntityType.Builder.<ProtoBossEntity>m_20704_(ProtoBossEntity::new, MobCategory.MISC)
              .m_20699_(1.0F, 3.2F)
              .m_20702_(16)
              .m_20717_(1)
              .m_20719_()
              .m_20716_()
              .m_20712_("proto_boss")
      );

  // Usurper boss; registered under the "usurper_proto" id.
  public static final RegistryObject<EntityType<UsurperEntity>> USURPER =
      ENTITY_TYPES.register(
          "usurper_proto",
          () -> EntityType.Builder.<UsurperEntity>m_20704_(UsurperEntity::new, MobCategory.MISC)
              .m_20699_(0.66F, 2.0F)
              .m_20702_(16)
              .m_20717_(1)
              .m_20719_()
              .m_20716_()
              .m_20712_("usurper_proto")
      );

  // Usurper's thrown spear.
  public static final RegistryObject<EntityType<UsurperSpearEntity>> USURPER_SPEAR =
      ENTITY_TYPES.register(
          "usurper_spear",
          () -> EntityType.Builder.<UsurperSpearEntity>m_20704_(UsurperSpearEntity::new, MobCategory.MISC)
              .m_20699_(0.6F, 2.6F)
              .m_20702_(16)
              // effectively never sends periodic position updates, and no velocity updates either
              .m_20717_(Integer.MAX_VALUE)
              .setShouldReceiveVelocityUpdates(false)
              .m_20716_()
              .m_20712_("usurper_spear")
      );

  /**
   * Decoy with a 0.6 by 1.8 box. Its m_20717_ of 2 is shared only with the Mother Colossus; the
   * training dummy below passes 3.
   */
  public static final RegistryObject<EntityType<PhantomDecoyEntity>> PHANTOM_DECOY =
      ENTITY_TYPES.register(
          "phantom_decoy",
          () -> EntityType.Builder.<PhantomDecoyEntity>m_20704_(PhantomDecoyEntity::new, MobCategory.MISC)
              .m_20699_(0.6F, 1.8F)
              .m_20702_(10)
              .m_20717_(2)
              .m_20719_()
              .m_20716_()
              .m_20712_("phantom_decoy")
      );

  // A static target dummy.
  public static final RegistryObject<EntityType<TrainingDummyEntity>> TRAINING_DUMMY =
      ENTITY_TYPES.register(
          "training_dummy",
          () -> EntityType.Builder.<TrainingDummyEntity>m_20704_(TrainingDummyEntity::new, MobCategory.MISC)
              .m_20699_(0.9F, 2.1F)
              .m_20702_(10)
              .m_20717_(3)
              .m_20716_()
              .m_20712_("training_dummy")
      );
}

/*
 * Registers attribute sets for ten entity types when Forge fires EntityAttributeCreationEvent on
 * the mod bus. Each entry pairs a registered type from ModEntityTypes with the m_22265_() result
 * of the builder that the entity class's static factory returns.
 */
package com.example.mymod.kingarmor.boss;

import com.example.mymod.ModEntityTypes;
import com.example.mymod.gentleman.entity.GentlemanKnightEntity;
import com.example.mymod.kingarmor.boss.training.TrainingDummyEntity;
import com.example.mymod.prototype.ProtoBossEntity;
import com.example.mymod.prototype.usurper.UsurperEntity;
import com.example.mymod.prototype.usurper.UsurperSpearEntity;

import net.minecraft.world.entity.EntityType;
import net.minecraftforge.event.entity.EntityAttributeCreationEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(
   modid = "fantasyweapons",
   bus = Mod.EventBusSubscriber.Bus.MOD
)
public final class NewKingBossModEvents {
   private NewKingBossModEvents() {
   }

   @SubscribeEvent
   public static void registerAttributes(EntityAttributeCreationEvent event) {
      event.put((EntityType)ModEntityTypes.NEW_KING_BOSS.get(), NewKingBossEntity.createAttributes().m_22265_());
      event.put((EntityType)ModEntityTypes.OLD_KINGDOM_LEGION.get(), OldKingdomLegionEntity.m_32166_().m_22265_());
      event.put((EntityType)ModEntityTypes.EXPEDITION_LEGION.get(), ExpeditionLegionEntity.m_32166_().m_22265_());
      event.put((EntityType)ModEntityTypes.TRAINING_DUMMY.get(), TrainingDummyEntity.createAttributes().m_22265_());
      event.put((EntityType)ModEntityTypes.ARENA_KNIGHT.get(), GentlemanKnightEntity.createAttributes().m_22265_());
      event.put((EntityType)ModEntityTypes.ARENA_PROP.get(), ArenaPropEntity.createAttributes().m_22265_());
      event.put((EntityType)ModEntityTypes.PROTO_BOSS.get(), ProtoBossEntity.createAttributes().m_22265_());
      event.put((EntityType)ModEntityTypes.ARENA_GODFORGER.get(), ArenaGodforgerEntity.createAttributes().m_22265_());
      event.put((EntityType)ModEntityTypes.USURPER.get(), UsurperEntity.createAttributes().m_22265_());
      event.put((EntityType)ModEntityTypes.USURPER_SPEAR.get(), UsurperSpearEntity.createAttributes().m_22265_());
   }
}

/*
 * Registers the attribute sets for the mod's custom living entity types when the mod event bus
 * fires EntityAttributeCreationEvent. The subscriber annotation ties the single static handler to
 * the "fantasyweapons" mod id on the MOD bus, so no instance is ever created.
 */
package com.example.mymod.gentleman;

import com.example.mymod.ModEntityTypes;
import com.example.mymod.gentleman.entity.GentlemanBellPriestEntity;
import com.example.mymod.gentleman.entity.GentlemanEliteEntity;
import com.example.mymod.gentleman.entity.GentlemanKnightEntity;
import com.example.mymod.gentleman.entity.GentlemanPilgrimEntity;
import com.example.mymod.gentleman.entity.GentlemanStatueEntity;
import com.example.mymod.gentleman.entity.GentlemanSteedEntity;
import com.example.mymod.gentleman.entity.GentlemanWindmillEntity;
import com.example.mymod.mount.MountEntity;

import net.minecraft.world.entity.EntityType;
import net.minecraftforge.event.entity.EntityAttributeCreationEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "fantasyweapons", bus = Mod.EventBusSubscriber.Bus.MOD)
public final class GentlemanModEvents {
    private GentlemanModEvents() {}

    @SubscribeEvent
    public static void registerAttributes(EntityAttributeCreationEvent event) {
        event.put(ModEntityTypes.GENTLEMAN_KNIGHT.get(), GentlemanKnightEntity.createAttributes().m_22265_());
        event.put(ModEntityTypes.GENTLEMAN_STEED.get(), GentlemanSteedEntity.createAttributes().m_22265_());
        // CHOSEN_STEED reuses the steed's factory, so both steed types start from the same
        // attribute values.
        event.put(ModEntityTypes.CHOSEN_STEED.get(), GentlemanSteedEntity.createAttributes().m_22265_());
        // Both mount types share MountEntity's factory.
        event.put(ModEntityTypes.MOUNT_LITTLE_DAISY.get(), MountEntity.createAttributes().m_22265_());
        event.put(ModEntityTypes.MOUNT_RAREST_STEED.get(), MountEntity.createAttributes().m_22265_());
        event.put(ModEntityTypes.GENTLEMAN_STATUE.get(), GentlemanStatueEntity.createAttributes().m_22265_());
        // The elite type takes its attributes from the static m_32166_ called through
        // GentlemanEliteEntity, not from a createAttributes method.
        event.put(ModEntityTypes.GENTLEMAN_ELITE.get(), GentlemanEliteEntity.m_32166_().m_22265_());
        event.put(ModEntityTypes.GENTLEMAN_PILGRIM.get(), GentlemanPilgrimEntity.createAttributes().m_22265_());
        event.put(ModEntityTypes.GENTLEMAN_BELL_PRIEST.get(), GentlemanBellPriestEntity.createAttributes().m_22265_());
        event.put(ModEntityTypes.GENTLEMAN_WINDMILL.get(), GentlemanWindmillEntity.createAttributes().m_22265_());
    }
}

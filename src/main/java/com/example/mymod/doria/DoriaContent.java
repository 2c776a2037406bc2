/*
 * Declares the mod's deferred registries for blocks, block entity types and sound events under the
 * fantasyweapons namespace, along with their entries: the sanctuary core block, its block entity
 * type and five sanctuary sounds. Each entry is created lazily by its supplier once register has
 * attached the three registers to the mod event bus, and a RegistryObject's get only works after
 * that.
 */
package com.example.mymod.doria;

import com.example.mymod.doria.block.DoriaSanctuaryCoreBlock;
import com.example.mymod.doria.block.DoriaSanctuaryCoreBlockEntity;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

public final class DoriaContent {
    public static final DeferredRegister<Block> BLOCKS = DeferredRegister.create(ForgeRegistries.BLOCKS, "fantasyweapons");
    public static final DeferredRegister<BlockEntityType<?>> BLOCK_ENTITY_TYPES = DeferredRegister.create(
            ForgeRegistries.BLOCK_ENTITY_TYPES, "fantasyweapons");
    public static final DeferredRegister<SoundEvent> SOUND_EVENTS = DeferredRegister.create(ForgeRegistries.SOUND_EVENTS, "fantasyweapons");

    public static final RegistryObject<Block> SANCTUARY_CORE = BLOCKS.register(
            "doria_sanctuary_core", DoriaSanctuaryCoreBlock::new);
    /**
     * The supplier calls SANCTUARY_CORE.get() when the type is built, so it depends on the core
     * block already being registered by then; the type is bound to that one block.
     */
    public static final RegistryObject<BlockEntityType<DoriaSanctuaryCoreBlockEntity>> SANCTUARY_CORE_BLOCK_ENTITY =
            BLOCK_ENTITY_TYPES.register("doria_sanctuary_core",
                    () -> BlockEntityType.Builder.m_155273_(
                            DoriaSanctuaryCoreBlockEntity::new, SANCTUARY_CORE.get()).m_58966_(null));

    public static final RegistryObject<SoundEvent> SANCTUARY_ESTABLISH = sound("doria.sanctuary_establish");
    public static final RegistryObject<SoundEvent> SANCTUARY_RECALL = sound("doria.sanctuary_recall");
    public static final RegistryObject<SoundEvent> SANCTUARY_COLLAPSE = sound("doria.sanctuary_collapse");
    public static final RegistryObject<SoundEvent> SANCTUARY_REJECT = sound("doria.sanctuary_reject");
    public static final RegistryObject<SoundEvent> CORE_HIT = sound("doria.core_hit");

    private DoriaContent() {}

    public static void register(IEventBus modEventBus) {
        BLOCKS.register(modEventBus);
        BLOCK_ENTITY_TYPES.register(modEventBus);
        SOUND_EVENTS.register(modEventBus);
    }

    /**
     * The name serves both as the registry path and as the sound location, so "doria.core_hit"
     * becomes fantasyweapons:doria.core_hit for both.
     */
    private static RegistryObject<SoundEvent> sound(String name) {
        return SOUND_EVENTS.register(name, () -> SoundEvent.m_262824_(
                new ResourceLocation("fantasyweapons", name)));
    }
}

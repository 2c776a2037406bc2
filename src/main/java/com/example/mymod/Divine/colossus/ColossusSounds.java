/*
 * Declares the colossus's four sound events in the "fantasyweapons" namespace through a Forge
 * deferred register; register must be given the mod event bus before registration runs, or the
 * RegistryObject fields never resolve.
 */
package com.example.mymod.Divine.colossus;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

/** Sound events of the Mother Colossus. */
public final class ColossusSounds {
    public static final DeferredRegister<SoundEvent> SOUND_EVENTS =
            DeferredRegister.create(ForgeRegistries.SOUND_EVENTS, "fantasyweapons");

    /**
     * Each name is both the registry path and the sound's id, so "mother_colossus.step" becomes
     * fantasyweapons:mother_colossus.step.
     */
    public static final RegistryObject<SoundEvent> STEP = sound("mother_colossus.step");
    public static final RegistryObject<SoundEvent> STAMP = sound("mother_colossus.stamp");
    public static final RegistryObject<SoundEvent> ARRIVE = sound("mother_colossus.arrive");
    public static final RegistryObject<SoundEvent> DEPART = sound("mother_colossus.depart");

    private ColossusSounds() {
    }

    public static void register(IEventBus modBus) {
        SOUND_EVENTS.register(modBus);
    }

    private static RegistryObject<SoundEvent> sound(String name) {
        // The supplier runs only when Forge fires registration, not when the class loads.
        return SOUND_EVENTS.register(name, () ->
                SoundEvent.m_262824_(new ResourceLocation("fantasyweapons", name)));
    }
}

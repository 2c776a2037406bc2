/*
 * Declares seven sound events in the "fantasyweapons" namespace through a Forge DeferredRegister,
 * each under the path "celestial_rift.<name>". The RegistryObject constants are handles filled in
 * when the registry event fires. register(bus) must be called with the event bus for the entries
 * to be added at all.
 */
package com.example.mymod.sword;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

public final class CelestialRiftSounds {
    public static final DeferredRegister<SoundEvent> SOUND_EVENTS = DeferredRegister.create(
            ForgeRegistries.SOUND_EVENTS, "fantasyweapons"
    );

    public static final RegistryObject<SoundEvent> STANCE = sound("celestial_rift.stance");
    public static final RegistryObject<SoundEvent> DRAW = sound("celestial_rift.draw");
    public static final RegistryObject<SoundEvent> PERFECT = sound("celestial_rift.perfect");
    public static final RegistryObject<SoundEvent> CUT = sound("celestial_rift.cut");
    public static final RegistryObject<SoundEvent> CLICK = sound("celestial_rift.click");
    public static final RegistryObject<SoundEvent> RESOLVE = sound("celestial_rift.resolve");
    public static final RegistryObject<SoundEvent> READY = sound("celestial_rift.ready");

    private CelestialRiftSounds() {
    }

    public static void register(IEventBus bus) {
        SOUND_EVENTS.register(bus);
    }

    private static RegistryObject<SoundEvent> sound(String path) {
        // The supplier runs only when registration happens, not when the constant is created.
        return SOUND_EVENTS.register(path, () -> SoundEvent.m_262824_(
                new ResourceLocation("fantasyweapons", path)
        ));
    }
}

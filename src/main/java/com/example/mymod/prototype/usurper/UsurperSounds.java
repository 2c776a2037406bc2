/*
 * Declares six sound events under the "fantasyweapons" namespace through one deferred register.
 * Each constant is queued by the sound helper as the class loads, and register must attach the
 * register to an event bus before any RegistryObject here can be resolved.
 */
package com.example.mymod.prototype.usurper;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

/**
 * The Usurper's sound events.
 */
public final class UsurperSounds {
    private UsurperSounds() {}

    public static final DeferredRegister<SoundEvent> SOUND_EVENTS =
            DeferredRegister.create(ForgeRegistries.SOUND_EVENTS, "fantasyweapons");

    public static final RegistryObject<SoundEvent> SWING = sound("usurper.swing");
    public static final RegistryObject<SoundEvent> SWING_HEAVY = sound("usurper.swing_heavy");
    public static final RegistryObject<SoundEvent> BITE = sound("usurper.bite");
    public static final RegistryObject<SoundEvent> STEP = sound("usurper.step");
    public static final RegistryObject<SoundEvent> CLASH = sound("usurper.clash");
    public static final RegistryObject<SoundEvent> BLOCK = sound("usurper.block");

    public static void register(IEventBus bus) { SOUND_EVENTS.register(bus); }

    /**
     * The same path serves as the registry key and as the sound's resource location, so each
     * event's id matches its entry name.
     */
    private static RegistryObject<SoundEvent> sound(String path) {
        // This supplier runs when the registry fires, not when the constant is initialised.
        return SOUND_EVENTS.register(path, () -> SoundEvent.m_262824_(
                new ResourceLocation("fantasyweapons", path)));
    }
}

/*
 * Registers the Rebirth Sword's sound events under the fantasyweapons namespace. Each static field
 * calls sound(), which queues one entry on the shared deferred register, so the entries are added
 * in field order. register(bus) must hook that register into an event bus; until the registry
 * event fills the entries, calling get() on any of these fields fails. strike() maps a swing's
 * place in the cycle to one of four strike sounds.
 */
package com.example.mymod.RebirthSword;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

/**
 * Sound events of the Rebirth Sword.
 */
public final class RebirthSounds {
    /**
     * Holds suppliers only; each SoundEvent is built when the registry event fires, not when this
     * class loads.
     */
    public static final DeferredRegister<SoundEvent> SOUND_EVENTS = DeferredRegister
            .create(ForgeRegistries.SOUND_EVENTS, "fantasyweapons");

    /** The four strikes of the cycle. */
    public static final RegistryObject<SoundEvent> POMMEL = sound("rebirth.pommel");
    public static final RegistryObject<SoundEvent> INCH = sound("rebirth.inch");
    public static final RegistryObject<SoundEvent> TURN = sound("rebirth.turn");
    public static final RegistryObject<SoundEvent> DRAW = sound("rebirth.draw");

    /** The cast. */
    public static final RegistryObject<SoundEvent> CLICK = sound("rebirth.click");
    public static final RegistryObject<SoundEvent> CAST = sound("rebirth.cast");
    public static final RegistryObject<SoundEvent> RAIN = sound("rebirth.rain");
    public static final RegistryObject<SoundEvent> ARC = sound("rebirth.arc");
    public static final RegistryObject<SoundEvent> SHEATHE = sound("rebirth.sheathe");
    public static final RegistryObject<SoundEvent> RETURN = sound("rebirth.return");
    /** The parry. */
    public static final RegistryObject<SoundEvent> PARRY = sound("rebirth.parry");
    /** Grief rising, and Grief full. */
    public static final RegistryObject<SoundEvent> GAIN = sound("rebirth.gain");
    public static final RegistryObject<SoundEvent> FULL = sound("rebirth.full");
    public static final RegistryObject<SoundEvent> TIDE = sound("rebirth.tide");

    private RebirthSounds() {}

    /**
     * Must run before any field here is resolved; without it none of these sounds exist.
     */
    public static void register(IEventBus bus) {
        SOUND_EVENTS.register(bus);
    }

    /** The sound for a swing, by its place in the cycle. */
    public static SoundEvent strike(int step) {
        // Steps 0 to 2 each have their own sound, while 3 and any other value, negatives included,
        // fall through to DRAW.
        return switch (step) {
            case 0 -> POMMEL.get();
            case 1 -> INCH.get();
            case 2 -> TURN.get();
            default -> DRAW.get();
        };
    }

    /**
     * The entry's id and the SoundEvent's location share the same path, for example
     * fantasyweapons:rebirth.pommel.
     */
    private static RegistryObject<SoundEvent> sound(String path) {
        return SOUND_EVENTS.register(path,
                () -> SoundEvent.m_262824_(new ResourceLocation("fantasyweapons", path)));
    }
}

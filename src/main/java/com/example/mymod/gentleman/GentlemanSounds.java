/*
 * Declares the fight's music and effect sounds as deferred entries in the game's sound registry.
 * Each constant calls the private sound helper while the class initializes. Calling register with
 * the event bus is what lets those queued entries be added when the registry fires.
 */
package com.example.mymod.gentleman;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

/**
 * The fight's music and sound effects.
 */
public final class GentlemanSounds {
    /**
     * This namespace and the one in sound() must stay the same, so each registry name matches its
     * sound's id.
     */
    public static final DeferredRegister<SoundEvent> SOUND_EVENTS =
            DeferredRegister.create(ForgeRegistries.SOUND_EVENTS, "fantasyweapons");

    /** Prayer music. */
    public static final RegistryObject<SoundEvent> MUSIC_PRAYER = sound("gentleman.music.prayer");

    /** Prayer music, night variant. */
    public static final RegistryObject<SoundEvent> MUSIC_PRAYER_NIGHT =
            sound("gentleman.music.prayer_night");

    /** Music for the answer. */
    public static final RegistryObject<SoundEvent> MUSIC_ANSWER = sound("gentleman.music.answer");

    /** Music for the duel. */
    public static final RegistryObject<SoundEvent> MUSIC_DUEL = sound("gentleman.music.duel");

    /** Battle music. */
    public static final RegistryObject<SoundEvent> MUSIC_BATTLE = sound("gentleman.music.battle");

    /** The wind-up of the court slash. */
    public static final RegistryObject<SoundEvent> COURT_WINDUP =
            sound("gentleman.court_windup");

    /** The court slash itself. */
    public static final RegistryObject<SoundEvent> COURT_SWING =
            sound("gentleman.court_swing");

    /** The blessing. */
    public static final RegistryObject<SoundEvent> BLESS =
            sound("gentleman.bless");

    /** The prayer bell. */
    public static final RegistryObject<SoundEvent> PRAYER_BELL =
            sound("gentleman.prayer_bell");

    /** A heartbeat. */
    public static final RegistryObject<SoundEvent> HEARTBEAT =
            sound("gentleman.heartbeat");

    /**
     * Holds only static entries and is never instantiated.
     */
    private GentlemanSounds() {
    }

    public static void register(IEventBus bus) {
        // All constants are already queued by now, because static fields initialize before any
        // static method runs.
        SOUND_EVENTS.register(bus);
    }

    private static RegistryObject<SoundEvent> sound(String name) {
        // The supplier runs later, when the registry fires. The name serves as both registry path
        // and sound id, so "gentleman.bless" becomes fantasyweapons:gentleman.bless.
        return SOUND_EVENTS.register(name, () -> SoundEvent.m_262824_(
                new ResourceLocation("fantasyweapons", name)));
    }
}

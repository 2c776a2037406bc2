/*
 * Registers the champion-arena sound events under the "fantasyweapons" namespace through one Forge
 * deferred register. Each constant below calls the sound helper while the class initializes, so
 * all entries are queued before register hands the list to the mod event bus. A RegistryObject
 * only yields its SoundEvent after the registry event has run.
 */
package com.example.mymod.kingarmor.boss;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

/**
 * Sound events of the champion-arena broadcast: announcer cues, the stats panel,
 * crowd beds and reactions, and the gong and horns.
 */
public final class ArenaSounds {
    /**
     * Declared above every sound constant because static fields initialize in source order; if it
     * came later, the first sound call would meet a null register.
     */
    public static final DeferredRegister<SoundEvent> SOUND_EVENTS =
            DeferredRegister.create(ForgeRegistries.SOUND_EVENTS, "fantasyweapons");

    private ArenaSounds() {}

    /**
     * Call once, during mod construction, with the mod event bus. Touching this class already ran
     * every sound call, so the full set is queued by then.
     */
    public static void register(IEventBus modEventBus) {
        SOUND_EVENTS.register(modEventBus);
    }

    /**
     * The name is both the registry path and the sound id, so "arena.gong" becomes
     * fantasyweapons:arena.gong. The supplier is deferred and only runs when Forge fills the
     * registry.
     */
    private static RegistryObject<SoundEvent> sound(String name) {
        return SOUND_EVENTS.register(name,
                () -> SoundEvent.m_262824_(new ResourceLocation("fantasyweapons", name)));
    }

    // --- Announcer cues -----------------------------------------------------

    public static final RegistryObject<SoundEvent> INTRO = sound("arena.intro");
    public static final RegistryObject<SoundEvent> COUNT = sound("arena.count");
    public static final RegistryObject<SoundEvent> FIGHT = sound("arena.fight");
    public static final RegistryObject<SoundEvent> STING = sound("arena.sting");
    public static final RegistryObject<SoundEvent> KILL = sound("arena.kill");
    public static final RegistryObject<SoundEvent> RESULT = sound("arena.result");

    // --- Champion-stats panel -----------------------------------------------

    /** The champion-stats panel's opening chime. */
    public static final RegistryObject<SoundEvent> STATS_OPEN = sound("arena.stats_open");
    /** The stats-panel tick. */
    public static final RegistryObject<SoundEvent> STATS_TICK = sound("arena.stats_tick");

    // --- Crowd ----------------------------------------------------------------

    public static final RegistryObject<SoundEvent> CROWD_CALM = sound("arena.crowd.bed_calm");
    /**
     * Names that contain dots stay one flat path, so "arena.crowd.roar" is a single id and no
     * nested folder.
     */
    public static final RegistryObject<SoundEvent> CROWD_FIGHT = sound("arena.crowd.bed_fight");
    public static final RegistryObject<SoundEvent> CROWD_ROAR = sound("arena.crowd.roar");
    public static final RegistryObject<SoundEvent> CROWD_CHEER = sound("arena.crowd.cheer");
    public static final RegistryObject<SoundEvent> CROWD_GASP = sound("arena.crowd.gasp");
    public static final RegistryObject<SoundEvent> CROWD_OH = sound("arena.crowd.oh");
    public static final RegistryObject<SoundEvent> CROWD_DRUMS = sound("arena.crowd.drums");
    public static final RegistryObject<SoundEvent> CROWD_DRUMS_WAR = sound("arena.crowd.drums_war");
    public static final RegistryObject<SoundEvent> CROWD_CHANT = sound("arena.crowd.chant");
    public static final RegistryObject<SoundEvent> CROWD_OOH = sound("arena.crowd.ooh");
    public static final RegistryObject<SoundEvent> CROWD_REACT = sound("arena.crowd.react");
    public static final RegistryObject<SoundEvent> CROWD_SURGE = sound("arena.crowd.surge");

    // --- Gong and horns -------------------------------------------------------

    public static final RegistryObject<SoundEvent> GONG = sound("arena.gong");
    public static final RegistryObject<SoundEvent> HORN = sound("arena.horn");
    public static final RegistryObject<SoundEvent> HORN_FAR = sound("arena.horn_far");
}

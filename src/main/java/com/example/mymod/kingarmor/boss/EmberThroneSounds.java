/*
 * Registers three Ember Throne music sound events in the fantasyweapons namespace through a
 * deferred register. The entries exist only after register() attaches that register to an event
 * bus.
 */
package com.example.mymod.kingarmor.boss;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

/**
 * 烬火王远征的大厅、战争和孤王音乐事件。
 */
public final class EmberThroneSounds {
    public static final DeferredRegister<SoundEvent> SOUND_EVENTS =
            DeferredRegister.create(ForgeRegistries.SOUND_EVENTS, "fantasyweapons");

    public static final RegistryObject<SoundEvent> MUSIC_LOBBY = sound("ember.music.lobby");
    public static final RegistryObject<SoundEvent> MUSIC_WAR = sound("ember.music.war");
    public static final RegistryObject<SoundEvent> MUSIC_LONE_KING = sound("ember.music.lone_king");

    private EmberThroneSounds() {}

    public static void register(IEventBus eventBus) {
        SOUND_EVENTS.register(eventBus);
    }

    /**
     * The same id is used for the registry entry and for the sound event's resource location, and
     * the event is built without a fixed range.
     */
    private static RegistryObject<SoundEvent> sound(String id) {
        return SOUND_EVENTS.register(id, () -> SoundEvent.m_262824_(
                new ResourceLocation("fantasyweapons", id)));
    }
}

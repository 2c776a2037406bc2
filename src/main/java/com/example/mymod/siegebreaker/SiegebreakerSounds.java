/*
 * Registers nine Siegebreaker sound events in the fantasyweapons namespace through a Forge
 * DeferredRegister. Each constant calls sound() as the class initializes, which queues an entry on
 * SOUND_EVENTS. register() must then attach that register to the mod event bus so the queued
 * entries are created.
 */
package com.example.mymod.siegebreaker;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

/** Sound events registered under the mod namespace. */
public final class SiegebreakerSounds {

	/**
	 * This is declared before the constants so it already exists when their initializers call
	 * sound().
	 */
	public static final DeferredRegister<SoundEvent> SOUND_EVENTS =
			DeferredRegister.create(ForgeRegistries.SOUND_EVENTS, "fantasyweapons");

	public static final RegistryObject<SoundEvent> STRAIN = sound("siegebreaker.strain");
	public static final RegistryObject<SoundEvent> HEAVE = sound("siegebreaker.heave");
	public static final RegistryObject<SoundEvent> CHARGED = sound("siegebreaker.charged");
	public static final RegistryObject<SoundEvent> RELEASE = sound("siegebreaker.release");
	public static final RegistryObject<SoundEvent> PULSE = sound("siegebreaker.pulse");
	public static final RegistryObject<SoundEvent> SUCK = sound("siegebreaker.suck");
	public static final RegistryObject<SoundEvent> SLAM = sound("siegebreaker.slam");
	public static final RegistryObject<SoundEvent> SMASH = sound("siegebreaker.smash");
	public static final RegistryObject<SoundEvent> QUAKE_SLAM = sound("siegebreaker.quake_slam");

	private SiegebreakerSounds() {
	}

	/**
	 * Call this with the mod event bus, or none of the queued sounds are registered.
	 */
	public static void register(IEventBus modEventBus) {
		SOUND_EVENTS.register(modEventBus);
	}

	private static RegistryObject<SoundEvent> sound(String key) {
		// The supplier runs at registration time and builds the id from the key, for example
		// fantasyweapons:siegebreaker.slam.
		return SOUND_EVENTS.register(key,
				() -> SoundEvent.m_262824_(new ResourceLocation("fantasyweapons", key)));
	}
}

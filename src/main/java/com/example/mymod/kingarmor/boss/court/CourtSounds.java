/*
 * Declares the Ember King Court's sound events in a Forge deferred register under the
 * fantasyweapons namespace, and maps each court actor to its voice event. Each entry is added
 * while the static fields initialize, so the register is full before register(bus) hands it to the
 * mod event bus. The RegistryObject values only resolve after that registration, so voice() and
 * NIGHT.get() must run later.
 */
package com.example.mymod.kingarmor.boss.court;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

/** Ember King Court scene sound events ({@code assets/.../sounds.json}). */
public final class CourtSounds {

    /**
     * Every sound() call below adds to this register, so it must stay above those fields: static
     * initializers run in textual order, and it would still be null otherwise.
     */
    public static final DeferredRegister<SoundEvent> SOUND_EVENTS =
            DeferredRegister.create(ForgeRegistries.SOUND_EVENTS, "fantasyweapons");

    /** Night track played while inside the court. */
    public static final RegistryObject<SoundEvent> NIGHT =
            sound("ember_court.night");

    // ===== Voice pack – one voice source per character. =====
    public static final RegistryObject<SoundEvent> VOICE_KING =
            sound("ember_court.voice.king");
    public static final RegistryObject<SoundEvent> VOICE_JINJUN =
            sound("ember_court.voice.jinjun");
    public static final RegistryObject<SoundEvent> VOICE_YUESHEN =
            sound("ember_court.voice.yueshen");
    public static final RegistryObject<SoundEvent> VOICE_HUGUAN =
            sound("ember_court.voice.huguan");
    // Page-turn sound.
    public static final RegistryObject<SoundEvent> PAGE =
            sound("ember_court.page");

    private CourtSounds() {
    }

    public static void register(IEventBus bus) {
        SOUND_EVENTS.register(bus);
    }

    /** A character's voice sound. */
    public static SoundEvent voice(CourtActor actor) {
        // Exhaustive switch expression with no default, so a new CourtActor constant without its
        // own case here will not compile.
        return switch (actor) {
            case KING -> VOICE_KING.get();
            case JINJUN -> VOICE_JINJUN.get();
            case YUESHEN -> VOICE_YUESHEN.get();
            case HUGUAN -> VOICE_HUGUAN.get();
        };
    }

    /**
     * Registers a supplier, so the SoundEvent is built later by Forge. The id is fantasyweapons
     * plus the given path, for example fantasyweapons:ember_court.page.
     */
    private static RegistryObject<SoundEvent> sound(String name) {
        return SOUND_EVENTS.register(name, () -> SoundEvent
                .m_262824_(new ResourceLocation("fantasyweapons", name)));
    }
}

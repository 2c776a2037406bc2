package com.example.mymod.dragontongue;

import java.util.EnumMap;
import java.util.Locale;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

/**
 * Registers the tongue's sound events under {@code fantasyweapons:dragon_tongue.*}:
 * one per word, a second one for every command word, and a few shared ones
 * (speaking, coughing, writing and so on).
 *
 * <p>Every {@code DragonWord} gets a sound bound by {@code soundName()}, not
 * {@code name()}.
 */
public final class DragonSounds {
    /**
     * Must stay above the static block, because sound() uses it while that block runs; moved
     * below, it would still be null there.
     */
    public static final DeferredRegister<SoundEvent> SOUND_EVENTS =
            DeferredRegister.create(ForgeRegistries.SOUND_EVENTS, "fantasyweapons");

    /** One event per word. */
    private static final Map<DragonWord, RegistryObject<SoundEvent>> WORDS = new EnumMap<>(DragonWord.class);

    /**
     * A command's own event, bound to {@code dragon_tongue.command.<word>}. Only
     * command words have one.
     */
    private static final Map<DragonWord, RegistryObject<SoundEvent>> COMMANDS = new EnumMap<>(DragonWord.class);

    static {
        // This block runs before SPEAK and the other shared fields below are set, so word events
        // register first. Every soundName() must differ from every other registered path, or
        // registration fails on a duplicate name.
        for (DragonWord word : DragonWord.values()) {
            WORDS.put(word, sound(word.soundName()));
            // A command word gets a second event of its own besides its word sound.
            if (word.kind == DragonWord.Kind.COMMAND) {
                // Locale.ROOT keeps the lowercase path the same whatever the default locale is.
                COMMANDS.put(word, sound("dragon_tongue.command." + word.name().toLowerCase(Locale.ROOT)));
            }
        }
    }

    public static final RegistryObject<SoundEvent> SPEAK      = sound("dragon_tongue.speak");
    public static final RegistryObject<SoundEvent> COUGH      = sound("dragon_tongue.cough");
    public static final RegistryObject<SoundEvent> WRITE      = sound("dragon_tongue.write");
    public static final RegistryObject<SoundEvent> OPEN       = sound("dragon_tongue.open");
    public static final RegistryObject<SoundEvent> DECREE     = sound("dragon_tongue.decree");
    public static final RegistryObject<SoundEvent> ROAR       = sound("dragon_tongue.roar");
    public static final RegistryObject<SoundEvent> WARD_BURST = sound("dragon_tongue.ward_burst");
    public static final RegistryObject<SoundEvent> WARD_SHOT  = sound("dragon_tongue.ward_shot");

    private DragonSounds() {}

    /**
     * Every word has an entry, so the map lookup never misses. The get() on the entry only works
     * once the register has fired.
     */
    public static SoundEvent word(DragonWord word) { return WORDS.get(word).get(); }

    /** The command event of a command word. */
    public static SoundEvent command(DragonWord word) { return COMMANDS.get(word).get(); }

    /**
     * Until this is called with the bus, none of the events above are registered.
     */
    public static void register(IEventBus bus) {
        SOUND_EVENTS.register(bus);
    }

    private static RegistryObject<SoundEvent> sound(String path) {
        return SOUND_EVENTS.register(path,
                () -> SoundEvent.m_262824_(new ResourceLocation("fantasyweapons", path)));
    }
}

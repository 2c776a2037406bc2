/*
 * Collects all piano sound events in one deferred register. It holds a grid of note samples, 23
 * keys per layer and named by PianoBank.soundName, plus eight fight sounds under the dawn_hymn.
 * prefix. Under Forge the entries exist only after register attaches SOUND_EVENTS to the mod bus;
 * note then reads from the grid.
 */
package com.example.mymod.piano;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

/**
 * 钢琴音色与战斗音效的注册。每个采样一条 SoundEvent。
 */
public final class PianoSounds {
    public static final DeferredRegister<SoundEvent> SOUND_EVENTS =
            DeferredRegister.create(ForgeRegistries.SOUND_EVENTS, "fantasyweapons");

    // [乐层][采样键 0-22]
    @SuppressWarnings("unchecked")
    private static final RegistryObject<SoundEvent>[][] NOTES =
            new RegistryObject[PianoBank.LAYERS.length][23];

    static {
        // Static initializers run in textual order, so all note entries are added before the fight
        // fields below.
        for (int layer = 0; layer < PianoBank.LAYERS.length; layer++) {
            for (int key = 0; key < 23; key++) {
                String name = PianoBank.soundName(layer, key);
                // Each name is copied into a local so that every supplier keeps its own id.
                NOTES[layer][key] = SOUND_EVENTS.register(name,
                        () -> SoundEvent.m_262824_(new ResourceLocation("fantasyweapons", name)));
            }
        }
    }

    /** 以 dawn_hymn. 前缀注册一条战斗音效。 */
    private static RegistryObject<SoundEvent> fight(String name) {
        String id = "dawn_hymn." + name;
        return SOUND_EVENTS.register(id,
                () -> SoundEvent.m_262824_(new ResourceLocation("fantasyweapons", id)));
    }

    public static final RegistryObject<SoundEvent> THRUST = fight("thrust");
    public static final RegistryObject<SoundEvent> CUT = fight("cut");
    public static final RegistryObject<SoundEvent> TING = fight("ting");
    public static final RegistryObject<SoundEvent> PLANT = fight("plant");
    public static final RegistryObject<SoundEvent> GATHER = fight("gather");
    public static final RegistryObject<SoundEvent> LOOSE = fight("loose");
    public static final RegistryObject<SoundEvent> BURST = fight("burst");
    public static final RegistryObject<SoundEvent> FERMATA = fight("fermata");

    private PianoSounds() {}

    public static SoundEvent note(int layer, int sample) {
        // layer must be below LAYERS.length and sample from 0 to 22, or the array throws; get
        // works only after the registry has been filled.
        return NOTES[layer][sample].get();
    }

    public static void register(IEventBus modBus) {
        // Must be called on the mod event bus, or none of these sounds are registered.
        SOUND_EVENTS.register(modBus);
    }
}

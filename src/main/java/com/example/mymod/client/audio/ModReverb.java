/*
 * Adds a reverb tail to a fixed set of this mod's sound events by attaching an OpenAL EFX
 * auxiliary send to their channels, and leaves every other sound dry. The client tick picks a room
 * preset from the current dimension and passes reverb preference changes to the audio thread.
 * Sound-play events go through source, which builds one reverb effect and slot per preset the
 * first time they are needed, reuses one send filter per distinct gain, and records which channels
 * carry a send. The static maps and the context handle tie every OpenAL name to one context:
 * forget only drops the bookkeeping, release also deletes the objects, and a failure disables the
 * feature until engineLoaded resets it.
 */
package com.example.mymod.client.audio;

import com.example.mymod.client.ClientPrefs;
import com.example.mymod.dungeon.DungeonDimensions;
import com.example.mymod.gentleman.GentlemanArena;
import com.example.mymod.mixin.client.ReverbChannelAccessor;
import com.mojang.blaze3d.audio.Channel;
import com.mojang.logging.LogUtils;

import java.util.EnumMap;
import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.client.sounds.SoundEngineExecutor;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundSource;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.sound.PlaySoundSourceEvent;
import net.minecraftforge.client.event.sound.PlayStreamingSourceEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.fml.common.Mod;

import org.lwjgl.openal.AL10;
import org.lwjgl.openal.AL11;
import org.lwjgl.openal.ALC10;
import org.lwjgl.openal.EXTEfx;
import org.slf4j.Logger;

/** Routes only named event samples through EFX, and sound physics owns OpenAL effects when present. */
@Mod.EventBusSubscriber(modid = "fantasyweapons", value = Dist.CLIENT)
public final class ModReverb {
    private static final Logger LOGGER = LogUtils.getLogger();

    /**
     * Reverb parameters that initialize copies into one EFX reverb effect, in constructor order:
     * density, diffusion, HF gain, decay time in seconds, HF decay ratio, reflections gain and
     * delay, then late reverb gain and delay.
     */
    private enum Preset {
        // Broad decaying tail with no metallic single reflection: stamps should "fall" away, not ring.
        OPEN_VALLEY(0.28f, 0.35f, 0.65f, 4.20f, 0.62f, 0.08f, 0.180f, 1.15f, 0.090f),
        // Near surfaces, but many scattered bounces so the arena is a smooth roar rather than slapback.
        STONE_HALL(1.00f, 0.80f, 0.72f, 2.40f, 0.75f, 0.55f, 0.020f, 1.25f, 0.035f),
        // Long tail for the arena dimension.
        CATHEDRAL(1.00f, 0.95f, 0.65f, 5.60f, 0.70f, 0.50f, 0.040f, 1.50f, 0.060f);

        final float density, diffusion, gainHF, decay, decayHF, earlyGain, earlyDelay, lateGain, lateDelay;

        Preset(float density, float diffusion, float gainHF, float decay, float decayHF, float earlyGain,
                float earlyDelay, float lateGain, float lateDelay) {
            this.density = density;
            this.diffusion = diffusion;
            this.gainHF = gainHF;
            this.decay = decay;
            this.decayHF = decayHF;
            this.earlyGain = earlyGain;
            this.earlyDelay = earlyDelay;
            this.lateGain = lateGain;
            this.lateDelay = lateDelay;
        }
    }

    /**
     * The preset used when the player is outside a dungeon, plus the gain of the lowpass filter
     * placed on the auxiliary send.
     */
    private record Send(Preset preset, float gain) {}

    // The dry path is unchanged. These are auxiliary send gains.
    private static final Map<String, Send> SOUNDS = Map.of(
            "mother_colossus.step", new Send(Preset.OPEN_VALLEY, 0.22f),
            "mother_colossus.stamp", new Send(Preset.OPEN_VALLEY, 0.30f),
            "mother_colossus.arrive", new Send(Preset.OPEN_VALLEY, 0.25f),
            "mother_colossus.depart", new Send(Preset.OPEN_VALLEY, 0.25f),
            "gentleman.court_swing", new Send(Preset.STONE_HALL, 0.22f),
            "gentleman.prayer_bell", new Send(Preset.CATHEDRAL, 0.18f),
            "arena.horn", new Send(Preset.STONE_HALL, 0.18f),
            "arena.horn_far", new Send(Preset.STONE_HALL, 0.22f),
            "siegebreaker.slam", new Send(Preset.OPEN_VALLEY, 0.16f),
            "siegebreaker.quake_slam", new Send(Preset.OPEN_VALLEY, 0.22f));

    /**
     * OpenAL names of one reverb effect and of the auxiliary slot that hosts it; zero means not
     * allocated, which release checks before deleting.
     */
    private static final class Slot { int effect; int slot; }

    /**
     * Filled by initialize and emptied by forget, so an empty map after an attempt means EFX
     * cannot be used in this context.
     */
    private static final Map<Preset, Slot> SLOTS = new EnumMap<>(Preset.class);
    /**
     * Keyed by send gain; the table above holds five distinct gains (0.16, 0.18, 0.22, 0.25,
     * 0.30), so at most five filters are allocated per context.
     */
    private static final Map<Float, Integer> FILTERS = new HashMap<>();
    /**
     * Channels wired to a send, mapped to their source name; being in this map is what makes a
     * later dry sound on a recycled channel get reset.
     */
    private static final Map<Channel, Integer> SENDS = new WeakHashMap<>();
    /**
     * The ALC context that owns every name in the maps; 0 means none has been claimed.
     */
    private static long context;
    /**
     * attempted stops initialization from repeating within one context, disabled short-circuits
     * all work after a failure, and the two logged flags are never reset, so each message appears
     * once.
     */
    private static boolean attempted, disabled, failureLogged, compatibilityLogged;
    /**
     * Written by engine callbacks and read on the client thread by preferencesChanged.
     */
    private static volatile SoundEngineExecutor executor;
    /**
     * Written on the client tick and read on the audio thread; when non-null it overrides the
     * sound's own preset.
     */
    private static volatile Preset room; // null outside dungeon dimensions
    /**
     * Starts true, so a player who starts with reverb off triggers one preferencesChanged on the
     * first tick; that task returns early while no context is claimed.
     */
    private static boolean lastPreference = true;

    private ModReverb() {}

    /** Sound physics owns the EFX slots when present; this mod must not change any source state. */
    public static boolean soundPhysicsPresent() {
        return ModList.get().isLoaded("sound_physics_remastered");
    }

    @SubscribeEvent
    public static void tick(TickEvent.ClientTickEvent event) {
        // Ignoring the START phase makes this run once per client tick.
        if (event.phase != TickEvent.Phase.END) return;
        ClientLevel level = Minecraft.m_91087_().f_91073_;
        // The arena dimension gives CATHEDRAL, any other dungeon gives STONE_HALL, and no level or
        // a non-dungeon level gives null; so a colossus stamp uses OPEN_VALLEY outdoors but
        // STONE_HALL inside a dungeon.
        room = level != null && DungeonDimensions.isDungeon(level)
                ? level.m_46472_().equals(GentlemanArena.DIMENSION) ? Preset.CATHEDRAL : Preset.STONE_HALL : null;
        // Forward preference changes to the audio thread once per client tick.
        boolean preference = ClientPrefs.reverb();
        if (preference != lastPreference) {
            lastPreference = preference;
            preferencesChanged();
        }
    }

    /**
     * Queued on the audio thread so the reset runs in order with sound work there; only
     * bookkeeping is dropped, and the next send re-detects the context and initializes again.
     */
    public static void engineLoaded(SoundEngineExecutor engineExecutor) {
        executor = engineExecutor;
        engineExecutor.execute(() -> {
            forget();
            context = 0L;
            disabled = false;
            attempted = false;
        });
    }

    /**
     * Deletes objects only while their context is current, then leaves the class disabled with no
     * executor, so source and preferencesChanged do nothing until engineLoaded runs again.
     */
    public static void engineClosing() {
        try {
            // Delete only effects owned by this context, never unrelated objects.
            if (context != 0L && context == ALC10.alcGetCurrentContext()) release();
        } catch (RuntimeException | LinkageError t) {
            logFailure("cleanup: " + t);
        } finally {
            forget();
            context = 0L;
            attempted = false;
            disabled = true;
            executor = null;
        }
    }

    public static void preferencesChanged() {
        SoundEngineExecutor engineExecutor = executor;
        if (engineExecutor == null) return;
        engineExecutor.execute(() -> {
            // Only a switch to off does any work; a switch back on needs nothing here because
            // source initializes lazily once attempted is false.
            if (ClientPrefs.reverb() || context == 0L || disabled) return;
            try {
                // In the owning context the sends are detached and the objects deleted, so playing
                // sounds go dry at once; in a different context the names are only forgotten.
                if (context == ALC10.alcGetCurrentContext()) release(); else forget();
                // A later opt-in retries initialization on the audio thread.
                attempted = false;
            } catch (RuntimeException | LinkageError t) {
                fail("preference update: " + t);
            }
        });
    }

    @SubscribeEvent
    public static void play(PlaySoundSourceEvent event) {
        SoundInstance sound = event.getSound();
        ResourceLocation id = sound.m_7904_();
        // Only paths in this mod's namespace are looked up, so "mother_colossus.stamp" finds
        // OPEN_VALLEY with gain 0.30 while the same path in another namespace gets null.
        Send send = "fantasyweapons".equals(id.m_135827_()) ? SOUNDS.get(id.m_135815_()) : null;
        // Music and records get no send even if named in the table, which also detaches a send
        // left on a recycled channel.
        if (sound.m_8070_() == SoundSource.MUSIC || sound.m_8070_() == SoundSource.RECORDS) send = null;
        source(event.getChannel(), send);
    }

    @SubscribeEvent
    public static void stream(PlayStreamingSourceEvent event) {
        // Streaming sources are never assigned; a recycled source is reset dry.
        source(event.getChannel(), null);
    }

    private static void source(Channel channel, Send send) {
        // Music/voice are never assigned but a recycled source must still be guaranteed dry.
        if (disabled || send == null && !SENDS.containsKey(channel)) return;
        // Sound physics manages EFX itself; leave the source untouched.
        if (soundPhysicsPresent()) {
            if (!compatibilityLogged) {
                compatibilityLogged = true;
                LOGGER.info("[FW Reverb] Skipped: sound_physics_remastered manages EFX.");
            }
            return;
        }
        try {
            if (!ClientPrefs.reverb()) {
                detach(channel);
                return;
            }
            if (send == null) {
                detach(channel);
                return;
            }
            // Returns false when EFX is unusable; it can also throw, which the catch below turns
            // into a permanent disable.
            if (!initialize()) return;
            // Skip sources that are not initialized yet.
            ReverbChannelAccessor accessor = (ReverbChannelAccessor) (Object) channel;
            if (!accessor.fw$reverbInitialized().get()) return;
            checkError("before send");
            // Example: a "gentleman.prayer_bell" played inside a non-arena dungeon uses the
            // STONE_HALL slot but keeps its own 0.18 send gain.
            Preset active = room != null ? room : send.preset();
            Slot slot = SLOTS.get(active);
            // Send filters are deduplicated: there are a handful of fixed gain values.
            int filter = filter(send.gain());
            int source = accessor.fw$reverbSource();
            // The channel is recorded before the OpenAL call, so if attaching fails, release still
            // tries to detach it.
            SENDS.put(channel, source);
            // Uses send index 0, which initialize confirmed exists by requiring at least one
            // auxiliary send.
            AL11.alSource3i(source, EXTEfx.AL_AUXILIARY_SEND_FILTER, slot.slot, 0, filter);
            checkError("attach send");
        } catch (RuntimeException | LinkageError t) {
            fail("source: " + t);
        }
    }

    /**
     * Returns whether the reverb slots exist for the current context, building them once per
     * context; a missing context throws rather than returning false.
     */
    private static boolean initialize() {
        if (disabled) return false;
        long current = ALC10.alcGetCurrentContext();
        if (current == 0L) throw new IllegalStateException("no current OpenAL context");
        if (current != context) {
            // A different context belongs to a previous or replacement audio device. All slots/filters
            // in the old context are no longer valid, so forget them rather than deleting foreign names.
            forget();
            context = current;
            disabled = false;
            attempted = false;
        }
        // After a failed attempt, fail has already emptied SLOTS, so later calls keep returning
        // false without retrying.
        if (attempted) return !SLOTS.isEmpty();
        attempted = true;
        long device = ALC10.alcGetContextsDevice(current);
        if (!ALC10.alcIsExtensionPresent(device, "ALC_EXT_EFX")) {
            fail("ALC_EXT_EFX unavailable; sounds remain dry");
            return false;
        }
        if (ALC10.alcGetInteger(device, EXTEfx.ALC_MAX_AUXILIARY_SENDS) < 1) {
            fail("device has no auxiliary sends; sounds remain dry");
            return false;
        }
        // Catches an ALC error raised by the two capability queries above, which report their
        // results without failing.
        int error = ALC10.alcGetError(device);
        if (error != AL10.AL_NO_ERROR) throw new IllegalStateException("EFX capabilities: ALC error 0x" + Integer.toHexString(error));
        checkError("before initialization");
        for (Preset preset : Preset.values()) {
            Slot slot = new Slot();
            // Stored before allocation so that if a later step throws, release can still delete
            // any names that were already set.
            SLOTS.put(preset, slot);
            slot.effect = EXTEfx.alGenEffects();
            checkError("allocate effect");
            EXTEfx.alEffecti(slot.effect, EXTEfx.AL_EFFECT_TYPE, EXTEfx.AL_EFFECT_REVERB);
            EXTEfx.alEffectf(slot.effect, EXTEfx.AL_REVERB_DENSITY, preset.density);
            EXTEfx.alEffectf(slot.effect, EXTEfx.AL_REVERB_DIFFUSION, preset.diffusion);
            // Every preset uses the same overall reverb gain; a room rolloff of 0 keeps the wet
            // level from being reduced with distance through rolloff.
            EXTEfx.alEffectf(slot.effect, EXTEfx.AL_REVERB_GAIN, 0.32f);
            EXTEfx.alEffectf(slot.effect, EXTEfx.AL_REVERB_GAINHF, preset.gainHF);
            EXTEfx.alEffectf(slot.effect, EXTEfx.AL_REVERB_DECAY_TIME, preset.decay);
            EXTEfx.alEffectf(slot.effect, EXTEfx.AL_REVERB_DECAY_HFRATIO, preset.decayHF);
            EXTEfx.alEffectf(slot.effect, EXTEfx.AL_REVERB_REFLECTIONS_GAIN, preset.earlyGain);
            EXTEfx.alEffectf(slot.effect, EXTEfx.AL_REVERB_REFLECTIONS_DELAY, preset.earlyDelay);
            EXTEfx.alEffectf(slot.effect, EXTEfx.AL_REVERB_LATE_REVERB_GAIN, preset.lateGain);
            EXTEfx.alEffectf(slot.effect, EXTEfx.AL_REVERB_LATE_REVERB_DELAY, preset.lateDelay);
            EXTEfx.alEffectf(slot.effect, EXTEfx.AL_REVERB_AIR_ABSORPTION_GAINHF, 0.994f);
            EXTEfx.alEffectf(slot.effect, EXTEfx.AL_REVERB_ROOM_ROLLOFF_FACTOR, 0f);
            EXTEfx.alEffecti(slot.effect, EXTEfx.AL_REVERB_DECAY_HFLIMIT, AL10.AL_TRUE);
            checkError("configure " + preset);
            slot.slot = EXTEfx.alGenAuxiliaryEffectSlots();
            checkError("allocate slot");
            EXTEfx.alAuxiliaryEffectSloti(slot.slot, EXTEfx.AL_EFFECTSLOT_EFFECT, slot.effect);
            // Build at full slot gain; the per-sound send filters set the wet level.
            EXTEfx.alAuxiliaryEffectSlotf(slot.slot, EXTEfx.AL_EFFECTSLOT_GAIN, 1.0f);
            checkError("attach " + preset);
        }
        LOGGER.info("[FW Reverb] EFX initialized: 3 standard reverb slots, send 0 (context 0x{}).", Long.toHexString(context));
        return true;
    }

    /**
     * A lowpass filter with HF gain 1 acts as a flat gain on the send; it is cached before being
     * configured so release deletes it even if configuring throws.
     */
    private static int filter(float gain) {
        Integer existing = FILTERS.get(gain);
        if (existing != null) return existing;
        int filter = EXTEfx.alGenFilters();
        FILTERS.put(gain, filter);
        checkError("allocate send filter");
        EXTEfx.alFilteri(filter, EXTEfx.AL_FILTER_TYPE, EXTEfx.AL_FILTER_LOWPASS);
        EXTEfx.alFilterf(filter, EXTEfx.AL_LOWPASS_GAIN, gain);
        EXTEfx.alFilterf(filter, EXTEfx.AL_LOWPASS_GAINHF, 1f);
        checkError("configure send gain");
        return filter;
    }

    private static void detach(Channel channel) {
        // Removed first, so the channel is forgotten even when its context is gone and no OpenAL
        // call is made.
        Integer source = SENDS.remove(channel);
        if (source == null) return;
        // A replaced context means its sources are gone.
        if (context != 0L && context == ALC10.alcGetCurrentContext()) {
            ReverbChannelAccessor accessor = (ReverbChannelAccessor) (Object) channel;
            // Skips sources that are not set up or no longer valid; slot 0 with filter 0 returns
            // the source to a dry send.
            if (accessor.fw$reverbInitialized().get() && AL10.alIsSource(source)) {
                AL11.alSource3i(source, EXTEfx.AL_AUXILIARY_SEND_FILTER, 0, 0, 0);
                checkError("detach send");
            }
        }
    }

    private static void checkError(String operation) {
        // alGetError returns and clears the pending error, so an error left by other audio code is
        // reported under this operation's name.
        int error = AL10.alGetError();
        if (error != AL10.AL_NO_ERROR) throw new IllegalStateException(operation + ": AL error 0x" + Integer.toHexString(error));
    }

    private static void fail(String reason) {
        // Disabled is set before cleanup so that source calls made during the cleanup return at
        // once.
        disabled = true;
        logFailure(reason);
        try {
            // Do not delete ids if this is an unexpected foreign/replaced context.
            if (context != 0L && context == ALC10.alcGetCurrentContext()) release();
        } catch (RuntimeException | LinkageError t) {
            // Never let optional audio polish throw on the sound thread.
        } finally {
            forget();
        }
    }

    private static void logFailure(String message) {
        if (failureLogged) return;
        failureLogged = true;
        LOGGER.warn("[FW Reverb] Disabled for this audio context: {}", message);
    }

    private static void release() {
        // Copies the keys first because detach removes entries from SENDS during the loop.
        for (var channel : SENDS.keySet().toArray(Channel[]::new)) quiet(() -> detach(channel));
        for (Slot slot : SLOTS.values()) {
            // Silence the slot before deleting its effect.
            if (slot.slot != 0) quiet(() -> EXTEfx.alAuxiliaryEffectSlotf(slot.slot, EXTEfx.AL_EFFECTSLOT_GAIN, 0f));
            if (slot.slot != 0) quiet(() -> EXTEfx.alDeleteAuxiliaryEffectSlots(slot.slot));
            if (slot.effect != 0) quiet(() -> EXTEfx.alDeleteEffects(slot.effect));
        }
        for (int filter : FILTERS.values()) if (filter != 0) quiet(() -> EXTEfx.alDeleteFilters(filter));
        // Clears the maps so zeroed or deleted names are never reused.
        forget();
    }

    /**
     * Each delete is wrapped on its own, so one failing step does not stop the rest, and any
     * failure still disables the feature.
     */
    private static void quiet(Runnable action) {
        try {
            action.run();
            checkError("cleanup");
        } catch (RuntimeException | LinkageError t) {
            disabled = true;
            logFailure("cleanup: " + t);
        }
    }

    /**
     * Drops every stored name without any OpenAL call; used when the names belong to a context
     * that is gone or have just been deleted.
     */
    private static void forget() {
        SENDS.clear();
        SLOTS.clear();
        FILTERS.clear();
    }
}

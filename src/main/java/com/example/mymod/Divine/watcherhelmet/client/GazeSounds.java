/*
 * Plays mod sounds at world positions, queues delayed sounds, and records the local player's most
 * recent footstep so it can be echoed or copied. Every instance made by play goes into OURS, and
 * onSound skips those, so echoes and copies are never recorded as new steps. onSound records only
 * footstep sounds within 2.5 blocks of the player and, while echoing is on, queues an echo; onTick
 * plays queued entries once GazeDirector.clock() reaches their time. clear empties the queue and
 * switches echoing off, but lastStep and lastStepAt are kept.
 */
package com.example.mymod.Divine.watcherhelmet.client;

import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.sound.PlaySoundEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Plays the effect's sounds at points in the world, schedules delayed sounds
 * behind the player, and remembers the player's own footsteps so they can be
 * echoed or copied.
 */
@Mod.EventBusSubscriber(modid = "fantasyweapons", value = Dist.CLIENT)
public final class GazeSounds {
    /**
     * Identity-based, so an instance matches only itself, never an equal-looking sound.
     */
    private static final Set<SoundInstance> OURS = Collections.newSetFromMap(new IdentityHashMap<>());
    /**
     * Scanned in full on every tick; any entry whose time has come is played, whatever its place
     * in the list.
     */
    private static final List<Pending> PENDING = new ArrayList<>();

    /** While this is on, your own footsteps are echoed a moment later. */
    static boolean echoing;
    static long lastStepAt = -1000L;
    static ResourceLocation lastStep;
    private static SoundInstance lastStepSound;

    private GazeSounds() {
    }

    /**
     * at is a GazeDirector.clock() value; a null fixed means the position is worked out behind the
     * player when the entry plays; a non-null like means pitch is multiplied by like's pitch.
     */
    private record Pending(long at, ResourceLocation sound, float volume, float pitch,
                           boolean behind, Vec3 fixed, SoundInstance like) {
    }

    /**
     * The instance goes into OURS before it is handed on, so onSound sees it and skips it instead
     * of treating it as a player step.
     */
    static SoundInstance play(ResourceLocation sound, Vec3 where, float volume, float pitch) {
        SimpleSoundInstance instance = new SimpleSoundInstance(sound, SoundSource.AMBIENT, volume, pitch,
                RandomSource.m_216327_(), false, 0, SoundInstance.Attenuation.LINEAR, where.f_82479_,
                where.f_82480_, where.f_82481_, false);
        OURS.add(instance);
        Minecraft.m_91087_().m_91106_().m_120367_(instance);
        return instance;
    }

    static SoundInstance play(SoundEvent sound, Vec3 where, float volume, float pitch) {
        return play(sound.m_11660_(), where, volume, pitch);
    }

    static void stop(SoundInstance instance) {
        if (instance != null) {
            Minecraft.m_91087_().m_91106_().m_120399_(instance);
        }
    }

    /**
     * fixed is null, so the position is chosen behind the player when the entry plays, not now.
     */
    static void later(int ticks, ResourceLocation sound, float volume, float pitch) {
        PENDING.add(new Pending(GazeDirector.clock() + ticks, sound, volume, pitch, true, null, null));
    }

    /** Copies whatever the player's own footfall just sounded like, {@code ticks} from now. */
    static void laterLikeLastStep(int ticks, float volume, float pitch) {
        // Nothing can be copied until a step has been recorded.
        if (lastStep == null) {
            return;
        }
        PENDING.add(new Pending(GazeDirector.clock() + ticks, lastStep, volume, pitch, true, null,
                lastStepSound));
    }

    /**
     * Falls back to 1.0 when there is no like or its m_5891_ is null.
     */
    private static float pitchOf(SoundInstance like) {
        return like == null || like.m_5891_() == null ? 1.0F : like.m_7783_();
    }

    @SubscribeEvent
    public static void onSound(PlaySoundEvent event) {
        SoundInstance sound = event.getSound();
        // remove both tests and drops the entry, so each of our instances is skipped exactly once.
        if (sound == null || OURS.remove(sound)) {
            return;
        }
        Minecraft minecraft = Minecraft.m_91087_();
        if (minecraft.f_91074_ == null) {
            return;
        }
        if (sound.m_8070_() != SoundSource.PLAYERS) {
            return;
        }
        ResourceLocation id = sound.m_7904_();
        // Only PLAYERS-source sounds whose id path ends in ".step" count as steps.
        if (!id.m_135815_().endsWith(".step")) {
            return;
        }
        // Require the sound to be actually near the player, so other players' footfalls
        // are not copied.
        if (minecraft.f_91074_.m_20182_().m_82531_(sound.m_7772_(), sound.m_7780_(), sound.m_7778_()) > 2.5 * 2.5) {
            return;
        }
        lastStepAt = GazeDirector.clock();
        lastStep = id;
        lastStepSound = sound;
        // The echo plays 7 ticks later at volume 0.32, with pitch 0.96 times the original step's
        // pitch.
        if (echoing) {
            // Echo the step a moment later, quieter and behind the player.
            PENDING.add(new Pending(GazeDirector.clock() + 7, id, 0.32F, 0.96F, true, null, sound));
        }
    }

    @SubscribeEvent
    public static void onTick(TickEvent.ClientTickEvent event) {
        if (event.phase != TickEvent.Phase.END || PENDING.isEmpty()) {
            return;
        }
        Minecraft minecraft = Minecraft.m_91087_();
        // With no local player there is nowhere to place sounds, so the whole queue is dropped.
        if (minecraft.f_91074_ == null) {
            PENDING.clear();
            return;
        }
        long now = GazeDirector.clock();
        Iterator<Pending> iterator = PENDING.iterator();
        while (iterator.hasNext()) {
            Pending pending = iterator.next();
            // An entry is due once now >= at; it is removed before playing, so it plays only once.
            if (now < pending.at) {
                continue;
            }
            iterator.remove();
            Vec3 where = pending.fixed;
            if (where == null) {
                // Place the sound behind the player, opposite the horizontal view direction.
                Vec3 view = minecraft.f_91074_.m_20252_(1.0F).m_82542_(1.0, 0.0, 1.0);
                // Looking straight up or down leaves almost no horizontal component, so +Z is
                // used; the sound lands 1.8 blocks behind, e.g. at z-1.8 when the player faces +Z.
                Vec3 ahead = view.m_82556_() < 1.0E-4 ? new Vec3(0, 0, 1) : view.m_82541_();
                where = minecraft.f_91074_.m_20182_().m_82546_(ahead.m_82490_(1.8));
            }
            play(pending.sound, where, pending.volume,
                    pending.like == null ? pending.pitch : pitchOf(pending.like) * pending.pitch);
        }
    }

    static void clear() {
        PENDING.clear();
        echoing = false;
        lastStepSound = null;
    }
}

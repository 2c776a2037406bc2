/*
 * Picks a music cue on every client tick from the open screen, the dimension, cutscene state and
 * the nearby boss's phase, and drives one throne track toward it. A new cue starts a fresh track
 * that fades in while the old one fades out and stops itself, so two tracks can overlap briefly.
 * Quiet, victory and no-cue states only fade. Static fields carry state between ticks: the cached
 * boss id and next lookup time, when the boss went missing, the last cue, the cue being played and
 * the current track.
 */
package com.example.mymod.kingarmor.boss.client;

import com.example.mymod.kingarmor.boss.EmberThroneSounds;
import com.example.mymod.kingarmor.boss.NewKingArena;
import com.example.mymod.kingarmor.boss.NewKingBossEntity;
import com.example.mymod.kingarmor.boss.client.arena.EmberArenaClient;
import com.example.mymod.prototype.usurper.UsurperEntity;
import com.example.mymod.prototype.usurper.client.UsurperFinale;
import com.example.mymod.prototype.usurper.client.UsurperOpening;
import com.example.mymod.prototype.usurper.client.UsurperPrelude;
import com.example.mymod.prototype.usurper.client.UsurperRewind;
import com.example.mymod.unsetting.client.UnsettingSky;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.AbstractTickableSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/** Client-side boss music for the Ember Throne arena. */
@Mod.EventBusSubscriber(modid = "fantasyweapons", value = Dist.CLIENT)
public final class EmberThroneMusic {
    private EmberThroneMusic() {}

    private static final double LOOKUP_RADIUS = 192.0;
    /**
     * How many ticks of world game time cue keeps returning lastCue after the boss stops being
     * found.
     */
    private static final int LOST_GRACE_TICKS = 100;
    /**
     * Entity id cached by boss; -1 means none.
     */
    private static int bossId = -1;
    private static long nextLookup;
    /**
     * Game time of the first tick the boss was missing, or -1 while it is found.
     */
    private static long lostSince = -1L;
    private static Cue lastCue;
    private static Cue playing;
    private static Track current;

    /**
     * A position-independent track whose volume eases toward target by speed each tick. Starting
     * at 0.001, it reaches full volume at speed 0.02 in about 50 ticks.
     */
    private static final class Track extends AbstractTickableSoundInstance {
        float target;
        float speed = 0.02F;
        boolean leaving;

        Track(SoundEvent event) {
            super(event, SoundSource.RECORDS, RandomSource.m_216327_());
            f_119578_ = true;
            f_119579_ = 0;
            f_119573_ = 0.001F;
            f_119582_ = true;
            f_119580_ = SoundInstance.Attenuation.NONE;
        }

        @Override public void m_7788_() {
            // Step the volume toward the target and stop once a fade-out reaches silence.
            if (f_119573_ < target) f_119573_ = Math.min(target, f_119573_ + speed);
            else if (f_119573_ > target) f_119573_ = Math.max(target, f_119573_ - speed);
            // Stops only tracks that were faded on purpose; a track with target 0 that is not
            // leaving stays alive.
            if (leaving && target <= 0.0F && f_119573_ <= 0.001F) m_119609_();
            // Keeps volume at 0.001 or above, so a fade ends at that floor, which the stop check
            // above accepts.
            f_119573_ = Math.max(0.001F, f_119573_);
        }

        @Override public boolean m_7784_() { return true; }
    }

    /** Music cue wanted for the current tick. */
    private enum Cue { LOBBY, WAR, LONE_KING, QUIET, VICTORY }

    @SubscribeEvent
    public static void tick(TickEvent.ClientTickEvent event) {
        if (event.phase != TickEvent.Phase.END) return;
        Minecraft minecraft = Minecraft.m_91087_();
        Cue wanted = cue(minecraft);
        if (wanted == null) {
            // Clearing playing makes any later cue start a new track, even one matching the old
            // cue.
            fade(current, 0.02F);
            playing = null;
        } else if (wanted == Cue.QUIET) {
            // At 0.03 per tick a full-volume track falls silent in about 33 ticks; the victory
            // rate of 0.004 takes about 250.
            fade(current, 0.03F);
        } else if (wanted == Cue.VICTORY) {
            // Fade out slowly after victory.
            fade(current, 0.004F);
        } else if (wanted != playing || !playing(current)) {
            // Restarts when the cue differs from the one playing or the track has ended. An
            // unchanged cue with a live track is left alone, so the music does not restart every
            // tick.
            fade(current, 0.02F);
            current = play(minecraft, event(wanted));
            current.target = 1.0F;
            current.speed = 0.02F;
            playing = wanted;
        }
        // Recording QUIET or VICTORY as playing means a later LOBBY, WAR or LONE_KING cue counts
        // as a change and starts a new track.
        if (wanted == Cue.QUIET || wanted == Cue.VICTORY) playing = wanted;
        // Keep vanilla background music silent while a throne track plays.
        if (playing(current) && !current.leaving) minecraft.m_91397_().m_120186_();
    }

    private static Cue cue(Minecraft minecraft) {
        // No world or player means no music. An open lobby screen wins over every later check,
        // even outside the arena dimension.
        if (minecraft.f_91073_ == null || minecraft.f_91074_ == null) return null;
        if (minecraft.f_91080_ instanceof EmberThroneLobbyScreen) return Cue.LOBBY;
        // There is no cue outside the arena dimension, or while EmberArenaClient reports inArena.
        if (!minecraft.f_91073_.m_46472_().equals(NewKingArena.DIMENSION) || EmberArenaClient.inArena()) return null;
        // Usurper cutscenes silence the boss themes.
        if (UsurperPrelude.running() || UsurperRewind.running() || UsurperOpening.running()
                || UsurperFinale.running() || UsurperPrelude.homeAge(0.0F) >= 0) return lastCue = Cue.QUIET;
        // In the city, any UsurperEntity inside the player's box grown by 96 blocks picks
        // LONE_KING, otherwise WAR; no boss search happens.
        if (UnsettingSky.inCity()) {
            boolean lone = !minecraft.f_91073_.m_45976_(
                    UsurperEntity.class, minecraft.f_91074_.m_20191_().m_82400_(96.0)).isEmpty();
            return lastCue = lone ? Cue.LONE_KING : Cue.WAR;
        }

        NewKingBossEntity boss = boss(minecraft);
        long now = minecraft.f_91073_.m_46467_();
        if (boss == null) {
            // Keep the last cue for a short while after the boss is lost.
            if (lostSince < 0L) lostSince = now;
            // Returns lastCue only while fewer than LOST_GRACE_TICKS have passed since the first
            // miss. Missing from time 1000 keeps the cue through 1099 and gives null from 1100.
            return now - lostSince < LOST_GRACE_TICKS ? lastCue : null;
        }
        lostSince = -1L;

        // Each result is stored in lastCue. RESETTING stores null, so a boss lost after a reset
        // leaves no cue to carry over.
        return lastCue = switch (boss.getEncounterPhase()) {
            case INTRO -> Cue.LOBBY;
            case THREE_ARMIES, THRONE_UNSTEADY -> Cue.WAR;
            case LONE_KING_TRANSITION -> Cue.QUIET;
            case LONE_KING -> Cue.LONE_KING;
            case VICTORY -> Cue.VICTORY;
            case RESETTING -> null;
        };
    }

    private static NewKingBossEntity boss(Minecraft minecraft) {
        // Fast path: reuses the cached boss while it is alive, not an epilogue NPC, and within 192
        // blocks, compared as squared distances.
        if (minecraft.f_91073_.m_6815_(bossId) instanceof NewKingBossEntity current
                && current.m_6084_() && !current.isEpilogueNpc()
                && minecraft.f_91074_.m_20280_(current) <= LOOKUP_RADIUS * LOOKUP_RADIUS) {
            return current;
        }
        long now = minecraft.f_91073_.m_46467_();
        // Full scans run at most once per 20 ticks. Between scans a lost boss reads as null, which
        // starts the grace period in cue.
        if (now < nextLookup) return null;
        nextLookup = now + 20L;
        bossId = -1;

        NewKingBossEntity best = null;
        double bestDistance = LOOKUP_RADIUS * LOOKUP_RADIUS;
        for (Entity entity : minecraft.f_91073_.m_104735_()) {
            if (!(entity instanceof NewKingBossEntity boss)
                    || !boss.m_6084_() || boss.isEpilogueNpc()) continue;
            double distance = minecraft.f_91074_.m_20280_(boss);
            // The limit starts at the radius, so a boss exactly 192 blocks away counts. Among
            // equal distances the later entity wins.
            if (distance <= bestDistance) {
                best = boss;
                bestDistance = distance;
            }
        }
        if (best != null) bossId = best.m_19879_();
        return best;
    }

    private static SoundEvent event(Cue cue) {
        // Only WAR and LONE_KING have their own tracks; LOBBY and any other cue map to the lobby
        // music.
        return switch (cue) {
            case WAR -> EmberThroneSounds.MUSIC_WAR.get();
            case LONE_KING -> EmberThroneSounds.MUSIC_LONE_KING.get();
            default -> EmberThroneSounds.MUSIC_LOBBY.get();
        };
    }

    /** Whether a throne track is playing and not fading out. */
    public static boolean active() { return playing(current) && !current.leaving; }

    private static boolean playing(Track track) {
        // Counts as playing only when the track is not stopped and the sound manager still reports
        // it active.
        return track != null && !track.m_7801_()
                && Minecraft.m_91087_().m_91106_().m_120403_(track);
    }

    /**
     * Marks the track as leaving so its own tick stops it once silent; a null track is ignored.
     */
    private static void fade(Track track, float speed) {
        if (track == null) return;
        track.target = 0.0F;
        track.speed = speed;
        track.leaving = true;
    }

    /**
     * The new track starts near silent; tick then sets its target to 1 to fade it in.
     */
    private static Track play(Minecraft minecraft, SoundEvent event) {
        Track track = new Track(event);
        minecraft.m_91106_().m_120367_(track);
        return track;
    }
}

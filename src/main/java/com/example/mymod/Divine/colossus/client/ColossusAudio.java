package com.example.mymod.Divine.colossus.client;

import com.example.mymod.Divine.colossus.ColossusLegs;
import com.example.mymod.Divine.colossus.ColossusSounds;
import com.example.mymod.siegebreaker.SiegebreakerSounds;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Client-side sounds of the Colossus: arrival, departure, footfalls, strikes and the
 * eye's charge. Each sound plays once, when its moment is reached.
 *
 * <p>Footfalls are delayed by the distance to the camera over {@link #SOUND_SPEED},
 * so a step is seen before it is heard.
 */
@Mod.EventBusSubscriber(modid = "fantasyweapons", value = Dist.CLIENT)
public final class ColossusAudio {

    /** Per-Colossus record of which sounds have already been played. */
    private static final class Heard {
        boolean arrived;
        boolean departed;
        double lastLanding = Double.NEGATIVE_INFINITY;
        /** Footsteps still travelling to the listener. */
        final List<Late> late = new ArrayList<>();
    }

    /** One sound still travelling: played at {@code at} from {@code when} (struck +
        distance / {@link #SOUND_SPEED}), with its pitch fixed when struck. */
    private record Late(Vec3 at, double when, float pitch) {}

    /** Blocks per tick. */
    private static final double SOUND_SPEED = 17.0;

    /**
     * Keyed by instance identity, not equals. Entries are dropped once a Colossus leaves ACTIVE.
     */
    private static final Map<ColossusRenderer.ClientColossus, Heard> HEARD = new IdentityHashMap<>();

    private ColossusAudio() {}

    @SubscribeEvent
    public static void tick(TickEvent.ClientTickEvent e) {
        // Run only in the END phase, so the body runs once per client tick.
        if (e.phase != TickEvent.Phase.END) return;
        Minecraft mc = Minecraft.m_91087_();
        // While paused, keep all state but play nothing. Without a world, forget everything.
        if (mc.f_91073_ == null || mc.m_91104_()) {
            if (mc.f_91073_ == null) HEARD.clear();
            return;
        }
        HEARD.keySet().retainAll(ColossusRenderer.ACTIVE); // the dead forget what they heard

        for (ColossusRenderer.ClientColossus c : ColossusRenderer.ACTIVE) {
            if (!Double.isNaN(c.pinnedTime)) continue; // pinned ones stay silent
            double t = c.time(0);
            Heard h = HEARD.computeIfAbsent(c, k -> new Heard());
            // Start from the first time this Colossus is seen, so landings that happened before
            // then are never queued.
            if (h.lastLanding == Double.NEGATIVE_INFINITY) h.lastLanding = t; // no back-hearing

            if (!h.arrived) {
                // Set even when nothing plays, so arrival is decided only once per Colossus.
                h.arrived = true;
                // Only a Colossus that walks in, and only shortly after it appears.
                if (c.walkFrom > 0 && t < 20)
                    play(ColossusSounds.ARRIVE.get(), ground(c.place(t)).m_82520_(0, 12, 0), 6f, 1f);
            }
            if (!h.departed && !Double.isNaN(c.sinkAt) && t >= c.sinkAt) {
                h.departed = true;
                if (t - c.sinkAt < 20) // only if the sinking began recently
                    play(ColossusSounds.DEPART.get(), ground(c.place(t)).m_82520_(0, 12, 0), 5f, 1f);
            }

            // Footfalls, each with a time-of-flight delay.
            if (t >= c.walkFrom && (Double.isNaN(c.sinkAt) || t < c.sinkAt)) {
                for (ColossusLegs.Landing step : c.legs.landings(t, 40.0)) {
                    // Skip landings already queued on an earlier tick, and those still ahead of
                    // the current time.
                    if (step.t() <= h.lastLanding || step.t() > t) continue;
                    if (step.stood()) continue; // a standing foot makes no step
                    float pitch = 0.92f + 0.16f * (float) ColossusMesh.hash(step.seed(), 3, 61);
                    double dist = mc.f_91063_.m_109153_().m_90583_()
                        .m_82554_(step.at());
                    // The delay is distance over SOUND_SPEED: a step 34 blocks from the camera is
                    // heard 34 / 17 = 2 ticks after it lands.
                    h.late.add(new Late(step.at(), step.t() + dist / SOUND_SPEED, pitch));
                    ColossusReverence.shake(step.at()); // the ground shakes at the landing itself
                }
                // Queue each landing only once: later ticks skip anything at or before this time.
                // max keeps the mark from moving back if the time goes backward.
                h.lastLanding = Math.max(h.lastLanding, t);
                for (Iterator<Late> it = h.late.iterator(); it.hasNext(); ) {
                    Late x = it.next();
                    if (t < x.when) continue;
                    // Remove the step before playing it, so each delayed step plays exactly once.
                    it.remove();
                    // A foot in water splashes instead of stepping.
                    if (ColossusTerrain.INSTANCE.water(x.at.f_82479_, x.at.f_82481_)) {
                        play(SoundEvents.f_11707_, x.at, 3.2f, 0.5f * x.pitch);
                    } else
                        play(ColossusSounds.STEP.get(), x.at, 4f, x.pitch);
                }
            }

            for (ColossusRenderer.Strike s : c.strikes) {
                if (s.heard || t < s.land) continue;
                // Mark the strike heard even when it is skipped as too late, so it is never looked
                // at again.
                s.heard = true;
                if (t - s.land >= 6) continue; // too late to be worth playing
                if (s.form == 0) {
                    play(ColossusSounds.STAMP.get(), heardAt(s.at), s.great ? 6f : 3.2f, s.great ? 0.8f : 1.2f);
                    continue;
                }
                play(SoundEvents.f_276532_, heardAt(s.at), s.great ? 4f : 2.4f, s.great ? 0.5f : 0.8f);
                if (s.great)
                    play(SoundEvents.f_11736_, heardAt(s.at), 3f, 0.55f);
            }

            // The eye's charge is a sound: played where the beam will land.
            boolean charging = !Double.isNaN(c.chargeStart) && t - c.chargeStart > 14;
            // put returns the previous state, and null on the first tick counts as not charging.
            // The sound plays only when charging turns from false to true.
            Boolean last = LAST_CHARGING.put(c, charging);
            if (charging && !Boolean.TRUE.equals(last) && c.aim != null) {
                if (c.chargeForm == 0)
                    play(SiegebreakerSounds.STRAIN.get(), heardAt(c.aim), 3f, 0.7f);
                else play(SoundEvents.f_11767_, heardAt(c.aim), 2.4f, 0.6f);
            }
        }
        // Drop charge states of Colossi no longer active, so the map does not grow.
        LAST_CHARGING.keySet().removeIf(d -> !ColossusRenderer.ACTIVE.contains(d));
    }

    private static final Map<ColossusRenderer.ClientColossus, Boolean> LAST_CHARGING = new IdentityHashMap<>();

    /** Farthest distance from the camera a sound is placed at; farther ones are pulled
        in along the line to the camera. */
    private static final double AUDIBLE_MEMORY = 48.0;

    private static Vec3 heardAt(Vec3 at) {
        Vec3 eye = Minecraft.m_91087_().f_91063_.m_109153_().m_90583_();
        double d = eye.m_82554_(at);
        // Beyond the limit, the sound moves onto the line towards the camera. At d = 96 the offset
        // is halved, placing it 48 blocks away in the same direction.
        return d <= AUDIBLE_MEMORY ? at : eye.m_82549_(at.m_82546_(eye).m_82490_(AUDIBLE_MEMORY / d));
    }

    /** A quiet step sound, played when something takes notice of the Colossus. */
    static void noticed(Vec3 at) {
        play(ColossusSounds.STEP.get(), at, 1.6f, 0.55f);
    }

    private static Vec3 ground(Vec3 at) {
        return new Vec3(at.f_82479_, ColossusTerrain.INSTANCE.ground(at.f_82479_, at.f_82481_), at.f_82481_);
    }

    private static void play(SoundEvent s, Vec3 at, float vol, float pitch) {
        Minecraft.m_91087_().m_91106_().m_120367_(new SimpleSoundInstance(
            s.m_11660_(), SoundSource.NEUTRAL, vol, pitch,
            RandomSource.m_216327_(), false, 0, SoundInstance.Attenuation.LINEAR,
            at.f_82479_, at.f_82480_, at.f_82481_, false));
    }
}

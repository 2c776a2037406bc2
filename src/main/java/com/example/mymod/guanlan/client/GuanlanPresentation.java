/*
 * Keeps the client-side animation and sound state for Guanlan blade moves, driven by visual
 * packets and read back by renderers and the HUD. accept turns each packet beat into a Performance
 * stored per entity id, starting from the previous performance's pose and arm state so consecutive
 * moves blend. Beat 5 instead records a hit that slows the running animation and appends a
 * Contact. pose and armPresence sample a Performance at a time taken from now. All static state
 * belongs to one level: ensureWorld wipes it whenever the level instance changes, and the client
 * tick prunes finished or dead entries.
 */
package com.example.mymod.guanlan.client;

import com.example.mymod.guanlan.GuanlanBlade;
import com.example.mymod.networking.GuanlanVisualPacket;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Quaterniond;

/** Client-only Guanlan presentation, animation state and world-event reception. */
@Mod.EventBusSubscriber(modid = "fantasyweapons", value = Dist.CLIENT)
public final class GuanlanPresentation {

    /**
     * Hit-stop length in ticks and the animation speed during it; SLASH_3 uses the heavier pair on
     * the next line.
     */
    private static final double HIT_STOP_TICKS = 1.5, HIT_STOP_RATE = 0.20;
    private static final double HEAVY_STOP_TICKS = 2.2, HEAVY_STOP_RATE = 0.12;
    /**
     * At most one live Performance per entity id; each accepted beat replaces the entry.
     */
    private static final Map<Integer, Performance> PERFORMANCES = new HashMap<>();
    /**
     * Recent hits, capped at 48 on insertion and dropped by tick once older than 24 ticks.
     */
    private static final List<Contact> CONTACTS = new ArrayList<>();
    /**
     * Compared by identity in ensureWorld to detect a level change.
     */
    private static ClientLevel world;
    /**
     * Holds only the self-heard sound of the latest beat, so the next beat, a level change or
     * death can stop it.
     */
    private static SimpleSoundInstance localSound;
    /**
     * Starts far in the past so the first hit always plays its sounds.
     */
    private static double lastHitSound = -100.0;
    private GuanlanPresentation() {}

    public static final class Performance {
        public final GuanlanVisualPacket packet;
        public final GuanlanBlade.Action action, previous;
        public final double start;
        public final GuanlanBlade.Pose entry;
        public final boolean fromVanilla;
        public double[] armEntry;
        public Vec3[] waveFrame;
        /**
         * NaN until the first hit reaches this performance; accept sets it at most once.
         */
        private double hitAt = Double.NaN;

        Performance(GuanlanVisualPacket packet, GuanlanBlade.Action action, double start,
                    GuanlanBlade.Pose entry, boolean fromVanilla, GuanlanBlade.Action previous) {
            this.packet = packet; this.action = action; this.previous = previous;
            this.start = start; this.entry = entry; this.fromVanilla = fromVanilla;
        }

        /**
         * Clamped so a start later than now gives age zero.
         */
        public double age(double now) { return Math.max(0.0, now - start); }

        /** Animation age with hit-stop: for a short time after a hit the animation runs at a reduced rate. */
        public double motionAge(double now) {
            double age = age(now);
            if (Double.isNaN(hitAt)) return age;
            boolean heavy = action == GuanlanBlade.Action.SLASH_3;
            // Example for SLASH_1 one tick after the hit: min(1.5, 1) * (1 - 0.20) = 0.8 is
            // subtracted. From 1.5 ticks on, the subtraction stays at 1.2, so full speed resumes
            // with a permanent lag.
            double paused = Math.max(0.0, Math.min(heavy ? HEAVY_STOP_TICKS : HIT_STOP_TICKS,
                    now - hitAt)) * (1.0 - (heavy ? HEAVY_STOP_RATE : HIT_STOP_RATE));
            return age - paused;
        }
        /**
         * Uses motionAge, so a hit-stop also delays when the performance counts as finished.
         */
        public boolean finished(double now) { return motionAge(now) >= action.life(); }
        public boolean heaven() { return packet.heaven(); }
        public boolean awakened() { return packet.heaven() || packet.combo() == 6; }
        public double hitAt() { return hitAt; }
    }

    public record Contact(int entityId, GuanlanVisualPacket packet, double start) {}

    /**
     * Runs ensureWorld first so stale state is cleared before any time is read; gives 0 when there
     * is no level.
     */
    public static double now(float partial) {
        ensureWorld();
        Minecraft mc = Minecraft.m_91087_();
        return mc.f_91073_ == null ? 0.0 : mc.f_91073_.m_46467_() + partial;
    }
    private static void ensureWorld() {
        Minecraft mc = Minecraft.m_91087_();
        // Also fires when the level becomes null, which empties everything.
        if (world == mc.f_91073_) return;
        if (localSound != null) mc.m_91106_().m_120399_(localSound);
        world = mc.f_91073_; PERFORMANCES.clear(); CONTACTS.clear(); localSound = null;
    }

    public static Performance performance(int entityId) { ensureWorld(); return PERFORMANCES.get(entityId); }
    public static Performance local() {
        LocalPlayer player = Minecraft.m_91087_().f_91074_;
        // Null when there is no local player or it has no live performance.
        return player == null ? null : performance(player.m_19879_());
    }
    /**
     * Returns the stored map itself, so callers see and can change the live state.
     */
    public static Map<Integer, Performance> performances() { ensureWorld(); return PERFORMANCES; }
    public static List<Contact> contacts() { ensureWorld(); return CONTACTS; }

    /**
     * A null performance yields the plain VANILLA pose.
     */
    public static GuanlanBlade.Pose pose(Performance perf, double now) {
        if (perf == null) return GuanlanBlade.VANILLA;
        double a = perf.motionAge(now);
        GuanlanBlade.Pose p = GuanlanBlade.sample(perf.action, a, perf.entry);
        if (perf.action.isSlash()) {
            // The recovery wobble starts 0.3 after the strike. Its peak of 3.5 degrees (5.5 for
            // SLASH_3) decays as e^(-0.75r) and oscillates at 0.8 cycles per unit of r.
            double recovery = a - GuanlanBlade.strikeTime(perf.action) - .30;
            if (recovery > 0.0) {
                double amount = Math.toRadians(perf.action == GuanlanBlade.Action.SLASH_3 ? 5.5 : 3.5)
                        * Math.exp(-recovery * 0.75) * Math.sin(recovery * Math.PI * 2.0 * 0.8);
                p = GuanlanBlade.offset(p, 0, 0, 0, new Quaterniond().rotateZ(amount));
            }
        }
        // After 2.5 units a STILL pose gets a slow vertical bob of amplitude 0.004.
        if (perf.action == GuanlanBlade.Action.STILL && a > 2.5)
            p = GuanlanBlade.offset(p, 0, 0.004 * Math.sin((a - 2.5) * .16), 0, new Quaterniond());
        // A block adds a decaying push of the position plus an X-axis shake at 1.7 cycles per
        // unit. The cutoff at 7 is reached when e^(-9.1) has made the push negligible.
        if ((perf.action == GuanlanBlade.Action.BLOCK_RING || perf.action == GuanlanBlade.Action.BLOCK_HEAVEN) && a < 7) {
            double compress = Math.exp(-a * 1.3);
            double aftershock = Math.toRadians(5.5) * Math.exp(-a * 0.9)
                    * Math.sin(a * Math.PI * 2.0 * 1.7);
            p = GuanlanBlade.offset(p, .020 * compress, -.035 * compress, .075 * compress,
                    new Quaterniond().rotateX(aftershock));
        }
        return p;
    }

    public static double armPresence(Performance perf, double now) {
        if (perf == null) return 0;
        double a = perf.motionAge(now), value = 1;
        GuanlanBlade.Action action = perf.action;
        // RETURN fades the arm from 1 to 0 over action.ret.
        if (action == GuanlanBlade.Action.RETURN) return 1 - smooth(a / action.ret);
        double entry = GuanlanBlade.entryTime(action);
        // Fades the arm in only when the previous performance had none showing.
        if (perf.fromVanilla && entry > 0) value = smooth(a / entry);
        // After hold the arm fades out; min keeps whichever of fade-in and fade-out is lower.
        if (a > action.hold) value = Math.min(value, 1 - smooth((a - action.hold) / action.ret));
        return value;
    }

    public static void accept(GuanlanVisualPacket packet) {
        ensureWorld();
        Minecraft mc = Minecraft.m_91087_();
        // Beats outside 0..5 are ignored.
        if (world == null || packet.beat() < 0 || packet.beat() > 5) return;
        double now = now(0);
        boolean self = mc.f_91074_ != null && mc.f_91074_.m_19879_() == packet.entityId();
        Performance previous = PERFORMANCES.get(packet.entityId());
        // A finished predecessor counts as none, so the new move starts from VANILLA.
        if (previous != null && previous.finished(now)) previous = null;
        if (packet.beat() == 5) {
            // Only the first hit during a slash or release starts hit-stop; later hits leave hitAt
            // unchanged.
            if (previous != null && (previous.action.isSlash() || previous.action.isRelease()) && Double.isNaN(previous.hitAt)) previous.hitAt = now;
            CONTACTS.add(new Contact(packet.entityId(), packet, now));
            while (CONTACTS.size() > 48) CONTACTS.remove(0);
            // The gap must exceed 0.5, and now(0) is a whole tick count, so at most one pair of
            // hit sounds plays per tick.
            if (now - lastHitSound > .5) {
                lastHitSound = now;
                float pitch = .94f + world.f_46441_.m_188501_() * .12f;
                play(self, packet, "hit", self ? .65f : .55f, pitch);
                play(self, packet, "splash", self ? .60f : .50f, pitch);
            }
            return;
        }
        if (self && packet.beat() == 2 && packet.blockedDamage() > 0)
            GuanlanHud.showBlockedDamage(packet.blockedDamage());
        // A beat-4 return with nothing running only stops the sound; no RETURN performance is
        // created.
        if (packet.beat() == 4 && previous == null) {
            if (self && localSound != null) mc.m_91106_().m_120399_(localSound);
            localSound = null;
            return;
        }
        GuanlanBlade.Action action = action(packet);
        // The entry pose is sampled from the predecessor at this instant so the new move starts
        // without a jump.
        GuanlanBlade.Pose entry = previous == null ? GuanlanBlade.VANILLA : pose(previous, now);
        // Arms count as absent when the predecessor's presence is below 0.05.
        boolean fromVanilla = previous == null || armPresence(previous, now) < .05;
        Performance current = new Performance(packet, action, now, entry, fromVanilla,
                previous == null ? null : previous.action);
        // Stores the predecessor's arm sample so the arm poses can blend from it.
        current.armEntry = previous == null ? null : GuanlanArmPoses.sample(previous, now);
        PERFORMANCES.put(packet.entityId(), current);
        if (self) GuanlanHud.onBeat(packet, now);
        if (self && localSound != null) mc.m_91106_().m_120399_(localSound);
        localSound = null;
        // Beat 4 has no case, so a return plays no sound.
        switch (packet.beat()) {
            case 0 -> {
                // Pitch rises 0.06 per combo step: combo 1 gives 0.94 and combo 3 gives 1.06. The
                // wake sound uses 0.88 on combo 3.
                float pitch = 1f + (packet.combo() - 2) * .06f;
                localSound = play(self, packet, "slash", self ? .62f : .60f, pitch);
                play(self, packet, "wake", self ? .55f : .50f,
                        packet.combo() == 3 ? .88f : pitch + .04f);
            }
            case 1 -> {
                localSound = play(self, packet, "still", self ? .38f : .50f, 1f);
                play(self, packet, "calm", self ? .60f : .45f, 1f);
            }
            case 2 -> {
                localSound = play(self, packet, "block", self ? .80f : .65f, 1f);
                play(self, packet, packet.heaven() ? "heaven_rise" : "gather",
                        self ? .75f : .60f, 1f);
            }
            case 3 -> {
                localSound = play(self, packet, "release", self ? .60f : .60f,
                        packet.heaven() ? .82f : 1f);
                play(self, packet, packet.heaven() ? "heaven_fall" : "tide",
                        self ? .90f : .80f, 1f);
            }
        }
    }

    private static GuanlanBlade.Action action(GuanlanVisualPacket p) {
        return switch (p.beat()) {
            // Any combo other than 2 or 3 maps to SLASH_1; accept only sends beats 0 to 4 here,
            // and beat 4 falls to RETURN.
            case 0 -> p.combo() == 2 ? GuanlanBlade.Action.SLASH_2 :
                    p.combo() == 3 ? GuanlanBlade.Action.SLASH_3 : GuanlanBlade.Action.SLASH_1;
            case 1 -> GuanlanBlade.Action.STILL;
            case 2 -> p.heaven() ? GuanlanBlade.Action.BLOCK_HEAVEN : GuanlanBlade.Action.BLOCK_RING;
            case 3 -> p.heaven() ? GuanlanBlade.Action.RELEASE_HEAVEN : GuanlanBlade.Action.RELEASE_RING;
            default -> GuanlanBlade.Action.RETURN;
        };
    }

    /**
     * Sounds for the local player are unattenuated and listener-relative and are returned for
     * tracking. Others play at the packet origin raised by 1 with linear falloff and return null,
     * so they are never tracked.
     */
    private static SimpleSoundInstance play(boolean self, GuanlanVisualPacket p, String sound, float volume, float pitch) {
        Minecraft mc = Minecraft.m_91087_();
        ResourceLocation id = new ResourceLocation("fantasyweapons", "guanlan." + sound);
        if (self) {
            SimpleSoundInstance instance = new SimpleSoundInstance(id, SoundSource.PLAYERS, volume, pitch,
                    SoundInstance.m_235150_(), false, 0, SoundInstance.Attenuation.NONE, 0, 0, 0, true);
            mc.m_91106_().m_120367_(instance); return instance;
        }
        Vec3 v = p.origin();
        SimpleSoundInstance instance = new SimpleSoundInstance(id, SoundSource.PLAYERS, volume, pitch,
                SoundInstance.m_235150_(), false, 0, SoundInstance.Attenuation.LINEAR, v.f_82479_, v.f_82480_ + 1, v.f_82481_, false);
        mc.m_91106_().m_120367_(instance); return null;
    }

    @SubscribeEvent
    public static void tick(TickEvent.ClientTickEvent event) {
        // Work runs once per tick, in the END phase.
        if (event.phase != TickEvent.Phase.END) return;
        ensureWorld(); if (world == null) return;
        double now = now(0);
        // Drops a performance once it finishes, its entity cannot be found or the entity fails
        // m_6084_.
        PERFORMANCES.entrySet().removeIf(e -> {
            Entity entity = world.m_6815_(e.getKey());
            return e.getValue().finished(now) || entity == null || !entity.m_6084_();
        });
        CONTACTS.removeIf(c -> now - c.start() > 24);
        Minecraft mc = Minecraft.m_91087_();
        // Stops the tracked sound when the local player fails m_6084_.
        if (mc.f_91074_ != null && !mc.f_91074_.m_6084_() && localSound != null) {
            mc.m_91106_().m_120399_(localSound); localSound = null;
        }
    }

    /**
     * Smoothstep 3t² - 2t³ on t clamped to [0, 1]; for example 0.25 gives 0.15625 and 0.5 gives
     * 0.5.
     */
    static double smooth(double t) { t = Math.max(0, Math.min(1, t)); return t * t * (3 - 2 * t); }
}

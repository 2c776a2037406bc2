/*
 * Keeps the client-side animated state for the local player's Kersain display and plays its visual
 * cues and sounds. State packets set target health, visibility, flags and cooldown, and visual
 * packets queue effects, stamp cue flashes, start dial rewinds and play throttled sounds. Readers
 * compute eased values at a given time from the from/to/at triples stored here. Times are world
 * game time plus partial tick, taken from now(). All fields are static and tied to the current
 * level and local player: ensureContext wipes everything when either changes, and the client tick
 * expires old effects and fades out a stale display.
 */
package com.example.mymod.shield.client;

import com.example.mymod.networking.KersainStatePacket;
import com.example.mymod.networking.KersainVisualPacket;
import com.example.mymod.shield.KersainPresentationRules;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "fantasyweapons", value = Dist.CLIENT)
public final class KersainClientPresentation {
    /**
     * started is the now() time at which the effect arrived, and it is used to expire the effect
     * after its cue's duration.
     */
    public record Effect(KersainVisualPacket packet, double started) {
    }

    /**
     * Shared with other classes in the package and capped at 96 entries, with the oldest removed
     * first.
     */
    static final List<Effect> EFFECTS = new ArrayList<>();

    /**
     * Stores the last time each cue arrived in the local player's own visual packets; flash()
     * reads it.
     */
    private static final EnumMap<KersainPresentationRules.Cue, Double> FLASHES = new EnumMap<>(KersainPresentationRules.Cue.class);
    /**
     * Stores the time of the last sound per owner UUID, for the 5-tick throttle.
     */
    private static final Map<UUID, Double> LAST_SOUND = new HashMap<>();
    private static ClientLevel level;
    private static LocalPlayer player;
    private static KersainStatePacket state;
    private static int displayFlags;
    private static double received;
    private static double healthFrom = 1.0D;
    private static double healthTo = 1.0D;
    private static double healthAt;
    private static double visibilityFrom;
    private static double visibilityTo;
    private static double visibilityAt;
    private static double cooldownCorrection;
    private static final double IDLE_RATE = 0.012D;
    private static final double ACTIVE_RATE = 0.1D;
    /**
     * NaN marks that no dial update has happened yet, so the first advanceDial uses a delta of 0
     * instead of a jump.
     */
    private static double dialAt = Double.NaN;
    private static double dialPhase;
    private static double dialRate = IDLE_RATE;
    private static double escapement;
    private static double rewindFrom;
    private static double rewindTo;
    /**
     * Starts the last rewind far in the past, so rewind() treats it as long finished.
     */
    private static double rewindAt = -10000.0D;
    private static double rewindLength = 10.0D;
    /**
     * REWIND and SPARE_USED share one sound, and a cue missing from this map plays nothing.
     */
    private static final Map<KersainPresentationRules.Cue, SoundEvent> SOUNDS = Map.of(
        KersainPresentationRules.Cue.REWIND, sound("rewind"),
        KersainPresentationRules.Cue.BEGIN, sound("begin"),
        KersainPresentationRules.Cue.FOURTH_BREAK, sound("fracture"),
        KersainPresentationRules.Cue.COMPLETE, sound("complete"),
        KersainPresentationRules.Cue.RESET, sound("reset"),
        KersainPresentationRules.Cue.SPARE_USED, sound("rewind")
    );

    private KersainClientPresentation() {
    }

    private static SoundEvent sound(String id) {
        return SoundEvent.m_262824_(new ResourceLocation("fantasyweapons", "kersain." + id));
    }

    static double now(float partialTick) {
        return level == null ? 0.0D : level.m_46467_() + partialTick;
    }

    /**
     * Levels and players are compared by identity. Any change clears all state and adopts the new
     * pair, so data never carries across worlds or respawned player objects. The method returns
     * false if either is null.
     */
    private static boolean ensureContext() {
        Minecraft minecraft = Minecraft.m_91087_();
        if (minecraft.f_91073_ != level || minecraft.f_91074_ != player) {
            clear();
            level = minecraft.f_91073_;
            player = minecraft.f_91074_;
        }
        return level != null && player != null;
    }

    public static void accept(KersainStatePacket packet) {
        // Drops packets for another owner, for another dimension, or with an older revision. An
        // equal revision is still accepted.
        if (!ensureContext() || !packet.owner().equals(player.m_20148_())
            || !packet.dimension().equals(level.m_46472_().m_135782_())
            || state != null && packet.revision() < state.revision()) {
            return;
        }
        double now = now(Minecraft.m_91087_().m_91296_());
        // Captures the remaining cooldown predicted by the old state before that state is
        // replaced, so the correction below can measure the disagreement.
        double previousRemaining = cooldown(now);
        // Health is only re-targeted when the target changes. On the first packet it starts at the
        // packet's value instead of easing from the default 1.0.
        if (state == null || healthTo != packet.healthFraction()) {
            healthFrom = state == null ? packet.healthFraction() : health(now);
            healthTo = KersainPresentationRules.clamp(packet.healthFraction());
            healthAt = now;
        }
        // bit 0 of the flags marks the display as visible
        double targetVisibility = (packet.flags() & 1) != 0 ? 1.0D : 0.0D;
        // Flags are kept only from visible packets, so a fade-out still uses the last visible
        // flags.
        if (targetVisibility > 0.0D) {
            displayFlags = packet.flags();
        }
        // The new fade starts from the current interpolated value, so a change during a fade does
        // not jump.
        if (visibilityTo != targetVisibility) {
            visibilityFrom = visibility(now);
            visibilityTo = targetVisibility;
            visibilityAt = now;
        }
        // Stores the predicted value minus the server value; cooldown() adds this back, weighted
        // by 1 minus smooth(elapsed / 6). For example, a prediction of 40 against a packet value
        // of 37 stores 3.
        cooldownCorrection = state == null ? 0.0D : previousRemaining - packet.remainingTicks();
        state = packet;
        received = now;
    }

    public static void accept(KersainVisualPacket packet) {
        // 9216 = 96 blocks squared
        if (!ensureContext() || !packet.dimension().equals(level.m_46472_().m_135782_())
            || packet.origin().m_82557_(player.m_20182_()) > 9216.0D) {
            return;
        }
        double now = now(Minecraft.m_91087_().m_91296_());
        // Removing index 0 drops the oldest effect once 96 are held.
        if (EFFECTS.size() >= 96) {
            EFFECTS.remove(0);
        }
        EFFECTS.add(new Effect(packet, now));
        // Flashes and dial rewinds react only to the local player's own cues; other players' cues
        // only add effects and sounds.
        if (packet.owner().equals(player.m_20148_())) {
            FLASHES.put(packet.cue(), now);
            double rewind = switch (packet.cue()) {
                case BEGIN -> 2.0D * Math.PI;
                case REWIND, SPARE_USED -> 0.9D;
                case RESET -> Math.PI;
                default -> 0.0D;
            };
            if (rewind > 0.0D) {
                // rewindTo accumulates, so a new rewind starts from the current animated value and
                // adds to the total. A BEGIN eases from 0 to 2π; a REWIND arriving halfway eases
                // from there to 2π + 0.9.
                rewindFrom = rewind(now);
                rewindTo += rewind;
                rewindAt = now;
                rewindLength = KersainPresentationRules.duration(packet.cue());
            }
        }
        SoundEvent sound = SOUNDS.get(packet.cue());
        // BEGIN and FOURTH_BREAK always play. Other cues play at most once per 5 ticks per owner,
        // and the -100 default lets the first one through. Each played sound, including the exempt
        // ones, restarts that owner's window.
        if (sound != null && (packet.cue() == KersainPresentationRules.Cue.BEGIN
            || packet.cue() == KersainPresentationRules.Cue.FOURTH_BREAK
            || now - LAST_SOUND.getOrDefault(packet.owner(), -100.0D) >= 5.0D)) {
            LAST_SOUND.put(packet.owner(), now);
            float volume = packet.cue() == KersainPresentationRules.Cue.BEGIN ? 0.60F
                : packet.cue() == KersainPresentationRules.Cue.FOURTH_BREAK ? 0.55F : 0.32F;
            level.m_7785_(packet.origin().f_82479_, packet.origin().f_82480_, packet.origin().f_82481_,
                sound, SoundSource.PLAYERS, volume, 1.0F, false);
        }
    }

    static int flags() {
        return displayFlags;
    }

    static int duration() {
        // Falls back to 1200 ticks with no state and never returns less than 1.
        return state == null ? 1200 : Math.max(1, state.totalTicks());
    }

    static double health(double now) {
        return KersainPresentationRules.interpolate(healthFrom, healthTo, now - healthAt, KersainPresentationRules.HEALTH_SMOOTH_TICKS);
    }

    static double visibility(double now) {
        return KersainPresentationRules.interpolate(visibilityFrom, visibilityTo, now - visibilityAt, KersainPresentationRules.HUD_FADE_TICKS);
    }

    static double cooldown(double now) {
        if (state == null) {
            return 0.0D;
        }
        // Time since the last state packet; the base cooldown is predicted forward from that
        // packet's remaining ticks.
        double elapsed = now - received;
        double base = KersainPresentationRules.remaining(state.remainingTicks(), elapsed);
        double correction = cooldownCorrection
            * (1.0D - KersainPresentationRules.smooth(elapsed / 6.0D));
        return Math.max(0.0D, base + correction);
    }

    static double flash(KersainPresentationRules.Cue cue, double now) {
        return KersainPresentationRules.envelope(now - FLASHES.getOrDefault(cue, -10000.0D), KersainPresentationRules.duration(cue));
    }

    static void advanceDial(double now, boolean interactive) {
        // Delta is clamped to 0 through 2 ticks, so a long gap moves the dial at most 2 ticks'
        // worth and time going backwards moves it not at all.
        double delta = Double.isNaN(dialAt) ? 0.0D : Math.max(0.0D, Math.min(2.0D, now - dialAt));
        dialAt = now;
        double target = interactive ? ACTIVE_RATE : IDLE_RATE;
        // Eases the rate toward its target with a 6-tick time constant. A 1-tick delta closes
        // about 15.4% of the gap (1 - e^(-1/6)).
        dialRate += (target - dialRate) * (1.0D - Math.exp(-delta / 6.0D));
        dialPhase += dialRate * delta;
        // The escapement counts one step per 5 ticks while interactive and one per 20 ticks while
        // idle.
        escapement += delta / (interactive ? 5.0D : 20.0D);
    }

    static double dialPhase(double now) {
        return dialPhase + rewind(now);
    }

    static double escapement() {
        // Each step eases through backOut during the first 0.28 of its unit and then holds at the
        // next integer. An escapement of 3.5 has a fraction of 0.5 ≥ 0.28, so it returns 4.0.
        double whole = Math.floor(escapement);
        double fraction = escapement - whole;
        return whole + (fraction < 0.28D ? backOut(fraction / 0.28D) : 1.0D);
    }

    private static double rewind(double now) {
        return rewindFrom + (rewindTo - rewindFrom)
            * backOut((now - rewindAt) / rewindLength);
    }

    private static double backOut(double progress) {
        // With v = p - 1 for the clamped progress p, the polynomial is 0 at p = 0 and 1 at p = 1,
        // and it overshoots in between: p = 0.5 gives 1.025.
        double value = KersainPresentationRules.clamp(progress) - 1.0D;
        return 1.0D + value * value * (2.2D * value + 1.2D);
    }

    @SubscribeEvent
    public static void tick(TickEvent.ClientTickEvent event) {
        // Runs once per client tick, in the END phase, and only with a valid level and player.
        if (event.phase != TickEvent.Phase.END || !ensureContext()) {
            return;
        }
        double now = now(0.0F);
        // An effect expires once its age reaches its cue's duration.
        EFFECTS.removeIf((effect) -> now - effect.started
            >= KersainPresentationRules.duration(effect.packet.cue()));
        // Throttle entries older than 100 ticks are dropped; any lookup then uses the -100
        // default.
        LAST_SOUND.values().removeIf((time) -> now - time > 100.0D);
        // Flashes older than 40 ticks are dropped, so flash() falls back to -10000 for them.
        FLASHES.entrySet().removeIf((entry) -> now - entry.getValue() > 40.0D);
        // Fades the display out when the player check fails or no state packet has arrived for 100
        // ticks. The visibilityTo test stops the fade from restarting every tick.
        if (state != null && (!player.m_6084_() || now - received > 100.0D) && visibilityTo > 0.0D) {
            visibilityFrom = visibility(now);
            visibilityTo = 0.0D;
            visibilityAt = now;
        }
    }

    @SubscribeEvent
    public static void logout(ClientPlayerNetworkEvent.LoggingOut event) {
        clear();
    }

    /**
     * Restores every field to its initial value. Nulling level and player makes the next
     * ensureContext adopt the current pair again.
     */
    public static void clear() {
        state = null;
        level = null;
        player = null;
        EFFECTS.clear();
        FLASHES.clear();
        LAST_SOUND.clear();
        displayFlags = 0;
        visibilityFrom = visibilityTo = 0.0D;
        visibilityAt = healthAt = received = 0.0D;
        healthFrom = healthTo = 1.0D;
        dialAt = Double.NaN;
        dialPhase = 0.0D;
        dialRate = IDLE_RATE;
        escapement = cooldownCorrection = 0.0D;
        rewindFrom = rewindTo = 0.0D;
        rewindAt = -10000.0D;
        rewindLength = 10.0D;
    }
}

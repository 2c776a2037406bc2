/*
 * Turns Victory visual packets into client-side sounds, first passing each packet to the renderer
 * whenever a level is loaded. handle plays immediate sounds by effect type and records per-actor
 * timing state in three maps keyed by actor id, plus a list of delayed sounds. onClientTick, once
 * per tick at the end phase, plays whatever has come due from that state and drops finished
 * entries. All state is cleared when the level goes away or changes, since its times are game
 * times of that level. Every sound plays at the packet's position under the players sound source.
 */
package com.example.mymod.victory.client;

import com.example.mymod.MyMod;
import com.example.mymod.client.feel.HeavyBlows;
import com.example.mymod.networking.VictoryVisualPacket;
import com.example.mymod.victory.appearance.VictoryAppearanceResolver;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "fantasyweapons", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class VictoryClientEffects {
    /**
     * Charge state per actor; a new charge replaces the actor's old entry, and entries go either 2
     * ticks after their duration or when a type 2, 3, 5 or 7 packet arrives.
     */
    private static final Map<Integer, ChargeSoundState> CHARGE_SOUNDS = new HashMap<>();
    /**
     * Self-charge state per actor; the tick never times these out, so only packet types 1, 10 and
     * 12 or a level change remove them.
     */
    private static final Map<Integer, SelfChargeSoundState> SELF_CHARGE_SOUNDS = new HashMap<>();
    /**
     * Pending impact per actor; played and removed on the first tick whose time reaches impactAt.
     */
    private static final Map<Integer, ImpactSoundState> IMPACT_SOUNDS = new HashMap<>();
    /**
     * Not keyed by actor, so several accents from one actor can wait at once.
     */
    private static final List<DelayedSound> DELAYED = new ArrayList<>();
    /**
     * Level the stored state belongs to; when the tick sees a different level, everything is
     * cleared.
     */
    private static ClientLevel soundLevel;

    private VictoryClientEffects() {
    }

    /**
     * With no level loaded the packet is dropped entirely, including the renderer call.
     */
    public static void handle(VictoryVisualPacket packet) {
        ClientLevel level = Minecraft.m_91087_().f_91073_;
        if (level == null) {
            return;
        }
        VictoryVisualRenderer.handle(packet);

        switch (packet.effectType()) {
            case 0 -> {
                play(level, packet, SoundEvents.f_12317_, 0.95F, 0.72F);
                playTraceAccent(level, packet);
                HeavyBlows.victorySwept(packet.actorId(),
                        new Vec3(packet.directionX(), packet.directionY(), packet.directionZ()), packet.strength());
            }
            case 1 -> {
                // A charge takes over from a self charge, so its pulse and ready sounds stop here.
                SELF_CHARGE_SOUNDS.remove(packet.actorId());
                play(level, packet, SoundEvents.f_12376_, 0.62F, 0.58F);
                scheduleCharge(level, packet);
            }
            case 2 -> {
                // Dropping the charge state keeps its pending pulse or release sound from playing
                // after the strike.
                CHARGE_SOUNDS.remove(packet.actorId());
                play(level, packet, SoundEvents.f_12316_, 0.94F, 0.52F);
                scheduleImpact(level, packet, false);
            }
            case 3 -> {
                CHARGE_SOUNDS.remove(packet.actorId());
                play(level, packet, SoundEvents.f_12519_, 0.62F, 0.64F);
                scheduleImpact(level, packet, true);
            }
            case 4 -> play(level, packet, SoundEvents.f_276532_, 0.46F, 0.58F);
            case 5 -> {
                CHARGE_SOUNDS.remove(packet.actorId());
            }
            case 6 -> {
                play(level, packet, SoundEvents.f_12376_, 0.48F, 0.66F);
                scheduleCharge(level, packet);
            }
            case 7 -> {
                CHARGE_SOUNDS.remove(packet.actorId());
                play(level, packet, SoundEvents.f_11738_, 0.34F, 0.82F);
            }
            case 8 -> {
                play(level, packet, SoundEvents.f_12376_, 0.34F, 0.72F);
                play(level, packet, SoundEvents.f_144052_, 0.28F, 0.86F);
                // put replaces any earlier state, restarting the pitch climb and the 12-tick first
                // pulse.
                SELF_CHARGE_SOUNDS.put(packet.actorId(), new SelfChargeSoundState(packet, level.m_46467_()));
            }
            case 9 -> {
                // A raise with no earlier type 8 still gets state, started now, so it pulses and
                // reaches its ready sound.
                SelfChargeSoundState state = SELF_CHARGE_SOUNDS.computeIfAbsent(packet.actorId(),
                        id -> new SelfChargeSoundState(packet, level.m_46467_()));
                state.raise(packet, level.m_46467_());
                play(level, packet, SoundEvents.f_11736_, 0.56F, 0.72F);
                play(level, packet, SoundEvents.f_11700_, 0.52F, 0.92F);
            }
            case 10 -> {
                SELF_CHARGE_SOUNDS.remove(packet.actorId());
            }
            case 11 -> {
                play(level, packet, SoundEvents.f_12520_, 0.55F, 1.25F);
                play(level, packet, SoundEvents.f_144243_, 0.5F, 0.8F);
            }
            case 12 -> {
                SELF_CHARGE_SOUNDS.remove(packet.actorId());
                play(level, packet, SoundEvents.f_12376_, 0.7F, 0.85F);
                play(level, packet, SoundEvents.f_11736_, 0.55F, 1.35F);
                play(level, packet, SoundEvents.f_11679_, 0.9F, 0.8F);
            }
            default -> {
            }
        }
    }

    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        // Both phases fire each tick; reacting to END only makes every sound play once per tick.
        if (event.phase != TickEvent.Phase.END) {
            return;
        }
        ClientLevel level = Minecraft.m_91087_().f_91073_;
        if (level == null) {
            CHARGE_SOUNDS.clear();
            SELF_CHARGE_SOUNDS.clear();
            IMPACT_SOUNDS.clear();
            DELAYED.clear();
            soundLevel = null;
            return;
        }
        // State recorded against another level's game time would fire at wrong times, so it is
        // discarded.
        if (soundLevel != level) {
            CHARGE_SOUNDS.clear();
            SELF_CHARGE_SOUNDS.clear();
            IMPACT_SOUNDS.clear();
            DELAYED.clear();
            soundLevel = level;
        }
        long now = level.m_46467_();
        // Play the delayed sounds that are due, at their stored position.
        DELAYED.removeIf(sound -> {
            if (now < sound.at) {
                return false;
            }
            level.m_7785_(sound.x, sound.y, sound.z, sound.sound, SoundSource.PLAYERS, sound.volume,
                    sound.pitch, false);
            return true;
        });

        Iterator<Map.Entry<Integer, ChargeSoundState>> chargeIterator = CHARGE_SOUNDS.entrySet().iterator();
        while (chargeIterator.hasNext()) {
            ChargeSoundState state = chargeIterator.next().getValue();
            // Elapsed ticks since scheduling; the pulse and release flags make each sound play
            // once even though elapsed keeps passing its threshold.
            long elapsed = now - state.startedAt;
            if (!state.pulsePlayed && elapsed >= state.pulseTick) {
                play(level, state.packet, SoundEvents.f_11700_, state.followUp ? 0.64F : 0.76F,
                        state.followUp ? 0.88F : 0.78F);
                state.pulsePlayed = true;
            }
            if (!state.releasePlayed && elapsed >= state.releaseTick) {
                play(level, state.packet, state.followUp ? SoundEvents.f_11739_ : SoundEvents.f_11736_,
                        state.followUp ? 0.54F : 0.58F, state.followUp ? 0.80F : 1.08F);
                state.releasePlayed = true;
            }
            // Example, duration 20 and not a follow-up: pulse at 10, release at 15, entry removed
            // at elapsed 22.
            if (elapsed >= state.duration + 2L) {
                chargeIterator.remove();
            }
        }

        Iterator<Map.Entry<Integer, ImpactSoundState>> impactIterator = IMPACT_SOUNDS.entrySet().iterator();
        while (impactIterator.hasNext()) {
            ImpactSoundState state = impactIterator.next().getValue();
            // Impacts sound 2 ticks after the strike packet.
            if (now < state.impactAt) {
                continue;
            }
            if (state.followUp) {
                play(level, state.packet, SoundEvents.f_12316_, 1.18F, 0.44F);
                play(level, state.packet, SoundEvents.f_11860_, 0.48F, 0.82F);
            } else {
                play(level, state.packet, SoundEvents.f_11860_, 0.62F, 0.68F);
                play(level, state.packet, SoundEvents.f_215771_, 0.28F, 1.16F);
            }
            impactIterator.remove();
        }

        // Pitch rises by 1/240 per tick from 0.76 and caps at 1.28 after about 125 ticks; pulses
        // repeat every 20 ticks, or 16 once raised.
        for (SelfChargeSoundState state : SELF_CHARGE_SOUNDS.values()) {
            if (now >= state.nextPulseAt) {
                float pitch = Math.min(1.28F, 0.76F + (now - state.startedAt) / 240.0F);
                play(level, state.packet, SoundEvents.f_276532_, state.raised ? 0.24F : 0.18F, pitch);
                if (state.raised) {
                    play(level, state.packet, SoundEvents.f_12517_, 0.13F, 0.62F);
                }
                state.nextPulseAt = now + (state.raised ? 16L : 20L);
            }
            // readyPlayed keeps the ready chord to one play per raise.
            if (state.raised && !state.readyPlayed && now >= state.readyAt) {
                state.readyPlayed = true;
                play(level, state.packet, SoundEvents.f_11859_, 0.58F, 1.24F);
                play(level, state.packet, SoundEvents.f_11739_, 0.52F, 1.08F);
            }
        }

    }

    private static void scheduleCharge(ClientLevel soundLevel, VictoryVisualPacket packet) {
        // Recording the level here keeps the next tick from treating it as a change and wiping the
        // state just added.
        VictoryClientEffects.soundLevel = soundLevel;
        // Duration is at least 1. Example: follow-up with duration 9 gives pulse 3 and release
        // max(4, 6) = 6; otherwise duration 6 gives pulse 4 and release max(5, 1) = 5, so release
        // always comes after the pulse.
        int duration = Math.max(1, packet.duration());
        boolean followUp = packet.effectType() == 6;
        int pulseTick = followUp ? Math.max(2, duration / 3) : Math.max(4, duration / 2);
        int releaseTick = Math.max(pulseTick + 1, duration - (followUp ? 3 : 5));
        CHARGE_SOUNDS.put(packet.actorId(), new ChargeSoundState(packet, soundLevel.m_46467_(), duration, pulseTick,
                releaseTick, followUp));
    }

    private static void scheduleImpact(ClientLevel soundLevel, VictoryVisualPacket packet, boolean followUp) {
        VictoryClientEffects.soundLevel = soundLevel;
        // The impact is due 2 ticks after this packet's level time.
        IMPACT_SOUNDS.put(packet.actorId(), new ImpactSoundState(packet, soundLevel.m_46467_() + 2, followUp));
    }

    /**
     * Timing of one charge's pulse and release sounds, counted in ticks from startedAt.
     */
    private static final class ChargeSoundState {
        private final VictoryVisualPacket packet;
        private final long startedAt;
        private final int duration;
        private final int pulseTick;
        private final int releaseTick;
        private final boolean followUp;
        private boolean pulsePlayed;
        private boolean releasePlayed;

        private ChargeSoundState(VictoryVisualPacket packet, long startedAt, int duration, int pulseTick,
                                 int releaseTick, boolean followUp) {
            this.packet = packet;
            this.startedAt = startedAt;
            this.duration = duration;
            this.pulseTick = pulseTick;
            this.releaseTick = releaseTick;
            this.followUp = followUp;
        }
    }

    /**
     * Pulse schedule of one self charge; packet is replaced on raise so later sounds use the newer
     * position.
     */
    private static final class SelfChargeSoundState {
        private VictoryVisualPacket packet;
        private final long startedAt;
        private long nextPulseAt;
        /**
         * Long.MAX_VALUE keeps the ready sound from playing before a raise sets a real time.
         */
        private long readyAt = Long.MAX_VALUE;
        private boolean raised;
        private boolean readyPlayed;

        private SelfChargeSoundState(VictoryVisualPacket packet, long startedAt) {
            this.packet = packet;
            this.startedAt = startedAt;
            this.nextPulseAt = startedAt + 12L;
        }

        /**
         * The next pulse moves to within 8 ticks but never later than already planned; ready comes
         * after the packet's duration, at least 1 tick.
         */
        private void raise(VictoryVisualPacket packet, long now) {
            this.packet = packet;
            this.raised = true;
            this.readyAt = now + Math.max(1, packet.duration());
            this.nextPulseAt = Math.min(nextPulseAt, now + 8L);
        }
    }

    /** Plays the extra sound of the held Victory blade's trace appearance. */
    private static void playTraceAccent(ClientLevel level, VictoryVisualPacket packet) {
        // Accents play only when the actor is a living entity whose held item is the Victory item.
        if (!(level.m_6815_(packet.actorId()) instanceof LivingEntity living)
                || !living.m_21205_().m_150930_(MyMod.VICTORY.get())) return;
        // Trace names not listed here play no accent.
        switch (VictoryAppearanceResolver.bladeTrace(living.m_21205_())) {
            case "heavy_edge" -> play(level, packet, SoundEvents.f_12314_, 0.7F, 0.6F);
            case "level_sever" -> {
                delay(level, packet, SoundEvents.f_12313_, 0.7F, 1.7F, 2);
                delay(level, packet, SoundEvents.f_144052_, 0.6F, 1.8F, 2);
            }
            case "sun_splitter" -> play(level, packet, SoundEvents.f_11874_, 0.3F, 1.35F);
            case "falling_petals" -> play(level, packet, SoundEvents.f_271307_, 0.9F, 1.1F);
            case "thunder_strike" -> play(level, packet, SoundEvents.f_12089_, 0.22F, 1.9F);
            case "heaven_sunder" -> {
                play(level, packet, SoundEvents.f_12052_, 0.45F, 0.8F);
                delay(level, packet, SoundEvents.f_144243_, 0.5F, 1.4F, 6);
            }
            case "legion" -> {
                play(level, packet, SoundEvents.f_12516_, 0.5F, 1.2F);
                delay(level, packet, SoundEvents.f_12317_, 0.4F, 0.9F, 2);
            }
            case "frost" -> {
                play(level, packet, SoundEvents.f_144053_, 0.6F, 1.5F);
                delay(level, packet, SoundEvents.f_11983_, 0.35F, 1.6F, 13);
            }
            default -> {
            }
        }
    }

    /** Queues a sound at the packet's position, to play the given number of ticks later. */
    private static void delay(ClientLevel level, VictoryVisualPacket packet,
                               net.minecraft.sounds.SoundEvent sound, float volume, float pitch, int ticks) {
        // Due at the current level time plus ticks; it plays in the first end-of-tick pass at or
        // after that time.
        DELAYED.add(new DelayedSound(packet.x(), packet.y(), packet.z(), sound, volume, pitch, level.m_46467_() + ticks));
    }

    private record DelayedSound(double x, double y, double z, net.minecraft.sounds.SoundEvent sound,
                                float volume, float pitch, long at) {
    }

    /**
     * A strike's impact sounds waiting for their time; followUp picks the heavier pair.
     */
    private record ImpactSoundState(VictoryVisualPacket packet, long impactAt, boolean followUp) {
    }

    /**
     * Every sound is played locally at the packet's coordinates, not at the entity's current
     * position.
     */
    private static void play(ClientLevel level, VictoryVisualPacket packet, SoundEvent sound, float volume,
                             float pitch) {
        level.m_7785_(packet.x(), packet.y(), packet.z(), sound, SoundSource.PLAYERS, volume, pitch, false);
    }
}

/*
 * Plays the charge, step, rush, landing, impact and wind sounds for entities on the client. Sounds
 * are driven both by local prediction and by server packets, and the code keeps the two from
 * doubling up. Charge sounds are skipped if the same entity charged within a short window. Step
 * packets are filtered by seed, then turned into scheduled cadences: each plays a step beat and,
 * two ticks later, a rush sound, all driven by tick. All maps are static shared state tied to one
 * ClientLevel, and every entry point calls ensureLevel first so that a new level wipes the old
 * schedules.
 */
package com.example.mymod.yukong.client;

import com.example.mymod.MyMod;
import com.example.mymod.networking.YukongStatePacket;
import com.example.mymod.networking.YukongVisualPacket;
import com.example.mymod.yukong.YukongAttunements;
import com.example.mymod.yukong.YukongTuning;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.resources.sounds.AbstractTickableSoundInstance;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;

public final class YukongSoundController {

    /**
     * Window in ticks within which a CHARGING packet repeats a charge already played for that
     * entity. A predicted charge at tick 100 silences a packet arriving at 114 (14 ≤ 14) but not
     * one at 115.
     */
    private static final int CHARGE_DEDUP_TICKS = 14;
    /**
     * Age in ticks after which step seeds and charge ticks are dropped by tick and
     * trimRecentSteps.
     */
    private static final int SEED_RETENTION_TICKS = 80;
    /**
     * trimRecentSteps evicts the oldest seeds until fewer than this many remain, so after one put
     * the map holds at most 96.
     */
    private static final int MAX_RECENT_STEPS = 96;

    private static final Map<Integer, Long> LAST_CHARGE_TICK = new HashMap<>();
    /**
     * Insertion order matters here: eviction in trimRecentSteps removes the earliest-seen seeds
     * first.
     */
    private static final Map<Long, Long> RECENT_STEP_SEEDS = new LinkedHashMap<>();
    /**
     * Keyed by packet seed for server steps, or by a serial-based key for local strides. Insertion
     * order is the order tick plays them in.
     */
    private static final Map<Long, ScheduledCadence> SCHEDULED_CADENCES = new LinkedHashMap<>();
    private static final Map<Integer, YukongWindSound> WIND = new HashMap<>();

    private static long localCadenceSerial;
    private static ClientLevel activeLevel;

    private YukongSoundController() {
    }

    public static void playPredictedCharge() {
        Minecraft client = Minecraft.m_91087_();
        if (client.f_91073_ == null || client.f_91074_ == null) {
            return;
        }
        ensureLevel(client.f_91073_);
        long now = client.f_91073_.m_46467_();
        // Recording the tick under the local entity's id is what lets onState ignore the server's
        // echo of this same charge.
        LAST_CHARGE_TICK.put(client.f_91074_.m_19879_(), now);
        play(client.f_91073_, client.f_91074_.m_20185_(), client.f_91074_.m_20186_() + 0.72D,
                client.f_91074_.m_20189_(), MyMod.YUKONG_CHARGE_SOUND.get(), YukongTuning.CHARGE_SOUND_VOLUME, YukongTuning.CHARGE_SOUND_PITCH);
    }

    public static void onState(YukongStatePacket packet) {
        if (packet.phase() == YukongStatePacket.Phase.COLLISION_STOP
                || packet.phase() == YukongStatePacket.Phase.CANCELLED
                || packet.phase() == YukongStatePacket.Phase.REJECTED) {
            // 碰撞、取消或被拒绝时，撤销该实体所有尚未播完的节拍。
            SCHEDULED_CADENCES.values().removeIf(cadence -> cadence.entityId == packet.entityId());
        }
        // Any phase other than CHARGING ends here, after the cancellation above has run.
        if (packet.phase() != YukongStatePacket.Phase.CHARGING) {
            return;
        }

        Minecraft client = Minecraft.m_91087_();
        if (client.f_91073_ == null) {
            return;
        }
        ensureLevel(client.f_91073_);
        long now = client.f_91073_.m_46467_();
        Long last = LAST_CHARGE_TICK.get(packet.entityId());
        if (last != null && now - last <= CHARGE_DEDUP_TICKS) {
            return;
        }
        Entity entity = client.f_91073_.m_6815_(packet.entityId());
        if (entity == null) {
            return;
        }
        // The tick is only recorded once the entity is found, so a packet for an unloaded entity
        // does not block a later charge.
        LAST_CHARGE_TICK.put(packet.entityId(), now);
        play(client.f_91073_, entity.m_20185_(), entity.m_20186_() + 0.72D, entity.m_20189_(),
                MyMod.YUKONG_CHARGE_SOUND.get(), YukongTuning.CHARGE_SOUND_VOLUME, YukongTuning.CHARGE_SOUND_PITCH);
    }

    public static void onStep(YukongVisualPacket packet) {
        Minecraft client = Minecraft.m_91087_();
        if (client.f_91073_ == null) {
            return;
        }
        ensureLevel(client.f_91073_);
        long now = client.f_91073_.m_46467_();
        // A seed already seen within the retention window is a duplicate step, and nothing is
        // rescheduled for it.
        if (RECENT_STEP_SEEDS.containsKey(packet.seed())) {
            return;
        }
        trimRecentSteps(now);
        RECENT_STEP_SEEDS.put(packet.seed(), now);
        // The beat never lands in the past. A step that started at tick 500 and arrives at 503
        // plays its beat at 503 and its rush at 505, while one starting at 510 waits until then.
        long impactTick = Math.max(now, packet.startedAt());
        SCHEDULED_CADENCES.put(packet.seed(), new ScheduledCadence(
                packet.entityId(), packet.stepIndex(),
                YukongAttunements.isFinalStride(packet.stepIndex(), packet.attunementMask()),
                packet.x(), packet.y(), packet.z(), impactTick, impactTick + 2L));
    }

    public static void playLocalStride(net.minecraft.world.entity.Entity entity, int strideIndex,
                                       boolean finalStride) {
        Minecraft client = Minecraft.m_91087_();
        if (client.f_91073_ == null) {
            return;
        }
        ensureLevel(client.f_91073_);
        long now = client.f_91073_.m_46467_();
        ScheduledCadence cadence = new ScheduledCadence(entity.m_19879_(), strideIndex,
                finalStride, entity.m_20185_(), entity.m_20186_(), entity.m_20189_(), now, now + 2L);
        // 本地步伐的踏步声立即播放，冲刺声仍交给 tick 按计划补上。
        playImpactBeat(client.f_91073_, cadence);
        // Local keys cycle through 65536 values starting at Long.MIN_VALUE. Because the impact
        // beat has already played, tick only adds the rush two ticks later.
        SCHEDULED_CADENCES.put(Long.MIN_VALUE + (localCadenceSerial++ & 0xffffL), cadence);
    }

    public static void playLanding(net.minecraft.world.entity.Entity entity) {
        if (!(entity.m_9236_() instanceof ClientLevel level)) {
            return;
        }
        ensureLevel(level);
        play(level, entity.m_20185_(), entity.m_20186_() + 0.10D, entity.m_20189_(),
                MyMod.YUKONG_LAND_SOUND.get(), YukongTuning.LAND_SOUND_VOLUME, 1.0F);
    }

    public static void playImpact(net.minecraft.world.entity.Entity entity) {
        if (!(entity.m_9236_() instanceof ClientLevel level)) {
            return;
        }
        ensureLevel(level);
        // The impact ends the stride sequence, so pending beats and rushes for this entity are
        // dropped before the impact sound plays.
        SCHEDULED_CADENCES.values().removeIf(cadence -> cadence.entityId == entity.m_19879_());
        play(level, entity.m_20185_(), entity.m_20186_() + 1.0D, entity.m_20189_(),
                MyMod.YUKONG_IMPACT_SOUND.get(), YukongTuning.IMPACT_SOUND_VOLUME, 1.0F);
    }

    public static void ensureWind(net.minecraft.world.entity.Entity entity) {
        YukongWindSound current = WIND.get(entity.m_19879_());
        // An instance is reused only while it belongs to this exact entity object and has not
        // stopped. Otherwise a fresh one replaces the map entry and is handed to the sound
        // manager.
        if (current != null && current.isFor(entity)) {
            return;
        }
        YukongWindSound sound = new YukongWindSound(entity);
        WIND.put(entity.m_19879_(), sound);
        Minecraft.m_91087_().m_91106_().m_120367_(sound);
    }

    public static void tick(ClientLevel level) {
        ensureLevel(level);
        long now = level.m_46467_();
        Iterator<ScheduledCadence> cadences = SCHEDULED_CADENCES.values().iterator();
        while (cadences.hasNext()) {
            ScheduledCadence cadence = cadences.next();
            // If tick first sees a cadence after both due ticks have passed, the beat and the rush
            // fire in the same pass, beat first.
            if (!cadence.impactPlayed && now >= cadence.impactAtTick) {
                playImpactBeat(level, cadence);
            }
            // The rush follows the entity if it is still loaded in the level, and falls back to
            // the position stored at scheduling time otherwise.
            if (cadence.impactPlayed && now >= cadence.rushAtTick) {
                Entity entity = level.m_6815_(cadence.entityId);
                play(level,
                        entity == null ? cadence.fallbackX : entity.m_20185_(),
                        entity == null ? cadence.fallbackY + 0.90D : entity.m_20186_() + 0.90D,
                        entity == null ? cadence.fallbackZ : entity.m_20189_(),
                        MyMod.YUKONG_RUSH_SOUND.get(), YukongTuning.rushSoundVolume(cadence.finalStride),
                        YukongTuning.rushSoundPitch(cadence.stepIndex, cadence.finalStride));
                // Removal goes through the iterator because the map is modified while it is being
                // walked.
                cadences.remove();
            }
        }

        trimRecentSteps(now);
        LAST_CHARGE_TICK.entrySet().removeIf(entry ->
                now - entry.getValue() > SEED_RETENTION_TICKS);
        // Wind instances whose m_7801_ reports true are dropped, so ensureWind will create a new
        // one next time.
        WIND.values().removeIf(AbstractTickableSoundInstance::m_7801_);
    }

    private static void playImpactBeat(ClientLevel level, ScheduledCadence cadence) {
        // The beat always uses the stored position, never the live entity, lifted slightly by
        // 0.08.
        play(level, cadence.fallbackX, cadence.fallbackY + 0.08D,
                cadence.fallbackZ, MyMod.YUKONG_STEP_SOUND.get(),
                YukongTuning.stepSoundVolume(cadence.finalStride),
                YukongTuning.stepSoundPitch(cadence.stepIndex, cadence.finalStride));
        // Setting the flag is what lets the rush branch in tick fire. It also stops tick from
        // replaying a beat that playLocalStride has already played.
        cadence.impactPlayed = true;
    }

    private static void trimRecentSteps(long now) {
        RECENT_STEP_SEEDS.entrySet().removeIf(entry ->
                now - entry.getValue() > SEED_RETENTION_TICKS);
        // Evicts from the head, the oldest entry, until below the cap, leaving room for the put
        // that follows in onStep. With 96 entries, one is removed.
        while (RECENT_STEP_SEEDS.size() >= MAX_RECENT_STEPS) {
            var iterator = RECENT_STEP_SEEDS.keySet().iterator();
            if (!iterator.hasNext()) {
                break;
            }
            iterator.next();
            iterator.remove();
        }
    }

    private static void play(ClientLevel level, double x, double y, double z, SoundEvent sound,
                             float volume, float pitch) {
        level.m_7785_(x, y, z, sound, SoundSource.PLAYERS, volume, pitch, false);
    }

    /**
     * Identity comparison: any different ClientLevel instance resets all state before it is
     * adopted.
     */
    private static void ensureLevel(ClientLevel level) {
        if (activeLevel == level) {
            return;
        }
        clear();
        activeLevel = level;
    }

    /**
     * Also clears activeLevel, so the next entry point re-adopts whatever level it is given.
     */
    public static void clear() {
        LAST_CHARGE_TICK.clear();
        RECENT_STEP_SEEDS.clear();
        SCHEDULED_CADENCES.clear();
        WIND.clear();
        activeLevel = null;
    }

    /**
     * One scheduled step: a beat at impactAtTick, then a rush at rushAtTick once the beat has
     * played.
     */
    private static final class ScheduledCadence {
        private final int entityId;
        private final int stepIndex;
        private final boolean finalStride;
        private final double fallbackX;
        private final double fallbackY;
        private final double fallbackZ;
        private final long impactAtTick;
        private final long rushAtTick;
        /**
         * The only mutable field, and it goes only from false to true.
         */
        private boolean impactPlayed;

        private ScheduledCadence(int entityId, int stepIndex, boolean finalStride,
                                 double fallbackX, double fallbackY, double fallbackZ,
                                 long impactAtTick, long rushAtTick) {
            this.entityId = entityId;
            this.stepIndex = stepIndex;
            this.finalStride = finalStride;
            this.fallbackX = fallbackX;
            this.fallbackY = fallbackY;
            this.fallbackZ = fallbackZ;
            this.impactAtTick = impactAtTick;
            this.rushAtTick = rushAtTick;
        }
    }
}

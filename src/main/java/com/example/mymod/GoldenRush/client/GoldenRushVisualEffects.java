/*
 * Turns GoldenRushVisualPacket messages into client-side visual state, ages that state each client
 * tick, and draws it during level rendering. handle() switches on the packet's effect type and
 * fills the keyed maps and lists (choirs, rushes, scars, brands, seals, bolts, flashes, motions,
 * pending sounds), then trims them. onClientTick drops expired or orphaned entries, samples live
 * rushes and fires delayed sounds, and onRenderLevel passes what remains to the HymnRenderer,
 * RushRenderer and ConvictionRenderer drawing methods. All state is static and client-only, and it
 * is cleared whenever the level object changes or the player logs out.
 */
package com.example.mymod.GoldenRush.client;

import com.example.mymod.GoldenRush.GoldenRushBalance;
import com.example.mymod.MyMod;
import com.example.mymod.client.FovKicks;
import com.example.mymod.client.ShaderCompat;
import com.example.mymod.networking.GoldenRushVisualPacket;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.client.event.ViewportEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Vector3f;

@Mod.EventBusSubscriber(modid = "fantasyweapons", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class GoldenRushVisualEffects {
    /**
     * Holds only static state and handlers, so it is never instantiated.
     */
    private GoldenRushVisualEffects() {
    }

    static {
        // Runs as the class loads and hands onRenderLevel to ShaderCompat.replayInLatePass;
        // onRenderLevel checks ShaderCompat.skipStage before doing anything.
        ShaderCompat.replayInLatePass(GoldenRushVisualEffects::onRenderLevel);
    }

    /**
     * Compared against squared distances so culling needs no square root; 128 * 128 = 16384, a
     * 128-block radius.
     */
    private static final double MAX_RENDER_DISTANCE_SQR = 128.0 * 128.0;
    private static final int MAX_THRUSTS = 96;
    private static final int MAX_FLASHES = 96;
    /**
     * trim() also uses this cap for SCARS and SOUNDS, not only for BOLTS.
     */
    private static final int MAX_BOLTS = 8;
    /**
     * Added to now when a rush starts with strength at least 0.5, so peakHymnRemaining reports up
     * to 200 ticks afterwards.
     */
    private static final double PEAK_HYMN_TICKS = 200.0;

    private static final DustParticleOptions GOLD_DUST =
            new DustParticleOptions(new Vector3f(1.0F, 0.70F, 0.16F), 0.75F);
    private static final DustParticleOptions PALE_DUST =
            new DustParticleOptions(new Vector3f(1.0F, 0.94F, 0.66F), 0.55F);

    // ---------- State -------------------------------------------------------------

    private static final Map<Integer, HymnRenderer.Choir> CHOIRS = new HashMap<>();
    /**
     * Ordered oldest first; trim() removes from the front, so the newest thrusts survive.
     */
    private static final List<HymnRenderer.Thrust> THRUSTS = new ArrayList<>();
    /**
     * Keyed by actor entity id, so each actor has at most one live rush; a replaced or ended rush
     * moves to SCARS and keeps fading there.
     */
    private static final Map<Integer, RushRenderer.Rush> RUSHES = new HashMap<>();
    private static final List<RushRenderer.Rush> SCARS = new ArrayList<>();
    /**
     * Keyed by the struck target's id, not the actor's, so a second hit on the same target
     * replaces its brand.
     */
    private static final Map<Integer, RushRenderer.Brand> BRANDS = new HashMap<>();
    /**
     * Keyed by target id; each seal's ownerId records which actor placed it, and case 10 and
     * tickSeals both check it.
     */
    private static final Map<Integer, ConvictionRenderer.Seal> SEALS = new HashMap<>();
    private static final List<ConvictionRenderer.Bolt> BOLTS = new ArrayList<>();
    private static final List<RadianceFlash> FLASHES = new ArrayList<>();
    private static final Map<Integer, Motion> MOTIONS = new HashMap<>();
    /**
     * Maps actor id to the level time at which the peak state ends; entries are dropped in
     * onClientTick once now passes them.
     */
    private static final Map<Integer, Double> PEAK_UNTIL = new HashMap<>();
    private static final List<PendingSound> SOUNDS = new ArrayList<>();
    /**
     * Filled through queueSpear and emptied after every rendered frame, so a spear is drawn only
     * in frames where it was queued again.
     */
    private static final Map<Integer, ConvictionRenderer.SpearFrame> SPEARS = new HashMap<>();

    // ---------- Packet intake -----------------------------------------------------

    public static void handle(GoldenRushVisualPacket packet) {
        // Packets arriving with no level are dropped rather than queued.
        Minecraft mc = Minecraft.m_91087_();
        ClientLevel level = mc.f_91073_;
        if (level == null) {
            return;
        }
        // Must run before any insertion, because a changed level wipes all maps; otherwise entries
        // from the previous level would mix with new ones.
        ensureLevel(level);

        double now = level.m_46467_();
        int id = packet.actorId();
        Vec3 origin = new Vec3(packet.x(), packet.y(), packet.z());
        Vec3 direction = normalizeDirection(packet);
        // Seeding from the packet makes the particle burst and pitch jitter repeat identically for
        // the same seed.
        RandomSource random = RandomSource.m_216335_(packet.seed());
        boolean self = mc.f_91074_ != null && id == mc.f_91074_.m_19879_();

        switch (packet.effectType()) {
            // Start chant: an existing choir that is still chanting is kept, so repeated start
            // packets do not restart its timing.
            case 0 -> {
                HymnRenderer.Choir existing = CHOIRS.get(id);
                if (existing == null || !existing.chanting()) {
                    CHOIRS.put(id, new HymnRenderer.Choir(now));
                }
            }
            // Stop chant only marks stopTick; the choir stays until finished(now) lets
            // onClientTick remove it.
            case 1 -> {
                HymnRenderer.Choir existing = CHOIRS.get(id);
                if (existing != null && existing.chanting()) {
                    existing.stopTick = now;
                }
            }
            case 2 ->
                onHymnStrike(level, packet, id, origin, direction, now, self);
            // Rush start: any rush the actor already had is closed and kept as a scar before the
            // new one takes its slot.
            case 3 -> {
                RushRenderer.Rush previous = RUSHES.remove(id);
                if (previous != null) {
                    previous.close(now);
                    SCARS.add(previous);
                }
                RUSHES.put(id, new RushRenderer.Rush(id, origin, direction, now,
                        packet.variant() == 1, packet.seed()));
                if (packet.strength() >= 0.5F) {
                    PEAK_UNTIL.put(id, now + PEAK_HYMN_TICKS);
                }
                // Clears a pending THROW or PURSUIT motion so the rush pose is not mixed with it.
                MOTIONS.remove(id);
                addFlash(RadianceFlash.Kind.RUSH_START, id, origin, direction, now, 7.0, 1.0F, packet.seed());
                spawnBurst(level, origin, direction, random, 16, 0.14);
            }
            // Rush hit: bit 0 of variant marks a refocus, which dims the hit flash (strength 1.0
            // gives 0.6), adds a detonation flash with a different seed, and spawns 16 particles
            // instead of 9.
            case 4 -> {
                int target = packet.firstTarget();
                boolean refocus = (packet.variant() & 1) != 0;
                addFlash(RadianceFlash.Kind.RUSH_HIT, target, origin, direction, now, 7.0,
                        packet.strength() * (refocus ? 0.6F : 1.0F), packet.seed());
                if (refocus) {
                    addFlash(RadianceFlash.Kind.RUSH_DETONATE, target, origin, direction, now, 8.0,
                            1.0F, packet.seed() ^ 0x3C6EF372L);
                    playLocal(level, origin, SoundEvents.f_11934_, 0.4F, 1.35F);
                }
                // Negative target ids carry no entity, so no brand is stored for them.
                if (target >= 0) {
                    BRANDS.put(target, new RushRenderer.Brand(id, now, packet.seed()));
                }
                spawnBurst(level, origin, direction, random, refocus ? 16 : 9, 0.16);
                playLocal(level, origin, SoundEvents.f_12314_, 0.6F, 1.35F);
            }
            // Rush end: the sound is placed halfway between the rush's first sample and the end
            // point and is queued 7 ticks later, with pitch between 1.55 and 1.8 by the random
            // roll.
            case 5 -> {
                RushRenderer.Rush rush = RUSHES.remove(id);
                if (rush != null) {
                    rush.close(now);
                    SCARS.add(rush);
                    Vec3 soundAt = rush.samples.get(0).position().m_82549_(origin).m_82490_(0.5);
                    SOUNDS.add(new PendingSound(soundAt, now + 7.0, SoundEvents.f_12090_, 0.2F,
                            1.55F + random.m_188501_() * 0.25F));
                }
                addFlash(RadianceFlash.Kind.RUSH_END, id, origin, direction, now, 7.0, 1.0F, packet.seed());
                spawnBurst(level, origin, direction, random, 10, 0.12);
            }
            // Spear release starts a 9-tick THROW motion that motion(id) exposes to animation
            // code.
            case 6 -> {
                addFlash(RadianceFlash.Kind.SPEAR_RELEASE, id, origin, direction, now, 7.0, 1.0F, packet.seed());
                MOTIONS.put(id, new Motion(MotionType.THROW, now, 9.0));
            }
            // Spear impact: variant 1 with a real target seals it; every other case shatters, with
            // particles thrown against the travel direction.
            case 7 -> {
                int target = packet.firstTarget();
                if (packet.variant() == 1 && target >= 0) {
                    SEALS.put(target, new ConvictionRenderer.Seal(id, now));
                    addFlash(RadianceFlash.Kind.SPEAR_SEAL, target, origin, direction, now, 9.0, 1.0F,
                            packet.seed());
                    spawnBurst(level, origin, direction, random, 14, 0.14);
                    playLocal(level, origin, SoundEvents.f_12514_, 0.85F, 1.5F);
                } else {
                    addFlash(RadianceFlash.Kind.SPEAR_SHATTER, target, origin, direction, now, 6.0,
                            packet.strength(), packet.seed());
                    spawnBurst(level, origin, direction.m_82490_(-1.0), random, 8, 0.1);
                    playLocal(level, origin, SoundEvents.f_144242_, 0.6F, 1.6F);
                }
            }
            // Pursuit departure: strength carries the bolt length and is clamped, so 200 gives 160
            // and -5 gives 0; the bolt runs from origin along the normalized direction.
            case 8 -> {
                double distance = Mth.m_14036_(packet.strength(), 0.0F, 160.0F);
                BOLTS.add(new ConvictionRenderer.Bolt(origin, origin.m_82549_(direction.m_82490_(distance)),
                        now, packet.seed()));
                // Only one bolt is added per packet, so dropping the oldest keeps the list at
                // MAX_BOLTS.
                if (BOLTS.size() > MAX_BOLTS) {
                    BOLTS.remove(0);
                }
                addFlash(RadianceFlash.Kind.PURSUIT_DEPART, id, origin, direction, now, 6.0, 1.0F, packet.seed());
                // firstTarget may name no seal; consume is applied only when one exists.
                ConvictionRenderer.Seal consumed = SEALS.get(packet.firstTarget());
                if (consumed != null) {
                    consumed.consume(now);
                }
                MOTIONS.put(id, new Motion(MotionType.PURSUIT, now, 9.0));
            }
            // Judgment flash: strength 0.9 or more gives full intensity 1.0, lower gives 0.55, and
            // it lasts 13 ticks.
            case 9 ->
                {
                    addFlash(RadianceFlash.Kind.JUDGMENT, packet.firstTarget(), origin, direction, now,
                            13.0, packet.strength() >= 0.9F ? 1.0F : 0.55F, packet.seed());
                    spawnBurst(level, origin, direction, random, 22, 0.2);
                    playLocal(level, origin, SoundEvents.f_12521_, 0.66F, 1.74F);
                }
            // Release: only the seal's own owner can expire it, so a packet from another actor
            // does nothing.
            case 10 -> {
                ConvictionRenderer.Seal leash = SEALS.get(packet.firstTarget());
                if (leash != null && leash.ownerId == id) {
                    leash.expireBy(now);
                }
            }
            // Unknown effect types return here and skip trim(), since they add nothing.
            default -> {
                return;
            }
        }
        trim();
    }

    /**
     * Strike packets may arrive with no chant in progress; a fresh choir is created so strike
     * counting starts at once.
     */
    private static void onHymnStrike(ClientLevel level, GoldenRushVisualPacket packet, int id, Vec3 origin,
                                     Vec3 direction, double now, boolean self) {
        HymnRenderer.Choir choir = CHOIRS.get(id);
        if (choir == null || !choir.chanting()) {
            choir = new HymnRenderer.Choir(now);
            CHOIRS.put(id, choir);
        }
        // The threshold is at least 3 (variant 1 gives 3, variant 5 gives 5) and feeds both the
        // strike duration and hymnTier.
        int threshold = Math.max(3, packet.variant());
        choir.lastStrike = now;
        choir.strikeDuration = threshold;
        // strikeIndex increases on every strike of one choir and is passed to HymnRenderer.plan.
        choir.strikeIndex++;
        choir.tier = GoldenRushBalance.hymnTier(threshold);
        choir.ratio = Mth.m_14036_(packet.strength(), 0.0F, 1.0F);

        int[] targets = packet.targets();
        Vec3[] points = new Vec3[targets.length];
        // Target ids that no longer resolve leave a null point in the same slot, so targets and
        // points stay index-aligned for plan().
        for (int i = 0; i < targets.length; i++) {
            Entity entity = level.m_6815_(targets[i]);
            points[i] = entity == null ? null : center(entity, 1.0F);
        }
        // Lets plan() tell when the striking actor is the local player seen in first person.
        boolean selfInView = self && firstPerson();
        THRUSTS.addAll(HymnRenderer.plan(id, origin, direction, choir.ratio, threshold, choir.strikeIndex,
                targets, points, now, packet.seed(), selfInView));
        // Pitch rises with the charge ratio: ratio 0 gives 1.1, ratio 1 gives 1.7.
        playLocal(level, origin, SoundEvents.f_12520_, 0.22F,
                1.1F + choir.ratio * 0.6F);
    }

    /**
     * A near-zero direction (squared length below 1e-6) would not normalize, so it falls back to
     * +Z; (3, 0, 4) becomes (0.6, 0, 0.8).
     */
    private static Vec3 normalizeDirection(GoldenRushVisualPacket packet) {
        Vec3 direction = new Vec3(packet.directionX(), packet.directionY(), packet.directionZ());
        if (direction.m_82556_() < 1.0E-6) {
            direction = new Vec3(0.0, 0.0, 1.0);
        }
        return direction.m_82541_();
    }

    private static void addFlash(RadianceFlash.Kind kind, int entityId, Vec3 center, Vec3 direction,
                                 double now, double lifetime, float strength, long seed) {
        FLASHES.add(new RadianceFlash(kind, entityId, center, direction, now, lifetime, strength, seed));
    }

    /**
     * Called by other renderers each frame; the last frame queued for an entity id wins.
     */
    static void queueSpear(int entityId, ConvictionRenderer.SpearFrame frame) {
        SPEARS.put(entityId, frame);
    }

    // ---------- Ticking -----------------------------------------------------------

    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        // Acts once per tick, at the END phase.
        if (event.phase != TickEvent.Phase.END) {
            return;
        }
        Minecraft mc = Minecraft.m_91087_();
        ClientLevel level = mc.f_91073_;
        // Leaving a level empties all state, so nothing lingers into the next world.
        if (level == null) {
            clearAll();
            return;
        }
        ensureLevel(level);
        // While paused nothing ages, so effects resume where they stopped.
        if (mc.m_91104_()) {
            return;
        }
        double now = level.m_46467_();

        // Choirs go when their actor is missing or fails the m_6084_ check, or when the choir has
        // finished.
        CHOIRS.entrySet().removeIf(entry -> {
            Entity e = level.m_6815_(entry.getKey());
            return e == null || !e.m_6084_() || entry.getValue().finished(now);
        });

        for (Iterator<Map.Entry<Integer, RushRenderer.Rush>> iterator = RUSHES.entrySet().iterator(); iterator.hasNext(); ) {
            RushRenderer.Rush rush = iterator.next().getValue();
            Entity entity = level.m_6815_(rush.actorId);
            // A rush outlives its end time by 2 ticks before closing; it is then sealed with close
            // and kept in SCARS to fade.
            if (entity == null || !entity.m_6084_() || now > rush.end + 2.0) {
                rush.close(now);
                SCARS.add(rush);
                iterator.remove();
                continue;
            }
            Vec3 center = center(entity, 1.0F);
            rush.sample(center, now);
            // Adds a ring flash every 3 ticks while the rush lasts; ring flashes use seed 0, so
            // they all share that seed.
            if (now >= rush.nextRing) {
                addFlash(RadianceFlash.Kind.RUSH_RING, rush.actorId, center, rush.direction, now, 6.0, 1.0F, 0L);
                rush.nextRing = now + 3.0;
            }
            if (level.f_46441_.m_188503_(2) == 0) {
                // Dust is spawned 0.6 to 1.6 blocks behind the actor, against the rush direction,
                // so it trails the motion.
                Vec3 spawn = center.m_82546_(rush.direction.m_82490_(0.6 + level.f_46441_.m_188500_()));
                level.m_7106_(level.f_46441_.m_188503_(3) == 0 ? PALE_DUST : GOLD_DUST,
                        spawn.f_82479_, spawn.f_82480_, spawn.f_82481_,
                        0.0, 0.01, 0.0);
            }
        }
        SCARS.removeIf(rush -> rush.finished(now));
        THRUSTS.removeIf(thrust -> thrust.finished(now));
        FLASHES.removeIf(flash -> flash.finished(now));
        BOLTS.removeIf(bolt -> bolt.finished(now));
        MOTIONS.entrySet().removeIf(entry -> entry.getValue().finished(now));
        // PEAK_UNTIL holds an end time, not a duration, so an entry expires as soon as now passes
        // it.
        PEAK_UNTIL.entrySet().removeIf(entry -> now > entry.getValue());
        BRANDS.entrySet().removeIf(entry -> {
            Entity e = level.m_6815_(entry.getKey());
            return e == null || !e.m_6084_() || entry.getValue().finished(now);
        });
        tickSeals(mc, level, now);

        // Sounds are played once, on the first tick at or after their scheduled time, then
        // removed.
        for (Iterator<PendingSound> iterator = SOUNDS.iterator(); iterator.hasNext(); ) {
            PendingSound sound = iterator.next();
            if (now < sound.tick) {
                continue;
            }
            playLocal(level, sound.position, sound.sound, sound.volume, sound.pitch);
            iterator.remove();
        }
    }

    /**
     * Reconciles the local player's own seals with the signpost data kept on their item stacks.
     */
    private static void tickSeals(Minecraft mc, ClientLevel level, double now) {
        Player self = mc.f_91074_;
        for (Iterator<Map.Entry<Integer, ConvictionRenderer.Seal>> iterator = SEALS.entrySet().iterator(); iterator.hasNext(); ) {
            Map.Entry<Integer, ConvictionRenderer.Seal> entry = iterator.next();
            ConvictionRenderer.Seal seal = entry.getValue();
            Entity target = level.m_6815_(entry.getKey());
            if (target == null || !target.m_6084_() || seal.finished(now)) {
                iterator.remove();
                continue;
            }
            // Only seals owned by the local player that are not yet consumed (consumed below 0)
            // and older than 5 ticks are checked against the inventory.
            if (self == null || seal.ownerId != self.m_19879_() || seal.consumed >= 0 || now <= seal.start + 5) {
                continue;
            }
            long expiresAt = signpostExpiry(self, target.m_20148_());
            // No matching stack means the seal is expired at once; otherwise expiry can only move
            // earlier, e.g. expire 400 and stack timer 350 give 350.
            if (expiresAt < 0L) {
                seal.expireBy(now);
            } else {
                seal.expire = Math.min(seal.expire, expiresAt);
            }
        }
    }

    /**
     * Scans every inventory slot and returns the timer from the first stack that passes the
     * GOLDEN_RUSH test, has a tag, and has a signpost target equal to targetUuid; -1 if none
     * matches.
     */
    static long signpostExpiry(Player player, UUID targetUuid) {
        for (int i = 0; i < player.m_150109_().m_6643_(); i++) {
            ItemStack stack = player.m_150109_().m_8020_(i);
            if (!stack.m_150930_(MyMod.GOLDEN_RUSH.get()) || !stack.m_41782_()) {
                continue;
            }
            CompoundTag tag = stack.m_41783_();
            if (tag.m_128403_("mymod:signpost_target")
                    && targetUuid.equals(tag.m_128342_("mymod:signpost_target"))) {
                return tag.m_128454_("mymod:signpost_timer");
            }
        }
        return -1L;
    }

    // ---------- Rendering ---------------------------------------------------------

    @SubscribeEvent
    public static void onRenderLevel(RenderLevelStageEvent event) {
        if (ShaderCompat.skipStage()) {
            return;
        }
        // Draws only at the AFTER_WEATHER stage, so the work runs once per frame.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_WEATHER) {
            return;
        }
        Minecraft mc = Minecraft.m_91087_();
        ClientLevel level = mc.f_91073_;
        // SPEARS is cleared even on early exit so queued frames never carry into a later frame.
        if (level == null || isIdle()) {
            SPEARS.clear();
            return;
        }
        float partialTick = event.getPartialTick();
        // Adding partialTick gives a fractional time, so animations move smoothly between ticks.
        double now = level.m_46467_() + partialTick;
        Vec3 camera = event.getCamera().m_90583_();
        Entity cameraEntity = mc.m_91288_();
        boolean firstPerson = firstPerson();
        RadianceBrush r = RadianceBrush.begin(event.getPoseStack(), camera);

        for (Map.Entry<Integer, HymnRenderer.Choir> entry : CHOIRS.entrySet()) {
            Entity entity = level.m_6815_(entry.getKey());
            // A choir is skipped for a non-living entity, for the first-person camera holder, when
            // the m_20177_ test against the client's player passes, or beyond 128 blocks.
            if (!(entity instanceof LivingEntity living) || isFirstPersonSelf(entity, cameraEntity, firstPerson)
                    || mc.f_91074_ != null && entity.m_20177_(mc.f_91074_)
                    || entity.m_20238_(camera) > MAX_RENDER_DISTANCE_SQR) {
                continue;
            }
            HymnRenderer.renderChoir(r, living, entry.getValue(), now, partialTick,
                    peakHymnRemaining(entry.getKey(), now) > 0.0);
        }

        for (HymnRenderer.Thrust thrust : THRUSTS) {
            if (thrust.eye().m_82557_(camera) > MAX_RENDER_DISTANCE_SQR) {
                continue;
            }
            HymnRenderer.renderThrust(r, level, thrust, now, partialTick);
        }

        // Live rushes and fading scars share one draw path.
        for (RushRenderer.Rush rush : RUSHES.values()) {
            renderRush(r, level, rush, now, partialTick, cameraEntity, firstPerson);
        }
        for (RushRenderer.Rush rush : SCARS) {
            renderRush(r, level, rush, now, partialTick, cameraEntity, firstPerson);
        }

        for (Map.Entry<Integer, RushRenderer.Brand> entry : BRANDS.entrySet()) {
            Entity entity = level.m_6815_(entry.getKey());
            if (entity == null || entity.m_20238_(camera) > MAX_RENDER_DISTANCE_SQR
                    || isFirstPersonSelf(entity, cameraEntity, firstPerson)) {
                continue;
            }
            RushRenderer.renderBrand(r, entity, entry.getValue(), now, partialTick);
        }

        for (Map.Entry<Integer, ConvictionRenderer.Seal> entry : SEALS.entrySet()) {
            Entity entity = level.m_6815_(entry.getKey());
            if (entity == null || entity.m_20238_(camera) > MAX_RENDER_DISTANCE_SQR
                    || isFirstPersonSelf(entity, cameraEntity, firstPerson)) {
                continue;
            }
            ConvictionRenderer.renderSeal(r, entity, entry.getValue(), now, partialTick);
        }

        for (ConvictionRenderer.Bolt bolt : BOLTS) {
            ConvictionRenderer.renderBolt(r, bolt, now);
        }
        for (ConvictionRenderer.SpearFrame frame : SPEARS.values()) {
            ConvictionRenderer.renderSpear(r, frame, now);
        }
        // Spear frames last one frame; queueSpear must be called again before the next render.
        SPEARS.clear();

        for (RadianceFlash flash : FLASHES) {
            if (flash.center().m_82557_(camera) > MAX_RENDER_DISTANCE_SQR) {
                continue;
            }
            // Negative entity ids mean the flash is not tied to an entity.
            Entity entity = flash.entityId() >= 0 ? level.m_6815_(flash.entityId()) : null;
            boolean self = entity != null && isFirstPersonSelf(entity, cameraEntity, firstPerson);
            // Every flash is passed to both renderers.
            RushRenderer.renderFlash(r, level, flash, now, self);
            ConvictionRenderer.renderFlash(r, level, flash, now, self);
        }

        // Must run after all drawing; every draw call above goes through r.
        r.finish();
    }

    private static void renderRush(RadianceBrush r, ClientLevel level, RushRenderer.Rush rush, double now,
                                   float partialTick, Entity cameraEntity, boolean firstPerson) {
        // Culled by the newest sample's distance; this reads the last element, so a rush must hold
        // at least one sample.
        if (rush.samples.get(rush.samples.size() - 1).position().m_82557_(r.camera()) > MAX_RENDER_DISTANCE_SQR) {
            return;
        }
        Entity entity = level.m_6815_(rush.actorId);
        boolean inView = entity != null && isFirstPersonSelf(entity, cameraEntity, firstPerson);
        RushRenderer.renderRush(r, level, rush, now, partialTick, inView);
    }

    /**
     * MOTIONS, PEAK_UNTIL and SOUNDS are not checked, since none of them is drawn here.
     */
    private static boolean isIdle() {
        return CHOIRS.isEmpty() && THRUSTS.isEmpty() && RUSHES.isEmpty() && SCARS.isEmpty()
                && BRANDS.isEmpty() && SEALS.isEmpty() && BOLTS.isEmpty() && FLASHES.isEmpty()
                && SPEARS.isEmpty();
    }

    // ---------- FOV pose ----------------------------------------------------------

    @SubscribeEvent
    public static void onComputeFov(ViewportEvent.ComputeFov event) {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91074_ == null || mc.f_91073_ == null) {
            return;
        }
        // Only the local player's own live rush widens the field of view.
        RushRenderer.Rush rush = RUSHES.get(mc.f_91074_.m_19879_());
        if (rush == null) {
            return;
        }
        double time = mc.f_91073_.m_46467_() + event.getPartialTick();
        // poseWeight scales a 7-degree kick; a weight of 0.5 offers 3.5 degrees.
        FovKicks.offerDegrees(event, 7.0 * rush.poseWeight(time));
    }

    // ---------- Shared geometry ---------------------------------------------------

    static Vec3 center(Entity entity, float partialTick) {
        // Lifts the position obtained for partialTick by half of m_20206_, giving the entity's
        // mid-height point used for flashes, rush samples and strike targets.
        return entity.m_20318_(partialTick).m_82520_(0.0, entity.m_20206_() * 0.5, 0.0);
    }

    static boolean firstPerson() {
        return Minecraft.m_91087_().f_91066_.m_92176_().m_90612_();
    }

    /**
     * Hides effects on the viewer's own entity only in first person; in third person they are
     * drawn.
     */
    private static boolean isFirstPersonSelf(Entity entity, Entity cameraEntity, boolean firstPerson) {
        return firstPerson && entity == cameraEntity;
    }

    // ---------- Animation read API ------------------------------------------------

    static HymnRenderer.Choir choir(int id) {
        return CHOIRS.get(id);
    }

    static RushRenderer.Rush rush(int id) {
        return RUSHES.get(id);
    }

    static Motion motion(int id) {
        return MOTIONS.get(id);
    }

    /**
     * Returns ticks left, never negative: end time 300 at now 250 gives 50, at now 310 gives 0.
     */
    public static double peakHymnRemaining(int id, double now) {
        Double until = PEAK_UNTIL.get(id);
        return until == null ? 0.0 : Math.max(0.0, until - now);
    }

    public static double lastStrike(int id) {
        HymnRenderer.Choir choir = CHOIRS.get(id);
        // With no choir it returns -1000, so now minus lastStrike stays large and reads as long
        // ago.
        return choir == null ? -1000.0 : choir.lastStrike;
    }

    public static boolean chanting(int id) {
        HymnRenderer.Choir choir = CHOIRS.get(id);
        return choir != null && choir.chanting();
    }

    static double now(float partialTick) {
        ClientLevel level = Minecraft.m_91087_().f_91073_;
        // Gives 0 with no level, so callers get a number and not an exception.
        return level == null ? 0.0 : level.m_46467_() + partialTick;
    }

    // ---------- Low-level helpers -------------------------------------------------

    private static void spawnBurst(ClientLevel level, Vec3 center, Vec3 direction, RandomSource random,
                                   int count, double speed) {
        // Every third particle (i = 0, 3, 6, …) uses the pale dust, so a 9-particle burst has 3
        // pale and 6 gold.
        for (int i = 0; i < count; i++) {
            // A random spread scaled by speed*(0.4 + roll), plus a drift of speed*0.35 along
            // direction; with speed 0.14 the drift is 0.049 per tick.
            Vec3 velocity = new Vec3(random.m_188500_() - 0.5, random.m_188500_() - 0.3, random.m_188500_() - 0.5)
                    .m_82541_().m_82490_(speed * (0.4 + random.m_188500_())).m_82549_(direction.m_82490_(speed * 0.35));
            level.m_7106_(i % 3 == 0 ? PALE_DUST : GOLD_DUST,
                    center.f_82479_, center.f_82480_, center.f_82481_,
                    velocity.f_82479_, velocity.f_82480_, velocity.f_82481_);
        }
    }

    private static void playLocal(ClientLevel level, Vec3 position, SoundEvent sound, float volume, float pitch) {
        // Plays through the PLAYERS sound source with distance delay off (false).
        level.m_7785_(position.f_82479_, position.f_82480_, position.f_82481_,
                sound, SoundSource.PLAYERS, volume, pitch, false);
    }

    /**
     * Drops the oldest entries from the front of each list; e.g. 100 thrusts lose the first 4 and
     * keep the newest 96.
     */
    private static void trim() {
        if (THRUSTS.size() > MAX_THRUSTS) {
            THRUSTS.subList(0, THRUSTS.size() - MAX_THRUSTS).clear();
        }
        if (FLASHES.size() > MAX_FLASHES) {
            FLASHES.subList(0, FLASHES.size() - MAX_FLASHES).clear();
        }
        // SCARS and SOUNDS share the MAX_BOLTS cap of 8.
        if (SCARS.size() > MAX_BOLTS) {
            SCARS.subList(0, SCARS.size() - MAX_BOLTS).clear();
        }
        if (SOUNDS.size() > MAX_BOLTS) {
            SOUNDS.subList(0, SOUNDS.size() - MAX_BOLTS).clear();
        }
    }

    /**
     * Tracks which level the current state belongs to; null after clearAll.
     */
    private static ClientLevel lastLevel;

    private static void ensureLevel(ClientLevel level) {
        // The level is compared by identity, so any new ClientLevel object, such as after a
        // dimension change, wipes all effect state.
        if (lastLevel != level) {
            clearAll();
            lastLevel = level;
        }
    }

    private static void clearAll() {
        CHOIRS.clear();
        THRUSTS.clear();
        RUSHES.clear();
        SCARS.clear();
        BRANDS.clear();
        SEALS.clear();
        BOLTS.clear();
        FLASHES.clear();
        MOTIONS.clear();
        PEAK_UNTIL.clear();
        SOUNDS.clear();
        SPEARS.clear();
        // Resetting to null makes the next ensureLevel call record the level again.
        lastLevel = null;
    }

    @SubscribeEvent
    public static void onLogout(ClientPlayerNetworkEvent.LoggingOut event) {
        clearAll();
    }

    enum MotionType { THROW, PURSUIT }

    /**
     * A timed pose phase for animation reads; progress runs from 0 to 1, e.g. start 100, duration
     * 9, now 104.5 gives 0.5.
     */
    record Motion(MotionType type, double start, double duration) {
        float progress(double now) {
            return Mth.m_14036_((float) ((now - start) / duration), 0.0F, 1.0F);
        }

        /**
         * Strictly greater, so the final tick start + duration still counts as active.
         */
        boolean finished(double now) {
            return now > start + duration;
        }
    }

    /**
     * A sound held until level time reaches tick, then played once by onClientTick.
     */
    private record PendingSound(Vec3 position, double tick, SoundEvent sound, float volume, float pitch) {
    }
}

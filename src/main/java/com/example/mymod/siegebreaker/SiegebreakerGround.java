/*
 * Keeps a list of standing quakes for each dimension; each quake belongs to one wielder and holds
 * a DungeonPersistentEffects registration whose callback drops it from its list. quakeSlam,
 * killQuake and previewQuake create quakes, and quakeSlam merges the new one with touching quakes
 * of the same wielder. At the end of each server level tick, tick merges touching quakes and
 * pulses those that are due. A pulse runs shock, which hurts and pulls living targets through
 * deal, then steps the quake down or finishes it at body.ends. Ground and Impact packets keep
 * nearby clients in step. Because damage can end a registration, active() is checked again after
 * each shock and hit.
 */
package com.example.mymod.siegebreaker;

import com.example.mymod.ModDamageSources;
import com.example.mymod.combat.BossTargetRules;
import com.example.mymod.combat.UnifiedDamageService;
import com.example.mymod.dungeon.DungeonPersistentEffects;
import com.example.mymod.networking.ModMessages;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.enchantment.Enchantments;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "fantasyweapons")
public final class SiegebreakerGround {
    /** How often, in ticks, every live quake's state is resent to nearby clients. */
    private static final int RETELL_TICKS = 40;

    /** One standing quake. */
    private static final class Quake {
        /**
         * Taken from nextId; used in packets and as the last tie-break in greater.
         */
        final int id;
        /** The wielder; a quake only merges with the same wielder's quakes. */
        final UUID owner;
        final Vec3 at;
        /** The wielder's sharpness, kept for the rumbles this quake drops. */
        int sharpness;
        /**
         * Chain is passed to the rules for merging and stepping down, and marks the client packet.
         */
        final boolean chain;
        final SiegebreakerRules.QuakeBody body;
        /** The tick of the next pulse. */
        long nextPulse;
        /** Kills this quake has made; a rumble is dropped for every fourth. */
        int kills;
        /** Detaches this quake from its wielder and ends it. */
        DungeonPersistentEffects.Registration registration;

        /**
         * registration is left null here and set by addQuake, which must run before anything reads
         * it.
         */
        Quake(int id, UUID owner, Vec3 at, int sharpness, boolean chain,
                SiegebreakerRules.QuakeBody body, long nextPulse) {
            this.id = id;
            this.owner = owner;
            this.at = at;
            this.sharpness = sharpness;
            this.chain = chain;
            this.body = body;
            this.nextPulse = nextPulse;
        }

        /** Whether the two bodies touch, by flat distance, height difference and radii. */
        boolean touches(Quake other) {
            // Only the horizontal distance goes through the square root; the height difference is
            // passed signed and separately.
            double dx = this.at.f_82479_ - other.at.f_82479_;
            double dz = this.at.f_82481_ - other.at.f_82481_;
            return SiegebreakerRules.quakesTouch(Math.sqrt(dx * dx + dz * dz),
                    this.at.f_82480_ - other.at.f_82480_, this.body.radius(), other.body.radius());
        }
    }

    /** The quakes standing in one dimension. */
    private static final class Field {
        /**
         * touchMerge scans pairs in this list's order, so the order decides which pair merges
         * first.
         */
        final List<Quake> quakes = new ArrayList<>();
    }

    /** Each dimension's field of quakes. */
    private static final Map<ResourceKey<Level>, Field> FIELDS = new HashMap<>();
    /**
     * Ids only grow and are shared by all dimensions, so a higher id means a later quake.
     */
    private static int nextId = 1;
    /** Depth of quake shocks under way; a counter because shocks can nest. */
    private static int shaking;

    private SiegebreakerGround() {
    }

    private static Field field(ServerLevel level) {
        // Creates an empty field on first use of a dimension.
        return FIELDS.computeIfAbsent(level.m_46472_(), key -> new Field());
    }

    /** True while a quake shock is dealing damage. */
    static boolean shaking() {
        return shaking > 0;
    }

    private static int sharpness(ServerPlayer wielder) {
        // Reads the sharpness enchantment level from the wielder's main-hand item.
        return wielder.m_21205_().getEnchantmentLevel(Enchantments.f_44977_);
    }

    /**
     * Starts a level-one quake at the given point with the wielder's current
     * sharpness.
     */
    static void killQuake(ServerPlayer wielder, Vec3 point, boolean chain) {
        levelOne(wielder, sharpness(wielder), point, chain, wielder.m_284548_().m_46467_());
    }

    /**
     * A level-one quake is registered and announced, then hit once at once with level-one damage;
     * it is not merged here, so a touching quake of the same wielder joins it in the next tick's
     * touchMerge.
     */
    private static void levelOne(ServerPlayer wielder, int sharpness,
            Vec3 at, boolean chain, long now) {
        ServerLevel level = wielder.m_284548_();
        Quake quake = new Quake(nextId++, wielder.m_20148_(), at, sharpness, chain,
                SiegebreakerRules.QuakeBody.fresh(1, now),
                now + SiegebreakerRules.quakeInterval(1));
        addQuake(wielder, quake);
        send(level, quakePacket(quake));
        shock(level, quake, SiegebreakerRules.quakeDamage(1, sharpness));
        // The immediate shock can end the registration; in that case no pulse effect or sound
        // follows.
        if (!quake.registration.active()) {
            return;
        }
        ModMessages.sendToAllAround(new SiegebreakerPackets.Impact(
                -1, SiegebreakerPackets.Impact.QUAKE_PULSE, at.f_82479_, at.f_82480_, at.f_82481_,
                (float) quake.body.radius(), 1),
                level.m_46472_(), at.f_82479_, at.f_82480_, at.f_82481_, 96.0D);
        level.m_5594_(null, BlockPos.m_274446_(at), SoundEvents.f_144135_,
                SoundSource.PLAYERS, 0.6F, 0.5F);
    }

    /**
     * Slams a new quake down, absorbing every quake of the same wielder it
     * touches.
     */
    public static void quakeSlam(ServerPlayer wielder, Vec3 where,
            boolean heavy, boolean chain) {
        // Unlike levelOne, a slammed quake does not hit on creation; its first pulse comes
        // QUAKE_FIRST_PULSE ticks later.
        ServerLevel level = wielder.m_284548_();
        long now = level.m_46467_();
        Field field = field(level);
        Quake quake = new Quake(nextId++, wielder.m_20148_(), where, sharpness(wielder), chain,
                SiegebreakerRules.QuakeBody.fresh(
                        SiegebreakerRules.quakeBase(heavy), now),
                now + SiegebreakerRules.QUAKE_FIRST_PULSE);
        // Absorbing one quake can grow the new body into others, so repeat
        // until it touches none of them.
        boolean merged = true;
        // The new quake is not in the list yet, so removing through the iterator only ever drops
        // older quakes of the same wielder.
        while (merged) {
            merged = false;
            Iterator<Quake> keep = field.quakes.iterator();
            while (keep.hasNext()) {
                Quake other = keep.next();
                if (other.owner.equals(quake.owner) && quake.touches(other)) {
                    keep.remove();
                    take(level, quake, other, now);
                    merged = true;
                }
            }
        }
        addQuake(wielder, quake);
        send(level, quakePacket(quake));
        // Louder and lower as level rises: level 1 gives volume 1.1 and pitch 1.0, level 3 gives
        // 1.3 and 0.88.
        level.m_5594_(null, BlockPos.m_274446_(where), SiegebreakerSounds.QUAKE_SLAM.get(),
                SoundSource.PLAYERS, 1.0F + 0.1F * quake.body.level,
                1.06F - 0.06F * quake.body.level);
    }

    /** Ends one quake, folding its body, kills and sharpness into another. */
    private static void take(ServerLevel level, Quake into,
            Quake gone, long now) {
        // Callers have already taken gone out of the list; finish only detaches the registration,
        // so it does not call removeQuake a second time.
        gone.registration.finish();
        SiegebreakerRules.merge(into.body, gone.body, into.chain, now);
        // Carrying kills over keeps the count toward the next rumble.
        into.kills += gone.kills;
        into.sharpness = Math.max(into.sharpness, gone.sharpness);
        // Unlike gone(), this packet names the absorbing quake's id in its second field.
        send(level, new SiegebreakerPackets.Ground(SiegebreakerPackets.Ground.QUAKE_GONE,
                gone.id, into.id, gone.at.f_82479_, gone.at.f_82480_, gone.at.f_82481_,
                gone.body.level, (float) gone.body.radius(), 0L));
    }

    private static void touchMerge(ServerLevel level, Field field, long now) {
        boolean merged = true;
        while (merged) {
            merged = false;
            // After one merge, break and the !merged test restart the whole scan, because the list
            // has changed under both indices.
            for (int i = 0; i < field.quakes.size() && !merged; i++) {
                Quake first = field.quakes.get(i);
                for (int j = i + 1; j < field.quakes.size(); j++) {
                    Quake second = field.quakes.get(j);
                    if (!first.owner.equals(second.owner) || !first.touches(second)) {
                        continue;
                    }
                    Quake keep = greater(first, second);
                    Quake end = keep == first ? second : first;
                    int before = keep.body.level;
                    field.quakes.remove(end);
                    take(level, keep, end, now);
                    // If the merge raised the keeper's level, it pulses right away in this tick's
                    // loop.
                    if (keep.body.level > before) {
                        keep.nextPulse = now;
                    }
                    send(level, quakePacket(keep));
                    merged = true;
                    break;
                }
            }
        }
    }

    /**
     * Higher level wins, then higher score, then the newer id; two level-2 quakes with equal score
     * and ids 5 and 9 keep 9.
     */
    private static Quake greater(Quake a, Quake b) {
        if (a.body.level != b.body.level) {
            return a.body.level > b.body.level ? a : b;
        }
        if (a.body.score != b.body.score) {
            return a.body.score > b.body.score ? a : b;
        }
        return a.id > b.id ? a : b;
    }

    /**
     * Starts a quake of the given level, radius and lifetime directly, pulsing
     * from the current tick.
     */
    public static DungeonPersistentEffects.Registration previewQuake(ServerPlayer wielder,
            Vec3 at, int level, double radius, int ticks, boolean chain) {
        ServerLevel serverLevel = wielder.m_284548_();
        long now = serverLevel.m_46467_();
        // Below level 4 the score comes from the level alone and radius is ignored; from level 4
        // on, the radius beyond a level-three quake is turned into extra points by dividing it by
        // growthPerPoint and rounding.
        int score = level < 4
                ? SiegebreakerRules.quakeScore(level)
                : SiegebreakerRules.quakeScore(3)
                + (int) Math.round((radius
                - SiegebreakerRules.quakeRadius(3))
                / SiegebreakerRules.growthPerPoint());
        // nextPulse is now, so the first pulse comes on the next tick pass; the body ends ticks
        // from now. No merge and no immediate shock happen here.
        Quake quake = new Quake(nextId++, wielder.m_20148_(), at, sharpness(wielder), chain,
                new SiegebreakerRules.QuakeBody(level, score, now + ticks), now);
        addQuake(wielder, quake);
        send(serverLevel, quakePacket(quake));
        return quake.registration;
    }

    /** Describes every live quake in a level. */
    public static String previewState(ServerLevel level) {
        long now = level.m_46467_();
        StringBuilder report = new StringBuilder();
        // One bracketed entry per quake; an empty field gives an empty string.
        for (Quake q : field(level).quakes) {
            report.append(String.format(
                    "[level %d, score %d, radius %.1f, %d ticks left, %d kills, at x %.1f z %.1f] ",
                    q.body.level, q.body.score, q.body.radius(), q.body.ends - now,
                    q.kills, q.at.f_82479_, q.at.f_82481_));
        }
        return report.toString();
    }

    public static void previewClear(ServerLevel level) {
        Field field = field(level);
        // A copy is needed because finishQuake removes from the list.
        for (Quake quake : List.copyOf(field.quakes)) {
            finishQuake(level, field, quake);
        }
    }

    private static void addQuake(ServerPlayer player, Quake quake) {
        ServerLevel level = player.m_284548_();
        Field field = field(level);
        // The callback captures this level and field, so it removes the quake from the dimension
        // where it was added.
        quake.registration = DungeonPersistentEffects.register(player,
                () -> removeQuake(level, field, quake));
        field.quakes.add(quake);
    }

    private static void finishQuake(ServerLevel level, Field field, Quake quake) {
        // finish() is true only once and does not run the callback, so the quake is removed here
        // by hand.
        if (quake.registration.finish()) {
            removeQuake(level, field, quake);
        }
    }

    private static void removeQuake(ServerLevel level, Field field, Quake quake) {
        // remove returns false for a quake already gone, so the gone packet is sent at most once,
        // whichever path runs first.
        if (field.quakes.remove(quake)) {
            send(level, gone(quake));
        }
    }

    @SubscribeEvent
    public static void tick(TickEvent.LevelTickEvent event) {
        if (event.phase != TickEvent.Phase.END
                || !(event.level instanceof ServerLevel level)) {
            return;
        }
        // get rather than field() avoids creating empty fields for idle dimensions.
        Field field = FIELDS.get(level.m_46472_());
        if (field == null || field.quakes.isEmpty()) {
            return;
        }
        long now = level.m_46467_();
        touchMerge(level, field, now);
        // The copy lets levelOne add quakes and finishQuake remove them during the loop; quakes
        // added now are first visited next tick.
        for (Quake quake : List.copyOf(field.quakes)) {
            if (!quake.registration.active()) {
                continue;
            }
            // Game time, so state is resent at ticks 40, 80 and so on.
            if (now % RETELL_TICKS == 0) {
                send(level, quakePacket(quake));
            }
            if (now >= quake.nextPulse) {
                // The next pulse is booked before the shock, so a merge or rumble during it cannot
                // skip the schedule.
                quake.nextPulse = now + SiegebreakerRules.quakeInterval(quake.body.level);
                List<Vec3> felled = shock(level, quake,
                        SiegebreakerRules.quakeDamage(quake.body.level, quake.sharpness));
                if (!quake.registration.active()) {
                    continue;
                }
                ModMessages.sendToAllAround(new SiegebreakerPackets.Impact(-1,
                                SiegebreakerPackets.Impact.QUAKE_PULSE, quake.at.f_82479_, quake.at.f_82480_,
                                quake.at.f_82481_, (float) quake.body.radius(), quake.body.level),
                        level.m_46472_(), quake.at.f_82479_, quake.at.f_82480_, quake.at.f_82481_, 128.0D);
                // From level four on, every fourth kill drops a level-one
                // quake on the ground where the victim fell.
                if (quake.body.level >= 4
                        && !felled.isEmpty()) {
                    ServerPlayer wielder = level.m_7654_()
                            .m_6846_().m_11259_(quake.owner);
                    if (wielder != null && wielder.m_9236_() == level) {
                        for (Vec3 at : felled) {
                            if (!quake.registration.active()) {
                                break;
                            }
                            // Kills count only here, so they count only at level 4 and above with
                            // the wielder online in this level; a kill with no ground within 6
                            // blocks still counts but drops nothing.
                            quake.kills++;
                            if (quake.kills % SiegebreakerRules.KILLS_PER_QUAKE != 0) {
                                continue;
                            }
                            Vec3 ground = SiegebreakerCombat.groundBelow(level, at, 6);
                            if (ground != null) {
                                levelOne(wielder, quake.sharpness, ground,
                                        quake.chain, now);
                            }
                        }
                    }
                }
            }
            if (!quake.registration.active() || now < quake.body.ends) {
                continue;
            }
            // stepDown is given the level and chain; if the result is 1 or more the body drops to
            // it, otherwise the quake ends.
            int lower = SiegebreakerRules.stepDown(quake.body.level, quake.chain);
            if (lower >= 1) {
                quake.body.stepTo(lower, now);
                send(level, quakePacket(quake));
            } else {
                finishQuake(level, field, quake);
            }
        }
    }

    private static boolean deal(ServerLevel level, UUID owner,
            LivingEntity target, float amount) {
        // Damage needs the owner online, in this same level and harmable; otherwise the hit is
        // skipped.
        ServerPlayer wielder = level.m_7654_().m_6846_().m_11259_(owner);
        if (wielder == null || wielder.m_9236_() != level
                || !SiegebreakerCombat.harmable(wielder, target)) {
            return false;
        }
        Holder<DamageType> type = level.m_9598_()
                .m_175515_(Registries.f_268580_)
                .m_246971_(ModDamageSources.SIEGEBREAKER_GROUND);
        // The source is SIEGEBREAKER_GROUND with the wielder as its entity.
        DamageSource source = new DamageSource(type, wielder);
        if (!UnifiedDamageService.deal(wielder, target, source,
                amount, "siegebreaker.quake", true)) {
            return false;
        }
        return true;
    }

    /**
     * Damages everything the quake reaches and returns where each victim
     * died.
     */
    private static List<Vec3> shock(ServerLevel level, Quake quake, float amount) {
        // try/finally restores the counter even if damage throws; a shock started from inside
        // another raises it to 2.
        shaking++;
        try {
            return shockAll(level, quake, amount);
        } finally {
            shaking--;
        }
    }

    private static List<Vec3> shockAll(ServerLevel level, Quake quake, float amount) {
        List<Vec3> felled = new ArrayList<>();
        Vec3 point = quake.at;
        double out = quake.body.radius();
        double height = SiegebreakerRules.quakeHeight(out);
        // The box reaches height below and height + 1 above the center; the exact reach is tested
        // per target afterwards.
        AABB box = new AABB(point.f_82479_ - out, point.f_82480_ - height, point.f_82481_ - out,
                point.f_82479_ + out, point.f_82480_ + height + 1.0D, point.f_82481_ + out);
        for (LivingEntity target : level.m_6443_(
                LivingEntity.class, box, LivingEntity::m_6084_)) {
            if (!quake.registration.active()) {
                break;
            }
            // The wielder is never hit by their own quake.
            if (target.m_20148_().equals(quake.owner)) {
                continue;
            }
            // Measured with the target's own y, so only horizontal distance counts; with out 4, a
            // target 3 east and 2 up has reach 3 and is hit.
            double reach = Math.sqrt(target.m_20275_(
                    point.f_82479_, target.m_20186_(), point.f_82481_));
            if (reach > out) {
                continue;
            }
            if (!target.m_20096_() && SiegebreakerCombat.groundBelow(
                    level, target.m_20182_(), 1) == null) {
                continue;
            }
            // The hit's own knockback is undone; the quake's pull follows instead.
            Vec3 sling = target.m_20184_();
            if (!deal(level, quake.owner, target, amount)) {
                continue;
            }
            // Restores the motion from before the hit, cancelling the hit's own knockback.
            target.m_20256_(sling);
            if (!quake.registration.active()) {
                break;
            }
            // A dead target has its position recorded for rumbles and gets no slow or pull.
            if (target.m_21224_()) {
                felled.add(target.m_20182_());
                continue;
            }
            // Slowness for 30 ticks, amplifier from quakeSlow, with particles hidden and the icon
            // shown.
            target.m_7292_(new MobEffectInstance(MobEffects.f_19597_,
                    30,
                    SiegebreakerRules.quakeSlow(quake.body.level), false, false, true));
            pull(target, point, reach);
        }
        return felled;
    }

    /**
     * Pulls a target toward the quake's center, sparing bosses and
     * knockback-resistant targets, and lifts a grounded target slightly.
     */
    private static void pull(LivingEntity target, Vec3 point, double reach) {
        // Within 0.3 of the center the direction is too short to use, so such targets are not
        // pulled.
        if (reach < 0.3D || BossTargetRules.isBoss(target)) {
            return;
        }
        if (target.m_21133_(Attributes.f_22278_) >= SiegebreakerRules.QUAKE_PULL_RESIST) {
            return;
        }
        Vec3 before = target.m_20184_();
        // knockback pushes against the given vector, and target minus center makes that point
        // toward the center; it scales by the target's knockback resistance.
        target.m_147240_(SiegebreakerRules.quakePull(reach),
                target.m_20185_() - point.f_82479_, target.m_20189_() - point.f_82481_);
        Vec3 after = target.m_20184_();
        // Unchanged motion means the knockback was not applied, so no hop is added either.
        if (after.equals(before)) {
            return;
        }
        // For reach 5 the lift is min(QUAKE_PULL_HOP, 0.4); only grounded targets get it, and
        // never less than their prior vertical motion.
        double lift = Math.min(SiegebreakerRules.QUAKE_PULL_HOP, reach * 0.08D);
        target.m_20334_(after.f_82479_, target.m_20096_() ? Math.max(before.f_82480_, lift) : before.f_82480_,
                after.f_82481_);
        // Marks the motion so the server sends it to clients.
        target.f_19864_ = true;
    }

    private static SiegebreakerPackets.Ground quakePacket(Quake quake) {
        // The second field is 1 only for a chain quake above level 1; ends is sent as absolute
        // game time.
        boolean marked = quake.chain
                && quake.body.level > 1;
        return new SiegebreakerPackets.Ground(SiegebreakerPackets.Ground.QUAKE,
                quake.id, marked ? 1 : -1,
                quake.at.f_82479_, quake.at.f_82480_, quake.at.f_82481_,
                quake.body.level, (float) quake.body.radius(), quake.body.ends);
    }

    private static SiegebreakerPackets.Ground gone(Quake quake) {
        return new SiegebreakerPackets.Ground(SiegebreakerPackets.Ground.QUAKE_GONE,
                quake.id, -1, quake.at.f_82479_, quake.at.f_82480_, quake.at.f_82481_,
                quake.body.level, (float) quake.body.radius(), 0L);
    }

    private static void send(ServerLevel level, SiegebreakerPackets.Ground packet) {
        send(level.m_46472_(), packet);
    }

    private static void send(ResourceKey<Level> dimension,
            SiegebreakerPackets.Ground packet) {
        // Sent to every player within 160 blocks of the packet's position in that dimension.
        ModMessages.sendToAllAround(packet, dimension, packet.x(), packet.y(), packet.z(), 160.0D);
    }

    /** Quakes do not outlive the server that held them. */
    @SubscribeEvent
    public static void stopped(ServerStoppedEvent event) {
        // The static maps outlive any one server in the JVM, so they are emptied when it stops.
        FIELDS.clear();
    }
}

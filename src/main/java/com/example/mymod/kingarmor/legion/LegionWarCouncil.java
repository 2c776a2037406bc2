/*
 * Holds per-owner coordination state in one static map and answers what commanders ask before
 * acting: whether it is their beat, whether the owner may open, where the focus is, and whether
 * ground is free. Read-only queries use COUNCILS.get and treat a missing council as no
 * restriction, while recording calls create one through council(). Claims, warnings and the rider
 * stay stored after they lapse; covers checks the time, and unclaim, landed and a server stop
 * remove entries.
 */
package com.example.mymod.kingarmor.legion;

import com.example.mymod.combat.BossTargetRules;
import com.example.mymod.kingarmor.boss.ChampionArts;
import com.example.mymod.kingarmor.boss.IronCavalryHandler;
import com.example.mymod.kingarmor.legion.ability.MeteorFallHandler;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.monster.Skeleton;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Coordinates the high-rank commanders of one owner so their arts land in turn instead of all at
 * once. Per owner it keeps: the next tick an opening may start, the shared focus target, the
 * ground claimed by running arts, the warnings of arts about to land, and the rider of a running
 * cavalry charge. Each commander also has a fixed temperament (charge desire and patience) read
 * from its UUID, and its own beat within the tick period.
 */
@Mod.EventBusSubscriber(modid = "fantasyweapons")
public final class LegionWarCouncil {
    /** Base gap between two openings of the same owner, jittered by ±15%. */
    private static final long OPENING_GAP = 100L;
    /** How long an exposed or meteor-marked target stays the council's focus. */
    private static final long FOCUS_TICKS = 120L;
    /**
     * Keyed by owner UUID and holding Skeleton references, which onServerStopped drops.
     */
    private static final Map<UUID, Council> COUNCILS = new HashMap<>();

    private LegionWarCouncil() {
    }

    /** A circle on the ground held by one caster until a game time. */
    private record Zone(Vec3 centre, double radius, long until) {
        /**
         * Checks only x and z, so height is ignored, and both limits are inclusive: centre (0, 0)
         * with radius 3 covers (3, 64, 0) up to and including tick until, but not one tick later.
         */
        boolean covers(Vec3 point, long now) {
            double dx = point.f_82479_ - centre.f_82479_;
            double dz = point.f_82481_ - centre.f_82481_;
            return now <= until && dx * dx + dz * dz <= radius * radius;
        }
    }

    private static final class Council {
        /**
         * Starts at 0, so a new council passes mayOpen at once.
         */
        long nextOpening;
        UUID focus;
        long focusUntil;
        /**
         * Kept after the charge ends; riderFree checks whether this rider is alive and active
         * instead of the field being cleared.
         */
        Skeleton rider;
        /**
         * One zone per caster in each map; a new claim or warning replaces that caster's previous
         * one.
         */
        final Map<UUID, Zone> claims = new HashMap<>();
        final Map<UUID, Zone> warnings = new HashMap<>();
    }

    private static Council council(UUID owner) {
        return COUNCILS.computeIfAbsent(owner, id -> new Council());
    }

    /** The owner a commander serves, or null without one. */
    public static UUID ownerOf(Skeleton commander) {
        return commander.getPersistentData().m_128403_("OwnerUUID")
                ? commander.getPersistentData().m_128342_("OwnerUUID") : null;
    }

    /**
     * Whether this tick is the commander's beat: once every period ticks, offset by its UUID so
     * commanders of one owner act on different ticks.
     */
    public static boolean onBeat(Skeleton commander, long tick, int period) {
        // Masking clears the sign bit so the offset is never negative, and period must be
        // positive. Example: offset 7 and period 20 give beats at ticks 13, 33, 53.
        long offset = commander.m_20148_().hashCode() & 0x7FFFFFFFL;
        return (tick + offset) % period == 0L;
    }

    /** The commander is not casting a meteor, riding a cavalry charge or performing an art. */
    public static boolean free(Skeleton commander) {
        return !MeteorFallHandler.isActive(commander) && !IronCavalryHandler.isActive(commander)
                && !ChampionArts.performing(commander);
    }

    /**
     * A commander stands by while it stands under the warning of another commander's art of the
     * same owner that has not landed yet.
     */
    public static boolean standingBy(Skeleton commander, long now) {
        UUID owner = ownerOf(commander);
        Council council = owner == null ? null : COUNCILS.get(owner);
        if (council == null) return false;
        // The commander's own warning is skipped, and a lapsed warning covers nothing even before
        // landed removes it.
        for (Map.Entry<UUID, Zone> warning : council.warnings.entrySet()) {
            if (!warning.getKey().equals(commander.m_20148_())
                    && warning.getValue().covers(commander.m_20182_(), now)) {
                return true;
            }
        }
        return false;
    }

    /** The owner-wide opening gate: true once the gap after the last opening has passed. */
    public static boolean mayOpen(UUID owner, long now) {
        Council council = COUNCILS.get(owner);
        // No council yet means no opening has been recorded, so the gate is open.
        return council == null || now >= council.nextOpening;
    }

    /** Records that an opening started now; the next may start after a jittered gap. */
    public static void opened(UUID owner, long now, RandomSource random) {
        // Example: with the 100-tick gap, an opening at tick 1000 sets the next between 1085 and
        // 1115.
        council(owner).nextOpening = now + jitter(random, OPENING_GAP);
    }

    /** The council's focus target in this level, or null when none is set, alive and current. */
    public static LivingEntity focus(UUID owner, ServerLevel level, long now) {
        Council council = COUNCILS.get(owner);
        // Expiry is checked before the lookup, so an expired focus is never resolved; the stored
        // focus is not cleared here.
        if (council == null || council.focus == null || now > council.focusUntil) return null;
        Entity entity = level.m_8791_(council.focus);
        // A focus in another level, a non-living entity, or one for which m_6084_ is false all
        // answer null.
        return entity instanceof LivingEntity living && living.m_6084_() ? living : null;
    }

    /** A high-rank huguan's mark makes the marked entity the owner's focus. */
    public static void expose(UUID owner, LivingEntity target, long now) {
        Council council = council(owner);
        // Overwrites any earlier focus and restarts the 120-tick span, so the latest mark wins.
        council.focus = target.m_20148_();
        council.focusUntil = now + FOCUS_TICKS;
    }

    /** A started meteor makes its target the focus, so the other commanders join on it. */
    public static void meteorBegun(UUID owner, ServerLevel level, Skeleton commander, LivingEntity target) {
        // A null target leaves the current focus as it was.
        if (target == null) return;
        expose(owner, target, level.m_46467_());
    }

    /** Boss-like threats: the known bosses, or anything with at least 100 max health. */
    public static boolean great(LivingEntity threat) {
        return BossTargetRules.isBoss(threat) || threat.m_21233_() >= 100.0F;
    }

    /** The commander's fixed wish to charge rather than cast, 0..1. */
    public static double charge(Skeleton commander) {
        // Takes bits 16..31 of the UUID's high half: 0xFFFF gives 1.0, 0x8000 about 0.5 and 0
        // gives 0. The value never changes for a given commander.
        return ((commander.m_20148_().getMostSignificantBits() >>> 16) & 0xFFFFL) / 65535.0D;
    }

    /** The commander's fixed patience, 0..1: a patient commander waits for better openings. */
    public static double patience(Skeleton commander) {
        // Uses the same mapping on the low half, so charge and patience vary independently.
        return ((commander.m_20148_().getLeastSignificantBits() >>> 16) & 0xFFFFL) / 65535.0D;
    }

    /** Starts a cavalry charge for the owner and remembers its rider. */
    public static boolean charge(UUID owner, ServerLevel level, Skeleton commander, LivingEntity target) {
        // The rider is recorded only when the charge actually started.
        if (!IronCavalryHandler.tryStartLegion(commander, target)) return false;
        council(owner).rider = commander;
        return true;
    }

    /** No cavalry charge of this owner is running. */
    public static boolean riderFree(UUID owner) {
        Council council = COUNCILS.get(owner);
        Skeleton rider = council == null ? null : council.rider;
        // True when there is no council or no rider, when m_6084_ is false for the rider, or when
        // the rider is no longer active.
        return rider == null || !rider.m_6084_() || !IronCavalryHandler.isActive(rider);
    }

    /**
     * The target stands on open ground: no other commander of the owner holds a claim or a warning
     * over it.
     */
    public static boolean openGround(UUID owner, UUID caster, LivingEntity target, long now) {
        Council council = COUNCILS.get(owner);
        // A null target, or an owner without a council, counts as open ground.
        if (council == null || target == null) return true;
        Vec3 at = target.m_20182_();
        for (Map.Entry<UUID, Zone> claim : council.claims.entrySet()) {
            // The caster's own claim and warning never block it, so it can cast again on ground it
            // already holds.
            if (!claim.getKey().equals(caster) && claim.getValue().covers(at, now)) return false;
        }
        for (Map.Entry<UUID, Zone> warning : council.warnings.entrySet()) {
            if (!warning.getKey().equals(caster) && warning.getValue().covers(at, now)) return false;
        }
        return true;
    }

    /** Holds the ground around point for the caster until the given game time. */
    public static void claim(UUID owner, UUID caster, Vec3 point, double radius, long until) {
        // until is an absolute game time, unlike the relative delay that warn takes.
        council(owner).claims.put(caster, new Zone(point, radius, until));
    }

    public static void unclaim(UUID owner, UUID caster) {
        Council council = COUNCILS.get(owner);
        // Removing a caster with no claim, or for an owner without a council, does nothing.
        if (council != null) council.claims.remove(caster);
    }

    /** An art of the caster lands at this spot in delay ticks. */
    public static void warn(UUID owner, ServerLevel level, UUID caster, Vec3 at, double radius, int delay) {
        // Turns delay into an absolute time from m_46467_: delay 40 at time 500 keeps the warning
        // covering through 540.
        council(owner).warnings.put(caster, new Zone(at, radius, level.m_46467_() + delay));
    }

    /** The caster's art has landed; its warning is lifted. */
    public static void landed(UUID owner, ServerLevel level, UUID caster, Vec3 at, double radius) {
        Council council = COUNCILS.get(owner);
        // Removes by caster alone; at and radius are not compared, so whatever warning the caster
        // holds is lifted.
        if (council != null) council.warnings.remove(caster);
    }

    /** A cooldown spread by ±15% so commanders drift out of step. */
    public static long jitter(RandomSource random, long ticks) {
        // For a drawn value r the factor is 0.85 + 0.30r: r = 0 gives 85 of 100 ticks, and r = 0.5
        // gives 100.
        return Math.round(ticks * (0.85D + random.m_188500_() * 0.30D));
    }

    @SubscribeEvent
    public static void onServerStopped(ServerStoppedEvent event) {
        // Clears all councils so no focus, zone or rider carries into the next server run.
        COUNCILS.clear();
    }
}

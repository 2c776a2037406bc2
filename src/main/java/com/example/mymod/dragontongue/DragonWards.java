package com.example.mymod.dragontongue;

import com.example.mymod.combat.CombatTargetingService;
import com.example.mymod.combat.UnifiedDamageService;
import com.example.mymod.networking.ModMessages;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.OwnableEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.AbstractHurtingProjectile;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * The ward sentences once they are said: THOU WARD and ALL WARD shield friends
 * (the shields are {@link DragonGuards}' business), EARTH WARD lays a rune that
 * blasts whatever steps on it, SKY WARD sets a watch that strikes the nearest body
 * below it, and COMERS WARD turns incoming projectiles.
 *
 * <p>Runes and watches are kept in memory and end when they expire or their owner
 * is gone, dead or in another dimension.
 */
@Mod.EventBusSubscriber(modid = "fantasyweapons")
public final class DragonWards {
    private DragonWards() {}

    /** Damage of a triggered rune, times its power. */
    public static final float RUNE_DAMAGE = 14.0f;
    public static final float RUNE_BLAST  = 3.5f;
    /** Damage of each watch strike, times its power. */
    public static final float WATCH_DAMAGE = 6.0f;
    /** Shield for a single warded friend, and for each friend of an all-ward. */
    public static final float SHIELD_ONE = 8.0f;
    public static final float SHIELD_ALL = 5.0f;

    /**
     * Rune lifetime when need is 1, which is 1200 ticks. Every duration here is multiplied by need
     * when cast.
     */
    public static final int RUNE_TICKS  = 20 * 60;
    /** Ticks before a rune can fire. */
    public static final int RUNE_ARMS   = 10;
    /** How long a watch lasts. */
    public static final int WATCH_TICKS = 20 * 20;
    /** Ticks between watch strikes. */
    public static final int WATCH_EVERY = 30;
    /**
     * Example: with need = 0.5, a shield lasts (int) (200 * 0.5) = 100 ticks.
     */
    public static final int SHIELD_TICKS = 20 * 10;

    /**
     * Everything the tick needs is held here, so the rune outlives the cast that laid it.
     */
    private static final class Rune {
        final UUID owner;
        final ResourceKey<Level> dimension;
        final Vec3 at;
        final float radius;
        final float power;
        /**
         * Game time from which it can fire, which is RUNE_ARMS after it was laid.
         */
        final long armed;
        final long ends;
        Rune(ServerPlayer owner, Vec3 at, float radius, float power, long armed, long until) {
            this.owner = owner.m_20148_();
            this.dimension = owner.m_9236_().m_46472_();
            this.at = at;
            this.radius = radius;
            this.power = power;
            this.armed = armed;
            this.ends = until;
        }
    }

    private static final class Watch {
        final UUID owner;
        final ResourceKey<Level> dimension;
        final Vec3 at;
        final float radius;
        final float power;
        final long start;
        final long ends;
        Watch(ServerPlayer owner, Vec3 at, float radius, float power, long start, long until) {
            this.owner = owner.m_20148_();
            this.dimension = owner.m_9236_().m_46472_();
            this.at = at;
            this.radius = radius;
            this.power = power;
            this.start = start;
            this.ends = until;
        }
    }

    /**
     * Both lists are only changed through the server tick, say() and server stop. Removal always goes through
     * an iterator.
     */
    private static final List<Rune> RUNES = new ArrayList<>();
    private static final List<Watch> WATCHES = new ArrayList<>();

    /** Runes and watches belong to one server run and end with it. */
    @SubscribeEvent
    public static void stopped(ServerStoppedEvent event) {
        RUNES.clear();
        WATCHES.clear();
    }

    /**
     * Kinds sent by this class: 0 rune laid, 1 rune fired, 2 watch set, 3 watch strike, 4 rune or
     * watch faded, 5 projectile turned. Clients must read the same numbers.
     */
    private static void send(ResourceKey<Level> dim, int kind, Vec3 at, Vec3 to, int timer) {
        ModMessages.sendToAllAround(new DragonPackets.Warding(kind,
                at.f_82479_, at.f_82480_, at.f_82481_, to.f_82479_, to.f_82480_, to.f_82481_, timer),
                dim, at.f_82479_, at.f_82480_, at.f_82481_, 96.0);
    }

    /**
     * Say one sentence alone. Returns where it took effect, or null if there is
     * nothing for it to act on.
     *
     * <p>{@code out} collects who the words actually reached.
     */
    @Nullable
    static Vec3 say(ServerPlayer by, DragonSentence sentence, float force, float scale,
                    float need, List<Entity> out) {
        ServerLevel level = by.m_284548_();
        long now = level.m_46467_();
        switch (sentence) {
            case THOU_WARD -> {
                // The caster's target first, a friend only if there is none.
                LivingEntity thou = DragonCasting.thou(by);
                if (thou == null) thou = DragonOrders.friend(by);
                if (thou == null) return null;
                out.add(thou);
                // The shield is scaled by force and its duration by need.
                DragonGuards.shield(thou, SHIELD_ONE * force, (int) (SHIELD_TICKS * need));
                return thou.m_20182_();
            }
            case ALL_WARD -> {
                // The box is only a first cut. The squared-distance check trims it to a sphere of
                // radius r, while the box spans just 4 blocks up and down.
                double r = sentence.radius * scale;
                List<LivingEntity> wards = level.m_6443_(LivingEntity.class,
                        by.m_20191_().m_82377_(r, 4.0, r),
                        e -> e != by && e.m_6084_() && !e.m_5833_()
                                && (e instanceof Player || e instanceof OwnableEntity)
                                && e.m_20280_(by) <= r * r
                                && CombatTargetingService.isFriendly(by, e));
                if (wards.isEmpty()) return null;
                for (LivingEntity w : wards) DragonGuards.shield(w, SHIELD_ALL * force, (int) (SHIELD_TICKS * need));
                out.addAll(wards);
                return by.m_20182_();
            }
            case EARTH_WARD -> {
                Vec3 at = DragonCasting.ground(by);
                if (at == null) return null;
                // Example: need = 0.25 gives (int) (1200 * 0.25) = 300 ticks.
                int len = (int) (RUNE_TICKS * need);
                // The rune's blast strength is force. Its radius is the sentence radius times
                // scale.
                RUNES.add(new Rune(by, at, sentence.radius * scale, force, now + RUNE_ARMS, now + len));
                send(level.m_46472_(), 0, at, at, len);
                return at;
            }
            case SKY_WARD -> {
                Vec3 at = DragonCasting.ground(by);
                if (at == null) return null;
                int len = (int) (WATCH_TICKS * need);
                WATCHES.add(new Watch(by, at, sentence.radius * scale, force, now, now + len));
                // The watch's eye is drawn WATCH_HIGH above the ground point, matching where
                // strikes start in tick().
                send(level.m_46472_(), 2, at.m_82520_(0.0, WATCH_HIGH, 0.0), at, len);
                return at;
            }
            case COMERS_WARD -> {
                List<Projectile> turned = DragonCasting.comers(by, sentence.radius * scale);
                out.addAll(turned);
                for (Projectile p : turned) turn(by, p);
                return by.m_20182_();
            }
            default -> { return null; }
        }
    }

    /** Send a projectile back at its shooter, now owned by the caster. */
    static void turn(ServerPlayer by, Projectile projectile) {
        Vec3 v = projectile.m_20184_();
        // The 0.6 floor keeps a near-still projectile from barely moving once turned.
        double speed = Math.max(0.6, v.m_82553_());
        Vec3 aim;
        Entity owner = projectile.m_19749_();
        // Aim at a living shooter other than the caster; otherwise just reverse it.
        if (owner != null && owner.m_6084_() && owner != by) {
            aim = owner.m_146892_().m_82546_(projectile.m_20182_()).m_82541_().m_82490_(speed);
        } else {
            // With no shooter to aim at, the projectile's velocity is simply reversed.
            aim = v.m_82490_(-1.0);
        }
        // Ownership passes to the caster, so a hit from the turned projectile counts as the
        // caster's.
        projectile.m_5602_(by);
        projectile.m_20256_(aim);
        // A hurting projectile keeps accelerating along its power, so that is turned too.
        if (projectile instanceof AbstractHurtingProjectile fire) {
            // The power is set to magnitude 0.1 along the new course, so its acceleration cannot
            // bend the projectile back.
            Vec3 n = aim.m_82541_().m_82490_(0.1);
            fire.f_36813_ = n.f_82479_; fire.f_36814_ = n.f_82480_; fire.f_36815_ = n.f_82481_;
        }
        projectile.f_19864_ = true;
        // Tell nearby clients about the turn.
        send(by.m_9236_().m_46472_(), 5, projectile.m_20182_(), projectile.m_20182_().m_82549_(aim), 0);
    }

    /** Damages everything around {@code at} and throws it up into the air. */
    static void blast(ServerPlayer by, Vec3 at, float damage, float radius, String reason) {
        for (LivingEntity e : DragonCasting.around(by, at, radius, 4.0)) {
            // Damage goes through the shared damage path, with the caster as source.
            UnifiedDamageService.deal(by, e, DragonCasting.magic(by), damage, reason, false);
            // Horizontal speed drops to 40% and vertical speed is set to 0.62, whatever it was, so
            // everything hit is tossed upward.
            e.m_20334_(e.m_20184_().f_82479_ * 0.4, 0.62, e.m_20184_().f_82481_ * 0.4);
            e.f_19864_ = true;
        }
    }

    /** The living thing nearest {@code at} within {@code radius}. */
    @Nullable
    static LivingEntity under(ServerPlayer by, Vec3 at, double radius) {
        List<LivingEntity> found = DragonCasting.around(by, at, radius, 10.0);
        // Nearest by squared distance. Null when nothing is in range.
        return found.stream().min(Comparator.comparingDouble(e -> e.m_20238_(at))).orElse(null);
    }

    @SubscribeEvent
    public static void tick(TickEvent.ServerTickEvent event) {
        if (event.phase != TickEvent.Phase.END) return;
        // Nothing said means the tick does no work.
        if (RUNES.isEmpty() && WATCHES.isEmpty()) return;
        MinecraftServer server = event.getServer();

        Iterator<Rune> runes = RUNES.iterator();
        while (runes.hasNext()) {
            Rune r = runes.next();
            ServerPlayer owner = server.m_6846_().m_11259_(r.owner);
            // A rune runs on its own dimension's clock.
            ServerLevel level = server.m_129880_(r.dimension);
            // A missing level gives Long.MAX_VALUE, which makes the check below expire the rune.
            long now = level == null ? Long.MAX_VALUE : level.m_46467_();
            // Owner gone, dead or elsewhere, or the rune expired: it fades.
            if (owner == null || !owner.m_6084_() || owner.m_9236_().m_46472_() != r.dimension || now >= r.ends) {
                runes.remove();
                send(r.dimension, 4, r.at, r.at, 0);
                continue;
            }
            // Armed runes only check on even game ticks, which halves the lookups.
            if (now < r.armed || now % 2 != 0) continue;
            // Once armed, anything within reach sets it off.
            if (DragonCasting.around(owner, r.at, r.radius, 3.0).isEmpty()) continue;
            // The rune is removed before the blast, so it fires exactly once.
            runes.remove();
            // The blast grows with the rune's radius: radius 2.5 gives 3.5, and radius 5 gives 7.
            blast(owner, r.at, RUNE_DAMAGE * r.power, RUNE_BLAST * (r.radius / 2.5f), "dragon_tongue.earth_ward");
            send(r.dimension, 1, r.at, r.at, 0);
        }

        Iterator<Watch> watches = WATCHES.iterator();
        while (watches.hasNext()) {
            Watch w = watches.next();
            ServerPlayer owner = server.m_6846_().m_11259_(w.owner);
            ServerLevel level = server.m_129880_(w.dimension);
            long now = level == null ? Long.MAX_VALUE : level.m_46467_();
            // The same point the watch was drawn at when set, so strikes start from the drawn eye.
            Vec3 eye = w.at.m_82520_(0.0, WATCH_HIGH, 0.0);
            if (owner == null || !owner.m_6084_() || owner.m_9236_().m_46472_() != w.dimension || now >= w.ends) {
                watches.remove();
                send(w.dimension, 4, eye, w.at, 0);
                continue;
            }
            // Strikes fall when the elapsed time modulo 30 is 29, first at start + 29, then start
            // + 59, and so on. No strike lands on the tick the watch was set.
            if ((now - w.start) % WATCH_EVERY != WATCH_EVERY - 1) continue;
            LivingEntity target = under(owner, w.at, w.radius);
            if (target == null) continue;
            UnifiedDamageService.deal(owner, target, DragonCasting.magic(owner), WATCH_DAMAGE * w.power, "dragon_tongue.sky_ward", false);
            send(w.dimension, 3, eye, target.m_20182_().m_82520_(0.0, target.m_20206_() * 0.5, 0.0), 0);
        }
    }

    /** Height above the ground the watch's eye sits at. */
    public static final double WATCH_HIGH = 6.0;
}

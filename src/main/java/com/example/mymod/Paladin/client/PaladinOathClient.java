package com.example.mymod.Paladin.client;

import com.example.mymod.Paladin.PaladinRing;
import com.example.mymod.networking.PaladinOathPacket;
import com.example.mymod.playerdata.PlayerData;
import com.example.mymod.playerdata.PlayerDataAccess;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * The Paladin Shield's oath, as the client shows it. Server packets say when each event
 * happens; the shields' angles and rings after every strike are reconstructed here
 * with PaladinRing.
 */
@Mod.EventBusSubscriber(value = Dist.CLIENT, modid = "fantasyweapons")
public final class PaladinOathClient {
    private PaladinOathClient() {}

    // Animation timings, in ticks.
    static final float RISE = 7f;
    static final float TIP = 9f;
    static final float LIE = 16f;           // a fallen shield lies this long
    static final float DEPART = 26f;        // a departing shield's lifetime
    static final float TURN = 10f;
    static final float SHATTER = 24f;
    static final float SHARDS = 22f;
    static final float SWORD_IN = 9f;
    static final float PLUNGE = 4f;         // the sword comes down before any shield goes up
    static final float PLANTED = 14f;
    static final float SHOVE = 9f;

    /** The game time that now() counts from. It follows the clock while no oath is held. */
    static long epoch;

    static float now(ClientLevel world, float partial) {
        // Receive and tick both pass 0, so event times are whole game ticks. Counted from epoch,
        // they stay small, so a float keeps their fractions however old the world is.
        if (OATHS.isEmpty()) epoch = world.m_46467_();
        return (world.m_46467_() - epoch) + partial;
    }

    /** One shield's place in the oath, as the client lives it. */
    static final class Shield {
        final int index, ring;
        final float seed;           // per-shield random value
        double angle, target, angleO;
        /**
         * -1 means the moment has not happened. Setting any of these three times ends standing().
         */
        float bornAt, fallAt = -1, departAt = -1, betrayAt = -1;
        boolean dusted, landed;

        Shield(int index, double angle, float bornAt, float seed) {
            this.index = index;
            this.ring = PaladinRing.ringOf(index);
            this.angle = angle;
            this.target = this.angle;
            this.angleO = this.angle;
            this.bornAt = bornAt;
            this.seed = seed;
        }

        boolean standing() { return fallAt < 0 && departAt < 0 && betrayAt < 0; }

        boolean finished(float now) {
            // A shield with several times set finishes by the first one found, in the order fall,
            // depart, betray.
            if (fallAt >= 0) return now > fallAt + SWORD_IN + LIE;
            if (departAt >= 0) return now > departAt + DEPART;
            if (betrayAt >= 0) return now > betrayAt + SHATTER + SHARDS;
            return false;
        }
    }

    /** One paladin's oath, mirrored from their packets. */
    static final class Oath {
        final List<Shield> shields = new ArrayList<>();
        int stage, layers, max;
        long expiresAt;
        /**
         * -100 puts each moment far in the past, so quiet() and the effects treat it as long over.
         */
        float vowAt = -100, plungeAt = -100, shoveAt = -100, traitorAt = -100, endAt = -100;
        Vec3 plungeFrom = Vec3.f_82478_, plungeTo = Vec3.f_82478_;
        /**
         * This starts as true so a new Oath throws no plunge dust until trigger() clears it.
         */
        boolean plungeDusted = true;
        Vec3 centre, centreO;  // circle centre, this tick and the last

        int standing() {
            int n = 0;
            for (Shield s : shields) if (s.standing()) n++;
            return n;
        }

        boolean quiet(float now) {
            // The entry waits out every aftermath. The plunge takes 4 + 14 = 18 ticks, the traitor
            // 40 and the end 30.
            return stage == 0 && shields.isEmpty() && now > plungeAt + PLUNGE + PLANTED
                    && now > traitorAt + 40 && now > endAt + 30;
        }
    }

    static final Map<Integer, Oath> OATHS = new HashMap<>();

    /** Applies an oath event sent by the server. */
    public static void receive(PaladinOathPacket msg) {
        ClientLevel world = Minecraft.m_91087_().f_91073_;
        if (world == null) return;
        if (!(world.m_6815_(msg.entity()) instanceof Player hero)) return;
        float now = now(world, 0);
        // An entry is created even for a stage-0 player. The tick loop drops it once it is quiet.
        Oath oath = OATHS.computeIfAbsent(msg.entity(), id -> new Oath());
        double direction = PaladinRing.fromByte(msg.dir());
        switch (msg.event()) {
            case 1 -> oath.vowAt = now;
            case 2 -> trigger(oath, hero, msg.layers(), direction, now);
            case 3 -> {
                fell(oath, direction, now);
                if (msg.shove()) shove(oath, hero, world, now);
            }
            case 4 -> {
                // The struck shield falls first. Only the shields still standing then shatter, 3
                // ticks later.
                fell(oath, direction, now);
                if (msg.shove()) shove(oath, hero, world, now);
                oath.traitorAt = now;
                for (Shield s : oath.shields) if (s.standing()) s.betrayAt = now + 3;
            }
            case 5, 6 -> {
                oath.endAt = now;
                int n = 0;
                // Departures are 0.7 ticks apart and restart every 12 standing shields. The 13th
                // departs alongside the 1st, at +0.
                for (Shield s : oath.shields) if (s.standing()) s.departAt = now + (n++ % PaladinRing.PER_RING) * 0.7f;
                // Event 6 also renews the vow 14 ticks after the end.
                if (msg.event() == 6) oath.vowAt = now + 14;
            }
            case 7 -> {
                int n = 0;
                // Each standing shield falls 0.5 ticks after the one before it.
                for (Shield s : oath.shields) if (s.standing()) s.fallAt = now + n++ * 0.5f;
            }
            default -> {}
        }
    }

    private static void trigger(Oath oath, Player hero, int max, double facing, float plungeAt) {
        // A trigger replaces every shield, including any still animating.
        oath.shields.clear();
        oath.max = max;
        oath.plungeAt = plungeAt;
        oath.plungeFrom = hero.m_20182_();
        oath.plungeTo = hero.m_20182_();
        oath.plungeDusted = false;
        oath.centre = oath.centreO = hero.m_20182_();
        // Without a direction from the packet, use the player's facing.
        double plungeFacing = Double.isNaN(facing) ? Math.toRadians(hero.m_146908_() + 90) : facing;
        // The seed depends only on the entity id and the tick, so the same trigger gives the same
        // per-shield seeds.
        RandomSource rng = RandomSource.m_216335_(hero.m_19879_() * 31L + epoch + (long) plungeAt);
        for (int i = 0; i < max; i++) {
            int ring = PaladinRing.ringOf(i);
            double a = PaladinRing.homeAngle(ring, i % PaladinRing.PER_RING);
            // Shields nearest the facing rise first; the outer ring follows later.
            float gap = (float) (Math.abs(PaladinRing.wrap(a - plungeFacing)) / Math.PI) * 6f + ring * 2.5f;
            oath.shields.add(new Shield(i, a, plungeAt + PLUNGE + gap, rng.m_188501_() * 100));
        }
    }

    /**
     * A strike: where the hit came from picks the shield that takes it, on the shared ring
     * math. hitFacing NaN picks by index instead.
     */
    private static void fell(Oath oath, double hitFacing, float fallAt) {
        // These arrays follow list order, so the index takesTheBlow returns is the list index.
        int n = oath.shields.size();
        double[] angles = new double[n];
        int[] rings = new int[n];
        boolean[] standing = new boolean[n];
        for (int i = 0; i < n; i++) {
            Shield s = oath.shields.get(i);
            angles[i] = s.angle;
            rings[i] = s.ring;
            standing[i] = s.standing();
        }
        int hit = PaladinRing.takesTheBlow(angles, rings, standing, hitFacing);
        if (hit >= 0) oath.shields.get(hit).fallAt = fallAt;
    }

    /** The shield bash: a ring of ground dust thrown outward around the player. */
    private static void shove(Oath oath, Player hero, ClientLevel world, float now) {
        oath.shoveAt = now;
        RandomSource rng = world.f_46441_;
        for (int i = 0; i < 28; i++) {
            double a = 2 * Math.PI * i / 28 + rng.m_188500_() * 0.2;
            double r = 1.8;
            dust(world, hero.m_20185_() + Math.cos(a) * r, hero.m_20186_(), hero.m_20189_() + Math.sin(a) * r,
                    Math.cos(a) * 0.22, 0.08 + rng.m_188500_() * 0.06, Math.sin(a) * 0.22);
        }
    }

    // ================= reconciliation + every tick =================

    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        if (event.phase != TickEvent.Phase.END) return;
        Minecraft mc = Minecraft.m_91087_();
        ClientLevel world = mc.f_91073_;
        // Leaving the world drops every oath.
        if (world == null) { OATHS.clear(); return; }
        // While paused, nothing advances and no entries are pruned.
        if (mc.m_91104_()) return;
        float now = now(world, 0);
        // Sync each player's oath from their data; entries that have gone quiet are dropped below.
        for (Player hero : world.m_6907_()) {
            PlayerData d = PlayerDataAccess.get(hero).resolve().orElse(null);
            int stage = d == null ? 0 : d.getPaladinStage();
            Oath oath = OATHS.get(hero.m_19879_());
            if (oath == null) {
                if (stage == 0) continue;           // simulate only those with something to draw
                oath = new Oath();
                OATHS.put(hero.m_19879_(), oath);
            }
            oath.stage = stage;
            oath.layers = d == null ? 0 : d.getPaladinShieldLayers();
            oath.expiresAt = d == null ? 0 : d.getPaladinShieldExpiresAt();
            reconcile(oath, hero, now);
            follow(oath, hero);
            closeRanks(oath);
            effects(oath, hero, world, now);
        }
        for (Iterator<Map.Entry<Integer, Oath>> it = OATHS.entrySet().iterator(); it.hasNext(); ) {
            Map.Entry<Integer, Oath> entry = it.next();
            Entity e = world.m_6815_(entry.getKey());
            Oath o = entry.getValue();
            // Finished shields are pruned every tick, including those of players no longer
            // iterated above.
            o.shields.removeIf(s -> s.finished(now));
            // An entry is dropped once its id no longer resolves to a player, or once the oath is
            // quiet.
            if (e instanceof Player && !o.quiet(now)) continue;
            it.remove();
        }
    }

    /** Brings the standing shields in line with the synced stage and layer count. */
    private static void reconcile(Oath oath, Player hero, float now) {
        int standing = oath.standing();
        if (oath.stage != 2) {
            // The oath is no longer active: send off any shields still standing.
            if (standing > 0) for (Shield s : oath.shields) if (s.standing()) s.departAt = now;
            return;
        }
        // The shields are rebuilt when the list is empty, or when none stand 20 ticks after the
        // plunge while layers remain.
        if (oath.shields.isEmpty() || (standing == 0 && oath.layers > 0 && now > oath.plungeAt + 20)) {
            // Only standing shields go. Fallen or departing ones keep animating.
            oath.shields.removeIf(Shield::standing);
            oath.max = Math.max(oath.max, oath.layers);
            for (int i = 0; i < oath.layers; i++) {
                int ring = PaladinRing.ringOf(i);
                oath.shields.add(new Shield(i, PaladinRing.homeAngle(ring, i % PaladinRing.PER_RING),
                        now - 100, i * 7.3f));
            }
            oath.centre = oath.centreO = hero.m_20182_();
        } else {
            // Each extra shield falls by index, one per call. Every call re-reads which shields
            // still stand.
            for (int extra = standing - oath.layers; extra > 0; extra--) fell(oath, Double.NaN, now);
        }
    }

    /** The circle follows the player smoothly; a jump of more than 4 blocks snaps it. */
    private static void follow(Oath oath, Player hero) {
        Vec3 at = hero.m_20182_();
        if (oath.centre == null || oath.centre.m_82557_(at) > 16) {
            oath.centreO = at;
            oath.centre = at;
        } else {
            oath.centreO = oath.centre;
            Vec3 step = at.m_82546_(oath.centre);
            // Each tick closes 42% of the horizontal gap and 70% of the vertical. A 1-block gap
            // shrinks to 0.58, then 0.34.
            oath.centre = oath.centre.m_82520_(step.f_82479_ * 0.42, step.f_82480_ * 0.7, step.f_82481_ * 0.42);
        }
    }

    /**
     * Standing shields of each ring spread out evenly around the circle, keeping their
     * order, and ease toward those targets.
     */
    private static void closeRanks(Oath oath) {
        for (int ring = 0; ring < 2; ring++) {
            List<Shield> members = new ArrayList<>();
            for (Shield s : oath.shields) if (s.standing() && s.ring == ring) members.add(s);
            if (members.isEmpty()) continue;
            // The angles span every shield, so the indices orderRound returns point straight into
            // oath.shields.
            int n = oath.shields.size();
            double[] angles = new double[n];
            int[] standing = new int[members.size()];
            for (int i = 0; i < n; i++) angles[i] = oath.shields.get(i).angle;
            // Shield does not override equals, so indexOf finds this exact object.
            for (int i = 0; i < members.size(); i++) standing[i] = oath.shields.indexOf(members.get(i));
            Integer[] order = PaladinRing.orderRound(angles, standing);
            double[] ranked = new double[order.length];
            for (int i = 0; i < order.length; i++) ranked[i] = angles[order[i]];
            double[] closed = PaladinRing.closeRanks(ranked);
            for (int i = 0; i < order.length; i++) oath.shields.get(order[i]).target = closed[i];
        }
        for (Shield s : oath.shields) {
            s.angleO = s.angle;
            if (!s.standing()) continue;
            // Each tick closes 16% of the remaining gap. angleO keeps the previous tick's value.
            // Targets may lie outside (-pi, pi], so angle is never wrapped.
            s.angle += (s.target - s.angle) * 0.16;
        }
    }

    /** Spawns dust and sounds as the timed moments pass. */
    private static void effects(Oath oath, Player hero, ClientLevel world, float now) {
        RandomSource rng = world.f_46441_;
        Vec3 at = oath.centre == null ? hero.m_20182_() : oath.centre;
        // The plunge lands: a dust burst where the sword stands.
        if (!oath.plungeDusted && now >= oath.plungeAt + PLUNGE) {
            oath.plungeDusted = true;
            for (int i = 0; i < 18; i++) {
                double a = rng.m_188500_() * Math.PI * 2, speed = 0.12 + rng.m_188500_() * 0.16;
                dust(world, oath.plungeTo.f_82479_ + Math.cos(a) * 0.15, oath.plungeTo.f_82480_,
                        oath.plungeTo.f_82481_ + Math.sin(a) * 0.15,
                        Math.cos(a) * speed, 0.12 + rng.m_188500_() * 0.12, Math.sin(a) * speed);
            }
        }
        for (Shield s : oath.shields) {
            double r = PaladinRing.radius(s.ring);
            // Birth dust happens once, and only within 20 ticks of bornAt.
            if (!s.dusted && now >= s.bornAt && now < s.bornAt + 20) {
                s.dusted = true;
                for (int i = 0; i < 5; i++) {
                    dust(world, at.f_82479_ + Math.cos(s.angle) * r + (rng.m_188500_() - 0.5) * 0.4, at.f_82480_,
                            at.f_82481_ + Math.sin(s.angle) * r + (rng.m_188500_() - 0.5) * 0.4,
                            Math.cos(s.angle) * 0.05, 0.1 + rng.m_188500_() * 0.08, Math.sin(s.angle) * 0.05);
                }
            }
            if (!s.landed && s.fallAt >= 0 && now >= s.fallAt + SWORD_IN) {
                s.landed = true;
                // A fallen shield lands 0.72 beyond its ring radius, at 1.77 for the inner ring
                // and 2.27 for the outer.
                double fr = r + 0.7200000000000001;
                double fx = at.f_82479_ + Math.cos(s.angle) * fr, fz = at.f_82481_ + Math.sin(s.angle) * fr;
                for (int i = 0; i < 4; i++) {
                    dust(world, fx + (rng.m_188500_() - 0.5) * 0.4, at.f_82480_, fz + (rng.m_188500_() - 0.5) * 0.4,
                            0, 0.06, 0);
                }
                world.m_7785_(fx, at.f_82480_, fz, SoundEvents.f_11677_, SoundSource.PLAYERS,
                        0.5f, 0.75f + rng.m_188501_() * 0.15f, false);
            }
        }
    }

    /** Block-break dust at the ground under (x, y, z). */
    static void dust(ClientLevel world, double x, double y, double z, double vx, double vy, double vz) {
        BlockPos pos = BlockPos.m_274561_(x, y - 0.2, z);
        BlockState floor = world.m_8055_(pos);
        // If this block fails either test, the one below is tried once. If that also fails, no
        // dust is spawned.
        if (floor.m_60795_() || floor.m_60799_() == RenderShape.INVISIBLE) {
            pos = pos.m_7495_();
            floor = world.m_8055_(pos);
            if (floor.m_60795_() || floor.m_60799_() == RenderShape.INVISIBLE) return;
        }
        // The particle sits just above the top face of the chosen block.
        double gy = pos.m_123342_() + 1.0;
        world.m_7106_(new BlockParticleOption(ParticleTypes.f_123794_, floor).setPos(pos),
                x, gy + 0.05, z, vx, vy, vz);
    }

    /** The local player's oath, if any. */
    static Oath mine() {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91074_ == null) return null;
        return OATHS.get(mc.f_91074_.m_19879_());
    }

    /** Smoothstep over [0, 1]. */
    static float ease(float t) {
        t = Mth.m_14036_(t, 0f, 1f);
        // For example, 0.5 gives 0.5 and 0.25 gives 0.15625.
        return t * t * (3 - 2 * t);
    }
}

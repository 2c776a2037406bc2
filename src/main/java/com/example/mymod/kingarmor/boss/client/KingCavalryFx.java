/*
 * Tracks King cavalry rides on the client and draws their ground effects: hoof scorch prints, a
 * halo under each ridden horse, startup lanes, windup warning zones and strike flashes. handle
 * turns each visual packet into ride state keyed by actor id, queues a Mark, or fires a stomp
 * shockwave at once. onClientTick, in its END phase, drops stale rides, lays a print each time a
 * running horse has moved far enough, and expires marks and prints. render draws prints, then
 * halos, then marks, in the AFTER_WEATHER stage or when replayed by ShaderCompat. All shared state
 * belongs to one ClientLevel, and ensure clears it whenever that level changes.
 */
package com.example.mymod.kingarmor.boss.client;

import com.example.mymod.client.ShaderCompat;
import com.example.mymod.kingarmor.boss.NewKingBossEntity;
import com.example.mymod.kingarmor.relic.client.CavalryFeel;
import com.example.mymod.networking.IronCavalryVisualPacket;
import com.example.mymod.networking.IronCavalryVisualPacket.Visual;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Client-only warning fields and cavalry effects driven by {@link IronCavalryVisualPacket}.
 */
@Mod.EventBusSubscriber(modid = "fantasyweapons", value = Dist.CLIENT)
public final class KingCavalryFx {
    static {
        // Replay the render handler in the late shader pass.
        ShaderCompat.replayInLatePass(KingCavalryFx::render);
    }

    static final double SWEEP_REACH = 6.5;
    /**
     * Half-angle of the glaive sweep in radians, about 1.79 (roughly 103 degrees), so the sweep
     * cone spans about 205 degrees centred on the facing.
     */
    static final double SWEEP_HALF = Math.acos(-0.22);
    static final double STOMP_REACH = 5.0;
    static final double START_REACH = 5.25;
    /**
     * Windup lengths in ticks; mark divides the mark's age by these to get warning progress, and
     * Mark.life adds a short tail so the fade-out can finish.
     */
    static final int SWEEP_WINDUP = 10;
    static final int REAR_WINDUP = 8;
    static final int FINISH_STOMP = 6;
    static final int FINISH_SWEEP = 12;
    static final int START_RUN = 36;
    public static final int RIDE_TICKS = 20 * 20;

    private KingCavalryFx() {}

    /**
     * One queued ground visual, stamped with the world tick it arrived on; royal picks the boss
     * palette over the `sys` palette.
     */
    private record Mark(Visual visual, int horseId, Vec3 origin, float yaw, double tick, int seed,
            boolean royal) {
        /**
         * Ticks after which onClientTick drops the mark. For example, GLAIVE_WINDUP lives 12
         * ticks: its zone reaches full progress at age 10 and fades over the next 2. Strikes and
         * sweeps fall to the default of 9 ticks, one tick past the age/8 fade in flash.
         */
        double life() {
            return switch (visual) {
                case START -> START_RUN;
                case GLAIVE_WINDUP -> SWEEP_WINDUP + 2;
                case RE_STOMP_WINDUP -> REAR_WINDUP + 1;
                case FINISHER_WINDUP -> FINISH_SWEEP + 2;
                default -> REAR_WINDUP + 1;
            };
        }
    }

    /**
     * Per-actor ride state. start is the tick the run-up began, running enables hoof prints,
     * lastPrint is where the last print was laid, and side alternates between +1 and -1 so prints
     * switch hooves.
     */
    private static final class Ride {
        final int horseId;
        final boolean royal;
        final double start;
        boolean running;
        Vec3 lastPrint;
        int side = 1;

        Ride(int horseId, boolean royal, double start) {
            this.horseId = horseId;
            this.royal = royal;
            this.start = start;
        }
    }

    private record Print(Vec3 c, float yaw, double tick, boolean royal) {}

    /**
     * Keyed by actor id, not horse id, so cavalryMount has to scan the values to match a horse.
     */
    private static final Map<Integer, Ride> RIDES = new HashMap<>();
    private static final List<Mark> MARKS = new ArrayList<>();
    private static final List<Print> PRINTS = new ArrayList<>();
    private static ClientLevel level;

    /**
     * Returns false only when there is no level or the actor is not a living entity. ensure runs
     * before any collection is touched, so a packet from a new level starts from empty state.
     */
    public static boolean handle(IronCavalryVisualPacket p) {
        var mc = Minecraft.m_91087_();
        ClientLevel world = mc.f_91073_;
        if (world == null) return false;
        if (!(world.m_6815_(p.actorId()) instanceof LivingEntity le)) return false;
        ensure(world);
        boolean royal = le instanceof NewKingBossEntity;
        // The cues run before the END check, so END packets reach KingRide and CavalryFeel too.
        KingRide.cue(p.actorId(), p.visual(), p.seed());
        // The local rider also gets the feel cue.
        if (le == mc.f_91074_) CavalryFeel.cue(p.visual());
        double now = world.m_46467_();
        Vec3 pos = new Vec3(p.x(), p.y(), p.z());
        Mark m = new Mark(p.visual(), p.horseId(), pos, p.yaw(), now, p.seed(), royal);
        // END drops the ride and discards the mark built above.
        if (p.visual() == Visual.END) {
            RIDES.remove(p.actorId());
            return true;
        }
        // Packets other than START may find no known ride; assume one that is
        // already running and started a full run-up ago.
        Ride ride = p.visual() == Visual.START
                ? new Ride(p.horseId(), royal, now)
                : RIDES.computeIfAbsent(p.actorId(), id -> {
                    // For example, a RUN packet at tick 1000 with no known ride creates start 964,
                    // so rideAge reports 36 right away.
                    Ride r = new Ride(p.horseId(), royal, now - START_RUN);
                    r.running = true;
                    return r;
                });
        // START always replaces any earlier ride, which restarts its age. For the other visuals
        // this stores the same ride computeIfAbsent already inserted.
        RIDES.put(p.actorId(), ride);
        switch (p.visual()) {
            case START -> MARKS.add(m);
            case RUN -> ride.running = true;
            // Stomps draw a shockwave at the packet position straight away instead of queuing a
            // mark; STOMP uses the larger START_REACH.
            case RE_STOMP -> KingStompFx.shockLit(world, pos,
                    (float) STOMP_REACH, p.seed(), 0.85F, false, !royal, 3.5F, 24F);
            case STOMP -> KingStompFx.shockLit(world, pos,
                    (float) START_REACH, p.seed(), 0.9F, false, !royal, 3.5F, 24F);
            default -> MARKS.add(m);
        }
        // Each call adds at most one mark, so dropping the oldest single mark keeps the list at 48
        // or fewer.
        if (MARKS.size() > 48) MARKS.remove(0);
        return true;
    }

    /** True while this horse carries an active King cavalry ride. */
    public static boolean cavalryMount(net.minecraft.world.entity.Entity mount) {
        // Entity ids only mean something in the level that recorded them, so entities from any
        // other level never match.
        if (mount.m_9236_() != level) return false;
        for (Ride r : RIDES.values()) if (r.horseId == mount.m_19879_()) return true;
        return false;
    }

    /** Age of the entity's ride in ticks, or -1. */
    public static double rideAge(net.minecraft.world.entity.Entity any, float pt) {
        if (any.m_9236_() != level) return -1;
        Ride r = RIDES.get(any.m_19879_());
        // Fractional age, for example start 1000, world tick 1010 and pt 0.5 give 10.5.
        return r == null ? -1 : (double) any.m_9236_().m_46467_() + pt - r.start;
    }

    /**
     * Compares by reference; any level switch wipes rides, marks and prints together.
     */
    private static void ensure(ClientLevel world) {
        if (world != level) {
            level = world;
            RIDES.clear();
            MARKS.clear();
            PRINTS.clear();
        }
    }

    @SubscribeEvent
    public static void onClientTick(net.minecraftforge.event.TickEvent.ClientTickEvent e) {
        // Only the END phase continues, so the work below runs once per client tick.
        if (e.phase != net.minecraftforge.event.TickEvent.Phase.END) return;
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null) {
            level = null;
            RIDES.clear();
            MARKS.clear();
            PRINTS.clear();
            return;
        }
        ensure(mc.f_91073_);
        double now = mc.f_91073_.m_46467_();
        RIDES.values().removeIf(r -> {
            Entity horse = mc.f_91073_.m_6815_(r.horseId);
            // A ride ends when its horse is missing or removed, or more than 480 ticks after
            // start.
            if (horse == null || horse.m_213877_() || now - r.start > 480) return true;
            // Emit scorch pads, one hoof at a time, only once running.
            if (r.running) {
                Vec3 cur = horse.m_20182_();
                // A new print is laid on the first check or once the m_82557_ measure from the
                // last print exceeds 0.8.
                if (r.lastPrint == null || r.lastPrint.m_82557_(cur) > 0.8) {
                    float yaw = horse.m_146908_();
                    double rad = Math.toRadians(yaw);
                    // Side from horse yaw.
                    Vec3 side = new Vec3(-Math.cos(rad), 0, -Math.sin(rad));
                    Vec3 hoof = cur.m_82549_(side.m_82490_(0.30 * r.side));
                    PRINTS.add(new Print(hoof, yaw, now, r.royal));
                    // Keeps at most 200 prints, dropping the oldest first.
                    if (PRINTS.size() > 200) PRINTS.remove(0);
                    RandomSource rnd = mc.f_91073_.m_213780_();
                    mc.f_91073_.m_7106_(ParticleTypes.f_175834_, hoof.f_82479_,
                            hoof.f_82480_ + 0.1, hoof.f_82481_, (rnd.m_188500_() - 0.5) * 0.04, 0.03,
                            (rnd.m_188500_() - 0.5) * 0.04);
                    // One print in three also gets a second particle.
                    if (rnd.m_188503_(3) == 0)
                        mc.f_91073_.m_7106_(ParticleTypes.f_123762_, hoof.f_82479_, hoof.f_82480_ + 0.15,
                                hoof.f_82481_, 0, 0.02, 0);
                    r.lastPrint = cur;
                    r.side = -r.side;
                }
            }
            return false;
        });
        MARKS.removeIf(m -> now - m.tick > m.life());
        // Prints fade over 4 seconds.
        PRINTS.removeIf(p -> now - p.tick > 80);
    }

    @SubscribeEvent
    public static void render(RenderLevelStageEvent e) {
        // When ShaderCompat skips the stage, the late pass replays this handler.
        if (ShaderCompat.skipStage()) return;
        if (e.getStage() != RenderLevelStageEvent.Stage.AFTER_WEATHER) return;
        Minecraft mc = Minecraft.m_91087_();
        // Skips drawing when the tracked state belongs to a different level than the one shown.
        if (mc.f_91073_ == null || mc.f_91073_ != level) return;
        if (MARKS.isEmpty() && PRINTS.isEmpty() && RIDES.isEmpty()) return;
        float pt = e.getPartialTick();
        double now = mc.f_91073_.m_46467_() + pt;
        // The try/finally makes sure finish runs even if a draw throws.
        KingFxPainter fx = KingFxPainter.begin(e.getPoseStack(),
                mc.f_91063_.m_109153_().m_90583_());
        try {
            for (Print p : PRINTS) print(fx, p, (float) (now - p.tick));
            // Heat halo under each ridden horse.
            for (Ride r : RIDES.values()) {
                Entity horse = mc.f_91073_.m_6815_(r.horseId);
                if (horse == null) continue;
                // Scales the halo alpha around 0.8 with the frame's fractional time, so it pulses.
                float ph = 0.8F + 0.2F * Mth.m_14031_((float) now * 1.9F);
                fx.disc(fx.glow, horse.m_20318_(pt).m_82520_(0, 0.04, 0), 1.5D,
                        r.royal ? KingFxPainter.EMBER : KingFxPainter.SUN_GOLD, 0.28F * ph, 0F, 24);
            }
            for (Mark m : MARKS) mark(fx, mc.f_91073_, m, (float) (now - m.tick), pt);
        } finally { fx.finish(); }
    }

    /**
     * Alpha holds until age 45 and then fades over 35 ticks. Heat falls in a straight line from 1
     * at age 0 to 0 at age 34, so at age 17 the crescent glows with heat 0.5.
     */
    private static void print(KingFxPainter fx, Print p, float age) {
        float a = 1F - KingFxPainter.smooth((age - 45F) / 35F);
        if (a <= 0) return;
        float heat = Mth.m_14036_(1F - age / 34F, 0, 1);
        Vec3 o = p.c.m_82520_(0, 0.03, 0);
        // Adding a quarter turn converts the entity yaw into the angle the painter uses; mark
        // applies the same shift.
        double yaw = Math.toRadians(p.yaw) + Math.PI / 2;
        fx.disc(fx.soot, o, 0.34D, KingFxPainter.SCORCH, 0.55F * a, 0.05F * a, 12);
        // A lava crescent marks the hoof.
        double crescentYaw = yaw;
        // The crescent spans 2.35 radians on each side of the yaw, about 269 degrees in all.
        fx.arc(fx.glow, o.m_82520_(0, 0.004, 0), 0.17D, 0.08D, crescentYaw - 2.35, crescentYaw + 2.35,
                KingFxPainter.heat(0.15F + 0.85F * heat, !p.royal),
                0.95F * (float) Math.pow(heat, 0.8), 10);
    }

    private static void mark(KingFxPainter fx, ClientLevel world, Mark m, float age,
            float pt) {
        Entity horse = world.m_6815_(m.horseId);
        // Start and windup marks follow the horse's interpolated position and yaw so the warning
        // tracks it. If the horse is gone they fall back to the packet's origin; strikes always
        // stay where the packet placed them.
        boolean pending = m.visual == Visual.START
                || m.visual == Visual.GLAIVE_WINDUP
                || m.visual == Visual.RE_STOMP_WINDUP
                || m.visual == Visual.FINISHER_WINDUP;
        Vec3 o = (pending && horse != null ? horse.m_20318_(pt) : m.origin).m_82520_(0, 0.03, 0);
        double yaw = Math.toRadians(pending && horse != null
                ? Mth.m_14189_(pt, horse.f_19859_, horse.m_146908_()) : m.yaw) + Math.PI / 2;
        boolean sys = !m.royal;
        switch (m.visual) {
            case START -> lane(fx, o, yaw, age, sys);
            case GLAIVE_WINDUP -> {
                float life = 1F - KingFxPainter.smooth((age - SWEEP_WINDUP) / 2F);
                zone(fx, o, SWEEP_REACH, yaw - SWEEP_HALF, yaw + SWEEP_HALF, age / SWEEP_WINDUP,
                        life, true, sys);
            }
            case RE_STOMP_WINDUP -> {
                float life = 1F - KingFxPainter.smooth((age - REAR_WINDUP) / 1.5F);
                zone(fx, o, STOMP_REACH, 0, (float) Math.PI * 2F, age / REAR_WINDUP, life, false, sys);
            }
            case FINISHER_WINDUP -> {
                // The stomp ring fills over 6 ticks. When seed is 1, a second full ring of
                // SWEEP_REACH also fills over 12 ticks, which Mark.life covers with its 14-tick
                // life.
                float life = 1F - KingFxPainter.smooth((age - FINISH_STOMP) / 1.5F);
                zone(fx, o, STOMP_REACH, 0, (float) Math.PI * 2F, age / FINISH_STOMP, life, false, sys);
                if (m.seed == 1)
                    zone(fx, o, SWEEP_REACH, 0, (float) Math.PI * 2F, age / FINISH_SWEEP,
                            1F - KingFxPainter.smooth((age - FINISH_SWEEP) / 2F), false, sys);
            }
            // Strikes flash in the same cone or circle their windup warned about.
            case GLAIVE_STRIKE -> flash(fx, o, SWEEP_REACH, yaw - SWEEP_HALF, yaw + SWEEP_HALF, age, true, sys);
            case FINISHER_SWEEP -> flash(fx, o, SWEEP_REACH, 0, (float) Math.PI * 2F, age, false, sys);
            default -> {}
        }
    }

    private static void zone(KingFxPainter fx, Vec3 o, double reach, double a0, double a1,
            float p, float life, boolean road, boolean sys) {
        // Nearly invisible zones are skipped so no geometry is emitted.
        if (life <= 0.003F) return;
        float q = Mth.m_14036_(p, 0, 1);
        // Alpha ramps in over the first third of progress and is then scaled by the caller's fade.
        float a = KingFxPainter.smooth(q * 3F) * life;
        float[] body = sys ? KingFxPainter.SUN_AMBER : KingFxPainter.BLOOD_EMBER;
        float[] rim = sys ? KingFxPainter.SUN_GOLD : KingFxPainter.EMBER;
        float[] white = sys ? KingFxPainter.SUN_WHITE : KingFxPainter.ROYAL_GOLD;
        // 48 segments per full circle, at least 12. For example, the 3.59-radian sweep cone gets
        // 27 segments.
        int seg = (int) Math.max(12, 48 * (a1 - a0) / ((float) Math.PI * 2F));
        fx.fan(fx.soot, o, reach, a0, a1, KingFxPainter.SCORCH, 0.05F * a, 0.22F * a, seg);
        fx.fan(fx.glow, o, reach, a0, a1, body, 0.04F * a, (0.10F + 0.20F * q) * a, seg);
        fx.arc(fx.glow, o, reach, 0.26D, a0, a1, rim, (0.50F + 0.45F * q) * a, seg);
        // For a cone, the two boundary radii are also drawn as strips.
        if (road)
            for (double ang : new double[]{a0, a1}) {
                Vec3 end = o.m_82520_(Math.cos(ang) * reach, 0, Math.sin(ang) * reach);
                fx.strip(fx.glow, o, end, 0.05D, 0.16D, rim, 0.20F * a, (0.50F + 0.40F * q) * a);
            }
        // Expanding warning ring.
        double ringR = reach * KingFxPainter.easeOut(q);
        fx.arc(fx.glow, o.m_82520_(0, 0.003, 0), ringR, 0.20D, a0, a1, white, 0.85F * a, seg);
    }

    private static void flash(KingFxPainter fx, Vec3 o, double reach, double a0, double a1,
            float age, boolean road, boolean sys) {
        // Fades from the first tick and is skipped once alpha reaches zero.
        float a = 1F - KingFxPainter.smooth(age / 8F);
        if (a <= 0) return;
        float[] w = sys ? KingFxPainter.SUN_WHITE : KingFxPainter.WHITE_GOLD;
        int seg = (int) Math.max(12, 48 * (a1 - a0) / ((float) Math.PI * 2F));
        fx.fan(fx.glow, o, reach, a0, a1, w, 0.05F * a, 0.50F * a, seg);
        fx.arc(fx.glow, o, reach, 0.40D, a0, a1, w, 0.90F * a, seg);
        if (road)
            for (double ang : new double[]{a0, a1}) {
                Vec3 end = o.m_82520_(Math.cos(ang) * reach, 0, Math.sin(ang) * reach);
                fx.strip(fx.glow, o, end, 0.05D, 0.20D, sys ? KingFxPainter.SUN_GOLD : KingFxPainter.EMBER,
                        0.20F * a, 0.60F * a);
            }
    }

    /** Startup lane: solid charge band, rotating ring, double edge. */
    private static void lane(KingFxPainter fx, Vec3 o, double yaw, float age, boolean sys) {
        float fadeIn = KingFxPainter.smooth(age / 14F);
        // Fades out over the last four ticks of the run-up.
        float life = 1F - KingFxPainter.smooth((age - (START_RUN - 4F)) / 4F);
        float a = fadeIn * life;
        if (a <= 0.003F) return;
        float[] band = sys ? KingFxPainter.SUN_AMBER : KingFxPainter.BLOOD_EMBER;
        float[] edge = sys ? KingFxPainter.SUN_GOLD : KingFxPainter.EMBER;
        float[] gold = sys ? KingFxPainter.SUN_WHITE : KingFxPainter.ROYAL_GOLD;
        // Dense mouth under the horse.
        fx.disc(fx.glow, o, 2.4D, band, 0.35F * a, 0F, 24);
        fx.disc(fx.soot, o, 2.8D, KingFxPainter.SCORCH, 0.40F * a, 0F, 24);
        // The rotating ring fades out earlier than the lane, over ages 31 to 33.
        float seal = a * (1F - KingFxPainter.smooth((age - (START_RUN - 5F)) / 2F));
        int rays = 24;
        for (int i = 0; i < rays; i++) {
            // 24 arcs, each 60% of its 15-degree slot, turning 0.015 radians per tick.
            double ang = (age * 0.015D + i * ((float) Math.PI * 2F) / rays);
            fx.arc(fx.glow, o, START_REACH, 0.20D, ang,
                    ang + ((float) Math.PI * 2F / rays) * 0.60D, edge, 0.60F * seal, 3);
        }
        Vec3 dir = new Vec3(Math.cos(yaw), 0, Math.sin(yaw));
        Vec3 side = new Vec3(-dir.f_82481_, 0, dir.f_82479_);
        // The lane runs from 2.2 to 16 blocks ahead of the horse and is 2.2 wide, with glowing
        // edges 1.08 to each side.
        Vec3 near = o.m_82549_(dir.m_82490_(2.2D)), far = o.m_82549_(dir.m_82490_(16.0D));
        // The lane appears between ages 10 and 22, after the mouth.
        float appear = KingFxPainter.smooth((age - 10F) / 12F);
        float laneA = appear * life;
        fx.strip(fx.soot, near, far, 2.2D, 2.2D, KingFxPainter.SCORCH, 0.30F * laneA, 0F);
        for (int s = -1; s <= 1; s += 2)
            fx.strip(fx.glow, near.m_82549_(side.m_82490_(s * 1.08D)), far.m_82549_(side.m_82490_(s * 1.08D)),
                    0.12D, 0.05D, edge, 0.70F * laneA, 0F);
        double step = 1.7D, len = 16.0D;
        // The modulo binds before the addition, so chevrons scroll forward 0.4 per tick and wrap
        // every 1.7. At age 5, for example, the first chevron sits at 2.2 + 0.3 = 2.5.
        for (double d = 2.2D + age * 0.4D % step; d < len; d += step) {
            // Fades linearly from full at 2.2 to zero at 16, since 13.8 is the lane length.
            float ph = (float) (1.0D - (d - 2.2D) / 13.8D) * laneA;
            Vec3 s0 = o.m_82549_(dir.m_82490_(d + 0.6D));
            // Each chevron is two strips from points 0.85 to either side that meet 0.6 farther
            // ahead, forming a V that points along the charge.
            for (int s = -1; s <= 1; s += 2)
                fx.strip(fx.glow, o.m_82549_(dir.m_82490_(d)).m_82549_(side.m_82490_(s * 0.85D)), s0,
                        0.16D, 0.10D, gold, 0.75F * ph, 0.90F * ph);
        }
    }

}

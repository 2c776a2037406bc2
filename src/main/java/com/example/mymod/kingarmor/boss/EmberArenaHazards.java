/*
 * Schedules and runs arena hazards on the server while any fighters remain. tick first sets a
 * random due time. spawn then picks a random fighter, marks a zone near them, stores it in the
 * shared LIVE list and sends its shape to watchers. On later ticks each stored hazard waits out
 * its warning, then work hits fighters of both sides inside it until the end tick removes it. Time
 * stops freeze the whole schedule, and clear resets it.
 */
package com.example.mymod.kingarmor.boss;

import com.example.mymod.networking.EmberArenaHazardPacket;
import com.mojang.logging.LogUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

/**
 * 场地危险：开赛后隔一阵在某个参赛者附近预警一片区域，到点起效，区域里的(双方都算)挨一下。
 *
 * <p>服务端起效，场地类型决定危险的样子，
 * 预警圈由 {@link EmberArenaHazardPacket} 同步给观赛方。
 */
public final class EmberArenaHazards {
    private EmberArenaHazards() {}

    /** 场地类型，同时也是危险的种类。 */
    static final int THRONE = 0;
    static final int KINGDOM = 1;
    static final int NETHER = 2;
    static final int END = 3;
    static final int OCEAN = 4;

    public static final double WAVE_START = 48;
    public static final double WAVE_RUN   = 96;
    public static final double WAVE_WIDTH = 52;

    /** 一次危险：预警到 strikeAt 起效，到 endAt 结束。 */
    private record Hazard(int kind, Vec3 at, Vec3 dir, double radius, long strikeAt, long endAt) {}

    /**
     * LIVE and nextAt are static and shared by every arena tick; nextAt below zero means no hazard
     * is scheduled yet.
     */
    private static final List<Hazard> LIVE = new ArrayList<>();
    private static long nextAt = -1;
    private static final RandomSource RANDOM = RandomSource.m_216327_();

    static void clear() { LIVE.clear(); nextAt = -1; }

    static void tick(ServerLevel server, long now) {
        // While any time stop holds, the due time and every live hazard's strike and end ticks
        // move forward by one per tick, so a pause uses up none of the warning or duration.
        if (ArenaTimeStop.any()) {
            if (nextAt >= 0) nextAt++;
            LIVE.replaceAll(h -> new Hazard(h.kind, h.at, h.dir, h.radius, h.strikeAt + 1, h.endAt + 1));
            return;
        }
        List<LivingEntity> fighters = new ArrayList<>(EmberArena.fighters(EmberArenaKinds.Side.LEFT, true));
        fighters.addAll(EmberArena.fighters(EmberArenaKinds.Side.RIGHT, true));
        // Props are dropped so they are never picked or hit; with no fighters left, nothing is
        // scheduled, fired or expired this tick.
        fighters.removeIf(e -> e instanceof ArenaPropEntity);
        if (fighters.isEmpty()) return;

        // The first hazard is due 160 ticks plus RANDOM.m_188503_(80) after the first tick with
        // fighters; each later one is due 240 plus m_188503_(140) after the previous spawn.
        if (nextAt < 0) nextAt = now + 160 + RANDOM.m_188503_(80);
        if (now >= nextAt) {
            spawn(server, now, fighters);
            nextAt = now + 240 + RANDOM.m_188503_(140);
        }
        // A hazard works on every tick from strikeAt through endAt inclusive and is then dropped:
        // a NETHER hazard spawned at 1000 strikes at 1036, ends at 1040 and is removed at 1041.
        for (Iterator<Hazard> it = LIVE.iterator(); it.hasNext(); ) {
            Hazard h = it.next();
            if (now > h.endAt) { it.remove(); continue; }
            if (now >= h.strikeAt) work(server, h, now, fighters);
        }
    }

    /**
     * A negative current venue falls back to the last venue chosen, floored at 0, so THRONE is the
     * final default.
     */
    private static int venue() {
        int v = EmberTournament.venue();
        return v >= 0 ? v : Math.max(0, EmberTournament.lastVenueChosen());
    }

    private static void spawn(ServerLevel server, long now, List<LivingEntity> fighters) {
        int venue = venue();
        LivingEntity pick = fighters.get(RANDOM.m_188503_(fighters.size()));
        Vec3 spot = pick.m_20182_().m_82520_((RANDOM.m_188500_() - 0.5) * 6, 0, (RANDOM.m_188500_() - 0.5) * 6);
        Vec3 c = EmberArena.fieldMiddle();
        Vec3 d = spot.m_82546_(c);
        // A spot more than 46 from the field middle is brought back to 46 along the same
        // direction, then set to the middle's height.
        if (d.m_165924_() > 46) spot = c.m_82549_(d.m_82541_().m_82490_(46));
        spot = new Vec3(spot.f_82479_, c.f_82480_, spot.f_82481_);
        double angle = RANDOM.m_188500_() * Math.PI * 2;
        Vec3 dir = new Vec3(Math.cos(angle), 0, Math.sin(angle));

        double radius; int warn; int lasts;
        switch (venue) {
            case KINGDOM -> { radius = 3.6; warn = 50; lasts = 12; }
            case NETHER  -> { radius = 2.4; warn = 36; lasts = 4; }
            case END     -> { radius = 7.0; warn = 44; lasts = 40; }
            // The ocean wave ignores the fighter and starts 48 from the middle, opposite dir, so
            // dir points across the field.
            case OCEAN   -> { radius = 3.2; warn = 46; lasts = 60; spot = c.m_82549_(dir.m_82490_(-48)); }
            default      -> { radius = 2.8; warn = 40; lasts = 4; }
        }
        // strikeAt is now plus warn, and endAt adds lasts: a KINGDOM hazard spawned at 1000
        // strikes at 1050 and ends at 1062.
        LIVE.add(new Hazard(venue, spot, dir, radius, now + warn, now + warn + lasts));
        EmberArena.sendToWatchers(new EmberArenaHazardPacket(venue, spot.f_82479_, spot.f_82480_, spot.f_82481_,
                (float) radius, (float) dir.f_82479_, (float) dir.f_82481_, warn, lasts));
        LogUtils.getLogger().info("ARENA HAZARD {} at {} r{}", venue, spot, radius);
    }

    private static void work(ServerLevel server, Hazard h, long now, List<LivingEntity> fighters) {
        float scale = EmberArena.multiplier();
        long since = now - h.strikeAt;
        switch (h.kind) {
            // Covers THRONE, NETHER and any unknown kind with a single hit on the strike tick;
            // NETHER deals 8 instead of 7 times the multiplier and lifts harder.
            default -> {
                if (since != 0) break;
                boolean magma = h.kind == NETHER;
                for (LivingEntity e : inside(fighters, h.at, h.radius)) {
                    harm(e, (magma ? 8F : 7F) * scale);
                    e.m_20254_(magma ? 4 : 3);
                    e.m_5997_(0, magma ? 1.0 : 0.45, 0);
                    e.f_19864_ = true;
                }
                sound(server, h.at, magma ? SoundEvents.f_12032_ : SoundEvents.f_11705_, 2.0F, magma ? 0.6F : 0.7F);
                sound(server, h.at, SoundEvents.f_11874_, 1.6F, 0.6F);
            }
            case KINGDOM -> {
                // Pulses every third tick from the strike: with lasts 12 that is since 0, 3, 6, 9
                // and 12, five hits of 2 times the multiplier.
                if (since % 3 != 0) break;
                if (since == 0) sound(server, h.at, SoundEvents.f_11687_, 2.0F, 0.7F);
                for (LivingEntity e : inside(fighters, h.at, h.radius)) {
                    harm(e, 2F * scale);
                    e.m_7292_(new MobEffectInstance(MobEffects.f_19597_, 40, 1));
                }
                sound(server, h.at, SoundEvents.f_11685_, 1.4F, 0.8F + RANDOM.m_188501_() * 0.3F);
            }
            case END -> {
                for (LivingEntity e : inside(fighters, h.at, h.radius)) {
                    Vec3 pull = h.at.m_82546_(e.m_20182_()).m_82542_(1, 0, 1);
                    if (pull.m_82556_() > 0.25) e.m_5997_(pull.m_82541_().f_82479_ * 0.09, 0, pull.m_82541_().f_82481_ * 0.09);
                    e.f_19864_ = true;
                }
                if (since == 0) sound(server, h.at, SoundEvents.f_12288_, 1.6F, 1.4F);
                // The closing burst fires only on the exact endAt tick, within a fixed 3.0 radius
                // that is tighter than the 7.0 pull. If that tick returns early for lack of
                // fighters, the burst is lost, because the hazard is removed on the next tick.
                if (now == h.endAt) {
                    for (LivingEntity e : inside(fighters, h.at, 3.0)) harm(e, 6F * scale);
                    sound(server, h.at, SoundEvents.f_11895_, 1.4F, 0.6F);
                    sound(server, h.at, SoundEvents.f_11913_, 1.2F, 1.4F);
                }
            }
            case OCEAN -> {
                if (since == 0) sound(server, h.at.m_82549_(h.dir.m_82490_(36)), SoundEvents.f_12278_, 2.0F, 0.6F);
                // side is dir turned a quarter in the horizontal plane, so the two m_82526_ values
                // give each fighter's offset along the wave and across it.
                Vec3 side = new Vec3(-h.dir.f_82481_, 0, h.dir.f_82479_);
                for (LivingEntity e : fighters) {
                    Vec3 rel = e.m_20182_().m_82546_(h.at);
                    if (!ArenaTideMotion.contains(rel.m_82526_(h.dir), Math.abs(rel.m_82526_(side)), e.m_20186_() - h.at.f_82480_,
                            since, WAVE_RUN, WAVE_WIDTH)) continue;
                    e.m_5997_(h.dir.f_82479_ * 0.13, 0, h.dir.f_82481_ * 0.13);
                    e.f_19864_ = true;
                    if (since % 10 == 0) e.m_7292_(new MobEffectInstance(MobEffects.f_19597_, 30, 0));
                }
            }
        }
    }

    private static List<LivingEntity> inside(List<LivingEntity> fighters, Vec3 at, double radius) {
        List<LivingEntity> out = new ArrayList<>();
        for (LivingEntity e : fighters) {
            double dx = e.m_20185_() - at.f_82479_, dz = e.m_20189_() - at.f_82481_;
            // A fighter counts when its horizontal distance is within radius plus half its
            // m_20205_ and the height gap is under 4: radius 2.8 with m_20205_ 0.6 gives a cutoff
            // of 3.1.
            if (dx * dx + dz * dz > (radius + e.m_20205_() / 2) * (radius + e.m_20205_() / 2)) continue;
            if (Math.abs(e.m_20186_() - at.f_82480_) >= 4) continue;
            out.add(e);
        }
        return out;
    }

    private static void harm(LivingEntity e, float amount) {
        // f_19802_ is zeroed before every hit, and the damage call runs under
        // EmberArenaStats.label with the tag hazard.
        e.f_19802_ = 0;
        EmberArenaStats.label("hazard", () -> e.m_6469_(e.m_269291_().m_269425_(), amount));
    }

    private static void sound(ServerLevel server, Vec3 at, SoundEvent what, float volume, float pitch) {
        server.m_6263_(null, at.f_82479_, at.f_82480_, at.f_82481_, what, SoundSource.HOSTILE, volume, pitch);
    }
}

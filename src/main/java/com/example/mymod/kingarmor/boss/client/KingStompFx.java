/*
 * Draws the War Stomp's ground effects on the client: the warning choreography while a king is in
 * the stomp move, and the shockwaves and burned craters left by each landing. Each client tick
 * scans kings for a fresh WAR_STOMP impact tag and feeds it into shock(), which records a Shock,
 * merges or adds a Crater, and spawns debris particles. The shared SHOCKS and CRATERS lists are
 * tied to one ClientLevel by ensure() and pruned by age at the end of each tick. The render pass
 * reads those lists plus every live stomping king and draws through one KingFxPainter that is
 * always finished in a finally block.
 */
package com.example.mymod.kingarmor.boss.client;

import com.example.mymod.client.GpuTimer;
import com.example.mymod.client.GpuTimerData;
import com.example.mymod.client.GroundLight;
import com.example.mymod.client.SceneRefraction;
import com.example.mymod.client.ShaderCompat;
import com.example.mymod.kingarmor.boss.NewKingBossEntity;
import com.example.mymod.kingarmor.boss.RoyalDuelMove;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * War Stomp effects. There are two halves:
 *
 * <ul>
 *   <li><b>The warning choreography</b> (duel age &lt; 34): ground cracks splitting outward
 *       from the king's feet, heat gathering under him, an arena ring filling with
 *       embers, and a telegraph cone tracking his facing.</li>
 *   <li><b>The impact</b>: every landing read from the king's duel impact tag leaves a
 *       lingering burned crater plus a shockwave and debris.</li>
 * </ul>
 */
@Mod.EventBusSubscriber(modid = "fantasyweapons", value = Dist.CLIENT)
public final class KingStompFx {

    /**
     * Length of the warning phase in duel-age ticks; charge() fades out over the four ticks after
     * it, so render() switches to aura() at age 34.
     */
    static final int CHARGE = 30;
    /** Radius of the stomp's arena ring and cracks. */
    static final float REACH = 6.2F;

    /**
     * Squared 96-block cull distance, compared against squared distances so no square root is
     * needed per shock or crater.
     */
    private static final double MAX_DISTANCE_SQR = 96.0 * 96.0;

    static {
        // Hands render to ShaderCompat's late-pass replay when the class loads, in addition to the
        // event subscription below.
        ShaderCompat.replayInLatePass(KingStompFx::render);
    }

    /**
     * Kept in insertion order, so index 0 is always the oldest shock; the size cap and the
     * newest-32 light rule in render() rely on that.
     */
    private static final List<Shock> SHOCKS = new ArrayList<>();
    /**
     * Also oldest first; the cap in shock() drops index 0 once more than 40 craters exist.
     */
    private static final List<Crater> CRATERS = new ArrayList<>();
    /** Server tick of the last stomp seen per king, so each stomp hits once. */
    private static final Map<NewKingBossEntity, Long> SEEN = new WeakHashMap<>();
    /**
     * The level the lists belong to; a different level seen by ensure() wipes all stored effects.
     */
    private static ClientLevel level;

    /** One expanding ground shockwave. */
    private record Shock(Vec3 c, float radius, double tick, float strength,
                         boolean ash, boolean sun,
                         float lightRadius, float lightLife) {}

    /** A burned scar that outlives the shockwave. Re-struck craters merge in place. */
    private static final class Crater {
        /**
         * Crater centre; new stomps within squared distance 1.6 of it merge into this crater
         * instead of adding another.
         */
        final Vec3 c;
        /**
         * Seed for the crack layout; grow() mixes it with the current crack count so each batch of
         * fractures differs but is reproducible.
         */
        final long seed;
        final float reach;
        final List<Vec3[]> cracks = new ArrayList<>();
        /**
         * Tick of the latest hit; it drives the crater's age, its 24-tick merge window and its
         * 110-tick removal.
         */
        double beat;
        /**
         * Number of merges absorbed, capped at 4; it widens the hot disc by 0.22 per stack and
         * limits growth to 9 + 4 * 2 = 17 cracks.
         */
        int stacks;
        float strength;
        boolean sun;

        Crater(Vec3 c, long seed, float reach, double beat, float strength, boolean sun) {
            this.c = c;
            this.seed = seed;
            this.reach = reach;
            this.beat = beat;
            this.strength = strength;
            this.sun = sun;
            // Starts with nine fractures; merges add two at a time.
            grow(9);
        }

        /** Adds more fractures — successive merges fill in toward the full star. */
        void grow(int count) {
            // Offsetting the seed by the existing crack count keeps a later grow() from replaying
            // the angles and lengths of the first batch.
            RandomSource r = RandomSource.m_216335_(seed + cracks.size() * 0x9E3779B97F4A7C15L);
            int base = cracks.size();
            for (int i = 0; i < count; i++) {
                // Golden-angle spacing spreads fractures over the full circle.
                double angle = (base + i) * 2.399963 + r.m_188500_() * 0.4;
                // Each fracture runs 32% to 68% of the crater reach, e.g. 2.0 to 4.2 blocks for a
                // reach of 6.2.
                double len = reach * (0.32 + r.m_188500_() * 0.36);
                cracks.add(crack(c, angle, len, r));
            }
        }
    }

    private KingStompFx() {}

    /** A jagged outward fracture: centreline points rippling along a drifting heading. */
    static Vec3[] crack(Vec3 c, double angle, double len, RandomSource r) {
        // Six segments give seven points, which polyline() draws as six tapered strips.
        int joints = 6;
        Vec3[] points = new Vec3[joints + 1];
        double baseX = Math.cos(angle);
        double baseZ = Math.sin(angle);
        double side = 0.0;
        for (int j = 0; j <= joints; j++) {
            double f = j / (double) joints;
            // The sideways drift accumulates, so each joint bends from where the previous one left
            // off rather than from the straight line.
            if (j > 0) side += (r.m_188500_() - 0.5) * 0.5; // heading random walk
            // Points start 0.35 from the centre and end at 0.35 + len.
            double out = 0.35 + f * len;
            // The drift is scaled by f, so the first point sits on the straight heading and
            // bending grows toward the tip; for angle 0 the heading is +X and drift moves points
            // along Z.
            points[j] = new Vec3(c.f_82479_ + baseX * out - baseZ * side * f,
                    c.f_82480_,
                    c.f_82481_ + baseZ * out + baseX * side * f);
        }
        return points;
    }

    // ---------------------------------------------------------------------------
    // Public API.
    // ---------------------------------------------------------------------------

    public static void shock(ClientLevel clientLevel, Vec3 c, float radius, long seed,
                             float strength, boolean ash) {
        // Plain shockwave: no sun tint and a zero light radius, so render() draws no GroundLight
        // flash for it.
        shock(clientLevel, c, radius, seed, strength, ash, false);
    }

    public static void shock(ClientLevel clientLevel, Vec3 c, float radius, long seed,
                             float strength, boolean ash, boolean sun) {
        shock(clientLevel, c, radius, seed, strength, ash, sun, 0.0F, 0.0F);
    }

    /** Shockwave plus a GroundLight at its epicenter. */
    public static void shockLit(ClientLevel clientLevel, Vec3 c, float radius, long seed,
                                float strength, boolean ash, boolean sun,
                                float lightRadius, float lightLife) {
        // Identical to the private overload; a positive lightRadius is what makes render() draw
        // the flash.
        shock(clientLevel, c, radius, seed, strength, ash, sun, lightRadius, lightLife);
    }

    private static void shock(ClientLevel clientLevel, Vec3 c, float radius, long seed,
                              float strength, boolean ash, boolean sun,
                              float lightRadius, float lightLife) {
        // Must run first so stale effects from another level are cleared before this one is
        // stored.
        ensure(clientLevel);
        double tick = clientLevel.m_46467_();
        SHOCKS.add(new Shock(c, radius, tick, strength, ash, sun, lightRadius, lightLife));
        // Caps the list at 48 by dropping the oldest entry.
        if (SHOCKS.size() > 48) SHOCKS.remove(0);
        // Repeat landings on the same spot merge into one scar that grows its star.
        Crater existing = null;
        for (Crater crater : CRATERS) {
            // Loop keeps the last matching crater, i.e. the newest one within 24 ticks and about
            // 1.26 blocks of this landing.
            if (tick - crater.beat < 24 && crater.c.m_82557_(c) < 1.6) {
                existing = crater;
            }
        }
        if (existing != null) {
            // Refreshing beat restarts the crater's heat and fade and keeps the merge window open
            // for the next stomp.
            existing.beat = tick;
            existing.strength = Math.max(existing.strength, strength);
            if (existing.stacks < 4) {
                existing.stacks++;
                existing.grow(2);
            }
        } else {
            // The shock radius becomes the crater reach, which sets how far its fractures run.
            CRATERS.add(new Crater(c, seed, radius, tick, strength, sun));
            if (CRATERS.size() > 40) CRATERS.remove(0);
        }
        debris(clientLevel, c, radius, seed, strength, ash);
    }

    /** Debris kicked up by the slam: block shards, then drifting smoke. */
    private static void debris(ClientLevel clientLevel, Vec3 c, float radius, long seed,
                               float strength, boolean ash) {
        // Seed is XOR-mixed so debris randomness differs from the crater cracks built from the
        // same seed.
        RandomSource r = RandomSource.m_216335_(seed ^ 0x5354304D50L);
        BlockState state = clientLevel.m_8055_(
                BlockPos.m_274561_(c.f_82479_, c.f_82480_ - 0.2, c.f_82481_));
        // Looks 0.2 below the centre; air or an invisible render shape means no block shards,
        // though the smoke still spawns.
        boolean hasBlock = !state.m_60795_()
                && state.m_60799_() != RenderShape.INVISIBLE;
        // Shard count scales with strength: 32 at strength 1.0, 23 at the small-stomp strength
        // 0.6.
        int shards = (int) (10 + 22 * strength);
        for (int i = 0; i < shards; i++) {
            double angle = r.m_188500_() * (float) (Math.PI * 2);
            // Shards land between 0.6 and 0.6 + 0.55 * radius from the centre and fly outward
            // along the same angle.
            double radial = 0.6 + r.m_188500_() * radius * 0.55;
            double force = 0.12 + r.m_188500_() * 0.22;
            double x = c.f_82479_ + Math.cos(angle) * radial;
            double z = c.f_82481_ + Math.sin(angle) * radial;
            if (hasBlock) {
                // Shards need a visible block underfoot.
                clientLevel.m_7106_(new BlockParticleOption(ParticleTypes.f_123794_, state),
                        x, c.f_82480_ + 0.15, z,
                        Math.cos(angle) * force, 0.18 + r.m_188500_() * 0.3, Math.sin(angle) * force);
            }
        }
        // Soft smoke rolls along the ground — ash stomps kick up less.
        for (int i = 0; i < (ash ? 1 : 3); i++) {
            double angle = r.m_188500_() * (float) (Math.PI * 2);
            // Smoke starts in the outer band, 55% to 95% of the radius, and drifts slowly outward.
            double radial = radius * (0.55 + r.m_188500_() * 0.4);
            clientLevel.m_7106_(ParticleTypes.f_123755_,
                    c.f_82479_ + Math.cos(angle) * radial, c.f_82480_ + 0.3,
                    c.f_82481_ + Math.sin(angle) * radial,
                    Math.cos(angle) * 0.03, 0.02, Math.sin(angle) * 0.03);
        }
        // Ash stomps skip these three centre particles as well as two of the three smoke puffs.
        if (!ash) {
            for (int i = 0; i < 3; i++) {
                clientLevel.m_7106_(ParticleTypes.f_123756_,
                        c.f_82479_ + (r.m_188500_() - 0.5), c.f_82480_ + 0.2,
                        c.f_82481_ + (r.m_188500_() - 0.5), 0, 0, 0);
            }
        }
    }

    /**
     * Also clears SEEN and GroundLight, so a new level starts with no remembered stomps or lights.
     */
    private static void ensure(ClientLevel clientLevel) {
        if (clientLevel != level) {
            level = clientLevel;
            SHOCKS.clear();
            CRATERS.clear();
            SEEN.clear();
            GroundLight.clear();
        }
    }

    // ---------------------------------------------------------------------------
    // Detection. Every path funnels into shock(); SEEN keeps each stomp to one hit.
    // ---------------------------------------------------------------------------

    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        // Runs once per tick, in the END phase only.
        if (event.phase != TickEvent.Phase.END) return;
        ClientLevel clientLevel = Minecraft.m_91087_().f_91073_;
        if (clientLevel == null) {
            // With no level loaded, resetting level forces the next ensure() to treat any level as
            // new.
            level = null;
            SHOCKS.clear();
            CRATERS.clear();
            GroundLight.clear();
            return;
        }
        ensure(clientLevel);
        long now = clientLevel.m_46467_();

        for (Entity entity : clientLevel.m_104735_()) {
            // Only live kings are checked.
            if (!(entity instanceof NewKingBossEntity king) || !king.m_6084_()) continue;
            CompoundTag impact = king.duelImpact();
            // An empty impact tag means no landing to report.
            if (impact.m_128456_()) continue;
            if (impact.m_128451_("Move") != RoyalDuelMove.WAR_STOMP.ordinal()) continue;
            long tickStamp = impact.m_128454_("Tick");
            Long last = SEEN.get(king);
            // Same tick stamp as last time means this landing was already handled.
            if (last != null && last == tickStamp) continue;
            // Recorded before the age check so a stale stamp is also skipped on later ticks
            // instead of being re-examined.
            SEEN.put(king, tickStamp);
            // Example: a stamp 7 or more ticks old, as when the king first comes into view, is
            // ignored.
            if (now - tickStamp > 6) continue; // stale signal: don't replay an old stomp
            float radius = (float) impact.m_128459_("Radius");
            // Smaller stomps flash subtly; the full-size move earns the full burst.
            boolean small = radius < 5.7f;
            SceneRefraction.ring(
                    new Vec3(impact.m_128459_("X"), impact.m_128459_("Y"), impact.m_128459_("Z")),
                    6.0, 8, small ? 0.6f : 1.0f);
            // Seed is entity id * 31 + tick stamp, so every landing of every king gets its own
            // crack and debris layout; every detected stomp gets a 3.5-block flash lasting 24
            // ticks.
            shock(clientLevel,
                    new Vec3(impact.m_128459_("X"), impact.m_128459_("Y"), impact.m_128459_("Z")),
                    radius, king.m_19879_() * 31L + tickStamp, small ? 0.6f : 1.0f, small, false,
                    3.5f, 24.0f);
        }

        // Shocks are dropped after 30 ticks; shock() draws nothing visible from them much earlier.
        SHOCKS.removeIf(s -> now - s.tick > 30);
        // Craters last 110 ticks after their latest hit, covering the 60-tick hold and the fade
        // that follows.
        CRATERS.removeIf(c -> now - c.beat > 110);
    }

    // ---------------------------------------------------------------------------
    // Rendering.
    // ---------------------------------------------------------------------------

    @SubscribeEvent
    public static void render(RenderLevelStageEvent event) {
        if (ShaderCompat.skipStage()) return;
        // Draws only in the AFTER_WEATHER stage.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_WEATHER) return;
        Minecraft mc = Minecraft.m_91087_();
        // Skips drawing when the stored effects belong to a different level than the one being
        // rendered.
        if (mc.f_91073_ == null || mc.f_91073_ != level) return;
        float partialTick = event.getPartialTick();
        // Fractional time, so ages passed to the draw helpers move smoothly between ticks.
        double time = mc.f_91073_.m_46467_() + partialTick;

        List<NewKingBossEntity> stomping = new ArrayList<>();
        for (Entity entity : mc.f_91073_.m_104735_()) {
            if (!(entity instanceof NewKingBossEntity king) || !king.m_6084_()) continue;
            if (king.duelMove() == RoyalDuelMove.WAR_STOMP) stomping.add(king);
        }
        // Returns before opening a painter when there is nothing to draw.
        if (stomping.isEmpty() && SHOCKS.isEmpty() && CRATERS.isEmpty()) return;

        Vec3 cam = mc.f_91063_.m_109153_().m_90583_();
        var painter = KingFxPainter.beginSoft(event.getPoseStack(), cam);
        try {
            // No per-scar GroundLight: the shockwave's own flash carries it.
            for (Crater crater : CRATERS) {
                // Craters are drawn first so shockwaves and the warning layer are laid over the
                // scars.
                if (crater.c.m_82557_(cam) < MAX_DISTANCE_SQR) crater(painter, crater, time);
            }
            for (int i = 0; i < SHOCKS.size(); i++) {
                Shock shock = SHOCKS.get(i);
                if (shock.c.m_82557_(cam) >= MAX_DISTANCE_SQR) continue;
                float sAge = (float) (time - shock.tick);
                // Oldest-first order means indices at or above size - 32 are the 32 newest; older
                // shocks still draw, just without the light.
                if (shock.lightRadius > 0f && i >= SHOCKS.size() - 32) {
                    // Flash at epicenter, only for the newest 32 shocks.
                    GroundLight.draw(mc.f_91073_, shock.c,
                            shock.lightRadius, KingFxPainter.heat(0.45f, shock.sun),
                            shock.strength * 0.8f
                                    * GroundLight.decay(
                                            sAge, shock.lightLife),
                            painter.glow, painter.m);
                }
                shock(painter, shock, sAge);
            }
            for (NewKingBossEntity king : stomping) {
                // Duel age with partial tick picks the phase: below 34 the warning choreography,
                // from then on the ember aura.
                float where = king.duelAge(partialTick);
                Vec3 feet = king.m_20318_(partialTick);
                // Body yaw blended between the previous and current values, so the cone does not
                // step once per tick.
                float bodyYaw = Mth.m_14189_(partialTick, king.f_20884_, king.f_20883_);
                if (where < CHARGE + 4) {
                    charge(painter, king, feet, bodyYaw, where);
                } else {
                    aura(painter, feet, where);
                }
            }
        } finally {
            boolean gpu = GpuTimer.begin(
                    GpuTimerData.Section.KING_STOMP);
            // The painter is finished even if drawing threw, and the GPU timer is closed only if
            // begin() reported it started.
            try { painter.finish(); } finally { if (gpu) GpuTimer.end(); }
        }
    }

    /** The warning choreography: gather, crack, fill the ring, sight the cone. */
    private static void charge(KingFxPainter painter,
                               NewKingBossEntity king, Vec3 feet, float bodyYaw, float age) {
        // Gather starts above zero at age 0, since (0 + 4) / 32 = 0.125, and climbs as age
        // approaches 28.
        float gather = KingFxPainter.smooth((age + 4f) / (CHARGE + 2f));
        // Stays at 1 until age 30 (CHARGE), then falls off over the next four ticks.
        float fadeOut = 1f - KingFxPainter.smooth((age - CHARGE) / 4f);
        // Two Gaussian beats peaking at ages 12 and 22 brighten the heat, cracks and ring.
        float pulse = (float) (Math.exp(-(age - 12) * (age - 12) / 3.0) + Math.exp(-(age - 22) * (age - 22) / 3.0));
        float alpha = gather * fadeOut;
        // Below this alpha the whole choreography is skipped.
        if (alpha <= 0.003f) return;

        // Heat gathering under the king's feet.
        Vec3 center = new Vec3(feet.f_82479_, feet.f_82480_ + 0.03, feet.f_82481_);
        painter.disc(painter.glow, center, 2.2 + 1.2 * gather, KingFxPainter.BLOOD_EMBER,
                (0.28f + 0.3f * pulse) * alpha, 0f, 32);
        painter.disc(painter.soot, center, 3.2, KingFxPainter.SCORCH, 0.45f * alpha, 0f, 32);

        // Cracks split outward, growing with the gather.
        RandomSource r = RandomSource.m_216335_(king.m_19879_() * 7919L + king.duelStartTick());
        int cracks = 13;
        for (int i = 0; i < cracks; i++) {
            double angle = i * 2.399963 + r.m_188500_() * 0.3;
            // Crack length scales with gather, so fractures reach out from the feet to 55% to 95%
            // of REACH; the 0.2 floor below keeps very early cracks from collapsing.
            double len = REACH * (0.55 + r.m_188500_() * 0.4) * gather;
            Vec3[] points = crack(center, angle, Math.max(0.2, len), r);
            float[] hot = KingFxPainter.heat(0.55f + 0.4f * pulse);
            // A wide dark scorch layer first, then a narrower hot line drawn over it.
            polyline(painter, points, 0.2, 0.05, KingFxPainter.SCORCH, 0.55f * alpha, painter.soot);
            polyline(painter, points, 0.11, 0.025, hot, (0.55f + 0.45f * pulse) * alpha, painter.glow);
        }

        // The arena ring fills with embers.
        Vec3 ring = center.m_82520_(0, 0.01, 0);
        int segments = 30;
        double spin = age * 0.012;
        for (int i = 0; i < segments; i++) {
            // Thirty slots, each arc covering 60% of its slot, rotating 0.012 radians per tick.
            double a0 = spin + i * (float) (Math.PI * 2) / segments;
            painter.arc(painter.glow, ring, REACH, 0.2, a0, a0 + (float) (Math.PI * 2) / segments * 0.6,
                    KingFxPainter.EMBER, (0.25f + 0.45f * gather + 0.3f * pulse) * fadeOut, 3);
        }
        painter.fan(painter.glow, ring, REACH, 0, (float) (Math.PI * 2), KingFxPainter.BLOOD_EMBER,
                0.02f * alpha, 0.14f * alpha, 48);

        // Telegraph cone tracking his facing: a scorched core with two outrider lines.
        double yaw = Math.toRadians(bodyYaw);
        // Yaw 0 gives forward (0, 0, 1); side is forward turned a quarter turn, here (-1, 0, 0).
        Vec3 fwd = new Vec3(-Math.sin(yaw), 0, Math.cos(yaw));
        Vec3 side = new Vec3(-fwd.f_82481_, 0, fwd.f_82479_);
        Vec3 start = center.m_82549_(fwd.m_82490_(1.8));
        Vec3 end = center.m_82549_(fwd.m_82490_(15.0));
        // The cone lights up from about age 4 and shares fadeOut with the rest of the warning.
        float lit = KingFxPainter.smooth((age - 4f) / 14f) * fadeOut;
        painter.strip(painter.soot, start, end, 2.0, 2.0, KingFxPainter.SCORCH, 0.3f * lit, 0f);
        for (int side0 : new int[]{-1, 1}) {
            Vec3 offset = side.m_82490_(side0 * 0.98);
            painter.strip(painter.glow, start.m_82549_(offset), end.m_82549_(offset),
                    0.12, 0.05, KingFxPainter.EMBER, 0.7f * lit, 0f);
        }
        // Directional telegraph: gold chevrons streaming down the cone.
        double len = 15.0;
        // Crest loops from 1.8 to 3.4 blocks; chevrons follow every 1.6 blocks until 15, so they
        // appear to stream forward.
        double crest = 1.8 + (age * 0.32) % 1.6 * 1.0;
        for (double d = crest; d < len; d += 1.6) {
            // Fades linearly from full at 1.8 blocks to zero at the 15-block cone end.
            float tipFade = (float) (1.0 - (d - 1.8) / (len - 1.8)) * lit;
            Vec3 tip = center.m_82549_(fwd.m_82490_(d + 0.55));
            for (int s : new int[]{-1, 1}) {
                Vec3 base = center.m_82549_(fwd.m_82490_(d)).m_82549_(side.m_82490_(s * 0.75));
                painter.strip(painter.glow, base, tip, 0.16, 0.10, KingFxPainter.ROYAL_GOLD,
                        0.75f * tipFade, 0.9f * tipFade);
            }
        }

        // Embers rise in a narrowing spiral around his feet.
        for (int i = 0; i < 14; i++) {
            // Each ember loops its climb roughly every 22 ticks (1 / 0.045), staggered by the
            // golden-ratio fraction.
            float u = ((age * 0.045f) + i * 0.618034f) % 1f;
            double a = i * 2.399963;
            // The spiral narrows from 1.35 to about 0.61 blocks as the ember rises from 0.15 to
            // 2.95 blocks.
            double r0 = 1.35 * (1.0 - u * 0.55);
            Vec3 p = feet.m_82520_(Math.cos(a) * r0, 0.15 + u * 2.8, Math.sin(a) * r0);
            // Sine of u * pi is zero at both ends of the climb, so embers fade in at the bottom
            // and out at the top.
            float spark = Mth.m_14031_(u * (float) Math.PI) * alpha;
            painter.streak(painter.glow, p, p.m_82520_(0, 0.38, 0), 0.05, KingFxPainter.EMBER,
                    0.65f * spark, 0f);
        }
    }

    /** A small flickering ember disc under the king after the charge, fading out over 8 ticks from age 206. */
    private static void aura(KingFxPainter p, Vec3 feet, float age) {
        // Stays fully visible until age 206, then smooths out over eight ticks.
        float fade = 1f - KingFxPainter.smooth((age - 206f) / 8f);
        if (fade <= 0f) return;
        // The product of two sines stays within -1 to 1, so simmer wobbles between 0.6 and 1.0.
        float simmer = 0.8f + 0.2f * Mth.m_14031_(age * 1.7f) * Mth.m_14031_(age * 0.63f);
        p.disc(p.glow, feet.m_82520_(0, 0.04, 0), 1.6, KingFxPainter.EMBER,
                0.35f * simmer * fade, 0f, 24);
    }

    /** Expanding shockwave: a flash, a hot ring, rising dust walls and early bursting rays. */
    private static void shock(KingFxPainter p, Shock shock, float age) {
        // Negative age would come from a shock stamped ahead of the render time; nothing is drawn
        // then.
        if (age < 0f) return;
        float reach = shock.radius;
        float peak = shock.strength;
        Vec3 center = shock.c.m_82520_(0, 0.035, 0);
        // Ring grows from 0.6 to the full radius over the first 6 ticks, then creeps a further 0.6
        // blocks out by age 24.
        double r = age < 6f ? 0.6 + (reach - 0.6) * KingFxPainter.easeOut(age / 6f)
                : reach + 0.6 * KingFxPainter.smooth((age - 6f) / 18f);
        // Fade reaches zero by age 9, well before the 30-tick removal.
        float fade = 1f - KingFxPainter.smooth(age / 9f);
        float[] ash = shock.ash ? KingFxPainter.ASH : KingFxPainter.DUST;

        // Flash and hot expanding ring.
        p.disc(p.glow, center, 2.6, KingFxPainter.WHITE_GOLD,
                0.7f * peak * (1f - KingFxPainter.smooth(age / 4f)), 0f, 28);
        p.ring(p.glow, center, r, 0.2 + 0.6 * fade,
                KingFxPainter.heat(1f - age / 8f, shock.sun), 0.95f * peak * fade, 64);
        // Rolling dust curtain rising with the ring, plus a hot inner wall.
        double rise = (0.45 + 1.35 * peak) * KingFxPainter.easeOut(age / 5f)
                + 0.25 * KingFxPainter.smooth((age - 5f) / 20f);
        float wf = 1f - KingFxPainter.smooth((age - 3f) / 22f);
        p.wall(p.dust, center, r, rise, ash, 0.5f * wf * (0.6f + 0.4f * peak), 0f, 64);
        p.wall(p.dust, center, r * 0.88, rise * 0.65, ash, 0.3f * wf, 0f, 48);
        p.wall(p.glow, center, r, rise * 0.45,
                KingFxPainter.heat(0.8f - age / 12f, shock.sun), 0.7f * peak * fade, 0f, 64);
        // The outer glint ring switches on around age 3 to 5 and dims over ages 8 to 18.
        float glint = KingFxPainter.smooth((age - 3f) / 2f) * (1f - KingFxPainter.smooth((age - 8f) / 10f));
        p.ring(p.glow, center, reach, 0.14, shock.sun ? KingFxPainter.SUN_GOLD : KingFxPainter.EMBER,
                0.6f * peak * glint, 64);

        // A few bursting rays in the first ticks.
        if (age < 7f) {
            float flash = 1f - age / 7f;
            for (int i = 0; i < 18; i++) {
                // Angle offset from the shock tick mod 7 rotates the ray pattern between shocks.
                double a = i * (float) (Math.PI * 2) / 18f + (shock.tick % 7) * 0.13;
                Vec3 dir = new Vec3(Math.cos(a), 0, Math.sin(a));
                p.strip(p.glow, center.m_82549_(dir.m_82490_(0.5)),
                        center.m_82549_(dir.m_82490_(r * 0.92)), 0.16, 0, KingFxPainter.WHITE_GOLD,
                        0.5f * peak * flash, 0f);
            }
        }
    }

    private static void crater(KingFxPainter painter, Crater crater, double time) {
        // Age counts from the latest merge, so a re-struck crater glows hot again.
        float age = (float) (time - crater.beat);
        // Fade term starts dropping after age 60; once it reaches zero the crater is skipped until
        // removal at 110.
        float fade = 1f - KingFxPainter.smooth((age - 60f) / 45f);
        if (fade <= 0f) return;
        // Example: at age 24 heat is 0.5, so the hot disc alpha is 0.85 * 0.25 * strength; from
        // age 48 only soot remains.
        float heat = Mth.m_14036_(1f - age / 48f, 0f, 1f); // glows hot, then cools to soot
        Vec3 center = crater.c.m_82520_(0, 0.025, 0);
        // Radius 1.25 for a fresh crater, up to 2.13 after four merges; the soot disc is 1.5 times
        // that.
        double r = 1.25 + 0.22 * crater.stacks;
        painter.disc(painter.soot, center, r * 1.5, KingFxPainter.SCORCH, 0.62f * fade, 0f, 28);
        painter.disc(painter.glow, center.m_82520_(0, 0.004, 0), r,
                KingFxPainter.heat(heat, crater.sun), 0.85f * heat * heat * crater.strength, 0f, 24);
        float[] hot = KingFxPainter.heat(heat * 0.9f + 0.1f, crater.sun);
        // Exponent 0.7 keeps the crack glow brighter than the disc as heat drops, e.g. about 0.62
        // at heat 0.5.
        float glow = (float) Math.pow(heat, 0.7) * crater.strength;
        for (Vec3[] points : crater.cracks) {
            polyline(painter, points, 0.2, 0.04, KingFxPainter.SCORCH, 0.55f * fade, painter.soot);
            polyline(painter, points, 0.1, 0.02, hot, 0.95f * glow, painter.glow);
        }
    }

    private static void polyline(KingFxPainter painter, Vec3[] points,
                                 double width0, double width1,
                                 float[] rgb, float alpha,
                                 VertexConsumer consumer) {
        // Same visibility threshold as charge().
        if (alpha <= 0.003f) return;
        int n = points.length - 1;
        for (int j = 0; j < n; j++) {
            // Example: a seven-point crack gives n = 6, so segment 0 runs a0 = 0 to a1 = 1/6 of
            // the way from the base width and alpha toward the tip.
            float a0 = j / (float) n, a1 = (j + 1) / (float) n;
            // Points are lifted 0.006 so the strips sit just above the surface they are drawn on;
            // width is blended from width0 to width1 and alpha drops to half at the tip.
            painter.strip(consumer, points[j].m_82520_(0, 0.006, 0), points[j + 1].m_82520_(0, 0.006, 0),
                    Mth.m_14139_(a0, width0, width1), Mth.m_14139_(a1, width0, width1),
                    rgb, alpha * (1f - 0.5f * a0), alpha * (1f - 0.5f * a1));
        }
    }
}

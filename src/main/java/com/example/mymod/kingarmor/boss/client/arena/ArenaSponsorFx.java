/*
 * Turns sponsor-god feed events into client effects and holds the short-lived state behind them.
 * receive decodes the god, side and bearer from one event, then uses other() to pick the beat. It
 * sets the banner, spear, roots and glow fields and passes the beat on to the other arena classes.
 * The tick handler reads those fields to spawn particles, render draws the banner, and shot
 * supplies a camera position and look target. Every entry point is gated on showing(), and forget
 * clears the state once the series is inactive or the client level is gone.
 */
package com.example.mymod.kingarmor.boss.client.arena;

import com.example.mymod.client.hud.HudPainter;
import com.example.mymod.kingarmor.boss.ArenaSponsorShow;
import com.example.mymod.kingarmor.boss.EmberArenaKinds;
import com.example.mymod.networking.EmberArenaFeedPacket;
import com.example.mymod.networking.EmberArenaStatePacket;
import com.example.mymod.trident.GrandJudgmentClientState;
import com.example.mymod.trident.ThunderTridentImpactRenderer;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Client effects for the arena's sponsor gods: the banner naming which god answered and for which
 * side, then each god's own effects driven by the feed's follow-up kinds.
 */
@Mod.EventBusSubscriber(modid = "fantasyweapons", value = Dist.CLIENT)
public final class ArenaSponsorFx {
    private ArenaSponsorFx() {}

    /**
     * One shared random source for the jitter on every particle this class spawns.
     */
    private static final RandomSource RANDOM = RandomSource.m_216327_();

    /**
     * The single gate for all of this class; it is simply whether the arena series is active.
     */
    static boolean showing() {
        return ArenaSeries.active();
    }

    // ----- toasts / banners -----

    private record Banner(EmberArenaKinds.Side side, EmberArenaKinds.Sponsor god, long at) {}

    /**
     * The most recent god call only: each beat-0 event replaces it, and render clears it once it
     * is 3200 ms old.
     */
    private static Banner banner;

    /** Handles one sponsor feed event; {@code other()} selects the beat. */
    static void receive(EmberArenaFeedPacket.Event e) {
        // Events that arrive while nothing is showing are dropped, so they set no state at all.
        if (!showing()) return;
        // amount is rounded and wrapped with floorMod, so out-of-range and negative values still
        // pick a god: with the four sponsors, 5.4 rounds to 5 and wraps to index 1, and -1 wraps
        // to 3.
        EmberArenaKinds.Sponsor god = EmberArenaKinds.Sponsor.values()[
                Math.floorMod(Math.round(e.amount()), EmberArenaKinds.Sponsor.values().length)];
        // Only side 1 means RIGHT; any other value, including bad ones, falls back to LEFT.
        EmberArenaKinds.Side side = e.side() == 1 ? EmberArenaKinds.Side.RIGHT : EmberArenaKinds.Side.LEFT;
        Minecraft mc = Minecraft.m_91087_();
        // The bearer stays null when subject is negative or there is no client level, and the
        // branches below check it before use.
        Entity bearer = e.subject() >= 0 && mc.f_91073_ != null ? mc.f_91073_.m_6815_(e.subject()) : null;
        // now shares a clock with every expiry below, which are set as millisecond offsets such as
        // 10_000 for ten seconds.
        long now = Util.m_137550_();
        int other = e.other();
        god.name().toLowerCase(Locale.ROOT);
        // other() selects the beat: 0 calls the god, 1 lands the spear, 2 ends the effect, 3
        // passes or stomps, and 4 to 6 are the Watcher's gaze stages. Unknown values do nothing.
        switch (other) {
            case 0 -> { // the god is called
                // The banner is stamped with now, and render derives its age, slide and fade from
                // that.
                banner = new Banner(side, god, now);
                ArenaTrend.god(side, god);
                ArenaDirector.god(god, bearer);
                ArenaCoaches.sponsor(side);
                ArenaCrowdAudio.gasp();
                ArenaCast.sponsor(side, god, bearer);
                // While an ascendant is present it is told of the call and hidden from the cast.
                if (ArenaAscendant.present()) {
                    ArenaAscendant.godCalled(god);
                    ArenaCast.ascendantHides();
                }
                switch (god) {
                    case FATHER -> {
                        // The spear is thrown from the show's origin at the bearer (or the arena middle).
                        Vec3 to = bearer != null ? bearer.m_20182_() : ArenaVenue.middle();
                        // A fresh id ties this start to the matching end in beat 1, which reads it
                        // back through spear.cast.
                        UUID cast = UUID.randomUUID();
                        Vec3 from = ArenaSponsorShow.origin(to);
                        // The spear's reach is the origin-to-target distance plus 30 blocks.
                        GrandJudgmentClientState.start(cast, from, ArenaSponsorShow.direction(to), to,
                                from.m_82554_(to) + 30.0);
                        // lands is counted in 50 ms steps: the crowd look multiplies it by 50, and
                        // shot divides elapsed milliseconds by 50 before comparing.
                        ArenaSponsorFx.spear = new Spear(cast, to, now, ArenaSponsorShow.landing(to));
                        // Turn the crowd toward the thrower until the spear lands.
                        ArenaCrowd.look(ArenaSponsorShow.thrower(to), ArenaSponsorShow.landing(to) * 50L);
                    }
                    case WATCHER -> ArenaGazeFx.begin(side);
                    case MOTHER -> { // Roots for ten seconds on her side's foes
                        // A second Mother call overwrites both the end time and the side, so only
                        // one set of roots exists at a time.
                        ROOTS_UNTIL = now + 10_000L;
                        ROOTS_SIDE = side;
                        ArenaBroadcast.play(SoundEvents.f_144206_, 0.6f, 1.0f);
                        ArenaGodFx.mother(side);
                    }
                    case PERFECT -> { // the bearer glows for twenty seconds
                        // The glow is kind 2 for twenty seconds and is added only when the bearer
                        // is known.
                        if (bearer != null) GLOWS.add(new Glow(bearer.m_19879_(), 2, now + 20_000L));
                        ArenaBroadcast.play(SoundEvents.f_11874_, 0.5f, 0.6f);
                        ArenaBroadcast.play(SoundEvents.f_11739_, 0.45f, 1.6f);
                        ArenaGodFx.ash(bearer);
                    }
                    default -> {
                    }
                }
            }
            case 1 -> { // the spear lands
                // Beat 1 acts only for the Father with a spear still held; if the Watcher's beat 5
                // already took the spear, the landing does nothing.
                if (god == EmberArenaKinds.Sponsor.FATHER && spear != null) {
                    // The sky direction is recomputed from the stored mark so that the end matches
                    // the start made in beat 0.
                    Vec3 heaven = ArenaSponsorShow.direction(ArenaSponsorFx.spear.mark);
                    GrandJudgmentClientState.end(ArenaSponsorFx.spear.cast, ArenaSponsorFx.spear.mark, heaven, true);
                    ThunderTridentImpactRenderer.start(ArenaSponsorFx.spear.mark, heaven);
                    ArenaCrowdAudio.roar(0.8f);
                    ArenaCast.landed(side);
                }
            }
            case 2 -> { // the god's effect ends
                if (god == EmberArenaKinds.Sponsor.MOTHER) {
                    // Setting -1 stops rootsOf and the tick's root particles at once, without
                    // waiting for the ten seconds to run out.
                    ROOTS_UNTIL = -1L;
                    ArenaGodFx.motherGone();
                }
                if (god == EmberArenaKinds.Sponsor.PERFECT) {
                    // This removes every kind-2 glow, whichever entity it is on.
                    GLOWS.removeIf(g -> g.kind == 2);
                    ArenaGodFx.ashGone();
                    // burnt is reported only when the bearer is living yet fails the same liveness
                    // check the tick uses to skip entities.
                    if (bearer instanceof LivingEntity lb && !lb.m_6084_()) {
                        ArenaCast.burnt(bearer);
                    }
                }
            }
            // Beat 3 means different things per god: for Perfect the mark passes to a new bearer,
            // and for Mother a unit is stomped.
            case 3 -> {
                if (god == EmberArenaKinds.Sponsor.PERFECT && bearer != null) {
                    // The mark passes to a new bearer: the glow and the blade move with it.
                    Entity former = ArenaGodFx.ashBearer();
                    GLOWS.removeIf(g -> g.kind == 2);
                    // The pass starts a fresh twenty-second window rather than keeping the old
                    // expiry.
                    GLOWS.add(new Glow(bearer.m_19879_(), 2, now + 20_000L));
                    ArenaGodFx.ashPasses(bearer);
                    ArenaCrowdAudio.gasp();
                    ArenaCast.ashPasses(side, former, bearer);
                }
                if (god == EmberArenaKinds.Sponsor.MOTHER && bearer != null) {
                    // Stomp launch: a burst of terrain off the stomped unit.
                    ArenaGodFx.torn(bearer.m_19879_());
                    for (int i = 0; i < 30; i++) {
                        // The level is not checked here; bearer is non-null, and that only happens
                        // when the level existed when the bearer was looked up.
                        mc.f_91073_.m_7106_(
                                new BlockParticleOption(ParticleTypes.f_123794_, Blocks.f_220833_.m_49966_()),
                                bearer.m_20185_(), bearer.m_20186_() + 0.3, bearer.m_20189_(),
                                (RANDOM.m_188500_() - 0.5) * 0.6, 0.3, (RANDOM.m_188500_() - 0.5) * 0.6);
                    }
                    ArenaCast.stomped();
                }
            }
            case 4 -> {
                if (god == EmberArenaKinds.Sponsor.WATCHER) {
                    ArenaGazeFx.fall(side);
                    // Time is held for the opposing side's index for 7500 ms; beat 5 passes -1
                    // instead, with 9000 ms.
                    ArenaTimeStopClient.hold(side.other().ordinal(), 7500L);
                    ArenaCast.gazeFalls(side);
                }
            }
            case 5 -> {
                if (god == EmberArenaKinds.Sponsor.WATCHER) {
                    // The gaze takes over any spear still in flight.
                    Spear spear = ArenaSponsorFx.spear;
                    // Clearing the field makes shot fall through to the gaze camera and turns a
                    // later landing beat into a no-op.
                    ArenaSponsorFx.spear = null;
                    ArenaGazeFx.meet(side, spear == null ? null : spear.cast, spear == null ? null : spear.mark);
                    ArenaTimeStopClient.hold(-1, 9000L);
                    ArenaCast.gazeMeets(side);
                }
            }
            case 6 -> {
                if (god == EmberArenaKinds.Sponsor.WATCHER) {
                    ArenaCast.gazeWeakens(side);
                }
            }
            default -> {
            }
        }
    }

    // ----- per-patron state the beats set and the renderers read -----

    static Map<String, String> none() {
        // Returns an immutable empty map.
        return Map.of();
    }

    /**
     * Lives until shot drops it after lands + 50 steps, until beat 5 takes it, or until forget.
     */
    private static Spear spear;
    /**
     * -1 marks no roots; any time not later than now counts as expired.
     */
    private static long ROOTS_UNTIL = -1L;
    private static EmberArenaKinds.Side ROOTS_SIDE;
    private static final List<Glow> GLOWS = new ArrayList<>();

    private record Spear(UUID cast, Vec3 mark, long at, int lands) {}

    /**
     * kind selects the particle style in the tick handler, and until is the expiry on the same
     * clock as now.
     */
    private record Glow(int entity, int kind, long until) {}

    static boolean rootsOf(EmberArenaKinds.Side side) {
        // Both the side and the expiry must match; after forget the side is left set, but the -1
        // end time keeps this false.
        return ROOTS_SIDE == side && ROOTS_UNTIL > Util.m_137550_();
    }

    static void forget() {
        banner = null;
        spear = null;
        ArenaGazeFx.forget();
        ArenaGodFx.forget();
        ROOTS_UNTIL = -1L;
        GLOWS.clear();
    }

    /**
     * Returns {camera position, look target}, or null when there is no shot. An active gaze always
     * takes priority over the spear.
     */
    static Vec3[] shot() {
        Vec3[] gaze = ArenaGazeFx.shot();
        if (gaze != null) return gaze;
        if (spear == null || !showing()) return null;
        // s counts 50 ms steps since the throw, the same unit as spear.lands.
        double s = (Util.m_137550_() - spear.at) / 50.0;
        // The camera lets go 50 steps after landing; with lands 120 the shot ends at step 170,
        // which is 8.5 s.
        if (s > spear.lands + 50) {
            spear = null;
            return null;
        }
        Vec3 mark = spear.mark;
        Vec3 loose = ArenaSponsorShow.thrower(mark);
        // The look target is a point 40 blocks from the camera in the direction of the thrower.
        if (s < 70) { // windup: a fixed camera near the mark looking at the thrower
            Vec3 hand = mark.m_82520_(6.0, 2.5, 22.0);
            return new Vec3[]{hand, hand.m_82549_(loose.m_82546_(hand).m_82541_().m_82490_(40.0))};
        }
        if (s < spear.lands + 4) { // flight: the look target eases from the thrower to the mark
            Vec3 hand = mark.m_82520_(30.0, 9.0, -38.0);
            // This simplifies to (s - 70) / (lands - 66), so t runs from 0 when flight starts to 1
            // when flight ends. With lands 120, s 70 gives 0 and s 124 gives 54/54, which is 1;
            // squaring t makes the turn toward the mark start slowly.
            double t = Mth.m_14008_((s - 80 + 10) / (spear.lands - 80 + 14), 0.0, 1.0);
            double e = t * t;
            return new Vec3[]{hand, hand.m_82549_(loose.m_82546_(hand).m_82541_().m_82490_(40.0))
                    .m_165921_(mark.m_82520_(0, 2, 0), e)};
        }
        // After landing, a fixed high, wide view of the mark holds until the cut-off above.
        return new Vec3[]{mark.m_82520_(42.0, 26.0, -58.0), mark.m_82520_(0.0, 4.0, 0.0)};
    }

    // ----- client tick: particles for glows and roots -----

    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        // Acts once per tick, in the END phase only.
        if (event.phase != TickEvent.Phase.END) return;
        Minecraft mc = Minecraft.m_91087_();
        if (!showing() || mc.f_91073_ == null) {
            // forget runs only while something is still set, so an idle client does not reset each
            // tick.
            if (banner != null || spear != null || !GLOWS.isEmpty()) forget();
            return;
        }
        if (mc.m_91104_()) return;
        long now = Util.m_137550_();
        // Expired glows are removed before the loop so they spawn no final particles; glows on
        // missing entities are kept until they expire.
        GLOWS.removeIf(g -> now > g.until);
        for (Glow g : GLOWS) {
            Entity e = mc.f_91073_.m_6815_(g.entity);
            if (!(e instanceof LivingEntity le) || !le.m_6084_()) continue;
            double h = e.m_20206_();
            switch (g.kind) {
                case 0 -> {
                    for (int i = 0; i < 3; i++) {
                        mc.f_91073_.m_7106_(ParticleTypes.f_123789_,
                                e.m_20185_() + (RANDOM.m_188500_() - 0.5) * 1.2,
                                e.m_20186_() + RANDOM.m_188500_() * h,
                                e.m_20189_() + (RANDOM.m_188500_() - 0.5) * 1.2,
                                0, 0.02, 0);
                    }
                    // An occasional extra particle, spawned above the head with a downward speed.
                    if (RANDOM.m_188503_(3) == 0) {
                        mc.f_91073_.m_7106_(ParticleTypes.f_123809_, e.m_20185_(), e.m_20186_() + h + 0.4,
                                e.m_20189_(),
                                (RANDOM.m_188500_() - 0.5) * 2, -0.6, (RANDOM.m_188500_() - 0.5) * 2);
                    }
                }
                case 1 -> {
                    mc.f_91073_.m_7106_(ParticleTypes.f_123767_,
                            e.m_20185_() + (RANDOM.m_188500_() - 0.5),
                            e.m_20186_() + RANDOM.m_188500_() * h,
                            e.m_20189_() + (RANDOM.m_188500_() - 0.5),
                            0, 0.15, 0);
                }
                case 2 -> {
                    // The Perfect bearer: particles drifting down from above the head, plus some around the body.
                    for (int i = 0; i < 6; i++) {
                        mc.f_91073_.m_7106_(ParticleTypes.f_123790_,
                                e.m_20185_() + (RANDOM.m_188500_() - 0.5) * 2.2,
                                e.m_20186_() + h + 1.5 + RANDOM.m_188500_(),
                                e.m_20189_() + (RANDOM.m_188500_() - 0.5) * 2.2,
                                0, -0.05, 0);
                    }
                    for (int i = 0; i < 2; i++) {
                        mc.f_91073_.m_7106_(ParticleTypes.f_123810_,
                                e.m_20185_() + (RANDOM.m_188500_() - 0.5) * 0.9,
                                e.m_20186_() + RANDOM.m_188500_() * h,
                                e.m_20189_() + (RANDOM.m_188500_() - 0.5) * 0.9,
                                0, 0.03, 0);
                    }
                }
                default -> {
                }
            }
        }
        // Mother's roots: ground particles under the other side's units, a light effect on her own side.
        if (ROOTS_UNTIL > now && ROOTS_SIDE != null && EmberArenaClient.state != null) {
            for (EmberArenaStatePacket.UnitView u : EmberArenaClient.state.units()) {
                Entity e = mc.f_91073_.m_6815_(u.entityId());
                if (!(e instanceof LivingEntity le) || !le.m_6084_()) continue;
                // The packet's side integer is compared with the enum ordinal, so the encodings
                // must agree.
                boolean mine = u.side() == ROOTS_SIDE.ordinal();
                if (mine) {
                    if (RANDOM.m_188503_(3) == 0) {
                        mc.f_91073_.m_7106_(ParticleTypes.f_123748_,
                                e.m_20185_() + (RANDOM.m_188500_() - 0.5),
                                e.m_20186_() + RANDOM.m_188500_() * 2.0,
                                e.m_20189_() + (RANDOM.m_188500_() - 0.5),
                                0, 0.05, 0);
                    }
                    continue;
                }
                // Two particles per tick on a ring 0.5 to 1.0 blocks out from each foe, at a
                // random angle.
                for (int i = 0; i < 2; i++) {
                    double a = RANDOM.m_188500_() * Math.PI * 2;
                    double r = 0.5 + RANDOM.m_188500_() * 0.5;
                    mc.f_91073_.m_7106_(new BlockParticleOption(ParticleTypes.f_123794_, Blocks.f_220833_.m_49966_()),
                            e.m_20185_() + Math.cos(a) * r, e.m_20186_() + RANDOM.m_188500_() * 1.2,
                            e.m_20189_() + Math.sin(a) * r, 0, 0.05, 0);
                }
                if (RANDOM.m_188503_(4) == 0) {
                    mc.f_91073_.m_7106_(ParticleTypes.f_175833_, e.m_20185_(), e.m_20186_() + 0.2, e.m_20189_(),
                            0, 0, 0);
                }
            }
        }
    }

    // ----- render: the god's banner on the called side -----

    static void render(GuiGraphics g, int w, int h) {
        if (!showing()) return;
        long now = Util.m_137550_();
        if (banner == null) return;
        long age = now - banner.at;
        // A banner lasts 3200 ms, and the field is cleared at that point so later frames skip it.
        if (age > 3200) {
            banner = null;
            return;
        }
        // Alpha eases in over about 260 ms and fades over the last 500 ms; at age 2950 the fade
        // factor is (3200 - 2950) / 500, which is 0.5.
        float a = ease(age / 260.0f) * (age > 2700 ? Mth.m_14036_((3200 - age) / 500.0f, 0f, 1f) : 1f);
        boolean left = banner.side == EmberArenaKinds.Side.LEFT;
        MutableComponent head = Component.m_237110_("gui.fantasyweapons.ember_arena.sponsor.called",
                Component.m_237115_(banner.god.key()));
        MutableComponent word = Component.m_237115_("gui.fantasyweapons.ember_arena.sponsor.word."
                + banner.god.name().toLowerCase(Locale.ROOT));
        MutableComponent who = Component.m_237110_("gui.fantasyweapons.ember_arena.sponsor.for",
                ArenaBroadcast.sideName(banner.side));
        // The banner is sized by its text and slides in from the screen edge of its side.
        float s = Mth.m_14036_(h / 210.0f, 1.3f, 2.0f);
        // The widest of the three lines, each at its own scale, plus 34 px of margin.
        float w2 = Math.max(ArenaInk.width(head, s), Math.max(ArenaInk.width(word, 0.8f),
                ArenaInk.width(who, 0.7f))) + 34.0f;
        float ah = s * 9.0f + 26.0f;
        float pad = Math.max(10.0f, w * 0.03f);
        // The banner starts 40 px past its resting place toward its own screen edge and eases in
        // over 320 ms.
        float slide = (1 - ease(age / 320.0f)) * 40.0f;
        // The right-hand banner mirrors the left one, anchoring at w - pad.
        float bx0 = left ? pad - slide : w - pad - w2 + slide;
        float bx1 = bx0 + w2;
        float by = h * 0.60f;
        int god = godInk(banner.god);
        HudPainter p = HudPainter.begin(g, false);
        // The gradient is dark and opaque at the outer edge and fades to transparent toward the
        // screen centre.
        if (left) p.rectH(bx0, by, bx1, by + ah, 0x1A140A, 0.90f * a, 0x0D0B0A, 0);
        else p.rectH(bx0, by, bx1, by + ah, 0x0D0B0A, 0, 0x1A140A, 0.90f * a);
        // A 2 px accent stripe in the god's colour on the outer edge.
        p.rect(left ? bx0 : bx1 - 2, by, left ? bx0 + 2 : bx1, by + ah, god, a);
        if (left) p.rectH(bx0, by + ah - 1, bx1, by + ah, god, a, god, 0);
        else p.rectH(bx0, by + ah - 1, bx1, by + ah, god, 0, god, a);
        p.end();
        p = HudPainter.begin(g, true);
        // flare falls from 1 to 0 over the first 600 ms, shrinking the glow's width from 60 to 30
        // and its extra alpha from 0.35 to 0.
        float flare = 1.0f - Mth.m_14036_(age / 600.0f, 0f, 1f); // the announce-beat flare
        p.glow(left ? bx0 + 6 : bx1 - 6, by + ah / 2.0f, 30.0f + 30.0f * flare, ah * 0.6f, god,
                0.15f * a + 0.35f * flare, 0);
        p.end();
        // dir is passed to ArenaInk with each text, -1 for the left banner and 1 for the right, so
        // the two layouts mirror.
        int dir = left ? -1 : 1;
        float tx = left ? bx0 + 12 : bx1 - 12;
        ArenaInk.outlined(g, head, tx, by + 5.0f, s, god, 0x120A06, a, dir);
        ArenaInk.text(g, word, tx, by + 8.0f + s * 9.0f, 0.8f, 0xF1E6D2, a, dir, true);
        ArenaInk.text(g, who, tx, by + 17.0f + s * 9.0f, 0.7f, ArenaInk.bright(banner.side), a, dir, true);
    }

    static int godInk(EmberArenaKinds.Sponsor g) {
        // The switch has no default, so it compiles only while it covers every sponsor.
        return switch (g) {
            case FATHER -> 0xF2C66A;
            case WATCHER -> 0xE5413A;
            case MOTHER -> 0x8FD07A;
            case PERFECT -> 0xF4F1EA;
        };
    }

    /**
     * Cubic ease-out on t clamped to [0, 1]: 0.5 gives 1 - 0.125, which is 0.875.
     */
    private static float ease(float t) {
        t = Mth.m_14036_(t, 0.0f, 1.0f);
        return 1 - (1 - t) * (1 - t) * (1 - t);
    }
}

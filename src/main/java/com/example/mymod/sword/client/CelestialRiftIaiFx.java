/*
 * Keeps a flat list of Shot records and draws each with the RiftLook picked from its appearance
 * profile. Iai casts add shots through released, cutFell, resolved and hit, while the combo's
 * packets go through legacy and make shots with no cast. The client tick drops shots that are
 * over, and the render hook draws the rest into one VictoryBrush and one RiftPortal. A cast's
 * shots read its live state (resolved, resolvedAt, burstAt) on every frame, so their breaking and
 * fading follow the cast rather than fixed times.
 */
package com.example.mymod.sword.client;

import com.example.mymod.client.ShaderCompat;
import com.example.mymod.networking.CelestialRiftVisualPacket;
import com.example.mymod.sword.appearance.CelestialRiftAppearanceResolver;
import com.example.mymod.victory.client.VictoryBrush;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * The one-shot world effects of the rift: each call starts a shot that is drawn by the cast's
 * {@link RiftLook} until its time is up. Shots of an Iai hold the {@link CelestialRiftIai.Cast}
 * itself, so a prediction filled in by the server's packet keeps its shots, and a cast that is no
 * longer shown takes its shots with it.
 */
@Mod.EventBusSubscriber(modid = "fantasyweapons", value = Dist.CLIENT)
public final class CelestialRiftIaiFx {

    /**
     * Picks which RiftLook method draw calls for a shot, and how its size and count are read.
     */
    private enum Kind { DRAW, RING, CUT, RESOLVE, HIT, BURST }

    /**
     * One effect in flight. {@code cast} is null for the combo's effects, which stand alone.
     *
     * @param at     where it plays
     * @param axis   blade line or facing, unit length
     * @param size   length, radius or reach, by kind
     * @param start  world ticks when it started
     * @param life   ticks it lasts; a cast's ring and cuts last as long as the cast is shown
     * @param broken ticks after start at which a stand-alone cut breaks, or NaN
     * @param prev   the previous cut of the same cast, or null
     */
    private record Shot(Kind kind, @Nullable CelestialRiftIai.Cast cast, int look, Vec3 at, Vec3 axis,
                        double size, int count, boolean big, double start, double life, double broken,
                        @Nullable Vec3 prev, long seed) {}

    /**
     * The public entry points add to this list, onClientTick prunes it and onRenderLevel reads it;
     * it is emptied whenever there is no client level.
     */
    private static final List<Shot> SHOTS = new ArrayList<>();

    /** Shots farther than this from the camera are not drawn. */
    private static final double MAX_DISTANCE_SQR = 160.0 * 160.0;

    /**
     * All four are in ticks. CUT_AFTER_BREAK is how long a cut stays after it breaks, and
     * STAND_ALONE is the life of a combo ring.
     */
    private static final double DRAW_LIFE = 16.0, HIT_LIFE = 12.0, CUT_AFTER_BREAK = 12.0, STAND_ALONE = 20.0;

    static {
        // The late pass draws instead of the stage when a shader pack is on.
        ShaderCompat.replayInLatePass(CelestialRiftIaiFx::onRenderLevel);
    }

    private CelestialRiftIaiFx() {
    }

    /** The draw: the arc out of the scabbard and the ring of the strike area. */
    public static void released(CelestialRiftIai.Cast cast, @Nullable Entity caster) {
        // Shots are started on the same CelestialRiftIai.now clock that onRenderLevel uses to age
        // them.
        double now = CelestialRiftIai.now(Minecraft.m_91087_().m_91296_());
        int look = look(cast.profile);
        Vec3 forward = forward(cast.yaw);
        // Without the caster in view, the arc starts at chest height over the cast origin.
        Vec3 hand = (caster != null ? caster.m_20182_() : cast.origin).m_82520_(0.0, 1.2, 0.0)
            .m_82549_(forward.m_82490_(0.3));
        // The arc has a fixed size of 2 and is big on a perfect cast. The ring uses the cast's
        // range as its radius and is big when the cast is empowered.
        SHOTS.add(new Shot(Kind.DRAW, cast, look, hand, forward, 2.0, 0, cast.perfect, now, DRAW_LIFE,
            Double.NaN, null, cast.seed));
        // Because its life is infinite, the ring leaves only through over, once the cast is no
        // longer shown.
        SHOTS.add(new Shot(Kind.RING, cast, look, cast.origin, forward, cast.range, 0, cast.empowered, now,
            Double.POSITIVE_INFINITY, Double.NaN, null, cast.seed));
    }

    /** One cut opening where it was delivered. */
    public static void cutFell(CelestialRiftIai.Cast cast, CelestialRiftIai.Cut cut) {
        List<CelestialRiftIai.Cut> cuts = cast.cutList;
        // The cut's place in the cast's list lets the shot link back to the cut before it. The
        // first cut, or one missing from the list (indexOf gives -1), gets no previous point. The
        // shot starts at the cut's landed time, not at now, and its seed mixes in the cut index so
        // each cut of a cast varies differently.
        int at = cuts.indexOf(cut);
        Vec3 prev = at > 0 ? cuts.get(at - 1).at() : null;
        SHOTS.add(new Shot(Kind.CUT, cast, look(cast.profile), cut.at(), RiftLook.axis(cut.yaw(), cut.tilt()),
            cut.length(), cut.index(), cast.perfect, cut.landed(), Double.POSITIVE_INFINITY, Double.NaN,
            prev, cast.seed ^ cut.index() * 0x9E3779B97F4A7C15L));
    }

    /** The blade is set back: every open cut breaks, and the look's resolve plays over the area. */
    public static void resolved(CelestialRiftIai.Cast cast) {
        // The shot starts at resolvedAt and lasts AFTERMATH. Open cuts are not touched here: they
        // break because draw and over read cast.resolved() on every frame.
        SHOTS.add(new Shot(Kind.RESOLVE, cast, look(cast.profile), cast.origin, forward(cast.yaw), cast.range, 0,
            cast.empowered, cast.resolvedAt, CelestialRiftIai.AFTERMATH, Double.NaN, null, cast.seed));
    }

    /** A wound where the Iai struck. */
    public static void hit(CelestialRiftIai.Cast cast, CelestialRiftIai.Hit hit) {
        // count is the number of blows the hit carried, and more than one makes it big. The seed
        // changes with the size of cast.hits at the time of the call.
        SHOTS.add(new Shot(Kind.HIT, cast, look(cast.profile), hit.at(), RiftLook.UP, 1.0, hit.carried(),
            cast.empowered || hit.carried() > 1, hit.when(), HIT_LIFE, Double.NaN, null,
            cast.seed ^ cast.hits.size() * 0x632BE59BD9B4E019L));
    }

    /**
     * The combo's effects, sent by {@link CelestialRiftVisualPacket}. {@code angle} is the yaw of the
     * blade line in radians and {@code scale} its length or radius.
     */
    public static void legacy(int effectType, double x, double y, double z, long seed, float scale, float angle,
                              int appearanceProfile) {
        // Combo shots have no cast, so over ends each of them by its fixed life alone.
        double now = CelestialRiftIai.now(Minecraft.m_91087_().m_91296_());
        int look = look(appearanceProfile);
        Vec3 at = new Vec3(x, y, z);
        Vec3 axis = RiftLook.axis(angle, 0.0F);
        // For a strike, broken is 6 and life is 18. At age 4 the cut is open, at age 10 it has
        // been broken for 4 ticks, and after age 18 over drops it, so it shows broken for 12
        // ticks.
        switch (effectType) {
            case CelestialRiftVisualPacket.CAST_START -> SHOTS.add(new Shot(Kind.RING, null, look, at, axis, scale,
                0, false, now, STAND_ALONE, Double.NaN, null, seed));
            // The strike opens, then breaks a few ticks later.
            case CelestialRiftVisualPacket.DIMENSIONAL_STRIKE, CelestialRiftVisualPacket.COMBO_SLASH ->
                SHOTS.add(new Shot(Kind.CUT, null, look, at, axis, scale, 0, false, now, 6.0 + CUT_AFTER_BREAK,
                    6.0, null, seed));
            // A burst is always big and ends after RiftLook.BURST_SHOW ticks. With no cast, it is
            // drawn with no struck sites.
            case CelestialRiftVisualPacket.CELESTIAL_BURST -> SHOTS.add(new Shot(Kind.BURST, null, look, at, axis,
                scale, 0, true, now, RiftLook.BURST_SHOW, Double.NaN, null, seed));
            // The afterimage's blow lands at once: a broken cut and a wound together.
            case CelestialRiftVisualPacket.SHADOW_STRIKE -> {
                // With broken at 0, the cut is already broken when first drawn: at age 5, draw
                // passes a broken time of 5.
                SHOTS.add(new Shot(Kind.CUT, null, look, at, axis, scale, 0, true, now, CUT_AFTER_BREAK, 0.0,
                    null, seed));
                SHOTS.add(new Shot(Kind.HIT, null, look, at, RiftLook.UP, 1.0, 1, true, now, HIT_LIFE,
                    Double.NaN, null, seed));
            }
            case CelestialRiftVisualPacket.VOID_MARK -> SHOTS.add(new Shot(Kind.HIT, null, look, at, RiftLook.UP,
                scale, 1, false, now, HIT_LIFE, Double.NaN, null, seed));
            // Any other effect type adds nothing.
            default -> {
            }
        }
    }

    private static int look(int profile) {
        return CelestialRiftAppearanceResolver.riftStyle(profile);
    }

    /** Horizontal facing of a yaw in degrees, as entities turn. */
    private static Vec3 forward(float yaw) {
        // Yaw 0 faces +Z and yaw 90 faces -X, because sin(90°) is 1, which gives (-1, 0, 0).
        double r = Math.toRadians(yaw);
        return new Vec3(-Math.sin(r), 0.0, Math.cos(r));
    }

    /** Whether the shot is over at {@code now}. */
    private static boolean over(Shot shot, double now) {
        CelestialRiftIai.Cast cast = shot.cast;
        // A cast's shots go when the cast is no longer shown.
        if (cast != null && !CelestialRiftIai.showing().contains(cast)) {
            return true;
        }
        // Once its cast resolves, a cut lasts CUT_AFTER_BREAK ticks past resolvedAt, whatever its
        // own life. With resolvedAt at 100, it goes at the first tick after 112.
        if (shot.kind == Kind.CUT && cast != null && cast.resolved()) {
            return now - cast.resolvedAt > CUT_AFTER_BREAK;
        }
        // An infinite life never passes this test, so rings and unresolved cuts of a cast depend
        // on the checks above.
        return now - shot.start > shot.life;
    }

    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        if (event.phase != TickEvent.Phase.END) {
            return;
        }
        Minecraft mc = Minecraft.m_91087_();
        // With no client level, every shot is dropped at once instead of being aged.
        if (mc.f_91073_ == null) {
            SHOTS.clear();
            return;
        }
        double now = mc.f_91073_.m_46467_();
        SHOTS.removeIf(shot -> over(shot, now));
    }

    @SubscribeEvent
    public static void onRenderLevel(RenderLevelStageEvent event) {
        if (ShaderCompat.skipStage() || event.getStage() != RenderLevelStageEvent.Stage.AFTER_WEATHER) {
            return;
        }
        Minecraft mc = Minecraft.m_91087_();
        if (SHOTS.isEmpty() || mc.f_91073_ == null) {
            return;
        }
        double now = CelestialRiftIai.now(event.getPartialTick());
        Vec3 camera = mc.f_91063_.m_109153_().m_90583_();
        // Both batches are opened against the camera before any shot is drawn, and RiftLook.Ctx
        // carries them to each look.
        VictoryBrush brush = VictoryBrush.begin(event.getPoseStack(), camera);
        RiftPortal portal = RiftPortal.begin(event.getPoseStack(), camera);
        RiftLook.Ctx ctx = new RiftLook.Ctx(brush, portal, camera, now);
        // The finally block finishes both batches even when a look throws partway through the
        // list.
        try {
            for (Shot shot : SHOTS) {
                // The distance check is squared: a shot 160 blocks away (25600) is still drawn.
                if (shot.at.m_82557_(camera) <= MAX_DISTANCE_SQR) {
                    draw(ctx, shot, now);
                }
            }
        } finally {
            // The portal interiors go down first, so the glow lies over them.
            portal.finish();
            brush.finish();
        }
    }

    private static void draw(RiftLook.Ctx ctx, Shot shot, double now) {
        RiftLook look = RiftLook.of(shot.look);
        CelestialRiftIai.Cast cast = shot.cast;
        // age is negative when a shot's start lies ahead, such as a cut whose landed time is later
        // than now; such a shot is not drawn until then.
        double age = now - shot.start;
        if (age < 0.0) {
            return;
        }
        switch (shot.kind) {
            case DRAW -> look.draw(ctx, shot.at, shot.axis, shot.size, age, shot.big, shot.seed);
            case RING -> {
                // A cast's ring fades over the aftermath once the blade is set back; a stand-alone
                // ring fades over the last 40% of its life.
                float fade = cast == null ? 1.0F - RiftLook.span(age, shot.life * 0.6, shot.life * 0.4)
                    : cast.resolved() ? 1.0F - RiftLook.span(now - cast.resolvedAt, 0.0, CelestialRiftIai.AFTERMATH)
                    : 1.0F;
                // The burst has no shot of its own, so a cast's ring also draws the cast's burst
                // once burstAt is set.
                look.ring(ctx, shot.at, shot.size, age, fade, shot.seed);
                if (cast != null && !Double.isNaN(cast.burstAt)) {
                    burst(ctx, look, cast, now);
                }
            }
            case CUT -> {
                // broken is NaN while the cut is open. A cast's cut breaks at resolve; a
                // stand-alone cut breaks at age shot.broken, so with broken 6 and age 9 it has
                // been broken for 3 ticks.
                double broken = cast != null
                    ? (cast.resolved() ? now - cast.resolvedAt : Double.NaN)
                    : (Double.isNaN(shot.broken) || age < shot.broken ? Double.NaN : age - shot.broken);
                float orphan = 0.0F;
                // A cut whose cast has passed its expected resolve without one fades out on its own.
                if (cast != null && !cast.resolved()) {
                    // orphan is RiftLook.span of the time past cast.start + resolveAt, over 20
                    // ticks. It stays 0 once the cast has resolved.
                    orphan = RiftLook.span(now - cast.start - cast.resolveAt(), 0.0, 20.0);
                }
                look.cut(ctx, shot.at, shot.axis, shot.size, new RiftLook.CutTime(age, broken, orphan), shot.count,
                    shot.seed, shot.prev);
            }
            case RESOLVE -> {
                // A look whose burst stands in for the resolve leaves it to the burst.
                if (cast != null && !Double.isNaN(cast.burstAt) && look.resolveYieldsToBurst()) {
                    return;
                }
                look.resolve(ctx, shot.at, shot.size, age, shot.big, shot.seed);
            }
            case HIT -> look.hit(ctx, shot.at, shot.count, age, shot.big, shot.seed);
            case BURST -> look.burst(ctx, shot.at, shot.axis, shot.size, age, List.of(), shot.seed);
        }
    }

    /** The cast's burst over the struck sites, from its prep before burstAt to BURST_SHOW after. */
    private static void burst(RiftLook.Ctx ctx, RiftLook look, CelestialRiftIai.Cast cast, double now) {
        // t runs from -8 (the prep) to BURST_SHOW, and nothing is drawn outside that window. With
        // burstAt at 50 and now at 45, t is -5 and the prep plays.
        double t = now - cast.burstAt;
        if (t < -8.0 || t > RiftLook.BURST_SHOW) {
            return;
        }
        // The struck sites are rebuilt from cast.hits on every frame, so hits added later join the
        // burst.
        List<Vec3> struck = new ArrayList<>(cast.hits.size());
        for (CelestialRiftIai.Hit hit : cast.hits) {
            struck.add(hit.at());
        }
        // Unlike a stand-alone burst, this one is centred on the cast origin and uses the cast's
        // facing and range.
        look.burst(ctx, cast.origin, forward(cast.yaw), cast.range, t, struck, cast.seed);
    }
}

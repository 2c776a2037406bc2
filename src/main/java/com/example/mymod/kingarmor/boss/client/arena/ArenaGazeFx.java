package com.example.mymod.kingarmor.boss.client.arena;

import com.example.mymod.client.Comfort;
import com.example.mymod.client.LevelStageMatrix;
import com.example.mymod.client.ShaderCompat;
import com.example.mymod.kingarmor.boss.ArenaSponsorShow;
import com.example.mymod.kingarmor.boss.EmberArenaKinds;
import com.example.mymod.networking.EmberArenaStatePacket;
import com.example.mymod.trident.GrandJudgmentClientState;
import com.example.mymod.trident.JudgmentfallSky;
import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.mojang.logging.LogUtils;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderStateShard;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.client.gui.overlay.ForgeGui;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * Client visuals for the arena gaze: the Eye in the sky, the torn realm behind it, the
 * frozen units, the held spear and the screen overlay.
 *
 * <p>Three modes share this code: PLAYERS, run when the gaze falls on the opposing side;
 * COUNTER, run when a cast spear meets the Eye; and JUDGMENT, drawn on request from the
 * sky renderer through {@link #judgment}.</p>
 */
@Mod.EventBusSubscriber(modid = "fantasyweapons", value = Dist.CLIENT)
public final class ArenaGazeFx {
    /**
     * GLOW uses the same transparency shard as the additive textured layers and carries every
     * glowing piece. SHADE uses a different one and carries the dark bodies such as the eye disc,
     * sclera, iris and realm ground.
     */
    private static final RenderType GLOW = Types.glow();
    private static final RenderType SHADE = Types.shade();
    /**
     * Two of the textured types share the cloud texture. `textured` gives the dark one the DARKEN
     * blend and the light one the additive blend; VEINS is additive.
     */
    private static final RenderType CLOUD_DARK = Types.textured(ArenaGazeTextures.CLOUD, false, "cloud_dark");
    private static final RenderType CLOUD_LIGHT = Types.textured(ArenaGazeTextures.CLOUD, true, "cloud_light");
    private static final RenderType VEINS = Types.textured(ArenaGazeTextures.VEIN, true, "veins");
    /**
     * Each drawing step takes its type's buffer from this source and flushes that type itself
     * right after drawing, so what appears on screen follows call order rather than the main world
     * buffers' flush timing.
     */
    private static final MultiBufferSource.BufferSource BUFFERS;

    static {
        // The per-type sizes, 262144 bytes for the two colour types and 65536 for the textured
        // ones, match the buffer sizes given when the types are built in `Types`.
        Map<RenderType, BufferBuilder> map = new LinkedHashMap<>();
        map.put(GLOW, new BufferBuilder(262144));
        map.put(SHADE, new BufferBuilder(262144));
        map.put(CLOUD_DARK, new BufferBuilder(65536));
        map.put(CLOUD_LIGHT, new BufferBuilder(65536));
        map.put(VEINS, new BufferBuilder(65536));
        // The 256-byte builder is the fallback for any type not in the map; every type this class
        // requests is in the map.
        BUFFERS = MultiBufferSource.m_109900_(map, new BufferBuilder(256));
    }

    /**
     * Colours are RGB triples in 0–1 and are read-only here. `mix` always returns a new array, so
     * no drawing step changes these shared constants.
     */
    private static final float[] PALE = {0.72f, 0.9f, 1f};
    private static final float[] BLOOD = {1f, 0.1f, 0.08f};
    private static final float[] EMBER = {1f, 0.42f, 0.3f};
    private static final float[] WHITE = {1f, 0.92f, 0.9f};
    private static final float[] BLACK = {0.015f, 0f, 0f};
    private static final float[] GOLD = {1f, 0.8f, 0.4f};
    private static final float[] SCLERA = {0.16f, 0f, 0f};
    private static final float[] SHARD_LIT = {0.42f, 0.03f, 0.02f};
    /**
     * Dust shown over the held units while the gaze holds them; the second argument is the
     * particle scale.
     */
    private static final DustParticleOptions RED_DUST =
            new DustParticleOptions(new Vector3f(0.9f, 0.06f, 0.05f), 1.2f);

    /**
     * The running arena show, or null when nothing is playing; every entry point reads it once
     * into a local before using it.
     */
    private static Show show;
    /**
     * A separate show used only by the sky-driven `judgment` call. It is rebuilt whenever the
     * caller passes a new seed, which restarts its easing of look and dilation.
     */
    private static Show judgment;

    private ArenaGazeFx() {}

    private enum Mode { PLAYERS, COUNTER, JUDGMENT }

    /** A shard of the spear after it breaks, flying out and then drawn into the Eye. */
    private record Piece(Vec3 at, Vec3 drift, double length, double spin, double phase, double swirl) {}

    /**
     * Subclassing RenderType gives access to its protected shard fields and composite-state
     * builder used below; no instance of this class is made.
     */
    private static final class Types extends RenderType {
        private Types(String name, VertexFormat format, VertexFormat.Mode mode, int bufferSize,
                      boolean affectsCrumbling, boolean sortOnUpload, Runnable setup, Runnable clear) {
            super(name, format, mode, bufferSize, affectsCrumbling, sortOnUpload, setup, clear);
        }

        /**
         * Untextured quads whose vertices carry only position and colour, matching what `vertex`
         * writes; the sort flag is set for this type and `shade`, and cleared for the textured
         * types.
         */
        static RenderType glow() {
            return RenderType.m_173215_("arena_gaze_glow", DefaultVertexFormat.f_85815_, VertexFormat.Mode.QUADS,
                    262144, false, true,
                    RenderType.CompositeState.m_110628_().m_173292_(f_173104_).m_110685_(f_110136_).m_110661_(f_110110_)
                            .m_110663_(f_110113_).m_110687_(f_110115_).m_110691_(false));
        }

        /**
         * Same as `glow` except for the transparency shard, which makes the dark bodies drawn in
         * this type sit under the glow passes.
         */
        static RenderType shade() {
            return RenderType.m_173215_("arena_gaze_shade", DefaultVertexFormat.f_85815_, VertexFormat.Mode.QUADS,
                    262144, false, true,
                    RenderType.CompositeState.m_110628_().m_173292_(f_173104_).m_110685_(f_110139_).m_110661_(f_110110_)
                            .m_110663_(f_110113_).m_110687_(f_110115_).m_110691_(false));
        }

        /** Multiplies the scene colour by one minus the source colour, leaving alpha alone. */
        private static final RenderStateShard.TransparencyStateShard DARKEN =
                new RenderStateShard.TransparencyStateShard("arena_gaze_darken", () -> {
                    // The scene keeps dst × (1 − src): a vertex colour of 0.6 leaves the scene at
                    // 0.4 of its brightness, and black leaves it untouched. That is why
                    // `layerVertex` and `wholeLayerVertex` fade by scaling the RGB and write alpha
                    // as 1.
                    RenderSystem.enableBlend();
                    RenderSystem.blendFuncSeparate(GlStateManager.SourceFactor.ZERO,
                            GlStateManager.DestFactor.ONE_MINUS_SRC_COLOR, GlStateManager.SourceFactor.ZERO,
                            GlStateManager.DestFactor.ONE);
                }, () -> {
                    // Restores the default blend so the next type drawn does not inherit the
                    // darkening factors.
                    RenderSystem.disableBlend();
                    RenderSystem.defaultBlendFunc();
                });

        /**
         * Textured quads with UVs. `additive` picks the same transparency as GLOW; otherwise
         * DARKEN is used. The texture shard is built with blur on and mipmaps off. Every name gets
         * the `arena_gaze_` prefix.
         */
        static RenderType textured(ResourceLocation texture, boolean additive, String name) {
            return RenderType.m_173215_("arena_gaze_" + name, DefaultVertexFormat.f_85818_, VertexFormat.Mode.QUADS,
                    65536, false, false,
                    RenderType.CompositeState.m_110628_().m_173292_(f_173101_)
                            .m_173290_(new RenderStateShard.TextureStateShard(texture, true, false))
                            .m_110685_(additive ? f_110136_ : DARKEN).m_110675_(f_110123_).m_110661_(f_110110_)
                            .m_110663_(f_110113_).m_110687_(f_110115_).m_110691_(false));
        }
    }

    static void begin(EmberArenaKinds.Side side) {
        // A new Show starts in PLAYERS mode with `fallAt` at −1, so the gaze lines, frozen shards
        // and dust wait until `fall` sets the landing time.
        show = new Show(side, Util.m_137550_());
        ArenaGazeTextures.prepare();
    }

    /**
     * Keeps a PLAYERS show that is already running and rebuilds everything else; a COUNTER show
     * first releases the sun it was holding so the sky renderer lets it go.
     */
    static void fall(EmberArenaKinds.Side side) {
        if (show == null || show.mode != Mode.PLAYERS) {
            if (show != null && show.cast != null) GrandJudgmentClientState.hold(show.cast, false);
            begin(side);
        }
        Show s = show;
        // Rewinding `start` makes `seconds()` read 3.0 at once. Set at fallAt = 10000 ms, start
        // becomes 7000 ms, so the eclipse, red and open beats are already complete. On the first
        // tick every PLAYERS cue due before 3 s (0, 0.1, 1.4 and 2.3 s) that has not played yet
        // fires together.
        s.fallAt = Util.m_137550_();
        s.start  = s.fallAt - 3000L; // the gaze lands three seconds into the show
        // Hold every living unit that is not on the caster's side.
        s.held.clear();
        // Units are matched by the ordinal of the caster's side. Only ids are kept, so every later
        // frame looks each entity up again and skips it if it has gone or died.
        EmberArenaStatePacket ps = EmberArenaClient.state();
        Minecraft mc = Minecraft.m_91087_();
        if (ps != null && mc.f_91073_ != null) {
            for (EmberArenaStatePacket.UnitView u : ps.units()) {
                if (u.side() == side.ordinal()) continue;
                if (!(mc.f_91073_.m_6815_(u.entityId()) instanceof LivingEntity le) || !le.m_6084_()) continue;
                s.held.add(u.entityId());
            }
        }
        // The Eye starts on the first held unit; `look` moves to the next one every 1100 ms.
        s.watched = 0; s.watchedSince = s.fallAt;
        // These three sounds and the crowd gasp play once per call, apart from the cue table in
        // `onClientTick`.
        play(SoundEvents.f_215771_, 0.50F, 0.9F);
        play(SoundEvents.f_11699_,  0.45F, 0.8F);
        play(SoundEvents.f_11860_,  0.6F, 0.35F);
        ArenaCrowdAudio.gasp();
    }

    /**
     * Always starts a fresh COUNTER show in place of any running one. `mark` is where the spear
     * met the Eye; `centre` and the camera shot are placed around it.
     */
    static void meet(EmberArenaKinds.Side side, UUID cast, Vec3 at) {
        show = new Show(side, Util.m_137550_());
        show.mode = Mode.COUNTER;
        show.cast = cast; show.mark = at;
        // Keep the cast's sun held in the sky for the length of the show.
        if (cast != null) GrandJudgmentClientState.hold(cast, true);
        // Prepared here as in `begin` so the realm layers can be textured once
        // `ArenaGazeTextures.ready()` reports true.
        ArenaGazeTextures.prepare();
    }

    static boolean active() {
        // True from `begin` or `meet` until `forget` clears the show.
        return show != null;
    }

    static void forget() {
        // Releases the sun hold and resets the two sky values that `draw` writes during COUNTER,
        // so the eclipse and shiver do not outlive the show.
        if (show != null && show.cast != null) GrandJudgmentClientState.hold(show.cast, false);
        show = null;
        JudgmentfallSky.eclipse = 0f;
        GrandJudgmentClientState.shiver = 1f;
    }

    // ------------------------------------------------------------------ timing

    private static float smooth(float t) {
        // Clamped smoothstep: 0 below 0, 1 above 1, with zero slope at both ends; t = 0.25 gives
        // 0.0625 × 2.5 = 0.15625.
        t = Mth.m_14036_(t, 0f, 1f);
        return t * t * (3f - 2f * t);
    }

    private static float span(float s, float from, float to) {
        // Maps `s` from the window [from, to] onto an eased 0–1. For example, span(2.6, 2.2, 3.0)
        // = smooth(0.5) = 0.5. The window must not be empty, or the division is by zero.
        return smooth((s - from) / (to - from));
    }

    /** Per-frame weights of each stage of the show, all in 0–1. */
    private record Beats(float eclipse, float red, float open, float gaze, float realm,
                         float close) {}

    /**
     * Both timetables ramp eclipse, then red, then open, switch `gaze` on as a hard step and let
     * the realm flood over 3.5 s. COUNTER runs about a second earlier and closes at 7.4–9.0 s.
     * PLAYERS closes at 11.5–13.5 s; at t = 12.5, close = smooth(0.5) = 0.5 and open falls to 0.5.
     */
    private static Beats beats(Show s, float t) {
        if (s.mode == Mode.COUNTER) {
            float let = span(t, 7.40f, 9.0f);
            return new Beats(span(t, 0.0f, 1.0f), span(t, 0.8f, 1.6f),
                    span(t, 1.3f, 2.0f) * (1f - let),
                    t >= 2.0f ? 1f : 0f,
                    span(t, 2.0f, 5.5f) * (1f - span(t, 7.4f, 9.0f)),
                    let);
        }
        // The realm fades on a slightly shorter window (11.5–13.4 s) than `close` itself, so it is
        // gone just before the lids finish closing.
        float close = span(t, 11.5f, 13.5f);
        return new Beats(span(t, 0.0f, 1.5f), span(t, 1.4f, 2.6f),
                span(t, 2.2f, 3.0f) * (1f - close),
                t >= 3.0f ? 1f : 0f,
                span(t, 3.0f, 6.5f) * (1f - span(t, 11.5f, 13.4f)),
                close);
    }

    /** 0–1 while the Eye strains against the held spear in COUNTER. */
    private static float struggle(Show s, float t) {
        // Eases in over 3.10–3.35 s, holds at 1 and eases out over 3.9–4.05 s; for example t = 3.6
        // gives 1. It is 0 in other modes and after the spear breaks.
        if (s.mode != Mode.COUNTER || s.shattered) return 0f;
        return span(t, 3.10f, 3.35f) * (1f - span(t, 3.9f, 4.05f));
    }

    /** 0–1 as the Eye crushes the held spear in COUNTER. */
    private static float squeeze(Show s, float t) {
        // Reaches 1 at 4.45 s, just before `onClientTick` breaks the spear at 4.5 s; from then on
        // `shattered` makes it 0.
        if (s.mode != Mode.COUNTER || s.shattered) return 0f;
        return span(t, 4.0f, 4.45f);
    }

    /** Lid opening factor during the single blink; 1 when open. */
    private static float blink(Show s, float t) {
        // The blink lasts 0.34 s: the lid shuts over the first 0.10 s and reopens over 0.24 s.
        // Halfway through each part, d = 0.05 and d = 0.22, the factor is 0.5. JUDGMENT never
        // blinks here.
        if (s.mode == Mode.JUDGMENT) return 1f;
        float d = t - (s.mode == Mode.COUNTER ? 6.95f : 6.4f);
        if (d < 0f || d > 0.34f) return 1f;
        return d < 0.10f ? 1f - smooth(d / 0.10f) : smooth((d - 0.10f) / 0.24f);
    }

    // ------------------------------------------------------------------ geometry

    private static Vec3 centre(Show s) {
        // Once placed, the Eye stays where it was put.
        if (s.eye != null) return s.eye;
        // The COUNTER placement needs the cast still visible. If it is not, nothing is cached and
        // the fallback below is returned without setting `eyeR`, so the next frame tries again and
        // `radius` keeps returning 34.
        if (s.mode == Mode.COUNTER && s.cast != null) {
            GrandJudgmentClientState.VisualCast vc = GrandJudgmentClientState.cast(s.cast);
            if (vc != null) {
                Vec3 sun = JudgmentfallSky.sunOf(vc);
                s.sunSeen = sun;
                Vec3 mark = s.mark == null ? ArenaVenue.middle() : s.mark;
                // The Eye is sized and offset from the sun-to-mark vector. A sun 1000 blocks from
                // the mark gives eyeR = 240 and puts the Eye 420 blocks to the side and 84 along
                // `climb` from the sun. Distances under about 458 blocks keep the floor of 110.
                Vec3 away = sun.m_82546_(mark);
                // Sized by distance, and set off to the side of and above the sun.
                s.eyeR = Math.max(110.0, away.m_82553_() * 0.24);
                // `off` is perpendicular to both `away` and world up; when `away` is vertical that
                // product vanishes, so the x axis stands in.
                Vec3 off = away.m_82537_(new Vec3(0, 1, 0));
                if (off.m_82556_() < 1.0e-6) off = new Vec3(1, 0, 0);
                off = off.m_82541_();
                // `climb` is perpendicular to both `off` and `away`, giving the second offset
                // direction.
                Vec3 climb = off.m_82537_(away).m_82541_();
                Vec3 pos = sun.m_82549_(off.m_82490_(s.eyeR * 1.75)).m_82549_(climb.m_82490_(s.eyeR * 0.35));
                s.eye = pos;
                return pos;
            }
        }
        // PLAYERS uses a fixed offset from the arena middle and a fixed radius of 34, cached like
        // the COUNTER placement.
        if (s.mode == Mode.PLAYERS) {
            s.eye = ArenaVenue.middle().m_82549_(ArenaSponsorShow.GAZE_EYE);
            s.eyeR = 34.0;
            return s.eye;
        }
        // JUDGMENT shows, and COUNTER shows whose cast is not visible, land here on each call
        // without caching.
        return ArenaVenue.middle().m_82549_(ArenaSponsorShow.GAZE_EYE);
    }

    private static double radius(Show s, Vec3 at) {
        // The result depends only on the cached `eyeR`; until `centre` has set it, 34 is used.
        return s.eyeR > 0.0 ? s.eyeR : 34.0;
    }

    public static Vec3 judgment(Matrix4f m, Vec3 centre, double R, float eclipse, float red, float open,
                                float tide, float close, float sinceGaze, float t, long seed, Vec3 lookAt,
                                Vec3 sunAt, float dilation) {
        // Keeps the realm ground and raised shards in the drawing.
        return judgment(m, centre, R, eclipse, red, open, tide, close, sinceGaze, t, seed, lookAt, sunAt,
                dilation, false);
    }

    /** Draws the Eye for the sky renderer and returns where its pupil is. With {@code skipRealm}
     *  the realm ground and the raised shards are left out. */
    public static Vec3 judgment(Matrix4f m, Vec3 centre, double R, float eclipse, float red, float open,
                                float tide, float close, float sinceGaze, float t, long seed, Vec3 lookAt,
                                Vec3 sunAt, float dilation, boolean skipRealm) {
        Minecraft mc = Minecraft.m_91087_();
        // `camera` and `limit` are refreshed here as in `draw`, because `near`, `vertex`, `bolt`
        // and `Plane.facing` read them for every point.
        camera = mc.f_91063_.m_109153_().m_90583_();
        // Points further than `limit` are pulled in by `near`. The limit is 0.88 of the first
        // renderer value, capped by 0.85 × 16 × the option value with a floor of 96; an option
        // value of 12 gives max(96, 163.2) = 163.2 before the cap.
        limit = Math.min(mc.f_91063_.m_172790_() * 0.88,
                Math.max(96.0, mc.f_91066_.m_193772_() * 16.0 * 0.85));
        ArenaGazeTextures.prepare();
        Show s = judgment;
        if (s == null || s.seed != seed) judgment = s = new Show(seed);
        long now = Util.m_137550_();
        // Elapsed frame time in seconds, clamped to 0–0.1 so a stall does not jump the easing; the
        // first frame assumes 16 ms.
        float dt = s.lastFrame == 0L ? 0.016f : Mth.m_14036_((now - s.lastFrame) / 1000f, 0f, 0.1f);
        s.lastFrame = now;
        // Exponential easing that does not depend on frame rate: at 60 fps (dt ≈ 0.016) the
        // dilation covers 1 − e^−0.144 ≈ 13% of the gap each frame.
        s.dilation += (dilation - s.dilation) * (1f - (float) Math.exp(-dt * 9f));
        // `gaze` is fixed at 1 because the sky renderer asks for this drawing only once the Eye is
        // up.
        Beats beats = new Beats(eclipse, red, open, 1f, tide, close);
        Plane p = Plane.facing(centre);
        float out = 1f - close;
        // The realm disc grows from 0.6 R to R with the eclipse and shrinks by a quarter as it
        // closes: R = 100 gives 60 at eclipse 0, 100 at eclipse 1 and 75 at eclipse 1 with close
        // 1.
        double realmR = R * (0.6f + 0.4f * eclipse) * (1.0 - 0.25 * close);

        float targetX, targetY;
        if (lookAt != null) {
            // The look target is projected onto the plane's right and up axes and scaled to length
            // 0.3. For example, u = 3, v = 4 gives len 5 and a target of (0.18, 0.24). A target at
            // the Eye's centre leaves the look at 0.
            Vec3 rel = lookAt.m_82546_(p.c);
            double u = rel.m_82526_(p.r), v = rel.m_82526_(p.u);
            double len = Math.sqrt(u * u + v * v);
            targetX = len > 1.0e-4 ? (float) (u / len * 0.3) : 0f;
            targetY = len > 1.0e-4 ? (float) (v / len * 0.3) : 0f;
        } else {
            // With nothing to look at, the pupil wanders on two slow sine waves of different
            // frequency so the path does not repeat as a simple loop.
            targetX = 0.07f * Mth.m_14031_(t * 1.1f);
            targetY = 0.045f * Mth.m_14031_(t * 0.7f + 1f);
        }
        // Easing rate 5 per second, slower than the dilation's 9.
        float follow = 1f - (float) Math.exp(-dt * 5f);
        s.lookX += (targetX - s.lookX) * follow;
        s.lookY += (targetY - s.lookY) * follow;

        // Must come before the realm, cracks, watchers and shards, which all read the crack axes
        // `lay` sets.
        lay(p, sunAt);
        boolean sky = ArenaGazeTextures.ready();
        if (tide > 0f) {
            if (!skipRealm) realm(m, p, realmR, tide, t, seed, sky);
            cracks(m, p, realmR, tide, t, seed, 0f);
            motes(m, p, realmR, tide, t, seed, out);
            // Flushing GLOW here puts the cracks and motes under the watchers' dark bodies that
            // follow in SHADE.
            BUFFERS.m_109912_(GLOW);
            watchers(m, p, realmR, tide, sinceGaze, close, s);
            shards(m, p, realmR, sinceGaze, close, seed, false);
        }
        if (red > 0f) {
            VertexConsumer v = BUFFERS.m_6299_(GLOW);
            rays(v, m, p, realmR, red * out, t, seed);
            diagram(v, m, p, realmR, red * out, t);
            BUFFERS.m_109912_(GLOW);
        }
        eye(m, p, realmR, R, beats, s, t, out);
        // Shards lifted toward the camera are drawn after the Eye so they pass in front of it.
        if (tide > 0f && !skipRealm) shards(m, p, realmR, sinceGaze, close, seed, true);

        VertexConsumer v = BUFFERS.m_6299_(GLOW);
        // The rim tint moves from pale to blood as `red` rises, and the four rings then get
        // brighter by up to 60%.
        float[] rec = mix(PALE, BLOOD, red);
        float dish = eclipse * out * (1f + 0.6f * red);
        ringBand(v, m, p, realmR, R * 0.010, WHITE, 0.90f * dish);
        ringBand(v, m, p, realmR, R * 0.025, rec, 0.85f * dish);
        ringBand(v, m, p, realmR, R * 0.090, rec, 0.32f * dish);
        ringBand(v, m, p, realmR, R * 0.220, rec, 0.12f * dish);
        if (red < 1f) corona(v, m, p, realmR, (1f - red) * eclipse * out, t, seed);
        if (red > 0f) marks(v, m, p, realmR, red * out, t);
        BUFFERS.m_109912_(GLOW);
        // `eye` writes the pupil position on every call, even with the lids shut; the centre is
        // returned only before the first one.
        return s.pupil == null ? centre : s.pupil;
    }

    /** Jitters {@code at} by an amount proportional to its distance from {@code from}. */
    private static Vec3 shake(Vec3 from, Vec3 at, float t, double amount) {
        // The jitter scales with the distance between the two points, so the aim shakes by about
        // the same angle whatever the range. The three axes use different frequencies (53, 61, 47)
        // so they do not move in step. The amount passes through `Comfort.shake` before use.
        if (amount <= 1.0e-5) return at;
        double d = from.m_82554_(at) * Comfort.shake(amount);
        return at.m_82520_(d * Mth.m_14031_(t * 53f), d * Mth.m_14031_(t * 61f + 1.3f),
                d * Mth.m_14031_(t * 47f + 2.1f));
    }

    /** Camera position, look target and field of view (in x) for the broadcast shot, or null. */
    static Vec3[] shot() {
        // Allows 0.5 s past the show's length, a little more than the 0.3 s after which
        // `onClientTick` forgets the show. The field of view is carried in the x of the third
        // vector.
        Show s = show;
        if (s == null || !ArenaSeries.active()) return null;
        float t = s.seconds();
        if (t > s.length() + 0.5f) return null;
        Vec3 mid = ArenaVenue.middle();
        Vec3 eye = centre(s);
        if (s.mode == Mode.COUNTER) {
            // The COUNTER camera starts at (6, 2.5, 22) from the mark and drifts in; at t = 4 it
            // is at (5.4, 2.98, 20.4).
            Vec3 cam = (s.mark == null ? mid : s.mark).m_82520_(6.0 - t * 0.15, 2.5 + t * 0.12, 22.0 - t * 0.4);
            // Aims at a point 40% down the spear from the tip, or at the Eye until `draw` has read
            // a spear length.
            Vec3 held = s.spearLength > 0.0
                    ? s.spearTip.m_82546_(s.spearAxis.m_82490_(s.spearLength * 0.4)) : eye;
            Vec3 aim;
            float fov;
            // Three phases: before 2 s the aim drifts from the spear toward the Eye, until 4.5 s
            // it closes on the spear while zooming, and after that it swings back to the Eye. At t
            // = 3.2, k = smooth(0.5) = 0.5, the aim sits 0.65 of the way from the Eye to the spear
            // and the field of view is 59.
            if (t < 2f) {
                aim = held.m_165921_(eye, 0.3 * span(t, 0.3f, 1.9f));
                fov = 70f;
            } else if (t < 4.5f) {
                float k = span(t, 2f, 4.4f);
                aim = eye.m_165921_(held, 0.45 + 0.4 * k);
                fov = 70f - 22f * k;
            } else {
                aim = held.m_165921_(eye, span(t, 4.7f, 6.6f));
                fov = 48f + 20f * span(t, 4.5f, 6f);
            }
            // The jolt of the break fades over 0.7 s and is squared: t = 4.85 gives 0.5 → 0.25, a
            // shake amount of 0.003 before the struggle and squeeze terms.
            float kick = s.shattered ? Math.max(0f, 1f - (t - 4.5f) / 0.7f) : 0f;
            Vec3 shaken = shake(cam, aim, t,
                    0.0035 * struggle(s, t) + 0.002 * squeeze(s, t) + 0.012 * kick * kick);
            return new Vec3[]{cam, shaken, new Vec3(fov, 0, 0)};
        }
        // The PLAYERS camera slowly rises and moves in; at t = 10 it sits at (0, 3.0, 33) from the
        // arena middle.
        Vec3 cam = mid.m_82520_(0.0, 2.4 + t * 0.06, 38.0 - t * 0.5);
        // The aim moves closer to the Eye's side once the gaze lands at 3 s (0.62 → 0.48 of the
        // way from the point above the middle).
        double pull = t < 3f ? 0.62 : 0.48;
        Vec3 aim = mid.m_82520_(0.0, 6.0, 0.0).m_165921_(eye, pull);
        // The landing jolt lasts 0.6 s from 3 s and is squared like the COUNTER break.
        float kick = t >= 3f ? Math.max(0f, 1f - (t - 3f) / 0.6f) : 0f;
        Vec3 shaken = shake(cam, aim, t, 0.01 * kick * kick);
        // Narrows by 6 degrees while the gaze holds and widens back by 6 as the show closes,
        // ending at 70.
        float fov = 70f - 6f * span(t, 3f, 7.5f) + 6f * span(t, 10.5f, 12.5f);
        return new Vec3[]{cam, shaken, new Vec3(fov, 0, 0)};
    }

    private static void play(SoundEvent sound, float volume, float pitch) {
        // Every sound here goes through the arena broadcast player.
        ArenaBroadcast.play(sound, volume, pitch);
    }

    /** Plays a sound once when {@code t} passes {@code at}; bit {@code bit} of Show.sounded marks it done. */
    private static void cue(Show s, int bit, float t, float at, SoundEvent sound, float volume, float pitch) {
        // Bit `bit` of the int mask records that the cue played, so bits 0–31 are usable and
        // COUNTER uses up to 21. Bit 3, for example, is mask 8. Because `seconds()` only grows, a
        // cue plays on the first tick at or after its time, and cues passed over by a jump of
        // `start` all play on the same tick.
        if (t < at || (s.sounded & 1 << bit) != 0) return;
        s.sounded |= 1 << bit;
        play(sound, volume, pitch);
    }

    /**
     * Read once when the class loads; `onClientTick` then logs the show state every ten game
     * ticks.
     */
    private static final boolean CHECK = System.getenv("FW_ARENA_TOURNAMENT_CHECK") != null;
    /**
     * Shared by every painter: set at the start of `draw` and `judgment`, then used by `near`,
     * `vertex`, `bolt`, `Plane.facing` and the realm grid to turn world points into
     * camera-relative ones.
     */
    private static Vec3 camera = Vec3.f_82478_;
    private static double limit = 160.0;

    private static final class Show {
        final EmberArenaKinds.Side side;
        /**
         * `start` is the show's zero in wall-clock milliseconds and may be rewound by `fall`;
         * `fallAt` is −1 until the gaze lands.
         */
        long start, fallAt = -1;
        Mode mode = Mode.PLAYERS;
        UUID cast; Vec3 mark; final long seed;
        // Where the Eye is looking, and which held unit it is watching.
        float lookX, lookY; int watched; long watchedSince;
        /**
         * Entity ids of the opposing units held by the gaze, filled only by `fall`.
         */
        final List<Integer> held = new ArrayList<>();
        /**
         * Filled once, with 110 pieces, when the spear breaks.
         */
        final List<Piece> pieces = new ArrayList<>();
        /**
         * `shattered` stops the grip drawing and the struggle and squeeze curves; `saidShatter`
         * keeps the broadcast line to one per show.
         */
        boolean shattered, saidShatter;

        /**
         * Defaults to zero length, which makes `spearHeld` draw nothing until `draw` has read the
         * spear the sky renderer shows.
         */
        Vec3 spearTip = Vec3.f_82478_, spearAxis = new Vec3(0, -1, 0);
        /**
         * `eye` is the cached world position; `sunSeen` keeps the last sun position so `lay` can
         * still orient the crack after the cast is gone.
         */
        Vec3 eye, sunSeen; double eyeR, spearLength;

        /**
         * Written by `eye` on every call and read later in the same frame by `gazeLines` and
         * `spearHeld`, so those must run after `eye`.
         */
        Vec3 pupil;
        /**
         * A pupil scale where 1 is the base slit width; `dilate` eases it toward each beat's
         * target.
         */
        float dilation = 1f;
        long lastFrame;
        int sounded;

        /**
         * Each arena show gets a random seed, so its shards, cracks and motes differ between shows
         * but stay fixed from frame to frame within one.
         */
        Show(EmberArenaKinds.Side side, long start) { this.side = side; this.start = start; this.seed = RandomSource.m_216327_().m_188505_(); }

        /**
         * The judgment show takes its seed from the caller, so the same seed reproduces the same
         * realm and shards in the sky.
         */
        Show(long seed) { this.side = EmberArenaKinds.Side.LEFT; this.mode = Mode.JUDGMENT; this.seed = seed; }

        /**
         * Wall-clock seconds from `start`, not game ticks.
         */
        float seconds() { return (Util.m_137550_() - start) / 1000f; }

        float length() {
            // Lengths are in ticks of 1/20 s: 180 → 9 s for COUNTER and 270 → 13.5 s otherwise,
            // matching the ends of the close windows in `beats`.
            return (mode == Mode.COUNTER ? 180 : 270) / 20f;
        }

        /**
         * The second at which the gaze lands in each timetable; `sinceGaze`, `dilate` and the
         * screen flash count from it.
         */
        float gazeAt() { return mode == Mode.COUNTER ? 2f : 3f; }
    }

    /** Radius, in realm units, that the realm has flooded out to. */
    private static double flood(float realm) {
        // Smoothstep scaled from 1 to 16 realm units: realm 0 → 1, 0.5 → 8.5, 1 → 16. `realm`,
        // `cracks`, `motes` and `watchers` clip to a circle of this radius.
        return 1.0 + 15.0 * realm * realm * (3.0 - 2.0 * realm);
    }

    // ------------------------------------------------------------------ screen

    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        // Runs once per tick, in the END phase only.
        if (event.phase != TickEvent.Phase.END) return;
        Show s = show; Minecraft mc = Minecraft.m_91087_();
        if (s == null) return;
        // The show ends as soon as the level is gone or the arena series stops.
        if (mc.f_91073_ == null || !ArenaSeries.active()) { forget(); return; }

        float t = s.seconds();
        // Forgets the show 0.3 s after its length, after the last draw; `draw` checks the same
        // bound.
        if (t > s.length() + 0.30f) { forget(); return; }

        // Debug line every ten ticks when FW_ARENA_TOURNAMENT_CHECK is set.
        if (CHECK && mc.f_91073_.m_46467_() % 10 == 0) {
            // The cast lookup is skipped when the show has no cast, so the log shows false for
            // both cast fields.
            GrandJudgmentClientState.VisualCast vc =
                    s.cast == null ? null : GrandJudgmentClientState.cast(s.cast);
            LogUtils.getLogger().info(
                    "ARENA GAZE {} s={} cast={} held={} centre={} R={} spear={} textures={}",
                    s.mode, String.format("%.1f", t), vc != null, vc != null && vc.held(),
                    centre(s), String.format("%.0f", radius(s, centre(s))),
                    String.format("%.0f", s.spearLength), ArenaGazeTextures.ready());
        }

        if (s.mode == Mode.PLAYERS) {
            // PLAYERS cues are timed from the show's zero, which `fall` places 3 s before the
            // landing. Bits 9 and 10 play at 10.5 s, which is the landing plus the 7.5 s hold that
            // `frozen` and `gazeLines` use. The bits need only be distinct, not in time order.
            cue(s, 0, t, 0.00f, SoundEvents.f_11738_,  0.50f, 0.90f);
            cue(s, 1, t, 0.10f, SoundEvents.f_215762_, 0.60f, 1.00f);
            cue(s, 2, t, 1.40f, SoundEvents.f_215772_, 0.60f, 0.70f);
            cue(s, 3, t, 2.30f, SoundEvents.f_11880_,  0.70f, 0.70f);
            cue(s, 4, t, 3.30f, SoundEvents.f_11983_,  0.45f, 0.80f);
            cue(s, 5, t, 4.10f, SoundEvents.f_11983_,  0.40f, 0.70f);
            cue(s, 6, t, 4.90f, SoundEvents.f_144050_, 0.50f, 0.60f);
            cue(s, 9, t, 3.00f + 7.5f, SoundEvents.f_11983_,  0.70f, 0.80f);
            cue(s, 10, t, 3.02f + 7.5f, SoundEvents.f_144050_, 0.80f, 0.70f);
            cue(s, 7, t, 11.50f, SoundEvents.f_11738_, 0.70f, 0.80f);
            cue(s, 8, t, 11.90f, SoundEvents.f_11824_, 0.60f, 0.70f);
        } else {
            cue(s, 0, t, 0.00f, SoundEvents.f_11738_,  0.50f, 1.00f);
            cue(s, 1, t, 0.10f, SoundEvents.f_215762_, 0.60f, 1.00f);
            cue(s, 2, t, 0.80f, SoundEvents.f_215772_, 0.60f, 0.70f);
            cue(s, 3, t, 1.50f, SoundEvents.f_11880_,  0.70f, 0.80f);
            cue(s, 4, t, 2.00f, SoundEvents.f_215771_, 0.50f, 0.90f);
            // Five cues 0.2 s apart from 2.0 s on bits 11–15, each a little quieter: volumes 0.55,
            // 0.52, 0.49, 0.46, 0.43.
            for (int i = 0; i < 5; i++) {
                cue(s, 11 + i, t, 2.0f + 0.2f * i, SoundEvents.f_215778_,
                        0.55f - 0.03f * i, 0.60f);
            }
            cue(s, 5, t, 2.05f, SoundEvents.f_11745_,  0.40f, 1.00f);
            cue(s, 16, t, 3.10f, SoundEvents.f_12521_, 0.60f, 0.55f);
            cue(s, 17, t, 3.15f, SoundEvents.f_11739_, 0.50f, 0.80f);
            cue(s, 18, t, 4.00f, SoundEvents.f_215772_, 0.80f, 0.80f);
            cue(s, 19, t, 4.35f, SoundEvents.f_11794_, 0.50f, 0.90f);
            cue(s, 20, t, 6.40f, SoundEvents.f_11859_, 0.50f, 0.90f);
            cue(s, 21, t, 6.55f, SoundEvents.f_215762_, 0.50f, 1.00f);
            cue(s, 9, t, 7.40f, SoundEvents.f_11738_,  0.70f, 0.80f);
            cue(s, 10, t, 7.80f, SoundEvents.f_11824_, 0.60f, 0.70f);

            // The spear breaks on the first tick at or after 4.5 s; `shattered` makes this a
            // one-time step and also stops `squeeze` and `struggle`.
            if (!s.shattered && t >= 4.5f) shatter(s);
        }

        // Red dust rises off the held units while the gaze holds them.
        if (s.mode == Mode.PLAYERS && s.fallAt >= 0 && Util.m_137550_() - s.fallAt < 7500L) {
            // About half the held units shed one particle each tick (nextInt(2) != 0 skips),
            // scattered within ±0.7 of the entity's width and anywhere up its height, rising at
            // 0.01.
            RandomSource r = mc.f_91073_.f_46441_;
            for (int id : s.held) {
                Entity hit = mc.f_91073_.m_6815_(id);
                if (hit == null || !hit.m_6084_() || r.m_188503_(2) != 0) continue;
                mc.f_91073_.m_7106_(RED_DUST,
                        hit.m_20185_() + (r.m_188500_() - 0.5) * hit.m_20205_() * 1.4,
                        hit.m_20186_() + r.m_188500_() * hit.m_20206_(),
                        hit.m_20189_() + (r.m_188500_() - 0.5) * hit.m_20205_() * 1.4, 0, 0.01, 0);
            }
        }
    }

    private static void shatter(Show s) {
        // The spear is released from the sky renderer at its last drawn tip and axis, which `draw`
        // kept current until this tick, so the pieces start where the spear was seen.
        s.shattered = true;
        if (s.cast != null) {
            GrandJudgmentClientState.hold(s.cast, false);
            GrandJudgmentClientState.end(s.cast, s.spearTip, s.spearAxis, false);
        }
        // Resets the shiver that `draw` had been driving with the squeeze; `draw` stops writing it
        // once `shattered` is set.
        GrandJudgmentClientState.shiver = 1f;
        // Seeded from the show seed, so the breakup pattern is tied to the show.
        RandomSource r = RandomSource.m_216335_(s.seed ^ 0x5ea5L);
        // The 40-block floor keeps the pieces visible even if no spear length was read.
        double len = Math.max(40.0, s.spearLength);
        for (int i = 0; i < 110; i++) {
            // Each piece starts somewhere along the spear and drifts off in a random direction.
            double along = r.m_188500_();
            // `along` runs from the tip (0) back toward the butt (1). With len 100 a piece drifts
            // 12–42 blocks and is 1.2–6.2 blocks long, and it spins at up to ±3 rad/s.
            Vec3 at = s.spearTip.m_82546_(s.spearAxis.m_82490_(len * along));
            Vec3 dir = new Vec3(r.m_188500_() - 0.5, r.m_188500_() - 0.5, r.m_188500_() - 0.5)
                    .m_82541_();
            // Squaring the random keeps most pieces small.
            s.pieces.add(new Piece(at, dir.m_82490_(len * (0.12 + r.m_188500_() * 0.30)),
                    len * (0.012 + Math.pow(r.m_188500_(), 2.0) * 0.050),
                    (r.m_188500_() - 0.5) * 6.0, r.m_188500_() * Math.PI * 2.0,
                    (r.m_188500_() - 0.5) * 2.0));
        }
        play(SoundEvents.f_11983_,  0.50f, 1.00f);
        play(SoundEvents.f_144050_, 0.60f, 0.90f);
        play(SoundEvents.f_11913_,  0.50f, 0.35f);
        play(SoundEvents.f_215771_, 0.70f, 0.60f);
        ArenaCrowdAudio.roar(0.70f);
        // The cast line is said once per show even if this path runs again.
        if (!s.saidShatter) {
            s.saidShatter = true;
            ArenaCast.gazeShatters(s.side);
        }
    }

    /** Drawn after weather, unless the shader compatibility layer defers world effects to its late pass. */
    @SubscribeEvent(priority = EventPriority.LOW)
    public static void onRenderFront(RenderLevelStageEvent event) {
        // Draws once per frame at the after-weather stage. When `ShaderCompat` defers world
        // effects this returns, and `onLateWorldFront` draws instead.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_WEATHER || show == null) return;
        if (ShaderCompat.deferWorldFx()) return;
        draw(event.getPoseStack(), event.getPartialTick());
    }

    /**
     * Same drawing from the compatibility layer's late world pass, using the pose and partial tick
     * that event supplies.
     */
    @SubscribeEvent(priority = EventPriority.LOW)
    public static void onLateWorldFront(ShaderCompat.LateWorld event) {
        if (show == null) return;
        draw(event.levelPose(), event.partialTick());
    }

    private static void draw(PoseStack pose, float pt) {
        Show s = show;
        if (s == null) return;
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null) return;
        // Refreshed before any vertex is built; the helpers below read these statics instead of
        // taking them as arguments.
        camera = mc.f_91063_.m_109153_().m_90583_();
        limit = Math.min(mc.f_91063_.m_172790_() * 0.88,
                Math.max(96.0, mc.f_91066_.m_193772_() * 16.0 * 0.85));

        float t = s.seconds();
        // Stops drawing at the same bound the tick uses to forget, in case a frame lands between
        // the two.
        if (t > s.length() + 0.30f) return;
        Beats beats = beats(s, t);

        long nowMs = Util.m_137550_();
        float dt = s.lastFrame == 0L ? 0.016f : Mth.m_14036_((nowMs - s.lastFrame) / 1000f, 0f, 0.1f);
        s.lastFrame = nowMs;
        // Until the break, the spear's tip, axis and length follow the sky renderer's interpolated
        // spear each frame. After it, the last values stay fixed and the pieces and shock rings
        // are placed from them.
        if (s.mode == Mode.COUNTER && s.cast != null && !s.shattered) {
            GrandJudgmentClientState.VisualCast vc = GrandJudgmentClientState.cast(s.cast);
            if (vc != null) {
                // Follow the spear as the sky renderer is drawing it this frame.
                Vec3[] shown = JudgmentfallSky.shownSpear(vc, pt);
                s.spearTip  = shown[0];
                s.spearAxis = shown[1];
                // The shown length is carried in the x of the third vector.
                s.spearLength = shown[2].f_82479_;
            }
        }

        float strug = struggle(s, t);
        float sq = squeeze(s, t);

        if (s.mode == Mode.COUNTER) {
            // The eclipse flickers while the Eye struggles.
            float wrench = strug * (0.55f + 0.45f * Mth.m_14031_(t * 31f));
            // During the struggle the sky eclipse flickers down by up to 55%: with struggle 1 and
            // a sine at 1, the eclipse drops to 0.45 of its beat value.
            JudgmentfallSky.eclipse = beats.eclipse * (1f - beats.close)
                    * (1f - 0.55f * wrench);
            // Shiver blends from 1 + 3.5 × struggle toward 0.12 as the squeeze rises: 4.5 at full
            // struggle with no squeeze, 0.12 once the squeeze reaches 1.
            if (!s.shattered) GrandJudgmentClientState.shiver = Mth.m_14179_(sq, 1f + 3.5f * strug, 0.12f);
        } else {
            // PLAYERS and JUDGMENT shows never darken the sky through this value.
            JudgmentfallSky.eclipse = 0f;
        }

        // Runs before `eye`, which reads the dilation this frame.
        dilate(s, t, dt);

        boolean sky = ArenaGazeTextures.ready();
        Vec3 centre = centre(s);
        double R = radius(s, centre);
        // The pose push is paired with the pop in `finally` so a failure while drawing cannot
        // leave the level pose stack unbalanced.
        pose.m_85836_();
        try {
            Matrix4f m = LevelStageMatrix.forStage(pose);
            // A plane through the Eye facing the camera; every disc, ring and realm point below is
            // placed in its right and up axes.
            Plane p = Plane.facing(centre);
            // Everything fades out as the show closes.
            float out = 1f - beats.close;
            // Same sizing as in `judgment`: at R = 34, eclipse 1 and close 0, the realm disc is
            // 34; at eclipse 0 it is 20.4.
            double realmR = R * (0.6f + 0.4f * beats.eclipse) * (1.0 - 0.25 * beats.close);

            // `look` moves the pupil, then `lay` orients the crack away from the sun. The sun is
            // taken live while the cast is visible; otherwise the cached `sunSeen` is used in
            // COUNTER and null in PLAYERS, which selects the default direction.
            look(s, p, R, t);
            lay(p, s.mode == Mode.COUNTER && s.cast != null
                    && GrandJudgmentClientState.cast(s.cast) != null
                    ? JudgmentfallSky.sunOf(GrandJudgmentClientState.cast(s.cast))
                    : s.mode == Mode.COUNTER ? s.sunSeen : null);

            // Negative before the gaze lands; the watchers and shards compare it with their own
            // start times and skip until then.
            float sinceGaze = t - s.gazeAt();

            // The realm first, so everything else draws over it.
            if (beats.realm > 0f) {
                // The ground and texture layers go first so everything after draws over them.
                realm(m, p, realmR, beats.realm, t, s.seed, sky);
                cracks(m, p, realmR, beats.realm, t, s.seed, strug);
                motes(m, p, realmR, beats.realm, t, s.seed, out);
                BUFFERS.m_109912_(GLOW);
                watchers(m, p, realmR, beats.realm, sinceGaze, beats.close, s);
                // Shards still near the realm draw under the Eye; raised ones are drawn after it.
                shards(m, p, realmR, sinceGaze, beats.close, s.seed, false);
            }

            if (beats.red > 0f) {
                // The rays and diagram share one GLOW batch.
                VertexConsumer v = BUFFERS.m_6299_(GLOW);
                rays(v, m, p, realmR, beats.red * out, t, s.seed);
                diagram(v, m, p, realmR, beats.red * out, t);
                BUFFERS.m_109912_(GLOW);
            }

            // Also writes `s.pupil`, which the gaze lines and spear grip below start from.
            eye(m, p, realmR, R, beats, s, t, out);

            // The raised shards go after the Eye so they cross in front of it.
            if (beats.realm > 0f) shards(m, p, realmR, sinceGaze, beats.close, s.seed, true);

            // Rim rings around the dark disc, from a thin bright core out to a wide faint halo.
            VertexConsumer v = BUFFERS.m_6299_(GLOW);
            // At R = 34 the four rings are 0.34, 0.85, 3.06 and 7.48 wide on each side of the
            // realm rim, from bright and thin to wide and faint.
            float[] rec = mix(PALE, BLOOD, beats.red);
            float dish = beats.eclipse * out * (1f + 0.6f * beats.red);
            ringBand(v, m, p, realmR, R * 0.010, WHITE, 0.90f * dish);
            ringBand(v, m, p, realmR, R * 0.025, rec, 0.85f * dish);
            ringBand(v, m, p, realmR, R * 0.090, rec, 0.32f * dish);
            ringBand(v, m, p, realmR, R * 0.220, rec, 0.12f * dish);

            // The pale corona and the red tick marks swap over as `red` rises, crossing at red =
            // 0.5.
            if (beats.red < 1f) corona(v, m, p, realmR, (1f - beats.red) * beats.eclipse * out, t, s.seed);

            if (beats.red > 0f) marks(v, m, p, realmR, beats.red * out, t);
            BUFFERS.m_109912_(GLOW);

            // The frozen shards' dark bodies are flushed first, then the gaze lines and glowing
            // outlines share one GLOW batch drawn over them.
            if (s.mode == Mode.PLAYERS && s.fallAt >= 0) {
                frozen(m, mc, s, pt, true);
                BUFFERS.m_109912_(SHADE);
                gazeLines(BUFFERS.m_6299_(GLOW), m, mc, s, pt);
                frozen(m, mc, s, pt, false);
                BUFFERS.m_109912_(GLOW);
            }
            if (s.mode == Mode.COUNTER) {
                // The spear grip and its breakup only run in COUNTER and draw nothing until a
                // spear length is known.
                spearHeld(BUFFERS.m_6299_(GLOW), m, s, t, strug, sq);
                BUFFERS.m_109912_(GLOW);
            }
        } finally {
            pose.m_85849_();
        }
    }

    /** Eases the pupil size toward the target for the current beat. */
    private static void dilate(Show s, float t, float dt) {
        // Targets: 0.28 for 0.3 s after the gaze lands, 0.60 until 1.6 s after it, and otherwise
        // 1. COUNTER also narrows the pupil to 0.20 during the crush (4.0–4.6 s) and widens it to
        // 1.70 just before the blink at 6.95 s.
        float want = 1f;
        float gz = s.gazeAt();
        if (t >= gz && t < gz + 0.30f) want = 0.28f;
        else if (t >= gz && t < gz + 1.60f) want = 0.60f;
        if (s.mode == Mode.COUNTER) {
            if (t >= 4.0f && t < 4.6f) want = 0.20f;
            else if (t >= 6.2f && t < 6.9f) want = 1.70f;
        }
        // Same frame-rate-independent easing as in `judgment`, about 13% of the gap per frame at
        // 60 fps.
        s.dilation += (want - s.dilation) * (1f - (float) Math.exp(-dt * 9f));
    }

    /** Turns the Eye's look toward what it is watching this beat, or lets it wander. */
    private static void look(Show s, Plane p, double R, float t) {
        // Picks a point for the Eye to look at: the held units in turn in PLAYERS, then in COUNTER
        // the spear (2.0–4.7 s) and the opposing coach's head (4.7–6.6 s).
        float targetX = 0f, targetY = 0f;
        Minecraft mc = Minecraft.m_91087_();
        Vec3 at = null;
        if (s.mode == Mode.PLAYERS && s.fallAt >= 0 && !s.held.isEmpty() && mc.f_91073_ != null) {
            long now = Util.m_137550_();
            // Moves to the next held unit every 1100 ms and wraps round the list.
            if (now - s.watchedSince > 1100L) {
                s.watched = (s.watched + 1) % s.held.size();
                s.watchedSince = now;
            }
            // The second modulo keeps the index inside the list on every lookup. The target is 0.6
            // of the way up the entity; one that is not loaded leaves `at` null, so the pupil
            // wanders.
            Entity e = mc.f_91073_.m_6815_(
                    s.held.get(s.watched % s.held.size()));
            if (e != null) at = e.m_20182_().m_82520_(0, e.m_20206_() * 0.6, 0);
        } else if (s.mode == Mode.COUNTER && t >= 4.7f && t < 6.6f) {
            at = ArenaCoaches.head(s.side == EmberArenaKinds.Side.LEFT
                    ? EmberArenaKinds.Side.RIGHT : EmberArenaKinds.Side.LEFT);
        } else if (s.mode == Mode.COUNTER && t >= 2.0f && t < 4.7f) {
            // The held spear.
            at = s.spearTip.m_82546_(s.spearAxis.m_82490_(s.spearLength * 0.4));
        }
        // Same projection as in `judgment`: the target direction on the plane is scaled to a
        // length of 0.3.
        if (at != null) {
            Vec3 rel = at.m_82546_(p.c);
            double u = rel.m_82526_(p.r), v = rel.m_82526_(p.u);
            double len = Math.sqrt(u * u + v * v);
            if (len > 1.0e-4) {
                targetX = (float) (u / len * 0.30);
                targetY = (float) (v / len * 0.30);
            }
        } else {
            // With nothing to watch, the pupil wanders on two slow sines.
            targetX = 0.06f * Mth.m_14031_(t * 0.9f);
            targetY = 0.04f * Mth.m_14031_(t * 0.6f + 1f);
        }
        // Moves 8% of the gap each call, so the turn speed here follows the frame rate, unlike the
        // time-based easing in `judgment`.
        s.lookX += (targetX - s.lookX) * 0.08f;
        s.lookY += (targetY - s.lookY) * 0.08f;
    }

    // ------------------------------------------------------------------ plane

    /** A plane through {@code c} facing the camera, with right {@code r}, up {@code u} and
     *  {@code back} pointing away from the camera. */
    private record Plane(Vec3 c, Vec3 r, Vec3 u, Vec3 back) {
        /**
         * `back` first points from the centre toward the camera and is flipped at the end, so
         * `behind` moves points away from the camera. `r` is world up crossed with that direction,
         * with the x axis standing in when the camera is straight above or below. `u` completes
         * the right-handed set.
         */
        static Plane facing(Vec3 centre) {
            Vec3 back = ArenaGazeFx.camera.m_82546_(centre);
            if (back.m_82556_() < 1.0e-6) back = new Vec3(0, 0, 1);
            back = back.m_82541_();
            Vec3 r = new Vec3(0, 1, 0).m_82537_(back);
            if (r.m_82556_() < 1.0e-6) r = new Vec3(1, 0, 0);
            r = r.m_82541_();
            Vec3 u = back.m_82537_(r).m_82541_();
            return new Plane(centre, r, u, back.m_82490_(-1.0));
        }

        /**
         * Plane coordinates are in blocks: `at(3, 0)` is three blocks to the right of the centre
         * as seen from the camera.
         */
        Vec3 at(double pr, double pu) { return c.m_82549_(r.m_82490_(pr)).m_82549_(u.m_82490_(pu)); }

        /** At plane coords, moved {@code out} along {@code back}. */
        Vec3 behind(double pr, double pu, double out) { return at(pr, pu).m_82549_(back.m_82490_(out)); }
    }

    // ------------------------------------------------------------------ quads

    /** Pulls points beyond the draw limit in toward the camera along the same ray. */
    private static Vec3 near(Vec3 p) {
        // A point 300 blocks from the camera with `limit` 160 is moved to 160 blocks along the
        // same ray. Its direction, and so its place on screen, is kept, while it stays inside the
        // drawable depth.
        Vec3 d = p.m_82546_(camera);
        double len = d.m_82553_();
        return len > limit ? camera.m_82549_(d.m_82490_(limit / len)) : p;
    }

    private static void vertex(VertexConsumer v, Matrix4f m, Vec3 p, float[] rgb, float a) {
        // Every point is pulled in first and then written relative to the camera, so the matrix
        // handles only small offsets.
        p = near(p);
        v.m_252986_(m, (float) (p.f_82479_ - camera.f_82479_),
                (float) (p.f_82480_ - camera.f_82480_), (float) (p.f_82481_ - camera.f_82481_))
                .m_85950_(rgb[0], rgb[1], rgb[2], Mth.m_14036_(a, 0f, 1f)).m_5752_();
    }

    /**
     * The four alphas let one quad fade across its width. Passing the last point twice gives a
     * triangle, as `shards` and `frozen` do.
     */
    private static void quad(VertexConsumer v, Matrix4f m, Vec3 a, Vec3 b, Vec3 c, Vec3 d,
                             float[] rgb, float aa, float ab, float ac, float ad) {
        vertex(v, m, a, rgb, aa);
        vertex(v, m, b, rgb, ab);
        vertex(v, m, c, rgb, ac);
        vertex(v, m, d, rgb, ad);
    }

    private static float[] mix(float[] a, float[] b, float t) {
        // Linear blend per channel into a new array: mix(a, b, 0) is a copy of `a`, and mix(a, b,
        // 1) a copy of `b`.
        return new float[]{Mth.m_14179_(t, a[0], b[0]), Mth.m_14179_(t, a[1], b[1]), Mth.m_14179_(t, a[2], b[2])};
    }

    private static void disc(VertexConsumer v, Matrix4f m, Plane p, double pr, double pu,
                             double r, float[] rgb, float a, float aEdge) {
        // 64 segments unless the caller asks for fewer.
        disc(v, m, p, pr, pu, r, rgb, a, aEdge, 64);
    }

    private static void disc(VertexConsumer v, Matrix4f m, Plane p, double pr, double pu,
                             double r, float[] rgb, float a, float aEdge, int segs) {
        // Built as a fan of quads with the centre point doubled, so `a` sits at the centre and
        // `aEdge` at the rim; an `aEdge` of 0 gives a soft dot. Points go through `pt`, so an
        // eye's lids clip the disc while `lidOn` is set.
        Vec3 ctr = pt(p, pr, pu);
        for (int i = 0; i < segs; i++) {
            double a0 = Math.PI * 2 * i / segs, a1 = Math.PI * 2 * (i + 1) / segs;
            quad(v, m, ctr,
                    pt(p, pr + Math.cos(a0) * r, pu + Math.sin(a0) * r),
                    pt(p, pr + Math.cos(a1) * r, pu + Math.sin(a1) * r),
                    ctr, rgb, a, aEdge, aEdge, a);
        }
    }

    /** A soft-edged ring. */
    private static void band(VertexConsumer v, Matrix4f m, Plane p, double pr, double pu,
                             double r, double w, float[] rgb, float a) {
        // Two quads per segment fade from 0 at r − w up to `a` at r and back to 0 at r + w; r = 10
        // with w = 1 spans 9 to 11 with the peak at 10. Near-invisible bands are skipped.
        if (a <= 0.003f) return;
        int segs = 96;
        for (int i = 0; i < segs; i++) {
            double a0 = Math.PI * 2 * i / segs, a1 = Math.PI * 2 * (i + 1) / segs;
            double c0 = Math.cos(a0), s0 = Math.sin(a0), c1 = Math.cos(a1), s1 = Math.sin(a1);
            Vec3 i0 = pt(p, pr + c0 * (r - w), pu + s0 * (r - w)), i1 = pt(p, pr + c1 * (r - w), pu + s1 * (r - w));
            Vec3 o0 = pt(p, pr + c0 * r, pu + s0 * r),             o1 = pt(p, pr + c1 * r, pu + s1 * r);
            Vec3 j0 = pt(p, pr + c0 * (r + w), pu + s0 * (r + w)), j1 = pt(p, pr + c1 * (r + w), pu + s1 * (r + w));
            quad(v, m, i0, o0, o1, i1, rgb, 0f, a, a, 0f);
            quad(v, m, o0, j0, j1, o1, rgb, a, 0f, 0f, a);
        }
    }

    /** A soft ring centred on the plane. */
    private static void ringBand(VertexConsumer v, Matrix4f m, Plane p, double r, double w,
                                 float[] rgb, float a) {
        // Centred on the plane's origin, so it rings the Eye itself.
        band(v, m, p, 0, 0, r, w, rgb, a);
    }

    /** Pale spikes radiating from the rim. */
    private static void corona(VertexConsumer v, Matrix4f m, Plane p, double R, float alpha, float t, long seed) {
        // Seeding from the show seed gives the same 40 spikes every frame; each turns slowly (0.02
        // rad/s) clockwise or anticlockwise and breathes in length. The base is 2w wide on the rim
        // and the tip fades to 0.
        RandomSource r = RandomSource.m_216335_(seed ^ 0xc0a0L);
        for (int i = 0; i < 40; i++) {
            double ang = r.m_188500_() * Math.PI * 2.0 + t * 0.02 * (r.m_188499_() ? 1 : -1);
            double len = R * (0.12 + r.m_188500_() * 0.35) * (0.8 + 0.2 * Math.sin(t * 1.3 + i));
            double w = R * (0.006 + r.m_188500_() * 0.01);
            double c = Math.cos(ang), sn = Math.sin(ang);
            Vec3 a0 = p.at(c * R - sn * w, sn * R + c * w);
            Vec3 a1 = p.at(c * R + sn * w, sn * R - c * w);
            Vec3 tip = p.at(c * (R + len), sn * (R + len));
            quad(v, m, a0, a1, tip, tip, PALE, 0.45f * alpha, 0.45f * alpha, 0f, 0f);
        }
    }

    /** A tick ring and six arcs around the rim. */
    private static void marks(VertexConsumer v, Matrix4f m, Plane p, double R, float alpha, float t) {
        // 90 ticks, 4 degrees apart, run from 1.12 R out to 1.165 R, and every fifth tick out to
        // 1.21 R; the ring turns at 0.05 rad/s.
        double spin = t * 0.05;
        for (int i = 0; i < 90; i++) {
            double a = spin + Math.PI * 2 * i / 90.0;
            double c = Math.cos(a), sn = Math.sin(a);
            double outer = R * (i % 5 == 0 ? 1.21 : 1.165);
            bolt(v, m, p.at(c * R * 1.12, sn * R * 1.12), p.at(c * outer, sn * outer), R * 0.0035,
                    BLOOD, 0.55f * alpha);
        }
        // Six arcs at 1.3 R, each covering the same fixed angle in 16 steps and turning the other
        // way at 0.035 rad/s, with an ember stroke from 1.26 R to 1.36 R at each arc's end.
        double back = -t * 0.035;
        for (int i = 0; i < 6; i++) {
            double a0 = back + i * Math.PI / 3.0;
            double a1 = a0 + 0.7539822368615503;
            Vec3 prev = null;
            for (int j = 0; j <= 16; j++) {
                double a = Mth.m_14139_(j / 16.0, a0, a1);
                Vec3 q = p.at(Math.cos(a) * R * 1.3, Math.sin(a) * R * 1.3);
                if (prev != null) bolt(v, m, prev, q, R * 0.006, BLOOD, 0.42f * alpha);
                prev = q;
            }
            bolt(v, m, p.at(Math.cos(a1) * R * 1.26, Math.sin(a1) * R * 1.26),
                    p.at(Math.cos(a1) * R * 1.36, Math.sin(a1) * R * 1.36), R * 0.005, EMBER, 0.5f * alpha);
        }
    }

    // ------------------------------------------------------------------ whole sky

    /** The realm spread over the whole sky sphere around {@code toSun}, out to an angle set by {@code chi}. */
    public static void wholeSky(Matrix4f m, Vec3 toSun, double hide, float chi,
                                float t, double R, float sponsorChi) {
        // Stored before the early return so the darkening is current either way.
        skyDark = sponsorChi;
        // Below this threshold nothing is drawn, though the darkening is still recorded above.
        if (chi <= 0.001f) return;
        ArenaGazeTextures.prepare();

        // `f` points at the sun, with `r` and `u` across it built as in `Plane.facing`.
        Vec3 f = toSun.m_82541_();
        Vec3 r = new Vec3(0, 1, 0).m_82537_(f);
        if (r.m_82556_() < 1.0e-6) r = new Vec3(1, 0, 0);
        r = r.m_82541_();
        Vec3 u = f.m_82537_(r).m_82541_();

        // The lit edge of the covered area moves out in proportion to `chi`.
        double edgeAt = chi * 4.0415926535897935;
        for (int i = 0; i <= WHOLE_AN; i++) {
            // 41 rings by 73 spokes. The exponent 1.35 packs rings toward the sun: ring 20 is at π
            // × 0.5^1.35 ≈ 0.39 π ≈ 1.23 rad.
            double ang = Math.PI * Math.pow(i / 40.0, 1.35);
            // `sMag` maps sky angle to realm distance so the texture layers scale like the flat
            // realm; a small `hide` stretches the pattern, with a floor of 0.05.
            double sMag = ang / Math.max(0.05, hide);
            // Rings fade out over the last 0.5 rad before the edge angle.
            float  alpha = (float) Mth.m_14008_((edgeAt - ang) / 0.5, 0.0, 1.0);
            for (int j = 0; j <= WHOLE_PH; j++) {
                double phi = Math.PI * 2 * j / 72.0;
                double cp = Math.cos(phi), sp = Math.sin(phi);
                double snd = Math.sin(ang);
                // Each vertex lies on a sphere of radius R around the camera, so the whole sky is
                // covered whatever the camera's position.
                Vec3 p = r.m_82490_(snd * cp).m_82549_(u.m_82490_(snd * sp)).m_82549_(f.m_82490_(Math.cos(ang)));
                WX[i][j] = (float) (p.f_82479_ * R); WY[i][j] = (float) (p.f_82480_ * R); WZ[i][j] = (float) (p.f_82481_ * R);
                WPX[i][j] = sMag * cp; WPY[i][j] = sMag * sp;
                WALPHA[i][j] = alpha;
                // 1 at the sun and about 0.05 ten realm units out (e^−3), and it drives `lit` in
                // the ground colour.
                WNEAR[i][j] = (float) Math.exp(-sMag * 0.3);
                // Elevation above the horizon: brighter just below it, fading higher up.
                double elev = Math.asin(Mth.m_14008_(p.f_82480_, -1.0, 1.0));
                // For example, 0.22 rad above the horizon and 0.5 rad below it both give e^−1 ≈
                // 0.37.
                WFALL[i][j] = (float) (elev > 0.0 ? Math.exp(-elev / 0.22) : Math.exp(elev / 0.5));
            }
        }

        // The ground is drawn first in SHADE, then the textured layers over it.
        VertexConsumer g = BUFFERS.m_6299_(SHADE);
        float grimy = 0.05f * Mth.m_14031_(t * 0.9f);
        for (int i = 0; i < WHOLE_AN; i++) {
            for (int j = 0; j < WHOLE_PH; j++) {
                // The four corners of each cell are written in order, turning the grid into quads.
                wholeGround(g, m, i, j, grimy);
                wholeGround(g, m, i, j + 1, grimy);
                wholeGround(g, m, i + 1, j + 1, grimy);
                wholeGround(g, m, i + 1, j, grimy);
            }
        }
        BUFFERS.m_109912_(SHADE);

        // Without the textures only the shaded ground shows.
        if (!ArenaGazeTextures.ready()) return;
        wholeLayer(CLOUD_DARK, m, new float[]{0.86f, 0.97f, 0.97f}, 0.85f, 0.16, 0.05 * t, 0.07 * t, 0.0, 0.0, 0f);
        wholeLayer(CLOUD_DARK, m, new float[]{0.9f, 0.97f, 0.97f}, 0.5f, 0.42, -0.035 * t, 0.17 * t, 3.7, 1.3, 0f);
        // The sponsor darkening dims the light layers; at `sponsorChi` 1 this one drops to 0.36 ×
        // 0.25 = 0.09.
        wholeLayer(CLOUD_LIGHT, m, new float[]{1.0f, 0.14f, 0.05f}, 0.36f * (1f - 0.75f * sponsorChi), 0.24,
                0.025 * t, 0.05 * t, 7.1, 2.9, 0.4f);
        float vein = 0.8f + 0.2f * Mth.m_14031_(t * 1.9f);
        wholeLayer(VEINS, m, new float[]{1.0f, 0.36f, 0.18f}, 0.5f * vein * (1f - 0.35f * sponsorChi), 0.3,
                0.035 * t, 0.11 * t, 1.9, 5.3, 0.35f);
        wholeLayer(VEINS, m, new float[]{1.0f, 0.2f, 0.1f}, 0.26f * (1f - 0.55f * sponsorChi), 0.75,
                -0.02 * t, 0.26 * t, 4.4, 0.7, 0.6f);
    }

    private static void wholeGround(VertexConsumer v, Matrix4f m, int i, int j, float grime) {
        // Red channel at the sun with no fall and no grime: 0.6 + 0.34 × 0.8 − 0.12 = 0.752, then
        // multiplied by (1 − 0.66 × skyDark). Green and blue stay low, so the dome reads as dark
        // red.
        float lit = 0.8f * WNEAR[i][j];
        float fall = WFALL[i][j];
        double reach = Math.sqrt(WPX[i][j] * WPX[i][j] + WPY[i][j] * WPY[i][j]);
        float dome = Mth.m_14036_(0.6f + 0.34f * lit
                - 0.24f * (float) Math.min(1.0, reach / 14.0)
                - 0.12f * (1f - Math.min(1f, fall * 1.4f)) + 0.18f * fall + grime * (1f - lit), 0f, 1f)
                * (1f - skyDark * (0.66f - 0.3f * fall));
        v.m_252986_(m, WX[i][j], WY[i][j], WZ[i][j])
                .m_85950_(dome,
                        0.025f + 0.13f * lit * lit + 0.06f * fall,
                        0.02f + 0.07f * lit * lit + 0.02f * fall,
                        0.97f * WALPHA[i][j]).m_5752_();
    }

    /**
     * Scratch grids are shared by `wholeSky`, `wholeGround`, `wholeLayer` and `wholeLayerVertex`.
     * They hold valid data only within one `wholeSky` call, after the fill loop.
     */
    private static final int WHOLE_AN = 40, WHOLE_PH = 72;
    private static final float[][] WX = new float[WHOLE_AN + 1][WHOLE_PH + 1];
    private static final float[][] WY = new float[WHOLE_AN + 1][WHOLE_PH + 1];
    private static final float[][] WZ = new float[WHOLE_AN + 1][WHOLE_PH + 1];
    private static final float[][] WALPHA = new float[WHOLE_AN + 1][WHOLE_PH + 1];
    private static final float[][] WNEAR  = new float[WHOLE_AN + 1][WHOLE_PH + 1];
    private static final float[][] WFALL  = new float[WHOLE_AN + 1][WHOLE_PH + 1];
    private static final float[][] WU     = new float[WHOLE_AN + 1][WHOLE_PH + 1];
    private static final float[][] WV     = new float[WHOLE_AN + 1][WHOLE_PH + 1];
    private static final double[][] WPX   = new double[WHOLE_AN + 1][WHOLE_PH + 1];
    private static final double[][] WPY   = new double[WHOLE_AN + 1][WHOLE_PH + 1];
    /** Darkening passed to the last {@link #wholeSky} call. */
    private static float skyDark;

    /**
     * Texture coordinates are the realm coordinates, turned and scrolled. The turn angle shrinks
     * with distance: at the sun it is turn / 0.7 and ten units out turn / 2.7, so the centre turns
     * faster. `crawl` shifts v to scroll the layer, and `scale` sets how often the texture
     * repeats.
     */
    private static void wholeLayer(RenderType type, Matrix4f m, float[] rgb, float soft, double scale,
                                   double turn, double crawl, double ou, double ov, float negativity) {
        // Each call overwrites the shared WU and WV grids, so the layers are drawn one after
        // another.
        for (int i = 0; i <= WHOLE_AN; i++) for (int j = 0; j <= WHOLE_PH; j++) {
            double u = WPX[i][j], w = WPY[i][j];
            // Turns faster near the centre.
            double a = turn / (0.7 + 0.2 * Math.sqrt(u * u + w * w));
            double ca = Math.cos(a), sa = Math.sin(a);
            WU[i][j] = (float) ((u * ca - w * sa + ou) * scale);
            WV[i][j] = (float) ((u * sa + w * ca + crawl + ov) * scale);
        }
        VertexConsumer v = BUFFERS.m_6299_(type);
        for (int i = 0; i < WHOLE_AN; i++) for (int j = 0; j < WHOLE_PH; j++) {
            wholeLayerVertex(v, m, i, j, rgb, soft, negativity);
            wholeLayerVertex(v, m, i, j + 1, rgb, soft, negativity);
            wholeLayerVertex(v, m, i + 1, j + 1, rgb, soft, negativity);
            wholeLayerVertex(v, m, i + 1, j, rgb, soft, negativity);
        }
        BUFFERS.m_109912_(type);
    }

    /**
     * Fades by scaling the colour and writes alpha as 1, which suits both the additive blend and
     * DARKEN.
     */
    private static void wholeLayerVertex(VertexConsumer v, Matrix4f m, int i, int j, float[] rgb,
                                         float soft, float eyeBias) {
        // Fades out over the last six rings.
        float rim = Mth.m_14036_((40 - i) / 6f, 0f, 1f);
        // Ring 37 is at half strength and rings up to 34 are full. `eyeBias` brightens near the
        // sun: with bias 0.4 the alpha is ×1.2 where WNEAR is 1 and ×0.8 where it is 0.
        float a = Mth.m_14036_(soft * WALPHA[i][j] * rim * (1f + eyeBias * (WNEAR[i][j] - 0.5f)), 0f, 1f);
        v.m_252986_(m, WX[i][j], WY[i][j], WZ[i][j])
                .m_85950_(rgb[0] * a, rgb[1] * a, rgb[2] * a, 1f).m_7421_(WU[i][j], WV[i][j])
                .m_5752_();
    }

    // ------------------------------------------------------------------ realm

    private static final int NT = 112, NU = 20;
    /**
     * The realm grid is 113 rows along the crack by 21 columns across it. These scratch arrays are
     * filled by `realm` and read by `ground` and `layer` within the same call.
     */
    private static final float[][] GX = new float[NT + 1][NU + 1], GY = new float[NT + 1][NU + 1], GZ = new float[NT + 1][NU + 1];
    private static final double[][] PX = new double[NT + 1][NU + 1], PY = new double[NT + 1][NU + 1];
    /** Edge fade of the flooded area. */
    private static final float[][] MASK = new float[NT + 1][NU + 1];
    /** Closeness to the crack. */
    private static final float[][] NEAR_CRACK = new float[NT + 1][NU + 1];
    /** Closeness to the Eye. */
    private static final float[][] NEAR_EYE = new float[NT + 1][NU + 1];
    private static final float[][] GU = new float[NT + 1][NU + 1], GV = new float[NT + 1][NU + 1];
    /**
     * Rows with a flooded range; a quad is drawn only when both of its rows have one.
     */
    private static final boolean[] ROW = new boolean[NT + 1];
    /** Set while the eye shape draws, so {@link #pt} can clamp points inside the lids. */
    private static boolean lidOn; private static double lidW, lidH;
    /**
     * (bx, by) runs along the crack and (nx, ny) across it, in plane coordinates. Both are unit
     * vectors set by `lay`.
     */
    private static double bx, by, nx, ny;

    /** Converts realm coordinates (along the crack, away from it) to a world point set back from the plane. */
    private static Vec3 onPlane(Plane p, double a, double b, double R, double depth) {
        // The default `lay` gives n = (0.94, −0.34) and b = (0.34, 0.94), so a = 1, b = 0 lands at
        // (0.34 R, 0.94 R) on the plane.
        return p.behind((a * bx + b * nx) * R, (a * by + b * ny) * R, depth);
    }

    /**
     * Rows run along the crack and columns across it, from the crack edge out to the rim of the
     * flood circle.
     */
    private static void realm(Matrix4f m, Plane p, double R, float tide, float t, long seed, boolean textured) {
        double flood = flood(tide);
        double reach = 16.0;
        // Layers sit at set depths behind the Eye's plane: realm 0.3 R, cracks 0.28 R, watchers
        // 0.26 R, motes 0.2 R and shards 0.15 R. Nearer layers draw over further ones.
        double depth = R * 0.3;
        for (int i = 0; i <= NT; i++) {
            // a runs from −16 to 16 in 112 steps of about 0.286.
            double a = -reach + 2.0 * reach * i / 112.0;
            double[] range = span(a, flood, reach, seed);
            ROW[i] = range != null;
            if (range == null) continue;
            double edge = edge(a, seed);
            for (int j = 0; j <= NU; j++) {
                // The 1.6 power packs columns toward the crack: column 10 sits only 0.33 of the
                // way across.
                double b = Mth.m_14139_(Math.pow(j / 20.0, 1.6), range[0], range[1]);
                double x = a * bx + b * nx;
                double y = a * by + b * ny;
                PX[i][j] = x;
                PY[i][j] = y;
                // The grid writes its vertices directly rather than through `vertex`, so it pulls
                // the points in and subtracts the camera itself.
                Vec3 q = near(onPlane(p, a, b, R, depth));
                GX[i][j] = (float) (q.f_82479_ - camera.f_82479_);
                GY[i][j] = (float) (q.f_82480_ - camera.f_82480_);
                GZ[i][j] = (float) (q.f_82481_ - camera.f_82481_);
                MASK[i][j] = opacity(a, b, flood, tide);
                // 1 at and below the crack, falling to e^−1.5 ≈ 0.22 one unit past it.
                NEAR_CRACK[i][j] = (float) Math.exp(-Math.max(0.0, b - edge) * 1.5);
                // Three units from the Eye this is e^−0.9 ≈ 0.41.
                NEAR_EYE[i][j] = (float) Math.exp(-Math.sqrt(x * x + y * y) * 0.3);
            }
        }
        VertexConsumer v = BUFFERS.m_6299_(SHADE);
        float grime = 0.06f * Mth.m_14031_(t * 0.9f);
        for (int i = 0; i < NT; i++) {
            if (!ROW[i] || !ROW[i + 1]) continue;
            for (int j = 0; j < NU; j++) {
                ground(v, m, i, j, grime);
                ground(v, m, i, j + 1, grime);
                ground(v, m, i + 1, j + 1, grime);
                ground(v, m, i + 1, j, grime);
            }
        }
        BUFFERS.m_109912_(SHADE);
        // The ground alone is drawn until the textures are ready.
        if (!textured) return;
        // A positive `crack` thins a layer near the crack and a negative one thins it away from
        // the crack; `eyeBias` favours the area near the Eye.
        layer(CLOUD_DARK, m, new float[]{0.86f, 0.97f, 0.97f}, 0.85f, 0.16, 0.05 * t, 0.07 * t, 0.0, 0.0, 0.6f, 0f);
        layer(CLOUD_DARK, m, new float[]{0.9f, 0.97f, 0.97f}, 0.5f, 0.42, -0.035 * t, 0.17 * t, 3.7, 1.3, 0.5f, 0f);
        layer(CLOUD_LIGHT, m, new float[]{1.0f, 0.14f, 0.05f}, 0.42f, 0.24, 0.025 * t, 0.05 * t, 7.1, 2.9,
                -0.6f, 0.4f);
        float vein = 0.8f + 0.2f * Mth.m_14031_(t * 1.9f);
        layer(VEINS, m, new float[]{1.0f, 0.36f, 0.18f}, 0.62f * vein, 0.3, 0.035 * t, 0.11 * t, 1.9, 5.3,
                -0.65f, 0.35f);
        layer(VEINS, m, new float[]{1.0f, 0.2f, 0.1f}, 0.3f, 0.75, -0.02 * t, 0.26 * t, 4.4, 0.7, -0.4f, 0.6f);
    }

    private static void ground(VertexConsumer v, Matrix4f m, int i, int j, float grime) {
        // The brighter of crack glow and 0.8 × eye glow. At the crack near the Eye, red reaches
        // 0.66 + 0.34 = 1; 14 or more units out with no glow it drops to 0.36, plus grime.
        float lit = Math.max(NEAR_CRACK[i][j], 0.8f * NEAR_EYE[i][j]);
        float red = Mth.m_14036_(0.66f + 0.34f * lit
                - 0.3f * (float) Math.min(1.0, Math.sqrt(PX[i][j] * PX[i][j] + PY[i][j] * PY[i][j]) / 14.0)
                + grime * (1f - lit), 0f, 1f);
        v.m_252986_(m, GX[i][j], GY[i][j], GZ[i][j])
                .m_85950_(red, 0.025f + 0.13f * lit * lit, 0.02f + 0.07f * lit * lit, 0.97f * MASK[i][j])
                .m_5752_();
    }

    /**
     * Works like `wholeLayer` on the realm grid, skipping rows without a flooded range.
     */
    private static void layer(RenderType type, Matrix4f m, float[] rgb, float soft, double scale, double turn,
                              double crawl, double ou, double ov, float crack, float eyeBias) {
        for (int i = 0; i <= NT; i++) {
            if (!ROW[i]) continue;
            for (int j = 0; j <= NU; j++) {
                double u = PX[i][j], w = PY[i][j];
                double a = turn / (0.7 + 0.2 * Math.sqrt(u * u + w * w));
                double ca = Math.cos(a), sa = Math.sin(a);
                // Drifts away from the crack as it turns.
                double ru = u * ca - w * sa - nx * crawl;
                // The crawl pushes the pattern along −n, so the texture moves off the crack.
                double rv = u * sa + w * ca - ny * crawl;
                GU[i][j] = (float) ((ru + ou) * scale);
                GV[i][j] = (float) ((rv + ov) * scale);
            }
        }
        VertexConsumer v = BUFFERS.m_6299_(type);
        for (int i = 0; i < NT; i++) {
            if (!ROW[i] || !ROW[i + 1]) continue;
            for (int j = 0; j < NU; j++) {
                layerVertex(v, m, i, j, rgb, soft, crack, eyeBias);
                layerVertex(v, m, i, j + 1, rgb, soft, crack, eyeBias);
                layerVertex(v, m, i + 1, j + 1, rgb, soft, crack, eyeBias);
                layerVertex(v, m, i + 1, j, rgb, soft, crack, eyeBias);
            }
        }
        BUFFERS.m_109912_(type);
    }

    /** {@code crack} above zero thins the layer near the crack; below zero, away from it. */
    private static void layerVertex(VertexConsumer v, Matrix4f m, int i, int j, float[] rgb, float soft,
                                    float crack, float eyeBias) {
        // With crack 0.6 a point on the crack keeps 0.4 of the alpha; with −0.6 a point far from
        // the crack keeps 0.4.
        float a = Mth.m_14036_(soft * MASK[i][j]
                * (crack >= 0f ? 1f - crack * NEAR_CRACK[i][j] : 1f + crack * (1f - NEAR_CRACK[i][j]))
                * (1f + eyeBias * (NEAR_EYE[i][j] - 0.5f)), 0f, 1f);
        v.m_252986_(m, GX[i][j], GY[i][j], GZ[i][j])
                .m_85950_(rgb[0] * a, rgb[1] * a, rgb[2] * a, 1f).m_7421_(GU[i][j], GV[i][j])
                .m_5752_();
    }

    /** The flooded range across the crack at {@code a}, or null if none. */
    private static double[] span(double a, double flood, double reach, long seed) {
        // Clips the row to the flood circle and to the flooded side of the crack. With flood 8.5
        // at a = 4, half = √(72.25 − 16) = 7.5, so the range runs from the crack edge to 7.5. Rows
        // at |a| ≥ flood have none.
        if (Math.abs(a) >= flood) return null;
        double half = Math.sqrt(flood * flood - a * a);
        double lo = Math.max(edge(a, seed), -half);
        double hi = Math.min(reach, half);
        return hi > lo ? new double[]{lo, hi} : null;
    }

    private static float opacity(double a, double b, double flood, float tide) {
        // Fades over 1.2 units inside the flood circle and rises with `tide` over its first third:
        // a point 0.6 inside the rim at tide 0.5 gets 0.5 × 1.
        return (float) Mth.m_14008_((flood - Math.sqrt(a * a + b * b)) / 1.2, 0.0, 1.0)
                * Mth.m_14036_(tide * 3f, 0f, 1f);
    }

    private static void cracks(Matrix4f m, Plane p, double R, float tide, float t, long seed, float strain) {
        // Every part of the crack shares one GLOW batch, which the caller flushes.
        VertexConsumer v = BUFFERS.m_6299_(GLOW);
        // The hot core turns from white to gold as the Eye strains.
        float[] core = mix(WHITE, GOLD, strain);
        double flood = flood(tide);
        double depth = R * 0.28;
        // Jitter re-rolls five times a second, so the crack flickers instead of crawling.
        long tick = (long) (t * 5f);
        Vec3 prev = null, prevSeam = null;
        int steps = 200;
        for (int i = 0; i <= steps; i++) {
            double a = -16.0 + 32.0 * i / steps;
            double edge = edge(a, seed);
            // Sample points past the flood circle break the line, so it starts again as a new
            // piece when it re-enters.
            if (Math.sqrt(a * a + edge * edge) > flood) {
                prev = null;
                prevSeam = null;
                continue;
            }
            double jitter = 0.03 * (hash(i * 31L + tick, seed) - 0.5);
            double seamJitter = 0.07 * (hash(i * 17L + tick + 7L, seed ^ 2L) - 0.5);
            Vec3 here = onPlane(p, a, edge + jitter, R, depth);
            Vec3 seam = onPlane(p, a, edge + 0.04 + seamJitter, R, depth);
            if (prev != null) {
                float flicker = 0.85f + 0.15f * (float) hash(i + tick * 977L, seed ^ 5L);
                // Three widths on one centre line: a thin core, an inner glow and a wide faint
                // glow, with an ember seam 0.04 units across and the core widening under strain.
                bolt(v, m, prev, here, R * (0.012 + 0.012 * strain), core, 0.9f * flicker);
                bolt(v, m, prev, here, R * 0.07, BLOOD, (0.5f + 0.4f * strain) * flicker);
                bolt(v, m, prev, here, R * 0.26, BLOOD, 0.13f + 0.15f * strain);
                bolt(v, m, prevSeam, seam, R * 0.008, EMBER, 0.45f);
                // Under strain a wide gold glow appears 0.12 units below the crack.
                if (strain > 0.01f) {
                    bolt(v, m, onPlane(p, a - 32.0 / steps, edge(a - 32.0 / steps, seed) - 0.12, R, depth),
                            onPlane(p, a, edge - 0.12, R, depth), R * 0.22, GOLD, 0.3f * strain * flicker);
                }
            }
            prev = here;
            prevSeam = seam;
        }
        // Sparks running along the crack while the Eye strains.
        if (strain > 0.01f) {
            // Sixty sparks slide along the crack at different speeds, even ones forward and odd
            // ones back.
            for (int i = 0; i < 60; i++) {
                double pos = (t * (0.9 + 0.6 * hash(i, seed ^ 0x5a5aL)) * (i % 2 == 0 ? 1 : -1)
                        + hash(i * 3L, seed ^ 0x5a5aL)) % 1.0;
                // Java's remainder keeps the sign of the dividend, so backward sparks need this
                // wrap into 0–1.
                if (pos < 0.0) pos += 1.0;
                double a = -14.0 + 28.0 * pos;
                double edge = edge(a, seed);
                if (Math.sqrt(a * a + edge * edge) > flood) continue;
                Vec3 at = onPlane(p, a, edge + (hash(i * 7L + (long) (t * 20f), seed) - 0.5) * 0.3, R,
                        depth * 0.9);
                Vec3 dr = p.r.m_82490_(R * 0.02);
                Vec3 du = p.u.m_82490_(R * 0.02);
                float[] c = i % 2 == 0 ? GOLD : EMBER;
                quad(v, m, at.m_82546_(dr), at.m_82549_(du), at.m_82549_(dr), at.m_82546_(du), c,
                        0.9f * strain, 0.9f * strain, 0.9f * strain, 0.9f * strain);
            }
        }
        // The flood's front while it is still spreading.
        if (tide < 0.97f) {
            // The front follows the flood circle but only on the flooded side within 16 units, and
            // fades out as tide nears 0.97.
            Vec3 prevRim = null;
            for (int i = 0; i <= 96; i++) {
                double ang = Math.PI * 2 * i / 96.0;
                double a = Math.cos(ang) * flood;
                double b = Math.sin(ang) * flood;
                if (b < edge(a, seed) || Math.abs(a) > 16.0 || b > 16.0) {
                    prevRim = null;
                    continue;
                }
                Vec3 q = onPlane(p, a, b, R, depth);
                if (prevRim != null) bolt(v, m, prevRim, q, R * 0.05, BLOOD, 0.45f * (1f - tide));
                prevRim = q;
            }
        }
        // Branches forking off the crack.
        RandomSource r = RandomSource.m_216335_(seed ^ 0xc4ac4L);
        // Twelve branches, fixed by the seed. The heading starts near π, so the steps lead to
        // lower b, across the crack, with sideways movement damped by 0.3. Each has 5–11 segments
        // that fade toward the tip.
        for (int i = 0; i < 12; i++) {
            double a = (r.m_188500_() - 0.5) * 24.0;
            double edge = edge(a, seed);
            if (Math.sqrt(a * a + edge * edge) > flood) continue;
            double ca = a;
            double cb = edge;
            double heading = Math.PI + (r.m_188500_() - 0.5) * 1.4;
            int n = 5 + r.m_188503_(7);
            for (int k = 0; k < n; k++) {
                heading += (r.m_188500_() - 0.5) * 1.0;
                double step = 0.25 + r.m_188500_() * 0.55;
                double na = ca + Math.sin(heading) * step * 0.3;
                double nb = cb + Math.cos(heading) * step;
                float fade = 1f - (float) k / n;
                Vec3 from = onPlane(p, ca, cb, R, depth);
                Vec3 to = onPlane(p, na, nb, R, depth);
                bolt(v, m, from, to, R * 0.016, WHITE, 0.6f * fade);
                bolt(v, m, from, to, R * 0.07, BLOOD, 0.35f * fade);
                ca = na;
                cb = nb;
            }
        }
    }

    /** Small eyes opening in the realm one after another; pass 0 draws their dark bodies, pass 1 their glow. */
    private static void watchers(Matrix4f m, Plane p, double R, float tide, float sinceGaze, float close, Show s) {
        // The watcher positions, sizes and open times come from the seed, so they are the same in
        // both passes and on every frame. Pass 0 draws their bodies in SHADE, pass 1 the glow in
        // GLOW.
        double flood = flood(tide);
        long seed = s.seed ^ 0xe7e5L;
        for (int pass = 0; pass < 2; pass++) {
            VertexConsumer v = BUFFERS.m_6299_(pass == 0 ? SHADE : GLOW);
            for (int i = 0; i < 8; i++) {
                double a = (hash(i * 3L + 1L, seed) - 0.5) * 22.0;
                double b = edge(a, s.seed) + 2.2 + hash(i * 3L + 2L, seed) * 8.0;
                double dist = Math.sqrt(a * a + b * b);
                // Watchers outside the flood (allowing one unit of margin) or within 2.6 units of
                // the Eye are skipped.
                if (dist > flood - 1.0 || dist < 2.6) continue;
                double size = 0.2 + 0.32 * hash(i * 3L + 3L, seed);
                // Each opens 0.42 s after the last, from 0.9 s after the gaze: watcher 3 opens
                // over 2.16–2.96 s. Each blinks once, 2–6 s after it opens.
                float opensAt = 0.9f + i * 0.42f;
                float open = span(sinceGaze, opensAt, opensAt + 0.8f) * (1f - close);
                float sinceBlink = sinceGaze - opensAt - (2f + (float) hash(i * 5L + 4L, seed) * 4f);
                if (sinceBlink > 0f && sinceBlink < 0.3f) {
                    open *= sinceBlink < 0.1f ? 1f - smooth(sinceBlink / 0.1f) : smooth((sinceBlink - 0.1f) / 0.2f);
                }
                if (open <= 0.02f) continue;
                double x = a * bx + b * nx;
                double y = a * by + b * ny;
                // A plane at the watcher's spot with the Eye's axes.
                Plane wp = new Plane(p.behind(x * R, y * R, R * 0.26), p.r, p.u, p.back);
                float alpha = 0.75f * Mth.m_14036_(open * 2f, 0f, 1f);
                lidW = size * R;
                // The height shrinks with `open`, so a closing watcher narrows to a line.
                lidH = size * R * 0.42 * open;
                // Clamps the iris and pupil below to this watcher's lids through `pt`.
                lidOn = true;
                // Every watcher uses the main Eye's look, so all of them turn the same way.
                double px = s.lookX * lidW * 0.9;
                double py = s.lookY * lidH;
                double ir = lidW * 0.42;
                if (pass == 0) {
                    int segs = 20;
                    for (int j = 0; j < segs; j++) {
                        double r0 = -lidW + 2.0 * lidW * j / segs, r1 = -lidW + 2.0 * lidW * (j + 1) / segs;
                        double h0 = lid(r0), h1 = lid(r1);
                        quad(v, m, wp.at(r0, -h0), wp.at(r0, h0), wp.at(r1, h1), wp.at(r1, -h1),
                                BLACK, alpha, alpha, alpha, alpha);
                    }
                    disc(v, m, wp, px, py, ir, irisColour(0.45), alpha, alpha * 0.8f, 32);
                    lens(v, m, wp, px, py, ir * 0.9, ir * 0.14, BLACK, alpha, alpha * 0.9f);
                } else {
                    disc(v, m, wp, px, py, ir * 0.9, EMBER, 0.35f * alpha, 0f, 24);
                    lidOn = false;
                    Vec3 prevT = null, prevB = null;
                    for (int j = 0; j <= 20; j++) {
                        double rr = -lidW + 2.0 * lidW * j / 20.0;
                        double h = lid(rr);
                        Vec3 nt = wp.at(rr, h), nb = wp.at(rr, -h);
                        if (prevT != null) {
                            bolt(v, m, prevT, nt, lidW * 0.05, BLOOD, 0.55f * alpha);
                            bolt(v, m, prevB, nb, lidW * 0.05, BLOOD, 0.55f * alpha);
                            bolt(v, m, prevT, nt, lidW * 0.01, WHITE, 0.5f * alpha);
                        }
                        prevT = nt;
                        prevB = nb;
                    }
                }
                // Cleared before the next watcher so nothing else is clamped to these lids.
                lidOn = false;
            }
            BUFFERS.m_109912_(pass == 0 ? SHADE : GLOW);
        }
    }

    /** Long red rays fanning out from the rim. */
    private static void rays(VertexConsumer v, Matrix4f m, Plane p, double R, float alpha, float t, long seed) {
        // Thirty rays from just outside the rim out to 4–11 R, three times wider at the far end,
        // where they fade to 0. At full alpha and pulse the base alpha is 0.13.
        if (alpha <= 0.01f) return;
        for (int i = 0; i < 30; i++) {
            double ang = hash(i, seed ^ 0x4a75L) * Math.PI * 2.0 + t * 0.012 * (i % 2 == 0 ? 1 : -1);
            double len = R * (4.0 + 7.0 * hash(i * 3L, seed ^ 0x4a75L));
            double w = R * (0.03 + 0.07 * hash(i * 7L, seed ^ 0x4a75L));
            float pulse = 0.65f + 0.35f * Mth.m_14031_(t * 0.7f + i * 1.9f);
            double c = Math.cos(ang), sn = Math.sin(ang);
            Vec3 a0 = p.at(c * R * 1.04 - sn * w, sn * R * 1.04 + c * w);
            Vec3 a1 = p.at(c * R * 1.04 + sn * w, sn * R * 1.04 - c * w);
            Vec3 b0 = p.at(c * len - sn * w * 3.0, sn * len + c * w * 3.0);
            Vec3 b1 = p.at(c * len + sn * w * 3.0, sn * len - c * w * 3.0);
            float a = 0.13f * alpha * pulse;
            quad(v, m, a0, a1, b1, b0, BLOOD, a, a, 0f, 0f);
        }
    }

    /** Concentric dashed rings with ticks, and spokes out to the widest one. */
    private static void diagram(VertexConsumer v, Matrix4f m, Plane p, double R, float alpha, float t) {
        // Four rings at 2.1, 3.3, 4.9 and 7.2 R, turning alternately, each a little fainter and
        // wider than the last.
        if (alpha <= 0.01f) return;
        double[] radii = {2.1, 3.3, 4.9, 7.2};
        for (int i = 0; i < radii.length; i++) {
            double rad = R * radii[i];
            double spin = t * (i % 2 == 0 ? 0.008 : -0.006) + i;
            float a = alpha * (0.24f - 0.04f * i);
            double w = R * 0.004 * (1.0 + i * 0.7);
            int segs = 160;
            Vec3 prev = null;
            for (int j = 0; j <= segs; j++) {
                double ang = spin + Math.PI * 2 * j / segs;
                Vec3 q = p.at(Math.cos(ang) * rad, Math.sin(ang) * rad);
                // Segments are skipped when (j / (6 + 3i)) % 5 is 4. For the first ring that draws
                // runs of 24 segments with gaps of 6.
                if (prev != null && j / (6 + i * 3) % 5 != 4) bolt(v, m, prev, q, w, BLOOD, a);
                prev = q;
            }
            // Ring i has 12 + 6i diamond ticks: 12, 18, 24 and 30.
            int ticks = 12 + i * 6;
            for (int j = 0; j < ticks; j++) {
                double ang = spin + Math.PI * 2 * j / ticks;
                double c = Math.cos(ang), sn = Math.sin(ang);
                double h = R * 0.05 * (1.0 + i * 0.5);
                Vec3 at = p.at(c * rad, sn * rad);
                Vec3 outer = p.at(c * (rad + h), sn * (rad + h));
                Vec3 inner = p.at(c * (rad - h), sn * (rad - h));
                quad(v, m, outer, p.at(c * rad - sn * h * 0.5, sn * rad + c * h * 0.5), inner,
                        p.at(c * rad + sn * h * 0.5, sn * rad - c * h * 0.5), EMBER, a * 1.4f, a * 1.4f,
                        a * 1.4f, a * 1.4f);
                // The second ring gets long marks where j % (18 / 4) is 0, which is every fourth
                // tick: 0, 4, 8, 12 and 16, five in all.
                if (i == 1 && j % (ticks / 4) == 0) {
                    bolt(v, m, at, p.at(c * (rad + h * 3.0), sn * (rad + h * 3.0)), w, EMBER, a * 1.5f);
                }
            }
        }
        // Twelve faint spokes from 1.45 R out to the widest ring.
        for (int i = 0; i < 12; i++) {
            double ang = t * 0.004 + Math.PI * 2 * i / 12.0;
            double c = Math.cos(ang), sn = Math.sin(ang);
            bolt(v, m, p.at(c * R * 1.45, sn * R * 1.45), p.at(c * R * 7.2, sn * R * 7.2),
                    R * 0.003, BLOOD, alpha * 0.09f);
        }
    }

    /** Embers rising from the crack into the flooded realm. */
    private static void motes(Matrix4f m, Plane p, double R, float tide, float t, long seed, float fade) {
        // 320 motes, each living over cycles that last 2.9–7.1 s.
        VertexConsumer v = BUFFERS.m_6299_(GLOW);
        double flood = flood(tide);
        double depth = R * 0.2;
        for (int i = 0; i < 320; i++) {
            double life = t * (0.14 + 0.2 * hash(i * 5L + 1L, seed ^ 0x307eL)) + hash(i * 5L + 2L, seed ^ 0x307eL);
            // A new cycle (`gen`) re-rolls where the mote starts, so the same index does not rise
            // from the same spot twice.
            long gen = (long) Math.floor(life);
            double k = life - gen;
            double a = (hash(i * 13L + gen * 7919L, seed) - 0.5) * 26.0;
            double b = edge(a, seed) + hash(i * 17L + gen * 104729L, seed) * 9.0;
            double rise = 0.9 + 1.8 * hash(i * 5L + 3L, seed ^ 0x307eL);
            double x = a + (hash(i * 5L + 4L, seed ^ 0x307eL) - 0.5) * 1.2 * k;
            double y = b + rise * k;
            if (Math.sqrt(x * x + y * y) > flood) continue;
            double size = R * (0.006 + 0.018 * hash(i * 5L + 5L, seed ^ 0x307eL));
            // sin(π k) fades each mote in and out over its cycle, with a fast twinkle on top.
            float alpha = Mth.m_14031_((float) (Math.PI * k))
                    * (0.55f + 0.45f * Mth.m_14031_(t * 7f + i)) * 0.85f * fade;
            if (alpha <= 0.02f) continue;
            // About 20% of motes are white.
            float[] c = hash(i * 3L, seed ^ 0xa1L) > 0.8 ? WHITE : EMBER;
            Vec3 at = onPlane(p, x, y, R, depth);
            Vec3 dr = p.r.m_82490_(size);
            Vec3 du = p.u.m_82490_(size);
            quad(v, m, at.m_82546_(dr), at.m_82549_(du), at.m_82549_(dr), at.m_82546_(du), c, alpha, alpha, alpha,
                    alpha);
            // A short trail below the mote, 6% of its rise, at 40% of its alpha.
            bolt(v, m, onPlane(p, x, y - rise * 0.06, R, depth), at, size * 0.5, c, alpha * 0.4f);
        }
    }

    /** A camera-facing line from {@code from} to {@code to}, brightest along its middle. */
    private static void bolt(VertexConsumer v, Matrix4f m, Vec3 from, Vec3 to, double w, float[] rgb, float a) {
        if (a <= 0.003f) return;
        // `side` is the line direction crossed with the ray from the line's midpoint to the
        // camera, so the width lies across the screen. Lines that point at the camera, or have no
        // length, are skipped.
        Vec3 side = to.m_82546_(from).m_82537_(camera.m_82546_(from.m_165921_(to, 0.5)));
        if (side.m_82556_() < 1.0e-10) return;
        Vec3 off = side.m_82541_().m_82490_(w);
        // The two quads carry alpha `a` along the line itself and 0 at both outer edges.
        quad(v, m, from.m_82549_(off), to.m_82549_(off), to, from, rgb, 0f, 0f, a, a);
        quad(v, m, from, to, to.m_82546_(off), from.m_82546_(off), rgb, a, a, 0f, 0f);
    }

    /** A soft camera-facing dot. */
    private static void spot(VertexConsumer v, Matrix4f m, Vec3 at, double r, float[] rgb, float a) {
        if (a <= 0.003f) return;
        // A 12-segment disc in its own camera-facing plane, fading to 0 at the rim.
        disc(v, m, Plane.facing(at), 0, 0, r, rgb, a, 0f, 12);
    }

    /** Torn pieces of the world lifting off the realm. {@code raised} selects the ones lifted far toward the camera. */
    private static void shards(Matrix4f m, Plane p, double R, float sinceGaze, float close, long seed, boolean raised) {
        // The 260 candidates are recomputed every frame from nothing but time and seed.
        VertexConsumer v = BUFFERS.m_6299_(SHADE);
        double depth = R * 0.15;
        double dist = camera.m_82554_(p.c);
        Vec3 toCam = p.back.m_82490_(-1.0);
        Vec3 light = p.r.m_82490_(nx).m_82549_(p.u.m_82490_(ny)).m_82549_(toCam.m_82490_(0.5)).m_82541_();
        List<float[]> edges = new ArrayList<>();
        List<Vec3[]> outlines = new ArrayList<>();
        for (int i = 0; i < 260; i++) {
            // Each shard draws from its own generator seeded from the show seed and its index, so
            // its values repeat exactly every frame. Adding or reordering a draw changes every
            // later value for that shard.
            RandomSource r = RandomSource.m_216335_(seed * 131L + i);
            // Shards are born every 0.026 s plus up to 0.25 s, so the last is born about 6.8 s
            // after the gaze.
            double born = i * 0.026 + r.m_188500_() * 0.25;
            double age = sinceGaze - born;
            float roll = r.m_188501_();
            // 0 = large slab, 1 = medium piece, 2 = small fleck
            int kind = roll < 0.12f ? 0 : roll < 0.55f ? 1 : 2;
            // Roughly 12% are slabs, 43% pieces and 45% flecks. Each kind has its own life, size,
            // rise and spin ranges.
            double life = kind == 0 ? 5.5 + r.m_188500_() * 1.5
                    : kind == 1 ? 3.5 + r.m_188500_() * 2.0 : 2.0 + r.m_188500_() * 1.5;
            if (age < 0.0 || age > life) continue;
            double size = kind == 0 ? 0.22 + r.m_188500_() * 0.3
                    : kind == 1 ? 0.07 + r.m_188500_() * 0.12 : 0.025 + r.m_188500_() * 0.035;
            // The flood radius at the shard's birth, taking tide as born / 3.5; a shard born at
            // 1.75 s sees tide 0.5 and flood 8.5, so it lies within a = ±8.07.
            double flood = flood(Mth.m_14036_((float) (born / 3.5), 0f, 1f));
            double a = (r.m_188500_() * 2.0 - 1.0) * Math.min(14.0, flood * 0.95);
            double edge = edge(a, seed);
            if (Math.sqrt(a * a + edge * edge) > flood) continue;
            // Slabs wait 0.55 s and pieces 0.2 s before they move; flecks fly at once.
            double hold = kind == 0 ? 0.55 : kind == 1 ? 0.2 : 0.0;
            double fly = Math.max(0.0, age - hold);
            double rise = kind == 0 ? 0.14 + r.m_188500_() * 0.25
                    : kind == 1 ? 0.35 + r.m_188500_() * 0.6 : 0.9 + r.m_188500_() * 1.3;
            double drift = (r.m_188500_() - 0.5) * 0.6 * rise;
            // 40% of slabs and pieces, and 25% of flecks, drift toward the camera at 3–12% of its
            // distance per second, speeding up as they go and capped at 55%. At 0.06 per second
            // after one second the lift is 0.081 of the distance.
            double lift = Math.min(0.55 * dist,
                    (r.m_188501_() < (kind == 2 ? 0.25f : 0.4f) ? (0.03 + r.m_188500_() * 0.09) * dist : 0.0)
                            * fly * (1.0 + 0.35 * fly));
            // Those lifted more than 8% of the distance are drawn only in the raised pass, the
            // rest only in the lower pass, so each shard is drawn once per frame.
            if (raised != lift > 0.08 * dist) continue;
            double b = edge - size * 0.5 + rise * fly * (1.0 + 0.18 * fly);
            double aa = a + drift * fly;
            double x = aa * bx + b * nx;
            double y = aa * by + b * ny;
            // The swirl turns each shard round the Eye, more slowly further out.
            double swirl = (r.m_188499_() ? 0.18 : -0.18) * fly / (1.0 + 0.12 * Math.sqrt(x * x + y * y));
            Vec3 at = p.behind((x * Math.cos(swirl) - y * Math.sin(swirl)) * R,
                    (x * Math.sin(swirl) + y * Math.cos(swirl)) * R, depth).m_82549_(toCam.m_82490_(lift));
            Vec3 axis = new Vec3(r.m_188500_() - 0.5, r.m_188500_() - 0.5, r.m_188500_() - 0.5).m_82541_();
            double turn = (kind == 0 ? 0.5 + r.m_188500_() * 0.9
                    : kind == 1 ? 1.4 + r.m_188500_() * 2.6 : 3.0 + r.m_188500_() * 5.0)
                    * (r.m_188499_() ? 1 : -1) * fly
                    + (kind == 2 ? r.m_188500_() * Math.PI : 0.0);
            // Slabs have 5–6 corners, pieces 3–5 and flecks 3. Flecks are stretched 2–4.5 times,
            // and all but slabs grow in over 0.25 s.
            int corners = kind == 0 ? 5 + r.m_188503_(2) : kind == 1 ? 3 + r.m_188503_(3) : 3;
            double stretch = kind == 2 ? 2.0 + r.m_188500_() * 2.5 : 1.0 + r.m_188500_() * 0.8;
            double grow = kind == 0 ? 1.0 : Math.min(1.0, age / 0.25);
            Vec3[] pts = new Vec3[corners];
            for (int j = 0; j < corners; j++) {
                double ang = j * Math.PI * 2.0 / corners + (r.m_188500_() - 0.5) * 0.9;
                double rad = size * R * grow * (0.55 + r.m_188500_() * 0.6);
                double px = Math.cos(ang) * rad * stretch;
                double py = Math.sin(ang) * rad;
                // The outline is laid out in the plane and then tumbled about the shard's random
                // axis.
                pts[j] = at.m_82549_(rotate(p.r.m_82490_(px).m_82549_(p.u.m_82490_(py)), axis, turn));
            }
            Vec3 facing = rotate(toCam, axis, turn);
            // How squarely the tumbled face meets the camera; its edges glow more strongly as it
            // turns side-on.
            float faceOn = (float) Math.abs(facing.m_82526_(toCam));
            // Light comes from the crack-normal direction, tilted toward the camera, and brightens
            // the face colour.
            float lit = (float) Math.abs(facing.m_82526_(light));
            // Fades in over 0.15 s, out over the last second of its life, and with the show's
            // close.
            float alpha = (float) (Mth.m_14008_(age / 0.15, 0.0, 1.0) * Mth.m_14008_((life - age) / 1.0, 0.0, 1.0))
                    * (1f - close);
            if (alpha <= 0.01f) continue;
            // About 30% of flecks are embers, drawn as glowing outlines with no dark face.
            boolean ember = kind == 2 && r.m_188501_() < 0.3f;
            float[] c = mix(BLACK, SHARD_LIT, 0.25f + 0.6f * lit);
            if (!ember) {
                // A fan of triangles from the first corner, each given as a quad with a repeated
                // last point.
                for (int j = 1; j < corners - 1; j++) {
                    quad(v, m, pts[0], pts[j], pts[j + 1], pts[j + 1], c,
                            alpha * 0.96f, alpha * 0.96f, alpha * 0.96f, alpha * 0.96f);
                }
            }
            float glow = ember ? 0.9f
                    : 0.22f + 0.55f * (1f - faceOn)
                    + 0.6f * (kind == 0 && age < hold ? (float) (age / hold) : 0f);
            // Each entry holds alpha, line width and a kind code: 0 for an outline, 1 for an ember
            // outline and 2 for a trail.
            edges.add(new float[]{alpha * glow, (float) (size * R * grow * (kind == 2 ? 0.25 : 0.045)),
                    ember ? 1f : 0f});
            outlines.add(pts);
            if (kind == 2 && fly > 0.0) {
                // A short trail behind the fleck.
                double tb = edge - size * 0.5 + rise * Math.max(0.0, fly - 0.07) * (1.0 + 0.18 * fly);
                // The trail starts where the fleck was 0.07 s earlier.
                Vec3 tail = p.behind((aa * bx + tb * nx) * R, (aa * by + tb * ny) * R, depth)
                        .m_82549_(toCam.m_82490_(lift));
                edges.add(new float[]{alpha * 0.35f, (float) (size * R * 0.3), 2f});
                outlines.add(new Vec3[]{tail, at});
            }
        }
        // The dark faces are flushed before the outlines so the glow lies on top of them.
        BUFFERS.m_109912_(SHADE);
        VertexConsumer g = BUFFERS.m_6299_(GLOW);
        for (int i = 0; i < edges.size(); i++) {
            float[] e = edges.get(i);
            Vec3[] pts = outlines.get(i);
            if (e[2] == 2f) {
                bolt(g, m, pts[0], pts[1], e[1], BLOOD, e[0]);
            } else {
                float[] c = e[2] == 1f ? EMBER : BLOOD;
                for (int j = 0; j < pts.length; j++) {
                    bolt(g, m, pts[j], pts[(j + 1) % pts.length], e[1], c, e[0]);
                    // Bright outlines, those above 0.5 alpha, get a thin white core.
                    if (e[2] == 0f && e[0] > 0.5f) {
                        bolt(g, m, pts[j], pts[(j + 1) % pts.length], e[1] * 0.25, WHITE, (e[0] - 0.5f) * 1.2f);
                    }
                }
            }
        }
        BUFFERS.m_109912_(GLOW);
    }

    /** Rotates {@code v} about the unit {@code axis} by {@code angle} (Rodrigues). */
    private static Vec3 rotate(Vec3 v, Vec3 axis, double angle) {
        // Needs a unit axis: v cos θ + (axis × v) sin θ + axis (axis · v)(1 − cos θ).
        double c = Math.cos(angle), sn = Math.sin(angle);
        return v.m_82490_(c).m_82549_(axis.m_82537_(v).m_82490_(sn))
                .m_82549_(axis.m_82490_(axis.m_82526_(v) * (1.0 - c)));
    }

    /** Lines from the Eye to each held unit, a sweep over the arena floor, and rings at their feet. */
    private static void gazeLines(VertexConsumer v, Matrix4f m, Minecraft mc, Show s, float pt) {
        // Times run from the gaze landing. The beams fade over 1.6 s and the floor sweep over 1.3
        // s; the rings stay full until 7.0 s and fade out by the 7.5 s hold.
        float t = (Util.m_137550_() - s.fallAt) / 1000f;
        float hold = 7.5f;
        float beam = 1f - smooth(t / 1.6f);
        float ring = t < hold ? 1f - smooth((t - hold + 0.5f) / 0.5f) : 0f;
        Vec3 from = s.pupil == null ? centre(s) : s.pupil;
        float sweep = 1f - smooth(t / 1.3f);
        if (sweep > 0f) {
            // A cone of 48 quads from the pupil to a 34-block circle just above the arena floor,
            // brighter at the pupil.
            Vec3 floor = ArenaVenue.middle().m_82520_(0.0, 0.3, 0.0);
            int segs = 48;
            for (int i = 0; i < segs; i++) {
                double a0 = Math.PI * 2 * i / segs, a1 = Math.PI * 2 * (i + 1) / segs;
                quad(v, m, from, floor.m_82520_(Math.cos(a0) * 34.0, 0.0, Math.sin(a0) * 34.0),
                        floor.m_82520_(Math.cos(a1) * 34.0, 0.0, Math.sin(a1) * 34.0), from, BLOOD, 0.3f * sweep,
                        0.05f * sweep, 0.05f * sweep, 0.3f * sweep);
            }
        }
        for (int id : s.held) {
            Entity e = mc.f_91073_.m_6815_(id);
            if (e == null || !e.m_6084_()) continue;
            Vec3 at = e.m_20318_(pt).m_82520_(0.0, e.m_20206_() * 0.55, 0.0);
            if (beam > 0f) {
                // The beam width grows by 0.004 per block from the camera, with a floor of 0.05,
                // so it keeps a similar width on screen; a unit 50 blocks away gets 0.2.
                double w = Math.max(0.05, at.m_82554_(camera) * 0.004);
                bolt(v, m, from, at, w, BLOOD, 0.7f * beam);
                bolt(v, m, from, at, w * 0.35, WHITE, 0.6f * beam);
            }
            if (ring > 0f) {
                Vec3 feet = e.m_20318_(pt);
                // Two rings at the feet, sized from the entity's width, the outer one fainter.
                double r = e.m_20205_() * 0.9 + 0.4;
                flatRing(v, m, feet.m_82520_(0.0, 0.05, 0.0), r, r + 0.12, BLOOD, 0.7f * ring);
                flatRing(v, m, feet.m_82520_(0.0, 0.05, 0.0), r + 0.3, r + 0.36, BLOOD, 0.35f * ring);
            }
        }
    }

    /** Shards orbiting each held unit, a closed eye above its head and cracks at its feet.
     *  {@code dark} draws the shard bodies; otherwise their glowing outlines and the rest. */
    private static void frozen(Matrix4f m, Minecraft mc, Show s, float pt, boolean dark) {
        // Nothing is drawn after 8.2 s: the 7.5 s hold plus the 0.7 s burst.
        float t = (Util.m_137550_() - s.fallAt) / 1000f;
        float hold = 7.5f;
        if (t > hold + 0.7f) return;
        VertexConsumer v = BUFFERS.m_6299_(dark ? SHADE : GLOW);
        float grow = smooth(t / 0.25f);
        float burst = t > hold ? (t - hold) / 0.7f : 0f;
        // Shards grow in over 0.25 s and, once the hold ends, fly out 3–6 blocks more while fading
        // over 0.7 s.
        float a = grow * (1f - smooth(burst));
        for (int id : s.held) {
            Entity e = mc.f_91073_.m_6815_(id);
            if (e == null || !e.m_6084_()) continue;
            Vec3 feet = e.m_20318_(pt);
            double w = e.m_20205_();
            double h = e.m_20206_();
            // Seeded from the show and the entity id, so both passes and every frame get the same
            // 11 shards. The dark pass stops after the shards, so the draws for the eye and the
            // feet cracks follow the same shard draws in the glow pass.
            RandomSource r = RandomSource.m_216335_(s.seed ^ id * 40503L);
            for (int i = 0; i < 11; i++) {
                double ang = r.m_188500_() * Math.PI * 2.0;
                double up = 0.15 + r.m_188500_() * (h + 0.2);
                double out = w * 0.75 + 0.45 + r.m_188500_() * 0.35 + burst * (3.0 + r.m_188500_() * 3.0);
                Vec3 at = feet.m_82520_(Math.cos(ang) * out, up + burst * (r.m_188500_() - 0.3) * 2.0,
                        Math.sin(ang) * out);
                double size = (0.16 + r.m_188500_() * 0.2) * grow;
                // Two random axes, the second made perpendicular to the first, give each shard its
                // triangle.
                Vec3 ax = new Vec3(r.m_188500_() - 0.5, r.m_188500_() - 0.5, r.m_188500_() - 0.5).m_82541_();
                Vec3 ay = ax.m_82537_(new Vec3(r.m_188500_() - 0.5, r.m_188500_() - 0.5,
                        r.m_188500_() - 0.5)).m_82541_();
                Vec3 p0 = at.m_82549_(ax.m_82490_(size * 1.6));
                Vec3 p1 = at.m_82549_(ay.m_82490_(size));
                Vec3 p2 = at.m_82546_(ax.m_82490_(size * 0.7)).m_82546_(ay.m_82490_(size * 0.8));
                if (dark) {
                    quad(v, m, p0, p1, p2, p2, SHARD_LIT, 0.85f * a, 0.85f * a, 0.85f * a, 0.85f * a);
                } else {
                    float pulse = 0.75f + 0.25f * Mth.m_14031_(t * 3f + i);
                    bolt(v, m, p0, p1, 0.025, BLOOD, 0.8f * a * pulse);
                    bolt(v, m, p1, p2, 0.025, BLOOD, 0.8f * a * pulse);
                    bolt(v, m, p2, p0, 0.025, EMBER, 0.6f * a * pulse);
                }
            }
            if (dark) continue;
            // A closed eye on a camera-facing plane 0.65 above the head, 0.68 wide and 0.28 tall,
            // with an ember mark down its middle.
            Plane lp = Plane.facing(feet.m_82520_(0.0, h + 0.65, 0.0));
            double lw = 0.34;
            double lh = 0.14;
            Vec3 prevT = null, prevB = null;
            for (int i = 0; i <= 16; i++) {
                double x = -lw + 2.0 * lw * i / 16.0;
                double y = lh * Math.pow(Math.max(0.0, 1.0 - x / lw * (x / lw)), 0.85);
                Vec3 nt = lp.at(x, y), nb = lp.at(x, -y);
                if (prevT != null) {
                    bolt(v, m, prevT, nt, 0.03, BLOOD, 0.85f * a);
                    bolt(v, m, prevB, nb, 0.03, BLOOD, 0.85f * a);
                }
                prevT = nt;
                prevB = nb;
            }
            bolt(v, m, lp.at(0.0, -lh * 0.9), lp.at(0.0, lh * 0.9), 0.035, EMBER, 0.9f * a);
            // Seven cracks of five wandering steps spread from the feet and reach full length in
            // 0.4 s.
            for (int i = 0; i < 7; i++) {
                double ang = r.m_188500_() * Math.PI * 2.0;
                Vec3 from = feet.m_82520_(0.0, 0.04, 0.0);
                double reach = Math.min(1.0, t / 0.4);
                for (int k = 0; k < 5; k++) {
                    ang += (r.m_188500_() - 0.5) * 1.1;
                    double step = (0.3 + r.m_188500_() * 0.35) * reach;
                    Vec3 to = from.m_82520_(Math.cos(ang) * step, 0.0, Math.sin(ang) * step);
                    float fade = 1f - k / 5f;
                    bolt(v, m, from, to, 0.06, BLOOD, 0.5f * a * fade);
                    bolt(v, m, from, to, 0.015, WHITE, 0.45f * a * fade);
                    from = to;
                }
            }
        }
    }

    /** A flat horizontal ring between radii {@code r0} and {@code r1}. */
    private static void flatRing(VertexConsumer v, Matrix4f m, Vec3 at, double r0, double r1, float[] rgb, float a) {
        // Lies flat in world space, 32 segments at full alpha, placed just above the feet by the
        // caller.
        int segs = 32;
        for (int i = 0; i < segs; i++) {
            double a0 = Math.PI * 2 * i / segs, a1 = Math.PI * 2 * (i + 1) / segs;
            quad(v, m, at.m_82520_(Math.cos(a0) * r0, 0.0, Math.sin(a0) * r0),
                    at.m_82520_(Math.cos(a0) * r1, 0.0, Math.sin(a0) * r1),
                    at.m_82520_(Math.cos(a1) * r1, 0.0, Math.sin(a1) * r1),
                    at.m_82520_(Math.cos(a1) * r0, 0.0, Math.sin(a1) * r0), rgb, a, a, a, a);
        }
    }

    /** The Eye's grip on the cast spear in COUNTER, and the spear's pieces after it breaks. */
    private static void spearHeld(VertexConsumer v, Matrix4f m, Show s, float t, float strain, float squeeze) {
        // Nothing is drawn until `draw` has read a spear length.
        if (s.spearLength <= 0.0) return;
        Vec3 tip = s.spearTip;
        Vec3 axis = s.spearAxis;
        double len = s.spearLength;
        Vec3 from = s.pupil == null ? centre(s) : s.pupil;
        // `side` and `up` span the plane across the spear; world x stands in when the spear is
        // vertical.
        Vec3 side = axis.m_82537_(new Vec3(0.0, 1.0, 0.0));
        if (side.m_82556_() < 1.0e-6) side = axis.m_82537_(new Vec3(1.0, 0.0, 0.0));
        side = side.m_82541_();
        Vec3 up = axis.m_82537_(side).m_82541_();
        float breakAt = 4.5f;
        // The grip draws from 2 s until the break and fades in over 0.35 s.
        if (!s.shattered && t >= 2f) {
            float grip = smooth((t - 2f) / 0.35f);
            // Tethers from the pupil to points around the spear.
            RandomSource r = RandomSource.m_216335_(s.seed ^ 0x51647L);
            // 26 tethers run from the pupil to points around the shaft, each with two light beads
            // moving along it.
            for (int i = 0; i < 26; i++) {
                double along = 0.04 + r.m_188500_() * 0.92;
                double ang = r.m_188500_() * Math.PI * 2.0;
                double off = len * (0.04 + 0.1 * r.m_188500_());
                Vec3 at = tip.m_82546_(axis.m_82490_(len * along))
                        .m_82549_(side.m_82490_(Math.cos(ang) * off)).m_82549_(up.m_82490_(Math.sin(ang) * off));
                // The width scales with camera distance, with a floor of 0.3.
                double w = Math.max(0.3, at.m_82554_(camera) * 0.0025);
                float flicker = 0.75f + 0.25f * Mth.m_14031_(t * 9f + i * 1.7f);
                bolt(v, m, from, at, w, BLOOD, 0.45f * grip * flicker);
                bolt(v, m, from, at, w * 0.3, WHITE, 0.35f * grip * flicker);
                for (int k = 0; k < 2; k++) {
                    double k01 = (t * 0.9 + i * 0.618 + k * 0.5) % 1.0;
                    spot(v, m, from.m_165921_(at, k01), w * 4.0, WHITE,
                            0.6f * grip * Mth.m_14031_((float) (Math.PI * k01)));
                }
            }
            // Binding rings snapping shut along the shaft one after another.
            for (int i = 0; i < 5; i++) {
                // Rings close 0.2 s apart from 2.0 s, each at its own place along the shaft. Each
                // snaps in from 2.8 times its size over 0.18 s, shrinks by 30% over 1.6 s and
                // tightens 45% more under the squeeze. Ring 2 at half length starts at 0.52 len,
                // is 0.364 len by 4.0 s and 0.13 len at full squeeze.
                float ringAt = 2f + 0.2f * i;
                if (t < ringAt) continue;
                float shut = smooth((t - ringAt) / 0.18f);
                double along = 0.14 + 0.18 * i;
                Vec3 at = tip.m_82546_(axis.m_82490_(len * along));
                double wobble = strain * 0.08 * Mth.m_14031_(t * 40f + i * 1.3f);
                double rad = len * (0.42 + 0.2 * along) * (1.0 - 0.3 * smooth((t - ringAt) / 1.6f) - 0.45 * squeeze)
                        * (1.0 + wobble);
                double spin = t * (i % 2 == 0 ? 0.7 : -0.7) + i;
                if (shut < 1f) {
                    tube(v, m, at, side, up, rad * (1.0 + 1.8 * (1f - shut)),
                            len * 0.022, spin, WHITE, 0.75f * (1f - shut));
                }
                // Each ring is drawn in layers: a blood band, a white core, a counter-turning
                // ember ring, 36 outer ticks and 28 inner spokes.
                tube(v, m, at, side, up, rad, len * 0.016, spin, BLOOD, 0.9f * shut);
                tube(v, m, at, side, up, rad, len * 0.004, spin, WHITE, 0.6f * shut);
                tube(v, m, at, side, up, rad * 1.2, len * 0.007, -spin, EMBER, 0.55f * shut);
                for (int k = 0; k < 36; k++) {
                    double a = spin * 0.5 + Math.PI * 2 * k / 36.0;
                    Vec3 dir = side.m_82490_(Math.cos(a)).m_82549_(up.m_82490_(Math.sin(a)));
                    bolt(v, m, at.m_82549_(dir.m_82490_(rad * 1.04)),
                            at.m_82549_(dir.m_82490_(rad * (k % 3 == 0 ? 1.17 : 1.11))), len * 0.005,
                            BLOOD, 0.65f * shut);
                }
                for (int k = 0; k < 28; k++) {
                    double a = -spin * 0.6 + Math.PI * 2 * k / 28.0 + hash(k, s.seed ^ i) * 0.3;
                    Vec3 dir = side.m_82490_(Math.cos(a)).m_82549_(up.m_82490_(Math.sin(a)));
                    bolt(v, m, at.m_82549_(dir.m_82490_(rad * 0.6)),
                            at.m_82549_(dir.m_82490_(rad * 0.94)), len * 0.004, EMBER, 0.32f * shut);
                }
                // Under strain, gold sparks jump round each ring fourteen times a second.
                if (strain > 0.01f) {
                    long tick = (long) (t * 14f);
                    for (int k = 0; k < 8; k++) {
                        double a = hash(k + tick * 31L + i * 7L, s.seed) * Math.PI * 2.0;
                        Vec3 q = at.m_82549_(side.m_82490_(Math.cos(a) * rad))
                                .m_82549_(up.m_82490_(Math.sin(a) * rad));
                        spot(v, m, q, len * 0.025, GOLD, 0.9f * strain);
                        spot(v, m, q, len * 0.06, EMBER, 0.3f * strain);
                    }
                }
            }
            // Under strain, three gold bursts along the shaft shoot rays that re-roll twelve times
            // a second.
            if (strain > 0.01f) {
                long tick = (long) (t * 12f);
                for (int i = 0; i < 3; i++) {
                    Vec3 at = tip.m_82546_(axis.m_82490_(len * (0.25 + 0.25 * i)));
                    spot(v, m, at, len * 0.13, GOLD, 0.16f * strain);
                    for (int k = 0; k < 10; k++) {
                        double a = Math.PI * 2 * k / 10.0 + t * 0.6 + i;
                        Vec3 dir = side.m_82490_(Math.cos(a)).m_82549_(up.m_82490_(Math.sin(a)));
                        double reach = len * (0.3 + 0.5 * hash(k + tick * 13L + i * 101L, s.seed ^ 0x601dL));
                        bolt(v, m, at, at.m_82549_(dir.m_82490_(reach)), len * 0.006, GOLD, 0.55f * strain);
                        bolt(v, m, at, at.m_82549_(dir.m_82490_(reach)), len * 0.0018, WHITE, 0.6f * strain);
                    }
                }
            }
            // After 3.2 s the gold glow along the shaft throbs quickly.
            float throb = t > 3.2f ? 0.5f + 0.5f * Mth.m_14031_(t * 22f) : 0f;
            for (int i = 0; i < 5; i++) {
                spot(v, m, tip.m_82546_(axis.m_82490_(len * (0.15 + 0.18 * i))),
                        len * 0.05, GOLD, 0.12f * grip * (0.6f + 0.4f * throb));
            }
            // Fractures creeping down the shaft as it is crushed.
            if (squeeze > 0f) {
                // Three fractures run down from the tip as the squeeze grows: they reach 0.04 +
                // 1.05 × squeeze of the length, so half squeeze draws about 13 segments.
                for (int i = 0; i < 3; i++) {
                    double a = Math.PI * 2 * i / 3.0 + 0.4;
                    Vec3 dir = side.m_82490_(Math.cos(a)).m_82549_(up.m_82490_(Math.sin(a)));
                    Vec3 prev = null;
                    int segs = 24;
                    for (int j = 0; j <= segs; j++) {
                        double along = 0.04 + 0.92 * j / segs;
                        if (along > 0.04 + squeeze * 1.05) break;
                        double jag = len * 0.012 * (hash(j * 7L + i, s.seed ^ 0xf4aL) - 0.5);
                        Vec3 q = tip.m_82546_(axis.m_82490_(len * along))
                                .m_82549_(dir.m_82490_(len * 0.008 + jag));
                        if (prev != null) {
                            bolt(v, m, prev, q, len * 0.01, BLOOD, 0.75f * squeeze);
                            bolt(v, m, prev, q, len * 0.0025, WHITE, 0.9f * squeeze);
                        }
                        prev = q;
                    }
                }
            }
        }
        if (s.shattered) {
            // `breakAt` matches the 4.5 s at which `onClientTick` breaks the spear.
            float since = t - breakAt;
            Vec3 mid = tip.m_82546_(axis.m_82490_(len * 0.45));
            // A white flash at the spear's middle grows and fades over 0.6 s.
            if (since < 0.6f) {
                spot(v, m, mid, len * (0.35 + since), WHITE, 0.85f * (1f - since / 0.6f));
            }
            // Shock rings.
            Plane p = Plane.facing(mid);
            // Three shock rings start 0.15 s apart. The first two last 1.5 s and reach about 2.35
            // len; the third lasts 2.4 s, reaches about 7.15 len and starts wider. All ease out on
            // a cubic.
            for (int i = 0; i < 3; i++) {
                float k = (since - i * 0.15f) / (i == 2 ? 2.4f : 1.5f);
                if (k <= 0f || k >= 1f) continue;
                band(v, m, p, 0.0, 0.0,
                        len * (0.15 + (i == 2 ? 7.0 : 2.2) * (1.0 - Math.pow(1.0 - k, 3.0))),
                        len * ((i == 2 ? 0.16 : 0.05) * (1f - k) + 0.006),
                        i == 0 ? WHITE : i == 1 ? BLOOD : EMBER, (i == 2 ? 0.5f : 0.75f) * (1f - k));
            }
            // Pieces fly out, then swirl back into the pupil.
            Vec3 toCam = camera.m_82546_(from).m_82541_();
            // Each piece flies out for up to 0.9 s and is drawn back toward the pupil between 0.3
            // s and 2.2 s, moving by pull² and swinging sideways most at mid-pull. At 1.25 s, pull
            // is 0.5, so the piece is 25% of the way in at full swing and 57.5% of its length.
            for (Piece piece : s.pieces) {
                double fly = Math.min(since, 0.9);
                Vec3 loose = piece.at().m_82549_(piece.drift().m_82490_(fly * (1.0 - fly * 0.45)));
                double pull = smooth((float) ((since - 0.3) / 1.9));
                Vec3 toEye = from.m_82546_(loose);
                Vec3 swirl = toEye.m_82537_(toCam);
                if (swirl.m_82556_() > 1.0e-6) swirl = swirl.m_82541_();
                Vec3 at = loose.m_165921_(from, pull * pull)
                        .m_82549_(swirl.m_82490_(Math.sin(pull * Math.PI) * toEye.m_82553_() * 0.18 * piece.swirl()));
                double pieceLen = piece.length() * (1.0 - 0.85 * pull);
                // Pieces fade out as the pull goes from 0.82 to 1.
                float a = (float) (1.0 - smooth((float) ((pull - 0.82) / 0.18)));
                if (a <= 0.01f) continue;
                double spin = piece.phase() + piece.spin() * since;
                Vec3 dir = new Vec3(Math.cos(spin), Math.sin(spin * 0.7), Math.sin(spin)).m_82541_();
                // As they are pulled, pieces turn to point at the pupil.
                if (pull > 0.0) dir = dir.m_165921_(toEye.m_82541_(), pull).m_82541_();
                Vec3 a0 = at.m_82546_(dir.m_82490_(pieceLen / 2.0));
                Vec3 a1 = at.m_82549_(dir.m_82490_(pieceLen / 2.0));
                double w = Math.max(0.2, pieceLen * 0.12);
                bolt(v, m, a0, a1, w, GOLD, 0.85f * a);
                bolt(v, m, a0, a1, w * 2.6, BLOOD, 0.3f * a);
                if (pull > 0.05 && pull < 0.95) {
                    bolt(v, m, at, at.m_82546_(toEye.m_82541_().m_82490_(pieceLen * 2.5)), w * 0.8, EMBER,
                            0.35f * a);
                }
            }
            // The pupil flares as the last pieces arrive.
            float flare = since > 1.8f ? Math.max(0f, 1f - Math.abs(since - 2.2f) / 0.5f) : 0f;
            // The pupil flares as the pull ends, peaking at 2.2 s and gone by 2.7 s.
            if (flare > 0f) {
                double R = radius(s, centre(s));
                spot(v, m, from, R * 0.5, BLOOD, 0.5f * flare);
                spot(v, m, from, R * 0.18, GOLD, 0.6f * flare);
            }
        }
    }

    /** A dashed ring of bolts around {@code at} in the plane of {@code side} and {@code up}. */
    private static void tube(VertexConsumer v, Matrix4f m, Vec3 at, Vec3 side, Vec3 up, double rad,
                             double w, double spin, float[] rgb, float a) {
        // 40 segments with every eighth skipped, leaving 35 dashes and 5 gaps.
        int segs = 40;
        for (int i = 0; i < segs; i++) {
            if (i % 8 == 7) continue;
            double a0 = spin + Math.PI * 2 * i / segs;
            double a1 = spin + Math.PI * 2 * (i + 1) / segs;
            Vec3 d0 = side.m_82490_(Math.cos(a0)).m_82549_(up.m_82490_(Math.sin(a0)));
            Vec3 d1 = side.m_82490_(Math.cos(a1)).m_82549_(up.m_82490_(Math.sin(a1)));
            bolt(v, m, at.m_82549_(d0.m_82490_(rad)), at.m_82549_(d1.m_82490_(rad)), w, rgb, a);
        }
    }

    /** Screen overlay: dimming, tinted edges, flashes and letterbox bars. */
    public static void renderScreen(ForgeGui gui, GuiGraphics g, float partialTick, int width, int height) {
        // Drawn only while a show runs in an active series, on the same clock as the world
        // drawing.
        Show s = show;
        if (s == null || !ArenaSeries.active()) return;
        float t = s.seconds();
        Beats beats = beats(s, t);
        // Up to 32% black while the eclipse holds; in COUNTER it reaches 45% as the crush
        // completes.
        float dim = 0.32f * beats.eclipse * (1f - beats.close);
        if (s.mode == Mode.COUNTER && !s.shattered) {
            dim = Math.max(dim, 0.45f * span(t, 4.15f, 4.45f));
        }
        if (dim > 0.01f) g.m_280509_(0, 0, width, height, argb(0, dim));
        // The edge tint follows the realm, or 60% of the gaze while no realm is up; the strain
        // tint pulses during the struggle.
        float rim = 0.28f * Math.max(beats.realm, beats.gaze * (1f - beats.close) * 0.6f);
        float strainRim = 0.32f * struggle(s, t) * (0.6f + 0.4f * Mth.m_14031_(t * 37f));
        edges(g, width, height, 0x5A0000, rim);
        edges(g, width, height, 0xC08A20, strainRim);
        float gz = s.gazeAt();
        // The flash at the gaze landing fades over 0.45 s and is passed through `Comfort.flash`
        // before use.
        float flash = t >= gz ? 1f - Mth.m_14036_((t - gz) / 0.45f, 0f, 1f) : 0f;
        if (flash > 0.01f) g.m_280509_(0, 0, width, height, argb(0xFF2010, Comfort.flash(0.38f * flash)));
        // The break flash fades over 0.4 s.
        if (s.mode == Mode.COUNTER && s.shattered) {
            float since = t - 4.5f;
            float k = since < 0.4f ? 1f - since / 0.4f : 0f;
            if (k > 0.01f) g.m_280509_(0, 0, width, height, argb(0xFFF0D8, Comfort.flash(0.42f * k)));
        }
        // Letterbox bars up to 8.5% of the height, following each mode's timetable; at height 480
        // that is 40 pixels.
        int bar = (int) (height * 0.085f * (s.mode == Mode.COUNTER
                ? span(t, 0.2f, 1f) * (1f - span(t, 8.3f, 9f))
                : span(t, 2.4f, 3f) * (1f - span(t, 12.3f, 13.4f))));
        if (bar > 0) {
            g.m_280509_(0, 0, width, bar, 0xFF000000);
            g.m_280509_(0, height - bar, width, height, 0xFF000000);
        }
    }

    /** A coloured vignette fading in from all four screen edges. */
    private static void edges(GuiGraphics g, int width, int height, int rgb, float a) {
        if (a <= 0.01f) return;
        // Strips two pixels thick go in from each edge to a depth of a fifth of the height (at
        // least 10). Alpha falls with the square of the distance: halfway in it is a quarter.
        int depth = Math.max(10, height / 5);
        for (int y = 0; y < depth; y += 2) {
            float k = 1f - (float) y / depth;
            int c = argb(rgb, a * k * k);
            g.m_280509_(0, y, width, y + 2, c);
            g.m_280509_(0, height - y - 2, width, height - y, c);
            // Side strips step in proportion to the aspect ratio: at 1000 × 500 a top strip at y =
            // 50 pairs with side strips at x = 100. They use 70% of the alpha.
            int x = (int) ((long) y * width / height);
            int side = argb(rgb, a * k * k * 0.7f);
            g.m_280509_(x, 0, x + 2, height, side);
            g.m_280509_(width - x - 2, 0, width - x, height, side);
        }
    }

    private static int argb(int rgb, float a) {
        // The alpha is clamped to a byte and placed in the top 8 bits over the low 24 bits of
        // `rgb`; a = 0.5 gives 0x7F.
        return Mth.m_14045_((int) (a * 255f), 0, 255) << 24 | rgb & 0xffffff;
    }

    // ------------------------------------------------------------------ eye

    private static Vec3 pt(Plane p, double r, double u) {
        // Points outside the current almond are pushed onto its edge, so discs, bands and lenses
        // drawn through here are cut to the lid shape.
        if (lidOn) { // keep the point inside the lids
            if (Math.abs(r) > lidW * 0.999) r = Math.signum(r) * lidW * 0.999;
            double max = lid(r);
            if (u > max) u = max; else if (u < -max) u = -max;
        }
        return p.at(r, u);
    }

    private static double lid(double r) {
        // Height of the lid curve: lidH × (1 − (r / lidW)²)^0.85. Halfway out, 0.75^0.85 ≈ 0.78 of
        // lidH; 0 at and past the corners. `lidW` must be set and nonzero.
        double t = 1 - (r / lidW) * (r / lidW);
        return t <= 0 ? 0 : lidH * Math.pow(t, 0.85);
    }

    /**
     * Used where lines should stop at the lid edge rather than be squashed onto it.
     */
    private static boolean insideLids(double r, double u) { return Math.abs(r) < lidW && Math.abs(u) <= lid(r); }

    /** The Eye: a dark disc, and once open a lidded almond with a glowing iris, slit pupil,
     *  vessels and outlined lids. Records the pupil position in {@code s.pupil}. */
    private static void eye(Matrix4f m, Plane p, double R, double baseR, Beats beats, Show s,
                            float t, float out) {
        // The dark disc is drawn at any opening; the lids, iris and glow need `open` above 0.01.
        float a = beats.eclipse * out;
        VertexConsumer v = BUFFERS.m_6299_(SHADE);
        disc(v, m, p, 0, 0, R * 0.985, BLACK, 0.95f * a, 0.95f * a);

        float open = beats.open * blink(s, t);
        // The pupil travels twice as far sideways as up and down, matching the wide almond.
        double px = s.lookX * R * 1.10, py = s.lookY * R * 0.55;
        double ir = R * 0.45;
        s.pupil = p.at(px, py);
        // The SHADE batch is still flushed on this early return so the disc is drawn.
        if (open <= 0.01f) { BUFFERS.m_109912_(SHADE); return; }

        // The almond is 1.8 R wide and up to 1.04 R tall at full opening.
        lidW = R * 0.90; lidH = R * 0.52 * open;
        lidOn = true;
        // Everything inside the lids reaches full strength at half open.
        float la = Mth.m_14036_(open * 2f, 0f, 1f) * out;
        try {
            int SH = 48;
            for (int j = 0; j < SH; j++) {
                double r0 = -lidW + 2 * lidW * j / SH, r1 = -lidW + 2 * lidW * (j + 1) / SH;
                double h0 = lid(r0), h1 = lid(r1);
                quad(v, m, p.at(r0, -h0), p.at(r0, h0), p.at(r1, h1), p.at(r1, -h1),
                        SCLERA, la * 0.97f, la * 0.97f, la * 0.97f, la * 0.97f);
            }

            // The iris, shaded from a hot centre out to a dark rim.
            int RINGS = 9, SEG = 72;
            // Nine rings by 72 segments, each ring coloured from `irisColour` at its inner and
            // outer fraction, all clipped to the lids through `pt`.
            for (int ri = 0; ri < RINGS; ri++) {
                double f0 = ri / (double) RINGS, f1 = (ri + 1) / (double) RINGS;
                float[] c0 = irisColour(f0), c1 = irisColour(f1);
                for (int si = 0; si < SEG; si++) {
                    double a0 = Math.PI * 2 * si / SEG, a1 = Math.PI * 2 * (si + 1) / SEG;
                    vertex(v, m, pt(p, px + Math.cos(a0) * ir * f0, py + Math.sin(a0) * ir * f0), c0, la);
                    vertex(v, m, pt(p, px + Math.cos(a0) * ir * f1, py + Math.sin(a0) * ir * f1), c1, la);
                    vertex(v, m, pt(p, px + Math.cos(a1) * ir * f1, py + Math.sin(a1) * ir * f1), c1, la);
                    vertex(v, m, pt(p, px + Math.cos(a1) * ir * f0, py + Math.sin(a1) * ir * f0), c0, la);
                }
            }
            BUFFERS.m_109912_(SHADE);

            // Glowing fibres across the iris.
            VertexConsumer g = BUFFERS.m_6299_(GLOW);
            // The same generator continues into the vessels below. Some fibres take two draws for
            // their tint and others one, so changing this loop moves every vessel.
            disc(g, m, p, px, py, ir * 1.60, BLOOD, 0.30f * la, 0f);
            RandomSource r = RandomSource.m_216335_(s.seed ^ 0x1f1bL);
            for (int vi = 0; vi < 170; vi++) {
                double ang = r.m_188500_() * Math.PI * 2 + (vi % 2 == 0 ? 0.04 : -0.03) * t;
                double r0 = ir * (0.20 + 0.10 * r.m_188500_()), r1 = ir * (0.62 + 0.38 * r.m_188500_());
                double bend = (r.m_188500_() - 0.5) * 0.25;
                float[] tint = r.m_188501_() < 0.25f ? GOLD : r.m_188501_() < 0.5f ? EMBER : BLOOD;
                float alpha = (0.18f + 0.30f * r.m_188501_()) * la;
                Vec3 prev = null;
                for (int k = 0; k <= 4; k++) {
                    double f = k / 4.0, rr = Mth.m_14139_(f, r0, r1), aa = ang + bend * f;
                    double vr = px + Math.cos(aa) * rr, vu = py + Math.sin(aa) * rr;
                    // A fibre stops at the first step that leaves the lids.
                    if (!insideLids(vr, vu)) break;
                    Vec3 next = p.at(vr, vu);
                    if (prev != null) bolt(g, m, prev, next, ir * (0.009 - 0.0005 * k), tint, alpha * (1f - 0.06f * k));
                    prev = next;
                }
            }
            Vec3 prev = null; int IRIS_SEG = 60;
            // A ragged ring at 0.36–0.43 of the iris radius; the modulo makes the last point hash
            // like the first so the ring closes.
            for (int i = 0; i <= IRIS_SEG; i++) {
                double ang = Math.PI * 2 * i / IRIS_SEG + t * 0.02,
                        rr = ir * (0.36 + 0.07 * hash(i % IRIS_SEG, s.seed ^ 0xc011L));
                double vr = px + Math.cos(ang) * rr, vu = py + Math.sin(ang) * rr;
                if (!insideLids(vr, vu)) { prev = null; continue; }
                Vec3 next = p.at(vr, vu);
                if (prev != null) bolt(g, m, prev, next, ir * 0.012, EMBER, 0.50f * la);
                prev = next;
            }
            // The slit is 0.95 of the iris radius tall and 0.17 × dilation wide; at dilation 0.28
            // it is about 0.048 ir wide, with an ember halo 1.9 times as wide plus 0.03 ir.
            double oR = ir * 0.95, pr = ir * 0.17 * s.dilation;
            lens(g, m, p, px, py, oR * 1.06, pr * 1.90 + ir * 0.03, EMBER, 0.85f * la, 0f);
            BUFFERS.m_109912_(GLOW);

            // Limbal ring and slit pupil.
            VertexConsumer dark = BUFFERS.m_6299_(SHADE);
            // The dark limbal ring sits on the iris edge.
            band(dark, m, p, px, py, ir, ir * 0.07, BLACK, 0.75f * la);
            lens(dark, m, p, px, py, oR, pr, BLACK, la, 0.90f * la);
            BUFFERS.m_109912_(SHADE);

            // Highlights.
            VertexConsumer hi = BUFFERS.m_6299_(GLOW);
            // Two fixed white highlights that do not follow the pupil.
            disc(hi, m, p, px - ir * 0.38, py + ir * 0.36, ir * 0.075, WHITE, 0.55f * la, 0f, 20);
            disc(hi, m, p, px + ir * 0.22, py - ir * 0.30, ir * 0.030, WHITE, 0.35f * la, 0f, 12);

            // Blood vessels creeping in from the lid edges.
            for (int vi = 0; vi < 12; vi++) {
                // Each of the twelve vessels starts on the upper or lower lid and heads roughly
                // toward the middle in five wandering steps, clamped to the lids through `pt`
                // while `lidOn` is still set.
                double rr = (r.m_188500_() * 2 - 1) * lidW * 0.95;
                double vu = (r.m_188499_() ? 1 : -1) * lid(rr);
                double ang = Math.atan2(-vu, -rr * 0.3) + (r.m_188500_() - 0.5) * 0.8;
                Vec3 prev2 = pt(p, rr, vu);
                for (int k = 0; k < 5; k++) {
                    ang += (r.m_188500_() - 0.5) * 0.9;
                    double seg = R * (0.04 + r.m_188500_() * 0.06);
                    rr += Math.cos(ang) * seg; vu += Math.sin(ang) * seg;
                    Vec3 next = pt(p, rr, vu);
                    bolt(hi, m, prev2, next, R * 0.004, BLOOD, 0.32f * la * (1f - k / 5f));
                    prev2 = next;
                }
            }

            // Lid outlines.
            lidOn = false;
            // The outlines still use `lid()`, which depends on `lidW` and `lidH` rather than on
            // `lidOn`.
            Vec3 prevT = null, prevB = null;
            for (int i = 0; i <= 40; i++) {
                double rr = -lidW + 2 * lidW * i / 40.0;
                double top = lid(rr);
                Vec3 nt = p.at(rr, top), nb = p.at(rr, -top);
                if (prevT != null) {
                    bolt(hi, m, prevT, nt, R * 0.030, BLOOD, 0.5f * la); bolt(hi, m, prevT, nt, R * 0.006, WHITE, 0.75f * la);
                    bolt(hi, m, prevB, nb, R * 0.030, BLOOD, 0.5f * la); bolt(hi, m, prevB, nb, R * 0.006, WHITE, 0.75f * la);
                }
                prevT = nt; prevB = nb;
            }
            // Both corners glow.
            disc(hi, m, p, -lidW, 0, R * 0.060, EMBER, 0.6f * la, 0f, 20);
            // The `finally` that follows clears `lidOn` even if drawing fails, so later `pt` calls
            // are not clamped.
            disc(hi, m, p, lidW, 0, R * 0.060, EMBER, 0.6f * la, 0f, 20);
            BUFFERS.m_109912_(GLOW);
        } finally { lidOn = false; }
    }

    private static float[] irisColour(double t) {
        // 0 is the hot centre, 0.5 ember and 1 the dark rim; 0.25 gives (0.93, 0.335, 0.155).
        float[] center = {1f, 0.60f, 0.28f}, ember = {0.86f, 0.07f, 0.03f}, black = {0.20f, 0f, 0f};
        return t < 0.5 ? mix(center, ember, (float) (t * 2.0)) : mix(ember, black, (float) ((t - 0.5) * 2.0));
    }

    /** A vertical lens shape (half height {@code ry}, half width {@code rx}), solid along its spine. */
    private static void lens(VertexConsumer v, Matrix4f m, Plane p, double cr, double cu,
                             double ry, double rx, float[] rgb, float alpha, float edge) {
        // 24 rows from −1 to 1 along the plane's up axis, with `ry` as half the height and `rx` as
        // half the width; the width falls as (1 − v²)^0.75. Callers pass the tall radius first, so
        // the slit stands upright.
        int SEG = 24;
        for (int i = 0; i < SEG; i++) {
            double v0 = -1 + 2 * i / (double) SEG, v1 = -1 + 2 * (i + 1) / (double) SEG;
            double span0 = rx * Math.pow(Math.max(0, 1 - v0 * v0), 0.75),
                    span1 = rx * Math.pow(Math.max(0, 1 - v1 * v1), 0.75);
            Vec3 l0 = pt(p, cr - span0, cu + v0 * ry), l1 = pt(p, cr - span1, cu + v1 * ry);
            Vec3 rt0 = pt(p, cr + span0, cu + v0 * ry), rt1 = pt(p, cr + span1, cu + v1 * ry);
            Vec3 c0 = pt(p, cr, cu + v0 * ry), c1 = pt(p, cr, cu + v1 * ry);
            quad(v, m, l0, c0, c1, l1, rgb, edge, alpha, alpha, edge);
            quad(v, m, c0, rt0, rt1, c1, rgb, alpha, edge, edge, alpha);
        }
    }

    // ------------------------------------------------------------------ noise

    /** Hashes two longs to a double in [0, 1). */
    private static double hash(long n, long q) {
        // Two rounds of multiply and xor-shift mix the inputs; the top 53 bits, scaled by 2^−53,
        // give an even double in [0, 1).
        long h = n * 0x9E3779B97F4A7C15L ^ q * 0xC2B2AE3D27D4EB4FL;
        h = (h ^ (h >>> 31)) * 0xBF58476D1CE4E5B9L;
        return ((h ^ (h >>> 29)) >>> 11) * (1.0 / (1L << 53));
    }

    /** Smooth 2D value noise. */
    private static double field(double a, double b, long seed) {
        // Value noise on an integer lattice: the four corner hashes are blended with smoothstep
        // weights, so a = 2.5 sits halfway between lattice columns 2 and 3.
        int ai = (int) Math.floor(a), bi = (int) Math.floor(b);
        double fa = a - ai, fb = b - bi;
        double wa = fa * fa * (3 - 2 * fa), wb = fb * fb * (3 - 2 * fb);
        double q00 = hash(ai * 73856093L ^ bi * 19349663L, seed),
               q10 = hash((ai + 1) * 73856093L ^ bi * 19349663L, seed),
               q01 = hash(ai * 73856093L ^ (bi + 1) * 19349663L, seed),
               q11 = hash((ai + 1) * 73856093L ^ (bi + 1) * 19349663L, seed);
        return Mth.m_14139_(wb, Mth.m_14139_(wa, q00, q10), Mth.m_14139_(wa, q01, q11));
    }

    /** Sets the realm axes on the plane: {@code n} points away from {@code sunAt} (or a
     *  default direction), {@code b} runs along the crack. */
    private static void lay(Plane pl, Vec3 sunAt) {
        // The default direction is used when there is no sun or it sits within 0.001 of the
        // plane's centre. `n` points away from the sun and `b` is `n` turned a quarter turn. With
        // the sun straight to the right, n = (−1, 0) and b = (0, −1), and the realm floods on the
        // side away from the sun.
        double u = -0.94, v = 0.34;
        if (sunAt != null) {
            Vec3 d = sunAt.m_82546_(pl.c);
            double ur = d.m_82526_(pl.r), uv = d.m_82526_(pl.u), len = Math.sqrt(ur * ur + uv * uv);
            if (len > 1.0e-3) { u = ur / len; v = uv / len; }
        }
        nx = -u; ny = -v;
        bx = -ny; by = nx;
    }

    private static double noise1(double x, long seed) {
        // A one-dimensional slice through the noise along a fixed row.
        return field(x, 0.37, seed);
    }

    /** Height of the crack at position {@code a} along it: three octaves of noise about -1.75. */
    private static double edge(double a, long seed) {
        // The octaves at frequencies 0.55, 2.4 and 9 are weighted 0.55, 0.18 and 0.06, each
        // centred on 0, so the edge stays within −1.75 ± 0.395, between −2.145 and −1.355.
        return -1.75 + 0.55 * (noise1(a * 0.55, seed) - 0.5) + 0.18 * (noise1(a * 2.4, seed ^ 3L) - 0.5)
                + 0.06 * (noise1(a * 9.0, seed ^ 9L) - 0.5);
    }
}

/*
 * Keeps a client-side list of landing effects, ages them once per client tick and draws them every
 * frame as procedural geometry around each landing point. start() records a position, a direction
 * and a family, and derives a seed so that every random-looking detail stays stable from frame to
 * frame. The tick handler counts ages up and drops effects past their family's lifetime, while
 * logout clears the list. Rendering happens either at the AFTER_WEATHER stage or on ShaderCompat's
 * LateWorld event; it opens the shared SkyPen, hands each landing to seen, fire or column by
 * family, and flushes the pen when done.
 */
package com.example.mymod.trident.client.look;

import com.example.mymod.client.LevelStageMatrix;
import com.example.mymod.client.ShaderCompat;
import com.example.mymod.trident.JudgmentSpear;
import com.example.mymod.trident.appearance.JudgmentLook;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix4f;

/*
 * Client-side effects that play at the spot where a shot lands, one
 * signature detonation per family.
 */
@Mod.EventBusSubscriber(
        modid = "fantasyweapons",
        value = Dist.CLIENT
)
public final class LandingFx {

    /**
     * One drawing helper shared by every landing and every frame; render() opens it with begin()
     * and always closes it with flush().
     */
    private static final SkyPen PEN = new SkyPen();
    /**
     * Active effects in insertion order; start() appends, the tick handler ages and prunes, logout
     * and clear() empty it, and render() only reads it.
     */
    private static final List<Landing> LANDINGS = new ArrayList<>();

    /** Lifetime in ticks per family; family 2 and 3 linger longer. */
    private static final int LIFE = 60, LIFE_FIRMAMENT = 90, LIFE_STARFALL = 150;

    /**
     * Maps a family to its lifetime: 3 gives 90 ticks, 2 gives 150, and any other value gives 60.
     */
    private static int life(int family) {
        return family == 3 ? LIFE_FIRMAMENT : family == 2 ? LIFE_STARFALL : LIFE;
    }

    /**
     * Static-only holder; never instantiated.
     */
    private LandingFx() {
    }

    /**
     * The age lives in a one-element array so the tick handler can bump it in place even though
     * record fields are final; seed feeds every hash and sphere lookup for this effect.
     */
    private record Landing(Vec3 at, Vec3 dir, int family, long seed, int[] age) {
    }

    /**
     * Normalises the direction, clamps the family through JudgmentLook.clamp and starts the age at
     * 0. The seed is the raw bit pattern of x*31 + z*17 + y, so a landing at (10, 64, 20) hashes
     * 714.0. Two landings at the same spot get the same seed and look identical.
     */
    public static void start(Vec3 at, Vec3 dir, int family) {
        // A direction with squared length below 1e-8 cannot be normalised, so it falls back to
        // straight down (0, -1, 0).
        Vec3 d = dir.m_82556_() < 1.0e-8 ? new Vec3(0.0d, -1.0d, 0.0d) : dir.m_82541_();
        LANDINGS.add(new Landing(at, d, JudgmentLook.clamp(family),
                Double.doubleToLongBits(at.f_82479_ * 31.0d + at.f_82481_ * 17.0d + at.f_82480_), new int[1]));
    }

    /**
     * Client ticks fire in a START and an END phase; acting only on END makes each age advance by
     * exactly one per tick.
     */
    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        if (event.phase != TickEvent.Phase.END) {
            return;
        }

        // Ages are bumped before the prune, so a family-1 effect survives through age 60 and is
        // removed on the tick its age reaches 61.
        for (Landing landing : LANDINGS) {
            landing.age[0]++;
        }
        LANDINGS.removeIf(landing -> landing.age[0] > life(landing.family));
    }

    /**
     * Emptying the list on logout keeps effects from one world from being drawn in the next.
     */
    @SubscribeEvent
    public static void onLogout(ClientPlayerNetworkEvent.LoggingOut event) {
        LANDINGS.clear();
    }

    /** Drops every active landing effect. */
    static void clear() {
        LANDINGS.clear();
    }

    /**
     * Draws after weather unless ShaderCompat.deferWorldFx() reports true, in which case this
     * stage is skipped and the LateWorld handler below does the drawing.
     */
    @SubscribeEvent
    public static void onRender(RenderLevelStageEvent event) {
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_WEATHER) {
            return;
        }
        if (ShaderCompat.deferWorldFx()) {
            return;
        }
        render(event.getPoseStack(), event.getCamera(), event.getPartialTick());
    }

    /**
     * Draws with the pose, camera and partial tick carried by ShaderCompat's LateWorld event, with
     * no stage check.
     */
    @SubscribeEvent
    public static void onLateWorld(ShaderCompat.LateWorld event) {
        render(event.levelPose(), event.camera(), event.partialTick());
    }

    /**
     * Returns early when nothing is active or no level is loaded. Otherwise it builds the
     * eye-relative matrix, opens PEN with a cull distance and draws each landing by family. The
     * flush sits in a finally block so the pen is closed even if a family's drawing throws.
     */
    private static void render(PoseStack pose, Camera camera, float partialTick) {
        if (LANDINGS.isEmpty()) {
            return;
        }
        Minecraft minecraft = Minecraft.m_91087_();
        if (minecraft.f_91073_ == null) {
            return;
        }

        Vec3 eye = camera.m_90583_();
        // World-to-eye matrix taken from this render stage, shifted so positions are camera-relative.
        Matrix4f toEye = LevelStageMatrix.forStage(pose).translate((float) -eye.f_82479_, (float) -eye.f_82480_, (float) -eye.f_82481_);
        // The cull distance is the smaller of 0.88 times a renderer distance and the
        // render-distance option times 16 times 0.85, with the latter floored at 96. An option of
        // 12 gives 163.2; an option of 4 gives 54.4, which is raised to 96.
        double cull = Math.min(minecraft.f_91063_.m_172790_() * 0.88d, Math.max(96.0d, minecraft.f_91066_.m_193772_() * 16.0d * 0.85d));
        PEN.begin(toEye, eye, cull);
        // Camera-aligned axes handed to the billboard helpers so glows face the viewer.
        Vec3 right = new Vec3(camera.m_252775_());
        Vec3 up = new Vec3(camera.m_253028_());
        try {
            for (Landing landing : LANDINGS) {
                // Adds the partial tick so animations move smoothly between the 20 Hz age steps.
                float age = landing.age[0] + partialTick;
                switch (landing.family) {
                    case 1:
                        seen(PEN, toEye, eye, right, up, landing, age);
                        break;
                    case 2:
                        fire(PEN, toEye, eye, right, up, landing, age);
                        break;
                    case 3:
                        column(PEN, toEye, eye, right, up, landing, age);
                        break;
                    // Any family value other than 1, 2 or 3 draws nothing.
                    default:
                        break;
                }
            }
        } finally {
            PEN.flush();
        }
    }

    /**
     * X and Z span the horizontal plane that rings, discs and bands are laid in.
     */
    private static final Vec3 X = new Vec3(1.0d, 0.0d, 0.0d);

    private static final Vec3 Z = new Vec3(0.0d, 0.0d, 1.0d);
    /**
     * Colours are 0xRRGGBB without alpha; every drawing call takes its alpha separately.
     */
    private static final int BLACK = 0x050305;

    private static final int BLOOD = 0xC8141A;

    private static final int EMBER = 0xFF5A2A;

    private static final int PALE = 0xF4E8DE;

    private static final int WHITE_HOT = 0xFFF6DC;

    private static final int FLAME = 0xFF8A2A;

    private static final int DEEP_FIRE = 0xE0401A;

    private static final int SMOKE = 0x2A1E18;

    private static final int EMBERS = 0xFFB050;

    private static final int CYAN = 0x6FE8FF;

    private static final int ICE = 0xDFFBFF;

    private static final int BLUE = 0x2A7CFF;

    private static final int WHITE_CORE = 0xFFFFFF;

    /**
     * Horizontal part of the landing direction, normalised; when it is nearly vertical (squared
     * length below 1e-4) it falls back to +Z.
     */
    private static Vec3 flat(Landing landing) {
        Vec3 flat = new Vec3(landing.dir.f_82479_, 0.0d, landing.dir.f_82481_);
        return flat.m_82556_() < 1.0e-4 ? new Vec3(0.0d, 0.0d, 1.0d) : flat.m_82541_();
    }

    /**
     * Family 1: a burst of dark shards flung out from the landing point, with
     * blood-red glows, rising beams, ground rings and cracks.
     */
    private static void seen(SkyPen pen, Matrix4f toEye, Vec3 eye, Vec3 right, Vec3 up, Landing spot, float age) {
        // Raises the burst origin half a block above the landing point.
        Vec3 at = spot.at.m_82520_(0.0d, 0.5d, 0.0d);
        // 70 matches the divisor in sphere(), so indices 0 to 69 spread the shards over the sphere
        // once.
        final int SIM = 70;
        // Exponential flash: 1 at age 0, about 0.37 at 2.5 ticks and about 0.02 by 10.
        float flash = (float) Math.exp(-age / 2.5d);
        // Stays at 1 until age 20 and falls to 0 by age 50 as span rises over that window.
        float hold = 1.0f - SkyPen.span(age, 20.0f, 50.0f);
        // Dark shards go into the shade batch, which is closed with end(SHADE) before the additive
        // batch is opened.
        VertexConsumer sh = pen.shade();
        for (int i = 0; i < SIM; i++) {
            Vec3 n = sphere(spot.seed, i);
            // Flight radius is 18 to 44 blocks per shard, reached as 1 - exp(-age/3.5) rises
            // (about 63% at 3.5 ticks). The radius pulls back by 35% over ages 26 to 50, and
            // shards lift by up to |n.y|*4 during the first 6 ticks.
            Vec3 center = at.m_82549_(n.m_82490_((18.0f + 26.0f * SkyPen.hash(spot.seed + i * 7L)) * (1.0d - Math.exp(-age / 3.5d)) * (1.0d - 0.35d * SkyPen.span(age, 26.0f, 50.0f)))).m_82520_(0.0d, Math.abs(n.f_82480_) * 4.0d * SkyPen.span(age, 0.0f, 6.0f), 0.0d);
            // Base size is 1.2 to 4.4 and shrinks to 40% of that over ages 30 to 55.
            double size = (1.2d + 3.2d * SkyPen.hash(spot.seed + i * 11L)) * (1.0d - 0.6d * SkyPen.span(age, 30.0f, 55.0f));
            // Adding i gives each shard a different starting angle, and the hash sets a slow spin
            // of random sign.
            double spin = age * 0.05d * (SkyPen.hash(spot.seed + i * 13L) - 0.5d) + i;
            Vec3[] s = SkyPen.across(n);
            // Three corners around the centre at angles spin, spin+2.3 and spin+4.0 in the plane
            // from across(n); the middle corner sits at 70% radius, making the shard uneven.
            Vec3 a = center.m_82549_(s[0].m_82490_(Math.cos(spin) * size)).m_82549_(s[1].m_82490_(Math.sin(spin) * size));
            Vec3 b = center.m_82549_(s[0].m_82490_(Math.cos(spin + 2.3d) * size * 0.7d)).m_82549_(s[1].m_82490_(Math.sin(spin + 2.3d) * size * 0.7d));
            Vec3 c = center.m_82549_(s[0].m_82490_(Math.cos(spin + 4.0d) * size)).m_82549_(s[1].m_82490_(Math.sin(spin + 4.0d) * size));
            // The quad below repeats c as its fourth corner, so each shard is drawn as a triangle.
            float shardAlpha = 0.9f * hold;
            // Every fifth shard is tinted dark red.
            SkyPen.quad(sh, toEye, a, b, c, c, i % 5 == 0 ? 0x2A0306 : BLACK, shardAlpha, shardAlpha, shardAlpha, shardAlpha);
        }
        pen.end(SkyPen.SHADE);
        VertexConsumer plus = pen.add();
        // Every second shard gets a red glow; the centre formula is copied from the loop above and
        // must stay identical to it, or the glows drift off the shards.
        for (int i = 0; i < SIM; i += 2) {
            Vec3 n = sphere(spot.seed, i);
            Vec3 center = at.m_82549_(n.m_82490_((18.0f + 26.0f * SkyPen.hash(spot.seed + i * 7L)) * (1.0d - Math.exp(-age / 3.5d)) * (1.0d - 0.35d * SkyPen.span(age, 26.0f, 50.0f)))).m_82520_(0.0d, Math.abs(n.f_82480_) * 4.0d * SkyPen.span(age, 0.0f, 6.0f), 0.0d);
            JudgmentSpear.soft(plus, toEye, center, right, up, 1.4f, BLOOD, 0.35f * hold);
        }
        // Two centred glows driven by flash: a 34-wide red one and a 12-wide pale core.
        JudgmentSpear.soft(plus, toEye, at, right, up, 34.0f, BLOOD, 0.7f * flash);
        JudgmentSpear.soft(plus, toEye, at, right, up, 12.0f, PALE, 0.9f * flash);

        // The red beam's width goes from 6*1.3 = 7.8 at impact down to 1.8 as flash decays; the
        // pale inner beam dims the same way.
        JudgmentSpear.taper(plus, toEye, at, at.m_82520_(0.0d, 120.0d, 0.0d), 6.0f * (0.3f + flash), 0.5f, BLOOD, 0.8f * hold, 0.0f, eye);
        JudgmentSpear.taper(plus, toEye, at, at.m_82520_(0.0d, 90.0d, 0.0d), 1.2f, 0.2f, PALE, 0.9f * hold * (0.3f + flash), 0.0f, eye);
        // Ring progress over the first 16 ticks, eased; it both widens the bands and fades them.
        float ring = SkyPen.easeOut(SkyPen.span(age, 0.0f, 16.0f));
        // The red ground ring grows from radius 4 to 50 and from width 1 to 5, reaching zero alpha
        // as ring reaches 1.
        SkyPen.band(plus, toEye, spot.at.m_82520_(0.0d, 0.2d, 0.0d), X, Z, 4.0f + 46.0f * ring,
                1.0f + 4.0f * ring, BLOOD, 0.85f * (1.0f - ring), 96);
        SkyPen.band(plus, toEye, spot.at.m_82520_(0.0d, 0.25d, 0.0d), X, Z,
                2.0f + 30.0f * ring, 0.6d, PALE, 0.7f * (1.0f - ring), 96);

        // Sixteen cracks up to 34 blocks long, grown over the first 5 ticks and faded with hold.
        cracks(plus, toEye, eye, spot.at.m_82520_(0.0d, 0.12d, 0.0d), spot.seed, 16,
                34.0f, SkyPen.easeOut(SkyPen.span(age, 0.0f, 5.0f)), hold, BLOOD, EMBER);
        pen.end(SkyPen.ADD);
    }

    /**
     * Family 2: a fiery eruption with a boiling dome, a rising smoke column
     * topped by a cap, flung embers, ground shockwaves and a scorch mark.
     */
    private static void fire(SkyPen pen, Matrix4f toEye, Vec3 eye, Vec3 right, Vec3 up, Landing spot, float age) {
        Vec3 at = spot.at;
        // Dome growth over the first 18 ticks; it drives flame, the dome radius from 7 to 48.
        float bloom = SkyPen.easeOut(SkyPen.span(age, 0.0f, 18.0f));
        // Fades the dome and its glows between ages 18 and 46.
        float held = 1.0f - SkyPen.smooth(SkyPen.span(age, 18.0f, 46.0f));
        double flame = 7.0f + 41.0f * bloom;
        float foot = (float) Math.exp(-age / 5.0d);
        // Fades the column and cap between ages 110 and 150, which ends at family 2's 150-tick
        // lifetime.
        float left = 1.0f - SkyPen.span(age, 110.0f, 150.0f);
        float climb = SkyPen.easeOut(SkyPen.span(age, 6.0f, 110.0f));
        // Column top height: when fully grown with flame at 48 it is 48*0.6 + 150 = 178.8 blocks;
        // cap is 18 to 78 and torus sits at the top.
        double stem = flame * 0.6d + 150.0f * climb;
        double cap = 18.0f + 60.0f * climb;
        Vec3 torus = at.m_82520_(0.0d, stem, 0.0d);
        VertexConsumer sh = pen.shade();
        float bomb = SkyPen.easeOut(SkyPen.span(age, 2.0f, 40.0f));
        // Jittered ring of smoke puffs thrown outward at varying speeds.
        for (int i = 0; i < 64; i++) {
            // 64 evenly spaced bearings, each nudged by up to 0.08 radians.
            double bearing = i * Math.PI * 2.0d / 64.0d + SkyPen.hash(spot.seed + i * 3L) * 0.08d;
            // About a third of the puffs (hash under 0.35) are held to 70% reach, and every puff
            // is scaled by 0.78 to 1.12, so the ring looks ragged.
            double reach = (14.0f + 150.0f * bomb) * (SkyPen.hash(spot.seed + i * 11L) < 0.35f ? 0.7d : 1.0d) * (0.78d + 0.34d * SkyPen.hash(spot.seed + i * 5L));
            Vec3 p = at.m_82520_(Math.cos(bearing) * reach, 3.0f + 10.0f * bomb * SkyPen.hash(spot.seed + i * 7L), Math.sin(bearing) * reach);
            // Puffs fade in over ages 2 to 6 and out over 30 to 80.
            float a = 0.5f * SkyPen.span(age, 2.0f, 6.0f) * (1.0f - SkyPen.span(age, 30.0f, 80.0f)) * (0.6f + 0.4f * SkyPen.hash(spot.seed + i * 13L));
            JudgmentSpear.soft(sh, toEye, p, right, up, (float) ((5.0f + 16.0f * bomb) * (0.6d + 0.8d * SkyPen.hash(spot.seed + i * 17L))),
                    i % 4 == 0 ? 0x4A3A30 : SMOKE, a);
        }
        // The smoke column, wide at the foot and narrowing as it rises.
        for (int i = 0; i < 40; i++) {
            float u = i / 40.0f;
            // Stops drawing above the climb fraction plus a small margin, so the column visibly
            // grows upward.
            if (u > climb + 0.05f) {
                break;
            }
            // Puffs run from 40% of flame up to stem.
            double y = flame * 0.4d + (stem - flame * 0.4d) * u;
            // Radius narrows from 26 at the foot to 12 at the top, plus a wobble of up to 4 that
            // varies with age.
            double r = 12.0f + 14.0f * (1.0f - u) * (1.0f - u) + 4.0d * Math.sin(age * 0.1d + i);
            JudgmentSpear.soft(sh, toEye, at.m_82520_(Math.sin(i * 2.3d + age * 0.03d) * r * 0.3d, y, Math.cos(i * 1.9d + age * 0.03d) * r * 0.3d), right, up, (float) r,
                    i % 3 == 0 ? 0x3A1A10 : SMOKE, 0.75f * SkyPen.span(age, 6.0f, 14.0f) * left);
        }
        // The churning ring-shaped cap on top of the column.
        if (age > 10.0f) {
            // 56 puffs around the cap ring, turning slowly; churn swings each puff's radius
            // between 0.6 and 1.0 of cap and moves it up and down.
            for (int i = 0; i < 56; i++) {
                double a = i * Math.PI * 2.0d / 56.0d + age * 0.004d;
                double churn = age * 0.05d + i * 0.7d;
                double r = cap * (0.8d + 0.2d * Math.cos(churn));
                JudgmentSpear.soft(sh, toEye,
                        torus.m_82520_(Math.cos(a) * r, Math.sin(churn) * cap * 0.22d, Math.sin(a) * r), right, up,
                        (float) (cap * 0.42d), SkyPen.mix(0x241510, 0x4A2416, SkyPen.hash(spot.seed + i)),
                        0.85f * SkyPen.span(age, 10.0f, 20.0f) * left);
            }
            // A wide dark puff over the cap ring fills its middle.
            JudgmentSpear.soft(sh, toEye, torus.m_82520_(0.0d, cap * 0.2d, 0.0d), right, up,
                    (float) (cap * 1.1d), 0x1E120C, 0.7f * SkyPen.span(age, 12.0f, 24.0f) * left);
        }

        // The dome of the fireball, its shell radius wobbling over time.
        for (int i = 0; i < 260; i++) {
            // 260 points on the upper hemisphere form the dome shell.
            Vec3 n = hemi(spot.seed, i, 260);
            // Shell radius wobbles between 0.74 and 1.06 of flame.
            double shell = flame * (0.9d + 0.16d * Math.sin(age * 0.35d + i * 1.7d));
            // Alpha rises with height (n.y from 0 to 1 gives 0.65 to 1.0), so the top of the dome
            // is denser.
            JudgmentSpear.soft(sh, toEye, at.m_82549_(n.m_82490_(shell)), right, up,
                    (float) (flame * (0.18d + 0.12d * SkyPen.hash(spot.seed + i * 29L))),
                    SkyPen.mix(0x3A0E06, 0x7A2208, SkyPen.hash(spot.seed + i * 31L)),
                    0.92f * held * (0.65f + 0.35f * (float) n.f_82480_));
        }

        // Dark debris thrown up and falling back under gravity.
        for (int i = 0; i < 40; i++) {
            // Offsetting the seed by 99 gives the debris directions a different pattern from the
            // other sphere() users.
            Vec3 dir = sphere(spot.seed + 99L, i);
            // Directions pointing nearly sideways or down are bent upward so every piece is thrown
            // into the air.
            if (dir.f_82480_ < 0.1d) {
                dir = new Vec3(dir.f_82479_, 0.1d + Math.abs(dir.f_82480_), dir.f_82481_).m_82541_();
            }
            double reach = 1.6d + 2.0d * SkyPen.hash(spot.seed + i * 17L);
            // Capping at 50 freezes the motion after 50 ticks.
            double range = Math.min(age, 50.0f);
            // Ballistic path: horizontal reach*range and vertical 1.4*reach*range*dir.y -
            // 0.035*range². With dir.y 0.5 and reach 2, range 20 gives 28 - 14 = 14 up, while
            // range 50 gives 70 - 87.5 = -17.5.
            Vec3 tip = at.m_82520_(dir.f_82479_ * reach * range, dir.f_82480_ * reach * range * 1.4d - 0.035d * range * range, dir.f_82481_ * reach * range);
            // Pieces that have fallen more than a block below the landing point are no longer
            // drawn.
            if (tip.f_82480_ < at.f_82480_ - 1.0d) {
                continue;
            }
            double twist = 0.8d + 2.0d * SkyPen.hash(spot.seed + i * 19L);
            Vec3[] s = SkyPen.across(dir);
            double phase = age * 0.3d + i;
            Vec3 p0 = tip.m_82549_(s[0].m_82490_(Math.cos(phase) * twist)).m_82549_(s[1].m_82490_(Math.sin(phase) * twist));
            Vec3 p1 = tip.m_82549_(s[0].m_82490_(Math.cos(phase + 2.1d) * twist)).m_82549_(s[1].m_82490_(Math.sin(phase + 2.1d) * twist));
            Vec3 p2 = tip.m_82549_(s[0].m_82490_(Math.cos(phase + 4.2d) * twist)).m_82549_(s[1].m_82490_(Math.sin(phase + 4.2d) * twist));
            SkyPen.quad(sh, toEye, p0, p1, p2, p2, 0x1A110C, 0.95f, 0.95f, 0.95f, 0.95f);

        }
        // Closes the shade batch before the glows go into the additive batch.
        pen.end(SkyPen.SHADE);

        VertexConsumer plus = pen.add();
        // Glow around the dome.
        JudgmentSpear.soft(plus, toEye, at.m_82520_(0.0d, flame * 0.35d, 0.0d), right, up, (float) flame * 1.25f, DEEP_FIRE, 0.55f * held);

        JudgmentSpear.soft(plus, toEye, at.m_82520_(0.0d, flame * 0.25d, 0.0d), right, up, (float) flame * 0.65f, FLAME, 0.6f * held);
        // A white-hot core and a 260-wide flame flash both fade with foot, which decays over about
        // 5 ticks.
        JudgmentSpear.soft(plus, toEye, at.m_82520_(0.0d, 2.0d, 0.0d), right, up, (float) (flame * 0.5d), WHITE_HOT, 0.95f * foot);

        JudgmentSpear.soft(plus, toEye, at.m_82520_(0.0d, 4.0d, 0.0d), right, up, 260.0f, FLAME, 0.4f * foot);

        JudgmentSpear.star(plus, toEye, at.m_82520_(0.0d, 2.0d, 0.0d), right, up, 40.0f * foot, foot);
        // Ejecta glow fades in over ages 4 to 12 and out over 20 to 120.
        float ejecta = (1.0f - SkyPen.span(age, 20.0f, 120.0f)) * SkyPen.span(age, 4.0f, 12.0f);
        // Glow running up the column.
        for (int i = 0; i < 12; i++) {
            // Column glow follows the same height formula as the smoke puffs and stops at climb.
            float u = i / 12.0f;
            if (u > climb) {
                break;
            }
            Vec3 base = at.m_82520_(0.0d, flame * 0.4d + (stem - flame * 0.4d) * u, 0.0d);
            JudgmentSpear.soft(plus, toEye, base, right, up, 16.0f + 12.0f * (1.0f - u),
                    u < 0.5f ? FLAME : DEEP_FIRE, 0.4f * ejecta * (1.0f - 0.5f * u));
        }

        // Glow beneath the cap.
        if (age > 10.0f) {
            // 16 glows around the underside of the cap, rotating at the same rate as the cap
            // puffs.
            for (int i = 0; i < 16; i++) {
                double a = i * Math.PI * 2.0d / 16.0d + age * 0.004d;
                JudgmentSpear.soft(plus, toEye, torus.m_82520_(Math.cos(a) * cap * 0.75d, -cap * 0.2d, Math.sin(a) * cap * 0.75d), right, up,
                        (float) (cap * 0.45d), DEEP_FIRE, 0.35f * ejecta);
            }

            JudgmentSpear.soft(plus, toEye, torus.m_82520_(0.0d, -cap * 0.15d, 0.0d), right, up, (float) cap, FLAME, 0.3f * ejecta);
        }

        // Flame ribbons swirling over the surface of the dome.
        for (int i = 0; i < 26; i++) {
            // Random start angles; even ribbons turn one way and odd ribbons the other.
            double start = SkyPen.hash(spot.seed + i * 37L) * Math.PI * 2.0d + age * 0.02d * (i % 2 == 0 ? 1 : -1);
            double lift = 0.15d + 1.2d * SkyPen.hash(spot.seed + i * 41L);
            Vec3 prev = null;
            for (int k = 0; k <= 8; k++) {
                double a = start + k * 0.12d;
                double h = lift + Math.sin(k * 0.7d + i) * 0.12d;
                // Points on a sphere just outside the dome (1.01 of flame) at azimuth a and
                // elevation h, so the ribbons hug the shell.
                Vec3 p = at.m_82520_(Math.cos(a) * Math.cos(h) * flame * 1.01d, Math.sin(h) * flame * 1.01d, Math.sin(a) * Math.cos(h) * flame * 1.01d);
                if (prev != null) {

                    // Alpha follows sin(k/8*pi), zero at both ends of a ribbon, so its tips fade
                    // out.
                    JudgmentSpear.ribbon(plus, toEye, prev, p, 0.35f + 0.25f * (float) (flame / 40.0d),
                            i % 3 == 0 ? EMBERS : FLAME, 0.6f * held * (float) Math.sin(k / 8.0d * Math.PI), eye);
                }

                prev = p;
            }

        }
        // Short arcs of lightning across the dome, reseeded every two ticks.
        if (age < 30.0f) {
            // The bolt seeds change only when age crosses a multiple of 2, so the arcs jump every
            // two ticks instead of every frame.
            int branch = (int) (age / 2.0f);
            for (int j = 0; j < 6; j++) {
                long bs = spot.seed + branch * 31L + j;
                double sa = SkyPen.hash(bs) * Math.PI * 2.0d;
                double sl = 0.2d + 0.9d * SkyPen.hash(bs + 1L);
                double ea = sa + (SkyPen.hash(bs + 2L) - 0.5d) * 1.6d;
                // The end point sits 0.5 radians lower than the start, but no lower than 0.05.
                double el = Math.max(0.05d, sl - 0.5d);
                Vec3 sa2 = at.m_82520_(Math.cos(sa) * Math.cos(sl) * flame, Math.sin(sl) * flame, Math.sin(sa) * Math.cos(sl) * flame);
                Vec3 sb = at.m_82520_(Math.cos(ea) * Math.cos(el) * flame, Math.sin(el) * flame, Math.sin(ea) * Math.cos(el) * flame);
                // Both bolts share the same seed and endpoints, so the thin white core follows the
                // same jagged path inside the red one.
                SkyPen.bolt(plus, toEye, eye, sa2, sb, bs, 0.4f, 0xFF3A18, 0.85f * held, 7, 0.16d);

                SkyPen.bolt(plus, toEye, eye, sa2, sb, bs, 0.1f, WHITE_HOT, 0.85f * held, 7, 0.16d);
            }
        }

        // Burning rim where the dome meets the ground, with flame tongues.
        SkyPen.band(plus, toEye, at.m_82520_(0.0d, 0.3d, 0.0d), X, Z, flame * 0.98d, 1.4d + flame * 0.06d, WHITE_HOT, 0.9f * held, 128);
        SkyPen.band(plus, toEye, at.m_82520_(0.0d, 0.2d, 0.0d), X, Z, flame, 3.0d + flame * 0.12d, FLAME, 0.7f * held, 128);
        // 56 flame tongues around the rim; their heights (12% to 24% of flame) are rehashed every
        // two ticks.
        for (int i = 0; i < 56; i++) {
            double a = i * Math.PI * 2.0d / 56.0d + SkyPen.hash(spot.seed + i) * 0.1d;
            Vec3 p = at.m_82520_(Math.cos(a) * flame, 0.3d, Math.sin(a) * flame);
            JudgmentSpear.taper(plus, toEye, p, p.m_82520_(0.0d, (float) (flame * (0.12d + 0.12d * SkyPen.hash(spot.seed + i * 43L + (long) (age / 2.0f)))), 0.0d),
                    1.6f, 0.1f, i % 2 == 0 ? FLAME : EMBERS, 0.8f * held, 0.0f, eye);
        }

        // Glowing streaks trailing the flung debris.
        for (int i = 0; i < 40; i++) {
            // Repeats the debris trajectory from the shade pass; the two must match or the glowing
            // streaks leave their debris.
            Vec3 dir = sphere(spot.seed + 99L, i);
            if (dir.f_82480_ < 0.1d) {
                dir = new Vec3(dir.f_82479_, 0.1d + Math.abs(dir.f_82480_), dir.f_82481_).m_82541_();
            }
            double reach = 1.6d + 2.0d * SkyPen.hash(spot.seed + i * 17L);
            double range = Math.min(age, 50.0f);
            Vec3 tip = at.m_82520_(dir.f_82479_ * reach * range, dir.f_82480_ * reach * range * 1.4d - 0.035d * range * range, dir.f_82481_ * reach * range);
            // The tail is the same path two ticks earlier, clamped at 0, so each streak trails
            // behind its piece.
            double back = Math.max(0.0d, range - 2.0d);
            Vec3 taper = at.m_82520_(dir.f_82479_ * reach * back, dir.f_82480_ * reach * back * 1.4d - 0.035d * back * back, dir.f_82481_ * reach * back);
            if (tip.f_82480_ < at.f_82480_ - 1.0d) {
                continue;
            }
            float emit = 1.0f - SkyPen.span(age, 10.0f, 50.0f);
            // The streak tapers from a transparent tail to an opaque head and fades over ages 10
            // to 50.
            JudgmentSpear.taper(plus, toEye, taper, tip, 0.1f, 1.2f, FLAME, 0.0f, 0.8f * emit, eye);

            JudgmentSpear.soft(plus, toEye, tip, right, up, 1.8f, EMBERS, 0.6f * emit);
        }

        // The ground flash and shockwave.
        float pop = SkyPen.easeOut(SkyPen.span(age, 0.0f, 20.0f));
        SkyPen.band(plus, toEye, at.m_82520_(0.0d, 0.15d, 0.0d), X, Z, 10.0f + 120.0f * pop, 3.0f + 7.0f * pop, EMBERS, 0.7f * (1.0f - pop), 128);
        SkyPen.band(plus, toEye, at.m_82520_(0.0d, 0.2d, 0.0d), X, Z, 6.0f + 70.0f * pop, 1.5d + 2.0f * pop, WHITE_HOT, 0.6f * (1.0f - pop), 96);

        // Lingering scorch mark and cracks on the ground.
        float scorch = 1.0f - SkyPen.span(age, 30.0f, 150.0f);
        // The scorch disc and the 26 cracks up to 70 long fade over ages 30 to 150.
        SkyPen.disc(plus, toEye, at.m_82520_(0.0d, 0.1d, 0.0d), X, Z, flame * 0.9d, DEEP_FIRE, 0.5f * scorch, 0.1f * scorch, 48);
        cracks(plus, toEye, eye, at.m_82520_(0.0d, 0.12d, 0.0d), spot.seed, 26,
                70.0f, SkyPen.easeOut(SkyPen.span(age, 0.0f, 6.0f)), scorch, FLAME, WHITE_HOT);

        pen.end(SkyPen.ADD);
    }

    /** A point on the upper hemisphere, spread around by the golden angle. */
    private static Vec3 hemi(long seed, int i, int n) {
        // Heights (i + 0.5)/n stay inside (0, 1), so no point lands exactly on the rim or the
        // pole; with n = 260, i = 0 gives about 0.0019.
        double z = (i + 0.5d) / n;
        double r = Math.sqrt(Math.max(0.0d, 1.0d - z * z));
        // 2.399963 radians is the golden angle; the seed term rotates the whole pattern per
        // landing.
        double a = i * 2.399963d + SkyPen.hash(seed) * 6.28d;
        return new Vec3(Math.cos(a) * r, z, Math.sin(a) * r);
    }

    /**
     * Family 3: a layered beam shooting into the sky, with rising rings,
     * a ground flash, a hexagonal grid, cracks and falling sparks.
     */
    private static void column(SkyPen pen, Matrix4f toEye, Vec3 eye, Vec3 right, Vec3 up, Landing spot, float age) {
        Vec3 at = spot.at;
        // Beam width is held until age 10 and closes smoothly by age 34.
        float aperture = 1.0f - SkyPen.smooth(SkyPen.span(age, 10.0f, 34.0f));
        float shear = 1.0f - SkyPen.span(age, 34.0f, 80.0f);
        float flash = (float) Math.exp(-age / 2.5d);
        VertexConsumer plus = pen.add();
        // The beam layers are drawn between pen.sky() and pen.ground(); everything after ground()
        // is drawn in the second mode.
        pen.sky();
        // Four nested layers of the beam.
        Vec3 roof = at.m_82520_(0.0d, 700.0d, 0.0d);
        // Core width is 9*1 + 0.5 = 9.5 at impact and narrows to 0.5 once aperture reaches 0.
        float core = (float) (9.0d * (0.45d + 0.55d * flash) * aperture + 0.5d);
        JudgmentSpear.taper(plus, toEye, at, roof, core * 4.0f, core * 2.4f, BLUE, 0.30f * aperture, 0.04f * aperture, eye);
        JudgmentSpear.taper(plus, toEye, at, roof, core * 1.6f, core * 1.1f, CYAN, 0.80f * aperture, 0.25f * aperture, eye);
        JudgmentSpear.taper(plus, toEye, at, roof, core * 0.55f, core * 0.4f, WHITE_CORE, 1.00f * aperture, 0.60f * aperture, eye);

        // A thin residual beam that appears as the main beam closes (1 - aperture) and fades with
        // shear by age 80.
        JudgmentSpear.taper(plus, toEye, at, roof, 0.5f, 0.3f, CYAN, 0.45f * shear * (1.0f - aperture), 0.10f * shear, eye);
        pen.ground();

        // A quarter-dome of rings expanding from the impact.
        float burst = SkyPen.easeOut(SkyPen.span(age, 0.0f, 9.0f));
        // The ring dome is skipped entirely once burst reaches 1 and its alpha would be 0.
        if (burst < 1.0f) {
            double tip = 6.0f + 52.0f * burst;
            for (int i = 0; i < 10; i++) {

                // Ten rings from 0 up to 81 degrees of elevation (i = 9 gives 0.9 of a right
                // angle), each sized to sit on a sphere of radius tip.
                double arc = i / 10.0d * Math.PI / 2.0d;
                SkyPen.band(plus, toEye, at.m_82520_(0.0d, Math.sin(arc) * tip, 0.0d), X, Z, Math.cos(arc) * tip, 1.6d + 2.0f * burst, i % 2 == 0 ? ICE : CYAN, 0.5f * (1.0f - burst) * (1.0f - burst) * (float) (1.0d - 0.5d * i / 10.0d), 64);
            }
        }
        // Rings climbing up the beam.
        float shearSpan = SkyPen.span(age, 4.0f, 70.0f);
        // Only drawn inside the 4 to 70 window; at either end its progress is 0 or 1.
        if (shearSpan > 0.0f && shearSpan < 1.0f) {
            double apex = 10.0f + 90.0f * SkyPen.easeOut(shearSpan);
            SkyPen.band(plus, toEye, at.m_82520_(0.0d, apex, 0.0d), X, Z, 10.0f + 26.0f * shearSpan, 3.0f + 5.0f * shearSpan, ICE, 0.4f * (1.0f - shearSpan), 64);
        }
        for (int i = 0; i < 7; i++) {
            // Seven rings, each starting 1.4 ticks after the one before and lasting 14 ticks.
            float satellite = SkyPen.span(age - i * 1.4f, 0.0f, 14.0f);
            if (satellite <= 0.0f || satellite >= 1.0f) {
                continue;
            }
            double under = 2.0f + 110.0f * SkyPen.easeOut(satellite) + i * 8;
            SkyPen.band(plus, toEye, at.m_82520_(0.0d, under, 0.0d), X, Z, 4.0f + 18.0f * satellite, 1.0d, i % 2 == 0 ? ICE : CYAN, 0.6f * (1.0f - satellite), 64);
        }
        // The impact flash.
        JudgmentSpear.soft(plus, toEye, at.m_82520_(0.0d, 2.0d, 0.0d), right, up, 70.0f, CYAN, 0.6f * flash);
        JudgmentSpear.soft(plus, toEye, at.m_82520_(0.0d, 2.0d, 0.0d), right, up, 24.0f, WHITE_CORE, 0.90f * flash);

        JudgmentSpear.star(plus, toEye, at.m_82520_(0.0d, 2.0d, 0.0d), right, up, 40.0f * flash, flash);
        // Shockwave rings spreading over the ground.
        float collar = SkyPen.easeOut(SkyPen.span(age, 0.0f, 18.0f));
        SkyPen.band(plus, toEye, at.m_82520_(0.0d, 0.2d, 0.0d), X, Z, 6.0f + 90.0f * collar, 2.0f + 6.0f * collar, ICE, 0.85f * (1.0f - collar), 128);
        SkyPen.band(plus, toEye, at.m_82520_(0.0d, 0.25d, 0.0d), X, Z, 4.0f + 60.0f * collar, 1.0f + 2.0f * collar, CYAN, 0.6f * (1.0f - collar), 96);

        // The ground mark: a ring that cools from white to ember, a hex grid, a disc and cracks.
        float mark = SkyPen.span(age, 1.0f, 6.0f) * (1.0f - SkyPen.span(age, 50.0f, 90.0f));
        // Drives the ground ring from white to orange and the glow band from pale amber to dark
        // red over ages 6 to 50.
        float cool = SkyPen.span(age, 6.0f, 50.0f);
        SkyPen.band(plus, toEye, at.m_82520_(0.0d, 0.16d, 0.0d), X, Z, 16.0d, 1.6d,
                SkyPen.mix(WHITE_CORE, 0xFF7A30, cool), 0.85f * mark, 96);
        SkyPen.band(plus, toEye, at.m_82520_(0.0d, 0.15d, 0.0d), X, Z, 16.0d, 4.5d,
                SkyPen.mix(0xFFB060, 0x8A2A10, cool), 0.4f * mark, 96);
        // Hex grid of radius 34 with 2.6-block cells, sharing mark's fade.
        hexes(plus, toEye, at.m_82520_(0.0d, 0.14d, 0.0d), 34.0d, 2.6d, CYAN, 0.6f * mark, spot.seed, age);
        SkyPen.disc(plus, toEye, at.m_82520_(0.0d, 0.1d, 0.0d), X, Z, 15.0d, ICE,
                0.55f * mark * (1.0f - 0.6f * cool), 0.0f, 48);
        cracks(plus, toEye, eye, at.m_82520_(0.0d, 0.12d, 0.0d), spot.seed, 12, 30.0f,
                SkyPen.easeOut(SkyPen.span(age, 0.0f, 5.0f)), mark * (1.0f - cool * 0.5f), CYAN, ICE);

        // Sparks flung upward that then fall back down.
        for (int i = 0; i < 50; i++) {
            // Reuses the shard directions and mirrors any downward one upward.
            Vec3 n = sphere(spot.seed, i);

            if (n.f_82480_ < 0.0d) {
                n = new Vec3(n.f_82479_, -n.f_82480_, n.f_82481_);
            }
            float reach = 12.0f + 40.0f * SkyPen.hash(spot.seed + i * 3L);
            // Sparks fly out over 12 ticks while sinking 0.02*age²; age 30 pulls them down 18
            // blocks.
            Vec3 shard = at.m_82549_(n.m_82490_(reach * SkyPen.easeOut(SkyPen.span(age, 0.0f, 12.0f)))).m_82520_(0.0d, -0.02d * age * age, 0.0d);
            if (shard.f_82480_ < at.f_82480_) {
                continue;
            }
            // Each spark is a 4-block streak pointing back toward the centre, fading over ages 6
            // to 20.
            JudgmentSpear.taper(plus, toEye, shard.m_82546_(n.m_82490_(4.0d)), shard, 0.05f, 0.35f, ICE, 0.0f, 0.9f * (1.0f - SkyPen.span(age, 6.0f, 20.0f)), eye);

        }

        pen.end(SkyPen.ADD);
    }

    /** Draws outlined hexagons on the ground within a radius, fading toward the edge. */
    private static void hexes(VertexConsumer consumer, Matrix4f sheet, Vec3 origin, double half, double side, int color, float strength, long seed, float age) {
        // Nearly invisible grids are skipped, saving the nested loops.
        if (strength <= 0.01f) {
            return;
        }
        // For pointy-top hexagons with corner radius side, neighbouring centres are sqrt(3)*side
        // apart; side 2.6 gives about 4.50.
        double h = Math.sqrt(3.0d) * side;

        // Enough axial steps to cover the radius: half 34 with h 4.50 gives 8, so 17 by 17 = 289
        // candidate cells are tested.
        int rings = (int) (half / h) + 1;
        for (int qq = -rings; qq <= rings; qq++) {
            for (int rr = -rings; rr <= rings; rr++) {
                // Axial to planar coordinates: each step in rr shifts x by half a cell and z by
                // 1.5*side.
                double x = h * (qq + rr * 0.5d), z = 1.5d * side * rr;
                double reach = Math.sqrt(x * x + z * z);
                if (reach > half) {
                    continue;
                }
                // Alpha falls to 0 at the radius, and each cell gets a hashed brightness of 60% to
                // 100%.
                float alpha = strength * (float) (1.0d - reach / half) * (0.6f + 0.4f * SkyPen.hash(seed + qq * 31L + rr * 17L));
                Vec3 center = origin.m_82520_(x, 0.0d, z);
                Vec3 last = null;
                // Seven corners with the first repeated at k = 6, so six edges close the outline.
                for (int k = 0; k <= 6; k++) {
                    double ang = Math.PI / 6.0d + k * Math.PI / 3.0d; // pointy-top
                    Vec3 corner = center.m_82520_(Math.cos(ang) * side * 0.92d, 0.0d, Math.sin(ang) * side * 0.92d);
                    if (last != null) {
                        // A thin flat strip along the edge, widened sideways in the ground plane.
                        Vec3 slit = corner.m_82546_(last).m_82537_(new Vec3(0.0d, 1.0d, 0.0d)).m_82541_().m_82490_(0.06d);

                        // Offsetting both edge ends by ±slit (0.06 blocks) gives a strip 0.12
                        // wide.
                        Vec3 t0 = last.m_82546_(slit), t1 = corner.m_82546_(slit);

                        Vec3 u1 = corner.m_82549_(slit), u0 = last.m_82549_(slit);
                        SkyPen.quad(consumer, sheet, t0, t1, u1, u0, color, alpha, alpha, alpha, alpha);

                    }

                    last = corner;
                }

            }

        }

    }

    /** A point on the unit sphere by index, spread around by the golden angle. */
    private static Vec3 sphere(long seed, int i) {
        // Height steps in 70 slots, one per index plus a hashed jitter, wrapped by % 1; index 35
        // with no jitter gives z = 0.
        double z = 1.0d - 2.0d * ((i + SkyPen.hash(seed + i)) / 70.0d % 1.0d);
        double r = Math.sqrt(Math.max(0.0d, 1.0d - z * z));
        double a = i * 2.399963d + SkyPen.hash(seed) * 6.28d;
        return new Vec3(Math.cos(a) * r, z, Math.sin(a) * r);
    }

    /**
     * Radiating ground cracks: each crack is a jagged line of five segments,
     * drawn as a wide tapering strip with a narrower highlight strip inside.
     *
     * @param reveal how far the cracks have grown, from 0 to 1
     */
    static void cracks(VertexConsumer consumer, Matrix4f sheet, Vec3 eye, Vec3 center, long seed, int count, float reach, float reveal, float strength, int color, int highlight) {
        // Nearly invisible cracks are skipped.
        if (strength <= 0.01f) {
            return;
        }
        for (int k = 0; k < count; k++) {

            // Cracks are spread evenly around the circle, each turned by up to 0.25 radians either
            // way.
            double baseAngle = k * Math.PI * 2.0d / count + (SkyPen.hash(seed + k) - 0.5d) * 0.5d;
            // Each crack is 55% to 100% of reach, scaled by reveal so all cracks grow from the
            // centre together.
            float length = reach * (0.55f + 0.45f * SkyPen.hash(seed + k * 3L)) * reveal;
            Vec3 last = center;
            int parts = 5;
            for (int s = 1; s <= parts; s++) {
                double bend = (SkyPen.hash(seed + k * 11L + s) - 0.5d) * 0.5d;
                double a = baseAngle + bend;
                // The segment ends at s/5 of the length, on its own bent bearing, just above the
                // ground.
                Vec3 far = center.m_82520_(Math.cos(a) * length * s / parts, 0.02d, Math.sin(a) * length * s / parts);
                // Half-width is 0.35*(1 - s/6), falling from about 0.29 on the first segment to
                // about 0.06 on the last.
                Vec3 side = far.m_82546_(last).m_82537_(new Vec3(0.0d, 1.0d, 0.0d)).m_82541_().m_82490_(0.35f * (1.0f - (float) s / (parts + 1)));
                // Width and brightness taper together toward the tip.
                float aOuter = strength * (1.0f - (float) (s - 1) / parts * 0.6f);
                // Alpha runs 1 to 0.88 along the first segment and 0.52 to 0.4 along the last,
                // each segment continuing where the previous one ended.
                float aInner = strength * (1.0f - (float) s / parts * 0.6f);
                SkyPen.quad(consumer, sheet, last.m_82546_(side), far.m_82546_(side), far.m_82549_(side), last.m_82549_(side), color, aOuter, aInner, aInner, aOuter);
                // The highlight strip is 30% of the outer width and shares its alpha ramp.
                Vec3 near = side.m_82490_(0.3d);
                SkyPen.quad(consumer, sheet, last.m_82546_(near), far.m_82546_(near), far.m_82549_(near), last.m_82549_(near), highlight, aOuter, aInner, aInner, aOuter);
                last = far;
            }

        }

    }
}

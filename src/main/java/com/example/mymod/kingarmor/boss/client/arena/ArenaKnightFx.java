/*
 * Draws client-side glow effects for arena knights and arena props every frame and spawns their
 * particles every client tick. render walks each entity in the client level, hands knights to
 * mark, plungeBloom, motes, ascension and radiance and props to prop, and all of them write
 * additive quads into the one GLOW buffer through camera-facing helpers such as ring, column, rod
 * and puff. radiance also queues hand draws in HANDS, which render draws through separate buffers
 * and then clears, and records each hand's line in HAND_LINE for tick to scatter particles along.
 * The helpers read the static camera field, which render sets before any stroke, so they only give
 * correct geometry inside a render call.
 */
package com.example.mymod.kingarmor.boss.client.arena;

import com.example.mymod.client.Bloom;
import com.example.mymod.client.FxBuffers;
import com.example.mymod.client.LevelStageMatrix;
import com.example.mymod.client.ShaderCompat;
import com.example.mymod.client.rig.RigLoader;
import com.example.mymod.gentleman.entity.GentlemanKnightEntity;
import com.example.mymod.gentleman.entity.KnightMove;
import com.example.mymod.gentleman.lance.LanceSweep;
import com.example.mymod.gentleman.lance.client.CourtRegalia;
import com.example.mymod.kingarmor.boss.ArenaKnightEntity;
import com.example.mymod.kingarmor.boss.ArenaPropEntity;
import com.example.mymod.networking.EmberArenaStatePacket;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderStateShard;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.joml.Vector4f;

/**
 * Client-side additive effects for the arena knight and the arena props: ground
 * marks, light columns, rings, petals and the invoked hand. All strokes go into one
 * emissive buffer that is flushed once per frame.
 */
@Mod.EventBusSubscriber(modid = "fantasyweapons", value = Dist.CLIENT)
public final class ArenaKnightFx {

    // Registers this pass so shader-pack compatibility can replay it later.
    static {
        // Passes render as a callback to ShaderCompat when the class is first initialized, so the
        // registration happens once per class load; render's own first check,
        // ShaderCompat.skipStage, decides for each call whether anything is drawn.
        ShaderCompat.replayInLatePass(ArenaKnightFx::render);
    }

    /** Additive, bloom-targeted quads. */
    private static final RenderType GLOW = Glow.create();
    /**
     * The map gives GLOW its own 131072-byte builder, the same size passed in Glow.create, and a
     * 256-byte builder is the other argument; keeping GLOW in its own entry lets render flush
     * exactly that type once per frame.
     */
    private static final MultiBufferSource.BufferSource BUFFERS =
            MultiBufferSource.m_109900_(
                    Map.of(GLOW, new BufferBuilder(131072)),
                    new BufferBuilder(256));

    /**
     * RGB triples in the 0..1 range, passed as col to vertex, which reads col[0], col[1] and
     * col[2] and takes alpha separately, so each palette entry needs at least three values.
     */
    private static final float[] GOLD  = {1.0f, 0.84f, 0.50f};
    private static final float[] WHITE = {1.0f, 0.96f, 0.86f};
    private static final float[] ROSE  = {1.0f, 0.30f, 0.38f};
    private static final float[] EMBER = {1.0f, 0.45f, 0.25f};

    /** Rose petals. */
    private static final DustParticleOptions PETAL =
            new DustParticleOptions(new Vector3f(0.82f, 0.08f, 0.16f), 1.3f);
    /** Gold dust motes. */
    private static final DustParticleOptions MOTE =
            new DustParticleOptions(new Vector3f(1.0f, 0.86f, 0.50f), 0.9f);

    /* ---- move timings, in seconds ---- */
    private static final float WORD_AT = 3.0f, RISE_AT = 4.0f, TOUCH = 4.5f, ROSES = 4.6f,
            VANISH = 5.6f, GONE = 7.0f, STRIKES = 2.0f, STRIKE_EVERY = 0.40f;

    /** Per knight: the line from the hand's fingertip back along its reach. */
    private static final Map<Integer, Vec3[]> HAND_LINE = new HashMap<>();
    /** Knights whose touch burst has already been spawned for the current invoke. */
    private static final Set<Integer> BLOOMED = new HashSet<>();

    /**
     * The class holds only static state and methods, and the private constructor keeps it from
     * being instantiated.
     */
    private ArenaKnightFx() {}

    private static final class Glow extends RenderType {
        private Glow(String name, VertexFormat format, VertexFormat.Mode mode, int bytes,
                     boolean crumbling, boolean sort, Runnable setup, Runnable clear) {
            super(name, format, mode, bytes, crumbling, sort, setup, clear);
        }

        /**
         * Builds the GLOW render type as quads with a 131072-byte buffer and sorting on;
         * Bloom.output() is one of the state shards passed in, which is where the bloom target in
         * the field's doc comes in.
         */
        static RenderType create() {
            return RenderType.m_173215_("arena_knight_glow", DefaultVertexFormat.f_85815_,
                    VertexFormat.Mode.QUADS, 131072, false, true,
                    RenderType.CompositeState.m_110628_()
                            .m_173292_(RenderStateShard.f_173104_)
                            .m_110685_(RenderStateShard.f_110136_)
                            .m_110661_(RenderStateShard.f_110110_)
                            .m_110675_(Bloom.output())
                            .m_110663_(RenderStateShard.f_110113_)
                            .m_110687_(RenderStateShard.f_110115_)
                            .m_110691_(false));
        }
    }

    /* ---- owner hooks ---- */

    /** Arena knights are fully shown while alive and hidden once dead. */
    public static float vanishing(GentlemanKnightEntity knight, float pt) {
        // Any knight that is not an ArenaKnightEntity always gets 1; an arena knight gets exactly
        // 1 or 0 by m_6084_, never a value in between, and pt plays no part.
        if (knight instanceof ArenaKnightEntity arena) return arena.m_6084_() ? 1f : 0f;
        return 1f;
    }

    /** Dissolve progress of a departing knight's invoke, smoothed from VANISH to GONE. */
    public static float dissolve(GentlemanKnightEntity knight, float pt) {
        // Returns 0 unless the knight is an arena knight that passes m_6084_ and is DEPARTING with
        // move INVOKE; tick also calls this with pt 0 and relies on the 0 result outside that
        // case.
        if (knight instanceof ArenaKnightEntity arena && arena.m_6084_()) {
            if (arena.phase() == ArenaKnightEntity.Phase.DEPARTING
                    && arena.move() == KnightMove.INVOKE) {
                // Maps moveSeconds from VANISH (5.6 s) to GONE (7.0 s) onto 0..1 and clamps
                // outside it; at 6.3 s, t = 0.7 / 1.4 = 0.5.
                float t = Mth.m_14036_((arena.moveSeconds(pt) - VANISH) / (GONE - VANISH),
                        0, 1);
                // Smoothstep t²(3 − 2t), flat at both ends; t = 0.5 gives 0.25 × 2 = 0.5, t = 0.25
                // gives about 0.156.
                return t * t * (3 - 2 * t);
            }
            return 0;
        }
        return 0;
    }

    /** Lance yaw during a wave: wind-up, the sweep itself, then the return swing.
     *  NaN when no wave is running. */
    public static float waveYaw(GentlemanKnightEntity knight, float pt) {
        // A wave counts as running while waveStart is nonzero; otherwise NaN is returned, and
        // since NaN compares unequal to everything, a caller can only detect it with Float.isNaN.
        if (knight instanceof ArenaKnightEntity arena && arena.waveStart() != 0L) {
            int flags = arena.waveFlags();
            // Bit value 2 picks the FINALE timing and the longer return swing; bit value 1 flips
            // the sweep direction by turning the sign factor from +1 to −1 in all three phases.
            boolean duel = (flags & 2) != 0, trick = (flags & 1) != 0;
            LanceSweep.Timing t = duel ? LanceSweep.FINALE : LanceSweep.NORMAL;
            double ray = arena.waveRay(), haste = arena.waveHaste();
            // Elapsed wave time in ticks, counted from waveStart on the level's m_46467_ counter
            // plus pt, then multiplied by haste; with haste 2 a wave started 10 ticks ago counts
            // as 20.
            double el = (arena.m_9236_().m_46467_() - arena.waveStart() + pt) * haste;
            // Wind-up phase: the yaw eases from ray + 90 to ray + 90 − 180·s, with s = −1 for
            // trick and +1 otherwise, so with ray 0 and no trick it goes from 90 to −90.
            if (el < t.windup())
                return (float) (ray + 90 - 180 * (trick ? -1 : 1)
                        * smooth(el / t.windup()));
            // Sweep phase, up to and including t.end(): the angle comes from LanceSweep.angle with
            // the same sign factor and is shifted by −90 here.
            if (el <= t.end())
                return (float) (LanceSweep.angle(t, ray, trick ? -1 : 1, el) - 90);
            // Return swing: eases from ray − 90 back by 180·s until tick 40 for a duel or 17
            // otherwise, then holds; Math.max(1, …) keeps the divisor at least 1 when t.end() is
            // at or past that tick, so the swing then completes within one tick.
            int last = duel ? 40 : 17;
            return (float) (ray - 90 + 180 * (trick ? -1 : 1)
                    * smooth((el - t.end()) / Math.max(1, last - t.end())));
        }
        return Float.NaN;
    }

    // --------------------------------- render ---------------------------------

    private static double smooth(double x) {
        // Clamps first, so callers can pass negative or overlong progress and get 0 or 1; then
        // smoothstep c²(3 − 2c), for example x = 0.25 gives 0.0625 × 2.5 = 0.15625.
        double c = Mth.m_14008_(x, 0, 1);
        return c * c * (3 - 2 * c);
    }

    @SubscribeEvent
    public static void render(RenderLevelStageEvent e) {
        if (ShaderCompat.skipStage()) return;
        // The handler receives every level stage event but draws only at AFTER_WEATHER, so each
        // frame's strokes are emitted once.
        if (e.getStage() != RenderLevelStageEvent.Stage.AFTER_WEATHER) return;

        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null) return;
        // Every camera-facing helper below reads this field, so it must be set before any stroke
        // is emitted.
        camera = mc.f_91063_.m_109153_().m_90583_();
        float pt = e.getPartialTick();

        PoseStack pose = e.getPoseStack();
        pose.m_85836_();
        // Shifts the pose by minus the camera position, so the strokes can pass plain world
        // coordinates to vertex and still land relative to the view.
        pose.m_85837_(-camera.f_82479_, -camera.f_82480_, -camera.f_82481_);
        boolean drew = false;
        // The finally pops the pose and clears HANDS even if a stroke throws, so the pose stack
        // stays balanced and no stale hand is drawn next frame; GLOW is flushed only when some
        // method reported drawing.
        try {
            Matrix4f m4 = LevelStageMatrix.forStage(pose);
            VertexConsumer emissive = BUFFERS.m_6299_(GLOW);
            for (Entity entity : mc.f_91073_.m_104735_()) {
                if (entity instanceof ArenaKnightEntity knight) {
                    // Each stroke method is called for every knight even after an earlier one
                    // returned true, because |= does not short-circuit.
                    drew |= mark(emissive, m4, knight, pt);
                    drew |= plungeBloom(emissive, m4, knight);
                    drew |= motes(emissive, m4, knight, pt);
                    drew |= ascension(emissive, m4, knight, pt);
                    drew |= radiance(emissive, m4, mc, knight, pt);
                } else if (entity instanceof ArenaPropEntity prop && prop.m_6084_()) {
                    drew |= prop(emissive, m4, mc, prop, pt);
                }
            }
            // Hands queued by radiance are drawn after the strokes, through their own buffers.
            if (!HANDS.isEmpty()) {
                // Guarded by the emptiness check so the hand model is loaded only once an invoke
                // has actually queued a hand.
                hands(m4);
            }
        } finally {
            pose.m_85849_();
            HANDS.clear();
            if (drew) BUFFERS.m_109912_(GLOW);
        }
    }

    // --------------------------------- hands ----------------------------------

    /** One hand to draw this frame: fingertip position, reach direction, model scale,
     *  fade-in, touch flash and dissolve. */
    private record HandDraw(Vec3 tip, Vec3 dir, double reach,
                            float grow, float flare, float dissolve) {}

    /**
     * Filled by radiance inside one render call and emptied in render's finally, so it only ever
     * holds the current frame's hands.
     */
    private static final List<HandDraw> HANDS = new ArrayList<>();

    private static final ResourceLocation HAND_TEXTURE =
            new ResourceLocation("fantasyweapons",
                    "textures/entity/gentleman/dulcinea_hand.png");
    private static final ResourceLocation HAND_GLOW =
            new ResourceLocation("fantasyweapons",
                    "textures/entity/gentleman/dulcinea_hand_glow.png");

    /**
     * Null until loadHand first runs; a non-null value marks both the model and HAND_CENTER as
     * ready.
     */
    private static ModelPart hand;
    /** Index fingertip in model units, sampled from the rig when it is loaded. */
    private static Vector3f HAND_CENTER;
    /**
     * radiance reads this before hands calls loadHand in the same frame, so the first frame of the
     * first invoke uses 0.85 and later frames use the fingertip distance from the rig.
     */
    private static double HAND_REACH = 0.85;

    /** Plunge blooms by knight id; each stays for BLOOM_SECONDS of wall-clock time. */
    private static final Map<Integer, Planted> PLANTED = new HashMap<>();
    /**
     * Compared against (now − ms) / 1000 in plungeBloom; the bloom's fade begins at 3.2 − 1.3 =
     * 1.9 s, where smooth((BLOOM_SECONDS − age) / 1.3) starts to drop below 1.
     */
    private static final float BLOOM_SECONDS = 3.2f;

    /** Loads the hand model once and finds the index fingertip through the bone chain. */
    private static void loadHand() {
        // Returns at once after the first successful load, so the rig is read and the fingertip
        // sampled only once.
        if (hand != null) return;
        hand = RigLoader.load("/assets/fantasyweapons/models/entity/dulcinea_hand.json").layer().m_171564_();
        PoseStack ps = new PoseStack();
        ModelPart part = hand;
        // Applies the root transform and then each bone along hand, palm, index_0, index_1,
        // index_2 to the same PoseStack, so the final matrix carries the whole chain down to the
        // last index bone.
        part.m_104299_(ps);
        for (String bone : new String[]{"hand", "palm", "index_0", "index_1", "index_2"}) {
            part = part.m_171324_(bone);
            part.m_104299_(ps);
        }
        // The point (0, 0.1, 0) in the last bone's space, carried to model space by the
        // accumulated matrix, is taken as the fingertip.
        Vector4f tip = new Vector4f(0, 0.1f, 0, 1).mul(ps.m_85850_().m_252922_());
        HAND_CENTER = new Vector3f(tip.x, tip.y, tip.z);
        // The reach is the fingertip's distance from the model origin, in model units; radiance
        // multiplies it by the hand scale to get world lengths.
        HAND_REACH = HAND_CENTER.length();
    }

    /**
     * Turns each queued hand so the model's fingertip axis lies along its dir, scales it by reach
     * and places the fingertip on tip, then draws a textured pass, a glow pass and an enlarged
     * glow shell; both render types are flushed once after the loop.
     */
    private static void hands(Matrix4f m4) {
        loadHand();
        MultiBufferSource.BufferSource buf = FxBuffers.get();
        // Basis around the model's fingertip axis; each hand maps it onto its ray,
        // with the palm turned toward the camera.
        Vector3f from = new Vector3f(HAND_CENTER).normalize();
        // Removes from the x axis its component along the fingertip axis, giving a unit side
        // vector perpendicular to it.
        Vector3f side = new Vector3f(1, 0, 0).sub(new Vector3f(from).mul(from.x)).normalize();
        Vector3f third = new Vector3f(side).cross(from);
        // JOML's three-vector constructor takes the vectors as columns, so srcBasis has columns
        // side, from and third, an orthonormal frame.
        Matrix3f srcBasis = new Matrix3f(side, from, third);
        for (HandDraw h : HANDS) {
            Vector3f dir = new Vector3f((float) h.dir.f_82479_,
                    (float) h.dir.f_82480_, (float) h.dir.f_82481_).normalize();
            // Projects the direction from the tip to the camera onto the plane perpendicular to
            // dir, so the hand can turn toward the viewer without bending its reach axis.
            Vec3 toCam = camera.m_82546_(h.tip);
            Vector3f t = new Vector3f((float) toCam.f_82479_,
                    (float) toCam.f_82480_, (float) toCam.f_82481_);
            t.sub(new Vector3f(dir).mul(t.dot(dir)));
            // When the camera lies on the hand's axis the projection vanishes, and an arbitrary x
            // axis is used so normalize does not divide by zero.
            if (t.lengthSquared() < 1e-6f) t.set(1, 0, 0);
            Vector3f toward = t.normalize().negate();
            Vector3f x = new Vector3f(toward).cross(dir);
            Matrix3f dstBasis = new Matrix3f(toward, dir, x);
            // spin = dstBasis × srcBasisᵀ maps side to toward, from to dir and third to x;
            // srcBasis is orthonormal, so its transpose is its inverse.
            Matrix3f spin = new Matrix3f(dstBasis).mul(new Matrix3f(srcBasis).transpose());
            float scale = (float) h.reach;
            // Order matters: move to the tip, rotate, scale, then shift by −HAND_CENTER so the
            // model's fingertip sits at the local origin and therefore lands exactly on h.tip.
            Matrix4f model = new Matrix4f(m4)
                    .translate((float) h.tip.f_82479_, (float) h.tip.f_82480_, (float) h.tip.f_82481_)
                    .mul(new Matrix4f().set(spin)).scale(scale)
                    .translate(-HAND_CENTER.x, -HAND_CENTER.y, -HAND_CENTER.z);
            PoseStack ps = new PoseStack();
            ps.m_85850_().m_252922_().set(model);
            // The normal matrix is the current model-view rotation combined with spin, matching
            // the rotation applied to the vertices.
            ps.m_85850_().m_252943_().set(new Matrix3f(RenderSystem.getModelViewMatrix()).mul(spin));

            // Textured pass fades out as the dissolve rises.
            float fade = Mth.m_14036_(h.grow * (1f - h.dissolve) * (1f - h.dissolve)
                    * (1f - h.dissolve), 0, 1);
            // Very faint textured passes are skipped entirely; the glow passes below are always
            // drawn.
            if (fade > 0.004f) {
                VertexConsumer c = buf.m_6299_(RenderType.m_110473_(HAND_TEXTURE));
                hand.m_104306_(ps, c, 0xF000F0, OverlayTexture.f_118083_, 1f, 1f, 1f, fade);
            }
            // Glow pass, brightened by the touch flash and by the dissolve.
            float burn = Mth.m_14036_(h.grow * (1f + 0.35f * h.flare) * (1f - h.dissolve) * (1f + 2.5f * h.dissolve), 0, 2);
            VertexConsumer g = buf.m_6299_(RenderType.m_110488_(HAND_GLOW));
            hand.m_104306_(ps, g, 0xF000F0, OverlayTexture.f_118083_, burn, burn, burn, 1f);
            // A slightly larger emissive shell softens the silhouette.
            Vector3f shellPivot = new Vector3f(HAND_CENTER).mul(0.45f);
            PoseStack shell = new PoseStack();
            shell.m_85850_().m_252922_().set(new Matrix4f(model)
                    .translate(shellPivot.x, shellPivot.y, shellPivot.z)
                    .scale(1.045f)
                    .translate(-shellPivot.x, -shellPivot.y, -shellPivot.z));
            // The shell shares the main passes' normal matrix.
            shell.m_85850_().m_252943_().set(ps.m_85850_().m_252943_());
            // The shell is tinted warm, with red, green and blue at 100%, 90% and 70% of 28% of
            // burn.
            float rim = burn * 0.28f;
            hand.m_104306_(shell, g, 0xF000F0, OverlayTexture.f_118083_,
                    rim, rim * 0.9f, rim * 0.7f, 1f);
        }
        // Flushing after the loop batches every queued hand into one draw per render type.
        buf.m_109912_(RenderType.m_110473_(HAND_TEXTURE));
        buf.m_109912_(RenderType.m_110488_(HAND_GLOW));
    }

    /**
     * Top of the MOTION_BLOCKING heightmap for the block column containing x, z; Math.floor keeps
     * negative coordinates in the right column, so −0.5 maps to −1 where a plain cast would give
     * 0.
     */
    private static double ground(Minecraft mc, double x, double z) {
        return mc.f_91073_.m_6924_(Heightmap.Types.MOTION_BLOCKING,
                (int) Math.floor(x), (int) Math.floor(z));
    }

    /** Ground marker at the knight's target: a rose outer ring, a gold warning ring
     *  closing in, a faint disc and a beam from the knight to the spot. */
    private static boolean mark(VertexConsumer c, Matrix4f m4, ArenaKnightEntity knight, float pt) {
        // A markStart of 0 skips the marker; any other value is taken as the tick the mark began
        // and drives the closing rings.
        if (knight.markStart() == 0) return false;
        Minecraft mc = Minecraft.m_91087_();
        Vec3 mark = knight.markPoint();
        // The rings are lifted 0.06 above the heightmap top so they sit just above the block
        // surface.
        double gy = ground(mc, mark.f_82479_, mark.f_82481_) + 0.06;
        double r = knight.markRadius();
        // Age in ticks including the partial tick, so the closing ring moves smoothly between
        // ticks.
        float age = knight.m_9236_().m_46467_() - knight.markStart() + pt;
        // The warning ring closes over eight ticks.
        float gather = Mth.m_14036_(age / 8f, 0, 1);
        // The warning radius shrinks from r to 8% of r; with r = 5 and age 4 ticks, gather is 0.5
        // and warn = 5 × (1 − 0.46) = 2.7.
        double warn = r * (1.0 - 0.92 * gather);
        ring(c, m4, mark.f_82479_, gy, mark.f_82481_, r - 0.3, r, ROSE, 0.55f + 0.4f * gather);
        // Math.max keeps the inner radius from going negative once warn drops below 0.25.
        ring(c, m4, mark.f_82479_, gy, mark.f_82481_, Math.max(0, warn - 0.25), warn, GOLD, 0.4f + 0.5f * gather);
        // The disc sits 0.01 below the rings so they draw over it.
        disc(c, m4, mark.f_82479_, gy - 0.01, mark.f_82481_, r, ROSE, 0.10f + 0.25f * gather);
        // Beam from the knight's middle down to the mark.
        rod(c, m4, knight.m_20318_(pt).m_82520_(0, knight.m_20206_() * 0.5, 0),
                new Vec3(mark.f_82479_, gy, mark.f_82481_), 0.12, GOLD, 0.25f * gather);
        return true;
    }

    /** Ascend: a sky window above the knight, a light column lowering onto it, and
     *  two expanding ground rings. */
    private static boolean ascension(VertexConsumer c, Matrix4f m4, ArenaKnightEntity knight, float pt) {
        // Drawn only while move is ASCEND and for the first 6.4 s of the move.
        if (knight.move() != KnightMove.ASCEND) return false;
        float age = knight.moveSeconds(pt);
        if (age > 6.4f) return false;
        Vec3 feet = knight.m_20318_(pt);
        double apex = 22;
        // grow eases in over the first second and fade eases out over the last 0.8 s (5.6 to 6.4);
        // flash is full between 3.0 and 4.0 s, rising from 2.7 s and gone at 4.6 s.
        float grow = (float) smooth(age / 1.0f);
        float fade = (float) smooth((6.4f - age) / 0.8f);
        // Flash rises from 2.7 s and is gone by 4.6 s.
        float flash = (float) (smooth((age - 2.7f) / 0.3f) * smooth((4.6f - age) / 0.6f));
        // Emissive window hanging high above the knight.
        Vec3 heart = feet.m_82520_(0, apex, 0);
        // The second argument grows from 0.4 to 5.4 with grow and by a further 40% at full flash;
        // the third is a tick-based value whose rate rises from 0.004 to 0.034 per tick as the
        // flash peaks.
        CourtRegalia.window(c, m4, heart,
                (5.0 * grow + 0.4) * (1 + 0.4 * flash),
                (knight.f_19797_ + pt) * (0.004 + 0.03 * flash),
                Math.min(1f, 0.8f + flash) * fade * grow, feet, 0.6f * grow * fade);
        // rise runs from 1.0 to 2.6 s and lowers the column's bottom end from the window 22 blocks
        // up down to the feet, while its top stays at the window.
        double rise = smooth((age - 1.0f) / 1.6f);
        if (rise > 0) {
            double top = heart.f_82480_ - (heart.f_82480_ - feet.f_82480_) * rise;
            // Girth widens up to 2.0 at full flash and, after 4 s, narrows to 25% by 5.6 s.
            double girth = (0.9 + 1.1 * flash) * (age > 4 ? 1.0 - 0.75 * smooth((age - 4) / 1.6f) : 1.0);
            // Three nested columns: a wide faint rose halo, a white body and a thin bright white
            // core.
            column(c, m4, feet.f_82479_, top, heart.f_82480_, feet.f_82481_, girth * 1.8, ROSE, 0.16f * fade);
            column(c, m4, feet.f_82479_, top, heart.f_82480_, feet.f_82481_, girth, WHITE, 0.5f * fade);
            column(c, m4, feet.f_82479_, top, heart.f_82480_, feet.f_82481_, girth * 0.35, WHITE, 0.85f * fade);
        }
        // Two ground rings, at 3 s and 4 s.
        for (float t0 : new float[]{3.0f, 4.0f}) {
            // Each ring expands for 0.9 s after its start time, growing from radii 1.0–1.4 to
            // 8.0–8.8 while its alpha falls from 0.7 to 0.
            float r = (age - t0) / 0.9f;
            if (r > 0 && r < 1) ring(c, m4, feet.f_82479_, feet.f_82480_ + 0.05, feet.f_82481_,
                    1.0 + r * 7.0, 1.4 + r * 7.4, GOLD, 0.7f * (1 - r));
        }
        return true;
    }

    /** Invoke: a huge sky window, a hand reaching down from it toward the knight,
     *  the bloom at the touch, strike columns on enemy units and a light column
     *  over the knight. */
    private static boolean radiance(VertexConsumer c, Matrix4f m4, Minecraft mc,
                                    ArenaKnightEntity knight, float pt) {
        // Drawn only while move is INVOKE, m_6084_ holds and the move is at most 8.2 s old.
        if (knight.move() != KnightMove.INVOKE || !knight.m_6084_()) return false;
        float age = knight.moveSeconds(pt);
        if (age > 8.2f) return false;
        Vec3 feet = knight.m_20318_(pt);
        float size = knight.size(pt);
        float grow = (float) smooth(age / 1.5f);
        float fade = (float) smooth((8.0f - age) / 1.2f);
        // The crown sits 0.3 × size above the knight's height and the sky point 96 blocks above
        // the feet; the hand aims at the crown and the columns rise to the sky point.
        Vec3 crown = feet.m_82520_(0, knight.m_20206_() + 0.3 * size, 0);
        Vec3 sky = feet.m_82520_(0, 96.0, 0);
        // flash reaches full within 0.12 s after TOUCH (4.5 s) and fades over 6.1 to 7.3 s.
        float flash = (float) (smooth((age - TOUCH) / 0.12f) * smooth((7.3f - age) / 1.2f));
        CourtRegalia.window(c, m4, sky, (26.0 * grow + 1.0) * (1.0 + 0.25 * flash),
                (knight.f_19797_ + pt) * (0.003 + 0.02 * flash), Math.min(1f, 0.85f + flash) * grow * fade, feet,
                0.45f * grow * fade);
        // approach runs from 0.6 s to exactly TOUCH at 4.5 s, so the hand arrives at the touch;
        // melt runs from 4.75 to 6.75 s.
        float approach = (float) smooth((age - 0.6f) / 3.9f);
        float melt = (float) smooth((age - TOUCH - 0.25f) / 2.0f);
        // The hand is shown from 0.6 s until melt reaches 1; once it does, the else branch drops
        // HAND_LINE so tick stops scattering particles along it, and before 0.6 s neither branch
        // runs.
        if (age > 0.6f && melt < 1f) {
            // The hand comes from a point beside the window, off the knight's facing.
            Vec3 origin = sky.m_82549_(new Vec3(Mth.m_14031_(knight.m_146908_() * 0.017453292F + 2.2F), 0,
                    -Mth.m_14089_(knight.m_146908_() * 0.017453292F + 2.2F)).m_82490_(34.0))
                    .m_82520_(0, -8.0, 0);
            Vec3 dir = crown.m_82546_(origin).m_82541_();
            // The hand scale is 21 × size and grows 6% while melting; with size 1 and the default
            // HAND_REACH of 0.85, reach is 17.85 blocks.
            double scale = 21.0 * size * (1.0 + 0.06 * melt);
            double reach = HAND_REACH * scale;
            // At approach 0 the tip is reach − 0.05 in front of origin, so the whole hand starts
            // near the origin; at approach 1 it stops 0.05 short of the crown.
            Vec3 tip = crown.m_82546_(dir.m_82490_(
                    (1.0 - approach) * Math.max(0.0, crown.m_82554_(origin) - reach) + 0.05));
            float shown = (float) smooth((age - 0.6f) / 1.0f);
            HANDS.add(new HandDraw(tip, dir, scale, shown, flash, melt));
            float lit = shown * (1f - melt);
            // Stores the line from the tip back past the wrist, the same point as wrist below,
            // keyed by entity id so tick can scatter particles along it.
            HAND_LINE.put(knight.m_19879_(), new Vec3[]{tip, tip.m_82546_(dir.m_82490_(reach + 1.0625 * scale))});
            // The palm glow sits 55% of the reach back from the tip and brightens with the flash.
            Vec3 palm = tip.m_82546_(dir.m_82490_(reach * 0.55));
            puff(c, m4, palm, 0.42 * reach, GOLD, 0.14f * lit * (1f + 2f * flash));
            puff(c, m4, palm, 0.22 * reach, WHITE, 0.18f * lit * (1f + flash));
            // Light trailing back from the wrist.
            Vec3 wrist = tip.m_82546_(dir.m_82490_(reach + 1.0625 * scale));
            // Two trails run 60 blocks back from the wrist, narrow at the wrist and wider at the
            // far end, with alpha only at the wrist so they fade away from the hand.
            taper(c, m4, wrist, wrist.m_82546_(dir.m_82490_(60.0)), 0.06 * scale, 0.22 * scale, GOLD,
                    0.22f * lit);
            taper(c, m4, wrist, wrist.m_82546_(dir.m_82490_(60.0)), 0.03 * scale, 0.11 * scale, WHITE,
                    0.35f * lit);
        } else if (melt >= 1f) {
            HAND_LINE.remove(knight.m_19879_());
        }
        // The touch burst runs from TOUCH until 8.1 s and is given the seconds since the touch.
        if (age >= TOUCH && age < 8.1f) {
            bloom(c, m4, crown, feet, age - TOUCH, size);
        }
        // Strike columns on every unit of the other sides of the arena.
        if (age >= TOUCH && age < 6.5f) {
            // The arena state may be absent; side stays −1 when the knight is not among its units,
            // and then no strike columns are drawn, while with duplicate entries the last match
            // sets the side.
            EmberArenaStatePacket state = EmberArenaClient.state();
            int side = -1;
            if (state != null) {
                for (EmberArenaStatePacket.UnitView unit : state.units()) {
                    if (unit.entityId() == knight.m_19879_()) side = unit.side();
                }
                for (EmberArenaStatePacket.UnitView unit : state.units()) {
                    if (side >= 0 && unit.side() != side
                            && mc.f_91073_.m_6815_(unit.entityId()) instanceof LivingEntity foe
                            && foe.m_6084_()) {
                        // beat repeats every 0.4 s; 0.9 s after the touch it is 2.25 % 1 = 0.25,
                        // so the white column is at 87.5% width and 75% alpha.
                        float beat = (age - TOUCH) / 0.4f % 1f;
                        Vec3 at = foe.m_20318_(pt);
                        column(c, m4, at.f_82479_, at.f_82480_, at.f_82480_ + 40.0, at.f_82481_,
                                1.1 * (1f - beat * 0.5f), WHITE, 0.6f * (1f - beat));
                        column(c, m4, at.f_82479_, at.f_82480_, at.f_82480_ + 40.0, at.f_82481_,
                                2.6, GOLD, 0.16f);
                        ring(c, m4, at.f_82479_, at.f_82480_ + 0.05, at.f_82481_, 0.6 + beat * 2.4,
                                0.9 + beat * 2.6, GOLD, 0.7f * (1f - beat));
                    }
                }
            }
        }
        // After the touch, a white core and a wider gold column join the feet to the sky point,
        // both widening with the flash.
        if (age > TOUCH) {
            column(c, m4, feet.f_82479_, feet.f_82480_, sky.f_82480_, feet.f_82481_,
                    (0.8 + 1.6 * flash) * size, WHITE, 0.6f * fade);
            column(c, m4, feet.f_82479_, feet.f_82480_, sky.f_82480_, feet.f_82481_,
                    (2.2 + 3.0 * flash) * size, GOLD, 0.18f * fade);
        }
        return true;
    }

    /** The burst at the touch: flashes, three layers of camera-facing petals, rays,
     *  ground shock rings and a closing arc. {@code t} is seconds since the touch. */
    private static void bloom(VertexConsumer c, Matrix4f m4, Vec3 crown, Vec3 feet, float t, float size) {
        // flare falls from 1 to 0 over the first 0.8 s after the touch and drives the white flash.
        float flare = (float) Math.max(0.0, 1.0 - t / 0.8);
        puff(c, m4, crown, (5.0 + 14.0 * (1f - flare)) * size / 2.0 * 2.0, WHITE, flare);
        // The gold halo starts at radius 15 and grows 22.5 blocks per second while fading out over
        // 2.4 s.
        puff(c, m4, crown, 30.0 * (0.5f + t * 0.75f), GOLD, 0.35f * (float) Math.max(0.0, 1.0 - t / 2.4));
        // open unfolds the petals over 1.2 s; fade holds until 1.7 s and reaches 0 at 3.6 s.
        double open = smooth(t / 1.2f);
        float fade = (float) smooth((3.6f - t) / 1.9f);
        float[][] palette = {ROSE, GOLD, WHITE};
        int[] count = {10, 8, 6};
        double[] reach = {22.0, 15.0, 8.0};
        // Three layers: 10 rose petals reaching 22, 8 gold reaching 15 and 6 white reaching 8,
        // each offset 0.37 rad from the previous one and turning at 0.18, 0.10 and 0.02 rad/s.
        for (int layer = 0; layer < 3; layer++) {
            double turn = layer * 0.37 + t * (0.18 - 0.08 * layer);
            for (int i = 0; i < count[layer]; i++) {
                double around = turn + i * Math.PI * 2 / count[layer];
                // Each petal's length varies by up to 8% with sin(i × 1.7), and its width is 38%
                // of that length.
                double length = reach[layer] * open * (0.92 + 0.08 * Math.sin(i * 1.7));
                petal(c, m4, crown, around, length, length * 0.38, palette[layer], (0.26f + 0.07f * layer) * fade);
            }
        }
        // Sixteen rays spaced π/8 apart start 0.2 rad round, get a vertical tilt of sin(3a) × 0.35
        // + 0.15 before normalizing, stretch from 10 to 70 blocks as open rises, and fade over 2.6
        // s.
        float rays = (float) Math.max(0.0, 1.0 - t / 2.6);
        for (int i = 0; i < 16; i++) {
            double a = i * Math.PI / 8.0 + 0.2;
            rod(c, m4, crown,
                    crown.m_82549_(new Vec3(Math.cos(a), Math.sin(a * 3.0) * 0.35 + 0.15, Math.sin(a)).m_82541_()
                            .m_82490_(10.0 + 60.0 * open)), 0.35 * (1f + rays), WHITE, 0.55f * rays);
        }
        // Three ground shock rings start 0.4 s apart and each lasts 3 s, its radius growing from 4
        // by 24 per second; the first is white and the rest gold.
        for (int i = 0; i < 3; i++) {
            float wave = t - i * 0.4f;
            if (wave < 0 || wave > 3f) continue;
            double r = 4.0 + wave * 24.0;
            ring(c, m4, feet.f_82479_, feet.f_82480_ + 0.06, feet.f_82481_, r, r + 1.2,
                    i == 0 ? WHITE : GOLD, 0.65f * (1f - wave / 3f));
        }
        // With fill 1 the arc draws as a full ring, widening from radius 3 to 23 as the petals
        // open.
        arcFacing(c, m4, crown, 3.0 + open * 20.0, 0.8, 1f, GOLD, 0.6f * rays);
    }

    /**
     * Where a bloom was planted, the wall-clock millisecond it was planted, and half the knight's
     * height as its size.
     */
    private record Planted(Vec3 at, long ms, float size) {}

    /** Plunge impact: a rose bloom planted on the ground where the knight lands,
     *  kept for BLOOM_SECONDS of wall-clock time. */
    private static boolean plungeBloom(VertexConsumer c, Matrix4f m4, ArenaKnightEntity knight) {
        long now = Util.m_137550_();
        Planted p = PLANTED.get(knight.m_19879_());
        // The first PLUNGE frame with no entry plants a bloom; the entry is removed only after the
        // move ends and BLOOM_SECONDS have passed, so a plunge that starts before that keeps the
        // earlier spot and time.
        if (knight.move() == KnightMove.PLUNGE) {
            if (p == null) {
                Vec3 aim = knight.markPoint();
                double x = aim.f_82479_, z = aim.f_82481_;
                // Falls back to the knight's own x, z when the mark is at x = z = 0 or when
                // m_82531_ from the mark to the knight's x, z at the mark's height exceeds 64.
                if ((x == 0 && z == 0) || aim.m_82531_(knight.m_20185_(), aim.f_82480_, knight.m_20189_()) > 64) {
                    x = knight.m_20185_(); z = knight.m_20189_();
                }
                Vec3 at = new Vec3(x, ground(Minecraft.m_91087_(), x, z), z);
                p = new Planted(at, now, knight.m_20206_() / 2f);
                PLANTED.put(knight.m_19879_(), p);
            }
        } else if (p != null && (now - p.ms) / 1000f > BLOOM_SECONDS) {
            PLANTED.remove(knight.m_19879_());
            return false;
        }
        if (p == null) return false;
        float age = (now - p.ms) / 1000f;
        if (age > BLOOM_SECONDS) return false;
        Vec3 base = p.at.m_82520_(0, 0.08, 0);
        // Heights are scaled with size, but never below 1, so a small knight still gets a
        // full-size bloom.
        double scale = Math.max(1, p.size);
        // grow eases out cubically over 0.9 s, so at 0.45 s it is already 1 − 0.5³ = 0.875.
        double grow = 1 - Math.pow(1 - Math.min(1, age / 0.9), 3);
        double open = Math.min(1, age / 0.22);
        double fade = smooth((BLOOM_SECONDS - age) / 1.3);
        // After 1.9 s the petals drift outward and upward.
        double wilt = Math.max(0.0, age - 1.9) * 1.6;
        // detonation falls from 1 to 0 over 0.45 s, driving the impact flash and the brief
        // widening of the gold column.
        float detonation = (float) Math.max(0, 1 - age / 0.45);

        // Impact flash and two light columns.
        puff(c, m4, base.m_82520_(0, 1.0, 0), 3.0 + 6.0 * (1 - detonation), WHITE, 0.9f * detonation);
        column(c, m4, base.f_82479_, base.f_82480_, base.f_82480_ + 5.5 * scale,
                base.f_82481_, 0.5 * (1 + detonation), GOLD, 0.45f * (float) fade);
        column(c, m4, base.f_82479_, base.f_82480_, base.f_82480_ + 6.5 * scale,
                base.f_82481_, 0.12, WHITE, 0.85f * (float) fade);

        float[][] palette = {ROSE, GOLD, WHITE};
        int[] count = {9, 7, 5};
        double[] reach = {7.2, 5.0, 3.0}, curve = {0.18, 0.12, 0.06};
        double[] lift = {1.25, 0.95, 0.6};
        for (int ring = 0; ring < 3; ring++) {
            // Each inner ring lags by 0.08 of grow and is rescaled to reach 1 together; for ring 2
            // at grow 0.5 this gives (0.5 − 0.16) / 0.84 ≈ 0.40.
            double delayed = Math.max(0, Math.min(1, (grow - ring * 0.08) / (1 - ring * 0.08)));
            double turn = ring * 0.45 + age * (0.12 - ring * 0.05);
            for (int i = 0; i < count[ring]; i++) {
                double around = turn + i * Math.PI * 2 / count[ring];
                double length = reach[ring] * scale * open * (0.90 + 0.10 * Math.sin(i * 2.3 + ring));
                // Start nearly vertical, then let each curved petal peel over into
                // an open crown.
                double startCurve = curve[ring] + (lift[ring] - 0.15 - curve[ring]) * delayed;
                // The bend angles are measured from vertical: for ring 0 the lower leg opens from
                // 0.18 to 1.10 rad and the upper leg from 0.43 to 1.45 rad as delayed goes from 0
                // to 1.
                double endCurve = curve[ring] + 0.25 + (lift[ring] + 0.20 - curve[ring] - 0.25) * delayed;
                Vec3 radial = new Vec3(Math.cos(around), 0, Math.sin(around));
                Vec3 side = new Vec3(-Math.sin(around), 0, Math.cos(around));
                // The sine goes to the outward part and the cosine to the height, so an angle of 0
                // points straight up.
                Vec3 leg0 = radial.m_82490_(Math.sin(startCurve)).m_82520_(0, Math.cos(startCurve), 0);
                Vec3 leg1 = radial.m_82490_(Math.sin(endCurve)).m_82520_(0, Math.cos(endCurve), 0);
                // After 1.9 s each petal's base moves outward by twice wilt and up by wilt; at 2.4
                // s wilt is 0.8, so the base is 1.6 out and 0.8 up.
                Vec3 a = base.m_82549_(radial.m_82490_(0.3 * ring)).m_82549_(radial.m_82490_(wilt * 2)).m_82520_(0, wilt, 0);
                Vec3 b = a.m_82549_(leg0.m_82490_(length * 0.55));
                Vec3 tip = b.m_82549_(leg1.m_82490_(length * 0.45));
                // Petal width is 62%, 57% and 52% of length for the three rings, and alpha rises
                // from 0.34 to 0.50 inward.
                double width = length * (0.62 - ring * 0.05);
                float shade = (0.34f + 0.08f * ring) * (float) fade;
                bloomPetal(c, m4, a, b, tip, side.m_82490_(width / 2), palette[ring], shade);
                rod(c, m4, a, b, 0.05 * scale, WHITE, 0.35f * shade);
            }
        }

        // Three rings start 0.18 s apart and each expands for 1.4 s, easing out to radius 9 while
        // its band thins from 0.5 to 0.15.
        for (int ring = 0; ring < 3; ring++) {
            float age2 = age - ring * 0.18f;
            if (age2 < 0 || age2 > 1.4f) continue;
            double r = 1.0 + 8.0 * (1 - Math.pow(1 - age2 / 1.4, 2));
            ring(c, m4, base.f_82479_, base.f_82480_, base.f_82481_, r, r + 0.5 - 0.25 * age2,
                    ring == 0 ? WHITE : ring == 1 ? GOLD : ROSE, 0.7f * (1 - age2 / 1.4f));
        }
        // The gold ground disc widens from radius 3.5 to 7.5 as grow goes from 0 to 1.
        disc(c, m4, base.f_82479_, base.f_82480_, base.f_82481_, 3.5 + 4.0 * grow, GOLD, 0.18f * (float) fade);
        return true;
    }

    /** Gold motes arranged in an arc in front of the knight, one per stored mote,
     *  joined by a faint rose line. Hidden in first person for the knight itself. */
    private static boolean motes(VertexConsumer c, Matrix4f m4, ArenaKnightEntity knight, float pt) {
        int motes = knight.motes();
        // Nothing is drawn when the knight has no motes, when m_6084_ is false or when it is
        // DEPARTING.
        if (motes <= 0 || !knight.m_6084_() || knight.phase() == ArenaKnightEntity.Phase.DEPARTING) return false;
        if (knight == Minecraft.m_91087_().m_91288_() && Minecraft.m_91087_().f_91066_.m_92176_().m_90612_()) {
            return false;
        }
        // Seconds at 20 ticks per second, used for the bob, wobble and pulse waves.
        double time = (knight.f_19797_ + pt) / 20.0;
        // The yaw is interpolated between the two rotation fields by pt and converted to radians;
        // forward and right are then perpendicular unit vectors in the horizontal plane.
        float yaw = Mth.m_14189_(pt, knight.f_20884_, knight.f_20883_) * 0.017453292F;
        Vec3 forward = new Vec3(Mth.m_14031_(yaw), 0, -Mth.m_14089_(yaw));
        Vec3 right = new Vec3(Mth.m_14089_(yaw), 0, Mth.m_14031_(yaw));
        double size = knight.size(pt);
        // The arc's centre is the interpolated position at 62% of the knight's height, 0.55 × size
        // ahead.
        Vec3 center = new Vec3(Mth.m_14139_(pt, knight.f_19854_, knight.m_20185_()),
                Mth.m_14139_(pt, knight.f_19855_, knight.m_20186_()),
                Mth.m_14139_(pt, knight.f_19856_, knight.m_20189_())).m_82520_(0, knight.m_20206_() * 0.62, 0)
                .m_82549_(forward.m_82490_(0.55 * size));
        // The spread grows 0.32 rad per mote and is capped at about 3.77 rad, a cap first hit at
        // 11 motes; three motes spread over 1.51 rad.
        double spread = Math.min(3.7699111843077517, 0.55 + 0.32 * motes);
        // The radius grows 0.08 per mote up to six motes and then stays fixed.
        double radius = (0.9 + 0.08 * Math.min(motes, 6)) * size;
        for (int i = 0; i < motes; i++) {
            // Motes spread evenly from −spread/2 to +spread/2, with a lone mote placed in the
            // middle; the −π/2 shift together with the negated sine puts that middle position
            // directly above the centre.
            double a = -spread / 2 + spread * (motes == 1 ? 0.5 : (double) i / (motes - 1))
                    + 0.18 * Math.sin(time * 0.7 + i * 1.3) - Math.PI / 2;
            double bob = 0.08 * Math.sin(time * 2.1 + i * 2.4);
            Vec3 at = center.m_82549_(right.m_82490_(Math.cos(a) * radius))
                    .m_82520_(0, -Math.sin(a) * radius * 0.85 + bob, 0)
                    .m_82549_(forward.m_82490_(0.15 * Math.sin(time * 1.3 + i)));
            float pulse = (float) (0.75 + 0.25 * Math.sin(time * 3.0 + i * 1.9));
            puff(c, m4, at, 0.55 * size, GOLD, 0.22f * pulse);
            puff(c, m4, at, 0.22 * size, WHITE, 0.75f * pulse);
            // Each mote gets a short tail back toward the arc, 0.25 rad behind it.
            double trail = a - 0.25;
            rod(c, m4, at,
                    center.m_82549_(right.m_82490_(Math.cos(trail) * radius))
                            .m_82520_(0, -Math.sin(trail) * radius * 0.85 + bob, 0), 0.05 * size, GOLD, 0.35f * pulse);
        }
        // With more than one mote, a 16-segment rose arc joins them, with no wobble or bob.
        if (motes > 1) {
            Vec3 prev = null;
            for (int i = 0; i <= 16; i++) {
                double a = -spread / 2 + spread * i / 16.0 - Math.PI / 2;
                Vec3 at = center.m_82549_(right.m_82490_(Math.cos(a) * radius))
                        .m_82520_(0, -Math.sin(a) * radius * 0.85, 0);
                if (prev != null) {
                    rod(c, m4, prev, at, 0.02 * size, ROSE, 0.18f);
                }
                prev = at;
            }
        }
        return true;
    }

    private static void bloomPetal(VertexConsumer c, Matrix4f m4, Vec3 a, Vec3 b, Vec3 tip,
                                   Vec3 side, float[] col, float a0) {
        // Near-zero alphas are skipped before any vertex is written.
        if (a0 <= 0.003f) return;
        // Four quads fanning from the base through the widening edges to the tip,
        // fading toward the outside.
        Vec3 m1 = b.m_165921_(tip, 0.45), m2 = b.m_165921_(tip, 0.82);
        Vec3 b1 = b.m_82549_(side.m_82490_(1.15)), b2 = b.m_82546_(side.m_82490_(1.15));
        Vec3 m1a = m1.m_82549_(side.m_82490_(1.1)), m1b = m1.m_82546_(side.m_82490_(1.1));
        Vec3 t1 = m2.m_82549_(side.m_82490_(0.7)), t2 = m2.m_82546_(side.m_82490_(0.7));
        // All four quads fan out from a; the first and last repeat a, so they draw as triangles.
        quad4(c, m4, a, b1, m1a, a, col, a0, a0 * 0.7f, a0 * 0.5f, a0);
        quad4(c, m4, a, m1a, t1, tip, col, a0, a0 * 0.5f, a0 * 0.25f, a0 * 0.05f);
        quad4(c, m4, a, tip, t2, m1b, col, a0, a0 * 0.05f, a0 * 0.25f, a0 * 0.5f);
        quad4(c, m4, a, m1b, b2, a, col, a0, a0 * 0.5f, a0 * 0.7f, a0);
    }

    /** One quad with its own alpha at each corner. */
    private static void quad4(VertexConsumer c, Matrix4f m4, Vec3 a, Vec3 b, Vec3 d, Vec3 e,
                              float[] col, float a1, float a2, float a3, float a4) {
        // GLOW draws QUADS, so every four vertex calls make one quad; each helper here writes a
        // multiple of four vertices, and any new one must do the same.
        vertex(c, m4, a.f_82479_, a.f_82480_, a.f_82481_, col, a1);
        vertex(c, m4, b.f_82479_, b.f_82480_, b.f_82481_, col, a2);
        vertex(c, m4, d.f_82479_, d.f_82480_, d.f_82481_, col, a3);
        vertex(c, m4, e.f_82479_, e.f_82480_, e.f_82481_, col, a4);
    }

    private static void petal(VertexConsumer c, Matrix4f m4, Vec3 origin, double bend,
                              double length, double width, float[] col, float a0) {
        // Faint or very short petals are skipped.
        if (a0 <= 0.003f || length < 0.05) return;
        Vec3 toCamera = camera.m_82546_(origin);
        // right is horizontal and faces across the view; when the camera is straight above or
        // below the origin the cross product vanishes, and the x axis is used instead.
        Vec3 right = new Vec3(0, 1, 0).m_82537_(toCamera);
        if (right.m_82556_() < 1e-6) right = new Vec3(1, 0, 0);
        right = right.m_82541_();
        Vec3 face = toCamera.m_82537_(right).m_82541_();
        // outward and cross turn right and face by bend within the camera-facing plane, so each
        // petal points around the crown like a clock hand.
        Vec3 outward = right.m_82490_(Math.cos(bend)).m_82549_(face.m_82490_(Math.sin(bend)));
        Vec3 cross = right.m_82490_(-Math.sin(bend)).m_82549_(face.m_82490_(Math.cos(bend)));
        Vec3 tip = origin.m_82549_(outward.m_82490_(length));
        Vec3 edge0 = origin.m_82549_(outward.m_82490_(length * 0.5)).m_82549_(cross.m_82490_(width / 2));
        Vec3 edge1 = origin.m_82549_(outward.m_82490_(length * 0.5)).m_82546_(cross.m_82490_(width / 2));
        // A diamond: opaque at the origin, 35% alpha at the mid edges and clear at the tip.
        vertex(c, m4, origin.f_82479_, origin.f_82480_, origin.f_82481_, col, a0);
        vertex(c, m4, edge0.f_82479_, edge0.f_82480_, edge0.f_82481_, col, a0 * 0.35f);
        vertex(c, m4, tip.f_82479_, tip.f_82480_, tip.f_82481_, col, 0);
        vertex(c, m4, edge1.f_82479_, edge1.f_82480_, edge1.f_82481_, col, a0 * 0.35f);
    }

    /** Arena props. The dais shows its health as a flat arc with embers rising as it
     *  burns; other props draw a beam to their owner and a camera-facing health arc. */
    private static boolean prop(VertexConsumer c, Matrix4f m4, Minecraft mc,
                                ArenaPropEntity prop, float pt) {
        // Health fraction clamped to 0..1, with Math.max keeping the divisor at least 1.
        float hp = Mth.m_14036_(prop.m_21223_() / Math.max(1, prop.m_21233_()), 0, 1);
        Vec3 at = prop.m_20318_(pt);
        if (prop.kind() == ArenaPropEntity.Kind.DAIS) {
            float burnt = 1 - hp;
            double y = at.f_82480_ + 2.03, r = 1.78;
            // The dais arc starts at −π/2 and covers the health fraction of a full turn, gold
            // above 35% health and ember at or below it.
            arcFlat(c, m4, at.f_82479_, y, at.f_82481_, r, 0.12, -Math.PI / 2,
                    -Math.PI / 2 + Math.PI * 2 * hp, hp > 0.35f ? GOLD : EMBER, 0.75f);
            // One ember rod per ninth burnt: at burnt 0.5, rods 0 to 4 are drawn and the loop
            // stops at 5/9; at full health rod 0 is still emitted, but at alpha 0.
            for (int i = 0; i < 9; i++) {
                if (burnt < i / 9f) break;
                // Rods step 2.4 rad round the dais, and their tops cycle through heights 0.9, 1.25
                // and 1.6 with i % 3.
                double a = i * 2.4;
                rod(c, m4, new Vec3(at.f_82479_ + Math.cos(a) * 1.5, at.f_82480_ + 0.05,
                                at.f_82481_ + Math.sin(a) * 1.5),
                        new Vec3(at.f_82479_ + Math.cos(a + 0.2) * 1.52, at.f_82480_ + 0.9 + i % 3 * 0.35,
                                at.f_82481_ + Math.sin(a + 0.2) * 1.52), 0.06, EMBER, 0.75f * burnt);
            }
            return true;
        }
        // A pulsing beam to the owner: ember for valor props, gold otherwise.
        if (mc.f_91073_.m_6815_(prop.ownerEntityId()) instanceof LivingEntity owner) {
            Vec3 top = at.m_82520_(0, 1.3, 0);
            Vec3 heart = owner.m_20318_(pt).m_82520_(0, owner.m_20206_() * 0.6, 0);
            // breathe swings between 0.25 and 0.85; the wide rod is a faint halo and the narrow
            // one the bright core.
            float breathe = 0.55f + 0.30f * Mth.m_14031_((prop.f_19797_ + pt) * 0.15f);
            float[] col = prop.kind() == ArenaPropEntity.Kind.VALOR ? EMBER : GOLD;
            rod(c, m4, top, heart, 0.28, col, 0.14f * breathe);
            rod(c, m4, top, heart, 0.05, col, 0.6f * breathe);
        }
        // Health arc above the prop; turns ember below 35%.
        arcFacing(c, m4, at.m_82520_(0, 2.35, 0), 0.42, 0.07, hp,
                hp > 0.35f ? GOLD : EMBER, 0.85f);
        return true;
    }

    @SubscribeEvent
    public static void tick(TickEvent.ClientTickEvent e) {
        // Works once per tick in the END phase and not at all when the level is null or m_91104_
        // is true.
        if (e.phase != TickEvent.Phase.END) return;
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null || mc.m_91104_()) return;
        RandomSource r = mc.f_91073_.f_46441_;
        for (Entity en : mc.f_91073_.m_104735_()) {
            if (!(en instanceof ArenaKnightEntity knight) || !knight.m_6084_()) continue;
            // Uses moveSeconds with partial 0, so the thresholds here are checked on whole ticks.
            float seconds = knight.moveSeconds(0);
            double h = knight.m_20206_();
            // Gold motes drifting down during the ascent.
            if (knight.move() == KnightMove.ASCEND && seconds > 1.0f && seconds < 5.5f) {
                // Three motes per tick from 1 to 5.5 s, spawned 8 to 16 blocks above the knight
                // within 1.5 blocks each way and falling at 0.4.
                for (int i = 0; i < 3; i++) {
                    mc.f_91073_.m_7106_(MOTE,
                            knight.m_20185_() + (r.m_188500_() - 0.5) * 3,
                            knight.m_20186_() + 8 + r.m_188500_() * 8, knight.m_20189_() + (r.m_188500_() - 0.5) * 3,
                            0, -0.4, 0);
                }
            }
            // One burst of petals, motes and sparks when the touch lands.
            if (knight.move() == KnightMove.INVOKE && seconds >= TOUCH && BLOOMED.add(knight.m_19879_())) {
                // BLOOMED.add returns false once the id is present, so the burst fires on the
                // first tick at or after TOUCH and not again until the move changes.
                Vec3 hand = knight.m_20182_().m_82520_(0, h + 0.3 * knight.size(0), 0);
                for (int i = 0; i < 260; i++) {
                    // The elevation ranges from −0.32π to 0.48π, so most particles go upward, at
                    // speeds of 0.4 to 1.5; every third one is a mote.
                    double a = r.m_188500_() * Math.PI * 2, b = (r.m_188500_() - 0.4) * Math.PI * 0.8;
                    double v = 0.4 + r.m_188500_() * 1.1;
                    mc.f_91073_.m_7106_(i % 3 == 0 ? MOTE : PETAL, hand.f_82479_, hand.f_82480_, hand.f_82481_,
                            Math.cos(a) * Math.cos(b) * v, Math.sin(b) * v + 0.1, Math.sin(a) * Math.cos(b) * v);
                }
                // Eighty extra sparks fly out horizontally at 0.6 with a small vertical spread.
                for (int i = 0; i < 80; i++) {
                    double a = r.m_188500_() * Math.PI * 2;
                    mc.f_91073_.m_7106_(ParticleTypes.f_123810_, hand.f_82479_, hand.f_82480_, hand.f_82481_,
                            Math.cos(a) * 0.6, (r.m_188500_() - 0.3) * 0.6, Math.sin(a) * 0.6);
                }
            }
            // Petals and motes scattered along the hand's line.
            Vec3[] ray = HAND_LINE.get(knight.m_19879_());
            // After the touch, 24 particles per tick along the stored hand line, jittered up to 2
            // blocks each way; the usable share of the line grows from 20% to all of it over 0.96
            // s.
            if (knight.move() == KnightMove.INVOKE && seconds > TOUCH && ray != null) {
                for (int i = 0; i < 24; i++) {
                    Vec3 at = ray[0].m_165921_(ray[1], r.m_188500_() * Math.min(1, (seconds - TOUCH) / 1.2 + 0.2))
                            .m_82520_((r.m_188500_() - 0.5) * 4, (r.m_188500_() - 0.5) * 4, (r.m_188500_() - 0.5) * 4);
                    mc.f_91073_.m_7106_(i % 4 == 0 ? PETAL : MOTE, at.f_82479_, at.f_82480_, at.f_82481_,
                            (r.m_188500_() - 0.5) * 0.2, 0.05 + r.m_188500_() * 0.15, (r.m_188500_() - 0.5) * 0.2);
                }
            }
            // Dissolving into petals, on the vanish's own curve.
            if (knight.move() != KnightMove.INVOKE) BLOOMED.remove(knight.m_19879_());
            // The preceding line removes the id from BLOOMED on any tick the move is not INVOKE,
            // which re-arms the burst; from 4.6 to 7.2 s, 18 petals per tick rise around the
            // knight.
            if (knight.move() == KnightMove.INVOKE && seconds > ROSES && seconds < 7.2f) {
                float gone = dissolve(knight, 0);
                for (int i = 0; i < 18; i++) {
                    double surge = knight.m_20186_();
                    // While dissolve is 0 the petals stay in the bottom 15% of the height; once it
                    // rises they gather near that fraction of the height, jittered by −0.15 to
                    // +0.1 and clamped.
                    double lift = gone <= 0 ? 0.15 * r.m_188500_() : Mth.m_14008_(gone + (r.m_188500_() - 0.6) * 0.25, 0, 1);
                    mc.f_91073_.m_7106_(PETAL,
                            knight.m_20185_() + (r.m_188500_() - 0.5) * knight.m_20205_() * 1.4,
                            surge + h * lift,
                            knight.m_20189_() + (r.m_188500_() - 0.5) * knight.m_20205_() * 1.4,
                            (r.m_188500_() - 0.5) * 0.1, 0.05 + r.m_188500_() * 0.1, (r.m_188500_() - 0.5) * 0.1);
                }
                // On about one tick in three a single spark rises from a random height on the
                // knight.
                if (r.m_188503_(3) == 0) {
                    mc.f_91073_.m_7106_(ParticleTypes.f_123810_, knight.m_20185_(),
                            knight.m_20186_() + h * r.m_188500_(), knight.m_20189_(), 0, 0.12, 0);
                }
            }
        }
    }

    // ----------------- shared additive geometry (camera-facing) ------------------

    private static Vec3 camera = Vec3.f_82478_;

    /**
     * Alpha is clamped to 0..1 here, so callers may pass products above 1, such as a flash-boosted
     * alpha, without further checks.
     */
    private static void vertex(VertexConsumer c, Matrix4f m4, double x, double y, double z,
                               float[] col, float a) {
        c.m_252986_(m4, (float) x, (float) y, (float) z)
                .m_85950_(col[0], col[1], col[2], Mth.m_14036_(a, 0, 1)).m_5752_();
    }

    /**
     * Forty quads in the horizontal plane at y, each spanning inner to outer radius.
     */
    private static void ring(VertexConsumer c, Matrix4f m4, double x, double y, double z,
                             double inner, double outer, float[] col, float a) {
        int slices = 40;
        for (int i = 0; i < slices; i++) {
            double a0 = Math.PI * 2 * i / slices, a1 = Math.PI * 2 * (i + 1) / slices;
            vertex(c, m4, x + Math.cos(a0) * inner, y, z + Math.sin(a0) * inner, col, a);
            vertex(c, m4, x + Math.cos(a0) * outer, y, z + Math.sin(a0) * outer, col, a);
            vertex(c, m4, x + Math.cos(a1) * outer, y, z + Math.sin(a1) * outer, col, a);
            vertex(c, m4, x + Math.cos(a1) * inner, y, z + Math.sin(a1) * inner, col, a);
        }
    }

    /** A flat horizontal arc band from {@code from} to {@code to} radians. */
    private static void arcFlat(VertexConsumer c, Matrix4f m4, double x, double y, double z,
                                double r, double band, double from, double to, float[] col, float a) {
        // Forty slices per full turn of span with a minimum of two; a half-health arc spans π and
        // gets 20 slices, and Math.abs lets the span run either way.
        int slices = Math.max(2, (int) (Math.abs(to - from) / (Math.PI * 2) * 40));
        for (int i = 0; i < slices; i++) {
            double a0 = from + (to - from) * i / slices, a1 = from + (to - from) * (i + 1) / slices;
            vertex(c, m4, x + Math.cos(a0) * (r - band), y, z + Math.sin(a0) * (r - band), col, a);
            vertex(c, m4, x + Math.cos(a0) * r, y, z + Math.sin(a0) * r, col, a);
            vertex(c, m4, x + Math.cos(a1) * r, y, z + Math.sin(a1) * r, col, a);
            vertex(c, m4, x + Math.cos(a1) * (r - band), y, z + Math.sin(a1) * (r - band), col, a);
        }
    }

    /** A gauge arc facing the camera, starting at the top: a faint full ring behind
     *  the part filled by {@code fill}. */
    private static void arcFacing(VertexConsumer c, Matrix4f m4, Vec3 at, double r, double band,
                                  float fill, float[] col, float a) {
        // Pass 0 draws the full ring at 18% alpha and pass 1 the filled part, both clockwise from
        // the top as seen from the camera; fill 0.5 gives 12 slices, and fill 0 still emits one
        // zero-width slice.
        Vec3 toCam = camera.m_82546_(at);
        Vec3 right = new Vec3(0, 1, 0).m_82537_(toCam);
        if (right.m_82556_() < 1e-6) right = new Vec3(1, 0, 0);
        right = right.m_82541_();
        Vec3 up = toCam.m_82537_(right).m_82541_();
        int slices = 24;
        for (int pass = 0; pass < 2; pass++) {
            float f = pass == 0 ? 1 : fill;
            float alpha = pass == 0 ? a * 0.18f : a;
            int sl = Math.max(1, (int) (slices * f));
            for (int i = 0; i < sl; i++) {
                double a0 = Math.PI / 2 - Math.PI * 2 * f * i / sl;
                double a1 = Math.PI / 2 - Math.PI * 2 * f * (i + 1) / sl;
                Vec3 i0 = at.m_82549_(right.m_82490_(Math.cos(a0) * (r - band))).m_82549_(up.m_82490_(Math.sin(a0) * (r - band)));
                Vec3 o0 = at.m_82549_(right.m_82490_(Math.cos(a0) * r)).m_82549_(up.m_82490_(Math.sin(a0) * r));
                Vec3 o1 = at.m_82549_(right.m_82490_(Math.cos(a1) * r)).m_82549_(up.m_82490_(Math.sin(a1) * r));
                Vec3 i1 = at.m_82549_(right.m_82490_(Math.cos(a1) * (r - band))).m_82549_(up.m_82490_(Math.sin(a1) * (r - band)));
                vertex(c, m4, i0.f_82479_, i0.f_82480_, i0.f_82481_, col, alpha);
                vertex(c, m4, o0.f_82479_, o0.f_82480_, o0.f_82481_, col, alpha);
                vertex(c, m4, o1.f_82479_, o1.f_82480_, o1.f_82481_, col, alpha);
                vertex(c, m4, i1.f_82479_, i1.f_82480_, i1.f_82481_, col, alpha);
            }
        }
    }

    private static void disc(VertexConsumer c, Matrix4f m4, double x, double y, double z,
                             double r, float[] col, float a) {
        // Twenty fan quads, each repeating the centre so it draws as a triangle, with alpha a at
        // the centre and 0.3a at the rim.
        int slices = 20;
        for (int i = 0; i < slices; i++) {
            double a0 = Math.PI * 2 * i / slices, a1 = Math.PI * 2 * (i + 1) / slices;
            vertex(c, m4, x, y, z, col, a);
            vertex(c, m4, x + Math.cos(a0) * r, y, z + Math.sin(a0) * r, col, a * 0.3f);
            vertex(c, m4, x + Math.cos(a1) * r, y, z + Math.sin(a1) * r, col, a * 0.3f);
            vertex(c, m4, x, y, z, col, a);
        }
    }

    /** A vertical ribbon that turns about its axis to face the camera. */
    private static void column(VertexConsumer c, Matrix4f m4, double x, double bottom, double top,
                               double z, double width, float[] col, float a) {
        // Only the horizontal direction to the camera is used, so the ribbon stays vertical;
        // straight above the centre line it falls back to the x axis.
        Vec3 toCam = new Vec3(camera.f_82479_ - x, 0, camera.f_82481_ - z);
        Vec3 across = toCam.m_82556_() < 1e-6 ? new Vec3(width, 0, 0)
                : new Vec3(-toCam.f_82481_, 0, toCam.f_82479_).m_82541_().m_82490_(width);
        // Two quads share the centre line, bright at the bottom (a) and dimmer at the top (0.3a),
        // and fade to 0 at both outer edges, so width is the half-width.
        vertex(c, m4, x - across.f_82479_, bottom, z - across.f_82481_, col, 0);
        vertex(c, m4, x, bottom, z, col, a);
        vertex(c, m4, x, top, z, col, a * 0.3f);
        vertex(c, m4, x - across.f_82479_, top, z - across.f_82481_, col, 0);
        vertex(c, m4, x, bottom, z, col, a);
        vertex(c, m4, x + across.f_82479_, bottom, z + across.f_82481_, col, 0);
        vertex(c, m4, x + across.f_82479_, top, z + across.f_82481_, col, 0);
        vertex(c, m4, x, top, z, col, a * 0.3f);
    }

    private static void rod(VertexConsumer c, Matrix4f m4, Vec3 a, Vec3 b, double width,
                            float[] col, float ea) {
        // side is perpendicular to both the axis and the view direction, and width is the
        // half-width; when the two are parallel the y axis is used instead.
        Vec3 axis = b.m_82546_(a);
        Vec3 toCam = camera.m_82546_(a.m_165921_(b, 0.5));
        Vec3 side = axis.m_82537_(toCam);
        if (side.m_82556_() < 1e-8) side = new Vec3(0, 1, 0);
        side = side.m_82541_().m_82490_(width);
        // Two quads share the a–b centre line at alpha ea and fade to 0 at the offset edges,
        // giving a soft line.
        vertex(c, m4, a.f_82479_ + side.f_82479_, a.f_82480_ + side.f_82480_, a.f_82481_ + side.f_82481_, col, 0);
        vertex(c, m4, b.f_82479_ + side.f_82479_, b.f_82480_ + side.f_82480_, b.f_82481_ + side.f_82481_, col, 0);
        vertex(c, m4, b.f_82479_, b.f_82480_, b.f_82481_, col, ea);
        vertex(c, m4, a.f_82479_, a.f_82480_, a.f_82481_, col, ea);
        vertex(c, m4, a.f_82479_, a.f_82480_, a.f_82481_, col, ea);
        vertex(c, m4, b.f_82479_, b.f_82480_, b.f_82481_, col, ea);
        vertex(c, m4, b.f_82479_ - side.f_82479_, b.f_82480_ - side.f_82480_, b.f_82481_ - side.f_82481_, col, 0);
        vertex(c, m4, a.f_82479_ - side.f_82479_, a.f_82480_ - side.f_82480_, a.f_82481_ - side.f_82481_, col, 0);
    }

    private static void taper(VertexConsumer c, Matrix4f m4, Vec3 a, Vec3 b, double aw, double bw,
                              float[] col, float ea) {
        // Like rod, but with half-width aw at a and bw at b, and alpha only at a, so the stroke
        // fades out along its length.
        Vec3 axis = b.m_82546_(a);
        Vec3 toCam = camera.m_82546_(a.m_165921_(b, 0.5));
        Vec3 side = axis.m_82537_(toCam);
        if (side.m_82556_() < 1e-8) side = new Vec3(0, 1, 0);
        side = side.m_82541_();
        Vec3 sa = side.m_82490_(aw), sb = side.m_82490_(bw);
        vertex(c, m4, a.f_82479_ + sa.f_82479_, a.f_82480_ + sa.f_82480_, a.f_82481_ + sa.f_82481_, col, 0);
        vertex(c, m4, b.f_82479_ + sb.f_82479_, b.f_82480_ + sb.f_82480_, b.f_82481_ + sb.f_82481_, col, 0);
        vertex(c, m4, b.f_82479_, b.f_82480_, b.f_82481_, col, 0);
        vertex(c, m4, a.f_82479_, a.f_82480_, a.f_82481_, col, ea);
        vertex(c, m4, a.f_82479_, a.f_82480_, a.f_82481_, col, ea);
        vertex(c, m4, b.f_82479_, b.f_82480_, b.f_82481_, col, 0);
        vertex(c, m4, b.f_82479_ - sb.f_82479_, b.f_82480_ - sb.f_82480_, b.f_82481_ - sb.f_82481_, col, 0);
        vertex(c, m4, a.f_82479_ - sa.f_82479_, a.f_82480_ - sa.f_82480_, a.f_82481_ - sa.f_82481_, col, 0);
    }

    private static void capsule(VertexConsumer c, Matrix4f m4, Vec3 a, Vec3 b, double r,
                                float[] col, float ea) {
        // A rod with a puff of the same radius at each end, giving rounded ends.
        rod(c, m4, a, b, r, col, ea);
        puff(c, m4, a, r, col, ea);
        puff(c, m4, b, r, col, ea);
    }

    /** A camera-facing disc, bright at the centre and fading to the rim. */
    private static void puff(VertexConsumer c, Matrix4f m4, Vec3 at, double r, float[] col, float a) {
        // The disc faces the camera using the same horizontal-right construction as petal, and is
        // built from twelve sectors, each a quad with the centre repeated, bright at the centre
        // and clear at the rim.
        Vec3 toCam = camera.m_82546_(at);
        Vec3 right = new Vec3(0, 1, 0).m_82537_(toCam);
        if (right.m_82556_() < 1e-6) right = new Vec3(1, 0, 0);
        right = right.m_82541_();
        Vec3 up = toCam.m_82537_(right).m_82541_();
        int n = 12;
        for (int i = 0; i < n; i++) {
            double a0 = Math.PI * 2 * i / n, a1 = Math.PI * 2 * (i + 1) / n;
            Vec3 p0 = at.m_82549_(right.m_82490_(Math.cos(a0) * r)).m_82549_(up.m_82490_(Math.sin(a0) * r));
            Vec3 p1 = at.m_82549_(right.m_82490_(Math.cos(a1) * r)).m_82549_(up.m_82490_(Math.sin(a1) * r));
            vertex(c, m4, at.f_82479_, at.f_82480_, at.f_82481_, col, a);
            vertex(c, m4, p0.f_82479_, p0.f_82480_, p0.f_82481_, col, 0);
            vertex(c, m4, p1.f_82479_, p1.f_82480_, p1.f_82481_, col, 0);
            vertex(c, m4, at.f_82479_, at.f_82480_, at.f_82481_, col, a);
        }
    }
}

package com.example.mymod.prototype.usurper.client;

import com.example.mymod.client.FxBuffers;
import com.example.mymod.client.LevelStageMatrix;
import com.example.mymod.client.ShaderCompat;
import com.example.mymod.codex.client.tome.MemoirBook;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.Random;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RegisterGuiOverlaysEvent;
import net.minecraftforge.client.event.RenderGuiOverlayEvent;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix4f;

/**
 * Client-side finale sequence: timed sounds, colour grading, a sky disc,
 * embers and the tome overlay, all driven by a game-time clock.
 */
@Mod.EventBusSubscriber(modid = "fantasyweapons", value = Dist.CLIENT)
public final class UsurperRewind {

    private UsurperRewind() {}

    /* ── Timeline (ticks since start) ───────────────────── */
    public static final int DRAIN = 30;         // desaturation complete
    public static final int SILENCE = 22;       // all sounds stop
    public static final int BOOK = 26;          // the tome fades in
    public static final int LAND = 300;
    public static final int SUN = 360;          // page progress begins
    public static final int FALLING = 150;      // embers start
    public static final int WASH = 380;         // white-out begins
    public static final int NOON = 394;         // sky disc fades in
    public static final int FADE_BOOK = 430;    // the tome dims
    public static final int WHITE = 460;        // white screen fill begins
    public static final int HELD = 540;
    private static boolean held;
    public static final int CLEAR = 572;        // grading and white-out withdraw
    public static final int END = 612;          // sequence ends

    /**
     * Last timeline tick whose step has run; -1 means none, so the next tick loop starts at tick
     * 0.
     */
    private static int handled = -1;
    /** Prelude start tick passed to {@link #start(long)}. */
    private static long prelude;
    /** Game time the rewind started at; {@code Long.MIN_VALUE} when idle. */
    private static long start = Long.MIN_VALUE;

    /**
     * Freeze or release the clock. While held, {@link #age} stops at 470;
     * on release the start moves forward by the time spent past that point.
     */
    public static void hold(boolean on) {
        Minecraft mc = Minecraft.m_91087_();
        if (!on && held && running() && mc.f_91073_ != null) {
            long now = mc.f_91073_.m_46467_();
            // Moves start forward by the ticks spent past 470, so age resumes at 470. For example,
            // releasing at age 500 adds 30. Releasing before 470 adds nothing, because the clock
            // was still running up to 470.
            start += Math.max(0L, now - start - 470L);
        }
        held = on;
    }

    /** Camera position when the rewind started; the embers gather around it. */
    private static Vec3 centre = Vec3.f_82478_;

    /** Start the rewind at the current game time, remembering the prelude start tick. */
    static void start(long fromDay) {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null) return;
        // Resetting handled makes the whole timeline replay from tick 0, even if a rewind was
        // already running.
        start = mc.f_91073_.m_46467_();
        handled = -1;
        prelude = fromDay;
        // Captured once, so the embers stay where the rewind began while the camera moves.
        centre = mc.f_91063_.m_109153_().m_90583_();
    }

    /** Start the rewind with a prelude that began 168 ticks ago. */
    public static void start() {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null) return;
        // The prelude start is 168 ticks before now.
        start(mc.f_91073_.m_46467_() - 168L);
    }

    public static boolean running() {
        return start != Long.MIN_VALUE;
    }

    /** The prelude start tick of the running rewind. */
    static long preludeStart() { return prelude; }

    /** Ticks since start, frozen at 470 while held ({@link #hold}); -1 when idle. */
    public static double age(float pt) {
        Minecraft mc = Minecraft.m_91087_();
        if (!running() || mc.f_91073_ == null) return -1;
        // The partial tick keeps rendering smooth between ticks. The held clamp only caps the
        // value, so a hold placed before 470 still lets age climb to 470.
        return held
                ? Math.min(470.0F, mc.f_91073_.m_46467_() - start + (double) pt)
                : mc.f_91073_.m_46467_() - start + (double) pt;
    }

    /* ── Timed world changes ────────────────────────────── */
    private static float smooth(double t) {
        // Smoothstep: the input is clamped to [0, 1] and then mapped to 3c² − 2c³. For example,
        // 0.25 gives 0.15625 and 0.5 gives 0.5. Inputs outside the range give exactly 0 or 1.
        float c = (float) Mth.m_14008_(t, 0, 1);
        return c * c * (3 - 2 * c);
    }

    /** Saturation multiplier (1 normal, 0.1 fully desaturated, back to 1 after {@link #CLEAR}). */
    static float saturation(double age) {
        // Age 0 gives 1, age 15 gives 0.55, and age 30 onward gives 0.1. After CLEAR the restore term
        // adds the 0.9 back, reaching 1 at age 612, which is END.
        float desat = 0.9F * smooth(age / 30);                       // drains over the first 30 ticks
        float restore = 0.9F * smooth((age - (double) CLEAR) / 40);  // restored after CLEAR
        return 1 - desat + restore;
    }

    /** White-out amount, fully withdrawn by {@link #CLEAR}. */
    static float white(double age) {
        // Rises from age 380 (WASH) to 0.6 at 460, then falls to 0 between CLEAR and 612.
        return 0.6F * smooth((age - 380) / 80) * (1 - smooth((age - CLEAR) / 40));
    }

    /* ── Client tick: play out the timed sounds ─────────── */
    @SubscribeEvent
    public static void tick(TickEvent.ClientTickEvent ev) {
        Minecraft mc = Minecraft.m_91087_();
        if (ev.phase != TickEvent.Phase.END || !running() || mc.f_91073_ == null) return;
        // No cues fire and handled does not advance while m_91104_ holds. The skipped ticks run
        // together once it clears.
        if (mc.m_91104_()) return;
        // Every tick from handled + 1 up to the current age is stepped, so a late or skipped
        // client tick never drops a cue. running() is rechecked because step can end the sequence
        // mid-loop.
        int age = (int) age(0);
        for (int t = Math.max(0, handled + 1); t <= age && running(); t++) {
            handled = t;
            step(mc, t);
        }
    }

    private static void step(Minecraft mc, int t) {
        Vec3 at = mc.f_91063_.m_109153_().m_90583_();
        // SILENCE comes before the cues at 24 and 26, so stopping every sound here leaves those
        // later cues audible.
        if (t == SILENCE) mc.m_91106_().m_120405_();
        if (t == SILENCE + 2) sound(at, SoundEvents.f_11738_, 0.9F, 0.5F);
        if (t == BOOK) sound(at, SoundEvents.f_11714_, 1.0F, 0.8F);
        // Called for every tick, so MemoirBook picks its own cue ticks.
        MemoirBook.sounds(t, at);
        if (t == SUN - 54) sound(at, SoundEvents.f_11699_, 1.0F, 0.5F);
        if (t == SUN - 54) sound(at, SoundEvents.f_11700_, 0.7F, 0.6F);
        if (t == SUN) sound(at, SoundEvents.f_276532_, 1.0F, 0.7F);
        if (t == NOON) sound(at, SoundEvents.f_11736_, 1.0F, 0.6F);
        if (t == WHITE) sound(at, SoundEvents.f_276532_, 1.2F, 0.5F);
        // Ends the sequence on the first step at or after END. Because running() then turns false,
        // this runs once per start.
        if (t >= END) {                               // done
            start = Long.MIN_VALUE;
            MemoirBook.release();
        }
    }

    private static void sound(Vec3 at, SoundEvent ev, float vol, float pitch) {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ != null)
            mc.f_91073_.m_7785_(at.f_82479_, at.f_82480_, at.f_82481_, ev, SoundSource.MASTER, vol, pitch, false);
    }

    /* ── HUD: hide normal gameplay while it plays ───────── */
    @SubscribeEvent
    public static void hud(RenderGuiOverlayEvent.Pre ev) {
        if (!running()) return;
        String id = ev.getOverlay().id().m_135815_();
        // Every other overlay is cancelled while running, so only these three ids stay visible.
        // Any new overlay for this sequence needs its id added here.
        if (id.equals("usurper_rewind_book") || id.equals("usurper_prelude_words")
                || id.equals("unsetting_words")) return;
        ev.setCanceled(true);
    }

    /* ── Grading: desaturation and white-out ────────────── */
    @SubscribeEvent
    public static void grade(RenderLevelStageEvent ev) {
        if (ev.getStage() != RenderLevelStageEvent.Stage.AFTER_LEVEL || !running()) return;
        double age = age(ev.getPartialTick());
        UsurperGrade.apply(saturation(age), white(age));
    }

    /* ── A sun disc above the sky ───────────────────────── */

    /** Two concentric discs, a solid core and a fading corona, drawn
     *  with {@link UsurperRenderTypes#SKY} from NOON until CLEAR. */
    @SubscribeEvent
    public static void sky(RenderLevelStageEvent ev) {
        if (ev.getStage() != RenderLevelStageEvent.Stage.AFTER_SKY || !running()) return;
        double age = age(ev.getPartialTick());
        // Fades in over 60 ticks from 394 (NOON) and out between CLEAR and 612.
        float light = smooth((age - 394) / 60)            // fading in at NOON
                * (1 - smooth((age - CLEAR) / 40));       // gone by CLEAR
        if (light <= 0) return;
        Matrix4f m = LevelStageMatrix.forStage(ev.getPoseStack());
        MultiBufferSource.BufferSource buf = FxBuffers.get();
        VertexConsumer vc = buf.m_6299_(UsurperRenderTypes.SKY);
        // No camera translation is applied here, unlike the embers, so this point is taken in the
        // stage matrix's own frame.
        Vec3 at = new Vec3(0, 100, 0);
        Vec3 u = new Vec3(1, 0, 0), n = new Vec3(0, 0, 1);
        // At full light the core has radius 18. The corona starts at the core's outer radius,
        // leaving no gap, and spreads to 160, fading to alpha 0 at its rim.
        disc(vc, m, at, u, n, 0, 12 + 6 * light, 1, 1, 0.97F, light, light);
        disc(vc, m, at, u, n, 12 + 6 * light, 40 + 120 * light, 1, 0.97F, 0.9F,
                0.7F * light, 0);
        // Flushed here so the discs are drawn in this stage.
        buf.m_109912_(UsurperRenderTypes.SKY);
    }

    /**
     * An annulus of 40 quads ordered inner, inner, outer, outer. a0 colours the inner edge and a1
     * the outer. With r0 = 0 the inner corners meet at the centre and form a filled disc.
     */
    private static void disc(VertexConsumer vc, Matrix4f m, Vec3 at, Vec3 u, Vec3 n,
                             double r0, double r1, float r, float g, float b,
                             float a0, float a1) {
        final int segments = 40;
        for (int i = 0; i < segments; i++) {
            double ang0 = Math.PI * 2 * i / segments, ang1 = Math.PI * 2 * (i + 1) / segments;
            Vec3 in0 = at.m_82549_(u.m_82490_(Math.cos(ang0) * r0)).m_82549_(n.m_82490_(Math.sin(ang0) * r0));
            Vec3 in1 = at.m_82549_(u.m_82490_(Math.cos(ang1) * r0)).m_82549_(n.m_82490_(Math.sin(ang1) * r0));
            Vec3 out1 = at.m_82549_(u.m_82490_(Math.cos(ang1) * r1)).m_82549_(n.m_82490_(Math.sin(ang1) * r1));
            Vec3 out0 = at.m_82549_(u.m_82490_(Math.cos(ang0) * r1)).m_82549_(n.m_82490_(Math.sin(ang0) * r1));
            UsurperFx.v(vc, m, in0, r, g, b, a0);
            UsurperFx.v(vc, m, in1, r, g, b, a0);
            UsurperFx.v(vc, m, out1, r, g, b, a1);
            UsurperFx.v(vc, m, out0, r, g, b, a1);
        }
    }

    /* ── Embers ─────────────────────────────────────────── */

    @SubscribeEvent
    public static void render(RenderLevelStageEvent ev) {
        // Exactly one path draws the embers: this stage without deferral, or late() with it.
        if (ev.getStage() != RenderLevelStageEvent.Stage.AFTER_WEATHER
                || ShaderCompat.deferWorldFx()) return;
        embers(ev.getPoseStack(), ev.getCamera(), ev.getPartialTick());
    }

    /** With shaders: the embers are drawn from the late world pass instead. */
    @SubscribeEvent
    public static void late(ShaderCompat.LateWorld late) {
        embers(late.levelPose(), late.camera(), late.partialTick());
    }

    private static void embers(PoseStack pose, Camera cam, float pt) {
        double age = age(pt);
        // An idle rewind gives age -1, which already fails the FALLING test.
        if (age < FALLING || age > 592 || ShaderCompat.shadowPass()) return;
        Vec3 cp = cam.m_90583_();
        // Level-stage matrix shifted into world coordinates.
        Matrix4f m = new Matrix4f(LevelStageMatrix.forStage(pose))
                .translate((float) -cp.f_82479_, (float) -cp.f_82480_, (float) -cp.f_82481_);
        MultiBufferSource.BufferSource buf = FxBuffers.get();
        VertexConsumer vc = buf.m_6299_(UsurperRenderTypes.GLOW);
        Vec3 side = new Vec3(cam.m_252775_());
        Vec3 up = new Vec3(cam.m_253028_());
        // Fade in from FALLING, out after WHITE.
        float life = smooth((age - FALLING) / 50) * (1 - smooth((age - 460) / 60));
        // A fixed seed gives every frame the same 260 motes. Each mote draws all of its random
        // values before the skip test, so dropping one never shifts another's values.
        Random r = new Random(4417);
        for (int i = 0; i < 260; i++) {
            double ang = r.nextDouble() * Math.PI * 2;
            // The square root spreads motes evenly by area across radii 2 to 24.
            double rad = 2 + Math.sqrt(r.nextDouble()) * 22;       // uniform over the disc
            double topAlt = 4 + r.nextDouble() * 14;
            double speed = 0.035 + r.nextDouble() * 0.05;
            double phase = r.nextDouble() * 400;
            // The same motes pass each frame, so as life rises more appear and none flicker.
            if (r.nextFloat() > life) continue;
            // Each mote falls from topAlt to the ground and loops.
            double alt = topAlt - ((age - FALLING) * speed + phase) % topAlt;
            Vec3 c = centre
                    .m_82520_(Math.cos(ang) * rad + Math.sin(age * 0.02 + i) * 0.3,
                            alt - 1.6, Math.sin(ang) * rad);
            // Fades out within 1.5 of the ground and within 2 of the top, and is full in between.
            float edgeFade = (float) Math.min(1, Math.min(alt / 1.5, (topAlt - alt) / 2));
            // Cores shift from orange toward white with the white-out.
            float u = 1 - white(age) / 0.6F;
            float a = 0.75F * edgeFade;
            // Sizes cycle through 0.045, 0.075 and 0.105.
            double s = 0.045 + 0.03 * (i % 3);
            Vec3 up2 = new Vec3(0, 0.25, 0);          // short flame columns
            // First quad: a flame column with an opaque wide base and a transparent narrow top.
            // Second quad: a diamond spanning the camera's up and side vectors.
            UsurperFx.v(vc, m, c.m_82549_(side.m_82490_(s)), 1, 0.45F + 0.5F * (1 - u),
                    0.15F + 0.75F * (1 - u), a);
            UsurperFx.v(vc, m, c.m_82549_(up2).m_82549_(side.m_82490_(s * 0.3)), 1, 0.6F, 0.3F, 0);
            UsurperFx.v(vc, m, c.m_82549_(up2).m_82546_(side.m_82490_(s * 0.3)), 1, 0.6F, 0.3F, 0);
            UsurperFx.v(vc, m, c.m_82546_(side.m_82490_(s)), 1, 0.45F + 0.5F * (1 - u),
                    0.15F + 0.75F * (1 - u), a);
            UsurperFx.v(vc, m, c.m_82549_(up.m_82490_(s)), 1, 0.7F, 0.4F, a * 0.6F);
            UsurperFx.v(vc, m, c.m_82549_(side.m_82490_(s)), 1, 0.7F, 0.4F, 0);
            UsurperFx.v(vc, m, c.m_82546_(up.m_82490_(s)), 1, 0.7F, 0.4F, a * 0.6F);
            UsurperFx.v(vc, m, c.m_82546_(side.m_82490_(s)), 1, 0.7F, 0.4F, 0);
        }
        buf.m_109912_(UsurperRenderTypes.GLOW);
    }

    /* ── One-shot screen work ───────────────────────────── */
    @Mod.EventBusSubscriber(modid = "fantasyweapons", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.MOD)
    public static final class Book {
        private Book() {}

        @SubscribeEvent
        public static void register(RegisterGuiOverlaysEvent ev) {
            ev.registerAboveAll("usurper_rewind_book", (gui, g, pt, w, h) -> draw(g, pt, w, h));
        }

        private static void draw(GuiGraphics g, float pt, int w, int h) {
            double age = age(pt);
            if (age < 0) return;
            // Screen dimming while the book is up.
            float dimF = smooth((age - BOOK) / 30) * (1 - smooth((age - WHITE) / 40));
            if (dimF > 0.01F) {
                int dim = (int) (dimF * 0.45F * 255) << 24;
                g.m_280509_(0, 0, w, h, dim);
            }
            // The tome: rises at BOOK, dims after FADE_BOOK, gone shortly after WHITE.
            float bf = smooth((age - BOOK) / 20) * (1 - 0.7F * smooth((age - FADE_BOOK) / 50))
                    * (1 - smooth((age - WHITE - 30) / 40));
            // Page progress runs from 0 at SUN to 1 at 460.
            float page = smooth((age - SUN) / 100);
            if (bf > 0.01F)
                MemoirBook.draw(g, age, bf, w, h, page);
            // Near-white fill from WHITE, withdrawn by CLEAR.
            float wash = smooth((age - WHITE) / 80) * (1 - smooth((age - CLEAR) / 40));
            // Alpha fills the top byte and reaches 255 at 540. At 255 the int is negative, which
            // is still the intended ARGB bit pattern.
            if (wash > 0.005F) g.m_280509_(0, 0, w, h, (int) (wash * 255) << 24 | 0xFFFCF2);
        }
    }

    /** The first N sentences, for the prelude's condensed version. */
    static String opening(String text, int sentences) {
        // Markers are removed before counting, so they never count toward or appear in the result.
        String t = text.replace("##", "").replace("◆", "").replace("◇", "").replace("@@", "").strip();
        int found = 0;
        for (int i = 0; i < t.length(); i++) {
            char c = t.charAt(i);
            // Both full-width and ASCII terminators count, and each dot of an ellipsis counts
            // separately.
            if (c == '。' || c == '！' || c == '？' || c == '.' || c == '!' || c == '?') {
                found++;
                // The result includes the terminator. With fewer terminators than requested, or
                // with sentences ≤ 0, the whole stripped text is returned.
                if (found == sentences) return t.substring(0, i + 1);
            }
        }
        return t;
    }
}

package com.example.mymod.dragontongue.client;

import com.example.mymod.client.Bloom;
import com.example.mymod.client.LevelStageMatrix;
import com.example.mymod.client.ShaderCompat;
import com.example.mymod.dragontongue.DragonGlyphs;
import com.example.mymod.dragontongue.DragonWord;
import com.example.mymod.dragontongue.remains.DragonRemains;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.util.HashMap;
import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.client.CameraType;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix4f;

/**
 * The Dragon Remains sign drawn around every player with full remains: five
 * rings of dragon-script text stacked along the body, plus a glowing ember
 * near the chest. The bands swell and glow briefly after a cast is spoken,
 * and on the caster's own screen the band of the word kind being written
 * pulses.
 */
@Mod.EventBusSubscriber(modid = "fantasyweapons", value = Dist.CLIENT)
public final class DragonRemainsFx {
    /**
     * Both render types must be created before BUFFERS below, which gives each of them its own
     * fixed buffer.
     */
    private static final RenderType INK = Types.ink();

    private static final RenderType GLOW = Types.glow();

    /**
     * Only INK and GLOW have dedicated buffers here, and render() flushes exactly those two at the
     * end of the frame.
     */
    private static final MultiBufferSource.BufferSource BUFFERS =
        MultiBufferSource.m_109900_(Map.of(
            INK, new BufferBuilder(INK.m_110507_()),
            GLOW, new BufferBuilder(GLOW.m_110507_())),
            new BufferBuilder(256));

    /** One band of the sign: its height on the body, its size, its kind. */
    private record Band(double height, double reach, @Nullable DragonWord.Kind kind,
            double tall, double tilt) {
    }

    // Top to bottom; `tilt` tips each ring out of its plane, alternating in sign.
    private static final Band[] BANDS = {
        new Band(0.80, 0.66, null,                  0.12, +0.05),   // the sorakh tag
        new Band(0.655, 1.05, DragonWord.Kind.OBJECT,  0.16, -0.07),
        new Band(0.470, 0.96, DragonWord.Kind.COMMAND, 0.16, +0.06),
        new Band(0.275, 0.86, DragonWord.Kind.MANNER,  0.145, -0.05),
        new Band(0.090, 0.78, DragonWord.Kind.CLOSER,  0.13, +0.04)
    };

    /** The text written around each band. */
    private static final String[] TEXT = new String[BANDS.length];

    static {
        for (int i = 0; i < BANDS.length; i++) {
            if (BANDS[i].kind == null) {
                TEXT[i] = "sorakh";
                continue;
            }
            StringBuilder qword = new StringBuilder();
            for (DragonWord w : DragonWord.values()) {
                if (w.kind == BANDS[i].kind) {
                    // Words are joined with single spaces in the order of DragonWord.values().
                    qword.append(qword.length() == 0 ? "" : " ").append(w.reading);
                }
            }
            // The closer band carries its words twice.
            TEXT[i] = BANDS[i].kind == DragonWord.Kind.CLOSER
                ? qword + " " + qword : qword.toString();
        }
    }

    /** The last spoken cast of an entity: its tick and which bands it lights. */
    private record Said(long at, boolean object, boolean command,
            boolean manner, boolean closer) { }

    /** Ticks the spoken highlight lasts. */
    private static final int BEAT = 16;

    /**
     * Keyed by entity id. Entries stay until clear(); an old entry simply yields no highlight once
     * its age passes BEAT.
     */
    private static final Map<Integer, Said> SAID = new HashMap<>();

    /** Neutral ink baked into the cached figure; the live ink values are passed when it is drawn. */
    private static final DragonCircleFx.Ink PLAIN = new DragonCircleFx.Ink(1.0F, 1.0F, 0.0F, 1.0);

    static void clear() {
        SAID.clear();
    }

    /** Records a spoken cast so the matching bands light up. */
    static void spoke(Entity by, DragonWord qword, @Nullable DragonWord arg,
            @Nullable DragonWord manner, long at) {
        // The object flag is always set, so the OBJECT band and the untyped top band light on
        // every cast.
        SAID.put(by.m_19879_(), new Said(at, true,
            arg != null && arg.kind == DragonWord.Kind.COMMAND,
            manner != null,
            arg != null && arg.kind == DragonWord.Kind.CLOSER));
    }

    @SubscribeEvent
    public static void onRender(RenderLevelStageEvent event) {
        long t = DragonPerfCheck.start();
        render(event);
        DragonPerfCheck.cpu("remains", t);
    }

    static {
        ShaderCompat.replayInLatePass(DragonRemainsFx::onRender);
    }

    private static void render(RenderLevelStageEvent event) {
        if (ShaderCompat.skipStage()) return;
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_WEATHER) return;
        var mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null) return;
        float pt = event.getPartialTick();
        double now = mc.f_91073_.m_46467_() + pt;
        Vec3 camera = mc.f_91063_.m_109153_().m_90583_();

        // The local player's own sign is hidden in first person.
        boolean ownFirstPerson = mc.f_91066_.m_92176_() == CameraType.FIRST_PERSON
            && mc.m_91288_() == mc.f_91074_;
        // The matrix is captured once, on the first player that gets drawn.
        PoseStack poseStack = null;
        Matrix4f shaderMatrix = null;
        for (Player player : mc.f_91073_.m_6907_()) {
            if (player == mc.f_91074_ && ownFirstPerson) continue;
            if (!player.m_6084_() || player.m_20145_()) continue;
            if (player.m_5833_()) continue;
            if (!DragonRemains.full(player)) continue;
            // Players more than 96 blocks from the camera are skipped.
            if (player.m_20238_(camera) > 96 * 96) continue;
            // The pose is pushed only when at least one player is drawn, so the pop and flush
            // below stay paired with it.
            if (poseStack == null) {
                poseStack = event.getPoseStack();
                poseStack.m_85836_();
                poseStack.m_85837_(-camera.f_82479_, -camera.f_82480_, -camera.f_82481_);
                // Captured after the camera translation, so every vertex below is given in world
                // coordinates.
                shaderMatrix = LevelStageMatrix.forStage(poseStack);
            }
            draw(shaderMatrix, player, now, pt, camera, player == mc.f_91074_);
        }
        if (poseStack != null) {
            poseStack.m_85849_();
            BUFFERS.m_109912_(INK);
            BUFFERS.m_109912_(GLOW);
        }
    }

    private static void draw(Matrix4f matrix4f, Player player, double now, float pt, Vec3 camera, boolean self) {
        Vec3 base = player.m_20318_(pt);
        double height = player.m_20206_();
        double width = player.m_20205_();

        // The speak-highlight: the bands answer for what was cast.
        Said said = SAID.get(player.m_19879_());
        // With no recorded cast, 1e9 makes age exceed BEAT, so speak becomes 0.
        double age = (said == null) ? 1e9 : now - said.at;
        // Rises over the first 3 ticks, then decays. At age 3 this gives 1 × 0.8125^1.6 ≈ 0.72, at
        // age 8 about 0.33, and at 16 it reaches 0. A negative age also yields 0.
        double speak = (age < 0 || age > BEAT)
            ? 0
            : Math.sin(Math.min(1.0, age / 3.0) * Math.PI / 2.0)
                * Math.pow(1.0 - age / BEAT, 1.6);

        // On the speaker's own screen, the kind of word being written now.
        DragonWord.Kind stage = self ? stage() : null;
        double range = base.m_82554_(camera);

        var buffer = BUFFERS.m_6299_(INK);
        for (int i = 0; i < BANDS.length; i++) {
            Band band = BANDS[i];
            boolean spoke = said != null && speak > 0 && (band.kind == null
                || (band.kind == DragonWord.Kind.OBJECT && said.object)
                || (band.kind == DragonWord.Kind.COMMAND && said.command)
                || (band.kind == DragonWord.Kind.MANNER && said.manner)
                || (band.kind == DragonWord.Kind.CLOSER && said.closer));
            // The stage pulse runs between 0.55 and 0.95, and the stronger of it and the spoken
            // highlight wins.
            float glow = (float) Math.max(
                (band.kind != null && band.kind == stage)
                    ? 0.75 + 0.20 * Math.sin(now * 0.5) : 0,
                spoke ? speak : 0);
            // At the peak speak of about 0.72 the ring swells by about 23%.
            double radius = width * band.reach * (1.0 + 0.32 * speak);
            // Band sizes are tuned for a 1.8-tall body and scale with the player's height.
            double tall = band.tall * height / 1.8;
            // Distant bands get a thicker minimum stroke so they stay legible.
            double minWidth = Math.max(tall * 0.11, range * 0.0036);
            var ink = new DragonCircleFx.Ink(0.92F,
                0.55F + 0.45F * glow, glow, minWidth);
            // Alternate bands turn opposite ways.
            double turn = (now * 0.011 * (((i & 1) == 0) ? 1 : -1) + i * 1.7) % (2 * Math.PI);
            double centre = base.f_82480_ + height * band.height;
            double lift = band.tilt * width;
            String text = TEXT[i];

            // Without a spoken highlight the band is drawn as a cached GPU
            // figure; during one, or if the figure is refused, it is stroked
            // into the shared buffer.
            if (speak != 0 || !DragonVerseGpu.figure(new Kept(i, (float) radius, (float) tall),
                (out, p) -> band(out, null, Vec3.f_82478_, 0,
                    radius, tall, 0, 0, text, PLAIN, p), INK,
                new Matrix4f(matrix4f)
                    .translate((float) base.f_82479_, (float) centre, (float) base.f_82481_)
                    .mul(new Matrix4f().m21((float) (lift / radius))),
                turn, ink.width(), ink.black(), ink.ember(), ink.heat())) {
                // Reached whenever speak is nonzero. The cached figure is therefore only keyed by
                // the unswollen radius, and it is built at the origin with zero turn and lift. The
                // matrix shear m21 = lift/radius then restores the tilt, because a ring point has
                // z = sin(a)·radius and a y offset of sin(a)·lift.
                for (int pass = 0; pass < 2; pass++) {
                    band(buffer, matrix4f, base, centre, radius, tall, lift, turn, text, ink, pass);
                }
            }
        }
        ember(matrix4f, player, base, height, now, pt, camera, self);
    }

    /** Cache key of a band's GPU figure. */
    private record Kept(int band, float reach, float tall) { }

    private static void band(VertexConsumer buffer, Matrix4f pose, Vec3 base, double centre, double radius, double tall,
                             double lift, double turn, String text, DragonCircleFx.Ink ink, int pass
    ) {
        // Each piece is {x0, y0, x1, y1, thickness}, x along the ring and y across the band.
        for (float[] piece : DragonGlyphs.ring(text, 2 * Math.PI * radius / (tall * 0.8)).pieces()) {
            // x runs from 0 to 1 around the whole ring and is subtracted from turn, so the text
            // advances against the rotation angle.
            double a0 = turn - piece[0] * Math.PI * 2, a1 = turn - piece[2] * Math.PI * 2;
            Vec3 p0 = on(base, centre, radius, a0, piece[1], tall, lift);
            Vec3 p1 = on(base, centre, radius, a1, piece[3], tall, lift);
            double mid = (a0 + a1) * 0.5;
            // This is the outward radial direction at the piece's midpoint.
            Vec3 ax = new Vec3(Math.cos(mid), 0, Math.sin(mid));
            DragonCircleFx.stroke(buffer, pose, p0, p1, ax, ink, pass, 0.9 * piece[4]);
        }
    }

    private static Vec3 on(Vec3 base, double centre, double radius, double turn, double frac, double tall, double lift
    ) {
        // frac 0 is the band's lower edge and 1 its upper edge, measured about centre.
        return new Vec3(base.f_82479_ + Math.cos(turn) * radius,
            centre + (frac - 0.5) * tall + Math.sin(turn) * lift, base.f_82481_ + Math.sin(turn) * radius);
    }

    /** The speaker's own building stage, read off their cast machine. */
    @Nullable
    private static DragonWord.Kind stage() {
        DragonCastClient.View view = DragonCastClient.view();
        if (view == null || !view.writing()) return null;
        // Stages follow the order object, then command, then manner. CLOSER is never reported as
        // the stage being written.
        return view.object() == null ? DragonWord.Kind.OBJECT
            : view.command() == null ? DragonWord.Kind.COMMAND : DragonWord.Kind.MANNER;
    }

    /**
     * A glowing coal at the chest, facing the camera. For the local player it
     * fades with hoarseness and vanishes near full hoarseness.
     */
    private static void ember(Matrix4f matrix4f, Player player, Vec3 base, double height, double now, float pt,
                              Vec3 camera, boolean self
    ) {
        // Hoarseness 0 gives full strength and 100 gives none. Above 98 the ember is not drawn.
        float alive = self ? 1.0f - Mth.m_14036_(DragonCastClient.hoarseness() / 100f, 0, 1) : 1;
        if (alive <= 0.02f) return;
        // Body yaw is interpolated between the last and current tick.
        float bodyYaw = (float) Math.toRadians(Mth.m_14179_(pt, player.f_20884_, player.f_20883_));
        // This is horizontal and perpendicular to the body's facing. The ember sits 0.24 body
        // widths along it.
        Vec3 right = new Vec3(-Math.sin(bodyYaw), 0, Math.cos(bodyYaw));
        Vec3 center = base.m_82520_(0, height * 0.795, 0)
            .m_82549_(right.m_82490_(player.m_20205_() * 0.24));
        Vec3 aim = camera.m_82546_(center);
        // A camera at the ember's centre leaves no direction to normalize.
        if (aim.m_82556_() < 1.0e-6) return;
        aim = aim.m_82541_();
        Vec3 u = aim.m_82537_(new Vec3(0, 1, 0));
        // When looking straight up or down the cross product with up vanishes, so a fixed axis
        // stands in.
        u = u.m_82556_() < 1.0e-6 ? new Vec3(1, 0, 0) : u.m_82541_();
        Vec3 v = u.m_82537_(aim).m_82541_();
        // The entity id offsets the phase so nearby players do not pulse in step. The range is
        // 0.64 to 1.0 times alive.
        float pulse = alive * (float) (0.82 + 0.18 * Math.sin(now * 0.21 + player.m_19879_()));
        VertexConsumer consumer = BUFFERS.m_6299_(GLOW);
        // Wide faint halo, then a small bright core.
        disc(consumer, matrix4f, center, u, v, 0.27 * height / 1.8, 0.86F, 0.20F, 0.07F, 0.42F * pulse);
        disc(consumer, matrix4f, center, u, v, 0.10 * height / 1.8, 1.00F, 0.62F, 0.26F, 1.00F * pulse);
    }

    private static void disc(VertexConsumer consumer, Matrix4f pose, Vec3 c, Vec3 u, Vec3 v, double radius, float r,
                             float g, float b, float a
    ) {
        int segs = 12;
        for (int i = 0; i < segs; i++) {
            double b0 = 2 * Math.PI * i / segs, b1 = 2 * Math.PI * (i + 1) / segs;
            Vec3 p0 = c.m_82549_(u.m_82490_(Math.cos(b0) * radius)).m_82549_(v.m_82490_(Math.sin(b0) * radius));
            Vec3 p1 = c.m_82549_(u.m_82490_(Math.cos(b1) * radius)).m_82549_(v.m_82490_(Math.sin(b1) * radius));
            // ---- core fan ----
            consumer.m_252986_(pose, (float) c.f_82479_, (float) c.f_82480_, (float) c.f_82481_).m_85950_(r, g, b, a).m_5752_();
            // The centre is emitted twice, so each quad collapses into a triangle of the fan. The
            // centre vertex carries alpha a and the rim vertices carry 0, so the disc fades
            // outward.
            consumer.m_252986_(pose, (float) c.f_82479_, (float) c.f_82480_, (float) c.f_82481_).m_85950_(r, g, b, a).m_5752_();
            consumer.m_252986_(pose, (float) p0.f_82479_, (float) p0.f_82480_, (float) p0.f_82481_).m_85950_(r, g, b, 0).m_5752_();
            consumer.m_252986_(pose, (float) p1.f_82479_, (float) p1.f_82480_, (float) p1.f_82481_).m_85950_(r, g, b, 0).m_5752_();
        }
    }

    private static final class Types extends RenderType {
        private Types(String name, VertexFormat format, VertexFormat.Mode mode, int size, boolean d, boolean sort,
                      Runnable on, Runnable off
        ) {
            super(name, format, mode, size, d, sort, on, off);
        }

        static RenderType ink() {
            return RenderType.m_173215_("dragon_tongue_remains_ink", DefaultVertexFormat.f_85815_, VertexFormat.Mode.QUADS,
                32768,
                false, false, CompositeState.m_110628_().m_173292_(f_173104_).m_110685_(f_110139_).m_110661_(f_110110_)
                    .m_110663_(f_110113_).m_110687_(f_110115_).m_110691_(false));
        }

        static RenderType glow() {
            return RenderType.m_173215_("dragon_tongue_remains_glow", DefaultVertexFormat.f_85815_, VertexFormat.Mode.QUADS,
                4096, false, false,
                CompositeState.m_110628_().m_173292_(f_173104_).m_110685_(f_110136_).m_110661_(f_110110_)
                    .m_110675_(Bloom.output()).m_110663_(f_110113_).m_110687_(f_110115_).m_110691_(false));
        }
    }
}

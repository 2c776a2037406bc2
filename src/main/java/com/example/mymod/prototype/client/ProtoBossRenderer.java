package com.example.mymod.prototype.client;

import com.example.mymod.client.Bloom;
import com.example.mymod.prototype.ProtoArt;
import com.example.mymod.prototype.ProtoBossEntity;
import com.example.mymod.prototype.ProtoChoreo;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderStateShard;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;

// Renders the prototype boss: the solid body, cloth and weapons, then the
// additive lights into the bloom target. Geometry is built in world space, so
// the pose stack is shifted back by the entity's position before drawing.
public class ProtoBossRenderer extends EntityRenderer<ProtoBossEntity> {
    private static final class Types extends RenderType {
        private Types(String n, VertexFormat f, VertexFormat.Mode m, int b, boolean cr, boolean so, Runnable s, Runnable cl) {
            super(n, f, m, b, cr, so, s, cl);
        }

        // Solid pass for body, cloth and weapons.
        static RenderType protoSolid() {
            return m_173215_("fantasyweapons_proto_solid",
                    DefaultVertexFormat.f_85815_, VertexFormat.Mode.QUADS, 262144, false, false,
                    RenderType.CompositeState.m_110628_()
                            .m_173292_(RenderStateShard.f_173104_)
                            .m_110685_(RenderStateShard.f_110134_)
                            .m_110661_(RenderStateShard.f_110110_)
                            .m_110663_(RenderStateShard.f_110113_)
                            .m_110687_(RenderStateShard.f_110114_)
                            .m_110691_(false));
        }

        // Glow pass: sorted on upload and drawn into the bloom output target.
        static RenderType protoGlow() {
            return m_173215_("fantasyweapons_proto_glow",
                    DefaultVertexFormat.f_85815_, VertexFormat.Mode.QUADS, 65536, false, true,
                    RenderType.CompositeState.m_110628_()
                            .m_173292_(RenderStateShard.f_173104_)
                            .m_110685_(RenderStateShard.f_110136_)
                            .m_110661_(RenderStateShard.f_110110_)
                            .m_110663_(RenderStateShard.f_110113_)
                            .m_110687_(RenderStateShard.f_110115_)
                            .m_110675_(Bloom.output())
                            .m_110691_(false));
        }
    }

    static final RenderType SOLID = Types.protoSolid();
    static final RenderType GLOW = Types.protoGlow();

    /**
     * Each type gets its own builder, sized to match. Batches are ended explicitly in render, not
     * through the source passed in. Any other type falls back to the 256-byte builder.
     */
    private static final MultiBufferSource.BufferSource BUFFERS = MultiBufferSource.m_109900_(
            Map.of(SOLID, new BufferBuilder(262144), GLOW, new BufferBuilder(65536)),
            new BufferBuilder(256));

    public ProtoBossRenderer(EntityRendererProvider.Context ctx) {
        super(ctx);
        // Shadow radius and strength.
        this.f_114477_ = 1.1f;
        this.f_114478_ = 0.6f;
    }

    // Distance-only check: drawn within 160 blocks, whatever the frustum says.
    @Override
    public boolean m_5523_(ProtoBossEntity e, Frustum fr, double cx, double cy, double cz) {
        // The distance is compared squared, hence 160 squared.
        return e.m_20275_(cx, cy, cz) < 160.0 * 160.0;
    }

    // The pose at this partial tick: the clip frame while a clip is playing,
    // otherwise the resting pose.
    static ProtoChoreo.Frame frame(ProtoBossEntity e, float pt) {
        double w = MotionClock.worldTime(e, pt);
        ProtoArt art = e.art();
        if (art != ProtoArt.NONE) {
            double raw = MotionClock.rawArtTime(e, pt); // unclamped
            if (raw >= 0.0 && raw < art.length) {
                return ProtoChoreo.frame(e.cast(), ProtoImpacts.visual(e, raw, w), w);
            }
        }
        // No clip playing: rest at the interpolated position and body yaw.
        return ProtoChoreo.rest(e.m_20318_(pt), Mth.m_14189_(pt, e.f_20884_, e.f_20883_), w);
    }

    /**
     * Weak keys let the cloth state go with the entity once nothing else holds it.
     */
    private static final Map<ProtoBossEntity, ProtoCloth> CLOTH = new WeakHashMap<>();
    // Separate cloth state for portrait renders.
    private static final Map<ProtoBossEntity, ProtoCloth> PORTRAIT_CLOTH = new WeakHashMap<>();

    /**
     * This is a depth counter rather than a flag, so nested portrait renders stay on the portrait
     * cloth until the outermost one returns. The finally keeps the count balanced if a render
     * throws.
     */
    private static int portraitDepth;

    // Runs the given render with the portrait cloth state in use.
    public static void renderPortrait(Runnable r) {
        portraitDepth++;
        try {
            r.run();
        } finally {
            portraitDepth--;
        }
    }

    // [local x, local y, local z, width] — ribbon anchors and widths.
    private static final double[][] RIBBONS = {
            {0.22, 2.30, -0.32, 0.22}, {-0.22, 2.30, -0.32, 0.22},
            {0.30, 1.45, -0.30, 0.17}, {-0.30, 1.45, -0.30, 0.17}};

    // The frame ``seconds`` before this partial tick.
    static ProtoChoreo.Frame framePast(ProtoBossEntity e, float pt, double seconds) {
        double w = MotionClock.worldTime(e, pt) - seconds;
        ProtoArt art = e.art();
        if (art != ProtoArt.NONE) {
            double raw = MotionClock.rawArtTime(e, pt) - seconds;
            if (raw >= 0.0 && raw < art.length) {
                return ProtoChoreo.frame(e.cast(), ProtoImpacts.visual(e, raw, w), w);
            }
            if (raw < 0.0) {
                // Before the clip began: the negative time is kept only when
                // the cast has a from(), otherwise the clip's first frame.
                raw = e.cast().from() != null ? raw : 0.0;
                return ProtoChoreo.frame(e.cast(), raw, w);
            }
        }
        // Reached with no clip, or with a time at or past the clip's end.
        return ProtoChoreo.rest(e.m_20318_(pt), e.f_20883_, w);
    }

    // The drawn clock for this partial tick (see MotionClock).
    static double drawn(ProtoBossEntity e, float pt) {
        return MotionClock.drawn(e, pt);
    }

    @Override
    public void m_7392_(ProtoBossEntity e, float yaw, float pt, PoseStack poseStack, MultiBufferSource source, int light) {
        Minecraft mc = Minecraft.m_91087_();
        Vec3 cam = mc.f_91063_.m_109153_().m_90583_();
        ProtoChoreo.Frame fr = frame(e, pt);
        Vec3 origin = e.m_20318_(pt);

        // Pushed here and popped in the finally, so a throw while drawing leaves the stack
        // balanced.
        poseStack.m_85836_();
        // Undo the entity offset so the world-space geometry lands in place.
        poseStack.m_85837_(-origin.f_82479_, -origin.f_82480_, -origin.f_82481_);
        Matrix4f mat = poseStack.m_85850_().m_252922_();

        // Brightness from block and sky light, with sky light reduced by
        // the sky darkening; never below 0.3.
        float block = LightTexture.m_109894_(light);
        float sky = LightTexture.m_109883_(light);
        float skyAdj = sky - mc.f_91073_.m_7445_() * 15.0f / 11.0f;
        // Example: sky light 15 gives 1.0, and no light at all gives the 0.3 floor.
        float dome = 0.3f + 0.7f * Math.max(0.0f, Math.max(block, skyAdj) / 15.0f);
        double world = MotionClock.worldTime(e, pt);

        try {
            ProtoMesh.Paint paint = ProtoMesh.lit(BUFFERS.m_6299_(SOLID), mat, cam, dome);
            ProtoMesh.Pose pose = new ProtoMesh.Pose(fr);
            // Twist from the yaw change over the last 2.5 time units, clamped to ±30°.
            pose.twist = Math.toRadians(Math.max(-30.0, Math.min(30.0,
                    Mth.m_14177_(fr.yaw() - framePast(e, pt, 2.5).yaw()) * 0.8)));

            // Cloth is stepped on the drawn clock; portrait renders keep their own state.
            double drawn = drawn(e, pt);
            // Portrait renders use their own map, so they never step the in-world cloth.
            ProtoCloth cloth = (portraitDepth > 0 ? PORTRAIT_CLOTH : CLOTH).computeIfAbsent(e, k -> new ProtoCloth());
            Vec3[][] robeJ = ProtoMesh.robe(pose, world);
            Vec3[] ribT = new Vec3[RIBBONS.length];
            for (int i = 0; i < ribT.length; i++) {
                ribT[i] = pose.at(new Vec3(RIBBONS[i][0], RIBBONS[i][1], RIBBONS[i][2]));
            }
            cloth.step(drawn, robeJ, ribT, pose.o, pose.u, pose.r,
                    pose.f.m_82490_(-1.0), drawn);

            Vec3[][] wobbled = new Vec3[robeJ.length][];
            // Cloth rows are offset by one: robe row k comes from cloth.robe[k - 1]. The clones
            // give the mesh its own arrays.
            wobbled[0] = robeJ[0]; // first row stays on the pose
            for (int k = 1; k < robeJ.length; k++) wobbled[k] = cloth.robe[k - 1].clone();
            ProtoMesh.body(paint, pose, wobbled, world);
            for (int i = 0; i < RIBBONS.length; i++) {
                ProtoMesh.ribbon(paint, cloth.ribbon[i].clone(),
                        pose.r.m_82549_(pose.u).m_82541_(), RIBBONS[i][3],
                        i < 2 ? ProtoMesh.CLOTH : ProtoMesh.CLOTH_DEEP);
            }

            // Weapon slots: 0 is the scythe, 1 and 2 are swords. The edge loop in lights uses the
            // same indices.
            ProtoMesh.scythe(paint, fr.weapons()[0], true);
            ProtoMesh.sword(paint, fr.weapons()[1], true);
            ProtoMesh.sword(paint, fr.weapons()[2], true);

            // Solid is ended before the glow batch is filled, so the lights draw after the body.
            BUFFERS.m_109912_(SOLID);

            lights(BUFFERS.m_6299_(GLOW), mat, cam, fr, pose, world);
            BUFFERS.m_109912_(GLOW);
        } finally {
            poseStack.m_85849_();
        }
        // Called after the pop, so the name tag uses the stack without the world-space shift.
        super.m_7392_(e, yaw, pt, poseStack, source, light); // name tag
    }

    // The additive light FX: eyes, gem, hand glows, the ring and its spokes,
    // and the weapon-edge trails driven by each weapon's glow.
    private static void lights(VertexConsumer v, Matrix4f mat, Vec3 cam, ProtoChoreo.Frame fr,
            ProtoMesh.Pose pose, double world) {
        float gem = fr.charge();
        // side -1 and 1 mirror the eyes at x = ±0.10.
        for (int side = -1; side <= 1; side += 2) {
            Vec3 eye = pose.at(new Vec3(side * 0.10, 2.86, 0.27));
            ProtoFx.flare(v, mat, cam, eye, 0.09, 0.02, 0.85f, 0.7f, 1.0f, 0.95f);
            ProtoFx.glow(v, mat, cam, eye, 0.22, 0.60f, 0.35f, 1.0f, 0.50f);
        }
        // Gem grows with charge.
        Vec3 gemPos = pose.at(new Vec3(0.0, 2.05, 0.36));
        ProtoFx.glow(v, mat, cam, gemPos, 0.30 + 0.35 * gem, 0.75f, 0.45f, 1.0f, 0.60f + 0.40f * gem);
        ProtoFx.flare(v, mat, cam, gemPos, 0.18 + 0.40 * gem, 0.03, 1.0f, 0.9f, 1.0f, 0.90f);
        // Hand glows.
        ProtoFx.glow(v, mat, cam, pose.handR, 0.20, 0.80f, 0.70f, 1.0f, 0.75f);
        ProtoFx.glow(v, mat, cam, pose.handL, 0.20, 0.80f, 0.70f, 1.0f, 0.75f);
        // Two rings behind the head.
        Vec3 center = pose.at(new Vec3(0, 3.00, -0.32));
        // A unit vector along the pose's local up. Together with pose.r it spans the plane the
        // rings and spokes lie in.
        Vec3 axis = pose.at(new Vec3(0, 4.00, -0.32)).m_82546_(center).m_82541_();
        Vec3 rx = pose.r;
        ProtoFx.ring(v, mat, center, rx, axis, 0.62, 0.025, 1.0f, 0.78f, 0.40f, 0.80f, 48);
        ProtoFx.ring(v, mat, center, rx, axis, 0.50, 0.012, 1.0f, 0.85f, 0.55f, 0.50f, 48);
        // Eight spokes outside the ring, slowly turning with world time.
        for (int k = 0; k < 8; k++) {
            // Spokes sit 45° apart and advance 0.01 radians per unit of world time.
            double ang = Math.PI * 2 * k / 8.0 + world * 0.01;
            Vec3 dir = rx.m_82490_(Math.cos(ang)).m_82549_(axis.m_82490_(Math.sin(ang)));
            double em = k % 2 == 0 ? 0.32 : 0.18; // long and short spokes alternate
            // Starts just outside the 0.62 outer ring.
            double inner = 0.64;
            ProtoFx.streak(v, mat, cam, center.m_82549_(dir.m_82490_(inner)),
                    center.m_82549_(dir.m_82490_(inner + em)), 0.03, 1.0f, 0.8f, 0.45f, 0.8f, 0f);
        }
        // Weapon edge light: one streak per edge segment, plus a tip glow
        // once the weapon glows.
        for (int i = 0; i < 3; i++) {
            ProtoChoreo.Weapon wp = fr.weapons()[i];
            Vec3[] trail = ProtoChoreo.edge(i, wp);
            // Alpha runs from 0.35 at no glow to 1.0 at full glow.
            float a = 0.35f + 0.65f * wp.glow();
            // A trail with fewer than two points draws no streaks.
            for (int s = 0; s + 1 < trail.length; s++) {
                // The scythe (index 0) stays at full strength. Sword trails ramp from 0.6 toward
                // 1.0, e.g. 0.6, 0.68, 0.76 for a five-point trail.
                float fade = i == 0 ? 1.0f : 0.6f + 0.4f * s / trail.length;
                ProtoFx.streak(v, mat, cam, trail[s], trail[s + 1],
                        0.035 + 0.05 * wp.glow(), 0.85f, 0.72f,
                        1.0f, a * fade, a * fade);
            }
            // The tip glow reads the trail's last point, so the trail needs at least one point
            // whenever glow exceeds 0.05.
            if (wp.glow() > 0.05f) {
                ProtoFx.glow(v, mat, cam, trail[trail.length - 1], 0.25 + 0.60 * wp.glow(),
                        0.70f, 0.50f, 1.0f, 0.60f * wp.glow());
            }
        }
    }

    @Override
    public ResourceLocation m_5478_(ProtoBossEntity e) {
        return InventoryMenu.f_39692_;
    }
}

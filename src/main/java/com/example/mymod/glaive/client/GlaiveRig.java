package com.example.mymod.glaive.client;

import com.example.mymod.client.rig.RigLoader;
import com.mojang.blaze3d.vertex.PoseStack;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Vector3f;

/** The Unfalling Glaive's model built as a rig from {@code unfalling_glaive.json}. Four looks: the
 *  base {@code glaive.png} (key 0) plus three element looks (tide / grove / sky, keys 1-3) with their
 *  own model and texture and an optional emissive glow; the {@code glass} part is drawn translucent.
 *
 *  <p>The element looks can be spread apart via {@link #apart}; the base look stays one solid relic. */
public final class GlaiveRig {
    public static final ResourceLocation TEXTURE = new ResourceLocation("fantasyweapons", "textures/entity/unfalling_glaive/glaive.png");
    /** Item icon texture. */
    public static final ResourceLocation ICON = new ResourceLocation("fantasyweapons", "textures/item/unfalling_glaive.png");

    /** Look keys (0 = base). */
    private static final String[] KEYS = {"", "tide", "grove", "sky"};

    private record Look(ModelPart root, ModelPart glaive, ModelPart cord, ModelPart glass,
                        ResourceLocation texture, ResourceLocation glow, ModelPart[] pieces,
                        ModelPart[] rings, ModelPart[] shards) {}

    private static final Look[] LOOKS = new Look[KEYS.length];

    public static final float SPREAD_SPEED = 40.0F;

    /** Cached per look; a missing look model degrades to key 0. Key 0's {@code pieces} stay empty. */
    private static Look look(int key) {
        // Negative or too-large keys fall back to the base look rather than failing.
        int k = key >= 0 && key < KEYS.length ? key : 0;
        // Each look is built once and then served from LOOKS on every later call.
        if (LOOKS[k] != null) return LOOKS[k];
        // The base look is loaded outside the try, so a failure here reaches the caller and is not
        // cached.
        if (k == 0) {
            var root = RigLoader.load("/assets/fantasyweapons/models/entity/unfalling_glaive.json").layer().m_171564_();
            var glaive = root.m_171324_("glaive");
            return LOOKS[0] = new Look(root, glaive, glaive.m_171324_("cord"), null,
                TEXTURE, null, new ModelPart[0], new ModelPart[0], new ModelPart[0]);
        }
        try {
            var root = RigLoader.load("/assets/fantasyweapons/models/entity/unfalling_glaive_" + KEYS[k] + ".json").layer().m_171564_();
            var glaive = root.m_171324_("glaive");
            var glass = glaive.m_233562_("glass") ? glaive.m_171324_("glass") : null;
            // The glow texture is optional.
            ResourceLocation glow = new ResourceLocation("fantasyweapons", "textures/entity/unfalling_glaive/" + KEYS[k] + "_glow.png");
            if (Minecraft.m_91087_().m_91098_().m_213713_(glow).isEmpty()) glow = null;
            // Rings are numbered ring0..n; collection stops at the first missing one.
            List<ModelPart> pieces = new ArrayList<>();
            List<ModelPart> rings = new ArrayList<>();
            for (String n : new String[] {"piece_pommel", "piece0", "piece1", "piece2", "piece3", "piece_socket"})
                if (glaive.m_233562_(n)) pieces.add(glaive.m_171324_(n));
            for (int i = 0; glaive.m_233562_("ring" + i); i++) rings.add(glaive.m_171324_("ring" + i));
            // Shards: blade0, blade3 and blade6 along the nested blade chain.
            ModelPart[] shards = new ModelPart[0];
            // The blade chain is only walked for looks that have pieces; any RuntimeException from
            // it sends the whole look to the base.
            if (!pieces.isEmpty()) {
                var b0 = glaive.m_171324_("blade0");
                var b1 = b0.m_171324_("blade1");
                var b2 = b1.m_171324_("blade2");
                var b3 = b2.m_171324_("blade3");
                var b4 = b3.m_171324_("blade4");
                var b5 = b4.m_171324_("blade5");
                // Only blade0, blade3 and blade6 move; the blades between them are walked only to
                // reach the nested ones.
                shards = new ModelPart[] {b0, b3, b5.m_171324_("blade6")};
            }
            return LOOKS[k] = new Look(root, glaive, glaive.m_171324_("cord"), glass,
                new ResourceLocation("fantasyweapons", "textures/entity/unfalling_glaive/" + KEYS[k] + ".png"), glow,
                pieces.toArray(ModelPart[]::new), rings.toArray(ModelPart[]::new), shards);
        } catch (RuntimeException e) {
            // The base look is cached under this key too, so a failed look is not reloaded on
            // every frame.
            return LOOKS[k] = look(0);
        }
    }

    private GlaiveRig() {}

    /** Draws the base look. */
    public static void draw(PoseStack pose, MultiBufferSource buffer, int packedLight, float cordSwingDeg) {
        draw(pose, buffer, packedLight, cordSwingDeg, 0);
    }

    /** {@code key} selects the look. */
    public static void draw(PoseStack pose, MultiBufferSource buffer, int packedLight, float cordSwingDeg, int key) {
        draw(pose, buffer, packedLight, cordSwingDeg, key, 0f, 0);
    }

    /** {@code sky}: animation clock for the spread-apart wobble and ring spin.
     *  {@code spread}: 0 = solid relic, 1 = pieces flown apart (see {@link #apart}). */
    public static void draw(PoseStack pose, MultiBufferSource buffer, int packedLight, float cordSwingDeg, int key,
                            float spread, double sky) {
        Look s = look(key);
        // This pass must come before apart(), which only adds to each part's current pose with +=
        // and -=.
        s.root.m_171331_().forEach(ModelPart::m_233569_);
        // Degrees to radians, e.g. 90 becomes about 1.571.
        s.cord.f_104205_ = cordSwingDeg * (float) (Math.PI / 180.0);
        // Spread is clamped to 0..1. The base look has no pieces, so it never spreads.
        if (s.pieces.length > 0) apart(s, Mth.m_14036_(spread, 0f, 1f), sky);
        // Glass is hidden in the opaque passes and drawn translucent last.
        if (s.glass != null) s.glass.f_104207_ = false;
        s.root.m_104301_(pose, buffer.m_6299_(RenderType.m_110458_(s.texture)), packedLight, OverlayTexture.f_118083_);
        // Emissive glow pass.
        if (s.glow != null) {
            s.root.m_104301_(pose, buffer.m_6299_(RenderType.m_110488_(s.glow)), packedLight, OverlayTexture.f_118083_);
        }
        if (s.glass == null) return;
        // Translucent pass for the glass part, posed through root and glaive.
        s.glass.f_104207_ = true;
        // The glass is drawn on its own, so the root and glaive transforms are applied here by
        // hand. The push and pop must stay paired.
        pose.m_85836_();
        s.root.m_104299_(pose);
        s.glaive.m_104299_(pose);
        s.glass.m_104301_(pose, buffer.m_6299_(RenderType.m_110473_(s.texture)), packedLight, OverlayTexture.f_118083_);
        pose.m_85849_();
    }

    /** Spreads the pieces, rings and shards apart by {@code spread}, with a time-based wobble
     *  and ring spin driven by {@code sky}. */
    private static void apart(Look s, float spread, double sky) {
        // Eases the motion. Spread 0.25 gives 0.15625 and 0.5 gives 0.5.
        float e = spread * spread * (3f - 2f * spread); // smoothstep
        for (int i = 0; i < s.pieces.length; i++) {
            ModelPart p = s.pieces[i];
            // Piece i shifts by i * 0.45 * e, so piece 3 at e = 1 moves 1.35. The wobble of up to
            // 0.12 stays even at spread 0.
            p.f_104201_ -= i * 0.45f * e + (float) (Math.sin(sky * 0.11 + i * 1.7) * 0.12);
            p.f_104200_ += (float) (Math.sin(sky * 0.07 + i * 2.3) * 0.08 + e * 0.35f * Math.sin(i * 1.9));
            p.f_104205_ += e * 0.06f * (float) Math.sin(i * 2.7);
        }
        for (int i = 0; i < s.rings.length; i++) {
            ModelPart r = s.rings[i];
            // Neighbouring rings spin in opposite directions.
            float dir = i % 2 == 0 ? 1f : -1f;
            // Ring i shifts by (0.45 * i - 0.22) * e, so ring 0 moves 0.22 the other way.
            r.f_104201_ -= i * 0.45f * e - 0.22f * e;
            // Spin grows with sky and has no upper bound. Ring i turns at 0.04 + 0.012 * i per
            // unit of sky.
            r.f_104204_ += dir * (float) (sky * (0.04 + 0.012 * i)); // spin
            r.f_104203_ += e * 0.35f * dir + (float) (Math.sin(sky * 0.09 + i) * 0.06); // lift + wobble
        }
        // With six pieces at e = 1, blade0 moves 2.7 to clear the whole stack. blade3 and blade6
        // sit inside its chain and add 0.5 each on top.
        float reach = s.pieces.length * 0.45f * e;
        if (s.shards.length > 0) s.shards[0].f_104201_ -= reach;
        for (int i = 1; i < s.shards.length; i++) s.shards[i].f_104201_ -= 0.5f * e;
    }

    /**
     * Translate to {@code at} (px → blocks, divided by 16), orient with {@link #basis}({@code dir},
     * {@code up}), then scale by {@code scale}.
     */
    public static void place(PoseStack pose, Vector3f at, Vector3f dir, Vector3f up, float scale) {
        // 16 px is one block, e.g. x = 8 moves half a block.
        pose.m_252880_(at.x / 16f, at.y / 16f, at.z / 16f);
        pose.m_252931_(new Matrix4f(basis(dir, up)));
        pose.m_85841_(scale, scale, scale);
    }

    /** Orthonormal basis with columns (d × u, d = -dir, u = -up made ⟂ d). */
    static Matrix3f basis(Vector3f dir, Vector3f up) {
        // dir must be non-zero to normalize.
        Vector3f d = new Vector3f(dir).negate().normalize();
        Vector3f u = new Vector3f(up).negate();
        // Removes the part of u along d.
        u.sub(new Vector3f(d).mul(d.dot(u))); // ⟂ d (toward -up)
        // Used when up is parallel to dir. It crosses with the x axis when d is near vertical
        // (|d.y| >= 0.9).
        if (u.lengthSquared() < 1e-6f) u = Math.abs(d.y) < 0.9f ? new Vector3f(0, 1, 0).cross(d) : new Vector3f(1, 0, 0).cross(d);
        u.normalize();
        Vector3f r = new Vector3f(d).cross(u).normalize();
        // The columns map x to r, y to d and z to u.
        return new Matrix3f(r, d, u);
    }

    /**
     * Outline points of the blade's edge, traced from a chain of segments starting at x=34.3.
     */
    public static final float[][] EDGE = edge();

    private static float[][] edge() {
        // { segment length, edge offset, angle step in degrees }
        float[][] s = {
            { 2.4f,  4.4f,  0f}, { 2.4f,  5.0f, -4f}, { 2.3f,  5.3f, -5f}, { 2.2f,  5.2f, -6f},
            { 2.1f,  4.8f, -7f}, { 2.0f,  4.1f, -8.5f}, { 1.9f,  3.2f, -10f}, { 1.8f,  2.0f, -12f},
        };
        // Eight segments give nine points; the end of the last segment adds the extra one.
        float[][] out = new float[s.length + 1][];
        float px = 0f + 34.3f, py = 0f, deg = 0f;
        for (int i = 0; i < s.length; i++) {
            // Angles add up, e.g. the third segment runs at -9 degrees.
            deg += s[i][2];
            float c = Mth.m_14089_(deg * 0.017453292f), ss = -Mth.m_14031_(deg * 0.017453292f);
            float sn = Mth.m_14031_(deg * 0.017453292f), cc = Mth.m_14089_(deg * 0.017453292f);
            float bx = px + c * s[i][0], by = py + ss * s[i][0];
            // Each point is offset from the segment start along its normal, with y flipped. The
            // first point is (34.3, 4.4).
            out[i] = new float[] { px - sn * s[i][1], -(py - cc * s[i][1]) };
            px = bx; py = by;
            if (i == s.length - 1) out[i + 1] = new float[] { px - sn * s[i][1], -(py - cc * s[i][1]) };
        }
        return out;
    }
}

package com.example.mymod.piano.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import java.util.function.Function;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderPlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * The piano's keyboard layout, and the rapier drawn planted in front of a seated player.
 */
@Mod.EventBusSubscriber(modid = "fantasyweapons", value = Dist.CLIENT)
public final class PianoInstrument {
    // ---- the keys ----
    // White keys across X.
    static final float KEYS_LEFT = -0.72f, KEYS_RIGHT = 0.72f;
    static final float KEYS_FRONT = 0.400f, KEYS_BACK = 0.585f;
    static final float KEY_TOP = 0.745f;                           // top surface of the keys
    static final int WHITE_KEYS = 52;
    /**
     * 88 pitches, 52 of them white, matching WHITE_KEYS.
     */
    static final int LOWEST = 21, HIGHEST = 108;                   // A0..C8
    /**
     * 1.44 / 52, about 0.0277 per white key.
     */
    static final float WHITE_W = (KEYS_RIGHT - KEYS_LEFT) / WHITE_KEYS;

    private PianoInstrument() { }

    // Whether each MIDI pitch is a black key.
    static final boolean[] BLACK = new boolean[128];
    /** Local X of each pitch's key: white keys at their centres, black keys on the boundary between whites. */
    static final float[] KEY_X = new float[128];
    static {
        // White keys placed so far.
        int white = 0;
        for (int pitch = LOWEST; pitch <= HIGHEST; pitch++) {
            // Pitch classes 1, 3, 6, 8 and 10 are black; 21 is class 9, so the board starts on a
            // white key.
            int degree = pitch % 12;
            BLACK[pitch] = degree == 1 || degree == 3 || degree == 6 || degree == 8 || degree == 10;
            // white is not yet incremented, so a black key sits on the right edge of the white
            // below it. For example, 21 sits at KEYS_LEFT + .5·WHITE_W and 22 at KEYS_LEFT +
            // WHITE_W. Entries outside 21..108 keep false and 0.
            if (BLACK[pitch]) KEY_X[pitch] = KEYS_LEFT + white * WHITE_W;
            else KEY_X[pitch] = KEYS_LEFT + (white + 0.5f) * WHITE_W;
            if (!BLACK[pitch]) white++;
        }
    }
    /** X of a pitch's key, with the pitch clamped to the keyboard's range. */
    static float keyX(int pitch) { return KEY_X[Math.max(LOWEST, Math.min(HIGHEST, pitch))]; }

    // ---- the rapier, built upward from the pommel ----
    static final float POMMEL = 0.035f;        // top of the pommel cap
    static final float GRIP = 0.15f;           // top of the grip
    static final float GUARD = 0.165f;         // top of the guard, where the blade starts
    static final float LENGTH = 1.2f;          // height of the blade's tip
    private static final int GOLD = 0xFFFFFF, STEEL = 0xC9CED6, CUSHION = 0x8E3A4B, PAPER = 0xFBF8F0;
    private static TextureAtlasSprite gold, wool, white, steel;
    // How far forward of the seat the sword stands.
    static final float PLANT_Z = 1.3f;

    static final float SUNK = 0.1f;

    /** Planting progress eased from the seat's shown value: begins at 0.04 and completes at 0.28. */
    static float planted(float shown) {
        // Below .04 the sword is hidden; shown .16 gives t = .5 and plant .25.
        float t = Math.max(0, Math.min(1, (shown - 0.04f) / 0.24f));
        return t * t;
    }

    /** Height of the pommel: a blade's length above its resting height until the sword is fully planted. */
    static float pommelY(float plant) { return 1.1f + LENGTH * (1 - plant); }

    // A sprite is stable once fetched, so the lookups are cached.
    private static void sprites() {
        // All four sprites are set together, so gold alone marks the cache as filled.
        if (gold != null) return;
        Function<ResourceLocation, TextureAtlasSprite> glass = Minecraft.m_91087_().m_91258_(InventoryMenu.f_39692_);
        gold = glass.apply(new ResourceLocation("block/gold_block"));
        wool = glass.apply(new ResourceLocation("block/white_wool"));
        white = glass.apply(new ResourceLocation("block/white_concrete"));
        steel = glass.apply(new ResourceLocation("block/iron_block"));
    }

    /** Smoothstep of age between two marks. */
    static float stage(float age, float begin, float end) {
        // end must exceed begin, or the division is by zero.
        float t = Math.max(0, Math.min(1, (age - begin) / (end - begin)));
        return t * t * (3 - 2 * t);
    }

    @SubscribeEvent
    public static void after(RenderPlayerEvent.Post event) {
        // Drawn alongside the player model, so only where the player body is rendered.
        Player player = event.getEntity();
        PianoClient.Seat seat = PianoClient.seatOf(player.m_19879_());
        // Only seated players get a sword.
        if (seat == null) return;

        // The sword shows only while it is being planted or stands planted.
        float plant = planted(seat.shown(PianoClient.clock()));
        // plant stays 0 until shown passes .04.
        if (plant <= 0) return;
        sprites();

        PoseStack pose = event.getPoseStack();
        Vec3 position = player.m_20318_(event.getPartialTick());
        // The pose stack sits at the player's interpolated position; move to the seat, then turn
        // into its frame.
        pose.m_85836_();
        pose.m_85837_(seat.x() - position.f_82479_, seat.y() - position.f_82480_, seat.z() - position.f_82481_);
        // Negated yaw turns the pose into the seat's frame.
        pose.m_252781_(Axis.f_252436_.m_252977_(-seat.yaw()));
        // mirror X
        pose.m_85841_(-1, 1, 1);
        // pommelY is 2.3 at plant 0 and 1.1 when planted. The blade hangs 1.2 below the pommel, so
        // its tip ends 0.1 under the seat's y.
        pose.m_252880_(0, pommelY(plant), PLANT_Z);
        pose.m_252781_(Axis.f_252403_.m_252961_(3.1415927f)); // half a turn about Z so the blade hangs down from the pommel
        rapier(new Mesh(pose.m_85850_(),
                event.getMultiBufferSource().m_6299_(RenderType.m_110458_(InventoryMenu.f_39692_)),
                event.getPackedLight()));
        pose.m_85849_();
    }

    private static final class Mesh {
        private final Matrix4f pose; private final Matrix3f normal; private final VertexConsumer vc; private final int light;
        Mesh(PoseStack.Pose last, VertexConsumer vc, int light) {
            this.pose = last.m_252922_(); this.normal = last.m_252943_(); this.vc = vc; this.light = light;
        }
        private void vertex(float x, float y, float z, int color, float u, float v, float nx, float ny, float nz) {
            // Colours are 0xRRGGBB with alpha fixed at 1, so shade need not keep a high byte.
            vc.m_252986_(pose, x, y, z).m_85950_((color >> 16 & 255) / 255f, (color >> 8 & 255) / 255f, (color & 255) / 255f, 1)
                    .m_7421_(u, v).m_86008_(OverlayTexture.f_118083_).m_85969_(light).m_252939_(normal, nx, ny, nz).m_5752_();
        }
        /** One textured quad; UVs cover the sprite in proportion to the face's size, up to one whole sprite, and the colour tints it. */
        void quad(float[] a, float[] b, float[] c, float[] d, TextureAtlasSprite texture, int color, float uSpan, float vSpan) {
            // (d-a)×(b-a): the winding a, b, c, d decides which side the normal faces.
            Vector3f normal = new Vector3f(d[0] - a[0], d[1] - a[1], d[2] - a[2])
                    .cross(new Vector3f(b[0] - a[0], b[1] - a[1], b[2] - a[2]));
            // Degenerate faces draw nothing.
            if (normal.lengthSquared() < 1e-12f) return;
            normal.normalize();
            // Spans are in model units, where one unit covers the whole 16-pixel sprite, clamped
            // to .05..1. A .036 face still takes .8 pixel; a .15 bar takes 2.4.
            float u0 = texture.m_118367_(0), u1 = texture.m_118367_(16 * Math.min(1, Math.max(0.05f, uSpan)));
            float v0 = texture.m_118393_(0), v1 = texture.m_118393_(16 * Math.min(1, Math.max(0.05f, vSpan)));
            vertex(a[0], a[1], a[2], color, u0, v0, normal.x, normal.y, normal.z);
            vertex(b[0], b[1], b[2], color, u1, v0, normal.x, normal.y, normal.z);
            vertex(c[0], c[1], c[2], color, u1, v1, normal.x, normal.y, normal.z);
            vertex(d[0], d[1], d[2], color, u0, v1, normal.x, normal.y, normal.z);
        }
        /** A cuboid in model coordinates, shaded per-face so it still reads as solid. */
        void box(float x0, float y0, float z0, float x1, float y1, float z1, TextureAtlasSprite texture, int color) {
            // Empty or inverted boxes draw nothing.
            if (x1 <= x0 || y1 <= y0 || z1 <= z0) return;
            float w = x1 - x0, h = y1 - y0, d = z1 - z0;
            // Top keeps the full colour; sides .93, flanks .86, bottom .70.
            int flank = shade(color, 0.86f), side = shade(color, 0.93f), bottom = shade(color, 0.70f);
            quad(p(x0, y1, z0), p(x1, y1, z0), p(x1, y1, z1), p(x0, y1, z1), texture, color, w, d); // top
            quad(p(x0, y0, z1), p(x1, y0, z1), p(x1, y0, z0), p(x0, y0, z0), texture, bottom, w, d);
            quad(p(x0, y0, z0), p(x1, y0, z0), p(x1, y1, z0), p(x0, y1, z0), texture, side, w, h); // -z
            quad(p(x1, y0, z1), p(x0, y0, z1), p(x0, y1, z1), p(x1, y1, z1), texture, side, w, h); // +z
            quad(p(x0, y0, z1), p(x0, y0, z0), p(x0, y1, z0), p(x0, y1, z1), texture, flank, d, h); // -x
            quad(p(x1, y0, z0), p(x1, y0, z1), p(x1, y1, z1), p(x1, y1, z0), texture, flank, d, h); // +x
        }
        private static float[] p(float x, float y, float z) { return new float[] {x, y, z}; }
        private static int shade(int color, float v) {
            int r = Math.round((color >> 16 & 255) * v), g = Math.round((color >> 8 & 255) * v), b = Math.round((color & 255) * v);
            return r << 16 | g << 8 | b;
        }
    }

    /** A rapier built from boxes: pommel, wrapped grip, gilded guard and bars, and a steel blade narrowing to its point. */
    private static void rapier(Mesh m) {
        // pommel and grip
        m.box(-0.018f, 0f, -0.018f, 0.018f, POMMEL, 0.018f, white, PAPER);
        m.box(-0.011f, POMMEL, -0.011f, 0.011f, GRIP, 0.011f, wool, CUSHION);
        // guard: the cross-bar, then the bars curling down around the grip
        m.box(-0.075f, 0.14600001f, -0.012f, 0.075f, GUARD, 0.012f, gold, GOLD);
        m.box(0.060f, 0.11000001f, -0.010f, 0.075f, 0.16000001f, 0.010f, gold, GOLD);
        m.box(0.035f, 0.095000006f, -0.010f, 0.070f, 0.11500001f, 0.010f, gold, GOLD);
        m.box(-0.070f, 0.02f, -0.008f, -0.058f, 0.14500001f, 0.008f, gold, GOLD);
        m.box(-0.070f, 0.01f, -0.008f, -0.012f, 0.026f, 0.008f, gold, GOLD);
        // blade: a broader section for four fifths of the length, then a narrow point
        float tip = LENGTH;
        // 0.165 + 1.035 × 0.8, about 0.993.
        float forte = GUARD + (tip - GUARD) * 0.8f;
        m.box(-0.011f, GUARD, -0.0035f, 0.011f, forte, 0.0035f, steel, STEEL);
        m.box(-0.006f, forte, -0.003f, 0.006f, tip, 0.003f, steel, STEEL);
        // gilded collar at the blade's root
        m.box(-0.0115f, GUARD, -0.0038f, 0.0115f, 0.215f, 0.0038f, gold, GOLD);
    }

}

/*
 * Draws a translucent faceted shell and its effects around each nearby player who wears four
 * stasis armor pieces, once per frame, from one of two event hooks. Both hooks call render. Render
 * builds a single Painter for the frame the first time a player qualifies, then calls draw with
 * that player's StasisFieldClient.Field. Draw turns the tick stamps in the field (wornAt, breakAt,
 * cocoonAt, reformAt, per-face and per-hit times) into ages against one clock t, and each effect
 * shows only inside its own age window. Geometry is built in camera-relative coordinates and
 * emitted as quads into the GLASS and GLOW buffers of the shared BUFFERS source.
 */
package com.example.mymod.stasisarmor.client;

import com.example.mymod.client.Bloom;
import com.example.mymod.client.LevelStageMatrix;
import com.example.mymod.client.ShaderCompat;
import com.example.mymod.stasisarmor.StasisArmorHandler;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.util.Map;
import java.util.Random;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * Draws the stasis field around players wearing the full stasis armor set: a faceted
 * glass shell tinted per sector, glowing seams, cracks, breakdown fragments, blow
 * ripples, the cocoon, the reformation sweep, the ground clock and the rain effect.
 */
@Mod.EventBusSubscriber(modid = "fantasyweapons", value = Dist.CLIENT)
public final class StasisFieldRenderer {

    /**
     * GLASS and GLOW differ only in the glow flag passed to Types.make. Render ends the GLASS
     * batch before the GLOW batch.
     */
    private static final RenderType GLASS = Types.make("stasis_field_glass", false);
    private static final RenderType GLOW = Types.make("stasis_field_glow", true);

    /**
     * Each render type gets its own builder. GLOW gets the larger one because every line, star,
     * ring and diamond is written there, and any other type falls back to the 256-capacity
     * builder.
     */
    private static final MultiBufferSource.BufferSource BUFFERS = MultiBufferSource.m_109900_(
            Map.of(GLASS, new BufferBuilder(65536), GLOW, new BufferBuilder(262144)),
            new BufferBuilder(256));

    /** Per-sector tints: amber, pale cyan, rose, lavender. */
    private static final float[][] TINT = {
            {1.00f, 0.83f, 0.64f}, {0.60f, 0.95f, 1.00f},
            {1.00f, 0.68f, 0.88f}, {0.68f, 0.70f, 1.00f}};
    /**
     * Base glass color that each face blends toward its sector's TINT entry by tintAmt.
     */
    private static final float[] GLASS_RGB = {0.80f, 0.94f, 1.00f};
    /**
     * Grey that faces drift toward as level falls: at level 0.3 the blend weight is (1 - 0.3) *
     * 0.6 = 0.42.
     */
    private static final float[] ASH = {0.80f, 0.84f, 0.88f};
    private static final float[] TWELVE = {1.00f, 0.84f, 0.68f}; // warm glint

    /** Direction of the sweeping glint band. */
    private static final Vector3f GLINT = new Vector3f(0.62f, 0.70f, 0.35f).normalize();

    private static final int DROPS = 18;
    private static final int MOTES = 14;
    /**
     * These tables are filled once in the static block and afterwards only read, by the rain
     * section of draw.
     */
    private static final float[] DROP_A = new float[DROPS];
    private static final float[] DROP_R = new float[DROPS];
    private static final float[] DROP_H = new float[DROPS]; // phase: height of the fall cycle
    private static final float[] DROP_L = new float[DROPS];
    private static final float[] DROP_V = new float[DROPS]; // speed factor
    private static final float[] MOTE_X = new float[MOTES];
    private static final float[] MOTE_Y = new float[MOTES];
    private static final float[] MOTE_Z = new float[MOTES];

    static {
        // A fixed seed gives every run the same drop and mote layout.
        Random r = new Random(0xA11D0E5L);
        for (int i = 0; i < DROPS; i++) {
            // Slot i gets angle (i + u * 0.8) * 2π / 18 with u in [0, 1). Since 0.8 < 1, each drop
            // stays inside its own eighteenth of the circle and drops never bunch.
            DROP_A[i] = (i + r.nextFloat() * 0.8f) * (float) (Math.PI * 2) / DROPS;
            // Ranges set here: radius 1.08 to 1.58, start phase 0 to 2.6 (the fall-cycle length
            // draw wraps by), streak length 0.05 to 0.11, speed factor 0.8 to 1.25.
            DROP_R[i] = 1.08f + r.nextFloat() * 0.5f;
            DROP_H[i] = r.nextFloat() * 2.6f;
            DROP_L[i] = 0.05f + r.nextFloat() * 0.06f;
            DROP_V[i] = 0.8f + r.nextFloat() * 0.45f;
        }
        for (int i = 0; i < MOTES; i++) {
            // Each mote gets a uniform angle, a horizontal distance of 0.35 to 1.4 from the axis
            // and a height of 0.2 to 2.4.
            double a = r.nextDouble() * Math.PI * 2;
            float d = 0.35f + r.nextFloat() * 1.05f;
            MOTE_X[i] = (float) Math.cos(a) * d;
            MOTE_Z[i] = (float) Math.sin(a) * d;
            MOTE_Y[i] = 0.2f + r.nextFloat() * 2.2f;
        }
    }

    private StasisFieldRenderer() {}

    /**
     * Exists for make, which names inherited RenderType fields such as f_110139_ directly; the
     * constructor only forwards to super and nothing here creates an instance.
     */
    private static final class Types extends RenderType {
        private Types(String n, VertexFormat f, VertexFormat.Mode m, int s, boolean c,
                      boolean sort, Runnable setup, Runnable clear) {
            super(n, f, m, s, c, sort, setup, clear);
        }

        /**
         * Both types share the vertex format, QUADS mode and size 65536. The glow flag changes the
         * sixth argument (passed as !glow) and picks the alternative in the two ternaries, one of
         * which sends output to Bloom.output().
         */
        static RenderType make(String name, boolean glow) {
            return RenderType.m_173215_(name, DefaultVertexFormat.f_85815_,
                    VertexFormat.Mode.QUADS, 65536, false, !glow,
                    RenderType.CompositeState.m_110628_()
                            .m_173292_(f_173104_)
                            .m_110685_(glow ? f_110136_ : f_110139_)
                            .m_110675_(glow ? Bloom.output() : f_110123_)
                            .m_110661_(f_110110_)
                            .m_110663_(f_110113_)
                            .m_110687_(f_110115_)
                            .m_110691_(false));
        }
    }

    @SubscribeEvent
    public static void onStage(RenderLevelStageEvent event) {
        // When world effects are deferred, drawing happens in onLateWorld instead.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_WEATHER || ShaderCompat.deferWorldFx()) {
            return;
        }
        // Pose stack, camera and partial tick go straight to render, where
        // LevelStageMatrix.forStage turns the stack into the Painter's matrix.
        render(event.getPoseStack(), event.getCamera(), event.getPartialTick());
    }

    /**
     * Second entry point, fed by ShaderCompat.LateWorld with its own pose, camera and partial
     * tick; it checks nothing itself, so the deferral test lives only in onStage.
     */
    @SubscribeEvent
    public static void onLateWorld(ShaderCompat.LateWorld event) {
        render(event.levelPose(), event.camera(), event.partialTick());
    }

    private static void render(PoseStack stack, Camera camera, float pt) {
        Minecraft mc = Minecraft.m_91087_();
        // With no level there are no players to draw.
        if (mc.f_91073_ == null) {
            return;
        }
        // This position is subtracted from every player position in draw, so all geometry is built
        // relative to the camera.
        Vec3 camPos = camera.m_90583_();
        // Stays null until the first qualifying player, so a frame with none creates no Painter
        // and skips the batch calls at the end.
        Painter p = null;
        for (Player player : mc.f_91073_.m_6907_()) {
            // Drops players failing the three state checks, and the camera's own entity unless the
            // camera flag allows it.
            if (!player.m_6084_() || player.m_20145_() || player.m_5833_()
                    || player == camera.m_90592_() && !camera.m_90594_()) {
                continue;
            }
            // Only a full count of four draws; three pieces show nothing.
            if (StasisArmorHandler.getStasisArmorCount(player) != 4) {
                continue;
            }
            if (player.m_20238_(camPos) > 9216.0) {
                continue;
            }
            // One Painter serves every player this frame, since buffers, stage matrix and camera
            // vectors are the same for all.
            if (p == null) {
                p = new Painter(BUFFERS.m_6299_(GLASS), BUFFERS.m_6299_(GLOW),
                        LevelStageMatrix.forStage(stack), camera);
            }
            draw(p, StasisFieldClient.field(player), player, camPos, pt);
        }
        if (p != null) {
            // GLASS is handled before GLOW, and both only when at least one player was drawn.
            BUFFERS.m_109912_(GLASS);
            BUFFERS.m_109912_(GLOW);
        }
    }

    /**
     * Emits one player's whole effect in a fixed order. Face lighting goes first into fb, because
     * the face, seam and vertex passes all read it. Then come faces, seams, vertex glints,
     * breakdown, blows, cocoon, reformation ring, clock and rain. Almost every alpha is multiplied
     * by appear, so the effect fades in after wornAt.
     */
    private static void draw(Painter p, StasisFieldClient.Field f, Player player, Vec3 camPos, float pt) {
        StasisShell shell = StasisShell.SHELL;
        // Adding the partial tick makes every age below fractional, so animations move smoothly
        // between ticks.
        float t = StasisFieldClient.clock + pt;
        float fill = f.fill(pt);
        // Vitality from fill against threshold: zero fill gives 0.3, half the threshold gives 0.3
        // + 0.35 = 0.65, fill equal to threshold gives 1.0. Lower values pull colors toward ASH
        // and dim faces, seams and glints.
        float level = Mth.m_14036_(0.3f + 0.7f * fill / f.threshold, 0.3f, 1.0f); // global vitality
        // Age since wornAt over 16 ticks, eased: 8 ticks after donning, smooth(0.5) = 0.5.
        float appear = smooth(Mth.m_14036_((t - f.wornAt) / 16f, 0f, 1f)); // the birth
        // A 1.8-tall player gives 1.0. Only y coordinates are multiplied by it, so a shorter
        // player gets a flatter shell of the same width.
        float scale = Mth.m_14036_(player.m_20206_() / 1.8f, 0.35f, 1.15f); // crawling shells shrink
        Vec3 c = player.m_20318_(pt);
        float ox = (float) (c.f_82479_ - camPos.f_82479_);
        float oy = (float) (c.f_82480_ - camPos.f_82480_);
        float oz = (float) (c.f_82481_ - camPos.f_82481_);
        // Squared offset against 40 squared. Within 40 units cracks, vertex glints and rain are
        // drawn; farther away they are skipped.
        boolean close = ox * ox + oy * oy + oz * oz < 40f * 40f;
        // The entity id offsets the glint band, vertex twinkle and clock-hand twitch, so several
        // fields don't pulse in step.
        int id = player.m_19879_();

        // Shell vertices in camera-relative space, scaled vertically with the player.
        float[] gx = new float[shell.vertices], gy = new float[shell.vertices], gz = new float[shell.vertices];
        // Computed once and shared by faces, seams, vertex stars and the cocoon; fragment rebuilds
        // its own vertices from the raw shell.
        for (int v = 0; v < shell.vertices; v++) {
            gx[v] = ox + shell.vx[v];
            gy[v] = oy + shell.vy[v] * scale;
            gz[v] = oz + shell.vz[v];
        }

        // ---- per-face lighting: glint band + wear flashes + blow ripples ----
        float[] fb = new float[shell.faces];
        // NaN marks the glint band inactive this frame; the face and vertex passes both test for
        // it.
        float bandD = Float.NaN;
        // The band runs for 42 of every 170 ticks, offset per player by id * 53 mod 170. With
        // offset 0 and t = 21, bandT = 0.5, smooth gives 0.5, so bandD = -1.9 + 1.9 = 0 and the
        // band crosses the globe's middle.
        float bandT = (t + Math.floorMod(id * 53, 170)) % 170f / 42f;
        if (bandT < 1f) {
            bandD = -1.9f + 3.8f * smooth(bandT);
        }
        for (int fi = 0; fi < shell.faces; fi++) {
            float bright = 0f;
            if (!Float.isNaN(bandD)) {
                // Projects the unscaled face center, measured from height 1.18, onto GLINT. Faces
                // within about 0.22 of the band brighten, by at most 0.8 * level at its center.
                float dd = shell.cx[fi] * GLINT.x + (shell.cy[fi] - 1.18f) * GLINT.y + shell.cz[fi] * GLINT.z;
                bright += 0.80f * level * gauss((dd - bandD) / 0.22f);
            }
            // A face's arrival flashes at 1.3 and decays: 5 ticks later it is 1.3 * e^-1 ≈ 0.48.
            // After 24 ticks, or while cameAt is still ahead of t, it adds nothing.
            float since = t - f.cameAt[fi];
            if (since >= 0f && since < 24f) {
                bright += 1.3f * (float) Math.exp(-since / 5f);
            }
            fb[fi] = bright;
        }
        // Each blow in the last 26 ticks adds an expanding ripple ring and a local wear glow
        // around its impact point.
        for (StasisFieldClient.Hit hit : f.hits) {
            float since = t - hit.at();
            if (since < 0f || since > 26f) {
                continue;
            }
            float bAng = blowAngle(hit);
            // Impact point at height 1.05 on the shell surface, kept in unscaled coordinates to
            // match the face centers it is compared with.
            float r = StasisShell.radiusAt(1.05f);
            float wx = Mth.m_14089_(bAng) * r, wy = 1.05f, wz = Mth.m_14031_(bAng) * r;
            // Ripple radius approaches 2.7: after 5 ticks it is 2.7 * (1 - e^(-5/5.5)) ≈ 1.61. The
            // ring's strength falls to 0 at 26 ticks, and wear decays with a 4-tick time constant.
            float radius = 2.7f * (1f - (float) Math.exp(-since / 5.5f));
            float sine = (float) Math.pow(1f - since / 26f, 1.4);
            float wear = (0.6f + 1.2f * hit.strength()) * (float) Math.exp(-since / 4f);
            for (int fi = 0; fi < shell.faces; fi++) {
                float dx = shell.cx[fi] - wx, dy = shell.cy[fi] - wy, dz = shell.cz[fi] - wz;
                float d = Mth.m_14116_(dx * dx + dy * dy + dz * dz);
                // The gauss term lights faces whose centers lie within about 0.3 of the ripple
                // radius; the second term lights faces right around the impact.
                fb[fi] += (0.8f + 1.2f * hit.strength()) * sine * gauss((d - radius) / 0.3f)
                        + wear * (float) Math.exp(-d * d / 0.15f);
            }
        }

        // ================= the main face layer =================
        // Each present face: a tinted glass triangle with Fresnel sheen, a glow copy
        // when the face is lit, and its cracks when up close.
        boolean anyPresent = false;
        // Faces not marked present are skipped here, though the breakdown section may still draw
        // them as fragments.
        for (int fi = 0; fi < shell.faces; fi++) {
            if (!f.present[fi]) {
                continue;
            }
            anyPresent = true;

            float centX = ox + shell.cx[fi], centY = oy + shell.cy[fi] * scale, centZ = oz + shell.cz[fi];
            // Faces seen edge-on push fres toward 1 and gain tint and alpha; faces seen head-on
            // push it toward 0.
            float fres = fresnel(shell.nx[fi], shell.ny[fi], shell.nz[fi], centX, centY, centZ);
            // The ratio is 0 when fill equals the face's crackBelow level and 1 when fill is 0.07
            // below it, so cracks grow in as fill drops.
            float cracked = Mth.m_14036_((shell.crackBelow(fi, f.threshold) - fill) / 0.07f, 0f, 1f);

            // sector values must lie in 0 to 3 to index TINT.
            float[] tint = TINT[shell.sector[fi]];
            // Example: fres 0.5 at level 1 gives 0.3 + 0.325 = 0.625 of the sector tint.
            float tintAmt = (0.30f + 0.65f * fres) * level;
            float r = mix(mix(GLASS_RGB[0], tint[0], tintAmt), ASH[0], (1f - level) * 0.6f);
            float g = mix(mix(GLASS_RGB[1], tint[1], tintAmt), ASH[1], (1f - level) * 0.6f);
            float b = mix(mix(GLASS_RGB[2], tint[2], tintAmt), ASH[2], (1f - level) * 0.6f);
            // At full level and appear, a head-on face is nearly clear at 0.02. An edge-on face
            // (fres 1) reaches 0.26, or 0.32 fully cracked.
            float alpha = appear * (0.020f + 0.24f * fres * fres + 0.06f * cracked) * (0.6f + 0.4f * level);

            int ia = shell.fa[fi], ib = shell.fb[fi], ic = shell.fc[fi];
            // Glass triangle first, then an optional glow copy on the same vertices, brightened
            // halfway to white.
            p.tri(p.glass, gx[ia], gy[ia], gz[ia], gx[ib], gy[ib], gz[ib], gx[ic], gy[ic], gz[ic], r, g, b, alpha);

            // Capping at 2 keeps overlapping ripples from pushing the glow copy past 0.22 * 2 =
            // 0.44 alpha.
            float mod = Math.min(fb[fi], 2f);
            if (mod > 0.03f) {
                p.tri(p.glow, gx[ia], gy[ia], gz[ia], gx[ib], gy[ib], gz[ib], gx[ic], gy[ic], gz[ic],
                        mix(r, 1f, 0.5f), mix(g, 1f, 0.5f), mix(b, 1f, 0.5f), 0.22f * mod * appear);
            }

            // Cracks: thin bright lines with a soft halo.
            if (cracked > 0.01f && close) {
                // Segments are packed six floats each (two endpoints). The s + 5 bound ignores a
                // trailing partial group.
                float[] cr = shell.cracks[fi];
                float ca = appear * cracked * (0.5f + 0.3f * Math.min(mod, 1f));
                for (int s = 0; s + 5 < cr.length; s += 6) {
                    float ax = ox + cr[s], ay = oy + cr[s + 1] * scale, az = oz + cr[s + 2];
                    float bx = ox + cr[s + 3], by = oy + cr[s + 4] * scale, bz = oz + cr[s + 5];
                    // Each segment gets a 0.0045-wide core and a 0.016-wide halo at a sixth of its
                    // alpha.
                    p.line(ax, ay, az, bx, by, bz, 0.0045f, 0.92f, 0.97f, 1f, ca, ca * 0.6f);
                    p.line(ax, ay, az, bx, by, bz, 0.016f, 0.7f, 0.88f, 1f, ca * 0.16f, ca * 0.08f);
                }
            }
        }

        // ---- seams: every edge touching a present face; inner seams and the rim are brighter ----
        if (anyPresent) {
            // An edge is drawn when either neighbor face is present; f2 below 0 means the edge has
            // only one face.
            for (int ei = 0; ei < shell.edges; ei++) {
                int f1 = shell.ef[ei], f2 = shell.eg[ei];
                boolean p1 = f.present[f1], p2 = f2 >= 0 && f.present[f2];
                if (!p1 && !p2) {
                    continue;
                }
                // Sums both faces' normals, or takes the single one, then normalizes, so fresnel
                // treats the edge as bending between them.
                float nx = shell.nx[f1], ny = shell.ny[f1], nz = shell.nz[f1];
                if (f2 >= 0) {
                    nx += shell.nx[f2];
                    ny += shell.ny[f2];
                    nz += shell.nz[f2];
                }
                float len = Mth.m_14116_(nx * nx + ny * ny + nz * nz);
                int va = shell.ea[ei], vb = shell.eb[ei];
                float mx = (gx[va] + gx[vb]) * 0.5f, my = (gy[va] + gy[vb]) * 0.5f, mz = (gz[va] + gz[vb]) * 0.5f;
                float fres = fresnel(nx / len, ny / len, nz / len, mx, my, mz);

                // The cube of fres makes silhouette edges dominate the base alpha.
                float base = appear * (0.012f + 0.5f * fres * fres * fres) * (0.55f + 0.45f * level);
                boolean inner = shell.seam[ei];
                if (inner) {
                    // Inner seams get 1.6 times the base, but never less than 0.13 * appear,
                    // scaled by level.
                    base = Math.max(base * 1.6f, 0.13f * appear * (0.5f + 0.5f * level));
                }
                // True both beside a missing face and on a one-face edge, which reaches here only
                // when that face is present.
                if (p1 != p2) {
                    base *= 1.3f; // the rim
                }
                // Lighting is taken from the brighter present neighbor. It raises alpha (capped at
                // 1.6 before the 0.7 factor) and warms the color, fully white at sig 2.
                float sig = Math.max(p1 ? fb[f1] : 0f, p2 ? fb[f2] : 0f);
                float alpha = base + appear * 0.7f * Math.min(sig, 1.6f);
                float warm = Math.min(1f, sig * 0.5f);
                // The tint comes from f1's sector and is applied to inner seams only.
                float[] tint = TINT[shell.sector[f1]];
                float tintAmt = inner ? 0.6f * level : 0f;
                float r = mix(mix(0.72f, tint[0], tintAmt), 1f, warm);
                float g = mix(mix(0.92f, tint[1], tintAmt), 1f, warm);
                float b = mix(mix(1f, tint[2], tintAmt), 1f, warm);
                p.line(gx[va], gy[va], gz[va], gx[vb], gy[vb], gz[vb],
                        inner ? 0.0065f : 0.0045f, r, g, b, alpha, alpha);
                // Wide, faint halo over the core line, at 0.16 of its alpha.
                p.line(gx[va], gy[va], gz[va], gx[vb], gy[vb], gz[vb],
                        inner ? 0.030f : 0.020f, r, g, b, alpha * 0.16f, alpha * 0.16f);
            }

            // Vertices catch the light: a sparse, phased twinkle plus the band's pass.
            if (close) {
                // Marks vertices of present faces; only they twinkle.
                boolean[] lit = new boolean[shell.vertices];
                for (int fi = 0; fi < shell.faces; fi++) {
                    if (f.present[fi]) {
                        lit[shell.fa[fi]] = lit[shell.fb[fi]] = lit[shell.fc[fi]] = true;
                    }
                }
                for (int v = 0; v < shell.vertices; v++) {
                    if (!lit[v]) {
                        continue;
                    }
                    // Raising sin to the 60th keeps only the top of each crest, so a vertex
                    // flashes briefly and rarely; v * 2.39 staggers vertices apart.
                    float tw = (float) Math.pow(Math.max(0f, Mth.m_14031_(t * 0.045f + v * 2.39f + id)), 60);
                    float bd = 0f;
                    if (!Float.isNaN(bandD)) {
                        float dd = shell.vx[v] * GLINT.x + (shell.vy[v] - 1.18f) * GLINT.y + shell.vz[v] * GLINT.z;
                        // Narrower width (0.12) than the face pass uses, so a vertex lights only
                        // as the band crosses it.
                        bd = gauss((dd - bandD) / 0.12f);
                    }
                    float a = appear * level * (0.75f * tw + 0.9f * bd);
                    if (a > 0.02f) {
                        p.star(gx[v], gy[v], gz[v], 0.06f + 0.09f * a, 0.9f, 0.97f, 1f, a);
                    }
                }
            }
        }

        // ================= particle effects: breakdown =================
        float down = t - f.breakAt;
        // down (age since breakAt) drives shattered fragments, the pressure ring, the flash and
        // cocoon timing. Faces lost one by one fly for 30 ticks; shattered faces fly for 64 ticks
        // after a break, faint ones at 45%. One face can do both.
        for (int fi = 0; fi < shell.faces; fi++) {
            float s = t - f.lostAt[fi];
            if (s >= 0f && s < 30f) {
                fragment(p, shell, fi, s, false, ox, oy, oz, scale, appear);
            }
            if (f.shattered[fi] && down >= 0f && down < 64f) {
                fragment(p, shell, fi, down, true, ox, oy, oz, scale,
                        appear * (f.faint[fi] ? 0.45f : 1f));
            }
        }
        if (down >= 0f && down < 16f) {
            // Expanding pressure ring + a bright burst at the moment of rupture.
            float ext = 1f - (float) Math.exp(-down / 4f);
            float fade = 1f - down / 16f;
            p.flatRing(ox, oy + 1.0f * scale, oz, 0.9f + 1.15f * ext, 0.050f, 0.85f, 0.95f, 1f, 0.7f * fade * fade * appear, 48, false);
            if (down < 10f) {
                float flash = 1f - down / 10f;
                p.star(ox, oy + 1.1f * scale, oz, 0.20f + 0.9f * flash, 1f, 1f, 1f, flash * appear);
            }
        }

        // ================= blows =================
        for (StasisFieldClient.Hit hit : f.hits) {
            // Rays last 14 ticks, shorter than the 26-tick ripple lighting above.
            float since = t - hit.at();
            if (since < 0f || since > 14f) {
                continue;
            }
            float ang = blowAngle(hit);
            // Anchor just outside the surface (1.02 times the radius), at height 1.05 scaled with
            // the player.
            float surf = StasisShell.radiusAt(1.05f) * 1.02f;
            float ax = ox + Mth.m_14089_(ang) * surf, ay = oy + 1.05f * scale, az = oz + Mth.m_14031_(ang) * surf;
            // (ex, 0, ez) is horizontal and perpendicular to the impact direction (cos, sin), so
            // rays fan out in the plane tangent to the shell.
            float ex = -Mth.m_14031_(ang), ez = Mth.m_14089_(ang);
            float fade = (float) Math.pow(1f - since / 14f, 1.2) * (0.6f + 0.4f * hit.strength()) * appear;
            // Ray length approaches 0.26 + 0.36 * strength with a 1.8-tick time constant.
            float rayLen = (0.26f + 0.36f * hit.strength()) * (1f - (float) Math.exp(-since / 1.8f));
            for (int rr = 0; rr < 7; rr++) {
                // Seven rays evenly spaced, rotated by the hit time so separate hits don't align;
                // each length gets a hashed factor of 0.7 to 1.0.
                float phi = rr * (float) (Math.PI * 2) / 7 + hit.at() * 0.7f;
                float len = rayLen * (0.7f + 0.3f * hash(hit.at() * 31 + rr));
                float dx = ex * Mth.m_14089_(phi) * len, dy = Mth.m_14031_(phi) * len, dz = ez * Mth.m_14089_(phi) * len;
                // End alpha 0 makes each ray fade out toward its tip.
                p.line(ax, ay, az, ax + dx, ay + dy, az + dz, 0.008f, 0.95f, 0.98f, 1f, fade, 0f);
                p.line(ax, ay, az, ax + dx, ay + dy, az + dz, 0.030f, 0.7f, 0.9f, 1f, fade * 0.2f, 0f);
            }
            // A core star shrinks and fades over the first 7 ticks.
            if (since < 7f) {
                float core = 1f - since / 7f;
                p.star(ax, ay, az, 0.08f + 0.45f * core, 1f, 1f, 1f, core * appear);
            }
        }

        // ================= particle effects: the cocoon (after a break) =================
        float gcx = ox, gcy = oy + 1.18f * scale, gcz = oz; // the globe's center
        if (f.broken && f.cocoon) {
            // Outline starts 26 ticks after breakAt and reaches full strength at 50; soft breathes
            // between 0.5 and 1.0.
            float grow = Mth.m_14036_((down - 26f) / 24f, 0f, 1f);
            float soft = 0.75f + 0.25f * Mth.m_14031_(t * 0.08f);
            if (grow > 0f) {
                // Glowing joints and seams outline the shell.
                for (int v = 0; v < shell.vertices; v++) {
                    // Every vertex lights here, present or not.
                    p.star(gx[v], gy[v], gz[v], 0.05f, 1f, 0.95f, 0.86f, 0.48f * grow * soft * appear);
                }
                for (int ei = 0; ei < shell.edges; ei++) {
                    if (shell.seam[ei]) {
                        int va = shell.ea[ei], vb = shell.eb[ei];
                        p.line(gx[va], gy[va], gz[va], gx[vb], gy[vb], gz[vb], 0.0040f, 1f, 0.94f, 0.84f, 0.13f * grow * appear, 0.13f * grow * appear);
                    }
                }
            }
        }
        // The implosion lasts 20 ticks from cocoonAt.
        float coAge = t - f.cocoonAt;
        if (coAge >= 0f && coAge < 20f) {
            // The globe implodes: the skeleton's glowing joints collapse into the
            // center, which flashes bright, then everything fades.
            float coT = smooth(Mth.m_14036_(coAge / 14f, 0f, 1f));
            float fade = (1f - coAge / 20f) * appear;
            // Joints travel to the center over 14 ticks, eased. At coAge 7, coT = 0.5, so each
            // joint sits halfway.
            for (int v = 0; v < shell.vertices; v++) {
                p.star(mix(gx[v], gcx, coT), mix(gy[v], gcy, coT), mix(gz[v], gcz, coT),
                        0.07f, 1f, 0.96f, 0.88f, fade);
            }
            if (coAge > 10f) {
                // From tick 10 the center star grows from 0.1 to 0.8 in size while fade lowers its
                // alpha.
                p.star(gcx, gcy, gcz, 0.7f * (coAge - 10f) / 10f + 0.10f, 1f, 0.97f, 0.9f, fade * 1.4f);
            }
        }

        // ================= reformation sweep =================
        float rf = t - f.reformAt;
        final int rfDur = 20;
        // Height climbs linearly from 0.02 to 2.4 over rfDur ticks, then holds while fade takes it
        // to zero over 6 more.
        if (rf >= 0f && rf < rfDur + 6) {
            // A ring climbs the dome, then fades out.
            float ly = 0.02f + 2.38f * Math.min(1f, rf / rfDur);
            float fade = rf < rfDur ? 1f : 1f - (rf - rfDur) / 6f;
            // Radius follows the shell profile at that height, 3% outside it, and never drops
            // below 0.05 near the top.
            p.flatRing(ox, oy + ly * scale, oz, Math.max(0.05f, StasisShell.radiusAt(ly) * 1.03f),
                    0.035f, 0.9f, 0.98f, 1f, 0.85f * fade * appear, 40, false);
        }

        // ================= clock =================
        float clk = Mth.m_14179_(pt, f.prevGround, f.ground) * appear;
        // The interpolated ground value times appear; below 0.01 the clock is skipped. It sits
        // 0.015 above the feet.
        if (clk > 0.01f) {
            clock(p, f, ox, oy + 0.015f, oz, t, pt, clk, level, id);
        }

        // ================= rain =================
        if (close) {
            // rain acts as a phase: as it grows, drops and motes move downward.
            float rain = Mth.m_14179_(pt, f.prevRain, f.rain);
            float down01 = f.rainSpeed;
            for (int i = 0; i < DROPS; i++) {
                // Example: DROP_H 0.5 with rain * DROP_V = 1.0 gives floorMod(-0.5, 2.6) = 2.1, so
                // the drop has wrapped to the top of its cycle.
                float h = floorMod(DROP_H[i] - rain * DROP_V[i], 2.6f);
                float dt = 0.12f + h;
                // Drops fade in over the lowest 0.25 and out over the highest 0.3, so the wrap
                // from bottom to top never pops; at h = 0 edge is 0.
                float edge = smooth(Mth.m_14036_((dt - 0.12f) / 0.25f, 0f, 1f))
                        * smooth(Mth.m_14036_((2.72f - dt) / 0.3f, 0f, 1f));
                float x = ox + Mth.m_14089_(DROP_A[i]) * DROP_R[i];
                float z = oz + Mth.m_14031_(DROP_A[i]) * DROP_R[i];
                float y = oy + dt * scale;
                float a = appear * 0.5f * edge * (f.broken ? 0.65f : 1f);
                // Streak length grows with rainSpeed and the drop's speed: at rainSpeed 1 and
                // DROP_V 1 it is ten times DROP_L.
                p.line(x, y, z, x, y + DROP_L[i] * (1f + 9f * down01 * DROP_V[i]), z,
                        0.006f, 0.8f, 0.93f, 1f, a, 0f);
                // The 30th power keeps glints sparse; i * 1.7 staggers the drops.
                float glint = (float) Math.pow(Math.max(0f, Mth.m_14031_(t * 0.06f + i * 1.7f)), 30);
                p.star(x, y, z, 0.02f + 0.05f * glint, 0.9f, 0.97f, 1f, a * (0.7f + 0.6f * glint));
            }
            // Motes sink at a quarter of the rain phase and wrap every 2.3. Their twinkle ranges
            // from 0.35 to 1.
            for (int i = 0; i < MOTES; i++) {
                // Slowly sinking motes that twinkle.
                float h = floorMod(MOTE_Y[i] - rain * 0.25f, 2.3f);
                float twinkle = 0.35f + 0.65f * (float) Math.pow(0.5f + 0.5f * Mth.m_14031_(t * 0.03f + i * 2.1f), 3);
                p.star(ox + MOTE_X[i], oy + (0.15f + h) * scale, oz + MOTE_Z[i],
                        0.016f, 0.86f, 0.95f, 1f, 0.32f * twinkle * appear * (f.broken ? 0.5f : 1f));
            }
        }
    }

    /** One facet's departure: a shard that leaves the surface, falls, tumbles
     *  about its axis, then shrinks and fades away. */
    private static void fragment(Painter p, StasisShell s, int fi, float age, boolean shatter,
                                 float ox, float oy, float oz, float scale, float appear) {
        float flight, drop, spin, life, shrink = 1f;
        if (shatter) {
            // Shattered shard: pushed out along its normal by kick * 1.05 with a 3-tick time
            // constant and hangs until tick 22, then falls quadratically and spins faster. Life
            // holds to 26 and reaches zero at 64, and the shard shrinks from tick 44 to 0.4 size
            // at 64.
            float launch = 1f - (float) Math.exp(-age / 3f);
            flight = s.kick[fi] * 1.05f * launch;
            drop = age > 22f ? 0.0042f * (age - 22f) * (age - 22f) : 0f;
            spin = s.spin[fi] * (4f * (1f - (float) Math.exp(-age / 3.5f)) + Math.max(0f, age - 22f) * 0.7f);
            life = age < 26f ? 1f : 1f - (age - 26f) / 38f;
            if (age > 44f) {
                shrink = 1f - 0.6f * (age - 44f) / 20f;
            }
        } else {
            // Lost shard: a small 0.18 outward push, falling from the start (0.55 down after 10
            // ticks), spinning steadily, fading to zero at 30.
            flight = 0.18f * (1f - (float) Math.exp(-age / 3f));
            drop = 0.0055f * age * age;
            spin = s.spin[fi] * age * 0.8f;
            life = 1f - age / 30f;
        }
        life *= appear;
        // A fully faded shard emits nothing.
        if (life <= 0.01f) {
            return;
        }
        // Initial flash right after the shard leaves.
        float glow = Math.max(0f, 1f - age / 8f) * (shatter ? 1.2f : 0.6f);

        // Vertices are rebuilt as offsets from the scaled face center, so rotation and shrink
        // happen about the shard's own middle.
        float cx = s.cx[fi], cy = s.cy[fi] * scale, cz = s.cz[fi];
        float mx = ox + cx + s.nx[fi] * flight;
        float my = oy + cy + s.ny[fi] * flight - drop;
        float mz = oz + cz + s.nz[fi] * flight;
        float[] v = new float[9];
        int[] vi = {s.fa[fi], s.fb[fi], s.fc[fi]};
        float c = Mth.m_14089_(spin), sn = Mth.m_14031_(spin);
        // Rotates each offset by spin about (ax, ay, az) as v cos + (a × v) sin + a (a · v)(1 -
        // cos). This form treats the axis as unit length.
        for (int k = 0; k < 3; k++) {
            float x = (s.vx[vi[k]] - cx) * shrink, y = (s.vy[vi[k]] * scale - cy) * shrink, z = (s.vz[vi[k]] - cz) * shrink;
            float dot = s.ax[fi] * x + s.ay[fi] * y + s.az[fi] * z;
            float crx = s.ay[fi] * z - s.az[fi] * y, cry = s.az[fi] * x - s.ax[fi] * z, crz = s.ax[fi] * y - s.ay[fi] * x;
            v[k * 3] = mx + x * c + crx * sn + s.ax[fi] * dot * (1f - c);
            v[k * 3 + 1] = my + y * c + cry * sn + s.ay[fi] * dot * (1f - c);
            v[k * 3 + 2] = mz + z * c + crz * sn + s.az[fi] * dot * (1f - c);
        }
        // Glass at 0.2 of life, a glow copy only during the first 8-tick flash, and all three
        // edges outlined.
        float a = life * 0.2f;
        p.tri(p.glass, v[0], v[1], v[2], v[3], v[4], v[5], v[6], v[7], v[8], 0.84f, 0.95f, 1f, a);
        if (glow > 0.01f) {
            p.tri(p.glow, v[0], v[1], v[2], v[3], v[4], v[5], v[6], v[7], v[8], 0.9f, 0.97f, 1f, 0.25f * glow * life);
        }
        float seamA = (0.5f + glow) * life;
        for (int k = 0; k < 3; k++) {
            int m = (k + 1) % 3;
            p.line(v[k * 3], v[k * 3 + 1], v[k * 3 + 2], v[m * 3], v[m * 3 + 1], v[m * 3 + 2],
                    0.005f, 0.85f, 0.96f, 1f, seamA, seamA);
        }
    }

    /**
     * The ground clock: a bezel with its glow, an inner ring, twelve ticks with the
     * four axial ones longer, a warm glint at the -Z apex, and the hand. Broken, the
     * bezel has gaps, the dial dims and the glint pulses.
     */
    private static void clock(Painter p, StasisFieldClient.Field f, float ox, float oy, float oz,
                              float t, float pt, float alpha, float level, int id) {
        boolean dim = f.broken;
        // A broken clock halves brightness, and the bezel passes dim as the ring's broken flag to
        // open gaps.
        float k = dim ? 0.5f : 1f;
        // Color moves toward (0.72, 0.9, 1) as level rises to 1.
        float r = mix(0.62f, 0.72f, level), g = mix(0.84f, 0.9f, level);
        p.flatRing(ox, oy, oz, 1.12f, 0.016f, r, g, 1f, 0.50f * alpha * k, 64, dim);       // bezel
        p.flatRing(ox, oy, oz, 1.12f, 0.08f, r, g, 1f, 0.09f * alpha * k, 64, dim);        // bezel glow
        p.flatRing(ox, oy, oz, 0.97f, 0.009f, r, g, 1f, 0.20f * alpha * k, 64, false);     // inner ring
        for (int i = 0; i < 12; i++) {
            // Angles run from -Z toward +X: i = 0 gives (0, -1), the apex where the glint sits,
            // and i = 3 gives +X.
            float a = i * (float) (Math.PI * 2) / 12;
            float s = Mth.m_14031_(a), cz = -Mth.m_14089_(a);
            // Every third tick (0, 3, 6, 9) is axial: longer, wider and brighter.
            boolean axis = i % 3 == 0;
            float inner = axis ? 0.95f : 0.99f, outer = axis ? 1.12f : 1.09f;
            float ta = (axis ? 0.60f : 0.42f) * alpha * k;
            p.flatLine(ox + s * inner, oz + cz * inner, ox + s * outer, oz + cz * outer, oy, axis ? 0.010f : 0.007f, r, g, 1f, ta, ta);
        }
        // Noon glint at the clock's -Z apex.
        float gl = (dim ? 0.75f + 0.25f * Mth.m_14031_(t * 0.25f) : 0.5f) * alpha;
        // Broken, the glint pulses between 0.5 and 1.0 of alpha; intact, it stays at 0.5. A wide,
        // faint copy follows.
        p.flatDiamond(ox, oy, oz - 1.22f, 0.045f, TWELVE[0], TWELVE[1], TWELVE[2], gl);
        p.flatDiamond(ox, oy, oz - 1.22f, 0.11f, TWELVE[0], TWELVE[1], TWELVE[2], gl * 0.18f);

        // Hand angle interpolated between ticks, using the same convention as the ticks.
        float h = Mth.m_14179_(pt, f.prevHand, f.hand);
        // Adds a half-sine of 0.05 radians for 5 of every 56 ticks, offset per player. It is
        // skipped while broken and for 40 ticks after reformAt.
        if (!dim && t - f.reformAt > 40f) {
            // The hand twitches briefly every 56 ticks.
            float phase = (t + Math.floorMod(id * 17, 56)) % 56f;
            if (phase < 5f) {
                h += 0.05f * Mth.m_14031_((float) Math.PI * phase / 5f);
            }
        }
        float hs = Mth.m_14031_(h), hc = -Mth.m_14089_(h); // sin, cos
        // (-hc, hs) is perpendicular to the hand direction (hs, hc); it sets the hand's 0.048 base
        // width at the tail.
        float px = -hc, pz = hs;                           // perpendicular
        float tip = 0.94f, tail = -0.18f;                  // the hand extends slightly behind the centre
        // A thin triangle from the base behind the center to the point at 0.94, a soft glow line
        // over it, then a hub diamond.
        p.flatTri(ox + hs * tail + px * 0.024f, oz + hc * tail + pz * 0.024f,
                  ox + hs * tail - px * 0.024f, oz + hc * tail - pz * 0.024f,
                  ox + hs * tip, oz + hc * tip, oy, 0.88f, 0.96f, 1f, 0.85f * alpha);
        p.flatLine(ox + hs * tail, oz + hc * tail, ox + hs * tip, oz + hc * tip, oy,
                0.070f, 0.7f, 0.9f, 1f, 0.18f * alpha, 0.08f * alpha);
        p.flatDiamond(ox, oy, oz, 0.050f, 0.92f, 0.98f, 1f, 0.7f * alpha);
    }

    /** The direction a blow came from: the hit's own angle, or one hashed from its
     *  time when it has none. */
    private static float blowAngle(StasisFieldClient.Hit hit) {
        // hit.at() is used as an int, so the fallback angle is the same every frame for the same
        // hit.
        return Float.isNaN(hit.angle()) ? hash(hit.at() * 7 + 3) * (float) (Math.PI * 2) : hit.angle();
    }

    /**
     * v is the camera-relative point, so it is the view direction. For a unit normal the result is
     * 0 head-on and 1 edge-on; a point at the camera returns 0.
     */
    private static float fresnel(float nx, float ny, float nz, float vx, float vy, float vz) {
        float len = Mth.m_14116_(vx * vx + vy * vy + vz * vz);
        if (len < 1e-4f) {
            return 0f;
        }
        return 1f - Math.abs(nx * vx + ny * vy + nz * vz) / len;
    }

    /**
     * gauss(1) ≈ 0.368 and gauss(2) ≈ 0.018, so callers' divisors set the falloff width.
     */
    private static float gauss(float x) {
        return (float) Math.exp(-x * x);
    }

    /**
     * 0 maps to 0, 0.5 to 0.5 and 1 to 1, flat at both ends; callers pass values in 0 to 1.
     */
    private static float smooth(float t) {
        return t * t * (3f - 2f * t);
    }

    private static float mix(float a, float b, float t) {
        return a + (b - a) * t;
    }

    /**
     * Unlike %, the result is non-negative for positive m: floorMod(-0.5, 2.6) = 2.1.
     */
    private static float floorMod(float v, float m) {
        float r = v % m;
        return r < 0 ? r + m : r;
    }

    /**
     * Mixes the integer and keeps 24 bits, so the result lies in [0, 1) and repeats for the same
     * input.
     */
    private static float hash(int n) {
        n = n * 0x27D4EB2D;
        n = (n ^ (n >>> 15)) * 0x2C1B3C6D;
        return ((n ^ (n >>> 12)) & 0xFFFFFF) / 16777216f;
    }

    /**
     * Emits quads into the glass and glow buffers; lines, stars, rings and diamonds
     * fade to zero alpha at their outer edges.
     */
    private static final class Painter {
        /**
         * draw and fragment pass glass or glow to tri directly; every other primitive writes to
         * glow.
         */
        final VertexConsumer glass;
        final VertexConsumer glow;
        private final Matrix4f m;
        /**
         * Camera look and up vectors, copied at construction; star builds its spikes and core
         * along them.
         */
        private final float lx, ly, lz;
        private final float ux, uy, uz;

        Painter(VertexConsumer glass, VertexConsumer glow, Matrix4f m, Camera camera) {
            this.glass = glass;
            this.glow = glow;
            this.m = m;
            Vector3f look = camera.m_252775_();
            Vector3f up = camera.m_253028_();
            lx = look.x();
            ly = look.y();
            lz = look.z();
            ux = up.x();
            uy = up.y();
            uz = up.z();
        }

        /**
         * Every vertex is transformed by the stage matrix m and carries only position and color.
         */
        private void v(VertexConsumer vc, float x, float y, float z, float r, float g, float b, float a) {
            vc.m_252986_(m, x, y, z).m_85950_(r, g, b, Mth.m_14036_(a, 0f, 1f)).m_5752_();
        }

        /**
         * QUADS mode takes four vertices, so the third is repeated to make a degenerate quad.
         * Triangles at alpha 0.004 or less are dropped.
         */
        void tri(VertexConsumer vc, float ax, float ay, float az, float bx, float by, float bz,
                 float cx, float cy, float cz, float r, float g, float b, float a) {
            if (a <= 0.004f) {
                return;
            }
            v(vc, ax, ay, az, r, g, b, a);
            v(vc, bx, by, bz, r, g, b, a);
            v(vc, cx, cy, cz, r, g, b, a);
            v(vc, cx, cy, cz, r, g, b, a);
        }

        void line(float ax, float ay, float az, float bx, float by, float bz, float w,
                  float r, float g, float b, float aa, float ab) {
            if (aa <= 0.004f && ab <= 0.004f) {
                return;
            }
            // The side vector is the cross of the segment direction with the vector from its
            // midpoint to the origin, which is the camera in these coordinates, so the strip faces
            // the viewer.
            float dx = bx - ax, dy = by - ay, dz = bz - az;
            float vx = -(ax + bx) * 0.5f, vy = -(ay + by) * 0.5f, vz = -(az + bz) * 0.5f;
            float sx = dy * vz - dz * vy, sy = dz * vx - dx * vz, sz = dx * vy - dy * vx;
            float l = Mth.m_14116_(sx * sx + sy * sy + sz * sz);
            // Zero-length segments, and segments pointing straight at the camera, are dropped.
            if (l < 1e-6f) {
                return;
            }
            sx *= w / l;
            sy *= w / l;
            sz *= w / l;
            // Two quads, one per side, each bright along the segment and zero alpha at its outer
            // edge.
            for (int side = -1; side <= 1; side += 2) {
                v(glow, ax, ay, az, r, g, b, aa);
                v(glow, bx, by, bz, r, g, b, ab);
                v(glow, bx + sx * side, by + sy * side, bz + sz * side, r, g, b, 0f);
                v(glow, ax + sx * side, ay + sy * side, az + sz * side, r, g, b, 0f);
            }
        }

        /** A camera-facing four-point star that fades to zero at its tips. */
        void star(float x, float y, float z, float size, float r, float g, float b, float alpha) {
            if (alpha <= 0.004f) {
                return;
            }
            // Four spikes along plus and minus the up and look vectors, each reaching size with
            // half-width 0.16 * size.
            float pin = size * 0.16f;
            for (int k = 0; k < 4; k++) {
                float r1x = k % 2 == 0 ? ux : lx, r1y = k % 2 == 0 ? uy : ly, r1z = k % 2 == 0 ? uz : lz;
                float r2x = k % 2 == 0 ? lx : ux, r2y = k % 2 == 0 ? ly : uy, r2z = k % 2 == 0 ? lz : uz;
                float tip = k < 2 ? size : -size;
                v(glow, x, y, z, r, g, b, alpha);
                v(glow, x + r2x * pin, y + r2y * pin, z + r2z * pin, r, g, b, 0f);
                v(glow, x + r1x * tip, y + r1y * tip, z + r1z * tip, r, g, b, 0f);
                v(glow, x - r2x * pin, y - r2y * pin, z - r2z * pin, r, g, b, 0f);
            }
            // A core diamond of radius 0.3 * size: one quad through its four points plus two quads
            // repeating the center, bright at 0.8 alpha in the middle.
            float core = size * 0.30f;
            v(glow, x + ux * core, y + uy * core, z + uz * core, r, g, b, 0f);
            v(glow, x + lx * core, y + ly * core, z + lz * core, r, g, b, 0f);
            v(glow, x - ux * core, y - uy * core, z - uz * core, r, g, b, 0f);
            v(glow, x - lx * core, y - ly * core, z - lz * core, r, g, b, 0f);
            v(glow, x, y, z, r, g, b, alpha * 0.8f);
            v(glow, x + ux * core, y + uy * core, z + uz * core, r, g, b, 0f);
            v(glow, x + lx * core, y + ly * core, z + lz * core, r, g, b, 0f);
            v(glow, x, y, z, r, g, b, alpha * 0.8f);
            v(glow, x, y, z, r, g, b, alpha * 0.8f);
            v(glow, x - ux * core, y - uy * core, z - uz * core, r, g, b, 0f);
            v(glow, x - lx * core, y - ly * core, z - lz * core, r, g, b, 0f);
            v(glow, x, y, z, r, g, b, alpha * 0.8f);
        }

        /** A horizontal ring band, optionally with 25% arcs missing (a broken clock). */
        void flatRing(float cx, float y, float cz, float rad, float half, float r, float g, float b,
                      float alpha, int segs, boolean broken) {
            if (alpha <= 0.004f) {
                return;
            }
            // Each segment is two quads, one from rad out to rad + half and one in to rad - half
            // (not below 0), both fading to zero away from rad.
            float r1 = Math.max(0, rad - half), r2 = rad + half;
            for (int i = 0; i < segs; i++) {
                // Skips every fourth segment; with 64 segments that leaves 16 gaps.
                if (broken && i % 4 == 3) {
                    continue;
                }
                float a0 = i * (float) (Math.PI * 2) / segs, a1 = (i + 1) * (float) (Math.PI * 2) / segs;
                float c0 = Mth.m_14089_(a0), s0 = Mth.m_14031_(a0), c1 = Mth.m_14089_(a1), s1 = Mth.m_14031_(a1);
                v(glow, cx + c0 * rad, y, cz + s0 * rad, r, g, b, alpha);
                v(glow, cx + c1 * rad, y, cz + s1 * rad, r, g, b, alpha);
                v(glow, cx + c1 * r2, y, cz + s1 * r2, r, g, b, 0f);
                v(glow, cx + c0 * r2, y, cz + s0 * r2, r, g, b, 0f);
                v(glow, cx + c0 * r1, y, cz + s0 * r1, r, g, b, 0f);
                v(glow, cx + c1 * r1, y, cz + s1 * r1, r, g, b, 0f);
                v(glow, cx + c1 * rad, y, cz + s1 * rad, r, g, b, alpha);
                v(glow, cx + c0 * rad, y, cz + s0 * rad, r, g, b, alpha);
            }
        }

        /** A horizontal (XZ plane) line, faded to zero at its sides. */
        void flatLine(float ax, float az, float bx, float bz, float y, float w, float r, float g, float b, float aa, float ab) {
            float dx = bx - ax, dz = bz - az;
            float l = Mth.m_14116_(dx * dx + dz * dz);
            if (l < 1e-5f || aa <= 0.004f && ab <= 0.004f) {
                return;
            }
            // (-dz, dx) is the horizontal perpendicular, scaled to width w on each side.
            float sx = -dz / l * w, sz = dx / l * w;
            for (int side = -1; side <= 1; side += 2) {
                v(glow, ax, y, az, r, g, b, aa);
                v(glow, bx, y, bz, r, g, b, ab);
                v(glow, bx + sx * side, y, bz + sz * side, r, g, b, 0f);
                v(glow, ax + sx * side, y, az + sz * side, r, g, b, 0f);
            }
        }

        void flatTri(float ax, float az, float bx, float bz, float cx, float cz, float y,
                     float r, float g, float b, float alpha) {
            // Reuses tri on the glow buffer, with all three corners at height y.
            tri(glow, ax, y, az, bx, y, bz, cx, y, cz, r, g, b, alpha);
        }

        void flatDiamond(float cx, float y, float cz, float s, float r, float g, float b, float alpha) {
            if (alpha <= 0.004f) {
                return;
            }
            // Four fan quads, each center, tip, next tip, center: bright in the middle, zero at
            // the tips.
            float[][] o = {{s, 0}, {0, s}, {-s, 0}, {0, -s}};
            for (int i = 0; i < 4; i++) {
                float[] a = o[i], bq = o[(i + 1) % 4];
                v(glow, cx, y, cz, r, g, b, alpha);
                v(glow, cx + a[0], y, cz + a[1], r, g, b, 0f);
                v(glow, cx + bq[0], y, cz + bq[1], r, g, b, 0f);
                v(glow, cx, y, cz, r, g, b, alpha);
            }
        }
    }
}

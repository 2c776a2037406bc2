/*
 * Draws a client-side starlight aura around each nearby player wearing all four set pieces, and a
 * short dodge effect: for a window after a dodge the wearer's model is hidden while a cloud of
 * motes bursts out from the body and gathers back, and a HUD spark ring marks the local player's
 * own dodge. dodge() records times into DODGED and selfDodgeAt. The render, player-render, tick
 * and HUD handlers read those times through now(), which keeps a per-level time origin and clears
 * recorded dodges when the level changes. Rendering builds one Pen over a single GLOW buffer,
 * composes nebula, core crystal, orbits, dial and cloud in camera-relative space, and ends the
 * batch once per frame. Players with the first-edition look go to StarlightAuraFirstEdition
 * instead.
 */
package com.example.mymod.armor.client;

import com.example.mymod.armor.StarlightArmorHandler;
import com.example.mymod.client.Bloom;
import com.example.mymod.client.ShaderCompat;
import com.example.mymod.client.hud.HudPainter;
import com.example.mymod.playerdata.FirstEditionLook;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RegisterGuiOverlaysEvent;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.client.event.RenderPlayerEvent;
import net.minecraftforge.client.gui.overlay.ForgeGui;
import net.minecraftforge.client.gui.overlay.VanillaGuiOverlay;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * Registered on the Forge client event bus; all state is static, so one set of dodge times and one
 * time origin serve every player in the current level.
 */
@Mod.EventBusSubscriber(modid = "fantasyweapons", value = Dist.CLIENT)
public final class StarlightAuraFx {

    /** Glow quads drawn into the bloom output target. */
    private static final RenderType GLOW = Types.glow();
    /**
     * One immediate buffer source whose GLOW builder collects the quads of every aura drawn in a
     * frame; render() ends the GLOW batch once after its player loop, so all players' quads are
     * submitted together.
     */
    private static final MultiBufferSource.BufferSource BUFFERS =
            MultiBufferSource.m_109900_(Map.of(GLOW, new BufferBuilder(4096 * 64)), new BufferBuilder(256));

    /**
     * Slightly blue-tinted white used for ribbon cores, flare stars and every fifth cloud mote.
     */
    private static final float[] WHITE = {0.95f, 0.98f, 1.0f};

    // dodge-time envelope (all in ticks)
    private static final float FLARE = 15f;   // length of the post-dodge swell
    private static final float BURST = 3f;    // cloud expands until here
    private static final float HANG = 7f;     // cloud holds until here
    private static final float GATHER = 11f;  // cloud pulled back in, core reappears
    private static final float FADE = 15f;    // cloud gone
    /**
     * The model is hidden from 0.5 ticks after a dodge until GATHER (11); aura() draws the core
     * crystal exactly outside this same window, so the crystal vanishes while the body is hidden
     * and returns once the cloud has gathered.
     */
    private static final float HIDE_FROM = 0.5f, HIDE_TO = GATHER;
    /**
     * With 96 motes the noise indexes cloud() uses (i*3+k up to 287, then 400+i through 900+i in
     * steps of 100) never overlap; above 100 motes the 100-spaced ranges would start to share
     * indexes.
     */
    private static final int CLOUD = 96;

    /**
     * Keyed by entity id and holding level time (counted from the first reading in this level)
     * plus partial tick. A repeat dodge overwrites the
     * time and restarts every effect.
     */
    private static final Map<Integer, Float> DODGED = new HashMap<>();
    /**
     * Dodge time of the local player alone, read only by the HUD; -100 puts the HUD's 0..14 tick
     * window out of reach until a real dodge is recorded.
     */
    private static float selfDodgeAt = -100;

    private StarlightAuraFx() {
    }

    /**
     * Subclass only so glow() can name the inherited render-state fields directly; the
     * pass-through constructor is never invoked here.
     */
    private static final class Types extends RenderType {
        private Types(String n, com.mojang.blaze3d.vertex.VertexFormat f, VertexFormat.Mode m, int b, boolean cc,
                      boolean sort, Runnable setup, Runnable clear) {
            super(n, f, m, b, cc, sort, setup, clear);
        }

        /**
         * All aura geometry uses QUADS mode, which is why Pen emits every shape, triangles
         * included, in groups of four vertices.
         */
        static RenderType glow() {
            return RenderType.m_173215_("starlight_aura", DefaultVertexFormat.f_85815_, VertexFormat.Mode.QUADS,
                    256 * 1024, false, true,
                    RenderType.CompositeState.m_110628_()
                            .m_173292_(f_173104_)
                            .m_110685_(f_110136_)
                            .m_110661_(f_110110_)
                            .m_110675_(Bloom.output())
                            .m_110663_(f_110113_)
                            .m_110687_(f_110115_)
                            .m_110691_(false));
        }
    }

    /**
     * Level the current time origin belongs to; now() compares it by identity.
     */
    private static ClientLevel baseLevel;
    private static long baseTime;

    /**
     * Returns ticks since the first now() call in this level, plus pt. The first call on a new
     * level re-bases time and clears DODGED and selfDodgeAt, since times from the old origin are
     * not comparable. Example: baseTime 5000, current reading 5012, pt 0.4 gives 12.4.
     */
    private static float now(ClientLevel lvl, float pt) {
        if (lvl != baseLevel) {
            baseLevel = lvl;
            baseTime = lvl.m_46467_();
            DODGED.clear();
            selfDodgeAt = -100;
        }
        return (lvl.m_46467_() - baseTime) + pt;
    }

    /**
     * Both the aura and the model hiding pass through this gate: four set pieces counted and the
     * three player checks passing.
     */
    private static boolean wearing(Player p) {
        return p.m_6084_() && !p.m_20145_() && !p.m_5833_()
                && StarlightArmorHandler.countEquippedSetPieces(p) == 4;
    }

    /**
     * Records a dodge for any entity id at partial tick 0. Without a level the call does nothing,
     * so such a dodge is lost.
     */
    public static void dodge(int entityId) {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null) return;
        float t = now(mc.f_91073_, 0);
        DODGED.put(entityId, t);
        // Only the local player's own dodge drives the HUD spark ring.
        if (mc.f_91074_ != null && mc.f_91074_.m_19879_() == entityId) selfDodgeAt = t;
    }

    /** Ticks since this player's last dodge (large when never). */
    private static float sinceDodge(Player p, float now) {
        Float t = DODGED.get(p.m_19879_());
        // 999 lies beyond every window (HIDE_TO 11, FLARE 15), so a player with no record gets the
        // idle aura: burst 0, core shown, no cloud.
        return t == null ? 999 : now - t;
    }

    /** Hides the wearer's model during the dodge window, unless the first-edition look is chosen. */
    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onRenderPlayer(RenderPlayerEvent.Pre event) {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null) return;
        // The partial tick makes d fractional. Example: a dodge recorded at 20.0 and a frame at 20
        // plus 0.6 gives d 0.6, already past HIDE_FROM 0.5, so the model is hidden.
        float d = sinceDodge(event.getEntity(), now(mc.f_91073_, event.getPartialTick()));
        // Cancelling Pre skips that player's model for this frame only; first-edition players keep
        // their model and get that look's effect from render().
        if (d >= HIDE_FROM && d < HIDE_TO && wearing(event.getEntity())
                && !FirstEditionLook.STARLIGHT.chosenBy(event.getEntity())) {
            event.setCanceled(true);
        }
    }

    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        // Runs once per client tick, at END only.
        if (event.phase != TickEvent.Phase.END) return;
        ClientLevel lvl = Minecraft.m_91087_().f_91073_;
        // Dropping baseLevel makes sure the next level now() sees counts as new, which also resets
        // selfDodgeAt then.
        if (lvl == null) {
            DODGED.clear();
            baseLevel = null;
            return;
        }
        // Entries older than 17 ticks are removed. That is past FLARE and FADE (15) and HIDE_TO
        // (11), and a record that old already behaves like none, so pruning changes nothing on
        // screen.
        float t = now(lvl, 0);
        // drop dodges once their effects are over
        DODGED.values().removeIf(s -> t - s > 17f);
    }

    @SubscribeEvent
    public static void onStage(RenderLevelStageEvent event) {
        // When ShaderCompat defers world effects, onLateWorld draws instead.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_WEATHER
                || ShaderCompat.deferWorldFx()) return;
        render(event.getPoseStack(), event.getCamera(), event.getPartialTick());
    }

    @SubscribeEvent
    public static void onLateWorld(ShaderCompat.LateWorld e) {
        // Draws whenever ShaderCompat posts LateWorld, using that event's pose, camera and partial
        // tick; onStage skips its own pass while deferWorldFx() is true.
        render(e.levelPose(), e.camera(), e.partialTick());
    }

    /** Stateful pen so the composite can work in local shells but submit in world
     *  space. */
    private static final class Pen {
        /**
         * Applied to every vertex on submit; shapes are built as camera-relative positions and
         * this matrix carries them into the stage's space.
         */
        final org.joml.Matrix4f stage;
        final com.mojang.blaze3d.vertex.VertexConsumer c;
        final net.minecraft.world.phys.Vec3 right, up;
        /**
         * at() maps a shape's own coordinates through local into camera-relative positions. aura()
         * and orbit() replace local before each shape, and orbit() restores it after each peak
         * crystal, so a new caller must set it first.
         */
        Matrix4f local = new Matrix4f();
        /**
         * centre and behind feed depth(); aura() sets centre to the wearer's camera-relative
         * centre and behind to 0.6 before drawing.
         */
        Vector3f centre = new Vector3f();
        float behind = 1;

        Pen(org.joml.Matrix4f stage, com.mojang.blaze3d.vertex.VertexConsumer c,
            net.minecraft.world.phys.Vec3 right, net.minecraft.world.phys.Vec3 up) {
            this.stage = stage;
            this.c = c;
            this.right = right;
            this.up = up;
        }

        Vector3f at(float x, float y, float z) {
            return local.transformPosition(x, y, z, new Vector3f());
        }

        /**
         * Each colour channel and alpha is limited to 0..1 here, so callers may pass products
         * above 1, such as body * 2.6 * env.
         */
        void vertex(Vector3f p, float[] rgb, float a) {
            c.m_252986_(stage, p.x, p.y, p.z)
                    .m_85950_(Mth.m_14036_(rgb[0], 0, 1), Mth.m_14036_(rgb[1], 0, 1),
                            Mth.m_14036_(rgb[2], 0, 1), Mth.m_14036_(a, 0, 1)).m_5752_();
        }

        /** Depth without a depth buffer: points further from the camera than the
         *  centre are dimmed, so the near side reads as front. */
        float depth(Vector3f p) {
            // Positions are camera-relative, so length() is distance from the camera. Example with
            // behind 0.6: a point 0.3 farther than centre gives 1 - 0.6 * 0.5 = 0.7; 0.6 or more
            // farther bottoms out at 0.4; nearer points stay at 1.
            return 1f - 0.6f * Mth.m_14036_((p.length() - centre.length()) / behind, 0, 1);
        }

        /** Camera-facing band from a to b, soft coloured edges with a thin white
         *  core. */
        void ribbon(Vector3f a, Vector3f b, float width, float[] rgb, float aa, float ab) {
            // A segment whose two end alphas are both at or below 0.003 is skipped, with none of
            // its 12 vertices written.
            if (aa <= 0.003f && ab <= 0.003f) return;
            // side crosses the segment direction with the vector from the segment's midpoint
            // toward the camera at the origin, so the band's width lies across the view; a segment
            // of zero length or pointing straight at the camera gives no side and is dropped.
            Vector3f side = new Vector3f(b).sub(a).cross(new Vector3f(a).add(b).mul(-0.5f), new Vector3f());
            if (side.lengthSquared() < 1e-12f) return;
            side.normalize(width / 2);
            Vector3f glowSide = new Vector3f(side).mul(0.22f);
            // Three quads follow: two coloured halves with alpha 0 on their outer edges and 0.55
            // of the end alphas on the shared centre line, then a white core 0.22 of the full
            // width at full end alpha.
            vertex(new Vector3f(a).sub(side), rgb, 0);
            vertex(new Vector3f(b).sub(side), rgb, 0);
            vertex(b, rgb, ab * 0.55f);
            vertex(a, rgb, aa * 0.55f);
            vertex(a, rgb, aa * 0.55f);
            vertex(b, rgb, ab * 0.55f);
            vertex(new Vector3f(b).add(side), rgb, 0);
            vertex(new Vector3f(a).add(side), rgb, 0);
            vertex(new Vector3f(a).sub(glowSide), WHITE, aa);
            vertex(new Vector3f(b).sub(glowSide), WHITE, ab);
            vertex(new Vector3f(b).add(glowSide), WHITE, ab);
            vertex(new Vector3f(a).add(glowSide), WHITE, aa);
        }

        /** A band through points with per-node width and brightness, optionally
         *  closed, with an optional white core ("haze"). */
        void strip(Vector3f[] pts, float[] w, float[] bright, float[] rgb, Vector3f run, boolean closed, float haze) {
            // pts, w and bright are indexed together, so they must have the same length.
            int n = pts.length;
            if (n < 2) return;
            Vector3f[] side = new Vector3f[n]; // half-width offset per node
            for (int i = 0; i < n; i++) {
                // Tangent by central difference; open strips clamp the indexes so the first and
                // last nodes use a one-sided difference, closed strips wrap round.
                Vector3f next = pts[closed ? (i + 1) % n : Math.min(i + 1, n - 1)];
                Vector3f prev = pts[closed ? (i - 1 + n) % n : Math.max(i - 1, 0)];
                Vector3f tan = new Vector3f(next).sub(prev);
                // With run given (the nebula passes the disc normal) the band lies flat in that
                // plane; with null it faces the camera as ribbon() does. A degenerate cross
                // product falls back to world up.
                Vector3f s = tan.cross(run != null ? new Vector3f(run) : new Vector3f(pts[i]).negate(), new Vector3f());
                if (s.lengthSquared() < 1e-12f) s = new Vector3f(0, 1, 0);
                side[i] = s.normalize(w[i] / 2);
            }
            // A closed strip draws n segments, the last joining node n-1 back to node 0; an open
            // one draws n-1. Example: the 96-node orbit ring draws 96 segments.
            int segs = closed ? n : n - 1;
            for (int i = 0; i < segs; i++) {
                int j = (i + 1) % n;
                float ba = bright[i], bb = bright[j];
                if (ba <= 0.003f && bb <= 0.003f) continue;
                Vector3f a = pts[i], b = pts[j];
                vertex(new Vector3f(a).sub(side[i]), rgb, 0);
                vertex(new Vector3f(b).sub(side[j]), rgb, 0);
                vertex(b, rgb, bb * 0.55f);
                vertex(a, rgb, ba * 0.55f);
                vertex(a, rgb, ba * 0.55f);
                vertex(b, rgb, bb * 0.55f);
                vertex(new Vector3f(b).add(side[j]), rgb, 0);
                vertex(new Vector3f(a).add(side[i]), rgb, 0);
                // haze adds a white core 0.2 of each node's half-width to either side, its alpha
                // the node brightness times haze.
                if (haze > 0) {
                    Vector3f gi = new Vector3f(side[i]).mul(0.2f), gj = new Vector3f(side[j]).mul(0.2f);
                    vertex(new Vector3f(a).sub(gi), WHITE, ba * haze);
                    vertex(new Vector3f(b).sub(gj), WHITE, bb * haze);
                    vertex(new Vector3f(b).add(gj), WHITE, bb * haze);
                    vertex(new Vector3f(a).add(gi), WHITE, ba * haze);
                }
            }
        }

        /** Core-bloom diamond + optional 4-point flare star. */
        void sprite(Vector3f p, float r, float[] rgb, float a, boolean ring) {
            if (a <= 0.003f) return;
            // Diamond arms reach 3r; each of the four triangles goes out as a quad with the centre
            // repeated, 0.4a at the centre fading to 0 at the tips.
            float b = r * 3f;
            Vector3f rt = off(p, -b, 0), lf = off(p, b, 0), up = off(p, 0, b), dn = off(p, 0, -b);
            Vector3f[] k = {rt, up, lf, dn, rt};
            for (int i = 0; i < 4; i++) {
                vertex(p, rgb, a * 0.4f);
                vertex(k[i], rgb, 0);
                vertex(k[i + 1], rgb, 0);
                vertex(p, rgb, a * 0.4f);
            }
            // The flare star is two thin quads, a horizontal and a vertical spike reaching 2.6r
            // each way and pinched to 0.2r either side of centre, white in the middle and fading
            // to the points.
            if (!ring) return;
            float lo = r * 2.6f, mid = r * 0.2f;
            vertex(off(p, -lo, 0), rgb, 0);
            vertex(off(p, 0, mid), WHITE, a);
            vertex(off(p, lo, 0), rgb, 0);
            vertex(off(p, 0, -mid), WHITE, a);
            vertex(off(p, 0, -lo), rgb, 0);
            vertex(off(p, mid, 0), WHITE, a);
            vertex(off(p, 0, lo), rgb, 0);
            vertex(off(p, -mid, 0), WHITE, a);
        }

        /**
         * Offsets lie in the screen plane along the camera-derived right and up vectors, so
         * sprites face the viewer whatever local is.
         */
        Vector3f off(Vector3f p, float rx, float uy) {
            return new Vector3f(p).add((float) (right.f_82479_ * rx + up.f_82479_ * uy),
                    (float) (right.f_82480_ * rx + up.f_82480_ * uy),
                    (float) (right.f_82481_ * rx + up.f_82481_ * uy));
        }

        /** Faceted double-pyramid body (fake-lit by facing) plus white edge
         *  ribbons. */
        void crystal(float r, float[] rgb, float body, float soul) {
            // Octahedron of radius r in the current local frame: two apexes on the local y axis
            // and four points on the equator.
            Vector3f n = at(0, r, 0), s = at(0, -r, 0);
            Vector3f[] eq = {at(r, 0, 0), at(0, 0, r), at(-r, 0, 0), at(0, 0, -r)};
            Vector3f light = new Vector3f(0.4f, 0.85f, 0.35f).normalize();
            for (int i = 0; i < 4; i++) {
                Vector3f e0 = eq[i], e1 = eq[(i + 1) % 4];
                for (Vector3f apex : new Vector3f[]{n, s}) {
                    // Face normal from the two edges leaving the apex; abs() lights both windings
                    // alike, so facing runs from 0.35 to 1.
                    Vector3f nrm = new Vector3f(e0).sub(apex).cross(new Vector3f(e1).sub(apex)).normalize();
                    float facing = 0.35f + 0.65f * Math.abs(nrm.dot(light));
                    float depthFade = depth(new Vector3f(e0).add(e1).add(apex).div(3f));
                    float a = body * facing * depthFade;
                    // Each face is a triangle sent as a quad by repeating e1, the apex at full
                    // alpha and the equator at 0.7, all dimmed by the face centre's depth.
                    vertex(apex, rgb, a);
                    vertex(e0, rgb, a * 0.7f);
                    vertex(e1, rgb, a * 0.7f);
                    vertex(e1, rgb, a * 0.7f);
                }
            }
            // With soul above 0, twelve edge ribbons follow: four to each apex and four round the
            // equator, each 0.09r wide.
            if (soul <= 0) return;
            // white edges
            float band = r * 0.09f;
            for (int i = 0; i < 4; i++) {
                ribbon(n, eq[i], band, WHITE, soul, soul * 0.6f);
                ribbon(s, eq[i], band, WHITE, soul * 0.7f, soul * 0.5f);
                ribbon(eq[i], eq[(i + 1) % 4], band, WHITE, soul * 0.6f, soul * 0.6f);
            }
        }
    }

    /**
     * Runs once per frame from either stage hook. It returns before fetching the buffer when no
     * wearer is inside the range check, so such frames skip the pen and the batch end.
     */
    private static void render(PoseStack pose, Camera cam, float pt) {
        Minecraft mc = Minecraft.m_91087_();
        ClientLevel lvl = mc.f_91073_;
        if (lvl == null) return;
        net.minecraft.world.phys.Vec3 cp = cam.m_90583_();
        float now = now(lvl, pt);

        boolean any = false;
        for (Player p : lvl.m_6907_()) {
            // The first loop stops at the first wearer whose m_20238_(cp) is below 64 * 64 = 4096.
            if (wearing(p) && p.m_20238_(cp) < 64 * 64) {
                any = true;
                break;
            }
        }
        if (!any) return;

        org.joml.Matrix4f stage = com.example.mymod.client.LevelStageMatrix.forStage(pose);

        Vector3f camL = cam.m_252775_(), camU = cam.m_253028_();
        // right is camL negated and up is camU, giving sprites their screen-plane axes; the pen
        // writes into the GLOW builder shared by all players this frame.
        Pen pen = new Pen(stage, BUFFERS.m_6299_(GLOW),
                new net.minecraft.world.phys.Vec3(-camL.x(), -camL.y(), -camL.z()),
                new net.minecraft.world.phys.Vec3(camU.x(), camU.y(), camU.z()));
        boolean firstEdition = false;

        for (Player p : lvl.m_6907_()) {
            if (!wearing(p) || p.m_20238_(cp) > 64 * 64) continue;
            // The local player's own aura is skipped when m_92176_().m_90612_() holds, the same
            // check the HUD requires before it draws its sparks.
            if (p == mc.m_91288_() && mc.f_91066_.m_92176_().m_90612_()) continue;
            if (FirstEditionLook.STARLIGHT.chosenBy(p)) {
                StarlightAuraFirstEdition.draw(stage, cp, p, pt, sinceDodge(p, now));
                firstEdition = true;
            } else {
                aura(pen, cp, p, pt, now);
            }
        }
        // Ends the GLOW batch once after all players; the first-edition renderer is flushed
        // separately, and only if some player used it.
        BUFFERS.m_109912_(GLOW);
        if (firstEdition) StarlightAuraFirstEdition.flush();
    }

    /**
     * Quadratic ease-out 1 - (1 - t)^2; t = 0.5 gives 0.75.
     */
    private static float easeOut(float t) {
        t = Mth.m_14036_(t, 0, 1);
        return 1 - (1 - t) * (1 - t);
    }

    private static void aura(Pen pen, net.minecraft.world.phys.Vec3 cp, Player p, float pt, float now) {
        // Centre is the interpolated position raised by 0.6 of m_20206_(), made camera-relative by
        // subtracting the camera position.
        net.minecraft.world.phys.Vec3 c = p.m_20318_(pt).m_82520_(0, p.m_20206_() * 0.6, 0).m_82546_(cp);
        float time = p.f_19797_ + pt;
        float dd = sinceDodge(p, now);
        // Example: dd 0 gives burst 1 and scale s 3.3; dd 7.5 gives easeOut(0.5) = 0.75 and s 2.8;
        // from dd 15 on burst is 0 and s is 1.3.
        float burst = dd < FLARE ? easeOut(1 - dd / FLARE) : 0; // swell right after a dodge
        float s = 1.3f + burst * 2.0f;
        // At burst 0 the palette starts at {0.42, 0.80, 1} and soul at 0.42; at burst 1 both
        // colours reach white and soul 0.62, so a dodge flashes the aura pale and brighter.
        float[] palest = {Mth.m_14179_(burst, 0.42f, 1f), Mth.m_14179_(burst, 0.80f, 1f), 1f};
        float[] altA = {Mth.m_14179_(burst, 0.62f, 1f), Mth.m_14179_(burst, 0.86f, 1f), 1f};
        float soul = Mth.m_14179_(burst, 0.42f, 0.62f);

        // Orbit angles use spin in degrees, so full burst adds up to 60; the first orbit turns at
        // spin * 2 and so jumps as much as 120 degrees ahead during a dodge.
        double spin = time + burst * 60.0;

        // Nebula disc around the wearer's centre.
        pen.centre = new Vector3f((float) c.f_82479_, (float) c.f_82480_, (float) c.f_82481_);
        // Points 0.6 or more beyond the centre get the strongest depth dimming.
        pen.behind = 0.6f;
        Matrix4f base = new Matrix4f().translation(pen.centre);
        // The disc is tilted 15 degrees and turns half a degree per tick.
        pen.local = new Matrix4f(base).rotateX((float) Math.toRadians(15)).rotateY((float) Math.toRadians(time * 0.5));
        nebula(pen, s * 2.2f, palest, soul * 0.14f, time);

        // Core crystal, absent while the wearer's model is hidden.
        boolean coreMask = dd >= GATHER || dd < HIDE_FROM;
        if (coreMask) {
            pen.local = new Matrix4f(base)
                    .rotateY((float) Math.toRadians(time * -3.0))
                    .rotateX((float) Math.toRadians(time * 2.0));
            // pulse swings between 0.7 and 1.0 and scales the white flare sprite's size and alpha.
            float pulse = 0.85f + 0.15f * Mth.m_14031_(time * 0.08f);
            pen.crystal(0.25f, new float[]{palest[0] * 0.55f, palest[1] * 0.6f, 1f},
                    soul * 0.55f, soul * 0.6f);
            pen.sprite(pen.centre, 0.045f * pulse, WHITE, 0.8f * pulse, true);
            pen.sprite(pen.centre, 0.16f, palest, 0.22f * pulse, false);
        }

        // Three tilted orbits carrying crystals, and a faint dial ring.
        pen.local = new Matrix4f(base).rotateZ((float) Math.toRadians(25)).rotateY((float) Math.toRadians(spin * 2));
        // The three orbits are radius s with peaks at 0 and 180, s * 1.2 with one peak at 90
        // running the other way, and s * 0.85 with three peaks 120 apart; the last argument is
        // each peak crystal's spin in degrees per tick.
        orbit(pen, s, new float[]{0f, 180f}, 1, palest, altA, soul, time, 10f);

        pen.local = new Matrix4f(base).rotateX((float) Math.toRadians(60)).rotateY((float) Math.toRadians(spin * -1.5));
        orbit(pen, s * 1.2f, new float[]{90f}, -1, palest, altA, soul * 0.85f, time, -8f);

        pen.local = new Matrix4f(base).rotateY((float) Math.toRadians(spin));
        orbit(pen, s * 0.85f, new float[]{0f, 120f, 240f}, 1, palest, altA, soul * 0.8f, time, 5f);

        pen.local = new Matrix4f(base).rotateY((float) Math.toRadians(time * 0.3));
        // The dial at 1.6s sits outside all three orbits, the largest being s * 1.2, and turns 0.3
        // degrees per tick.
        dial(pen, s * 1.6f, altA, soul * 0.45f);

        // The cloud draws only while dd is below FLARE, which equals FADE, where its motes have
        // fully faded.
        if (dd < FLARE) cloud(pen, p, pt, cp, dd, now);
    }

    // ------------------------------------------------------------------
    // Nebula: a soft disc bright at the centre plus two spiral arms, each a
    // wide soft band with a brighter core and twinkling stars along it.
    // ------------------------------------------------------------------

    private static void nebula(Pen pen, float r, float[] rgb, float body, float time) {
        // Disc of 40 wedges: an inner fan from full body alpha at the centre to 0.55 at 0.35r,
        // then a ring fading to 0 at r; the fan triangles go out as quads by repeating mid.
        int seg = 40;
        Vector3f mid = pen.at(0, 0, 0);
        for (int i = 0; i < seg; i++) {
            float t0 = (float) (Math.PI * 2) * i / seg;
            float t1 = (float) (Math.PI * 2) * (i + 1) / seg;
            Vector3f o0 = pen.at(Mth.m_14089_(t0) * r, 0, Mth.m_14031_(t0) * r);
            Vector3f o1 = pen.at(Mth.m_14089_(t1) * r, 0, Mth.m_14031_(t1) * r);
            Vector3f i0 = pen.at(Mth.m_14089_(t0) * r * 0.35f, 0, Mth.m_14031_(t0) * r * 0.35f);
            Vector3f i1 = pen.at(Mth.m_14089_(t1) * r * 0.35f, 0, Mth.m_14031_(t1) * r * 0.35f);
            pen.vertex(mid, rgb, body);
            pen.vertex(i0, rgb, body * 0.55f);
            pen.vertex(i1, rgb, body * 0.55f);
            pen.vertex(mid, rgb, body);
            pen.vertex(i0, rgb, body * 0.55f);
            pen.vertex(o0, rgb, 0);
            pen.vertex(o1, rgb, 0);
            pen.vertex(i1, rgb, body * 0.55f);
        }

        // The disc's local up direction in camera-relative space; at() includes the translation,
        // so mid is subtracted to leave a direction.
        Vector3f axis = pen.at(0, 1, 0).sub(mid);
        int steps = 80;
        for (int arm = 0; arm < 2; arm++) {
            Vector3f[] pts = new Vector3f[steps + 1];
            float[] w = new float[steps + 1];
            float[] core = new float[steps + 1];
            float[] br = new float[steps + 1];
            float[] coreBr = new float[steps + 1];
            for (int k = 0; k <= steps; k++) {
                float t = (float) k / steps;
                // Each arm runs from 0.16r out to 0.96r while turning 4.4 radians; the second arm
                // starts half a turn round.
                float rad = r * (0.16f + 0.8f * t);
                float ang = arm * (float) Math.PI + t * 4.4f;
                pts[k] = pen.at(Mth.m_14089_(ang) * rad, 0, Mth.m_14031_(ang) * rad);
                // env is 0 at both ends and peaks mid-arm, tapering outward: t = 0.5 gives 1 *
                // 0.775. Width keeps a 0.01 floor, so it never reaches 0.
                float env = (float) Math.pow(Mth.m_14031_(t * (float) Math.PI), 0.7) * (1 - t * 0.45f);
                w[k] = 0.26f * r * env + 0.01f;
                core[k] = w[k] * 0.38f;
                br[k] = body * 2.0f * env;
                coreBr[k] = body * 2.6f * env * (0.85f + 0.15f * Mth.m_14031_(t * 9.0f + time * 0.05f + arm));
            }
            // The wide band lies flat in the disc plane; the narrower core faces the camera and
            // carries a 0.35 white haze.
            pen.strip(pts, w, br, rgb, axis, false, 0);
            pen.strip(pts, core, coreBr, rgb, null, false, 0.35f);
            for (int k = 0; k < 16; k++) {
                // Stepping by 0.618 modulo 1 spreads 16 stars per arm over t 0.12 to 0.92, with
                // small angular and vertical jitter per star.
                float t = 0.12f + 0.8f * ((k * 0.618f + arm * 0.31f) % 1f);
                float rad = r * (0.16f + 0.8f * t);
                float ang = arm * (float) Math.PI + t * 4.4f + Mth.m_14031_(k * 3.7f) * 0.12f;
                float lift = Mth.m_14031_(k * 5.1f) * 0.03f * r;
                Vector3f star = pen.at(Mth.m_14089_(ang) * rad, lift, Mth.m_14031_(ang) * rad);
                float twinkle = 0.5f + 0.5f * Mth.m_14031_(time * (0.08f + k % 5 * 0.02f) + k * 1.9f + arm);
                // Each star twinkles at one of five rates and fades toward the arm ends through
                // sin(t * pi); the alpha factor tops out at 0.7, and every fourth star gets a
                // flare.
                pen.sprite(star, 0.011f, WHITE,
                        Mth.m_14036_(body * 4.5f, 0, 0.7f) * twinkle * Mth.m_14031_(t * (float) Math.PI), k % 4 == 0);
            }
        }
    }

    // ------------------------------------------------------------------
    // Orbits: a ring brightest just behind each peak, with a spoke, a small
    // spinning crystal and a star at every peak.
    // ------------------------------------------------------------------

    private static void orbit(Pen pen, float r, float[] peaks, int dir, float[] rgb, float[] rgb2,
                              float soul, float time, float spin) {
        int seg = 96;
        Vector3f[] pts = new Vector3f[seg];
        float[] w = new float[seg], br = new float[seg];
        for (int i = 0; i < seg; i++) {
            float t = (float) (Math.PI * 2) * i / seg;
            float bright = 0;
            for (float pk : peaks) {
                // d is the angle from the peak measured in direction dir, wrapped into 0..2pi, so
                // exp(-1.4 d) is 1 just past the peak and decays round the ring: a quarter turn
                // gives about 0.11, and the point just before the peak is nearly dark.
                float d = dir > 0 ? t - (float) Math.toRadians(pk) : (float) Math.toRadians(pk) - t;
                d -= (float) (Math.PI * 2) * Math.floor(d / (float) (Math.PI * 2));
                bright = Math.max(bright, (float) Math.exp(-d * 1.4f));
            }
            pts[i] = pen.at(r * Mth.m_14089_(t), 0, r * Mth.m_14031_(t));
            // A 0.32 floor keeps the whole ring visible even far from any peak.
            br[i] = soul * (0.32f + 0.68f * bright) * pen.depth(pts[i]);
            w[i] = 0.05f + 0.025f * bright; // thin base, wider near the peaks
        }

        pen.strip(pts, w, br, rgb, null, true, 1.0f);

        for (float pk : peaks) {
            float pr = (float) Math.toRadians(pk);
            Vector3f star = pen.at(r * Mth.m_14089_(pr), 0, r * Mth.m_14031_(pr));
            float depth = pen.depth(star);
            float corona = 1f + Mth.m_14031_(time * 0.2f + pk) * 0.2f;

            pen.ribbon(pen.at(0, 0, 0), star, 0.025f, rgb2, 0, soul * 0.35f * depth);
            // a spark travels out along the spoke
            float ink = (time * 0.04f + pk / 360f) % 1f;
            if (ink < 0.7f) {
                float f = ink / 0.7f;
                pen.sprite(new Vector3f(pen.at(0, 0, 0)).lerp(star, f), 0.02f, rgb2,
                        soul * 0.7f * Mth.m_14031_(f * (float) Math.PI) * depth, false);
            }

            // local is swapped for a frame at the peak that spins the crystal, then restored,
            // because the sprites after it and later peaks still need the orbit frame.
            Matrix4f keep = pen.local;
            pen.local = new Matrix4f(keep).translate(r * Mth.m_14089_(pr), 0, r * Mth.m_14031_(pr))
                    .rotateY((float) Math.toRadians(time * spin))
                    .rotateX((float) Math.toRadians(time * spin * 0.7f));
            // corona swings between 0.8 and 1.2 and scales the crystal and both peak sprites.
            float s = 0.06f * corona;
            pen.crystal(s, rgb, soul * 0.9f * depth, soul * 0.7f * depth);
            pen.local = keep;
            pen.sprite(star, 0.03f * corona, WHITE, 0.9f * depth * Mth.m_14036_(soul * 1.6f, 0, 1), true);
            pen.sprite(star, 0.11f * corona, rgb, 0.3f * soul * depth, false);
        }
    }

    /** Faint dashed dial ring with a tick on every third dash. */
    private static void dial(Pen pen, float r, float[] rgb, float a) {
        int seg = 36;
        for (int i = 0; i < seg; i++) {
            // Each of the 36 steps spends one seventy-second of the circle on a dash and the next
            // on a gap, so dashes run 5 degrees on, 5 off.
            float t0 = (float) (Math.PI * 2) * (i * 2) / (seg * 2);
            float t1 = (float) (Math.PI * 2) * (i * 2 + 1) / (seg * 2);
            Vector3f p0 = pen.at(r * Mth.m_14089_(t0), 0, r * Mth.m_14031_(t0));
            Vector3f p1 = pen.at(r * Mth.m_14089_(t1), 0, r * Mth.m_14031_(t1));
            float fade = a * pen.depth(p0);
            pen.ribbon(p0, p1, 0.035f, rgb, fade, fade);
            // Every third dash gets an inward tick from 0.93r to its start, 12 in all, faint
            // inside and brighter at the ring.
            if (i % 3 == 0) pen.ribbon(pen.at(r * Mth.m_14089_(t0) * 0.93f, 0, r * Mth.m_14031_(t0) * 0.93f),
                    p0, 0.03f, rgb, fade * 0.2f, fade * 1.3f);
        }
    }

    // ------------------------------------------------------------------
    // The cloud: deterministic motes seeded per dodge over the body regions,
    // in the body's own frame. They spread out, hold, pull back in and fade.
    // ------------------------------------------------------------------

    private static void cloud(Pen pen, Player p, float pt, net.minecraft.world.phys.Vec3 cp, float dd, float now) {
        net.minecraft.world.phys.Vec3 feet = p.m_20318_(pt).m_82546_(cp);
        // yaw is interpolated by pt between the two rotation fields; fwd and rt are perpendicular
        // unit vectors in the horizontal plane that carry the part offsets.
        double yaw = Math.toRadians(Mth.m_14189_(pt, p.f_20884_, p.f_20883_));
        net.minecraft.world.phys.Vec3 fwd = new net.minecraft.world.phys.Vec3(-Math.cos(yaw), 0, -Math.sin(yaw)),
                rt = new net.minecraft.world.phys.Vec3(fwd.f_82481_, 0, -fwd.f_82479_);
        // Part heights are given for an m_20206_() of 1.8, where H is 1; other values rescale
        // them.
        double H = p.m_20206_() / 1.8;

        // Example: dd 1.5 gives easeOut(0.5) = 0.75; dd 5 gives 1.075, drifting toward 1.15; dd 9
        // gives 1.15 * (1 - 0.5) = 0.575; at dd 11 spread is 0.
        double spread = dd < BURST ? easeOut(dd / BURST)
                : dd < HANG ? 1 + 0.15 * (dd - BURST) / (HANG - BURST)
                : 1.15 * (1 - smooth((dd - HANG) / (GATHER - HANG)));
        // Motes start at 0.3 of their alpha and reach full by dd 1.2, then fade after GATHER: dd
        // 13 gives 0.5 and dd 15 gives 0.
        float live = dd < GATHER ? Mth.m_14036_(dd / 1.2f, 0.3f, 1) : 1 - smooth((dd - GATHER) / (FADE - GATHER));

        int seed = p.m_19879_() * 7349 + (int) (now - dd); // constant for one dodge, distinct between dodges
        float[] tint = {0.72f, 0.88f, 1.0f};
        for (int i = 0; i < CLOUD; i++) {
            // noise index 900 + i picks the body part; three more draws place the home point
            // inside that part's ranges, along fwd, in height times H, and along rt.
            double[] pe = part(noise(seed, 900 + i));
            double fx = Mth.m_14139_(noise(seed, i * 3), pe[0], pe[1]);
            double hy = Mth.m_14139_(noise(seed, i * 3 + 1), pe[2], pe[3]) * H;
            double sd = Mth.m_14139_(noise(seed, i * 3 + 2), pe[4], pe[5]);

            net.minecraft.world.phys.Vec3 home = feet.m_82549_(fwd.m_82490_(fx)).m_82549_(rt.m_82490_(sd)).m_82520_(0, hy, 0);
            // The push mostly follows the mote's offset from the body axis scaled 1.6, leaning up
            // above height H and down below it by (hy - H) * 0.3, plus small per-mote jitter.
            net.minecraft.world.phys.Vec3 out = new net.minecraft.world.phys.Vec3(fx * 1.6, (hy - H) * 0.3, sd * 1.6)
                    .m_82520_((noise(seed, 400 + i) - 0.5) * 0.35, (noise(seed, 500 + i) - 0.5) * 0.2, (noise(seed, 600 + i) - 0.5) * 0.35);
            net.minecraft.world.phys.Vec3 dir = fwd.m_82490_(out.f_82479_).m_82549_(rt.m_82490_(out.f_82481_)).m_82520_(0, out.f_82480_, 0);
            // A zero direction is left as it is, so that mote stays at its home point.
            if (dir.m_82556_() > 1e-6) dir = dir.m_82541_();
            // Each mote travels 0.18 to 0.48 times spread from home, so it swells out, holds and
            // pulls back as spread does.
            net.minecraft.world.phys.Vec3 q = home.m_82549_(dir.m_82490_((0.18 + noise(seed, 700 + i) * 0.3) * spread));

            // Brightness flickers between 0.7 and 1 with a phase per mote; size runs 0.014 to
            // 0.024, and every fifth mote is white.
            float br = 0.7f + 0.3f * Mth.m_14031_(now * 0.8f + i);
            pen.sprite(new Vector3f((float) q.f_82479_, (float) q.f_82480_, (float) q.f_82481_),
                    0.014f + noise(seed, 800 + i) * 0.01f, i % 5 == 0 ? WHITE : tint, 0.75f * live * br, true);
        }
    }

    /**
     * Maps a 0..1 value to a body part: head below 0.16, chest to 0.46, two arms of 0.12 each,
     * legs for the last 0.30. Each result holds min and max for the fwd offset, the height, then
     * the rt offset.
     */
    private static double[] part(float r) {
        if (r < 0.16f) return new double[]{-0.24, 0.24, 1.52, 1.98, -0.24, 0.24}; // head
        if (r < 0.46f) return new double[]{-0.24, 0.24, 0.76, 1.48, -0.12, 0.12}; // chest
        if (r < 0.58f) return new double[]{-0.48, -0.26, 0.78, 1.46, -0.12, 0.12}; // arm
        if (r < 0.70f) return new double[]{0.26, 0.48, 0.78, 1.46, -0.12, 0.12};  // arm
        return new double[]{-0.23, 0.23, 0.02, 0.74, -0.12, 0.12};                // legs
    }

    /**
     * Smoothstep 3t^2 - 2t^3; t = 0.5 gives 0.5.
     */
    private static float smooth(float t) {
        t = Mth.m_14036_(t, 0, 1);
        return t * t * (3 - 2 * t);
    }

    /**
     * Integer hash of seed and index; int multiplication wraps, which the mixing relies on. The
     * low 16 bits over 65535 give a value from 0 to 1 inclusive, the same for the same inputs
     * every frame, so motes hold their places within one dodge.
     */
    private static float noise(int seed, int idx) {
        int h = seed * 374761393 + idx * 668265263;
        h = (h ^ (h >>> 13)) * 1274126177;
        h ^= h >>> 16;
        return (h & 0xFFFF) / 65535f;
    }

    /**
     * Registered on the mod bus so it receives RegisterGuiOverlaysEvent, which places the spark
     * overlay above the crosshair.
     */
    @Mod.EventBusSubscriber(modid = "fantasyweapons", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.MOD)
    public static final class Hud {
        private Hud() {
        }

        @SubscribeEvent
        public static void register(RegisterGuiOverlaysEvent event) {
            event.registerAbove(VanillaGuiOverlay.CROSSHAIR.id(), "starlight_dodge", Hud::render);
        }

        private static void render(ForgeGui gui, GuiGraphics g, float pt, int w, int h) {
            Minecraft mc = Minecraft.m_91087_();
            // Draws nothing without a level, when f_92062_ is set, or unless m_92176_().m_90612_()
            // holds; a local player with the first-edition look gets no sparks either.
            if (mc.f_91073_ == null || mc.f_91066_.f_92062_ || !mc.f_91066_.m_92176_().m_90612_()) return;
            if (mc.f_91074_ != null && FirstEditionLook.STARLIGHT.chosenBy(mc.f_91074_)) return;
            // Reading time through now() can itself re-base on a new level, which resets
            // selfDodgeAt to -100 and hides the sparks.
            float d = now(mc.f_91073_, pt) - selfDodgeAt;
            if (d < 0 || d > 14) return;
            // The ring lasts 14 ticks; t normalises that to 0..1.
            float t = d / 14f;
            float cx = w / 2f, cy = h / 2f;
            HudPainter r = HudPainter.begin(g, true);
            int n = 10;
            for (int i = 0; i < n; i++) {
                double a = Math.PI * 2 * i / n + 0.3;
                // Ten sparks move outward with sqrt(t), fast at first: t 0 puts them 9 units from
                // centre, t 0.25 at 22 and t 1 at 35, odd-numbered sparks 4 further out.
                float dist = 9 + 26 * (float) Math.sqrt(t) + (i % 2) * 4;
                float x = cx + (float) Math.cos(a) * dist, y = cy + (float) Math.sin(a) * dist;
                // Fade ramps in over the first 1.5 ticks and out with 1 - t; sparks 0, 3, 6 and 9
                // are brighter. Example: d 0.75 gives 0.5 * (1 - 0.054) * 0.9, about 0.43.
                float fade = Mth.m_14036_(d / 1.5f, 0, 1) * (1 - t) * (i % 3 == 0 ? 0.9f : 0.6f);
                // Each spark is a soft glow at half the fade plus a plus-shaped cross of two
                // 4.8-long lines.
                r.glow(x, y, 3.2f, 3.2f, 0xBCD8FF, fade * 0.5f, 0f);
                r.line(x - 2.4f, y, x + 2.4f, y, 0.5f, 0xEEF4FF, fade);
                r.line(x, y - 2.4f, x, y + 2.4f, 0.5f, 0xEEF4FF, fade);
            }
            r.end();
        }
    }
}

/*
 * Keeps the client-side state for light-arrow trails and for short-lived shot, chain and impact
 * effects, and draws all of them each frame through a SuperlightBrush. Trails are keyed by entity
 * id: queueArrow creates them and records this frame's head point, tick appends a position sample
 * while the entity still resolves, and tick drops them after a death fade or after 60 units of
 * game time unseen. Shots, chains and impacts come from SuperlightVisualPacket handlers, which
 * also spawn motes and play sounds; each list is capped at MAX_EFFECTS, and tick removes entries
 * whose lifetime has passed. render draws each entry unless it lies beyond the camera cutoff,
 * picks one of five looks from SuperlightAppearanceResolver.traceStyle, and then advances the
 * frame counter. All state sits in static collections shared by these entry points, so queueArrow
 * for an arrow must run before render in the same frame for its queued head to be used.
 */
package com.example.mymod.Superlight.client;

import com.example.mymod.Superlight.LightArrowEntity;
import com.example.mymod.Superlight.appearance.SuperlightAppearanceResolver;
import com.example.mymod.networking.SuperlightVisualPacket;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * Client-side presentation for arrows in flight, shots, chains and impacts.
 *
 * Arrow samples are taken each tick and the head is drawn at the interpolated
 * entity position. Shots, chains and impacts are spawned by packet and drawn
 * by their age since the spawn tick.
 */
final class SuperlightTraces {
    private SuperlightTraces() {
    }

    // ---- state -----------------------------------------------------------------

    private static final int MAX_SAMPLES = 12;
    /**
     * Fade span for a dead trail, in the same units as gameTime and t; tick removes the trail once
     * more than this has passed since diedAt, and renderArrow scales alpha down linearly over the
     * same span.
     */
    private static final double TRAIL_FADE_TICKS = 10.0;
    /**
     * Lifetime of a normal shot; renderShot starts retracting the shot at life - 5 (9 here) and
     * tick removes it once its age exceeds this.
     */
    private static final double SHOT_LIFE = 14.0;
    /**
     * Lifetime used when the shot packet's extra field is 1, giving the doubled shot 4 more units
     * than SHOT_LIFE.
     */
    private static final double SHOT_LIFE_DOUBLED = 18.0;
    private static final double CHAIN_LIFE = 10.0;
    /**
     * Delay per bounce. A chain with bounce 3 starts drawing 4.5 units after it was born, and its
     * removal deadline in tick moves back by the same 4.5.
     */
    private static final double CHAIN_STAGGER = 1.5;
    private static final double IMPACT_LIFE = 10.0;
    /**
     * Lifetime of an impact whose packet marked it as converged; plain impacts use IMPACT_LIFE.
     */
    private static final double CONVERGED_LIFE = 20.0;
    /**
     * Squared form of the 160-unit cutoff, so it can be compared directly with m_82557_ results;
     * render and renderArrow skip anything beyond it.
     */
    private static final double MAX_DISTANCE_SQR = 160.0 * 160.0;
    /**
     * Cap on each of SHOTS, CHAINS and IMPACTS; add trims the oldest entries beyond this count.
     */
    private static final int MAX_EFFECTS = 96;

    /**
     * Per-arrow history: up to MAX_SAMPLES positions, oldest first, plus liveness, a fade start
     * time and the head point queued for the current frame.
     */
    private static final class ArrowTrail {
        private final int id;
        private final Vec3[] samples = new Vec3[MAX_SAMPLES];
        /**
         * Number of valid entries at the front of samples; push keeps it between 1 and MAX_SAMPLES
         * once the constructor has run.
         */
        private int count;
        private int profile;
        /**
         * Cleared by tick the first time the entity no longer resolves; it never becomes true
         * again, even if the id resolves later.
         */
        private boolean alive = true;
        /**
         * Value of gameTime when the trail was marked dead; both the removal test in tick and the
         * fade in renderArrow measure from it.
         */
        private double diedAt;
        /**
         * Last gameTime at which tick found the entity; a trail unseen for more than 60 units is
         * removed even while still marked alive.
         */
        private long lastSeen;
        /**
         * Head point supplied by queueArrow; it is trusted only while frameStamp equals the
         * current frame.
         */
        private Vec3 frameHead;
        /**
         * Starts at -1 so a fresh trail's frameHead is never taken as current before queueArrow
         * has stamped it.
         */
        private long frameStamp = -1L;

        /**
         * Seeds the trail with one sample so count is never 0 after construction; lastSeen falls
         * back to 0 when the client has no level.
         */
        private ArrowTrail(int id, Vec3 position) {
            this.id = id;
            this.samples[0] = position;
            this.count = 1;
            Minecraft minecraft = Minecraft.m_91087_();
            this.lastSeen = minecraft.f_91073_ == null ? 0L : minecraft.f_91073_.m_46467_();
        }

        /**
         * Appends a sample, ignoring points within squared distance 1e-6 of the newest one. When
         * the buffer is full, everything shifts down one slot first, so 12 stored samples become
         * 11 and the new point lands at index 11.
         */
        private void push(Vec3 point) {
            if (this.count > 0 && this.samples[this.count - 1].m_82557_(point) < 1.0E-6) {
                return;
            }
            if (this.count == MAX_SAMPLES) {
                System.arraycopy(this.samples, 1, this.samples, 0, MAX_SAMPLES - 1);
                this.count--;
            }
            this.samples[this.count++] = point;
        }
    }

    /**
     * Trails keyed by the entity's numeric id. queueArrow adds entries, and tick is the only
     * method that removes single entries.
     */
    private static final Map<Integer, ArrowTrail> ARROWS = new HashMap<>();
    private static final List<Shot> SHOTS = new ArrayList<>();
    private static final List<Chain> CHAINS = new ArrayList<>();
    private static final List<Impact> IMPACTS = new ArrayList<>();
    /**
     * Render frame counter: render increments it after drawing, and queueArrow stamps trails with
     * its current value.
     */
    private static long frame;

    // ---- ingestion -------------------------------------------------------------

    static void queueArrow(LightArrowEntity entity, float partialTick) {
        // computeIfAbsent reuses an existing trail for the id, so calling this every frame only
        // refreshes profile and head.
        ArrowTrail trail = ARROWS.computeIfAbsent(entity.m_19879_(),
                id -> new ArrowTrail(id, entity.m_20182_()));
        trail.profile = entity.getAppearanceProfile();
        // Stores the head for this frame and stamps it; renderArrow prefers this value over a
        // fresh entity lookup only while the stamp matches frame.
        trail.frameHead = entity.m_20318_(partialTick);
        trail.frameStamp = frame;
    }

    /**
     * Builds a Shot from the packet, adjusting its visual start point for the owner, then spawns
     * style motes and plays the style sound at the packet end.
     */
    static void shot(ClientLevel level, SuperlightVisualPacket packet, long now) {
        Vec3 origin = packet.start();
        // In first person the owner's shot starts just in front of the camera.
        Minecraft minecraft = Minecraft.m_91087_();
        // Requires a local player whose id matches the packet owner, plus the
        // m_92176_().m_90612_() check on the options; otherwise the third-person branch is taken.
        boolean firstPerson = minecraft.f_91074_ != null
                && minecraft.f_91074_.m_20148_().equals(packet.ownerId())
                && minecraft.f_91066_.m_92176_().m_90612_();
        if (firstPerson) {
            Camera camera = minecraft.f_91063_.m_109153_();
            Vector3f f = camera.m_253058_();
            Vector3f u = camera.m_253028_();
            Vector3f l = camera.m_252775_();
            // Offsets the camera point by 0.8 of f, minus 0.3 of l and minus 0.24 of u, component
            // by component.
            origin = camera.m_90583_().m_82520_(
                    f.x() * 0.8 - l.x() * 0.3 - u.x() * 0.24,
                    f.y() * 0.8 - l.y() * 0.3 - u.y() * 0.24,
                    f.z() * 0.8 - l.z() * 0.3 - u.z() * 0.24);
        } else {
            // The start is moved only when the owner is found in the level and lies within 4 units
            // of the packet start (squared distance under 16); otherwise packet.start() is kept.
            Player owner = level.m_46003_(packet.ownerId());
            if (owner != null && owner.m_20182_().m_82557_(packet.start()) < 16.0) {
                Vec3 look = owner.m_20154_();
                // Rebuilds the origin from the owner: 0.5 along look, 0.12 along
                // SuperlightBrush.right(look), then 0.3 down.
                origin = owner.m_146892_()
                        .m_82549_(look.m_82490_(0.5))
                        .m_82549_(SuperlightBrush.right(look).m_82490_(0.12))
                        .m_82492_(0.0, 0.3, 0.0);
            }
        }

        // An extra value of 1 marks the shot as doubled, which lengthens its life and scales its
        // size; the end stays packet.end() whatever origin was chosen.
        Shot shot = new Shot(origin, packet.end(), packet.targetId(), packet.profile(),
                packet.seed(), packet.extra() == 1, now);
        add(SHOTS, shot);
        int style = SuperlightAppearanceResolver.traceStyle(packet.profile());
        // Motes are spawned only once, here, using the adjusted origin, so they do not follow a
        // moving target.
        spawnShotMotes(style, shot);
        // Shots always play at volume 0.7 and base pitch 1.0 before playFamily applies the
        // per-style factors.
        playFamily(level, packet.end(), style, 0.7F, 1.0F);
    }

    /**
     * Creates a chain effect; the bounce index is taken from packet.extra() and capped at 8, which
     * bounds both its stagger delay and its sound pitch.
     */
    static void chain(ClientLevel level, SuperlightVisualPacket packet, long now) {
        Chain chain = new Chain(packet.start(), packet.end(), packet.targetId(), packet.profile(),
                packet.seed(), Math.min(8, packet.extra()), now);
        add(CHAINS, chain);
        int style = SuperlightAppearanceResolver.traceStyle(packet.profile());
        // Only style 2 adds motes for chains: three hashed sparks at the chain end, each seeded
        // from packet.seed() with different offsets.
        if (style == 2) {
            SuperlightStyle.Palette palette = SuperlightStyle.palette(style);
            for (int i = 0; i < 3; i++) {
                // Horizontal drift is (hash - 0.5) * 0.08 on x and z, and the upward part is 0.03
                // plus up to 0.04 scaled by a hash.
                Vec3 out = new Vec3((SuperlightBrush.hash(packet.seed(), i) - 0.5F) * 0.08F,
                        0.03 + 0.04 * SuperlightBrush.hash(packet.seed(), i + 9),
                        (SuperlightBrush.hash(packet.seed(), i + 17) - 0.5F) * 0.08F);
                SuperlightMotes.spawn(1, packet.end(), out, 0.04F, 0.015F, palette.light(), 0.85F, 12)
                        .fadeTo(palette.alt()).physics(0.9F, -0.003F).streak(2.0F);
            }
        }
        // Pitch rises by 0.12 per bounce before style scaling. Bounce 3 with style 1 gives 1.1 +
        // 0.36 = 1.46, times note 1.19, for about 1.74.
        playFamily(level, packet.end(), style, 0.3F, 1.1F + 0.12F * chain.bounce);
    }

    /**
     * Records an impact at the packet end; an extra value of 1 marks it converged, which lengthens
     * its life and enlarges every style's visuals.
     */
    static void impact(ClientLevel level, SuperlightVisualPacket packet, long now) {
        Impact impact = new Impact(packet.end(), packet.targetId(), packet.profile(),
                packet.seed(), packet.extra() == 1, now);
        add(IMPACTS, impact);
        int style = SuperlightAppearanceResolver.traceStyle(packet.profile());
        if (style == 2) {
            SuperlightStyle.Palette palette = SuperlightStyle.palette(style);
            // Converged impacts burst 14 sparks and plain ones 4, all for style 2 only.
            int count = impact.converged ? 14 : 4;
            for (int i = 0; i < count; i++) {
                // Each spark gets a hashed angle around the vertical axis and a spread between 0.5
                // and 1.5 times its base, assuming hash lies in [0, 1].
                double angle = 6.2831855F * SuperlightBrush.hash(packet.seed(), i);
                double spread = (impact.converged ? 0.12 : 0.07)
                        * (0.5 + SuperlightBrush.hash(packet.seed(), i + 5));
                Vec3 out = new Vec3(Math.cos(angle) * spread,
                        0.05 + 0.05 * SuperlightBrush.hash(packet.seed(), i + 11),
                        Math.sin(angle) * spread);
                SuperlightMotes.spawn(1, packet.end(), out, 0.05F, 0.015F, palette.light(), 0.9F,
                        14 + (int) (8.0F * SuperlightBrush.hash(packet.seed(), i + 3)))
                        .fadeTo(palette.alt()).physics(0.9F, -0.004F).streak(2.2F);
            }
        }
        // Only converged impacts make a sound; plain impacts are silent.
        if (impact.converged) {
            playFamily(level, packet.end(), style, 0.8F, 0.8F);
        }
    }

    /**
     * Appends the item and then trims from the front, so the oldest entries go first; with 97
     * entries, subList(0, 1) is cleared and 96 remain.
     */
    private static <T> void add(List<T> list, T item) {
        list.add(item);
        if (list.size() > MAX_EFFECTS) {
            list.subList(0, list.size() - MAX_EFFECTS).clear();
        }
    }

    /**
     * True only when every trail and effect collection is empty.
     */
    static boolean idle() {
        return ARROWS.isEmpty() && SHOTS.isEmpty() && CHAINS.isEmpty() && IMPACTS.isEmpty();
    }

    /**
     * Drops every trail and effect at once; frame is left as it is.
     */
    static void clearAll() {
        ARROWS.clear();
        SHOTS.clear();
        CHAINS.clear();
        IMPACTS.clear();
    }

    // ---- tick -------------------------------------------------------------------

    static void tick(ClientLevel level, long gameTime) {
        // An explicit iterator is needed because trails are removed while the map is being walked.
        Iterator<ArrowTrail> iterator = ARROWS.values().iterator();
        while (iterator.hasNext()) {
            ArrowTrail trail = iterator.next();
            // Requires the id to still resolve to a LightArrowEntity and arrow.m_6084_() to hold;
            // in that case the position is sampled, profile refreshed and lastSeen updated.
            if (level.m_6815_(trail.id) instanceof LightArrowEntity arrow && arrow.m_6084_()) {
                trail.push(arrow.m_20182_());
                trail.profile = arrow.getAppearanceProfile();
                trail.lastSeen = gameTime;
                // A comet tail mote is spawned only once the trail has at least two samples, and
                // it is placed at the newest sample.
                if (SuperlightAppearanceResolver.traceStyle(trail.profile) == 2 && trail.count > 1) {
                    // a comet tail builds inside the trail, one mote per tick
                    SuperlightStyle.Palette palette = SuperlightStyle.palette(2);
                    // Drift is hashed from the trail id and the tick, so a given arrow produces
                    // the same sway for the same game time; x and z stay within ±0.015.
                    Vec3 drift = new Vec3((SuperlightBrush.hash(trail.id, (int) gameTime) - 0.5F) * 0.03F,
                            0.02, (SuperlightBrush.hash(trail.id, (int) gameTime + 7) - 0.5F) * 0.03F);
                    SuperlightMotes.spawn(0, trail.samples[trail.count - 1], drift,
                            0.045F, 0.01F, palette.body(), 0.7F, 12)
                            .fadeTo(palette.alt()).physics(0.95F, 0.001F).flicker(0.35F);
                }
            } else if (trail.alive) {
                // Records the time of death only on the first miss; later misses leave diedAt
                // untouched, so the fade keeps running from that first tick.
                trail.alive = false;
                trail.diedAt = gameTime;
            }
            // With TRAIL_FADE_TICKS 10, a trail marked dead at 100 is removed on the first tick
            // past 110; an undead trail is still removed after 60 units without being seen.
            if ((!trail.alive && gameTime - trail.diedAt > TRAIL_FADE_TICKS)
                    || gameTime - trail.lastSeen > 60) {
                iterator.remove();
            }
        }
        // A normal shot born at 200 survives through tick 214 and is removed at 215, once its age
        // of 15 exceeds 14.
        SHOTS.removeIf(s -> gameTime - s.born > (s.doubled ? SHOT_LIFE_DOUBLED : SHOT_LIFE));
        // The deadline includes the bounce stagger, so a bounce-2 chain lasts 10 + 3 = 13 units
        // from born.
        CHAINS.removeIf(c -> gameTime - c.born > CHAIN_LIFE + c.bounce * CHAIN_STAGGER);
        // Converged impacts stay for 20 units and plain ones for 10.
        IMPACTS.removeIf(i -> gameTime - i.born > (i.converged ? CONVERGED_LIFE : IMPACT_LIFE));
    }

    // ---- render -------------------------------------------------------------------

    static void render(SuperlightBrush brush, Minecraft minecraft, ClientLevel level,
                       double t, float partial) {
        // Camera point used for every distance cull below.
        Vec3 camera = brush.camera();

        // Each trail does its own cull and fade in renderArrow.
        for (ArrowTrail trail : ARROWS.values()) {
            renderArrow(brush, level, trail, t, partial);
        }
        for (Shot shot : SHOTS) {
            // The shot end follows the living target when one exists, so the shaft tracks a moving
            // entity.
            Vec3 end = liveCenter(level, shot.targetId, partial, shot.end);
            // A shot is skipped only when both its start and its current end lie beyond the
            // cutoff, so a long shot passing near the camera still draws.
            if (shot.start.m_82557_(camera) > MAX_DISTANCE_SQR
                    && end.m_82557_(camera) > MAX_DISTANCE_SQR) {
                continue;
            }
            renderShot(brush, shot, end, t - shot.born);
        }
        for (Chain chain : CHAINS) {
            // Local age shifted by the bounce stagger; negative values mean this bounce has not
            // begun yet, so nothing is drawn.
            double local = t - chain.born - chain.bounce * CHAIN_STAGGER;
            // Chains are culled by their stored end only, not the live target position.
            if (local < 0.0 || chain.end.m_82557_(camera) > MAX_DISTANCE_SQR) {
                continue;
            }
            renderChain(brush, chain, liveCenter(level, chain.targetId, partial, chain.end), local);
        }
        for (Impact impact : IMPACTS) {
            if (impact.pos.m_82557_(camera) > MAX_DISTANCE_SQR) {
                continue;
            }
            // Age passed in is t - born; impact distance culling uses the stored pos, while
            // drawing uses the live center.
            renderImpact(brush, impact, liveCenter(level, impact.targetId, partial, impact.pos),
                    t - impact.born);
        }
        // Incremented after drawing, so any queueArrow stamp from before this render stops
        // matching and the next frame needs a new one.
        frame++;
    }

    /**
     * Resolves the point an effect should aim at. Negative ids, or ids that no longer resolve to a
     * LivingEntity passing m_6084_(), fall back to the stored point.
     */
    private static Vec3 liveCenter(ClientLevel level, int targetId, float partial, Vec3 fallback) {
        if (targetId < 0) {
            return fallback;
        }
        if (level.m_6815_(targetId) instanceof LivingEntity living && living.m_6084_()) {
            // Uses the interpolated position raised by half of m_20206_().
            return living.m_20318_(partial).m_82520_(0.0, living.m_20206_() * 0.5, 0.0);
        }
        return fallback;
    }

    // ---- arrow trails --------------------------------------------------------------

    private static void renderArrow(SuperlightBrush brush, ClientLevel level,
                                    ArrowTrail trail, double t, float partial) {
        // Guard for an empty sample buffer; trails built by the constructor start with one sample.
        if (trail.count == 0) {
            return;
        }
        Vec3 head;
        // Head selection order: the point queued this frame, then the live arrow at this partial
        // tick if the trail is still alive, then the newest stored sample.
        if (trail.frameStamp == frame && trail.frameHead != null) {
            head = trail.frameHead;
        } else if (trail.alive && level.m_6815_(trail.id) instanceof LightArrowEntity arrow) {
            head = arrow.m_20318_(partial);
        } else {
            head = trail.samples[trail.count - 1];
        }
        // Trails whose head is beyond the cutoff are skipped entirely, tail included.
        if (head.m_82557_(brush.camera()) > MAX_DISTANCE_SQR) {
            return;
        }
        // A dead trail fades linearly: 5 units after diedAt its fade is 0.5, and at 10 or more it
        // reaches 0, which the next check skips.
        float fade = trail.alive ? 1.0F
                : 1.0F - SuperlightBrush.clamp01((float) ((t - trail.diedAt) / TRAIL_FADE_TICKS));
        if (fade <= 0.003F) {
            return;
        }

        int style = SuperlightAppearanceResolver.traceStyle(trail.profile);
        // Number of stored samples each style keeps behind the head; style 3 uses all 12, while
        // the default style uses 6.
        int tail = switch (style) {
            case 2 -> 8;
            case 3 -> 12;
            case 1 -> 9;
            default -> 6;
        };
        // Example with 12 samples and style 2: take 4 and used 8, so points holds samples 4 to 11
        // plus the head, 9 points in all, and smooth with split 3 returns 25 curve points.
        int take = Math.max(0, trail.count - tail);
        int used = trail.count - take;
        Vec3[] points = new Vec3[used + 1];
        System.arraycopy(trail.samples, take, points, 0, used);
        points[used] = head;
        Vec3[] curve = smooth(points, points.length, 3);

        // local heading, sampled near the head
        Vec3 heading = head.m_82546_(curve[Math.max(0, curve.length - 2)]);
        if (heading.m_82556_() < 1.0E-8) {
            // If that step is degenerate, the direction from the oldest kept sample is used; used
            // is at least 1 here because count is at least 1.
            heading = used > 0 ? head.m_82546_(points[0]) : SuperlightBrush.Z;
        }
        // The forward direction falls back to SuperlightBrush.Z when even that direction has
        // near-zero length.
        Vec3 forward = heading.m_82556_() < 1.0E-8 ? SuperlightBrush.Z : heading.m_82541_();
        SuperlightStyle.Palette palette = SuperlightStyle.palette(style);

        // Only styles 4 and the default get the raw points and the used count, since they place
        // marks at each stored sample.
        switch (style) {
            case 1 -> arrowStarString(brush, palette, curve, head, forward, fade, t, trail.id);
            case 2 -> arrowGoldenCrow(brush, palette, curve, head, forward, fade, t);
            case 3 -> arrowPurplePolaris(brush, palette, curve, head, forward, fade, t, trail.id);
            case 4 -> arrowImperialChariot(brush, palette, curve, points, used, head, forward, fade, t);
            default -> arrowSunMeasure(brush, palette, curve, points, used, head, forward, fade);
        }
    }

    /**
     * Draws the default trail: a ribbon widening and brightening toward the head, cross-ticks at
     * the stored samples, and a shaft with a tip at the head.
     */
    static void arrowSunMeasure(SuperlightBrush brush, SuperlightStyle.Palette palette,
                                Vec3[] curve, Vec3[] points, int waypoints, Vec3 head,
                                Vec3 forward, float fade) {
        int n = curve.length;
        float[] w = new float[n];
        float[] a = new float[n];
        int[] c = new int[n];
        for (int i = 0; i < n; i++) {
            // u runs from 0 at the oldest curve point to 1 at the head, so width grows from 0.004
            // to 0.03 and alpha follows u to the power 1.5.
            float u = i / (n - 1.0F);
            w[i] = 0.004F + 0.026F * u;
            a[i] = fade * (float) Math.pow(u, 1.5) * 0.75F;
            c[i] = SuperlightBrush.blend(palette.deep(), palette.light(), u);
        }
        brush.ribbon(brush.glow, curve, n, w, a, c);

        // graduation blades where the waypoints are
        for (int i = 0; i < waypoints; i++) {
            // Tick brightness grows with the sample index. With 6 samples, the first tick has u =
            // 1/7 and the last has u = 6/7.
            float u = (i + 1.0F) / (waypoints + 1.0F);
            Vec3 node = points[i];
            // Since points[waypoints] is the head, the index i + 1 is always valid here, and the
            // tangent runs toward the next sample.
            Vec3 tangent = (i + 1 <= waypoints ? points[i + 1] : head).m_82546_(node);
            Vec3 side = cameraSide(brush, tangent, node);
            // Every fifth sample (index 0, 5, 10) gets a longer tick with half-width 0.16 instead
            // of 0.09.
            double half = (i % 5 == 0) ? 0.16 : 0.09;
            brush.line(brush.glow, node.m_82549_(side.m_82490_(half)), node.m_82546_(side.m_82490_(half)),
                    0.012, palette.light(), fade * u * 0.7F);
        }
        // shadow pointer, then the measuring-rod arrow
        brush.line(brush.glow, head.m_82546_(forward.m_82490_(0.5)), head.m_82549_(forward.m_82490_(0.15)),
                0.09, palette.body(), 0.25F * fade);
        // The shaft tapers from width 0.005 to 0.028 into the head, and the tip line then tapers
        // to 0 over 0.22 past it.
        brush.line(brush.glow, head.m_82546_(forward.m_82490_(0.55)), head, 0.005, 0.028,
                palette.light(), 0.7F * fade, palette.core(), fade);
        brush.line(brush.glow, head, head.m_82549_(forward.m_82490_(0.22)), 0.028, 0.0,
                palette.core(), fade, palette.core(), fade);
        brush.sprite(brush.glow, head, 0.08, palette.core(), 0.8F * fade);
    }

    /**
     * Draws a swaying double ribbon (a wide faint feather under a thin core), with rotating glints
     * and a sprite at the head.
     */
    static void arrowStarString(SuperlightBrush brush, SuperlightStyle.Palette palette,
                                Vec3[] curve, Vec3 head, Vec3 forward, float fade,
                                double t, int seed) {
        int n = curve.length;
        Vec3[] curved = new Vec3[n];
        float[] wCore = new float[n];
        float[] wFeather = new float[n];
        float[] aCore = new float[n];
        float[] aFeather = new float[n];
        int[] cCore = new int[n];
        int[] cFeather = new int[n];
        double length = 0.0;
        // Walks from the head backward so that length is the arc distance from the head, which
        // sets the sway phase for each point.
        for (int i = n - 1; i >= 0; i--) {
            if (i < n - 1) {
                length += curve[i + 1].m_82554_(curve[i]);
            }
            float u = i / (n - 1.0F);
            // Side direction comes from the neighbouring curve points, clamped at both ends,
            // relative to the camera.
            Vec3 side = cameraSide(brush, curve[Math.min(n - 1, i + 1)].m_82546_(curve[Math.max(0, i - 1)]), curve[i]);
            // sway grows toward the tail and dies out at the head
            double sway = 0.11 * Math.pow(1.0F - u, 1.2) * Math.sin(length * 4.2 - t * 0.8 + seed);
            // Sway is at most 0.11 and reaches 0 at the head, where u is 1, so the drawn head
            // stays on the real path.
            curved[i] = curve[i].m_82549_(side.m_82490_(sway));
            wCore[i] = 0.011F;
            wFeather[i] = 0.035F;
            aCore[i] = fade * (float) Math.pow(u, 0.8) * 0.85F;
            // The feather is 0.22 as opaque as the core at every point.
            aFeather[i] = aCore[i] * 0.22F;
            cCore[i] = SuperlightBrush.blend(palette.deep(), palette.light(), u);
            cFeather[i] = palette.body();
        }
        // The feather is drawn before the core so that the core lands over it.
        brush.ribbon(brush.glow, curved, n, wFeather, aFeather, cFeather);
        brush.ribbon(brush.glow, curved, n, wCore, aCore, cCore);
        brush.glint(brush.glow, head, 0.26, 4, t * 0.25, palette.light(), fade);
        brush.glint(brush.glow, head, 0.15, 4, t * 0.25 + Math.PI / 4.0, palette.alt(), fade * 0.5F);
        brush.sprite(brush.glow, head, 0.07, palette.core(), fade);
    }

    /**
     * Draws a wide flickering ribbon with a four-color ramp, a long tapering tail behind the head
     * and two layered head sprites.
     */
    static void arrowGoldenCrow(SuperlightBrush brush, SuperlightStyle.Palette palette,
                                Vec3[] curve, Vec3 head, Vec3 forward, float fade, double t) {
        int n = curve.length;
        float[] w = new float[n];
        float[] a = new float[n];
        int[] c = new int[n];
        for (int i = 0; i < n; i++) {
            float u = i / (n - 1.0F);
            // Flicker factor built from Mth.m_14031_ of time plus 1.3 per index, which gives
            // neighbouring points different phases.
            float flicker = 0.82F + 0.18F * Mth.m_14031_((float) (t * 0.9 + i * 1.3));
            // Width grows from 0.03 at the tail to 0.15 at the head.
            w[i] = 0.03F + 0.12F * (float) Math.pow(u, 0.7);
            a[i] = fade * (float) Math.pow(u, 1.2) * 0.6F * flicker;
            c[i] = SuperlightBrush.ramp(u, palette.alt(), palette.deep(), palette.body(), palette.light());
        }
        brush.ribbon(brush.glow, curve, n, w, a, c);
        // a long cinder tail streaming behind the head
        brush.line(brush.glow, head, head.m_82546_(forward.m_82490_(0.75)), 0.11, 0.0,
                palette.light(), 0.8F * fade, palette.deep(), 0.0F);
        brush.sprite(brush.glow, head, 0.26, palette.body(), 0.55F * fade);
        brush.sprite(brush.glow, head, 0.1, palette.core(), 0.95F * fade);
    }

    /**
     * Draws a core ribbon flanked by two thin offset threads, three pulsing glints at hashed
     * positions along it, and a layered head.
     */
    static void arrowPurplePolaris(SuperlightBrush brush, SuperlightStyle.Palette palette,
                                   Vec3[] curve, Vec3 head, Vec3 forward, float fade,
                                   double t, int seed) {
        int n = curve.length;
        float[] w = new float[n];
        float[] wGlow = new float[n];
        float[] aCore = new float[n];
        float[] aGlow = new float[n];
        int[] cMain = new int[n];
        int[] cAlt = new int[n];
        int[] cBody = new int[n];
        Vec3[] top = new Vec3[n];
        Vec3[] bottom = new Vec3[n];
        for (int i = 0; i < n; i++) {
            float u = i / (n - 1.0F);
            Vec3 side = cameraSide(brush, curve[Math.min(n - 1, i + 1)].m_82546_(curve[Math.max(0, i - 1)]), curve[i]);
            // The threads sit 0.03 out from the core at the tail (0.075 × 0.4) and widen to 0.075
            // at the head.
            Vec3 out = side.m_82490_(0.075 * (0.4 + 0.6 * u));
            top[i] = curve[i].m_82549_(out);
            bottom[i] = curve[i].m_82546_(out);
            w[i] = 0.008F + 0.045F * u;
            wGlow[i] = 0.01F;
            aCore[i] = fade * (float) Math.pow(u, 0.7) * 0.7F;
            aGlow[i] = fade * u * 0.3F;
            cMain[i] = SuperlightBrush.blend(palette.deep(), palette.light(), u);
            cAlt[i] = palette.alt();
            cBody[i] = palette.body();
        }
        // two thin side threads around the main band
        brush.ribbon(brush.glow, top, n, wGlow, aGlow, cAlt);
        brush.ribbon(brush.glow, bottom, n, wGlow, aGlow, cBody);
        brush.ribbon(brush.glow, curve, n, w, aCore, cMain);
        // pulsing glints at hashed nodes along the filament
        for (int i = 0; i < 3; i++) {
            // Node index scales hash by n - 2, so the last curve point, which is the head, is left
            // for the head glint.
            int node = (int) (SuperlightBrush.hash(seed, i) * (n - 2));
            float pulse = 0.5F + 0.5F * Mth.m_14031_((float) (t * 0.7 + i * 2.0 + seed));
            // Glint alpha is also scaled by node / n, so glints nearer the tail come out dimmer.
            brush.glint(brush.glow, curve[node], 0.07, 4, 0.0, palette.core(), fade * pulse * 0.7F * node / (float) n);
        }
        brush.sprite(brush.glow, head, 0.18, palette.body(), 0.45F * fade);
        brush.glint(brush.glow, head, 0.2, 4, Math.PI / 4.0, palette.core(), fade);
        brush.sprite(brush.glow, head, 0.06, palette.core(), fade);
    }

    /**
     * Draws a widening ribbon, a ring at each stored sample, a wedge at the head and a wheel
     * rotating with t just behind the head.
     */
    static void arrowImperialChariot(SuperlightBrush brush, SuperlightStyle.Palette palette,
                                     Vec3[] curve, Vec3[] points, int waypoints, Vec3 head,
                                     Vec3 forward, float fade, double t) {
        int n = curve.length;
        float[] w = new float[n];
        float[] a = new float[n];
        int[] c = new int[n];
        for (int i = 0; i < n; i++) {
            float u = i / (n - 1.0F);
            w[i] = 0.006F + 0.035F * u;
            a[i] = fade * u * 0.7F;
            c[i] = SuperlightBrush.blend(palette.deep(), palette.light(), u);
        }
        brush.ribbon(brush.glow, curve, n, w, a, c);

        // a ring at every waypoint
        for (int i = 0; i < waypoints; i++) {
            // Ring radius and alpha grow toward the head; the first of 4 samples uses u = 0.2,
            // giving radius 0.026.
            float u = (i + 1.0F) / (waypoints + 1.0F);
            Vec3 node = points[i];
            Vec3 tangent = (i + 1 <= waypoints ? points[i + 1] : head).m_82546_(node);
            // Samples with a near-zero step to the next one are skipped, since no ring orientation
            // can be taken from them.
            if (tangent.m_82556_() < 1.0E-6) {
                continue;
            }
            Vec3 fwd = tangent.m_82541_();
            Vec3 uDir = SuperlightBrush.perpendicular(fwd);
            // uDir and vDir form the ring's plane basis, both built from the unit tangent.
            Vec3 vDir = fwd.m_82537_(uDir).m_82541_();
            brush.circle(brush.glow, node, uDir, vDir, 0.13 * u, 0.012, palette.alt(),
                    fade * u * 0.38F);
        }
        // golden wedge pointing where the arrow flies
        brush.line(brush.glow, head.m_82546_(forward.m_82490_(0.6)), head.m_82549_(forward.m_82490_(0.15)),
                0.1, palette.light(), 0.28F * fade);
        brush.line(brush.glow, head.m_82546_(forward.m_82490_(0.7)), head, 0.006, 0.034,
                palette.light(), 0.7F * fade, palette.core(), fade);
        brush.line(brush.glow, head, head.m_82549_(forward.m_82490_(0.22)), 0.034, 0.0,
                palette.core(), fade, palette.core(), fade);
        // solar wheel at the head
        Vec3 wheelCenter = head.m_82546_(forward.m_82490_(0.2));
        // The wheel sits 0.2 behind the head, faces along forward, and its rotation angle grows
        // with t at 0.45 per unit.
        SuperlightShapes.wheel(brush, wheelCenter, forward, 0.17, t * 0.45, palette.alt(),
                palette.light(), 0.8F * fade);
    }

    // ---- shots --------------------------------------------------------------------

    static void renderShot(SuperlightBrush brush, Shot shot, Vec3 end, double age) {
        // Draws one shot from its start to the possibly moving end at the given age; all timing
        // curves are in the same units as the life constants.
        double life = shot.doubled ? SHOT_LIFE_DOUBLED : SHOT_LIFE;
        Vec3 axis = end.m_82546_(shot.start);
        double distance = axis.m_82553_();
        // Shots shorter than 0.05 are not drawn, which also avoids dividing by a near-zero
        // distance.
        if (distance < 0.05) {
            return;
        }
        Vec3 dir = axis.m_82490_(1.0 / distance);
        // Timing for a normal shot (life 14): extend takes easeOut of age / 1.5; retract's
        // argument runs 0 to 1 over ages 9 to 14; unmake's runs 0 to 1 over ages 3 to 12; fade is
        // clamp01 of (age - 1.2) / 12.8.
        float extend = SuperlightBrush.easeOut((float) (age / 1.5));
        float retract = SuperlightBrush.smooth((float) ((age - (life - 5.0)) / 5.0));
        float gone = 1.0F - retract;
        float unmake = SuperlightBrush.smooth((float) ((age - 3.0) / (life - 5.0)));
        float fade = SuperlightBrush.clamp01((float) ((age - 1.2) / (life - 1.2)));
        // Doubled shots draw everything 1.4 times larger.
        double scale = shot.doubled ? 1.4 : 1.0;

        // trailing and leading ends of the visible part of the shot
        Vec3 trail = shot.start.m_82549_(axis.m_82490_(unmake));
        Vec3 lead = shot.start.m_82549_(axis.m_82490_(extend));
        // Dims marks drawn at the caster when the start point is close to the camera.
        float near = nearFade(brush, shot.start);

        int style = SuperlightAppearanceResolver.traceStyle(shot.profile);
        SuperlightStyle.Palette palette = SuperlightStyle.palette(style);
        switch (style) {
            case 1 -> {
                // Wave amplitude: for distance 10, min(0.55, 0.28) = 0.28, then exp(-0.16 × age)
                // damps it over time.
                double amp = Math.min(0.55, distance * 0.028) * Math.exp(-age * 0.16) * scale;
                SuperlightShapes.string(brush, shot.start, end, amp, age * 2.2, 3, 0.013 * scale,
                        palette.light(), palette.body(), gone * 0.9F, unmake, extend);
                // star at the caster
                brush.star(shot.start, 0.07, palette.core(), palette.light(),
                        gone * (1.0F - unmake) * near, age * 0.1);
                // Target marks appear only after age 1.2, the point where fade starts, and shrink
                // or dim as fade rises.
                if (age > 1.2) {
                    brush.glint(brush.glow, end, 0.95 * scale * (1.0F - fade), 8, shot.seed % 7L,
                            palette.core(), gone);
                    brush.star(end, 0.12 * scale, palette.core(), palette.alt(),
                            gone * (1.0F - fade * 0.6F), age * 0.05);
                }
            }
            case 2 -> {
                // direct comet: wide coma, long dust tail, star head
                brush.line(brush.glow, trail, lead, 0.05 * scale, 0.22 * scale,
                        palette.deep(), 0.15F * gone, palette.body(), 0.38F * gone);
                brush.line(brush.glow, trail, lead, 0.012 * scale, 0.06 * scale,
                        palette.light(), 0.6F * gone, palette.core(), gone);
                if (age > 1.2) {
                    float settle = SuperlightBrush.easeOut(fade * 2.0F);
                    brush.sprite(brush.glow, end, 1.1 * scale * (0.6 + 0.4 * settle),
                            palette.body(), 0.5F * (1.0F - fade));
                    brush.sprite(brush.glow, end, 0.38 * scale, palette.core(), 0.9F * (1.0F - fade));
                    brush.glint(brush.glow, end, 1.6 * scale * (0.7 + 0.3 * settle), 12,
                            shot.seed % 5L, palette.light(), 0.6F * (1.0F - fade));
                }
            }
            case 3 -> shotPurplePolaris(brush, palette, shot, end, axis, distance, age, gone, fade, scale);
            case 4 -> shotImperialChariot(brush, palette, shot, end, axis, dir, age, extend,
                    gone, fade, scale);
            default -> {
                // golden shaft with graduation ticks and a dial at the target
                brush.beam(trail, lead, 0.028 * scale, palette.core(), palette.body(), gone * 0.95F);
                // One tick per unit of distance, drawn only inside the visible window. For
                // distance 7.5, ticks sit at u = 1/7.5 through 7/7.5, and the one at n = 5 is
                // longer.
                for (double n = 1.0; n < distance; n += 1.0) {
                    double u = n / distance;
                    if (u < unmake || u > extend) {
                        continue;
                    }
                    Vec3 node = shot.start.m_82549_(axis.m_82490_(u));
                    Vec3 side = cameraSide(brush, dir, node);
                    // Every fifth tick uses half-width 0.24 instead of 0.13.
                    double half = ((int) n % 5 == 0) ? 0.24 : 0.13;
                    brush.line(brush.glow, node.m_82549_(side.m_82490_(half)), node.m_82546_(side.m_82490_(half)),
                            0.014, palette.light(), gone * 0.7F);
                }
                // glint at the caster
                brush.glint(brush.glow, shot.start, 0.3, 4, Math.PI / 4.0, palette.light(),
                        gone * near * (1.0F - SuperlightBrush.clamp01((float) (age / 6.0))));
                if (age > 1.2) {
                    // The dial grows from radius 0.3 toward 0.85 as fade rises and dims as it
                    // does.
                    dial(brush, palette, end, 0.3 + 0.55 * SuperlightBrush.easeOut(fade * 1.6F),
                            12, (1.0F - fade) * 0.9F * gone);
                }
            }
        }

        // doubled shots get an expanding halo at the target
        if (shot.doubled && age > 1.2) {
            // Doubled shots add a halo whose inner and outer radii expand with fade while its
            // alpha drops.
            brush.halo(brush.glow, end, 0.4 + 1.8 * fade, 0.5 + 2.0 * fade, palette.light(),
                    0.4F * (1.0F - fade), palette.body(), 0.0F);
        }
    }

    /**
     * Draws the style 3 shot as a jagged line of stars from start to end that appears node by
     * node, erases from the start outward, and ends in counter-sweeping arcs at the target.
     */
    private static void shotPurplePolaris(SuperlightBrush brush, SuperlightStyle.Palette palette,
                                          Shot shot, Vec3 end, Vec3 axis, double distance,
                                          double age, float gone, float fade, double scale) {
        // Node count comes from distance / 2.4 rounded, passed through Mth.m_14045_ with 3 and 10;
        // distance 12 rounds to 5.
        int segments = Mth.m_14045_((int) Math.round(distance / 2.4), 3, 10);
        Vec3 side = cameraSide(brush, axis.m_82541_(), shot.start.m_82549_(axis.m_82490_(0.5)));
        Vec3[] nodes = new Vec3[segments + 1];
        float[] alive = new float[segments + 1];
        for (int i = 0; i <= segments; i++) {
            double u = i / (double) segments;
            // Both endpoints stay on the axis; only inner nodes bulge sideways, by (hash - 0.5) ×
            // 0.55.
            double bulge = i == 0 || i == segments ? 0.0
                    : (SuperlightBrush.hash(shot.seed, i) - 0.5) * 0.55;
            nodes[i] = shot.start.m_82549_(axis.m_82490_(u)).m_82549_(side.m_82490_(bulge));
            // Node i starts appearing at age i × 1.5 / segments, so the last node starts at 1.5;
            // each node's ramp input spans 0.6.
            alive[i] = SuperlightBrush.smooth((float) ((age - i * (1.5 / segments)) / 0.6));
        }
        // The erase ramp's argument runs 0 to 1 over ages 3 to 11.
        float deleted = SuperlightBrush.smooth((float) ((age - 3.0) / 8.0));
        // faint guide line along the shot
        brush.line(brush.glow, shot.start.m_82549_(axis.m_82490_(deleted)),
                shot.start.m_82549_(axis.m_82490_(Math.min(1.0, age / 1.5))),
                0.01, palette.body(), 0.35F * gone);
        for (int i = 0; i < segments; i++) {
            // The factor 1 - deleted × (1 - i / segments) erases segments near the start first; a
            // segment at index 0 loses the full amount of deleted.
            float keep = gone * Math.min(alive[i], alive[i + 1]) * 0.65F * (1.0F - deleted * (1.0F - i / (float) segments));
            brush.line(brush.glow, nodes[i], nodes[i + 1], 0.013 * scale, palette.light(), keep);
        }
        for (int i = 0; i <= segments; i++) {
            // Stars also use nearFade, so any star close to the camera is dimmed.
            float keep = gone * alive[i] * (1.0F - deleted * (1.0F - i / (float) segments)) * nearFade(brush, nodes[i]);
            brush.star(nodes[i], (i == segments ? 0.1 : 0.055) * scale, palette.core(), palette.light(),
                    keep, age * 0.08 + i);
        }
        // three counter-sweeping arcs around the target
        if (age > 1.5) {
            Vec3[] basis = brush.billboard(end);
            // Sweep angle grows from 0 and approaches 8 as age increases past 1.5, easing out
            // exponentially.
            double sweep = 8.0 * (1.0 - Math.exp(-(age - 1.5) / 4.0));
            double[] minor = {0.35, 0.52, 0.7};
            for (int i = 0; i < 3; i++) {
                // Odd rings get a negated second axis and a negated sweep, so neighbouring rings
                // turn in opposite directions.
                brush.trail(brush.glow, end, basis[0], i % 2 == 0 ? basis[1] : basis[1].m_82490_(-1.0),
                        minor[i] * scale, 0.02, shot.seed * 0.1 + i * 2.1 + sweep * (i % 2 == 0 ? 1.0 : -1.0),
                        3.7699111843077517, palette.light(), palette.deep(), 0.75F * (1.0F - fade) * gone);
            }
        }
    }

    /**
     * Draws the style 4 shot: a beam whose back end erases over time, ten ring-and-chevron marks
     * revealed as the beam extends, and rings plus a diamond at the target.
     */
    private static void shotImperialChariot(SuperlightBrush brush, SuperlightStyle.Palette palette,
                                            Shot shot, Vec3 end, Vec3 axis, Vec3 dir, double age,
                                            float extend, float gone, float fade, double scale) {
        // rings with chevrons along the shaft as it extends
        float deleted = SuperlightBrush.smooth((float) ((age - 3.0) / 9.0));
        brush.beam(shot.start.m_82549_(axis.m_82490_(deleted)), shot.start.m_82549_(axis.m_82490_(extend)),
                0.03 * scale, palette.core(), palette.light(), gone);
        Vec3 uDir = SuperlightBrush.perpendicular(dir);
        Vec3 vDir = dir.m_82537_(uDir).m_82541_();
        // Ten marks are placed at u = 0.1, 0.2, ... 1.0 along the axis.
        int waypoints = 10;
        for (int i = 0; i < waypoints; i++) {
            double u = (i + 1) / (double) waypoints;
            // The loop stops at the first mark beyond the extended part, allowing 0.02 of slack,
            // so marks show in order as the beam grows.
            if (extend < u - 0.02) {
                break;
            }
            // The fade-out of mark i starts at age 1.5 × u + 1.5 and lasts 3.5 + 0.45 × i; for the
            // first mark that is from 1.65 over 3.5.
            double lifeTicks = 1.5 * u;
            Vec3 node = shot.start.m_82549_(axis.m_82490_(u));
            float keep = gone * nearFade(brush, node)
                    * (1.0F - SuperlightBrush.smooth((float) ((age - lifeTicks - 1.5) / (3.5 + i * 0.45))));
            if (keep <= 0.003F) {
                continue;
            }
            Vec3 side = cameraSide(brush, dir, node);
            // Mark size grows from 0.7 toward 1.0 of 0.16 × scale along the shaft.
            double half = 0.16 * scale * (0.7 + 0.3 * u);
            brush.circle(brush.glow, node, uDir, vDir, half, 0.014, palette.alt(), keep * 0.6F);
            // The two chevron arms start behind the node, one on each side, and meet 0.4 × half
            // ahead of it.
            brush.line(brush.glow, node.m_82546_(dir.m_82490_(half * 1.6)).m_82549_(side.m_82490_(half * 0.8)),
                    node.m_82549_(dir.m_82490_(half * 0.4)), 0.012, palette.light(), keep * 0.8F);
            brush.line(brush.glow, node.m_82546_(dir.m_82490_(half * 1.6)).m_82546_(side.m_82490_(half * 0.8)),
                    node.m_82549_(dir.m_82490_(half * 0.4)), 0.012, palette.light(), keep * 0.8F);
        }
        if (age > 1.2) {
            float settle = SuperlightBrush.easeOut(fade * 1.4F);
            // Two target rings grow with settle, which takes easeOut of fade × 1.4, and dim as
            // fade rises.
            brush.circle(brush.glow, end, uDir, vDir, (0.3 + 1.25 * settle) * scale, 0.045,
                    palette.alt(), 0.7F * (1.0F - fade) * gone);
            brush.circle(brush.glow, end, uDir, vDir, (0.2 + 0.7 * settle) * scale, 0.025,
                    palette.light(), 0.5F * (1.0F - fade) * gone);
            // The diamond shrinks to 0.6 of its starting size as settle grows.
            SuperlightShapes.diamond(brush, end, 0.36 * scale * (1.0 - 0.4 * settle), palette.core(),
                    palette.light(), (1.0F - fade) * gone);
        }
    }

    // ---- chains --------------------------------------------------------------------

    static void renderChain(SuperlightBrush brush, Chain chain, Vec3 end, double age) {
        // Draws one chain bounce at its local age, already shifted by the bounce stagger, toward
        // the live end.
        Vec3 axis = end.m_82546_(chain.start);
        double distance = axis.m_82553_();
        if (distance < 0.05) {
            return;
        }
        Vec3 dir = axis.m_82490_(1.0 / distance);
        // Chain timing: extend takes easeOut of age / 1.2; fade is clamp01 of (age - 1) / 9;
        // unmake's argument spans ages 2.5 to 8.5; gone's spans ages 6 to 10.
        float extend = SuperlightBrush.easeOut((float) (age / 1.2));
        float fade = SuperlightBrush.clamp01((float) ((age - 1.0) / (CHAIN_LIFE - 1.0)));
        float unmake = SuperlightBrush.smooth((float) ((age - 2.5) / 6.0));
        float gone = 1.0F - SuperlightBrush.smooth((float) ((age - 6.0) / 4.0));
        Vec3 trail = chain.start.m_82549_(axis.m_82490_(unmake));
        Vec3 lead = chain.start.m_82549_(axis.m_82490_(extend));

        int style = SuperlightAppearanceResolver.traceStyle(chain.profile);
        SuperlightStyle.Palette palette = SuperlightStyle.palette(style);
        switch (style) {
            case 1 -> {
                // Amplitude scales with distance, capped at 0.25 (reached from distance 5), and
                // decays with exp(-0.2 × age).
                double amp = Math.min(0.25, distance * 0.05) * Math.exp(-age * 0.2);
                SuperlightShapes.string(brush, chain.start, end, amp, age * 2.6, 2, 0.01,
                        palette.light(), palette.body(), gone * 0.85F, unmake, extend);
                if (age > 1.0) {
                    brush.star(end, 0.08, palette.core(), palette.alt(), (1.0F - fade) * gone, age * 0.1);
                }
            }
            case 2 -> {
                // an arc bowing upward to the target
                Vec3 apex = chain.start.m_82549_(axis.m_82490_(0.5)).m_82520_(0.0, distance * 0.28, 0.0);
                int polyline = 16;
                Vec3[] hook = new Vec3[polyline];
                float[] w = new float[polyline];
                float[] a = new float[polyline];
                int[] c = new int[polyline];
                for (int i = 0; i < polyline; i++) {
                    float u = i / (polyline - 1.0F);
                    float inv = 1.0F - u;
                    // Quadratic Bezier from start through the raised control point to end, sampled
                    // at 16 evenly spaced u values.
                    hook[i] = chain.start.m_82490_(inv * inv).m_82549_(apex.m_82490_(2.0F * inv * u))
                            .m_82549_(end.m_82490_(u * u));
                    // Points outside the visible window get zero alpha rather than being removed,
                    // so the ribbon keeps its 16 points.
                    float visible = (u < unmake || u > extend) ? 0.0F : 1.0F;
                    w[i] = 0.02F + 0.07F * Mth.m_14031_(u * 3.14159265F);
                    a[i] = gone * visible * 0.75F;
                    c[i] = SuperlightBrush.ramp(u, palette.deep(), palette.body(), palette.light());
                }
                brush.ribbon(brush.glow, hook, polyline, w, a, c);
                if (age > 1.0) {
                    brush.sprite(brush.glow, end, 0.45 * (0.6 + 0.4 * fade), palette.body(), 0.5F * (1.0F - fade));
                    brush.sprite(brush.glow, end, 0.14, palette.core(), 0.9F * (1.0F - fade));
                }
            }
            case 3 -> {
                // a jagged line of stars out to the target
                Vec3 side = cameraSide(brush, dir, chain.start.m_82549_(axis.m_82490_(0.5)));
                Vec3[] nodes = new Vec3[4];
                float[] alive = new float[4];
                for (int i = 0; i < 4; i++) {
                    // Four nodes sit at thirds of the axis; only the two inner ones bulge
                    // sideways.
                    double u = i / 3.0;
                    double bulge = i == 0 || i == 3 ? 0.0
                            : (SuperlightBrush.hash(chain.seed, i) - 0.5) * 0.5;
                    nodes[i] = chain.start.m_82549_(axis.m_82490_(u)).m_82549_(side.m_82490_(bulge));
                    // Node i starts appearing at age 0.4 × i, with a ramp span of 0.5.
                    alive[i] = SuperlightBrush.smooth((float) ((age - i * 0.4) / 0.5));
                }
                for (int i = 0; i < 3; i++) {
                    float keep = gone * Math.min(alive[i], alive[i + 1]) * 0.6F * (1.0F - unmake);
                    brush.line(brush.glow, nodes[i], nodes[i + 1], 0.011,
                            palette.light(), keep);
                }
                for (int i = 0; i < 4; i++) {
                    float keep = gone * alive[i] * (1.0F - unmake * 0.7F);
                    brush.star(nodes[i], i == 3 ? 0.075 : 0.045, palette.core(), palette.light(), keep, age * 0.1 + i);
                }
            }
            case 4 -> {
                // forged shaft flying out, wheel following at its tip
                brush.beam(trail, lead, 0.022, palette.core(), palette.light(), gone * 0.85F);
                // The wheel travels from start to end over about 3 units with easeOut, slower than
                // the beam's extend, which uses 1.2.
                float headProgress = SuperlightBrush.easeOut((float) (age / 3.0));
                Vec3 wheelCenter = chain.start.m_82549_(axis.m_82490_(headProgress));
                SuperlightShapes.wheel(brush, wheelCenter, dir, 0.16, age * 0.8, palette.alt(),
                        palette.light(), gone * (1.0F - SuperlightBrush.smooth((float) ((age - 3.0) / 4.0))));
                if (age > 1.0) {
                    SuperlightShapes.diamond(brush, end, 0.2, palette.core(), palette.light(), (1.0F - fade) * gone);
                }
            }
            default -> {
                // golden shaft
                brush.beam(trail, lead, 0.02, palette.core(), palette.body(), gone * 0.85F);
                Vec3 at = chain.start.m_82549_(axis.m_82490_(0.5));
                Vec3 side = cameraSide(brush, dir, at);
                // The middle tick shows only while the midpoint lies inside the visible window.
                if (extend > 0.5F && unmake < 0.5F) {
                    brush.line(brush.glow, at.m_82549_(side.m_82490_(0.14)), at.m_82546_(side.m_82490_(0.14)), 0.013, palette.light(), gone * 0.7F);
                }
                if (age > 1.0) {
                    dial(brush, palette, end, 0.22 + 0.22 * SuperlightBrush.easeOut(fade * 1.6F), 4, (1.0F - fade) * 0.85F * gone);
                }
            }
        }
    }

    // ---- impacts -------------------------------------------------------------------

    static void renderImpact(SuperlightBrush brush, Impact impact, Vec3 at, double age) {
        // Impact timing: t is clamp01(age / life); burst takes easeOut of age over 0.6 × life,
        // which is age 6 for a plain impact and 12 for a converged one; fade is 1 - smooth(t).
        double life = impact.converged ? CONVERGED_LIFE : IMPACT_LIFE;
        float t = SuperlightBrush.clamp01((float) (age / life));
        float burst = SuperlightBrush.easeOut((float) (age / (life * 0.6)));
        float fade = 1.0F - SuperlightBrush.smooth(t);
        boolean big = impact.converged;
        int style = SuperlightAppearanceResolver.traceStyle(impact.profile);
        SuperlightStyle.Palette palette = SuperlightStyle.palette(style);

        switch (style) {
            case 1 -> {
                // glint at the point of contact
                brush.glint(brush.glow, at, 0.5 * (1.0 - burst * 0.5), 4, impact.seed % 3L, palette.light(), fade);
                brush.sprite(brush.glow, at, 0.08, palette.core(), fade);
                if (big) {
                    // a ring of eight stars joined by strings
                    brush.glint(brush.glow, at, 1.4 * (0.6 + 0.4 * burst), 8, 0.0, palette.core(), fade);
                    Vec3[] basis = brush.billboard(at);
                    Vec3[] nodes = new Vec3[8];
                    for (int i = 0; i < 8; i++) {
                        // Eight nodes are evenly spaced, offset by an eighth of a half-turn, at
                        // radius 0.9 × burst in the camera-facing plane.
                        double angle = 6.2831855F * i / 8.0 + Math.PI / 8.0;
                        nodes[i] = SuperlightBrush.onPlane(at, basis, Math.cos(angle) * 0.9 * burst, Math.sin(angle) * 0.9 * burst);
                    }
                    for (int i = 0; i < 8; i++) {
                        // Index (i + 1) % 8 wraps the last node back to the first, closing the
                        // ring of strings; string wave height shrinks as t grows.
                        SuperlightShapes.string(brush, nodes[i], nodes[(i + 1) % 8],
                                0.05 * (1.0F - t), age * 2.4, 1, 0.01, palette.light(),
                                palette.body(), fade * 0.8F, 0.0F, 1.0F);
                        brush.star(nodes[i], 0.05, palette.core(), palette.alt(), fade, age * 0.1 + i);
                    }
                }
            }
            case 2 -> {
                // a bloom of light at the target
                brush.sprite(brush.glow, at, 0.45 * (0.5 + burst) * (big ? 2.0 : 1.0), palette.body(), 0.5F * fade);
                brush.sprite(brush.glow, at, 0.14 * (big ? 2.0 : 1.0), palette.core(), 0.9F * fade);
                brush.glint(brush.glow, at, (big ? 1.7 : 0.7) * (0.7 + 0.3 * burst),
                        big ? 16 : 8, impact.seed % 5L, palette.light(), 0.6F * fade);
                if (big) {
                    brush.halo(brush.glow, at, 0.8 + 1.0 * burst, 0.95 + 1.2 * burst,
                            palette.light(), 0.35F * fade, palette.deep(), 0.0F);
                }
            }
            case 3 -> {
                // rings snap out and settle
                Vec3[] basis = brush.billboard(at);
                int rings = big ? 4 : 2;
                // Sweep approaches 9 (converged) or 6 (plain) as age grows.
                double sweep = (big ? 9.0 : 6.0) * (1.0 - Math.exp(-age / 4.0));
                for (int i = 0; i < rings; i++) {
                    // Converged rings have radii 0.35 to 1.1 and plain rings 0.25 and 0.38, all
                    // scaled from 0.6 up to 1.0 by burst.
                    double half = (big ? 0.35 + 0.25 * i : 0.25 + 0.13 * i) * (0.6 + 0.4 * burst);
                    // As with shots, odd rings use a negated second axis so they turn against
                    // their neighbours.
                    brush.trail(brush.glow, at, basis[0], i % 2 == 0 ? basis[1] : basis[1].m_82490_(-1.0),
                            half, 0.018, impact.seed * 0.3 + i * 1.9 + sweep, 3.9269908169872414,
                            palette.light(), palette.deep(), 0.75F * fade);
                }
                if (big) {
                    brush.star(at, 0.14, palette.core(), palette.light(), fade, age * 0.05);
                }
            }
            case 4 -> {
                // diamond and a tilted ring; converged impacts add a dipper above
                SuperlightShapes.diamond(brush, at, 0.28 * (1.0 - 0.4 * burst), palette.core(),
                        palette.light(), fade);
                // Ring basis comes from the direction toward the camera, rotated by -0.31 and 1.1
                // so the ring appears tilted rather than facing the viewer.
                Vec3 backward = brush.camera().m_82546_(at).m_82541_();
                Vec3 bu = SuperlightBrush.rotate(SuperlightBrush.perpendicular(backward), backward, -0.31);
                Vec3 bv = SuperlightBrush.rotate(backward.m_82537_(bu).m_82541_(), bu, 1.1);
                // Converged rings are 2.6 times larger.
                brush.circle(brush.glow, at, bu, bv, (0.2 + 0.3 * burst) * (big ? 2.6 : 1.0), 0.02,
                        palette.alt(), 0.7F * fade);
                if (big) {
                    float[] ring = new float[8];
                    for (int i = 0; i < 8; i++) {
                        // Eight dipper entries light up one after another, 0.8 apart, each ramping
                        // in over 1.5.
                        ring[i] = fade * SuperlightBrush.smooth((float) ((age - i * 0.8) / 1.5));
                    }
                    // The dipper figure floats 1.2 above the impact point.
                    SuperlightShapes.dipper(brush, at.m_82520_(0.0, 1.2, 0.0), 0.75, 0.0, ring, 1.0F,
                            palette, 0.07, age * 0.05);
                }
            }
            default -> {
                // a growing dial; converged impacts add a pillar of light
                dial(brush, palette, at, big ? 0.4 + 1.1 * burst : 0.18 + 0.4 * burst, big ? 12 : 4, 0.9F * fade);
                if (big) {
                    // The converged column rises 3 units straight up from the impact point.
                    brush.beam(at, at.m_82520_(0.0, 3.0, 0.0), 0.03, palette.core(), palette.body(), fade * 0.8F);
                }
            }
        }
    }

    /** The sun dial: a thin ring with short ticks and a core. */
    private static void dial(SuperlightBrush brush, SuperlightStyle.Palette palette, Vec3 at,
                             double radius, int ticks, float fade) {
        // Fully faded dials draw nothing.
        if (fade <= 0.003F) {
            return;
        }
        Vec3[] basis = brush.billboard(at);
        brush.circle(brush.glow, at, basis[0], basis[1], radius, 0.02, palette.light(), fade);
        for (int i = 0; i < ticks; i++) {
            // Ticks start at a quarter turn and are evenly spaced; with 4 ticks they sit a quarter
            // turn apart.
            double angle = 1.5707964F + 6.2831855F * i / ticks;
            // Every third tick (i % 3 == 0) reaches in to 0.72 of the radius, the rest to 0.84;
            // with 12 ticks, ticks 0, 3, 6 and 9 are the long ones.
            double inner = radius * ((i % 3 == 0) ? 0.72 : 0.84);
            brush.line(brush.glow,
                    SuperlightBrush.onPlane(at, basis, Math.cos(angle) * inner, Math.sin(angle) * inner),
                    SuperlightBrush.onPlane(at, basis, Math.cos(angle) * radius, Math.sin(angle) * radius),
                    0.013, palette.light(), fade * 0.85F);
        }
        // The core sprite is a quarter of the dial radius.
        brush.sprite(brush.glow, at, radius * 0.25, palette.core(), fade);
    }

    // ---- one-shot motes --------------------------------------------------------------

    private static void spawnShotMotes(int style, Shot shot) {
        // Uses the shot's stored end, not a live target, so motes mark where the target was when
        // the packet arrived.
        Vec3 axis = shot.end.m_82546_(shot.start);
        double distance = axis.m_82553_();
        if (distance < 0.1) {
            return;
        }
        SuperlightStyle.Palette palette = SuperlightStyle.palette(style);
        if (style == 2) {
            // mote count proportional to distance flown
            int count = Math.min(24, (int) (distance / 1.2));
            for (int i = 0; i < count; i++) {
                // Each mote is placed inside its own slot along the shaft, at a hashed offset
                // within that slot; Math.max only guards the division.
                double u = (i + SuperlightBrush.hash(shot.seed, i)) / Math.max(1, count);
                Vec3 at = shot.start.m_82549_(axis.m_82490_(u));
                Vec3 velocity = new Vec3((SuperlightBrush.hash(shot.seed, i + 40) - 0.5F) * 0.04F,
                        0.02 + 0.03 * SuperlightBrush.hash(shot.seed, i + 80),
                        (SuperlightBrush.hash(shot.seed, i + 120) - 0.5F) * 0.04F);
                SuperlightMotes.spawn(0, at, velocity, 0.06F, 0.015F, palette.body(), 0.75F,
                        12 + (int) (10.0F * SuperlightBrush.hash(shot.seed, i + 160)))
                        .fadeTo(palette.alt()).physics(0.95F, 0.0015F).flicker(0.35F);
            }
            // two flash motes at the bow, one on each side
            Vec3 fwd = axis.m_82541_();
            Vec3 side = SuperlightBrush.right(fwd);
            // i takes the values -1 and 1, mirroring one flash mote to each side of the start,
            // slightly raised.
            for (int i = -1; i <= 1; i += 2) {
                SuperlightMotes.spawn(3, shot.start, side.m_82490_(i * 0.09).m_82520_(0.0, 0.05, 0.0),
                        0.22F, 0.1F, palette.light(), 0.85F, 16).fadeTo(palette.alt())
                        .physics(0.88F, -0.003F).spin(0.25F);
            }
        } else if (style == 3) {
            // One bead per 3 units of distance, capped at 8, centred in equal slots along the
            // axis; distance 10 gives 3 beads at u = 1/6, 1/2 and 5/6.
            int beads = Math.min(8, (int) (distance / 3.0));
            for (int i = 0; i < beads; i++) {
                Vec3 at = shot.start.m_82549_(axis.m_82490_((i + 0.5) / Math.max(1, beads)));
                SuperlightMotes.spawn(2, at, Vec3.f_82478_, 0.1F, 0.02F, palette.light(), 0.8F, 18 + i)
                        .envelope(0.2F, 0.3F).spin(0.05F);
            }
        }
    }

    /**
     * Plays a per-style sound: a style 2 shot at volume 0.7 comes out at 0.315, and the pitch is
     * the style note times the given pitch, kept within 0.5 to 2.0.
     */
    private static void playFamily(ClientLevel level, Vec3 at, int style, float volume, float pitch) {
        SoundEvent sound = switch (style) {
            case 1 -> SoundEvents.f_12214_.m_203334_();
            case 2 -> SoundEvents.f_11874_;
            case 3 -> SoundEvents.f_12211_.m_203334_();
            case 4 -> SoundEvents.f_12210_.m_203334_();
            default -> SoundEvents.f_12215_.m_203334_();
        };
        // style 2 plays quieter
        float shade = style == 2 ? 0.45F : 1.0F;
        float note = switch (style) {
            case 1 -> 1.19F;
            case 2 -> 1.55F;
            case 3 -> 1.0F;
            case 4 -> 1.33F;
            default -> 1.9F;
        };
        // The clamp matters for the default note 1.9: a chain with bounce 0 asks for 1.9 × 1.1 =
        // 2.09, which plays at 2.0.
        level.m_7785_(at.f_82479_, at.f_82480_, at.f_82481_, sound, SoundSource.PLAYERS,
                volume * shade, Mth.m_14036_(note * pitch, 0.5F, 2.0F), false);
    }

    // ---- helpers ---------------------------------------------------------------------

    private static float nearFade(SuperlightBrush brush, Vec3 at) {
        // The smooth ramp's argument is 0 at distance 1 from the camera and 1 at distance 3, so
        // marks at the viewer's position are dimmed.
        return SuperlightBrush.smooth((float) ((at.m_82554_(brush.camera()) - 1.0) / 2.0));
    }

    /**
     * Returns a unit vector crossing the given direction relative to the camera, so lines offset
     * along it face the viewer.
     */
    private static Vec3 cameraSide(SuperlightBrush brush, Vec3 alongDirection, Vec3 at) {
        Vec3 side = alongDirection.m_82537_(brush.camera().m_82546_(at));
        // When the first result has near-zero length, X is used for a zero direction, and
        // otherwise SuperlightBrush.perpendicular of the unit direction; the result is normalized
        // in both cases.
        if (side.m_82556_() < 1.0E-10) {
            side = alongDirection.m_82556_() < 1.0E-10 ? SuperlightBrush.X
                    : SuperlightBrush.perpendicular(alongDirection.m_82541_());
        }
        return side.m_82541_();
    }

    /**
     * Catmull-Rom through the first `count` points with `split` samples per segment;
     * fewer than three points come back as a two-point line.
     */
    static Vec3[] smooth(Vec3[] points, int count, int split) {
        // With one point, the point is duplicated so callers still receive two curve points.
        if (count == 1) {
            return new Vec3[] {points[0], points[0]};
        }
        if (count == 2) {
            return new Vec3[] {points[0], points[1]};
        }
        // Output length is (count - 1) × split + 1; for 9 points with split 3 that is 25.
        Vec3[] out = new Vec3[(count - 1) * split + 1];
        int n = 0;
        for (int i = 0; i < count - 1; i++) {
            // At both ends the missing neighbour is replaced by the end point itself, so the first
            // and last segments stay bounded.
            Vec3 p0 = points[Math.max(0, i - 1)];
            Vec3 p1 = points[i];
            Vec3 p2 = points[i + 1];
            Vec3 p3 = points[Math.min(count - 1, i + 2)];
            for (int s = 0; s < split; s++) {
                double t = s / (double) split;
                double t2 = t * t;
                double t3 = t2 * t;
                // At s = 0 this evaluates to exactly p1, so every segment starts on its own input
                // point.
                out[n++] = p1.m_82490_(2.0)
                        .m_82549_(p2.m_82546_(p0).m_82490_(t))
                        .m_82549_(p0.m_82490_(2.0).m_82546_(p1.m_82490_(5.0)).m_82549_(p2.m_82490_(4.0)).m_82546_(p3).m_82490_(t2))
                        .m_82549_(p1.m_82490_(3.0).m_82546_(p0).m_82546_(p2.m_82490_(3.0)).m_82549_(p3).m_82490_(t3))
                        .m_82490_(0.5);
            }
        }
        // The last input point is appended exactly; the curve therefore ends on the trail head
        // that renderArrow placed there.
        out[n] = points[count - 1];
        return out;
    }

    // ---- records ---------------------------------------------------------------------

    record Shot(Vec3 start, Vec3 end, int targetId, int profile, long seed, boolean doubled, long born) {
    }

    /**
     * One chain bounce; bounce is capped at 8 by chain(), and born is compared against both
     * gameTime and render time.
     */
    record Chain(Vec3 start, Vec3 end, int targetId, int profile, long seed, int bounce, long born) {
    }

    /**
     * Converged impacts live CONVERGED_LIFE instead of IMPACT_LIFE and draw larger visuals; a
     * negative targetId keeps the effect at pos.
     */
    record Impact(Vec3 pos, int targetId, int profile, long seed, boolean converged, long born) {
    }
}

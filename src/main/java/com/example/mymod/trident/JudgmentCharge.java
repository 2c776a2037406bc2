/*
 * Draws client-side glow effects and plays sounds while any player in the loaded world is charging
 * a ThunderTrident. The tick handler derives each player's charge fraction, advances three looping
 * animation phases, and records the highest quarter reached and the clock tick of full charge in
 * UUID-keyed maps. It prunes these maps every tick to the players still charging. The render path
 * reads those maps together with the shared tick clock and builds one batch of GLOW geometry per
 * frame. That batch is drawn either at the AFTER_WEATHER stage or, when ShaderCompat defers world
 * effects, from its LateWorld event.
 */
package com.example.mymod.trident;

import com.example.mymod.Divine.GodformHandler;
import com.example.mymod.client.LevelStageMatrix;
import com.example.mymod.client.ShaderCompat;
import com.example.mymod.trident.appearance.JudgmentLook;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix4f;

@Mod.EventBusSubscriber(modid = "fantasyweapons", value = Dist.CLIENT)
public final class JudgmentCharge {

    /**
     * Private immediate buffer source with a dedicated 131072-byte (1 << 17) builder for the GLOW
     * render type and a 256-byte fallback builder. render flushes only GLOW, and only when
     * something was drawn.
     */
    private static final MultiBufferSource.BufferSource BUFFERS = MultiBufferSource.m_109900_(
            Map.of(JudgmentSpear.GLOW, new BufferBuilder(1 << 17)), new BufferBuilder(256));

    /**
     * Clock tick at which a player first reached full charge. Having an entry means the
     * full-charge sounds have already played, and draw uses the elapsed time for its pulse and
     * shockwave.
     */
    private static final Map<UUID, Integer> FULL_AT = new HashMap<>();
    /**
     * Highest quarter of charge already announced per player, so each quarter sound plays once per
     * charge.
     */
    private static final Map<UUID, Integer> QUARTERS = new HashMap<>();
    /**
     * Three looping phases per player, kept in [0, 1) by the tick handler. Index 0 drives the
     * spark heights, 1 the streak travel and 2 the ripple rings.
     */
    private static final Map<UUID, float[]> PHASES = new HashMap<>();
    /**
     * Counts END client ticks only while a level and local player exist. No shown code resets it,
     * so FULL_AT values and ages are differences of this counter.
     */
    private static int clock;

    private JudgmentCharge() {
    }

    /**
     * Ticks of use needed for full charge: 40 when GodformHandler reports the player godified,
     * otherwise 100.
     */
    static int required(Player player) {
        return GodformHandler.isGodified(player) ? 40 : 100;
    }

    // Charge fraction of a player using a ThunderTrident, or -1 if not charging one.
    private static float progress(Player player, float partial) {
        // Returns -1 unless the player is using an item whose item is a ThunderTrident, so callers
        // can skip everyone else with a single sign test.
        if (!player.m_6117_() || !(player.m_21211_().m_41720_() instanceof ThunderTrident)) return -1f;
        // Elapsed use ticks plus the sub-tick fraction, divided by the required ticks. The result
        // keeps growing past 1 if the player holds on. Example: 30 ticks held with partial 0.5 and
        // 100 required gives 0.305.
        return (player.m_21211_().m_41779_() - player.m_21212_() + partial) / required(player);
    }

    // Advances per-player animation phases and plays the quarter and full-charge sounds.
    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        // Only the END phase runs, so the clock and phases advance once per tick.
        if (event.phase != TickEvent.Phase.END) return;
        Minecraft mc = Minecraft.m_91087_();
        // Without a level or local player nothing can be drawn, so the sound records are dropped.
        // Any later charge then announces its quarters and full charge again.
        if (mc.f_91073_ == null || mc.f_91074_ == null) {
            FULL_AT.clear();
            QUARTERS.clear();
            return;
        }
        clock++;
        Set<UUID> present = new HashSet<>();
        for (Player player : mc.f_91073_.m_6907_()) {
            // Partial 0 because this runs on whole ticks.
            float p = progress(player, 0f);
            if (p < 0) continue;
            UUID id = player.m_20148_();
            present.add(id);
            // Clamping keeps phase speeds from rising further once the charge is full.
            float[] increments = rates(Mth.m_14036_(p, 0f, 1f));
            float[] acc = PHASES.computeIfAbsent(id, k -> new float[3]);
            // frac wraps each accumulator back into [0, 1) so the float never grows without bound.
            for (int r = 0; r < 3; r++) acc[r] = frac(acc[r] + increments[r]);
            // Quarter index capped at 4, e.g. p = 0.6 gives q = 2. Quarters 1 to 3 get a rising
            // pitch of 0.88, 1.06 or 1.24. Reaching 4 is left to the full-charge sounds below. If
            // a tick skips past two quarters, only one sound plays.
            int q = Math.min(4, (int) Math.floor(p * 4f));
            int prev = QUARTERS.getOrDefault(id, 0);
            if (q > prev && q < 4) {
                mc.f_91073_.m_7785_(player.m_20185_(), player.m_20186_(), player.m_20189_(),
                        SoundEvents.f_144243_, SoundSource.PLAYERS, 0.9f, 0.7f + q * 0.18f, false);
            }
            // Storing the maximum keeps the record from falling back, so a quarter cannot be
            // announced twice in one charge.
            QUARTERS.put(id, Math.max(q, prev));
            // Fires once per charge: the stored tick both blocks repeats and marks the start of
            // the full-charge animation.
            if (p >= 1f && !FULL_AT.containsKey(id)) {
                FULL_AT.put(id, clock);
                mc.f_91073_.m_7785_(player.m_20185_(), player.m_20186_(), player.m_20189_(),
                        SoundEvents.f_12563_, SoundSource.PLAYERS, 0.7f, 1.5f, false);
                mc.f_91073_.m_7785_(player.m_20185_(), player.m_20186_(), player.m_20189_(),
                        SoundEvents.f_11880_, SoundSource.PLAYERS, 0.3f, 1.0f, false);
                mc.f_91073_.m_7785_(player.m_20185_(), player.m_20186_(), player.m_20189_(),
                        SoundEvents.f_11739_, SoundSource.PLAYERS, 0.8f, 1.4f, false);
            }
        }
        // Anyone no longer charging this tick loses all three records, so the next charge starts
        // with fresh sounds, phases and timing.
        FULL_AT.keySet().retainAll(present);
        QUARTERS.keySet().retainAll(present);
        PHASES.keySet().retainAll(present);
    }

    /**
     * Per-tick phase increments that speed up with charge. At p = 0 they are 0.013, 0.011 and
     * 0.011. At p = 1 they are 0.0195, 0.0198 and 0.022, so phase 0 loops in about 77 ticks at
     * rest and about 51 at full.
     */
    private static float[] rates(float p) {
        return new float[]{
                0.013f * (1f + 0.5f * p),
                0.011f * (1f + 0.8f * p),
                0.011f * (1f + 1.0f * p)
        };
    }

    @SubscribeEvent
    public static void onRender(RenderLevelStageEvent event) {
        // When ShaderCompat.deferWorldFx is true this stage draws nothing, leaving the drawing to
        // onLateWorld.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_WEATHER) return;
        if (ShaderCompat.deferWorldFx()) return;
        render(event.getPoseStack(), event.getCamera(), event.getPartialTick());
    }

    @SubscribeEvent
    public static void onLateWorld(ShaderCompat.LateWorld event) {
        render(event.levelPose(), event.camera(), event.partialTick());
    }

    /**
     * Skips players who are not charging or who fail the m_20145_ check. The camera-relative
     * matrix is built once, on the first drawn player, so world coordinates can be passed straight
     * to the vertex calls.
     */
    private static void render(PoseStack poseStack, Camera camera, float partial) {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null) return;
        Vec3 cam = camera.m_90583_();
        Matrix4f matrix = null;
        for (Player player : mc.f_91073_.m_6907_()) {
            float p = progress(player, partial);
            if (p < 0 || player.m_20145_()) continue;
            if (matrix == null) {
                matrix = LevelStageMatrix.forStage(poseStack).translate((float) -cam.f_82479_, (float) -cam.f_82480_, (float) -cam.f_82481_);
            }
            // True only for the local player viewed from their own eyes with an undetached camera.
            // draw uses it to dim or hide geometry that would sit in the viewer's face.
            boolean self = player == mc.f_91074_ && camera.m_90592_() == player && !camera.m_90594_();
            Integer full = FULL_AT.get(player.m_20148_());
            // Age in fractional ticks since full charge, or -1 before it.
            float full_age = full == null ? -1f : clock - full + partial;
            float progress = Mth.m_14036_(p, 0f, 1f);
            // A player can appear here before the tick handler has created their phases, so zero
            // phases are used then.
            float[] p_acc = PHASES.getOrDefault(player.m_20148_(), new float[3]);
            float[] rate = rates(progress);
            // Extrapolates the stored phases by the partial tick for smooth motion between ticks.
            // The values are not wrapped here; consumers apply frac.
            float[] live = {
                    p_acc[0] + rate[0] * partial,
                    p_acc[1] + rate[1] * partial,
                    p_acc[2] + rate[2] * partial
            };
            draw(BUFFERS.m_6299_(JudgmentSpear.GLOW), matrix, camera, player, progress, full_age, self, clock + partial, partial, live);
        }
        if (matrix != null) BUFFERS.m_109912_(JudgmentSpear.GLOW);
    }

    private static void draw(
            VertexConsumer buf,
            Matrix4f m,
            Camera camera,
            Player player,
            float p,
            float fullAge,
            boolean firstPerson,
            float gameTime,
            float partial,
            float[] live
    ) {
        Vec3 cam = camera.m_90583_();
        Vec3 right = new Vec3(camera.m_252775_());
        Vec3 up = new Vec3(camera.m_253028_());
        // Raised slightly so the ground-level rings sit just above the player's feet height.
        Vec3 feet = player.m_20318_(partial).m_82520_(0, 0.03, 0);
        // ax and az span the horizontal plane, so rings built from them lie flat.
        Vec3 ax = new Vec3(1, 0, 0);
        Vec3 az = new Vec3(0, 0, 1);
        // Fade-in over the first 15% of charge with smoothstep easing. For example, p = 0.075
        // gives t = 0.5 and grow = 0.5.
        float grow = smooth(Mth.m_14036_(p / 0.15f, 0f, 1f));
        boolean full = fullAge >= 0;
        // Starts at 1 at full charge and decays exponentially, to about 0.37 after 9 ticks.
        float pulse = full ? (float) Math.exp(-fullAge / 9.0) : 0f;
        // After full charge, brightness oscillates between 0.6 and 1.0. Before that it stays at 1.
        float breath = full ? 0.8f + 0.2f * Mth.m_14031_(gameTime * 0.14f) : 1f;
        // Interpolated body yaw converted from degrees to radians, so the progress ring and lances
        // turn with the body.
        float yaw = Mth.m_14179_(partial, player.f_20884_, player.f_20883_) * 0.017453292f;
        float r = 2.4f;
        // The returned style indexes PALETTES directly, so it must be 0 to 3.
        int style = JudgmentLook.judgment(player.m_21211_());
        int[] colors = PALETTES[style];

        JudgmentSpear.ring(buf, m, feet, ax, az, r, 0.07f, colors[0], 0.45f * grow);

        // Progress ring filled segment by segment
        int segs = 40;
        // Number of segments to fill, counterclockwise from yaw plus 90 degrees. Example: p = 0.51
        // gives 20.4, so 20 full segments plus a 21st at 40% length.
        float drawn = p * segs;
        for (int i = 0; i < segs; i++) {
            if (i >= drawn) break;
            float fill = Math.min(1f, drawn - i);
            double a0 = yaw + Math.PI / 2 + i * Math.PI * 2 / segs;
            arc(buf, m, feet, r, 0.09f, a0, a0 + Math.PI * 2 / segs * fill, colors[1], (0.75f + 0.25f * pulse) * breath * grow);
        }
        // A glowing head marks the leading edge of the fill until the charge completes.
        if (!full) {
            double head = yaw + Math.PI / 2 + p * Math.PI * 2;
            Vec3 at = feet.m_82520_(Math.cos(head) * r, 0, Math.sin(head) * r).m_82520_(0, 0.05, 0);
            JudgmentSpear.soft(buf, m, at, right, up, 0.35f, colors[2], 0.9f * grow);
        }

        JudgmentSpear.ring(buf, m, feet, ax, az, r * 1.1f, 0.02f, colors[3], 0.4f * grow * breath);
        JudgmentSpear.ring(buf, m, feet, ax, az, r * 0.64f, 0.03f, colors[3], 0.45f * grow);
        // Sixteen tick marks on the inner ring, with every fourth one longer (half-length 0.30
        // against 0.14). They turn at -0.007 rad per tick, about 900 ticks per revolution.
        for (int i = 0; i < 16; i++) {
            double a = -gameTime * 0.007 + i * Math.PI / 8;
            Vec3 d = new Vec3(Math.cos(a), 0, Math.sin(a));
            float thick = i % 4 == 0 ? 0.30f : 0.14f;
            flat(buf, m, feet.m_82549_(d.m_82490_(r * 0.64f - thick)), feet.m_82549_(d.m_82490_(r * 0.64f + thick)),
                    0.025f, colors[4], 0.6f * grow);
        }

        // The four lance tips start 4.4 blocks out and ease inward to 1.12 r (about 2.69) as
        // charge completes. Each lance points from 1.5 blocks further out toward its tip.
        float gap = Mth.m_14179_(smooth(p), 4.4f, r * 1.12f);
        for (int i = 0; i < 4; i++) {
            double a = yaw + Math.PI / 2 + i * Math.PI / 2;
            Vec3 d = new Vec3(Math.cos(a), 0, Math.sin(a));
            Vec3 tip = feet.m_82549_(d.m_82490_(gap));
            lance(buf, m, feet.m_82549_(d.m_82490_(gap + 1.5f)), tip, 0.1f, colors[3], (0.25f + 0.45f * p) * grow);
        }

        // For 18 ticks after full charge, a shockwave ring grows by up to 6 blocks with cubic
        // ease-out while its alpha falls with (1 - t)^2. A 14-block vertical beam is added except
        // in first person.
        if (full && fullAge < 18) {
            float t = fullAge / 18f;
            JudgmentSpear.ring(buf, m, feet.m_82520_(0, 0.05, 0), ax, az, r + 6f * easeOut(t),
                    0.15f + 0.4f * t, colors[5], 0.9f * (1 - t) * (1 - t));
            if (!firstPerson) JudgmentSpear.taper(buf, m, feet, feet.m_82520_(0, 14, 0), 0.9f * (1 - t),
                    0.1f, colors[4], 0.8f * (1 - t), 0f, cam);
        }
        if (full) {
            // A ring repeats every 32 ticks, expanding from r to 1.5 r while fading out.
            float cyc = fullAge % 32f / 32f;
            JudgmentSpear.ring(buf, m, feet, ax, az, r * (1f + 0.5f * cyc), 0.05f, colors[1], 0.4f * (1 - cyc));
        }

        // Spark count rises from 6 to 24. Each spark's angle and radius are fixed by hashing its
        // index, and its height comes from phase 0 plus a per-index offset, which staggers the
        // climb. sin(z·π) fades each spark in at the bottom and out at the top of its 2.4-block
        // climb.
        int sparks = 6 + (int) (18 * p);
        for (int i = 0; i < sparks; i++) {
            float z = frac(live[0] + hash(i * 13));
            double a = hash(i * 3) * Math.PI * 2;
            float rr = r * (0.92f + 0.18f * hash(i * 5));
            Vec3 from = feet.m_82520_(Math.cos(a) * rr, z * 2.4, Math.sin(a) * rr);
            Vec3 to = from.m_82520_(0, 0.30 + 0.45 * p, 0);
            float flash = Mth.m_14031_(z * 3.1415927f) * 0.55f * grow;
            JudgmentSpear.taper(buf, m, from, to, 0.005f, 0.035f, i % 3 == 0 ? colors[4] : colors[6],
                    0f, flash * near(to, cam, firstPerson), cam);
        }

        Vec3 hand = tip(player, camera, firstPerson, partial);
        // Streak count rises from 8 to 30. Each streak head follows a spiral from the ring toward
        // the hand, and its tail trails 0.05 behind along the same path.
        int streaks = 8 + (int) (22 * p);
        for (int i = 0; i < streaks; i++) {
            float p1 = frac(live[1] + hash(i * 7));
            float p0 = Math.max(0f, p1 - 0.05f);
            Vec3 to = spiral(feet, hand, hash(i * 11) * 6.2831855f, r * 1.4f, p1);
            Vec3 from = spiral(feet, hand, hash(i * 11) * 6.2831855f, r * 1.4f, p0);
            float fade = Mth.m_14031_(p1 * 3.1415927f) * 0.85f * grow * near(to, cam, firstPerson);
            JudgmentSpear.taper(buf, m, from, to, 0.005f, 0.04f, colors[4], 0f, fade, cam);
        }

        // In first person the hand glow is faded further by 0.6, on top of the distance fade.
        float proximity = near(hand, cam, firstPerson) * (firstPerson ? 0.6f : 1f);
        JudgmentSpear.soft(buf, m, hand, right, up, 0.25f + 0.5f * p, colors[3], 0.45f * p * proximity * breath);
        JudgmentSpear.star(buf, m, hand, right, up, (0.15f + 0.45f * p + 0.6f * pulse) * (firstPerson ? 0.6f : 1f), (0.3f + 0.7f * p) * proximity * breath);

        // Short lightning bolts around the hand, re-rolled every 5 ticks
        int boltCount = 1 + Math.round(3 * p);
        // tremor changes every 5 ticks and reseeds the bolt directions. fade2 falls from 1 to 0
        // across each 5-tick window, so every set of bolts fades out before it is replaced.
        int tremor = (int) (gameTime / 5f);
        float fade2 = 1f - frac(gameTime / 5f);
        for (int i = 0; i < boltCount; i++) {
            // Mixing in the player's m_19879_ value gives different players different bolts within
            // the same window.
            int salt = tremor * 31 + i * 7 + player.m_19879_() * 101;
            Vec3 dir = new Vec3(hash(salt) - 0.5, hash(salt + 1) - 0.5, hash(salt + 2) - 0.5);
            // A near-zero direction is skipped rather than normalized.
            if (dir.m_82556_() < 1e-4) continue;
            double reach = 0.6 + 1.0 * p * hash(salt + 3);
            bolt(buf, m, hand, hand.m_82549_(dir.m_82541_().m_82490_(reach)), salt, 0.020f, colors[5], 0.85f * proximity * grow * fade2, cam);
        }

        // Two ripple rings half a cycle apart, 0.9 above the feet. As a phase rises from 0 to 1,
        // its ring shrinks from radius 5.4 to 0.6 while its alpha rises. In first person, rings
        // under 1.2 are hidden.
        for (int i = 0; i < 2; i++) {
            float rr = frac(live[2] + i * 0.5f);
            float expand = 0.6f + 4.8f * (1 - rr);
            if (firstPerson && expand < 1.2f) continue;
            JudgmentSpear.ring(buf, m, feet.m_82520_(0, 0.9, 0), ax, az, expand, 0.03f + 0.05f * rr, colors[7], 0.35f * rr * p);
        }

        // The sky sigil needs ThunderTrident.bearsTheFathersRight, m_20188_ above 200 and more
        // than 30% charge. ok eases from 0 to 1 over the rest of the charge.
        if (ThunderTrident.bearsTheFathersRight(player) && player.m_20188_() > 200 && p > 0.3f) {
            float ok = smooth(Mth.m_14036_((p - 0.3f) / 0.7f, 0f, 1f));
            Vec3 look = player.m_20252_(partial).m_82541_();
            // Horizontal length of the unit look vector. reach is 64 / hr capped at 96: looking
            // level gives 64, and hr 0.5 or a vertical look gives 96.
            double hr = Math.sqrt(look.f_82479_ * look.f_82479_ + look.f_82481_ * look.f_82481_);
            double reach = hr > 1e-6 ? Math.min(96.0, 64.0 / hr) : 96.0;
            Vec3 eye = player.m_20299_(partial);
            Vec3 ahead = eye.m_82549_(look.m_82490_(512));
            // Ray-traces 512 blocks along the view against block colliders, ignoring fluids.
            // blocked is the returned location, which feeds both JudgmentfallSky helpers and
            // skyAnswer.
            Vec3 blocked = player.m_9236_().m_45547_(new ClipContext(eye, ahead,
                    ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, player)).m_82450_();
            Vec3 shown = JudgmentfallSky.shownDirection(look, blocked.m_82554_(eye));
            Vec3 far = JudgmentfallSky.turned(eye.m_82546_(look.m_82490_(reach + 130)), blocked, look, shown);
            Vec3 origin = skyAnswer(style, far, eye, look, blocked);
            // Style 0 uses the direction from JudgmentfallSky. Other styles orient the sigil along
            // the line from origin toward the blocked point.
            Vec3 axis = style == 0 ? shown : origin.m_82546_(blocked).m_82541_().m_82490_(-1);
            // Builds two unit vectors perpendicular to the axis so the rings face along it. The x
            // axis is used instead of up when the axis is vertical, where the first cross product
            // vanishes.
            Vec3 na = axis.m_82537_(new Vec3(0, 1, 0));
            if (na.m_82556_() < 1e-6) na = axis.m_82537_(new Vec3(1, 0, 0));
            na = na.m_82541_();
            Vec3 nb = axis.m_82537_(na).m_82541_();
            // Radius grows from 4 to 14 blocks as ok rises.
            float w = 4.0f + 10.0f * ok;
            JudgmentSpear.ring(buf, m, origin, na, nb, w, 0.25f, colors[1], 0.7f * ok * breath);
            JudgmentSpear.ring(buf, m, origin, na, nb, w * 0.62f, 0.12f, colors[4], 0.5f * ok);
            // Twelve rays turning slowly around the sigil, with every third one longer (1.35 w
            // against 1.18 w).
            for (int i = 0; i < 12; i++) {
                double a = gameTime * 0.015 + i * Math.PI / 6;
                Vec3 d = na.m_82490_(Math.cos(a)).m_82549_(nb.m_82490_(Math.sin(a)));
                JudgmentSpear.taper(buf, m, origin.m_82549_(d.m_82490_(w * 1.05)), origin.m_82549_(d.m_82490_(w * (i % 3 == 0 ? 1.35 : 1.18))),
                        0.15f, 0.020f, colors[5], 0.7f * ok, 0f, cam);
            }
            JudgmentSpear.star(buf, m, origin, right, up, 2f + 4f * ok + 6f * pulse, ok * breath);
        }
    }

    /**
     * One row per judgment style with eight 0xRRGGBB colors. Index roles: 0 base ring; 1 progress
     * fill, pulse ring and sigil ring; 2 head glow; 3 accents and lances; 4 ticks, streaks and
     * beam; 5 shockwave, bolts and rays; 6 alternate sparks; 7 ripple rings.
     */
    private static final int[][] PALETTES = {
            {0x8A5A20, 0xFFD27A, 0xFFF4D6, 0xFFC860, 0xFFE6B0, 0xFFF0C8, 0xFFB850, 0xFFD890},
            {0x5A070B, 0xD81820, 0xFFE0D8, 0xC8141A, 0xFF5A2A, 0xFFD0C8, 0x8A0A10, 0xE03030},
            {0x7A2208, 0xFF8A2A, 0xFFF0D8, 0xFF6A1A, 0xFFB050, 0xFFE2C0, 0xE0401A, 0xFFA040},
            {0x123A8C, 0x6FE8FF, 0xE8FBFF, 0x4ACFFF, 0xBFF4FF, 0xDFFBFF, 0x2A7CFF, 0x8FE0FF}
    };

    // Where the sky effect appears for each judgment style
    private static Vec3 skyAnswer(int style, Vec3 far, Vec3 eye, Vec3 look, Vec3 blocked) {
        // Style 1 places the effect 700 blocks away, opposite the horizontal look, at 40 degrees
        // of elevation: about 536 blocks out and 450 up. (0, 0, -1) is used when looking almost
        // straight up or down. Style 3 puts it 420 blocks above the ray's end. Other styles use
        // far.
        return switch (style) {
            case 1 -> {
                double hr = Math.sqrt(look.f_82479_ * look.f_82479_ + look.f_82481_ * look.f_82481_);
                Vec3 away = hr < 1e-4 ? new Vec3(0, 0, -1) : new Vec3(-look.f_82479_ / hr, 0, -look.f_82481_ / hr);
                double el = Math.toRadians(40.0);
                yield eye.m_82549_(away.m_82490_(Math.cos(el) * 700)).m_82520_(0, Math.sin(el) * 700, 0);
            }
            case 3 -> blocked.m_82520_(0, 420, 0);
            default -> far;
        };
    }

    // Approximate position of the raised trident's tip
    private static Vec3 tip(Player player, Camera camera, boolean firstPerson, float partial) {
        // Side offsets use +1 or -1 from the main arm, so left-handed players mirror the result.
        boolean right = player.m_5737_() == HumanoidArm.RIGHT;
        // First person works in camera axes: 1.6 forward, 0.45 along m_252775_ with the arm's
        // sign, and 0.05 up.
        if (firstPerson) {
            Vec3 fore = new Vec3(camera.m_253058_());
            Vec3 cr = new Vec3(camera.m_252775_());
            Vec3 cu = new Vec3(camera.m_253028_());
            return camera.m_90583_().m_82549_(fore.m_82490_(1.6)).m_82546_(cr.m_82490_(0.45 * (right ? 1 : -1))).m_82549_(cu.m_82490_(0.05));
        }
        // Third person uses interpolated body yaw: 2.45 above the feet, 0.55 forward and 0.38 to
        // the side.
        float b = Mth.m_14179_(partial, player.f_20884_, player.f_20883_) * 0.017453292f;
        Vec3 fa = new Vec3(-Mth.m_14031_(b), 0, Mth.m_14089_(b));
        Vec3 si = new Vec3(-Mth.m_14089_(b), 0, -Mth.m_14031_(b));
        return player.m_20318_(partial).m_82520_(0, 2.45, 0).m_82549_(fa.m_82490_(0.55)).m_82549_(si.m_82490_(0.38 * (right ? 1 : -1)));
    }

    /**
     * Square-law easing: the orbit radius shrinks by (1 - q²) while the point is pulled q² of the
     * way toward the hand, and the angle advances 2.4 rad. Example: q = 0.5 gives radius 0.75 r at
     * height 0.5, then a 25% move toward the hand. q = 0 sits on the ring and q = 1 reaches the
     * hand.
     */
    private static Vec3 spiral(Vec3 feet, Vec3 hand, double phase, float r, float q) {
        float k = q * q;
        double a = phase + q * 2.4;
        Vec3 start = feet.m_82520_(Math.cos(a) * r * (1 - k), 0.2 + 0.6 * q, Math.sin(a) * r * (1 - k));
        return start.m_165921_(hand, k);
    }

    // Fades effects that come too close to the first-person camera
    private static float near(Vec3 p, Vec3 cam, boolean firstPerson) {
        // In first person, alpha ramps linearly from 0 at 1 block from the camera to 1 at 2
        // blocks.
        if (!firstPerson) return 1f;
        return (float) Mth.m_14008_((p.m_82554_(cam) - 1.0) / 1.0, 0, 1);
    }

    /**
     * Five ribbon segments. Interior points are jittered by up to ±0.175 of the bolt length per
     * axis, while the end points stay exact. The jitter comes only from salt, so a bolt keeps its
     * shape for its whole window, and alpha tapers to half at the far end.
     */
    private static void bolt(VertexConsumer buf, Matrix4f m, Vec3 a, Vec3 b, int salt, float w, int c, float alpha, Vec3 cam) {
        int n = 5;
        Vec3 prev = a;
        Vec3 d = b.m_82546_(a);
        double len = d.m_82553_();
        for (int i = 1; i <= n; i++) {
            float t = (float) i / n;
            Vec3 p = a.m_82549_(d.m_82490_(t));
            if (i < n) p = p.m_82549_(new Vec3(hash(salt * 5 + i) - 0.5, hash(salt * 7 + i) - 0.5, hash(salt * 11 + i) - 0.5).m_82490_(len * 0.35));
            JudgmentSpear.ribbon(buf, m, prev, p, w, c, alpha * (1 - t * 0.5f), cam);
            prev = p;
        }
    }

    /**
     * Three sub-quads per call, each drawn as two quads. Alpha runs from 0 at the inner edge to
     * full at the centre radius and back to 0 at the outer edge, giving a soft band of half-width
     * w.
     */
    private static void arc(VertexConsumer buf, Matrix4f m, Vec3 feet, float rad, float w, double a0, double a1, int c, float alpha) {
        int n = 3;
        for (int i = 0; i < n; i++) {
            double t0 = Mth.m_14139_((double) i / n, a0, a1);
            double t1 = Mth.m_14139_((double) (i + 1) / n, a0, a1);
            Vec3 d0 = new Vec3(Math.cos(t0), 0, Math.sin(t0));
            Vec3 d1 = new Vec3(Math.cos(t1), 0, Math.sin(t1));
            quad(buf, m, feet.m_82549_(d0.m_82490_(rad - w)), feet.m_82549_(d1.m_82490_(rad - w)),
                    feet.m_82549_(d1.m_82490_(rad)), feet.m_82549_(d0.m_82490_(rad)), c, 0f, alpha);
            quad(buf, m, feet.m_82549_(d0.m_82490_(rad)), feet.m_82549_(d1.m_82490_(rad)),
                    feet.m_82549_(d1.m_82490_(rad + w)), feet.m_82549_(d0.m_82490_(rad + w)), c, alpha, 0f);
        }
    }

    private static void flat(VertexConsumer buf, Matrix4f m, Vec3 a, Vec3 b, float w, int c, float alpha) {
        // The width vector is the horizontal perpendicular to a-b, which requires a-b to have a
        // horizontal component.
        Vec3 n = b.m_82546_(a).m_82537_(new Vec3(0, 1, 0)).m_82541_().m_82490_(w);
        quad(buf, m, a.m_82546_(n), b.m_82546_(n), b.m_82549_(n), a.m_82549_(n), c, alpha, alpha);
    }

    private static void lance(VertexConsumer buf, Matrix4f m, Vec3 a, Vec3 b, float w, int c, float alpha) {
        Vec3 n = b.m_82546_(a).m_82537_(new Vec3(0, 1, 0)).m_82541_().m_82490_(w);
        // A diamond from a to b, widest 70% of the way toward b, plus a thin tail extending 0.6
        // blocks behind a.
        Vec3 mid = a.m_165921_(b, 0.7);
        quad(buf, m, a, mid.m_82549_(n), b, mid.m_82546_(n), c, alpha, alpha);
        Vec3 back = a.m_82549_(a.m_82546_(b).m_82541_().m_82490_(0.6));
        flat(buf, m, a, back, 0.03f, c, alpha * 0.6f);
    }

    // First two vertices use alpha a0, the last two a1
    private static void quad(VertexConsumer buf, Matrix4f m, Vec3 a, Vec3 b, Vec3 c2, Vec3 d, int c, float a0, float a1) {
        // Unpacks 0xRRGGBB. Alpha is scaled to 0..255 and clamped, so over-bright inputs saturate
        // instead of wrapping.
        int r = (c >> 16) & 0xFF;
        int g = (c >> 8) & 0xFF;
        int bb = c & 0xFF;
        int A0 = Mth.m_14045_(Math.round(a0 * 255), 0, 255);
        int A1 = Mth.m_14045_(Math.round(a1 * 255), 0, 255);
        buf.m_252986_(m, (float) a.f_82479_, (float) a.f_82480_, (float) a.f_82481_).m_6122_(r, g, bb, A0).m_5752_();
        buf.m_252986_(m, (float) b.f_82479_, (float) b.f_82480_, (float) b.f_82481_).m_6122_(r, g, bb, A0).m_5752_();
        buf.m_252986_(m, (float) c2.f_82479_, (float) c2.f_82480_, (float) c2.f_82481_).m_6122_(r, g, bb, A1).m_5752_();
        buf.m_252986_(m, (float) d.f_82479_, (float) d.f_82480_, (float) d.f_82481_).m_6122_(r, g, bb, A1).m_5752_();
    }

    // Deterministic pseudo-random value in [0, 1)
    private static float hash(int n) {
        // Integer multiply-and-xorshift mixing with wrap-around. The low 24 bits divided by 2^24
        // give a value in [0, 1), and equal inputs always give equal outputs.
        int h = n * 739982445 + 695872825;
        h = (h ^ (h >>> 13)) * 1540483477;
        h ^= h >>> 15;
        return (h & 0xFFFFFF) / (float) 0x1000000;
    }

    /**
     * Stays in [0, 1) for negative inputs too: frac(-0.25) = 0.75.
     */
    private static float frac(float v) {
        return v - (float) Math.floor(v);
    }

    /**
     * Smoothstep: maps 0, 0.5 and 1 to themselves with zero slope at both ends. Inputs are
     * expected in [0, 1].
     */
    private static float smooth(float t) {
        return t * t * (3 - 2 * t);
    }

    /**
     * Cubic ease-out: fast start, slow finish. For example, t = 0.5 gives 0.875.
     */
    private static float easeOut(float t) {
        return 1 - (1 - t) * (1 - t) * (1 - t);
    }
}

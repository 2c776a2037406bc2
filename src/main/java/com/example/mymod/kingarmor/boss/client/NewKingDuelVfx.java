/*
 * Draws the king boss's duel visuals on the client: swinging slash arcs, spear thrusts, slashes
 * recorded at world positions, and the multi-phase victory finisher, all as colored quads written
 * to the RoyalLight.GLOW buffer. render is the entry point. It first draws the world-anchored
 * replays (the victory echo and recorded slashes) and RoyalDuelEffects, then checks the current
 * move, rotates to the boss's yaw and paints the live move. Every shape comes down to ribbon, rim
 * or quad, and quad emits four vertices through the current matrix. Timing is an age in ticks with
 * partialTick added, and most fades pass a linear ratio through ease. Each pose push in this code
 * is paired with a pop before the method returns, so callers get the pose back unchanged.
 */
package com.example.mymod.kingarmor.boss.client;

import com.example.mymod.kingarmor.boss.NewKingBossEntity;
import com.example.mymod.kingarmor.boss.RoyalDuelMove;
import com.example.mymod.kingarmor.boss.RoyalMeleeProfile;
import com.example.mymod.victory.client.VictoryVisualRenderer;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;

/** Client-side duel effects for the new king boss. */
final class NewKingDuelVfx {

    /**
     * Multipliers for mirrored left/right geometry: x offsets are multiplied by each entry to
     * place one copy on either side of the lane.
     */
    private static final int[] SIDES = {-1, 1};
    /** Moonlight cyan. */
    private static final float[] MOON_COLOR = {0.61f, 0.73f, 1.0f};
    /** Warm royal gold. */
    private static final float[] ROYAL_COLOR = {1.0f, 0.69f, 0.30f};

    private NewKingDuelVfx() {}

    /**
     * Assumes the pose is at the boss's render origin, because the replays translate by the offset
     * from the boss's interpolated position to their stored world point. The replays and
     * RoyalDuelEffects run even when the move is NONE, so trails outlive the move that made them.
     */
    static void render(NewKingBossEntity boss, PoseStack pose, MultiBufferSource buffers, float partialTick) {
        RoyalDuelMove move = boss.duelMove();
        // Slashes still in the air belong to already-finished moves,
        // so they render before (and independently of) the gates below.
        renderEcho(boss, pose, buffers, partialTick);
        renderSlashes(boss, pose, buffers, partialTick);
        RoyalDuelEffects.render(boss, pose, buffers, partialTick);
        if (move == RoyalDuelMove.NONE) {
            return;
        }
        // age counts ticks since the move began, including the partial tick, and every timed gate
        // below compares against it.
        float age = boss.duelAge(partialTick);
        VertexConsumer glow = buffers.m_6299_(RoyalLight.GLOW);
        pose.m_85836_();
        // From age 62 of VICTORY the yaw is locked to the stored strike yaw, so the lane and blade
        // stay fixed even if the boss turns. Before that, and for every other move, the yaw
        // follows the boss between its previous and current rotation.
        float yaw = move == RoyalDuelMove.VICTORY && age >= 62.0f
                ? boss.duelStrikeYaw() : Mth.m_14189_(partialTick, boss.f_19859_, boss.m_146908_());
        // Negated so that local +z, where ribbon puts angle 0, points the way the boss faces.
        pose.m_252781_(Axis.f_252436_.m_252977_(-yaw));
        if (move == RoyalDuelMove.VICTORY) {
            victory(pose, glow, age);
        }
        // External moves and these three moves draw no in-hand swing here. Their visuals come from
        // elsewhere, such as RoyalDuelEffects or the recorded slashes.
        if (!move.external
                && move != RoyalDuelMove.THRONE_SHADOW
                && move != RoyalDuelMove.SKYFALL
                && move != RoyalDuelMove.BEACON_SLASH) {
            for (int i = 0; i < move.hitCount(); i++) {
                // Negative while the hit is still coming. For example, with a hit at tick 20 and
                // age 17.5, slashAge is -2.5, which falls inside the 4-tick swing window.
                float slashAge = age - move.hitTick(i);
                // The swing lasts 4 ticks ending exactly at the strike.
                if (slashAge >= -4.0f && slashAge < 0.0f && move != RoyalDuelMove.VICTORY) {
                    slash(pose, glow, move, i, slashAge);
                }
            }
        }
        // Pops the yaw rotation pushed above.
        pose.m_85849_();
    }

    /** Recorded slashes, drawn at their world positions for up to 13 ticks. */
    private static void renderSlashes(NewKingBossEntity boss, PoseStack pose, MultiBufferSource buffers,
                                      float partialTick) {
        // Each entry stores Tick, Move, Index, X, Y, Z and Yaw, written when the slash struck, so
        // it can be replayed after the move ends.
        ListTag slashes = boss.duelSlashes();
        for (int i = 0; i < slashes.size(); i++) {
            CompoundTag slash = slashes.m_128728_(i);
            // Ticks since the strike was recorded, smoothed by partialTick.
            float age = boss.m_9236_().m_46467_() - slash.m_128454_("Tick") + partialTick;
            // The 13-tick limit matches the fade window in slash(), which uses age / 13. Negative
            // ages can occur if the entry's tick is ahead of the client's game time.
            if (age < 0.0f || age > 13.0f) {
                continue;
            }
            RoyalDuelMove move = RoyalDuelMove.decode(slash.m_128451_("Move"));
            pose.m_85836_();
            // Moves from the boss's interpolated position to the recorded world point, so the
            // slash stays where it landed even while the boss moves.
            pose.m_85837_(
                    slash.m_128459_("X") - Mth.m_14139_(partialTick, boss.f_19790_, boss.m_20185_()),
                    slash.m_128459_("Y") - Mth.m_14139_(partialTick, boss.f_19791_, boss.m_20186_()),
                    slash.m_128459_("Z") - Mth.m_14139_(partialTick, boss.f_19792_, boss.m_20189_()));
            // Uses the yaw stored with the slash, not the boss's current yaw.
            pose.m_252781_(Axis.f_252436_.m_252977_(-slash.m_128457_("Yaw")));
            // Here age is 0 or more, so slash() is past its 4-tick windup and only the fade
            // changes.
            slash(pose, buffers.m_6299_(RoyalLight.GLOW), move, slash.m_128451_("Index"), age);
            pose.m_85849_();
        }
    }

    /**
     * age is relative to the strike tick: from -4 to 0 during the live swing, and from 0 to 13 for
     * recorded replays.
     */
    private static void slash(PoseStack pose, VertexConsumer consumer, RoyalDuelMove move, int hit, float age) {
        // The input runs from 0 at age -4 to 1 at the strike. For replays it goes above 1.
        float windup = ease((age + 4.0f) / 4.0f);
        // The age is clamped at 0, so the fade stays at its start value during the windup and only
        // begins to drop after the strike.
        float fade = 1.0f - ease(Math.max(0.0f, age) / 13.0f);
        // Thrust hits draw a straight spear line instead of an arc, and skip all the arc layers
        // below.
        if (RoyalMeleeProfile.thrust(move, hit)) {
            thrust(pose, consumer, move, windup, fade);
            return;
        }
        boolean slam = RoyalMeleeProfile.slam(move, hit);
        boolean axe = move == RoyalDuelMove.AXE
                || move == RoyalDuelMove.AXE_PURSUIT || move == RoyalDuelMove.AXE_BREAKER;
        pose.m_85836_();
        // Sweeping hits sit at chest height and are tilted: AXE_BREAKER by -78, the third SWORD
        // hit by 80, the first hit by -18 and other hits by 18. Slams lie flat just above the
        // floor.
        if (!slam) {
            pose.m_85837_(0.0, 1.55, 0.0);
            pose.m_252781_(Axis.f_252403_.m_252977_(
                    move == RoyalDuelMove.AXE_BREAKER ? -78.0f
                            : move == RoyalDuelMove.SWORD && hit == 2 ? 80.0f
                            : hit == 0 ? -18.0f : 18.0f));
        } else {
            pose.m_85837_(0.0, 0.09, 0.0);
        }
        // MOON uses a fixed 9-block radius. Other moves take their reach from RoyalMeleeProfile,
        // so the visual arc matches the hit reach.
        float reach = move == RoyalDuelMove.MOON
                ? 9.0f : (float) RoyalMeleeProfile.reach(move, hit);
        // MOON shifts from near-white toward blue with each hit. For example, hit 1 gives (0.77,
        // 0.85, 1.0). Axe moves use orange and other moves use gold.
        float red = move == RoyalDuelMove.MOON ? 1.0f - hit * 0.23f : 1.0f;
        float green = move == RoyalDuelMove.MOON ? 0.94f - hit * 0.09f
                : axe ? 0.43f : 0.78f;
        float blue = move == RoyalDuelMove.MOON ? 1.0f : axe ? 0.14f : 0.43f;
        float start = slam ? 0.0f
                : (move == RoyalDuelMove.MOON ? -1.75f : -1.52f);
        // A slam is a full circle. A swing sweeps from start to the mirror of start as windup
        // grows. For example, with start -1.52 and windup 1, end is -1.52 + 3.04 = 1.52. With
        // windup 0, end equals start, and ribbon and rim draw nothing.
        float end = slam ? 6.2831855f : start + windup * (-2.0f * start);
        // The ribbon's inward depth: thick for axes, thin for slams.
        float inset = slam ? 0.22f : axe ? 0.74f : move == RoyalDuelMove.MOON ? 0.38f : 0.27f;
        // The second hit swings the opposite way from the first. Its tilt above is +18
        // instead of -18.
        boolean mirror = hit == 1;
        // All layers share one matrix taken after the tilt. Any new pose change has to come before
        // this line.
        Matrix4f matrix = pose.m_85850_().m_252922_();
        // The layers are a wide translucent colored band, a thin near-white core 0.1 inside the
        // edge, and a vertical rim just inside the reach.
        ribbon(matrix, consumer, reach, start, end, inset, fade * 0.55f,
                red, green, blue, mirror);
        ribbon(matrix, consumer, reach - 0.1f, start, end, 0.055f, fade,
                1.0f, 0.98f, 0.90f, mirror);
        rim(matrix, consumer, reach - 0.06f, start, end, slam ? 0.12f : 0.18f, fade * 0.75f,
                red, green, blue, mirror);
        // Three short fixed arcs of 0.33 radians each, centered around angles -0.64, -0.04 and
        // 0.57 and stepped 0.13 inward per streak. They ignore windup, so they appear at full
        // length at once.
        for (int streak = 0; streak < 3; streak++) {
            ribbon(matrix, consumer, reach - 0.30f - streak * 0.13f,
                    -0.80f + streak * 0.60f, -0.47f + streak * 0.60f,
                    0.016f, fade * 0.30f, red, green, blue, mirror);
        }
        pose.m_85849_();
        // Axe slams also get a short vertical arc at head height, shown only for the first 6 ticks
        // of age.
        if (slam && axe && age < 6.0f) {
            pose.m_85836_();
            pose.m_85837_(0.0, 1.6, 0.0);
            pose.m_252781_(Axis.f_252403_.m_252977_(90.0f));
            ribbon(pose.m_85850_().m_252922_(), consumer, 3.2f, -1.15f, -1.15f + windup * 2.5f,
                    0.45f, fade * 0.55f, 1.0f, 0.50f, 0.15f, false);
            pose.m_85849_();
        }
    }

    private static void thrust(PoseStack pose, VertexConsumer consumer, RoyalDuelMove move,
                               float windup, float fade) {
        // The spear line grows from z 0.6 toward the hit's reach as windup rises. At windup 0 its
        // length is 0.6, so the line is empty.
        float length = 0.6f + ((float) RoyalMeleeProfile.reach(move, 0) - 0.6f) * windup;
        float green = move == RoyalDuelMove.SPEAR_DRIVE ? 0.53f : 0.85f;
        Matrix4f matrix = pose.m_85850_().m_252922_();
        // The shaft runs along local +z at height 1.35 and starts 0.6 in front of the boss.
        RoyalDuelEffects.beam(matrix, consumer, new Vec3(0.0, 1.35f, 0.6),
                new Vec3(0.0, 1.35f, length), 0.045f, fade, 1.0f, 0.96f, 0.76f);
        // Each side adds one horizontal and one vertical fin. Together they form a four-finned
        // head behind the tip, and the fins never reach back past z 0.6.
        for (int side : new int[]{-1, 1}) {
            quad(matrix, consumer,
                    0.0f, 1.35f, length, side * 0.26f, 1.35f, Math.max(0.6f, length - 0.9f),
                    side * 0.07f, 1.35f, 0.60f, 0.0f, 1.35f, 0.60f,
                    1.0f, green, 0.20f, fade * 0.65f);
            quad(matrix, consumer,
                    0.0f, 1.35f, length, 0.0f, 1.35f + side * 0.24f, Math.max(0.6f, length - 0.9f),
                    0.0f, 1.35f + side * 0.06f, 0.60f, 0.0f, 1.35f, 0.60f,
                    1.0f, green, 0.20f, fade * 0.65f);
        }
    }

    /** Replays the end of the victory strike where it was recorded. */
    private static void renderEcho(NewKingBossEntity boss, PoseStack pose, MultiBufferSource buffers,
                                   float partialTick) {
        // A live VICTORY paints itself in render(), so the echo is skipped then to avoid drawing
        // the finisher twice.
        if (!boss.hasVictoryEcho() || boss.duelMove() == RoyalDuelMove.VICTORY) {
            return;
        }
        CompoundTag echo = boss.victoryEcho();
        // Starts the replay at age 72, the first tick of the post-strike finale. The echo
        // therefore continues the finale from where it was recorded and stops once victory()
        // passes the move's duration.
        float echoAge = 72L + (boss.m_9236_().m_46467_() - echo.m_128454_("Tick")) + partialTick;
        pose.m_85836_();
        pose.m_85837_(
                echo.m_128459_("X") - Mth.m_14139_(partialTick, boss.f_19790_, boss.m_20185_()),
                echo.m_128459_("Y") - Mth.m_14139_(partialTick, boss.f_19791_, boss.m_20186_()),
                echo.m_128459_("Z") - Mth.m_14139_(partialTick, boss.f_19792_, boss.m_20189_()));
        // Uses the yaw recorded at the strike, so the lane keeps its world direction.
        pose.m_252781_(Axis.f_252436_.m_252977_(-echo.m_128457_("Yaw")));
        victory(pose, buffers.m_6299_(RoyalLight.GLOW), echoAge);
        pose.m_85849_();
    }

    /**
     * Victory finisher: the greatsword windup, the charge, and the strike down
     * the lane. Timings come from {@link RoyalDuelMove}; this only paints them.
     */
    private static void victory(PoseStack pose, VertexConsumer consumer, float age) {
        // Nothing is drawn before tick 8 or after the move ends. Every later phase relies on this
        // bound.
        if (age < 8.0f || age > RoyalDuelMove.VICTORY.duration) {
            return;
        }
        // Ages 8 to 26 are the windup. Its branch returns at the end, so none of the later phases
        // overlap it.
        if (age < 26.0f) {
            // Windup: an eased cubic swing from -82 to 82 degrees, then a
            // lowering into the strike pose.
            float lift = Mth.m_14036_((age - 12.0f) / 6.0f, 0.0f, 1.0f);
            // Cubic ease-in-out. At lift 0.25, wind is 4 × 0.0156 = 0.0625. At lift 0.75, wind is
            // 1 - 0.5³/2 = 0.9375.
            float wind = lift < 0.5f ? 4.0f * lift * lift * lift
                    : 1.0f - (float) Math.pow(-2.0f * lift + 2.0f, 3.0) / 2.0f;
            float forward = ease((age - 18.0f) / 3.0f);
            float lower = ease((age - 19.0f) / 7.0f);
            // Sway is in degrees: the swing angle plus up to 13 degrees of forward lean, all
            // scaled away as the blade lowers.
            float sway = (Mth.m_14179_(wind, -82.0f, 82.0f) + 13.0f * forward) * (1.0f - lower);
            pose.m_85836_();
            // As lower rises, the blade drops 0.10, moves 0.60 forward and pitches to -82 degrees,
            // the pitch the strike phase starts from.
            pose.m_85837_(0.0, 1.45 - 0.10 * lower, 0.60 * lower);
            pose.m_252781_(Axis.f_252529_.m_252977_(-82.0f * lower));
            // Shrink the blade as it lowers toward the strike pose.
            float fallScale = Mth.m_14179_(lower, 0.9102564f, 0.32f);
            pose.m_85841_(fallScale, fallScale, fallScale);
            VictoryVisualRenderer.renderRoyalGreatsword(consumer, pose.m_85850_().m_252922_(),
                    sway * 0.017453292f, ease((age - 8.0f) / 5.0f));
            if (age >= 12.0f && age <= 21.0f) {
                // Three lagging afterimages trailing the swing, fading from tick 18.
                for (int layer = 1; layer <= 3; layer++) {
                    // Each layer replays the main swing 0.6 ticks later, so layer 3 trails by 1.8
                    // ticks.
                    float past = Mth.m_14036_((age - 12.0f - layer * 0.6f) / 6.0f, 0.0f, 1.0f);
                    float layerWind = past < 0.5f ? 4.0f * past * past * past
                            : 1.0f - (float) Math.pow(-2.0f * past + 2.0f, 3.0) / 2.0f;
                    float layerSway = Mth.m_14179_(layerWind, -82.0f, 82.0f) * (1.0f - lower);
                    float reset = ease((age - 18.0f) / 3.0f);
                    // The last argument shrinks with depth, from 0.115 for layer 1 down to 0.045
                    // for layer 3, and is cut by reset from tick 18.
                    VictoryVisualRenderer.renderRoyalGreatsword(consumer, pose.m_85850_().m_252922_(),
                            layerSway * 0.017453292f, (1.0f - reset) * (0.15f - layer * 0.035f));
                }
            }
            pose.m_85849_();
            if (age >= 12.0f) {
                // Swing-arc trail.
                pose.m_85836_();
                pose.m_85837_(0.0, 1.45, 0.0);
                float emit = 1.0f - ease((age - 18.0f) / 10.0f);
                // The arc spans -1.43 to -1.43 + 2.86 × wind radians. At wind 1 this is ±1.43
                // radians, about ±82 degrees, the same range as the blade's sway.
                ribbon(pose.m_85850_().m_252922_(), consumer, 14.2f, -1.43f, -1.43f + 2.86f * wind,
                        0.42f, emit * 0.48f, 1.0f, 0.55f, 0.09f, true);
                rim(pose.m_85850_().m_252922_(), consumer, 14.2f, -1.43f, -1.43f + 2.86f * wind,
                        0.10f, emit * 0.90f, 1.0f, 0.95f, 0.70f, true);
                pose.m_85849_();
            }
            return;
        }
        // charge builds over ticks 26 to 38, and vanish fades the great blade from tick 76 over 16
        // ticks.
        float charge = ease((age - 26.0f) / 12.0f);
        float vanish = 1.0f - ease((age - 76.0f) / 16.0f);
        boolean strike = age >= 62.0f;
        // The gather effects stop at tick 72, when the finale takes over.
        if (age < 72.0f) {
            convergence(pose.m_85850_().m_252922_(), consumer, age);
        }

        // Golden guide lines on either side of the strike lane.
        if (age < 73.0f) {
            // The guide lines are dim before the strike at tick 62 and bright after, and both
            // levels scale with charge.
            float fanLight = (strike ? 0.66f : 0.18f) * charge;
            Matrix4f matrix = pose.m_85850_().m_252922_();
            for (int side : SIDES) {
                // 17 dashes per side, starting every 2 blocks from z 0 to z 32. Each dash is 1.3
                // long, and the last one is capped at z 33, the lane's maximum radius.
                for (int segment = 0; segment < Math.ceil(16.5); segment++) {
                    float z = segment * 2.0f;
                    float z1 = Math.min(z + 1.3f, 33.0f);
                    float x0 = side * 2.6f;
                    quad(matrix, consumer, x0 - 0.025f, 0.07f, z, x0 + 0.025f, 0.07f, z,
                            x0 + 0.025f, 0.07f, z1, x0 - 0.025f, 0.07f, z1,
                            1.0f, 0.71f, 0.3f, fanLight);
                }
            }
        }

        // A pair of expanding rings per victory tier reached.
        int tier = RoyalDuelMove.victoryTier(age);
        // beat indexes TIER_COLORS directly, so the tier from victoryTier must not exceed the
        // table's last index, 4.
        for (int beat = 1; beat <= tier; beat++) {
            float local = age - RoyalDuelMove.victoryTierTick(beat);
            // Each pair of rings lives for 10 ticks after its tier tick, and none are drawn from
            // tick 72 on.
            if (local < 0.0f || local > 10.0f || age >= 72.0f) {
                continue;
            }
            float shell = 1.0f - ease(local / 10.0f);
            // Later beats expand farther. For beat 2, the radius grows from 0.4 toward 0.4 + 2.8 =
            // 3.2.
            float ringRadius = 0.4f + ease(local / 10.0f) * (1.6f + 0.6f * beat);
            float[] color = TIER_COLORS[beat];
            pose.m_85836_();
            pose.m_85837_(0.0, 1.35, 0.60);
            ribbon(pose.m_85850_().m_252922_(), consumer, ringRadius, 0.0f, 6.2831855f,
                    0.10f + 0.03f * beat, shell * 0.85f, color[0], color[1], color[2], false);
            pose.m_85849_();
            pose.m_85836_();
            pose.m_85837_(0.0, 0.08, 0.0);
            // The floor ring grows faster and wider than the chest ring. For beat 2, it goes from
            // 0.8 toward 0.8 + 4.9 = 5.7.
            float floorRadius = 0.8f + ease(local / 10.0f) * (2.5f + 1.2f * beat);
            ribbon(pose.m_85850_().m_252922_(), consumer, floorRadius, 0.0f, 6.2831855f,
                    0.12f + 0.03f * beat, shell * 0.70f, color[0], color[1], color[2], false);
            pose.m_85849_();
        }

        // The greatsword lifts, then tilts down along the strike lane.
        float lift = ease((age - 66.0f) / 4.0f);
        float settle = 0.0f;
        // Each tier beat briefly drops the blade by up to 0.12. The drop fades linearly over 8
        // ticks, for example 0.06 four ticks after a beat, and the strongest overlapping beat
        // wins.
        for (int beat = 1; beat <= 4; beat++) {
            float epicenter = age - RoyalDuelMove.victoryTierTick(beat);
            if (epicenter >= 0.0f && epicenter < 8.0f) {
                settle = Math.max(settle, (1.0f - epicenter / 8.0f) * 0.12f);
            }
        }
        pose.m_85836_();
        // Moves from the strike pose (height 1.35 plus settle, 0.60 forward) up to height 2.20 and
        // 0.10 forward as lift completes.
        pose.m_252880_(0.0f, Mth.m_14179_(lift, 1.35f + settle, 2.20f), Mth.m_14179_(lift, 0.60f, 0.10f));
        float aim = ease((age - 70.0f) / 2.0f);
        // The slope from the pivot down to the lane's far end: atan2(1.9, 32.75) is about 3.32
        // degrees.
        float floorAngle = (float) Math.toDegrees(Math.atan2(1.9, 32.75));
        // The pitch starts at -82 degrees, the same angle the windup ends on. It tips
        // to -100 during the lift, then swings to the floor angle between ages 70 and 72.
        pose.m_252781_(Axis.f_252529_.m_252977_(
                Mth.m_14179_(aim, Mth.m_14179_(lift, -82.0f, -100.0f), floorAngle)));
        // This inner push confines the scale to the greatsword. The rotation and bladeLength below
        // work in unscaled space.
        pose.m_85836_();
        // Ends at 32.75 / (15.6 × cos 3.32°), about 2.10. The blade is then about 32.8 long, and
        // its ground reach is exactly the 32.75 lane length.
        float skyScale = Mth.m_14179_(aim, (float) RoyalDuelMove.victoryBladeScale(age),
                (float) (32.75 / (15.6 * Math.cos(floorAngle * 0.017453292f))));
        pose.m_85841_(skyScale, skyScale, skyScale);
        VictoryVisualRenderer.renderRoyalGreatsword(consumer, pose.m_85850_().m_252922_(), 0.0, vanish);
        pose.m_85849_();
        // After this turn, the code below treats local y as distance along the blade, from 0 to
        // bladeLength.
        pose.m_252781_(Axis.f_252529_.m_252977_(90.0f));
        // The code uses 15.6 as the unscaled blade length, so this is the blade's drawn length.
        float bladeLength = 15.6f * skyScale;
        if (age < 72.0f) {
            risingLight(pose.m_85850_().m_252922_(), consumer, age, bladeLength);
        }
        // On each tier beat, a ring of six short arcs travels up the blade over 8 ticks.
        for (int beat = 1; beat <= 4; beat++) {
            float local = age - RoyalDuelMove.victoryTierTick(beat);
            float local0 = local / 8.0f;
            if (local0 < 0.0f || local0 > 1.0f) {
                continue;
            }
            pose.m_85836_();
            pose.m_252880_(0.0f, bladeLength * ease(local0), 0.0f);
            // Peaks at 0.70 halfway through the 8 ticks and is 0 at both ends.
            float flare = (float) Math.sin(local0 * Math.PI) * 0.70f;
            for (int bloom = 0; bloom < 6; bloom++) {
                // Six arcs of 0.30 radians, spaced π/3 apart and offset by 0.12.
                float angle = bloom * 3.1415927f / 3.0f + 0.12f;
                ribbon(pose.m_85850_().m_252922_(), consumer, 0.70f + ease(local0) * 1.70f,
                        angle, angle + 0.30f, 0.035f, flare, 1.0f, 0.85f, 0.50f, false);
            }
            pose.m_85849_();
        }
        // Pops the blade pivot pushed before the lift, so the finale draws in the yaw-only frame.
        pose.m_85849_();

        // After the strike: a wall of light running down the lane,
        // two wings sweeping outward and a fading center blade.
        if (age >= 72.0f) {
            // Ticks since the strike landed. The finale's curves are all keyed to this value.
            float finale = age - 72.0f;
            float first = ease(finale / 2.0f);
            float pillar = ease((finale - 4.0f) / 5.0f);
            float fade = (1.0f - ease((finale - 3.0f) / 8.0f)) * 0.80f;
            Matrix4f matrix = pose.m_85850_().m_252922_();
            float maxRadius = 33.0f;
            int columns = 36;
            for (int column = 0; column < columns; column++) {
                // The lane from radius 0.8 to 33 is split into 36 columns, each 32.2 / 36 ≈ 0.894
                // deep along z.
                float r0 = 0.8f + (maxRadius - 0.8f) * column / columns;
                float r1 = 0.8f + (maxRadius - 0.8f) * (column + 1) / columns;
                // The height factor depends only on the column index, so it is the same every
                // frame. Column c's h1 equals column c+1's h0, which keeps neighboring columns
                // joined.
                float h0 = 0.55f + 0.45f * Mth.m_14187_(Mth.m_14031_(column * 12.9898f) * 43758.55f);
                float h1 = 0.55f + 0.45f * Mth.m_14187_(Mth.m_14031_((column + 1) * 12.9898f) * 43758.55f);
                float top0 = 7.2f * first * (1.0f - pillar) * h0 * (1.0f - 0.4f * column / columns);
                float top1 = 7.2f * first * (1.0f - pillar) * h1 * (1.0f - 0.4f * (column + 1) / columns);
                // fade does not depend on the column, so this exits the loop before any column is
                // drawn once the wall has faded.
                if (fade <= 0.0f) {
                    break;
                }
                // Each column has a bright lower band up to 45% of its height, with a dimmer
                // orange band above it up to the full top.
                quad(matrix, consumer, 0.0f, 0.1f, r0, 0.0f, 0.1f, r1, 0.0f, top1 * 0.45f, r1,
                        0.0f, top0 * 0.45f, r0, 1.0f, 0.97f, 0.85f, fade);
                quad(matrix, consumer, 0.0f, top0 * 0.45f, r0, 0.0f, top1 * 0.45f, r1,
                        0.0f, top1, r1, 0.0f, top0, r0, 1.0f, 0.45f, 0.20f, fade * 0.35f);
            }
            // Two wings sweep outward along the ground.
            float wing = Mth.m_14036_(finale / 11.0f, 0.0f, 1.0f);
            if (wing < 1.0f) {
                for (int side : SIDES) {
                    // The near end moves out from 0.6 to 9.6 blocks to the side, and the far end
                    // sits 1.15 times farther out, so each wing splays away from the lane.
                    float tip = side * (0.6f + 9.0f * ease(wing));
                    float groundFade = 1.0f - wing;
                    quad(matrix, consumer, tip - 0.3f, 0.12f, 1.0f, tip + 0.3f, 0.12f, 1.0f,
                            tip * 1.15f + 0.4f, 0.12f, maxRadius, tip * 1.15f - 0.4f, 0.12f, maxRadius,
                            1.0f, 0.60f, 0.25f, groundFade * 0.5f);
                    quad(matrix, consumer, tip - 0.06f, 0.13f, 1.0f, tip + 0.06f, 0.13f, 1.0f,
                            tip * 1.15f + 0.08f, 0.13f, maxRadius, tip * 1.15f - 0.08f, 0.13f, maxRadius,
                            1.0f, 0.97f, 0.88f, groundFade * 0.8f);
                }
            }

            // A thin center blade down the lane, fading over 18 ticks.
            float progress = (age - 72.0f) / 18.0f;
            float blade = (1.0f - ease(progress)) * 0.85f;
            quad(matrix, consumer, -0.075f, 0.10f, 0.0f, 0.075f, 0.10f, 0.0f, 0.055f, 0.10f, maxRadius,
                    -0.055f, 0.10f, maxRadius, 1.0f, 0.95f, 0.75f, blade);
            for (int side : SIDES) {
                // Thin orange edge lines that spread from 0.25 to 2.65 blocks off the center line.
                float wingTip = side * (0.25f + 2.4f * ease(progress));
                quad(matrix, consumer, wingTip, 0.14f, 1.0f, wingTip + side * 0.06f, 0.14f, 1.0f,
                        wingTip + side * 0.12f, 0.14f, maxRadius - 1.0f, wingTip, 0.14f, maxRadius - 1.0f,
                        1.0f, 0.60f, 0.20f, blade * 0.5f);
            }
        }
    }

    /** Light rising along the great blade. */
    private static void risingLight(Matrix4f matrix, VertexConsumer consumer, float age, float height) {
        // Fades in over ticks 26 to 32 and out over 62 to 68.
        float life = ease((age - 26.0f) / 6.0f) * (1.0f - ease((age - 62.0f) / 6.0f));
        // Braided light climbing the blade, plus stray motes along it.
        for (int braid = 0; braid < 8; braid++) {
            // Each braid's head climbs at a fixed rate and wraps from the tip back to the base.
            // The per-braid offset staggers the heads along the blade.
            float climb = (age * 0.033f + braid * 0.618034f) % 1.0f;
            for (int segment = 0; segment < 10; segment++) {
                // Ten trailing segments, each 0.025 of the blade, sit behind the head. Segments
                // outside 0 to 1 are skipped, so a trail does not wrap across the blade's ends.
                float t0 = climb - segment * 0.025f;
                float t1 = t0 + 0.025f;
                if (t0 < 0.0f || t1 > 1.0f) {
                    continue;
                }
                float w0 = braid * 2.399963f + t0 * 4.0f;
                float w1 = braid * 2.399963f + t1 * 4.0f;
                // Three radii, 0.24, 0.44 and 0.64, cycle by braid index.
                float r = 0.24f + 0.20f * (braid % 3);
                // Brightest mid-blade, fading toward the tail of each trail.
                float spiral = (float) Math.sin(t0 * Math.PI) * life * (1.0f - segment / 10.0f);
                float x0 = Mth.m_14089_(w0) * r;
                float z0 = Mth.m_14031_(w0) * r;
                float x1 = Mth.m_14089_(w1) * r;
                float z1 = Mth.m_14031_(w1) * r;
                quad(matrix, consumer, x0 - 0.024f, t0 * height, z0, x0 + 0.024f, t0 * height, z0,
                        x1 + 0.024f, t1 * height, z1, x1 - 0.024f, t1 * height, z1,
                        1.0f, 0.83f, 0.43f, spiral * 0.8f);
            }
        }
        for (int mote = 0; mote < 28; mote++) {
            float rise = (age * 0.026f + mote * 0.618034f) % 1.0f;
            float swirl = mote * 2.399963f + rise * 2.0f;
            float radius = 0.45f + (mote % 4) * 0.17f;
            float x = Mth.m_14089_(swirl) * radius;
            float z = Mth.m_14031_(swirl) * radius;
            float y = rise * height;
            // Motes brighten mid-blade and vanish at both ends.
            float alpha = (float) Math.sin(rise * Math.PI) * life;
            float size = 0.04f;
            // Two crossed diamonds, one in the x-y plane and one in the z-y plane, so a mote stays
            // visible from any angle.
            quad(matrix, consumer, x - size, y, z, x, y + 0.22f, z, x + size, y, z, x, y - 0.22f, z,
                    1.0f, 0.97f, 0.76f, alpha);
            quad(matrix, consumer, x, y, z - size, x, y + 0.22f, z, x, y, z + size, x, y - 0.22f, z,
                    1.0f, 0.84f, 0.48f, alpha);
        }
    }

    /** The gather phase: motes and coiling light drawn inward. */
    private static void convergence(Matrix4f matrix, VertexConsumer consumer, float age) {
        // Starts 4 ticks before tick 26 (at tick 22) and fades over ticks 62 to 68.
        float gather = ease((age - 26.0f + 4.0f) / 10.0f) * (1.0f - ease((age - 62.0f) / 6.0f));
        if (gather <= 0.0f) {
            return;
        }
        // Coiling filaments spiraling inward and upward.
        for (int coil = 0; coil < 12; coil++) {
            // Each coil's head cycles from 0 to 1. The sine on the next line hides it at the wrap
            // points.
            float t = (age * 0.026f + coil * 0.618034f) % 1.0f;
            float fade = (float) Math.sin(t * Math.PI) * gather;
            float start = coil * 2.399963f + t * 0.65f;
            for (int link = 0; link < 8; link++) {
                // Eight links trail behind the head, with positions limited to 0..1 so the tail
                // stops at the coil's start.
                float along0 = Mth.m_14036_(t - link * 0.027f, 0.0f, 1.0f);
                float along1 = Mth.m_14036_(along0 + 0.027f, 0.0f, 1.0f);
                // The radius closes from 7.5 toward the center while the height rises by up to
                // 2.4, drawing the coil inward and upward.
                float r0 = 7.5f * (1.0f - ease(along0));
                float r1 = 7.5f * (1.0f - ease(along1));
                float a0 = start + along0 * 0.65f;
                float a1 = start + along1 * 0.65f;
                float rise0 = 0.35f + (coil % 4) * 0.35f + ease(along0) * 2.4f;
                float rise1 = 0.35f + (coil % 4) * 0.35f + ease(along1) * 2.4f;
                // Links thin and dim toward the tail: the band width goes from 0.055 at link 0
                // down to about 0.024 at link 7.
                float band = 0.02f + 0.035f * (1.0f - link / 8.0f);
                quad(matrix, consumer, Mth.m_14089_(a0) * r0, rise0 - band, Mth.m_14031_(a0) * r0,
                        Mth.m_14089_(a0) * r0, rise0 + band, Mth.m_14031_(a0) * r0,
                        Mth.m_14089_(a1) * r1, rise1 + band, Mth.m_14031_(a1) * r1,
                        Mth.m_14089_(a1) * r1, rise1 - band, Mth.m_14031_(a1) * r1,
                        0.94f, 0.76f, 0.40f, fade * (1.0f - link / 8.0f) * 0.55f);
            }
        }

        // Motes dragged inward toward the center.
        for (int mote = 0; mote < 48; mote++) {
            // Each mote's cycle advances at one of five slightly different speeds, so the motes
            // drift out of step.
            float intensity = (age * (0.021f + (mote % 5) * 0.0015f)
                    + mote * 0.618034f) % 1.0f;
            // Motes start 5 to 8 blocks out and are pulled toward the center as the cycle
            // advances.
            float radius = ((5 + (mote % 4)) * (1.0f - ease(intensity)));
            float angle = mote * 2.399963f + intensity * 0.8f;
            float x = Mth.m_14089_(angle) * radius;
            float z = Mth.m_14031_(angle) * radius;
            float y = 0.35f + (mote % 7) * 0.42f + ease(intensity) * (1 + mote % 3);
            float size = 0.025f + 0.045f * ease(intensity);
            float alpha = (float) Math.sin(intensity * Math.PI) * gather;
            quad(matrix, consumer, x - size, y, z, x, y + size * 2.0f, z, x + size, y, z, x, y - size * 2.0f, z,
                    1.0f, 0.95f, 0.73f, alpha);
            quad(matrix, consumer, x, y, z - size, x, y + size * 2.0f, z, x, y, z + size, x, y - size * 2.0f, z,
                    1.0f, 0.87f, 0.53f, alpha);
        }
    }

    /**
     * Draws a flat arc in the local x-z plane. Angle a puts the point at (sin a, cos a) times the
     * radius, so angle 0 is local +z. An empty or reversed span, or zero alpha, draws nothing.
     */
    static void ribbon(Matrix4f matrix, VertexConsumer consumer, float radius, float start, float end,
                       float depth, float alpha, float red, float green, float blue, boolean mirror) {
        if (end <= start || alpha <= 0.0f) {
            return;
        }
        // The segment count scales with the arc's span at 12 per radian, bounded by the 4 and 64
        // arguments.
        int segments = Mth.m_14045_(Mth.m_14167_((end - start) * 12.0f), 4, 64);
        for (int segment = 0; segment < segments; segment++) {
            float t0 = segment / (float) segments;
            float t1 = (segment + 1) / (float) segments;
            float a0 = Mth.m_14179_(t0, start, end);
            float a1 = Mth.m_14179_(t1, start, end);
            if (mirror) {
                a0 = -a0;
                a1 = -a1;
            }
            // bite is the sine at each segment's midpoint: near 0 at the arc's ends and 1 in the
            // middle. It makes the ribbon thick and opaque mid-arc and taper to nothing at both
            // tips.
            float bite = (float) Math.sin(Math.PI * (t0 + t1) * 0.5f);
            float near = radius - depth * bite;
            quad(matrix, consumer,
                    Mth.m_14031_(a0) * near, 0.0f, Mth.m_14089_(a0) * near,
                    Mth.m_14031_(a0) * radius, 0.0f, Mth.m_14089_(a0) * radius,
                    Mth.m_14031_(a1) * radius, 0.0f, Mth.m_14089_(a1) * radius,
                    Mth.m_14031_(a1) * near, 0.0f, Mth.m_14089_(a1) * near,
                    red, green, blue, alpha * bite);
        }
    }

    /** The bright edge of a slash: a vertical band along the arc. */
    static void rim(Matrix4f matrix, VertexConsumer consumer, float radius, float start, float end,
                    float height, float alpha, float red, float green, float blue, boolean mirror) {
        if (end <= start || alpha <= 0.0f) {
            return;
        }
        int segments = Mth.m_14045_(Mth.m_14167_((end - start) * 12.0f), 4, 64);
        for (int segment = 0; segment < segments; segment++) {
            float t0 = segment / (float) segments;
            float t1 = (segment + 1) / (float) segments;
            float a0 = Mth.m_14179_(t0, start, end);
            float a1 = Mth.m_14179_(t1, start, end);
            if (mirror) {
                a0 = -a0;
                a1 = -a1;
            }
            float lift = (float) Math.sin(Math.PI * (t0 + t1) * 0.5f) * height;
            float x0 = Mth.m_14031_(a0) * radius;
            float z0 = Mth.m_14089_(a0) * radius;
            float x1 = Mth.m_14031_(a1) * radius;
            float z1 = Mth.m_14089_(a1) * radius;
            quad(matrix, consumer, x0, -lift, z0, x0, lift, z0, x1, lift, z1, x1, -lift, z1,
                    red, green, blue, alpha * (float) Math.sin(Math.PI * (t0 + t1) * 0.5f));
        }
    }

    /** One color per victory tier. */
    private static final float[][] TIER_COLORS = {
            {1.0f, 0.94f, 0.80f},
            {0.81f, 0.89f, 1.0f},
            {1.0f, 0.88f, 0.54f},
            {1.0f, 0.69f, 0.25f},
            {1.0f, 0.35f, 0.24f}};

    /**
     * Emits the four corners in the order given with one shared color. Callers list the corners
     * around the perimeter so each shape forms one quad.
     */
    static void quad(Matrix4f matrix, VertexConsumer consumer,
                     float x0, float y0, float z0, float x1, float y1, float z1,
                     float x2, float y2, float z2, float x3, float y3, float z3,
                     float red, float green, float blue, float alpha) {
        consumer.m_252986_(matrix, x0, y0, z0).m_85950_(red, green, blue, alpha).m_5752_();
        consumer.m_252986_(matrix, x1, y1, z1).m_85950_(red, green, blue, alpha).m_5752_();
        consumer.m_252986_(matrix, x2, y2, z2).m_85950_(red, green, blue, alpha).m_5752_();
        consumer.m_252986_(matrix, x3, y3, z3).m_85950_(red, green, blue, alpha).m_5752_();
    }

    /**
     * All easing in this renderer goes through RoyalDuelMove.smooth, so render curves follow the
     * same shaping as the move timings.
     */
    private static float ease(float value) {
        return (float) RoyalDuelMove.smooth(value);
    }
}

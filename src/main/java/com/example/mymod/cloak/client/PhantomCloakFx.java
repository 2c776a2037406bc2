/*
 * Draws Phantom Cloak afterimages as tinted, translucent copies of the player model. The trigger
 * methods append Ghost records to one shared list, and stance also stores a per-player end time in
 * STANCE_UNTIL. On each client tick that end time becomes trail ghosts, decoy heads turn toward
 * enemies, and finished ghosts are pruned. Each frame, the render handler poses and draws the
 * surviving ghosts after entities. All three static collections are emptied when the client tick
 * finds no level loaded.
 */
package com.example.mymod.cloak.client;

import com.example.mymod.ModEntityTypes;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.NoopRenderer;
import net.minecraft.client.renderer.entity.player.PlayerRenderer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.EntityRenderersEvent;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Phantom Cloak afterimages. While in the stance the wearer leaves short-lived
 * ghost poses that drift, swell and fade; entering the stance sheds four ghosts
 * outward, a dodge leaves a sideways afterimage that scatters apart, and a Decoy
 * is a frozen copy of the wearer that watches nearby enemies, sliding apart when
 * it is shattered and dissolving otherwise.
 *
 * <p>Rendered in the world (after entities) using the player model itself, so the
 * ghosts read as tinted translucent copies of the wielder.
 */
@Mod.EventBusSubscriber(modid = "fantasyweapons", value = Dist.CLIENT)
public final class PhantomCloakFx {
    private PhantomCloakFx() {}

    /**
     * Ghost kinds. draw's switch handles TRAIL, DECOY and SHED explicitly, and its default branch
     * treats every other value as DODGE.
     */
    private static final int TRAIL = 0;
    private static final int DECOY = 1;
    private static final int SHED = 2;
    private static final int DODGE = 3;

    /**
     * Lifetimes in the same time units as now(). SHATTER and DISSOLVE time a decoy's break-up
     * after goneAt, not after bornAt.
     */
    private static final float TRAIL_LIFE = 10f;
    private static final float SHED_LIFE = 10f;
    private static final float DODGE_LIFE = 12f;
    private static final float SHATTER = 12f;
    private static final float DISSOLVE = 18f;

    /**
     * Tints blend from BRIGHT toward DEEP as a ghost ages. DECOY_TINT is the steady colour of a
     * standing decoy.
     */
    private static final float[] BRIGHT = {0.8f, 0.52f, 1f};
    private static final float[] DEEP = {0.34f, 0.14f, 0.6f};
    private static final float[] DECOY_TINT = {0.7f, 0.42f, 1f};

    /**
     * Ghosts in creation order, so index 0 is the oldest; the 300-entry cap in onClientTick relies
     * on this.
     */
    private static final List<Ghost> GHOSTS = new ArrayList<>();
    /**
     * Entity id mapped to the time its stance ends. LAST_CAPTURE holds the position of the last
     * trail ghost per entity, which keeps a standing wearer from stacking ghosts.
     */
    private static final Map<Integer, Float> STANCE_UNTIL = new HashMap<>();
    private static final Map<Integer, Vec3> LAST_CAPTURE = new HashMap<>();

    /**
     * Returns 0 with no level loaded; otherwise the level's tick value plus the same fractional
     * value the Ghost constructor uses, so trigger-created ghosts are stamped between ticks.
     */
    private static float now() {
        ClientLevel level = Minecraft.m_91087_().f_91073_;
        return level == null ? 0f : level.m_46467_() + Minecraft.m_91087_().m_91296_();
    }

    /**
     * Position sampled with the current fractional tick, so a ghost spawns where the player is
     * drawn rather than at the last tick position.
     */
    private static Vec3 at(Player player) {
        return player.m_20318_(Minecraft.m_91087_().m_91296_());
    }

    /**
     * One afterimage. Pose and position are frozen at creation; only the head yaw fields change,
     * and only for decoys.
     */
    private static final class Ghost {
        final int kind;
        /**
         * Entity id of the player the ghost copies. It is used to find the skin at draw time and
         * to hide the camera player's own ghosts.
         */
        final int source;
        final Vec3 pos;
        final float bodyYaw;
        final float pitch;
        float headYaw;
        /**
         * Previous tick's head yaw, kept so draw can blend between ticks for decoys.
         */
        float headYawO;
        final float bornAt;
        final float life;
        /**
         * Number in [0, 100) taken from a Random seeded by entity id * 31 plus the truncated time.
         * All ghosts made for one player within the same tick (such as the four shed ghosts) get
         * the same seed.
         */
        final float seed;
        /**
         * Displacement reached at full progress; each kind scales it by its own easing curve in
         * draw.
         */
        Vec3 drift = Vec3.f_82478_;
        /** Followed decoy's entity id, or -1. */
        int decoyId = -1;
        /** Game time the followed decoy was lost/expended, or negative. */
        float goneAt = -1f;
        boolean shattered;

        Ghost(int kind, Player player, Vec3 pos, float now, float life) {
            this.kind = kind;
            this.source = player.m_19879_();
            this.pos = pos;
            float pt = Minecraft.m_91087_().m_91296_();
            this.bodyYaw = Mth.m_14189_(pt, player.f_20884_, player.f_20883_);
            this.headYaw = this.headYawO =
                    Mth.m_14189_(pt, player.f_20886_, player.f_20885_);
            this.pitch = Mth.m_14179_(pt, player.f_19860_, player.m_146909_());
            this.bornAt = now;
            this.life = life;
            // Example: id 5 at time 200.4 gives seed 5 * 31 + 200 = 355.
            this.seed = new Random(player.m_19879_() * 31L + (long) now).nextFloat() * 100f;
        }

        /**
         * True once the ghost may be dropped. Non-decoys expire life after birth. A decoy that was
         * reported gone waits for its shatter or dissolve animation; one never reported expires 40
         * units after its own life.
         */
        boolean finished(float now) {
            if (kind == DECOY) {
                if (goneAt >= 0f) return now > goneAt + (shattered ? SHATTER : DISSOLVE);
                // Never reported gone: clear after a while.
                return now > bornAt + life + 40f;
            }
            return now > bornAt + life;
        }
    }

    // ---- triggers ----

    /** The wearer entered the stance (for the duration given). */
    public static void stance(int entityId, int duration) {
        ClientLevel level = Minecraft.m_91087_().f_91073_;
        // The id must resolve to a Player in the loaded level; otherwise nothing is recorded or
        // spawned.
        if (level == null || !(level.m_6815_(entityId) instanceof Player player)) {
            return;
        }
        float now = now();
        // A repeated call overwrites the end time, so the latest duration wins.
        STANCE_UNTIL.put(entityId, now + duration);
        // A few shed shapes the moment the stance begins.
        LAST_CAPTURE.remove(entityId);
        Vec3 pos = at(player);
        // The four drift directions start 45 degrees from the body yaw and step by 90 degrees,
        // giving offsets of 45, 135, 225 and 315 degrees.
        double base = Math.toRadians(player.f_20883_);
        for (int i = 0; i < 4; i++) {
            Ghost g = new Ghost(SHED, player, pos, now, SHED_LIFE);
            double a = base + Math.PI / 4 + i * Math.PI / 2;
            // Vertical lift alternates between 0.12 and 0.18 before the 0.7 scale, so odd-indexed
            // ghosts rise to 0.126 and even ones to 0.084.
            g.drift = new Vec3(Math.cos(a), 0.12 + 0.06 * (i % 2), Math.sin(a)).m_82490_(0.7);
            GHOSTS.add(g);
        }
    }

    /** The Decoy was cast and now stands where its wielder was. */
    public static void decoy(int puppetId, Player wielder, int duration) {
        // The decoy snapshots the wielder's pose now. duration is used only by finished() as a
        // fallback when decoyGone never arrives.
        Ghost g = new Ghost(DECOY, wielder, at(wielder), now(), duration);
        g.decoyId = puppetId;
        GHOSTS.add(g);
    }

    /** The Decoy was lost ({@code shattered}) or expended. */
    public static void decoyGone(int puppetId, boolean shattered) {
        float now = now();
        for (Ghost g : GHOSTS) {
            // Only decoys not yet marked gone are updated, so a second report cannot restart or
            // change an animation already running.
            if (g.kind == DECOY && g.decoyId == puppetId && g.goneAt < 0f) {
                g.goneAt = now;
                g.shattered = shattered;
            }
        }
    }

    /** A dodge: leave a sideways afterimage. */
    public static void dodge(int entityId, int side) {
        ClientLevel level = Minecraft.m_91087_().f_91073_;
        if (level == null || !(level.m_6815_(entityId) instanceof Player player)) {
            return;
        }
        // Dash axis from the rotation byte (or the body yaw when negative).
        double yaw = side < 0
                ? Math.toRadians(player.f_20883_ + 90f)
                : Math.PI * 2.0 * side / 256.0;
        Vec3 axis = new Vec3(Math.cos(yaw), 0, Math.sin(yaw));
        // lateral is axis rotated a quarter turn in the horizontal plane, with its sign chosen at
        // random. For axis (0, 0, 1) it is (-1, 0, 0) or (1, 0, 0).
        Vec3 lateral = new Vec3(-axis.f_82481_, 0, axis.f_82479_)
                .m_82490_(level.f_46441_.m_188499_() ? 1 : -1);
        float now = now();
        Ghost g = new Ghost(DODGE, player, at(player), now, DODGE_LIFE);
        // The afterimage drifts 0.55 to the side and 0.35 back along the dash axis; with the
        // example above, (∓0.55, 0, -0.35).
        g.drift = lateral.m_82490_(0.55).m_82549_(axis.m_82490_(-0.35));
        GHOSTS.add(g);
    }

    // ---- ticking ----

    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        if (event.phase != TickEvent.Phase.END) {
            return;
        }
        Minecraft mc = Minecraft.m_91087_();
        ClientLevel level = mc.f_91073_;
        // With no level every collection is emptied, so ghosts and stances never carry over into
        // the next level.
        if (level == null) {
            GHOSTS.clear();
            STANCE_UNTIL.clear();
            LAST_CAPTURE.clear();
            return;
        }
        if (mc.m_91104_()) {
            return;
        }
        // Whole tick value with no fractional part. This keeps the every-other-tick test and the
        // trail seed stable within one tick.
        float now = level.m_46467_();

        // Stance trails: capture a ghost every other tick while the wearer moves.
        var it = STANCE_UNTIL.entrySet().iterator();
        while (it.hasNext()) {
            var e = it.next();
            Entity entity = level.m_6815_(e.getKey());
            // Stances end on timeout, when the id no longer resolves to a Player, or when the
            // player fails m_6084_. LAST_CAPTURE is dropped with the entry.
            if (now > e.getValue() || !(entity instanceof Player player) || !player.m_6084_()) {
                it.remove();
                LAST_CAPTURE.remove(e.getKey());
                continue;
            }
            if ((int) now % 2 != 0) {
                continue;
            }
            Vec3 at = player.m_20182_();
            Vec3 last = LAST_CAPTURE.get(player.m_19879_());
            // Squared-distance test: a ghost is only captured once the player has moved at least
            // 0.12 blocks since the last capture.
            if (last != null && last.m_82557_(at) < 0.12 * 0.12) {
                continue;
            }
            LAST_CAPTURE.put(player.m_19879_(), at);
            Ghost g = new Ghost(TRAIL, player, at, now, TRAIL_LIFE);
            // Seeded from the tick and entity id, so the small drift is repeatable for that player
            // on that tick. Horizontal drift spans ±0.07 and lift 0 to 0.05.
            Random rand = new Random((long) (now * 13 + player.m_19879_()));
            g.drift = new Vec3(
                    (rand.nextDouble() - 0.5) * 0.14,
                    rand.nextDouble() * 0.05,
                    (rand.nextDouble() - 0.5) * 0.14);
            GHOSTS.add(g);
        }

        // Decoy look tracking: look at the nearest enemy within 12 blocks,
        // idly swaying around the body yaw when none is near.
        for (Ghost g : GHOSTS) {
            // Decoys already gone keep their last head yaw and stop tracking.
            if (g.kind != DECOY || g.goneAt >= 0f) {
                continue;
            }
            // The old yaw is saved before changing headYaw so draw can blend from it.
            g.headYawO = g.headYaw;
            LivingEntity foe = null;
            double bestSq = 12.0 * 12.0;
            // The search box spans 12 blocks around the decoy, and bestSq starts at 12 squared.
            // Enemies in the box's corners beyond that distance are therefore ignored.
            for (LivingEntity e : level.m_6443_(LivingEntity.class,
                    new AABB(g.pos, g.pos).m_82400_(12.0),
                    x -> x instanceof Enemy && x.m_6084_())) {
                double d = e.m_20238_(g.pos);
                if (d < bestSq) {
                    bestSq = d;
                    foe = e;
                }
            }
            float want;
            if (foe != null) {
                double dx = foe.m_20185_() - g.pos.f_82479_;
                double dz = foe.m_20189_() - g.pos.f_82481_;
                // atan2 gives the angle from the +X axis; subtracting 90 degrees turns it into the
                // yaw convention used by bodyYaw.
                want = (float) Math.toDegrees(Math.atan2(dz, dx)) - 90f;
            } else {
                want = g.bodyYaw + Mth.m_14031_(now * 0.03f + g.seed) * 25f;
            }
            // The head may turn at most 70 degrees from the body. The wrapped difference keeps
            // this correct across the ±180 seam.
            float rel = Mth.m_14036_(Mth.m_14177_(want - g.bodyYaw), -70f, 70f);
            // The head closes 18% of the remaining gap each tick. Example: body 0, target 100
            // gives rel 70, so the first tick turns 12.6 degrees and the next 0.18 * 57.4, about
            // 10.3.
            g.headYaw += Mth.m_14177_(g.bodyYaw + rel - g.headYaw) * 0.18f;
        }

        GHOSTS.removeIf(g -> g.finished(now));
        // Drops the oldest ghosts first when more than 300 exist.
        while (GHOSTS.size() > 300) {
            GHOSTS.remove(0);
        }
    }

    // ---- rendering ----

    @SubscribeEvent
    public static void onRenderLevel(RenderLevelStageEvent event) {
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_ENTITIES
                || GHOSTS.isEmpty()) {
            return;
        }
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null || mc.f_91074_ == null) {
            return;
        }
        PoseStack pose = event.getPoseStack();
        MultiBufferSource.BufferSource buffer = mc.m_91269_().m_110104_();
        Vec3 cam = event.getCamera().m_90583_();
        float partial = event.getPartialTick();
        // Includes the partial tick so fades run smoothly between ticks.
        float now = mc.f_91073_.m_46467_() + partial;
        boolean firstPerson = mc.f_91066_.m_92176_().m_90612_();

        for (Ghost g : GHOSTS) {
            // Trail/shed/dodge ghosts of the camera player are hidden in first person.
            if (g.kind != DECOY && firstPerson
                    && g.source == mc.f_91074_.m_19879_()
                    && mc.m_91288_() == mc.f_91074_) {
                continue;
            }
            // Ghosts more than 64 blocks from the camera are skipped; the comparison uses squared
            // distance.
            if (g.pos.m_82557_(cam) > 64.0 * 64.0) {
                continue;
            }
            draw(g, pose, buffer, cam, now, partial);
        }
        // Ends the batch so the queued translucent geometry is drawn in this stage.
        buffer.m_109911_();
    }

    private static void draw(Ghost g, PoseStack pose, MultiBufferSource.BufferSource buffer,
                             Vec3 cam, float now, float partial) {
        Minecraft mc = Minecraft.m_91087_();
        // The skin and renderer come from the source player while it is loaded; otherwise the
        // local player stands in. The ghost still keeps its own captured pose.
        AbstractClientPlayer skinSource = mc.f_91073_.m_6815_(g.source) instanceof AbstractClientPlayer c
                ? c : null;
        if (skinSource == null) {
            skinSource = mc.f_91074_;
        }
        var renderer = mc.m_91290_().m_114382_(skinSource);
        // Only player renderers expose the PlayerModel needed here; any other renderer means no
        // ghost is drawn.
        if (!(renderer instanceof PlayerRenderer pr)) {
            return;
        }
        PlayerModel<AbstractClientPlayer> model = pr.m_7200_();
        VertexConsumer consumer = buffer.m_6299_(
                RenderType.m_234338_(pr.m_5478_(skinSource)));

        float age = now - g.bornAt;
        float alpha;
        float[] tint;
        float xScale = 1f;
        float yScale = 1f;
        Vec3 offset = Vec3.f_82478_;
        float headYawOverride = g.headYaw;
        // When set, the array has six rows in the same order as the groups array below.
        float[][] parts = null; // per-part {x, y, z, alpha}, null = uniform
        switch (g.kind) {
            case TRAIL -> {
                // t runs from 0 at birth to 1 at the end of the ghost's life.
                float t = Mth.m_14036_(age / g.life, 0f, 1f);
                alpha = (1f - t) * (0.8f + 0.2f * Mth.m_14031_(age * 0.8f)) * 0.6f;
                tint = mix(BRIGHT, DEEP, t);
                xScale = 1f + t * 0.2f;
                yScale = 1f + t * 0.05f;
                offset = g.drift.m_82490_(t);
            }
            case DECOY -> {
                headYawOverride = Mth.m_14189_(partial, g.headYawO, g.headYaw);
                alpha = 0.55f * (0.86f + 0.14f * Mth.m_14031_(age * 0.6f + g.seed))
                        * Mth.m_14036_(age / 4f, 0f, 1f);
                tint = DECOY_TINT;
                yScale = 1f + Mth.m_14031_((age + g.seed) * 0.11f) * 0.008f;
                if (mc.f_91073_.m_6815_(g.decoyId) instanceof LivingEntity puppet) {
                    if (puppet.f_20916_ > 0 && g.goneAt < 0f) {
                        // The puppet takes the blow: shudder, thin out and flare lighter.
                        float f = puppet.f_20916_ / 10f;
                        // The jitter generator is reseeded from the frame time, so the shake
                        // pattern changes as time advances rather than every frame.
                        Random sh = new Random((long) (now * 7));
                        offset = new Vec3((sh.nextDouble() - 0.5) * 0.09 * f, 0,
                                (sh.nextDouble() - 0.5) * 0.09 * f);
                        alpha *= 1f - 0.45f * f;
                        tint = mix(DECOY_TINT, new float[]{0.95f, 0.85f, 1f}, f * 0.6f);
                    }
                }
                if (g.goneAt >= 0f) {
                    float p = now - g.goneAt;
                    parts = g.shattered
                            ? slide(Mth.m_14036_(p / SHATTER, 0f, 1f), g.seed)
                            : dissolve(Mth.m_14036_(p / DISSOLVE, 0f, 1f));
                    if (g.shattered) {
                        tint = mix(new float[]{0.95f, 0.85f, 1f}, DEEP,
                                Mth.m_14036_(p / SHATTER, 0f, 1f));
                    }
                }
            }
            case SHED -> {
                float t = Mth.m_14036_(age / g.life, 0f, 1f);
                // Ease-out curve. At t = 0.5 the ghost has drifted 75% of its way while alpha is
                // 0.5 * 0.25 = 0.125.
                float ease = 1f - (1f - t) * (1f - t);
                alpha = 0.5f * (1f - t) * (1f - t);
                tint = mix(BRIGHT, DEEP, t * 0.8f);
                xScale = 1f + ease * 0.15f;
                offset = g.drift.m_82490_(ease);
            }
            default -> { // DODGE
                float t = Mth.m_14036_(age / g.life, 0f, 1f);
                // t * 2.5 is capped at 1, so the dodge drift is complete by 40% of the life; the
                // rest of the life is fade and scatter.
                float ease = 1f - (1f - Math.min(1f, t * 2.5f)) * (1f - Math.min(1f, t * 2.5f));
                alpha = 0.7f * (1f - t);
                tint = mix(BRIGHT, DEEP, t);
                offset = g.drift.m_82490_(ease);
                if (t > 0.3f) {
                    // Scatter begins at 30% of the life, remapped so that t = 0.3..1 runs the
                    // scatter from 0 to 1.
                    parts = scatter((t - 0.3f) / 0.7f, g.seed, 0.35f);
                }
            }
        }
        // Nearly invisible ghosts are skipped before any pose or model state is touched.
        if (alpha <= 0.01f) {
            return;
        }

        pose.m_85836_();
        Vec3 p = g.pos.m_82549_(offset);
        // Moves to the ghost's position relative to the camera, because the pose stack is
        // camera-relative.
        pose.m_85837_(p.f_82479_ - cam.f_82479_, p.f_82480_ - cam.f_82480_, p.f_82481_ - cam.f_82481_);
        pose.m_252781_(Axis.f_252436_.m_252977_(180f));
        // The flip and the 1.501 drop put the model upright with its feet on the ghost position;
        // yaw is then applied, and the width scale widens only X.
        pose.m_85841_(1f, -1f, -1f);
        pose.m_85837_(0, -1.501, 0);
        pose.m_252781_(Axis.f_252436_.m_252977_(g.bodyYaw - 180f));
        pose.m_85841_(xScale, yScale, 1f);

        // The shared model may still hold state from its last player render, so these fields are
        // reset before the angles are set up.
        model.f_102608_ = 0f;
        model.f_102817_ = false;
        model.f_102609_ = false;
        model.f_102610_ = false;
        model.f_102816_ = HumanoidModel.ArmPose.EMPTY;
        model.f_102815_ = HumanoidModel.ArmPose.EMPTY;
        // Only decoys pass their age as the animation time; other ghosts use 0.
        float bob = g.kind == DECOY ? age : 0f;
        // The head angle is passed relative to the body, matching the rotation already applied.
        model.m_6973_(skinSource, 0f, 0f, bob,
                Mth.m_14177_(headYawOverride - g.bodyYaw), g.pitch);

        int light = 15728880; // full bright
        if (parts == null) {
            model.m_7695_(pose, consumer, light, OverlayTexture.f_118083_,
                    tint[0], tint[1], tint[2], alpha);
        } else {
            // order: head, body, right arm, left arm, right leg, left leg
            ModelPart[][] groups = {
                    {model.f_102808_, model.f_102809_}, {model.f_102810_, model.f_103378_},
                    {model.f_102811_, model.f_103375_},
                    {model.f_102812_, model.f_103374_},
                    {model.f_102813_, model.f_103377_},
                    {model.f_102814_, model.f_103376_}};
            for (int i = 0; i < groups.length; i++) {
                float a = alpha * parts[i][3];
                // Parts that have faded out are skipped. Each group is drawn under its own pushed
                // offset so its movement does not affect the other groups.
                if (a <= 0.01f) continue;
                pose.m_85836_();
                pose.m_252880_(parts[i][0], parts[i][1], parts[i][2]);
                for (ModelPart mp : groups[i]) {
                    mp.m_104306_(pose, consumer, light, OverlayTexture.f_118083_,
                            tint[0], tint[1], tint[2], a);
                }
                pose.m_85849_();
            }
        }
        pose.m_85849_();
    }

    /** Per-part dissolve: groups sink and fade, legs first and head last. */
    private static float[][] dissolve(float t) {
        float[][] out = new float[6][];
        // Groups begin to fade at different points of t, in the order head, body, right arm, left
        // arm, right leg, left leg. Each fade takes half of t. Legs are gone at t = 0.5; the head
        // starts at 0.45 and ends at 0.95.
        float[] stagger = {0.45f, 0.25f, 0.32f, 0.32f, 0.0f, 0.0f};
        for (int i = 0; i < 6; i++) {
            float local = Mth.m_14036_((t - stagger[i]) / 0.5f, 0f, 1f);
            // Each group sinks 0.12 as its alpha falls from 1 to 0.
            out[i] = new float[]{0, -0.12f * local, 0, 1f - local};
        }
        return out;
    }

    /** Shatter: each part slides along its own fixed direction and thins. */
    private static float[][] slide(float t, float seed) {
        float ease = 1f - (1f - t) * (1f - t);
        // The parts fade slowly at first: at t = 0.5 they still hold 75% alpha while having slid
        // 75% of their distance.
        float ghostly = 1f - t * t;
        // The seed picks a mirror direction, so some shatters split left-first and others
        // right-first. The arms always slide outward regardless.
        float dirX = (seed % 2f < 1f) ? 1f : -1f;
        return new float[][]{
                {0.34f * ease * dirX, -0.04f * ease, 0, ghostly},
                {-0.30f * ease * dirX, 0, 0, ghostly},
                {-0.42f * ease, -0.02f * ease, 0, ghostly},
                {0.42f * ease, -0.02f * ease, 0, ghostly},
                {0.22f * ease * dirX, 0.03f * ease, 0, ghostly},
                {-0.22f * ease * dirX, 0.03f * ease, 0, ghostly}};
    }

    /** Each body group drifts its own fixed direction and thins out. */
    private static float[][] scatter(float t, float seed, float strength) {
        float[][] out = new float[6][];
        // Seeded from the ghost's seed, so each part keeps the same direction every frame while t
        // grows.
        Random r = new Random((long) (seed * 1000));
        for (int i = 0; i < 6; i++) {
            // Horizontal spread is within ±strength on X and Z; parts also sink by up to 0.2.
            float sx = (r.nextFloat() - 0.5f) * 2f * strength;
            float sy = -r.nextFloat() * 0.20f;
            float sz = (r.nextFloat() - 0.5f) * 2f * strength;
            out[i] = new float[]{sx * t, sy * t, sz * t, 1f - t};
        }
        return out;
    }

    private static float[] mix(float[] a, float[] b, float t) {
        // Blends the two RGB triples channel by channel; t = 0 gives a and t = 1 gives b.
        return new float[]{Mth.m_14179_(t, a[0], b[0]), Mth.m_14179_(t, a[1], b[1]), Mth.m_14179_(t, a[2], b[2])};
    }

    /** The decoy entity draws nothing itself: its look is the DECOY ghost above. */
    @Mod.EventBusSubscriber(modid = "fantasyweapons", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.MOD)
    public static final class Registration {
        private Registration() {}

        @SubscribeEvent
        public static void renderers(EntityRenderersEvent.RegisterRenderers event) {
            // A renderer that draws nothing is registered for the decoy entity type, so its
            // visible form comes only from the DECOY ghost.
            event.registerEntityRenderer(ModEntityTypes.PHANTOM_DECOY.get(), NoopRenderer::new);
        }
    }
}

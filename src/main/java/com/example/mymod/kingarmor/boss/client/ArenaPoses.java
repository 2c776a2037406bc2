/*
 * Supplies render-only arena poses for living entities, kept per entity in two weak maps: STAGED
 * holds speech, coach, retinue and cheer poses, and WORLD holds entrance and win or loss poses.
 * Each stage method picks fixed poses by side and role or by coach action. It blends them by a
 * caller-supplied factor or by time, adds a per-entity sine breathing offset, and stores the
 * result. The renderer reads it through staged(), which prefers STAGED over WORLD. Callers drive
 * time and blends on every frame and call unstage or clearWorld to hand control back to normal
 * animation.
 */
package com.example.mymod.kingarmor.boss.client;

import net.minecraft.util.Mth;

/**
 * 竞技场演出静态姿态。
 *
 * <p>按 side（0 = 左，其余 = 右）× 角色给出静态姿态，并提供教练动作、随从、欢呼、入场与胜负
 * 的姿态混合。角度为 rig 空间的度数。
 *
 * <p>只记录渲染用姿态（STAGED / WORLD 两张弱引用表），不写 entity 动画状态；
 * 取消后由正常动画接管。
 */
public final class ArenaPoses {

    /** 竞技角色（纯渲染值）。 */
    public enum Role { KING, YUESHEN, HUGUAN, JINJUN, SOLDIER }

    // 演出姿态与世界姿态分表存放；staged() 先查 STAGED，再查 WORLD。
    private static final java.util.Map<net.minecraft.world.entity.LivingEntity, KingChoreo.Pose> STAGED
            = new java.util.WeakHashMap<>();
    /**
     * Entries drop out once an entity is otherwise unreachable. unstage clears only STAGED, so a
     * WORLD entry left here shows again whenever no STAGED pose exists.
     */
    private static final java.util.Map<net.minecraft.world.entity.LivingEntity, KingChoreo.Pose> WORLD
            = new java.util.WeakHashMap<>();

    // ── 各角色静态姿态（L_ = 左侧，R_ = 右侧） ──
    private static final KingChoreo.Pose L_KING  = KingChoreo.p(0f, -9f, 7f, 0f, -88f, 0f)
            .hands(-1f, 0.04f).body(0f, -4f).legs(4f, 11f).nod(-12f);
    private static final KingChoreo.Pose L_MOON  = KingChoreo.p(6f, 9f, -1f, 160f, 55f, 0f)
            .left(-6f, 2f, 9f).body(-14f, -6f).legs(14f, 12f).nod(-10f);
    private static final KingChoreo.Pose L_FOX   = KingChoreo.p(2f, -3f, 10f, -35f, 10f, 90f)
            .left(-1f, -3.5f, 10.5f).body(24f, 14f).legs(20f, 18f).nod(4f);
    private static final KingChoreo.Pose L_GUARD = KingChoreo.p(8f, -7f, 3f, 0f, 88f, 0f)
            .left(-3f, -5f, 8f).body(0f, 0f).legs(6f, 13f).nod(-6f);
    private static final KingChoreo.Pose L_SOLDIER =
            KingChoreo.p(6f, -7f, 8f, 15f, 15f, 0f).left(-6f, -10f, 3f).body(-8f, 10f).legs(16f, 12f);
    private static final KingChoreo.Pose R_KING  = KingChoreo.p(7f, 1f, 10f, -8f, 4f, 50f)
            .left(-6f, -8f, -1f).body(26f, 6f).legs(16f, 12f).nod(4f);
    private static final KingChoreo.Pose R_MOON  = KingChoreo.p(1f, -2f, 7f, 0f, 88f, 90f)
            .left(-5f, -9f, -3f).body(0f, -2f).legs(2f, 8f).nod(-4f);
    private static final KingChoreo.Pose R_FOX   = KingChoreo.p(7f, -10f, 3f, 10f, -70f, 90f)
            .left(-5f, 2f, -4f).body(-10f, 0f).legs(6f, 10f).nod(-6f);
    private static final KingChoreo.Pose R_GUARD = KingChoreo.p(6f, 4f, -1f, 180f, 45f, 0f)
            .left(-2f, -3f, 8f).body(4f, 4f).legs(8f, 12f).nod(0f);
    private static final KingChoreo.Pose R_SOLDIER =
            KingChoreo.p(5f, -4f, 3f, 0f, 84f, 0f).left(-6f, -11f, 1f).body(0f, -2f).legs(2f, 7f).nod(-2f);
    // 胜者谢幕：双臂高举。
    private static final KingChoreo.Pose VICTORY =
            KingChoreo.p( 4f, 13f, 2f, 0f, 80f, 0f).left(-8f, 2f, 3f).body(-6f, -10f).legs(10f, 12f).nod(-18f);

    /** 教练演出动作。 */
    public enum Coach { IDLE, REACH, REVEAL, RAISE, CHEER, DESPAIR, POINT }

    // 教练动作姿态；side 1 由 heir() 在 C_IDLE_R 上叠加手臂/身体变化。
    private static final KingChoreo.Pose C_IDLE_L = KingChoreo.p(0f, -9f, 7f, 0f, -88f, 0f)
            .hands(-1f, 0.04f).body(0f, -3f).legs(2f, 11f).nod(-8f);
    /**
     * Shares position and angles with R_GUARD but has its own left hand, body, legs and nod.
     * heir() builds every right-side coach action except CHEER on top of it.
     */
    private static final KingChoreo.Pose C_IDLE_R = KingChoreo.p(6f, 4f, -1f, 180f, 45f, 0f)
            .left(-6f, -8f, -1f).body(4f, 2f).legs(6f, 12f).nod(-2f);
    private static final KingChoreo.Pose C_REACH = KingChoreo.p(4f, -9f, 6f, 0f, -88f, 0f)
            .left(-2f, -9f, 12f).body(-6f, 14f).legs(10f, 12f).nod(16f);
    private static final KingChoreo.Pose C_REVEAL = KingChoreo.p(4f, -9f, 6f, 0f, -88f, 0f)
            .left(-3f, 11f, 5f).body(-4f, -6f).legs(8f, 12f).nod(-14f);
    private static final KingChoreo.Pose C_RAISE = KingChoreo.p(5f, -8f, 4f, 0f, -80f, 0f)
            .left(-2f, 17f, 1f).body(-8f, -8f).legs(10f, 13f).nod(-20f);
    private static final KingChoreo.Pose C_DESPAIR = KingChoreo.p(0f, -10f, 8f, 0f, -88f, 0f)
            .hands(-1f, 0.04f).body(0f, 16f).legs(2f, 10f).nod(30f);
    private static final KingChoreo.Pose C_POINT = KingChoreo.p(4f, -9f, 6f, 0f, -88f, 0f)
            .left(-1f, 5f, 15f).body(-12f, 4f).legs(10f, 12f).nod(-4f);

    /**
     * Right-side (side 1) coach poses are built on each call by overriding C_IDLE_R's left hand,
     * body and nod, which keeps the right rig's stance. CHEER shares VICTORY with the left side.
     */
    private static KingChoreo.Pose heir(Coach c) {
        return switch (c) {
            case IDLE -> C_IDLE_R;
            case REACH -> C_IDLE_R.left(-2f, -9f, 12f).body(-4f, 14f).nod(16f);
            case REVEAL -> C_IDLE_R.left(-3f, 11f, 5f).body(-4f, -6f).nod(-14f);
            case RAISE -> C_IDLE_R.left(-2f, 17f, 1f).body(-8f, -8f).nod(-20f);
            case CHEER -> VICTORY;
            case DESPAIR -> C_IDLE_R.left(-5f, -10f, 2f).body(0f, 16f).nod(30f);
            case POINT -> C_IDLE_R.left(-1f, 5f, 15f).body(-12f, 4f).nod(-4f);
        };
    }

    /**
     * Only side 1 goes through heir(). Any other side gets the left-side poses, except for IDLE,
     * where side 0 gets C_IDLE_L and other sides that are not 1 get C_IDLE_R.
     */
    private static KingChoreo.Pose coachPose(int side, Coach c) {
        if (side == 1) return heir(c);
        return switch (c) {
            case IDLE -> side == 0 ? C_IDLE_L : C_IDLE_R;
            case REACH -> C_REACH;
            case REVEAL -> C_REVEAL;
            case RAISE -> C_RAISE;
            case CHEER -> VICTORY;
            case DESPAIR -> C_DESPAIR;
            case POINT -> C_POINT;
        };
    }

    /**
     * Blends from prev to next with blend clamped to [0, 1]: 0 gives prev and 0.5 is halfway. It
     * then adds the same breathing as breathe(), with phase t*0.11 plus (id % 7)*0.9, so entity 10
     * is offset by 3*0.9 = 2.7 radians. Calling it every frame with a rising blend animates the
     * change of action.
     */
    public static void stageCoach(net.minecraft.world.entity.LivingEntity entity, int side,
                                  Coach prev, Coach next, float blend, float t) {
        KingChoreo.Pose pose = coachPose(side, prev).lerp(coachPose(side, next),
                Mth.m_14036_(blend, 0f, 1f));
        float phase = t * 0.11F + (entity.m_19879_() % 7) * 0.9F;
        float breath = Mth.m_14031_(phase);
        // At the sine peak this raises y by 0.35 and ly by 0.3, adds 1.2 to lean and subtracts 1.5
        // from nod. The trough does the reverse.
        pose = new KingChoreo.Pose(pose.x(), pose.y() + breath * 0.35F, pose.z(),
                pose.yaw(), pose.pitch(), pose.roll(), pose.slide(), pose.off(),
                pose.lx(), pose.ly() + breath * 0.3F, pose.lz(),
                pose.twist(), pose.lean() + breath * 1.2F, pose.stride(), pose.spread(),
                pose.nod() - breath * 1.5F);
        STAGED.put(entity, pose);
    }

    /**
     * 随从姿态：左侧以 L_GUARD、右侧以 R_SOLDIER 为底，先向低头姿态混合（leftForward），
     * 再向 VICTORY 混合（rising）。只改 staged client pose。
     */
    public static void stageRetinue(net.minecraft.world.entity.LivingEntity entity, int side,
                                    float rising, float leftForward, float phase) {
        // The bowed target keeps the base pose but overrides body with (0, 12) and nod with 26.
        KingChoreo.Pose back = (side == 0 ? L_GUARD : R_SOLDIER)
                .body(0f, 12f).nod(26f);
        // The blends are chained: leftForward first moves toward the bowed pose, then rising moves
        // that result toward VICTORY. A higher rising therefore weights VICTORY over the bow.
        KingChoreo.Pose pose = (side == 0 ? L_GUARD : R_SOLDIER)
                .lerp(back, Mth.m_14036_(leftForward, 0f, 1f))
                .lerp(VICTORY, Mth.m_14036_(rising, 0f, 1f));
        float t = phase * 0.11F + (entity.m_19879_() % 7) * 0.9F;
        float breath = Mth.m_14031_(t);
        pose = new KingChoreo.Pose(pose.x(), pose.y() + breath * 0.35F, pose.z(),
                pose.yaw(), pose.pitch(), pose.roll(), pose.slide(), pose.off(),
                pose.lx(), pose.ly() + breath * 0.3F, pose.lz(),
                pose.twist(), pose.lean() + breath * 1.2F, pose.stride(), pose.spread(),
                pose.nod() - breath * 1.5F);
        STAGED.put(entity, pose);
    }

    /** 欢呼：从 R_SOLDIER 向 VICTORY 混合。 */
    public static void stageCheer(net.minecraft.world.entity.LivingEntity entity, float blend, float phase) {
        KingChoreo.Pose pose = R_SOLDIER.lerp(VICTORY, Mth.m_14036_(blend, 0f, 1f));
        float t = phase * 0.11F + (entity.m_19879_() % 7) * 0.9F;
        float breath = Mth.m_14031_(t);
        pose = new KingChoreo.Pose(pose.x(), pose.y() + breath * 0.35F, pose.z(),
                pose.yaw(), pose.pitch(), pose.roll(), pose.slide(), pose.off(),
                pose.lx(), pose.ly() + breath * 0.3F, pose.lz(),
                pose.twist(), pose.lean() + breath * 1.2F, pose.stride(), pose.spread(),
                pose.nod() - breath * 1.5F);
        STAGED.put(entity, pose);
    }

    private ArenaPoses() {}

    /** 设定讲演姿态（side + 角色），仅改 transform，可反复覆盖。 */
    public static void stage(net.minecraft.world.entity.LivingEntity entity, int side, Role role,
                             float t) {
        // The static pose is looked up on every call and only the breathing depends on t. Repeated
        // calls with an advancing t keep the figure gently moving.
        KingChoreo.Pose pose = base(side, role);
        STAGED.put(entity, breathe(pose, t, entity.m_19879_()));
    }

    /** 胜者谢幕：双臂高举。 */
    public static void stageVictory(net.minecraft.world.entity.LivingEntity entity, float t) {
        // Unlike stage(), this ignores side and role, so every victor staged here shares VICTORY.
        STAGED.put(entity, breathe(VICTORY, t, entity.m_19879_()));
    }

    /** 取消静态姿态，交还运动动画。 */
    public static void unstage(net.minecraft.world.entity.LivingEntity entity) {
        // Only the STAGED entry is removed. A WORLD pose for the same entity, if one exists, is
        // returned by staged() afterwards.
        STAGED.remove(entity);
    }

    /** renderer 用：返回该 entity 当前的姿态，null 表示无需改动。 */
    static KingChoreo.Pose staged(net.minecraft.world.entity.LivingEntity entity) {
        // isEmpty() skips the lookup when nothing is staged. A STAGED entry wins, and WORLD is
        // consulted only when that entry is absent.
        KingChoreo.Pose staged = STAGED.isEmpty() ? null : STAGED.get(entity);
        if (staged != null) return staged;
        return WORLD.isEmpty() ? null : WORLD.get(entity);
    }

    // ── 入场（E_）与胜者（W_）姿态，由调用方用时间驱动 ──
    private static final KingChoreo.Pose E_KING_READY = KingChoreo.p( 4f, -6f, 6f, 20f, 10f, 50f)
            .body(-20f, 8f).legs(16f, 14f).nod(6f);
    private static final KingChoreo.Pose E_KING_SPIN  = KingChoreo.p( 1f, 12f, 0f, 180f, 70f, 0f)
            .body(0f, -8f).legs(12f, 12f).nod(-14f);
    private static final KingChoreo.Pose E_MOON_LOW   = KingChoreo.p( 6f, -8f, 4f, 30f, -30f, 0f)
            .left(-6f,-10f,3f).body(10f, 6f).legs(10f, 12f);
    private static final KingChoreo.Pose E_MOON_ARC   = KingChoreo.p(-5f,  8f, 6f, -120f, 40f, 50f)
            .left(-6f, 3f, 6f).body(-26f, -4f).legs(16f, 13f).nod(-8f);
    private static final KingChoreo.Pose E_FOX_DRAW   = KingChoreo.p( 2f,  2f,10f, 0f, 10f, 90f)
            .left(-1f, 3f,14f).body(16f, 4f).legs(16f, 16f).nod(0f);
    private static final KingChoreo.Pose E_GUARD_UP   = KingChoreo.p( 8f,  6f, 2f, 0f, 88f, 0f)
            .left(-3f, -2f, 8f).body(0f, -6f).legs(6f, 13f).nod(-8f);
    private static final KingChoreo.Pose W_MOON  = KingChoreo.p(3f, 13f, 1f, 0f, 85f, 90f)
            .left(-7f, 6f, 6f).body(-4f, -8f).legs(10f, 12f).nod(-14f);
    private static final KingChoreo.Pose W_FOX   = KingChoreo.p(2f, 12f, 2f, 0f, 0f, 90f)
            .left(-6f, -2f, 4f).body(0f, -8f).legs(10f, 12f).nod(-12f);
    private static final KingChoreo.Pose W_GUARD = KingChoreo.p(7f, 12f, 1f, 0f, 80f, 0f)
            .left(-4f, 0f, 9f).body(-4f, -6f).legs(10f, 13f).nod(-10f);

    /** 入场姿态：t &lt; 8 保持起势，8–16 过渡到第二姿态，16–26 回到静态姿态，之后保持静态姿态。 */
    public static void stageEntrance(net.minecraft.world.entity.LivingEntity entity, int side,
                                     Role role, float t) {
        // The static side and role pose that every entrance timeline ends on.
        KingChoreo.Pose rest = base(side, role);
        KingChoreo.Pose from;
        KingChoreo.Pose to;
        switch (role) {
            case KING    -> { from = E_KING_READY;  to = E_KING_SPIN; }
            case YUESHEN -> { from = E_MOON_LOW;    to = E_MOON_ARC; }
            // HUGUAN and JINJUN start from their rest pose with body and legs overridden instead
            // of from a dedicated start pose.
            case HUGUAN  -> { from = rest.body(16f, 12f).legs(18f, 16f); to = E_FOX_DRAW; }
            case JINJUN  -> { from = rest.body(0f, 10f).legs(10f, 13f); to = E_GUARD_UP; }
            // SOLDIER has no entrance motion: from, to and rest are the same pose, so only the
            // breathing changes over t.
            case SOLDIER -> { from = rest; to = rest; }
            default      -> { from = rest; to = rest; }
        }
        KingChoreo.Pose pose;
        if (t < 8f) {
            pose = from;
        } else if (t < 16f) {
            // Example: t = 12 gives (12 - 8) / 8 = 0.5, and ease(0.5) = 0.5, so the pose is
            // halfway from the start pose to the second pose.
            pose = from.lerp(to, ease((t - 8f) / 8f));
        } else if (t < 26f) {
            // Example: t = 20 gives 0.4, which eases to 0.16 * (3 - 0.8) = 0.352 of the way back
            // to rest.
            pose = to.lerp(rest, ease((t - 16f) / 10f));
        } else {
            pose = rest;
        }
        // Entrance poses go to WORLD, so a STAGED pose for the same entity hides them until it is
        // unstaged.
        WORLD.put(entity, breathe(pose, t, entity.m_19879_()));
    }

    /**
     * 胜负姿态：胜者从静态姿态向胜利姿态混合并带轻微起伏；败者低头（KING 用 C_DESPAIR）。
     */
    public static void stageResult(net.minecraft.world.entity.LivingEntity entity, int side,
                                   Role role, boolean victory, float t) {
        KingChoreo.Pose rest = base(side, role);
        if (victory) {
            KingChoreo.Pose win = switch (role) {
                case YUESHEN -> W_MOON;
                case HUGUAN  -> W_FOX;
                case JINJUN  -> W_GUARD;
                default      -> VICTORY;
            };
            // k eases in over the first 10 time units. After that, the blend toward the win pose
            // swings between 0.75 (wave 0) and 1 (wave 1). Negative sine halves are clamped to 0,
            // so the pose holds at 0.75 for part of each cycle. seed = id % 5 staggers the bob
            // between entities.
            float k = ease(Math.min(1f, t / 10f));
            float seed = entity.m_19879_() % 5;
            float wave = Math.max(0f, Mth.m_14031_(t * 0.16F + seed));
            WORLD.put(entity, breathe(rest.lerp(win, k * (0.75f + 0.25f * wave)), t, entity.m_19879_()));
        } else {
            // KING uses C_DESPAIR on either side. Other roles bow from their own rest pose.
            KingChoreo.Pose lose = role == Role.KING ? C_DESPAIR
                    : (rest.body(0f, 13f).nod(26f).legs(4f, 10f));
            // Losers settle more slowly, reaching the full blend after 14 time units against 10
            // for winners.
            float k = ease(Math.min(1f, t / 14f));
            WORLD.put(entity, breathe(rest.lerp(lose, k), t, entity.m_19879_()));
        }
    }

    /**
     * Removes only the WORLD entries. The overload with no argument drops them for every entity.
     */
    public static void clearWorld(net.minecraft.world.entity.LivingEntity entity) { WORLD.remove(entity); }
    public static void clearWorld() { WORLD.clear(); }

    /** smoothstep 缓动，输入先夹到 [0, 1]。 */
    private static float ease(float p) {
        float x = Mth.m_14036_(p, 0f, 1f);
        // Example: p = 0.25 gives 0.0625 * 2.5 = 0.15625. Inputs beyond 1 give 1, so the end pose
        // holds.
        return x * x * (3f - 2f * x);
    }

    /**
     * Any side other than 0 selects the right-side pose.
     */
    private static KingChoreo.Pose base(int side, Role role) {
        boolean left = side == 0;
        return switch (role) {
            case KING    -> left ? L_KING    : R_KING;
            case YUESHEN -> left ? L_MOON    : R_MOON;
            case HUGUAN  -> left ? L_FOX     : R_FOX;
            case JINJUN  -> left ? L_GUARD   : R_GUARD;
            case SOLDIER -> left ? L_SOLDIER : R_SOLDIER;
        };
    }

    /** 呼吸：按 sin 微调高度、左手高度、前倾与点头，避免静态姿态显得僵硬。 */
    private static KingChoreo.Pose breathe(KingChoreo.Pose p, float t, int id) {
        // stageCoach, stageRetinue and stageCheer repeat this same formula inline, so a change
        // here alone would make those stages breathe differently.
        float s  = Mth.m_14031_(t * 0.11f + (id % 7) * 0.9f);  // 各 entity 错相
        return new KingChoreo.Pose(p.x(), p.y() + s * 0.35f, p.z(),
                p.yaw(), p.pitch(), p.roll(), p.slide(), p.off(),
                p.lx(), p.ly() + s * 0.3f, p.lz(),
                p.twist(), p.lean() + s * 1.2f,
                p.stride(), p.spread(), p.nod() - s * 1.5f);
    }
}

/*
 * Draws the client-side visuals of an arena draw stage and fires its one-shot particles and
 * sounds, all timed from the stage start that ArenaSeries gives. Once per frame, at the
 * after-weather stage, the render handler stores the camera position and turns wall-clock time
 * into fractional ticks. For each side it then takes every drawn unit through its lot timeline
 * (fire ring, burst, raised tablet, flight to its spot), followed by the side's sponsor brand.
 * Every shape goes into one batched glow buffer as four-vertex quads through a small set of
 * primitive helpers, several of which turn toward the shared camera field. The client-tick handler
 * uses the same tick clock and plan to spawn particles, and a set of fired keys, cleared whenever
 * the stage start changes, limits each burst and sound to once per stage.
 */
package com.example.mymod.kingarmor.boss.client.arena;

import com.example.mymod.client.Bloom;
import com.example.mymod.client.LevelStageMatrix;
import com.example.mymod.client.ShaderCompat;
import com.example.mymod.kingarmor.boss.ArenaDrawTimeline;
import com.example.mymod.kingarmor.boss.EmberArenaKinds;
import com.example.mymod.networking.EmberTournamentPacket;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * 抽签阶段的客户端特效：签前火环、符牌、签落飞行与落定、赞助者火印，以及对应的粒子与音效。
 */
@Mod.EventBusSubscriber(modid = "fantasyweapons", value = Dist.CLIENT)
public final class ArenaDrawFx {

    static {
        // 光影兼容：在后期阶段重放本类的渲染
        ShaderCompat.replayInLatePass(ArenaDrawFx::render);
    }

    /* ============================== 配色 ============================== */

    private static final float[] FIRE = {1.0f, 0.62f, 0.26f};
    /**
     * The palette arrays are shared by every call that draws with them, and vertex reads only
     * indices 0 to 2; any write to one of them would recolour every shape that uses it.
     */
    private static final float[] WHITE = {1.0f, 0.96f, 0.86f};
    private static final float[] GOLD = {1.0f, 0.82f, 0.45f};

    /** 火印周围飘落的金色尘土。 */
    private static final DustParticleOptions MOTE =
            new DustParticleOptions(new Vector3f(1.0f, 0.88f, 0.55f), 1.1f);

    /* ============================ 渲染类型 ============================ */

    private static final class Glow extends RenderType {

        /**
         * The constructor only forwards to RenderType; the type itself comes from create, and
         * extending RenderType lets create name the inherited CompositeState and state constants
         * without qualification.
         */
        private Glow(String name, VertexFormat fmt,
                     VertexFormat.Mode mode, int buf, boolean crumbling,
                     boolean sort, Runnable setup, Runnable clear) {
            super(name, fmt, mode, buf, crumbling, sort, setup, clear);
        }

        static RenderType create() {
            // Quads, buffer size 131072, sorting enabled, and a composite state whose output
            // target is Bloom.output(); because the mode is QUADS, every helper in this class must
            // emit vertices in groups of exactly four.
            return RenderType.m_173215_("arena_draw_glow",
                    DefaultVertexFormat.f_85815_,
                    VertexFormat.Mode.QUADS,
                    131072, false, true,
                    CompositeState.m_110628_()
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
     * Built at class initialisation before BUFFERS, which uses it as a map key; Map.of rejects
     * null keys, so swapping the two field declarations would make class initialisation throw.
     */
    private static final RenderType GLOW = Glow.create();
    /**
     * A batch source private to this class: GLOW gets its own 131072 builder and any other type
     * shares the 256 one, so the call made with GLOW at the end of render touches only vertices
     * written here.
     */
    private static final MultiBufferSource.BufferSource BUFFERS =
            MultiBufferSource.m_109900_(
                    Map.of(GLOW, new BufferBuilder(131072)),
                    new BufferBuilder(256));

    private ArenaDrawFx() {}

    /* ============================== 渲染 ============================== */

    /** 当前相机位置，每帧在 {@link #render} 中刷新。 */
    private static Vec3 camera = Vec3.f_82478_;

    /**
     * Per-frame entry point. It returns at once unless ShaderCompat lets the stage through, the
     * stage is AFTER_WEATHER, a level exists and drawing() accepts the current packet. The same
     * method is also handed to ShaderCompat.replayInLatePass in the static initialiser.
     */
    @SubscribeEvent
    public static void render(RenderLevelStageEvent event) {
        if (ShaderCompat.skipStage()) return;
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_WEATHER) return;
        Minecraft mc = Minecraft.m_91087_();
        EmberTournamentPacket state = ArenaSeries.state();
        if (mc.f_91073_ == null || !drawing(state)) return;
        // camera must be refreshed before any helper runs, because Plane.facing, column, taper and
        // puff all read this static field to orient their quads toward the viewer.
        camera = mc.f_91063_.m_109153_().m_90583_();
        // The tick comes from the wall clock relative to the stage start, not from partialTick. It
        // therefore stays in step with the clock-based hand-off times that lot computes from now.
        double tick = drawTick(event.getPartialTick());
        ArenaDrawTimeline plan = ArenaSeries.plan();
        // now uses the same clock as drawTick in raw units; lot turns ticks into these units by
        // multiplying by 50.
        long now = Util.m_137550_();

        PoseStack pose = event.getPoseStack();
        // The pose receives the negated camera position before the matrix is taken, so the helpers
        // can pass world coordinates directly. The call in the finally block runs even if drawing
        // throws, which keeps the stack balanced.
        pose.m_85836_();
        pose.m_85837_(-camera.f_82479_, -camera.f_82480_, -camera.f_82481_);
        try {
            Matrix4f mat = LevelStageMatrix.forStage(pose);
            // One consumer is fetched for the whole frame and shared by every shape on both sides,
            // up to the single flush after the pose block.
            VertexConsumer glowBuf = BUFFERS.m_6299_(GLOW);
            // side.ordinal() is the index passed to the plan for lots, holds and sponsors, so the
            // plan's side indices must follow the enum order.
            for (EmberArenaKinds.Side side : EmberArenaKinds.Side.values()) {
                List<Integer> units = side == EmberArenaKinds.Side.LEFT
                        ? state.left() : state.right();
                // For unit i the plan supplies its lot tick and its hold ticks; each unit is drawn
                // independently, so the effects of several lots can overlap on screen.
                for (int i = 0; i < units.size(); i++) {
                    lot(glowBuf, mat, state, side, i, unit(units, i),
                            plan.lot(side.ordinal(), i), plan.hold(side.ordinal(), i),
                            tick, now);
                }
                // The returned ordinal indexes Sponsor.values() directly; sponsorOf has already
                // checked it against the array length and returns -1 otherwise.
                int sponsor = sponsorOf(state, side);
                if (sponsor >= 0) {
                    sponsor(glowBuf, mat, side,
                            EmberArenaKinds.Sponsor.values()[sponsor],
                            plan.sponsor(side.ordinal()), tick);
                }
            }
        } finally {
            pose.m_85849_();
        }
        // Called once per frame after both sides are written and outside the pose block, so all of
        // the frame's glow quads go out in one batch.
        BUFFERS.m_109912_(GLOW);
    }

    /**
     * STIR is how many ticks the fire ring builds up before a lot tick; the flame particles in
     * onTick use the same window.
     */
    private static final int STIR = 9;
    /** 签从手中飞到落点所用的毫秒数。 */
    private static final long FLIGHT_MS = 900;
    /**
     * Sponsor spans in ticks: GATHER before the brand tick, BURN at full strength, then FADE. A
     * brand therefore stays visible for 230 ticks after its brand tick, which at 50 clock units
     * per tick is 11,500 units.
     */
    private static final int GATHER = 10;
    private static final int BURN = 190;
    private static final int FADE = 40;

    /** 左席为 -1，右席为 1。 */
    private static int sign(EmberArenaKinds.Side s) {
        return s == EmberArenaKinds.Side.LEFT ? -1 : 1;
    }

    /**
     * Draws one unit's lot as three overlapping tick windows relative to lotTick, followed by a
     * flight and landing measured in clock units against the hand-off time. Nothing is drawn
     * before lotTick - STIR. hasteTicks is how long the tablet is held before it leaves the hand,
     * and the landing depends on ArenaEchoes.birthTime for this unit's draw order.
     */
    private static void lot(VertexConsumer buf, Matrix4f mat, EmberTournamentPacket state,
                            EmberArenaKinds.Side side, int i, EmberArenaKinds.Unit unit,
                            int lotTick, int hasteTicks, double tick, long now) {
        if (tick < lotTick - STIR) return;
        Vec3 urn = ArenaVenue.urn(side).m_82520_(0, 1, 0);
        float[] tint = tint(unit);
        boolean special = unit == EmberArenaKinds.Unit.KING
                || unit == EmberArenaKinds.Unit.KNIGHT
                || unit == EmberArenaKinds.Unit.GODFORGER;

        /* ---------- 阶段一：签前火环（lot-9 ~ lot+3） */
        if (tick < lotTick + 3) {
            // p rises from 0 at lotTick-9 to 1 at lotTick, and after lotTick glow falls linearly
            // over 3 ticks. With lotTick 100, tick 95.5 gives p 0.5 and glow 0.5; tick 101.5 gives
            // p 1 and glow 0.5; the block stops at 103.
            float p = (float) Mth.m_14008_((tick - (lotTick - STIR)) / (double) STIR, 0, 1);
            float glow = p * (tick < lotTick ? 1f : (float) Mth.m_14008_(1 - (tick - lotTick) / 3.0, 0, 1));
            double spin = tick * 0.55;
            // Three stacked arcs, 120° apart, each spanning 2 radians. Each layer rises 0.05 and
            // loses 0.08 of radius, so the top arc has radius 0.34 at 0.12 above the urn point.
            for (int s = 0; s < 3; s++) {
                double ang = spin + s * Math.PI * 2 / 3;
                arcFlat(buf, mat,
                        urn.f_82479_, urn.f_82480_ + 0.02 + s * 0.05, urn.f_82481_,
                        0.5 - s * 0.08, 0.07, ang, ang + 2.0, FIRE, 0.75f * glow);
            }
            disc(buf, mat, urn.f_82479_, urn.f_82480_ + 0.01, urn.f_82481_,
                    0.55, GOLD, 0.6f * glow);
            // As p grows, the column's top goes from 1.2 to 2.8 above the urn and its half-width
            // from 0.35 to 0.55.
            column(buf, mat, urn.f_82479_, urn.f_82480_,
                    urn.f_82480_ + 1.2 + 1.6 * p, urn.f_82481_, 0.35 + 0.2 * p, FIRE,
                    0.45f * glow);
        }

        /* ---------- 签出瞬间的爆散 */
        if (tick >= lotTick - 1 && tick < lotTick + 8) {
            // The burst lasts 9 ticks from lotTick-1; p runs from 0 to 1 across it and f=1-p fades
            // it. At lotTick+3.5, p=0.5: the white puff has radius 1.6 and alpha 0.8·0.25=0.2, and
            // the ring spans 1.8 to 2.1 at alpha 0.35. Squaring f makes the puff fade faster than
            // the ring.
            double p = Mth.m_14008_((tick - (lotTick - 1)) / 9.0, 0, 1);
            float f = (float) (1 - p);
            puff(buf, mat, urn.m_82520_(0, 0.4, 0), 0.8 + 1.6 * p, WHITE, 0.8f * f * f);
            ring(buf, mat, urn.f_82479_, urn.f_82480_ + 0.05, urn.f_82481_,
                    0.3 + 3.0 * p, 0.5 + 3.2 * p, tint, 0.7f * f);
            /* 十道朝相机的放射光线，自内向外扩散 */
            Plane pl = Plane.facing(urn.m_82520_(0, 0.5, 0));
            // The rays lie in a camera-facing plane half a block above the urn. Each starts 0.2
            // from the centre and reaches out to between 1.2 and 3.0 as p grows; the 0.3 offset
            // turns the whole set off the plane axes.
            for (int k = 0; k < 10; k++) {
                double a = Math.PI * 2 * k / 10 + 0.3;
                taper(buf, mat, pl.at(Math.cos(a) * 0.2, Math.sin(a) * 0.2),
                        pl.at(Math.cos(a) * (1.2 + 1.8 * p), Math.sin(a) * (1.2 + 1.8 * p)),
                        0.08, 0.02, tint, 0.7f * f);
            }
        }

        /* ---------- 阶段二：手中托起的符牌 */
        if (tick >= lotTick - 1 && tick < lotTick + hasteTicks + 2) {
            // rise eases the tablet in over 2.5 ticks from lotTick-1. fade starts half a tick
            // before the hand-off tick lotTick+hasteTicks and finishes 2 ticks later, where the
            // window ends. With lotTick 100 and hasteTicks 20, tick 120.75 gives fade 0.5, so the
            // fade term is 1-0.25=0.75.
            float rise = (float) Mth.m_14008_((tick - (lotTick - 1)) / 2.5, 0, 1);
            float fade = (float) Mth.m_14008_((tick - (lotTick + hasteTicks - 0.5)) / 2.5, 0, 1);
            // Special units get a 1.15 boost, so a can exceed 1; vertex clamps every final alpha
            // to the range 0..1.
            float a = (special ? 1.15f : 1f) * easeOut(rise) * (1f - fade * fade);
            float pose = rise * (1f - fade);
            // The tablet sits 0.35 in front of the side's hand point and lifts a further 0.15 as
            // rise reaches 1.
            Vec3 pos = ArenaCoaches.hand(side)
                    .m_82549_(ArenaCoaches.forward(side).m_82490_(0.35))
                    .m_82520_(0, 0.05 + 0.15 * rise, 0);
            // Tablets below 0.02 are skipped entirely, which saves their ray, ring, outline and
            // flame quads.
            if (a > 0.02f) {
                tablet(buf, mat, pos, unit, tint, a, pose, tick);
            }
        }

        /* 特殊单位额外升起两道光柱 */
        if (special && tick >= lotTick - 1 && tick < lotTick + hasteTicks + 24) {
            // The special columns ramp in over 3 ticks from lotTick-1 and fade over the 24 ticks
            // after the hand-off tick; at hand-off plus 12 ticks the fade term is 0.5.
            float f = (float) (Mth.m_14008_((tick - (lotTick - 1)) / 3.0, 0, 1) * Mth.m_14008_(1 - (tick - lotTick - hasteTicks) / 24.0, 0, 1));
            column(buf, mat, urn.f_82479_, urn.f_82480_ - 0.8, urn.f_82480_ + 40, urn.f_82481_, 0.7, tint, 0.38f * f);
            column(buf, mat, urn.f_82479_, urn.f_82480_ - 0.8, urn.f_82480_ + 50, urn.f_82481_, 0.3, WHITE, 0.7f * f);
        }

        /* ---------- 阶段三：飞向落点并落定 */
        long handOffAt = ArenaSeries.stageAt() + (lotTick + hasteTicks) * 50L;
        // handOffAt is in clock units at 50 per tick: with stage start S, lotTick 100 and
        // hasteTicks 20, the lot leaves the hand at S+6000, and until then the method ends here.
        if (now < handOffAt) return;

        // Once now is more than 600 units past birthAt, the landing mark is fully faded (age
        // reaches 1), so the method stops drawing it.
        long birthAt = ArenaEchoes.birthTime(ArenaEchoes.order(side, i));
        if (now > birthAt + 600) return;
        // The flight starts 0.2 above the same hand point the tablet used and ends 1.1 above the
        // unit's spot from ArenaEchoes.
        Vec3 hand = ArenaCoaches.hand(side)
                .m_82549_(ArenaCoaches.forward(side).m_82490_(0.35))
                .m_82520_(0, 0.2, 0);
        Vec3 pos = ArenaEchoes.spot(state, side, i);
        Vec3 tip = pos.m_82520_(0, 1.1, 0);
        // fly is the fraction of FLIGHT_MS elapsed since hand-off: 450 units after hand-off it is
        // 0.5.
        double fly = Mth.m_14008_((now - handOffAt) / (double) FLIGHT_MS, 0, 1);
        if (fly < 1) {
            Vec3 n = arc(hand, tip, fly);
            // The trail runs from the head back to where the head was 0.18 of the flight earlier,
            // clamped at the start. While the head is still flying, the method returns before any
            // landing shapes are drawn.
            taper(buf, mat, n, arc(hand, tip, Math.max(0, fly - 0.18)), 0.22, 0.02, tint, 0.85f);
            puff(buf, mat, n, special ? 0.75 : 0.5, tint, 0.9f);
            puff(buf, mat, n, 0.22, WHITE, 0.9f);
            return;
        }
        /* 落定：settle 控制淡入，age 随降生时间推进淡出 */
        float settle = (float) Mth.m_14008_((now - handOffAt - FLIGHT_MS) / 300.0, 0, 1);
        float age = (float) Mth.m_14008_((now - birthAt) / 600.0, 0, 1);
        float alpha = easeOut(settle) * (1f - age);
        double spin = tick * 0.04;
        double y = pos.f_82480_ + 0.04;
        // Special units get a larger mark (radius 1.25 against 0.9) and six orbiting arcs instead
        // of four. The inner ring sits at 0.62 of r, so for ordinary units it covers 0.558 to
        // 0.598.
        double r = special ? 1.25 : 0.9;
        ring(buf, mat, pos.f_82479_, y, pos.f_82481_, r - 0.06, r, tint, 0.8f * alpha);
        ring(buf, mat, pos.f_82479_, y, pos.f_82481_, r * 0.62, r * 0.62 + 0.04,
                tint, 0.55f * alpha);
        for (int k = 0; k < (special ? 6 : 4); k++) {
            double ang = spin + k * Math.PI * 2 / (special ? 6 : 4);
            arcFlat(buf, mat, pos.f_82479_, y + 0.01, pos.f_82481_,
                    r + 0.22, 0.05, ang, ang + 0.5, tint, 0.6f * alpha);
        }
        disc(buf, mat, pos.f_82479_, y, pos.f_82481_, r * 0.7, tint, 0.35f * alpha);

        // The floating head bobs by up to 0.08, with phase i so that neighbouring marks move out
        // of step; the thin column links the ground ring to the bobbing head.
        double bob = Math.sin(tick * 0.25 + i) * 0.08;
        puff(buf, mat, tip.m_82520_(0, bob, 0), 0.45 + 0.06 * Math.sin(tick * 0.6),
                tint, 0.75f * alpha);
        puff(buf, mat, tip.m_82520_(0, bob, 0), 0.16, WHITE, 0.85f * alpha);
        column(buf, mat, pos.f_82479_, y, tip.f_82480_ + bob, pos.f_82481_, 0.12,
                tint, 0.35f * alpha);
    }

    /** 符牌：放射光线、光环、牌面与描边、单位记号和顶上的火焰。 */
    private static void tablet(VertexConsumer buf, Matrix4f mat, Vec3 center,
                               EmberArenaKinds.Unit unit, float[] tint, float scale, float alpha, double tick) {
        // The tablet is built in a vertical, camera-facing plane around center, with every size
        // multiplied by scale; at scale 1 the face is 0.68 wide and 1.0 tall.
        Plane p = Plane.facing(center);
        double t = 0.34 * scale, h = 0.5 * scale;
        boolean special = special(unit);

        // The rays alternate between full and 0.7 length, start 0.3·scale from the centre and turn
        // with tick·0.05; special units get 18 rays, 1.3 times longer.
        int rays = special ? 18 : 12;
        for (int i = 0; i < rays; i++) {
            double ang = Math.PI * 2 * i / rays + tick * 0.05;
            double len = (i % 2 == 0 ? 1.0 : 0.7) * (special ? 1.3 : 1.0) * scale;
            taper(buf, mat, p.at(Math.cos(ang) * 0.3 * scale, Math.sin(ang) * 0.3 * scale),
                    p.at(Math.cos(ang) * len, Math.sin(ang) * len),
                    0.07 * scale, 0.01, tint, 0.5f * alpha);
        }

        planeRing(buf, mat, p, 0, 0, 0.6 * scale, 0.03 * scale, 0, Math.PI * 2, tint,
                0.6f * alpha);

        puff(buf, mat, center, 0.85 * scale, tint, 0.35f * alpha);

        /* 牌面与描边 */
        quad(buf, mat, p.at(-t, -h), p.at(t, -h), p.at(t, h), p.at(-t, h),
                tint, 0.22f * alpha);
        // The border lines use half-width 0.025·scale. The two inner bars at 0.86 of the
        // half-height use 0.6 of that width and the unit's tint instead of white.
        double e = 0.025 * scale;
        line(buf, mat, p, -t, -h, t, -h, e, WHITE, 0.9f * alpha);
        line(buf, mat, p, t, -h, t, h, e, WHITE, 0.9f * alpha);
        line(buf, mat, p, t, h, -t, h, e, WHITE, 0.9f * alpha);
        line(buf, mat, p, -t, h, -t, -h, e, WHITE, 0.9f * alpha);
        line(buf, mat, p, -t * 0.82, h * 0.86, t * 0.82, h * 0.86, e * 0.6, tint, 0.8f * alpha);
        line(buf, mat, p, -t * 0.82, -h * 0.86, t * 0.82, -h * 0.86, e * 0.6, tint, 0.8f * alpha);

        // The unit mark is sized 0.2·scale, so its shapes fit well inside the face, whose
        // half-height is 0.5·scale.
        sign(buf, mat, p, unit, 0.2 * scale, tint, alpha);

        /* 牌顶三簇火焰 */
        for (int i = 0; i < 3; i++) {
            // The flames stand at -0.6t, 0 and 0.6t on the top edge, each flickering with its own
            // phase (2.1 apart). Their heights range from 0.16 to 0.416 times scale.
            double x = (i - 1) * t * 0.6;
            double flick = 0.18 + 0.08 * Math.sin(tick * 0.9 + i * 2.1);
            taper(buf, mat, p.at(x, h), p.at(x, h + flick * scale * 1.6), 0.08 * scale, 0,
                    FIRE, 0.7f * alpha);
        }
    }

    /** 牌面中央的单位记号。 */
    private static void sign(VertexConsumer buf, Matrix4f mat, Plane p, EmberArenaKinds.Unit unit,
                             double size, float[] tint, float alpha) {
        // An arrow-form switch statement: a Unit constant with no case here draws no mark. tint's
        // switch expression, by contrast, stops compiling until every constant is covered.
        switch (unit) {
            // A seven-point outline fanned from a hub just below the centre, with peaks at 0.55, 1
            // and 0.55 times size.
            case KING -> fan(buf, mat, p, 0, -size * 0.1,
                    new double[]{-size, -size, -size * 0.5, 0, size * 0.5, size, size},
                    new double[]{-size * 0.7, size * 0.55, 0, size, 0, size * 0.55, -size * 0.7},
                    WHITE, 0.95f * alpha);
            // A ring from 40° to 320°, which leaves an 80° gap centred on the plane's positive
            // first axis; planeRing draws the 280° sweep in 37 segments.
            case YUESHEN, YUESHEN_SOLDIER -> planeRing(buf, mat, p, 0, 0, size * 0.62, size * 0.18,
                    Math.toRadians(40.0), Math.toRadians(320.0), WHITE, 0.95f * alpha);
            case HUGUAN, HUGUAN_SOLDIER -> fan(buf, mat, p, 0, size * 0.15,
                    new double[]{-size, -size * 0.45, 0, size * 0.45, size, 0},
                    new double[]{size, size * 0.35, size * 0.5, size * 0.35, size, -size},
                    WHITE, 0.95f * alpha);
            case JINJUN, JINJUN_SOLDIER -> fan(buf, mat, p, 0, 0.1 * size,
                    new double[]{-size * 0.85, size * 0.85, size * 0.85, 0, -size * 0.85},
                    new double[]{size, size, -size * 0.15, -size, -size * 0.15},
                    WHITE, 0.95f * alpha);
            // Five discs of radius 0.42·size are spaced around a circle of radius 0.5·size,
            // starting straight up. Adjacent centres are about 0.59·size apart, so neighbouring
            // discs overlap. A tinted centre disc is drawn last, on top.
            case KNIGHT -> {
                for (int k = 0; k < 5; k++) {
                    double a = Math.PI / 2 + k * Math.PI * 2 / 5;
                    planeDisc(buf, mat, p, Math.cos(a) * size * 0.5, Math.sin(a) * size * 0.5,
                            size * 0.42, WHITE, 0.9f * alpha);
                }
                planeDisc(buf, mat, p, 0, 0, size * 0.3, tint, alpha);
            }
            // An open ring from 35° to 290°, plus a four-point shape fanned from the centre.
            case GODFORGER -> {
                planeRing(buf, mat, p, 0, 0, size * 0.8, size * 0.15,
                        Math.toRadians(35.0), Math.toRadians(290.0), WHITE, 0.95f * alpha);
                fan(buf, mat, p, 0, 0,
                        new double[]{-size * 0.55, 0, size * 0.55, 0},
                        new double[]{0, size, -size * 0.1, -size},
                        WHITE, alpha);
            }
        }
    }

    /** 赞助者火印：聚拢、冲击、光柱、地面法阵与席侧的神印。 */
    private static void sponsor(VertexConsumer buf, Matrix4f mat, EmberArenaKinds.Side side,
                                EmberArenaKinds.Sponsor god, int brand, double tick) {
        // Active from GATHER ticks before the brand tick until BURN+FADE ticks after it; with
        // brand 300 that is ticks 290 to 530.
        if (tick < brand - GATHER || tick > brand + BURN + FADE) return;
        float[] tint = tint(god);
        Vec3 urn = ArenaVenue.urn(side).m_82520_(0, 1, 0);
        Vec3 coach = ArenaVenue.coach(side);
        if (tick < brand) {
            /* 聚拢：光线从四周收向签盒 */
            float p = (float) Mth.m_14008_((tick - (brand - GATHER)) / (double) GATHER, 0, 1);
            puff(buf, mat, urn.m_82520_(0, 0.2, 0), 0.6 + 0.8 * p, WHITE, 0.7f * p);
            for (int k = 0; k < 12; k++) {
                double ang = k * Math.PI * 2 / 12 + tick * 0.1;
                double reach = 3.0 * (1 - p) + 0.4;
                taper(buf, mat,
                        urn.m_82520_(Math.cos(ang) * reach, 0.3 + 0.4 * Math.sin(ang * 3), Math.sin(ang) * reach),
                        urn, 0.05, 0, tint, 0.6f * p);
            }
            return;
        }
        double age = tick - brand;
        // flash decays over 14 ticks and grow eases in over 8. After BURN, alpha fades over FADE:
        // at age 210, alpha = 1·(1-20/40) = 0.5.
        float flash = (float) Mth.m_14008_(1 - age / 14.0, 0, 1);
        float grow = easeOut((float) Mth.m_14008_(age / 8.0, 0, 1));
        float alpha = grow * (age > BURN ? (float) Mth.m_14008_(1 - (age - BURN) / (double) FADE, 0, 1) : 1f);
        if (flash > 0f) {
            puff(buf, mat, urn.m_82520_(0, 0.8, 0), 2.0 + 4.0 * (1f - flash), WHITE, 0.9f * flash * flash);
            double spread = 1.0 - flash;
            // spread is 1-flash. Over the flash, the tinted shock ring expands from 1.0–1.6 to
            // 15.0–16.6 and the white ring from 0.6–0.8 to 9.6–10.0.
            ring(buf, mat, urn.f_82479_, urn.f_82480_ - 0.9, urn.f_82481_,
                    1.0 + 14.0 * spread, 1.6 + 15.0 * spread, tint, 0.75f * flash);
            ring(buf, mat, urn.f_82479_, urn.f_82480_ - 0.9, urn.f_82481_,
                    0.6 + 9.0 * spread, 0.8 + 9.2 * spread, WHITE, 0.6f * flash);
        }
        // beam keeps 45% of alpha once the flash is over and adds up to 55% during it. The tinted
        // column reaches 70 above the urn point, the white core 90, and both are wider while flash
        // is high.
        float beam = alpha * (0.45f + 0.55f * flash);
        column(buf, mat, urn.f_82479_, urn.f_82480_ - 0.5, urn.f_82480_ + 70, urn.f_82481_,
                1.6 + 1.4 * flash, tint, 0.5f * beam);
        column(buf, mat, urn.f_82479_, urn.f_82480_ - 0.5, urn.f_82480_ + 90, urn.f_82481_,
                0.35 + 0.4 * flash, WHITE, 0.85f * beam);

        /* 签盒与教练之间的地面法阵 */
        double y = coach.f_82480_ - 0.42;
        // The ground circle is centred halfway between coach and urn, 0.42 below the coach height,
        // and its spokes turn slowly with tick·0.012.
        double cx = (coach.f_82479_ + urn.f_82479_) / 2.0;
        double cz = (coach.f_82481_ + urn.f_82481_) / 2.0;
        double spin = tick * 0.012;
        ring(buf, mat, cx, y, cz, 3.9, 4.05, tint, 0.75f * alpha);
        ring(buf, mat, cx, y, cz, 3.2, 3.26, tint, 0.55f * alpha);
        for (int k = 0; k < 24; k++) {
            double ang = spin + k * Math.PI * 2 / 24;
            // Every third spoke (8 of the 24) starts further in, at 3.28 instead of 3.45, reaching
            // almost to the inner ring at 3.2–3.26.
            double inner = k % 3 == 0 ? 3.28 : 3.45;
            flat(buf, mat, new Vec3(cx + Math.cos(ang) * inner, y, cz + Math.sin(ang) * inner),
                    new Vec3(cx + Math.cos(ang) * 3.88, y, cz + Math.sin(ang) * 3.88),
                    0.04, tint, 0.7f * alpha);
        }
        for (int k = 0; k < 6; k++) {
            // The outer six arcs turn twice as fast as the spokes, in the opposite direction.
            double ang = -spin * 2 + k * Math.PI / 3;
            arcFlat(buf, mat, cx, y + 0.01, cz, 4.6, 0.08, ang, ang + 0.6, tint, 0.5f * alpha);
        }

        // The sign bobs by up to 0.05 and its size grows from 0.87 to 1.45 as grow reaches 1.
        Vec3 at = signAt(side).m_82520_(0, 0.05 * Math.sin(tick * 0.05), 0);
        Plane p = Plane.facing(at);
        double size = 1.45 * (0.6 + 0.4 * grow);
        puff(buf, mat, at, size * 1.5, tint, 0.28f * alpha);
        godSign(buf, mat, p, god, size, tint, alpha, tick);
    }

    /** 神印悬挂位置：场地中线向本席一侧外推，高度取教练头部。 */
    private static Vec3 signAt(EmberArenaKinds.Side side) {
        // The first coordinate is the venue middle moved 58.75 toward this side (minus for left,
        // plus for right); the other two come from the coach head, lifted 0.15.
        Vec3 head = ArenaCoaches.head(side);
        return new Vec3(ArenaVenue.middle().f_82479_ + sign(side) * 58.75, head.f_82480_ + 0.15, head.f_82481_);
    }

    /** 各赞助者的神印图案。 */
    private static void godSign(VertexConsumer buf, Matrix4f mat, Plane p, EmberArenaKinds.Sponsor god,
                                double size, float[] tint, float alpha, double tick) {
        // Line width w scales with the sign size, and every variant sits inside the shared outer
        // ring of radius 1.08·size.
        double w = size * 0.035;
        double spin = tick * 0.01;
        planeRing(buf, mat, p, 0, 0, size * 1.08, w, 0, Math.PI * 2, tint, 0.55f * alpha);
        // A switch statement: a Sponsor constant without a case here gets only the outer ring.
        switch (god) {
            case FATHER -> {
                planeDisc(buf, mat, p, 0, 0, size * 0.32, WHITE, 0.95f * alpha);
                planeRing(buf, mat, p, 0, 0, size * 0.42, w * 1.4, 0, Math.PI * 2, tint, 0.9f * alpha);
                // 16 spikes start at radius 0.5·size. The even ones are white and reach 1.0·size;
                // the odd ones are tinted and reach 0.72·size.
                for (int k = 0; k < 16; k++) {
                    taperIn(buf, mat, p, spin + k * Math.PI * 2 / 16, size * 0.5,
                            k % 2 == 0 ? size * 1.0 : size * 0.72, w * 3.2,
                            k % 2 == 0 ? WHITE : tint, 0.9f * alpha);
                }
            }
            case MOTHER -> {
                double petal = size * 0.33;
                planeRing(buf, mat, p, 0, 0, petal, w, 0, Math.PI * 2, WHITE, 0.85f * alpha);
                // Six tinted rings of radius petal are centred on a circle of that same radius, so
                // each passes through the centre and reaches out to 2·petal, where the outer ring
                // touches them all.
                for (int k = 0; k < 6; k++) {
                    double a = spin + k * Math.PI / 3;
                    planeRing(buf, mat, p, Math.cos(a) * petal, Math.sin(a) * petal, petal, w, 0,
                            Math.PI * 2, tint, 0.8f * alpha);
                }
                planeRing(buf, mat, p, 0, 0, petal * 2, w * 1.2, 0, Math.PI * 2, tint, 0.85f * alpha);
                line(buf, mat, p, 0, -size * 0.15, 0, size * 0.35, w * 1.3, WHITE, 0.95f * alpha);
                leaf(buf, mat, p, 0, size * 0.18, size * 0.2, 1, WHITE, 0.9f * alpha);
                leaf(buf, mat, p, 0, size * 0.26, size * 0.16, -1, WHITE, 0.9f * alpha);
            }
            case WATCHER -> {
                eyelid(buf, mat, p, size, 1, w * 1.4, WHITE, 0.95f * alpha);
                eyelid(buf, mat, p, size, -1, w * 1.4, WHITE, 0.95f * alpha);
                planeRing(buf, mat, p, 0, 0, size * 0.34, w * 1.6, 0, Math.PI * 2, tint, 0.95f * alpha);
                // The centre disc sways sideways by up to 0.06·size on a slow sine of tick.
                planeDisc(buf, mat, p, Math.sin(tick * 0.03) * size * 0.06, 0, size * 0.16, WHITE, alpha);
                for (int k = 0; k < 8; k++) {
                    taperIn(buf, mat, p, -spin + k * Math.PI * 2 / 8 + Math.PI / 8,
                            size * 0.7, size * 1.0, w * 1.6, tint, 0.6f * alpha);
                }
            }
            case PERFECT -> {
                double tall = size * 0.92;
                double wide = size * 0.56;
                // Two nested diamonds: the outer one at full size in white, the inner one at 0.6
                // in the tint. Comparing s exactly with 1.0 works because s comes straight from
                // the literal array.
                for (double s : new double[]{1.0, 0.6}) {
                    double ty = tall * s;
                    double tx = wide * s;
                    float[] c = s == 1.0 ? WHITE : tint;
                    line(buf, mat, p, 0, ty, tx, 0, w * 1.4, c, 0.95f * alpha);
                    line(buf, mat, p, tx, 0, 0, -ty, w * 1.4, c, 0.95f * alpha);
                    line(buf, mat, p, 0, -ty, -tx, 0, w * 1.4, c, 0.95f * alpha);
                    line(buf, mat, p, -tx, 0, 0, ty, w * 1.4, c, 0.95f * alpha);
                }
                planeDisc(buf, mat, p, 0, 0, size * 0.12, WHITE, alpha);
                taper(buf, mat, p.at(0, tall), p.at(0, size * 1.5), w * 2, 0, WHITE, 0.8f * alpha);
                taper(buf, mat, p.at(0, -tall), p.at(0, -size * 1.5), w * 2, 0, WHITE, 0.8f * alpha);
                taper(buf, mat, p.at(wide, 0), p.at(size * 1.2, 0), w * 2, 0, tint, 0.7f * alpha);
                taper(buf, mat, p.at(-wide, 0), p.at(-size * 1.2, 0), w * 2, 0, tint, 0.7f * alpha);
            }
        }
    }

    /**
     * Returns a new array on each call; onTick also uses it for dust colours. The switch
     * expression must cover every Unit constant, so a new constant will not compile until it has a
     * colour.
     */
    static float[] tint(EmberArenaKinds.Unit u) {
        return switch (u) {
            case KING -> new float[]{1.0f, 0.42f, 0.16f};
            case YUESHEN, YUESHEN_SOLDIER -> new float[]{0.5f, 0.76f, 1.0f};
            case HUGUAN, HUGUAN_SOLDIER -> new float[]{1.0f, 0.42f, 0.48f};
            case JINJUN, JINJUN_SOLDIER -> new float[]{1.0f, 0.74f, 0.25f};
            case KNIGHT -> new float[]{1.0f, 0.36f, 0.5f};
            case GODFORGER -> new float[]{0.68f, 0.42f, 1.0f};
        };
    }

    /**
     * Same pattern for sponsors: a new array per call, with every constant required by the switch
     * expression.
     */
    private static float[] tint(EmberArenaKinds.Sponsor s) {
        return switch (s) {
            case FATHER -> new float[]{1.0f, 0.80f, 0.40f};
            case MOTHER -> new float[]{0.60f, 0.92f, 0.50f};
            case WATCHER -> new float[]{1.0f, 0.18f, 0.14f};
            case PERFECT -> new float[]{0.98f, 0.96f, 0.92f};
        };
    }

    /**
     * The gate shared by both handlers: a packet must exist, it must be in the DRAW stage, and
     * ArenaCoaches.shown() must be true.
     */
    private static boolean drawing(EmberTournamentPacket p) {
        return p != null && p.stage() == EmberArenaKinds.Stage.DRAW
                && ArenaCoaches.shown();
    }

    /**
     * Gives ticks since the stage start at 50 clock units per tick, so 1,500 units make 30.0.
     * partialTick is never read, which is why onTick can pass 0.
     */
    private static double drawTick(float partialTick) {
        return (Util.m_137550_() - ArenaSeries.stageAt()) / 50.0;
    }

    /**
     * Maps the packet's integer onto a Unit with floorMod, so out-of-range values wrap instead of
     * throwing: with n constants, n+1 maps to index 1 and -1 to the last constant.
     */
    private static EmberArenaKinds.Unit unit(List<Integer> units, int i) {
        return EmberArenaKinds.Unit.values()[Math.floorMod(units.get(i),
                EmberArenaKinds.Unit.values().length)];
    }

    private static boolean special(EmberArenaKinds.Unit u) {
        return u == EmberArenaKinds.Unit.KING
                || u == EmberArenaKinds.Unit.KNIGHT
                || u == EmberArenaKinds.Unit.GODFORGER;
    }

    /** 本席有效的赞助者序号：序号在范围内、属于当前回合且本席有单位，否则为 -1。 */
    private static int sponsorOf(EmberTournamentPacket p, EmberArenaKinds.Side side) {
        // Left and right read separate fields. The round check keeps a sponsor from an earlier
        // round from being drawn, and both callers index Sponsor.values() with the result,
        // skipping only -1.
        int s = side == EmberArenaKinds.Side.LEFT ? p.sponsorLeft() : p.sponsorRight();
        int round = side == EmberArenaKinds.Side.LEFT ? p.sponsorRoundLeft() : p.sponsorRoundRight();
        List<Integer> units = side == EmberArenaKinds.Side.LEFT ? p.left() : p.right();
        return s >= 0 && s < EmberArenaKinds.Sponsor.values().length && round == p.round() && !units.isEmpty()
                ? s : -1;
    }

    /* ---------- 几何 ---------- */

    private static final class Plane {

        /**
         * c is the plane origin, r the horizontal first axis and u the fixed world up; at(x, y)
         * returns c + x·r + y·u.
         */
        final Vec3 c;
        final Vec3 r;
        final Vec3 u;

        Plane(Vec3 c, Vec3 r, Vec3 u) {
            this.c = c;
            this.r = r;
            this.u = u;
        }

        static Plane facing(Vec3 at) {
            // Only the horizontal offset to the camera is used, so the plane stays vertical and
            // turns only about the up axis. When the camera is almost straight above, the offset
            // is near zero and (1, 0, 0) is used instead.
            Vec3 d = new Vec3(camera.f_82479_ - at.f_82479_, 0,
                    camera.f_82481_ - at.f_82481_);
            Vec3 r = d.m_82556_() < 1.0E-6 ? new Vec3(1, 0, 0)
                    : new Vec3(0, 1, 0).m_82537_(d).m_82541_();
            return new Plane(at, r, new Vec3(0, 1, 0));
        }

        Vec3 at(double x, double y) {
            return c.m_82549_(r.m_82490_(x)).m_82549_(u.m_82490_(y));
        }
    }

    /**
     * Cubic ease-out on a clamped t: 0.5 gives 0.875, so effects reach most of their strength
     * early.
     */
    private static float easeOut(float t) {
        t = Mth.m_14036_(t, 0, 1);
        return 1 - (1 - t) * (1 - t) * (1 - t);
    }

    /**
     * The blend factor passed to m_165921_ is the smoothstep of t (0.104 at t=0.2, 0.5 at t=0.5).
     * The lift is sin(tπ) times 0.28 of a.m_82554_(b), which is zero at both ends and highest at
     * t=0.5.
     */
    private static Vec3 arc(Vec3 a, Vec3 b, double t) {
        return a.m_165921_(b, t * t * (3 - 2 * t))
                .m_82520_(0, Math.sin(t * Math.PI) * a.m_82554_(b) * 0.28, 0);
    }

    /* ---------- 基元 ---------- */

    private static void vertex(VertexConsumer buf, Matrix4f mat, double x, double y, double z,
                               float[] tint, float a) {
        // Alpha is clamped to 0..1 here for every vertex, so callers may pass products above 1,
        // such as the 1.15 special boost.
        buf.m_252986_(mat, (float) x, (float) y, (float) z)
                .m_85950_(tint[0], tint[1], tint[2], Mth.m_14036_(a, 0, 1))
                .m_5752_();
    }

    private static void vertex(VertexConsumer buf, Matrix4f mat, Vec3 v, float[] tint, float a) {
        vertex(buf, mat, v.f_82479_, v.f_82480_, v.f_82481_, tint, a);
    }

    /**
     * Four vertices make one quad in GLOW's QUADS mode; helpers that need a triangle repeat one
     * vertex, as fan, taperIn, planeDisc, disc and puff do.
     */
    private static void quad(VertexConsumer buf, Matrix4f mat,
                             Vec3 a, Vec3 b, Vec3 c, Vec3 d, float[] tint, float al) {
        vertex(buf, mat, a, tint, al);
        vertex(buf, mat, b, tint, al);
        vertex(buf, mat, c, tint, al);
        vertex(buf, mat, d, tint, al);
    }

    /** 扇形多边形：以 (hub, hubY) 为中心，依次连接 x[i], y[i] 各顶点。 */
    private static void fan(VertexConsumer buf, Matrix4f mat, Plane p,
                            double hub, double hubY, double[] x, double[] y, float[] tint, float a) {
        // Each pair of consecutive outline points, wrapping from the last back to the first, forms
        // a quad hub–p[i]–p[j]–hub, which draws as a triangle from the hub.
        Vec3 o = p.at(hub, hubY);
        for (int i = 0; i < x.length; i++) {
            int j = (i + 1) % x.length;
            quad(buf, mat, o, p.at(x[i], y[i]), p.at(x[j], y[j]), o, tint, a);
        }
    }

    /** 平面内的线段，中心满 α、两侧边缘 0.25α。 */
    private static void line(VertexConsumer buf, Matrix4f mat, Plane p,
                             double u0, double v0, double u1, double v1, double width, float[] tint,
                             float alpha) {
        Vec3 a = p.at(u0, v0);
        Vec3 b = p.at(u1, v1);
        // The offset lies in the plane, across the segment; a zero-length segment is skipped. Two
        // quads are emitted, one on each side, each fading from full alpha on the segment to 0.25
        // alpha at width away.
        Vec3 d = b.m_82546_(a).m_82537_(p.r.m_82537_(p.u));
        if (d.m_82556_() < 1.0E-10) {
            return;
        }
        Vec3 o = d.m_82541_().m_82490_(width);
        vertex(buf, mat, a.m_82549_(o), tint, alpha * 0.25f);
        vertex(buf, mat, b.m_82549_(o), tint, alpha * 0.25f);
        vertex(buf, mat, b, tint, alpha);
        vertex(buf, mat, a, tint, alpha);
        vertex(buf, mat, a, tint, alpha);
        vertex(buf, mat, b, tint, alpha);
        vertex(buf, mat, b.m_82546_(o), tint, alpha * 0.25f);
        vertex(buf, mat, a.m_82546_(o), tint, alpha * 0.25f);
    }

    /** 径向尖刺：内端宽 2×halfWidth，外端收成尖。 */
    private static void taperIn(VertexConsumer buf, Matrix4f mat, Plane p,
                                double angle, double inR, double outR, double halfWidth, float[] tint,
                                float alpha) {
        // The two base points sit ±halfWidth across the radial direction at inR; repeating the tip
        // closes the quad as a triangle.
        double cx = Math.cos(angle), sy = Math.sin(angle);
        Vec3 n0 = p.at(cx * inR - sy * halfWidth, sy * inR + cx * halfWidth);
        Vec3 n1 = p.at(cx * inR + sy * halfWidth, sy * inR - cx * halfWidth);
        Vec3 tip = p.at(cx * outR, sy * outR);
        quad(buf, mat, n0, n1, tip, tip, tint, alpha);
    }

    /** 眼睑弧线：横向 -open..open，side=+1 向上拱、-1 向下拱。 */
    private static void eyelid(VertexConsumer buf, Matrix4f mat, Plane p,
                               double open, int side, double width, float[] tint, float alpha) {
        // 18 segments trace a parabola. At plane x = u·open the height is side·0.48·open·(1-u²),
        // so the curve meets the axis at ±open and peaks at 0.48·open in the middle.
        int segs = 18;
        for (int s = 0; s < segs; s++) {
            double u0 = -1 + 2.0 * s / segs;
            double u1 = -1 + 2.0 * (s + 1) / segs;
            line(buf, mat, p,
                    u0 * open, side * (1 - u0 * u0) * open * 0.48,
                    u1 * open, side * (1 - u1 * u1) * open * 0.48,
                    width, tint, alpha);
        }
    }

    /** 叶片：dir=±1 决定向右或向左展开 size。 */
    private static void leaf(VertexConsumer buf, Matrix4f mat, Plane p,
                             double x, double y, double size, int dir, float[] tint, float alpha) {
        // The hub sits halfway along the leaf, slightly raised, and the four outline points run
        // from the base out to dir·size and back along a lower edge.
        fan(buf, mat, p, x + dir * size * 0.5, y + size * 0.15,
                new double[]{x, x + dir * size * 0.5, x + dir * size, x + dir * size * 0.5},
                new double[]{y, y + size * 0.35, y + size * 0.2, y - size * 0.05},
                tint, alpha);
    }

    /** 平面内的圆环弧带，整圈约 48 段，至少 6 段。 */
    private static void planeRing(VertexConsumer buf, Matrix4f mat, Plane p,
                                  double cu, double cv, double radius, double halfWidth,
                                  double aFrom, double aTo, float[] tint, float alpha) {
        // The segment count scales with the swept angle: 48 for a full turn, 37 for a 280° sweep,
        // and never fewer than 6. Each segment is a quad between radius-halfWidth and
        // radius+halfWidth.
        int segs = Math.max(6, (int) (Math.abs(aTo - aFrom) / (Math.PI * 2) * 48));
        for (int s = 0; s < segs; s++) {
            double a0 = aFrom + (aTo - aFrom) * s / segs;
            double a1 = aFrom + (aTo - aFrom) * (s + 1) / segs;
            Vec3 n0 = p.at(cu + Math.cos(a0) * (radius - halfWidth), cv + Math.sin(a0) * (radius - halfWidth));
            Vec3 n1 = p.at(cu + Math.cos(a0) * (radius + halfWidth), cv + Math.sin(a0) * (radius + halfWidth));
            Vec3 n2 = p.at(cu + Math.cos(a1) * (radius + halfWidth), cv + Math.sin(a1) * (radius + halfWidth));
            Vec3 n3 = p.at(cu + Math.cos(a1) * (radius - halfWidth), cv + Math.sin(a1) * (radius - halfWidth));
            quad(buf, mat, n0, n1, n2, n3, tint, alpha);
        }
    }

    /** 平面内的实心圆盘：中心满 α、周沿 0.85α。 */
    private static void planeDisc(VertexConsumer buf, Matrix4f mat, Plane p,
                                  double cu, double cv, double radius, float[] tint, float alpha) {
        // 20 wedges, each a quad with the centre repeated so it draws as a triangle.
        int segs = 20;
        Vec3 cen = p.at(cu, cv);
        for (int s = 0; s < segs; s++) {
            double a0 = Math.PI * 2 * s / segs;
            double a1 = Math.PI * 2 * (s + 1) / segs;
            vertex(buf, mat, cen, tint, alpha);
            vertex(buf, mat, p.at(cu + Math.cos(a0) * radius, cv + Math.sin(a0) * radius), tint, alpha * 0.85f);
            vertex(buf, mat, p.at(cu + Math.cos(a1) * radius, cv + Math.sin(a1) * radius), tint, alpha * 0.85f);
            vertex(buf, mat, cen, tint, alpha);
        }
    }

    /** 水平长条：沿水平法向向两侧各铺 halfWidth。 */
    private static void flat(VertexConsumer buf, Matrix4f mat, Vec3 a, Vec3 b, double halfWidth,
                             float[] tint, float alpha) {
        Vec3 d = b.m_82546_(a);
        // The side offset is the segment direction turned 90° in the horizontal plane, so the
        // strip lies flat at its endpoints' height. A segment with no horizontal extent has no
        // such direction and is skipped.
        Vec3 s = new Vec3(-d.f_82481_, 0, d.f_82479_);
        if (s.m_82556_() < 1.0E-10) {
            return;
        }
        Vec3 o = s.m_82541_().m_82490_(halfWidth);
        quad(buf, mat, a.m_82549_(o), b.m_82549_(o), b.m_82546_(o), a.m_82546_(o), tint, alpha);
    }

    /**
     * 48 quads between radii r0 and r1, at constant alpha across the band.
     */
    private static void ring(VertexConsumer buf, Matrix4f mat, double cx, double y, double cz,
                             double r0, double r1, float[] tint, float alpha) {
        int segs = 48;
        for (int i = 0; i < segs; i++) {
            double a0 = Math.PI * 2 * i / segs;
            double a1 = Math.PI * 2 * (i + 1) / segs;
            vertex(buf, mat, cx + Math.cos(a0) * r0, y, cz + Math.sin(a0) * r0, tint, alpha);
            vertex(buf, mat, cx + Math.cos(a0) * r1, y, cz + Math.sin(a0) * r1, tint, alpha);
            vertex(buf, mat, cx + Math.cos(a1) * r1, y, cz + Math.sin(a1) * r1, tint, alpha);
            vertex(buf, mat, cx + Math.cos(a1) * r0, y, cz + Math.sin(a1) * r0, tint, alpha);
        }
    }

    /** 水平弧片：α 沿弧从 0 渐增到 alpha。 */
    private static void arcFlat(VertexConsumer buf, Matrix4f mat, double cx, double y, double cz,
                                double radius, double half, double from, double to,
                                float[] tint, float alpha) {
        // 40 segments per full turn with a minimum of 2: the 2-radian fire arcs get 12, and the
        // 0.5- and 0.6-radian arcs get 3. Alpha ramps from 0 at the start angle up to alpha at the
        // end angle.
        int segs = Math.max(2, (int) (Math.abs(to - from) / (Math.PI * 2) * 40));
        for (int i = 0; i < segs; i++) {
            double a0 = from + (to - from) * i / segs;
            double a1 = from + (to - from) * (i + 1) / segs;
            float a = alpha * i / segs,
                    b = alpha * (i + 1) / segs;
            vertex(buf, mat, cx + Math.cos(a0) * (radius - half), y, cz + Math.sin(a0) * (radius - half), tint, a);
            vertex(buf, mat, cx + Math.cos(a0) * radius, y, cz + Math.sin(a0) * radius, tint, a);
            vertex(buf, mat, cx + Math.cos(a1) * radius, y, cz + Math.sin(a1) * radius, tint, b);
            vertex(buf, mat, cx + Math.cos(a1) * (radius - half), y, cz + Math.sin(a1) * (radius - half), tint, b);
        }
    }

    /** 水平圆盘：中心 α→周沿 0。 */
    private static void disc(VertexConsumer buf, Matrix4f mat, double cx, double y, double cz,
                             double radius, float[] tint, float alpha) {
        // 24 wedges with full alpha at the centre and 0 on the rim, which gives a radial fade.
        int segs = 24;
        for (int i = 0; i < segs; i++) {
            double a0 = Math.PI * 2 * i / segs;
            double a1 = Math.PI * 2 * (i + 1) / segs;
            vertex(buf, mat, cx, y, cz, tint, alpha);
            vertex(buf, mat, cx + Math.cos(a0) * radius, y, cz + Math.sin(a0) * radius, tint, 0);
            vertex(buf, mat, cx + Math.cos(a1) * radius, y, cz + Math.sin(a1) * radius, tint, 0);
            vertex(buf, mat, cx, y, cz, tint, alpha);
        }
    }

    /** 竖直光柱 y0→y1：仅底部中线为 α，其余为 0；水平朝向相机。 */
    private static void column(VertexConsumer buf, Matrix4f mat, double x, double y0, double y1,
                               double z, double halfWidth, float[] tint, float alpha) {
        // The half-width offset is horizontal and perpendicular to the direction to the camera, so
        // the two quads face the viewer. Only the base centre vertex is opaque, so the beam fades
        // both upward and sideways. A camera directly above falls back to a fixed axis.
        Vec3 d = new Vec3(camera.f_82479_ - x, 0, camera.f_82481_ - z);
        Vec3 s = d.m_82556_() < 1.0E-6 ? new Vec3(halfWidth, 0, 0)
                : new Vec3(-d.f_82481_, 0, d.f_82479_).m_82541_().m_82490_(halfWidth);
        vertex(buf, mat, x - s.f_82479_, y0, z - s.f_82481_, tint, 0);
        vertex(buf, mat, x, y0, z, tint, alpha);
        vertex(buf, mat, x, y1, z, tint, 0);
        vertex(buf, mat, x - s.f_82479_, y1, z - s.f_82481_, tint, 0);
        vertex(buf, mat, x, y0, z, tint, alpha);
        vertex(buf, mat, x + s.f_82479_, y0, z + s.f_82481_, tint, 0);
        vertex(buf, mat, x + s.f_82479_, y1, z + s.f_82481_, tint, 0);
        vertex(buf, mat, x, y1, z, tint, 0);
    }

    /** 朝向相机的渐尖光带 a→b：a 端宽 wa、b 端宽 wb，α 自 a 向 b 衰减。 */
    private static void taper(VertexConsumer buf, Matrix4f mat, Vec3 a, Vec3 b, double wa, double wb,
                              float[] tint, float alpha) {
        // The half-widths are laid across the a–b direction and the line of sight from the
        // midpoint, so the band faces the camera; if the two are parallel, world up is used. Alpha
        // is full at a, 0.15 of it at b, and 0 on the outer edges.
        Vec3 toCam = camera.m_82546_(a.m_165921_(b, 0.5));
        Vec3 side = b.m_82546_(a).m_82537_(toCam);
        if (side.m_82556_() < 1.0E-8) {
            side = new Vec3(0, 1, 0);
        }
        Vec3 n = side.m_82541_();
        Vec3 s0 = n.m_82490_(wa), s1 = n.m_82490_(wb);
        vertex(buf, mat, a.m_82549_(s0), tint, 0);
        vertex(buf, mat, b.m_82549_(s1), tint, 0);
        vertex(buf, mat, b, tint, alpha * 0.15f);
        vertex(buf, mat, a, tint, alpha);
        vertex(buf, mat, a, tint, alpha);
        vertex(buf, mat, b, tint, alpha * 0.15f);
        vertex(buf, mat, b.m_82546_(s1), tint, 0);
        vertex(buf, mat, a.m_82546_(s0), tint, 0);
    }

    /** 朝向相机的光团：中心 α→周沿 0。 */
    private static void puff(VertexConsumer buf, Matrix4f mat, Vec3 c, double radius,
                             float[] tint, float alpha) {
        // The disc is built across the view direction through c, with its first axis taken from
        // world up, or (1, 0, 0) when the view is vertical. 14 wedges fade from alpha at the
        // centre to 0 at radius.
        Vec3 n = camera.m_82546_(c);
        Vec3 u = new Vec3(0, 1, 0).m_82537_(n);
        if (u.m_82556_() < 1.0E-6) {
            u = new Vec3(1, 0, 0);
        }
        u = u.m_82541_();
        Vec3 v = n.m_82537_(u).m_82541_();
        int segs = 14;
        for (int i = 0; i < segs; i++) {
            double a0 = Math.PI * 2 * i / segs;
            double a1 = Math.PI * 2 * (i + 1) / segs;
            Vec3 p0 = c.m_82549_(u.m_82490_(Math.cos(a0) * radius)).m_82549_(v.m_82490_(Math.sin(a0) * radius));
            Vec3 p1 = c.m_82549_(u.m_82490_(Math.cos(a1) * radius)).m_82549_(v.m_82490_(Math.sin(a1) * radius));
            vertex(buf, mat, c, tint, alpha);
            vertex(buf, mat, p0, tint, 0);
            vertex(buf, mat, p1, tint, 0);
            vertex(buf, mat, c, tint, alpha);
        }
    }

    /* ---------- 粒子与音效 ---------- */

    @SubscribeEvent
    public static void onTick(TickEvent.ClientTickEvent event) {
        // Runs at the END phase of each client tick, behind the same gate as render plus the
        // m_91104_() check. The FIRED reset must come before any FIRED.add, so that keys left from
        // an earlier draw stage never block this stage's effects.
        if (event.phase != TickEvent.Phase.END) return;
        Minecraft mc = Minecraft.m_91087_();
        EmberTournamentPacket state = ArenaSeries.state();
        if (mc.f_91073_ == null || mc.m_91104_() || !drawing(state)) return;
        // 进入新阶段时重置一次性效果的记录
        if (FIRED_FOR != ArenaSeries.stageAt()) {
            FIRED_FOR = ArenaSeries.stageAt();
            FIRED.clear();
        }
        // drawTick ignores its argument, so passing 0 gives the same tick value render computes.
        double tick = drawTick(0);
        ArenaDrawTimeline plan = ArenaSeries.plan();
        RandomSource random = mc.f_91073_.f_46441_;
        for (EmberArenaKinds.Side side : EmberArenaKinds.Side.values()) {
            List<Integer> units = side == EmberArenaKinds.Side.LEFT
                    ? state.left() : state.right();
            Vec3 urn = ArenaVenue.urn(side).m_82520_(0, 1, 0);
            for (int i = 0; i < units.size(); i++) {
                int lotTick = plan.lot(side.ordinal(), i);
                EmberArenaKinds.Unit unit = unit(units, i);
                // During the 9 stir ticks, whenever random.m_188499_() is true, a flame spawns on
                // a 0.4 circle around the urn. Its velocity runs along the circle at 0.06 while
                // rising 0.08.
                if (tick >= lotTick - STIR && tick < lotTick && random.m_188499_()) {
                    for (int n = 0; n < 1; n++) {
                        double a = random.m_188500_() * Math.PI * 2;
                        mc.f_91073_.m_7106_(ParticleTypes.f_123744_,
                                urn.f_82479_ + Math.cos(a) * 0.4, urn.f_82480_,
                                urn.f_82481_ + Math.sin(a) * 0.4,
                                -Math.sin(a) * 0.06, 0.08, Math.cos(a) * 0.06);
                    }
                }
                // Fires once per unit per stage once tick passes lotTick-1, the same moment the
                // rendered burst begins; a client first seeing the stage late fires every past
                // lot's burst on its first tick. The key is side.ordinal()·64+i (left unit 3 gives
                // 3, right unit 3 gives 67), and keys stay distinct only while i is below 62,
                // since 62 and 63 are the sponsor keys.
                if (tick >= lotTick - 1 && FIRED.add(side.ordinal() * 64 + i)) {
                    float[] tint = tint(unit);
                    DustParticleOptions dust = new DustParticleOptions(
                            new Vector3f(tint[0], tint[1], tint[2]), 1.4f);
                    burst(urn.m_82520_(0, 0.3, 0), 8, ParticleTypes.f_123744_, 0.1);
                    burst(urn.m_82520_(0, 0.3, 0), 10, dust, 0.14);
                    burst(urn.m_82520_(0, 0.3, 0), 3, ParticleTypes.f_123756_, 0.08);
                    ArenaBroadcast.play(SoundEvents.f_11705_, 0.6f, 0.35f);
                    if (special(unit)) {
                        burst(urn.m_82520_(0, 1.0, 0), 4, ParticleTypes.f_123810_, 0.08);
                        ArenaBroadcast.play(SoundEvents.f_11739_, 0.8f, 0.5f);
                    }
                }
            }
            // Uses the same validation as render; without a valid sponsor the side's brand effects
            // are skipped.
            int sponsor = sponsorOf(state, side);
            if (sponsor < 0) continue;
            int brand = plan.sponsor(side.ordinal());
            EmberArenaKinds.Sponsor god = EmberArenaKinds.Sponsor.values()[sponsor];
            float[] tint = tint(god);
            DustParticleOptions dust = new DustParticleOptions(
                    new Vector3f(tint[0], tint[1], tint[2]), 1.6f);
            // The warning sound (key 62) can only fire in the 10 ticks before the brand. If tick
            // is already past the brand when the stage is first seen, the warning never plays,
            // while the impact effects (key 63) still fire once.
            if (tick >= brand - 10 && tick < brand && FIRED.add(side.ordinal() * 64 + 62)) {
                ArenaBroadcast.play(SoundEvents.f_11737_, 1.4f, 0.8f);
            }
            if (tick >= brand && FIRED.add(side.ordinal() * 64 + 63)) {
                burst(urn.m_82520_(0, 0.5, 0), 16, dust, 0.25);
                burst(signAt(side), 24, ParticleTypes.f_123810_, 0.1);
                ArenaBroadcast.play(SoundEvents.f_11736_, 0.7f, 1f);
                ArenaBroadcast.play(SoundEvents.f_12090_, 1.4f, 0.35f);
            }
            // For the BURN span, a rising particle spawns above the urn whenever
            // random.m_188503_(6) returns 0, at a height from 1.5 plus a random share of 6. Every
            // tick, one falling particle appears around the sign, chosen between the sponsor's
            // dust and MOTE.
            if (tick >= brand && tick < brand + BURN) {
                if (random.m_188503_(6) == 0) {
                    mc.f_91073_.m_7106_(ParticleTypes.f_123810_,
                            urn.f_82479_ + (random.m_188500_() - 0.5) * 0.8,
                            urn.f_82480_ + 1.5 + random.m_188500_() * 6,
                            urn.f_82481_ + (random.m_188500_() - 0.5) * 0.8,
                            0, 0.2 + random.m_188500_() * 0.2, 0);
                }
                Vec3 sign = signAt(side);
                mc.f_91073_.m_7106_(random.m_188499_() ? dust : MOTE,
                        sign.f_82479_ + (random.m_188500_() - 0.5) * 0.6, sign.f_82480_ + (random.m_188500_() - 0.5) * 3.0, sign.f_82481_ + (random.m_188500_() - 0.5) * 3.0,
                        0, -0.01, 0);
            }
        }
    }

    /**
     * Spawns n particles at a single point using the level's random source: the horizontal
     * velocity parts are centred on zero and scaled by 2·speed, the vertical by 1.5·speed. It
     * reads f_91073_ without a null check, so it relies on onTick's level check having passed.
     */
    private static void burst(Vec3 at, int n, ParticleOptions type, double speed) {
        Minecraft mc = Minecraft.m_91087_();
        RandomSource r = mc.f_91073_.f_46441_;
        for (int i = 0; i < n; i++) {
            mc.f_91073_.m_7106_(type, at.f_82479_, at.f_82480_, at.f_82481_,
                    (r.m_188500_() - 0.5) * speed * 2,
                    r.m_188500_() * speed * 1.5,
                    (r.m_188500_() - 0.5) * speed * 2);
        }
    }

    /**
     * The stage start that FIRED belongs to. Long.MIN_VALUE makes the first onTick clear the set
     * and adopt the current stage.
     */
    private static long FIRED_FOR = Long.MIN_VALUE;

    /** 本阶段已触发过的一次性效果：席位序号 × 64 + 签序号（62、63 为赞助者预告与落印）。 */
    private static final Set<Integer> FIRED = new HashSet<>();
}

/*
 * Client-side event handlers that, while a living trial-mode king is within 128 blocks of the
 * camera and no usurper prelude or rewind is running, now and then start a short episode of
 * glowing soldier figures, a halo in the sky and rising motes, and also flash the king's blade
 * around duel hits. The tick handler owns the shared static state: it schedules episodes through
 * nextAt, builds each Bleed with make, and clears everything once no king qualifies. The render
 * handlers only read bleed and time each effect as world game time plus partial tick minus
 * bleed.start. Soldier figures reuse puppet entities built once per level, which are moved and
 * posed every frame.
 */
package com.example.mymod.kingarmor.boss.client;

import com.example.mymod.client.Bloom;
import com.example.mymod.client.FxBuffers;
import com.example.mymod.client.LevelStageMatrix;
import com.example.mymod.client.ShaderCompat;
import com.example.mymod.kingarmor.boss.NewKingBossEntity;
import com.example.mymod.kingarmor.boss.NewKingUnitFactory;
import com.example.mymod.kingarmor.boss.OldKingdomLegionEntity;
import com.example.mymod.kingarmor.boss.OldKingdomLegionKind;
import com.example.mymod.kingarmor.boss.RoyalDuelMove;
import com.example.mymod.kingarmor.boss.ThroneShadowMotion;
import com.example.mymod.prototype.usurper.client.UsurperPrelude;
import com.example.mymod.prototype.usurper.client.UsurperRewind;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix4f;

/**
 * 王の試練中に見える幻:旧王国の兵の幻影、空の光輪、王の剣の光。
 */
@Mod.EventBusSubscriber(modid = "fantasyweapons", value = Dist.CLIENT)
public final class TrialBleed {

    /**
     * puppet indexes PUPPETS, at is the start position, yaw is in degrees, and delay (0 to 7) is
     * how many ticks after the episode start the figure appears.
     */
    private record Ghost(int puppet, Vec3 at, float yaw, boolean runs, int delay) {}

    /**
     * seed is stored so that motes re-create the same random layout on every frame.
     */
    private record Bleed(long start, long seed, List<Ghost> ghosts) {}

    private TrialBleed() {}

    /**
     * An episode is dropped by tick once it is more than LENGTH + 30 = 70 ticks old.
     */
    private static final int LENGTH = 40;
    /**
     * Ticks a figure stays visible after its delay; its motes start FIGURE - 4 = 12 ticks after
     * the delay.
     */
    private static final int FIGURE = 16;
    private static final int NOON = 34;

    /**
     * Filled in two passes over the legion kinds, so make's indices 0-2 fall in the first pass and
     * 3-5 in the second; indices past the list size are skipped when drawing.
     */
    private static final List<OldKingdomLegionEntity> PUPPETS = new ArrayList<>();
    /**
     * Level the puppets were built for; a different level forces a rebuild.
     */
    private static ClientLevel madeFor;

    /**
     * Current episode or null; written only by tick, read by every render path.
     */
    private static Bleed bleed;
    /** 次のブリードを始めるゲーム時刻。 */
    private static long nextAt = Long.MIN_VALUE;

    /**
     * Smoothstep on v clamped to 0..1, e.g. v = 0.25 gives 0.0625 * 2.5 = 0.156 and v = 0.5 gives
     * 0.5.
     */
    private static float smooth(double v) {
        float c = (float) Mth.m_14008_(v, 0.0, 1.0);
        return c * c * (3.0F - 2.0F * c);
    }

    /** カメラの近くにいる、生きている試練中の王。 */
    private static NewKingBossEntity king(Minecraft mc) {
        // Returning null here also suppresses every effect, because tick then clears bleed and
        // draw returns early.
        if (mc.f_91073_ == null || UsurperPrelude.running() || UsurperRewind.running()) return null;
        Vec3 eye = mc.f_91063_.m_109153_().m_90583_();
        for (Entity e : mc.f_91073_.m_104735_()) {
            // 16384 is 128 squared, so the king must be within 128 blocks of the camera; the first
            // match in iteration order wins.
            if (e instanceof NewKingBossEntity king && king.isTrial() && king.m_6084_()
                    && king.m_20238_(eye) < 16384.0) return king;
        }
        return null;
    }

    /** 王の失った体力の割合(0 = 無傷、1 = 瀕死)。 */
    private static float depth(NewKingBossEntity king) {
        // A max health of zero or less yields 0; otherwise e.g. 30 of 120 health gives 1 - 0.25 =
        // 0.75.
        return king.m_21233_() <= 0 ? 0 : Mth.m_14036_(
                1 - king.m_21223_() / king.m_21233_(), 0, 1);
    }

    @SubscribeEvent
    public static void tick(TickEvent.ClientTickEvent event) {
        Minecraft mc = Minecraft.m_91087_();
        // Runs once per tick at the end phase and not while the game is paused.
        if (event.phase != TickEvent.Phase.END || mc.f_91073_ == null || mc.m_91104_()) return;
        NewKingBossEntity king = king(mc);
        long now = mc.f_91073_.m_46467_();
        // Resetting nextAt means a king that reappears waits the full 160 ticks before its first
        // episode.
        if (king == null) {
            bleed = null;
            nextAt = Long.MIN_VALUE;
            return;
        }
        float depth = depth(king);
        // The first qualifying tick only schedules; no episode starts at once.
        if (nextAt == Long.MIN_VALUE) nextAt = now + 160L;
        // Expiring here is what stops all three drawing paths for this episode.
        if (bleed != null && now - bleed.start > LENGTH + 30) bleed = null;
        if (now < nextAt) return;
        // 深いほど間隔が短い(440 → 160 tick)、さらに最大 80 tick の揺らぎ
        nextAt = now + (long) Mth.m_14179_(depth, 440.0F, 160.0F)
                + mc.f_91073_.f_46441_.m_188503_(20 * 4);
        // Replaces any episode still running; e.g. at depth 0.5 the next one comes 300 ticks later
        // plus 0 to 79.
        bleed = make(mc.f_91073_, king, now, depth);
    }

    /**
     * Builds 3 + round(4 * depth) ghosts (3 at full health, 7 near death, 5 at depth 0.5),
     * clustered within about 0.45 rad of one random bearing, 9 to 18 blocks from the king at the
     * king's height; all share one runs flag.
     */
    private static Bleed make(ClientLevel level, NewKingBossEntity king, long now, float depth) {
        // Puppets must exist before ghost indices are used in drawing.
        puppets(level);
        // Seeded from the game time and the king's entity id, so the layout is fixed for this
        // start tick.
        Random rand = new Random(now * 31L + king.m_19879_());
        List<Ghost> ghosts = new ArrayList<>();
        int count = 3 + Math.round(4 * depth);
        double bearing = rand.nextDouble() * Math.PI * 2;
        boolean runs = rand.nextBoolean();
        Vec3 trial = king.m_20182_();
        for (int i = 0; i < count; i++) {
            double off = bearing + (rand.nextDouble() - 0.5) * 0.9;
            double distance = 9 + rand.nextDouble() * 9;
            Vec3 at = trial.m_82520_(Math.cos(off) * distance, 0, Math.sin(off) * distance);
            // atan2 of the offset back to the king, converted to degrees and shifted by 90, gives
            // the yaw that faces the king.
            float yaw = (float) (Mth.m_14136_(trial.f_82481_ - at.f_82481_, trial.f_82479_ - at.f_82479_)
                    * 57.2957763671875) - 90F;
            // Runners take indices 3 to 5 and standing figures 0 to 2.
            int puppet = runs ? 3 + rand.nextInt(3) : rand.nextInt(3);
            // 走る幻は王へ向かい、立つ幻は王に背を向ける
            ghosts.add(new Ghost(puppet, at, runs ? yaw : yaw + 180F, runs, rand.nextInt(8)));
        }
        // Drawn after the ghosts, so it depends on the same seed chain.
        return new Bleed(now, rand.nextLong(), ghosts);
    }

    /** レベルごとに一度だけ、描画用の兵のパペットを作る。 */
    private static void puppets(ClientLevel level) {
        // An empty list, where the factory returned null for every kind, is retried on each make.
        if (madeFor == level && !PUPPETS.isEmpty()) return;
        PUPPETS.clear();
        madeFor = level;
        for (int two = 0; two < 2; two++) for (OldKingdomLegionKind kind : OldKingdomLegionKind.values()) {
            OldKingdomLegionEntity unit = NewKingUnitFactory.soldierPuppet(level, kind, two == 1);
            if (unit == null) continue;
            // 負の id で実在のエンティティと重ならないようにする
            unit.m_20234_(-0x61000 - PUPPETS.size());
            PUPPETS.add(unit);
        }
    }

    @SubscribeEvent
    public static void sky(RenderLevelStageEvent event) {
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_SKY || bleed == null) return;
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null) return;
        double age = (double) mc.f_91073_.m_46467_() + event.getPartialTick() - bleed.start;
        // Fades in over the first 6 ticks and out between ticks 8 and 34; at age 3 this is 0.5 * 1
        // = 0.5, at age 21 it is 1 * (1 - 0.5) = 0.5.
        float sky = smooth(age / 6) * (1 - smooth((age - 8) / 26));
        if (sky <= 0.005F) return;

        // No camera translation is applied here, unlike draw, so the disc stays centred above the
        // viewer.
        Matrix4f m = LevelStageMatrix.forStage(event.getPoseStack());
        MultiBufferSource.BufferSource buffers = FxBuffers.get();
        VertexConsumer c = buffers.m_6299_(Types.SKY);
        // A solid inner disc of radius 14, then a ring out to 150 whose alpha falls from 0.75 *
        // sky to zero at the rim.
        disc(c, m, 0, 14, 1, 1, 0.97F, sky, sky);
        disc(c, m, 14, 150, 1, 0.96F, 0.86F, sky * 0.75F, 0);
        buffers.m_109912_(Types.SKY);
    }

    /** 高さ 100 の水平な輪。内周と外周で透明度を変える。 */
    private static void disc(VertexConsumer c, Matrix4f m, double r0, double r1,
                             float rr, float gg, float bb, float a0, float a1) {
        // Each of the 40 slices is one quad, inner edge at alpha a0 and outer edge at a1; with r0
        // = 0 the two inner corners meet at the centre.
        final int SIDES = 40;
        for (int i = 0; i < SIDES; i++) {
            double ang0 = Math.PI * 2 * i / SIDES;
            double ang1 = Math.PI * 2 * (i + 1) / SIDES;
            v(c, m, new Vec3(Math.cos(ang0) * r0, 100, Math.sin(ang0) * r0), rr, gg, bb, a0);
            v(c, m, new Vec3(Math.cos(ang1) * r0, 100, Math.sin(ang1) * r0), rr, gg, bb, a0);
            v(c, m, new Vec3(Math.cos(ang1) * r1, 100, Math.sin(ang1) * r1), rr, gg, bb, a1);
            v(c, m, new Vec3(Math.cos(ang0) * r1, 100, Math.sin(ang0) * r1), rr, gg, bb, a1);
        }
    }

    /**
     * Alpha is clamped to 0..1, so callers may pass brightness-scaled values above 1.
     */
    private static void v(VertexConsumer c, Matrix4f m, Vec3 point, float rr, float gg, float bb, float a) {
        c.m_252986_(m, (float) point.f_82479_, (float) point.f_82480_, (float) point.f_82481_)
                .m_85950_(rr, gg, bb, Mth.m_14036_(a, 0, 1))
                .m_5752_();
    }

    @SubscribeEvent
    public static void figures(RenderLevelStageEvent event) {
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_ENTITIES || bleed == null) return;
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null) return;
        float partial = event.getPartialTick();
        double age = (double) mc.f_91073_.m_46467_() + partial - bleed.start;
        Vec3 camera = event.getCamera().m_90583_();
        PoseStack pose = event.getPoseStack();
        EntityRenderDispatcher dispatcher = mc.m_91290_();
        MultiBufferSource.BufferSource buffers = FxBuffers.get();
        // Entity shadows are turned off for the puppets and restored in the outer finally even if
        // drawing throws.
        dispatcher.m_114468_(false);
        try {

        for (Ghost ghost : bleed.ghosts) {
            double since = age - ghost.delay;
            // A figure shows only between its delay and delay + 16 ticks, and only if its puppet
            // index exists.
            if (since < 0 || since > FIGURE || ghost.puppet >= PUPPETS.size()) continue;
            OldKingdomLegionEntity unit = PUPPETS.get(ghost.puppet);

            // Runners advance along their yaw at 0.12 blocks per tick, about 1.92 blocks by the
            // time they vanish.
            Vec3 at = ghost.at.m_82549_(Vec3.m_82498_(0, ghost.yaw).m_82490_(ghost.runs ? since * 0.12 : 0));
            // Offsetting the tick count by delay * 7 keeps figures sharing a puppet out of step.
            place(unit, at, ghost.yaw, (int) (mc.f_91073_.m_46467_() + ghost.delay * 7));
            if (ghost.runs)
                unit.f_267362_.m_267566_(0.9F, 0.4F);
            ArenaPoses.stage(unit, ghost.runs ? 0 : 1, ArenaPoses.Role.SOLDIER, (float) since);
            // Brightness climbs from 1.35 to 1.9 over 3 ticks; after tick 12 it gains 0.4 per
            // tick, reaching 3.5 at tick 16.
            float seen = 1.35F + 0.55F * smooth(since / 3);
            // 終わり際は白く飛ばして消す
            if (since > FIGURE - 4) seen += (float) (since - (FIGURE - 4)) * 0.4F;
            RenderSystem.setShaderColor(seen, seen * 0.95F, seen * 0.82F, 1);
            try {
                // Drawn at camera-relative coordinates with full-bright light.
                dispatcher.m_114384_(unit,
                        at.f_82479_ - camera.f_82479_, at.f_82480_ - camera.f_82480_, at.f_82481_ - camera.f_82481_,
                        ghost.yaw, partial, pose, buffers, 0xF000F0);
                // Flushing per figure makes the shader color apply to this figure before it is
                // reset.
                buffers.m_109911_();
            } catch (RuntimeException ignored) {
            } finally {
                // Color reset and unstage run even when rendering throws, and the exception is
                // swallowed so one failing puppet does not stop the rest.
                RenderSystem.setShaderColor(1, 1, 1, 1);
                ArenaPoses.unstage(unit);
            }
        }

            // 目撃者の兵もしばらく明るく光らせる
            double witness = age - 4;
            // Witness glow spans ages 4 to 16; aura peaks at 2.0 when witness is 6.
            if (witness >= 0 && witness < 12) {
                float aura = 1.2F + 0.8F * (float) Math.sin(Math.PI * witness / 12);
                for (Entity entity : mc.f_91073_.m_104735_()) {
                    // Only real entities flagged as witnesses glow; puppets are not in the level's
                    // entity list.
                    if (!(entity instanceof OldKingdomLegionEntity unit) || !unit.isWitness()) continue;
                    Vec3 at = unit.m_20318_(partial);
                    RenderSystem.setShaderColor(aura, aura * 0.95F, aura * 0.85F, 1);
                    try {
                        // Yaw is interpolated between the previous and current rotation.
                        dispatcher.m_114384_(unit,
                                at.f_82479_ - camera.f_82479_, at.f_82480_ - camera.f_82480_, at.f_82481_ - camera.f_82481_,
                                Mth.m_14179_(partial, unit.f_19859_, unit.m_146908_()), partial,
                                pose, buffers, 0xF000F0);
                        buffers.m_109911_();
                    } catch (RuntimeException ignored) {
                    } finally {
                        RenderSystem.setShaderColor(1, 1, 1, 1);
                    }
                }
            }

        } finally {
            dispatcher.m_114468_(true);
        }
    }
    /**
     * Old and current position and rotation are set equal so the renderer's interpolation does not
     * smear the shared puppet from its previous use.
     */
    private static void place(Entity unit, Vec3 at, float yaw, int tick) {
        unit.m_6034_(at.f_82479_, at.f_82480_, at.f_82481_);
        unit.f_19854_ = unit.f_19790_ = at.f_82479_;
        unit.f_19855_ = unit.f_19791_ = at.f_82480_;
        unit.f_19856_ = unit.f_19792_ = at.f_82481_;
        unit.m_146922_(yaw);
        unit.f_19859_ = yaw;
        if (unit instanceof LivingEntity living) {
            living.f_20884_ = yaw;
            living.f_20883_ = yaw;
            living.f_20886_ = yaw;
            living.f_20885_ = yaw;
        }
        unit.f_19797_ = tick;
    }

    @SubscribeEvent
    public static void light(RenderLevelStageEvent event) {
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_WEATHER) return;
        // With deferred world effects, drawing happens in late instead, so the glow is not drawn
        // in both places.
        if (!ShaderCompat.deferWorldFx()) draw(event.getPoseStack(), event.getCamera(), event.getPartialTick());
    }

    /** シェーダ使用時は遅延パスで描く。 */
    @SubscribeEvent
    public static void late(ShaderCompat.LateWorld event) {
        draw(event.levelPose(), event.camera(), event.partialTick());
    }

    private static void draw(PoseStack pose, Camera camera, float partial) {
        Minecraft mc = Minecraft.m_91087_();
        // Nothing is drawn during a shader shadow pass.
        if (mc.f_91073_ == null || ShaderCompat.shadowPass()) return;
        NewKingBossEntity king = king(mc);
        if (king == null) return;
        Vec3 camPos = camera.m_90583_();
        // The copy keeps the caller's pose matrix untouched; subtracting the camera lets world
        // coordinates be passed directly.
        Matrix4f m = new Matrix4f(LevelStageMatrix.forStage(pose))
                .translate((float) -camPos.f_82479_, (float) -camPos.f_82480_, (float) -camPos.f_82481_);
        MultiBufferSource.BufferSource buffers = FxBuffers.get();
        VertexConsumer c = buffers.m_6299_(Types.GLOW);
        // Camera side and up axes are used to build billboards that face the viewer.
        Vec3 side = new Vec3(camera.m_252775_());
        Vec3 up = new Vec3(camera.m_253028_());

        // Motes need an episode, but the blade flash below does not.
        if (bleed != null) motes(c, m, side, up, (double) mc.f_91073_.m_46467_() + partial - bleed.start);

        blade(c, m, side, up, king, partial);

        buffers.m_109912_(Types.GLOW);
    }

    /** 幻が消えた場所から立ちのぼる光の粒(カメラに向いた板)。 */
    private static void motes(VertexConsumer c, Matrix4f m, Vec3 side, Vec3 up, double now) {
        Random rand = new Random(bleed.seed);
        for (Ghost ghost : bleed.ghosts) {
            // Mote age starts 12 ticks after the ghost's delay, four ticks before the figure
            // vanishes.
            double age = now - ghost.delay - FIGURE + 4;
            // A runner's motes rise from 1.44 blocks along its heading.
            Vec3 origin = ghost.at.m_82549_(Vec3.m_82498_(0, ghost.yaw)
                    .m_82490_(ghost.runs ? 24 * 0.06 : 0));
            for (int i = 0; i < 26; i++) {
                double height = rand.nextDouble() * 1.9;
                double lateral = (rand.nextDouble() - 0.5) * 0.7;
                double drift = 0.03 + rand.nextDouble() * 0.05;
                double life = 14 + rand.nextDouble() * 12;
                if (age < 0 || age > life) continue;
                float fade = (float) (1 - age / life);
                // cos(i) and sin(i) scatter motes around the origin, and each rises by drift per
                // tick.
                Vec3 p = origin.m_82520_(Math.cos(i) * lateral, height + drift * age, Math.sin(i) * lateral);
                double s = 0.04 + 0.03 * fade;

                Vec3 r = side.m_82490_(s), u = up.m_82490_(s);
                // A diamond whose side corners are transparent and whose top and bottom corners
                // carry 0.8 * fade alpha.
                v(c, m, p.m_82549_(r), 1, 0.92F, 0.70F, 0);
                v(c, m, p.m_82549_(u), 1, 0.92F, 0.70F, 0.8F * fade);
                v(c, m, p.m_82546_(r), 1, 0.92F, 0.70F, 0);
                v(c, m, p.m_82546_(u), 1, 0.92F, 0.70F, 0.8F * fade);
            }
        }
    }

    /** 決闘の当たりの前後に王の剣を光らせる。 */
    private static void blade(VertexConsumer c, Matrix4f m, Vec3 side, Vec3 up,
                              NewKingBossEntity king, float partial) {
        RoyalDuelMove move = king.duelMove();
        // No duel move or a move without hits draws nothing.
        if (move == RoyalDuelMove.NONE || move.hitCount() == 0) return;
        float t = king.duelAge(partial);

        // 当たりごとに、決闘開始 tick から決まる確率で光らせる(深いほど多い)
        float age = t;
        float hitScale = 0;
        for (int i = 0; i < move.hitCount(); i++) {
            float since = age - move.hitTick(i);
            // Each hit can glow from 1.5 ticks before it to 6 ticks after.
            if (since < -1.5F || since > 6) continue;
            // Hashing the duel start tick with the hit index and keeping the top 24 bits gives a
            // fixed roll per hit, so the choice does not flicker between frames.
            long beat = (king.duelStartTick() * -7046029254386353131L + i * 31L) >>> 40;
            // The hit glows when its roll is within 0.25 + 0.55 * depth: about a quarter of hits
            // when unhurt, up to 80 percent near death.
            if ((beat % 1000) / 1000F > 0.25F + 0.55F * depth(king)) continue;
            // Ramp up before the hit and decay after; since -0.75 and since 3 both give 0.5, and
            // the strongest hit wins.
            hitScale = Math.max(hitScale, since < 0 ? (since + 1.5F) / 1.5F : 1 - since / 6);
        }
        if (hitScale <= 0.01F) return;

        KingChoreo.Weapon weapon = KingChoreo.weapon(king);
        if (weapon == null) return;
        KingChoreo.Pose pose = KingChoreo.sample(king, partial, 0, 0);
        if (pose == null) return;
        KingChoreo.Solve solve = KingChoreo.solve(pose, weapon);
        // Interpolated body yaw used to place solved points in the world.
        float rot = Mth.m_14189_(partial, king.f_20884_, king.f_20883_);

        float scale = (float) ThroneShadowMotion.scale(king.getEncounterPhase().protectsCombatants());
        Vec3 hand = KingChoreo.world(king.m_20318_(partial), rot, scale, solve.hand());
        Vec3 tip = KingChoreo.world(king.m_20318_(partial), rot, scale, solve.tip());
        // Crossing the blade with the view axis gives a width direction lying across the blade as
        // seen by the camera.
        Vec3 dir = tip.m_82546_(hand).m_82537_(side.m_82537_(up)).m_82541_();

        // 太さの違う三枚の帯を重ねる
        for (int i = 0; i < 3; i++) {
            // Three ribbons from wide and dim to narrow and bright, each half as wide at the hand
            // as at the tip.
            double lengthen = new double[]{0.28, 0.12, 0.05}[i];
            float bright = new float[]{0.25F, 0.55F, 0.95F}[i] * hitScale;
            v(c, m, hand.m_82549_(dir.m_82490_(lengthen * 0.5)), 1, 0.95F, 0.85F, bright * 0.6F);
            v(c, m, tip.m_82549_(dir.m_82490_(lengthen)), 1, 0.98F, 0.92F, bright);
            v(c, m, tip.m_82546_(dir.m_82490_(lengthen)), 1, 0.98F, 0.92F, bright);
            v(c, m, hand.m_82546_(dir.m_82490_(lengthen * 0.5)), 1, 0.95F, 0.85F, bright * 0.6F);
        }

        // 刃の途中にカメラに向いた光輪
        double span = 0.9 + 0.6 * hitScale;
        // Halo centre sits 60 percent of the way from hand to tip.
        Vec3 guard = hand.m_165921_(tip, 0.6);
        final int SIDES = 12;
        for (int i = 0; i < SIDES; i++) {
            double ang0 = Math.PI * 2 * i / SIDES;
            double ang1 = Math.PI * 2 * (i + 1) / SIDES;
            // Each slice is a quad with two vertices at the bright centre and two transparent ones
            // on the rim, of radius 0.9 to 1.5 depending on hitScale.
            v(c, m, guard, 1, 0.95F, 0.80F, 0.35F * hitScale);
            v(c, m, guard.m_82549_(side.m_82490_(Math.cos(ang0) * span)).m_82549_(up.m_82490_(Math.sin(ang0) * span)), 1, 0.9F, 0.7F, 0);
            v(c, m, guard.m_82549_(side.m_82490_(Math.cos(ang1) * span)).m_82549_(up.m_82490_(Math.sin(ang1) * span)), 1, 0.9F, 0.7F, 0);
            v(c, m, guard, 1, 0.95F, 0.80F, 0.35F * hitScale);
        }
    }

    /**
     * Subclassing RenderType exposes its protected state constants and factory for the two effect
     * types.
     */
    private static final class Types extends RenderType {
        private Types(String name, VertexFormat format, VertexFormat.Mode mode, int size,
                      boolean crumb, boolean sort, Runnable setup, Runnable clear) {
            super(name, format, mode, size, crumb, sort, setup, clear);
        }

        /**
         * Sorted quads in a 16384-byte buffer, written to the target from Bloom.output().
         */
        static final RenderType GLOW = m_173215_("fantasyweapons_trial_glow", DefaultVertexFormat.f_85815_,
                VertexFormat.Mode.QUADS, 16384, false, true,
                RenderType.CompositeState.m_110628_().m_173292_(f_173104_).m_110685_(f_110136_)
                        .m_110661_(f_110110_).m_110663_(f_110113_).m_110687_(f_110115_)
                        .m_110675_(Bloom.output()).m_110691_(false));

        /**
         * Unsorted quads with a different depth-test constant than GLOW.
         */
        static final RenderType SKY = m_173215_("fantasyweapons_trial_sky", DefaultVertexFormat.f_85815_,
                VertexFormat.Mode.QUADS, 4096, false, false,
                RenderType.CompositeState.m_110628_().m_173292_(f_173104_).m_110685_(f_110136_)
                        .m_110661_(f_110110_).m_110663_(f_110111_).m_110687_(f_110115_).m_110691_(false));
    }
}

/*
 * Shows floating damage numbers over training targets: add turns each batch of hits into entries
 * in one shared static list, and render, subscribed for the AFTER_PARTICLES stage and also handed
 * to ShaderCompat for a late replay, draws them and drops expired ones. Non-crit hits of the same
 * kind on the same entity merge into a recent entry instead of opening a new one. A running
 * average of hit size gives each entry a weight that scales its text. Both methods read the same
 * clock from now(), so entry ages agree between adding and drawing, and clear empties the list and
 * resets the average.
 */
package com.example.mymod.kingarmor.boss.training.client;

import com.example.mymod.client.FxBuffers;
import com.example.mymod.client.ShaderCompat;
import com.example.mymod.kingarmor.boss.training.TrainingHit;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix4f;

/**
 * 伤害飘字 —— 一个个往外蹦，而不是糊在一起。
 *
 * <p>要点：
 * <ul>
 *   <li>同目标、同类型、间隔很短的非暴击段 <b>合并成一个数字累加</b>（{@code 5.5 ×4}），不刷屏。</li>
 *   <li>入场一个 <b>“砰”</b>（从小弹到过冲再回落）+ 暴击 <b>抖动</b>；离开时淡出。</li>
 *   <li>暴击金色 + 描边；类型 2 也用厚重描边，其余为穿透淡阴影 + 实体字。</li>
 * </ul>
 * 每条飘字带 <b>重量</b>：相对平均伤害越大、暴击，字号越大。
 *
 * <p>距离缩放保证远了不糊。
 */
@Mod.EventBusSubscriber(modid = "fantasyweapons", bus = Mod.EventBusSubscriber.Bus.FORGE, value = Dist.CLIENT)
public final class TrainingNumbers {

    /** 存活秒数。短 = 干脆，不堆。 */
    private static final double LIFE = 1.15;
    /** 同一目标同一类型的多段，这个时间窗内合并进上一个数字（秒）。 */
    private static final double MERGE = 0.3;
    /** 最多同屏这么多，再多就丢最旧的（性能 + 不刷屏）。 */
    private static final int MAX = 48;

    static {
        // 着色器兼容：在后期阶段重放绘制
        ShaderCompat.replayInLatePass(TrainingNumbers::render);
    }

    /** 按类型取的基础色。 */
    private static final int[] COLOURS = {
            0xF4E6C6,
            0x9CC2FF,
            0xFFFFFF,
            0xFF9C57,
            0xF1EE86,
    };
    private static final int CRIT = 0xFFCB5C;
    private static final int CRIT_EDGE = 0x5A1A08;
    private static final int TRUE_EDGE = 0x6E0F1E;

    /**
     * One on-screen number; entityId, kind and crit decide whether later hits may merge into it,
     * born fixes its lifetime, and popAt only restarts the pop animation.
     */
    private static final class Number {
        final int entityId;
        final int kind;
        final boolean crit;
        final double born;
        double popAt;        // 上次合并进新段的时间 —— 合并时重新“砰”一下
        float amount;        // 累加值
        int count;           // 合并了几段（1=单段）
        final float side;    // 左右散开
        final float lift;    // 多行时抬高
        float weight;        // 重量 → 字号

        Number(int entityId, float amount, int kind, boolean crit, int count,
               double born, float side, float lift, float weight) {
            this.entityId = entityId;
            this.amount = amount;
            this.kind = kind;
            this.crit = crit;
            this.count = count;
            this.born = born;
            this.popAt = born;
            this.side = side;
            this.lift = lift;
            this.weight = weight;
        }
    }

    /**
     * Entries are appended in creation order and merging never reorders them, so index 0 is the
     * oldest; add trims from the front and render removes expired entries through its iterator.
     */
    private static final List<Number> NUMBERS = new ArrayList<>();
    /**
     * Shared by all entities, it advances one step per new entry and cycles through 0 to 4 to pick
     * a horizontal slot.
     */
    private static int lane;
    /** 全局运行平均伤害（EMA）—— 用来判“这下打得多”，归一按它。 */
    private static float typical;

    private TrainingNumbers() {
    }

    /**
     * Hits with zero or negative amount are skipped before they can move the running average.
     */
    public static void add(int entityId, List<TrainingHit> hits) {
        if (!TrainingDummyHud.showNumbers()) {
            return;
        }
        double now = now();
        hitLoop:
        for (TrainingHit hit : hits) {
            if (hit.amount() <= 0F) {
                continue;
            }
            // 归一：相对平均伤害算“打得多重”，而不是绝对值
            typical = typical <= 0F ? hit.amount() : Mth.m_14179_(0.1F, typical, hit.amount());
            // Weight comes from the square root of hit over average, with the average floored at
            // 0.5; a hit of 40 against an average of 10 gives sqrt(4) = 2 before the 0.85F and
            // 1.4F bounds are applied.
            float weight = Mth.m_14036_((float) Math.sqrt(hit.amount() / Math.max(0.5F, typical)), 0.85F, 1.4F);
            // 合并：同目标同类型（暴击除外）在短窗口内 → 累加到上一个数字，不新开一行
            if (!hit.crit()) {
                for (Number n : NUMBERS) {
                    // The window is measured from born, not popAt, so a stream of quick hits
                    // merges only during an entry's first 0.3 s and later hits open a new entry;
                    // crit entries are never merge targets.
                    if (n.entityId == entityId && n.kind == hit.kind() && !n.crit
                            && now - n.born < MERGE) {
                        n.amount += hit.amount();
                        n.count += hit.count();
                        n.weight = Math.max(n.weight, weight);
                        n.popAt = now;   // 合并一下，数字“砰”一下
                        continue hitLoop;
                    }
                }
            }
            // 新开：轮转左右 lane + 抖动，散成一簇而不是同轴；同目标短窗内多开的再往上抬
            lane = (lane + 1) % 5;
            // Lane 0 gives -0.3 and lane 4 gives +0.3 blocks, plus up to ±0.04 of random jitter.
            float side = (lane - 2) * 0.15F + (float) (Math.random() - 0.5) * 0.08F;
            int atStack = 0;
            for (Number n : NUMBERS) {
                // Counts this entity's entries born in the last 0.35 s; three such entries lift
                // the new one by 0.39, and the cap of 4 stops it at 0.52.
                if (n.entityId == entityId && now - n.born < 0.35) {
                    atStack++;
                }
            }
            float lift = Math.min(atStack, 4) * 0.13F;
            // 暴击再大一档
            float w = hit.crit() ? weight * 1.15F : weight;
            NUMBERS.add(new Number(entityId, hit.amount(), hit.kind(), hit.crit(), hit.count(), now,
                    side, lift, w));
        }
        // Runs after the whole batch, so one large batch can briefly exceed MAX before the oldest
        // entries are dropped.
        while (NUMBERS.size() > MAX) {
            NUMBERS.remove(0);
        }
    }

    public static void clear() {
        NUMBERS.clear();
        typical = 0F;
    }

    @SubscribeEvent
    public static void render(RenderLevelStageEvent event) {
        if (com.example.mymod.client.ShaderCompat.skipStage()) {
            return;
        }
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_PARTICLES || NUMBERS.isEmpty()) {
            return;
        }
        Minecraft mc = Minecraft.m_91087_();
        // Without a level, entity ids cannot be resolved, so every entry is discarded.
        if (mc.f_91073_ == null) {
            NUMBERS.clear();
            return;
        }
        double now = now();
        Camera camera = event.getCamera();
        Vec3 cam = camera.m_90583_();
        PoseStack pose = event.getPoseStack();
        MultiBufferSource.BufferSource buffer = FxBuffers.get();
        Font font = mc.f_91062_;

        Iterator<Number> it = NUMBERS.iterator();
        while (it.hasNext()) {
            Number n = it.next();
            double age = now - n.born;
            Entity entity = mc.f_91073_.m_6815_(n.entityId);
            // An entry also goes when its entity is no longer found, or when its age is below -1
            // s, meaning the clock now reads well before its birth.
            if (age > LIFE || age < -1.0 || entity == null) {
                it.remove();
                continue;
            }
            float t = (float) (age / LIFE);   // 0 起 → 1 终
            // “砰”：每次 (合并)弹出放大一次再回落
            double popAge = now - n.popAt;
            float pop;
            // For the first 0.10 s the pop runs between 0.4 (new entry) or 1.0 (merged) and 1.3,
            // for the next 0.10 s between 1.3 and 1.0, then it stays at 1.0.
            if (popAge < 0.10) {
                pop = Mth.m_14179_((float) (popAge / 0.10), n.popAt == n.born ? 0.4F : 1.0F, 1.3F);
            } else if (popAge < 0.20) {
                pop = Mth.m_14179_((float) ((popAge - 0.10) / 0.10), 1.3F, 1.0F);
            } else {
                pop = 1.0F;
            }
            float rise = 1F - (1F - t) * (1F - t);            // ease-out 上飘
            // Fully opaque until 66% of life, then linear fade: at t = 0.83, alpha is 0.5; rise at
            // t = 0.5 is 0.75, lifting the text 0.45 blocks.
            float alpha = t < 0.66F ? 1F : 1F - (t - 0.66F) / 0.34F;
            // 暴击抖动（入场阶段晃开，随后停住）
            float shake = n.crit ? (float) Math.sin(age * 40D) * 3.0F * Math.max(0F, 1F - t * 4F) : 0F;

            // Anchored at the interpolated position, 55% of the entity's height up.
            Vec3 anchor = entity.m_20318_(event.getPartialTick()).m_82520_(0D, entity.m_20206_() * 0.55D, 0D);
            Vec3 toCam = cam.m_82546_(anchor).m_82542_(1D, 0D, 1D);
            // With the camera straight above or below the anchor the horizontal direction is
            // degenerate, so a fixed +Z direction is used.
            if (toCam.m_82556_() < 0.0001D) {
                toCam = new Vec3(0D, 0D, 1D);
            }
            Vec3 toward = toCam.m_82541_();
            Vec3 right = new Vec3(-toward.f_82481_, 0D, toward.f_82479_);
            // The number sits 0.55 blocks toward the camera, and its sideways offset grows to 1.6
            // times by end of life, spreading the cluster as it rises.
            Vec3 pos = anchor.m_82549_(toward.m_82490_(0.55D))
                    .m_82549_(right.m_82490_(n.side * (1.0D + t * 0.6D)))
                    .m_82520_(0D, n.lift + rise * 0.6D, 0D);
            // Scale grows with the square root of distance beyond 4 blocks: at 16 blocks it
            // doubles, at 4 or closer the factor is 1.
            double distance = cam.m_82554_(pos);
            // 重量 → 字号（重击更大）；距离补偿保证远处可读
            float scale = 0.0105F * n.weight * pop * (float) Math.max(1.0D, Math.sqrt(distance / 4.0D));

            String text = format(n.amount) + (n.count > 1 ? " ×" + n.count : "");
            FormattedCharSequence line = Component.m_237113_(text).m_7532_();

            pose.m_85836_();
            // The pose is camera-relative, so the offset subtracts the camera position.
            pose.m_85837_(pos.f_82479_ - cam.f_82479_, pos.f_82480_ - cam.f_82480_, pos.f_82481_ - cam.f_82481_);
            pose.m_252781_(camera.m_253121_());
            // Crit shake swings by up to 3 degrees at sin(age * 40) and fades to zero once t
            // reaches 0.25, about 0.29 s into the entry's life.
            if (n.crit) {
                pose.m_252781_(Axis.f_252403_.m_252977_(shake));   // 暴击抖动
            }
            // Negating X and Y flips the font's glyph axes to read upright in world space after
            // the camera rotation.
            pose.m_85841_(-scale, -scale, scale);
            Matrix4f matrix = pose.m_85850_().m_252922_();
            // Shifting left by half the text width centres the line on the position.
            float x = -font.m_92724_(line) / 2F;
            int color = n.crit ? CRIT : COLOURS[Mth.m_14045_(n.kind, 0, COLOURS.length - 1)];
            // Alpha goes into the top byte of the ARGB colour; the see-through pass below uses a
            // third of it, so 255 becomes 85.
            int a = Mth.m_14045_((int) (alpha * 255F), 0, 255);
            // 字感：普通 = 穿透淡阴影 + 实体字；暴击/类型 2 = 厚重描边
            if (n.crit || n.kind == 2) {
                int edge = n.crit ? CRIT_EDGE : TRUE_EDGE;
                font.m_168645_(line, x, 0F, (a << 24) | color, (a << 24) | edge,
                        matrix, buffer, LightTexture.f_109880_);
            } else {
                font.m_272191_(line, x, 0F, ((a / 3) << 24) | color, false, matrix, buffer,
                        Font.DisplayMode.SEE_THROUGH, 0, LightTexture.f_109880_);
                font.m_272191_(line, x, 0F, (a << 24) | color, true, matrix, buffer,
                        Font.DisplayMode.NORMAL, 0, LightTexture.f_109880_);
            }
            pose.m_85849_();
        }
        // All entries are drawn into the shared buffer and flushed once after the loop.
        buffer.m_109911_();
    }

    /**
     * 123456 gives "123k", 12345 gives "12.3k", 250.4 gives "250", and 5.5 gives "5.5".
     */
    static String format(float value) {
        if (value >= 100000F) {
            return String.format(Locale.ROOT, "%.0fk", value / 1000F);
        }
        if (value >= 10000F) {
            return String.format(Locale.ROOT, "%.1fk", value / 1000F);
        }
        if (value >= 100F) {
            return String.format(Locale.ROOT, "%.0f", value);
        }
        return String.format(Locale.ROOT, "%.1f", value);
    }

    private static double now() {
        Minecraft mc = Minecraft.m_91087_();
        // Game time plus the partial tick, divided by 20 ticks per second, gives seconds; with no
        // level it returns 0.
        return mc.f_91073_ == null ? 0D : ((double) mc.f_91073_.m_46467_() + mc.m_91296_()) / 20.0D;
    }
}

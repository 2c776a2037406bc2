/*
 * Keeps a capped client-side list of small light sprites created through spawn, advances them each
 * client tick, and draws them after particles. The list is bound to the ClientLevel in
 * activeLevel, and a level change seen by spawn or onClientTick, or a logout, clears it. Each Mote
 * keeps its previous and current positions, so onRenderLevel can interpolate with the partial tick
 * and shape alpha, size and colour from age over life. The static block also hands onRenderLevel
 * to ShaderCompat for a late render pass.
 */
package com.example.mymod.Ochokochi.client;

import com.example.mymod.client.ShaderCompat;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * ワールドに浮かぶ小さな光の粒（Mote）をクライアント側で管理し、描く。
 */
@Mod.EventBusSubscriber(modid = "fantasyweapons", value = Dist.CLIENT)
public final class OchokochiMotes {
    private OchokochiMotes() {}

    /** spawn の glow 引数に渡す値。 */
    static final boolean MATTER = false;
    static final boolean GLOW = true;
    /**
     * When the cap is reached, spawn drops the oldest mote at index 0, so a new mote is always
     * accepted.
     */
    private static final int MAX_MOTES = 1200;
    /**
     * The distance is squared so it can be compared against a squared distance, which skips motes
     * farther than 72 blocks.
     */
    private static final double MAX_RENDER_DISTANCE_SQR = 72.0 * 72.0;
    /** ShaderCompat の遅い描画パスでも描画を再生させる。 */
    static { ShaderCompat.replayInLatePass(OchokochiMotes::onRenderLevel); }
    private static final List<Mote> MOTES = new ArrayList<>();
    private static ClientLevel activeLevel;

    /**
     * 光の粒を 1 つ登録する。
     * 返り値の Mote で寿命の途中に色を変えたり明滅させたりできる。
     */
    static Mote spawn(Vec3 position, Vec3 velocity, float size0, float size1, int rgb,
            float alpha, int life, boolean glow, float drag, float lift) {
        // life is at least 1, so the division by life when drawing never divides by zero.
        Mote mote = new Mote(position, velocity, size0, size1, rgb, alpha, Math.max(1, life),
                glow, drag, lift);
        ClientLevel level = Minecraft.m_91087_().f_91073_;
        // A mote returned without a level can still be configured, but it is never ticked or
        // drawn.
        if (level == null) return mote; // ワールドが無いときは登録せずに返す
        if (activeLevel != level) { MOTES.clear(); activeLevel = level; }
        if (MOTES.size() >= MAX_MOTES) MOTES.remove(0);
        MOTES.add(mote);
        return mote;
    }

    /** 毎ティック粒を進め、寿命の尽きたものを消す。ワールドが変わったらすべて捨てる。 */
    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        if (event.phase != TickEvent.Phase.END) return;
        ClientLevel level = Minecraft.m_91087_().f_91073_;
        if (level == null || level != activeLevel) {
            MOTES.clear();
            activeLevel = level;
            return;
        }
        if (Minecraft.m_91087_().m_91104_()) return;
        // tick advances the mote and returns false at the end of its life, which removes it here.
        MOTES.removeIf(mote -> !mote.tick());
    }

    @SubscribeEvent
    public static void onRenderLevel(RenderLevelStageEvent event) {
        if (ShaderCompat.skipStage()) return;
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_PARTICLES) return;
        if (MOTES.isEmpty()) return;
        Minecraft minecraft = Minecraft.m_91087_();
        // A mote list left from another level is not drawn, even before the tick clears it.
        if (minecraft.f_91073_ == null || minecraft.f_91073_ != activeLevel) return;

        Vec3 camera = minecraft.f_91063_.m_109153_().m_90583_();
        float pt = event.getPartialTick();
        OchokochiBrush brush = OchokochiBrush.begin(event.getPoseStack(), camera);

        for (Mote mote : MOTES) {
            Vec3 at = mote.position(pt);
            if (at.m_82557_(camera) > MAX_RENDER_DISTANCE_SQR) continue;
            // Adding the partial tick makes fades move smoothly between ticks.
            float progress = Mth.m_14036_((mote.age + pt) / mote.life, 0.0F, 1.0F);
            float entrance = OchokochiBrush.smooth(progress / mote.fadeIn);
            // The argument runs from 0 at fadeOutStart to 1 at the end of life. With the default
            // 0.45, a progress of 0.725 gives 0.5.
            float exit = 1.0F - OchokochiBrush.smooth((progress - mote.fadeOutStart) / (1.0F - mote.fadeOutStart));
            float alpha = mote.alpha * (entrance * exit);
            if (mote.flicker) alpha *= 0.65F + 0.35F * Mth.m_14031_((mote.age + pt) * 1.7F + mote.phase);
            double size = Mth.m_14179_(OchokochiBrush.easeOut(progress), mote.size0, mote.size1);
            brush.sprite(mote.glow ? brush.glow : brush.matter, at, size, mote.color(progress), alpha);
        }

        brush.finish();
    }

    @SubscribeEvent
    public static void onLogout(ClientPlayerNetworkEvent.LoggingOut event) {
        MOTES.clear();
        activeLevel = null;
    }

    static final class Mote {
        private double x, y, z, px, py, pz, vx, vy, vz;
        private final float size0, size1, alpha, drag, lift;
        private final int rgb, life;
        private final boolean glow;
        private final float phase;
        private int age, endRgb = -1;
        private float fadeIn = 0.15F, fadeOutStart = 0.45F;
        private boolean flicker;

        private Mote(Vec3 position, Vec3 velocity, float size0, float size1, int rgb, float alpha,
                int life, boolean glow, float drag, float lift) {
            this.x = this.px = position.f_82479_; this.y = this.py = position.f_82480_; this.z = this.pz = position.f_82481_;
            this.vx = velocity.f_82479_; this.vy = velocity.f_82480_; this.vz = velocity.f_82481_;
            this.size0 = size0; this.size1 = size1; this.rgb = rgb; this.alpha = alpha;
            this.life = life; this.glow = glow; this.drag = drag; this.lift = lift;
            // Deriving the phase from position keeps nearby motes from flickering in step.
            this.phase = (float) ((position.f_82479_ * 7.1 + position.f_82481_ * 3.7) % ((float) Math.PI * 2.0F));
        }

        /** 寿命に合わせて滑らかにこの色へ移り変わらせる。 */
        Mote fadeTo(int rgb) { this.endRgb = rgb; return this; }
        /** 出口と入口の smoothstep 境界を、寿命比 (0..1) で指定する。 */
        Mote envelope(float fadeIn, float fadeOutStart) {
            // The minimum fadeIn of 0.01 avoids a division by zero, and the 0.98 cap keeps 1 -
            // fadeOutStart at 0.02 or more.
            this.fadeIn = Math.max(0.01F, fadeIn);
            this.fadeOutStart = Mth.m_14036_(fadeOutStart, 0.0F, 0.98F);
            return this;
        }
        /** アルファを正弦波で明滅させる。 */
        Mote flicker() { this.flicker = true; return this; }

        private boolean tick() {
            // The old position is saved before moving so position(pt) can interpolate between the
            // two.
            px = x; py = y; pz = z;
            x += vx; y += vy; z += vz;
            // drag scales velocity every tick, and lift is added to vy after drag, so a lift of 0
            // only slows the mote.
            vx *= drag; vy = vy * drag + lift; vz *= drag;
            // With a life of 1, the first tick already returns false.
            return ++age < life;
        }

        private Vec3 position(float pt) {
            return new Vec3(Mth.m_14139_(pt, px, x), Mth.m_14139_(pt, py, y), Mth.m_14139_(pt, pz, z));
        }

        private int color(float progress) {
            // An endRgb of -1 means fadeTo was never called.
            return endRgb < 0 ? rgb : OchokochiBrush.blend(rgb, endRgb, progress);
        }
    }
}

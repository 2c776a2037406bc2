/*
 * Draws a panel around the crosshair while the left button is held, plus a marker over each locked
 * target and, after release, curved flights from the screen centre to those targets. The panel is
 * drawn in one of five styles, chosen from the held item. The client tick moves a fading presence
 * value, the release countdown and the spin angles forward. The level-render hook stores the
 * model-view and projection matrices, which render uses to turn world eye positions into screen
 * points. Each render takes a Frame snapshot of the input handler's state, draws the shapes in one
 * HudPainter pass, and replays the glow callbacks queued on the Frame in a second pass begun with
 * true.
 */
package com.example.mymod.Superlight.client;

import com.example.mymod.Superlight.SuperlightClientInputHandler;
import com.example.mymod.Superlight.appearance.SuperlightAppearanceResolver;
import com.example.mymod.client.ShaderCompat;
import com.example.mymod.client.hud.HudPainter;
import com.mojang.blaze3d.systems.RenderSystem;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.RegisterGuiOverlaysEvent;
import net.minecraftforge.client.event.RenderGuiOverlayEvent;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.client.gui.overlay.ForgeGui;
import net.minecraftforge.client.gui.overlay.VanillaGuiOverlay;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix4f;
import org.joml.Vector4f;

/**
 * 准星处的占卜面板 HUD：按外观式样绘制五种扫描面板（太阳测量仪、星的序列、金色渡鸦、紫色北极星、帝国战车），
 * 在已锁定目标上绘制锁定标记，并在松开时绘制飞向目标的发射轨迹。
 */
@Mod.EventBusSubscriber(modid = "fantasyweapons", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class SuperlightScannerHud {
    /**
     * Number of lock slots that every panel lays out. A lock count at or above this value counts
     * as full, which switches on the pulse, the sun's rays, the closing arcs and the rail link
     * line.
     */
    private static final int MAX = 8;
    /**
     * Length of the release animation in client ticks. launch turns the remaining count into a 0
     * to 1 progress, so at 20 ticks per second the flights last under half a second.
     */
    private static final int RELEASE_TICKS = 9;

    static {
        // 由 ShaderCompat 在后期通道重放世界渲染回调，以便在光影管线下仍能捕获矩阵。
        ShaderCompat.replayInLatePass(SuperlightScannerHud::onRenderLevel);
    }

    /**
     * Written only by onRenderLevel at the AFTER_PARTICLES stage and read only by project. Until
     * that stage first runs, both hold the identity matrix that JOML's no-argument constructor
     * gives. Each later frame projects with the matrices stored most recently.
     */
    private static final Matrix4f MODEL_VIEW = new Matrix4f();
    private static final Matrix4f PROJECTION = new Matrix4f();
    /**
     * One entry per living locked entity found at release time. Each entry keeps the entity's eye
     * position from that moment so the flight still has an aim point if the entity is gone later.
     */
    private static final List<Launch> LAUNCHES = new ArrayList<>();
    /**
     * Panel fade level from 0 to 1, changed only in onClientTick and onLogout. render blends it
     * with presencePrevious by the partial tick so the fade stays smooth between ticks.
     */
    private static float presence;
    private static float presencePrevious;
    /**
     * Counts down once per tick from RELEASE_TICKS to 0. Any value above zero keeps render drawing
     * the launch flights even after the panel has fully faded out.
     */
    private static int releaseTicks;
    /**
     * Picks the panel, reticle and launch colours: 1 star, 2 crow, 3 polaris, 4 chariot, anything
     * else sun. It is updated only while the button is held, so the last style stays in use
     * through fade-out and release.
     */
    private static int style;
    // 紫色北极星五道断弧以恒定速度异向旋转。
    private static final double[] SPIN_SPEEDS = {-1.5D, -1.15D, -0.95D, -0.8D, -0.68D};
    /**
     * Current start angle in radians of each polaris arc, advanced every tick. SPIN_PREVIOUS keeps
     * last tick's values for interpolation. It starts as a clone, so the first frame interpolates
     * between equal values and does not jump.
     */
    private static final double[] SPIN = {0.4D, 2.3D, 4.1D, 1.2D, 5.4D};
    private static final double[] SPIN_PREVIOUS = SPIN.clone();

    /**
     * Per-style colour constants, passed straight to HudPainter as packed ints.
     */
    private static final int SUN_RIM = 15784608;
    private static final int SUN_BODY = 13475922;
    private static final int SUN_DIM = 7230504;
    private static final int SUN_CORE = 16774098;
    private static final int SUN_SHADE = 1839881;

    private static final int STAR_RIM = 14479103;
    private static final int STAR_BODY = 10275054;
    private static final int STAR_DIM = 5009044;
    private static final int STAR_CORE = 16251903;
    private static final int STAR_WARM = 16773570;
    /**
     * Per-star tables indexed 0 to 7, one entry for each of the MAX slots: a radius multiplier, an
     * angular shift in degrees, and a four-point star size. They stop the eight stars from sitting
     * on a regular octagon.
     */
    private static final float[] STAR_RADIUS = {1.0F, 0.9F, 1.04F, 0.93F, 1.02F, 0.9F, 1.05F, 0.95F};
    private static final float[] STAR_SHIFT = {0.0F, 4.0F, -3.0F, 5.0F, -2.0F, 3.0F, -4.0F, 2.0F};
    private static final float[] STAR_SIZE = {2.6F, 2.0F, 2.3F, 1.8F, 2.5F, 1.9F, 2.2F, 2.0F};

    private static final int CROW_RIM = 16769162;
    private static final int CROW_BODY = 16754234;
    private static final int CROW_DIM = 8010262;
    private static final int CROW_CORE = 16774872;
    private static final int CROW_EMBER = 14176284;

    private static final int POLE_RIM = 14470143;
    private static final int POLE_BODY = 11111679;
    private static final int POLE_DIM = 4865932;
    private static final int POLE_CORE = 16249599;
    private static final int POLE_DEEP = 5983958;
    /**
     * Angles in degrees of the eight star positions. They come in mirrored pairs: -40 and 220 have
     * the same height on opposite sides, and so do -13 and 193. Locks therefore alternate between
     * the right and left halves of the circle, and any angle above 90 is on the left.
     */
    private static final float[] WALL_STARS = {-40.0F, 220.0F, -13.0F, 193.0F, 13.0F, 167.0F, 40.0F, 140.0F};

    private static final int CHARIOT_OUTER = 14864807;
    private static final int CHARIOT_INNER = 7903656;
    private static final int CHARIOT_ACCENT = 16775394;
    private static final int CHARIOT_DIM = 5069152;
    private static final int CHARIOT_GLOW = 12049892;
    /**
     * Ends of the fully opened outer arcs: -90±64 gives -154 and -26, and 90±64 gives 26 and 154.
     * Diamonds are placed here only once deploy is nearly 64.
     */
    private static final float[] CHARIOT_TERMINALS = {-154.0F, -26.0F, 26.0F, 154.0F};

    /**
     * Holds only static state and static methods, so it is never instantiated.
     */
    private SuperlightScannerHud() {
    }

    /** 在原版准星之上注册占卜面板覆盖层。 */
    @Mod.EventBusSubscriber(modid = "fantasyweapons", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.MOD)
    public static final class Registration {
        private Registration() {
        }

        /**
         * Registers render to draw after the vanilla crosshair overlay. onCrosshair cancels that
         * vanilla crosshair while this panel is shown.
         */
        @SubscribeEvent
        public static void register(RegisterGuiOverlaysEvent event) {
            event.registerAbove(VanillaGuiOverlay.CROSSHAIR.id(), "superlight_siming", SuperlightScannerHud::render);
        }
    }

    /**
     * Clears any launch flights left from the previous release, so a new hold does not show old
     * trails.
     */
    public static void onStart() {
        LAUNCHES.clear();
        releaseTicks = 0;
    }

    /**
     * Map keys are entity ids and values are lock counts per target. A value of 3, for example,
     * makes three flights to that target. Any earlier launch list is replaced.
     */
    public static void onRelease(Map<Integer, Integer> locks) {
        LAUNCHES.clear();
        Minecraft minecraft = Minecraft.m_91087_();
        // With no level or no locks there is nothing to fly to. A releaseTicks of zero makes
        // render skip launch entirely.
        if (minecraft.f_91073_ == null || locks.isEmpty()) {
            releaseTicks = 0;
            return;
        }
        // Keeps only entities that resolve through the level to a LivingEntity, and stores their
        // eye position now for use as the fallback aim point.
        for (Map.Entry<Integer, Integer> lock : locks.entrySet()) {
            Entity entity = minecraft.f_91073_.m_6815_(lock.getKey());
            if (entity instanceof LivingEntity) {
                LAUNCHES.add(new Launch(lock.getKey(), lock.getValue(), entity.m_146892_()));
            }
        }
        // The countdown starts only if at least one living target was found. Otherwise the release
        // animation is skipped.
        releaseTicks = LAUNCHES.isEmpty() ? 0 : RELEASE_TICKS;
    }

    /**
     * Runs once per tick, in the END phase only. presencePrevious must be copied before presence
     * changes, or render's interpolation would blend two copies of the same tick.
     */
    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        if (event.phase != TickEvent.Phase.END) {
            return;
        }
        LocalPlayer player = Minecraft.m_91087_().f_91074_;
        // Requires a player, so presence also fades out when the player is gone even if the input
        // flag stays set.
        boolean holding = SuperlightClientInputHandler.isHoldingLeftClick && player != null;
        presencePrevious = presence;
        // Rises 0.34 per tick and falls 0.20 per tick, clamped to 0 to 1. A hold goes 0, 0.34,
        // 0.68, 1.0 (1.02 clamped) in three ticks. A release from 1.0 takes five ticks to reach 0.
        presence = holding ? Math.min(1.0F, presence + 0.34F) : Math.max(0.0F, presence - 0.20F);
        if (releaseTicks > 0) {
            releaseTicks--;
        }
        if (holding) {
            // Resolved only while holding, from the value of player.m_21205_(), so the style
            // cannot switch while the panel fades.
            style = SuperlightAppearanceResolver.scannerStyle(player.m_21205_());
        }
        // 完满动画期间断弧加速旋转。
        float full = SuperlightClientInputHandler.fullAnimation(0.0F);
        // Angles grow without limit in radians and are only ever passed to sin and cos, so no
        // wrapping is needed. The previous value is saved before each step so purplePolaris can
        // interpolate.
        for (int i = 0; i < SPIN.length; i++) {
            SPIN_PREVIOUS[i] = SPIN[i];
            SPIN[i] += Math.toRadians(SPIN_SPEEDS[i] * (1.0D + 2.5D * full));
        }
    }

    /**
     * Cancels the vanilla crosshair while the button is held or presence is above 0.05. The
     * crosshair therefore returns during the faint tail of the fade, while render still draws the
     * panel down to 0.003.
     */
    @SubscribeEvent
    public static void onCrosshair(RenderGuiOverlayEvent.Pre event) {
        // 占卜面板显示时隐藏原版十字准星。
        if (event.getOverlay() == VanillaGuiOverlay.CROSSHAIR.type()
                && (SuperlightClientInputHandler.isHoldingLeftClick || presence > 0.05F)) {
            event.setCanceled(true);
        }
    }

    /**
     * Called by Forge and also through the ShaderCompat replay registered in the static block. It
     * returns early whenever ShaderCompat.skipStage() says so. Only AFTER_PARTICLES stores the
     * pose stack's current matrix and the projection from RenderSystem.
     */
    @SubscribeEvent
    public static void onRenderLevel(RenderLevelStageEvent event) {
        if (ShaderCompat.skipStage()) {
            return;
        }
        if (event.getStage() == RenderLevelStageEvent.Stage.AFTER_PARTICLES) {
            MODEL_VIEW.set(event.getPoseStack().m_85850_().m_252922_());
            PROJECTION.set(RenderSystem.getProjectionMatrix());
        }
    }

    /**
     * Clears flights, the countdown and both fade values, so the next world does not start with a
     * stale panel. style and the spin angles are kept.
     */
    @SubscribeEvent
    public static void onLogout(ClientPlayerNetworkEvent.LoggingOut event) {
        LAUNCHES.clear();
        releaseTicks = 0;
        presencePrevious = presence = 0.0F;
    }

    /**
     * Overlay callback, called once per frame. It runs the fade check, builds the Frame snapshot,
     * draws the shapes, then replays the queued glows.
     */
    public static void render(ForgeGui gui, GuiGraphics graphics, float partial, int screenWidth, int screenHeight) {
        Minecraft minecraft = Minecraft.m_91087_();
        // Draws nothing without a player or level, or while the option field f_92062_ is true.
        if (minecraft.f_91074_ == null || minecraft.f_91073_ == null || minecraft.f_91066_.f_92062_) {
            return;
        }
        // Blends presencePrevious toward presence by partial. With 0.34 and 0.68 at partial 0.5,
        // for example, alpha is 0.51.
        float alpha = Mth.m_14179_(partial, presencePrevious, presence);
        // Returns only when the panel is invisible and no release animation is running. Launch
        // flights can therefore draw on their own after the panel has gone.
        if (alpha <= 0.003F && releaseTicks <= 0) {
            return;
        }
        // Built once per frame, so every shape in this frame reads the same lock count, time and
        // pulse values.
        Frame frame = new Frame(minecraft, screenWidth, screenHeight, partial, alpha);
        HudPainter hud = HudPainter.begin(graphics, false);
        if (alpha > 0.003F) {
            // Faint dark backdrop of radius 70 behind every style, scaled by the fade.
            hud.softDisc(frame.cx, frame.cy, 0.0F, 70.0F, 0, 0.050F * alpha);
            // style 0 and any value outside 1 to 4 fall through to the sun panel. familyColors
            // uses the same mapping.
            switch (style) {
                case 1 -> starString(hud, frame);
                case 2 -> goldenCrow(hud, frame);
                case 3 -> purplePolaris(hud, frame);
                case 4 -> imperialChariot(hud, frame);
                default -> sunMeasure(hud, frame);
            }
            // One reticle per locked target. The map value is that target's lock count, shown as
            // small marks. Entries that no longer resolve to a living, alive entity are skipped.
            for (Map.Entry<Integer, Integer> lock : SuperlightClientInputHandler.lockedTargets.entrySet()) {
                if (minecraft.f_91073_.m_6815_(lock.getKey()) instanceof LivingEntity target && target.m_6084_()) {
                    // Projects the eye position interpolated by partial. A null result means the
                    // point is behind the camera or there is no camera object, and that target is
                    // skipped.
                    Vector4f projected = project(target.m_20299_(partial), screenWidth, screenHeight);
                    if (projected == null) {
                        continue;
                    }
                    // 最近一次锁定的目标标记带捕获脉冲。
                    float acquire = target.m_19879_() == SuperlightClientInputHandler.lastLockedEntityId() ? frame.acquire : 0.0F;
                    reticle(hud, frame, projected.x(), projected.y(), lock.getValue(), acquire);
                }
            }
        }
        // Drawn in the same first pass, after the reticles, so flights appear on top of them.
        if (releaseTicks > 0) {
            launch(hud, frame, minecraft, screenWidth, screenHeight);
        }
        // The first pass must end before the glow pass begins. Glow callbacks then run in the
        // order they were queued while drawing.
        hud.end();
        HudPainter glowPass = HudPainter.begin(graphics, true);
        for (Consumer<HudPainter> glow : frame.glow) {
            glow.accept(glowPass);
        }
        glowPass.end();
    }

    // ====== 太阳测量仪 ======

    private static float sunHour(int index) {
        // 第 0 格位于 -160 度，每格 17.5 度向右推进。
        return -160.0F + index * 17.5F;
    }

    /**
     * Dial arc centred on -90 degrees, which is up because screen y grows downward. Its half-width
     * opens to 70 degrees with presence, so at full fade it spans -160 to -20. That matches
     * sunHour(0) and sunHour(8), so the eight 17.5-degree slots fill it exactly.
     */
    private static void sunMeasure(HudPainter hud, Frame frame) {
        float alpha = frame.presence;
        float radius = 46.0F * frame.scale;
        float half = 70.0F * SuperlightBrush.easeOut(frame.presence);
        // 0 below MAX. At MAX it is 1, except during the full animation, where smooth(fullProgress
        // * 2) ramps up so the hand draws in during the first half of that animation.
        float full = frame.locks >= MAX ? (frame.full > 0.0F ? SuperlightBrush.smooth(frame.fullProgress * 2.0F) : 1.0F) : 0.0F;
        // 度盘主弧与外侧淡弧。
        hud.ring(frame.cx, frame.cy, radius, 1.1F, rad(-90.0F - half), rad(-90.0F + half), SUN_BODY, 0.62F * alpha);
        hud.ring(frame.cx, frame.cy, radius + 4.0F, 0.8F, rad(-90.0F - half * 0.86F), rad(-90.0F + half * 0.86F), SUN_DIM, 0.42F * alpha);
        // 刻度：每格短弧 + 长短交替的刻线，只画展开范围以内。
        for (int tick = 0; tick < MAX; tick++) {
            // Short arcs on the lower half of the dial between 20 and 160 degrees. Each
            // 17.5-degree slot is inset 3.5 degrees at both ends, so slot 0 spans 23.5 to 34.
            float a0 = 20.0F + tick * 17.5F + 3.5F;
            float a1 = 20.0F + (tick + 1) * 17.5F - 3.5F;
            // Shows a slot once its midpoint is within half of straight down. Slots 0 and 7 have
            // midpoints 61.25 degrees away, so at half = 50 only those two are hidden.
            if (Math.abs((a0 + a1) * 0.5F - 90.0F) > half) {
                continue;
            }
            hud.ring(frame.cx, frame.cy, radius, 0.8F, rad(a0), rad(a1), SUN_BODY, 0.36F * alpha);
        }
        for (int notch = 0; notch <= MAX; notch++) {
            float hour = sunHour(notch);
            // Nine notches bound the eight slots of the upper arc. The extra 0.5 lets the end
            // notches at -160 and -20 appear exactly when half reaches 70, despite float rounding.
            // Even notches reach deeper, 5 instead of 3.
            if (Math.abs(hour + 90.0F) > half + 0.5F) {
                continue;
            }
            float inner = notch % 2 == 0 ? 5.0F : 3.0F;
            hud.radial(frame.cx, frame.cy, rad(hour), radius - inner, radius + 1.5F, 0.9F, SUN_RIM, 0.85F * alpha);
        }
        // 横向基线及两端竖线。
        float barm = (radius + 6.0F) * SuperlightBrush.easeOut(frame.presence);
        hud.line(frame.cx - barm, frame.cy, frame.cx - 6.0F, frame.cy, 0.8F, SUN_DIM, 0.6F * alpha);
        hud.line(frame.cx + 6.0F, frame.cy, frame.cx + barm, frame.cy, 0.8F, SUN_DIM, 0.6F * alpha);
        hud.line(frame.cx - barm, frame.cy - 1.6F, frame.cx - barm, frame.cy + 1.6F, 0.8F, SUN_DIM, 0.6F * alpha);
        hud.line(frame.cx + barm, frame.cy - 1.6F, frame.cx + barm, frame.cy + 1.6F, 0.8F, SUN_DIM, 0.6F * alpha);
        // 已锁定的格子：金弧随到达进度扫过。
        for (int index = 0; index < frame.locks; index++) {
            float arrival = frame.arrival(index);
            float hour = sunHour(index);
            float stop = hour + 17.5F * SuperlightBrush.easeOut(arrival);
            hud.ring(frame.cx, frame.cy, radius - 2.4F, 1.8F, rad(hour + 1.0F), rad(Math.max(hour + 1.0F, stop - 1.0F)),
                    SUN_RIM, 0.88F * alpha);
            float mid = hour + 8.75F;
            // Glow alpha is 0.57 at arrival 0 and settles to 0.12 once arrived, so new locks flare
            // and then dim.
            float glowAlpha = (0.12F + 0.45F * (1.0F - arrival)) * alpha;
            frame.glow(hud2 -> hud2.ring(frame.cx, frame.cy, radius - 2.4F, 4.5F, rad(hour), rad(stop), SUN_BODY, glowAlpha));
            // Until the slot arrives, a diamond flies from the centre to the slot's midpoint at
            // the inner ring radius.
            if (arrival < 1.0F) {
                flight(hud, frame, frame.cx, frame.cy, frame.cx + cos(mid) * (radius - 2.4F),
                        frame.cy + sin(mid) * (radius - 2.4F), arrival, SUN_CORE, SUN_BODY, Glyph.DIAMOND);
            }
        }
        // 指针：跟随最后一格的进度，扫描时向下一格试探；完满时收回。
        float ang;
        // The hand rides the leading edge of the newest arc. With three locks and slot 2 arrived,
        // it points to -160 + 35 + 17.5 = -107.5 degrees.
        if (frame.locks == 0) {
            ang = sunHour(0);
        } else {
            float arrival = frame.arrival(frame.locks - 1);
            ang = sunHour(frame.locks - 1) + 17.5F * SuperlightBrush.easeOut(arrival);
        }
        // Once the newest arc has arrived and slots remain, the hand probes forward by up to 45%
        // of a slot (7.875 degrees) with the scan phase. With no locks, arrival(0) is checked.
        if (frame.locks < MAX && frame.arrival(Math.max(0, frame.locks - 1)) >= 1.0F) {
            ang += 17.5F * 0.45F * SuperlightBrush.smooth(frame.scan);
        }
        // Shrinks to nothing as full goes to 1. Below 0.5 pixels the hand and its rim line are
        // skipped.
        float handLen = (radius - 12.0F) * (1.0F - full);
        if (handLen > 0.5F) {
            hud.hand(frame.cx, frame.cy, rad(ang), 2.0F, handLen, 1.6F, SUN_SHADE, 0.42F * alpha);
            hud.radial(frame.cx, frame.cy, rad(ang), 3.0F, handLen - 1.0F, 0.6F, SUN_RIM, 0.65F * alpha);
        }
        hud.polygon(new float[]{frame.cx, frame.cx - 2.6F, frame.cx + 2.6F},
                new float[]{frame.cy + 1.6F, frame.cy + 6.0F, frame.cy + 6.0F}, 3, SUN_BODY, 0.85F * alpha);
        hud.disc(frame.cx, frame.cy, 0.9F, SUN_CORE, 0.90F * alpha);
        // 顶端的太阳：全部锁定时点亮并放出八道光芒。
        float dx = frame.cx, dy = frame.cy - radius - 8.0F;
        float glow = frame.locks >= MAX ? 1.0F : 0.0F;
        float burst = frame.full > 0.0F ? Mth.m_14031_(frame.fullProgress * (float) Math.PI) : 0.0F;
        hud.circle(dx, dy, 3.0F, 0.9F, glow > 0.0F ? SUN_RIM : SUN_DIM, (0.35F + 0.6F * glow) * alpha);
        for (int ray = 0; ray < 8; ray++) {
            // Eight rays 45 degrees apart. They turn with time only when lit, because glow
            // multiplies the rotation term. Even rays are 0.8 longer when lit.
            double rotation = Math.PI * 2.0D * ray / 8.0D + frame.time * 0.01D * glow;
            float len = 6.0F + 2.5F * burst + (ray % 2 == 0 ? 0.8F : 0.0F);
            hud.radial(dx, dy, rotation, 4.5F, glow > 0.0F ? len : 5.5F, 0.8F,
                    glow > 0.0F ? SUN_RIM : SUN_DIM, (0.25F + 0.65F * glow) * alpha);
        }
        if (glow > 0.0F) {
            hud.disc(dx, dy, 1.6F, SUN_CORE, 0.9F * alpha);
            frame.glow(hud2 -> hud2.glow(dx, dy, 7.0F + 3.0F * burst, SUN_BODY, (0.3F + 0.1F * frame.pulse + 0.2F * burst) * alpha));
            frame.glow(hud2 -> hud2.ring(frame.cx, frame.cy, radius - 2.4F, 5.0F, rad(-160.0F), rad(-20.0F),
                    SUN_BODY, 0.14F * burst * alpha));
        }
    }

    // ====== 星的序列 ======

    private static void starString(HudPainter hud, Frame frame) {
        float alpha = frame.presence;
        // Radius scales from 0.9 to 1.0 of 44 * scale as presence eases in, so the ring swells
        // slightly while it appears.
        float radius = 44.0F * frame.scale * (0.9F + 0.1F * SuperlightBrush.easeOut(frame.presence));
        float[] x = new float[MAX], y = new float[MAX];
        for (int star = 0; star < MAX; star++) {
            // Base angles start at -112.5 and step 45 degrees, nudged by STAR_SHIFT. Star 1, for
            // example, sits at -67.5 + 4 = -63.5 degrees, with its own radius multiplier.
            float a = -112.5F + star * 45.0F + STAR_SHIFT[star];
            x[star] = frame.cx + cos(a) * radius * STAR_RADIUS[star];
            y[star] = frame.cy + sin(a) * radius * STAR_RADIUS[star];
        }
        // 外圈尘点。
        for (int dot = 0; dot < 28; dot++) {
            float a = 360.0F * dot / 28.0F;
            hud.disc(frame.cx + cos(a) * (radius + 9.0F), frame.cy + sin(a) * (radius + 9.0F), 0.45F, STAR_DIM, 0.4F * alpha);
        }
        boolean full = frame.locks >= MAX;
        for (int star = 0; star < MAX; star++) {
            // The string from star 7 wraps around to star 0, so at MAX the eight strings close a
            // loop.
            int next = (star + 1) % MAX;
            boolean lit = star < frame.locks;
            if (!lit) {
                // Only the unlit edge that the next lock will fill breathes with the scan phase.
                // All other unlit edges stay at 0.32.
                float breathe = star == frame.locks ? 0.3F * frame.scan : 0.0F;
                hud.line(x[star], y[star], x[next], y[next], 0.7F, STAR_DIM, (0.32F + breathe) * alpha);
                continue;
            }
            float arrival = frame.arrival(star);
            // Lateral wobble amplitude: 3.25 at arrival 0, settling to 0.25, with 2.2 more times
            // the full animation value during that animation.
            float ghost = 3.0F * (1.0F - arrival) + 0.25F + 2.2F * frame.full;
            // Only when full: the positive half of a cosine, shifted 0.785 radians per star, so a
            // brightness wave travels around the loop.
            float chorus = full ? 0.30F * Math.max(0.0F, Mth.m_14089_((float) (frame.time * 0.25D - star * 0.785D))) : 0.0F;
            // Arrival is scaled by 1.6 before easing, so the string finishes growing well before
            // the slot's arrival completes.
            float shown = SuperlightBrush.easeOut(arrival * 1.6F);
            int stroke = full ? HudPainter.blend(STAR_RIM, STAR_WARM, 0.35F + chorus) : STAR_RIM;
            float bright = Math.min(1.0F, 0.88F + chorus);
            float x0 = x[star], y0 = y[star], x1 = x[next], y1 = y[next];
            float wave = (float) (frame.time * 1.6D + star);
            float swell = star;
            string(hud, frame, x0, y0, x1, y1, shown, ghost, wave, 0.9F, stroke, bright * alpha, swell);
            // The glow lambda captures the per-star copies made above, because a lambda cannot
            // capture the changing loop variables.
            frame.glow(hud2 -> string(hud2, frame, x0, y0, x1, y1, shown, ghost, wave, 2.6F, STAR_BODY,
                    (0.12F + 0.3F * (1.0F - arrival)) * alpha, swell));
            if (arrival < 1.0F) {
                flight(hud, frame, frame.cx, frame.cy, (x0 + x1) * 0.5F, (y0 + y1) * 0.5F, arrival,
                        STAR_CORE, STAR_BODY, Glyph.STAR);
            }
        }
        for (int star = 0; star < MAX; star++) {
            // String n runs from star n to star n + 1, so with three locks strings 0-1, 1-2 and
            // 2-3 exist and stars 0 to 3 are lit. With no locks, star 0 stays dim.
            boolean lit = star < frame.locks || star == frame.locks && frame.locks > 0;
            lit = lit || full;
            int color = full ? STAR_WARM : STAR_CORE;
            // 四芒星。
            float scale = STAR_SIZE[star] * (lit ? 1.0F : 0.7F);
            hud.star(x[star], y[star], 4, scale, scale * 0.26F, 0.0D, lit ? color : STAR_DIM, (lit ? 0.95F : 0.75F) * alpha);
            if (lit) {
                float sx = x[star], sy = y[star];
                frame.glow(hud2 -> hud2.glow(sx, sy, 3.8F, full ? STAR_WARM : STAR_BODY, 0.3F * alpha));
            }
        }
        // 中心星。
        hud.star(frame.cx, frame.cy, 4, 2.2F, 0.55F, 0.0D, STAR_CORE, 0.95F * alpha);
        // Four rays at 0, 90, 180 and 270 degrees, between radius 4 and 8 around the centre star.
        for (int ray = 0; ray < 4; ray++) {
            hud.radial(frame.cx, frame.cy, Math.PI / 2.0D * ray, 4.0F, 8.0F, 0.7F, STAR_BODY, 0.55F * alpha);
        }
        if (frame.full > 0.0F) {
            // sin(fullProgress * pi) rises and falls once over the full animation, flashing a warm
            // circle of the ring's radius in the glow pass.
            float shield = Mth.m_14031_(frame.fullProgress * (float) Math.PI);
            frame.glow(hud2 -> hud2.circle(frame.cx, frame.cy, radius, 5.0F, STAR_WARM, 0.25F * shield * alpha));
        }
    }

    /**
     * 两点之间的弦线：按 12 个采样点画出一条带横向摆动的折线。{@code pos} 0..1 为生长进度。
     */
    private static void string(HudPainter hud, Frame frame, float x0, float y0, float x1, float y1,
                               float pos, float ghost, float wave, float width, int color, float alpha, float seed) {
        // Draws the first pos fraction of the segment as 12 samples, each pushed sideways along
        // the unit normal. The sideways push is zero at the start, but at the growing tip it is
        // sin(pos * pi) times the amplitude, so a half-grown string's tip sits off the straight
        // line.
        int samples = 12;
        float span = x1 - x0;
        float spany = y1 - y0;
        float length = Mth.m_14116_(span * span + spany * spany);
        // Returns early for coincident endpoints, which would divide by a near-zero length, and
        // for zero growth.
        if (length < 0.01F || pos <= 0.0F) {
            return;
        }
        float nx = -spany / length, ny = span / length;
        float[] xs = new float[samples], ys = new float[samples];
        for (int step = 0; step < samples; step++) {
            float t = pos * step / (samples - 1.0F);
            // Single hump: ghost * sin(t * pi), scaled by sin(wave), which swings with time so the
            // hump sways from side to side.
            float arc = ghost * Mth.m_14031_(t * (float) Math.PI) * Mth.m_14031_(wave);
            // Nonzero only during the full animation. sin(2 * pi * t) gives an S-shaped ripple,
            // and the seed offsets its phase per string.
            float shimmer = frame.full * 1.2F * Mth.m_14031_(t * (float) (Math.PI * 2.0D)) * Mth.m_14031_(wave * 1.4F + seed);
            float bend = arc + shimmer;
            xs[step] = x0 + span * t + nx * bend;
            ys[step] = y0 + spany * t + ny * bend;
        }
        // HudPainter.fill sends the same half-width, colour and alpha to every sample.
        hud.stroke(xs, ys, HudPainter.fill(samples, width * 0.5F),
                HudPainter.fill(samples, color), HudPainter.fill(samples, alpha), samples);
    }

    // ====== 金色渡鸦 ======

    private static void goldenCrow(HudPainter hud, Frame frame) {
        float alpha = frame.presence;
        // settle runs from 0.5 to 1 with presence, so the wings first appear at half length and
        // then stretch out.
        float radius = 47.0F * frame.scale;
        float settle = 0.5F + 0.5F * SuperlightBrush.easeOut(frame.presence);
        // Wings lift by up to 16 degrees at the peak of the full animation, plus a constant
        // ±2-degree bob over time.
        float spread = (frame.full > 0.0F ? rad(16.0F) * Mth.m_14031_(frame.fullProgress * (float) Math.PI) : 0.0F)
                + rad(2.0F) * Mth.m_14031_((float) (frame.time * 0.12D));
        for (int side = -1; side <= 1; side += 2) {
            // Rotating each wing by -side * spread turns the left and right wings in opposite
            // directions, so they flap as a mirrored pair. ox sets the wing roots 10 pixels either
            // side of the centre.
            float offset = -side * spread, ca = Mth.m_14089_(offset), sa = Mth.m_14031_(offset);
            float ox = frame.cx + side * 10.0F, oy = frame.cy - 2.0F;
            float[] sx = new float[12], sy = new float[12];
            // The wing edge is a quadratic Bezier: x runs 0 to 0.72 * radius through a control at
            // 0.36 * radius, and y runs 0 to -13 through -17. t is cut by settle, which shortens
            // the curve.
            for (int step = 0; step < 12; step++) {
                float t = step / 11.0F * settle;
                float fx = bezier(0.0F, radius * 0.36F, radius * 0.72F, t) * side;
                float fy = bezier(0.0F, -17.0F, -13.0F, t);
                sx[step] = ox + fx * ca - fy * sa;
                sy[step] = oy + fx * sa + fy * ca;
            }
            // 每侧四枚羽毛，左右交替对应锁定序号。
            for (int i = 0; i < 4; i++) {
                // The left wing takes locks 0, 2, 4, 6 and the right takes 1, 3, 5, 7, so new
                // locks alternate between wings.
                int index = i * 2 + (side < 0 ? 0 : 1);
                // Feather roots sit at curve parameters 0.2, 0.46, 0.72 and 0.98 (times settle),
                // read from the same Bezier as the edge.
                float t = (0.2F + 0.26F * i) * settle;
                float fx = bezier(0.0F, radius * 0.36F, radius * 0.72F, t) * side;
                float fy = bezier(0.0F, -17.0F, -13.0F, t);
                float bx = ox + fx * ca - fy * sa, by = oy + fx * sa + fy * ca;
                // Feather angle falls 15 degrees per feather (62, 47, 32, 17), is mirrored by
                // side, then is rotated with the wing.
                float feather = rad(62.0F - 15.0F * i);
                float lx = side * Mth.m_14089_(feather), ly = Mth.m_14031_(feather);
                float dx = lx * ca - ly * sa, dy = lx * sa + ly * ca;
                // Lengths grow from 9 to 21.6 along the wing. The factor radius / 47 equals
                // frame.scale, so feathers track the panel's size.
                float length = (9.0F + 4.2F * i) * radius / 47.0F * settle;
                // Feathers for locks not yet made get only the dim base and an outline.
                if (index >= frame.locks) {
                    feather(hud, bx, by, dx, dy, length, 2.5F, CROW_DIM, 0.36F * alpha, CROW_DIM, 0.7F, 0.65F * alpha);
                    continue;
                }
                float arrival = frame.arrival(index);
                float grow = SuperlightBrush.easeOut(arrival);
                // 暗底 + 金色覆层由羽根向羽尖生长。
                feather(hud, bx, by, dx, dy, length, 2.5F, CROW_DIM, 0.36F * alpha, CROW_DIM, 0.7F, 0.4F * alpha);
                // Three layers: the dim base, a gold body grown from the root by grow, and a
                // shorter, narrower rim-coloured core with no edge.
                feather(hud, bx, by, dx, dy, length * grow, 2.5F, CROW_BODY, 0.85F * alpha, CROW_RIM, 0.5F, 0.9F * alpha);
                feather(hud, bx, by, dx, dy, length * grow * 0.6F, 1.4F, CROW_RIM, 0.9F * alpha, CROW_RIM, 0.0F, 0.0F);
                float lxEnd = bx + dx * length * grow, lyEnd = by + dy * length * grow;
                // The ember flicker's phase is offset 1.9 per lock, so feather tips flicker out of
                // step.
                float ember = 0.6F + 0.4F * Mth.m_14031_((float) (frame.time * 0.7D + index * 1.9D));
                frame.glow(hud2 -> {
                    hud2.line(bx, by, lxEnd, lyEnd, 3.0F, CROW_BODY, 0.15F * alpha);
                    hud2.glow(lxEnd, lyEnd, 2.4F + 2.0F * (1.0F - arrival), CROW_EMBER, (0.28F * ember + 0.5F * (1.0F - arrival)) * alpha);
                });
                if (arrival < 1.0F) {
                    // Flight progress is arrival * 2.5, clamped, so the flame reaches the feather
                    // root by arrival 0.4, before the feather finishes growing.
                    flight(hud, frame, frame.cx, frame.cy, bx, by, Math.min(1.0F, arrival * 2.5F),
                            CROW_CORE, CROW_BODY, Glyph.FLAME);
                }
            }
            hud.stroke(sx, sy, HudPainter.fill(12, 0.65F), HudPainter.fill(12, CROW_RIM),
                    HudPainter.fill(12, 0.8F * alpha), 12);
        }
        // 头部光芒，下方留出缺口。
        float breath = frame.locks < MAX ? 1.0F - SuperlightBrush.smooth(frame.scan) : 0.6F + 0.4F * frame.pulse;
        for (int plume = 0; plume < 12; plume++) {
            // Plumes sit every 30 degrees. Skipping 2 to 4 removes 60, 90 and 120 degrees, which
            // is below the head because y grows downward, leaving room for the feet.
            if (plume >= 2 && plume <= 4) {
                continue;
            }
            double angle = Math.PI * 2.0D * plume / 12.0D;
            boolean tall = plume % 2 == 0;
            // Even plumes are the tall ones. The full animation lengthens every plume by up to 3.
            float length = 12.0F + (tall ? 2.2F : 0.8F) * (0.5F + breath) + 3.0F * frame.full;
            hud.radial(frame.cx, frame.cy, angle, 10.2F, length, 0.9F, CROW_BODY, 0.7F * alpha);
        }
        hud.circle(frame.cx, frame.cy, 8.0F, 1.4F, CROW_RIM, 0.92F * alpha);
        hud.circle(frame.cx, frame.cy, 5.5F, 0.6F, CROW_BODY, 0.42F * alpha);
        hud.disc(frame.cx, frame.cy, 0.8F, CROW_CORE, 0.85F * alpha);
        // 三足。
        for (int foot = -1; foot <= 1; foot++) {
            // Three legs start just below the head ring of radius 8 at x offsets -2.6, 0 and 2.6,
            // end near y + 16, and splay outward. Each ends in two short toe lines.
            float px = frame.cx + foot * 2.6F, py = frame.cy + 8.3F - Math.abs(foot) * 0.1F;
            float tx = frame.cx + foot * 3.8F, ty = frame.cy + 16.0F - Math.abs(foot) * 0.8F;
            hud.line(px, py, tx, ty, 1.0F, CROW_BODY, 0.8F * alpha);
            hud.line(tx, ty, tx - 1.3F, ty + 1.2F, 0.7F, CROW_BODY, 0.7F * alpha);
            hud.line(tx, ty, tx + 1.3F, ty + 1.2F, 0.7F, CROW_BODY, 0.7F * alpha);
        }
        frame.glow(hud2 -> hud2.glow(frame.cx, frame.cy, 13.0F + 5.0F * frame.full, CROW_BODY,
                (0.14F + 0.1F * (frame.locks >= MAX ? frame.pulse : 0.0F) + 0.2F * frame.full) * alpha));
    }

    /**
     * 羽片：六点楔形，沿 ({@code dx},{@code dy}) 方向长 {@code length}、半宽 {@code half}，
     * 先填充再描一圈闭合边线。
     */
    private static void feather(HudPainter hud, float rootX, float rootY, float dx, float dy, float length,
                                float half, int body, float bodyAlpha, int rim, float edgeWidth, float edgeAlpha) {
        // Feathers shorter than half a pixel are skipped. (tx, ty) is (dx, dy) turned a quarter,
        // so length and width both scale with the size of (dx, dy), which is 1 in the crow's
        // calls.
        if (length < 0.5F) {
            return;
        }
        float tx = -dy, ty = dx;
        // Six vertices in order: root, widest at 25% of the length, tapering at 86%, tip, then the
        // same back down the other side.
        float[] along = {0.0F, 0.25F, 0.86F, 1.0F, 0.86F, 0.25F};
        float[] across = {0.0F, 1.0F, 0.75F, 0.0F, -0.75F, -1.0F};
        float[] px = new float[6], py = new float[6];
        for (int vertex = 0; vertex < 6; vertex++) {
            px[vertex] = rootX + dx * length * along[vertex] + tx * half * across[vertex];
            py[vertex] = rootY + dy * length * along[vertex] + ty * half * across[vertex];
        }
        // Body and edge are each skipped when effectively invisible, and a 0 edge width turns the
        // outline off.
        if (bodyAlpha > 0.003F) {
            hud.polygon(px, py, 6, body, bodyAlpha);
        }
        if (edgeWidth > 0.0F && edgeAlpha > 0.003F) {
            float[] cx = new float[7], cy = new float[7];
            System.arraycopy(px, 0, cx, 0, 6);
            System.arraycopy(py, 0, cy, 0, 6);
            // The first vertex is repeated as a seventh point so the outline stroke closes.
            cx[6] = px[0];
            cy[6] = py[0];
            hud.stroke(cx, cy, HudPainter.fill(7, edgeWidth * 0.5F),
                    HudPainter.fill(7, rim), HudPainter.fill(7, edgeAlpha), 7);
        }
    }

    // ====== 紫色北极星 ======

    private static void purplePolaris(HudPainter hud, Frame frame) {
        float alpha = frame.presence;
        float radius = 46.0F * frame.scale;
        float build = SuperlightBrush.easeOut(frame.presence);
        // Five trail rings with radii 11 to 31, scaled by frame.scale. Their sweeps, 110 to 170
        // degrees, grow in with build.
        float[] trail = {11.0F, 16.0F, 21.0F, 26.0F, 31.0F};
        double[] span = {150.0D, 120.0D, 170.0D, 110.0D, 140.0D};
        for (int ring = 0; ring < trail.length; ring++) {
            // Start angle interpolated between last tick and this tick by partial, matching the
            // tick-driven SPIN updates.
            double a0 = Mth.m_14139_(frame.partial, SPIN_PREVIOUS[ring], SPIN[ring]);
            // Every SPIN_SPEEDS value is negative, so each trail is drawn toward increasing angles
            // while its start moves the other way. The bright head therefore leads and the tail
            // fades behind it.
            trail(hud, frame.cx, frame.cy, trail[ring] * frame.scale, a0, Math.toRadians(span[ring]) * build,
                    SPIN_SPEEDS[ring] < 0.0D, 0.9F, POLE_RIM, POLE_DEEP, 0.7F * alpha);
        }
        // 未满时的扫描扩散圈。
        if (frame.locks < MAX) {
            // Only while slots remain: a ring that grows from radius 4 to 13 and fades out as the
            // scan phase goes from 0 to 1.
            float blast = SuperlightBrush.easeOut(frame.scan);
            hud.circle(frame.cx, frame.cy, 4.0F + 9.0F * blast, 0.8F, POLE_BODY, 0.32F * (1.0F - blast) * alpha);
        }
        // 左右两段外弧。
        float headHalf = 48.0F * build;
        hud.ring(frame.cx, frame.cy, radius, 1.0F, rad(-headHalf), rad(headHalf), POLE_BODY, 0.68F * alpha);
        hud.ring(frame.cx, frame.cy, radius, 1.0F, rad(180.0F - headHalf), rad(180.0F + headHalf), POLE_BODY, 0.68F * alpha);
        hud.ring(frame.cx, frame.cy, radius + 3.0F, 0.7F, rad(-headHalf * 0.9F), rad(headHalf * 0.9F), POLE_DIM, 0.45F * alpha);
        hud.ring(frame.cx, frame.cy, radius + 3.0F, 0.7F, rad(180.0F - headHalf * 0.9F), rad(180.0F + headHalf * 0.9F), POLE_DIM, 0.45F * alpha);
        // 全部锁定时外弧向上下两端伸展闭合。
        float stretch = frame.locks >= MAX ? (frame.full > 0.0F ? SuperlightBrush.easeOut(frame.fullProgress * 1.6F) : 1.0F) : 0.0F;
        if (stretch > 0.0F) {
            // Closing arcs start at the side arcs' ends (-132 and -48 at the top, 48 and 132 at
            // the bottom) and grow 42 * stretch degrees toward ±90. At stretch 1 they meet. The
            // 0.5-degree overlap hides the seam.
            float span2 = 42.0F * stretch;
            for (int side = -1; side <= 1; side += 2) {
                float base = side * 90.0F;
                float halfGap = 42.0F;
                hud.ring(frame.cx, frame.cy, radius, 1.0F, rad(base - halfGap - 0.5F), rad(base - halfGap + span2),
                        POLE_RIM, 0.8F * alpha);
                hud.ring(frame.cx, frame.cy, radius, 1.0F, rad(base + halfGap + 0.5F), rad(base + halfGap - span2),
                        POLE_RIM, 0.8F * alpha);
                // Once the arcs have nearly met, two ticks at base ±4 degrees mark each join.
                if (stretch >= 0.98F) {
                    hud.radial(frame.cx, frame.cy, rad(base - 4.0F), radius - 2.5F, radius + 3.5F, 0.9F, POLE_RIM, 0.85F * alpha);
                    hud.radial(frame.cx, frame.cy, rad(base + 4.0F), radius - 2.5F, radius + 3.5F, 0.9F, POLE_RIM, 0.85F * alpha);
                }
            }
            frame.glow(hud2 -> hud2.circle(frame.cx, frame.cy, radius, 2.5F, POLE_BODY,
                    (0.06F + 0.05F * frame.pulse + 0.25F * frame.full) * alpha));
        }
        // 圆周上的八颗方位星。
        for (int star = 0; star < MAX; star++) {
            float angle = WALL_STARS[star];
            float sx = frame.cx + cos(angle) * radius, sy = frame.cy + sin(angle) * radius;
            if (star < frame.locks) {
                float arrival = frame.arrival(star);
                // Stays low until arrival passes about 0.23, then grows, so a star swells only as
                // its flight lands.
                float latch = SuperlightBrush.smooth(arrival * 1.3F - 0.3F);
                hud.star(sx, sy, 4, 1.6F + 1.1F * latch, 0.6F, 0.0D, POLE_CORE, (0.6F + 0.35F * latch) * alpha);
                hud.radial(frame.cx, frame.cy, rad(angle), radius + 1.0F, radius + 4.0F, 0.8F, POLE_RIM, 0.8F * alpha);
                frame.glow(hud2 -> hud2.glow(sx, sy, 3.5F + 3.0F * (1.0F - arrival), POLE_BODY, (0.3F + 0.4F * (1.0F - arrival)) * alpha));
                if (arrival < 1.0F) {
                    // Stars on the left (angle above 90) bend their flight by -14 and those on the
                    // right by +14, so paired flights mirror each other.
                    flightCurve(hud, frame, frame.cx, frame.cy, sx, sy, (angle > 90.0F ? -1.0F : 1.0F) * 14.0F, arrival,
                            POLE_CORE, POLE_BODY, Glyph.STAR, alpha);
                }
            } else {
                hud.star(sx, sy, 4, 1.6F, 0.5F, 0.0D, POLE_DIM, 0.65F * alpha);
                hud.radial(frame.cx, frame.cy, rad(angle), radius + 1.0F, radius + 3.5F, 0.7F, POLE_DIM, 0.55F * alpha);
            }
        }
        // 中心北极星。
        hud.star(frame.cx, frame.cy, 4, 3.4F, 0.8F, 0.0D, POLE_CORE, 0.95F * alpha);
        frame.glow(hud2 -> hud2.glow(frame.cx, frame.cy, 5.0F + 3.0F * frame.full, POLE_BODY, (0.3F + 0.25F * frame.full) * alpha));
    }

    /**
     * 断弧：从 {@code start} 起扫过 {@code sweep} 弧度的渐隐折线，颜色由 {@code color} 过渡到 {@code dim}，
     * 起点处加一个亮点。
     */
    private static void trail(HudPainter hud, float cx, float cy, float radius, double start, double sweep,
                              boolean counter, float bright, int color, int dim, float alpha) {
        if (sweep <= 0.01D || alpha <= 0.003F) {
            return;
        }
        // At least 6 samples, about one per 1.5 pixels of arc. For example, radius 31 over 140
        // degrees (2.44 radians) gives ceil(50.4) = 51 samples.
        int samples = Math.max(6, (int) Math.ceil(sweep * radius / 1.5D));
        float[] sx = new float[samples], sy = new float[samples];
        int[] rgb = new int[samples];
        float[] fade = new float[samples];
        // true draws toward increasing angles from start, false toward decreasing ones.
        double direction = counter ? 1.0D : -1.0D;
        for (int step = 0; step < samples; step++) {
            float t = step / (samples - 1.0F);
            double angle = start + direction * sweep * t;
            sx[step] = cx + radius * (float) Math.cos(angle);
            sy[step] = cy + radius * (float) Math.sin(angle);
            rgb[step] = HudPainter.blend(color, dim, t);
            // Quadratic fade: full at the start, a quarter at the midpoint, zero at the end.
            fade[step] = alpha * (1.0F - t) * (1.0F - t);
        }
        hud.stroke(sx, sy, HudPainter.fill(samples, bright * 0.5F), rgb, fade, samples);
        hud.disc(sx[0], sy[0], 0.9F, POLE_CORE, alpha);
    }

    // ====== 帝国战车 ======

    private static void imperialChariot(HudPainter hud, Frame frame) {
        float alpha = frame.presence;
        // The acquire pulse widens the ring by up to 2 pixels.
        float radius = (50.0F + frame.acquire * 2.0F) * frame.scale;
        float breath = 0.5F + 0.5F * Mth.m_14031_((float) (frame.time * 0.065D));
        float nudge = frame.full > 0.0F ? Mth.m_14031_(frame.fullProgress * (float) Math.PI) : 0.0F;
        // The orbit tilts about -18 degrees with a slow ±2-degree wobble. At the peak of the full
        // animation the tilt falls to 28% of that, straightening the orbit.
        float steer = (-18.0F + Mth.m_14031_((float) (frame.time * 0.018D)) * 2.0F) * (1.0F - nudge * 0.72F);
        boolean full = frame.locks >= MAX;
        // Upper and lower arcs centred at -90 and 90 degrees open to ±64 degrees as presence eases
        // in.
        float deploy = 64.0F * SuperlightBrush.easeOut(frame.presence);
        // 外环与四个端点。
        float ringAlpha = (full ? (195.0F + frame.pulse * 35.0F) / 255.0F : 0.92F) * alpha;
        hud.ring(frame.cx, frame.cy, radius, 1.0F, rad(-90.0F - deploy), rad(-90.0F + deploy), CHARIOT_OUTER, ringAlpha);
        hud.ring(frame.cx, frame.cy, radius, 1.0F, rad(90.0F - deploy), rad(90.0F + deploy), CHARIOT_OUTER, ringAlpha);
        hud.ring(frame.cx, frame.cy, radius - 9.0F, 1.0F, rad(166.0F), rad(220.0F), CHARIOT_INNER, 0.5F * alpha);
        // Inner arcs at 166 to 220 and 320 to 374 degrees. 374 is 14 degrees past 360, so the arc
        // crosses zero.
        hud.ring(frame.cx, frame.cy, radius - 9.0F, 1.0F, rad(320.0F), rad(374.0F), CHARIOT_INNER, 0.5F * alpha);
        // Terminal diamonds appear only once the arcs are within one degree of fully open, so they
        // always sit on the arc ends.
        if (deploy > 63.0F) {
            for (float angle : CHARIOT_TERMINALS) {
                hud.diamond(frame.cx + cos(angle) * radius, frame.cy + sin(angle) * radius, 1.5F, CHARIOT_ACCENT, 0.72F * alpha);
            }
        }
        // 倾斜的椭圆轨道，两枚菱形沿轨道对向运行。
        ellipse(hud, frame.cx, frame.cy, radius - 5.0F, 14.0F, steer, 12.0F, 168.0F, 1.0F, CHARIOT_INNER, 0.78F * alpha);
        ellipse(hud, frame.cx, frame.cy, radius - 5.0F, 14.0F, steer, 192.0F, 348.0F, 1.0F, CHARIOT_INNER, 0.78F * alpha);
        // The pilot moves 1.15 degrees per unit of time, wrapped to 0 to 360. Its ellipse point is
        // rotated by the tilt, and the second pilot is its mirror through the centre.
        float spin = (float) (frame.time * 1.15D % 360.0D);
        float ex = Mth.m_14089_(rad(spin)) * (radius - 5.0F), ey = Mth.m_14031_(rad(spin)) * 14.0F;
        float angle = rad(steer);
        float rx = ex * Mth.m_14089_(angle) - ey * Mth.m_14031_(angle), ry = ex * Mth.m_14031_(angle) + ey * Mth.m_14089_(angle);
        float pilotSize = full ? 2.3F + frame.pulse * 0.25F : 2.1F;
        hud.diamondOutline(frame.cx + rx, frame.cy + ry, pilotSize, 0.0D, 1.0F, CHARIOT_ACCENT, alpha);
        hud.diamondOutline(frame.cx - rx, frame.cy - ry, pilotSize, 0.0D, 1.0F, CHARIOT_ACCENT, 0.75F * alpha);
        frame.glow(hud2 -> {
            hud2.glow(frame.cx + rx, frame.cy + ry, 4.5F, CHARIOT_GLOW, 0.32F * alpha);
            hud2.glow(frame.cx - rx, frame.cy - ry, 4.0F, CHARIOT_GLOW, 0.22F * alpha);
        });
        // 中心菱形，内层随扫描闪亮。
        float engulf = frame.locks < MAX ? (float) Math.pow(1.0F - frame.scan, 4.0D) : 0.0F;
        rhombus(hud, frame.cx, frame.cy, 14.0F, 6.0F, 1.0F, CHARIOT_OUTER, 0.92F * alpha);
        rhombus(hud, frame.cx, frame.cy, 9.0F, 3.0F, 1.0F, CHARIOT_INNER, (0.57F + 0.35F * engulf) * alpha);
        hud.line(frame.cx - 4.0F, frame.cy, frame.cx + 4.0F, frame.cy, 1.0F, CHARIOT_ACCENT, 0.9F * alpha);
        frame.glow(hud2 -> hud2.line(frame.cx - 4.0F, frame.cy, frame.cx + 4.0F, frame.cy, 3.0F, CHARIOT_GLOW, (45.0F + breath * 45.0F) / 255.0F * alpha));
        // 中心十字，完满时放大。
        float burst = 2.7F + breath * 0.45F + nudge * 1.2F;
        hud.line(frame.cx - burst, frame.cy, frame.cx + burst, frame.cy, 1.0F, CHARIOT_ACCENT, alpha);
        hud.line(frame.cx, frame.cy - burst, frame.cx, frame.cy + burst, 1.0F, CHARIOT_ACCENT, alpha);
        hud.radial(frame.cx, frame.cy, rad(-90.0F), radius - 3.0F, radius + 3.0F, 1.0F, CHARIOT_INNER, 0.78F * alpha);
        hud.radial(frame.cx, frame.cy, rad(90.0F), radius - 3.0F, radius + 3.0F, 1.0F, CHARIOT_INNER, 0.78F * alpha);
        // Only during the full animation: four arms reach inward from radius 17, together with a
        // full-circle orbit and a centre glow, all peaking when nudge does.
        if (frame.full > 0.0F) {
            float intake = (40.0F + nudge * 130.0F) / 255.0F * alpha;
            float pull = radius - 11.0F + nudge * 7.0F;
            for (int arm = 0; arm < 4; arm++) {
                hud.radial(frame.cx, frame.cy, rad(-90.0F + arm * 90.0F), 17.0F, pull, 1.0F, CHARIOT_ACCENT, intake);
            }
            ellipse(hud, frame.cx, frame.cy, radius - 5.0F, 14.0F, steer, 0.0F, 360.0F, 1.0F, CHARIOT_ACCENT, (35.0F + nudge * 100.0F) / 255.0F * alpha);
            frame.glow(hud2 -> hud2.glow(frame.cx, frame.cy, 8.0F, CHARIOT_GLOW, 0.4F * nudge * alpha));
        }
        // The slot rail is drawn last, below the outer ring.
        chariotRail(hud, frame, radius);
    }

    /** 外环下方的八格槽线，中间高两端低，已锁定的格子由中心飞入点亮。 */
    private static void chariotRail(HudPainter hud, Frame frame, float radius) {
        // Eight slots 8 pixels apart, centred on the screen: slot 0 sits at cx - 28 and slot 7 at
        // cx + 28, 9 pixels below the outer ring.
        float alpha = frame.presence;
        int slots = MAX;
        float pitch = 8.0F;
        float left = frame.cx - (slots - 1) * pitch / 2.0F;
        float y = frame.cy + radius + 9.0F;
        boolean full = frame.locks >= MAX;
        if (full) {
            // 全部锁定时用一条连线串起各槽。
            float[] lx = new float[8], ly = new float[8];
            for (int slot = 0; slot < 8; slot++) {
                // u is -1 at slot 0 and +1 at slot 7, so the ends drop 3 pixels and slots 3 and 4
                // drop about 0.06.
                float u = (slot - 3.5F) / 3.5F;
                lx[slot] = left + slot * pitch;
                ly[slot] = y + u * u * 3.0F;
            }
            hud.stroke(lx, ly, HudPainter.fill(8, 0.35F), HudPainter.fill(8, CHARIOT_ACCENT),
                    HudPainter.fill(8, (0.3F + 0.2F * frame.pulse) * alpha), 8);
        }
        for (int slot = 0; slot < slots; slot++) {
            float u = (slot - 3.5F) / 3.5F;            // -1 至 1，两端最深
            float x = left + slot * pitch;
            float sy = y + u * u * 3.0F;               // 离中心越远越靠下
            boolean filled = slot < frame.locks;
            int color = filled ? CHARIOT_ACCENT : CHARIOT_DIM;
            float faded = filled ? 1.0F : 105.0F / 255.0F;
            float size = filled ? 2.25F : 1.75F;
            // 飞入中的菱形沿二次贝塞尔曲线从中心落到槽位。
            float arrival = frame.arrival(slot);
            if (filled && arrival < 1.0F) {
                // Cubic ease-out of arrival. The control point leans 15 * u toward the slot's
                // side, and its apex sits 38% of the way down, less 5, so the path lifts before
                // landing.
                float eased = 1.0F - (float) Math.pow(1.0F - arrival, 3.0D);
                float control = frame.cx + u * 15.0F, apexY = frame.cy + (sy - frame.cy) * 0.38F - 5.0F;
                float px = bezier(frame.cx, control, x, eased), py = bezier(frame.cy, apexY, sy, eased);
                // 三级拖尾。
                for (int tail = 1; tail <= 3; tail++) {
                    // Three trailing diamonds at 0.085, 0.17 and 0.255 behind the head along the
                    // same curve, each smaller and fainter. Those still before the start are
                    // skipped.
                    float feather = Math.max(0.0F, eased - tail * 0.085F);
                    if (feather <= 0.0F) {
                        continue;
                    }
                    hud.diamondOutline(bezier(frame.cx, control, x, feather), bezier(frame.cy, apexY, sy, feather),
                            1.6F - tail * 0.28F, 0.0D, 1.0F, CHARIOT_ACCENT,
                            (105.0F - tail * 22.0F) / 255.0F * alpha);
                }
                // 入槽前放大一下。
                float seal = arrival > 0.68F ? Mth.m_14031_((arrival - 0.68F) / 0.32F * (float) Math.PI) : 0.0F;
                hud.diamondOutline(px, py, 2.0F + seal * 1.2F, 0.0D, 1.0F, CHARIOT_ACCENT, alpha);
                frame.glow(hud2 -> hud2.glow(px, py, 4.0F, CHARIOT_GLOW, 0.40F * alpha));
                // While in flight, the slot's brightness and size follow the ease-out rather than
                // the filled defaults.
                faded = (110.0F + eased * 145.0F) / 255.0F;
                size = 1.5F + eased * 0.75F + seal * 0.55F;
            }
            // 全部锁定时各槽随脉冲呼吸。
            if (filled && full) {
                // Applied after the flight values, so at full every filled slot pulses, including
                // one still arriving.
                faded = (205.0F + 50.0F * frame.pulse) / 255.0F;
                size += 0.35F * frame.pulse;
            }
            hud.diamondOutline(x, sy, size, 0.0D, 1.0F, color, faded * alpha);
            if (filled) {
                // Copies for the glow lambda, because x and size change between loop passes.
                float gx = x, gy = sy, gs = size;
                frame.glow(hud2 -> hud2.glow(gx, gy, gs + 2.5F, CHARIOT_GLOW, 0.18F * alpha));
            }
        }
    }

    // ====== 锁定标记 ======
    // 各式样的目标标记；step 为该目标上的锁定次数，以小记号个数显示。

    private static void reticle(HudPainter hud, Frame frame, float cx, float cy, int step, float acquire) {
        // Each style enlarges its marker with the acquire pulse (by 5, 6 for sun or 8 for chariot)
        // and shows step marks centred on the marker. For three dots 3 pixels apart, the offsets
        // are -3, 0 and 3.
        float alpha = frame.presence;
        switch (style) {
            case 1 -> {
                float size = 7.0F + 5.0F * acquire;
                float[] lx = {cx, cx + size, cx, cx - size}, ly = {cy - size, cy, cy + size, cy};
                for (int side = 0; side < 4; side++) {
                    int next = (side + 1) % 4;
                    // Four strings fully grown (pos 1) form a diamond. They wobble only while
                    // acquire is above zero, because ghost scales with it.
                    string(hud, frame, lx[side], ly[side], lx[next], ly[next], 1.0F, 1.6F * acquire,
                            (float) (frame.time * 2.2D + side), 0.9F, STAR_RIM, 0.85F * alpha, side);
                }
                hud.star(cx, cy - size, 4, 2.0F, 0.5F, 0.0D, STAR_CORE, alpha);
                for (int index = 0; index < step; index++) {
                    hud.disc(cx - (step - 1) * 1.5F + index * 3.0F, cy + size + 4.0F, 0.8F, STAR_RIM, 0.9F * alpha);
                }
            }
            case 2 -> {
                float size = 6.5F + 5.0F * acquire;
                hud.circle(cx, cy, size, 1.1F, CROW_BODY, 0.9F * alpha);
                for (int side = 0; side < 4; side++) {
                    // Four barbs at 45, 135, 225 and 315 degrees. Each tip is at size + 0.6 and
                    // its base at size + 4, so they point inward at the circle.
                    double facing = Math.PI / 4.0D + Math.PI / 2.0D * side;
                    float ca = (float) Math.cos(facing), sa = (float) Math.sin(facing);
                    hud.polygon(new float[]{
                            cx + ca * (size + 4.0F) - sa * 1.2F, cx + ca * (size + 0.6F),
                            cx + ca * (size + 4.0F) + sa * 1.2F}, new float[]{
                            cy + sa * (size + 4.0F) + ca * 1.2F, cy + sa * (size + 0.6F),
                            cy + sa * (size + 4.0F) - ca * 1.2F}, 3, CROW_RIM, 0.85F * alpha);
                }
                for (int dot = 0; dot < step; dot++) {
                    float dx = cx - (step - 1) * 1.6F + dot * 3.2F, dy = cy - size - 5.5F;
                    hud.polygon(new float[]{dx, dx - 1.0F, dx + 1.0F}, new float[]{dy - 1.8F, dy + 0.9F, dy + 0.9F},
                            3, CROW_RIM, 0.9F * alpha);
                }
                if (acquire > 0.0F) {
                    frame.glow(hud2 -> hud2.glow(cx, cy, size + 4.0F, CROW_BODY, 0.4F * acquire * alpha));
                }
            }
            case 3 -> {
                float size = 8.0F + 5.0F * acquire;
                hud.ring(cx, cy, size, 0.9F, rad(-50.0F), rad(50.0F), POLE_BODY, 0.85F * alpha);
                hud.ring(cx, cy, size, 0.9F, rad(130.0F), rad(230.0F), POLE_BODY, 0.85F * alpha);
                hud.star(cx, cy, 4, 1.8F, 0.5F, 0.0D, POLE_CORE, 0.95F * alpha);
                for (int pin = 0; pin < step; pin++) {
                    // Pins fan out 14 degrees apart, centred straight up. With three pins they sit
                    // at -104, -90 and -76 degrees.
                    float angle = -90.0F + (pin - (step - 1) * 0.5F) * 14.0F;
                    hud.star(cx + cos(angle) * (size + 4.0F), cy + sin(angle) * (size + 4.0F), 4, 1.4F, 0.4F, 0.0D,
                            POLE_RIM, 0.9F * alpha);
                }
                if (acquire > 0.0F) {
                    frame.glow(hud2 -> hud2.glow(cx, cy, size, POLE_BODY, 0.4F * acquire * alpha));
                }
            }
            case 4 -> {
                // Corner brackets sit at ±deploy, which breathes by ±0.5 and grows 8 with acquire.
                // The inner diamond shrinks against that growth but never below 5.
                float deploy = 8.0F + 0.5F * Mth.m_14031_((float) (frame.time * 0.33D)) + acquire * 8.0F, seg = 4.0F;
                for (int dir = -1; dir <= 1; dir += 2) {
                    for (int axis = -1; axis <= 1; axis += 2) {
                        float x = cx + dir * deploy, y = cy + axis * deploy;
                        hud.line(x, y, x - dir * seg, y, 1.0F, CHARIOT_OUTER, 0.92F * alpha);
                        hud.line(x, y, x, y - axis * seg, 1.0F, CHARIOT_OUTER, 0.92F * alpha);
                    }
                }
                hud.diamondOutline(cx, cy, Math.max(5.0F, deploy - 2.0F - acquire * 3.0F), 0.0D, 1.0F, CHARIOT_INNER,
                        (145.0F + acquire * 70.0F) / 255.0F * alpha);
                if (acquire > 0.0F) {
                    hud.diamondOutline(cx, cy, deploy + 4.0F, 0.0D, 1.0F, CHARIOT_ACCENT, acquire * 145.0F / 255.0F * alpha);
                }
                // 下方一排略呈弓形的小菱形。
                for (int slot = 0; slot < step; slot++) {
                    // Marks sit 4 pixels apart. Dividing by 3.5 lets a full row of eight reach u =
                    // ±1, a 1.5-pixel sag at the ends. A single mark gets u = 0.
                    float u = step <= 1 ? 0.0F : (slot - (step - 1) * 0.5F) / 3.5F;
                    hud.diamond(cx + (slot - (step - 1) * 0.5F) * 4.0F, cy + deploy + 5.0F + u * u * 1.5F, 1.3F,
                            CHARIOT_ACCENT, 0.9F * alpha);
                }
            }
            default -> {
                float size = 7.0F + 6.0F * acquire;
                hud.circle(cx, cy, size, 0.9F, SUN_RIM, 0.85F * alpha);
                for (int tick = 0; tick < 4; tick++) {
                    hud.radial(cx, cy, Math.PI / 2.0D * tick, size - 2.2F, size, 0.8F, SUN_RIM, 0.8F * alpha);
                }
                // 下方沿圆弧排开的刻线。
                for (int mark = 0; mark < step; mark++) {
                    // Marks fan out 16 degrees apart, centred straight down (90 degrees), just
                    // outside the circle.
                    float angle = 90.0F + (mark - (step - 1) * 0.5F) * 16.0F;
                    hud.radial(cx, cy, rad(angle), size + 2.0F, size + 4.6F, 0.9F, SUN_BODY, 0.9F * alpha);
                }
                hud.disc(cx, cy, 0.8F, SUN_CORE, 0.8F * alpha);
                if (acquire > 0.0F) {
                    frame.glow(hud2 -> hud2.circle(cx, cy, size, 3.0F, SUN_BODY, 0.35F * acquire * alpha));
                }
            }
        }
    }

    // ====== 松开：飞向目标的轨迹 + 扩散圈 ======

    private static void launch(HudPainter hud, Frame frame, Minecraft minecraft, int screenWidth, int screenHeight) {
        // Release progress from 0 to 1. For example, releaseTicks 5 at partial 0.5 gives 1 - 4.5/9
        // = 0.5. It reaches 1 on the last tick.
        float alpha = 1.0F - Mth.m_14036_((releaseTicks - frame.partial) / (float) RELEASE_TICKS, 0.0F, 1.0F);
        int flight = familyColors()[0];
        int glow = familyColors()[1];
        // Crow flies flames, star and polaris fly stars, and the sun and chariot fly diamonds.
        Glyph glyph = style == 2 ? Glyph.FLAME
                : style == 1 || style == 3 ? Glyph.STAR : Glyph.DIAMOND;
        int flightIndex = 0;
        for (Launch target : LAUNCHES) {
            // Aims at the interpolated eye of the target while it is alive and living. Otherwise
            // it uses the eye position stored at release.
            Vector4f projected = project(minecraft.f_91073_.m_6815_(target.entityId) instanceof LivingEntity living
                    && living.m_6084_() ? living.m_20299_(frame.partial) : target.lastEye, screenWidth, screenHeight);
            if (projected == null) {
                continue;
            }
            // flightIndex counts flights across all targets, so every lock gets its own start
            // delay. Flight n starts at progress 0.06n and arrives at 0.06n + 0.6; flight 5 runs
            // from 0.30 to 0.90. From n = 17 on, the start is past 1, so those flights never
            // appear.
            for (int index = 0; index < target.count; index++, flightIndex++) {
                // 按全局序号错开出发时间，左右交替弯曲。
                float stagger = SuperlightBrush.clamp01((alpha - flightIndex * 0.06F) / 0.6F);
                if (stagger <= 0.0F) {
                    continue;
                }
                float side = flightIndex % 2 == 0 ? 1.0F : -1.0F;
                // Bends alternate sides and widen by 4 per pair: +10, -10, +14, -14 and so on.
                float bulge = side * (10.0F + 4.0F * (flightIndex / 2));
                // Faded out over the last quarter of the release, as smooth((alpha - 0.75) / 0.25)
                // rises.
                float persist = 1.0F - SuperlightBrush.smooth((alpha - 0.75F) / 0.25F);
                // A flight is drawn only while on its way. Once stagger reaches 1 only the impact
                // ring remains.
                if (stagger < 1.0F) {
                    flightCurve(hud, frame, frame.cx, frame.cy, projected.x(), projected.y(), bulge, stagger, flight, glow, glyph, persist);
                }
            }
            // 命中扩散圈。
            float breaking = SuperlightBrush.clamp01((alpha - 0.55F) / 0.45F);
            if (breaking > 0.0F) {
                float bx = projected.x(), by = projected.y();
                float wave = 6.0F + 10.0F * SuperlightBrush.easeOut(breaking);
                hud.circle(bx, by, wave, 1.0F, flight, 0.8F * (1.0F - breaking));
                frame.glow(hud2 -> hud2.glow(bx, by, wave, glow, 0.35F * (1.0F - breaking)));
            }
        }
    }

    private enum Glyph {
        DIAMOND, STAR, FLAME
    }

    /** 固定弯曲量的飞行轨迹。 */
    private static void flight(HudPainter hud, Frame frame, float fromX, float fromY, float toX, float toY, float pos,
                               int head, int tail, Glyph glyph) {
        // Panel flights use a fixed 6-pixel bend and fade with the panel's presence.
        flightCurve(hud, frame, fromX, fromY, toX, toY, 6.0F, pos, head, tail, glyph, frame.presence);
    }

    /** 沿二次贝塞尔弧飞行的光点，带三个拖尾点；{@code bulge} 为控制点向行进方向左侧的带符号偏移。 */
    private static void flightCurve(HudPainter hud, Frame frame, float fromX, float fromY, float toX, float toY,
                                    float bulge, float progress, int head, int tail, Glyph glyph, float fade) {
        // Progress is eased here, so every caller's linear arrival becomes a decelerating flight.
        float pos = SuperlightBrush.easeOut(progress);
        float spanx = toX - fromX, spany = toY - fromY;
        float length = Mth.m_14116_(spanx * spanx + spany * spany);
        // Skips paths shorter than half a pixel, which would divide by a near-zero length, and
        // flights that are effectively invisible.
        if (length < 0.5F || fade <= 0.003F) {
            return;
        }
        // The control point is the midpoint pushed along (-spany, spanx) / length times bulge.
        // From (0,0) to (100,0) with bulge 10 it is (50,10), which is below the line in screen
        // space.
        float cx = (fromX + toX) * 0.5F - spany / length * bulge, cy = (fromY + toY) * 0.5F + spanx / length * bulge;
        float alpha = fade;
        // Trail dots at 0.08, 0.16 and 0.24 behind the head: radius 0.88, 0.66 and 0.44, alpha
        // 0.38, 0.26 and 0.14. Dots not yet past the start are skipped.
        for (int back = 3; back >= 1; back--) {
            float feather = Math.max(0.0F, pos - back * 0.08F);
            if (feather <= 0.0F) {
                continue;
            }
            float nx = bezier(fromX, cx, toX, feather), ny = bezier(fromY, cy, toY, feather);
            hud.disc(nx, ny, 1.1F - back * 0.22F, head, (0.5F - back * 0.12F) * alpha);
        }
        float hx = bezier(fromX, cx, toX, pos), hy = bezier(fromY, cy, toY, pos);
        switch (glyph) {
            case STAR -> hud.star(hx, hy, 4, 2.4F, 0.55F, 0.0D, head, alpha);
            case FLAME -> {
                // The flame's streak runs from 0.12 behind the head to the head, with tail colour
                // at the back end and head colour at the front.
                hud.line(bezier(fromX, cx, toX, Math.max(0.0F, pos - 0.12F)), bezier(fromY, cy, toY, Math.max(0.0F, pos - 0.12F)),
                        hx, hy, 2.2F, tail, 0.7F * alpha, head, alpha);
                hud.disc(hx, hy, 1.3F, head, alpha);
            }
            default -> hud.diamond(hx, hy, 2.0F, head, alpha);
        }
        frame.glow(hud2 -> hud2.glow(hx, hy, 4.0F, tail, 0.45F * alpha));
    }

    // ====== 绘制图元 ======

    /**
     * 描边椭圆弧（折线）：半轴 rx/ry，整体旋转 {@code tilt} 度，参数角从 {@code t0} 到 {@code t1}（度）。
     */
    private static void ellipse(HudPainter hud, float cx, float cy, float rx, float ry, float tilt,
                                float t0, float t1, float width, int color, float alpha) {
        if (alpha <= 0.003F) {
            return;
        }
        // At least 8 segments, scaled by the swept fraction times (rx + ry) * 3.2 / 1.2. For rx
        // 45, ry 14 over 156 degrees: 0.4333 × 59 × 2.667 ≈ 68.2, so 69 segments.
        int segments = Math.max(8, (int) Math.ceil(Math.abs(t1 - t0) / 360.0F * (rx + ry) * 3.2F / 1.2F));
        float cosT = Mth.m_14089_(rad(tilt)), sinT = Mth.m_14031_(rad(tilt));
        float[] ex = new float[segments + 1], ey = new float[segments + 1];
        for (int step = 0; step <= segments; step++) {
            // Steps the parameter angle evenly from t0 to t1, then rotates each point of the
            // ellipse by the tilt around its centre.
            float angle = rad(Mth.m_14179_((float) step / segments, t0, t1));
            float lx = Mth.m_14089_(angle) * rx, ly = Mth.m_14031_(angle) * ry;
            ex[step] = cx + lx * cosT - ly * sinT;
            ey[step] = cy + lx * sinT + ly * cosT;
        }
        hud.stroke(ex, ey, HudPainter.fill(segments + 1, width * 0.5F), HudPainter.fill(segments + 1, color),
                HudPainter.fill(segments + 1, alpha), segments + 1);
    }

    /** 菱形描边，以折线画出。 */
    private static void rhombus(HudPainter hud, float cx, float cy, float width, float height, float stroke,
                                int color, float alpha) {
        // width and height are half-extents: the call with 14 and 6 spans ±14 by ±6. The path
        // starts and ends midway along the upper-left edge, so the closed polyline has no corner
        // joint.
        hud.stroke(new float[]{cx - width * 0.5F, cx, cx + width, cx, cx - width, cx - width * 0.5F},
                new float[]{cy - height * 0.5F, cy - height, cy, cy + height, cy, cy - height * 0.5F},
                HudPainter.fill(6, stroke * 0.5F), HudPainter.fill(6, color), HudPainter.fill(6, alpha), 6);
    }

    // ====== 工具 ======

    /** 当前式样的双色：[0] 飞行光点色，[1] 辉光色。 */
    private static int[] familyColors() {
        // Same index mapping as render's style switch. A new int array is built on each call.
        return switch (style) {
            case 1 -> new int[]{STAR_CORE, STAR_BODY};
            case 2 -> new int[]{CROW_CORE, CROW_BODY};
            case 3 -> new int[]{POLE_CORE, POLE_BODY};
            case 4 -> new int[]{CHARIOT_ACCENT, CHARIOT_GLOW};
            default -> new int[]{SUN_CORE, SUN_BODY};
        };
    }

    /**
     * Quadratic Bezier on one axis. At t = 0.5 it gives 0.25 * p0 + 0.5 * p1 + 0.25 * p2.
     */
    private static float bezier(float p0, float p1, float p2, float t) {
        float inv = 1.0F - t;
        return inv * inv * p0 + 2.0F * inv * t * p1 + t * t * p2;
    }

    /**
     * Degrees to radians using a float constant for pi / 180.
     */
    private static float rad(float degrees) {
        return degrees * 0.017453292F;
    }

    /**
     * Degree-based wrappers, so the panel layouts can be written in degrees throughout.
     */
    private static float cos(float degrees) {
        return Mth.m_14089_(degrees * 0.017453292F);
    }

    private static float sin(float degrees) {
        return Mth.m_14031_(degrees * 0.017453292F);
    }

    /**
     * Offsets the world point by the position of the camera object from
     * minecraft.f_91063_.m_109153_(), then applies MODEL_VIEW and then PROJECTION. Returns null
     * when there is no camera object.
     */
    private static Vector4f project(Vec3 position, int screenWidth, int screenHeight) {
        Minecraft minecraft = Minecraft.m_91087_();
        if (minecraft.f_91063_.m_109153_() == null) {
            return null;
        }
        Vec3 camera = minecraft.f_91063_.m_109153_().m_90583_();
        Vector4f clip = new Vector4f((float) (position.f_82479_ - camera.f_82479_), (float) (position.f_82480_ - camera.f_82480_),
                (float) (position.f_82481_ - camera.f_82481_), 1.0F);
        clip.mul(MODEL_VIEW);
        clip.mul(PROJECTION);
        // A non-positive w means the point is at or behind the camera plane. Dividing would mirror
        // it onto the screen, so null is returned.
        if (clip.w() <= 0.0F) {
            return null;
        }
        // Maps normalised device coordinates to pixels and flips y, so (0, 0) lands on the screen
        // centre. Clip z and w are passed back unchanged.
        float invW = 1.0F / clip.w();
        return new Vector4f((clip.x() * invW + 1.0F) * 0.5F * screenWidth, (1.0F - clip.y() * invW) * 0.5F * screenHeight, clip.z(), clip.w());
    }

    /**
     * Per-render snapshot of layout and input-handler values, read by every draw helper, plus the
     * queue of glow callbacks that render replays in the second painter pass.
     */
    private static final class Frame {
        final float cx, cy, partial, presence, scale;
        final double time;
        final int locks;
        final float acquire, full, fullProgress, pulse, scan;
        final List<Consumer<HudPainter>> glow = new ArrayList<>();

        private Frame(Minecraft minecraft, int screenWidth, int screenHeight, float partial, float presence) {
            this.cx = screenWidth / 2.0F;
            this.cy = screenHeight / 2.0F;
            this.partial = partial;
            // presence is smoothed again here, and scale grows from 0.92 to 1.0 with the raw fade
            // value.
            this.presence = SuperlightBrush.smooth(presence);
            this.scale = 0.92F + 0.08F * SuperlightBrush.easeOut(presence);
            // Time is the value of m_46467_() on the level plus the partial tick. It drives every
            // time-based sway, pulse and rotation in a frame.
            this.time = minecraft.f_91073_.m_46467_() + partial;
            this.locks = SuperlightClientInputHandler.totalLocks();
            this.acquire = SuperlightClientInputHandler.acquirePulse(partial);
            this.full = SuperlightClientInputHandler.fullAnimation(partial);
            // Set to 1 - full while the full animation runs and to 1 otherwise: a full value of
            // 0.75 gives 0.25.
            this.fullProgress = full > 0.0F ? 1.0F - full : 1.0F;
            // 全部锁定后的呼吸脉冲。
            this.pulse = locks >= MAX ? 0.55F + 0.45F * Mth.m_14031_((float) (time * 0.34D)) : 0.0F;
            this.scan = SuperlightClientInputHandler.scanPhase(partial);
        }

        /**
         * Arrival progress of slot node at this frame's partial tick, taken from
         * SuperlightClientInputHandler.
         */
        float arrival(int node) {
            return SuperlightClientInputHandler.nodeArrival(node, partial);
        }

        /**
         * Queues a drawing call for the glow pass. Callbacks run after the main pass ends, in the
         * order they were added.
         */
        void glow(Consumer<HudPainter> pass) {
            glow.add(pass);
        }
    }

    /**
     * One release target: the id used to look up the live entity, the number of flights (its lock
     * count), and the eye position stored at release for use when the entity is gone.
     */
    private record Launch(int entityId, int count, Vec3 lastEye) {
    }
}

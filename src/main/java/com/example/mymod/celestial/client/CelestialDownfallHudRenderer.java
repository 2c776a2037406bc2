/*
 * Draws a client-side aiming reticle, a charge bar, a countdown for a marked target and ammo pips
 * whenever the local player is using a CelestialDownfallBowItem. onClientTick runs once per client
 * tick. It computes the aiming, charge and mark state and eases each into a stored value, keeping
 * the prior value beside it. renderOverlay blends each previous/current pair by partialTick and
 * passes the results to render, which uses HudPainter to draw each part. updateTarget is called
 * from outside with a mark, whose expiry is counted in level game time. All state lives in static
 * fields and is cleared when the level changes or the player logs out.
 */
package com.example.mymod.celestial.client;

import com.example.mymod.celestial.CelestialAmmoHandler;
import com.example.mymod.celestial.CelestialDownfallBowItem;
import com.example.mymod.client.hud.HudPainter;

import java.util.UUID;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.RegisterGuiOverlaysEvent;
import net.minecraftforge.client.event.RenderGuiOverlayEvent;
import net.minecraftforge.client.gui.overlay.ForgeGui;
import net.minecraftforge.client.gui.overlay.VanillaGuiOverlay;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "fantasyweapons", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class CelestialDownfallHudRenderer {
    /**
     * Number of game-time ticks that renders as a full countdown bar in markRatio; a longer
     * remaining mark still shows as full.
     */
    private static final int MARK_DURATION = 200;
    private static final float OBLITERATION_POWER = 0.5F;
    /**
     * Length of the ready flash, measured in the same units as Util.m_137550_.
     */
    private static final long READY_PULSE_MILLIS = 380L;
    private static final float STROKE = 2.0F;

    private static final int QUIET = 0x82785A;
    private static final int QUIET_MARKED = 0x7B4030;
    private static final int FRAME = 0xD8CEA7;
    private static final int FRAME_MARKED = 0xD7A45B;
    private static final int LIGHT = 0xFFF0C1;
    private static final int LIGHT_MARKED = 0xFFD996;
    private static final int VERDICT = 0xE14D3F;

    /**
     * Target identity is kept as both a level entity id and a UUID, and resolveTarget accepts an
     * entity only when both match.
     */
    private static int targetEntityId = -1;
    private static UUID targetId;
    /**
     * Level game time after which the mark counts as expired.
     */
    private static long markExpiresAt;
    private static ClientLevel lastLevel;
    private static boolean wasAiming;
    private static boolean readyChimePlayed;
    /**
     * A value of -1 means no ready flash has started.
     */
    private static long readyAt = -1L;
    /**
     * Each previous/current pair holds the value from the last tick and the value from this tick,
     * so renderOverlay can interpolate smoothly between ticks.
     */
    private static float previousPresence;
    private static float presence;
    private static float previousCharge;
    private static float displayedCharge;
    private static float previousMarkBlend;
    private static float markBlend;

    private CelestialDownfallHudRenderer() {
    }

    /**
     * Registered on the mod bus, because overlay registration happens there and not on the game
     * bus the outer class listens to.
     */
    @Mod.EventBusSubscriber(modid = "fantasyweapons", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.MOD)
    public static final class Registration {
        private Registration() {
        }

        @SubscribeEvent
        public static void register(RegisterGuiOverlaysEvent event) {
            // The overlay is placed above the vanilla crosshair, which onCrosshair cancels while
            // the player is aiming.
            event.registerAbove(VanillaGuiOverlay.CROSSHAIR.id(), "celestial_downfall_aim", CelestialDownfallHudRenderer::renderOverlay);
        }
    }

    /**
     * A duration of zero or less clears the mark instead of setting one.
     */
    public static void updateTarget(int targetEntityId, UUID targetId, int duration) {
        Minecraft minecraft = Minecraft.m_91087_();
        if (duration <= 0) {
            clearTarget();
            return;
        }
        CelestialDownfallHudRenderer.targetEntityId = targetEntityId;
        CelestialDownfallHudRenderer.targetId = targetId;
        // With no level loaded, the raw duration is stored as the expiry. hasLiveMark and
        // markedTarget both bail out without a level, so that value only matters once one exists.
        markExpiresAt = minecraft.f_91073_ == null ? duration : minecraft.f_91073_.m_46467_() + duration;
    }

    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        // Work is done in the END phase only, so each tick updates the state once.
        if (event.phase != TickEvent.Phase.END) {
            return;
        }
        Minecraft minecraft = Minecraft.m_91087_();
        // A level change, including one to null, wipes the mark and every animation value so
        // nothing carries over from the previous world.
        if (minecraft.f_91073_ != lastLevel) {
            resetPresentation();
            lastLevel = minecraft.f_91073_;
        }
        LocalPlayer player = minecraft.f_91074_;
        boolean aiming = isAiming(player);
        boolean hasLiveMark = hasLiveMark(minecraft);
        float charge = aiming ? rawCharge(player, hasLiveMark) : 0.0F;
        // Each previous value must be saved before its current value is overwritten, or the
        // per-frame interpolation would jump.
        previousPresence = presence;
        // Presence eases in at 0.32 and out at 0.48, so the reticle fades out faster than it
        // appears.
        presence = approach(presence, aiming ? 1.0F : 0.0F, aiming ? 0.32F : 0.48F);
        previousCharge = displayedCharge;
        displayedCharge = aiming
                ? Mth.m_14179_(0.38F, displayedCharge, charge)
                : Mth.m_14179_(0.55F, displayedCharge, 0.0F);
        previousMarkBlend = markBlend;
        markBlend = approach(markBlend, hasLiveMark ? 1.0F : 0.0F, 0.30F);

        // The chime flag resets whenever aiming stops or starts again, so each separate draw can
        // chime once.
        if (!aiming || (!wasAiming && aiming)) {
            readyChimePlayed = false;
        }
        // Only a full charge plays the chime. Its pitch and volume differ when a mark is live:
        // 0.34 volume at 0.68 pitch instead of 0.24 at 1.36.
        if (aiming && charge >= 1.0F && !readyChimePlayed) {
            player.m_5496_(SoundEvents.f_144243_, hasLiveMark ? 0.34F : 0.24F, hasLiveMark ? 0.68F : 1.36F);
            readyChimePlayed = true;
            // The time is stamped here so renderReadyPulse can run its flash in wall-clock time.
            readyAt = Util.m_137550_();
        }
        wasAiming = aiming;
    }

    @SubscribeEvent
    public static void onCrosshair(RenderGuiOverlayEvent.Pre event) {
        // The vanilla crosshair is hidden only while isAiming holds; otherwise it renders as
        // usual.
        if (event.getOverlay() == VanillaGuiOverlay.CROSSHAIR.type() && isAiming(Minecraft.m_91087_().f_91074_)) {
            event.setCanceled(true);
        }
    }

    private static void renderOverlay(ForgeGui gui, GuiGraphics graphics, float partialTick, int width, int height) {
        Minecraft minecraft = Minecraft.m_91087_();
        LocalPlayer player = minecraft.f_91074_;
        // Rendering is skipped once the interpolated presence is at or below 0.002, which avoids
        // drawing invisible geometry while the reticle fades.
        float presenceAmount = Mth.m_14179_(partialTick, previousPresence, presence);
        if (presenceAmount <= 0.002F || player == null || minecraft.f_91066_.f_92062_) {
            return;
        }
        render(graphics, minecraft, player, width * 0.5F, height * 0.5F, presenceAmount,
                Mth.m_14036_(Mth.m_14179_(partialTick, previousCharge, displayedCharge), 0.0F, 1.0F),
                smooth(Mth.m_14179_(partialTick, previousMarkBlend, markBlend)));
    }

    @SubscribeEvent
    public static void onLogout(ClientPlayerNetworkEvent.LoggingOut event) {
        resetPresentation();
        lastLevel = null;
    }

    /**
     * Holds the colours for one frame, already blended toward their marked versions, and the
     * alphas already scaled by presence and late charge.
     */
    private record Palette(int quiet, float quietAlpha, int frame, float frameAlpha, int light, float lightAlpha,
                           float verdictAlpha) {
    }

    private static void render(GuiGraphics graphics, Minecraft minecraft, LocalPlayer player, float centerX, float centerY,
                               float presence, float charge, float markBlend) {
        float presenceSmooth = smooth(presence);
        float chargeSmooth = smooth(charge);
        // This stays at zero until charge passes 0.86 and reaches 1 at full charge. For example,
        // charge 0.93 gives (0.07/0.14)=0.5, which smooth leaves at 0.5, so each alpha gets half
        // its late boost.
        float lateCharge = smooth((charge - 0.86F) / 0.14F);
        Palette palette = new Palette(
                HudPainter.blend(QUIET, QUIET_MARKED, markBlend),
                presenceSmooth * (0.48F + lateCharge * 0.16F),
                HudPainter.blend(FRAME, FRAME_MARKED, markBlend),
                presenceSmooth * (0.78F + lateCharge * 0.16F),
                HudPainter.blend(LIGHT, LIGHT_MARKED, markBlend),
                presenceSmooth * (0.76F + lateCharge * 0.24F),
                presenceSmooth * markBlend * (0.70F + lateCharge * 0.30F)
        );
        HudPainter painter = HudPainter.begin(graphics, false);
        renderAim(painter, centerX, centerY, presenceSmooth, chargeSmooth, lateCharge, markBlend, palette);
        // The countdown bar is drawn only while the mark blend is visibly above zero. The ammo
        // pips go 24 units below centre and use full alpha only when markBlend passes 0.5.
        if (markBlend > 0.002F) {
            renderSentence(painter, centerX, centerY, markRatio(minecraft), markBlend, palette);
        }
        ItemStack stack = displayedBow(player);
        if (!stack.m_41619_()) {
            renderAmmo(painter, stack, centerX, centerY + 24.0F, presenceSmooth * Mth.m_14179_(markBlend, 0.62F, 0.72F), markBlend > 0.5F, palette);
        }
        painter.end();
        // The pulse opens its own painter with the flag set to true after the first painter has
        // ended, so the two passes never overlap.
        renderReadyPulse(graphics, centerX, centerY, presenceSmooth, markBlend, palette);
    }

    private static void renderAim(HudPainter painter, float centerX, float centerY, float presence, float charge,
                                  float lateCharge, float markBlend, Palette palette) {
        // The gap between the two sides is picked from 12/7.5 by charge when unmarked and 13/6.5
        // when marked, and blended between the two by markBlend. It is widened by (1-presence)*4
        // as well, so at presence 0.5 it opens 2 units wider.
        float spread = Mth.m_14179_(markBlend, Mth.m_14179_(charge, 12.0F, 7.5F), Mth.m_14179_(charge, 13.0F, 6.5F))
                + (1.0F - presence) * 4.0F;
        float tickLength = Mth.m_14179_(markBlend, 3.5F, 4.0F);
        float wingSpread = Mth.m_14179_(markBlend, 2.2F, 2.4F);
        float quietAlphaNow = palette.quietAlpha * Mth.m_14179_(markBlend, 0.72F, 0.76F);
        float frameAlphaNow = palette.frameAlpha * Mth.m_14179_(markBlend, 0.88F, 0.92F);
        for (float side : new float[]{-1.0F, 1.0F}) {
            float x = centerX + side * spread;
            painter.line(x + side * tickLength, centerY, x, centerY, STROKE, palette.quiet, quietAlphaNow);
            painter.line(x, centerY, x - side * wingSpread, centerY - wingSpread, STROKE, palette.frame, frameAlphaNow);
            painter.line(x, centerY, x - side * wingSpread, centerY + wingSpread, STROKE, palette.frame, frameAlphaNow);
        }
        // The centre dot switches to the light/verdict colour as soon as any charge shows. Its
        // alpha never drops below verdictAlpha when fully marked.
        int centerColor = charge > 0.01F ? HudPainter.blend(palette.light, VERDICT, markBlend) : palette.frame;
        float centerAlpha = charge > 0.01F
                ? Mth.m_14179_(markBlend, palette.lightAlpha, Math.max(palette.lightAlpha, palette.verdictAlpha))
                : palette.frameAlpha;
        float pixelX = Mth.m_14143_(centerX);
        float pixelY = Mth.m_14143_(centerY);
        painter.rect(pixelX, pixelY, pixelX + 1.0F, pixelY + 1.0F, centerColor, centerAlpha);

        // The charge bar splits charge across five ticks spaced 3 units apart. At charge 0.5,
        // filled is 2.5, so ticks 0 and 1 are full, tick 2 has fill 0.5 and ticks 3 and 4 show
        // only the dim base.
        float filled = charge * 5.0F;
        float startX = centerX - 6.0F;
        for (int tick = 0; tick < 5; tick++) {
            float tickX = startX + tick * 3.0F;
            float fill = Mth.m_14036_(filled - tick, 0.0F, 1.0F);
            painter.line(tickX, centerY + 11.0F, tickX + 1.5F, centerY + 11.0F, STROKE,
                    palette.quiet, palette.quietAlpha * 0.42F * (1.0F - fill));
            if (fill <= 0.0F) {
                continue;
            }
            // Only the fifth tick takes on the verdict colour when marked, which stresses the last
            // step of the charge.
            boolean isVerdict = tick == 4 && charge > 0.01F;
            painter.line(tickX, centerY + 11.0F, tickX + 1.5F, centerY + 11.0F, STROKE,
                    isVerdict ? HudPainter.blend(palette.light, VERDICT, markBlend) : palette.light,
                    (isVerdict ? Mth.m_14179_(markBlend, palette.lightAlpha, palette.verdictAlpha) : palette.lightAlpha) * fill);
        }
    }

    private static void renderSentence(HudPainter painter, float centerX, float centerY, float ratio, float markBlend,
                                       Palette palette) {
        float filled = ratio * 5.0F;
        float startX = centerX - 6.0F;
        // Once less than 15% of the mark remains, or 30 of 200 ticks, the leading tick pulses
        // between 0.44 and 1.0 alpha, assuming the sine result stays between -1 and 1.
        float pulse = ratio < 0.15F ? 0.72F + 0.28F * Mth.m_14031_(Util.m_137550_() / 1000.0F * 5.5F) : 1.0F;
        for (int tick = 0; tick < 5; tick++) {
            float tickX = startX + tick * 3.0F;
            float fill = Mth.m_14036_(filled - tick, 0.0F, 1.0F);
            painter.line(tickX, centerY - 11.0F, tickX + 1.5F, centerY - 11.0F, STROKE,
                    palette.quiet, palette.quietAlpha * 0.20F * markBlend * (1.0F - fill));
            if (fill <= 0.0F) {
                continue;
            }
            // The pulse multiplier applies only to the tick whose index equals m_14143_ of filled;
            // the other filled ticks draw at steady alpha.
            painter.line(tickX, centerY - 11.0F, tickX + 1.5F, centerY - 11.0F, STROKE, VERDICT,
                    palette.verdictAlpha * 0.68F * fill * (tick == Mth.m_14143_(filled) ? pulse : 1.0F));
        }
    }

    private static void renderAmmo(HudPainter painter, ItemStack stack, float centerX, float y, float alpha,
                                   boolean highlightLast, Palette palette) {
        int maxAmmo = CelestialAmmoHandler.getMaxAmmo(stack);
        int ammo = Mth.m_14045_(CelestialAmmoHandler.getAmmo(stack), 0, maxAmmo);
        float spacing = 6.0F;
        // Pips are centred on centerX. With maxAmmo 3 and spacing 6, startX is centerX-6, so the
        // pips sit at -6, 0 and +6.
        float startX = centerX - (maxAmmo - 1) * spacing * 0.5F;
        for (int i = 0; i < maxAmmo; i++) {
            float x = startX + i * spacing;
            boolean isFilled = i < ammo;
            // When highlightLast is set, the pip at index ammo-1 is drawn in the light colour.
            // With zero ammo that index is -1, so no pip matches.
            boolean isHighlight = highlightLast && i == ammo - 1;
            int color = isFilled ? (isHighlight ? palette.light : palette.frame) : palette.quiet;
            float alphaValue = (isFilled ? (isHighlight ? palette.lightAlpha : palette.frameAlpha) : palette.quietAlpha)
                    * alpha * (isFilled ? 0.92F : 0.38F);
            painter.line(x, y - 2.0F, x, y + 2.5F, STROKE, color, alphaValue);
            painter.line(x - 1.7F, y - 0.2F, x, y - 2.0F, STROKE, color, alphaValue);
            painter.line(x + 1.7F, y - 0.2F, x, y - 2.0F, STROKE, color, alphaValue);
        }
    }

    private static void renderReadyPulse(GuiGraphics graphics, float x, float y, float presence, float markBlend,
                                         Palette palette) {
        if (readyAt < 0L) {
            return;
        }
        // The pulse runs only while progress lies in [0,1). A stamp from the future gives a
        // negative value and draws nothing.
        float progress = (Util.m_137550_() - readyAt) / (float) READY_PULSE_MILLIS;
        if (progress >= 1.0F || progress < 0.0F) {
            return;
        }
        // The fade is quadratic: at progress 0.5 it is 0.25 times presence, while the glow and
        // ring keep growing outward.
        float fade = (1.0F - progress) * (1.0F - progress) * presence;
        int blend = HudPainter.blend(palette.light, VERDICT, markBlend * 0.70F);
        HudPainter painter = HudPainter.begin(graphics, true);
        painter.glow(x + 0.5F, y + 0.5F, 2.5F + 4.0F * progress, blend, 0.42F * fade);
        painter.circle(x + 0.5F, y + 0.5F, 3.5F + 6.0F * smooth(progress), 0.80F, blend, 0.34F * fade);
        painter.end();
    }

    /**
     * Aiming means the player is in the state checked by m_6117_ and the stack from m_21211_ holds
     * this bow.
     */
    private static boolean isAiming(LocalPlayer player) {
        return player != null
                && player.m_6117_()
                && player.m_21211_().m_41720_() instanceof CelestialDownfallBowItem;
    }

    /**
     * Stacks are checked in the order m_21211_, m_21205_, then m_21206_, so the ammo pips still
     * show for a bow held but not being drawn.
     */
    private static ItemStack displayedBow(LocalPlayer player) {
        ItemStack primary = player.m_21211_();
        if (primary.m_41720_() instanceof CelestialDownfallBowItem) {
            return primary;
        }
        ItemStack secondary = player.m_21205_();
        if (secondary.m_41720_() instanceof CelestialDownfallBowItem) {
            return secondary;
        }
        ItemStack tertiary = player.m_21206_();
        return tertiary.m_41720_() instanceof CelestialDownfallBowItem
                ? tertiary
                : ItemStack.f_41583_;
    }

    /**
     * When a mark is live, the charge is divided by OBLITERATION_POWER (0.5), so a draw value of
     * 0.5 already reads as full. For example, 0.3 shows as 0.6.
     */
    private static float rawCharge(LocalPlayer player, boolean marked) {
        return Mth.m_14036_(CelestialDownfallBowItem.m_40661_(player.m_21211_().m_41779_() - player.m_21212_())
                / (marked ? OBLITERATION_POWER : 1.0F), 0.0F, 1.0F);
    }

    private static boolean hasLiveMark(Minecraft minecraft) {
        // Expiry clears the stored mark only when a level exists. With no level, the mark is kept
        // but reported as not live.
        if (targetId == null || minecraft.f_91073_ == null || minecraft.f_91073_.m_46467_() > markExpiresAt) {
            if (targetId != null && minecraft.f_91073_ != null && minecraft.f_91073_.m_46467_() > markExpiresAt) {
                clearTarget();
            }
            return false;
        }
        // An unresolved or non-living entity still counts as a live mark; only a resolved
        // LivingEntity that fails m_6084_ ends it early.
        return !(resolveTarget(minecraft) instanceof LivingEntity living) || living.m_6084_();
    }

    /**
     * Returns null when no level is loaded or the mark has expired. Unlike hasLiveMark, it never
     * clears the mark itself.
     */
    public static Entity markedTarget() {
        Minecraft minecraft = Minecraft.m_91087_();
        return minecraft.f_91073_ == null || minecraft.f_91073_.m_46467_() > markExpiresAt ? null : resolveTarget(minecraft);
    }

    private static Entity resolveTarget(Minecraft minecraft) {
        if (minecraft.f_91073_ == null || targetEntityId < 0 || targetId == null) {
            return null;
        }
        Entity entity = minecraft.f_91073_.m_6815_(targetEntityId);
        // A matching UUID is required so that a reused entity id in the level cannot be taken for
        // the marked target.
        return entity != null && targetId.equals(entity.m_20148_()) ? entity : null;
    }

    private static float markRatio(Minecraft minecraft) {
        if (minecraft.f_91073_ == null || targetId == null) {
            return 0.0F;
        }
        // Remaining ticks are divided by MARK_DURATION, so 100 ticks left gives a ratio of 0.5.
        return Mth.m_14036_((markExpiresAt - minecraft.f_91073_.m_46467_()) / (float) MARK_DURATION, 0.0F, 1.0F);
    }

    /**
     * Steps toward the target by rate each tick, then snaps to the exact target once within 0.002.
     * This lets presence reach exactly 0 and trip the cut-off in renderOverlay.
     */
    private static float approach(float current, float target, float rate) {
        float stepped = Mth.m_14179_(rate, current, target);
        return Math.abs(stepped - target) < 0.002F ? target : stepped;
    }

    /**
     * A smoothstep curve on the input bounded to 0..1: an input of 0.25 gives 0.0625*2.5=0.15625,
     * while 0.5 stays 0.5.
     */
    private static float smooth(float t) {
        float clamped = Mth.m_14036_(t, 0.0F, 1.0F);
        return clamped * clamped * (3.0F - 2.0F * clamped);
    }

    private static void clearTarget() {
        targetEntityId = -1;
        targetId = null;
        markExpiresAt = 0L;
    }

    /**
     * Clears the mark along with every animation field, so the next tick starts from a hidden,
     * uncharged and unmarked reticle.
     */
    private static void resetPresentation() {
        clearTarget();
        wasAiming = false;
        readyChimePlayed = false;
        readyAt = -1L;
        previousPresence = 0.0F;
        presence = 0.0F;
        previousCharge = 0.0F;
        displayedCharge = 0.0F;
        previousMarkBlend = 0.0F;
        markBlend = 0.0F;
    }
}

/*
 * Draws a small HUD panel for the guardian charm in one of two modes: ACTIVE while
 * GuardianCharmHandler reports the charm active for the player, or COOLDOWN while some charm stack
 * still has a cooldown deadline ahead of gameTime. prepare must run each frame before width and
 * draw. It copies charm state into static fields, compares them with the previous frame to start
 * short flashes, advances the fade-in and returns the panel height, or 0 when nothing should be
 * shown. draw then reads only those fields, painting shapes through one HudPainter pass, glows
 * through a second pass opened with true, and text last. Flashes are stored as deadlines in
 * f_19797_ units and are running while tick is below them.
 */
package com.example.mymod.charm.client;

import com.example.mymod.charm.GuardianCharm;
import com.example.mymod.charm.GuardianCharmHandler;
import com.example.mymod.charm.GuardianCharmIdentity;
import com.example.mymod.charm.GuardianCharmRules;
import com.example.mymod.client.hud.HudPainter;

import java.util.Locale;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

/**
 * All state is static, so only one observed player is tracked at a time; when the player object
 * changes, the flash history is cleared through resetObservation.
 */
public final class GuardianCharmHudRenderer {
    private static final int STAR = 0xA7E7EC;
    private static final int STAR_DEEP = 0x527B8A;
    private static final int GOLD = 0xE1C77A;
    private static final int GOLD_BRIGHT = 0xFFEEB0;
    private static final int EMPTY = 0x3D4D59;
    private static final int ASH = 0x657782;
    private static final int INK = 0x0A1219;
    private static final int TEXT = 0xA8B3BD;
    /**
     * EX is the x of the main emblem's center. Constellation points start at ROW_X and sit
     * ROW_STEP apart, so point 4 lands at 33 + 4 × 8.5 = 67.
     */
    private static final float EX = 14.0F;
    private static final float ROW_X = 33.0F;
    private static final float ROW_STEP = 8.5F;
    /**
     * Per-point y offsets added to rowY. A threshold of 4 uses ASTERISM_4 and any other threshold
     * uses ASTERISM_5; indices past the array get offset 0.
     */
    private static final float[] ASTERISM_5 = {-1.0F, 2.5F, -2.0F, 1.5F, -2.5F};
    private static final float[] ASTERISM_4 = {1.0F, -2.0F, 2.0F, -1.5F};
    /**
     * Flash lengths in f_19797_ units, added to the current count to form deadlines.
     */
    private static final int FIFTH_FLASH = 16;
    private static final int LIT_FLASH = 10;
    private static final int RESURGENCE_FLASH = 26;
    /**
     * The player the previous* fields belong to; comparing against another player's values would
     * fire false flashes.
     */
    private static Player observedPlayer;
    private static int previousCount;
    /**
     * Each *Until field is a deadline in f_19797_ units, and its flash runs while tick is below
     * it. A litIndex of -1 means no point is marked.
     */
    private static int fifthFlashUntil;
    private static int litFlashUntil;
    private static int litIndex = -1;
    private static int resurgenceFlashUntil;
    private static float previousShield;
    private static int shieldGainFlashUntil;
    private static int shieldHitFlashUntil;
    private static boolean previousStarveil;
    private static int starveilBreakFlashUntil;
    /**
     * Fade-in progress from 0 to 1, advanced by real elapsed milliseconds. A lastFrameMillis of 0
     * means no earlier frame has been seen.
     */
    private static float appear;
    private static long lastFrameMillis;
    /**
     * The fields from here down are a per-frame snapshot written by prepare and read by the draw
     * methods.
     */
    private static Mode mode;
    private static float time;
    private static int tick;
    private static int height;
    private static int width;
    private static int count;
    private static int threshold;
    private static boolean suppression;
    private static boolean shieldRow;
    private static float shield;
    private static float shieldMax;
    private static boolean sixth;
    private static float sixthLeft;
    private static boolean starveil;
    private static float starveilLeft;
    private static float restored;
    /**
     * -1 means ACTIVE mode shows no second cooldown ring; any value of 0 or more is the restored
     * fraction for that ring.
     */
    private static float secondaryRestored = -1.0F;
    private static String days;
    private static String shieldText;

    private GuardianCharmHudRenderer() {
    }

    /**
     * Starts the break animation that drawCooldown shows. resetObservation runs before the
     * deadline is set because, for a new player, it zeroes resurgenceFlashUntil. For the same
     * player it leaves that field alone, so later prepare calls keep the flash.
     */
    public static void triggerResurgence() {
        Player player = Minecraft.m_91087_().f_91074_;
        if (player != null) {
            if (player != observedPlayer) {
                resetObservation(player);
            }

            resurgenceFlashUntil = player.f_19797_ + RESURGENCE_FLASH;
        }
    }

    /**
     * Clears the flash history and the fade-in but not lastFrameMillis or the snapshot fields. The
     * next prepare treats the player as new.
     */
    static void resetClientState() {
        observedPlayer = null;
        previousCount = 0;
        fifthFlashUntil = 0;
        litFlashUntil = 0;
        litIndex = -1;
        resurgenceFlashUntil = 0;
        previousShield = 0.0F;
        shieldGainFlashUntil = 0;
        shieldHitFlashUntil = 0;
        previousStarveil = false;
        starveilBreakFlashUntil = 0;
        appear = 0.0F;
    }

    /**
     * Returns the panel height (28 for ACTIVE, 24 for COOLDOWN) or 0 when nothing should be drawn.
     * It also sets width, mode and every field draw reads.
     */
    public static int prepare(float partialTick) {
        Minecraft minecraft = Minecraft.m_91087_();
        Player player = minecraft.f_91074_;
        long nowMillis = Util.m_137550_();
        // The real frame gap in seconds, capped at 0.25 so a long pause does not jump the fade. It
        // is 0 on the first frame. For example, a 100 ms gap gives 0.1.
        float elapsed = lastFrameMillis == 0L ? 0.0F : Math.min(0.25F, (float)(nowMillis - lastFrameMillis) / 1000.0F);
        lastFrameMillis = nowMillis;
        if (player == null) {
            return 0;
        } else {
            boolean active = GuardianCharmHandler.isActive(player);
            // While active, the stack is the bound charm; otherwise it is the inventory charm with
            // the latest cooldown deadline.
            ItemStack stack = active ? GuardianCharmHandler.getActiveBoundCharm(player) : findCoolingCharm(player);
            long gameTime = player.m_9236_().m_46467_();
            // cooldownUntil gives 0 for empty or non-charm stacks, so any stack not still cooling
            // becomes EMPTY. In ACTIVE mode this is what leaves secondaryRestored at -1.
            if (cooldownUntil(stack) <= gameTime) {
                stack = ItemStack.f_41583_;
            }

            // With no active charm and no cooling charm, the history is cleared and appear resets,
            // so the next time the panel shows it fades in again.
            if (!active && stack.m_41619_()) {
                resetObservation(player);
                appear = 0.0F;
                return 0;
            } else {
                // appear reaches 1 after 0.18 s. For example, a 0.05 s frame adds about 0.278.
                appear = Math.min(1.0F, appear + elapsed / 0.18F);
                tick = player.f_19797_;
                // time adds partialTick for smooth animation between ticks, while tick stays whole
                // for deadline checks.
                time = (float)player.f_19797_ + partialTick;
                Font font = minecraft.f_91062_;
                if (active) {
                    mode = GuardianCharmHudRenderer.Mode.ACTIVE;
                    count = GuardianCharmHandler.getSuppressionCount(player);
                    threshold = GuardianCharmHandler.getSuppressionThreshold(player);
                    suppression = GuardianCharmHandler.isSuppressionEnabled(player);
                    shield = GuardianCharmHandler.getStarwardShield(player);
                    sixth = GuardianCharmHandler.isSixthAttunementActive(player);
                    // && binds tighter than ||, so the row shows when the shield is positive, or
                    // when attunement 1 is held and the guardian effect is enabled.
                    shieldRow = shield > 0.0F || GuardianCharm.hasAttunement(player, 1) && GuardianCharmHandler.isGuardianEffectEnabled(player);
                    shieldMax = sixth ? 20.0F : 10.0F;
                    // The fraction of a 400-unit window still left, clamped to 0..1. For example,
                    // 200 units remaining gives 0.5.
                    sixthLeft = sixth ? clamp((float)(GuardianCharmHandler.getSixthAttunementUntil(player) - gameTime) / 400.0F) : 0.0F;
                    starveil = GuardianCharmHandler.isStarveilActive(player);
                    // Same idea over 80 units. With 20 units left, starveilLeft is 0.25.
                    starveilLeft = starveil ? clamp((float)(GuardianCharmHandler.getStarveilUntil(player) - gameTime) / 80.0F) : 0.0F;
                    // These three calls compare the fields just set with the previous frame, so
                    // they must come after them. updateCountFlash runs first because, on a player
                    // change, it seeds previousShield and previousStarveil so the next two calls
                    // see no change.
                    updateCountFlash(player);
                    updateShieldFlash(player);
                    updateStarveilFlash(player);
                    secondaryRestored = stack.m_41619_() ? -1.0F : restoredFraction(player, stack);
                    // A shield within 0.01 of a whole number is shown without decimals, so 7.996
                    // shows "8" and 7.5 shows "7.5".
                    shieldText = Math.abs(shield - (float)Math.round(shield)) < 0.01F
                            ? Integer.toString(Math.round(shield))
                            : String.format(Locale.ROOT, "%.1f", shield);
                    // The width starts from the emblem's 30. With suppression and threshold 5,
                    // rowEnd is 67, giving 74. The shield row needs barEnd + 5 + text width + 6,
                    // which matches where drawActive places the text.
                    height = 28;
                    float contentWidth = 30.0F;
                    if (suppression) {
                        contentWidth = Math.max(contentWidth, rowEnd() + 7.0F);
                    }

                    if (shieldRow) {
                        contentWidth = Math.max(contentWidth, barEnd() + 5.0F + font.m_92895_(shieldText) + 6.0F);
                    }

                    width = (int)Math.ceil((double)contentWidth);
                    if (secondaryRestored >= 0.0F) {
                        // Reserves 26 for the second ring drawn at rowWidth + 13; drawActive
                        // subtracts the 26 back out to get rowWidth.
                        width += 26;
                    }
                } else {
                    mode = GuardianCharmHudRenderer.Mode.COOLDOWN;
                    long remainingCooldown = GuardianCharmRules.remainingCooldown(gameTime, GuardianCharmIdentity.getCooldownUntil(stack));
                    restored = restoredFraction(player, stack);
                    // Remaining cooldown divided by 24000, with two decimals. For example, 12000
                    // remaining shows "0.50".
                    days = String.format(Locale.ROOT, "%.2f", (double)remainingCooldown / 24000.0);
                    height = 24;
                    // Matches drawCooldown's layout: text starts at 28, the suffix sits 2 after
                    // the number, and 9 pads the end.
                    width = 28 + font.m_92895_(days) + 2 + font.m_92852_(daySuffix()) + 9;
                }

                return height;
            }
        }
    }

    /**
     * Valid only after prepare has run for the current frame.
     */
    public static int width() {
        return width;
    }

    /**
     * smooth eases the fade-in: at appear 0 the panel sits 4 units left of x, and at 1 it sits at
     * x. The same eased value is passed down as alpha. The offset is applied between the two
     * m_280168_() calls that bracket the drawing.
     */
    public static void draw(GuiGraphics graphics, float x, float y) {
        float smooth = smooth(appear);
        graphics.m_280168_().m_85836_();
        graphics.m_280168_().m_252880_(x - (1.0F - smooth) * 4.0F, y, 0.0F);
        if (mode == GuardianCharmHudRenderer.Mode.ACTIVE) {
            drawActive(graphics, smooth);
        } else {
            drawCooldown(graphics, smooth);
        }

        graphics.m_280168_().m_85849_();
    }

    /**
     * Shapes are drawn in one painter pass and glows in a second. The shield number is drawn after
     * both passes end.
     */
    private static void drawActive(GuiGraphics graphics, float alpha) {
        float centerY = 14.0F;
        boolean flashing = tick < fifthFlashUntil;
        // Falls from 1 to 0 over FIFTH_FLASH. For example, 8 units before the deadline gives 0.5.
        float fifthFlash = flashing ? clamp((fifthFlashUntil - time) / FIFTH_FLASH) : 0.0F;
        float pulse = 0.5F + 0.5F * (float)Math.sin((double)(time * 0.11F));
        int rowWidth = secondaryRestored >= 0.0F ? width - 26 : width;
        HudPainter painter = HudPainter.begin(graphics, false);
        // The background ribbon is only drawn when the row content extends past the emblem's base
        // width of 30.
        if (rowWidth > 30) {
            painter.ribbon(20.0F, 5.0F, (float)(rowWidth + 4), 23.0F, 5.0F, INK, 0.5F * alpha, 0.0F);
        }

        painter.softDisc(EX, centerY, 8.0F, 17.0F, INK, 0.55F * alpha);
        painter.line(20.0F, 2.5F, (float)(rowWidth + 2), 2.5F, 0.6F, STAR, 0.36F * alpha, STAR, 0.0F);
        if (sixth) {
            painter.circle(EX, centerY, 14.2F, 0.55F, EMPTY, 0.45F * alpha);
            // The end angle of the sixth-attunement arc, starting at the top (-π/2) and sweeping
            // sixthLeft of a full turn. For example, 0.25 ends at angle 0, on the right; the dot
            // marks that end.
            double d = -1.5707963267948966 + 6.283185307179586 * (double)sixthLeft;
            painter.ring(EX, centerY, 14.2F, 0.8F, -1.5707963267948966, d, STAR, 0.9F * alpha);
            painter.disc(EX + (float)Math.cos(d) * 14.2F, centerY + (float)Math.sin(d) * 14.2F, 1.0F, GOLD_BRIGHT, alpha);
        }

        if (shieldRow) {
            drawShieldHalo(painter, centerY, alpha);
        }

        if (starveil) {
            // Stays at full strength until the last quarter of starveilLeft, then fades with it.
            float starveilGlow = Math.min(1.0F, starveilLeft * 4.0F);
            painter.diamondOutline(EX, centerY, 12.6F, -1.5707963267948966 + (double)(time * 0.012F), 0.8F, GOLD_BRIGHT, (0.45F + 0.45F * starveilGlow) * alpha);
        } else if (tick < starveilBreakFlashUntil) {
            // The shards' progress runs from 0 to 1 over the 9 units after starveil ends.
            drawShards(painter, EX, centerY, clamp(1.0F - (starveilBreakFlashUntil - time) / 9.0F), GOLD_BRIGHT, alpha);
        }

        // During the fifth flash the emblem blends toward GOLD_BRIGHT, and its outer star grows by
        // up to 2.5.
        int litColor = flashing ? HudPainter.blend(STAR, GOLD_BRIGHT, 0.4F + 0.6F * fifthFlash) : STAR;
        drawEmblem(painter, EX, centerY, litColor, flashing ? 2.5F * fifthFlash : 0.0F, 1.0F, alpha);
        if (suppression) {
            drawConstellation(painter, flashing, fifthFlash, alpha);
        }

        if (shieldRow) {
            drawShieldBar(painter, alpha);
        }

        if (secondaryRestored >= 0.0F) {
            // The center of the 26 units reserved past rowWidth.
            float ringX = (float)(rowWidth + 13);
            painter.softDisc(ringX, centerY, 5.0F, 12.0F, INK, 0.5F * alpha);
            drawCooldownRing(painter, ringX, centerY, 7.5F, secondaryRestored, alpha);
            drawEmblem(painter, ringX, centerY, ASH, 0.0F, 0.7F, alpha);
        }

        painter.end();
        HudPainter glowPainter = HudPainter.begin(graphics, true);
        glowPainter.glow(EX, centerY, 10.0F, litColor, (0.16F + 0.08F * pulse + 0.3F * fifthFlash) * alpha);
        if (flashing && suppression) {
            // During the fifth flash, every point draws a line back to the emblem, fading with
            // fifthFlash.
            for (int i = 0; i < threshold; ++i) {
                glowPainter.line(pointX(i), pointY(i), EX, centerY, 0.8F, GOLD_BRIGHT, 0.7F * fifthFlash * alpha, GOLD_BRIGHT, 0.1F * fifthFlash * alpha);
            }
        }

        // The bounds check matters because litIndex comes from an earlier count and threshold may
        // be smaller now.
        if (suppression && tick < litFlashUntil && litIndex >= 0 && litIndex < threshold) {
            float litFade = clamp((litFlashUntil - time) / LIT_FLASH);
            glowPainter.glow(pointX(litIndex), pointY(litIndex), 6.0F, GOLD_BRIGHT, 0.5F * litFade * alpha);
            glowPainter.circle(pointX(litIndex), pointY(litIndex), 2.5F + 4.0F * (1.0F - litFade), 0.6F, GOLD_BRIGHT, 0.6F * litFade * alpha);
        }

        // When exactly one point is left unlit, the last point pulses as a hint; this is skipped
        // while the fifth flash plays.
        if (suppression && count == threshold - 1 && !flashing) {
            glowPainter.glow(pointX(threshold - 1), pointY(threshold - 1), 5.0F, GOLD, 0.25F * pulse * alpha);
        }

        if (shieldRow && shield > 0.0F) {
            // Glows at the bar's fill end, 33 + (barEnd − 33) × fill. For example, a shield of 5
            // of 10 with barEnd 67 puts it at 50.
            glowPainter.glow(33.0F + (barEnd() - 33.0F) * clamp(shield / shieldMax), 21.2F, 3.5F, STAR, 0.35F * alpha);
        }

        if (starveil) {
            glowPainter.glow(EX, centerY, 14.0F, GOLD_BRIGHT, 0.07F * alpha);
        }

        glowPainter.end();
        // Drawn at barEnd + 5, the same offset prepare used to size the width.
        if (shieldRow) {
            graphics.m_280056_(Minecraft.m_91087_().f_91062_, shieldText, (int)(barEnd() + 5.0F), 17, HudPainter.argb(shieldColor(), alpha), false);
        }
    }

    /**
     * Two four-pointed stars, the second turned 45° and dimmer, plus a center dot. extraRadius
     * lengthens only the outer star, and scale shrinks the whole emblem for the secondary ring.
     */
    private static void drawEmblem(HudPainter painter, float x, float y, int color, float extraRadius, float scale, float alpha) {
        painter.star(x, y, 4, (6.2F + extraRadius) * scale, 1.5F * scale, -1.5707963267948966, color, alpha);
        painter.star(x, y, 4, 3.2F * scale, 1.1F * scale, -0.7853981633974483, color, 0.6F * alpha);
        painter.disc(x, y, 1.0F * scale, 16777215, 0.9F * alpha);
    }

    /**
     * Draws a dim full circle as the track, then an arc from the top for the shield fill; a fill
     * of 0 draws only the track.
     */
    private static void drawShieldHalo(HudPainter painter, float centerY, float alpha) {
        float fill = clamp(shield / shieldMax);
        painter.circle(EX, centerY, 8.4F, 0.75F, EMPTY, 0.55F * alpha);
        if (fill > 0.0F) {
            painter.ring(EX, centerY, 8.4F, 1.1F, -1.5707963267948966, -1.5707963267948966 + 6.283185307179586 * (double)fill, shieldColor(), 0.95F * alpha);
        }
    }

    /**
     * The bar spans x 33 to barEnd between y 20 and 22.4. Its top edge takes another color while
     * the hit flash runs, and the fill is scaled by shield / shieldMax.
     */
    private static void drawShieldBar(HudPainter painter, float alpha) {
        float barEnd = barEnd();
        float fill = clamp(shield / shieldMax);
        boolean hit = tick < shieldHitFlashUntil;
        painter.rect(33.0F, 20.0F, barEnd, 22.4F, INK, 0.75F * alpha);
        painter.line(33.0F, 19.6F, barEnd, 19.6F, 0.5F, hit ? 16777215 : STAR_DEEP, 0.7F * alpha);
        painter.line(33.0F, 22.8F, barEnd, 22.8F, 0.5F, STAR_DEEP, 0.45F * alpha);
        if (fill > 0.0F) {
            painter.rect(33.0F, 20.3F, 33.0F + (barEnd - 33.0F) * fill, 22.1F, shieldColor(), alpha);
        }
    }

    /**
     * The gain flash takes priority over the hit flash. During the gain flash the color pulses
     * between STAR and GOLD_BRIGHT.
     */
    private static int shieldColor() {
        float pulse = 0.5F + 0.5F * (float)Math.sin((double)(time * 0.72F));
        if (tick < shieldGainFlashUntil) {
            return HudPainter.blend(STAR, GOLD_BRIGHT, pulse);
        } else {
            return tick < shieldHitFlashUntil ? 16314832 : STAR;
        }
    }

    /**
     * Segment i joins points i and i+1 and is lit only when both ends are lit, meaning i + 1 <
     * count. For example, with count 3, points 0 to 2 are lit along with segments 0–1 and 1–2.
     * During the fifth flash, every segment and point is drawn bright.
     */
    private static void drawConstellation(HudPainter painter, boolean flashing, float fifthFlash, float alpha) {
        float pulse = 0.5F + 0.5F * (float)Math.sin((double)(time * 0.3F));

        for (int i = 0; i + 1 < threshold; ++i) {
            boolean lit = i + 1 < count;
            if (flashing) {
                painter.line(pointX(i), pointY(i), pointX(i + 1), pointY(i + 1), 0.9F, GOLD_BRIGHT, (0.4F + 0.5F * fifthFlash) * alpha);
            } else if (lit) {
                painter.line(pointX(i), pointY(i), pointX(i + 1), pointY(i + 1), 0.7F, GOLD, 0.62F * alpha);
            } else {
                painter.line(pointX(i), pointY(i), pointX(i + 1), pointY(i + 1), 0.45F, EMPTY, 0.5F * alpha);
            }
        }

        for (int i = 0; i < threshold; ++i) {
            float pointX = pointX(i);
            float pointY = pointY(i);
            boolean lit = i < count;
            if (flashing) {
                painter.star(pointX, pointY, 4, 3.0F + fifthFlash, 0.8F, -1.5707963267948966, GOLD_BRIGHT, alpha);
            } else if (lit) {
                painter.star(pointX, pointY, 4, 2.9F, 0.8F, -1.5707963267948966, GOLD, alpha);
                painter.disc(pointX, pointY, 0.7F, GOLD_BRIGHT, alpha);
            } else {
                // Only the final point can pulse, and only when it is the one remaining unlit
                // point.
                boolean next = count == threshold - 1 && i == threshold - 1;
                int color = next ? HudPainter.blend(EMPTY, GOLD_BRIGHT, 0.75F * pulse) : EMPTY;
                painter.diamondOutline(pointX, pointY, 1.9F, -1.5707963267948966, 0.55F, color, alpha);
                painter.disc(pointX, pointY, 0.45F, color, 0.8F * alpha);
            }
        }
    }

    /**
     * Moves the row up when the shield bar occupies the lower part of the panel.
     */
    private static float rowY() {
        return shieldRow ? 9.0F : 14.0F;
    }

    private static float pointX(int index) {
        return ROW_X + (float)index * ROW_STEP;
    }

    private static float pointY(int index) {
        // For example, with threshold 5 and the shield row shown, point 1 sits at y 9 + 2.5 =
        // 11.5.
        float[] asterism = threshold == 4 ? ASTERISM_4 : ASTERISM_5;
        return rowY() + (index < asterism.length ? asterism[index] : 0.0F);
    }

    /**
     * The x of the last point. A threshold of 0 or below falls back to point 0 at 33.
     */
    private static float rowEnd() {
        return pointX(Math.max(0, threshold - 1));
    }

    /**
     * At least 67, so the bar keeps a minimum length even when the row is short or suppression is
     * off.
     */
    private static float barEnd() {
        return Math.max(suppression ? rowEnd() : 0.0F, 67.0F);
    }

    /**
     * fade rises from 0 to 1 over RESURGENCE_FLASH after triggerResurgence, and stays at 1 when no
     * flash is running. The crack, shards and glow appear only while flashing.
     */
    private static void drawCooldown(GuiGraphics graphics, float alpha) {
        float iconX = 13.0F;
        float iconY = 12.0F;
        boolean flashing = tick < resurgenceFlashUntil;
        float fade = flashing ? clamp(1.0F - (resurgenceFlashUntil - time) / RESURGENCE_FLASH) : 1.0F;
        HudPainter painter = HudPainter.begin(graphics, false);
        painter.ribbon(iconX + 6.0F, 3.0F, (float)(width + 4), 21.0F, 5.0F, INK, 0.5F * alpha, 0.0F);
        painter.softDisc(iconX, iconY, 7.0F, 15.0F, INK, 0.55F * alpha);
        painter.line(iconX + 6.0F, 1.5F, (float)(width + 2), 1.5F, 0.6F, GOLD, 0.3F * alpha, GOLD, 0.0F);
        drawCooldownRing(painter, iconX, iconY, 9.2F, restored, alpha);
        // The emblem eases from GOLD_BRIGHT to ASH as fade rises, and is enlarged while fade is
        // below 0.38.
        drawEmblem(painter, iconX, iconY, flashing ? HudPainter.blend(GOLD_BRIGHT, ASH, smooth(fade)) : ASH, flashing && fade < 0.38F ? 2.0F : 0.0F, 1.0F, alpha);
        if (flashing) {
            drawCrack(painter, iconX, iconY, fade, alpha);
            drawShards(painter, iconX, iconY, fade, GOLD_BRIGHT, alpha);
        }

        painter.end();
        if (flashing) {
            HudPainter glowPainter = HudPainter.begin(graphics, true);
            glowPainter.glow(iconX, iconY, 13.0F, GOLD_BRIGHT, 0.55F * (1.0F - fade) * alpha);
            glowPainter.end();
        }

        Font font = Minecraft.m_91087_().f_91062_;
        // The number starts at x 28, and the suffix follows 2 units after its width, matching the
        // width prepare computed.
        graphics.m_280056_(font, days, 28, 8, HudPainter.argb(TEXT, alpha), false);
        graphics.m_280614_(font, daySuffix(), 28 + font.m_92895_(days) + 2, 8, HudPainter.argb(ASH, alpha), false);
    }

    /**
     * Draws a dim full circle as the track, then a gold arc from the top covering fraction of a
     * turn, with a dot at its end. A fraction of 0 or less shows only the track.
     */
    private static void drawCooldownRing(HudPainter painter, float x, float y, float radius, float fraction, float alpha) {
        painter.circle(x, y, radius, 0.8F, EMPTY, 0.7F * alpha);
        if (!(fraction <= 0.0F)) {
            double angle = -1.5707963267948966 + 6.283185307179586 * (double)fraction;
            painter.ring(x, y, radius, 1.1F, -1.5707963267948966, angle, GOLD, 0.95F * alpha);
            painter.disc(x + (float)Math.cos(angle) * radius, y + (float)Math.sin(angle) * radius, 1.0F, GOLD_BRIGHT, alpha);
        }
    }

    /**
     * The crack changes color once fade reaches 0.45, and its third branch appears after 0.24.
     */
    private static void drawCrack(HudPainter painter, float x, float y, float fade, float alpha) {
        int color = fade < 0.45F ? 16249808 : 1516333;
        painter.line(x + 0.3F, y - 4.5F, x - 0.4F, y - 0.2F, 0.7F, color, alpha);
        painter.line(x - 0.4F, y - 0.2F, x - 3.8F, y + 2.6F, 0.7F, color, alpha);
        if (fade > 0.24F) {
            painter.line(x - 0.4F, y - 0.2F, x + 3.2F, y + 2.8F, 0.6F, color, alpha);
        }
    }

    /**
     * Eight diamonds spaced 45° apart, offset by 0.3 rad. Their radius eases out from 6 to 17,
     * with odd ones 1.5 further out; they spin and fade as progress nears 1. For example, at t =
     * 0.5 the radius is 6 + 11 × 0.75 = 14.25.
     */
    private static void drawShards(HudPainter painter, float x, float y, float progress, int color, float alpha) {
        float t = clamp(progress);
        float remain = 1.0F - t;

        for (int k = 0; k < 8; ++k) {
            double angle = (double)k * 3.141592653589793 / 4.0 + 0.3;
            float radius = 6.0F + 11.0F * (1.0F - (1.0F - t) * (1.0F - t)) + (float)(k % 2) * 1.5F;
            painter.diamond(x + (float)Math.cos(angle) * radius, y + (float)Math.sin(angle) * radius, 1.6F, 0.7F, angle + t * 3.0F, color, remain * alpha);
        }
    }

    /**
     * A count dropping to 0 from threshold − 1 is taken as completion and starts the fifth flash.
     * Any increase marks the newest point; other drops start no flash.
     */
    private static void updateCountFlash(Player player) {
        // For a new player, the current values are stored as the previous ones, so no flash fires
        // on the first frame.
        if (player != observedPlayer) {
            resetObservation(player);
            previousCount = count;
            previousShield = shield;
            previousStarveil = starveil;
            fifthFlashUntil = 0;
            litFlashUntil = 0;
        } else {
            if (previousCount == threshold - 1 && count == 0) {
                fifthFlashUntil = player.f_19797_ + FIFTH_FLASH;
            } else if (count > previousCount) {
                litIndex = count - 1;
                litFlashUntil = player.f_19797_ + LIT_FLASH;
            }

            previousCount = count;
        }
    }

    /**
     * The 0.001 margin ignores float noise. A rise starts a 14-unit gain flash and a fall starts a
     * 10-unit hit flash.
     */
    private static void updateShieldFlash(Player player) {
        if (shield > previousShield + 0.001F) {
            shieldGainFlashUntil = player.f_19797_ + 14;
        } else if (shield < previousShield - 0.001F) {
            shieldHitFlashUntil = player.f_19797_ + 10;
        }

        previousShield = shield;
    }

    /**
     * Only a change from on to off starts the 9-unit shard burst.
     */
    private static void updateStarveilFlash(Player player) {
        if (previousStarveil && !starveil) {
            starveilBreakFlashUntil = player.f_19797_ + 9;
        }

        previousStarveil = starveil;
    }

    /**
     * The parameter shadows the field, hence the qualified name. resurgenceFlashUntil is cleared
     * only when the player changes, so a running resurgence survives resets for the same player.
     */
    private static void resetObservation(Player observedPlayer) {
        if (observedPlayer != GuardianCharmHudRenderer.observedPlayer) {
            GuardianCharmHudRenderer.observedPlayer = observedPlayer;
            resurgenceFlashUntil = 0;
        }

        previousCount = 0;
        previousShield = 0.0F;
        fifthFlashUntil = 0;
        litFlashUntil = 0;
        shieldGainFlashUntil = 0;
        shieldHitFlashUntil = 0;
        previousStarveil = false;
        starveilBreakFlashUntil = 0;
    }

    /**
     * Computes 1 − remaining / 24000, floored at 0. For example, 6000 remaining gives 0.75, and
     * 24000 or more gives 0.
     */
    private static float restoredFraction(Player player, ItemStack stack) {
        return 1.0F - Math.min(1.0F, (float)GuardianCharmRules.remainingCooldown(player.m_9236_().m_46467_(), GuardianCharmIdentity.getCooldownUntil(stack)) / 24000.0F);
    }

    /**
     * Picks the stack whose cooldown deadline is latest and still after gameTime, scanning
     * f_35974_ and then f_35976_. Because the comparison is strict, ties keep the first stack
     * found. Returns EMPTY when no stack qualifies.
     */
    private static ItemStack findCoolingCharm(Player player) {
        ItemStack found = ItemStack.f_41583_;
        long latest = player.m_9236_().m_46467_();

        for(ItemStack stack : player.m_150109_().f_35974_) {
            long cooldownUntil = cooldownUntil(stack);
            if (cooldownUntil > latest) {
                latest = cooldownUntil;
                found = stack;
            }
        }

        for(ItemStack stack : player.m_150109_().f_35976_) {
            long cooldownUntil = cooldownUntil(stack);
            if (cooldownUntil > latest) {
                latest = cooldownUntil;
                found = stack;
            }
        }

        return found;
    }

    /**
     * Non-charm stacks, including empty ones, count as deadline 0 and so never appear to be
     * cooling.
     */
    private static long cooldownUntil(ItemStack stack) {
        return stack.m_41720_() instanceof GuardianCharm ? GuardianCharmIdentity.getCooldownUntil(stack) : 0L;
    }

    /**
     * A translatable component, so the suffix follows the client language.
     */
    private static Component daySuffix() {
        return Component.m_237115_("hud.fantasyweapons.guardian_charm.day_suffix");
    }

    private static float clamp(float value) {
        return Math.max(0.0F, Math.min(1.0F, value));
    }

    /**
     * Smoothstep, 3x² − 2x³ on the clamped input. For example, 0.25 gives 0.15625 and 0.5 gives
     * 0.5.
     */
    private static float smooth(float value) {
        float clamped = clamp(value);
        return clamped * clamped * (3.0F - 2.0F * clamped);
    }

    /**
     * Set by prepare to choose between drawActive and drawCooldown.
     */
    private static enum Mode {
        ACTIVE,
        COOLDOWN
    }
}

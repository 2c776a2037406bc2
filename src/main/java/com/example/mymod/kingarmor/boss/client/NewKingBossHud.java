/*
 * Draws a client-side boss overlay for the nearest qualifying king entity after the vanilla
 * player-health overlay renders. The overlay has a framed health bar with a lagging chip, phase
 * and damage-reduction text, one brazier per legion champion, an attack or reinforcement banner,
 * and a left column of revive markers and expedition status. onRenderHud finds the boss through a
 * tick-throttled cache, snapshots its state into a View together with a time-based chip value, and
 * passes that to render. render lays out the boss band first and places the left column relative
 * to it. Each element group paints shapes in a HudPainter metal pass, then a glow pass, and draws
 * text with GuiGraphics last, so text sits on top. All flicker and particle motion comes from
 * wall-clock seconds and a deterministic hash, so no per-particle state is kept.
 */
package com.example.mymod.kingarmor.boss.client;

import com.example.mymod.client.hud.HudPainter;
import com.example.mymod.kingarmor.boss.NewKingBossEntity;
import com.example.mymod.kingarmor.boss.NewKingEncounterPhase;
import com.example.mymod.kingarmor.boss.OldKingdomLegionKind;
import com.example.mymod.kingarmor.boss.client.arena.EmberArenaClient;
import com.example.mymod.prototype.usurper.client.UsurperPrelude;

import java.util.Comparator;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderGuiOverlayEvent;
import net.minecraftforge.client.gui.overlay.VanillaGuiOverlay;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Registered on the Forge bus for the client side only, so the static onRenderHud handler receives
 * overlay render events.
 */
@Mod.EventBusSubscriber(modid = "fantasyweapons", bus = Mod.EventBusSubscriber.Bus.FORGE, value = Dist.CLIENT)
public final class NewKingBossHud {
    /**
     * Game ticks between full rescans while a boss is cached and still valid.
     */
    private static final int BOSS_LOOKUP_INTERVAL = 20;
    /**
     * Shorter rescan gap while no boss is found, so a newly spawned king appears within five
     * ticks.
     */
    private static final int MISSING_LOOKUP_INTERVAL = 5;
    /**
     * Squared radius, compared with squared player distance so no square root is needed; the scan
     * box uses the same 192 blocks.
     */
    private static final double BOSS_LOOKUP_RADIUS_SQR = 192.0D * 192.0D;
    /**
     * Kills an arrived expedition needs; the status line shows this minus the reported progress,
     * floored at zero.
     */
    private static final int EXPEDITION_KILLS = 20;
    /**
     * Number of revive marker slots; the revive count is clamped into 0..7, and each slot adds 7
     * px to the column width.
     */
    private static final int REVIVES = 7;
    /**
     * Palette colors are 0xRRGGBB; painter calls take opacity as a separate argument.
     */
    private static final int INK = 0x0C0909;
    private static final int IRON = 0x150F0E;
    private static final int IRON_LIGHT = 0x2A201D;
    private static final int TRIM = 0xA9844B;
    private static final int TRIM_DARK = 0x5E4528;
    private static final int IVORY = 0xEFE3C8;
    private static final int MUTED = 0xA89A86;
    private static final int FADED = 0x5E5550;
    private static final int GOLD = 0xD9B26A;
    private static final int HP_TRACK = 0x1C1010;
    private static final int CHIP = 0xE9C98F;
    private static final int EMBER = 0xF07A32;
    private static final int FLAME = 0xFFD27A;
    private static final int ALARM = 0xE8573A;
    /**
     * Slot order for the three legion cards: index i selects championHealth[i], the card x offset
     * and the flame phase, so View.of, drawBeacons, beaconLight and the label loop must all
     * iterate this same array.
     */
    private static final OldKingdomLegionKind[] ARMIES = {
            OldKingdomLegionKind.JINJUN, OldKingdomLegionKind.YUESHEN, OldKingdomLegionKind.HUGUAN};

    /**
     * Compared by reference each frame; a new level clears the boss id and allows an immediate
     * rescan.
     */
    private static ClientLevel cachedLevel;
    /**
     * Entity id of the cached boss, or -1 when none was found.
     */
    private static int cachedBossId = -1;
    /**
     * Level game time before which no rescan happens, whether or not the cache is valid.
     */
    private static long nextBossLookupTick;
    /**
     * Chip animation state, keyed to the boss id so that switching bosses restarts it from that
     * boss's current health.
     */
    private static int chipBossId = -1;
    private static float chipHealth;
    private static float lastHealth;
    /**
     * Millisecond time until which the chip stays put after the latest damage.
     */
    private static long chipHoldUntil;
    private static long chipLastMillis;
    /**
     * Written by render and read by timerTop; Long.MIN_VALUE marks a HUD that has never been
     * drawn.
     */
    private static int columnBottom;
    private static long drawnMillis = Long.MIN_VALUE;

    private NewKingBossHud() {
    }

    /**
     * Snapshot of everything the drawing code reads, so the public render method depends only on
     * this record and layout values. A negative expeditionTicks hides the expedition lines, a
     * negative reinforcementKind means no reinforcement banner, and warning codes 1 to 4 select an
     * attack banner.
     */
    public record View(float health, float maxHealth, float chip, NewKingEncounterPhase phase,
                       int championMask, int armyMask, int[] championHealth,
                       int soldiers, int conquest, int revives,
                       int expeditionTicks, boolean expeditionArrived, int expeditionCount,
                       int expeditionKills, int reinforcementKind, int warning) {
        /**
         * Reads each entity getter once per frame. The chip value is passed in because it is
         * client animation state, not entity data.
         */
        static View of(NewKingBossEntity king, float chip) {
            int[] championHealth = new int[ARMIES.length];
            for (int i = 0; i < ARMIES.length; i++) {
                championHealth[i] = king.getChampionHealth(ARMIES[i]);
            }
            return new View(king.m_21223_(), king.m_21233_(), chip, king.getEncounterPhase(),
                    king.getChampionMask(), king.getArmyMask(), championHealth,
                    king.getSoldierCount(), king.getConquestLayers(), king.getRemainingRevives(),
                    king.getExpeditionReinforcementTicks(), king.hasExpeditionArrived(),
                    king.getExpeditionCount(), king.getExpeditionKillProgress(),
                    king.getReinforcementKind(), king.getWarning());
        }

        /**
         * True while any champion or army bit is set; this adds the beacon row, which makes the
         * band 16 px taller (bottom 58 instead of 42).
         */
        boolean armies() {
            return championMask != 0 || armyMask != 0;
        }

        /**
         * Both lone-king phases switch the bar to its hotter colors, taller tower flames and the
         * flame band on the fill.
         */
        boolean loneKing() {
            return phase == NewKingEncounterPhase.LONE_KING || phase == NewKingEncounterPhase.LONE_KING_TRANSITION;
        }
    }

    @SubscribeEvent
    public static void onRenderHud(RenderGuiOverlayEvent.Post event) {
        // Only the PLAYER_HEALTH post event continues, so the HUD draws once per frame instead of
        // after every overlay.
        if (event.getOverlay() != VanillaGuiOverlay.PLAYER_HEALTH.type()) {
            return;
        }
        Minecraft minecraft = Minecraft.m_91087_();
        // Returns when either client field is null or the options flag checked here is set.
        if (minecraft.f_91074_ == null || minecraft.f_91073_ == null || minecraft.f_91066_.f_92062_) {
            return;
        }
        // The HUD stays hidden while EmberArenaClient reports the arena as active.
        if (EmberArenaClient.inArena()) {
            return;
        }
        NewKingBossEntity king = resolveBoss(minecraft);
        if (king == null) {
            return;
        }
        // A non-negative result from UsurperPrelude.yieldAge suppresses the HUD; only a negative
        // value lets it draw.
        if (UsurperPrelude.yieldAge(king, 0.0F) >= 0.0F) {
            return;
        }
        // The chip is computed before the snapshot because it advances the static chip state using
        // this frame's time.
        View view = View.of(king, chip(king));
        // The millisecond clock divided by 1000 gives seconds as a float, and every animation
        // phase below is a function of that value.
        render(event.getGuiGraphics(), minecraft.f_91062_, view,
                minecraft.m_91268_().m_85445_(), Util.m_137550_() / 1000.0F);
    }

    public static void render(GuiGraphics graphics, Font font, View view, int screenWidth, float time) {
        // 60% of the screen, clamped to 220..360 and then capped at screenWidth - 40. For example,
        // 480 wide gives 288, while 200 wide gives 120, clamped up to 220 and then capped to 160.
        int width = Math.min(Mth.m_14045_(Math.round(screenWidth * 0.6F), 220, 360), screenWidth - 40);
        int barX = screenWidth / 2 - width / 2;
        // drawBoss returns the bottom of the boss band; the warning banner starts 8 px below it.
        int last = drawBoss(graphics, font, view, barX, width, time);
        drawWarning(graphics, font, view, screenWidth, last + 8, time);

        int columnX = 7;
        int columnY = 6;
        // When the left column would reach into the boss band, it moves below it.
        boolean harvest = columnX + Math.max(allyWidth(font, view), EmberThroneTimerHud.runningWidth(font))
                + 10 > barX - 18;
        // For example, on a 480-wide screen barX is 96, so the limit is 78, and the column moves
        // down once its wider of ally and timer widths exceeds 61 px.
        if (harvest) {
            columnY = last + 10;
        }
        drawAllies(graphics, font, view, columnX, columnY, time);
        // Must match the rowBottom used in drawAllies: 34 px of rows with the expedition lines, 9
        // without.
        columnBottom = columnY + (view.expeditionTicks() >= 0 ? 34 : 9);
        // Stamps the draw time that lets timerTop tell a live HUD from a stale one.
        drawnMillis = Util.m_137550_();
    }

    // Top of the area below the ally column, or -1 when the HUD has not been drawn in the last half second.
    static int timerTop() {
        // The explicit MIN_VALUE test is needed because subtracting Long.MIN_VALUE overflows to a
        // negative number, which would pass the 500 ms check.
        if (drawnMillis == Long.MIN_VALUE || Util.m_137550_() - drawnMillis > 500L) {
            return -1;
        }
        return columnBottom + 11;
    }

    /**
     * Returns the boss to draw, or null. Full entity scans run at most every 20 ticks while a boss
     * is held and every 5 ticks while none is.
     */
    private static NewKingBossEntity resolveBoss(Minecraft minecraft) {
        ClientLevel level = minecraft.f_91073_;
        if (cachedLevel != level) {
            cachedLevel = level;
            cachedBossId = -1;
            nextBossLookupTick = 0L;
        }
        // The cached id is resolved again every frame, and the result only counts if it is still a
        // NewKingBossEntity passing the scan predicates and the squared-distance limit.
        Entity cached = level.m_6815_(cachedBossId);
        NewKingBossEntity king = cached instanceof NewKingBossEntity boss ? boss : null;
        boolean cacheValid = king != null && king.m_6084_() && !king.isEpilogueNpc()
                && minecraft.f_91074_.m_20280_(king) <= BOSS_LOOKUP_RADIUS_SQR;
        long tick = level.m_46467_();
        // Between rescans the cached boss is returned or nothing is. An invalidated boss vanishes
        // at once, but a replacement only appears at the next scan. For example, a boss found at
        // tick 100 is not rescanned before 120, and a miss at tick 100 retries at 105.
        if (cacheValid && tick < nextBossLookupTick) {
            return king;
        }
        if (!cacheValid && tick < nextBossLookupTick) {
            return null;
        }

        // Scans a box inflated 192 blocks around the player's block position with the same
        // predicates as the cache check, then keeps the entity with the smallest squared distance.
        NewKingBossEntity found = level.m_6443_(NewKingBossEntity.class,
                        new AABB(minecraft.f_91074_.m_20183_()).m_82400_(192.0D),
                        entity -> entity.m_6084_() && !entity.isEpilogueNpc()).stream()
                .min(Comparator.comparingDouble(minecraft.f_91074_::m_20280_))
                .orElse(null);
        cachedBossId = found == null ? -1 : found.m_19879_();
        // Uses the same tick for both branches, so the scan cost is bounded no matter how often
        // frames render.
        nextBossLookupTick = tick + (found == null ? MISSING_LOOKUP_INTERVAL : BOSS_LOOKUP_INTERVAL);
        return found;
    }

    // The lagging chip behind the bar: holds briefly after damage, then decays exponentially toward
    // the current health. Time-based, so independent of the frame rate.
    private static float chip(NewKingBossEntity king) {
        long now = Util.m_137550_();
        float bossHealth = king.m_21223_();
        // A new boss id seeds chip and last health with the current health, so the first frame
        // shows no chip.
        if (king.m_19879_() != chipBossId) {
            chipBossId = king.m_19879_();
            chipHealth = bossHealth;
            lastHealth = bossHealth;
            chipLastMillis = now;
        }
        // dt is capped at 0.25 s so a long pause between frames cannot collapse the chip in one
        // step; the first frame after a reset gets dt 0.
        float dt = Math.min(0.25F, (now - chipLastMillis) / 1000.0F);
        chipLastMillis = now;
        // Every health drop restarts the 450 ms hold, so repeated hits keep the chip frozen at its
        // highest point.
        if (bossHealth < lastHealth) {
            chipHoldUntil = now + 450L;
        }
        lastHealth = bossHealth;
        // Healing, or equal health, snaps the chip up to the bar immediately.
        if (bossHealth >= chipHealth) {
            chipHealth = bossHealth;
        } else if (now >= chipHoldUntil) {
            // Decays the gap at rate 5 per second. With health 80, chip 100 and a 0.1 s frame, the
            // gap 20 becomes 20·e^-0.5 ≈ 12.13, so the chip moves to about 92.13.
            chipHealth = bossHealth + (chipHealth - bossHealth) * (float) Math.exp(-dt * 5.0F);
            // Snaps the chip shut once the gap is under 0.05, since the exponential never reaches
            // zero.
            if (chipHealth - bossHealth < 0.05F) {
                chipHealth = bossHealth;
            }
        }
        return chipHealth;
    }

    private static int drawBoss(GuiGraphics graphics, Font font, View view, int barX, int width, float time) {
        int right = barX + width;
        int cx = barX + width / 2;
        // Fixed rows from the top: name 6, barTop 15, fill from 17 to 26, frame edge 28, info row
        // 32, beacons 43, bottom 58 with armies or 42 without.
        int nameY = 6;
        int barTop = nameY + 9;
        int barMid = barTop + 2;
        int barBottom = barMid + 9;
        int barEdge = barBottom + 2;
        int row1Y = barEdge + 4;
        int beaconY = row1Y + 11;
        boolean armies = view.armies();
        boolean lone = view.loneKing();
        int totalBottom = armies ? beaconY + 15 : row1Y + 10;

        MutableComponent title = Component.m_237115_("hud.fantasyweapons.new_king.title");
        int titleWidth = font.m_92852_(title);
        // A floor of 1 keeps a zero max health from dividing by zero.
        float max = Math.max(1.0F, view.maxHealth());
        float frac = Mth.m_14036_(view.health() / max, 0.0F, 1.0F);
        // The chip fraction is clamped from frac upward, so the chip is never drawn shorter than
        // the fill.
        float chipFrac = Mth.m_14036_(view.chip() / max, frac, 1.0F);
        // For example, width 288 at half health gives a fill 144 px wide.
        int fillW = Math.round(width * frac);
        int chipW = Math.round(width * chipFrac);

        // Pass 1 — metal: the slab, its bevels, the tower posts, the nameplate frame.
        HudPainter ui = HudPainter.begin(graphics, false);
        // The dark slab reaches 46 px past each bar end and fades in and out over 40 px.
        backdrop(ui, barX - 46, nameY - 3, right + 46, totalBottom + 3, 40.0F, 0.6F);

        // Iron frame around the bar with trim along its top and bottom and quarter ticks below.
        ui.rect(barX - 3, nameY + 8, right + 3, barEdge + 1, INK, 0.9F);
        ui.rect(barX - 2, nameY + 9, right + 2, barEdge, IRON, 1.0F);
        ui.rect(barX - 2, nameY + 9, right + 2, nameY + 10, TRIM, 0.95F);
        ui.rect(barX - 2, barEdge - 1, right + 2, barEdge, TRIM_DARK, 0.95F);
        // Three ticks at the quarter points; width 288 puts them at +72, +144 and +216.
        for (int i = 1; i < 4; i++) {
            int railX = barX + width * i / 4;
            ui.rect(railX, barEdge, railX + 1, barEdge + 2, TRIM_DARK, 0.9F);
        }

        // The fill burns hotter in the lone-king phases.
        int fuel = lone ? 0xB8381A : 0xA3241B;
        int fuelHi = lone ? 0xFF8A3A : 0xE5523A;
        int fuelLo = lone ? 0x6E1A0B : 0x58110C;
        ui.rect(barX, barMid, right, barBottom, HP_TRACK, 1.0F);
        // The chip strip is drawn first at full length, so only the part beyond the fill stays
        // visible.
        ui.rect(barX, barMid, barX + chipW, barBottom, CHIP, 0.75F);
        // Health fill: gradient body, highlight along the top, shade along the bottom.
        if (fillW > 0) {
            ui.rectH(barX, barMid, barX + fillW, barBottom, HudPainter.blend(fuelLo, fuel, 0.55F), 1.0F,
                    fuel, 1.0F);
            ui.rect(barX, barMid + 2, barX + fillW, barBottom - 2, fuel, 0.55F);
            ui.rect(barX, barMid, barX + fillW, barMid + 1, fuelHi, 1.0F);
            ui.rect(barX, barMid + 1, barX + fillW, barMid + 2, HudPainter.blend(fuel, fuelHi, 0.45F), 1.0F);
            ui.rect(barX, barBottom - 1, barX + fillW, barBottom, fuelLo, 1.0F);
            if (lone) {
                fireBand(ui, barX, barX + fillW, barMid, time);
            }
        }
        // The towers sit 8.5 px outside each bar end; the 0 and 2.3 sway offsets keep their flames
        // out of step.
        tower(ui, barX - 8.5F, barTop, barEdge, time, 0.0F, lone);
        tower(ui, right + 8.5F, barTop, barEdge, time, 2.3F, lone);
        nameplate(ui, cx, titleWidth, barTop);
        if (armies) {
            drawBeacons(ui, font, view, barX, width, beaconY, time);
        }
        ui.end();

        // Pass 2 — glow: the molten surface, the fill's edge, the embers and lights.
        HudPainter glow = HudPainter.begin(graphics, true);
        if (fillW > 0) {
            molten(glow, barX, barX + fillW, barMid, barBottom, time, lone);
            // Surface brightness pulses between 0.06 and 0.14, plus 0.08 in the lone phases.
            float surface = 0.1F + 0.04F * Mth.m_14031_(time * 5.0F) + (lone ? 0.08F : 0.0F);
            glow.ribbon(barX, barMid - 3.0F, barX + fillW, barMid, 2.0F, EMBER, surface, surface * 1.4F);
            // The bright leading-edge glow and line appear only while the fill is short of full
            // width.
            if (fillW < width) {
                glow.glow(barX + fillW, barMid + 4.5F, 6.0F, 8.0F, FLAME, 0.45F, 0.0F);
                glow.rect(barX + fillW - 1, barMid, barX + fillW, barBottom, FLAME, 0.9F);
            }
            // Ember count scales with the filled fraction of the full width, so a low bar has
            // fewer sparks.
            embers(glow, barX, barX + fillW, barMid + 1.0F, lone ? 56 : 36, width, time,
                    lone ? 22.0F : 16.0F, 11, lone ? 1.45F : 1.25F);
        }
        // A faint set of embers drifts along the frame top across the whole width, independent of
        // health.
        embers(glow, barX, right, barTop + 0.5F, 12, width, time * 0.8F, 11.0F, 77, 0.85F);
        // Ash shows only when the chip leads the fill by more than one pixel.
        if (chipW > fillW + 1) {
            ash(glow, barX + fillW, barX + chipW, barMid, time);
        }
        towerLight(glow, barX - 8.5F, barTop, time, 0.0F, lone);
        towerLight(glow, right + 8.5F, barTop, time, 2.3F, lone);
        if (armies) {
            beaconLight(glow, view, barX, width, beaconY, time);
        }
        glow.end();

        // Text is drawn after both painter passes so it lies over the metal and glow.
        graphics.m_280614_(font, title, cx - titleWidth / 2, barTop - 7, IVORY, true);
        // Current and maximum health are rounded to whole numbers; the current value is ivory and
        // the maximum is lighter tan, right-aligned 3 px inside the bar.
        MutableComponent hp = value(Integer.toString(Math.round(view.health())))
                .m_7220_(Component.m_237113_(" / " + Math.round(view.maxHealth())).m_130938_(style -> style.m_178520_(0xD8C8B0)));
        graphics.m_280614_(font, hp, right - 3 - font.m_92852_(hp), barMid + 1, IVORY, true);

        drawInfo(graphics, font, view, barX, right, row1Y);

        if (armies) {
            // Three cards share the width with two 8 px gaps; width 288 gives cards 90 wide at
            // offsets 0, 98 and 196.
            int cardWidth = (width - 16) / 3;
            for (int i = 0; i < ARMIES.length; i++) {
                OldKingdomLegionKind kind = ARMIES[i];
                boolean champion = (view.championMask() & kind.bit()) != 0;
                boolean banner = (view.armyMask() & kind.bit()) != 0;
                int x = barX + i * (cardWidth + 8);
                // Labels are ivory while the champion lives, muted when only the army bit is set,
                // and faded otherwise.
                graphics.m_280056_(font, armyName(kind), x + 13, beaconY + 1,
                        champion ? IVORY : banner ? MUTED : FADED, true);
            }
        }
        return totalBottom;
    }

    // Hexagonal plate behind the title, with ember pips at both ends.
    private static void nameplate(HudPainter ui, float cx, int titleWidth, int nameY) {
        // The caller passes barTop as nameY. The plate spans the title plus 13 px on each side and
        // is 11 px tall around it.
        float half = titleWidth / 2.0F + 13.0F;
        float top = nameY - 9.0F;
        float bottom = nameY + 2.0F;
        float mid = (top + bottom) / 2.0F;
        // Three stacked hexagons: an ink outline 1 px larger, a trim layer, and an iron face inset
        // by about 1 px, which leaves a thin trim border.
        ui.polygon(new float[]{cx - half - 1, cx - half + 5, cx + half - 5, cx + half + 1,
                        cx + half - 5, cx - half + 5},
                new float[]{mid, top - 1, top - 1, mid, bottom + 1, bottom + 1},
                6, INK, 0.9F);
        ui.polygon(new float[]{cx - half, cx - half + 5, cx + half - 5, cx + half, cx + half - 5, cx - half + 5},
                new float[]{mid, top, top, mid, bottom, bottom}, 6, TRIM, 1.0F);
        ui.polygon(new float[]{cx - half + 1.2F, cx - half + 5.4F, cx + half - 5.4F, cx + half - 1.2F,
                        cx + half - 5.4F, cx - half + 5.4F},
                new float[]{mid, top + 1.0F, top + 1.0F, mid, bottom - 1.0F, bottom - 1.0F},
                6, IRON, 1.0F);
        ui.rect(cx - half + 6.0F, top + 1.0F, cx + half - 6.0F, top + 1.6F, IRON_LIGHT, 1.0F);
        ui.diamond(cx - half + 4.0F, mid, 1.5F, EMBER, 1.0F);
        ui.diamond(cx + half - 4.0F, mid, 1.5F, EMBER, 1.0F);
    }

    // A small iron tower beside the bar: a glowing core, crenels, and a brazier flame on top.
    private static void tower(HudPainter ui, float cx, int barTop, int barBottom, float time, float sway, boolean lone) {
        // y grows downward, so base is the tower's upper edge and apex its lower edge; the body
        // widens from 9 px at the top to 11 px at the bottom.
        float base = barTop - 1.0F;
        float apex = barBottom + 3.0F;
        ui.polygon(new float[]{cx - 6.5F, cx + 6.5F, cx + 5.5F, cx - 5.5F},
                new float[]{apex + 1.0F, apex + 1.0F, base - 1.0F, base - 1.0F}, 4, INK, 0.9F);
        ui.polygon(new float[]{cx - 5.5F, cx + 5.5F, cx + 4.5F, cx - 4.5F},
                new float[]{apex, apex, base, base}, 4, IRON, 1.0F);
        // Two light bands at one and two thirds of the height, each slightly wider as it goes
        // down.
        float step = (apex - base) / 3.0F;
        for (int i = 1; i < 3; i++) {
            float hw = 4.5F + i / 3.0F;
            float y = base + step * i;
            ui.rect(cx - hw, y, cx + hw, y + 0.6F, IRON_LIGHT, 0.9F);
        }
        // The glowing slit sits at mid-height and its brightness oscillates with the tower's sway
        // offset.
        float eye = base + step * 1.5F;
        ui.rect(cx - 0.6F, eye - 1.6F, cx + 0.6F, eye + 1.6F, 0x050303, 1.0F);
        ui.rect(cx - 0.4F, eye - 1.2F, cx + 0.4F, eye + 1.2F, EMBER, (lone ? 0.75F : 0.45F)
                + 0.2F * Mth.m_14031_(time * 3.0F + sway));
        ui.rect(cx - 6.0F, base - 2.0F, cx + 6.0F, base, IRON_LIGHT, 1.0F);
        // Three crenels start at cx - 6 and step 4.5 px, each with a trim cap.
        for (int i = 0; i < 3; i++) {
            float mx = cx - 6.0F + i * 4.5F;
            ui.rect(mx, base - 4.0F, mx + 3.0F, base - 2.0F, IRON_LIGHT, 1.0F);
            ui.rect(mx, base - 4.0F, mx + 3.0F, base - 3.4F, TRIM, 0.85F);
        }
        ui.rect(cx - 6.0F, base - 0.6F, cx + 6.0F, base, TRIM_DARK, 0.9F);
        flame(ui, cx, base - 2.5F, 6.0F, towerFlame(time, sway, lone), 0.8F * Mth.m_14031_(time * 7.0F + sway),
                EMBER, lone ? 0xFFF1C8 : FLAME, 1.0F);
    }

    private static float towerFlame(float time, float sway, boolean lone) {
        // The flame height scales between 0.62 and 1.08 of its 7 px base (9.5 px in the lone
        // phases), from two sines at unrelated rates.
        return (lone ? 9.5F : 7.0F)
                * (0.85F + 0.15F * Mth.m_14031_(time * 11.0F + sway) + 0.08F * Mth.m_14031_(time * 17.3F + sway * 2.0F));
    }

    // The tower flame's light, painted in the glow pass: a soft puddle and lifting sparks.
    private static void towerLight(HudPainter glow, float cx, int barTop, float time, float sway, boolean lone) {
        // Uses the same towerFlame height as the metal pass, so its sparks start 60% of the way up
        // the current flame.
        float tipY = barTop - 3.5F;
        glow.glow(cx, tipY - 3.5F, 8.0F, 7.0F, EMBER, lone ? 0.4F : 0.28F, 0.0F);
        // The salt is derived from sway, so the two towers' sparks follow different hash
        // sequences.
        embers(glow, cx - 2.0F, cx + 2.0F, tipY - towerFlame(time, sway, lone) * 0.6F, lone ? 6 : 4, 4,
                time + sway * 3.0F, lone ? 14.0F : 10.0F, 200 + (int) (sway * 10.0F), 0.9F);
    }

    // Flame wisps dancing along the top of the filled span.
    private static void fireBand(HudPainter ui, int left, int right, int top, float time) {
        int wisp = 0;
        // A wisp every 3.5 px from 2 px inside the left end to 1 px short of the right end.
        for (float x = left + 2.0F; x < right - 1.0F; x += 3.5F, wisp++) {
            // Each wisp's seed is fixed, so its base height (2.5 to 8 px before scaling) and
            // flicker speed stay the same from frame to frame.
            float seed = hash(wisp * 7 + 3);
            float height = 2.5F + seed * 2.5F + (0.5F + 0.5F * Mth.m_14031_(time * (5.0F + seed * 4.0F) + seed * 20.0F)) * 3.0F;
            float lean = 0.6F * Mth.m_14031_(time * 4.0F + seed * 10.0F);
            // Even-index wisps get a wider, 25% taller, darker flame behind them.
            if ((wisp & 1) == 0) {
                flame(ui, x + 1.7F, top + 2.0F, 4.6F, height * 1.25F, lean, 0xB8381A, EMBER, 0.75F);
            }
            flame(ui, x, top + 2.0F, 4.2F, height, lean, EMBER, FLAME, 0.85F);
        }
    }

    // The molten surface: a warm wash shaped by current() over the span, and one bright
    // flow drifting along it.
    private static void molten(HudPainter ui, int left, int right, int top, int bottom, float time, boolean lone) {
        float body = lone ? 0.2F : 0.13F;
        // Four-pixel slices, each a horizontal gradient between current() at its two edges, so
        // adjacent slices meet without seams.
        for (float x = left; x < right; x += 4.0F) {
            float x1 = Math.min(right, x + 4.0F);
            ui.rectH(x, top + 2, x1, bottom - 2, FLAME, current(x, time) * body, FLAME, current(x1, time) * body);
        }
        // The flow center sweeps from 30% before the span to 30% past it, with a period of 1.6 /
        // 0.22 ≈ 7.3 s, so it enters and leaves off-bar.
        float flow = left + (time * 0.22F % 1.6F - 0.3F) * (right - left);
        float from = Math.max(left, flow - 20.0F);
        float to = Math.min(right, flow + 20.0F);
        // The 40 px highlight is skipped when it lies entirely outside the filled span.
        if (to > from) {
            // The peak is clamped into the visible window so both half-ramps stay inside the fill.
            float peak = Mth.m_14036_(flow, from, to);
            ui.rectH(from, top, peak, bottom, FLAME, 0.0F, FLAME, 0.18F);
            ui.rectH(peak, top, to, bottom, FLAME, 0.18F, FLAME, 0.0F);
        }
    }

    // The field's slow current, never stored: two moving waveforms multiplied, then squared.
    private static float current(float x, float time) {
        // The product of two sines lies in [-1, 1], so a stays within [0, 1]. Squaring keeps that
        // range but pulls middle values down, so most of the surface stays dim.
        float a = 0.5F + 0.5F * Mth.m_14031_(x * 0.11F - time * 2.4F) * Mth.m_14031_(x * 0.037F + time * 0.9F);
        return a * a;
    }

    // Drifting ash over the span between the fill and the lagging chip.
    private static void ash(HudPainter ui, int left, int right, int top, float time) {
        // One flake per 4 px of gap, clamped to 2..10; for example, a 20 px gap gives 5.
        int count = Mth.m_14045_((right - left) / 4, 2, 10);
        for (int i = 0; i < count; i++) {
            float phase = time * 0.9F + hash(i * 19 + 5);
            float life = phase - Mth.m_14143_(phase);
            // The integer part of phase is rehashed into x, so each flake reappears at a new spot
            // each cycle while drifting 3 px right and rising 7 px as it fades.
            float x = left + hash(i * 23 + Mth.m_14143_(phase) * 7) * (right - left) + life * 3.0F;
            float y = top + 2.0F - life * 7.0F;
            ui.rect(x, y, x + 0.8F, y + 0.8F, 0xC9B9A0, (1.0F - life) * 0.35F);
        }
    }

    private static void drawBeacons(HudPainter ui, Font font, View view, int barX, int width, int beaconY, float time) {
        // Same card geometry as drawBoss, so braziers, bars and labels line up.
        int cardWidth = (width - 16) / 3;
        for (int i = 0; i < ARMIES.length; i++) {
            OldKingdomLegionKind kind = ARMIES[i];
            int x = barX + i * (cardWidth + 8);
            boolean champion = (view.championMask() & kind.bit()) != 0;

            // A brazier per legion: a flame in the legion's color while its champion lives,
            // otherwise only a few embers.
            float fx = x + 4.5F;
            float bowl = beaconY + 8.0F;
            ui.polygon(new float[]{fx - 4.5F, fx + 4.5F, fx + 2.5F, fx - 2.5F},
                    new float[]{bowl, bowl, bowl + 3.0F, bowl + 3.0F}, 4,
                    champion ? IRON_LIGHT : 0x1E1817, 1.0F);
            // A bright rim and lit bowl mark a living champion; a dark bowl with two faint embers
            // marks a fallen one.
            ui.rect(fx - 4.5F, bowl, fx + 4.5F, bowl + 1.0F, champion ? TRIM : TRIM_DARK, 0.9F);
            ui.rect(fx - 0.5F, bowl + 3.0F, fx + 0.5F, bowl + 5.0F, TRIM_DARK, 0.9F);
            if (champion) {
                flame(ui, fx, bowl, 5.0F, 7.0F * (0.85F + 0.15F * Mth.m_14031_(time * 10.0F + i * 1.7F)),
                        0.6F * Mth.m_14031_(time * 7.0F + i), kind.color(),
                        HudPainter.blend(kind.color(), 0xFFFFFF, 0.6F), 1.0F);
            } else {
                ui.disc(fx - 1.5F, bowl - 0.4F, 0.6F, EMBER, 0.5F);
                ui.disc(fx + 1.2F, bowl - 0.3F, 0.5F, EMBER, 0.35F);
            }

            int labelX = x + 13;
            int slotRight = x + cardWidth;
            int slotBottom = beaconY + 14;
            ui.rect(labelX, beaconY + 12, slotRight, slotBottom, 0x2A2020, 0.85F);
            if (champion) {
                // Champion health is read on a 0..1000 scale here and clamped, then filled across
                // the slot to the right of the label.
                float frac = Mth.m_14036_(view.championHealth()[i] / 1000.0F, 0.0F, 1.0F);
                int end = labelX + Math.round((slotRight - labelX) * frac);
                ui.rect(labelX, beaconY + 12, end, slotBottom, kind.color(), 1.0F);
                ui.rect(labelX, beaconY + 12, end, beaconY + 12.6F, HudPainter.blend(kind.color(), 0xFFFFFF, 0.4F), 0.8F);
            } else {
                // With the champion gone, a thin muted line crosses the label's middle row, as
                // wide as the label plus one pixel on each side.
                ui.rect(labelX - 1, beaconY + 5, labelX + font.m_92895_(armyName(kind)) + 1,
                        beaconY + 6, MUTED, 0.55F);
            }
        }
    }

    private static void beaconLight(HudPainter glow, View view, int barX, int width, int beaconY, float time) {
        int cardWidth = (width - 16) / 3;
        for (int i = 0; i < ARMIES.length; i++) {
            OldKingdomLegionKind kind = ARMIES[i];
            // Only cards with a living champion get the glow and sparks; each card uses salt 300 +
            // 17·i.
            if ((view.championMask() & kind.bit()) == 0) {
                continue;
            }
            float fx = barX + i * (cardWidth + 8) + 4.5F;
            glow.glow(fx, beaconY + 5.0F, 6.0F, 6.0F, kind.color(), 0.3F, 0.0F);
            embers(glow, fx - 1.5F, fx + 1.5F, beaconY + 3.0F, 3, 3, time, 8.0F, 300 + i * 17, 0.75F);
        }
    }

    private static void drawInfo(GuiGraphics graphics, Font font, View view, int left, int right, int y) {
        // The phase key must have a matching translation entry; see phaseKey.
        MutableComponent phaseText = Component.m_237115_(
                "hud.fantasyweapons.new_king.phase." + phaseKey(view.phase()));
        graphics.m_280614_(font, phaseText, left, y, phaseColor(view.phase()), true);
        MutableComponent cut = Component.m_237110_("hud.fantasyweapons.new_king.reduction",
                value(Math.round(reduction(view) * 100.0F) + "%"));
        int cutX = right - font.m_92852_(cut);
        graphics.m_280614_(font, cut, cutX, y, MUTED, true);
        // The host count goes between the phase and reduction texts only if it keeps 12 px from
        // the reduction and 8 px from the phase text; otherwise it is omitted.
        if (view.soldiers() > 0) {
            MutableComponent levy = Component.m_237110_("hud.fantasyweapons.new_king.host",
                    value(Integer.toString(view.soldiers())));
            int levyX = cutX - 12 - font.m_92852_(levy);
            if (levyX >= left + font.m_92852_(phaseText) + 8) {
                graphics.m_280614_(font, levy, levyX, y, MUTED, true);
            }
        }
    }

    private static void drawWarning(GuiGraphics graphics, Font font, View view, int screenWidth, int textY, float time) {
        MutableComponent text;
        int color = ALARM;
        // A reinforcement banner takes precedence over any attack warning and uses that legion's
        // color instead of ALARM.
        if (view.reinforcementKind() >= 0) {
            OldKingdomLegionKind kind = OldKingdomLegionKind.byIndex(view.reinforcementKind());
            color = kind.color();
            text = Component.m_237110_("hud.fantasyweapons.new_king.reinforcement",
                    Component.m_237115_("hud.fantasyweapons.new_king.army." + kind.m_7912_()));
        } else {
            String key = switch (view.warning()) {
                case 1 -> "war_stomp";
                case 2 -> "royal_meteor";
                case 3 -> "meteor";
                case 4 -> "iron_cavalry";
                default -> null;
            };
            // Warning codes other than 1 to 4 draw nothing, not even the backdrop.
            if (key == null) {
                return;
            }
            text = Component.m_237115_("hud.fantasyweapons.new_king.warning." + key);
        }

        int cx = screenWidth / 2;
        int width = font.m_92852_(text);
        float half = width / 2.0F;
        // Pulse alpha oscillates between 0.65 and 1.0.
        float pulse = 0.65F + 0.35F * (0.5F + 0.5F * Mth.m_14031_(time * 7.0F));
        float plinth = textY + 4.0F;
        HudPainter ui = HudPainter.begin(graphics, false);
        // The slab reaches 34 px past the text on each side, and the rules run from 6 to 40 px
        // out, fading to transparent at the far end.
        backdrop(ui, cx - half - 34, textY - 2, cx + half + 34, textY + 10, 22.0F, 0.6F);
        ui.line(cx - half - 6.0F, plinth, cx - half - 40.0F, plinth, 1.0F, color, pulse, color, 0.0F);
        ui.line(cx + half + 6.0F, plinth, cx + half + 40.0F, plinth, 1.0F, color, pulse, color, 0.0F);
        ui.diamond(cx - half - 4.0F, plinth, 1.8F, color, pulse);
        ui.diamond(cx + half + 4.0F, plinth, 1.8F, color, pulse);
        ui.end();

        graphics.m_280614_(font, text, cx - width / 2, textY, 0xFFE2B0, true);
    }

    // Width of the left column: the revive row, or the expedition lines when they are wider.
    private static int allyWidth(Font font, View view) {
        // Label width plus 7 px, plus 7 px per revive slot (56 in total).
        int harvest = font.m_92852_(Component.m_237115_("hud.fantasyweapons.new_king.revives.short")) + 7
                + REVIVES * 7;
        if (view.expeditionTicks() < 0) {
            return harvest;
        }
        // Expedition lines start 11 px in, after the flag icon, so their width includes that
        // indent.
        return Math.max(harvest, Math.max(font.m_92852_(expeditionForce(view)),
                font.m_92852_(expeditionStatus(view))) + 11);
    }

    private static Component expeditionForce(View view) {
        return Component.m_237110_("hud.fantasyweapons.new_king.expedition.count",
                value(Integer.toString(view.expeditionCount())));
    }

    private static boolean expeditionIncoming(View view) {
        // Incoming means not yet arrived with six or fewer seconds left; it drives the imminent
        // text, yellow color and blinking flag.
        return !view.expeditionArrived() && expeditionSeconds(view) <= 6;
    }

    private static int expeditionSeconds(View view) {
        // Ceiling division of ticks by 20: 21 ticks gives 2 s, 20 gives 1, and 0 gives 0; the max
        // keeps the result from going below zero.
        return Math.max(0, (view.expeditionTicks() + 19) / 20);
    }

    private static Component expeditionStatus(View view) {
        // The seconds text is flattened to a string, then re-wrapped in ivory so it stands out
        // inside muted lines.
        MutableComponent seconds = value(Component.m_237110_("hud.fantasyweapons.new_king.seconds",
                expeditionSeconds(view)).getString());
        if (expeditionIncoming(view)) {
            return Component.m_237115_("hud.fantasyweapons.new_king.expedition.imminent");
        }
        if (!view.expeditionArrived()) {
            return Component.m_237110_("hud.fantasyweapons.new_king.expedition.solo_phase", seconds);
        }
        // After arrival the line shows the seconds value and the remaining kills, 20 minus
        // progress and never negative.
        return Component.m_237110_("hud.fantasyweapons.new_king.expedition.status",
                seconds,
                value(Integer.toString(Math.max(0, EXPEDITION_KILLS - view.expeditionKills()))));
    }

    private static void drawAllies(GuiGraphics graphics, Font font, View view, int left, int top, float time) {
        // Counts outside 0..7 are clamped before they choose markers and the label color.
        int revives = Mth.m_14045_(view.revives(), 0, REVIVES);
        MutableComponent name = Component.m_237115_("hud.fantasyweapons.new_king.revives.short");

        int hearthX = left + font.m_92852_(name) + 7;
        int hearthY = top + 4;
        boolean expeditionShown = view.expeditionTicks() >= 0;
        boolean expeditionUrgent = expeditionShown && expeditionIncoming(view);
        int rowBottom = expeditionShown ? top + 34 : top + 9;
        // With two or fewer revives left, the markers pulse between 0.7 and 1.0 alpha.
        float pulse = revives <= 2 ? 0.7F + 0.3F * (0.5F + 0.5F * Mth.m_14031_(time * 4.5F)) : 1.0F;
        HudPainter ui = HudPainter.begin(graphics, false);
        // The backdrop starts at screen x 0 and ends 34 px past the column width, fading over
        // those last 34 px.
        backdropLeft(ui, 0.0F, top - 3, left + allyWidth(font, view) + 34, rowBottom + 2, 0.58F);
        for (int i = 0; i < REVIVES; i++) {
            float cx = hearthX + i * 7 + 2.0F;
            if (i < revives) {
                ui.diamond(cx, hearthY, 2.3F, 3.8F, 0.0, EMBER, pulse);
                ui.diamond(cx, hearthY + 0.8F, 1.0F, 2.0F, 0.0, FLAME, pulse);
            } else {
                // Spent revives stay as dim markers.
                ui.diamond(cx, hearthY, 1.6F, 3.0F, 0.0, 0x3A302C, 0.9F);
            }
        }

        if (expeditionShown) {
            int flIndicatorX = left;
            int flIndicatorY = top + 13;
            // Blinks only when urgent: the integer part of time·4 alternates parity every 0.25 s.
            int flPoleColor = expeditionUrgent && (int) (time * 4.0F) % 2 == 0
                    ? 0xFFFFFF : 0xE6E1D4;
            ui.rect(flIndicatorX, flIndicatorY, flIndicatorX + 1, flIndicatorY + 9, 0x8A7F72, 1.0F);
            ui.rect(flIndicatorX + 1, flIndicatorY, flIndicatorX + 7, flIndicatorY + 5, flPoleColor, 1.0F);
            ui.rect(flIndicatorX + 1, flIndicatorY + 5, flIndicatorX + 5, flIndicatorY + 6, flPoleColor, 1.0F);
        }
        ui.end();

        // The label turns red once no revives remain.
        graphics.m_280614_(font, name, left, top, revives > 0 ? MUTED : 0xF06A55, true);
        if (expeditionShown) {
            graphics.m_280614_(font, expeditionForce(view), left + 11, top + 13, IVORY, true);
            graphics.m_280614_(font, expeditionStatus(view), left + 11, top + 25,
                    expeditionUrgent ? 0xFFD878 : MUTED, true);
        }
    }

    private static void flame(HudPainter ui, float cx, float baseY, float baseWidth, float height,
                              float lean, int outer, int inner, float alpha) {
        // Five points: a tip shifted by lean, shoulders at 40% height, and base corners at ±0.3 of
        // the width.
        float[] xs = {cx + lean, cx + baseWidth * 0.5F, cx + baseWidth * 0.3F,
                cx - baseWidth * 0.3F, cx - baseWidth * 0.5F};
        float[] ys = {baseY - height, baseY - height * 0.4F, baseY, baseY, baseY - height * 0.4F};
        ui.polygon(xs, ys, 5, outer, alpha);
        float[] ix = new float[5];
        float[] iy = new float[5];
        for (int i = 0; i < 5; i++) {
            // The inner flame shrinks toward the center by half horizontally and to 60% of the
            // height from the base, so it sits inside the outer shape.
            ix[i] = cx + (xs[i] - cx) * 0.5F;
            iy[i] = baseY - (baseY - ys[i]) * 0.6F;
        }
        ui.polygon(ix, iy, 5, inner, alpha);
    }

    private static void embers(HudPainter glow, float left, float right, float baseY, int maxCount, int span,
                               float time, float height, int salt, float strength) {
        float width = right - left;
        if (width <= 0.0F) {
            return;
        }
        // Count scales with width / span, capped at maxCount, with a floor of 2 (or maxCount if
        // smaller). For example, 36 over 144 of 288 px gives 18, and a 4 px span gives round(0.5)
        // = 1, raised to 2.
        int count = Math.max(Math.min(maxCount, 2), Math.round(maxCount * Math.min(1.0F, width / span)));
        for (int i = 0; i < count; i++) {
            // Each ember gets its own rate of 0.35 to 0.75 cycles per second and its own phase
            // offset from the salted hash.
            float clock = time * (0.35F + hash(i * 13 + salt) * 0.4F) + hash(i * 7 + salt);
            float life = clock - Mth.m_14143_(clock);
            // The cycle number feeds the rise and x hashes, so every new cycle respawns the ember
            // at a fresh position and height.
            int wave = Mth.m_14143_(clock);
            float rise = height * (0.55F + hash(i * 29 + wave * 3 + salt) * 0.6F);
            float x = left + hash(i * 31 + wave * 17 + salt) * width
                    + life * (2.0F + hash(i + wave + salt) * 4.0F)
                    + Mth.m_14031_(life * 5.0F + i) * 1.2F;
            float y = baseY - life * rise;
            float size = (0.85F - life * 0.55F) * strength;
            // The color runs from flame to ember over the first 35% of life, then from ember to
            // deep red.
            int color = life < 0.35F
                    ? HudPainter.blend(FLAME, EMBER, life / 0.35F)
                    : HudPainter.blend(EMBER, 0xB0281A, (life - 0.35F) / 0.65F);
            // Brightness ramps up over the first eighth of life, then falls linearly to zero at
            // its end.
            float brightness = Math.min(1.0F, life * 8.0F) * (1.0F - life);
            glow.glow(x, y, size * 3.2F, size * 3.2F, color, brightness * 0.4F, 0.0F);
            glow.rect(x - size * 0.5F, y - size * 0.5F, x + size * 0.5F, y + size * 0.5F,
                    color, brightness);
        }
    }

    // Stable integer hash mapped to [0, 1]: the same seed always gives the same value, so
    // embers keep their spawn x and rise speed for a whole cycle.
    private static float hash(int seed) {
        // Multiplications wrap in 32-bit arithmetic as part of the mixing; the low 16 bits are
        // divided by 65535, so 0 and 1 are both possible.
        seed *= 0x27d4eb2d;
        seed ^= seed >>> 15;
        seed *= 0x85ebca6b;
        seed ^= seed >>> 13;
        return (seed & 0xffff) / 65535.0F;
    }

    private static void backdrop(HudPainter ui, float minX, float minY, float maxX, float maxY,
                                 float taper, float alpha) {
        // Three ribbons: a left taper fading in from 0, the full-alpha body, and a right taper
        // fading out to 0.
        ui.ribbon(minX, minY, minX + taper, maxY, 5.0F, INK, 0.0F, alpha);
        ui.ribbon(minX + taper, minY, maxX - taper, maxY, 5.0F, INK, alpha, alpha);
        ui.ribbon(maxX - taper, minY, maxX, maxY, 5.0F, INK, alpha, 0.0F);
    }

    private static void backdropLeft(HudPainter ui, float minX, float minY, float maxX, float maxY, float alpha) {
        // The body keeps full alpha up to 34 px before maxX, then fades out; there is no left
        // taper because the column starts at the screen edge.
        float body = maxX - 34.0F;
        ui.ribbon(minX, minY, body, maxY, 5.0F, INK, alpha, alpha);
        ui.ribbon(body, minY, maxX, maxY, 5.0F, INK, alpha, 0.0F);
    }

    private static MutableComponent value(String text) {
        // Literal text styled ivory, used for numbers inside muted or colored lines.
        return Component.m_237113_(text).m_130938_(style -> style.m_178520_(IVORY));
    }

    private static String armyName(OldKingdomLegionKind kind) {
        // Resolved to a plain string because it is drawn with the String overload and measured for
        // the strike line in drawBeacons.
        return Component.m_237115_("hud.fantasyweapons.new_king.army." + kind.m_7912_()).getString();
    }

    private static float reduction(View view) {
        // For display only: the base is 0.1 plus 0.01 per conquest layer, capped at 0.4, and each
        // living champion multiplies the remaining damage by 0.8. With 5 layers and two champions:
        // 1 - 0.85·0.64 ≈ 0.456, shown as 46%.
        int alive = Integer.bitCount(view.championMask());
        float levyBase = Math.min(0.4F, 0.1F + view.conquest() * 0.01F);
        return 1.0F - (1.0F - levyBase) * (float) Math.pow(0.8D, alive);
    }

    private static int phaseColor(NewKingEncounterPhase phase) {
        // VICTORY, RESETTING and any other phase fall through to MUTED.
        return switch (phase) {
            case THREE_ARMIES, INTRO -> GOLD;
            case THRONE_UNSTEADY -> 0xF08A4B;
            case LONE_KING_TRANSITION, LONE_KING -> 0xF06A55;
            default -> MUTED;
        };
    }

    private static String phaseKey(NewKingEncounterPhase phase) {
        // This switch expression has no default, so it compiles only while it lists every phase
        // constant; a new phase needs a key here and a matching translation entry.
        return switch (phase) {
            case THREE_ARMIES -> "three_armies";
            case INTRO -> "intro";
            case THRONE_UNSTEADY -> "throne_unsteady";
            case LONE_KING_TRANSITION -> "lone_transition";
            case LONE_KING -> "lone_king";
            case VICTORY -> "victory";
            case RESETTING -> "resetting";
        };
    }
}

/*
 * Keeps a client-side speedrun timer for one Ember Throne encounter at a time. Timer packets
 * arrive through accept, and render draws the timer each frame after the hotbar overlay. All state
 * is static and shared: accept writes the encounter id, conditions and tick values, and render
 * reads them and clears the id once a result has been shown long enough. A change of client level
 * resets everything, so a timer never carries into another world. While a run is going, a panel at
 * the left shows elapsed time; after a finish, a centred card compares the run with the best time
 * and fades out.
 */
package com.example.mymod.kingarmor.boss.client;

import com.example.mymod.client.hud.HudPainter;
import com.example.mymod.kingarmor.boss.EmberThroneRunRecords;
import com.example.mymod.kingarmor.boss.EmberThroneTimeText;
import com.example.mymod.networking.EmberThroneTimerPacket;

import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.network.chat.Component;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderGuiOverlayEvent;
import net.minecraftforge.client.gui.overlay.VanillaGuiOverlay;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/** Speedrun timing for the Ember Throne encounter. */
@Mod.EventBusSubscriber(modid = "fantasyweapons", bus = Mod.EventBusSubscriber.Bus.FORGE, value = Dist.CLIENT)
public final class EmberThroneTimerHud {
    /**
     * Ticks the finish card stays up after the result arrives. Render forgets the encounter once
     * now - finishedAt exceeds this, and drawFinish fades out against the same value.
     */
    private static final int FINISH_TICKS = 100;
    private static ClientLevel world;
    private static UUID encounterId;
    private static EmberThroneRunRecords.Conditions conditions;
    /**
     * startTick comes from the START packet and render compares it against the level's tick time.
     * finishedAt holds the local level time of the finish, with -1 meaning none.
     */
    private static long startTick, elapsedTicks, bestTicks, finishedAt;
    private static boolean running, newRecord;

    private EmberThroneTimerHud() {}

    public static void accept(EmberThroneTimerPacket packet) {
        var mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null) return;
        // Levels are compared by identity, so joining any other level drops the previous encounter
        // before the packet is applied.
        if (world != mc.f_91073_) reset(mc.f_91073_);
        // START replaces whatever encounter was tracked, even one still running or still showing
        // its result.
        if (packet.action() == EmberThroneTimerPacket.Action.START) {
            encounterId = packet.encounterId();
            conditions = packet.conditions();
            startTick = packet.startTick();
            running = true;
            finishedAt = -1L;
            return;
        }
        // Packets for another encounter are ignored. With no encounter tracked, encounterId is
        // null and equals returns false, so those packets are ignored too.
        if (!packet.encounterId().equals(encounterId)) return;
        running = false;
        // A cancelled run clears the id, so render draws nothing from the next frame. Any other
        // non-START action counts as a finish and stores the results for the card.
        if (packet.action() == EmberThroneTimerPacket.Action.CANCEL) encounterId = null;
        else {
            elapsedTicks = packet.elapsedTicks();
            bestTicks = packet.bestTicks();
            newRecord = packet.newRecord();
            finishedAt = mc.f_91073_.m_46467_();
        }
    }

    private static void reset(ClientLevel level) {
        world = level;
        encounterId = null;
        conditions = null;
        running = false;
        finishedAt = -1L;
    }

    @SubscribeEvent
    public static void render(RenderGuiOverlayEvent.Post event) {
        if (event.getOverlay() != VanillaGuiOverlay.HOTBAR.type()) return;
        var mc = Minecraft.m_91087_();
        if (mc.f_91074_ == null || mc.f_91073_ == null || mc.f_91066_.f_92062_) return;
        if (world != mc.f_91073_) reset(mc.f_91073_);
        if (encounterId == null || conditions == null) return;
        long now = mc.f_91073_.m_46467_();
        // Example: finishedAt 1000 and now 1101 gives 101 > 100, so the card is gone and the id is
        // cleared. A stopped run with finishedAt -1 is cleared at once.
        if (!running && (finishedAt < 0L || now - finishedAt > FINISH_TICKS)) {
            encounterId = null;
            return;
        }
        GuiGraphics graphics = event.getGuiGraphics();
        // The clamp keeps the shown time at zero if startTick is ahead of the local level time.
        if (running) drawRunning(graphics, mc, Math.max(0L, now - startTick));
        else drawFinish(graphics, mc, now - finishedAt);
    }

    /**
     * Draws the running panel for the given ticks and settings without any packet. It writes
     * conditions and running, which runningWidth and later frames then read.
     */
    static void preview(GuiGraphics graphics, Minecraft minecraft, long ticks, EmberThroneRunRecords.Conditions settings) {
        conditions = settings;
        running = true;
        drawRunning(graphics, minecraft, ticks);
    }

    /**
     * Gives the running panel's width without the 4-pixel padding drawRunning adds. It measures
     * the time with the sample 00:00.00 rather than the live value, and returns 0 when nothing is
     * shown.
     */
    static int runningWidth(Font font) {
        if (!running || conditions == null) return 0;
        int body = font.m_92852_(Component.m_237115_("hud.fantasyweapons.ember_time.running")) + 8
                + font.m_92895_("00:00.00");
        return Math.max(body, font.m_92852_(conditionsText()));
    }

    private static void drawRunning(GuiGraphics g, Minecraft mc, long d) {
        // NewKingBossHud.timerTop() places the panel, and a negative result falls back to y = 6.
        int x = 7, y = NewKingBossHud.timerTop(); if (y < 0) y = 6;
        Font font = mc.f_91062_;
        var heading = Component.m_237115_("hud.fantasyweapons.ember_time.running");
        String time = EmberThroneTimeText.format(d);
        var condition = conditionsText();
        int width = Math.max(font.m_92852_(heading) + 8 + font.m_92895_(time),
                font.m_92852_(condition)) + 4;
        HudPainter ribbon = HudPainter.begin(g, false);
        // The first ribbon spans from the screen edge to the text width. The second adds a
        // 34-pixel tail past it, whose last argument is 0 instead of .58.
        ribbon.ribbon(0, y - 3, x + width, y + 21, 5, 0x0C0909, .58f, .58f);
        ribbon.ribbon(x + width, y - 3, x + width + 34, y + 21, 5, 0x0C0909, .58f, 0f);
        ribbon.end();
        g.m_280614_(font, heading, x, y, 0xFFA89A86, true);
        g.m_280056_(font, time, x + font.m_92852_(heading) + 8, y, 0xFFFFD991, true);
        g.m_280614_(font, condition, x, y + 12, 0xFF8E9DA3, true);
    }

    private static void drawFinish(GuiGraphics g, Minecraft mc, long age) {
        int sw = mc.m_91268_().m_85445_(), sh = mc.m_91268_().m_85446_();
        // The fade factor rises over the first 8 ticks and falls over the last 18. Example: age 0
        // gives 1/8 and alpha 27; age 7 gives the full 220; age 90 gives 10/18 and alpha 122; age
        // 100 gives 0, so nothing is drawn.
        double in = Math.min(1.0, Math.min((age + 1) / 8.0, (FINISH_TICKS - age) / 18.0));
        int alpha = (int) (220 * in); if (alpha <= 0) return;
        int left = sw / 2 - 116, top = sh / 2 - 49, right = left + 232, bottom = top + 91;
        g.m_280509_(left, top, right, bottom, (alpha << 24) | 0x151A1E);
        int accent = newRecord ? 0xEBD18F : 0xC3A569;
        // The top accent line grows to 216 pixels over the first 14 ticks, separately from the
        // fade.
        int line = (int)(216 * Math.min(1.0, (age + 1) / 14.0));
        g.m_280509_(left + 8, top + 12, left + 8 + line, top + 13, (alpha << 24) | accent);
        g.m_280509_(left + 8, top + 13, left + 9, bottom - 12, (alpha << 24) | accent);
        g.m_280509_(right - 9, top + 13, right - 8, bottom - 12, (alpha << 24) | accent);
        g.m_280509_(left + 8, bottom - 13, right - 8, bottom - 12, (alpha << 24) | 0x665B47);
        int white = (alpha << 24) | 0xF9E4BA, faded = (alpha << 24) | 0xF3EEE3;
        g.m_280653_(mc.f_91062_, Component.m_237115_("hud.fantasyweapons.ember_time.complete"), sw/2, top+19, white);
        g.m_280653_(mc.f_91062_, conditionsText(), sw/2, top+34, (alpha << 24) | 0xAAB9BE);
        g.m_280614_(mc.f_91062_, Component.m_237110_("hud.fantasyweapons.ember_time.current", EmberThroneTimeText.format(elapsedTicks)), left+19, top+51, faded, false);
        g.m_280614_(mc.f_91062_, Component.m_237110_("hud.fantasyweapons.ember_time.best", EmberThroneTimeText.format(bestTicks)), left+19, top+64, faded, false);
        // Without a record, the card shows how far the run was behind the best. For example,
        // elapsed 1300 and best 1200 formats 100 ticks after a leading +.
        var delta = newRecord ? Component.m_237115_("hud.fantasyweapons.ember_time.record")
                : Component.m_237113_("+" + EmberThroneTimeText.format(elapsedTicks - bestTicks));
        g.m_280614_(mc.f_91062_, delta, right-8-mc.f_91062_.m_92852_(delta), top+64, white, false);
    }

    private static Component conditionsText() {
        // Hardcore replaces the difficulty name. Difficulties 0 to 2 map to their own keys, and
        // every other value reads as hard.
        String d = conditions.hardcore() ? "hardcore" : switch (conditions.difficulty()) {
            case 0 -> "peaceful"; case 1 -> "easy"; case 2 -> "normal"; default -> "hard"; };
        var base = Component.m_237115_("hud.fantasyweapons.ember_time." + d);
        // Banner and malice segments are appended in that order, each after a middle-dot
        // separator.
        if (conditions.banner())
            base = base.m_6881_().m_130946_(" \u00B7 ").m_7220_(Component.m_237115_("hud.fantasyweapons.ember_time.banner"));
        if (conditions.malice() > 0)
            base = base.m_6881_().m_130946_(" \u00B7 ").m_7220_(Component.m_237110_("hud.fantasyweapons.ember_time.malice", roman(conditions.malice())));
        return base;
    }

    private static String roman(int value) {
        // Only called for malice above 0; 3 and every larger value show III.
        return switch (value) { case 1 -> "I"; case 2 -> "II"; default -> "III"; };
    }
}

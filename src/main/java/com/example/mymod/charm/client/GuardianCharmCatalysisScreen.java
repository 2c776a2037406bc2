/*
 * Client screen where the player confirms catalysing a guardian charm identified by the open
 * packet's id. The packet's remaining ticks start a local countdown driven by the player's tick
 * counter. Each tick and frame recompute the cost from GuardianCharmRules and compare it with the
 * player's owned experience to enable the confirm button. Render draws the panel, countdown, cost,
 * owned amount and a day-long progress bar. Confirming sends one confirm packet and closes; the
 * server decides the outcome.
 */
package com.example.mymod.charm.client;

import com.example.mymod.charm.GuardianCharmRules;
import com.example.mymod.networking.GuardianCharmCatalysisConfirmPacket;
import com.example.mymod.networking.GuardianCharmCatalysisOpenPacket;
import com.example.mymod.networking.ModMessages;

import java.util.List;
import java.util.Locale;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

/** 催化界面，按钮仅负责发送请求。 */
public final class GuardianCharmCatalysisScreen extends Screen {
    private static final int PANEL_WIDTH = 286;
    private static final int PANEL_HEIGHT = 190;

    /**
     * ARGB colours; the high byte is alpha, so 0xF2 panels are nearly opaque and 0xFF text is
     * fully opaque.
     */
    private static final int PANEL = 0xF20C121D;
    private static final int PANEL_INNER = 0xF2152030;
    private static final int GOLD = 0xFFDCC47C;
    private static final int GOLD_BRIGHT = 0xFFFFEEB0;
    private static final int STAR = 0xFFA7E7EC;
    private static final int MUTED = 0xFF9EABB9;
    private static final int TEXT = 0xFFE8EEF2;
    private static final int DANGER = 0xFFE29A9A;

    private final UUID charmId;
    /**
     * Clamped to zero on construction, so a negative value from the packet shows as already
     * elapsed rather than as extra time.
     */
    private final long initialRemainingTicks;
    /**
     * Player tick count when the screen first initialised; remainingTicks subtracts elapsed ticks
     * from this base.
     */
    private int openedAtPlayerTick;
    private boolean clockStarted;
    private StarButton confirmButton;
    /**
     * Set once confirm is sent. It keeps the button disabled and blocks a second packet for this
     * screen instance.
     */
    private boolean submitted;

    public GuardianCharmCatalysisScreen(GuardianCharmCatalysisOpenPacket packet) {
        super(Component.m_237115_("gui.fantasyweapons.guardian_charm.catalysis.title"));
        this.charmId = packet.charmId();
        this.initialRemainingTicks = Math.max(0L, packet.remainingTicks());
    }

    @Override
    protected void m_7856_() {
        // Init can run again, for example when the window is resized. The guard keeps the
        // countdown base from resetting to a later tick and restoring time that has passed.
        if (!clockStarted) {
            // With no client or player the base is 0.
            openedAtPlayerTick = f_96541_ != null && f_96541_.f_91074_ != null ? f_96541_.f_91074_.f_19797_ : 0;
            clockStarted = true;
        }
        int left = (f_96543_ - PANEL_WIDTH) / 2;
        int top = (f_96544_ - PANEL_HEIGHT) / 2;
        // Buttons are rebuilt on every init, so confirmButton always points at the current
        // instance.
        confirmButton = this.m_142416_(new StarButton(
                Button.m_253074_(Component.m_237115_("gui.fantasyweapons.guardian_charm.catalysis.confirm"),
                        button -> submit()).m_252987_(left + 24, top + 154, 142, 22), true));
        this.m_142416_(new StarButton(Button.m_253074_(Component.m_237115_("gui.cancel"),
                button -> m_7379_()).m_252987_(left + 174, top + 154, 88, 22), false));
        // Runs immediately so the first frame already shows the right enabled state and label.
        refreshButton();
    }

    @Override
    public void m_86600_() {
        super.m_86600_();
        refreshButton();
    }

    private void refreshButton() {
        if (confirmButton == null) {
            return;
        }
        int cost = requiredExperience();
        int owned = f_96541_ != null && f_96541_.f_91074_ != null ? f_96541_.f_91074_.f_36079_ : 0;
        // Confirm is enabled only while nothing has been sent and the player holds at least the
        // current cost. The cost is recomputed because remaining time shrinks each tick.
        confirmButton.f_93623_ = !submitted && owned >= cost;
        // When the cost reaches zero the label switches to the ready key; otherwise it keeps the
        // confirm key.
        confirmButton.m_93666_(Component.m_237115_(cost > 0
                ? "gui.fantasyweapons.guardian_charm.catalysis.confirm"
                : "gui.fantasyweapons.guardian_charm.catalysis.ready"));
    }

    private void submit() {
        // Re-checks the button state so a click that lands after the button was disabled sends
        // nothing.
        if (submitted || confirmButton == null || !confirmButton.f_93623_) {
            return;
        }
        // Marked before sending so any repeat call in the same tick returns early.
        submitted = true;
        ModMessages.sendToServer(new GuardianCharmCatalysisConfirmPacket(charmId));
        m_7379_();
    }

    @Override
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        this.m_280273_(graphics);
        int left = (f_96543_ - PANEL_WIDTH) / 2;
        int top = (f_96544_ - PANEL_HEIGHT) / 2;
        drawPanel(graphics, left, top);
        drawStarSeal(graphics, f_96543_ / 2, top + 23);

        graphics.m_280653_(f_96547_, f_96539_, f_96543_ / 2, top + 42, GOLD_BRIGHT);
        List<FormattedCharSequence> subtitle = f_96547_.m_92923_(Component.m_237115_(
                "gui.fantasyweapons.guardian_charm.catalysis.subtitle"), PANEL_WIDTH - 48);
        // At most two wrapped subtitle lines are drawn, each 10 pixels apart; any further lines
        // are dropped.
        for (int i = 0; i < Math.min(2, subtitle.size()); i++) {
            graphics.m_280364_(f_96547_, subtitle.get(i), f_96543_ / 2, top + 55 + i * 10, MUTED);
        }

        long remainingTicks = remainingTicks();
        // Same cost formula as refreshButton, recomputed per frame so the shown number tracks the
        // countdown between ticks.
        int cost = GuardianCharmRules.requiredExperience(0L, remainingTicks);
        int owned = f_96541_ != null && f_96541_.f_91074_ != null ? f_96541_.f_91074_.f_36079_ : 0;
        // Remaining time as days of 24000 ticks with two decimals; 36000 ticks shows "1.50".
        String rawDays = String.format(Locale.ROOT, "%.2f", remainingTicks / 24000.0D);
        String clock = formatClock(remainingTicks);
        // The owned value turns the danger colour whenever it is below the cost, the same
        // condition that disables confirm.
        int ownedColor = owned >= cost ? STAR : DANGER;

        graphics.m_280614_(f_96547_, Component.m_237115_(
                "gui.fantasyweapons.guardian_charm.catalysis.remaining"), left + 28, top + 82, MUTED, false);
        graphics.m_280614_(f_96547_, Component.m_237110_(
                "gui.fantasyweapons.guardian_charm.catalysis.remaining.value", rawDays, clock), left + 128, top + 82, TEXT, false);
        graphics.m_280614_(f_96547_, Component.m_237115_(
                "gui.fantasyweapons.guardian_charm.catalysis.cost"), left + 28, top + 98, MUTED, false);
        // Numbers are right-aligned 28 pixels from the panel's right edge by subtracting their
        // rendered width.
        graphics.m_280614_(f_96547_, Component.m_237113_(Integer.toString(cost)),
                left + PANEL_WIDTH - 28 - f_96547_.m_92895_(Integer.toString(cost)), top + 98, GOLD_BRIGHT, false);
        graphics.m_280614_(f_96547_, Component.m_237115_(
                "gui.fantasyweapons.guardian_charm.catalysis.owned"), left + 28, top + 112, MUTED, false);
        graphics.m_280614_(f_96547_, Component.m_237113_(Integer.toString(owned)),
                left + PANEL_WIDTH - 28 - f_96547_.m_92895_(Integer.toString(owned)), top + 112, ownedColor, false);

        drawProgress(graphics, left + 28, top + 127, PANEL_WIDTH - 56, remainingTicks);
        graphics.m_280653_(f_96547_, Component.m_237115_(
                "gui.fantasyweapons.guardian_charm.catalysis.warning"), f_96543_ / 2, top + 141, 0xFF778594);
        // Called last so the buttons draw over the panel.
        super.m_88315_(graphics, mouseX, mouseY, partialTick);
    }

    private long remainingTicks() {
        // Without a player the current tick equals the base, so elapsed time is zero and the
        // initial value is shown.
        int currentPlayerTick = f_96541_ != null && f_96541_.f_91074_ != null
                ? f_96541_.f_91074_.f_19797_ : openedAtPlayerTick;
        // Negative elapsed time, such as when the player's counter restarts below the base, counts
        // as zero. The result never drops below zero.
        return Math.max(0L, initialRemainingTicks - Math.max(0, currentPlayerTick - openedAtPlayerTick));
    }

    private int requiredExperience() {
        return GuardianCharmRules.requiredExperience(0L, remainingTicks());
    }

    private static String formatClock(long ticks) {
        // Converts 20 ticks to a second, rounding up so any partial second still shows. 1201 ticks
        // becomes 1220 / 20 = 61 seconds, printed "1:01"; 0 ticks prints "0:00".
        long seconds = (ticks + 19L) / 20L;
        return String.format(Locale.ROOT, "%d:%02d", seconds / 60L, seconds % 60L);
    }

    private static void drawPanel(GuiGraphics graphics, int left, int top) {
        // Translucent black shadow offset 5 right and 6 down, drawn first so the panel covers most
        // of it.
        graphics.m_280509_(left + 5, top + 6, left + PANEL_WIDTH + 5, top + PANEL_HEIGHT + 6, 0x99000000);
        graphics.m_280024_(left, top, left + PANEL_WIDTH, top + PANEL_HEIGHT, PANEL_INNER, PANEL);
        graphics.m_280637_(left, top, PANEL_WIDTH, PANEL_HEIGHT, 0xFF3D4A5C);
        graphics.m_280509_(left + 18, top + 3, left + PANEL_WIDTH - 18, top + 4, GOLD);
        graphics.m_280509_(left + 46, top + 6, left + PANEL_WIDTH - 46, top + 7, 0x665C7D88);
        // The sign pair on each corner makes its two strokes point inward from that corner.
        drawCorner(graphics, left + 4, top + 4, 1, 1);
        drawCorner(graphics, left + PANEL_WIDTH - 5, top + 4, -1, 1);
        drawCorner(graphics, left + 4, top + PANEL_HEIGHT - 5, 1, -1);
        drawCorner(graphics, left + PANEL_WIDTH - 5, top + PANEL_HEIGHT - 5, -1, -1);
    }

    private static void drawStarSeal(GuiGraphics graphics, int centerX, int centerY) {
        // Three nested diamonds, largest first, so the smaller ones draw over the outer ones; four
        // short gold bars then mark the compass points.
        drawDiamond(graphics, centerX, centerY, 7, 0x553D93A0);
        drawDiamond(graphics, centerX, centerY, 4, STAR);
        drawDiamond(graphics, centerX, centerY, 2, 0xFF172230);
        graphics.m_280509_(centerX, centerY - 11, centerX + 1, centerY - 7, GOLD_BRIGHT);
        graphics.m_280509_(centerX, centerY + 8, centerX + 1, centerY + 12, GOLD_BRIGHT);
        graphics.m_280509_(centerX - 11, centerY, centerX - 7, centerY + 1, GOLD_BRIGHT);
        graphics.m_280509_(centerX + 8, centerY, centerX + 12, centerY + 1, GOLD_BRIGHT);
    }

    private static void drawProgress(GuiGraphics graphics, int x, int y, int width, long remainingTicks) {
        // The bar fills as time runs out against one day of 24000 ticks; anything at or above a
        // day shows empty. With 6000 ticks left, progress is 0.75, and on the 230-pixel bar
        // Math.round gives 173 filled pixels.
        float progress = 1.0f - Math.min(1.0f, remainingTicks / 24000.0f);
        graphics.m_280509_(x, y, x + width, y + 5, 0xFF090D14);
        graphics.m_280637_(x - 1, y - 1, width + 2, 7, 0xFF344556);
        int filled = Math.round(width * progress);
        if (filled > 0) {
            graphics.m_280024_(x, y, x + filled, y + 5, 0xFF638FA0, STAR);
        }
        // Three faint marks split the bar into quarters.
        for (int i = 1; i < 4; i++) {
            int markX = x + width * i / 4;
            graphics.m_280509_(markX, y + 1, markX + 1, y + 4, 0x88475968);
        }
    }

    private static void drawDiamond(GuiGraphics graphics, int centerX, int centerY, int radius, int color) {
        for (int y = -radius; y <= radius; y++) {
            // Row half-width shrinks by one per row from the centre, so radius 2 draws rows of 1,
            // 3, 5, 3 and 1 pixels.
            int width = radius - Math.abs(y);
            graphics.m_280509_(centerX - width, centerY + y, centerX + width + 1, centerY + y + 1, color);
        }
    }

    private static void drawCorner(GuiGraphics graphics, int x, int y, int dx, int dy) {
        int length = 6;
        // Each stroke covers length + 1 = 7 pixels. Min and max order the ends so a negative
        // direction still gives a valid rectangle.
        graphics.m_280509_(Math.min(x, x + dx * length), y, Math.max(x, x + dx * length) + 1, y + 1, 0xFF677A8C);
        graphics.m_280509_(x, Math.min(y, y + dy * length), x + 1, Math.max(y, y + dy * length) + 1, 0xFF677A8C);
    }

    @Override
    public boolean m_7043_() {
        // Returning false keeps the game running behind the screen, so the player's tick counter,
        // and with it the countdown, keeps advancing.
        return false;
    }

    /**
     * Button with custom styling; primary selects the confirm colours and the top highlight line.
     * An inactive button uses muted colours whatever the hover or primary state.
     */
    private static final class StarButton extends Button {
        private final boolean primary;

        private StarButton(Builder builder, boolean primary) {
            super(builder);
            this.primary = primary;
        }

        @Override
        protected void m_87963_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
            boolean hovered = m_198029_();
            int fill = !this.f_93623_
                    ? 0xFF171D27
                    : primary ? (hovered ? 0xFF324B57 : 0xFF263D48) : (hovered ? 0xFF2D3744 : 0xFF202A36);
            int border = !this.f_93623_
                    ? 0xFF3A424D
                    : primary ? (hovered ? GOLD_BRIGHT : STAR) : (hovered ? 0xFFB2C2CC : 0xFF5F7080);
            int textColor = !this.f_93623_ ? 0xFF66717C : hovered ? GOLD_BRIGHT : TEXT;

            graphics.m_280509_(m_252754_() + 2, m_252907_() + 3, m_252754_() + m_5711_() + 2, m_252907_() + m_93694_() + 3, 0x66000000);
            graphics.m_280509_(m_252754_(), m_252907_(), m_252754_() + m_5711_(), m_252907_() + m_93694_(), fill);
            graphics.m_280637_(m_252754_(), m_252907_(), m_5711_(), m_93694_(), border);
            if (primary && this.f_93623_) {
                // A thin highlight in the border colour with its alpha replaced by 0x77, drawn
                // only on an active primary button.
                graphics.m_280509_(m_252754_() + 5, m_252907_() + 2, m_252754_() + m_5711_() - 5, m_252907_() + 3, border & 0x00FFFFFF | 0x77000000);
            }
            m_280139_(graphics, Minecraft.m_91087_().f_91062_, textColor);
        }
    }
}

/*
 * Client screen over a DoriaRangeMenu that builds one of several layouts from the menu's context.
 * The layouts are a recall confirmation, a resonance view of a core with tracking and
 * remote-recall buttons, and a sanctuary view whose owner can rename, inscribe, resize and toggle
 * a boundary preview. PLACEMENT and any other context get a default size picker with confirm and
 * cancel. Every button goes through send or sendProfile, which wrap the action and the menu's ids
 * into a DoriaMenuActionPacket for the server. The fields selected and boundaryPreview mirror the
 * menu and are pulled back from it on sanctuary screens, while ticksOpen shrinks the attack lock
 * the menu reported.
 */
package com.example.mymod.doria.client;

import com.example.mymod.doria.DoriaSanctuarySize;
import com.example.mymod.doria.menu.DoriaRangeMenu;
import com.example.mymod.networking.DoriaMenuActionPacket;
import com.example.mymod.networking.ModMessages;

import java.util.EnumMap;
import java.util.Map;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;

public final class DoriaRangeScreen extends AbstractContainerScreen<DoriaRangeMenu> {
    /**
     * Holds one entry per size button created, filled only by the default layout and the owner
     * sanctuary layout, so refreshSizeLabels does nothing elsewhere; running m_7856_ again
     * replaces entries under the same key.
     */
    private final Map<DoriaSanctuarySize, Button> sizeButtons = new EnumMap<>(DoriaSanctuarySize.class);
    /**
     * The MEDIUM default is always overwritten by the constructor with the menu's selectedSize.
     */
    private DoriaSanctuarySize selected = DoriaSanctuarySize.MEDIUM;
    /**
     * True only when the most recent send carried CONFIRM_RANGE, RECALL_CORE or
     * START_REMOTE_RECALL; every send overwrites it, and m_7379_ reads it to decide whether to
     * send CANCEL_RANGE.
     */
    private boolean submitted;
    /**
     * Both edit boxes exist only in the owner sanctuary layout and stay null otherwise, which
     * sendProfile turns into empty strings.
     */
    private EditBox nameInput;
    private EditBox inscriptionInput;
    private boolean boundaryPreview;
    /**
     * Kept so labels can be rebuilt after a toggle or resync; these stay null in layouts that
     * never create them, hence the null checks before use.
     */
    private Button boundaryButton;
    private Button trackingButton;
    /**
     * Held so m_181908_ can re-evaluate f_93623_ as the lock runs out; null outside the resonance
     * layout.
     */
    private Button recallButton;
    /** Client ticks since the screen opened; the menu holds the attack lock as it was then. */
    private int ticksOpen;

    public DoriaRangeScreen(DoriaRangeMenu menu, Inventory inventory, Component title) {
        super(menu, inventory, title);
        f_97726_ = 258;
        // Values by context: 246 for SANCTUARY, 218 for RESONANCE and 158 for all others, matching
        // the bottom rule offsets 216, 188 and 114 drawn in m_7286_.
        f_97727_ = menu.context() == DoriaRangeMenu.Context.SANCTUARY ? 246
            : menu.context() == DoriaRangeMenu.Context.RESONANCE ? 218 : 158;
        selected = menu.selectedSize();
        boundaryPreview = menu.boundaryPreview();
    }

    @Override
    protected void m_7856_() {
        super.m_7856_();
        int centerX = f_96543_ / 2;
        // Centres the panel vertically: with f_96544_ of 480 and a SANCTUARY value of 246, top is
        // (480 - 246) / 2 = 117; m_7286_ repeats this formula so widgets and panel line up.
        int top = (f_96544_ - f_97727_) / 2;
        // Each context branch returns early, so only one layout is built; everything after the
        // RECALL block is the default size-picker layout.
        if (f_97732_.context() == DoriaRangeMenu.Context.SANCTUARY) {
            initSanctuary(centerX, top);
            return;
        }
        if (f_97732_.context() == DoriaRangeMenu.Context.RESONANCE) {
            initResonance(centerX, top);
            return;
        }
        if (f_97732_.context() == DoriaRangeMenu.Context.RECALL) {
            // RECALL confirm sends RECALL_CORE, which marks the screen submitted; its cancel only
            // closes, since m_7379_ sends CANCEL_RANGE just for PLACEMENT.
            m_142416_(DoriaUiTheme.button(
                Component.m_237115_("gui.fantasyweapons.doria.recall.confirm"),
                button -> send(DoriaMenuActionPacket.Action.RECALL_CORE, 0),
                centerX - 111,
                top + 122,
                104,
                20,
                DoriaUiTheme.ButtonStyle.PRIMARY,
                null));
            m_142416_(DoriaUiTheme.button(
                Component.m_237115_("gui.cancel"),
                button -> m_7379_(),
                centerX + 7,
                top + 122,
                104,
                20,
                DoriaUiTheme.ButtonStyle.SECONDARY,
                null));
            return;
        }

        // Three buttons at 77-pixel steps (72 wide plus a 5-pixel gap) from centerX - 113; each
        // click sends its own SELECT action.
        addSizeButton(DoriaSanctuarySize.SMALL, centerX - 113, top + 50,
            DoriaMenuActionPacket.Action.SELECT_SMALL);
        addSizeButton(DoriaSanctuarySize.MEDIUM, centerX - 36, top + 50,
            DoriaMenuActionPacket.Action.SELECT_MEDIUM);
        addSizeButton(DoriaSanctuarySize.LARGE, centerX + 41, top + 50,
            DoriaMenuActionPacket.Action.SELECT_LARGE);

        // Sends the ordinal of whatever selected holds at click time, not the value the screen
        // opened with.
        m_142416_(DoriaUiTheme.button(
            Component.m_237115_("gui.fantasyweapons.doria.range.confirm"),
            button -> send(DoriaMenuActionPacket.Action.CONFIRM_RANGE, selected.ordinal()),
            centerX - 111,
            top + 122,
            104,
            20,
            DoriaUiTheme.ButtonStyle.PRIMARY,
            null));
        m_142416_(DoriaUiTheme.button(
            Component.m_237115_("gui.cancel"),
            button -> m_7379_(),
            centerX + 7,
            top + 122,
            104,
            20,
            DoriaUiTheme.ButtonStyle.SECONDARY,
            null));
        // Runs after all three size buttons are registered so every entry in sizeButtons gets its
        // label.
        refreshSizeLabels();
    }

    /**
     * The recall button's label and enabling both hinge on CoreStatus.MISSING: a missing core
     * shows the recover text and is never held back, otherwise the button waits for
     * remoteRecallBlockedTicks to reach 0.
     */
    private void initResonance(int centerX, int top) {
        trackingButton = m_142416_(DoriaUiTheme.button(
            trackingLabel(),
            button -> toggleTracking(),
            centerX - 104,
            top + 166,
            98,
            20,
            DoriaUiTheme.ButtonStyle.PRIMARY,
            null));
        Button recall = m_142416_(DoriaUiTheme.button(
            Component.m_237115_(f_97732_.coreStatus() == DoriaRangeMenu.CoreStatus.MISSING
                ? "gui.fantasyweapons.doria.resonance.recover"
                : "gui.fantasyweapons.doria.resonance.remote_recall"),
            button -> send(DoriaMenuActionPacket.Action.START_REMOTE_RECALL, 0),
            centerX + 6,
            top + 166,
            98,
            20,
            DoriaUiTheme.ButtonStyle.SECONDARY,
            null));
        // Example: the menu reports 100 blocked ticks and the core is present, so f_93623_ starts
        // false and m_181908_ sets it true once ticksOpen reaches 100.
        recall.f_93623_ = f_97732_.coreStatus() == DoriaRangeMenu.CoreStatus.MISSING
            || remoteRecallBlockedTicks() <= 0;
        recallButton = recall;
        m_142416_(DoriaUiTheme.button(
            Component.m_237115_("gui.done"),
            button -> m_7379_(),
            centerX - 45,
            top + 193,
            90,
            18,
            DoriaUiTheme.ButtonStyle.SECONDARY,
            null));
    }

    /**
     * Flips the menu's flag and relabels first, then tells the server; m_181908_ does not resync
     * tracking, so the button keeps this local state.
     */
    private void toggleTracking() {
        f_97732_.setTrackingActive(!f_97732_.trackingActive());
        if (trackingButton != null) trackingButton.m_93666_(trackingLabel());
        send(DoriaMenuActionPacket.Action.TOGGLE_SANCTUARY_TRACKING, 0);
    }

    private Component trackingLabel() {
        return Component.m_237115_(f_97732_.trackingActive()
            ? "gui.fantasyweapons.doria.resonance.stop_tracking"
            : "gui.fantasyweapons.doria.resonance.track");
    }

    /**
     * Non-owners get only the done button; owners also get name and inscription boxes prefilled
     * from the menu, a save button, three resize buttons, a boundary toggle and a recall button.
     */
    private void initSanctuary(int centerX, int top) {
        if (f_97732_.ownerView()) {
            nameInput = new EditBox(f_96547_, centerX - 104, top + 74, 208, 18,
                Component.m_237115_("gui.fantasyweapons.doria.sanctuary.name"));
            nameInput.m_94199_(24);
            nameInput.m_94144_(f_97732_.sanctuaryName());
            m_142416_(nameInput);
            inscriptionInput = new EditBox(f_96547_, centerX - 104, top + 105, 208, 18,
                Component.m_237115_("gui.fantasyweapons.doria.sanctuary.inscription"));
            inscriptionInput.m_94199_(50);
            inscriptionInput.m_94144_(f_97732_.inscription());
            m_142416_(inscriptionInput);
            m_142416_(DoriaUiTheme.button(
                Component.m_237115_("gui.fantasyweapons.doria.sanctuary.save"),
                button -> sendProfile(),
                centerX + 43,
                top + 128,
                61,
                18,
                DoriaUiTheme.ButtonStyle.PRIMARY,
                null));
            // All three send RESIZE_SANCTUARY and differ only by the ordinal value; 66-wide
            // buttons at 71-pixel steps from centerX - 104 end at centerX + 104, the same span as
            // the 208-wide edit boxes.
            addSizeButton(DoriaSanctuarySize.SMALL, centerX - 104, top + 166,
                66, 22, DoriaMenuActionPacket.Action.RESIZE_SANCTUARY);
            addSizeButton(DoriaSanctuarySize.MEDIUM, centerX - 33, top + 166,
                66, 22, DoriaMenuActionPacket.Action.RESIZE_SANCTUARY);
            addSizeButton(DoriaSanctuarySize.LARGE, centerX + 38, top + 166,
                66, 22, DoriaMenuActionPacket.Action.RESIZE_SANCTUARY);
            boundaryButton = m_142416_(DoriaUiTheme.button(
                boundaryLabel(),
                button -> toggleBoundary(),
                centerX - 104,
                top + 196,
                102,
                20,
                DoriaUiTheme.ButtonStyle.SECONDARY,
                null));
            m_142416_(DoriaUiTheme.button(
                Component.m_237115_("gui.fantasyweapons.doria.recall.confirm"),
                button -> send(DoriaMenuActionPacket.Action.RECALL_CORE, 0),
                centerX + 2,
                top + 196,
                102,
                20,
                DoriaUiTheme.ButtonStyle.SECONDARY,
                null));
        }

        m_142416_(DoriaUiTheme.button(
            Component.m_237115_("gui.done"),
            button -> m_7379_(),
            centerX - 45,
            top + 220,
            90,
            18,
            DoriaUiTheme.ButtonStyle.SECONDARY,
            null));
    }

    /**
     * Bypasses send, so submitted is left unchanged; a missing box contributes an empty string to
     * the payload.
     */
    private void sendProfile() {
        String name = nameInput == null ? "" : nameInput.m_94155_();
        String inscription = inscriptionInput == null ? "" : inscriptionInput.m_94155_();
        // Name and inscription travel in one payload, separated by a newline
        ModMessages.sendToServer(new DoriaMenuActionPacket(
            DoriaMenuActionPacket.Action.SAVE_SANCTUARY_PROFILE, 0,
            f_97732_.f_38840_, f_97732_.m_182424_(), f_97732_.menuSessionId(),
            name + '\n' + inscription));
    }

    /**
     * The packet carries the new state as 1 or 0 rather than a flip request, and the label is
     * rebuilt from the already-flipped field.
     */
    private void toggleBoundary() {
        boundaryPreview = !boundaryPreview;
        send(DoriaMenuActionPacket.Action.TOGGLE_BOUNDARY, boundaryPreview ? 1 : 0);
        if (boundaryButton != null) boundaryButton.m_93666_(boundaryLabel());
    }

    private Component boundaryLabel() {
        return Component.m_237115_(boundaryPreview
            ? "gui.fantasyweapons.doria.sanctuary.boundary_on"
            : "gui.fantasyweapons.doria.sanctuary.boundary_off");
    }

    /**
     * Lock remaining now: the menu's value minus ticks since open, floored at 0; 100 reported with
     * ticksOpen 30 gives 70, and with ticksOpen 130 gives 0 rather than -30.
     */
    private int remoteRecallBlockedTicks() {
        return Math.max(0, f_97732_.remoteRecallBlockedTicks() - ticksOpen);
    }

    @Override
    protected void m_181908_() {
        super.m_181908_();
        // Incremented before the recall check so the button enables in the same call where the
        // remaining lock reaches 0.
        ticksOpen++;
        if (recallButton != null) {
            recallButton.f_93623_ = f_97732_.coreStatus() == DoriaRangeMenu.CoreStatus.MISSING
                || remoteRecallBlockedTicks() <= 0;
        }
        // Size and boundary are pulled only on sanctuary screens; whenever the menu differs, its
        // value replaces the local one and only the affected labels are rebuilt.
        if (f_97732_.context() != DoriaRangeMenu.Context.SANCTUARY) return;
        if (selected != f_97732_.selectedSize()) {
            selected = f_97732_.selectedSize();
            refreshSizeLabels();
        }
        if (boundaryPreview != f_97732_.boundaryPreview()) {
            boundaryPreview = f_97732_.boundaryPreview();
            if (boundaryButton != null) boundaryButton.m_93666_(boundaryLabel());
        }
    }

    private void addSizeButton(DoriaSanctuarySize size, int x, int y,
        DoriaMenuActionPacket.Action action) {
        // Default 72 by 34 size used by the placement layout.
        addSizeButton(size, x, y, 72, 34, action);
    }

    /**
     * The click handler sets selected, then the menu, then sends, so m_181908_ finds both equal
     * and does not revert the choice; the last argument gives the theme a supplier that is true
     * only while this size is selected, where other buttons pass null.
     */
    private void addSizeButton(DoriaSanctuarySize size, int x, int y,
        int width, int height, DoriaMenuActionPacket.Action action) {
        Button button = DoriaUiTheme.button(
            sizeLabel(size),
            b -> {
                selected = size;
                f_97732_.setSelectedSize(size);
                send(action, size.ordinal());
                refreshSizeLabels();
            },
            x,
            y,
            width,
            height,
            DoriaUiTheme.ButtonStyle.CHOICE,
            () -> selected == size);
        sizeButtons.put(size, m_142416_(button));
    }

    private void refreshSizeLabels() {
        // Labels depend only on each size, so this rebuilds the same texts from sideLength; it
        // runs after creation and whenever selected changes.
        sizeButtons.forEach((size, button) -> button.m_93666_(sizeLabel(size)));
    }

    private Component sizeLabel(DoriaSanctuarySize size) {
        // The key comes from the enum name, e.g. LARGE gives gui.fantasyweapons.doria.range.large,
        // and sideLength fills both format arguments.
        return Component.m_237110_(
            "gui.fantasyweapons.doria.range." + size.name().toLowerCase(),
            size.sideLength(), size.sideLength());
    }

    private void send(DoriaMenuActionPacket.Action action, int value) {
        // Any other action resets submitted to false, so a size change after confirming would let
        // m_7379_ send CANCEL_RANGE again.
        submitted = action == DoriaMenuActionPacket.Action.CONFIRM_RANGE
            || action == DoriaMenuActionPacket.Action.RECALL_CORE
            || action == DoriaMenuActionPacket.Action.START_REMOTE_RECALL;
        ModMessages.sendToServer(new DoriaMenuActionPacket(
            action, value, f_97732_.f_38840_, f_97732_.m_182424_(), f_97732_.menuSessionId()));
    }

    @Override
    public void m_7379_() {
        // Only PLACEMENT reports an abandoned choice to the server; other contexts just close.
        if (!submitted && f_97732_.context() == DoriaRangeMenu.Context.PLACEMENT) {
            send(DoriaMenuActionPacket.Action.CANCEL_RANGE, 0);
        }
        super.m_7379_();
    }

    @Override
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // Order sets layering: m_280273_ output lies under the superclass output, and m_280072_
        // draws on top of both.
        m_280273_(graphics);
        super.m_88315_(graphics, mouseX, mouseY, partialTick);
        m_280072_(graphics, mouseX, mouseY);
    }

    @Override
    protected void m_7286_(GuiGraphics graphics, float partialTick, int mouseX, int mouseY) {
        // Same centring as m_7856_, so y here equals the top used for placing widgets.
        int x = (f_96543_ - f_97726_) / 2;
        int y = (f_96544_ - f_97727_) / 2;
        DoriaUiTheme.drawPanel(graphics, x, y, f_97726_, f_97727_);
        DoriaUiTheme.drawSectionRule(graphics, f_96543_ / 2, y + 40, 82);
        if (f_97732_.context() == DoriaRangeMenu.Context.SANCTUARY) {
            renderSanctuaryInfo(graphics, y);
        } else if (f_97732_.context() == DoriaRangeMenu.Context.RESONANCE) {
            renderResonanceInfo(graphics, y);
        } else if (f_97732_.context() == DoriaRangeMenu.Context.RECALL) {
            // Integrity is shown out of a fixed 20, the same number of pips drawIntegrity always
            // draws.
            int integrity = f_97732_.displayedIntegrity();
            graphics.m_280653_(f_96547_,
                Component.m_237110_("gui.fantasyweapons.doria.recall.integrity",
                    integrity, 20), f_96543_ / 2, y + 49,
                -1377288);
            drawIntegrity(graphics, f_96543_ / 2 - 80, y + 67, integrity);
            graphics.m_280653_(f_96547_,
                Component.m_237115_("gui.fantasyweapons.doria.recall.warning"),
                f_96543_ / 2, y + 96, -6507085);
        } else {
            graphics.m_280653_(f_96547_,
                Component.m_237115_("gui.fantasyweapons.doria.range.choose"),
                f_96543_ / 2, y + 28, -6507085);
            graphics.m_280653_(f_96547_,
                Component.m_237115_("gui.fantasyweapons.doria.range.vertical"),
                f_96543_ / 2, y + 94, -11104629);
        }
        // Offsets 216, 188 and 114 follow the panel heights set in the constructor, placing the
        // rule just above the bottom buttons.
        DoriaUiTheme.drawSectionRule(graphics, f_96543_ / 2,
            y + (f_97732_.context() == DoriaRangeMenu.Context.SANCTUARY ? 216
                : f_97732_.context() == DoriaRangeMenu.Context.RESONANCE ? 188 : 114), 104);
    }

    /**
     * Mirrors the owner-less sanctuary view but adds coordinates, core status and the lock or hint
     * line, laid out to sit above the buttons placed at top + 166.
     */
    private void renderResonanceInfo(GuiGraphics graphics, int y) {
        int cx = f_96543_ / 2;
        graphics.m_280653_(f_96547_,
            Component.m_237113_(f_97732_.sanctuaryName()), cx, y + 27, -927074);
        // A blank inscription shows translated placeholder text; otherwise it is wrapped in corner
        // brackets.
        String inscription = f_97732_.inscription().isBlank()
            ? Component.m_237115_("gui.fantasyweapons.doria.sanctuary.no_inscription").getString()
            : '「' + f_97732_.inscription() + '」';
        graphics.m_280137_(f_96547_, inscription, cx, y + 42, -6507085);
        graphics.m_280614_(f_96547_,
            Component.m_237110_("hud.fantasyweapons.doria.owner", f_97732_.ownerName()),
            cx - 104, y + 59, -1377288, false);
        graphics.m_280614_(f_96547_,
            Component.m_237110_("gui.fantasyweapons.doria.sanctuary.range",
                f_97732_.selectedSize().sideLength(), f_97732_.selectedSize().sideLength()),
            cx + 12, y + 59, -1377288, false);
        graphics.m_280614_(f_96547_,
            Component.m_237110_("gui.fantasyweapons.doria.resonance.coordinates",
                f_97732_.corePos().m_123341_(), f_97732_.corePos().m_123342_(), f_97732_.corePos().m_123343_()),
            cx - 104, y + 77, -11104629, false);
        // Key is built from the status name, e.g. MISSING gives ...core_status.missing, and
        // MISSING alone gets its own colour.
        String statusKey = "gui.fantasyweapons.doria.resonance.core_status."
            + f_97732_.coreStatus().name().toLowerCase();
        int statusColour = f_97732_.coreStatus() == DoriaRangeMenu.CoreStatus.MISSING
            ? -2573706 : -6507085;
        graphics.m_280614_(f_96547_, Component.m_237115_(statusKey),
            cx - 104, y + 93, statusColour, false);
        // Creation time is in game ticks; one in-game day is 24000 ticks
        graphics.m_280614_(f_96547_,
            Component.m_237110_("gui.fantasyweapons.doria.sanctuary.created_day",
                f_97732_.createdAt() / 24000L + 1L),
            cx + 22, y + 93, -6507085, false);
        graphics.m_280653_(f_96547_,
            Component.m_237110_("gui.fantasyweapons.doria.recall.integrity",
                f_97732_.displayedIntegrity(), 20),
            cx, y + 111, -7347234);
        drawIntegrity(graphics, cx - 80, y + 127, f_97732_.displayedIntegrity());
        // Shown exactly when the recall button is disabled; seconds round up, so 21 ticks show 2
        // and 20 show 1, never 0 while still locked.
        if (remoteRecallBlockedTicks() > 0
            && f_97732_.coreStatus() != DoriaRangeMenu.CoreStatus.MISSING) {
            graphics.m_280653_(f_96547_,
                Component.m_237110_("gui.fantasyweapons.doria.resonance.attack_lock",
                    (remoteRecallBlockedTicks() + 19) / 20), cx, y + 146,
                -2573706);
        } else {
            graphics.m_280653_(f_96547_,
                Component.m_237115_("gui.fantasyweapons.doria.resonance.hint"),
                cx, y + 146, -6507085);
        }
    }

    private void renderSanctuaryInfo(GuiGraphics graphics, int y) {
        int cx = f_96543_ / 2;
        graphics.m_280653_(f_96547_,
            Component.m_237113_(f_97732_.sanctuaryName()), cx, y + 27, -927074);
        String inscription = f_97732_.inscription().isBlank()
            ? Component.m_237115_("gui.fantasyweapons.doria.sanctuary.no_inscription").getString()
            : '「' + f_97732_.inscription() + '」';
        graphics.m_280137_(f_96547_, inscription, cx, y + 43, -6507085);
        graphics.m_280614_(f_96547_,
            Component.m_237110_("hud.fantasyweapons.doria.owner", f_97732_.ownerName()),
            cx - 104, y + 56, -1377288, false);
        graphics.m_280614_(f_96547_,
            Component.m_237110_("gui.fantasyweapons.doria.sanctuary.range",
                f_97732_.selectedSize().sideLength(), f_97732_.selectedSize().sideLength()),
            cx + 12, y + 56, -1377288, false);

        // Non-owners see a read-only integrity bar and creation day, then return before the owner
        // labels.
        if (!f_97732_.ownerView()) {
            graphics.m_280653_(f_96547_,
                Component.m_237110_("gui.fantasyweapons.doria.recall.integrity",
                    f_97732_.displayedIntegrity(), 20),
                cx, y + 83, -7347234);
            drawIntegrity(graphics, cx - 80, y + 101, f_97732_.displayedIntegrity());
            graphics.m_280653_(f_96547_,
                Component.m_237110_("gui.fantasyweapons.doria.sanctuary.created_day",
                    f_97732_.createdAt() / 24000L + 1L), cx, y + 127, -6507085);
            return;
        }

        // Owner labels sit just above the widgets made in initSanctuary: name at 64 over the box
        // at 74, inscription at 95 over 105, range setting at 154 over the buttons at 166,
        // integrity text at 132 beside save at 128.
        graphics.m_280614_(f_96547_,
            Component.m_237115_("gui.fantasyweapons.doria.sanctuary.name"),
            cx - 104, y + 64, -11104629, false);
        graphics.m_280614_(f_96547_,
            Component.m_237110_("gui.fantasyweapons.doria.sanctuary.created_day",
                f_97732_.createdAt() / 24000L + 1L), cx + 10, y + 64, -6507085,
            false);
        graphics.m_280614_(f_96547_,
            Component.m_237115_("gui.fantasyweapons.doria.sanctuary.inscription"),
            cx - 104, y + 95, -11104629, false);
        graphics.m_280614_(f_96547_,
            Component.m_237115_("gui.fantasyweapons.doria.sanctuary.range_setting"),
            cx - 104, y + 154, -11104629, false);
        graphics.m_280614_(f_96547_,
            Component.m_237110_("gui.fantasyweapons.doria.recall.integrity",
                f_97732_.displayedIntegrity(), 20),
            cx - 104, y + 132, -6507085, false);
    }

    @Override
    protected void m_280003_(GuiGraphics graphics, int mouseX, int mouseY) {
        // Drawn at f_97726_ / 2 and 12 with no panel offset added, unlike the coordinates in
        // m_7286_.
        graphics.m_280653_(f_96547_, f_96539_, f_97726_ / 2, 12, -927074);
    }

    private static void drawIntegrity(GuiGraphics graphics, int x, int y, int value) {
        // Twenty pips at 8-pixel steps, each 6 by 7, so the row spans 158 pixels from x; value 18
        // fills pips 0 to 17, and pips 16 and 17 get the red dot.
        for (int index = 0; index < 20; index++) {
            int left = x + index * 8;
            boolean filled = index < value;
            graphics.m_280509_(left, y, left + 6, y + 7, -15194326);
            graphics.m_280637_(left, y, 6, 7,
                filled ? -7347234 : -13351094);
            if (filled) {
                // The last four pips are marked in red
                graphics.m_280509_(left + 2, y + 2, left + 4, y + 5,
                    index >= 16 ? -2573706 : -7347234);
            }
        }
    }
}

package com.example.mymod.kingarmor.boss.court.client;

import com.example.mymod.client.hud.HudPainter;
import com.example.mymod.kingarmor.boss.court.CourtActor;
import com.example.mymod.kingarmor.boss.court.CourtReplyPacket;
import com.example.mymod.kingarmor.boss.court.CourtScenePacket;
import com.example.mymod.kingarmor.boss.court.CourtSounds;
import com.example.mymod.networking.ModMessages;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.network.chat.Style;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;

import org.joml.Quaternionf;

/**
 * The conversation screen for court scenes.
 *
 * <p>A fixed-size panel at the bottom of the screen, with the world left visible above it. The
 * speaking actor is shown in a portrait stage at the panel's left, drawn with
 * {@code InventoryScreen.m_280432_}; when there is no actor a small animated hearth stands in.
 * Text types out with voice blips, and choices appear in a small box above the panel.
 */
public final class CourtDialogueScreen extends Screen {
    private static final int PANEL_H = 84;
    private static final int PORTRAIT = 76;

    private record Shown(String who, String subject, Component text, int token, int beat) {}

    private final List<Shown> lines = new ArrayList<>();
    private final Map<String, Integer> figures = new HashMap<>();
    private List<CourtScenePacket.Option> options = List.of();
    private String actor = "";
    private int token;
    /** More follows after the last line: a click on it asks the server to continue. */
    private boolean then;
    /** Set while a reply has been sent and the server has not answered yet. */
    private boolean waiting;
    private boolean closedByServer;

    private int index = -1;
    private float typed;
    private int hold;
    /** Ticks spent on the current line. */
    private int lineAge;
    private int age;
    private int hovered = -1;
    /** Voice blips play at most once every two ticks. */
    private int lastBlipAt = -10;
    private List<String> wrapped = List.of();
    private int wrappedFor = -1;
    private boolean hidGui;

    private CourtDialogueScreen() {
        super(Component.m_237115_("gui.fantasyweapons.ember_epilogue.dialogue"));
    }

    /** Applies a scene packet: closes the screen, or opens it and appends to an already open one. */
    public static void receive(CourtScenePacket packet) {
        Minecraft mc = Minecraft.m_91087_();
        if (packet.closes()) {
            if (mc.f_91080_ instanceof CourtDialogueScreen open) {
                // Set before closing so the close hook does not send the player-closed reply (3)
                // for a close the server asked for.
                open.closedByServer = true;
                mc.m_91152_(null);
            }
            return;
        }
        CourtDialogueScreen screen = mc.f_91080_ instanceof CourtDialogueScreen open ? open : new CourtDialogueScreen();
        screen.accept(packet);
        // An already open screen has taken the packet, so a screen is set only when a new one was
        // made.
        if (mc.f_91080_ != screen) mc.m_91152_(screen);
    }

    private void accept(CourtScenePacket packet) {
        token = packet.token();
        actor = packet.actor();
        figures.clear();
        for (CourtScenePacket.Figure figure : packet.figures()) {
            figures.put(figure.actor(), figure.entityId());
        }
        for (int i = 0; i < packet.lines().size(); i++) {
            CourtScenePacket.Line line = packet.lines().get(i);
            // Each line keeps the token and its index in the packet it came in. Replies about
            // older lines therefore still name their own scene step.
            lines.add(new Shown(line.who(), line.subject(), line.text(), token, i));
        }
        options = packet.options();
        then = packet.then();
        waiting = false;
        // A finished player echo is left out of the check below: the tick moves off it after its
        // short pause instead.
        hovered = -1;
        // Start typing the first line, or go on at once if the reader has already finished
        // everything shown so far.
        if (index < 0 || (atEnd() && complete() && !"you".equals(current().who))) next();
    }

    @Override
    protected void m_7856_() {
        Minecraft mc = Minecraft.m_91087_();
        // This takes over f_92062_ only if it was off, and records that. Closing then turns it
        // back off only when this screen turned it on, and running this method again changes
        // nothing.
        if (!hidGui && !mc.f_91066_.f_92062_) {
            mc.f_91066_.f_92062_ = true;
            hidGui = true;
        }
    }

    @Override
    public void m_7861_() {
        if (hidGui) Minecraft.m_91087_().f_91066_.f_92062_ = false;
        hidGui = false;
        // Tell the server the player closed the scene.
        if (!closedByServer) ModMessages.sendToServer(new CourtReplyPacket(token, 3, 0));
    }

    @Override
    public boolean m_7043_() {
        return false;
    }

    // ---- flow ----

    private Shown current() {
        // Clamped so that index -1 reads the first line. The list of lines must not be empty.
        return lines.get(Math.max(0, Math.min(index, lines.size() - 1)));
    }

    private boolean atEnd() {
        return index >= lines.size() - 1;
    }

    private boolean complete() {
        // Before the first line nothing is typing, so this counts as complete.
        return index < 0 || typed >= current().text.getString().length();
    }

    private void next() {
        // Stays on the last line. Further lines come only from a new packet.
        if (index + 1 >= lines.size()) return;
        index++;
        typed = 0;
        hold = 0;
        lineAge = 0;
        Shown line = current();
        if ("you".equals(line.who)) {
            // The player's own line shows at once.
            typed = line.text.getString().length();
        } else {
            // 0: line shown
            ModMessages.sendToServer(new CourtReplyPacket(line.token, 0, line.beat));
            if (!line.who.isEmpty()) playPage(0.7f);
        }
    }

    private void advance() {
        if (index < 0) return;
        if (!complete()) {
            typed = current().text.getString().length();
            return;
        }
        if (!atEnd()) {
            next();
            return;
        }
        // Asks at most once. The flag is cleared only when the next packet arrives.
        if (then && !waiting && options.isEmpty()) {
            waiting = true;
            // 2: continue past the last line
            ModMessages.sendToServer(new CourtReplyPacket(token, 2, 0));
        }
    }

    private void choose(int option) {
        if (waiting || option < 0 || option >= options.size() || !atEnd() || !complete()) return;
        CourtScenePacket.Option chosen = options.get(option);
        // Echo the chosen answer as the player's line.
        lines.add(new Shown("you", "", chosen.label(), token, -1));
        // Clearing the options hides the box and blocks further choices until a packet sets new
        // ones.
        options = List.of();
        // Hold further advancing until the server replies.
        waiting = true;
        // next() never reports a "you" line to the server, so the choice is sent separately below.
        next();
        // 1: option chosen
        ModMessages.sendToServer(new CourtReplyPacket(token, 1, chosen.index()));
    }

    // ---- typing ----

    @Override
    public void m_86600_() {
        age++;
        if (index < 0 || lines.isEmpty()) return;
        lineAge++;
        Shown line = current();
        // The player's own line moves on by itself after a short moment.
        if ("you".equals(line.who) && !atEnd() && lineAge > 16) {
            // This happens only when more lines follow. A player echo that is the last line stays
            // there until the server's next packet.
            next();
            return;
        }
        String text = line.text.getString();
        if (typed >= text.length()) return;
        if (hold > 0) {
            hold--;
            return;
        }
        boolean speaking = !line.who.isEmpty(); // an action line is not a voice
        float budget = speaking ? 1.15f : 1.9f;
        // A speaking line spends 1.15 per tick at 0.45 per narrow glyph, so it types 3 glyphs
        // (1.15, 0.70, 0.25, then below zero). An action line spends 1.9 and types 5. Two wide
        // glyphs fit either budget.
        while (budget > 0 && typed < text.length()) {
            char ch = text.charAt((int) typed);
            typed++;
            budget -= weight(ch);
            // The pause belongs to the glyph just typed. A pause ends this tick's typing even with
            // budget left, and nothing is typed for the next hold ticks.
            int pause = pause(text, (int) typed - 1);
            // Because lastBlipAt starts at -10, the first voiced glyph blips at once.
            if (speaking && isVoiced(ch) && age - lastBlipAt >= 2) {
                lastBlipAt = age;
                blip(line.who);
            }
            if (pause > 0) {
                hold = pause;
                return;
            }
        }
    }

    /** Wide characters take a full step of the typing budget; narrow ones less than half. */
    private static float weight(char ch) {
        return ch < 0x2e80 ? 0.45f : 1.0f;
    }

    /** Only letters and digits get a voice blip. */
    private static boolean isVoiced(char ch) {
        return Character.isLetterOrDigit(ch);
    }

    /** Ticks to hold after the glyph at the given index; none after the last glyph. */
    private static int pause(String text, int at) {
        char ch = text.charAt(at);
        // Checked before the switch, so the '.' case can read the following character without
        // running past the end.
        if (at == text.length() - 1) return 0;
        return switch (ch) {
            case '。', '！', '？', '!', '?' -> 9;
            // A full stop pauses long only when a space follows it.
            case '.' -> text.charAt(at + 1) == ' ' ? 8 : 2;
            case '，', '、', '：', '；', ';', ',', ':' -> 4;
            case '—' -> 3;
            case '…' -> 5;
            default -> 0;
        };
    }

    private void blip(String who) {
        CourtActor a = CourtActor.byId(who).orElse(null);
        if (a == null || f_96541_ == null) return;
        // Slight random pitch so repeated blips don't sound identical.
        float pitch = 0.94f + f_96541_.f_91073_.f_46441_.m_188501_() * 0.12f;
        f_96541_.m_91106_().m_120367_(SimpleSoundInstance.m_119755_(CourtSounds.voice(a), pitch, 0.32f));
    }

    private void playPage(float pitch) {
        if (f_96541_ != null) {
            f_96541_.m_91106_().m_120367_(SimpleSoundInstance.m_119755_(
                    CourtSounds.PAGE.get(), 1.0f, pitch * 0.25f));
        }
    }

    // ---- input ----

    @Override
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        if (button == 0 && hovered >= 0) {
            choose(hovered);
            return true;
        }
        if (button == 0) {
            advance();
            return true;
        }
        return super.m_6375_(mouseX, mouseY, button);
    }

    @Override
    public boolean m_7933_(int keyCode, int scanCode, int modifiers) {
        // 32 space, 257 enter, 335 keypad enter, 69 E
        if (keyCode == 32 || keyCode == 257 || keyCode == 335 || keyCode == 69) {
            // E never picks an option; it only advances.
            if (!options.isEmpty() && hovered >= 0 && keyCode != 69) choose(hovered);
            else advance();
            return true;
        }
        // 49..57: number keys 1 to 9
        if (keyCode >= 49 && keyCode <= 57) {
            // choose() rejects numbers past the option count, and any choice before the last line
            // is fully shown.
            choose(keyCode - 49);
            return true;
        }
        // 264 down / 83 S, 265 up / 87 W
        if (keyCode == 264 || keyCode == 83) {
            // Navigation keys are only consumed when there is a list to move through.
            if (!options.isEmpty()) {
                // Down wraps from the last option to the first. With nothing hovered, it lands on
                // the first.
                hovered = (hovered + 1) % options.size();
                return true;
            }
        } else if (keyCode == 265 || keyCode == 87) {
            if (!options.isEmpty()) {
                hovered = (hovered - 1 + options.size()) % options.size();
                return true;
            }
        }
        return super.m_7933_(keyCode, scanCode, modifiers);
    }

    // ---- rendering ----

    @Override
    public void m_88315_(GuiGraphics gui, int mouseX, int mouseY, float partialTick) {
        // The panel is at most 420 wide, with at least 12 on each side. It is centred, with its
        // bottom 14 above the screen edge.
        int panelWidth = Math.min(f_96543_ - 24, 420);
        int panelLeft = (f_96543_ - panelWidth) / 2;
        int panelBottom = f_96544_ - 14;
        int panelTop = panelBottom - PANEL_H;
        int panelRight = panelLeft + panelWidth;

        // Darken only the lower part of the screen behind the panel; the world stays visible above.
        gui.m_280024_(0, f_96544_ * 55 / 100, f_96543_, f_96544_, 0, 0x9A07050A);

        if (index < 0 || lines.isEmpty()) return;
        Shown line = current();
        CourtActor speaker = CourtActor.byId(line.who).orElse(null);
        // Without a known speaker, the portrait falls back to the line's subject, then to the
        // scene's actor.
        CourtActor figure = speaker != null ? speaker : CourtActor.byId(line.subject).orElse(CourtActor.byId(actor).orElse(null));
        int accent = speaker != null ? speaker.color : "you".equals(line.who) ? 0xE9D9A8 : 0x8D8494;

        // Glass plate.
        HudPainter plate = HudPainter.begin(gui, false);
        rounded(plate, panelLeft, panelTop, panelRight, panelBottom, 5f, 0x100D13, 0.92f);
        rounded(plate, panelLeft + 1, panelTop + 1, panelRight - 1, panelTop + 20, 4f, accent, 0.07f);
        plate.line(panelLeft + 8, panelTop + 0.5f, panelRight - 8, panelTop + 0.5f, 0.8f, accent, 0.0f, accent, 0.0f);
        plate.line(panelLeft + 10, panelTop + 0.5f, (panelLeft + panelRight) * 0.5f, panelTop + 0.5f,
                0.8f, accent, 0.0f, accent, 0.75f);
        plate.line((panelLeft + panelRight) * 0.5f, panelTop + 0.5f, panelRight - 10, panelTop + 0.5f,
                0.8f, accent, 0.75f, accent, 0.0f);

        // The portrait stage, rising above the panel's top edge.
        int stageLeft = panelLeft + 8;
        int stageTop = panelTop - 22;
        int stageRight = stageLeft + PORTRAIT - 12;
        int stageBottom = panelBottom - 8;
        rounded(plate, stageLeft, stageTop, stageRight, stageBottom, 4f, 0x07060A, 0.9f);
        // Faint accent glow under the figure.
        plate.glow((stageLeft + stageRight) * 0.5f, stageBottom - 16, 38, 26, accent, 0.18f, 0.0f);
        plate.end();

        if (figure != null) {
            portrait(gui, figure, stageLeft, stageTop, stageRight, stageBottom, partialTick);
        } else {
            hearth(gui, stageLeft, stageTop, stageRight, stageBottom, partialTick);
        }
        HudPainter frame = HudPainter.begin(gui, false);
        outline(frame, stageLeft, stageTop, stageRight, stageBottom, 0.8f, accent, 0.55f);
        frame.end();

        // ---- text ----
        int textLeft = stageRight + 12;
        int textTop = panelTop + 8;
        int textWidth = panelRight - textLeft - 12;
        if (!line.who.isEmpty()) {
            Component name = speaker != null ? speaker.displayName() : Component.m_237115_("court.fantasyweapons.you");
            gui.m_280614_(f_96547_, name.m_6881_().m_130938_(style -> style.m_131136_(true)),
                    textLeft, textTop, 0xFF000000 | accent, false);
            // The extra tag marks a speaker who is not the scene's own actor.
            if (speaker != null && !actor.isEmpty() && !actor.equals(speaker.id)) {
                Component of = Component.m_237115_("court.fantasyweapons.afar");
                gui.m_280614_(f_96547_, of, textLeft + f_96547_.m_92852_(name) + 8, textTop, 0xFF8C8391, false);
            }
            textTop += 14;
        } else {
            textTop += 4;
        }

        // Wrap once per line, not every frame.
        String all = line.text.getString();
        if (wrappedFor != index) {
            wrapped = wrap(all, textWidth);
            wrappedFor = index;
        }
        // Rows are exact slices of the line, so the revealed count can be spent row by row below.
        int revealed = (int) Math.min(typed, all.length());
        int textColor = line.who.isEmpty() ? 0xA59DAA : "you".equals(line.who) ? 0xE9D9A8 : 0xEFE8DC;
        for (String row : wrapped) {
            if (revealed <= 0) break;
            String shown = row.substring(0, Math.min(row.length(), revealed));
            revealed -= row.length();
            gui.m_280056_(f_96547_, shown, textLeft, textTop, 0xFF000000 | textColor, false);
            textTop += 11;
        }
        // This mirrors advance(): the marker shows only when a click would go to another line or
        // ask the server to continue.
        if (complete() && (!atEnd() || (then && options.isEmpty()))) {
            float step = Mth.m_14031_((age + partialTick) * 0.2f) * 1.2f;
            HudPainter mark = HudPainter.begin(gui, false);
            mark.diamond(panelRight - 12, panelBottom - 10 + step, 2.6f, accent, 0.85f);
            mark.end();
        }

        // ---- choices: a small box over the scene, not a list that eats the screen ----
        if (atEnd() && complete() && !options.isEmpty() && !waiting) {
            drawOptions(gui, panelLeft, panelRight, panelTop, mouseX, mouseY, accent);
        } else {
            // Clearing the hover whenever the box is hidden makes a click or Enter advance instead
            // of choosing an option that is no longer shown.
            hovered = -1;
        }
    }

    /**
     * Stands in for a portrait when no actor is shown: a small animated hearth fire, drawn with
     * {@link HudPainter}'s glow, diamond and disc shapes.
     */
    private void hearth(GuiGraphics gui, int left, int top, int right, int bottom, float partialTick) {
        float time = age + partialTick;
        float cx = (left + right) * 0.5f;
        float ground = bottom - 14;

        HudPainter fire = HudPainter.begin(gui, true);
        // Warmth swings between 0.70 and 1.00.
        float warmth = 0.85f + 0.10f * Mth.m_14031_(time * 0.37f) + 0.05f * Mth.m_14031_(time * 1.13f);
        fire.glow(cx, ground - 6, 30, 22, 0xFF7A2E, 0.22f * warmth, 0.0f); // the spill on the ground
        for (int flame = 0; flame < 3; flame++) {
            float fx = cx + (flame - 1) * 6;
            float flick = 0.9f + 0.12f * Mth.m_14031_(time * (0.29f + flame * 0.07f) + flame * 2.1f);
            float height = (flame == 1 ? 25 : 15) * flick;
            double lean = 0.08 * Mth.m_14031_(time * 0.11f + flame);
            fire.glow(fx, ground - height * 0.3f, 6.5f, height * 0.45f, 0xFF6A26, 0.28f * warmth, 0.0f);
            fire.diamond(fx, ground - height * 0.50f, 4.6f - Math.abs(flame - 1) * 1.1f, height * 0.50f,
                    lean, 0xFF8A3A, 0.5f * warmth);
            fire.diamond(cx + (fx - cx) * 0.8f, ground - height * 0.36f, 2.2f, height * 0.32f,
                    lean, 0xFFD27A, 0.5f * warmth);
        }
        for (int ember = 0; ember < 4; ember++) {
            // Each ember climbs from 0 to 1 over about 83 ticks (1 / 0.012), a 0.29 step behind
            // the one before. It fades as it rises.
            float rise = (time * 0.012f + ember * 0.29f) % 1.0f;
            float drift = Mth.m_14031_(ember * 1.7f + rise * 5) * (3 + rise * 7);
            fire.disc(cx + drift, ground - 14 - rise * (bottom - top - 30), 0.7f, 0xFFB060, 0.8f * (1 - rise));
        }
        fire.end();

        // The logs: two crossed bars.
        HudPainter logs = HudPainter.begin(gui, false);
        logs.line(cx - 11, ground + 2, cx + 9, ground - 1, 2.2f, 0x2A1A12, 0.95f);
        logs.line(cx - 9, ground - 1, cx + 11, ground + 2, 2.2f, 0x33211A, 0.95f);
        logs.end();
    }

    private void drawOptions(GuiGraphics gui, int panelLeft, int panelRight, int panelTop, int mouseX, int mouseY, int accent) {
        int rowHeight = 17;
        // More than six options go into two columns, with rows = ceil(size / columns). For
        // example, 7 options make 2 columns of 4 rows.
        int columns = options.size() > 6 ? 2 : 1;
        int rows = (options.size() + columns - 1) / columns;
        int widest = 0;
        for (CourtScenePacket.Option option : options) widest = Math.max(widest, f_96547_.m_92852_(option.label()));
        int digits = f_96547_.m_92895_(String.valueOf(options.size()));
        // Each column is at least 140 wide, or the widest label plus room for its number if that
        // is larger. It is capped at the panel width less 40, split across the columns.
        int optionWidth = Math.min((panelRight - panelLeft - 40) / columns, Math.max(140, widest + 24 + digits));
        int boxWidth = optionWidth * columns + 6;
        int boxRight = panelRight - 6;
        int boxLeft = boxRight - boxWidth;
        int boxBottom = panelTop - 6;
        int boxTop = boxBottom - rowHeight * rows - 6;

        HudPainter box = HudPainter.begin(gui, false);
        rounded(box, boxLeft, boxTop, boxRight, boxBottom, 4f, 0x0E0B11, 0.93f);
        outline(box, boxLeft, boxTop, boxRight, boxBottom, 0.7f, accent, 0.35f);
        if (columns == 2) box.line(boxLeft + 3 + optionWidth, boxTop + 6, boxLeft + 3 + optionWidth, boxBottom - 6, 0.6f, accent, 0.18f);

        // Hover follows the cell under the mouse: one column wide, one row tall.
        if (mouseX >= boxLeft + 3 && mouseX < boxRight - 3 && mouseY >= boxTop + 3 && mouseY < boxBottom - 3) {
            int row = (mouseY - boxTop - 3) / rowHeight;
            int column = Math.min(columns - 1, (mouseX - boxLeft - 3) / optionWidth);
            // This uses the same column-major order as the drawing. The second column can be
            // short, so a cell past the last option is never hovered.
            int picked = column * rows + row;
            if (row < rows && picked < options.size()) hovered = picked;
        }
        for (int i = 0; i < options.size(); i++) {
            if (i != hovered) continue;
            // Options fill column by column: with 4 rows, index 4 is the top cell of the second
            // column.
            int cellLeft = boxLeft + 3 + (i / rows) * optionWidth;
            int cellTop = boxTop + 3 + (i % rows) * rowHeight;
            rounded(box, cellLeft, cellTop, cellLeft + optionWidth, cellTop + rowHeight - 1, 3f, accent, 0.18f);
            box.line(cellLeft + 2, cellTop + 3, cellLeft + 2, cellTop + rowHeight - 4, 1.0f, accent, 0.9f);
        }
        box.end();

        for (int i = 0; i < options.size(); i++) {
            int cellLeft = boxLeft + 3 + (i / rows) * optionWidth;
            int cellTop = boxTop + 3 + (i % rows) * rowHeight;
            String key = String.valueOf(i + 1);
            // Numbers are right-aligned within the width of the largest number, so the labels line
            // up.
            gui.m_280056_(f_96547_, key, cellLeft + 7 + digits - f_96547_.m_92895_(key), cellTop + 5, 0xFF8C8391, false);
            gui.m_280614_(f_96547_, options.get(i).label(), cellLeft + 13 + digits, cellTop + 5,
                    i == hovered ? 0xFFFFFFFF : 0xFFEFE8DC, false);
        }
    }

    private void portrait(GuiGraphics gui, CourtActor actor, int left, int top, int right, int bottom, float partialTick) {
        Integer id = figures.get(actor.id);
        var level = Minecraft.m_91087_().f_91073_;
        // With no entity id for the actor, no level, or a non-living entity, the stage stays empty
        // apart from its plate and outline.
        if (!((id != null && level != null ? level.m_6815_(id) : null)
                instanceof LivingEntity model)) {
            return;
        }
        // Turn the figure toward the camera for the shot; everything is restored below.
        float bodyYaw = model.f_20883_, bodyYawO = model.f_20884_;
        float headYaw = model.f_20885_, headYawO = model.f_20886_;
        float yaw = model.m_146908_(), pitch = model.m_146909_(), pitchO = model.f_19860_;
        model.f_20884_ = model.f_20883_ = 198.0f;
        model.m_146922_(206.0f);
        model.f_20885_ = model.f_20886_ = 206.0f;
        model.m_146926_(-4);
        model.f_19860_ = -4;

        // Flip upright and tilt slightly downward.
        Quaternionf flip = new Quaternionf().rotateZ((float) Math.PI);
        Quaternionf tilt = new Quaternionf().rotateX(-0.06981317f);
        flip.mul(tilt);
        gui.m_280588_(left + 1, top + 1, right - 1, bottom - 1);
        CourtPoses.portrait = true;
        try {
            // Entities 0.5 or less tall are scaled as if 2.0 tall. This keeps the scale from
            // growing huge for tiny heights.
            float height = model.m_20206_() > 0.5f ? model.m_20206_() : 2.0f;
            // Scale the figure to the stage height rather than a fixed size.
            int stage = bottom - top;
            // The stage is 98 high: from 22 above the panel top to 8 above its bottom, with the
            // panel 84 high. For a height of 1.8 this gives 98 × 0.95 / 1.8 × 1.25 = 64.65, so the
            // scale is 64. The foot is then bottom + (int)(64 × 1.8 × 0.44) = bottom + 50, below
            // the stage's bottom edge.
            int scale = (int) ((stage * 0.95f) / height * 1.25f);
            int foot = bottom + (int) (scale * height * 0.44f);
            InventoryScreen.m_280432_(gui, (left + right) / 2, foot, scale, flip, tilt, model);
        } finally {
            // Runs even if drawing throws, so the entity in the world is never left turned toward
            // the camera. It also never leaves the flag or the state opened by m_280588_ set.
            CourtPoses.portrait = false;
            gui.m_280618_();
            model.f_20883_ = bodyYaw;
            model.f_20884_ = bodyYawO;
            model.f_20885_ = headYaw;
            model.f_20886_ = headYawO;
            model.m_146922_(yaw);
            model.m_146926_(pitch);
            model.f_19860_ = pitchO;
        }
    }

    private List<String> wrap(String text, int maxWidth) {
        List<FormattedText> rows = f_96547_.m_92865_()
                .m_92432_(text, maxWidth, Style.f_131099_);
        List<String> out = new ArrayList<>();
        // Position in the original text, so each row is an exact slice of it.
        int at = 0;
        for (FormattedText row : rows) {
            String piece = row.getString();
            // Searching from at keeps a repeated phrase from matching an earlier row.
            int found = text.indexOf(piece, at);
            // A row that cannot be found is kept as it is but does not move at.
            if (found < 0) { out.add(piece); continue; }
            int end = found + piece.length();
            // Spaces the splitter dropped at the break belong to this row, so the typed count
            // stays aligned with the text.
            while (end < text.length() && text.charAt(end) == ' ') end++;
            out.add(text.substring(at, end));
            at = end;
        }
        // Anything the splitter left out goes onto the last row, so the rows still cover the whole text.
        if (at < text.length() && !out.isEmpty()) {
            int last = out.size() - 1;
            out.set(last, out.get(last) + text.substring(at));
        }
        return out;
    }

    private static void rounded(HudPainter p, float x1, float y1, float x2, float y2, float r, int color,
                                float alpha) {
        final int steps = 5;
        // Five steps per corner give six points each, 24 in all, which is steps * 4 + 4.
        float[] xs = new float[steps * 4 + 4];
        float[] ys = new float[steps * 4 + 4];
        int n = 0;
        // Corner centres start at the top right and go clockwise on screen, since y grows
        // downward. Each corner sweeps 90 degrees from its start angle.
        float[][] corners = {
                {x2 - r, y1 + r, -90}, {x2 - r, y2 - r, 0}, {x1 + r, y2 - r, 90}, {x1 + r, y1 + r, 180}
        };
        for (float[] corner : corners) {
            for (int s = 0; s <= steps; s++) {
                double a = Math.toRadians(corner[2] + 90.0 * s / steps);
                xs[n] = corner[0] + (float) Math.cos(a) * r;
                ys[n] = corner[1] + (float) Math.sin(a) * r;
                n++;
            }
        }
        p.polygon(xs, ys, n, color, alpha);
    }

    private static void outline(HudPainter p, float x1, float y1, float x2, float y2, float w, int color,
                                float alpha) {
        p.line(x1, y1, x2, y1, w, color, alpha);
        p.line(x2, y1, x2, y2, w, color, alpha);
        p.line(x2, y2, x1, y2, w, color, alpha);
        p.line(x1, y2, x1, y1, w, color, alpha);
    }

    /** Preview hook: finish typing the current line, or move to the next one. */
    void previewSkip() {
        if (!complete()) typed = current().text.getString().length();
        else next();
    }

    /** Preview hook: run to the end of the exchange. */
    void previewToEnd() {
        while (index < lines.size() - 1) next();
        if (index >= 0) typed = current().text.getString().length();
    }

    void previewChoose(int option) {
        // Finishing every line first meets choose()'s guards. Each skipped line not spoken by
        // "you" still sends its shown reply.
        previewToEnd();
        hovered = option;
        choose(option);
    }

    int previewOptions() {
        return options.size();
    }

    /** Preview hook. Null when no scene is open. */
    static @Nullable CourtDialogueScreen open() {
        return Minecraft.m_91087_().f_91080_ instanceof CourtDialogueScreen screen ? screen : null;
    }
}

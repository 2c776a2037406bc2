/*
 * Collects a password in a masked text box and hands it to a callback. The no-argument
 * constructor's callback sends an unlock action through EmberArenaClient; the other constructor
 * takes a caller's callback and a screen to return to. Pressing Enter runs submit, which forwards
 * non-empty text and then closes the screen.
 */
package com.example.mymod.kingarmor.boss.client.arena;

import com.example.mymod.networking.EmberArenaActionPacket;

import java.util.function.Consumer;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.Style;
import net.minecraft.util.FormattedCharSequence;

/** The one prompt that needs words. Escape backs out; Enter sends. */
public final class EmberArenaPasswordScreen extends Screen {
    private EditBox field;
    private final Screen back;
    private final Consumer<String> submit;

    /** The arena's own password box: the text is sent as an unlock action. */
    public EmberArenaPasswordScreen() {
        this(null, pass -> EmberArenaClient.send(EmberArenaActionPacket.unlock(pass)));
    }

    /** Generic password prompt - Escape returns to {@code back}, submit hands the
     *  text to {@code submit}. */
    public EmberArenaPasswordScreen(Screen back, Consumer<String> submit) {
        super(Component.m_237115_("gui.fantasyweapons.ember_arena.password.title"));
        this.back = back;
        this.submit = submit;
    }

    @Override
    public void m_7379_() {
        // Without a stored back screen, or before the client is attached, the default close runs
        // instead.
        if (f_96541_ != null && back != null) {
            f_96541_.m_91152_(back);
        } else {
            super.m_7379_();
        }
    }

    @Override
    protected void m_7856_() {
        int w = 160;
        this.field = new EditBox(this.f_96547_, (this.f_96543_ - w) / 2, this.f_96544_ / 2 - 6, w, 18, this.f_96539_);
        // Input is capped at 64 characters.
        field.m_94199_(64);

        // One bullet is drawn per character, so only the display is masked; submit still reads the
        // real text.
        field.m_94149_((s, i) -> FormattedCharSequence.m_13714_("•".repeat(s.length()), Style.f_131099_));
        this.m_142416_(this.field);
        this.m_264313_(this.field);
    }

    private void submit() {
        String pass = field.m_94155_();
        // Empty input is not forwarded, but the screen still closes below.
        if (!pass.isEmpty()) {
            submit.accept(pass);
        }
        // This goes through the close override, so a prompt opened with a back screen returns
        // there after a submit too.
        this.m_7379_();
    }

    @Override
    public boolean m_7933_(int key, int scan, int mods) {
        // 257 and 335 are the GLFW codes for Enter and keypad Enter.
        if (key == 257 || key == 335) {
            submit();
            return true;
        }
        return super.m_7933_(key, scan, mods);
    }

    @Override
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        this.m_280273_(graphics);
        int pw = 196;
        int ph = 64;
        int x = (this.f_96543_ - pw) / 2;
        // The panel spans height/2-34 to height/2+30, framing the field at height/2-6; on a
        // 240-high screen the panel starts at 86 and the field at 114.
        int y = this.f_96544_ / 2 - 34;
        graphics.m_280509_(x, y, x + pw, y + ph, 0xE6130E0C);
        graphics.m_280509_(x, y, x + pw, y + 1, 0xFF4A3830);
        graphics.m_280509_(x, y + ph - 1, x + pw, y + ph, 0xFF4A3830);
        graphics.m_280509_(x, y, x + 1, y + ph, 0xFF4A3830);
        graphics.m_280509_(x + pw - 1, y, x + pw, y + ph, 0xFF4A3830);
        graphics.m_280653_(this.f_96547_, this.f_96539_, this.f_96543_ / 2, y + 9, 0xFFE3B65E);
        graphics.m_280653_(this.f_96547_, Component.m_237115_("gui.fantasyweapons.ember_arena.password.hint"),
                this.f_96543_ / 2, y + ph - 12, 0xFF9C8E80);
        // The inherited render draws the field after the panel, so the field sits on top of it.
        super.m_88315_(graphics, mouseX, mouseY, partialTick);
    }
}

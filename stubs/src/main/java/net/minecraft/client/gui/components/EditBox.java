// Stand-in for Minecraft 1.20.1's net.minecraft.client.gui.components.EditBox (plain replacement; the real game can't be had here).
package net.minecraft.client.gui.components;

import java.util.function.BiFunction;
import java.util.function.Consumer;
import net.minecraft.client.gui.Font;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

/** A text field keeping its value, cursor and length limit; typed characters and backspace edit it. */
public class EditBox extends AbstractWidget {
    private final Font font;
    private String value = "";
    private int maxLength = 32;
    private int cursorPos;
    private boolean editable = true;
    private Consumer<String> responder;
    private Component hint;
    private BiFunction<String, Integer, FormattedCharSequence> formatter;

    public EditBox(Font font, int x, int y, int width, int height, Component message) {
        super(x, y, width, height, message);
        this.font = font;
    }

    public void m_94144_(String text) {
        value = text.length() > maxLength ? text.substring(0, maxLength) : text;
        cursorPos = value.length();
        onValueChange();
    }

    public String m_94155_() {
        return value;
    }

    public void m_94199_(int length) {
        maxLength = length;
        if (value.length() > length) {
            value = value.substring(0, length);
            onValueChange();
        }
    }

    public void m_94149_(BiFunction<String, Integer, FormattedCharSequence> formatter) {
        this.formatter = formatter;
    }

    public void m_94151_(Consumer<String> responder) {
        this.responder = responder;
    }

    public void m_94186_(boolean editable) {
        this.editable = editable;
    }

    public void m_257771_(Component hint) {
        this.hint = hint;
    }

    public void m_94164_(String text) {
        if (!editable) {
            return;
        }
        // Text is inserted unfiltered here and no selection is replaced, unlike the game.
        String inserted = text.substring(0, Math.min(text.length(), maxLength - value.length()));
        value = value.substring(0, cursorPos) + inserted + value.substring(cursorPos);
        cursorPos += inserted.length();
        onValueChange();
    }

    private void onValueChange() {
        if (responder != null) {
            responder.accept(value);
        }
    }

    @Override
    public boolean m_5534_(char codePoint, int modifiers) {
        // The section sign passes this check here, though the game rejects it.
        if (!editable || !m_93696_() || codePoint < 32 || codePoint == 127) {
            return false;
        }
        m_94164_(Character.toString(codePoint));
        return true;
    }

    @Override
    public boolean m_7933_(int keyCode, int scanCode, int modifiers) {
        if (!editable || !m_93696_()) {
            return false;
        }
        // Only Backspace is handled; the game also handles Delete, the arrows, Home, End and the
        // select-all, copy, cut and paste shortcuts.
        if (keyCode == 259 && cursorPos > 0) {
            value = value.substring(0, cursorPos - 1) + value.substring(cursorPos);
            cursorPos--;
            onValueChange();
            return true;
        }
        return false;
    }

    public boolean m_94204_() {
        return editable;
    }
}

/*
 * Draws a toast with the vanilla toast background, the sheet item at the left, a localized title
 * in gold and the piece's name in ivory below it, each shortened with an ellipsis to fit the
 * width. The name is resolved once at construction, and the toast hides after five seconds scaled
 * by a factor from the toast component.
 */
package com.example.mymod.piano.client;

import com.example.mymod.MyMod;
import com.example.mymod.piano.PianoScore;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.toasts.Toast;
import net.minecraft.client.gui.components.toasts.ToastComponent;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;

/** The "new sheet music" toast: the sheet item, a title line and the name of
 *  the piece. */
final class PianoSheetToast implements Toast {
    private static final ResourceLocation TEXTURE =
            new ResourceLocation("textures/gui/toasts.png");
    private static final long SHOWN = 5_000;
    private static final int GOLD = 0xFFE8C25A;
    private static final int IVORY = 0xFFFFF4DC;

    private final Component name;

    PianoSheetToast(String pieceId) {
        PianoScore score = PianoScore.get(pieceId);
        // An unknown piece id is shown as a literal string.
        this.name = score == null
                ? Component.m_237113_(pieceId) : score.name();
    }

    private String fit(Font font, String text) {
        // Text is drawn from x 30, so subtracting 36 leaves a 6-pixel right margin.
        int room = m_7828_() - 36;
        if (font.m_92895_(text) <= room) {
            return text;
        }
        // Cutting to the room less the ellipsis width keeps the text and the ellipsis together
        // within the room.
        return font.m_92834_(text, room - font.m_92895_("…")) + "…";
    }

    @Override
    public Visibility m_7172_(GuiGraphics gfx, ToastComponent toasts, long since) {
        gfx.m_280218_(TEXTURE, 0, 0, 0, 0, m_7828_(), m_94899_());
        gfx.m_280203_(new ItemStack(MyMod.PIANO_SHEET.get()), 8, 8);
        Font font = toasts.m_94929_().f_91062_;
        gfx.m_280056_(font, fit(font, Component.m_237115_(
                "toast.fantasyweapons.piano.sheet").getString()), 30, 7, GOLD, false);
        gfx.m_280056_(font, fit(font, name.getString()), 30, 18, IVORY, false);
        // `since` is compared against the scaled duration, so the toast stays up longer when that
        // factor is above 1.
        return since >= SHOWN * toasts.m_264542_()
                ? Visibility.HIDE : Visibility.SHOW;
    }
}

/*
 * Builds a two-column options screen whose toggles and slider write into ClientPrefs as soon as
 * they change. It is reachable from Forge's mod list through register(), or directly with a parent
 * screen, and it returns to that parent on close. m_7856_ lays out three labelled sections from
 * top to bottom and records each label with its y in headings. m_88315_ draws those labels after
 * the background and before the widgets. The reverb toggle also calls
 * ModReverb.preferencesChanged() after storing its value.
 */
package com.example.mymod.client;

import com.example.mymod.client.audio.ModReverb;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractSliderButton;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.CycleButton;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.CommonComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;
import net.minecraftforge.client.ConfigScreenHandler;
import net.minecraftforge.fml.ModLoadingContext;

/** Client settings grouped into visual, comfort and sound sections. */
public final class ModOptionsScreen extends Screen {
    /**
     * Pixel layout constants: ROW is the step between widget rows (button height plus 4), and
     * LABEL is the space reserved under a section heading.
     */
    private static final int BUTTON_W = 150, BUTTON_H = 20, GAP = 10, ROW = 24, LABEL = 14;
    /**
     * RGB colour for section headings; the title is drawn with 0xFFFFFF.
     */
    private static final int HEADING = 0xE0C27A;

    /**
     * A section label and the y it was laid out at, so drawing uses exactly the layout position.
     */
    private record Heading(Component text, int y) {}

    private final Screen parent;
    private final List<Heading> headings = new ArrayList<>();

    public ModOptionsScreen(Screen parent) {
        super(Component.m_237115_("options.fantasyweapons.title"));
        this.parent = parent;
    }

    public static void register() {
        ModLoadingContext.get().registerExtensionPoint(
                ConfigScreenHandler.ConfigScreenFactory.class,
                () -> new ConfigScreenHandler.ConfigScreenFactory(
                        (minecraft, screen) -> new ModOptionsScreen(screen)));
    }

    @Override
    protected void m_7856_() {
        // Cleared first because layout can run again on the same instance; without this, each
        // heading would be drawn twice.
        headings.clear();
        // Two BUTTON_W columns centred with GAP between them. On a 480-wide screen, left = 240 -
        // 150 - 5 = 85 and right = 245, so the left button ends at 235.
        int left = f_96543_ / 2 - BUTTON_W - GAP / 2;
        int right = f_96543_ / 2 + GAP / 2;
        // The block starts 136px above the vertical centre but never above y 24. On a 240-high
        // screen, 120 - 136 is negative, so it starts at 24.
        int y = Math.max(24, f_96544_ / 2 - 136);

        heading("options.fantasyweapons.section.visual", y);
        y += LABEL;
        m_142416_(toggle(left, y, "bloom", ClientPrefs.bloom(), ClientPrefs::setBloom));
        m_142416_(new BloomSlider(right, y));
        y += ROW;
        m_142416_(toggle(left, y, "item_sheets", ClientPrefs.itemSheets(), ClientPrefs::setItemSheets));
        // An extra 4px separates sections, on top of the normal ROW step.
        y += ROW + 4;

        heading("options.fantasyweapons.section.comfort", y);
        y += LABEL;
        m_142416_(toggle(left, y, "reduce_effects", ClientPrefs.reduceEffects(), ClientPrefs::setReduceEffects));
        m_142416_(toggle(right, y, "quake_shake", ClientPrefs.quakeShake(), ClientPrefs::setQuakeShake));
        y += ROW;
        m_142416_(toggle(left, y, "void_sight", ClientPrefs.voidSight(), ClientPrefs::setVoidSight));
        m_142416_(toggle(right, y, "glaive_camera", ClientPrefs.glaiveCamera(), ClientPrefs::setGlaiveCamera));
        y += ROW + 4;

        heading("options.fantasyweapons.section.sound", y);
        y += LABEL;
        // An explicit lambda so ModReverb is notified only after the new value is stored.
        m_142416_(toggle(left, y, "reverb", ClientPrefs.reverb(), pref -> { ClientPrefs.setReverb(pref); ModReverb.preferencesChanged(); }));
        m_142416_(toggle(right, y, "court_music", ClientPrefs.hearOthersCourtMusic(), ClientPrefs::setHearOthersCourtMusic));
        y += ROW;
        m_142416_(toggle(left, y, "hymn_music", ClientPrefs.hymnMusic(), ClientPrefs::setHymnMusic));
        m_142416_(toggle(right, y, "hymn_others", ClientPrefs.hearOthersHymn(), ClientPrefs::setHearOthersHymn));

        // The Done button sits 32px below the last row but is clamped to stay 4px above the bottom
        // edge on short screens. It goes through m_7379_, the same path as closing.
        m_142416_(Button.m_253074_(CommonComponents.f_130655_, button -> m_7379_())
                .m_252987_(f_96543_ / 2 - 100, Math.min(y + 32, f_96544_ - BUTTON_H - 4), 200, BUTTON_H).m_253136_());
    }

    /**
     * Label and tooltip keys both come from key, e.g. "bloom" gives options.fantasyweapons.bloom
     * and options.fantasyweapons.bloom.tooltip. Every value change is passed straight to setter,
     * so preferences are stored per click rather than on close.
     */
    private static CycleButton<Boolean> toggle(int x, int y, String key, boolean initial, Consumer<Boolean> setter) {
        return CycleButton.m_168916_(initial)
                .m_232498_(option -> Tooltip.m_257550_(Component.m_237115_("options.fantasyweapons." + key + ".tooltip")))
                .m_168936_(x, y, BUTTON_W, BUTTON_H, Component.m_237115_("options.fantasyweapons." + key), (button, value) -> setter.accept(value));
    }

    @Override
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        m_280273_(graphics);
        // The title sits 144px above centre, 8px above the earliest heading position, and is
        // clamped to y 12 at the top.
        graphics.m_280653_(f_96547_, f_96539_, f_96543_ / 2, Math.max(12, f_96544_ / 2 - 144), 0xFFFFFF);
        for (Heading heading : headings) {
            // Heading text is drawn 2px below its recorded y.
            graphics.m_280653_(f_96547_, heading.text(), f_96543_ / 2, heading.y() + 2, HEADING);
        }
        // super is called last so the widgets draw over the title and headings.
        super.m_88315_(graphics, mouseX, mouseY, partialTick);
    }

    private void heading(String key, int y) {
        headings.add(new Heading(Component.m_237115_(key), y));
    }

    @Override
    public void m_7379_() {
        // Guarded by a null check on f_96541_. The controls have already stored their values, so
        // closing writes nothing further.
        if (f_96541_ != null) {
            f_96541_.m_91152_(parent);
        }
    }

    /**
     * The slider's 0..1 position maps linearly onto a strength of 0..MAX.
     */
    private static final class BloomSlider extends AbstractSliderButton {
        private static final double MAX = 3.0;

        BloomSlider(int x, int y) {
            // The initial position is the stored strength divided by MAX, e.g. 1.5 starts at 0.5.
            // m_5695_ is called so the label shows a value immediately instead of the empty
            // component.
            super(x, y, BUTTON_W, BUTTON_H, Component.m_237119_(), ClientPrefs.bloomStrength() / MAX);
            m_257544_(Tooltip.m_257550_(Component.m_237115_("options.fantasyweapons.bloom_strength.tooltip")));
            m_5695_();
        }

        private double strength() {
            // Clamps the position to 0..1, scales it to 0..3 and rounds to one decimal. A position
            // of 0.4567 gives 1.3701, then 13.701 rounds to 14, giving 1.4.
            return Math.round(Mth.m_14008_(f_93577_, 0.0D, 1.0D) * MAX * 10.0) / 10.0;
        }

        @Override
        protected void m_5695_() {
            m_93666_(Component.m_237110_("options.fantasyweapons.bloom_strength",
                    String.format("%.1f", strength())));
        }

        @Override
        protected void m_5697_() {
            // Stores the same rounded value the label shows, since both go through strength().
            ClientPrefs.setBloomStrength(strength());
        }
    }
}

// Stand-in for Minecraft 1.20.1's net.minecraft.client.gui.components.CycleButton (plain replacement; the real game can't be had here).
package net.minecraft.client.gui.components;

import java.util.List;
import java.util.function.Function;
import net.minecraft.network.chat.CommonComponents;
import net.minecraft.network.chat.Component;

/** Cycles through its values on each press and reports the new value. */
public class CycleButton<T> extends AbstractButton {
    private final List<T> values;
    private final Function<T, Component> valueStringifier;
    private final Component name;
    private final CycleButton.OnValueChange<T> onValueChange;
    private final CycleButton.TooltipSupplier<T> tooltipSupplier;
    private int index;
    private T value;

    CycleButton(int x, int y, int width, int height, Component name, List<T> values, int index, T value,
                Function<T, Component> valueStringifier, CycleButton.OnValueChange<T> onValueChange,
                CycleButton.TooltipSupplier<T> tooltipSupplier) {
        super(x, y, width, height, CommonComponents.m_178393_(name, valueStringifier.apply(value)));
        this.name = name;
        this.values = values;
        this.index = index;
        this.value = value;
        this.valueStringifier = valueStringifier;
        this.onValueChange = onValueChange;
        this.tooltipSupplier = tooltipSupplier;
        m_257544_(tooltipSupplier.m_257630_(value));
    }

    public static CycleButton.Builder<Boolean> m_168916_(boolean initialValue) {
        return new CycleButton.Builder<Boolean>(value -> value ? CommonComponents.f_130653_ : CommonComponents.f_130654_)
                .m_168961_(List.of(Boolean.TRUE, Boolean.FALSE)).m_168948_(initialValue);
    }

    /**
     * Always steps forward here; the game steps backward when Shift is held and also cycles on
     * mouse scroll.
     */
    @Override
    public void m_5691_() {
        index = (index + 1) % values.size();
        value = values.get(index);
        m_93666_(CommonComponents.m_178393_(name, valueStringifier.apply(value)));
        m_257544_(tooltipSupplier.m_257630_(value));
        onValueChange.m_168965_(this, value);
    }

    public T m_168883_() {
        return value;
    }

    public static class Builder<T> {
        private final Function<T, Component> valueStringifier;
        private List<T> values = List.of();
        private T initialValue;
        private CycleButton.TooltipSupplier<T> tooltipSupplier = value -> null;

        public Builder(Function<T, Component> valueStringifier) {
            this.valueStringifier = valueStringifier;
        }

        public CycleButton.Builder<T> m_168961_(List<T> values) {
            this.values = values;
            return this;
        }

        public CycleButton.Builder<T> m_168948_(T initialValue) {
            this.initialValue = initialValue;
            return this;
        }

        public CycleButton.Builder<T> m_232498_(CycleButton.TooltipSupplier<T> tooltipSupplier) {
            this.tooltipSupplier = tooltipSupplier;
            return this;
        }

        public CycleButton<T> m_168936_(int x, int y, int width, int height, Component name, CycleButton.OnValueChange<T> onValueChange) {
            T value = initialValue != null ? initialValue : values.get(0);
            return new CycleButton<>(x, y, width, height, name, values, Math.max(0, values.indexOf(value)), value,
                    valueStringifier, onValueChange, tooltipSupplier);
        }
    }

    public interface OnValueChange<T> {
        void m_168965_(CycleButton<T> button, T value);
    }

    @FunctionalInterface
    public interface TooltipSupplier<T> {
        Tooltip m_257630_(T value);
    }
}

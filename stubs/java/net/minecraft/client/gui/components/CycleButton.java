// Stand-in for Minecraft's CycleButton: a button that steps through a list of values, showing "Label: Value".
package net.minecraft.client.gui.components;

import java.util.List;
import java.util.function.Function;

import javax.annotation.Nullable;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

public class CycleButton<T> extends AbstractWidget {
    private final Component name;
    private final List<T> values;
    private final Function<T, Component> valueStringifier;
    private final OnValueChange<T> onValueChange;
    private int index;
    private T value;

    private CycleButton(int x, int y, int width, int height, Component name, List<T> values, int index, T value,
                        Function<T, Component> valueStringifier, OnValueChange<T> onValueChange) {
        super(x, y, width, height, name);
        this.name = name;
        this.values = values;
        this.index = index;
        this.value = value;
        this.valueStringifier = valueStringifier;
        this.onValueChange = onValueChange;
        updateMessage();
    }

    public static <T> Builder<T> m_168894_(Function<T, Component> valueStringifier) {
        return new Builder<>(valueStringifier);
    }

    public static Builder<Boolean> m_168916_(boolean initialValue) {
        // The labels here are the literal ON and OFF; the game uses its translated on and off
        // option texts.
        return new Builder<Boolean>(value -> Component.m_237113_(value ? "ON" : "OFF"))
                .m_168961_(Boolean.TRUE, Boolean.FALSE)
                .m_168948_(initialValue);
    }

    // A press is a click: ignored while inactive; otherwise moves to the next value and reports it.
    public void onPress() {
        if (!this.f_93623_) {
            return;
        }
        // This always steps forward, while the game steps back when Shift is held.
        this.index = Math.floorMod(this.index + 1, this.values.size());
        this.value = this.values.get(this.index);
        updateMessage();
        this.onValueChange.m_168965_(this, this.value);
    }

    public void m_168892_(T value) {
        int found = this.values.indexOf(value);
        if (found != -1) {
            this.index = found;
        }
        this.value = value;
        updateMessage();
    }

    public T getValue() {
        return this.value;
    }

    private void updateMessage() {
        setMessage(Component.m_237113_(this.name.getString() + ": " + this.valueStringifier.apply(this.value).getString()));
    }

    @Override
    public void m_88315_(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
        // Only the label is drawn here, with none of the game's button background.
        guiGraphics.m_280653_(font(), getMessage(), this.x + this.width / 2, this.y + (this.height - 8) / 2,
                this.f_93623_ ? 0xFFFFFF : 0xA0A0A0);
    }

    @FunctionalInterface
    public interface OnValueChange<T> {
        void m_168965_(CycleButton<T> button, T value);
    }

    public static class Builder<T> {
        private final Function<T, Component> valueStringifier;
        private List<T> values = List.of();
        @Nullable
        private T initialValue;

        public Builder(Function<T, Component> valueStringifier) {
            this.valueStringifier = valueStringifier;
        }

        @SafeVarargs
        public final Builder<T> m_168961_(T... values) {
            this.values = List.of(values);
            return this;
        }

        public Builder<T> m_168948_(T initialValue) {
            this.initialValue = initialValue;
            return this;
        }

        public CycleButton<T> m_168936_(int x, int y, int width, int height, Component label, OnValueChange<T> onValueChange) {
            if (this.values.isEmpty()) {
                throw new IllegalArgumentException("No values for cycle button");
            }
            T value = this.initialValue != null ? this.initialValue : this.values.get(0);
            int index = Math.max(0, this.values.indexOf(value));
            return new CycleButton<>(x, y, width, height, label, this.values, index, value,
                    this.valueStringifier, onValueChange);
        }
    }
}

// Replaces Cloth Config's text-like entries (string, number, slider, colour, string list, dropdown): typed input.
package me.shedaniel.clothconfig2.gui.entries;

import java.util.List;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.UnaryOperator;

import me.shedaniel.clothconfig2.api.AbstractConfigListEntry;
import net.minecraft.class_2561;

/**
 * A row edited as text. A click selects it for typing; the typed text is read back through
 * {@code fromText} (null or an exception = not valid, the last valid value stays) and bounded by
 * {@code clamp}. With choices, Up and Down step through them.
 */
public class TextFieldListEntry<T> extends AbstractConfigListEntry<T> {
    private static final int KEY_BACKSPACE = 259;
    private static final int KEY_DOWN = 264;
    private static final int KEY_UP = 265;

    private final Function<T, String> toText;
    private final Function<String, T> fromText;
    private final UnaryOperator<T> clamp;
    private final Function<T, class_2561> display;
    private final List<T> choices;
    private final Consumer<T> saveConsumer;
    private T value;
    private String text;
    private boolean editing;

    public TextFieldListEntry(class_2561 fieldName, class_2561[] tooltip, T value,
                              Function<T, String> toText, Function<String, T> fromText,
                              UnaryOperator<T> clamp, Function<T, class_2561> display,
                              List<T> choices, Consumer<T> saveConsumer) {
        super(fieldName, tooltip);
        this.toText = toText;
        this.fromText = fromText;
        this.clamp = clamp != null ? clamp : UnaryOperator.identity();
        this.display = display;
        this.choices = choices != null ? choices : List.of();
        this.saveConsumer = saveConsumer;
        this.value = value;
        this.text = value == null ? "" : toText.apply(value);
    }

    private T parse(String s) {
        try {
            T v = fromText.apply(s);
            return v == null ? null : clamp.apply(v);
        } catch (RuntimeException e) {
            return null;
        }
    }

    public boolean isEditing() {
        return editing;
    }

    @Override
    public T getValue() {
        T typed = parse(text);
        return typed != null ? typed : value == null ? null : clamp.apply(value);
    }

    @Override
    public class_2561 getValueText() {
        if (editing) return class_2561.method_43470(text + "_");
        if (display != null && value != null) return display.apply(value);
        return class_2561.method_43470(text);
    }

    @Override
    public boolean click() {
        editing = true;
        return true;
    }

    @Override
    public boolean charTyped(char c) {
        if (!editing || Character.isISOControl(c)) return false;
        text += c;
        return true;
    }

    @Override
    public boolean keyPressed(int keyCode) {
        if (!editing) return false;
        if (keyCode == KEY_BACKSPACE) {
            if (!text.isEmpty()) text = text.substring(0, text.offsetByCodePoints(text.length(), -1));
            return true;
        }
        if ((keyCode == KEY_UP || keyCode == KEY_DOWN) && !choices.isEmpty()) {
            int i = choices.indexOf(parse(text));
            int step = keyCode == KEY_DOWN ? 1 : -1;
            i = i < 0 ? (step > 0 ? 0 : choices.size() - 1) : Math.floorMod(i + step, choices.size());
            text = toText.apply(choices.get(i));
            return true;
        }
        return false;
    }

    @Override
    public void stopEditing() {
        editing = false;
        T typed = parse(text);
        if (typed != null) value = typed;
        text = value == null ? "" : toText.apply(value);
    }

    @Override
    public void save() {
        stopEditing();
        if (saveConsumer != null) saveConsumer.accept(value == null ? null : clamp.apply(value));
    }
}

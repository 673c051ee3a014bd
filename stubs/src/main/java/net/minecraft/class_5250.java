// Stand-in for Minecraft's net.minecraft.text.MutableText (class_5250): a literal or translatable string with a style and sibling texts.
package net.minecraft;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.function.UnaryOperator;

public final class class_5250 implements class_2561 {
    final boolean translatable;
    /** The literal string, or the translation key. */
    final String value;
    /** Shown for a translatable text whose key has no translation (null: the key itself). */
    final String fallback;
    private final List<class_2561> field_39006 = new ArrayList<>();
    private class_2583 field_39007 = class_2583.field_24360;

    class_5250(boolean translatable, String value, String fallback) {
        this.translatable = translatable;
        this.value = value;
        this.fallback = fallback;
    }

    public class_5250 method_10852(class_2561 sibling) {
        field_39006.add(sibling);
        return this;
    }

    public class_5250 method_10862(class_2583 style) {
        this.field_39007 = style;
        return this;
    }

    public class_5250 method_27692(class_124 formatting) {
        return method_10862(field_39007.method_27706(formatting));
    }

    public class_5250 method_27694(UnaryOperator<class_2583> styleUpdater) {
        return method_10862(styleUpdater.apply(field_39007));
    }

    @Override
    public class_2583 method_10866() {
        return field_39007;
    }

    @Override
    public List<class_2561> method_10855() {
        return field_39006;
    }

    @Override
    public class_5250 method_27661() {
        class_5250 copy = new class_5250(translatable, value, fallback);
        copy.field_39006.addAll(field_39006);
        copy.field_39007 = field_39007;
        return copy;
    }

    /** The string this text itself shows (siblings not included). */
    String content() {
        if (!translatable) return value;
        // Only the mod's own en_us strings are looked up here, not the game's full loaded
        // language, and no format arguments are substituted.
        String translated = Lang.get(value);
        if (translated != null) return translated;
        return fallback != null ? fallback : value;
    }

    @Override
    public <T> Optional<T> method_27658(class_5348.class_5246<T> visitor, class_2583 parentStyle) {
        class_2583 style = field_39007.method_27702(parentStyle);
        String s = content();
        if (!s.isEmpty()) {
            Optional<T> r = visitor.accept(style, s);
            if (r.isPresent()) return r;
        }
        for (class_2561 sibling : field_39006) {
            Optional<T> r = sibling.method_27658(visitor, style);
            if (r.isPresent()) return r;
        }
        return Optional.empty();
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof class_5250 t && translatable == t.translatable && value.equals(t.value)
                && Objects.equals(fallback, t.fallback) && field_39007.equals(t.field_39007) && field_39006.equals(t.field_39006);
    }

    @Override
    public int hashCode() {
        return Objects.hash(translatable, value, fallback, field_39007, field_39006);
    }

    @Override
    public String toString() {
        return (translatable ? "translation{key='" + value + "'}" : "literal{" + value + "}")
                + (field_39007.equals(class_2583.field_24360) ? "" : "[style=" + field_39007 + "]")
                + (field_39006.isEmpty() ? "" : "[siblings=" + field_39006 + "]");
    }

    /** The mod's en_us translations, read once from assets/bgplus/lang/en_us.json on the classpath. */
    private static final class Lang {
        private static final Map<String, String> TRANSLATIONS = load();

        static String get(String key) {
            return TRANSLATIONS.get(key);
        }

        private static Map<String, String> load() {
            Map<String, String> map = new HashMap<>();
            try (InputStream in = class_5250.class.getClassLoader().getResourceAsStream("assets/bgplus/lang/en_us.json")) {
                if (in == null) return map;
                JsonObject o = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
                for (Map.Entry<String, JsonElement> e : o.entrySet()) {
                    if (e.getValue().isJsonPrimitive()) map.put(e.getKey(), e.getValue().getAsString());
                }
            } catch (Exception ignored) {
                // An unreadable file leaves every key untranslated.
            }
            return map;
        }
    }
}

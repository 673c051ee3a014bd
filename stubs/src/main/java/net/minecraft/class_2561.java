// Stand-in for Minecraft's net.minecraft.text.Text (class_2561): styled text with siblings; literal, translatable and empty factories.
package net.minecraft;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import java.util.List;
import java.util.Optional;

public interface class_2561 extends class_5348 {
    class_2583 method_10866();

    List<class_2561> method_10855();

    class_5250 method_27661();

    /** The plain string of this text and all its siblings (§ codes in literals are kept, as in the game). */
    default String getString() {
        StringBuilder sb = new StringBuilder();
        method_27658((style, s) -> {
            sb.append(s);
            return Optional.empty();
        }, class_2583.field_24360);
        return sb.toString();
    }

    /** The text as styled code points; § codes inside strings switch the style and are not emitted. */
    default class_5481 method_30937() {
        return visitor -> method_27658((style, s) -> visitFormatted(s, style, visitor) ? Optional.empty() : Optional.of(Boolean.TRUE),
                class_2583.field_24360).isEmpty();
    }

    private static boolean visitFormatted(String s, class_2583 runStyle, class_5224 visitor) {
        class_2583 style = runStyle;
        for (int i = 0; i < s.length(); ) {
            char c = s.charAt(i);
            if (c == '\u00a7') {
                if (i + 1 >= s.length()) break;
                class_124 f = class_124.method_544(s.charAt(i + 1));
                if (f != null) style = f == class_124.field_1070 ? runStyle : style.method_27707(f);
                i += 2;
                continue;
            }
            // A lone surrogate char is passed to the visitor as it is here. The game's formatted
            // visit replaces an unpaired surrogate with U+FFFD.
            int cp = s.codePointAt(i);
            if (!visitor.accept(i, style, cp)) return false;
            i += Character.charCount(cp);
        }
        return true;
    }

    static class_5250 method_43470(String string) {
        return new class_5250(false, string, null);
    }

    static class_5250 method_43471(String key) {
        return new class_5250(true, key, null);
    }

    /** A translatable text that shows {@code fallback} when no translation is known. */
    static class_5250 method_48321(String key, String fallback) {
        return new class_5250(true, key, fallback);
    }

    static class_5250 method_43473() {
        return new class_5250(false, "", null);
    }

    /** Text to and from the game's JSON form ({"text"/"translate", style keys, "extra"}). */
    final class class_2562 {
        private class_2562() {
        }

        public static String method_10867(class_2561 text, class_7225.class_7874 registries) {
            return method_10874(text, registries).toString();
        }

        static JsonElement method_10874(class_2561 text, class_7225.class_7874 registries) {
            class_5250 t = (class_5250) text;
            class_2583 st = t.method_10866();
            if (!t.translatable && st.equals(class_2583.field_24360) && t.method_10855().isEmpty()) {
                return new JsonPrimitive(t.value);
            }
            JsonObject o = new JsonObject();
            if (t.translatable) {
                o.addProperty("translate", t.value);
                if (t.fallback != null) o.addProperty("fallback", t.fallback);
            } else {
                o.addProperty("text", t.value);
            }
            if (st.field_11855 != null) o.addProperty("color", st.field_11855.method_537());
            if (st.field_11856 != null) o.addProperty("bold", st.field_11856);
            if (st.field_11852 != null) o.addProperty("italic", st.field_11852);
            if (st.field_11851 != null) o.addProperty("underlined", st.field_11851);
            if (st.field_11857 != null) o.addProperty("strikethrough", st.field_11857);
            if (st.field_11861 != null) o.addProperty("obfuscated", st.field_11861);
            if (st.field_11853 != null) {
                JsonObject c = new JsonObject();
                c.addProperty("action", st.field_11853.field_11741.field_11742);
                c.addProperty("value", st.field_11853.field_11740);
                o.add("clickEvent", c);
            }
            if (st.field_11858 != null) {
                JsonObject h = new JsonObject();
                h.addProperty("action", st.field_11858.action.field_24346);
                if (st.field_11858.contents instanceof class_2561 shown) {
                    h.add("contents", method_10874(shown, registries));
                } else if (st.field_11858.contents instanceof class_2568.class_5249 item) {
                    class_1799 stack = item.method_27683();
                    JsonObject c = new JsonObject();
                    c.addProperty("id", String.valueOf(class_7923.field_41178.method_10221(stack.method_7909())));
                    c.addProperty("count", stack.method_7947());
                    h.add("contents", c);
                }
                o.add("hoverEvent", h);
            }
            if (st.field_11859 != null) o.addProperty("insertion", st.field_11859);
            if (!t.method_10855().isEmpty()) {
                JsonArray extra = new JsonArray();
                for (class_2561 sibling : t.method_10855()) extra.add(method_10874(sibling, registries));
                o.add("extra", extra);
            }
            return o;
        }

        static class_5250 method_10877(String json, class_7225.class_7874 registries) {
            return method_10872(JsonParser.parseString(json), registries);
        }

        static class_5250 method_10872(JsonElement json, class_7225.class_7874 registries) {
            if (json.isJsonPrimitive()) return method_43470(json.getAsString());
            if (json.isJsonArray()) {
                JsonArray arr = json.getAsJsonArray();
                if (arr.isEmpty()) throw new IllegalArgumentException("Unexpected empty array of components");
                class_5250 first = method_10872(arr.get(0), registries);
                for (int i = 1; i < arr.size(); i++) first.method_10852(method_10872(arr.get(i), registries));
                return first;
            }
            JsonObject o = json.getAsJsonObject();
            class_5250 t;
            // Only "text" and "translate" contents are read, and a "with" argument list is
            // ignored. An object with another content key, such as "keybind", "selector", "score"
            // or "nbt", becomes empty text here, where the game builds that kind of text.
            if (o.has("text")) t = method_43470(o.get("text").getAsString());
            else if (o.has("translate")) t = method_48321(o.get("translate").getAsString(),
                    o.has("fallback") ? o.get("fallback").getAsString() : null);
            else t = method_43473();
            class_2583 st = class_2583.field_24360;
            if (o.has("color")) st = st.method_10977(class_124.method_533(o.get("color").getAsString()));
            Boolean bold = flag(o, "bold"), italic = flag(o, "italic"), underlined = flag(o, "underlined");
            Boolean strike = flag(o, "strikethrough"), obf = flag(o, "obfuscated");
            class_2558 click = null;
            if (o.has("clickEvent")) {
                JsonObject c = o.getAsJsonObject("clickEvent");
                class_2558.class_2559 action = class_2558.class_2559.byName(c.get("action").getAsString());
                if (action != null) click = new class_2558(action, c.get("value").getAsString());
            }
            class_2568 hover = null;
            if (o.has("hoverEvent")) {
                JsonObject h = o.getAsJsonObject("hoverEvent");
                String action = h.get("action").getAsString();
                JsonElement contents = h.get("contents");
                // Only show_text and show_item are read. A show_entity hover, which the game
                // supports, is dropped and leaves the hover null.
                if ("show_text".equals(action) && contents != null) {
                    hover = new class_2568(class_2568.class_5247.field_24342, method_10872(contents, registries));
                } else if ("show_item".equals(action) && contents != null && contents.isJsonObject()) {
                    JsonObject c = contents.getAsJsonObject();
                    class_2960 id = class_2960.method_12829(c.get("id").getAsString());
                    if (id != null && class_7923.field_41178.method_10250(id)) {
                        int count = c.has("count") ? c.get("count").getAsInt() : 1;
                        class_1799 stack = new class_1799(class_7923.field_41178.method_63535(id), count);
                        hover = new class_2568(class_2568.class_5247.field_24343, new class_2568.class_5249(stack));
                    }
                }
            }
            String insertion = o.has("insertion") ? o.get("insertion").getAsString() : null;
            t.method_10862(new class_2583(st.field_11855, bold, italic, underlined, strike, obf, click, hover, insertion));
            if (o.has("extra")) {
                for (JsonElement e : o.getAsJsonArray("extra")) t.method_10852(method_10872(e, registries));
            }
            return t;
        }

        private static Boolean flag(JsonObject o, String key) {
            return o.has(key) ? o.get(key).getAsBoolean() : null;
        }
    }
}

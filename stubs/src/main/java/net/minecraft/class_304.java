// Stand-in for Minecraft's net.minecraft.client.option.KeyBinding (class_304): translation key, bound key, pressed state and press count.
package net.minecraft;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class class_304 {
    /** Every binding created, by translation key (vanilla ones and the mod's). */
    private static final Map<String, class_304> field_1657 = new LinkedHashMap<>();
    /** Bound key -> bindings on that key; rebuilt by method_1426. */
    private static final Map<class_3675.class_306, List<class_304>> field_1658 = new HashMap<>();

    private final String field_1660;
    private class_3675.class_306 field_1655;
    private boolean field_1653;
    private int field_1661;

    /**
     * The category is ignored in this stub; the game's binding keeps it.
     */
    public class_304(String translationKey, class_3675.class_307 type, int code, String category) {
        this.field_1660 = translationKey;
        this.field_1655 = type.method_1447(code);
        synchronized (class_304.class) {
            field_1657.put(translationKey, this);
            // Every binding on the key is kept here, unlike the game, whose map holds one binding
            // per key, so only the last one registered reacts.
            field_1658.computeIfAbsent(field_1655, k -> new ArrayList<>()).add(this);
        }
    }

    public class_304(String translationKey, int code, String category) {
        this(translationKey, class_3675.class_307.field_1668, code, category);
    }

    /** Host side: the binding with this translation key, or null. */
    public static synchronized class_304 byTranslationKey(String translationKey) {
        return field_1657.get(translationKey);
    }

    /** Host side: every binding, in creation order. */
    public static synchronized List<class_304> all() {
        return Collections.unmodifiableList(new ArrayList<>(field_1657.values()));
    }

    /** Host side: press the binding as a key-down would (held, and one more press for wasPressed), bound or not. */
    public void press() {
        field_1653 = true;
        field_1661++;
    }

    /** Host side: let go of the binding. */
    public void release() {
        field_1653 = false;
    }

    /** onKeyPressed: a key went down; every binding on it counts one press. */
    public static synchronized void method_1420(class_3675.class_306 key) {
        for (class_304 k : field_1658.getOrDefault(key, List.of())) k.field_1661++;
    }

    /** setKeyPressed: a key went down or up; every binding on it is held or not. */
    public static synchronized void method_1416(class_3675.class_306 key, boolean pressed) {
        for (class_304 k : field_1658.getOrDefault(key, List.of())) k.method_23481(pressed);
    }

    /** updateKeysByCode: rebuild the key -> bindings map after bindings were rebound. */
    public static synchronized void method_1426() {
        field_1658.clear();
        for (class_304 k : field_1657.values()) field_1658.computeIfAbsent(k.field_1655, x -> new ArrayList<>()).add(k);
    }

    public boolean method_1415() { return field_1655.equals(class_3675.field_16237); }

    public boolean method_1417(int keyCode, int scanCode) {
        if (keyCode == -1) {
            return field_1655.method_1442() == class_3675.class_307.field_1671 && field_1655.method_1444() == scanCode;
        }
        return field_1655.method_1442() == class_3675.class_307.field_1668 && field_1655.method_1444() == keyCode;
    }

    public boolean method_1433(int button) {
        return field_1655.method_1442() == class_3675.class_307.field_1672 && field_1655.method_1444() == button;
    }

    public void method_1422(class_3675.class_306 key) { this.field_1655 = key; }

    public boolean method_1434() { return field_1653; }

    public void method_23481(boolean pressed) { this.field_1653 = pressed; }

    /** wasPressed: true once per counted press. */
    public boolean method_1436() {
        if (field_1661 == 0) return false;
        field_1661--;
        return true;
    }

    public class_2561 method_16007() { return field_1655.method_27445(); }

    public String method_1431() { return field_1660; }

    public String method_1428() { return field_1655.method_1441(); }
}

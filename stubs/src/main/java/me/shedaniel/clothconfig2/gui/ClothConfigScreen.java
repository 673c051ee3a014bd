// Replaces Cloth Config's settings screen: category tabs, rows of label and value, Save and Cancel; plain drawing.
package me.shedaniel.clothconfig2.gui;

import java.util.ArrayList;
import java.util.List;

import me.shedaniel.clothconfig2.api.AbstractConfigListEntry;
import me.shedaniel.clothconfig2.api.ConfigCategory;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_327;
import net.minecraft.class_332;
import net.minecraft.class_4185;
import net.minecraft.class_437;

/**
 * Tabs are buttons along the top (wrapping to more lines when they don't fit), the chosen tab's
 * entries are rows below them (label left, value right; a sub-category's entries follow it,
 * indented, while it is expanded), and Cancel and Save sit at the bottom. A click on a row does
 * what the entry does with a click (toggle, step, expand, or select for typing); typed characters
 * and keys go to the row selected for typing. The mouse wheel scrolls the rows.
 */
public class ClothConfigScreen extends class_437 {
    private static final int ROW_HEIGHT = 12;
    private static final int TAB_HEIGHT = 20;
    private static final int KEY_ESCAPE = 256;
    private static final int KEY_ENTER = 257;
    private static final int KEY_KP_ENTER = 335;

    private final class_437 parent;
    private final List<ConfigCategory> categories;
    private final Runnable savingRunnable;
    private int selected;
    private int scroll;
    private int listTop = 30;
    private AbstractConfigListEntry<?> editing;

    public ClothConfigScreen(class_437 parent, class_2561 title, List<ConfigCategory> categories,
                             Runnable savingRunnable) {
        super(title);
        this.parent = parent;
        this.categories = categories;
        this.savingRunnable = savingRunnable;
    }

    private record Row(AbstractConfigListEntry<?> entry, int depth) {}

    // ── layout ───────────────────────────────────────────────────────────

    private class_327 textRenderer() {
        return field_22793 != null ? field_22793 : class_310.method_1551().field_1772;
    }

    private int textWidth(class_2561 text) {
        class_327 tr = textRenderer();
        String s = text.getString();
        return tr != null ? tr.method_1727(s) : s.length() * 6;
    }

    private int listBottom() {
        return field_22790 - 32;
    }

    private int visibleRowCount() {
        return Math.max(1, (listBottom() - listTop) / ROW_HEIGHT);
    }

    @Override
    public void method_25426() {
        int x = 10;
        int y = 20;
        for (int i = 0; i < categories.size(); i++) {
            class_2561 title = categories.get(i).getTitle();
            int w = textWidth(title) + 10;
            if (x > 10 && x + w > field_22789 - 10) {
                x = 10;
                y += TAB_HEIGHT + 2;
            }
            int index = i;
            method_37063(class_4185.method_46430(title, b -> selectCategory(index))
                    .method_46434(x, y, w, TAB_HEIGHT).method_46431());
            x += w + 4;
        }
        listTop = y + TAB_HEIGHT + 16;
        int bottom = field_22790 - 26;
        method_37063(class_4185.method_46430(class_2561.method_43470("Cancel"), b -> cancel())
                .method_46434(field_22789 / 2 - 154, bottom, 150, 20).method_46431());
        method_37063(class_4185.method_46430(class_2561.method_43470("Save"), b -> save())
                .method_46434(field_22789 / 2 + 4, bottom, 150, 20).method_46431());
        scroll = Math.min(scroll, maxScroll());
    }

    private void selectCategory(int index) {
        stopEditing();
        selected = index;
        scroll = 0;
    }

    private List<Row> rows() {
        List<Row> rows = new ArrayList<>();
        if (!categories.isEmpty())
            addRows(rows, categories.get(selected).getEntries(), 0);
        return rows;
    }

    private static void addRows(List<Row> rows, List<AbstractConfigListEntry<?>> entries, int depth) {
        for (AbstractConfigListEntry<?> e : entries) {
            rows.add(new Row(e, depth));
            if (e instanceof me.shedaniel.clothconfig2.gui.entries.SubCategoryListEntry sub && sub.isExpanded())
                addRows(rows, sub.getChildren(), depth + 1);
        }
    }

    private int maxScroll() {
        return Math.max(0, rows().size() - visibleRowCount());
    }

    private Row rowAt(double mouseY) {
        if (mouseY < listTop || mouseY >= listBottom()) return null;
        int index = scroll + (int) ((mouseY - listTop) / ROW_HEIGHT);
        List<Row> rows = rows();
        return index >= 0 && index < rows.size() ? rows.get(index) : null;
    }

    // ── drawing ──────────────────────────────────────────────────────────

    @Override
    public void method_25394(class_332 context, int mouseX, int mouseY, float delta) {
        super.method_25394(context, mouseX, mouseY, delta);
        class_327 tr = textRenderer();
        context.method_27534(tr, field_22785, field_22789 / 2, 6, 0xFFFFFF);
        if (!categories.isEmpty())
            context.method_51439(tr, categories.get(selected).getTitle(), 10, listTop - 12, 0xFFFF55, false);
        List<Row> rows = rows();
        int valueX = field_22789 / 2 + 10;
        int end = Math.min(rows.size(), scroll + visibleRowCount());
        for (int i = scroll; i < end; i++) {
            Row row = rows.get(i);
            int y = listTop + (i - scroll) * ROW_HEIGHT + 2;
            context.method_51439(tr, row.entry().getFieldName(), 20 + row.depth() * 12, y, 0xFFFFFF, false);
            class_2561 value = row.entry().getValueText();
            if (value != null)
                context.method_51439(tr, value, valueX, y, row.entry() == editing ? 0xFFFF55 : 0xAAAAAA, false);
        }
        Row hovered = rowAt(mouseY);
        if (hovered != null && !hovered.entry().getTooltip().isEmpty())
            context.method_51434(tr, hovered.entry().getTooltip(), mouseX, mouseY);
    }

    // ── input ────────────────────────────────────────────────────────────

    @Override
    public boolean method_25402(double mouseX, double mouseY, int button) {
        if (super.method_25402(mouseX, mouseY, button)) return true;
        Row row = rowAt(mouseY);
        if (row == null) {
            stopEditing();
            return false;
        }
        if (editing != row.entry()) stopEditing();
        editing = row.entry().click() ? row.entry() : null;
        scroll = Math.min(scroll, maxScroll());
        return true;
    }

    @Override
    public boolean method_25401(double mouseX, double mouseY, double horizontal, double vertical) {
        if (vertical != 0) scroll = Math.max(0, Math.min(maxScroll(), scroll - (int) Math.signum(vertical)));
        return true;
    }

    @Override
    public boolean method_25400(char chr, int modifiers) {
        if (editing != null) return editing.charTyped(chr);
        return super.method_25400(chr, modifiers);
    }

    @Override
    public boolean method_25404(int keyCode, int scanCode, int modifiers) {
        if (editing != null) {
            if (keyCode == KEY_ENTER || keyCode == KEY_KP_ENTER || keyCode == KEY_ESCAPE) {
                stopEditing();
                return true;
            }
            if (editing.keyPressed(keyCode)) return true;
        }
        if (keyCode == KEY_ESCAPE) {
            cancel();
            return true;
        }
        return super.method_25404(keyCode, scanCode, modifiers);
    }

    private void stopEditing() {
        if (editing != null) editing.stopEditing();
        editing = null;
    }

    // ── save / cancel ────────────────────────────────────────────────────

    /** The Save button: every entry's save consumer (tab order, then entry order), the saving runnable, back to the parent. */
    public void save() {
        stopEditing();
        for (ConfigCategory category : categories)
            for (AbstractConfigListEntry<?> entry : category.getEntries())
                entry.save();
        if (savingRunnable != null) savingRunnable.run();
        class_310.method_1551().method_1507(parent);
    }

    /** The Cancel button: back to the parent, nothing saved. */
    public void cancel() {
        stopEditing();
        class_310.method_1551().method_1507(parent);
    }

    @Override
    public void method_25419() {
        cancel();
    }

    // ── lookup for a caller driving the screen ───────────────────────────

    /** The first entry (in any tab, sub-categories included) whose label reads {@code label}, or null. */
    public AbstractConfigListEntry<?> findEntry(String label) {
        for (ConfigCategory category : categories) {
            AbstractConfigListEntry<?> found = find(category.getEntries(), label);
            if (found != null) return found;
        }
        return null;
    }

    private static AbstractConfigListEntry<?> find(List<AbstractConfigListEntry<?>> entries, String label) {
        for (AbstractConfigListEntry<?> e : entries) {
            if (e.getFieldName().getString().equals(label)) return e;
            AbstractConfigListEntry<?> inner = find(e.getChildren(), label);
            if (inner != null) return inner;
        }
        return null;
    }

    /**
     * Brings an entry on screen as a user would: selects its tab, expands the sub-category holding
     * it and scrolls it into view. Returns the y of its row's middle, for a click at any x; -1 when
     * the entry is not on this screen.
     */
    public int showEntry(AbstractConfigListEntry<?> entry) {
        for (int c = 0; c < categories.size(); c++) {
            List<AbstractConfigListEntry<?>> path = new ArrayList<>();
            if (!pathTo(categories.get(c).getEntries(), entry, path)) continue;
            if (c != selected) selectCategory(c);
            for (AbstractConfigListEntry<?> p : path)
                if (p instanceof me.shedaniel.clothconfig2.gui.entries.SubCategoryListEntry sub) sub.setExpanded(true);
            List<Row> rows = rows();
            int index = 0;
            while (rows.get(index).entry() != entry) index++;
            if (index < scroll || index >= scroll + visibleRowCount())
                scroll = Math.min(index, maxScroll());
            return listTop + (index - scroll) * ROW_HEIGHT + ROW_HEIGHT / 2;
        }
        return -1;
    }

    private static boolean pathTo(List<AbstractConfigListEntry<?>> entries, AbstractConfigListEntry<?> target,
                                  List<AbstractConfigListEntry<?>> path) {
        for (AbstractConfigListEntry<?> e : entries) {
            if (e == target) return true;
            path.add(e);
            if (pathTo(e.getChildren(), target, path)) return true;
            path.remove(path.size() - 1);
        }
        return false;
    }
}

package cody.bgplus.client.tooltips;

import cody.bgplus.client.ServerGuard;
import cody.bgplus.client.config.ModConfig;

import dev.bnjc.bglib.BGIData;
import dev.bnjc.bglib.BGIParseResult;
import dev.bnjc.bglib.BGIParser;
import dev.bnjc.bglib.stream.object.AbilityStreamObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_10192;
import net.minecraft.class_124;
import net.minecraft.class_1304;
import net.minecraft.class_1799;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_9334;

import org.jetbrains.annotations.Nullable;

/**
 * Gear compare: while Alt is held, the hovered item's stats and ability modifiers against the
 * pinned item, else the equipped piece it would replace (weapons against the main hand).
 */
@Environment(EnvType.CLIENT)
public final class TooltipCompare {
    private TooltipCompare() {}

    /** A copy of the item pinned with the pin key; null when nothing is pinned. */
    private static class_1799 pinned = null;

    /** Pins a copy of the stack; the pinned item again unpins. Confirmed on the action bar. */
    public static void togglePin(class_1799 stack) {
        // Equality here means the same item with the same components, so pinning an equal stack
        // again unpins it.
        boolean unpin = pinned != null && class_1799.method_31577(pinned, stack);
        // A copy is pinned, so later changes to the hovered stack do not alter the reference.
        pinned = unpin ? null : stack.method_7972();
        class_310 mc = class_310.method_1551();
        if (mc.field_1724 != null) mc.field_1724.method_7353(class_2561.method_43470(unpin
                ? "§e[Blockgame+] Compare pin cleared"
                : "§e[Blockgame+] Pinned §f" + stack.method_7964().getString() + "§e for compare"), true);
    }

    /**
     * "Compare vs ..." then one row per stat or ability modifier on either item: the hovered
     * value and the delta, green ▲ when the hovered item wins, red ▼ when it loses. Null when
     * compare is off, Alt is up, either item has no stamp, or there is nothing else to compare to.
     */
    @Nullable
    public static List<class_2561> buildPanel(class_1799 stack) {
        if (!ModConfig.get().tooltipCompareEnabled || !ItemTooltips.modHeld(ModConfig.TooltipKey.ALT)) return null;
        if (!ServerGuard.isAllowed()) return null;
        class_310 mc = class_310.method_1551();
        if (mc.field_1724 == null) return null;
        Map<String, Row> mine = rows(stack);
        if (mine == null) return null;
        class_1799 ref = pinned;
        if (ref == null) {
            // The equippable component names the slot the item would go in. Items without one are
            // compared against the main hand.
            class_10192 eq = stack.method_57824(class_9334.field_54196);
            ref = mc.field_1724.method_6118(eq != null ? eq.comp_3174() : class_1304.field_6173);
        }
        // No panel when the reference is the hovered stack itself or an equal one, because every
        // delta would be zero.
        if (ref == null || ref.method_7960() || ref == stack || class_1799.method_31577(ref, stack)) return null;
        Map<String, Row> theirs = rows(ref);
        if (theirs == null) return null;

        List<class_2561> panel = new ArrayList<>();
        panel.add(class_2561.method_43470("Compare vs " + ref.method_7964().getString() + (ref == pinned ? " (pinned)" : ""))
                .method_27692(class_124.field_1065).method_27694(s -> s.method_10978(false)));
        // The keys are the union of both sides, the hovered item's order first. A key missing on
        // one side counts as 0: hovered 5.00 against nothing shows ▲ +5.00.
        Set<String> keys = new LinkedHashSet<>(mine.keySet());
        keys.addAll(theirs.keySet());
        for (String key : keys) {
            Row a = mine.get(key), b = theirs.get(key);
            // The label and suffix come from whichever side has the row.
            Row r = a != null ? a : b;
            double va = a == null ? 0 : a.value(), delta = va - (b == null ? 0 : b.value());
            // Cooldown and cost modifiers are better when lower.
            boolean wins = ItemTooltips.lowerIsBetterKey(key) ? delta < 0 : delta > 0;
            class_2561 d = delta == 0 ? class_2561.method_43470("  =").method_27692(class_124.field_1063)
                    : class_2561.method_43470(String.format(Locale.ROOT, "  %s %+.2f%s", wins ? "\u25b2" : "\u25bc", delta, r.suffix()))
                            .method_27692(wins ? class_124.field_1060 : class_124.field_1061);
            panel.add(class_2561.method_43470(" " + r.label() + ": ").method_27692(class_124.field_1080)
                    .method_10852(class_2561.method_43470(String.format(Locale.ROOT, "%.2f%s", va, r.suffix())).method_27692(class_124.field_1068))
                    .method_10852(d).method_27694(s -> s.method_10978(false)));
        }
        return panel;
    }

    private record Row(String label, double value, String suffix) {}

    /** Converted stat totals and ability modifiers by key; null when the stack has no stamp. */
    @Nullable
    private static Map<String, Row> rows(class_1799 stack) {
        if (!(BGIParser.parse(stack) instanceof BGIParseResult.BGIParseSuccess<BGIData> ok)) return null;
        Map<String, Row> out = new LinkedHashMap<>();
        for (ItemTooltips.StatObs so : ItemTooltips.extractStats(ok.getValue()))
            out.put(so.def().name, new Row(so.def().statNameRaw, TooltipStats.convert(so.def().name, so.total()),
                    TooltipStats.suffix(so.def())));
        AbilityStreamObject aso = ItemTooltips.abilityInfoPublic(ok.getValue());
        if (aso != null) for (AbilityStreamObject.Ability a : aso.getAbilities())
            for (AbilityStreamObject.Modifier m : a.modifiers())
                out.put("ABIL:" + a.id() + ":" + m.name(), new Row(m.name(), m.value(), ""));
        return out;
    }
}

package cody.bgplus.client.gui;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_327;
import net.minecraft.class_332;
import net.minecraft.class_4185;

/**
 * A button drawn flat in the custom screens' palette instead of the vanilla texture. The label
 * keeps its own § colours; an inactive button is dimmed and does not react.
 */
@Environment(EnvType.CLIENT)
public class FlatButton extends class_4185 {

    public FlatButton(int x, int y, int w, int h, class_2561 label, class_4185.class_4241 onPress) {
        super(x, y, w, h, label, onPress, field_40754);
    }

    @Override
    public void method_48579(class_332 g, int mouseX, int mouseY, float delta) {
        int x = method_46426(), y = method_46427(), w = method_25368(), h = method_25364();
        // Hover is taken from the mouse position; an inactive button never shows it.
        boolean hover = field_22763 && mouseX >= x && mouseX < x + w && mouseY >= y && mouseY < y + h;
        g.method_25294(x, y, x + w, y + h, hover ? 0xFF2A2A34 : 0xFF1B1B24);
        g.method_49601(x, y, w, h, 0xFF33333E);
        class_327 font = class_310.method_1551().field_1772;
        // An inactive button is dimmed first, whatever the hover state.
        int color = !field_22763 ? 0xFF6A6E7A : hover ? 0xFFFFFFFF : 0xFFE8E8EE;
        // Centres the text vertically: with h 18 and a font height of 9, (18 - 9 + 1) / 2 = 5.
        g.method_27534(font, method_25369(), x + w / 2, y + (h - font.field_2000 + 1) / 2, color);
    }
}

// Stand-in for Minecraft's net.minecraft.client.option.GameOptions (class_315): GUI scale, hidden HUD, lightning option and the vanilla use key.
package net.minecraft;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

public class class_315 {
    /** hudHidden (F1). */
    public boolean field_1842;
    /** guiScale: 0 = auto. */
    public final class_7172<Integer> field_1868 = new class_7172<>("guiScale", 0);
    private final class_7172<Boolean> field_37877 = new class_7172<>("hideLightningFlashes", false);
    /** useKey: right mouse button. */
    public final class_304 field_1904 = new class_304("key.use", class_3675.class_307.field_1672, 1, "key.categories.gameplay");

    public class_7172<Boolean> method_41784() { return field_37877; }

    /** write: options.txt in the game dir (system property bgplus.gameDir, default "run"), with the GUI scale and every key binding. */
    public void method_1640() {
        // Only these options are written here; the game's file holds every option.
        List<String> lines = new ArrayList<>();
        lines.add("guiScale:" + field_1868.method_41753());
        lines.add("hideLightningFlashes:" + field_37877.method_41753());
        for (class_304 k : class_304.all()) lines.add("key_" + k.method_1431() + ":" + k.method_1428());
        Path file = Path.of(System.getProperty("bgplus.gameDir", "run"), "options.txt");
        try {
            Files.createDirectories(file.getParent());
            Files.write(file, lines, StandardCharsets.UTF_8);
        } catch (IOException e) {
            org.slf4j.LoggerFactory.getLogger("Minecraft").warn("Failed to save options", e);
        }
    }
}

package cody.bgplus.client.features;

import cody.bgplus.client.config.ModConfig;
import cody.bgplus.client.endflash.IrisCompat;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Properties;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import me.shedaniel.autoconfig.AutoConfig;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.command.v2.FabricClientCommandSource;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_2561;

/**
 * Makes Iris shader packs use your configured sky.
 *
 * "Apply" does NOT touch your real pack. It builds "<pack> (BG+ Sky)" (a copy with a generated
 * dimension.properties), records the source pack, and selects the copy through Iris's API. If that
 * isn't available, it writes the copy into iris.properties so it can be selected in Video Settings.
 * When your sky changes, run apply again; the copy is refreshed from the original pack.
 */
@Environment(EnvType.CLIENT)
public final class ShaderSkySwap {
    private ShaderSkySwap() {}

    private static final String SUFFIX = " (BG+ Sky)";

    public static int apply(FabricClientCommandSource src) {
        var cfg = cody.bgplus.client.config.ModConfig.get();
        if (!cfg.cosmeticSkyEnabled || cfg.cosmeticSkyMap.isEmpty()) {
            src.sendError(class_2561.method_43470("Set a sky first, e.g. /bgplus cosmetic sky end"));
            return 0;
        }
        if (!cfg.cosmeticSkyShaderRemap) {
            src.sendError(class_2561.method_43470("Shader Sky Swap is off (Settings > Cosmetic)."));
            return 0;
        }
        Path gameDir = FabricLoader.getInstance().getGameDir();
        Path irisProps = gameDir.resolve("config").resolve("iris.properties");
        Path packsDir = gameDir.resolve("shaderpacks");
        if (!Files.exists(irisProps) || !Files.isDirectory(packsDir)) {
            src.sendError(class_2561.method_43470("No Iris shaderpacks found (is Iris installed?)."));
            return 0;
        }

        Properties iris = new Properties();
        try (InputStream in = Files.newInputStream(irisProps)) { iris.load(in); }
        catch (IOException e) { src.sendError(class_2561.method_43470("Couldn't read iris.properties.")); return 0; }

        String current = iris.getProperty("shaderPack", "").trim();
        if (current.isEmpty()) {
            src.sendError(class_2561.method_43470("Select a shader pack in Video Settings first, then run apply."));
            return 0;
        }

        // Resolve the ORIGINAL pack: if currently on a "(BG+ Sky)" copy, use its recorded source
        // (else strip the suffix and fall back if it's gone) — so re-applying always rebuilds from
        // your real pack, never the clone. Otherwise currently on the original -> use it.
        String source;
        // A name ending in the suffix is treated as a generated copy, so a real pack whose own
        // name ends in " (BG+ Sky)" is handled as a copy too.
        if (current.endsWith(SUFFIX)) {
            source = cfg.cosmeticSkyShaderSource;
            // The recorded source wins only while it still exists on disk; otherwise the copy's
            // own name, minus the suffix, is tried first as a folder and then as a .zip.
            if (source == null || source.isEmpty() || !Files.exists(packsDir.resolve(source))) {
                String base = current.substring(0, current.length() - SUFFIX.length());
                if (Files.exists(packsDir.resolve(base)))               source = base;
                else if (Files.exists(packsDir.resolve(base + ".zip"))) source = base + ".zip";
                else {
                    src.sendError(class_2561.method_43470("You're on a '" + SUFFIX.trim()
                            + "' copy whose original is gone. Select a real shader pack in Video Settings, then run apply."));
                    return 0;
                }
            }
        } else {
            source = current;
        }
        Path sourcePath = packsDir.resolve(source);
        if (!Files.exists(sourcePath)) { src.sendError(class_2561.method_43470("Shader pack not found: " + source)); return 0; }

        // The copy is always a folder, so a zipped source loses its extension: "Foo.zip" gives
        // "Foo (BG+ Sky)".
        String variant = stripZip(source) + SUFFIX;
        Path variantPath = packsDir.resolve(variant);
        String dimProps = buildDimProps(cfg);
        // The fingerprint is "mtime_size", so the key reads like "Foo.zip|1700000000000_52341";
        // the sky hash is appended after a further "|".
        String srcFp = source + "|" + fingerprint(sourcePath);
        // Variant content depends on BOTH the source pack and your sky -> key on both.
        String wantSig = srcFp + "|" + Integer.toHexString(dimProps.hashCode());

        // Build/refresh the "(BG+ Sky)" copy. Cheap path: if ONLY your sky changed (same source pack)
        // and the variant is already a folder, just rewrite dimension.properties in place.
        // Otherwise (new source pack / missing variant) rebuild it from scratch.
        try {
            String haveSig = readSig(variantPath);
            if (!wantSig.equals(haveSig)) {
                // Compares against srcFp plus "|" so a source whose key is a prefix of another's
                // is not taken as unchanged.
                boolean sourceUnchanged = haveSig != null && haveSig.startsWith(srcFp + "|");
                // The in-place rewrite needs an existing folder; a stray file at the variant path
                // falls through to a full rebuild.
                if (Files.isDirectory(variantPath) && sourceUnchanged) {
                    writeDimProps(variantPath, dimProps); // fast: only dimension.properties is rewritten
                } else {
                    // Deleting first keeps files removed from the source pack from surviving in
                    // the copy.
                    if (Files.exists(variantPath)) deleteRec(variantPath);
                    if (Files.isDirectory(sourcePath)) copyDir(sourcePath, variantPath);
                    else extractZip(sourcePath, variantPath);
                    writeDimProps(variantPath, dimProps);
                }
                // The signature is written last, so a build that throws leaves the old or missing
                // signature and the next apply rebuilds.
                writeSig(variantPath, wantSig);
            }
        } catch (Exception e) {
            src.sendError(class_2561.method_43470("Couldn't build the sky pack: " + e.getMessage()));
            return 0;
        }

        // Saved only after a successful build, so a failed apply keeps the previous source.
        cfg.cosmeticSkyShaderSource = source; // our source for future re-applies
        AutoConfig.getConfigHolder(ModConfig.class).save();

        // Switch into the "(BG+ Sky)" copy through Iris's own API.
        if (IrisCompat.reloadWithPack(variant)) {
            src.sendFeedback(class_2561.method_43470("§a[Blockgame+] Applied your sky to the shader pack. ✨"));
        } else {
            // Fallback (Iris API unavailable): write iris.properties so it's ready, then the user
            // selects it in Video Settings > Shader Packs.
            iris.setProperty("shaderPack", variant);
            iris.setProperty("enableShaders", "true");
            try (OutputStream out = Files.newOutputStream(irisProps)) {
                iris.store(out, "Blockgame+ Sky Swap");
            } catch (IOException ignored) { }
            src.sendFeedback(class_2561.method_43470("§a[Blockgame+] Sky pack ready: §f" + variant
                    + "§a.\n§7Open Video Settings > Shader Packs and select it to apply."));
        }
        return 1;
    }

    /** Writes the generated dimension.properties into the pack's {@code shaders/} folder. */
    private static void writeDimProps(Path variant, String props) throws IOException {
        Path shaders = findShadersDir(variant);
        Files.writeString(shaders.resolve("dimension.properties"), props);
    }

    /** Actual home of the pack's {@code shaders/} folder (handles a wrapper subfolder). Falls back to
     *  {@code <variant>/shaders} if none is found. */
    private static Path findShadersDir(Path variant) throws IOException {
        Path direct = variant.resolve("shaders");
        // The world1 check is implied by the second test; either way a direct shaders folder is
        // used before any search.
        if (Files.isDirectory(direct.resolve("world1")) || Files.isDirectory(direct)) return direct;
        // Depth 3 covers a pack wrapped in one or two extra folders; the first match in walk order
        // wins, and the default path is returned even if it does not exist, so the write then
        // fails.
        try (var walk = Files.walk(variant, 3)) {
            return walk.filter(p -> Files.isDirectory(p) && "shaders".equals(p.getFileName().toString()))
                    .findFirst().orElse(direct);
        }
    }

    /** Maps each configured dimension id (entries of the form "dimension TYPE") onto the pack's
     *  overworld, End or Nether world folder, alongside the vanilla ids. */
    private static String buildDimProps(cody.bgplus.client.config.ModConfig cfg) {
        // Each list starts with the vanilla id so Iris still maps the standard dimensions when the
        // config adds none for that type.
        List<String> end = new ArrayList<>(), nether = new ArrayList<>(), over = new ArrayList<>();
        end.add("minecraft:the_end"); nether.add("minecraft:the_nether"); over.add("minecraft:overworld");
        for (String e : cfg.cosmeticSkyMap) {
            // Splitting at the last space lets the dimension part contain spaces; an entry with no
            // space or a leading space is skipped, and an unknown type is ignored.
            int sp = e.lastIndexOf(' ');
            if (sp <= 0) continue;
            String dim = e.substring(0, sp).trim();
            String type = e.substring(sp + 1).trim();
            // Type names match case-insensitively, and a repeated id is added once.
            if (type.equalsIgnoreCase("END"))           { if (!end.contains(dim)) end.add(dim); }
            else if (type.equalsIgnoreCase("NETHER"))    { if (!nether.contains(dim)) nether.add(dim); }
            else if (type.equalsIgnoreCase("OVERWORLD")) { if (!over.contains(dim)) over.add(dim); }
        }

        return """
                # Generated by Blockgame+ Sky Swap - re-apply to regenerate.
                dimension.world0 = %s
                dimension.world1 = %s
                dimension.world-1 = %s
                """.formatted(String.join(" ", over), String.join(" ", end), String.join(" ", nether));
    }

    // ---------------- fingerprints + signature ----------------

    private static String stripZip(String name) {
        // The case-insensitive test removes ".ZIP" as well; the 4 is the length of ".zip".
        return name.toLowerCase(java.util.Locale.ROOT).endsWith(".zip") ? name.substring(0, name.length() - 4) : name;
    }

    private static String fingerprint(Path p) {
        try {
            if (Files.isDirectory(p)) {
                // acc[0] is the newest file mtime and acc[1] the total size; an array lets the
                // lambda update them.
                long[] acc = {0, 0};
                try (var w = Files.walk(p)) {
                    w.filter(Files::isRegularFile).forEach(f -> {
                        // A file that cannot be read is left out of the fingerprint rather than
                        // failing it.
                        try { acc[0] = Math.max(acc[0], Files.getLastModifiedTime(f).toMillis()); acc[1] += Files.size(f); }
                        catch (IOException ignored) { }
                    });
                }
                return acc[0] + "_" + acc[1];
            }
            // For a zip the fingerprint is that file's own mtime and size.
            return Files.getLastModifiedTime(p).toMillis() + "_" + Files.size(p);
        } catch (IOException e) { return "0_0"; }
    }

    private static String readSig(Path variant) {
        // Null means no signature, which always forces a build or refresh.
        try { Path s = variant.resolve("bgplus-sky.txt"); return Files.exists(s) ? Files.readString(s).trim() : null; }
        catch (IOException e) { return null; }
    }

    private static void writeSig(Path variant, String sig) throws IOException {
        Files.writeString(variant.resolve("bgplus-sky.txt"), sig);
    }

    // ---------------- file ops ----------------

    private static void copyDir(Path from, Path to) throws IOException {
        try (var walk = Files.walk(from)) {
            for (Path p : (Iterable<Path>) walk::iterator) {
                // Going through toString lets the relative path be resolved against a target on
                // another file system.
                Path dest = to.resolve(from.relativize(p).toString());
                if (Files.isDirectory(p)) Files.createDirectories(dest);
                else { Files.createDirectories(dest.getParent()); Files.copy(p, dest, StandardCopyOption.REPLACE_EXISTING); }
            }
        }
    }

    private static void extractZip(Path zip, Path to) throws IOException {
        Files.createDirectories(to);
        try (ZipInputStream zin = new ZipInputStream(Files.newInputStream(zip))) {
            ZipEntry e;
            while ((e = zin.getNextEntry()) != null) {
                // normalize plus the startsWith test skips entries whose names would land outside
                // the target folder.
                Path dest = to.resolve(e.getName()).normalize();
                if (!dest.startsWith(to)) continue;
                if (e.isDirectory()) Files.createDirectories(dest);
                else { Files.createDirectories(dest.getParent()); Files.copy(zin, dest, StandardCopyOption.REPLACE_EXISTING); }
                zin.closeEntry();
            }
        }
    }

    private static void deleteRec(Path p) throws IOException {
        if (!Files.exists(p)) return;
        // Reverse path order deletes children before their parent folders; single delete failures
        // are ignored, so a partial tree can remain.
        try (var walk = Files.walk(p)) { walk.sorted(Comparator.reverseOrder()).forEach(f -> { try { Files.delete(f); } catch (IOException ignored) { } }); }
    }
}

package cody.bgplus.client.media;

import cody.bgplus.client.NetGuard;

import java.awt.AlphaComposite;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.metadata.IIOMetadata;
import javax.imageio.stream.ImageInputStream;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_1011;
import net.minecraft.class_1043;
import net.minecraft.class_2960;
import net.minecraft.class_310;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Node;

/**
 * Loads remote animated GIFs (and static images) and plays them by registering
 * a new dynamic texture for the current frame under a fixed identifier on the
 * caller's thread (the render thread), closing the previous frame's texture.
 *
 * <p>GIFs are decoded frame-by-frame with the JDK's {@code ImageIO} GIF reader,
 * composited onto a full-size canvas honouring each frame's disposal method, so
 * partial/transparent frames and clearing are handled correctly. Files are read
 * from the on-disk cache first, downloaded if missing, and decoded on one daemon
 * thread. A failed load is recorded so it is not retried.</p>
 */
@Environment(EnvType.CLIENT)
public final class GifTextures {
    private GifTextures() {}
    private static final Logger LOG = LoggerFactory.getLogger("Blockgame+/GifTextures");

    /** Max cached GIFs before old ones are evicted (each holds a live texture + PNG frames). */
    private static final int LRU_CAP = 32;

    /** The texture to render this frame, plus the gif's PIXEL size (so callers
     *  can compute a stable, aspect-correct on-screen size independent of frame). */
    @Environment(EnvType.CLIENT) public record Tex(class_2960 rl, int w, int h) {}

    @Environment(EnvType.CLIENT) private static final class Media {
        volatile boolean ready = false;
        volatile boolean animated = false;
        volatile List<byte[]> framePng;
        volatile int[] delays;
        volatile long total = 1;
        volatile long lastAccess;          // LRU eviction
        // GL state — touched ONLY on the render thread.
        class_2960 arl; class_1043 cur; int curIdx = -1; long start; int w, h;
    }

    private static final Map<String, Media> CACHE = new ConcurrentHashMap<>();
    private static final Map<String, Boolean> FAILED = new ConcurrentHashMap<>();
    private static final ExecutorService DECODE = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "bgplus-gif-textures"); t.setDaemon(true); return t;
    });

    /**
     * Returns the GIF's current frame texture + pixel size, or {@code null} if not
     * ready/failed. Call from the render thread — this swaps the texture frame.
     * Kicks off an async decode for unknown paths. The returned size lets callers
     * size the quad by the GIF's intrinsic aspect ratio, so it never squashes.
     */
    public static Tex get(String base, String path) {
        if (base == null || base.isBlank() || path == null || path.isBlank()) return null;
        if (FAILED.containsKey(path)) return null;
        Media m = CACHE.get(path);
        if (m == null) {
            m = new Media();
            m.lastAccess = System.currentTimeMillis();
            // The placeholder goes into the map before the decode is submitted, so repeat calls
            // while loading return null without submitting again.
            CACHE.put(path, m);
            final Media fm = m; final String b = base.trim();
            DECODE.submit(() -> load(b, path, fm));
            return null;
        }
        m.lastAccess = System.currentTimeMillis();
        if (!m.ready) return null;
        // A ready entry with no frames is a failed load. Later calls stop at the FAILED check.
        if (m.framePng == null || m.framePng.isEmpty()) { FAILED.put(path, true); return null; }
        long now = System.currentTimeMillis();
        // On first display the clock starts now, so the animation begins at frame 0. A frame that
        // failed to show leaves curIdx at -1 and is retried on the next call.
        if (m.arl == null || m.curIdx < 0) {
            if (m.arl == null) m.arl = rlFor(path);
            m.start = now;
            showFrame(m, 0);
            // Eviction is only checked when an entry is first shown.
            maybeEvict(); // bound memory: drop the least-recently-used GIF
        } else if (m.animated) {
            int idx = frameIndex(m, now);
            if (idx != m.curIdx) showFrame(m, idx);
        }
        return m.arl == null ? null : new Tex(m.arl, m.w, m.h);
    }

    public static boolean failed(String path) { return path != null && FAILED.containsKey(path); }

    private static void load(String base, String path, Media m) {
        try {
            byte[] bytes = readBytes(base, path);
            if (bytes == null) { m.framePng = List.of(); return; }
            // A path counts as a GIF if it contains ".gif" anywhere, in any case. Otherwise the
            // raw bytes are shown as one frame.
            if (path.toLowerCase(Locale.ROOT).contains(".gif")) {
                Frames f = decodeGif(bytes);
                long tot = 0;
                for (int d : f.delays) tot += d;
                m.animated = true; m.framePng = f.png; m.delays = f.delays;
                m.total = Math.max(1, tot);
            } else {
                // Static image: single frame, no animation.
                m.animated = false; m.framePng = List.of(bytes);
                m.delays = new int[] { 100 }; m.total = 1;
            }
        } catch (Exception e) {
            LOG.warn("gif load failed: {}", path, e);
            m.framePng = List.of();
        } finally {
            // This runs on success, failure and null bytes alike. framePng is always written
            // before ready, so a reader that sees ready also sees the frames.
            m.ready = true; // publish the decoded frames; render thread creates the texture
        }
    }

    private static int frameIndex(Media m, long now) {
        // Elapsed time wraps at the summed delays, then the running sum finds the frame. With
        // delays {100, 50, 200} the total is 350. At 420 ms t is 70, which gives frame 0. At 500
        // ms t is 150, which gives frame 2, because t must be strictly below the running sum.
        long t = (now - m.start) % m.total;
        long acc = 0;
        for (int i = 0; i < m.delays.length; i++) { acc += m.delays[i]; if (t < acc) return i; }
        return m.delays.length - 1;
    }

    /** Register frame {@code idx} as the texture and close the previous one. Render thread only. */
    private static void showFrame(Media m, int idx) {
        try {
            class_1011 img = class_1011.method_49277(m.framePng.get(idx));
            class_1043 tex = new class_1043(img);
            // The new texture is registered under the same identifier before the old one is
            // closed.
            class_310.method_1551().method_1531().method_4616(m.arl, tex);
            class_1043 old = m.cur;
            m.cur = tex; m.curIdx = idx; m.w = img.method_4307(); m.h = img.method_4323();
            if (old != null) try { old.close(); } catch (Exception ignored) {}
        } catch (Exception ignored) {}
    }

    /** Drop the least-recently-used {@link Media} (and free its GL texture) when over the cap. */
    private static void maybeEvict() {
        if (CACHE.size() <= LRU_CAP) return;
        String oldestKey = null; long oldest = Long.MAX_VALUE;
        for (Map.Entry<String, Media> e : CACHE.entrySet()) {
            long la = e.getValue().lastAccess;
            if (la < oldest) { oldest = la; oldestKey = e.getKey(); }
        }
        if (oldestKey == null) return;
        Media m = CACHE.remove(oldestKey);
        if (m != null && m.cur != null) {
            final class_1043 old = m.cur; m.cur = null;
            // The texture close is handed to the client's execute, since eviction may be reached
            // off the render thread.
            class_310.method_1551().execute(() -> { try { old.close(); } catch (Exception ignored) {} });
        }
    }

    // ── load / cache / decode ────────────────────────────────────────────
    private static class_2960 rlFor(String path) {
        // The path is lowercased, other characters become "_", and leading slashes are dropped.
        // For example, "/Emotes/Party Parrot.GIF" becomes bgplus:gif/emotes/party_parrot.gif.
        return class_2960.method_60655("bgplus", "gif/" + path.toLowerCase(Locale.ROOT)
                .replaceAll("[^a-z0-9_./-]", "_").replaceAll("^/+", ""));
    }

    private static byte[] readBytes(String base, String path) {
        Path cacheDir = FabricLoader.getInstance().getGameDir().resolve("bgplus").resolve("gif-webcache");
        // Slashes are replaced here too, so nested paths map to one flat file name in the cache
        // directory.
        String safe = path.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9_.-]", "_");
        Path cache = cacheDir.resolve(safe);
        // A read error falls through to a download.
        try { if (Files.isRegularFile(cache)) return Files.readAllBytes(cache); } catch (Exception ignored) {}
        // Offline: don't attempt a download.
        if (!NetGuard.online()) return null;
        // The URL is base and path joined with no separator added.
        byte[] bytes = download(base + path);
        if (bytes == null) return null;
        // A failed cache write is ignored and the downloaded bytes are still used.
        try { Files.createDirectories(cacheDir); Files.write(cache, bytes); } catch (Exception ignored) {}
        return bytes;
    }

    private static byte[] download(String url) {
        try {
            HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
            c.setRequestProperty("User-Agent", "BlockgamePlus");
            c.setConnectTimeout(8000); c.setReadTimeout(20000);
            // Any status other than 200 yields null.
            if (c.getResponseCode() != 200) { c.disconnect(); return null; }
            try (InputStream in = c.getInputStream()) { return in.readAllBytes(); } finally { c.disconnect(); }
        } catch (Exception e) { return null; }
    }

    /** Decoded GIF: per-frame composited PNG bytes + per-frame delay (ms). */
    @Environment(EnvType.CLIENT) private record Frames(List<byte[]> png, int[] delays, int w, int h) {}

    private static Frames decodeGif(byte[] data) throws Exception {
        try (ImageInputStream iis = ImageIO.createImageInputStream(new ByteArrayInputStream(data))) {
            Iterator<ImageReader> readers = ImageIO.getImageReaders(iis);
            if (!readers.hasNext()) throw new Exception("no gif reader");
            ImageReader reader = readers.next();
            // Forward-only seeking is off because getNumImages(true) has to search the whole
            // stream.
            reader.setInput(iis, false, false);
            int count = reader.getNumImages(true);
            int width = -1, height = -1;
            try {
                IIOMetadata sm = reader.getStreamMetadata();
                if (sm != null) {
                    Node lsd = child(sm.getAsTree(sm.getNativeMetadataFormatName()), "LogicalScreenDescriptor");
                    if (lsd != null) { width = attrInt(lsd, "logicalScreenWidth", -1); height = attrInt(lsd, "logicalScreenHeight", -1); }
                }
            } catch (Exception ignored) {}
            // Without a usable logical screen size, the first frame's size becomes the canvas
            // size.
            if (width <= 0 || height <= 0) { width = reader.getWidth(0); height = reader.getHeight(0); }

            BufferedImage canvas = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
            Graphics2D g = canvas.createGraphics();
            List<byte[]> frames = new ArrayList<>(count);
            int[] delays = new int[count];
            BufferedImage saved = null;
            String prevDisposal = "none"; int prevX = 0, prevY = 0, prevW = 0, prevH = 0;

            for (int i = 0; i < count; i++) {
                BufferedImage frame = reader.read(i);
                IIOMetadata md = reader.getImageMetadata(i);
                Node tree = md.getAsTree(md.getNativeMetadataFormatName());
                Node desc = child(tree, "ImageDescriptor");
                int x = attrInt(desc, "imageLeftPosition", 0);
                int y = attrInt(desc, "imageTopPosition", 0);
                Node gce = child(tree, "GraphicControlExtension");
                int delay = 100; String disposal = "none";
                // The GIF delayTime is in hundredths of a second, so ×10 gives milliseconds. A
                // missing extension or a zero delay falls back to 100 ms.
                if (gce != null) { delay = attrInt(gce, "delayTime", 10) * 10; disposal = attrStr(gce, "disposalMethod", "none"); }
                if (delay <= 0) delay = 100;

                // Apply the PREVIOUS frame's disposal before drawing this frame.
                if ("restoreToPrevious".equals(prevDisposal) && saved != null) {
                    // The canvas object is replaced here, so the old Graphics2D must be disposed
                    // and a new one made for it.
                    g.dispose(); canvas = deepCopy(saved); g = canvas.createGraphics();
                } else if ("restoreToBackgroundColor".equals(prevDisposal)) {
                    g.setComposite(AlphaComposite.Clear);
                    // Background disposal clears the previous frame's rectangle to transparent and
                    // then returns to SrcOver.
                    g.fillRect(prevX, prevY, prevW, prevH);
                    g.setComposite(AlphaComposite.SrcOver);
                }
                // Snapshot BEFORE drawing if THIS frame is restoreToPrevious.
                if ("restoreToPrevious".equals(disposal)) saved = deepCopy(canvas);

                g.drawImage(frame, x, y, null); // SrcOver composites with alpha
                frames.add(toPng(canvas));
                // Delays are floored at 20 ms, so a delayTime of 1 (10 ms) plays for 20 ms. This
                // also keeps the total above zero.
                delays[i] = Math.max(20, delay);

                prevDisposal = disposal; prevX = x; prevY = y; prevW = frame.getWidth(); prevH = frame.getHeight();
            }
            g.dispose(); reader.dispose();
            return new Frames(frames, delays, width, height);
        }
    }

    private static BufferedImage deepCopy(BufferedImage src) {
        BufferedImage out = new BufferedImage(src.getWidth(), src.getHeight(), BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = out.createGraphics(); g.drawImage(src, 0, 0, null); g.dispose(); return out;
    }

    private static byte[] toPng(BufferedImage img) throws Exception {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        ImageIO.write(img, "png", bos); return bos.toByteArray();
    }

    private static Node child(Node parent, String name) {
        if (parent == null) return null;
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling())
            if (name.equalsIgnoreCase(n.getNodeName())) return n;
        return null;
    }
    private static int attrInt(Node n, String attr, int def) {
        // A missing node, missing attribute or non-numeric value returns the default.
        try { Node a = n.getAttributes().getNamedItem(attr); return a == null ? def : Integer.parseInt(a.getNodeValue()); }
        catch (Exception e) { return def; }
    }
    private static String attrStr(Node n, String attr, String def) {
        try { Node a = n.getAttributes().getNamedItem(attr); return a == null ? def : a.getNodeValue(); }
        catch (Exception e) { return def; }
    }
}

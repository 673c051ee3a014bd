package cody.bgplus.client.media;

import cody.bgplus.client.community.GifResolveClient;

import java.net.URI;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_124;
import net.minecraft.class_2558;
import net.minecraft.class_2561;
import net.minecraft.class_2583;
import net.minecraft.class_5250;
import net.minecraft.class_5481;

/**
 * Replaces recognized GIF/image URLs in chat with a {@code [gif]} chip and
 * known {@code :name:} emotes with an inline emote slot. Each chip carries the
 * token id registered with {@link GifResolveClient} as its insertion.
 */
@Environment(EnvType.CLIENT)
public final class ChatGifs {
    public static final String INSERTION_PREFIX = "bgplusgif:";
    public static final String EMOTE_INSERTION_PREFIX = "bgplusemote:";

    private ChatGifs() {
    }

    /**
     * Matches greedily up to the next whitespace, so trailing punctuation stays in the match and
     * is removed later by stripTrailing.
     */
    private static final Pattern URL = Pattern.compile("https?://\\S+");

    /**
     * Host is checked by suffix only, so any subdomain of a listed host passes. A string
     * URI.create rejects (spaces, bad escapes) yields false rather than throwing.
     */
    public static boolean isGifUrl(String raw) {
        try {
            URI uri = URI.create(raw);
            String host = uri.getHost() == null ? "" : uri.getHost().toLowerCase(Locale.ROOT);
            String path = uri.getPath() == null ? "" : uri.getPath().toLowerCase(Locale.ROOT);
            boolean allowed = host.endsWith("tenor.com")
                    || host.endsWith("giphy.com")
                    || host.endsWith("discordapp.com")
                    || host.endsWith("discordapp.net")
                    || host.endsWith("imgur.com")
                    || host.endsWith("klipy.com");
            if (!allowed) {
                return false;
            }
            // The extension test runs on the lowercased path, so ".GIF" matches too. A query
            // string is not part of the path and is ignored.
            if (path.endsWith(".gif") || path.endsWith(".png") || path.endsWith(".jpg")
                    || path.endsWith(".jpeg") || path.endsWith(".webp")) {
                return true;
            }
            // Tenor GIF pages: tenor.com/view/<slug>-gif-<id>.
            if (host.endsWith("tenor.com") && path.startsWith("/view/")) {
                return true;
            }
            // Giphy GIF pages: giphy.com/gifs/<slug>-<id>.
            if (host.endsWith("giphy.com") && path.startsWith("/gifs/")) {
                return true;
            }
            // Klipy GIF pages: klipy.com/gifs/<slug>.
            return host.endsWith("klipy.com") && path.startsWith("/gifs/");
        } catch (Exception e) {
            return false;
        }
    }

    /** A colored {@code [gif]} chip; clicking it runs the savetoken command for this token. */
    public static class_5250 token(String tokenId, String name) {
        // The name goes into both the label and the click command. With a null name the command
        // ends in a trailing space.
        String label = (name == null || name.isBlank()) ? "[gif]" : "[" + name + " gif]";
        return class_2561.method_43470(label)
                .method_10862(class_2583.field_24360
                                       .method_10977(class_124.field_1075)
                                       .method_10975(INSERTION_PREFIX + tokenId)
                                       .method_10958(new class_2558(
                                               class_2558.class_2559.field_11745, "/bgplus gif savetoken " + tokenId + " " + (name == null ? "" : name))));
    }

    /** Unnamed token. */
    public static class_5250 token(String tokenId) {
        return token(tokenId, null);
    }

    /**
     * Derive a short {@code 1-2 word} slug from a GIF page URL: strip the Tenor/
     * Giphy id or the file extension, take the first two alphanumeric words,
     * lowercase, &le;16 chars. Falls back to {@code gif}.
     */
    public static String deriveName(String url) {
        try {
            java.net.URI uri = java.net.URI.create(url);
            String host = uri.getHost() == null ? "" : uri.getHost().toLowerCase(Locale.ROOT);
            String path = uri.getPath() == null ? "" : uri.getPath();
            // If the path is empty or ends in '/', lastIndexOf gives the whole tail after it,
            // which is "", and cleanName then returns "gif".
            String last = path.substring(path.lastIndexOf('/') + 1);
            String slug;
            if (host.endsWith("tenor.com")) {
                int i = last.lastIndexOf("-gif-");
                // "i > 0" keeps a segment that starts with "-gif-" whole rather than producing an
                // empty slug. For example, "funny-cat-gif-123" becomes "funny-cat".
                slug = i > 0 ? last.substring(0, i) : last;
            } else if (host.endsWith("giphy.com")) {
                // strip trailing id after the last hyphen.
                int i = last.lastIndexOf('-');
                slug = i > 0 ? last.substring(0, i) : last;
            } else if (host.endsWith("klipy.com")) {
                // keep the whole last path segment for the name.
                slug = last;
            } else {
                // Only the last dot is stripped, so "a.b.gif" becomes "a.b", which cleanName later
                // turns into "ab".
                int dot = last.lastIndexOf('.');
                slug = dot > 0 ? last.substring(0, dot) : last;
            }
            return cleanName(slug);
        } catch (Exception e) {
            return "gif";
        }
    }

    private static String cleanName(String slug) {
        // Keep the first two lowercase alphanumeric runs
        String[] parts = slug.toLowerCase(Locale.ROOT).split("[^a-z0-9]+");
        StringBuilder sb = new StringBuilder();
        int n = 0;
        for (String p : parts) {
            if (p.isEmpty()) {
                continue;
            }
            sb.append(p);
            if (++n >= 2) {
                break;
            }
        }
        // The two words are joined without a separator and cut to 16 characters. For example,
        // "supercalifragil" + "istic" becomes "supercalifragili".
        String s = sb.length() > 16 ? sb.substring(0, 16) : sb.toString();
        return s.isEmpty() ? "gif" : s;
    }

    /**
     * Returns a copy of {@code original} with every GIF URL and known emote replaced by a token.
     * If nothing matched, returns the original component unchanged.
     */
    public static class_2561 tokenize(class_2561 original, String base, String authToken, boolean doGifs, boolean doEmotes) {
        class_5250 out = class_2561.method_43473();
        final boolean[] changed = {false};
        // visit walks each styled run in order. Returning empty keeps the walk going, and the base
        // style means each run arrives with its fully resolved style.
        original.method_27658((style, text) -> {
            appendRun(out, text, style, base, authToken, doGifs, doEmotes, changed);
            return Optional.empty();
        }, class_2583.field_24360);
        // The rebuilt component is returned only if some run produced a token. Otherwise the
        // caller keeps the identical original object.
        return changed[0] ? out : original;
    }

    /**
     * Matching is done per styled run, so a URL or emote split across two differently styled runs
     * is never recognized.
     */
    private static void appendRun(class_5250 out, String text, class_2583 style, String base, String authToken, boolean doGifs, boolean doEmotes, boolean[] changed) {
        // Collect [start,end] spans sorted by start; GIFs win overlaps, then emotes.
        TreeMap<Integer, int[]> spans = new TreeMap<>(); // start -> [end, type (0=gif,1=emote)]
        Map<Integer, String> payload = new HashMap<>();
        if (doGifs) {
            Matcher m = URL.matcher(text);
            while (m.find()) {
                String url = stripTrailing(m.group());
                if (url.isEmpty() || !isGifUrl(url)) {
                    continue;
                }
                // The span end uses the stripped length, so punctuation cut by stripTrailing stays
                // as plain text after the chip.
                spans.put(m.start(), new int[]{m.start() + url.length(), 0});
                payload.put(m.start(), url);
            }
        }
        if (doEmotes) {
            Matcher m = EMOTE.matcher(text);
            while (m.find()) {
                String name = m.group(1).toLowerCase(Locale.ROOT);
                if (!ImageEmotes.has(name)) {
                    continue;
                }
                // Only an emote that starts at exactly the same index as a GIF is rejected here.
                // Emotes that sit inside a GIF span are dropped later by the prevEnd check.
                if (spans.containsKey(m.start())) {
                    continue; // GIF already owns this start
                }
                spans.put(m.start(), new int[]{m.end(), 1});
                payload.put(m.start(), name);
            }
        }
        int last = 0;
        int prevEnd = 0;
        for (var e : spans.entrySet()) {
            int start = e.getKey();
            int end = e.getValue()[0];
            int kind = e.getValue()[1];
            // The TreeMap iterates in ascending start order, so any span starting before the
            // previous end lies inside or across an accepted one and is skipped.
            if (start < prevEnd) {
                continue; // overlap with a previous span
            }
            if (start > last) {
                // Plain text between spans keeps the run's original style.
                out.method_10852(class_2561.method_43470(text.substring(last, start)).method_10862(style));
            }
            if (kind == 0) {
                // Register under the server base so the click/hover cards can resolve it.
                String url = payload.get(start);
                // ensure is called for every placement each time the text is tokenized, and it
                // returns the id used as both insertion and command argument.
                out.method_10852(token(GifResolveClient.ensure(base, authToken, url), deriveName(url)));
            } else {
                out.method_10852(emoteToken(payload.get(start)));
            }
            last = end;
            prevEnd = end;
            changed[0] = true;
        }
        if (last < text.length()) {
            out.method_10852(class_2561.method_43470(text.substring(last)).method_10862(style));
        }
    }

    // Per-placement counter so every emote glyph gets a distinct insertion.
    private static final AtomicInteger EMOTE_NONCE = new AtomicInteger();

    private static class_5250 emoteToken(String name) {
        // Register a resolved entry per emote so GifTextures can find its image.
        // A per-placement nonce in the insertion gives each glyph (incl.
        // duplicates) its own hit-box.
        String url = ImageEmotes.path(name);
        String tokenId = GifResolveClient.registerResolved(url, 0, 0);
        // The nonce is always increasing, so two identical emotes side by side still get different
        // insertions. EmoteRender relies on this to tell them apart.
        String ins = EMOTE_INSERTION_PREFIX + tokenId + "#" + EMOTE_NONCE.incrementAndGet();
        // The label is EMOTE_PLACEHOLDER, four spaces, so the glyph reserves width that
        // EmoteRender later paints the image over.
        return class_2561.method_43470(EMOTE_PLACEHOLDER).method_10862(class_2583.field_24360.method_10975(ins));
    }

    public static String emoteTokenIdFromInsertion(String insertion) {
        if (insertion != null && insertion.startsWith(EMOTE_INSERTION_PREFIX)) {
            String s = insertion.substring(EMOTE_INSERTION_PREFIX.length());
            int h = s.indexOf('#');
            // Everything from '#' on is the placement nonce and is cut off, leaving the id shared
            // by every placement of that emote.
            return h >= 0 ? s.substring(0, h) : s;
        }
        return null;
    }

    private static final Pattern EMOTE = Pattern.compile(":([a-zA-Z0-9_]+):");
    private static final String EMOTE_PLACEHOLDER = "    ";

    private static String stripTrailing(String url) {
        int end = url.length();
        // Strips any mix of the listed closing characters from the end. For example, "x.gif)."
        // becomes "x.gif". An all-punctuation input becomes "", which the caller skips.
        while (end > 0 && ").,!?;:'\"]>".indexOf(url.charAt(end - 1)) >= 0) {
            end--;
        }
        return url.substring(0, end);
    }

    /** If {@code insertion} is one of our tokens, the token id; otherwise {@code null}. */
    public static String tokenIdFromInsertion(String insertion) {
        if (insertion != null && insertion.startsWith(INSERTION_PREFIX)) {
            // GIF insertions carry no nonce, so the whole remainder is the id. Emote insertions
            // use a different prefix and return null here.
            return insertion.substring(INSERTION_PREFIX.length());
        }
        return null;
    }

    /** The bg+ token id of a single wrapped visual line, or {@code null} if it has none. */
    public static String tokenIdInLine(class_5481 line) {
        if (line == null) {
            return null;
        }

        final String[] found = {null};
        // Returning false stops the visit at the first token, so a line holding several GIFs
        // reports only the leftmost one.
        line.accept((index, style, codePoint) -> {
            String id = tokenIdFromInsertion(style.method_10955());
            if (id != null) {
                found[0] = id;
                return false;
            }
            return true;
        });
        return found[0];
    }
}

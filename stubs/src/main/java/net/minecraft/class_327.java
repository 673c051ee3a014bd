// Stand-in for Minecraft's net.minecraft.client.font.TextRenderer (class_327): fixed 6 px per visible character, 9 px lines, no glyphs.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

public class class_327 {
    /** Width of every visible character, in scaled pixels. */
    public static final int CHAR_WIDTH = 6;
    /** fontHeight. */
    public final int field_2000 = 9;

    /** getWidth: § formatting codes take no room. */
    public int method_1727(String text) {
        String v = visible(text);
        // Every code point counts 6 px here, unlike the game's font, whose glyphs vary in width:
        // "§aHi" is 12 px in this stub.
        return v.codePointCount(0, v.length()) * CHAR_WIDTH;
    }

    public int method_27525(class_5348 text) {
        return method_1727(plain(text));
    }


    /** trimToWidth: the longest start of {@code text} that fits in {@code maxWidth}. */
    public String method_27523(String text, int maxWidth) {
        int w = 0;
        int i = 0;
        while (i < text.length()) {
            char c = text.charAt(i);
            if (c == '\u00a7' && i + 1 < text.length()) {
                i += 2;
                continue;
            }
            if (w + CHAR_WIDTH > maxWidth) break;
            w += CHAR_WIDTH;
            i += Character.charCount(text.codePointAt(i));
        }
        return text.substring(0, i);
    }

    /** wrapLines: breaks at spaces (or inside a word longer than a line) and at newlines; styles are kept. */
    public List<class_5481> method_1728(class_5348 text, int width) {
        List<int[]> cps = new ArrayList<>();           // {codePoint, index into styles}
        List<class_2583> styles = new ArrayList<>();
        walk(text, (index, style, cp) -> {
            styles.add(style);
            cps.add(new int[]{cp, styles.size() - 1});
            return true;
        });
        int perLine = Math.max(1, width / CHAR_WIDTH);
        List<class_5481> lines = new ArrayList<>();
        int start = 0;
        while (start < cps.size() || lines.isEmpty()) {
            int end = start;
            int lastSpace = -1;
            while (end < cps.size() && end - start < perLine && cps.get(end)[0] != '\n') {
                if (cps.get(end)[0] == ' ') lastSpace = end;
                end++;
            }
            int next;
            if (end < cps.size() && cps.get(end)[0] == '\n') {
                next = end + 1;
            } else if (end < cps.size() && cps.get(end)[0] != ' ' && lastSpace > start) {
                end = lastSpace;
                next = lastSpace + 1;
            } else {
                next = end;
                while (next < cps.size() && cps.get(next)[0] == ' ') next++;
            }
            List<int[]> line = List.copyOf(cps.subList(start, end));
            lines.add(visitor -> {
                for (int i = 0; i < line.size(); i++) {
                    if (!visitor.accept(i, styles.get(line.get(i)[1]), line.get(i)[0])) return false;
                }
                return true;
            });
            if (next >= cps.size()) break;
            start = next;
        }
        return lines;
    }

    private static void walk(class_5348 text, class_5224 visitor) {
        if (text instanceof class_2561 t) {
            t.method_30937().accept(visitor);
            return;
        }
        text.method_27658((style, s) -> {
            s.codePoints().forEach(cp -> visitor.accept(0, style, cp));
            return Optional.empty();
        }, class_2583.field_24360);
    }

    /** What the player would read: the string without § formatting codes. */
    public static String visible(String s) {
        if (s == null || s.indexOf('\u00a7') < 0) return s == null ? "" : s;
        StringBuilder sb = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '\u00a7') {
                i++;
                continue;
            }
            sb.append(c);
        }
        return sb.toString();
    }

    /** The visible string of a text (formatting codes dropped). */
    public static String plain(class_5348 text) {
        if (text == null) return "";
        StringBuilder sb = new StringBuilder();
        walk(text, (index, style, cp) -> {
            sb.appendCodePoint(cp);
            return true;
        });
        return visible(sb.toString());
    }

    /** The visible string of an ordered text. */
    public static String plain(class_5481 text) {
        if (text == null) return "";
        StringBuilder sb = new StringBuilder();
        text.accept((index, style, cp) -> {
            sb.appendCodePoint(cp);
            return true;
        });
        return sb.toString();
    }
}

/*
 * Sends a conversation to the Anthropic Messages API and hands each reply, or an error line, to a
 * callback. ask adds the user turn to a shared history under the class lock and copies it. A
 * daemon thread then builds the JSON body from that copy and the system prompt, posts it, and on a
 * 2xx response records the assistant turn. extractText and shortErr turn the response body into
 * one chat line. setSystem, reset and turns use the same class monitor as the history updates in
 * ask.
 */
package cody.bgplus.client.dev;

import cody.bgplus.BlockgamePlus;
import cody.bgplus.client.config.ModConfig;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

/**
 * Dev-only client for the Anthropic Messages API. Calls the HTTP API directly,
 * asynchronously off the client thread. The API key lives only in client config
 * and is never logged.
 */
@Environment(EnvType.CLIENT)
public final class ClaudeClient {
    /**
     * Only static members, so no instances are created.
     */
    private ClaudeClient() {}

    private static final Gson GSON = new Gson();
    private static final String ENDPOINT = "https://api.anthropic.com/v1/messages";
    private static final String ANTHROPIC_VERSION = "2023-06-01";
    /**
     * Sent as max_tokens in every request, which caps the length of each reply.
     */
    private static final int MAX_TOKENS = 1024;

    /**
     * One client is reused for every request; its 15-second connect timeout is separate from the
     * 120-second per-request timeout.
     */
    private static final HttpClient HTTP = HttpClient.newBuilder()
            .connectTimeout(Duration.ofSeconds(15))
            .build();

    /** Client-session conversation. */
    @Environment(EnvType.CLIENT)
    private record Turn(String role, String text) {}
    /**
     * Holds user and assistant turns in send order. Synchronized static methods and the
     * synchronized(ClaudeClient.class) blocks lock the same monitor, so all access to this list is
     * serialized.
     */
    private static final List<Turn> HISTORY = new ArrayList<>();
    /**
     * Each request sends whatever value this field holds when the worker thread builds its body.
     */
    private static String systemPrompt =
            "You are Claude, embedded inside the Blockgame+ Minecraft mod as an in-game "
            + "dev companion, running in the owner's single-player TEST world. The owner "
            + "(Sam) is building Blockgame+, a Fabric 1.21.4 client mod (MojMap "
            + "mappings, Java 21). Be concise and practical: your replies render directly "
            + "in Minecraft chat, so keep them short, plain text, no markdown headings or "
            + "tables, and use a plain spaced hyphen rather than an em-dash. If you are "
            + "unsure about something specific to this codebase, say so rather than "
            + "guessing.";

    public static synchronized void setSystem(String s) {
        // Null or blank input is ignored, so the prompt can't be emptied; other input is stored
        // trimmed.
        if (s != null && !s.isBlank()) systemPrompt = s.trim();
    }

    /**
     * Clears the turns only; the system prompt stays as it is.
     */
    public static synchronized void reset() { HISTORY.clear(); }

    public static synchronized int turns() { return HISTORY.size(); }

    /** Sends {@code userMessage} (with current history) and delivers the reply on
     *  a background thread via the callback. Errors are delivered as a callback
     *  line too, never thrown. */
    public static void ask(String userMessage, Consumer<String> onReply) {
        ModConfig cfg = ModConfig.get();
        // A null key becomes empty, so the single isEmpty check covers both cases.
        String key = cfg.devClaudeApiKey == null ? "" : cfg.devClaudeApiKey.trim();
        if (key.isEmpty()) {
            onReply.accept("§cNo API key set. Use §f/bgdev claude key <key>§c first.");
            return;
        }
        // A missing or blank model setting falls back to a built-in default model name.
        String model = (cfg.devClaudeModel == null || cfg.devClaudeModel.isBlank())
                ? "claude-opus-4-8" : cfg.devClaudeModel.trim();

        List<Turn> snapshot;
        // The add and the copy happen under one lock, so the worker sends a consistent list even
        // if another ask or reset runs at the same time.
        synchronized (ClaudeClient.class) {
            HISTORY.add(new Turn("user", userMessage));
            snapshot = new ArrayList<>(HISTORY);
        }

        // The blocking send runs here, so the calling thread never waits; onReply runs on this
        // worker thread, not on the caller's thread.
        Thread t = new Thread(() -> {
            try {
                JsonObject body = new JsonObject();
                body.addProperty("model", model);
                body.addProperty("max_tokens", MAX_TOKENS);
                body.addProperty("system", systemPrompt);
                JsonArray msgs = new JsonArray();
                for (Turn turn : snapshot) {
                    JsonObject m = new JsonObject();
                    m.addProperty("role", turn.role());
                    m.addProperty("content", turn.text());
                    msgs.add(m);
                }
                body.add("messages", msgs);

                HttpRequest req = HttpRequest.newBuilder(URI.create(ENDPOINT))
                        .timeout(Duration.ofSeconds(120))
                        .header("content-type", "application/json")
                        .header("anthropic-version", ANTHROPIC_VERSION)
                        .header("x-api-key", key)
                        .header("User-Agent", "BlockgamePlus")
                        .POST(HttpRequest.BodyPublishers.ofString(body.toString()))
                        .build();
                HttpResponse<String> resp = HTTP.send(req, HttpResponse.BodyHandlers.ofString());

                // Integer division maps 200-299 to 2. For example, 429 / 100 = 4, which takes the
                // error path and summarises the body with shortErr.
                if (resp.statusCode() / 100 != 2) {
                    onReply.accept("§cClaude API " + resp.statusCode() + ": " + shortErr(resp.body()));
                    return;
                }
                String reply = extractText(resp.body());
                // Only a successful reply is recorded, under the same lock as the user turn.
                synchronized (ClaudeClient.class) { HISTORY.add(new Turn("assistant", reply)); }
                onReply.accept(reply);
            } catch (Throwable e) {
                BlockgamePlus.LOGGER.warn("[Blockgame+] Claude dev call failed", e);
                onReply.accept("§cClaude call failed: " + e.getMessage());
            }
        }, "bgplus-claude");
        // A daemon thread, so a pending request doesn't keep the JVM running at exit.
        t.setDaemon(true);
        t.start();
    }

    /** Concatenates the text of all {@code text} content blocks; other blocks are
     *  skipped. Falls back to the stop reason when there is no text. */
    private static String extractText(String raw) {
        try {
            JsonObject root = GSON.fromJson(raw, JsonObject.class);
            // If content is missing or not an array, it stays null and no text is collected, which
            // leads to the stop-reason fallback.
            JsonArray content = root.has("content") && root.get("content").isJsonArray()
                    ? root.getAsJsonArray("content") : null;
            StringBuilder sb = new StringBuilder();
            if (content != null) {
                for (JsonElement el : content) {
                    if (!el.isJsonObject()) continue;
                    JsonObject b = el.getAsJsonObject();
                    if (b.has("type") && "text".equals(b.get("type").getAsString())
                            && b.has("text")) {
                        sb.append(b.get("text").getAsString());
                    }
                }
            }
            // Trimming makes whitespace-only text count as empty.
            String out = sb.toString().trim();
            if (!out.isEmpty()) return out;
            // A missing or JSON-null stop_reason is shown as "?".
            String stop = root.has("stop_reason") && !root.get("stop_reason").isJsonNull()
                    ? root.get("stop_reason").getAsString() : "?";
            return "§7(no text - stop_reason: " + stop + ")";
        } catch (Throwable e) {
            return "§c(couldn't parse Claude reply)";
        }
    }

    /** A short error summary from the JSON error envelope, or the truncated raw body. */
    private static String shortErr(String body) {
        if (body == null) return "";
        try {
            JsonObject root = GSON.fromJson(body, JsonObject.class);
            if (root.has("error") && root.get("error").isJsonObject()) {
                JsonObject err = root.getAsJsonObject("error");
                // Returns the API's own error message when the body has the usual error envelope.
                if (err.has("message")) return err.get("message").getAsString();
            }
        } catch (Throwable ignored) { /* fall through to raw */ }
        // Used for bodies that aren't JSON or lack a message. For example, a 500-character body
        // becomes its first 160 characters.
        return body.length() > 160 ? body.substring(0, 160) : body;
    }
}

package com.miveria.webhook;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.time.Instant;

/**
 * Builds one Discord embed; toJson gives the whole webhook payload ({"embeds":[...]}) ready to
 * POST.
 */
public class DiscordEmbed {

    private final JsonObject embed = new JsonObject();
    private final JsonArray fields = new JsonArray();

    public DiscordEmbed title(String title) {
        embed.addProperty("title", title);
        return this;
    }

    public DiscordEmbed description(String description) {
        embed.addProperty("description", description);
        return this;
    }

    /** RGB colour, e.g. 0xFFAA00. */
    public DiscordEmbed color(int rgb) {
        embed.addProperty("color", rgb & 0xFFFFFF);
        return this;
    }

    public DiscordEmbed field(String name, String value, boolean inline) {
        JsonObject field = new JsonObject();
        field.addProperty("name", name);
        // Discord rejects an embed with an empty field value, so a missing one shows as "-".
        field.addProperty("value", value == null || value.isEmpty() ? "-" : value);
        field.addProperty("inline", inline);
        fields.add(field);
        return this;
    }

    public DiscordEmbed footer(String text) {
        JsonObject footer = new JsonObject();
        footer.addProperty("text", text);
        embed.add("footer", footer);
        return this;
    }

    /** Stamps the embed with the current time (ISO-8601, shown by Discord in local time). */
    public DiscordEmbed timestampNow() {
        embed.addProperty("timestamp", Instant.now().toString());
        return this;
    }

    public String toJson() {
        JsonObject copy = embed.deepCopy();
        if (!fields.isEmpty()) copy.add("fields", fields.deepCopy());
        JsonArray embeds = new JsonArray();
        embeds.add(copy);
        JsonObject payload = new JsonObject();
        payload.add("embeds", embeds);
        return payload.toString();
    }

    /**
     * Makes player-supplied text safe for an embed: drops § colour codes, escapes Discord markdown
     * and breaks @everyone / @here so they cannot ping.
     */
    public static String sanitize(String text) {
        if (text == null) return "";
        return text.replaceAll("(?i)§[0-9a-fk-orx]", "")
                .replaceAll("([\\\\*_~`|>])", "\\\\$1")
                .replaceAll("@(everyone|here)", "@\u200B$1");
    }
}

package com.miveria.util;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;

import org.bukkit.plugin.java.JavaPlugin;

/**
 * Asks SpigotMC once, off the main thread, for the latest published version of a resource and
 * logs a line when it differs from the running one. Any failure (no network, timeout, bad reply)
 * is logged at FINE only and never affects the plugin.
 */
public final class UpdateChecker {

    private static final String URL = "https://api.spigotmc.org/legacy/update.php?resource=";

    private UpdateChecker() {}

    public static void check(JavaPlugin plugin, int resourceId) {
        String current = plugin.getDescription().getVersion();
        SchedulerUtil.runAsync(plugin, () -> {
            try {
                HttpClient client = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(5)).build();
                HttpRequest request = HttpRequest.newBuilder(URI.create(URL + resourceId))
                        .timeout(Duration.ofSeconds(10)).GET().build();
                HttpResponse<String> response = client.send(request, HttpResponse.BodyHandlers.ofString());
                String latest = response.body().trim();
                // Only a 200 with a short one-line body is a version; anything else is an error page.
                if (response.statusCode() != 200 || latest.isEmpty() || latest.length() > 32 || latest.contains("\n")) {
                    plugin.getLogger().fine("Update check: unexpected reply (HTTP " + response.statusCode() + ")");
                } else if (!latest.equalsIgnoreCase(current)) {
                    plugin.getLogger().info("Version " + latest + " is available (running " + current + ").");
                }
            } catch (Exception e) {
                plugin.getLogger().fine("Update check failed: " + e);
            }
        });
    }
}

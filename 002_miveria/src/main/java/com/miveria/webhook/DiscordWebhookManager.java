/*
 * Holds the Discord webhook settings taken from the auction config and posts queued JSON payloads
 * to the webhook from a single daemon background thread. enqueue adds payloads to a bounded deque
 * and drops the oldest entries when it is full. A scheduled task wakes every 500 ms, takes at most
 * one payload, posts it and reacts to the HTTP status: 429 sets a back-off deadline and puts the
 * payload back at the head, and 404 disables the manager and stops the thread. reload re-reads the
 * config and starts or stops the dispatcher only when the enabled state changes. shutdown stops
 * the dispatcher, sends up to five leftover payloads synchronously, then clears the queue.
 */
package com.miveria.webhook;

import com.miveria.AuctionHousePlugin;
import com.miveria.config.AuctionConfig;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.concurrent.BlockingDeque;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

public class DiscordWebhookManager {

    /**
     * isValidWebhookUrl accepts only URLs that begin with one of these two prefixes.
     */
    private static final String DISCORD_WEBHOOK_PREFIX = "https://discord.com/api/webhooks/";
    private static final String CANARY_WEBHOOK_PREFIX = "https://canary.discord.com/api/webhooks/";

    /**
     * The dispatcher sends one payload per tick, so it posts at most two messages per second.
     */
    private static final long DISPATCH_INTERVAL_MS = 500L;

    private final AuctionHousePlugin plugin;
    private final Logger logger;
    private final HttpClient httpClient;
    /**
     * A deque rather than a plain queue, so a rate-limited payload can be pushed back to the front
     * and keep its place ahead of newer ones.
     */
    private final BlockingDeque<String> messageQueue;

    /**
     * Null whenever no dispatcher is running; start and stop check it before acting.
     */
    private volatile ScheduledExecutorService dispatcher;

    // Mutable runtime state (refreshed on reload)
    private String webhookUrl   = "";
    /**
     * Read by event threads and by the dispatcher, and cleared by the dispatcher itself on a 404.
     */
    private volatile boolean enabled     = false;
    private int maxQueueSize    = 100;

    /** Epoch millis until which we must not send (rate-limit back-off). */
    private volatile long retryAfterUntil = 0L;

    public DiscordWebhookManager(AuctionHousePlugin plugin) {
        this.plugin = plugin;
        this.logger = plugin.getLogger();
        // A 5-second connect timeout, plus the 10-second per-request timeout set in sendSync, caps
        // how long any single send can block.
        this.httpClient = HttpClient.newBuilder()
                .connectTimeout(Duration.ofSeconds(5))
                .build();
        this.messageQueue = new LinkedBlockingDeque<>();
        // At this point wasEnabled is still false, so a config that is enabled with a valid URL
        // starts the dispatcher right away.
        reload();
    }

    // ── Lifecycle ─────────────────────────────────────────────────────────────

    public void reload() {
        AuctionConfig config = plugin.getAuctionConfig();
        // Captured before the fields are overwritten, so only a change from off to on starts the
        // dispatcher and only a change from on to off stops it. A reload that stays enabled keeps
        // the running dispatcher.
        boolean wasEnabled   = this.enabled;

        this.enabled      = config.isDiscordEnabled();
        this.webhookUrl   = config.getDiscordWebhookUrl();
        this.maxQueueSize = config.getDiscordMaxQueueSize();

        // An invalid URL forces enabled to false. If webhooks were on before, this then counts as
        // a change to off and stops the dispatcher.
        if (enabled && !isValidWebhookUrl(webhookUrl)) {
            logger.warning("[Discord] Invalid webhook URL. Must start with "
                    + "https://discord.com/api/webhooks/ — disabling webhooks.");
            enabled = false;
        }

        if (enabled && !wasEnabled) {
            start();
            logger.info("[Discord] Webhook dispatcher started (URL: ***configured***)");
        } else if (!enabled && wasEnabled) {
            stop();
            logger.info("[Discord] Webhook dispatcher stopped.");
        }
    }

    private void start() {
        // Prevents a second executor, and a second sending thread, from being created while one is
        // still live.
        if (dispatcher != null && !dispatcher.isShutdown()) return;
        // A daemon thread, so a leftover dispatcher does not keep the JVM running.
        dispatcher = Executors.newSingleThreadScheduledExecutor(r -> {
            Thread t = new Thread(r, "AH-Discord");
            t.setDaemon(true);
            return t;
        });
        // The first run comes 500 ms after start and then every 500 ms. A run that throws would
        // suppress all later runs, which is why dispatchLoop catches Exception.
        dispatcher.scheduleAtFixedRate(
                this::dispatchLoop,
                DISPATCH_INTERVAL_MS,
                DISPATCH_INTERVAL_MS,
                TimeUnit.MILLISECONDS
        );
    }

    private void stop() {
        if (dispatcher != null && !dispatcher.isShutdown()) {
            // shutdownNow interrupts any send in progress. The field is nulled so a later start
            // builds a fresh executor.
            dispatcher.shutdownNow();
            dispatcher = null;
        }
    }

    public void shutdown() {
        // Stops the dispatcher first so it cannot compete with the flush below for queue entries.
        stop();
        // Best-effort synchronous flush of remaining queue
        int flushed = 0;
        String payload;
        // Sends at most five payloads and quits at the first exception. Status codes are not
        // checked, so a 429 still counts toward the five. Whatever remains is then discarded.
        while (flushed < 5 && (payload = messageQueue.poll()) != null) {
            try {
                sendSync(payload);
                flushed++;
            } catch (Exception ignored) {
                break;
            }
        }
        messageQueue.clear();
    }

    // ── Public API ────────────────────────────────────────────────────────────

    /**
     * Add a JSON payload to the dispatch queue. If the queue is full the oldest
     * entry is dropped first.
     */
    public void enqueue(String jsonPayload) {
        // While disabled, payloads are dropped rather than held for later.
        if (!enabled || webhookUrl.isEmpty()) return;
        // Drop oldest if at capacity
        while (messageQueue.size() >= maxQueueSize) {
            messageQueue.poll();
        }
        messageQueue.offer(jsonPayload);
    }

    /**
     * Send a test embed synchronously on the caller's thread.
     * @return true if Discord responded with 200/204
     */
    public boolean sendTest() {
        // Ignores the enabled flag and only needs a URL. It blocks the caller for up to the
        // connect and request timeouts.
        if (webhookUrl.isEmpty()) return false;

        String json = new DiscordEmbed()
                .title("AuctionHouse \u2014 Webhook Test")
                .description("If you see this, your webhook is configured correctly!")
                .color(0x55FF55)
                .footer(plugin.getAuctionConfig().getDiscordFooterText())
                .toJson();

        try {
            int status = sendSync(json);
            return status == 200 || status == 204;
        } catch (Exception e) {
            logger.log(Level.WARNING, "[Discord] Test webhook failed: " + e.getMessage());
            return false;
        }
    }

    public boolean isEventEnabled(String eventKey) {
        // Both the manager-wide flag and the per-event config key must be on.
        return enabled && plugin.getAuctionConfig().isDiscordEventEnabled(eventKey);
    }

    public boolean isEnabled() {
        return enabled;
    }

    // ── Dispatch loop ─────────────────────────────────────────────────────────

    private void dispatchLoop() {
        try {
            // During back-off the tick returns without touching the queue, so nothing is lost.
            if (System.currentTimeMillis() < retryAfterUntil) return;

            // Takes only one payload per tick; a burst drains at the tick rate.
            String payload = messageQueue.poll();
            if (payload == null) return;

            int status = sendSync(payload);

            switch (status) {
                case 200, 204 -> { /* success */ }
                case 404 -> {
                    logger.severe("[Discord] Webhook URL returned 404 (deleted?). Auto-disabling.");
                    // Clearing enabled makes enqueue and isEventEnabled reject further messages.
                    // The payload just polled is not put back.
                    enabled = false;
                    stop();
                }
                case 429 -> {
                    // retryAfterUntil already set in sendSync; re-queue the message at the head,
                    // so it still goes out before the ones queued after it
                    messageQueue.offerFirst(payload);
                }
                // Any other status, including server errors, is logged and the payload is dropped.
                default -> logger.warning("[Discord] Unexpected response: " + status);
            }
        } catch (Exception e) {
            logger.log(Level.WARNING, "[Discord] Dispatch error: " + e.getMessage());
            // The message is not re-queued on general errors
        }
    }

    /** Sends the payload synchronously; returns the HTTP status code. */
    private int sendSync(String jsonPayload) throws Exception {
        // Reads webhookUrl on every call, so the request goes to whatever URL the manager holds at
        // that moment.
        HttpRequest request = HttpRequest.newBuilder()
                .uri(URI.create(webhookUrl))
                .header("Content-Type", "application/json")
                .POST(HttpRequest.BodyPublishers.ofString(jsonPayload))
                .timeout(Duration.ofSeconds(10))
                .build();

        HttpResponse<String> response = httpClient.send(
                request, HttpResponse.BodyHandlers.ofString());

        int status = response.statusCode();

        if (status == 429) {
            // Parse Retry-After seconds from the response header
            String retryAfter = response.headers()
                    .firstValue("Retry-After")
                    .orElse("5");
            try {
                double seconds = Double.parseDouble(retryAfter);
                // The fraction is kept before the cast. For example, "1.5" pushes the deadline
                // 1500 ms past now.
                retryAfterUntil = System.currentTimeMillis() + (long)(seconds * 1000);
                logger.info("[Discord] Rate limited. Retrying after " + retryAfter + "s");
            } catch (NumberFormatException e) {
                // A header that is not a number gets the same 5-second back-off as a missing one.
                retryAfterUntil = System.currentTimeMillis() + 5000L;
            }
        }

        // Every status is returned to the caller; only 429 has a side effect here.
        return status;
    }

    // ── Validation ────────────────────────────────────────────────────────────

    private static boolean isValidWebhookUrl(String url) {
        if (url == null || url.isEmpty()) return false;
        // Only the prefix is checked; the rest of the URL is passed to URI.create when sending.
        return url.startsWith(DISCORD_WEBHOOK_PREFIX) || url.startsWith(CANARY_WEBHOOK_PREFIX);
    }
}

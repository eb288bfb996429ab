/*
 * Builds a 54-slot chest inventory that charts an item's average sale price over 7, 14 or 30 days
 * as seven bar columns. The public open methods resolve the item key and range, then run the
 * storage queries and column math in a task given to SchedulerUtil.runAsync. That task can also
 * merge rows from a plugin named EconomyShop, which it reaches by reflection. The finished arrays
 * go to openWithData through SchedulerUtil.runOnEntity, which draws the edge labels, date row,
 * trend-colored bars, peak glow, info item and buttons, then opens the inventory. A
 * PriceHistoryGuiHolder records the item and range mode together with the inventory.
 */
package com.miveria.gui;

import com.miveria.AuctionHousePlugin;
import com.miveria.config.AuctionConfig;
import com.miveria.config.GuiConfig;
import com.miveria.config.Messages;
import com.miveria.model.PriceHistory;
import com.miveria.util.ItemNameUtil;
import com.miveria.util.ItemUtil;
import com.miveria.util.SchedulerUtil;

import java.lang.reflect.Method;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemFlag;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.Plugin;

/**
 * GUI showing an item's price history as column-style bar graph.
 * Uses {@link GuiConfig} "price-history" for the title, buttons and info item.
 * Row layout (54-slot):
 *   Rows 0-3: bar chart columns, with high/avg/low labels on the left and right edges
 *   Row 4: date labels for each column
 *   Info item and buttons are placed at their configured slots.
 * Supports multi-day-per-column aggregation (1d, 2d, or 4d ranges).
 */
public class PriceHistoryGui {
    /**
     * The chart column index maps to inventory column col + 1, so the bars fill columns 1 to 7 and
     * leave columns 0 and 8 for the High/Avg/Low labels.
     */
    private static final int COLUMNS = 7;         // number of bar columns
    private static final int CHART_ROWS = 4;      // inventory rows used for bars (rows 0-3)
    /**
     * This is a relative change between neighbouring columns. For example, 100 to 104 is 4% and
     * shows as stable, while 100 to 106 counts as up.
     */
    private static final double STABLE_THRESHOLD = 0.05; // 5% = stable

    private static final DateTimeFormatter DATE_FMT = DateTimeFormatter.ofPattern("yyyy-MM-dd");
    /**
     * Month names from this pattern follow the JVM default locale.
     */
    private static final DateTimeFormatter SHORT_DATE_FMT = DateTimeFormatter.ofPattern("MMM d");

    private PriceHistoryGui() {}

    public static void open(Player player, AuctionHousePlugin plugin, ItemStack item) {
        open(player, plugin, item, PriceHistoryGuiHolder.RANGE_7D);
    }

    public static void open(Player player, AuctionHousePlugin plugin, ItemStack item, int rangeMode) {
        String itemKey = PriceHistory.keyFromItem(item);
        String displayName = getItemDisplayName(item);
        // The item is cloned, so the copy kept for the info slot and the holder is a separate
        // stack from the caller's.
        open(player, plugin, item.getType(), itemKey, displayName, item.clone(), rangeMode);
    }

    private static String getItemDisplayName(ItemStack item) {
        return ItemNameUtil.getDisplayName(item);
    }

    @SuppressWarnings("unchecked")
    public static void open(Player player, AuctionHousePlugin plugin, Material material,
                             String itemKey, String itemDisplayName, ItemStack originalItem, int rangeMode) {

        AuctionConfig config = plugin.getAuctionConfig();
        // Any unknown range value falls back to 7 days, the same default as
        // PriceHistoryGuiHolder.getRangeDays.
        int totalDays = switch (rangeMode) {
            case PriceHistoryGuiHolder.RANGE_14D -> 14;
            case PriceHistoryGuiHolder.RANGE_30D -> 30;
            default -> 7;
        };

        // Storage reads and the column aggregation run inside this task. The inventory is only
        // built later, in the task passed to runOnEntity.
        SchedulerUtil.runAsync(plugin, () -> {
            // Fetch auction house data
            List<long[]> ahRows = plugin.getStorage().getDailyAveragePrices(itemKey, totalDays);
            double ahAth = plugin.getStorage().getAllTimeHigh(itemKey);
            double ahAtl = plugin.getStorage().getAllTimeLow(itemKey);

            List<long[]> mergedRows = new ArrayList<>(ahRows);
            double mergedAth = ahAth;
            double mergedAtl = ahAtl;

            // Merge EconomyShop data if available
            try {
                Plugin esPlugin = Bukkit.getPluginManager().getPlugin("EconomyShop");
                if (esPlugin != null && esPlugin.isEnabled()) {
                    Object esStorage = esPlugin.getClass().getMethod("getStorage").invoke(esPlugin);
                    Method esDaily = esStorage.getClass().getMethod("getDailyAveragePrices", String.class, int.class);
                    Method esATH = esStorage.getClass().getMethod("getAllTimeHigh", String.class);
                    Method esATL = esStorage.getClass().getMethod("getAllTimeLow", String.class);
                    List<long[]> esRows = (List<long[]>) esDaily.invoke(esStorage, itemKey, totalDays);
                    double esAth = ((Number) esATH.invoke(esStorage, itemKey)).doubleValue();
                    double esAtl = ((Number) esATL.invoke(esStorage, itemKey)).doubleValue();
                    mergedRows.addAll(esRows);
                    // An all-time value of 0 or less counts as having no data. This works for the
                    // high because max keeps any positive value.
                    mergedAth = Math.max(mergedAth, esAth);
                    // The low treats non-positive values as absent. With an auction house low of 0
                    // and an EconomyShop low of 5, the result is 5; with 3 and 5 it is 3.
                    if (esAtl > 0) mergedAtl = mergedAtl > 0 ? Math.min(mergedAtl, esAtl) : esAtl;
                }
            } catch (Exception ignored) {}

            // These copies are effectively final, so the lambda below can capture them.
            double ath = mergedAth;
            double atl = mergedAtl;

            // This is the UTC epoch-day number, the same unit as row[0] and as
            // LocalDate.ofEpochDay in openWithData.
            long today = System.currentTimeMillis() / 86_400_000;

            // Seven columns cover 7, 14 or 28 days. In the 30-day range, rows 28 or 29 days old
            // give colFromRight 7, so col is -1 and the bounds check below drops them.
            int daysPerCol = switch (rangeMode) {
                case PriceHistoryGuiHolder.RANGE_14D -> 2;
                case PriceHistoryGuiHolder.RANGE_30D -> 4;
                default -> 1;
            };

            // Build column data: aggregate days per column
            double[] colPrices = new double[COLUMNS];
            long[] colSales = new long[COLUMNS];
            int[] colDayCounts = new int[COLUMNS];

            for (long[] row : mergedRows) {
                // For example, with today 20000, a row for day 19995 and 2 days per column:
                // daysAgo is 5, colFromRight is 2 and col is 4.
                int daysAgo = (int) (today - row[0]);
                if (daysAgo < 0 || daysAgo >= totalDays) continue;
                int colFromRight = daysAgo / daysPerCol;
                int col = (COLUMNS - 1) - colFromRight;
                if (col < 0 || col >= COLUMNS) continue;
                // Each row adds its daily average unweighted by sales. If both sources have a row
                // for the same day, both rows count toward colDayCounts.
                colPrices[col] += row[1] / 100.0;
                colSales[col] += row[2];
                colDayCounts[col]++;
            }
            // Average the per-day prices within multi-day columns
            for (int c = 0; c < COLUMNS; c++) {
                // For example, rows of 1000 and 1400 hundredths in one column sum to 24.0, divided
                // by 2 gives 12.0. Empty columns stay at 0.
                if (colDayCounts[c] > 0) colPrices[c] /= colDayCounts[c];
            }

            // Calculate overall average from column prices (non-zero entries)
            double sum = 0;
            int count = 0;
            for (double p : colPrices) {
                if (p > 0) { sum += p; count++; }
            }
            // This is the unweighted mean of the non-empty columns, or 0 when no column has data.
            double avgPrice = count > 0 ? sum / count : 0;

            SchedulerUtil.runOnEntity(plugin, player, () -> openWithData(
                player, plugin, material, itemKey, itemDisplayName, originalItem, config,
                colPrices, colSales, today, totalDays, daysPerCol, ath, atl, avgPrice, rangeMode));
        });
    }

    private static void openWithData(Player player, AuctionHousePlugin plugin, Material material,
                                      String itemKey, String itemDisplayName, ItemStack originalItem, AuctionConfig config,
                                      double[] colPrices, long[] colSales, long todayBucket,
                                      int totalDays, int daysPerCol, double ath, double atl, double avgPrice, int rangeMode) {

        GuiConfig gc = plugin.getGuiConfigManager().get("price-history");
        String rangeLabel = switch (rangeMode) {
            case PriceHistoryGuiHolder.RANGE_14D -> "14 Days";
            case PriceHistoryGuiHolder.RANGE_30D -> "30 Days";
            default -> "7 Days";
        };
        // A name longer than 32 characters is cut to 29 characters plus "...", so the title part
        // is at most 32 characters.
        String truncName = itemDisplayName.length() > 32 ? itemDisplayName.substring(0, 29) + "..." : itemDisplayName;
        String title = gc.getTitle(Map.of("%item_name%", truncName, "%week%", rangeLabel));

        PriceHistoryGuiHolder holder = new PriceHistoryGuiHolder(
                material, itemKey, itemDisplayName, originalItem, rangeMode);
        Inventory inv = Bukkit.createInventory(holder, 54, title);
        // The holder must receive the inventory before it is opened, so that its getInventory
        // returns this inventory.
        holder.setInventory(inv);
        // The configured filler goes in first, so every setItem below overwrites it and empty
        // chart cells keep the filler.
        gc.fillEmpty(inv);

        // ===== Find min/max for scaling =====
        double minPrice = Double.MAX_VALUE;
        double maxPrice = 0;
        int peakCol = -1;
        for (int i = 0; i < colPrices.length; i++) {
            double p = colPrices[i];
            if (p > 0) {
                if (p < minPrice) minPrice = p;
                // Because the comparison is strict, peakCol is the first column that reaches the
                // maximum when several columns tie.
                if (p > maxPrice) { maxPrice = p; peakCol = i; }
            }
        }
        double displayHigh = maxPrice;
        // The High/Low labels take their values before the bounds are adjusted below, so they show
        // the real extremes.
        double displayLow = minPrice == Double.MAX_VALUE ? 0 : minPrice;
        // With no data at all, the scale becomes 0 to 1 so the division in the bar loop never
        // divides by zero.
        if (maxPrice == 0) { minPrice = 0; maxPrice = 1; }
        // When all prices are equal, the lower bound drops to half, so the bars still render. For
        // example, columns that all show 10 give min 5, normalized 1 and full-height bars of 4.
        if (minPrice == maxPrice) minPrice = maxPrice * 0.5;

        // ===== BORDER CELLS =====
        ItemStack borderPane = makeItemWithLore(gc.getMaterial("border.material", Material.GRAY_STAINED_GLASS_PANE), "§7", List.of());
        // Slots 36 and 44 are the ends of row 4, on either side of the date slots 37 to 43.
        inv.setItem(36, borderPane);  // date row, left
        inv.setItem(44, borderPane);  // date row, right

        // Column summary labels
        String highLabel = "§7High: §f" + config.formatCurrency(displayHigh);
        String avgBorderLabel = "§7Avg: §f" + config.formatCurrency(avgPrice);
        String lowLabel = "§7Low: §f" + config.formatCurrency(displayLow);

        // The left edge uses slots 0, 9, 18 and 27 and the right edge 8, 17, 26 and 35. From top
        // to bottom they read High, Avg, Avg, Low.
        inv.setItem(0, makeItemWithLore(Material.GRAY_STAINED_GLASS_PANE, highLabel, List.of("§7Highest price in range")));
        inv.setItem(9, makeItemWithLore(Material.GRAY_STAINED_GLASS_PANE, avgBorderLabel, List.of("§7Average price in range")));
        inv.setItem(18, makeItemWithLore(Material.GRAY_STAINED_GLASS_PANE, avgBorderLabel, List.of("§7Average price in range")));
        inv.setItem(27, makeItemWithLore(Material.GRAY_STAINED_GLASS_PANE, lowLabel, List.of("§7Lowest price in range")));

        inv.setItem(8, makeItemWithLore(Material.GRAY_STAINED_GLASS_PANE, highLabel, List.of("§7Highest price in range")));
        inv.setItem(17, makeItemWithLore(Material.GRAY_STAINED_GLASS_PANE, avgBorderLabel, List.of("§7Average price in range")));
        inv.setItem(26, makeItemWithLore(Material.GRAY_STAINED_GLASS_PANE, avgBorderLabel, List.of("§7Average price in range")));
        inv.setItem(35, makeItemWithLore(Material.GRAY_STAINED_GLASS_PANE, lowLabel, List.of("§7Lowest price in range")));

        // ===== DATE LABELS ROW (row 4) =====
        String[] colDateLabels = new String[COLUMNS];
        String[] colDateFull = new String[COLUMNS];
        for (int col = 0; col < COLUMNS; col++) {
            // Column 6 ends today. With 2 days per column, column 5 covers 3 to 2 days ago, giving
            // a label like "MMM d-d" where the second number is only the day of month.
            int daysAgoEnd = (COLUMNS - 1 - col) * daysPerCol;
            int daysAgoStart = daysAgoEnd + daysPerCol - 1;
            if (daysPerCol == 1) {
                LocalDate date = LocalDate.ofEpochDay(todayBucket - daysAgoEnd);
                colDateLabels[col] = "§7" + SHORT_DATE_FMT.format(date);
                colDateFull[col] = DATE_FMT.format(date);
            } else {
                LocalDate from = LocalDate.ofEpochDay(todayBucket - daysAgoStart);
                LocalDate to = LocalDate.ofEpochDay(todayBucket - daysAgoEnd);
                colDateLabels[col] = "§7" + SHORT_DATE_FMT.format(from) + "-" + to.getDayOfMonth();
                // substring(5) strips the "yyyy-" prefix, which leaves "MM-dd → MM-dd".
                colDateFull[col] = DATE_FMT.format(from).substring(5) + " → " + DATE_FMT.format(to).substring(5);
            }
            // Date slots 37 to 43 sit directly under the chart columns at inventory columns 1 to
            // 7.
            inv.setItem(37 + col, makeItemWithLore(Material.GRAY_STAINED_GLASS_PANE, colDateLabels[col], List.of()));
        }

        // ===== BAR COLUMNS (rows 0-3) =====
        int[] barHeights = new int[COLUMNS];      // 0 = no data, 1-4
        int[] trendDir = new int[COLUMNS];         // 1=up, -1=down, 0=stable

        for (int col = 0; col < COLUMNS; col++) {
            int slotCol = col + 1;

            double price = colPrices[col];
            long sales = colSales[col];
            String trend;
            String dateStr = colDateFull[col];

            if (price <= 0) {
                trendDir[col] = 0;
                trend = Messages.get("price-history-no-data");
            } else if (col == 0) {
                trendDir[col] = 0;
                trend = Messages.get("price-history-stable");
            } else {
                double prev = colPrices[col - 1];
                if (prev <= 0) {
                    trendDir[col] = 0;
                    trend = Messages.get("price-history-stable");
                } else {
                    // For example, a previous price of 10 and a current price of 11 give 0.10,
                    // which is above the threshold, so the trend is up and shows as "10.0".
                    double change = (price - prev) / prev;
                    if (change > STABLE_THRESHOLD) {
                        trendDir[col] = 1;
                        trend = Messages.get("price-history-up", "{pct}", String.format("%.1f", change * 100));
                    } else if (change < -STABLE_THRESHOLD) {
                        trendDir[col] = -1;
                        trend = Messages.get("price-history-down", "{pct}", String.format("%.1f", Math.abs(change) * 100));
                    } else {
                        trendDir[col] = 0;
                        trend = Messages.get("price-history-stable");
                    }
                }
            }

            // Build lore: date, average price and sale count, trend
            List<String> lore = new ArrayList<>();
            lore.add(Messages.get("price-history-date", "{date}", dateStr));
            if (price > 0) {
                lore.add(Messages.get("price-history-day-avg", "{price}", config.formatCurrency(price)));
                lore.add(Messages.get("price-history-day-count", "{count}", String.valueOf(sales)));
            } else {
                lore.add(Messages.get("price-history-no-sales"));
            }
            lore.add("");
            lore.add(trend);

            String colName = price > 0
                ? Messages.get("price-history-day-name", "{date}", dateStr, "{price}", config.formatCurrency(price))
                : Messages.get("price-history-no-data-name", "{date}", dateStr);

            // A column without a price gets no bar, so its cells keep the filler from fillEmpty.
            if (price <= 0) {
                continue;
            }

            // Normalize price to bar height 1-4
            double normalized = (price - minPrice) / (maxPrice - minPrice);
            // The normalized value runs from 0 to 1, and the height formula maps it to 1 to 4.
            // With min 10, max 20 and price 15: normalized is 0.5, round(1.5) is 2, so the height
            // is 3.
            int barHeight = Math.max(1, (int) Math.round(normalized * 3.0) + 1);
            barHeights[col] = barHeight;

            Material glassMat;
            if (trendDir[col] > 0) glassMat = Material.LIME_STAINED_GLASS_PANE;
            else if (trendDir[col] < 0) glassMat = Material.RED_STAINED_GLASS_PANE;
            else glassMat = Material.YELLOW_STAINED_GLASS_PANE;

            ItemStack barPane = makeItemWithLore(glassMat, colName, lore);

            for (int row = 0; row < barHeight; row++) {
                // Bars grow upward from chart row 3. A height-2 bar in column 0 takes slots 28 and
                // 19.
                int slotRow = (CHART_ROWS - 1) - row;
                int slot = slotRow * 9 + slotCol;
                inv.setItem(slot, barPane);
            }

        }

        // ===== HIGHLIGHT PEAK COLUMN WITH ENCHANT GLOW =====
        if (peakCol >= 0 && barHeights[peakCol] > 0) {
            int slotCol = peakCol + 1;
            for (int row = 0; row < barHeights[peakCol]; row++) {
                int slotRow = (CHART_ROWS - 1) - row;
                int slot = slotRow * 9 + slotCol;
                ItemStack existing = inv.getItem(slot);
                if (existing != null && existing.getType() != Material.BLACK_STAINED_GLASS_PANE) {
                    ItemUtil.editMeta(existing, m -> m.addEnchant(Enchantment.UNBREAKING, 1, true));
                    ItemUtil.editMeta(existing, meta -> meta.addItemFlags(ItemFlag.HIDE_ENCHANTS));
                }
            }
        }

        // An all-time value of 0 or less shows the "none" message instead of a currency amount.
        String athText = ath > 0 ? config.formatCurrency(ath) : Messages.get("price-history-none");
        String atlText = atl > 0 ? config.formatCurrency(atl) : Messages.get("price-history-none");

        Map<String, String> ph = new HashMap<>();
        ph.put("%item_name%", itemDisplayName);
        ph.put("%week%", rangeLabel);
        ph.put("%ath%", athText);
        ph.put("%atl%", atlText);
        ph.put("%avg%", avgPrice > 0 ? config.formatCurrency(avgPrice) : Messages.get("price-history-none"));

        // ===== INFO ITEM (configurable slot) =====
        int infoSlot = gc.getItemSlot("item-info");
        if (infoSlot >= 0) {
            List<String> infoLore = new ArrayList<>();
            infoLore.add(Messages.get("price-history-info-ath", "{price}", athText));
            infoLore.add(Messages.get("price-history-info-atl", "{price}", atlText));
            if (avgPrice > 0) {
                infoLore.add("§7" + totalDays + "-Day Avg: §a" + config.formatCurrency(avgPrice));
            }
            // The icon override is null when the original item exists, because that item replaces
            // the stack below. Otherwise the material is used only if it is an item.
            Material icon = originalItem != null ? null : (material.isItem() ? material : null);
            ItemStack infoItem = gc.getItem("item-info", ph, icon,
                Messages.get("price-history-info-name", "{item}", itemDisplayName),
                infoLore, null);
            if (infoItem != null) {
                if (originalItem != null) {
                    ItemStack real = originalItem.clone();
                    // The configured name and lore are copied onto a clone of the original, so the
                    // info slot shows the real item with the history text.
                    real.setItemMeta(infoItem.getItemMeta());
                    infoItem = real;
                }
                infoItem.setAmount(1);
                inv.setItem(infoSlot, infoItem);
            }
        }

        // ===== BUTTONS (back, range toggles, close) =====
        place(inv, gc.getItemSlot("back"), gc.getItem("back", ph));

        // Each range button checks itself against the current range. The active one is forced to
        // LIME_DYE with "Currently viewing", and the others keep their configured look with "Click
        // to view".
        placeRangeButton(inv, gc, "range-7d", ph, "§e7 Days",
            PriceHistoryGuiHolder.RANGE_7D, rangeMode);
        placeRangeButton(inv, gc, "range-14d", ph, "§e14 Days",
            PriceHistoryGuiHolder.RANGE_14D, rangeMode);
        placeRangeButton(inv, gc, "range-30d", ph, "§e30 Days",
            PriceHistoryGuiHolder.RANGE_30D, rangeMode);
        place(inv, gc.getItemSlot("close"), gc.getItem("close", ph, null, "§cClose", List.of(), null));

        player.openInventory(inv);
    }

    private static void placeRangeButton(Inventory inv, GuiConfig gc, String key,
            Map<String, String> ph, String fallbackName, int buttonRange, int activeRange) {
        int slot = gc.getItemSlot(key);
        // A negative slot means the button is not configured, so nothing is placed.
        if (slot < 0) return;
        boolean active = buttonRange == activeRange;
        ItemStack item = gc.getItem(key, ph, active ? Material.LIME_DYE : null, fallbackName,
            List.of(active ? "§aCurrently viewing" : "§7Click to view"), null);
        if (item != null) {
            inv.setItem(slot, item);
        }
    }

    /**
     * Nothing is placed when the slot is negative or the config returned no item.
     */
    private static void place(Inventory inv, int slot, ItemStack item) {
        if (slot >= 0 && item != null) {
            inv.setItem(slot, item);
        }
    }

    private static ItemStack makeItemWithLore(Material mat, String name, List<String> lore) {
        ItemStack item = new ItemStack(mat);
        ItemUtil.editMeta(item, meta -> { meta.setDisplayName(name); meta.setLore(lore); });
        return item;
    }

    /**
     * This turns the enum name into title case word by word, so DIAMOND_SWORD becomes "Diamond
     * Sword".
     */
    private static String formatMaterialName(Material material) {
        String raw = material.name().toLowerCase().replace('_', ' ');
        // Capitalize first letter of each word
        String[] words = raw.split(" ");
        StringBuilder sb = new StringBuilder();
        for (String w : words) {
            if (!w.isEmpty()) {
                sb.append(Character.toUpperCase(w.charAt(0))).append(w.substring(1)).append(' ');
            }
        }
        return sb.toString().trim();
    }
}

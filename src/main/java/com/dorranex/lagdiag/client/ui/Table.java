package com.dorranex.lagdiag.client.ui;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * Sortable, clickable table for the big lists. Click a column to sort by it;
 * click again to flip direction. Rows can carry their own click action.
 *
 * <p>{@link #draw} is the whole API from the panel's point of view: hand it
 * the rows and it returns how much height it used, so the caller can lay out
 * whatever follows underneath.
 */
public final class Table {

    public record Column(String title, int weight, boolean rightAlign) {}

    /**
     * One row. {@code cells} are what's printed per column; {@code keys} are
     * the per-column sort values in the same order (columns without a key
     * sort as 0; a NaN first key on the first row sorts column 0 by its text).
     * {@code bar} is a 0..1 impact bar drawn along the bottom of the row; the
     * color is the color of cell 0.
     */
    public static final class Row {
        final String[] cells;
        final double[] keys;
        final int color;
        final double bar;
        final Runnable onClick;

        public Row(String[] cells, double[] keys, int color, double bar, Runnable onClick) {
            this.cells = cells;
            this.keys = keys;
            this.color = color;
            this.bar = bar;
            this.onClick = onClick;
        }
    }

    private final List<Column> columns;
    private int sortColumn;
    private boolean descending = true;
    private int barColor = Theme.ACCENT;

    public static final int ROW_H = 12;
    public static final int HEADER_H = 14;

    /** {@code defaultSort} — the column to sort by first, highest first. */
    public Table(int defaultSort, Column... columns) {
        this.columns = List.of(columns);
        this.sortColumn = defaultSort;
    }

    public Table barColor(int color) {
        this.barColor = color;
        return this;
    }

    public static Row row(String[] cells, double[] keys) {
        return new Row(cells, keys, Theme.TEXT, 0, null);
    }

    public static Row row(String[] cells, double[] keys, double bar, Runnable onClick) {
        return new Row(cells, keys, Theme.TEXT, bar, onClick);
    }

    /**
     * Draws the table inside {@code x..x+w} starting at {@code y}. At most
     * {@code maxRows} rows are drawn; anything past that is summarized in a
     * "+N more" line so the panel below stays reachable. Returns the height
     * the table occupied, header included.
     */
    public int draw(Ui ui, int x, int y, int w, List<Row> rows, int maxRows) {
        // Column edges from the weights.
        int totalWeight = 0;
        for (Column c : columns) totalWeight += c.weight;
        int[] xs = new int[columns.size() + 1];
        int acc = 0;
        for (int i = 0; i < columns.size(); i++) {
            // The long math avoids int overflow on the multiply. For example, weights 2 and 1 over
            // w = 300 put the edges at x, x+200 and x+300.
            xs[i] = x + (int) ((long) acc * w / totalWeight);
            acc += columns.get(i).weight;
        }
        // The last edge is pinned to x+w so rounding can't leave a gap at the right.
        xs[columns.size()] = x + w;

        // Header.
        ui.rect(x, y, w, HEADER_H, Theme.PANEL_ALT);
        for (int i = 0; i < columns.size(); i++) {
            Column c = columns.get(i);
            int cx0 = xs[i] + 4, cx1 = xs[i + 1] - 4;
            String title = c.title + (i == sortColumn ? (descending ? " ▼" : " ▲") : "");
            int color = i == sortColumn ? Theme.ACCENT
                    : ui.hovered(xs[i], y, xs[i + 1] - xs[i], HEADER_H) ? Theme.TEXT : Theme.TEXT_DIM;
            if (c.rightAlign) ui.textRight(ui.ellipsize(title, cx1 - cx0), cx1, y + 3, color);
            else ui.textClip(title, cx0, y + 3, cx1 - cx0, color);
            int col = i;
            // Clicking the sorted column flips its direction. Clicking a new column sorts it
            // highest first.
            ui.onClick(xs[i], y, xs[i + 1] - xs[i], HEADER_H, () -> {
                if (sortColumn == col) descending = !descending;
                else {
                    sortColumn = col;
                    descending = true;
                }
            });
        }
        int yy = y + HEADER_H;

        if (rows.isEmpty()) {
            ui.text("No data yet", x + 4, yy + 3, Theme.TEXT_FAINT);
            // Returns only the header and one line so the caller still lays out below it.
            return HEADER_H + 14;
        }

        // Sorted copy — the caller's list order is theirs.
        List<Row> sorted = new ArrayList<>(rows);
        // A row with fewer keys than the sort column sorts as 0.
        Comparator<Row> cmp = Comparator.comparingDouble(item ->
                sortColumn < item.keys.length ? item.keys[sortColumn] : 0);
        // Only the first row's key 0 is checked. A NaN there makes column 0 sort by its text for
        // all rows.
        if (sortColumn == 0 && rows.getFirst().keys.length > 0
                && Double.isNaN(rows.getFirst().keys[0])) {
            cmp = Comparator.comparing(item -> item.cells[0]);
        }
        sorted.sort(descending ? cmp.reversed() : cmp);

        int shown = Math.min(maxRows, sorted.size());
        for (int r = 0; r < shown; r++) {
            Row row = sorted.get(r);
            boolean hover = ui.hovered(x, yy, w, ROW_H);
            if (hover && row.onClick != null) {
                ui.rect(x, yy, w, ROW_H, Theme.CARD_HOVER);
            } else if (r % 2 == 1) {
                // Alternate rows get a faint tint, but a hover highlight on a clickable row takes
                // priority.
                ui.rect(x, yy, w, ROW_H, 0x18FFFFFF); // faint zebra
            }
            if (row.bar > 0) {
                // Bars over 1 are clamped to the full row width.
                ui.rect(x, yy + ROW_H - 2, (int) Math.round(Math.min(1, row.bar) * w),
                        2, Theme.withAlpha(barColor, 170));
            }
            // Extra cells past the column count are ignored, and short rows leave trailing columns
            // blank.
            for (int i = 0; i < columns.size() && i < row.cells.length; i++) {
                Column c = columns.get(i);
                int cx0 = xs[i] + 4, cx1 = xs[i + 1] - 4;
                int color = i == 0 ? row.color : Theme.TEXT_DIM;
                if (c.rightAlign) ui.textRight(ui.ellipsize(row.cells[i], cx1 - cx0), cx1, yy + 2, color);
                else ui.textClip(row.cells[i], cx0, yy + 2, cx1 - cx0, color);
            }
            if (row.onClick != null) ui.onClick(x, yy, w, ROW_H, row.onClick);
            yy += ROW_H;
        }
        if (sorted.size() > shown) {
            ui.text("+" + (sorted.size() - shown) + " more", x + 4, yy + 2, Theme.TEXT_FAINT);
            yy += ROW_H;
        }
        // The extra 2 px is a bottom margin included in the reported height.
        return yy - y + 2;
    }
}

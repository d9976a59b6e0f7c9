/*
 * A grid of bits held in packed 64-bit words, one run of words per row, used both as the page
 * canvas and as each item's shape. Items are drawn with span, then prepare computes per-item data
 * such as a densest-first probe order, the start of each occupied run, the longest run overall and
 * up to four filter rows. A canvas tests an item with filterSkip and collisionSkip, which return
 * how far right to move the item, and stamps it in with add. Free-run and identical-row tables are
 * cached lazily and dropped row by row whenever bits are set, so they stay in step with words.
 */
package dev.calnolix.plugin.atlasnesting.layout;

import java.util.Arrays;

final class BitMask {
    final int width;
    final int height;
    final int stride;
    /**
     * Bit x of row y is bit (x & 63) of words[y * stride + (x >>> 6)]; bits past width in a row's
     * last word are padding.
     */
    final long[] words;
    /**
     * Item rows sorted by descending bit count, ties by row index; stays null until prepare runs.
     */
    private int[] probeRows;
    /**
     * For each occupied cell, the column where its occupied run begins; stays null when the width
     * cannot fit an unsigned short.
     */
    private short[] runStarts;
    /**
     * Lazily built free runs per row; rows in a block of identical rows share one RowRuns
     * instance.
     */
    private RowRuns[] freeRows;
    /**
     * For each row, the last row of the block of identical rows it starts; dropped whenever any
     * bit is set.
     */
    private int[] sameRowEnds;
    /**
     * Position and length of the longest occupied run, filled by prepare; the first such run wins
     * ties.
     */
    int anchorX;
    int anchorY;
    int anchorLength;
    /**
     * Per band of rows, the column, row and length of the band's longest occupied run.
     */
    int[] filterX;
    int[] filterY;
    int[] filterLength;

    /**
     * Free runs of one row: starts inclusive, ends exclusive, both ascending, with maximum the
     * longest run length.
     */
    private record RowRuns(int[] starts, int[] ends, int maximum) {
    }

    BitMask(final int width, final int height) {
        // Caps the word count at 16,777,216; width 4096 gives 64 words per row, so height may
        // reach 262,144.
        if (width <= 0 || height <= 0 || ((width + 63L) / 64L) * (long) height > 16_777_216L) {
            throw new NestingFailure("mask-limit");
        }
        this.width = width;
        this.height = height;
        this.stride = (width + 63) >>> 6;
        this.words = new long[this.stride * height];
    }

    void span(final int y, final int from, final int to) {
        final var lo = Math.max(0, from);
        final var hi = Math.min(this.width - 1, to);
        if (y < 0 || y >= this.height || lo > hi) {
            return;
        }
        // Only this row's free runs go stale; other rows that shared the same RowRuns object are
        // unchanged, so their entries stay valid.
        if (this.freeRows != null) {
            this.freeRows[y] = null;
        }
        this.sameRowEnds = null;
        final var first = lo >>> 6;
        final var last = hi >>> 6;
        // For lo=3 and hi=5 in one word, left keeps bits 3 and up and right keeps bits 0 to 5, so
        // their AND sets bits 3 to 5.
        final var left = -1L << (lo & 63);
        final var right = -1L >>> (63 - (hi & 63));
        if (first == last) {
            this.words[y * this.stride + first] |= left & right;
            return;
        }
        this.words[y * this.stride + first] |= left;
        // Whole words strictly between the first and last word are filled completely.
        Arrays.fill(this.words, y * this.stride + first + 1, y * this.stride + last, ~0L);
        this.words[y * this.stride + last] |= right;
    }

    /**
     * Does no bounds check; x and y must lie inside the grid.
     */
    boolean get(final int x, final int y) {
        return (this.words[y * this.stride + (x >>> 6)] & (1L << (x & 63))) != 0;
    }

    void prepare() {
        // The table is only built when every column fits an unsigned short; multiplyExact throws
        // instead of sizing it from an overflowed product.
        this.runStarts = this.width <= 65_535 ? new short[Math.multiplyExact(this.width, this.height)] : null;
        final var rows = new Integer[this.height];
        final var counts = new int[this.height];
        final int[] longestX = new int[this.height];
        final int[] longestLength = new int[this.height];
        for (var y = 0; y < this.height; y++) {
            rows[y] = y;
            for (var w = 0; w < this.stride; w++) {
                counts[y] += Long.bitCount(this.words[y * this.stride + w]);
            }
            // Walks occupied runs as [x, end) pairs, with next finding the next set bit and then
            // the next clear bit.
            for (var x = this.next(y, 0, true); x < this.width; ) {
                final var end = this.next(y, x, false);
                if (this.runStarts != null) {
                    Arrays.fill(this.runStarts, y * this.width + x, y * this.width + end, (short) x);
                }
                if (end - x > this.anchorLength) {
                    this.anchorLength = end - x;
                    this.anchorX = x;
                    this.anchorY = y;
                }
                if (end - x > longestLength[y]) {
                    longestLength[y] = end - x;
                    longestX[y] = x;
                }
                x = this.next(y, end, true);
            }
        }
        // Densest rows are probed first so collisions are found early.
        Arrays.sort(rows, (a, b) -> {
            final var byCount = Integer.compare(counts[b], counts[a]);
            return byCount == 0 ? Integer.compare(a, b) : byCount;
        });
        this.probeRows = Arrays.stream(rows).mapToInt(Integer::intValue).toArray();
        // Splits the rows into up to four bands; for height 10 they are [0,2), [2,5), [5,7) and
        // [7,10), and each band keeps its row with the longest run.
        final var filters = Math.min(4, this.height);
        this.filterX = new int[filters];
        this.filterY = new int[filters];
        this.filterLength = new int[filters];
        for (var filter = 0; filter < filters; filter++) {
            final var from = filter * this.height / filters;
            final var to = ((filter + 1) * this.height) / filters;
            var row = from;
            for (var candidate = from + 1; candidate < to; candidate++) {
                if (longestLength[candidate] > longestLength[row]) {
                    row = candidate;
                }
            }
            this.filterY[filter] = row;
            this.filterX[filter] = longestX[row];
            this.filterLength[filter] = longestLength[row];
        }
    }

    /**
     * Cheap pre-check before collisionSkip: each filter run of the item must land on a free canvas
     * run of at least its length for some x from x to xMax. The anchor row and empty bands are
     * skipped.
     */
    int filterSkip(final BitMask item, final int x, final int y, final int xMax) {
        var skip = 0;
        for (var filter = 0; filter < item.filterY.length; filter++) {
            final var length = item.filterLength[filter];
            if (length == 0 || item.filterY[filter] == item.anchorY) continue;
            final var found = this.clearRun(
                    y + item.filterY[filter],
                    x + item.filterX[filter],
                    xMax + item.filterX[filter] + length - 1,
                    length
            );
            // No free run fits within the limit, so every position up to xMax fails and the skip
            // jumps past it.
            if (found < 0) return xMax - x + 1;
            // The largest shift that any filter run requires wins; with filterX 3 at x 10 and a
            // free run found at 20, the skip is 7.
            skip = Math.max(skip, found - item.filterX[filter] - x);
        }
        return skip;
    }

    // Last row index of the block of identical rows starting at the given row.
    int sameRowEnd(final int row) {
        // Built bottom-up in one pass, so each row reuses the answer of the row below when their
        // words are equal.
        if (this.sameRowEnds == null) {
            this.sameRowEnds = new int[this.height];
            this.sameRowEnds[this.height - 1] = this.height - 1;
            for (var candidate = this.height - 2; candidate >= 0; candidate--) {
                this.sameRowEnds[candidate] = Arrays.equals(
                        this.words, candidate * this.stride, (candidate + 1) * this.stride,
                        this.words, (candidate + 1) * this.stride, (candidate + 2) * this.stride
                ) ? this.sameRowEnds[candidate + 1] : candidate;
            }
        }
        return this.sameRowEnds[row];
    }

    /**
     * Returns the first column at or after start where length free cells begin without passing
     * limit, or -1. With runs [0,5) and [10,30), start 3 and length 4, run 0 is too short after 3
     * and the answer is 10.
     */
    int clearRun(final int y, final int start, final int limit, final int length) {
        final var runs = this.freeRuns(y);
        // Rows whose longest free run is too short are rejected without a search.
        if (runs.maximum() < length) {
            return -1;
        }
        var low = 0;
        // Binary search finds the first run that ends after start, skipping runs that lie wholly
        // to its left.
        var high = runs.ends().length;
        while (low < high) {
            final var middle = (low + high) >>> 1;
            if (runs.ends()[middle] <= start) {
                low = middle + 1;
            } else {
                high = middle;
            }
        }
        for (var run = low; run < runs.starts().length; run++) {
            final var x = Math.max(start, runs.starts()[run]);
            // Runs are in column order, so once the earliest usable column passes limit no later
            // run can fit.
            if (x + length - 1 > limit) {
                return -1;
            }
            if (runs.ends()[run] - x >= length) {
                return x;
            }
        }
        return -1;
    }

    /**
     * Results are shared across the block of identical rows from y down to the block's last row,
     * so each distinct row pattern is scanned once.
     */
    private RowRuns freeRuns(final int y) {
        if (this.freeRows == null) this.freeRows = new RowRuns[this.height];
        if (this.freeRows[y] != null) return this.freeRows[y];
        final var duplicate = this.sameRowEnd(y);
        if (this.freeRows[duplicate] != null) {
            // Fills y up to but not including duplicate, which already holds the shared runs.
            Arrays.fill(this.freeRows, y, duplicate, this.freeRows[duplicate]);
            return this.freeRows[y];
        }
        var starts = new int[16];
        var ends = new int[16];
        var count = 0;
        var maximum = 0;
        for (var x = this.next(y, 0, false); x < this.width; ) {
            final var end = this.next(y, x, true);
            if (count == starts.length) {
                starts = Arrays.copyOf(starts, count * 2);
                ends = Arrays.copyOf(ends, count * 2);
            }
            starts[count] = x;
            ends[count++] = end;
            maximum = Math.max(maximum, end - x);
            x = this.next(y, end, false);
        }
        final var result = new RowRuns(Arrays.copyOf(starts, count), Arrays.copyOf(ends, count), maximum);
        Arrays.fill(this.freeRows, y, duplicate + 1, result);
        return result;
    }

    /**
     * Returns the first column at or after start whose bit equals occupied, or width. Inverted
     * words give set padding bits, hence the clamp: for width 70 and a full row, the free search
     * lands on 70.
     */
    private int next(final int y, final int start, final boolean occupied) {
        if (start >= this.width) return this.width;
        var word = start >>> 6;
        var bits = occupied ? this.words[y * this.stride + word] : ~this.words[y * this.stride + word];
        bits &= -1L << (start & 63);
        while (bits == 0 && word + 1 < this.stride) {
            word++;
            bits = occupied ? this.words[y * this.stride + word] : ~this.words[y * this.stride + word];
        }
        return bits == 0 ? this.width : Math.min(this.width, word * 64 + Long.numberOfTrailingZeros(bits));
    }

    // Returns 0 when the item fits at (x, y), otherwise how far to move right past the first overlap.
    int collisionSkip(final BitMask item, final int x, final int y) {
        if (x < 0 || y < 0 || x + item.width > this.width || y + item.height > this.height) {
            throw new IllegalArgumentException("Collision query outside canvas");
        }
        final var shift = x & 63;
        final var baseWord = x >>> 6;
        for (int row = 0; row < item.height; row++) {
            // Prepared items are tested densest row first; an unprepared item is tested top to
            // bottom.
            final var rowIndex = item.probeRows == null ? row : item.probeRows[row];
            int targetIndex = (y + rowIndex) * this.stride + baseWord;
            int itemIndex = rowIndex * item.stride;
            for (int word = 0; word < item.stride; word++) {
                final var itemWord = item.words[itemIndex + word];
                if (itemWord == 0) {
                    continue;
                }
                var canvasBits = this.words[targetIndex + word];
                var mask = itemWord << shift;
                var cell = (baseWord + word) * 64;
                // A shifted item word spans two canvas words; the upper one is read only when the
                // low part is clear and bits actually spill, and since the item lies inside the
                // width, spilled bits stay within the row's words.
                if ((canvasBits & mask) == 0 && shift != 0 && (itemWord >>> (64 - shift)) != 0) {
                    canvasBits = this.words[targetIndex + word + 1];
                    mask = itemWord >>> (64 - shift);
                    cell += 64;
                }
                final var overlap = canvasBits & mask;
                if (overlap != 0) {
                    cell += Long.numberOfTrailingZeros(overlap);
                    final var itemX = cell - x;
                    // Moves the item so the occupied item run containing the overlap starts just
                    // past the occupied canvas run. At x=10, with the item run starting at item
                    // column 2 and a canvas run over 15 to 24, the skip is 24 - 2 - 10 + 1 = 13.
                    return runEnd(cell, y + rowIndex) - item.runStart(itemX, rowIndex) - x + 1;
                }
            }
        }
        return 0;
    }

    /**
     * Expects an occupied cell; without the table it scans left for the nearest free bit and
     * returns the column after it, or 0 when the row is occupied from column 0 up to x.
     */
    private int runStart(final int x, final int y) {
        if (this.runStarts != null) {
            return Short.toUnsignedInt(this.runStarts[y * this.width + x]);
        }
        var word = x >>> 6;
        var offset = y * this.stride;
        var bits = ~this.words[offset + word] & (-1L >>> (63 - (x & 63)));
        while (bits == 0 && word > 0) {
            word--;
            bits = ~this.words[offset + word];
        }
        return bits == 0 ? 0 : word * 64 + 64 - Long.numberOfLeadingZeros(bits);
    }

    /**
     * Last column of the occupied run containing x: one before the next free run's start from the
     * cache, or otherwise from scanning right for a free bit, clamped to width.
     */
    private int runEnd(final int x, final int y) {
        if (this.freeRows != null) {
            final var starts = this.freeRuns(y).starts();
            final var found = Arrays.binarySearch(starts, x);
            final var next = found >= 0 ? found : -found - 1;
            return next < starts.length ? starts[next] - 1 : this.width - 1;
        }
        var word = x >>> 6;
        var offset = y * this.stride;
        var bits = ~this.words[offset + word] & (-1L << (x & 63));
        while (bits == 0 && word + 1 < this.stride) {
            word++;
            bits = ~this.words[offset + word];
        }
        return bits == 0 ? this.width - 1 : Math.min(this.width, word * 64 + Long.numberOfTrailingZeros(bits)) - 1;
    }

    /**
     * Stamps an item whose placement was already checked, since unlike collisionSkip it does no
     * bounds check; every touched row's free runs and the identical-row table are dropped.
     */
    void add(final BitMask item, final int x, final int y) {
        this.sameRowEnds = null;
        final var shift = x & 63;
        final var base = x >>> 6;
        for (int row = 0; row < item.height; row++) {
            if (this.freeRows != null) {
                this.freeRows[y + row] = null;
            }
            final var target = (y + row) * this.stride + base;
            int itemIndex = row * item.stride;
            for (int word = 0; word < item.stride; word++) {
                final var itemWord = item.words[itemIndex + word];
                this.words[target + word] |= itemWord << shift;
                if (shift != 0 && (itemWord >>> (64 - shift)) != 0) {
                    this.words[target + word + 1] |= itemWord >>> (64 - shift);
                }
            }
        }
    }
}

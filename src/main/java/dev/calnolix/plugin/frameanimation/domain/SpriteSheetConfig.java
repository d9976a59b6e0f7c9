package dev.calnolix.plugin.frameanimation.domain;

/**
 * Configuration for sprite-sheet slicing.
 *
 * @param rows       number of rows in the grid
 * @param columns    number of columns in the grid
 * @param frameCount total frames; values outside 1..rows × columns become rows × columns
 * @param columnMajor true for column-major ordering (default: row-major)
 */
public record SpriteSheetConfig(
		int rows,
		int columns,
		int frameCount,
		boolean columnMajor) {

	public SpriteSheetConfig {
		if (rows <= 0) {
			throw new IllegalArgumentException("rows must be positive: " + rows);
		}
		if (columns <= 0) {
			throw new IllegalArgumentException("columns must be positive: " + columns);
		}
		// Example: a 3 × 4 grid gives 12, so a frameCount of 0, -1 or 13 becomes 12.
		int maxFrames = rows * columns;
		if (frameCount <= 0 || frameCount > maxFrames) {
			frameCount = maxFrames;
		}
	}

	/**
	 * Uses every cell, in row-major order.
	 */
	public static SpriteSheetConfig of(int rows, int columns) {
		return new SpriteSheetConfig(rows, columns, rows * columns, false);
	}

	/**
	 * Row-major order. A frameCount outside 1..rows × columns falls back to rows × columns.
	 */
	public static SpriteSheetConfig of(int rows, int columns, int frameCount) {
		return new SpriteSheetConfig(rows, columns, frameCount, false);
	}
}

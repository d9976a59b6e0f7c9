/*
 * Pure float and int geometry for estimating a scissor rectangle: localBounds builds an
 * axis-aligned box from vertex positions, and projectBox carries its eight corners through model,
 * view and projection matrices into window coordinates. screenToRect then turns that window extent
 * into a padded integer rectangle clipped to the viewport. The remaining helpers combine and
 * measure integer rectangles stored as {minX, minY, maxX, maxY} with exclusive maxima. Methods
 * that return false leave their output arrays unwritten.
 */
package dev.calnolix.adapter.cubism.optimization.clipmask;

final class ClipMaskScissorGeometry {
	/**
	 * Length of an integer rectangle and of the screen extent that projectBox writes.
	 */
	static final int RECT_VALUES = 4;

	private ClipMaskScissorGeometry() {}

	/**
	 * Reads vertices laid out step floats apart, taking x and y and, when step is at least 3, z;
	 * with step 2, z is 0. Writes {minX, minY, minZ, maxX, maxY, maxZ} into bounds. A trailing
	 * partial vertex is ignored, since length 7 with step 3 gives 2 vertices, and any NaN or
	 * infinite coordinate makes the call return false.
	 */
	static boolean localBounds(float[] positions, int step, float[] bounds) {
		if (positions == null || bounds == null || bounds.length < 6 || step < 2 || positions.length < step) {
			return false;
		}
		int vertices = positions.length / step;
		if (vertices == 0) {
			return false;
		}
		float minX = Float.POSITIVE_INFINITY;
		float minY = Float.POSITIVE_INFINITY;
		float minZ = Float.POSITIVE_INFINITY;
		float maxX = Float.NEGATIVE_INFINITY;
		float maxY = Float.NEGATIVE_INFINITY;
		float maxZ = Float.NEGATIVE_INFINITY;
		for (int vertex = 0; vertex < vertices; vertex++) {
			int base = vertex * step;
			float x = positions[base];
			float y = positions[base + 1];
			float z = step >= 3 ? positions[base + 2] : 0F;
			if (!finite(x) || !finite(y) || !finite(z)) {
				return false;
			}
			minX = Math.min(minX, x);
			minY = Math.min(minY, y);
			minZ = Math.min(minZ, z);
			maxX = Math.max(maxX, x);
			maxY = Math.max(maxY, y);
			maxZ = Math.max(maxZ, z);
		}
		bounds[0] = minX;
		bounds[1] = minY;
		bounds[2] = minZ;
		bounds[3] = maxX;
		bounds[4] = maxY;
		bounds[5] = maxZ;
		return true;
	}

	/**
	 * Treats the matrices as column-major 4x4 arrays with translation in elements 12 to 14. Model
	 * and view are applied with w taken as 1, and only the projection's last row produces clipW.
	 * The output screen is {minX, minY, maxX, maxY} in window coordinates.
	 */
	static boolean projectBox(float[] bounds, float[] model, float[] view, float[] projection, int[] viewport,
			float[] screen) {
		if (bounds == null || bounds.length < 6 || model == null || view == null || projection == null
				|| model.length < 16 || view.length < 16 || projection.length < 16 || viewport == null
				|| viewport.length < 4 || screen == null || screen.length < RECT_VALUES
				|| viewport[2] <= 0 || viewport[3] <= 0) {
			return false;
		}
		float minX = bounds[0];
		float minY = bounds[1];
		float minZ = bounds[2];
		float maxX = bounds[3];
		float maxY = bounds[4];
		float maxZ = bounds[5];
		float screenMinX = Float.POSITIVE_INFINITY;
		float screenMinY = Float.POSITIVE_INFINITY;
		float screenMaxX = Float.NEGATIVE_INFINITY;
		float screenMaxY = Float.NEGATIVE_INFINITY;
		// Bits 0, 1 and 2 of corner pick max over min for x, y and z. For example, corner 5
		// (binary 101) is (maxX, minY, maxZ).
		for (int corner = 0; corner < 8; corner++) {
			float x = (corner & 1) == 0 ? minX : maxX;
			float y = (corner & 2) == 0 ? minY : maxY;
			float z = (corner & 4) == 0 ? minZ : maxZ;
			float worldX = model[0] * x + model[4] * y + model[8] * z + model[12];
			float worldY = model[1] * x + model[5] * y + model[9] * z + model[13];
			float worldZ = model[2] * x + model[6] * y + model[10] * z + model[14];
			float cameraX = view[0] * worldX + view[4] * worldY + view[8] * worldZ + view[12];
			float cameraY = view[1] * worldX + view[5] * worldY + view[9] * worldZ + view[13];
			float cameraZ = view[2] * worldX + view[6] * worldY + view[10] * worldZ + view[14];
			float clipX = projection[0] * cameraX + projection[4] * cameraY + projection[8] * cameraZ
					+ projection[12];
			float clipY = projection[1] * cameraX + projection[5] * cameraY + projection[9] * cameraZ
					+ projection[13];
			float clipW = projection[3] * cameraX + projection[7] * cameraY + projection[11] * cameraZ
					+ projection[15];
			// Corners with a non-positive w cannot be projected reliably, so give up on the box.
			if (!finite(clipX) || !finite(clipY) || !finite(clipW) || clipW <= 0.000001F) {
				return false;
			}
			float ndcX = clipX / clipW;
			float ndcY = clipY / clipW;
			// Maps NDC -1..1 onto the viewport. With viewport {0, 0, 800, 600}, ndcX 0 gives
			// windowX 400 and ndcX 1 gives 800.
			float windowX = viewport[0] + (ndcX + 1F) * 0.5F * viewport[2];
			float windowY = viewport[1] + (ndcY + 1F) * 0.5F * viewport[3];
			if (!finite(windowX) || !finite(windowY)) {
				return false;
			}
			screenMinX = Math.min(screenMinX, windowX);
			screenMinY = Math.min(screenMinY, windowY);
			screenMaxX = Math.max(screenMaxX, windowX);
			screenMaxY = Math.max(screenMaxY, windowY);
		}
		screen[0] = screenMinX;
		screen[1] = screenMinY;
		screen[2] = screenMaxX;
		screen[3] = screenMaxY;
		return true;
	}

	/**
	 * Example with viewport {0, 0, 100, 100} and screen {10.2, 20.7, 30.1, 40.0}: the padded edges
	 * are 9, 19, 32 and 41, all inside the viewport, so the output is {9, 19, 32, 41}. Arrays are
	 * not null-checked and need at least 4 elements.
	 */
	static void screenToRect(float[] screen, int[] output, int[] viewport) {
		// Expand outward by one pixel on each side, then clamp to the viewport; an empty
		// intersection yields an empty rectangle at the viewport origin.
		int x0 = (int) Math.floor(screen[0]) - 1;
		int y0 = (int) Math.floor(screen[1]) - 1;
		int x1 = (int) Math.ceil(screen[2]) + 1;
		int y1 = (int) Math.ceil(screen[3]) + 1;
		int minX = Math.max(viewport[0], x0);
		int minY = Math.max(viewport[1], y0);
		int maxX = Math.min(viewport[0] + viewport[2], x1);
		int maxY = Math.min(viewport[1] + viewport[3], y1);
		if (minX < maxX && minY < maxY) {
			output[0] = minX;
			output[1] = minY;
			output[2] = maxX;
			output[3] = maxY;
			return;
		}
		output[0] = viewport[0];
		output[1] = viewport[1];
		output[2] = viewport[0];
		output[3] = viewport[1];
	}

	/**
	 * A rectangle with zero or negative width or height counts as empty.
	 */
	static boolean isEmpty(int[] rect) {
		return rect[2] <= rect[0] || rect[3] <= rect[1];
	}

	/**
	 * An empty input is skipped rather than widening the result. For example, the union of {50,
	 * 50, 50, 50} and {0, 0, 10, 10} is {0, 0, 10, 10}, not {0, 0, 50, 50}.
	 */
	static void union(int[] first, int[] second, int[] output) {
		if (isEmpty(first)) {
			copy(second, output);
			return;
		}
		if (isEmpty(second)) {
			copy(first, output);
			return;
		}
		output[0] = Math.min(first[0], second[0]);
		output[1] = Math.min(first[1], second[1]);
		output[2] = Math.max(first[2], second[2]);
		output[3] = Math.max(first[3], second[3]);
	}

	static void copy(int[] source, int[] output) {
		System.arraycopy(source, 0, output, 0, RECT_VALUES);
	}

	/**
	 * Negative extents count as 0, and the product is taken in long so widths and heights near int
	 * range cannot overflow.
	 */
	static long area(int[] rect) {
		long width = Math.max(0, rect[2] - rect[0]);
		long height = Math.max(0, rect[3] - rect[1]);
		return width * height;
	}

	/**
	 * True when rect reaches or passes every edge of the viewport, with the viewport's right and
	 * bottom edges taken as x + width and y + height.
	 */
	static boolean coversViewport(int[] rect, int[] viewport) {
		return rect[0] <= viewport[0]
				&& rect[1] <= viewport[1]
				&& rect[2] >= viewport[0] + viewport[2]
				&& rect[3] >= viewport[1] + viewport[3];
	}

	private static boolean finite(float value) {
		return !Float.isNaN(value) && !Float.isInfinite(value);
	}
}

/*
 * Validates a request to grow a model atlas by a number of equal-sized pages and to place image
 * regions on them. The compact constructor checks the page size, the page count and the total
 * pixel budget. It then normalizes the optional page names and copies the placements into
 * immutable lists. Each placement is checked in list order against its page bounds, against
 * earlier image ids and against earlier placements on the same page, so a bad plan fails when it
 * is built.
 */
package dev.calnolix.sdk.cubism.model;

import dev.calnolix.sdk.CubismEditor;
import dev.calnolix.sdk.cubism.id.ModelImageId;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;

/// Request to grow an editable model atlas and place newly authored image contents.
@CubismEditor(from = "5.0.00")
public record AtlasPageAppendPlan(
		int pageWidth, int pageHeight, int pageCount, List<String> pageNames,
		List<ModelImagePlacement> placements) {

	/**
	 * Upper bound for pageCount; the valid range is 1 to 32.
	 */
	public static final int MAX_PAGE_COUNT = 32;

	/**
	 * Each page width and height must lie between 1 and 8192 pixels.
	 */
	public static final int MAX_PAGE_DIMENSION = 8_192;

	/**
	 * The pixel budget is 536,870,912 pixels across all pages, so at most eight full 8192x8192
	 * pages (67,108,864 pixels each) fit.
	 */
	public static final long MAX_TOTAL_PIXELS = 512L * 1_024L * 1_024L;

	public AtlasPageAppendPlan {
		if (pageWidth <= 0 || pageHeight <= 0)
			throw new IllegalArgumentException(
					"page dimensions must be positive: width=" + pageWidth + ", height=" + pageHeight);
		if (pageWidth > MAX_PAGE_DIMENSION || pageHeight > MAX_PAGE_DIMENSION)
			throw new IllegalArgumentException("page dimensions exceed maximum allowed ("
					+ MAX_PAGE_DIMENSION + "): width=" + pageWidth + ", height=" + pageHeight);
		if (pageCount <= 0 || pageCount > MAX_PAGE_COUNT)
			throw new IllegalArgumentException("pageCount must be between 1 and " + MAX_PAGE_COUNT
					+ ", got: " + pageCount);
		// The product is computed in long because 8192 * 8192 * 32 = 2,147,483,648, which would
		// overflow int.
		final var pixels = (long) pageWidth * pageHeight * pageCount;
		if (pixels > MAX_TOTAL_PIXELS)
			throw new IllegalArgumentException("total atlas pixel budget exceeded: " + pixels
					+ " > " + MAX_TOTAL_PIXELS);
		// A null or empty list means the pages are unnamed; otherwise there must be exactly one
		// name per page.
		pageNames = pageNames == null ? List.of() : List.copyOf(pageNames);
		if (! pageNames.isEmpty()) {
			if (pageNames.size() != pageCount)
				throw new IllegalArgumentException(
						"pageNames size (" + pageNames.size() + ") must match pageCount (" + pageCount + ")");
			final var seen = new HashSet<String>();
			for (int i = 0; i < pageNames.size(); i++) {
				final String name = pageNames.get(i);
				if (name == null || name.strip().isEmpty())
					throw new IllegalArgumentException("pageNames entry at index " + i + " must not be blank");
				// Names are compared after stripping whitespace, so "Face" and " Face " count as
				// duplicates.
				if (! seen.add(name.strip()))
					throw new IllegalArgumentException("duplicate page name in pageNames: " + name.strip());
			}
		}
		// A null list is turned into an empty one, so it fails the non-empty check below.
		placements = placements == null ? List.of() : List.copyOf(placements);
		if (placements.isEmpty())
			throw new IllegalArgumentException("placements must not be empty");
		final var seenImages = new HashSet<ModelImageId>();
		// Holds one bucket per page so that overlap is tested only between placements on the same
		// page.
		final List<List<ModelImagePlacement>> pagePlacements = new ArrayList<>(pageCount);
		for (int i = 0; i < pageCount; i++) {
			pagePlacements.add(new ArrayList<>());
		}
		for (final var placement : placements) {
			Objects.requireNonNull(placement, "placement");
			if (placement.pageIndex() >= pageCount)
				throw new IllegalArgumentException("placement pageIndex " + placement.pageIndex()
						+ " exceeds pageCount " + pageCount);
			// Uses long sums so that a large x plus width cannot wrap to a negative value; for
			// example x=8000 with width=300 gives right=8300, which is rejected on an 8192-wide
			// page.
			final long right = (long) placement.x() + placement.width();
			final long bottom = (long) placement.y() + placement.height();
			if (right > pageWidth || bottom > pageHeight)
				throw new IllegalArgumentException("placement for image " + placement.modelImageId()
						.value() + " exceeds page dimensions (" + pageWidth + "x" + pageHeight + "): at ("
						+ placement.x() + "," + placement.y() + ") size " + placement.width() + "x"
						+ placement.height());
			// Each model image may be placed only once across all pages.
			if (! seenImages.add(placement.modelImageId()))
				throw new IllegalArgumentException("duplicate placement for model image: " + placement
						.modelImageId().value());
			final var onPage = pagePlacements.get(placement.pageIndex());
			// Each new placement is tested against every placement already accepted on its page,
			// so the cost grows quadratically with the number of placements per page.
			for (final var existing : onPage) {
				// Uses half-open intervals, so rectangles that only touch along an edge pass: an
				// existing x=0, width=100 and a new x=100 give 100 < 100, which is false.
				boolean overlapX = placement.x() < (long) existing.x() + existing.width() && (
						(long) placement.x() + placement.width()
				) > existing.x();
				boolean overlapY = placement.y() < (long) existing.y() + existing.height() && (
						(long) placement.y() + placement.height()
				) > existing.y();
				if (overlapX && overlapY)
					throw new IllegalArgumentException(
							"placements overlap on page " + placement.pageIndex() + ": " + placement
									.modelImageId()
									.value() + " and " + existing.modelImageId().value());
			}
			onPage.add(placement);
		}
	}

	/**
	 * Builds a plan with unnamed pages.
	 */
	public AtlasPageAppendPlan(
			final int pageWidth, final int pageHeight, final int pageCount,
			final List<ModelImagePlacement> placements) {
		this(pageWidth, pageHeight, pageCount, List.of(), placements);
	}
}

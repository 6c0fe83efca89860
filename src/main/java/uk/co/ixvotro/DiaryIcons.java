package uk.co.ixvotro;

import javafx.scene.shape.SVGPath;

/**
 * Shapes used as icons for the types of diary entry.
 * <p>
 * The art is missing, so each shape is a plain placeholder, a square; the callers' colours tell
 * the kinds apart.
 */
final class DiaryIcons {

	static final SVGPath afflictionGraphic = square();
	static final SVGPath groundworkGraphic = square();
	static final SVGPath husbandryGraphic = square();
	static final SVGPath journalGraphic = square();
	static final SVGPath purchaseGraphic = square();
	static final SVGPath saleGraphic = square();
	static final SVGPath weatherGraphic = square();
	static final SVGPath wildlifeGraphic = square();

	private DiaryIcons() {
	}

	/**
	 * A new path on each call, so the eight fields are distinct nodes; a JavaFX node can sit under
	 * only one parent at a time.
	 */
	private static SVGPath square() {
		SVGPath path = new SVGPath();
		path.setContent("M0 0 H10 V10 H0 Z");
		return path;
	}
}

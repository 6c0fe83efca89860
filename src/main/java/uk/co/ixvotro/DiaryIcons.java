package uk.co.ixvotro;

import javafx.scene.shape.SVGPath;

/**
 * Shapes used as icons for the types of diary entry.
 * <p>
 * The art is not available, so each shape is an empty path.
 */
final class DiaryIcons {

	static final SVGPath afflictionGraphic = new SVGPath();
	static final SVGPath groundworkGraphic = new SVGPath();
	static final SVGPath husbandryGraphic = new SVGPath();
	static final SVGPath journalGraphic = new SVGPath();
	static final SVGPath purchaseGraphic = new SVGPath();
	static final SVGPath saleGraphic = new SVGPath();
	static final SVGPath weatherGraphic = new SVGPath();
	static final SVGPath wildlifeGraphic = new SVGPath();

	private DiaryIcons() {
	}
}

package uk.co.ixvotro;

import uk.co.ixvotro.spi.GNDBException;
import uk.co.ixvotro.spi.NotebookEntryType;

/**
 * A row of the diary table: a DiaryBean with its place in the date group and in any purchase or
 * sale group, as worked out by DiaryTab when it builds the table.
 *
 * @param diaryBean the diary entry shown in the row
 * @param dateIndex index of the row's date group, counting from 0
 * @param dateSpan number of rows sharing this row's date
 * @param inDateIndex position of the row within its date group, counting from 0
 * @param purchaseSpan number of rows in the row's purchase group, 1 if none
 * @param inPurchaseIndex position of the row within its purchase group
 * @param saleSpan number of rows in the row's sale group, 1 if none
 * @param inSaleIndex position of the row within its sale group
 */
record IndexedDiaryBean(DiaryBean diaryBean,
		int dateIndex, int dateSpan, int inDateIndex,
		int purchaseSpan, int inPurchaseIndex,
		int saleSpan, int inSaleIndex) {

	/**
	 * @return the diary entry shown in the row
	 */
	DiaryBean getItem() {
		// Gives the same value as the record's diaryBean() accessor. As an example of the indices,
		// three rows on one date have dateSpan 3 and inDateIndex 0, 1 and 2.
		return diaryBean;
	}

	/**
	 * @return the type of the diary entry
	 */
	NotebookEntryType beanType() {
		return diaryBean.getItemType();
	}

	/**
	 * These delegate to the wrapped bean; the index fields play no part, and any GNDBException
	 * passes straight through.
	 */
	boolean canDelete() throws GNDBException {
		return diaryBean.canDelete();
	}

	boolean hasAncestor() throws GNDBException {
		return diaryBean.hasAncestor();
	}

	boolean hasDescendant() throws GNDBException {
		return diaryBean.hasDescendant();
	}
}

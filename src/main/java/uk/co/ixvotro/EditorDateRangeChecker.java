package uk.co.ixvotro;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BiConsumer;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import uk.co.ixvotro.fxbean.AfflictionEventBean;
import uk.co.ixvotro.fxbean.GroundworkBean;
import uk.co.ixvotro.fxbean.HusbandryBean;
import uk.co.ixvotro.fxbean.INotebookBean;
import uk.co.ixvotro.fxbean.PurchaseItemBean;
import uk.co.ixvotro.spi.GNDBException;
import uk.co.ixvotro.util.StoryLineTree;

/**
 * Part of the Garden Notebook editors set of classes. It checks the range of
 * permitted dates given the items parent and children.
 */
final class EditorDateRangeChecker {

    private static final Logger LOGGER = LogManager.getLogger();

    private final LocalDate minDate;
    private final LocalDate maxDate;

    /**
     * Construct a date range checker for the given {@code NotebookItem}.
     *
     * @param notebookBean the current item
     */
    EditorDateRangeChecker(final INotebookBean notebookBean) {
        // Set up min/max dates. 
        LocalDate minDateTry = LocalDate.MIN;
        // The MIN and MAX bounds stay in force when the item has no ancestor or no descendant, so
        // no limit applies on that side.
        LocalDate maxDateTry = LocalDate.MAX;

        try {
            // First find the parents, and set minDate to their date
            if (notebookBean.hasAncestor()) {
                final StoryLineTree history = notebookBean.getAncestors();
                LOGGER.debug("After getAncestors: history: {}", history);
                final INotebookBean parent = (INotebookBean) history.getValue();
                LOGGER.debug("parent: {}", parent);
                final List<INotebookBean> parents = new ArrayList<>();
                history.walkTree((BiConsumer<INotebookBean, Integer>)
                        (child, level) -> parents.add(child));

                // walkTree lists the history with the current item last, so size - 2 is the direct
                // parent. For example, with the list [grandparent, parent, item] it picks the
                // parent. At least two entries are needed, which hasAncestor is taken to ensure.
                LocalDate date = switch (parents.get(parents.size() - 2)) {
                    case HusbandryBean h ->
                        h.getDate();
                    case GroundworkBean g ->
                        g.getDate();
                    case AfflictionEventBean a ->
                        a.getDate();
                    // A purchase item has no date of its own; the date of its purchase is used.
                    case PurchaseItemBean p ->
                        p.getPurchase().getDate();
                    default ->
                        throw new IllegalStateException(
                            "Unexpected value: " + parent);
                };
                minDateTry = date;
            }
            if (notebookBean.hasDescendant()) {
                // Now the progeny, and set maxDate to the youngest of those.
                final StoryLineTree history = notebookBean.getDescendants();
                LOGGER.debug("After getDescendants: history: {}", history);

                final List<StoryLineTree<INotebookBean>> progeny =
                        history.getChildren();
                LOGGER.debug("progeny: {}", progeny);

                // Only the immediate children are checked; the earliest of their dates becomes the
                // upper bound for this item.
                for (StoryLineTree<INotebookBean> child : progeny) {
                    LocalDate date = switch (child.getValue()) {
                        case HusbandryBean h ->
                            h.getDate();
                        case GroundworkBean g ->
                            g.getDate();
                        case AfflictionEventBean a ->
                            a.getDate();
                        case PurchaseItemBean p ->
                            p.getPurchase().getDate();
                        default ->
                            throw new IllegalStateException(
                                "Unexpected value: " + notebookBean);
                    };
                    if (date.isBefore(maxDateTry)) {
                        maxDateTry = date;
                    }
                }
                LOGGER.debug("maxDateTry: {}", maxDateTry);
            }
        } catch (GNDBException e) {
            // A database failure is handed to the panic handler; if that returns, the MIN and MAX
            // defaults reached so far are kept.
            PanicHandler.panic(e);
        }

        minDate = minDateTry;
        maxDate = maxDateTry;
    }

    /**
     * Return the minimum date a child can be.
     *
     * @return min date
     */
    public LocalDate getMinDate() {
        return minDate;
    }

    /**
     * Get the maximum date a parent can be.
     *
     * @return max date
     */
    public LocalDate getMaxDate() {
        return maxDate;
    }

    @Override
    public String toString() {
        return "EditorDateRangeChecker: minDate: " + minDate + ", maxDate: "
                + maxDate;
    }
}

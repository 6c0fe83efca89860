/*
 * Fetches lifecycle analysis records for a plant species or variety, a location and a date range,
 * groups them into runs, and draws each run as one row of icons on a month-by-day timeline.
 * Construction loads FXML with this object as both root and controller, so initialize fills the
 * combos, fetches, and builds the display. loadData fills analysisBeans and splitBeans.
 * setupDataDisplay then derives indexedMonths and requiredYears from them and builds the column
 * headers, the row headers and a data area. The data area places each icon using coordinates from
 * both headers, and the header scroll panes are bound to the viewport's scroll position. The fetch
 * button reads the combos again and repeats loadData then setupDataDisplay.
 */
package uk.co.ixvotro;

import java.io.IOException;
import java.time.LocalDate;
import java.time.Month;
import java.time.format.TextStyle;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import javafx.event.ActionEvent;
import javafx.event.Event;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.geometry.HPos;
import javafx.geometry.VPos;
import javafx.scene.Group;
import javafx.scene.Node;
import javafx.scene.canvas.Canvas;
import javafx.scene.canvas.GraphicsContext;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Label;
import javafx.scene.control.MenuItem;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.Tooltip;
import javafx.scene.layout.Border;
import javafx.scene.layout.BorderStroke;
import javafx.scene.layout.BorderStrokeStyle;
import javafx.scene.layout.BorderWidths;
import javafx.scene.layout.CornerRadii;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.Region;
import javafx.scene.paint.Color;
import javafx.scene.paint.Paint;
import javafx.scene.shape.Circle;
import javafx.scene.shape.Rectangle;
import javafx.scene.shape.SVGPath;
import javafx.scene.text.Text;
import javafx.scene.text.TextAlignment;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import uk.co.ixvotro.fxbean.LifecycleAnalysisBean;
import uk.co.ixvotro.fxbean.LocationBean;
import uk.co.ixvotro.fxbean.PlantSpeciesBean;
import uk.co.ixvotro.fxbean.PlantVarietyBean;
import uk.co.ixvotro.spi.GNDBException;
import uk.co.ixvotro.util.StoryLineTree;

/**
 * The INotebookLoadable setters hand in host callbacks; of these, only loadTab is used here, to
 * open editor and story-line tabs from an icon's context menu.
 */
public final class LifecycleAnalysisTab extends GridPane implements INotebookLoadable {
    
    final private static Logger LOGGER = LogManager.getLogger();
    
    /**
     * Pixels per day on the timeline, so a 31-day month column is 93 pixels wide.
     */
    final private static double SCALE = 3.0;
    /**
     * Edge of the square each icon is laid out in, and the minimum row text height, so an icon
     * always fits a row.
     */
    final private static double ICONSIZE = 20.0;
    final private static double V_PAD = 5.0;
    final private static double H_PAD = 5.0;

    /**
     * Both are measured in setupDataDisplay before RowHeaders is built, because that inner class
     * reads them in its constructor.
     */
    private double textHeight;
    private double yearTextWidth;
    
    /**
     * Replaced by each fetch; an empty list makes setupDataDisplay show the no-data label instead
     * of a chart.
     */
    List<LifecycleAnalysisBean> analysisBeans = Collections.emptyList();
    
    /**
     * Each inner list is a run of beans that share an ancestor with the run's first bean, and the
     * runs are ordered by the date of their first bean; row i of the chart shows run i.
     */
    List<List<LifecycleAnalysisBean>> splitBeans;
    
    @FXML
    private PlantSpeciesCombo            parentPlantSpecies;
    @FXML
    private PlantVarietyCombo            parentPlantVariety;
    @FXML
    private SafeDatePicker               dtpFrom;
    @FXML
    private SafeDatePicker               dtpTo;
    @FXML
    private LocationCombo                parentLocation;

    @FXML
    private GridPane                     subPane;

    @FXML
    private ScrollPane viewPort;

    @FXML
    private ScrollPane columnHeadersPane;
    
    @FXML
    private ScrollPane rowHeadersPane;

    @FXML
    private ResourceBundle resources;

    /**
     * Every indexed month from the smallest to the largest across all runs, including months with
     * no events; one header column per entry.
     */
    private int[] indexedMonths;

    /**
     * One entry per run, the year of its first bean, used as that run's row label.
     */
    private int[] requiredYears;

    /**
     * Filters passed to the fetch; btnFetchOnAction sets the variety in preference to the species,
     * never both.
     */
    private PlantSpeciesBean plantSpeciesBean = null;
    private PlantVarietyBean plantVarietyBean = null;
    private LocationBean     locationBean     = null;

    private Group colGroup;

    /**
     * Host callbacks supplied through the interface setters; they stay null until the host calls
     * them.
     */
    private Consumer<Node> loadSplit;
    private Consumer<Node> clearSplit;
    private BiConsumer<String, Node> loadTab;
    private Consumer<Node> clearTab;

    private static final SVGPath afflictionGraphic = DiaryIcons.afflictionGraphic;
    private static final SVGPath groundworkGraphic = DiaryIcons.groundworkGraphic;
    private static final SVGPath husbandryGraphic = DiaryIcons.husbandryGraphic;

    /**
     * The filters are stored before loadGUI because FXML loading calls initialize, which reads
     * them.
     */
    LifecycleAnalysisTab(PlantSpeciesBean plantSpeciesBean, PlantVarietyBean plantVarietyBean, LocationBean locationBean) {
        LOGGER.traceEntry("LifecycleAnalysisTab constructor: plantSpecies: {}, plantVariety: {}, location:{}", plantSpeciesBean, plantVarietyBean, locationBean);
        this.plantSpeciesBean = plantSpeciesBean;
        this.plantVarietyBean = plantVarietyBean;
        this.locationBean = locationBean;
        loadGUI();
    }

    /**
     * Root and controller are both this object, so the fx:id fields are injected and initialize
     * runs inside load(); an IOException is rethrown unchecked.
     */
    private void loadGUI() {
        FXMLLoader fxmlLoader = new FXMLLoader(
                getClass().getResource("/fxml/LifecycleAnalysisTab.fxml"), ResourceBundle.getBundle("notebook")
        );
        fxmlLoader.setRoot(this);
        fxmlLoader.setController(this);
        try {
            fxmlLoader.load();
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    @FXML
    private void initialize() {
        LOGGER.traceEntry("initialize()");

        // When only a variety is given, the species combo is set from that variety's species so
        // the two combos agree.
        if (plantSpeciesBean != null) {
            parentPlantSpecies.setValue(plantSpeciesBean);
        }
        if (plantVarietyBean != null) {
            if (plantSpeciesBean == null) {
                parentPlantSpecies.setValue(plantVarietyBean.getPlantSpecies());
            }
            parentPlantVariety.setValue(plantVarietyBean);
        }
        if (locationBean != null) {
            parentLocation.setValue(locationBean);
        }
        
        // The initial fetch uses the filters from the constructor; the variety combo's species
        // property is bound to the species combo only after those initial values are set.
        loadData();
        parentPlantVariety.plantSpeciesProperty().bind(parentPlantSpecies.valueProperty());
        
        setupDataDisplay();
    }

    /**
     * Walks analysisBeans in fetched order and compares each bean with the first bean of the
     * current run, not with the previous bean. Example: if B shares an ancestor with A and C does
     * not, A, B, C become [[A, B], [C]]. The list must be non-empty because the first element is
     * read directly.
     */
    private void splitEvents() {
        this.splitBeans = new ArrayList<>();
        LifecycleAnalysisBean bean = analysisBeans.get(0);
        List<LifecycleAnalysisBean> subList = new ArrayList<>();
        subList.add(bean);
        splitBeans.add(subList);
        for(int i = 1; i < analysisBeans.size(); ++i) {
            LOGGER.debug("outer loop: ix: {}", i);
            LifecycleAnalysisBean iBean = analysisBeans.get(i);
            if (bean.hasSameAncestor(iBean)) {
                subList.add(iBean);
            } else {
                LOGGER.debug("new subList: previous list: {}", subList);
                bean = iBean;
                subList = new ArrayList<>();
                splitBeans.add(subList);
                subList.add(iBean);
            }
        }
        // Sort the splits by the date of the first element in each split.
        splitBeans.sort(Comparator.comparing(s -> s.get(0).getDate()));
        LOGGER.debug("last subList: {}", subList);
    }
    /**
     * Fetches with the current filters and the date pickers' values. A GNDBException goes to
     * PanicHandler. Splitting runs only for a non-empty result because splitEvents reads the first
     * element.
     */
    private void loadData() {
        LOGGER.traceEntry("loadData(): plantSpeciesBean: {}, plantVarietyBean: {}, locationBean: {}", plantSpeciesBean, plantVarietyBean, locationBean);
        try {
            analysisBeans = LifecycleAnalysisBean.fetch(plantSpeciesBean, plantVarietyBean, locationBean, dtpFrom.getValue(), dtpTo.getValue());
        } catch (GNDBException e) {
            LOGGER.debug("/n+++++++++++++++++++++++++++++++++++++++++++++++\nGNDBException thrown!\n+++++++++++++++++++++++++++++++++++++++++");
            PanicHandler.panic(e);
        }
        if (!analysisBeans.isEmpty()) {
            splitEvents();
        }
    }

    /**
     * With no data, shows a label and clears both header panes. Otherwise it builds the month
     * index, then the column headers, then the years and row headers, and finally the data area,
     * which needs both headers for its coordinates.
     */
    private void setupDataDisplay() {
        if (analysisBeans.isEmpty()) {
            viewPort.setContent(new Label(resources.getString("text.lifecycle.nodata")));
            columnHeadersPane.setContent(null);
            rowHeadersPane.setContent(null);
        } else {
            // Row height comes from the height of a sample letter, raised to at least ICONSIZE.
            // Label width comes from the current year's digits, with a floor of 30.
            Text t = new Text("X");
            textHeight = Math.max(t.getLayoutBounds().getHeight(), ICONSIZE);
            t.setText(Integer.toString(LocalDate.now().getYear()));
            yearTextWidth = Math.max(t.getLayoutBounds().getWidth(), 30.0);
            buildIndexedMonths();

            ColumnHeaders columnHeaders = new ColumnHeaders(indexedMonths);
            columnHeadersPane.setContent(columnHeaders);

            buildYears();

            RowHeaders rowHeaders = new RowHeaders(requiredYears);
            rowHeadersPane.setMinWidth(yearTextWidth);
            rowHeadersPane.setContent(rowHeaders);

            DataArea dataArea = new DataArea(splitBeans, columnHeaders, rowHeaders);
            viewPort.setContent(dataArea);
            
            // Bidirectional binding makes scrolling the data area move the headers, and scrolling
            // a header move the data area.
            columnHeadersPane.hvalueProperty().bindBidirectional(viewPort.hvalueProperty());
            rowHeadersPane.vvalueProperty().bindBidirectional(viewPort.vvalueProperty());
        }
    }

    /**
     * Within each run, 12 is added to the offset each time a bean's year rises above the last year
     * seen, whatever the size of the rise, so index = month + offset. Example: November 2020 then
     * February 2021 give 11 and 14. Every run starts at offset 0, so runs line up by month of year
     * rather than by calendar year. Each bean stores its index for later lookup.
     */
    private void buildIndexedMonths() {
        LOGGER.traceEntry("buildIndexedMonths()");
        // get minimum and maximum labels of index
        int minIndex = 99999;
        int maxIndex = -1;

        for(List<LifecycleAnalysisBean> list : splitBeans) {
            int year = list.get(0).getYear();
            int offset = 0;

            for(LifecycleAnalysisBean bean : list) {
                int newYear = bean.getYear();
                if (newYear > year) {
                    offset += 12;
                    year = newYear;
                }
                int index = bean.getMonthNumber() + offset;
                bean.setIndexedMonth(index);
                minIndex = Math.min(index, minIndex);
                maxIndex = Math.max(index, maxIndex);
            }
        }
        LOGGER.debug("minMonth: {}, maxMonth: {}", minIndex, maxIndex);
        // Fills the array with every index from min to max inclusive, e.g. min 11 and max 14 give
        // [11, 12, 13, 14].
        indexedMonths = new int[maxIndex - minIndex + 1];
        int ix = 0;
        int index = minIndex;
        while (index <= maxIndex) {
            indexedMonths[ix] = index++;
            ++ix;
        }
        LOGGER.debug("indexedMonths: {}", indexedMonths);
    }

    /**
     * Records the first bean's year for each run, in splitBeans order, so the year labels match
     * the chart rows.
     */
    private void buildYears() {
        LOGGER.traceEntry("buildYears()");
        requiredYears = new int[splitBeans.size()];
        int ix = 0;

        for(List<LifecycleAnalysisBean> list : splitBeans) {
            LifecycleAnalysisBean bean = list.get(0);
            int index = bean.getYear();
            requiredYears[ix++] = index;
        }
        LOGGER.debug("requiredYears: {}", requiredYears);
    }

    /**
     * Delegates to the interface default with no extra clean-up.
     */
    @Override
    public void clearUpOnClose(Event event) {
        INotebookLoadable.super.clearUpOnClose(event);
    }

    @Override
    public void setLoadSplit(Consumer<Node> loadSplit) {
        this.loadSplit = loadSplit;
    }

    @Override
    public void setClearSplit(Consumer<Node> clearSplit) {
        this.clearSplit = clearSplit;
    }

    @Override
    public void setLoadTab(BiConsumer<String, Node> loadTab) {
        this.loadTab = loadTab;
    }

    @Override
    public void setClearTab(Consumer<Node> clearTab) {
        this.clearTab = clearTab;
    }
    
    /**
     * The SVG path shapes a fixed ICONSIZE square region, and the CSS background colour fills that
     * shape to draw the icon.
     */
    private Node setGraphicForItem(SVGPath svgPath, String colour) {
        Region path = new Region();
        path.setShape(svgPath);
        path.setMinSize(ICONSIZE, ICONSIZE);
        path.setMaxSize(ICONSIZE, ICONSIZE);
        path.setPrefSize(ICONSIZE, ICONSIZE);
        path.setStyle("-fx-background-color: " + colour + ";");
        return path;
    }

    /**
     * The child type chooses the icon and colour. Other types get a circle of radius 10, whose
     * 20-pixel diameter matches ICONSIZE.
     */
    private Node getItemGraphic(LifecycleAnalysisBean bean) {
        Node item;
        switch(bean.getChildType()) {
            case AFFLICTIONEVENT -> item = setGraphicForItem(afflictionGraphic, "red");
            case GROUNDWORK ->      item = setGraphicForItem(groundworkGraphic, "black");
            case HUSBANDRY ->       item = setGraphicForItem(husbandryGraphic, "green");
            default ->              item = new Circle(10.0);
        }
        return item;
    }

    /**
     * Clears all three filters first, then takes the variety if one is chosen, else the species;
     * the location is independent. The data is then fetched again and the display rebuilt.
     */
    @FXML
    private void btnFetchOnAction(ActionEvent actionEvent) {
        LOGGER.traceEntry("btnFetchOnAction()");
        plantSpeciesBean = null;
        plantVarietyBean = null;
        locationBean     = null;
        if (parentPlantVariety.valueProperty().isNotNull().get()) {
            plantVarietyBean = parentPlantVariety.getValue();
        } else if (parentPlantSpecies.valueProperty().isNotNull().get()) {
            plantSpeciesBean = parentPlantSpecies.getValue();
        }
        if (parentLocation.valueProperty().isNotNull().get()) {
            locationBean = parentLocation.getValue();
        }
        loadData();
        setupDataDisplay();
    }
    
    /**
     * Canvas with one column per indexed month, each as wide as the month's longest length in days
     * times SCALE; colCoords holds each column's left x. Static, so it reads only the outer
     * constants.
     */
    private static class ColumnHeaders extends Canvas {
        
        private final double colCoords[];
        private final int[] storedIndices;
        
        ColumnHeaders(int[] indices) {
            LOGGER.traceEntry("ColumnHeaders: constructor: indexedMonths: {}", (Object) indices);
            // The indices are kept in a copy for getOffsetForDate lookups.
            this.storedIndices = Arrays.copyOf(indices, indices.length);
            LOGGER.debug("storedIndices: {}", storedIndices);
            GraphicsContext gc = this.getGraphicsContext2D();
            // Provisional width assumes 31 days per month plus 50; it is cut to the drawn width
            // below.
            gc.getCanvas().setWidth(31.0 * SCALE * indices.length + 50.0); // set preliminary width, will adjust  later
            gc.getCanvas().setHeight(50.0);
            gc.setTextBaseline(VPos.TOP);
            gc.setTextAlign(TextAlignment.CENTER);
            double xpos = H_PAD;
            colCoords = new double[indices.length];
            int cix = 0;
            for (int index : indices) {
                colCoords[cix++] = xpos;
                // Recovers the month of year from an indexed month: 14 gives 2 (February), while
                // 12 and 24 give 0, which maps to 12 (December).
                int month = index % 12;
                if (month == 0) {
                    month = 12;
                }
                Month m = Month.of(month);
                // maxLength gives 29 for February, so a leap day fits, and each month's width is
                // the same in every year.
                int nDays = m.maxLength();
                // The month name is centred over its column; for a 31-day month that is xpos +
                // 46.5.
                gc.fillText(m.getDisplayName(TextStyle.SHORT_STANDALONE, Locale.getDefault()), xpos + nDays * SCALE / 2.0, 2.0);
                // A tall tick marks the month start, and short ticks follow every seven days, at
                // days 7, 14, 21 and 28 when the month is long enough.
                gc.strokeLine(xpos, 50.0, xpos, 30.0);
                int d;
                for (d = 7; d < nDays; d += 7) {
                    gc.strokeLine(xpos + SCALE * d, 50.0, xpos + SCALE * d, 40.0);
                }
                xpos += nDays * SCALE;
            }
            gc.strokeLine(xpos, 50.0, xpos, 30.0); // put in finishing month line
            LOGGER.debug("setting canvas width: {}", xpos + 3.0);
            // Final width is the right edge of the last month plus 3.
            gc.getCanvas().setWidth(xpos + 3.0);  // adjust to final width required
            LOGGER.debug("colCoords: {}, width: {}", colCoords, this.getWidth());
        }
        
        /**
         * Searches linearly for the column holding indexedMonth and returns its left x plus SCALE
         * times the day of month, so day 1 lands 3 pixels into the column. An index not among the
         * headers throws IllegalArgumentException.
         */
        double getOffsetForDate(LocalDate date, int indexedMonth) {
            LOGGER.traceEntry("getOffsetForDate(): indexedMonth: {}", indexedMonth);
            for(int m = 0; m < storedIndices.length; ++m) {
                if (storedIndices[m] == indexedMonth) {
                    int d = date.getDayOfMonth();
                    return colCoords[m] + SCALE * d;
                }
            }
            LOGGER.debug("Invalid indexedMonth!");
            throw new IllegalArgumentException("Invalid indexedMonth! " + indexedMonth);
        }
    }
    
    /**
     * An inner class, since it reads the outer textHeight and yearTextWidth. Each row is
     * textHeight + 2 * V_PAD tall, and rowCoords holds each label's top y.
     */
    private class RowHeaders extends Canvas {
    
        private final double rowCoords[];
        
        RowHeaders(int[] years) {
            LOGGER.traceEntry("RowHeaders: constructor: requiredYears: {}", (Object) years);
            GraphicsContext gc = this.getGraphicsContext2D();
            gc.getCanvas().setWidth(yearTextWidth + 2.0*H_PAD);
            // Each loop step adds exactly V_PAD + textHeight + V_PAD, so this height equals the
            // final one. Example: with textHeight 20, three rows start at 5, 35 and 65, for a
            // height of 90.
            gc.getCanvas().setHeight(years.length * (textHeight + 2.0*V_PAD));
            gc.setTextBaseline(VPos.TOP);
            gc.setTextAlign(TextAlignment.LEFT);
            rowCoords = new double[years.length];
            int cix = 0;
            double ypos = 0.0;
            for (int year : years) {
                String yearString = Integer.toString(year);
                ypos += V_PAD;
                gc.fillText(yearString, H_PAD, ypos);
                rowCoords[cix++] = ypos;
                ypos += textHeight + V_PAD;
            }
            gc.getCanvas().setHeight(ypos); // adjust to final height
        }
        
        /**
         * The index is the run's position in splitBeans, the same order as requiredYears.
         */
        double getOffsetForRow(int index) {
            return rowCoords[index];
        }
    }
    
    
    /**
     * Region holding one labelled icon per bean at a position computed up front from the header
     * canvases.
     */
    private class DataArea extends Region {

        /**
         * Pairs an icon with its precomputed x and y for layoutChildren.
         */
        private record DisplayItem(Node item, double x, double y) {}
    
        private final List<DisplayItem> displayItems = new ArrayList<>();
    
        DataArea(List<List<LifecycleAnalysisBean>> beans, ColumnHeaders columnHeaders, RowHeaders rowHeaders) {
            LOGGER.traceEntry("DataArea: constructor");
            // Size comes from the header canvases, so the scrollable content matches the header
            // dimensions while scrolling stays synchronised.
            this.setWidth(columnHeaders.getWidth());
            LOGGER.debug("setting width: {}, actual: {}", columnHeaders.getWidth(), this.getWidth());
            this.setHeight(rowHeaders.getHeight());
            // transparent strip so the area spans the full width of the column headers
            Rectangle fixer = new Rectangle(0.0, 0.0, columnHeaders.getWidth(), ICONSIZE);
            fixer.setFill(Color.TRANSPARENT);
            this.getChildren().add(fixer);
            // The row comes from the run's index, so every bean of a run shares one row; the x
            // position comes from the bean's date and indexed month.
            for (int index = 0; index < beans.size(); ++index) {
                for (LifecycleAnalysisBean bean : beans.get(index)) {
                    LOGGER.debug("adding item: {}", bean);
                    double xpos = columnHeaders.getOffsetForDate(bean.getDate(), bean.getIndexedMonth());
                    double ypos = rowHeaders.getOffsetForRow(index);
                    
                    Label item = new Label("", getItemGraphic(bean));
                    item.getStyleClass().add("notebook-analysis-icon");
                    // A brown border marks beans flagged as being at the target location.
                    if (bean.isTargetLocation()) {
                        item.setBorder(new Border(new BorderStroke(Paint.valueOf("brown"), BorderStrokeStyle.SOLID, CornerRadii.EMPTY, new BorderWidths(1.0))));
                    }
                    // Each icon gets its own tooltip and a context menu bound to its bean.
                    Tooltip.install(item, new LifecycleAnalysisTooltip(bean));
                    item.setContextMenu(getContextMenu(bean));
                    getChildren().add(item);
                    DisplayItem displayItem = new DisplayItem(item, xpos, ypos);
                    displayItems.add(displayItem);
                    LOGGER.debug("added item: {}", displayItem);
                }
            }
        }
        
        /**
         * Places each icon in an ICONSIZE box at its stored coordinates, centred horizontally; the
         * transparent strip is not in displayItems and is not repositioned here.
         */
        @Override
        protected void layoutChildren() {
            LOGGER.debug("DataArea: layoutChildren(): width: {}", this.getWidth());
            for (DisplayItem di : displayItems) {
                layoutInArea(di.item, di.x, di.y, ICONSIZE, ICONSIZE, 0.0, HPos.CENTER, VPos.TOP);
            }
        }
        
        /**
         * Builds three entries. Details opens an editor tab chosen by the bean's child type. The
         * other two fetch the ancestor or descendant story-line tree of the bean's child and open
         * it in a StoryLineTab.
         */
        private ContextMenu getContextMenu(LifecycleAnalysisBean bean) {
            LOGGER.debug("getContextMenu(): bean: {}", bean);
            
            ContextMenu result = new ContextMenu();
    
            MenuItem details = new MenuItem(resources.getString("menu.analysis.detail"));
            details.setOnAction(event -> {
                LOGGER.debug("LifecycleAnalysis: context menu: details: bean: {}", bean);
                switch (bean.getChildType()) {
                    case AFFLICTIONEVENT -> {
                        AfflictionEventEditor editor = new AfflictionEventEditor(bean.getAfflictionEvent());
                        loadTab.accept(resources.getString("tab.affliction"), editor);
                    }
                    case GROUNDWORK -> {
                        GroundworkEditor editor = new GroundworkEditor(bean.getGroundwork());
                        loadTab.accept(resources.getString("tab.groundwork"), editor);
                    }
                    case HUSBANDRY -> {
                        HusbandryEditor editor = new HusbandryEditor(bean.getHusbandry());
                        loadTab.accept(resources.getString("tab.husbandry"), editor);
                    }
                    // Child types without an editor throw when Details is chosen.
                    default -> throw new RuntimeException("unknown item type:" + bean.getChildType());
                }
            });
            MenuItem ancestor_series = new MenuItem(resources.getString("menu.ancestors"));
            ancestor_series.setOnAction(event -> {
                StoryLineTree sl = null;
                try {
                    // A GNDBException from the lookup is rethrown unchecked, so no tab is opened.
                    sl = DiaryBean.from(bean.getChild()).getAncestors();
                } catch (GNDBException e) {
                    throw new RuntimeException(e);
                }
                StoryLineTab editor = new StoryLineTab();
                // The tab is handed to loadTab first, and its history is set afterwards.
                loadTab.accept(resources.getString("tab.ancestors"), editor);
                editor.setHistory(sl);
            });
            MenuItem descendant_series = new MenuItem(resources.getString("menu.descendants"));
            descendant_series.setOnAction(event -> {
                StoryLineTree sl = null;
                try {
                    sl = DiaryBean.from(bean.getChild()).getDescendants();
                } catch (GNDBException e) {
                    throw new RuntimeException(e);
                }
                StoryLineTab editor = new StoryLineTab();
                loadTab.accept(resources.getString("tab.descendants"), editor);
                editor.setHistory(sl);
            });
            
            result.getItems().setAll(details, ancestor_series, descendant_series);
    
            // Enablement is recomputed each time the menu shows, from the bean's hasAncestor and
            // hasDescendant.
            result.setOnShowing(event -> {
                ancestor_series.setDisable(!bean.hasAncestor());
                descendant_series.setDisable(!bean.hasDescendant());
            });
            
            return result;
        }
    }
}

/*
 * Writes every table to a new time-stamped folder of pretty-printed JSON files, and reloads tables
 * from such a folder. toJson builds a topDir/D<yyyyMMdd>/T<HHmmssSS> folder, passes one builder
 * factory and one writer factory to each lister, records the finished folder in the preferences,
 * then calls deleteOldDumps to trim older date folders. fromJson reads each table's file through
 * getJsonInserts and hands the objects to that table's builder, clearing the table through its
 * lister just before loading it. Both entry points take their folder locations and the retention
 * count from the Preferences node passed in.
 */
package uk.co.ixvotro.mysql;

import jakarta.json.Json;
import jakarta.json.JsonArray;
import jakarta.json.JsonBuilderFactory;
import jakarta.json.JsonObject;
import jakarta.json.JsonReader;
import jakarta.json.JsonReaderFactory;
import jakarta.json.JsonStructure;
import jakarta.json.JsonValue;
import jakarta.json.JsonWriterFactory;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.prefs.Preferences;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import uk.co.ixvotro.spi.GNDBException;

/**
 * Static-only holder of the dump and restore entry points; the private constructor keeps it from
 * being instantiated.
 */
final class JsonHandler {

	private static final Logger LOGGER = LogManager.getLogger();

	private JsonHandler() {
	}

	/**
	 * A failure in any lister propagates immediately, so later tables are not written, the
	 * preference is not updated and no cleanup runs.
	 */
	static void toJson(Preferences preferences) throws IOException, GNDBException {

		// The default "JSONDumpDir" is a relative path, so without a preference the dump lands
		// under the process working directory.
		File dumpDir = new File(preferences.get("dumpDir", "JSONDumpDir"));
		LOGGER.debug("JsonHandler: toJson(): dumpDir (top level): {}", dumpDir.getAbsolutePath());
		// mkdirs is tried only when the folder is absent; a plain file at this path makes both
		// checks fail and raises the IOException.
		if (dumpDir.isDirectory() == false) {
			if (dumpDir.mkdirs() == false) {
				throw new IOException("Cannot create JSON dump directory (top level).");
			}
		}
		// Kept before dumpDir is reassigned, because deleteOldDumps must scan the top level, not
		// the new date or time folder.
		final File topDumpDir = dumpDir;
		// BASIC_ISO_DATE on a LocalDate gives eight digits, yyyyMMdd, so every dump made on the
		// same day shares this folder and date names sort chronologically as strings.
		dumpDir = new File(dumpDir, "D" + LocalDate.now().format(DateTimeFormatter.BASIC_ISO_DATE));
		LOGGER.debug("JsonHandler: toJson(): dumpDir (date stamp): {}", dumpDir.getAbsolutePath());
		if (dumpDir.isDirectory() == false) {
			if (dumpDir.mkdirs() == false) {
				throw new IOException("Cannot create JSON dump directory (date stamp).");
			}
		}
		// HHmmssSS yields eight digits: hour, minute, second and hundredths, so 14:03:27.45
		// becomes T14032745, which is the shape timeDirPattern in deleteOldDumps accepts.
		dumpDir = new File(dumpDir, "T" + LocalTime.now().format(DateTimeFormatter.ofPattern("HHmmssSS")));
		LOGGER.debug("JsonHandler: toJson(): dumpDir (time stamp): {}", dumpDir.getAbsolutePath());
		// If two dumps fall in the same hundredth of a second, the existing folder is reused and
		// its files are written into again.
		if (dumpDir.isDirectory() == false) {
			if (dumpDir.mkdirs() == false) {
				throw new IOException("Cannot create JSON dump directory (time stamp).");
			}
		}
		LOGGER.debug("JsonHandler: toJson: dump directory: {}", dumpDir.getPath());
		JsonBuilderFactory mainFactory = null;
		// Any failure creating the factory is logged and turned into an IOException, so callers
		// see one checked failure type.
		try {
			mainFactory = Json.createBuilderFactory(null);
		} catch (Exception e) {
			LOGGER.info("caught exception trying to createBuilderFactory: {}", e);
			throw new IOException("Failed to createBuilderFactory");
		}
		LOGGER.debug("JsonHandler: toJson: builderFactory: {}", mainFactory);
		JsonWriterFactory writer = null;
		Map<String, Boolean> factoryConfig = new HashMap<>();
		// This key is the JSON-P pretty-printing property, so every file written through this
		// writer factory is indented.
		factoryConfig.put("jakarta.json.stream.JsonGenerator.prettyPrinting", Boolean.TRUE);
		writer = Json.createWriterFactory(factoryConfig);
		LOGGER.debug("JsonHandler: toJson: about to write JSON");
		// All listers share the same two factories and the same target folder; each writes its own
		// table's file there.
		new ProductCategoryLister().toJson(mainFactory, writer, dumpDir);
		new ShoppingListLister().toJson(mainFactory, writer, dumpDir);
		new PurchaseItemLister().toJson(mainFactory, writer, dumpDir);
		new WildlifeSpeciesLister().toJson(mainFactory, writer, dumpDir);
		new GroundworkActivityLister().toJson(mainFactory, writer, dumpDir);
		new GroundworkLister().toJson(mainFactory, writer, dumpDir);
		new AfflictionClassLister().toJson(mainFactory, writer, dumpDir);
		new WeatherLister().toJson(mainFactory, writer, dumpDir);
		new StoryLineIndexLister().toJson(mainFactory, writer, dumpDir);
		new RetailerHasProductLister().toJson(mainFactory, writer, dumpDir);
		new ProductBrandLister().toJson(mainFactory, writer, dumpDir);
		new HusbandryClassLister().toJson(mainFactory, writer, dumpDir);
		new AfflictionLister().toJson(mainFactory, writer, dumpDir);
		new WildlifeLister().toJson(mainFactory, writer, dumpDir);
		new ProductLister().toJson(mainFactory, writer, dumpDir);
		new ReminderLister().toJson(mainFactory, writer, dumpDir);
		new RetailerLister().toJson(mainFactory, writer, dumpDir);
		new PurchaseLister().toJson(mainFactory, writer, dumpDir);
		new PlantVarietyLister().toJson(mainFactory, writer, dumpDir);
		new AfflictionEventLister().toJson(mainFactory, writer, dumpDir);
		new PlantNoteLister().toJson(mainFactory, writer, dumpDir);
		new HusbandryLister().toJson(mainFactory, writer, dumpDir);
		new ToDoListLister().toJson(mainFactory, writer, dumpDir);
		new WeatherConditionLister().toJson(mainFactory, writer, dumpDir);
		new PlantSpeciesLister().toJson(mainFactory, writer, dumpDir);
		new SaleLister().toJson(mainFactory, writer, dumpDir);
		new SaleItemLister().toJson(mainFactory, writer, dumpDir);
		new LocationLister().toJson(mainFactory, writer, dumpDir);
		new JournalLister().toJson(mainFactory, writer, dumpDir);
		new ReviewLister().toJson(mainFactory, writer, dumpDir);
		new CropRotationGroupLister().toJson(mainFactory, writer, dumpDir);
		new CroppingPlanLister().toJson(mainFactory, writer, dumpDir);
		new CroppingActualLister().toJson(mainFactory, writer, dumpDir);
		// Written only after every lister has returned, so this preference names the most recent
		// dump that ran to completion.
		preferences.put("mostrecentdumpdir", dumpDir.getAbsolutePath());
		// while we're here, clear down old dumps:
		deleteOldDumps(preferences, topDumpDir);
	}

	/**
	 * Keeps the newest retainDumps date folders under the top-level dump folder and deletes the
	 * rest, with every time folder and JSON file inside them. Errors are logged and swallowed, so
	 * cleanup never makes toJson fail.
	 */
	private static void deleteOldDumps(Preferences preferences, File dumpDir) {
		LOGGER.traceEntry("deleteOldDumps(): dumpDir: {}", dumpDir);
		// Matches the T folders made by toJson: T, then hour 00-29, minute 00-59, second 00-59 and
		// two more digits, nine characters in all.
		final String timeDirPattern = "^T[0-2]\\d[0-5]\\d[0-5]\\d\\d\\d$";
		// Matches D20 followed by six digits, which covers the date folders toJson creates;
		// anything else at the top level is never scanned or deleted.
		final String dateDirPattern = "^D20\\d\\d[01]\\d[0-3]\\d$";
		// Retention counts date folders, not individual dumps, so all time folders of a kept day
		// are kept however many there are.
		int retainCount = preferences.getInt("retainDumps", 0);
		if (retainCount <= 0) {
			return; // no retention limit set, keep everything
		}
		// Stays empty if the folder listing fails, which makes the method return without deleting
		// anything.
		List<String> dirsToDrop = Collections.emptyList();
		try (
				DirectoryStream<Path> dumpDirContents = Files.newDirectoryStream(dumpDir.toPath(),
						(Path f) -> {
							// The directory filter applies the date pattern, so the sort and skip
							// below only ever see D names.
							return f.toFile().isDirectory()
									&& f.getFileName().toString().matches(dateDirPattern);
						});) {
			List<String> allDirNames = new ArrayList<>();
			for (Path p : dumpDirContents) {
				// the filter only lets directories through:
				allDirNames.add(p.getFileName().toString());
			}
			// Reverse order puts the newest day first because the names are fixed-width digits;
			// skip drops the newest retainCount names from the list. With five date folders and
			// retainDumps of 2, the three oldest are dropped.
			dirsToDrop = allDirNames.stream()
					.sorted(Comparator.reverseOrder())
					.skip(retainCount)
					.collect(Collectors.toList());
			LOGGER.debug("dirs to drop: {}", dirsToDrop);
		} catch (IOException e) {
			LOGGER.throwing(e);
		}
		if (dirsToDrop.isEmpty()) {
			return; // nothing more to do
		}
		for (String dirName : dirsToDrop) {
			File dirToDrop = new File(dumpDir, dirName);
			LOGGER.info("dir to drop: {}", dirToDrop);
			// Skips a name whose folder has since disappeared or been replaced, rather than
			// letting the walk fail on it.
			if (dirToDrop.isDirectory() == false) {
				continue;
			}
			try {
				// walkFileTree visits depth first, so files are deleted before their folder and
				// each time folder before its date folder.
				Files.walkFileTree(dirToDrop.toPath(), new SimpleFileVisitor<Path>() {
					@Override
					public FileVisitResult preVisitDirectory(Path dir, BasicFileAttributes attrs) throws IOException {
						LOGGER.debug("walkFileTree: preVisitDirectory: dir: {}", dir);
						if (dir.getFileName().toString().matches(dateDirPattern)) {
							// that's what we expect & want!
							return FileVisitResult.CONTINUE;
						}
						if (dir.getFileName().toString().matches(timeDirPattern)) {
							// that's what we expect & want!
							return FileVisitResult.CONTINUE;
						}
						LOGGER.info("Deleting old JSON dumps: failed due to unexpected directory: {}", dir);
						// TERMINATE ends the walk without an exception, so files and time folders
						// already processed stay deleted while the date folder and the rest
						// remain.
						return FileVisitResult.TERMINATE;
					}

					@Override
					public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException {
						LOGGER.debug("walkFileTree: visitFile: file: {}", file);
						if (file.getFileName().toString().endsWith(".json") == false) {
							LOGGER.info("Deleting old JSON dumps: failed due to unexpected file: {}", file);
							return FileVisitResult.TERMINATE;
						}
						LOGGER.debug("walkFileTree: visitFile: deleting");
						Files.delete(file);
						return FileVisitResult.CONTINUE;
					}

					@Override
					public FileVisitResult postVisitDirectory(Path dir, IOException exc) throws IOException {
						LOGGER.debug("walkFileTree: postVisitDirectory: dir: {}, ex: {}", dir, exc);
						if (exc == null) {
							LOGGER.info("Deleting old JSON dump directory: {}", dir);
							Files.delete(dir);
							return FileVisitResult.CONTINUE;
						} else {
							// Rethrowing ends the walk; the catch below logs it and the loop moves
							// on to the next date folder.
							throw exc;
						}
					}
				}

				);
			} catch (IOException e) {
				LOGGER.throwing(e);
			}
		}
	}

	/**
	 * Reloads each table from the folder in the loadDir preference, in a fixed sequence. Each
	 * table is emptied only when its turn comes, so an exception partway through leaves earlier
	 * tables reloaded, the current one possibly cleared and later ones unchanged.
	 */
	static void fromJson(Preferences preferences) throws IOException, GNDBException {
		LOGGER.traceEntry("fromJson()");
		// As in toJson, the default is a relative path resolved against the working directory.
		File dumpDir = new File(preferences.get("loadDir", "JSONLoadDir"));
		if (dumpDir.isDirectory() == false) {
			throw new IOException("JSON load directory not found");
		}
		JsonReaderFactory reader = Json.createReaderFactory(null);
		// Start of the whole restore, used for the total time logged at the end.
		long started = System.currentTimeMillis();
		// PlantSpecies.json must exist before anything is cleared; other files may be missing,
		// since getJsonInserts then returns an empty list and that table is simply cleared and
		// left empty.
		File jsonFile = new File(dumpDir, "PlantSpecies.json");
		LOGGER.debug("PlantSpecies.json: exists: {}", jsonFile.exists());
		if (jsonFile.exists() == false) {
			throw new FileNotFoundException("PlantSpecies.json not found in JSON load directory");
		}
		jsonFile = new File(dumpDir, "CropRotationGroup.json");
		new CropRotationGroupLister().clear();
		CropRotationGroupBuilder myCropRotationGroup = new CropRotationGroupBuilder();
		LOGGER.debug("myCropRotationGroup: {}", myCropRotationGroup);
		long myStart = System.currentTimeMillis();
		// restoreJsonDump receives the whole list of objects at once, while other tables below are
		// inserted one object at a time through doJsonInsert.
		myCropRotationGroup.restoreJsonDump(getJsonInserts(reader, jsonFile));
		LOGGER.info("CropRotationGroup fromJSON: {} ms", (System.currentTimeMillis() - myStart));
		jsonFile = new File(dumpDir, "PlantSpecies.json");
		new PlantSpeciesLister().clear();
		PlantSpeciesBuilder myPlantSpecies = new PlantSpeciesBuilder();
		myStart = System.currentTimeMillis();
		myPlantSpecies.restoreJsonDump(getJsonInserts(reader, jsonFile));
		LOGGER.info("PlantSpecies fromJSON: {} ms", (System.currentTimeMillis() - myStart));
		jsonFile = new File(dumpDir, "PlantVariety.json");
		new PlantVarietyLister().clear();
		PlantVarietyBuilder myPlantVariety = new PlantVarietyBuilder();
		myStart = System.currentTimeMillis();
		myPlantVariety.restoreJsonDump(getJsonInserts(reader, jsonFile));
		LOGGER.info("PlantVariety fromJSON: {} ms", (System.currentTimeMillis() - myStart));
		jsonFile = new File(dumpDir, "PlantNote.json");
		new PlantNoteLister().clear();
		PlantNoteBuilder myPlantNote = new PlantNoteBuilder();
		myStart = System.currentTimeMillis();
		// Each JSON object is turned into an entity by its constructor and then inserted on its
		// own; this loop style repeats for several tables below.
		for (JsonObject jo : getJsonInserts(reader, jsonFile)) {
			myPlantNote.doJsonInsert(new PlantNote(jo));
		}
		LOGGER.info("PlantNote fromJSON: {} ms", (System.currentTimeMillis() - myStart));
		jsonFile = new File(dumpDir, "GroundworkActivity.json");
		new GroundworkActivityLister().clear();
		GroundworkActivityBuilder myGroundworkActivity = new GroundworkActivityBuilder();
		myStart = System.currentTimeMillis();
		for (JsonObject jo : getJsonInserts(reader, jsonFile)) {
			myGroundworkActivity.doJsonInsert(new GroundworkActivity(jo));
		}
		LOGGER.info("GroundworkActivity fromJSON: {} ms", (System.currentTimeMillis() - myStart));
		jsonFile = new File(dumpDir, "Location.json");
		new LocationLister().clear();
		LocationBuilder myLocation = new LocationBuilder();
		myStart = System.currentTimeMillis();
		myLocation.restoreJsonDump(getJsonInserts(reader, jsonFile));
		LOGGER.info("Location fromJSON: {} ms", (System.currentTimeMillis() - myStart));
		jsonFile = new File(dumpDir, "Groundwork.json");
		new GroundworkLister().clear();
		GroundworkBuilder myGroundwork = new GroundworkBuilder();
		myStart = System.currentTimeMillis();
		myGroundwork.restoreJsonDump(getJsonInserts(reader, jsonFile));
		LOGGER.info("Groundwork fromJSON: {} ms", (System.currentTimeMillis() - myStart));
		jsonFile = new File(dumpDir, "AfflictionClass.json");
		new AfflictionClassLister().clear();
		AfflictionClassBuilder myAfflictionClass = new AfflictionClassBuilder();
		myStart = System.currentTimeMillis();
		for (JsonObject jo : getJsonInserts(reader, jsonFile)) {
			myAfflictionClass.doJsonInsert(new AfflictionClass(jo));
		}
		LOGGER.info("AfflictionClass fromJSON: {} ms", (System.currentTimeMillis() - myStart));
		jsonFile = new File(dumpDir, "Affliction.json");
		new AfflictionLister().clear();
		AfflictionBuilder myAffliction = new AfflictionBuilder();
		myStart = System.currentTimeMillis();
		for (JsonObject jo : getJsonInserts(reader, jsonFile)) {
			myAffliction.doJsonInsert(new Affliction(jo));
		}
		LOGGER.info("Affliction fromJSON: {} ms", (System.currentTimeMillis() - myStart));
		jsonFile = new File(dumpDir, "AfflictionEvent.json");
		new AfflictionEventLister().clear();
		AfflictionEventBuilder myAfflictionEvent = new AfflictionEventBuilder();
		myStart = System.currentTimeMillis();
		myAfflictionEvent.restoreJsonDump(getJsonInserts(reader, jsonFile));
		LOGGER.info("AfflictionEvent fromJSON: {} ms", (System.currentTimeMillis() - myStart));
		jsonFile = new File(dumpDir, "HusbandryClass.json");
		new HusbandryClassLister().clear();
		HusbandryClassBuilder myHusbandryClass = new HusbandryClassBuilder();
		myStart = System.currentTimeMillis();
		for (JsonObject jo : getJsonInserts(reader, jsonFile)) {
			myHusbandryClass.doJsonInsert(new HusbandryClass(jo));
		}
		LOGGER.info("HusbandryClass fromJSON: {} ms", (System.currentTimeMillis() - myStart));
		jsonFile = new File(dumpDir, "Husbandry.json");
		new HusbandryLister().clear();
		HusbandryBuilder myHusbandry = new HusbandryBuilder();
		myStart = System.currentTimeMillis();
		myHusbandry.restoreJsonDump(getJsonInserts(reader, jsonFile));
		LOGGER.info("Husbandry fromJSON: {} ms", (System.currentTimeMillis() - myStart));
		jsonFile = new File(dumpDir, "WeatherCondition.json");
		new WeatherConditionLister().clear();
		WeatherConditionBuilder myWeatherCondition = new WeatherConditionBuilder();
		myStart = System.currentTimeMillis();
		for (JsonObject jo : getJsonInserts(reader, jsonFile)) {
			myWeatherCondition.doJsonInsert(new WeatherCondition(jo));
		}
		LOGGER.info("WeatherCondition fromJSON: {} ms", (System.currentTimeMillis() - myStart));
		jsonFile = new File(dumpDir, "Weather.json");
		new WeatherLister().clear();
		WeatherBuilder myWeather = new WeatherBuilder();
		myStart = System.currentTimeMillis();
		myWeather.restoreJsonDump(getJsonInserts(reader, jsonFile));
		LOGGER.info("Weather fromJSON: {} ms", (System.currentTimeMillis() - myStart));
		jsonFile = new File(dumpDir, "ProductCategory.json");
		new ProductCategoryLister().clear();
		ProductCategoryBuilder myProductCategory = new ProductCategoryBuilder();
		myStart = System.currentTimeMillis();
		for (JsonObject jo : getJsonInserts(reader, jsonFile)) {
			myProductCategory.doJsonInsert(new ProductCategory(jo));
		}
		LOGGER.info("ProductCategory fromJSON: {} ms", (System.currentTimeMillis() - myStart));
		jsonFile = new File(dumpDir, "Retailer.json");
		new RetailerLister().clear();
		RetailerBuilder myRetailer = new RetailerBuilder();
		myStart = System.currentTimeMillis();
		for (JsonObject jo : getJsonInserts(reader, jsonFile)) {
			myRetailer.doJsonInsert(new Retailer(jo));
		}
		LOGGER.info("Retailer fromJSON: {} ms", (System.currentTimeMillis() - myStart));
		jsonFile = new File(dumpDir, "ProductBrand.json");
		new ProductBrandLister().clear();
		ProductBrandBuilder myProductBrand = new ProductBrandBuilder();
		myStart = System.currentTimeMillis();
		for (JsonObject jo : getJsonInserts(reader, jsonFile)) {
			myProductBrand.doJsonInsert(new ProductBrand(jo));
		}
		LOGGER.info("ProductBrand fromJSON: {} ms", (System.currentTimeMillis() - myStart));
		jsonFile = new File(dumpDir, "Product.json");
		new ProductLister().clear();
		ProductBuilder myProduct = new ProductBuilder();
		myStart = System.currentTimeMillis();
		myProduct.restoreJsonDump(getJsonInserts(reader, jsonFile));
		LOGGER.info("Product fromJSON: {} ms", (System.currentTimeMillis() - myStart));
		jsonFile = new File(dumpDir, "RetailerHasProduct.json");
		new RetailerHasProductLister().clear();
		RetailerHasProductBuilder myRetailerHasProduct = new RetailerHasProductBuilder();
		myStart = System.currentTimeMillis();
		myRetailerHasProduct.restoreJsonDump(getJsonInserts(reader, jsonFile));
		LOGGER.info("RetailerHasProduct fromJSON: {} ms", (System.currentTimeMillis() - myStart));
		jsonFile = new File(dumpDir, "Purchase.json");
		new PurchaseLister().clear();
		PurchaseBuilder myPurchase = new PurchaseBuilder();
		myStart = System.currentTimeMillis();
		myPurchase.restoreJsonDump(getJsonInserts(reader, jsonFile));
		LOGGER.info("Purchase fromJSON: {} ms", (System.currentTimeMillis() - myStart));
		jsonFile = new File(dumpDir, "PurchaseItem.json");
		new PurchaseItemLister().clear();
		PurchaseItemBuilder myPurchaseItem = new PurchaseItemBuilder();
		myStart = System.currentTimeMillis();
		myPurchaseItem.restoreJsonDump(getJsonInserts(reader, jsonFile));
		LOGGER.info("PurchaseItem fromJSON: {} ms", (System.currentTimeMillis() - myStart));
		jsonFile = new File(dumpDir, "ShoppingList.json");
		new ShoppingListLister().clear();
		ShoppingListBuilder myShoppingList = new ShoppingListBuilder();
		myStart = System.currentTimeMillis();
		for (JsonObject jo : getJsonInserts(reader, jsonFile)) {
			myShoppingList.doJsonInsert(new ShoppingList(jo));
		}
		LOGGER.info("ShoppingList fromJSON: {} ms", (System.currentTimeMillis() - myStart));
		jsonFile = new File(dumpDir, "Sale.json");
		new SaleLister().clear();
		SaleBuilder mySale = new SaleBuilder();
		myStart = System.currentTimeMillis();
		for (JsonObject jo : getJsonInserts(reader, jsonFile)) {
			mySale.doJsonInsert(new Sale(jo));
		}
		LOGGER.info("Sale fromJSON: {} ms", (System.currentTimeMillis() - myStart));
		jsonFile = new File(dumpDir, "SaleItem.json");
		new SaleItemLister().clear();
		SaleItemBuilder mySaleItem = new SaleItemBuilder();
		myStart = System.currentTimeMillis();
		mySaleItem.restoreJsonDump(getJsonInserts(reader, jsonFile));
		LOGGER.info("SaleItem fromJSON: {} ms", (System.currentTimeMillis() - myStart));
		jsonFile = new File(dumpDir, "ToDoList.json");
		new ToDoListLister().clear();
		ToDoListBuilder myToDoList = new ToDoListBuilder();
		myStart = System.currentTimeMillis();
		for (JsonObject jo : getJsonInserts(reader, jsonFile)) {
			myToDoList.doJsonInsert(new ToDoList(jo));
		}
		LOGGER.info("ToDoList fromJSON: {} ms", (System.currentTimeMillis() - myStart));
		jsonFile = new File(dumpDir, "Reminder.json");
		new ReminderLister().clear();
		ReminderBuilder myReminder = new ReminderBuilder();
		myStart = System.currentTimeMillis();
		for (JsonObject jo : getJsonInserts(reader, jsonFile)) {
			myReminder.doJsonInsert(new Reminder(jo));
		}
		LOGGER.info("Reminder fromJSON: {} ms", (System.currentTimeMillis() - myStart));
		jsonFile = new File(dumpDir, "WildlifeSpecies.json");
		new WildlifeSpeciesLister().clear();
		WildlifeSpeciesBuilder myWildlifeSpecies = new WildlifeSpeciesBuilder();
		myStart = System.currentTimeMillis();
		for (JsonObject jo : getJsonInserts(reader, jsonFile)) {
			myWildlifeSpecies.doJsonInsert(new WildlifeSpecies(jo));
		}
		LOGGER.info("WildlifeSpecies fromJSON: {} ms", (System.currentTimeMillis() - myStart));
		jsonFile = new File(dumpDir, "Wildlife.json");
		new WildlifeLister().clear();
		WildlifeBuilder myWildlife = new WildlifeBuilder();
		myStart = System.currentTimeMillis();
		myWildlife.restoreJsonDump(getJsonInserts(reader, jsonFile));
		LOGGER.info("Wildlife fromJSON: {} ms", (System.currentTimeMillis() - myStart));
		jsonFile = new File(dumpDir, "Journal.json");
		new JournalLister().clear();
		JournalBuilder myJournal = new JournalBuilder();
		myStart = System.currentTimeMillis();
		myJournal.restoreJsonDump(getJsonInserts(reader, jsonFile));
		LOGGER.info("Journal fromJSON: {} ms", (System.currentTimeMillis() - myStart));
		jsonFile = new File(dumpDir, "Review.json");
		new ReviewLister().clear();
		ReviewBuilder myReview = new ReviewBuilder();
		myStart = System.currentTimeMillis();
		myReview.restoreJsonDump(getJsonInserts(reader, jsonFile));
		LOGGER.info("Review fromJSON: {} ms", (System.currentTimeMillis() - myStart));
		jsonFile = new File(dumpDir, "CroppingPlan.json");
		new CroppingPlanLister().clear();
		CroppingPlanBuilder myCroppingPlan = new CroppingPlanBuilder();
		myStart = System.currentTimeMillis();
		myCroppingPlan.restoreJsonDump(getJsonInserts(reader, jsonFile));
		LOGGER.info("CroppingPlan fromJSON: {} ms", (System.currentTimeMillis() - myStart));
		jsonFile = new File(dumpDir, "CroppingActual.json");
		new CroppingActualLister().clear();
		CroppingActualBuilder myCroppingActual = new CroppingActualBuilder();
		myStart = System.currentTimeMillis();
		myCroppingActual.restoreJsonDump(getJsonInserts(reader, jsonFile));
		LOGGER.info("CroppingActual fromJSON: {} ms", (System.currentTimeMillis() - myStart));
		// StoryLineIndex is loaded without a lister clear call before it, unlike every other table
		// in this method.
		jsonFile = new File(dumpDir, "StoryLineIndex.json");
		StoryLineIndexBuilder myStoryLineIndex = new StoryLineIndexBuilder();
		myStart = System.currentTimeMillis();
		myStoryLineIndex.restoreJsonDump(getJsonInserts(reader, jsonFile));
		LOGGER.info("StoryLineIndex fromJSON: {} ms", (System.currentTimeMillis() - myStart));
		// Measured from the start of the method body onward, so it covers all the per-table loads
		// in sequence.
		LOGGER.info("Total time fromJSON: {} ms", (System.currentTimeMillis() - started));
		LOGGER.traceExit();
	}

	/**
	 * Returns the row objects from one dump file, or an empty list if the file cannot be read or
	 * is not in a recognised shape.
	 */
	private static List<JsonObject> getJsonInserts(JsonReaderFactory readerFactory, File jsonFile)
			throws FileNotFoundException {
		// canRead is false for a missing file too, so an absent table file gives an empty list
		// instead of an exception.
		if (jsonFile.canRead() == false) {
			return Collections.emptyList();
		}
		JsonStructure jsonStruct;
		// Closing the JsonReader also closes the FileReader it wraps, so the file handle is
		// released even if parsing throws.
		try (JsonReader jsonReader = readerFactory.createReader(new FileReader(jsonFile))) {
			jsonStruct = jsonReader.read();
		}

		// A bare top-level array is taken as the list of rows directly.
		if (jsonStruct.getValueType() == JsonValue.ValueType.ARRAY) {
			JsonArray jsonArray = (JsonArray) jsonStruct;
			// getValuesAs gives the elements typed as JsonObject; a file whose array holds
			// non-object values will fail when those elements are used.
			return jsonArray.getValuesAs(JsonObject.class);
		}
		if (jsonStruct.getValueType() == JsonValue.ValueType.OBJECT) {
			JsonObject jo = (JsonObject) jsonStruct;
			// A missing JsonMode counts as DUMP; any other value makes the file yield no rows.
			if ("DUMP".equals(jo.getString("JsonMode", "DUMP")) == false) {
				return Collections.emptyList();
			}
			// In the object form the rows are read from the values array.
			JsonArray jsonArray = jo.getJsonArray("values");
			return jsonArray.getValuesAs(JsonObject.class);
		}
		// Any other top-level type yields no rows rather than an error.
		return Collections.emptyList();
	}

}

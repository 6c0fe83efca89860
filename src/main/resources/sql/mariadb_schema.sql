-- IxvoTro database schema for MariaDB and MySQL.
--
-- Load it into an empty database with the command line client, e.g.
--   mariadb -u <user> -p ixvotro < mariadb_schema.sql      (or: mysql ... < mariadb_schema.sql)
--
-- Table and column names are those the SQL in uk.co.ixvotro.mysql uses; table names are lower
-- case, so the schema also works where lower_case_table_names=0.
-- Every table has an AUTO_INCREMENT integer key, read back by the builders as the generated key.
-- lastUpdated and created are filled in by the database; the JSON load writes them explicitly.
--
-- comment.ownerType holds the code of the owning entry (NotebookEntryType):
--   AC affliction class, AF affliction, AE affliction event, RG crop rotation group,
--   CP cropping plan, CA cropping actual, GA groundwork activity, GW groundwork,
--   HC husbandry class, HU husbandry, JN journal, LN location, PN plant note, PS plant species,
--   PV plant variety, PC product category, BR product brand, PR product, SU retailer,
--   RP retailer has product, PU purchase, PI purchase item, SA sale, SI sale item,
--   SL shopping list, TD to-do list, RM reminder, RW review, WC weather condition, WE weather,
--   WS wildlife species, WI wildlife.
-- storylineindex holds the closure table of the story lines (husbandry, groundwork, affliction
-- events, purchase items, sale items): one row per ancestor/descendant pair, depth 0 for the
-- entry itself.

CREATE TABLE afflictionclass (
    afflictionClassId INT NOT NULL AUTO_INCREMENT,
    name VARCHAR(255) NOT NULL,
    description VARCHAR(255) NULL,
    lastUpdated DATETIME NOT NULL DEFAULT CURRENT_TIMESTAMP ON UPDATE CURRENT_TIMESTAMP,
    created DATETIME NOT NULL DEFAULT CURRENT_TIMESTAMP,
    PRIMARY KEY (afflictionClassId)
);

CREATE TABLE affliction (
    afflictionId INT NOT NULL AUTO_INCREMENT,
    afflictionClassId INT NULL,
    name VARCHAR(255) NOT NULL,
    description VARCHAR(255) NULL,
    lastUpdated DATETIME NOT NULL DEFAULT CURRENT_TIMESTAMP ON UPDATE CURRENT_TIMESTAMP,
    created DATETIME NOT NULL DEFAULT CURRENT_TIMESTAMP,
    PRIMARY KEY (afflictionId)
);

CREATE TABLE afflictionevent (
    afflictionEventId INT NOT NULL AUTO_INCREMENT,
    afflictionId INT NOT NULL,
    plantSpeciesId INT NULL,
    plantVarietyId INT NULL,
    locationId INT NULL,
    date DATE NOT NULL,
    quantity VARCHAR(255) NULL,
    severity VARCHAR(255) NULL,
    lastUpdated DATETIME NOT NULL DEFAULT CURRENT_TIMESTAMP ON UPDATE CURRENT_TIMESTAMP,
    created DATETIME NOT NULL DEFAULT CURRENT_TIMESTAMP,
    PRIMARY KEY (afflictionEventId)
);

CREATE TABLE comment (
    commentId INT NOT NULL AUTO_INCREMENT,
    ownerId INT NOT NULL,
    ownerType CHAR(2) NOT NULL,
    date DATE NOT NULL,
    comment VARCHAR(1024) NOT NULL,
    lastUpdated DATETIME NOT NULL DEFAULT CURRENT_TIMESTAMP ON UPDATE CURRENT_TIMESTAMP,
    created DATETIME NOT NULL DEFAULT CURRENT_TIMESTAMP,
    PRIMARY KEY (commentId),
    INDEX idx_comment_owner (ownerType, ownerId)
);

CREATE TABLE croppingactual (
    croppingActualId INT NOT NULL AUTO_INCREMENT,
    croppingPlanId INT NOT NULL,
    plantSpeciesId INT NOT NULL,
    plantVarietyId INT NULL,
    lastUpdated DATETIME NOT NULL DEFAULT CURRENT_TIMESTAMP ON UPDATE CURRENT_TIMESTAMP,
    created DATETIME NOT NULL DEFAULT CURRENT_TIMESTAMP,
    PRIMARY KEY (croppingActualId)
);

CREATE TABLE croppingplan (
    croppingPlanId INT NOT NULL AUTO_INCREMENT,
    cropRotationGroupId INT NOT NULL,
    locationId INT NOT NULL,
    yearOfPlan YEAR NOT NULL,
    lastUpdated DATETIME NOT NULL DEFAULT CURRENT_TIMESTAMP ON UPDATE CURRENT_TIMESTAMP,
    created DATETIME NOT NULL DEFAULT CURRENT_TIMESTAMP,
    PRIMARY KEY (croppingPlanId)
);

-- The JSON load turns this constraint off by name while it restores the groups.
CREATE TABLE croprotationgroup (
    cropRotationGroupId INT NOT NULL AUTO_INCREMENT,
    name VARCHAR(255) NOT NULL,
    description VARCHAR(255) NULL,
    subsequentCropGroupId INT NULL,
    lastUpdated DATETIME NOT NULL DEFAULT CURRENT_TIMESTAMP ON UPDATE CURRENT_TIMESTAMP,
    created DATETIME NOT NULL DEFAULT CURRENT_TIMESTAMP,
    PRIMARY KEY (cropRotationGroupId),
    CONSTRAINT fk_CropRotationGroup_CropRotationGroup1 FOREIGN KEY (subsequentCropGroupId)
        REFERENCES croprotationgroup (cropRotationGroupId)
);

CREATE TABLE groundwork (
    groundWorkId INT NOT NULL AUTO_INCREMENT,
    activityId INT NOT NULL,
    plantSpeciesId INT NULL,
    plantVarietyId INT NULL,
    locationId INT NULL,
    date DATE NOT NULL,
    quantity VARCHAR(255) NULL,
    lastUpdated DATETIME NOT NULL DEFAULT CURRENT_TIMESTAMP ON UPDATE CURRENT_TIMESTAMP,
    created DATETIME NOT NULL DEFAULT CURRENT_TIMESTAMP,
    PRIMARY KEY (groundWorkId)
);

CREATE TABLE groundworkactivity (
    groundWorkActivityId INT NOT NULL AUTO_INCREMENT,
    name VARCHAR(255) NOT NULL,
    description VARCHAR(255) NULL,
    lastUpdated DATETIME NOT NULL DEFAULT CURRENT_TIMESTAMP ON UPDATE CURRENT_TIMESTAMP,
    created DATETIME NOT NULL DEFAULT CURRENT_TIMESTAMP,
    PRIMARY KEY (groundWorkActivityId)
);

CREATE TABLE husbandry (
    husbandryId INT NOT NULL AUTO_INCREMENT,
    husbandryClassId INT NOT NULL,
    plantSpeciesId INT NOT NULL,
    plantVarietyId INT NULL,
    terminalAfflictionId INT NULL,
    locationId INT NULL,
    date DATE NOT NULL,
    quantity VARCHAR(255) NULL,
    lastUpdated DATETIME NOT NULL DEFAULT CURRENT_TIMESTAMP ON UPDATE CURRENT_TIMESTAMP,
    created DATETIME NOT NULL DEFAULT CURRENT_TIMESTAMP,
    PRIMARY KEY (husbandryId)
);

CREATE TABLE husbandryclass (
    husbandryClassId INT NOT NULL AUTO_INCREMENT,
    name VARCHAR(255) NOT NULL,
    description VARCHAR(255) NULL,
    terminal BOOLEAN NOT NULL DEFAULT FALSE,
    lastUpdated DATETIME NOT NULL DEFAULT CURRENT_TIMESTAMP ON UPDATE CURRENT_TIMESTAMP,
    created DATETIME NOT NULL DEFAULT CURRENT_TIMESTAMP,
    PRIMARY KEY (husbandryClassId)
);

CREATE TABLE journal (
    journalId INT NOT NULL AUTO_INCREMENT,
    date DATE NOT NULL,
    title VARCHAR(255) NOT NULL,
    description VARCHAR(1024) NULL,
    lastUpdated DATETIME NOT NULL DEFAULT CURRENT_TIMESTAMP ON UPDATE CURRENT_TIMESTAMP,
    created DATETIME NOT NULL DEFAULT CURRENT_TIMESTAMP,
    PRIMARY KEY (journalId)
);

-- geometry is written with ST_GeomFromText and read with ST_AsText.
CREATE TABLE location (
    locationId INT NOT NULL AUTO_INCREMENT,
    parentLocationId INT NULL,
    name VARCHAR(255) NOT NULL,
    description VARCHAR(255) NULL,
    underCover BOOLEAN NOT NULL DEFAULT FALSE,
    geometry GEOMETRY NULL,
    lastUpdated DATETIME NOT NULL DEFAULT CURRENT_TIMESTAMP ON UPDATE CURRENT_TIMESTAMP,
    created DATETIME NOT NULL DEFAULT CURRENT_TIMESTAMP,
    PRIMARY KEY (locationId)
);

CREATE TABLE plantnote (
    plantNoteId INT NOT NULL AUTO_INCREMENT,
    plantSpeciesId INT NOT NULL,
    plantVarietyId INT NULL,
    title VARCHAR(255) NOT NULL,
    note TEXT NULL,
    lastUpdated DATETIME NOT NULL DEFAULT CURRENT_TIMESTAMP ON UPDATE CURRENT_TIMESTAMP,
    created DATETIME NOT NULL DEFAULT CURRENT_TIMESTAMP,
    PRIMARY KEY (plantNoteId)
);

CREATE TABLE plantspecies (
    plantSpeciesId INT NOT NULL AUTO_INCREMENT,
    cropRotationGroupId INT NULL,
    commonName VARCHAR(255) NOT NULL,
    latinName VARCHAR(255) NULL,
    description VARCHAR(255) NULL,
    utility VARCHAR(45) NULL,
    hardiness VARCHAR(45) NULL,
    lifeType VARCHAR(45) NULL,
    plantType VARCHAR(45) NULL,
    lastUpdated DATETIME NOT NULL DEFAULT CURRENT_TIMESTAMP ON UPDATE CURRENT_TIMESTAMP,
    created DATETIME NOT NULL DEFAULT CURRENT_TIMESTAMP,
    PRIMARY KEY (plantSpeciesId)
);

CREATE TABLE plantvariety (
    plantVarietyId INT NOT NULL AUTO_INCREMENT,
    plantSpeciesId INT NOT NULL,
    commonName VARCHAR(255) NOT NULL,
    latinName VARCHAR(255) NULL,
    synonymSet VARCHAR(255) NULL,
    description VARCHAR(255) NULL,
    utility VARCHAR(45) NULL,
    hardiness VARCHAR(45) NULL,
    lifeType VARCHAR(45) NULL,
    plantType VARCHAR(45) NULL,
    lastUpdated DATETIME NOT NULL DEFAULT CURRENT_TIMESTAMP ON UPDATE CURRENT_TIMESTAMP,
    created DATETIME NOT NULL DEFAULT CURRENT_TIMESTAMP,
    PRIMARY KEY (plantVarietyId)
);

CREATE TABLE product (
    productId INT NOT NULL AUTO_INCREMENT,
    productCategoryId INT NOT NULL,
    plantSpeciesId INT NULL,
    plantVarietyId INT NULL,
    productBrandId INT NULL,
    name VARCHAR(255) NOT NULL,
    nameDetail_1 VARCHAR(255) NULL,
    nameDetail_2 VARCHAR(255) NULL,
    description VARCHAR(255) NULL,
    lastUpdated DATETIME NOT NULL DEFAULT CURRENT_TIMESTAMP ON UPDATE CURRENT_TIMESTAMP,
    created DATETIME NOT NULL DEFAULT CURRENT_TIMESTAMP,
    PRIMARY KEY (productId)
);

CREATE TABLE productbrand (
    productBrandId INT NOT NULL AUTO_INCREMENT,
    ownBrandRetailerId INT NULL,
    name VARCHAR(255) NOT NULL,
    description VARCHAR(255) NULL,
    lastUpdated DATETIME NOT NULL DEFAULT CURRENT_TIMESTAMP ON UPDATE CURRENT_TIMESTAMP,
    created DATETIME NOT NULL DEFAULT CURRENT_TIMESTAMP,
    PRIMARY KEY (productBrandId)
);

CREATE TABLE productcategory (
    productCategoryId INT NOT NULL AUTO_INCREMENT,
    name VARCHAR(255) NOT NULL,
    description VARCHAR(255) NULL,
    plantLike BOOLEAN NOT NULL DEFAULT FALSE,
    lastUpdated DATETIME NOT NULL DEFAULT CURRENT_TIMESTAMP ON UPDATE CURRENT_TIMESTAMP,
    created DATETIME NOT NULL DEFAULT CURRENT_TIMESTAMP,
    PRIMARY KEY (productCategoryId)
);

CREATE TABLE purchase (
    purchaseId INT NOT NULL AUTO_INCREMENT,
    retailerId INT NOT NULL,
    date DATE NOT NULL,
    totalCost DECIMAL(10,2) NULL,
    currency CHAR(3) NULL,
    orderNo VARCHAR(255) NULL,
    invoiceNo VARCHAR(255) NULL,
    deliveryDate DATE NULL,
    lastUpdated DATETIME NOT NULL DEFAULT CURRENT_TIMESTAMP ON UPDATE CURRENT_TIMESTAMP,
    created DATETIME NOT NULL DEFAULT CURRENT_TIMESTAMP,
    PRIMARY KEY (purchaseId)
);

CREATE TABLE purchaseitem (
    purchaseItemId INT NOT NULL AUTO_INCREMENT,
    purchaseId INT NOT NULL,
    productId INT NOT NULL,
    quantity DECIMAL(10,2) NULL,
    unit VARCHAR(255) NULL,
    itemCost DECIMAL(10,2) NULL,
    currency CHAR(3) NULL,
    lastUpdated DATETIME NOT NULL DEFAULT CURRENT_TIMESTAMP ON UPDATE CURRENT_TIMESTAMP,
    created DATETIME NOT NULL DEFAULT CURRENT_TIMESTAMP,
    PRIMARY KEY (purchaseItemId)
);

-- repeatInterval is a ReminderIntervalType code: D, W, M or Y.
CREATE TABLE reminder (
    reminderId INT NOT NULL AUTO_INCREMENT,
    plantSpeciesId INT NULL,
    plantVarietyId INT NULL,
    husbandryClassId INT NULL,
    groundWorkActivityId INT NULL,
    husbandryId INT NULL,
    purchaseItemId INT NULL,
    showFrom DATE NOT NULL,
    singleShot BOOLEAN NOT NULL DEFAULT TRUE,
    repeatInterval CHAR(1) NULL DEFAULT 'W',
    repeatQuantifier INT NULL DEFAULT 0,
    repeatUntil DATE NULL,
    description VARCHAR(1024) NULL,
    lastUpdated DATETIME NOT NULL DEFAULT CURRENT_TIMESTAMP ON UPDATE CURRENT_TIMESTAMP,
    created DATETIME NOT NULL DEFAULT CURRENT_TIMESTAMP,
    PRIMARY KEY (reminderId)
);

CREATE TABLE retailer (
    retailerId INT NOT NULL AUTO_INCREMENT,
    name VARCHAR(255) NOT NULL,
    description VARCHAR(255) NULL,
    address VARCHAR(255) NULL,
    webSite VARCHAR(255) NULL,
    eMail VARCHAR(255) NULL,
    phone VARCHAR(255) NULL,
    mobile VARCHAR(255) NULL,
    ownBrandOnly BOOLEAN NOT NULL DEFAULT FALSE,
    lastUpdated DATETIME NOT NULL DEFAULT CURRENT_TIMESTAMP ON UPDATE CURRENT_TIMESTAMP,
    created DATETIME NOT NULL DEFAULT CURRENT_TIMESTAMP,
    PRIMARY KEY (retailerId)
);

CREATE TABLE retailerhasproduct (
    retailerHasProductId INT NOT NULL AUTO_INCREMENT,
    retailerId INT NOT NULL,
    productId INT NOT NULL,
    SKU VARCHAR(255) NULL,
    lastUpdated DATETIME NOT NULL DEFAULT CURRENT_TIMESTAMP ON UPDATE CURRENT_TIMESTAMP,
    created DATETIME NOT NULL DEFAULT CURRENT_TIMESTAMP,
    PRIMARY KEY (retailerHasProductId)
);

CREATE TABLE review (
    reviewId INT NOT NULL AUTO_INCREMENT,
    date DATE NOT NULL,
    yearInReview YEAR NOT NULL,
    coverFrom DATE NULL,
    coverTo DATE NULL,
    title VARCHAR(255) NOT NULL,
    description TEXT NULL,
    lastUpdated DATETIME NOT NULL DEFAULT CURRENT_TIMESTAMP ON UPDATE CURRENT_TIMESTAMP,
    created DATETIME NOT NULL DEFAULT CURRENT_TIMESTAMP,
    PRIMARY KEY (reviewId)
);

CREATE TABLE reviewreferences (
    reviewReferencesId INT NOT NULL AUTO_INCREMENT,
    reviewId INT NOT NULL,
    plantSpeciesId INT NULL,
    plantVarietyId INT NULL,
    husbandryClassId INT NULL,
    groundWorkActivityId INT NULL,
    afflictionId INT NULL,
    locationId INT NULL,
    productId INT NULL,
    lastUpdated DATETIME NOT NULL DEFAULT CURRENT_TIMESTAMP ON UPDATE CURRENT_TIMESTAMP,
    created DATETIME NOT NULL DEFAULT CURRENT_TIMESTAMP,
    PRIMARY KEY (reviewReferencesId)
);

CREATE TABLE sale (
    saleId INT NOT NULL AUTO_INCREMENT,
    date DATE NOT NULL,
    purchasedBy VARCHAR(255) NULL,
    totalCost DECIMAL(10,2) NULL,
    currency CHAR(3) NULL,
    lastUpdated DATETIME NOT NULL DEFAULT CURRENT_TIMESTAMP ON UPDATE CURRENT_TIMESTAMP,
    created DATETIME NOT NULL DEFAULT CURRENT_TIMESTAMP,
    PRIMARY KEY (saleId)
);

CREATE TABLE saleitem (
    saleItemId INT NOT NULL AUTO_INCREMENT,
    saleId INT NOT NULL,
    plantSpeciesId INT NOT NULL,
    plantVarietyId INT NULL,
    quantity DECIMAL(10,2) NULL,
    unit VARCHAR(255) NULL,
    itemCost DECIMAL(10,2) NULL,
    currency CHAR(3) NULL,
    lastUpdated DATETIME NOT NULL DEFAULT CURRENT_TIMESTAMP ON UPDATE CURRENT_TIMESTAMP,
    created DATETIME NOT NULL DEFAULT CURRENT_TIMESTAMP,
    PRIMARY KEY (saleItemId)
);

CREATE TABLE shoppinglist (
    shoppingListId INT NOT NULL AUTO_INCREMENT,
    productId INT NULL,
    nonspecificItem VARCHAR(255) NULL,
    lastUpdated DATETIME NOT NULL DEFAULT CURRENT_TIMESTAMP ON UPDATE CURRENT_TIMESTAMP,
    created DATETIME NOT NULL DEFAULT CURRENT_TIMESTAMP,
    PRIMARY KEY (shoppingListId)
);

CREATE TABLE storylineindex (
    storyLineIndexId INT NOT NULL AUTO_INCREMENT,
    ancestorId INT NOT NULL,
    ancestorType CHAR(2) NOT NULL,
    descendantId INT NOT NULL,
    descendantType CHAR(2) NOT NULL,
    depth INT NOT NULL,
    created DATETIME NOT NULL DEFAULT CURRENT_TIMESTAMP,
    PRIMARY KEY (storyLineIndexId)
);

CREATE TABLE todolist (
    toDoListId INT NOT NULL AUTO_INCREMENT,
    plantSpeciesId INT NULL,
    plantVarietyId INT NULL,
    husbandryClassId INT NULL,
    groundWorkActivityId INT NULL,
    husbandryId INT NULL,
    purchaseItemId INT NULL,
    description VARCHAR(1024) NULL,
    lastUpdated DATETIME NOT NULL DEFAULT CURRENT_TIMESTAMP ON UPDATE CURRENT_TIMESTAMP,
    created DATETIME NOT NULL DEFAULT CURRENT_TIMESTAMP,
    PRIMARY KEY (toDoListId)
);

CREATE TABLE weather (
    weatherId INT NOT NULL AUTO_INCREMENT,
    weatherConditionId INT NOT NULL,
    date DATE NOT NULL,
    severity VARCHAR(255) NULL,
    lastUpdated DATETIME NOT NULL DEFAULT CURRENT_TIMESTAMP ON UPDATE CURRENT_TIMESTAMP,
    created DATETIME NOT NULL DEFAULT CURRENT_TIMESTAMP,
    PRIMARY KEY (weatherId)
);

CREATE TABLE weathercondition (
    weatherConditionId INT NOT NULL AUTO_INCREMENT,
    name VARCHAR(255) NOT NULL,
    description VARCHAR(255) NULL,
    lastUpdated DATETIME NOT NULL DEFAULT CURRENT_TIMESTAMP ON UPDATE CURRENT_TIMESTAMP,
    created DATETIME NOT NULL DEFAULT CURRENT_TIMESTAMP,
    PRIMARY KEY (weatherConditionId)
);

CREATE TABLE wildlife (
    wildlifeId INT NOT NULL AUTO_INCREMENT,
    wildlifeSpeciesId INT NOT NULL,
    locationId INT NULL,
    date DATE NOT NULL,
    variety VARCHAR(255) NULL,
    lastUpdated DATETIME NOT NULL DEFAULT CURRENT_TIMESTAMP ON UPDATE CURRENT_TIMESTAMP,
    created DATETIME NOT NULL DEFAULT CURRENT_TIMESTAMP,
    PRIMARY KEY (wildlifeId)
);

CREATE TABLE wildlifespecies (
    wildlifeSpeciesId INT NOT NULL AUTO_INCREMENT,
    name VARCHAR(255) NOT NULL,
    description VARCHAR(255) NULL,
    lastUpdated DATETIME NOT NULL DEFAULT CURRENT_TIMESTAMP ON UPDATE CURRENT_TIMESTAMP,
    created DATETIME NOT NULL DEFAULT CURRENT_TIMESTAMP,
    PRIMARY KEY (wildlifeSpeciesId)
);

-- Called by ReminderLister.buildToDoList() as "call loadtodolist()".
-- Every reminder due today or earlier becomes a to-do list entry. A due reminder that does not
-- repeat is then removed with its comments; a repeating one moves its showFrom on by
-- repeatQuantifier days, weeks, months or years until it lies after today, and is removed once
-- that passes repeatUntil.
DELIMITER //
CREATE PROCEDURE loadtodolist()
BEGIN
    INSERT INTO todolist (plantSpeciesId, plantVarietyId, husbandryClassId, groundWorkActivityId,
            husbandryId, purchaseItemId, description)
        SELECT plantSpeciesId, plantVarietyId, husbandryClassId, groundWorkActivityId,
            husbandryId, purchaseItemId, description
        FROM reminder WHERE showFrom <= CURRENT_DATE;

    DELETE FROM comment WHERE ownerType = 'RM' AND ownerId IN (SELECT reminderId FROM reminder
        WHERE showFrom <= CURRENT_DATE
        AND (singleShot OR repeatInterval IS NULL OR COALESCE(repeatQuantifier, 0) < 1));
    DELETE FROM reminder WHERE showFrom <= CURRENT_DATE
        AND (singleShot OR repeatInterval IS NULL OR COALESCE(repeatQuantifier, 0) < 1);

    WHILE EXISTS (SELECT 1 FROM reminder WHERE showFrom <= CURRENT_DATE) DO
        UPDATE reminder SET showFrom = CASE repeatInterval
                WHEN 'D' THEN DATE_ADD(showFrom, INTERVAL repeatQuantifier DAY)
                WHEN 'W' THEN DATE_ADD(showFrom, INTERVAL repeatQuantifier WEEK)
                WHEN 'M' THEN DATE_ADD(showFrom, INTERVAL repeatQuantifier MONTH)
                ELSE DATE_ADD(showFrom, INTERVAL repeatQuantifier YEAR) END
            WHERE showFrom <= CURRENT_DATE;
    END WHILE;

    DELETE FROM comment WHERE ownerType = 'RM' AND ownerId IN (SELECT reminderId FROM reminder
        WHERE NOT singleShot AND showFrom > repeatUntil);
    DELETE FROM reminder WHERE NOT singleShot AND showFrom > repeatUntil;
END //
DELIMITER ;

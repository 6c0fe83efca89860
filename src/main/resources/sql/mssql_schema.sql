-- IxvoTro database schema for Microsoft SQL Server.
--
-- Load it into an empty database, e.g.
--   sqlcmd -S <server> -d ixvotro -i mssql_schema.sql
-- and then the to-do list procedure from mssql_procedures.sql.
--
-- Table and column names are those the SQL in uk.co.ixvotro.mysql uses. Every table has an
-- IDENTITY key (seed 1), read back by the builders as the generated key; the JSON load writes
-- the keys itself with SET IDENTITY_INSERT. lastUpdated and created default to the time of
-- the insert (SQL Server has no ON UPDATE; lastUpdated keeps the insert time).
-- Text columns are NVARCHAR; booleans are BIT; yearOfPlan and yearInReview are DATE (1 January
-- of the year); location.geometry is the spatial GEOMETRY type (STGeomFromText / STAsText).
--
-- comment.ownerType holds the code of the owning entry (NotebookEntryType):
--   AC affliction class, AF affliction, AE affliction event, RG crop rotation group,
--   CP cropping plan, CA cropping actual, GA groundwork activity, GW groundwork,
--   HC husbandry class, HU husbandry, JN journal, LN location, PN plant note, PS plant species,
--   PV plant variety, PC product category, BR product brand, PR product, SU retailer,
--   RP retailer has product, PU purchase, PI purchase item, SA sale, SI sale item,
--   SL shopping list, TD to-do list, RM reminder, RW review, WC weather condition, WE weather,
--   WS wildlife species, WI wildlife.
-- storylineindex holds the closure table of the story lines: one row per ancestor/descendant
-- pair, depth 0 for the entry itself.
--
-- The file is also read by HSQLDB in its SQL Server syntax mode (sql.syntax_mss=true); that needs
-- a GEOMETRY type made first (e.g. CREATE DOMAIN GEOMETRY AS VARCHAR(4000)), and HSQLDB starts
-- IDENTITY columns at 0 unless each is restarted (ALTER TABLE t ALTER COLUMN c RESTART WITH 1).

CREATE TABLE afflictionclass (
    afflictionClassId INT IDENTITY NOT NULL,
    name NVARCHAR(255) NOT NULL,
    description NVARCHAR(255) NULL,
    lastUpdated DATETIME DEFAULT CURRENT_TIMESTAMP NOT NULL,
    created DATETIME DEFAULT CURRENT_TIMESTAMP NOT NULL,
    PRIMARY KEY (afflictionClassId)
);

CREATE TABLE affliction (
    afflictionId INT IDENTITY NOT NULL,
    afflictionClassId INT NULL,
    name NVARCHAR(255) NOT NULL,
    description NVARCHAR(255) NULL,
    lastUpdated DATETIME DEFAULT CURRENT_TIMESTAMP NOT NULL,
    created DATETIME DEFAULT CURRENT_TIMESTAMP NOT NULL,
    PRIMARY KEY (afflictionId)
);

CREATE TABLE afflictionevent (
    afflictionEventId INT IDENTITY NOT NULL,
    afflictionId INT NOT NULL,
    plantSpeciesId INT NULL,
    plantVarietyId INT NULL,
    locationId INT NULL,
    date DATE NOT NULL,
    quantity NVARCHAR(255) NULL,
    severity NVARCHAR(255) NULL,
    lastUpdated DATETIME DEFAULT CURRENT_TIMESTAMP NOT NULL,
    created DATETIME DEFAULT CURRENT_TIMESTAMP NOT NULL,
    PRIMARY KEY (afflictionEventId)
);

CREATE TABLE comment (
    commentId INT IDENTITY NOT NULL,
    ownerId INT NOT NULL,
    ownerType CHAR(2) NOT NULL,
    date DATE NOT NULL,
    comment NVARCHAR(1024) NOT NULL,
    lastUpdated DATETIME DEFAULT CURRENT_TIMESTAMP NOT NULL,
    created DATETIME DEFAULT CURRENT_TIMESTAMP NOT NULL,
    PRIMARY KEY (commentId)
);

CREATE INDEX idx_comment_owner ON comment (ownerType, ownerId);

CREATE TABLE croppingactual (
    croppingActualId INT IDENTITY NOT NULL,
    croppingPlanId INT NOT NULL,
    plantSpeciesId INT NOT NULL,
    plantVarietyId INT NULL,
    lastUpdated DATETIME DEFAULT CURRENT_TIMESTAMP NOT NULL,
    created DATETIME DEFAULT CURRENT_TIMESTAMP NOT NULL,
    PRIMARY KEY (croppingActualId)
);

CREATE TABLE croppingplan (
    croppingPlanId INT IDENTITY NOT NULL,
    cropRotationGroupId INT NOT NULL,
    locationId INT NOT NULL,
    yearOfPlan DATE NOT NULL,
    lastUpdated DATETIME DEFAULT CURRENT_TIMESTAMP NOT NULL,
    created DATETIME DEFAULT CURRENT_TIMESTAMP NOT NULL,
    PRIMARY KEY (croppingPlanId)
);

-- The JSON load turns this constraint off by name while it restores the groups.
CREATE TABLE croprotationgroup (
    cropRotationGroupId INT IDENTITY NOT NULL,
    name NVARCHAR(255) NOT NULL,
    description NVARCHAR(255) NULL,
    subsequentCropGroupId INT NULL,
    lastUpdated DATETIME DEFAULT CURRENT_TIMESTAMP NOT NULL,
    created DATETIME DEFAULT CURRENT_TIMESTAMP NOT NULL,
    PRIMARY KEY (cropRotationGroupId),
    CONSTRAINT fk_CropRotationGroup_CropRotationGroup1 FOREIGN KEY (subsequentCropGroupId)
        REFERENCES croprotationgroup (cropRotationGroupId)
);

CREATE TABLE groundwork (
    groundWorkId INT IDENTITY NOT NULL,
    activityId INT NOT NULL,
    plantSpeciesId INT NULL,
    plantVarietyId INT NULL,
    locationId INT NULL,
    date DATE NOT NULL,
    quantity NVARCHAR(255) NULL,
    lastUpdated DATETIME DEFAULT CURRENT_TIMESTAMP NOT NULL,
    created DATETIME DEFAULT CURRENT_TIMESTAMP NOT NULL,
    PRIMARY KEY (groundWorkId)
);

CREATE TABLE groundworkactivity (
    groundWorkActivityId INT IDENTITY NOT NULL,
    name NVARCHAR(255) NOT NULL,
    description NVARCHAR(255) NULL,
    lastUpdated DATETIME DEFAULT CURRENT_TIMESTAMP NOT NULL,
    created DATETIME DEFAULT CURRENT_TIMESTAMP NOT NULL,
    PRIMARY KEY (groundWorkActivityId)
);

CREATE TABLE husbandry (
    husbandryId INT IDENTITY NOT NULL,
    husbandryClassId INT NOT NULL,
    plantSpeciesId INT NOT NULL,
    plantVarietyId INT NULL,
    terminalAfflictionId INT NULL,
    locationId INT NULL,
    date DATE NOT NULL,
    quantity NVARCHAR(255) NULL,
    lastUpdated DATETIME DEFAULT CURRENT_TIMESTAMP NOT NULL,
    created DATETIME DEFAULT CURRENT_TIMESTAMP NOT NULL,
    PRIMARY KEY (husbandryId)
);

CREATE TABLE husbandryclass (
    husbandryClassId INT IDENTITY NOT NULL,
    name NVARCHAR(255) NOT NULL,
    description NVARCHAR(255) NULL,
    terminal BIT DEFAULT 0 NOT NULL,
    lastUpdated DATETIME DEFAULT CURRENT_TIMESTAMP NOT NULL,
    created DATETIME DEFAULT CURRENT_TIMESTAMP NOT NULL,
    PRIMARY KEY (husbandryClassId)
);

CREATE TABLE journal (
    journalId INT IDENTITY NOT NULL,
    date DATE NOT NULL,
    title NVARCHAR(255) NOT NULL,
    description NVARCHAR(1024) NULL,
    lastUpdated DATETIME DEFAULT CURRENT_TIMESTAMP NOT NULL,
    created DATETIME DEFAULT CURRENT_TIMESTAMP NOT NULL,
    PRIMARY KEY (journalId)
);

-- geometry is written with geometry::STGeomFromText and read with STAsText().
CREATE TABLE location (
    locationId INT IDENTITY NOT NULL,
    parentLocationId INT NULL,
    name NVARCHAR(255) NOT NULL,
    description NVARCHAR(255) NULL,
    underCover BIT DEFAULT 0 NOT NULL,
    geometry GEOMETRY NULL,
    lastUpdated DATETIME DEFAULT CURRENT_TIMESTAMP NOT NULL,
    created DATETIME DEFAULT CURRENT_TIMESTAMP NOT NULL,
    PRIMARY KEY (locationId)
);

CREATE TABLE plantnote (
    plantNoteId INT IDENTITY NOT NULL,
    plantSpeciesId INT NOT NULL,
    plantVarietyId INT NULL,
    title NVARCHAR(255) NOT NULL,
    note NVARCHAR(MAX) NULL,
    lastUpdated DATETIME DEFAULT CURRENT_TIMESTAMP NOT NULL,
    created DATETIME DEFAULT CURRENT_TIMESTAMP NOT NULL,
    PRIMARY KEY (plantNoteId)
);

CREATE TABLE plantspecies (
    plantSpeciesId INT IDENTITY NOT NULL,
    cropRotationGroupId INT NULL,
    commonName NVARCHAR(255) NOT NULL,
    latinName NVARCHAR(255) NULL,
    description NVARCHAR(255) NULL,
    utility NVARCHAR(45) NULL,
    hardiness NVARCHAR(45) NULL,
    lifeType NVARCHAR(45) NULL,
    plantType NVARCHAR(45) NULL,
    lastUpdated DATETIME DEFAULT CURRENT_TIMESTAMP NOT NULL,
    created DATETIME DEFAULT CURRENT_TIMESTAMP NOT NULL,
    PRIMARY KEY (plantSpeciesId)
);

CREATE TABLE plantvariety (
    plantVarietyId INT IDENTITY NOT NULL,
    plantSpeciesId INT NOT NULL,
    commonName NVARCHAR(255) NOT NULL,
    latinName NVARCHAR(255) NULL,
    synonymSet NVARCHAR(255) NULL,
    description NVARCHAR(255) NULL,
    utility NVARCHAR(45) NULL,
    hardiness NVARCHAR(45) NULL,
    lifeType NVARCHAR(45) NULL,
    plantType NVARCHAR(45) NULL,
    lastUpdated DATETIME DEFAULT CURRENT_TIMESTAMP NOT NULL,
    created DATETIME DEFAULT CURRENT_TIMESTAMP NOT NULL,
    PRIMARY KEY (plantVarietyId)
);

CREATE TABLE product (
    productId INT IDENTITY NOT NULL,
    productCategoryId INT NOT NULL,
    plantSpeciesId INT NULL,
    plantVarietyId INT NULL,
    productBrandId INT NULL,
    name NVARCHAR(255) NOT NULL,
    nameDetail_1 NVARCHAR(255) NULL,
    nameDetail_2 NVARCHAR(255) NULL,
    description NVARCHAR(255) NULL,
    lastUpdated DATETIME DEFAULT CURRENT_TIMESTAMP NOT NULL,
    created DATETIME DEFAULT CURRENT_TIMESTAMP NOT NULL,
    PRIMARY KEY (productId)
);

CREATE TABLE productbrand (
    productBrandId INT IDENTITY NOT NULL,
    ownBrandRetailerId INT NULL,
    name NVARCHAR(255) NOT NULL,
    description NVARCHAR(255) NULL,
    lastUpdated DATETIME DEFAULT CURRENT_TIMESTAMP NOT NULL,
    created DATETIME DEFAULT CURRENT_TIMESTAMP NOT NULL,
    PRIMARY KEY (productBrandId)
);

CREATE TABLE productcategory (
    productCategoryId INT IDENTITY NOT NULL,
    name NVARCHAR(255) NOT NULL,
    description NVARCHAR(255) NULL,
    plantLike BIT DEFAULT 0 NOT NULL,
    lastUpdated DATETIME DEFAULT CURRENT_TIMESTAMP NOT NULL,
    created DATETIME DEFAULT CURRENT_TIMESTAMP NOT NULL,
    PRIMARY KEY (productCategoryId)
);

CREATE TABLE purchase (
    purchaseId INT IDENTITY NOT NULL,
    retailerId INT NOT NULL,
    date DATE NOT NULL,
    totalCost DECIMAL(10,2) NULL,
    currency CHAR(3) NULL,
    orderNo NVARCHAR(255) NULL,
    invoiceNo NVARCHAR(255) NULL,
    deliveryDate DATE NULL,
    lastUpdated DATETIME DEFAULT CURRENT_TIMESTAMP NOT NULL,
    created DATETIME DEFAULT CURRENT_TIMESTAMP NOT NULL,
    PRIMARY KEY (purchaseId)
);

CREATE TABLE purchaseitem (
    purchaseItemId INT IDENTITY NOT NULL,
    purchaseId INT NOT NULL,
    productId INT NOT NULL,
    quantity DECIMAL(10,2) NULL,
    unit NVARCHAR(255) NULL,
    itemCost DECIMAL(10,2) NULL,
    currency CHAR(3) NULL,
    lastUpdated DATETIME DEFAULT CURRENT_TIMESTAMP NOT NULL,
    created DATETIME DEFAULT CURRENT_TIMESTAMP NOT NULL,
    PRIMARY KEY (purchaseItemId)
);

-- repeatInterval is a ReminderIntervalType code: D, W, M or Y.
CREATE TABLE reminder (
    reminderId INT IDENTITY NOT NULL,
    plantSpeciesId INT NULL,
    plantVarietyId INT NULL,
    husbandryClassId INT NULL,
    groundWorkActivityId INT NULL,
    husbandryId INT NULL,
    purchaseItemId INT NULL,
    showFrom DATE NOT NULL,
    singleShot BIT DEFAULT 1 NOT NULL,
    repeatInterval CHAR(1) DEFAULT 'W' NULL,
    repeatQuantifier INT DEFAULT 0 NULL,
    repeatUntil DATE NULL,
    description NVARCHAR(1024) NULL,
    lastUpdated DATETIME DEFAULT CURRENT_TIMESTAMP NOT NULL,
    created DATETIME DEFAULT CURRENT_TIMESTAMP NOT NULL,
    PRIMARY KEY (reminderId)
);

CREATE TABLE retailer (
    retailerId INT IDENTITY NOT NULL,
    name NVARCHAR(255) NOT NULL,
    description NVARCHAR(255) NULL,
    address NVARCHAR(255) NULL,
    webSite NVARCHAR(255) NULL,
    eMail NVARCHAR(255) NULL,
    phone NVARCHAR(255) NULL,
    mobile NVARCHAR(255) NULL,
    ownBrandOnly BIT DEFAULT 0 NOT NULL,
    lastUpdated DATETIME DEFAULT CURRENT_TIMESTAMP NOT NULL,
    created DATETIME DEFAULT CURRENT_TIMESTAMP NOT NULL,
    PRIMARY KEY (retailerId)
);

CREATE TABLE retailerhasproduct (
    retailerHasProductId INT IDENTITY NOT NULL,
    retailerId INT NOT NULL,
    productId INT NOT NULL,
    SKU NVARCHAR(255) NULL,
    lastUpdated DATETIME DEFAULT CURRENT_TIMESTAMP NOT NULL,
    created DATETIME DEFAULT CURRENT_TIMESTAMP NOT NULL,
    PRIMARY KEY (retailerHasProductId)
);

CREATE TABLE review (
    reviewId INT IDENTITY NOT NULL,
    date DATE NOT NULL,
    yearInReview DATE NOT NULL,
    coverFrom DATE NULL,
    coverTo DATE NULL,
    title NVARCHAR(255) NOT NULL,
    description NVARCHAR(MAX) NULL,
    lastUpdated DATETIME DEFAULT CURRENT_TIMESTAMP NOT NULL,
    created DATETIME DEFAULT CURRENT_TIMESTAMP NOT NULL,
    PRIMARY KEY (reviewId)
);

CREATE TABLE reviewreferences (
    reviewReferencesId INT IDENTITY NOT NULL,
    reviewId INT NOT NULL,
    plantSpeciesId INT NULL,
    plantVarietyId INT NULL,
    husbandryClassId INT NULL,
    groundWorkActivityId INT NULL,
    afflictionId INT NULL,
    locationId INT NULL,
    productId INT NULL,
    lastUpdated DATETIME DEFAULT CURRENT_TIMESTAMP NOT NULL,
    created DATETIME DEFAULT CURRENT_TIMESTAMP NOT NULL,
    PRIMARY KEY (reviewReferencesId)
);

CREATE TABLE sale (
    saleId INT IDENTITY NOT NULL,
    date DATE NOT NULL,
    purchasedBy NVARCHAR(255) NULL,
    totalCost DECIMAL(10,2) NULL,
    currency CHAR(3) NULL,
    lastUpdated DATETIME DEFAULT CURRENT_TIMESTAMP NOT NULL,
    created DATETIME DEFAULT CURRENT_TIMESTAMP NOT NULL,
    PRIMARY KEY (saleId)
);

CREATE TABLE saleitem (
    saleItemId INT IDENTITY NOT NULL,
    saleId INT NOT NULL,
    plantSpeciesId INT NOT NULL,
    plantVarietyId INT NULL,
    quantity DECIMAL(10,2) NULL,
    unit NVARCHAR(255) NULL,
    itemCost DECIMAL(10,2) NULL,
    currency CHAR(3) NULL,
    lastUpdated DATETIME DEFAULT CURRENT_TIMESTAMP NOT NULL,
    created DATETIME DEFAULT CURRENT_TIMESTAMP NOT NULL,
    PRIMARY KEY (saleItemId)
);

CREATE TABLE shoppinglist (
    shoppingListId INT IDENTITY NOT NULL,
    productId INT NULL,
    nonspecificItem NVARCHAR(255) NULL,
    lastUpdated DATETIME DEFAULT CURRENT_TIMESTAMP NOT NULL,
    created DATETIME DEFAULT CURRENT_TIMESTAMP NOT NULL,
    PRIMARY KEY (shoppingListId)
);

CREATE TABLE storylineindex (
    storyLineIndexId INT IDENTITY NOT NULL,
    ancestorId INT NOT NULL,
    ancestorType CHAR(2) NOT NULL,
    descendantId INT NOT NULL,
    descendantType CHAR(2) NOT NULL,
    depth INT NOT NULL,
    created DATETIME DEFAULT CURRENT_TIMESTAMP NOT NULL,
    PRIMARY KEY (storyLineIndexId)
);

CREATE TABLE todolist (
    toDoListId INT IDENTITY NOT NULL,
    plantSpeciesId INT NULL,
    plantVarietyId INT NULL,
    husbandryClassId INT NULL,
    groundWorkActivityId INT NULL,
    husbandryId INT NULL,
    purchaseItemId INT NULL,
    description NVARCHAR(1024) NULL,
    lastUpdated DATETIME DEFAULT CURRENT_TIMESTAMP NOT NULL,
    created DATETIME DEFAULT CURRENT_TIMESTAMP NOT NULL,
    PRIMARY KEY (toDoListId)
);

CREATE TABLE weather (
    weatherId INT IDENTITY NOT NULL,
    weatherConditionId INT NOT NULL,
    date DATE NOT NULL,
    severity NVARCHAR(255) NULL,
    lastUpdated DATETIME DEFAULT CURRENT_TIMESTAMP NOT NULL,
    created DATETIME DEFAULT CURRENT_TIMESTAMP NOT NULL,
    PRIMARY KEY (weatherId)
);

CREATE TABLE weathercondition (
    weatherConditionId INT IDENTITY NOT NULL,
    name NVARCHAR(255) NOT NULL,
    description NVARCHAR(255) NULL,
    lastUpdated DATETIME DEFAULT CURRENT_TIMESTAMP NOT NULL,
    created DATETIME DEFAULT CURRENT_TIMESTAMP NOT NULL,
    PRIMARY KEY (weatherConditionId)
);

CREATE TABLE wildlife (
    wildlifeId INT IDENTITY NOT NULL,
    wildlifeSpeciesId INT NOT NULL,
    locationId INT NULL,
    date DATE NOT NULL,
    variety NVARCHAR(255) NULL,
    lastUpdated DATETIME DEFAULT CURRENT_TIMESTAMP NOT NULL,
    created DATETIME DEFAULT CURRENT_TIMESTAMP NOT NULL,
    PRIMARY KEY (wildlifeId)
);

CREATE TABLE wildlifespecies (
    wildlifeSpeciesId INT IDENTITY NOT NULL,
    name NVARCHAR(255) NOT NULL,
    description NVARCHAR(255) NULL,
    lastUpdated DATETIME DEFAULT CURRENT_TIMESTAMP NOT NULL,
    created DATETIME DEFAULT CURRENT_TIMESTAMP NOT NULL,
    PRIMARY KEY (wildlifeSpeciesId)
);

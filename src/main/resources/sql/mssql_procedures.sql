-- IxvoTro: the to-do list procedure for Microsoft SQL Server; load it after mssql_schema.sql,
-- e.g. sqlcmd -S <server> -d ixvotro -i mssql_procedures.sql
--
-- Called by ReminderLister.buildToDoList() as "LoadTodoList".
-- Every reminder due today or earlier becomes a to-do list entry. A due reminder that does not
-- repeat is then removed with its comments; a repeating one moves its showFrom on by
-- repeatQuantifier days, weeks, months or years until it lies after today, and is removed once
-- that passes repeatUntil.
CREATE PROCEDURE LoadTodoList
AS
BEGIN
    SET NOCOUNT ON;

    INSERT INTO todolist (plantSpeciesId, plantVarietyId, husbandryClassId, groundWorkActivityId,
            husbandryId, purchaseItemId, description)
        SELECT plantSpeciesId, plantVarietyId, husbandryClassId, groundWorkActivityId,
            husbandryId, purchaseItemId, description
        FROM reminder WHERE showFrom <= CAST(GETDATE() AS DATE);

    DELETE FROM comment WHERE ownerType = 'RM' AND ownerId IN (SELECT reminderId FROM reminder
        WHERE showFrom <= CAST(GETDATE() AS DATE)
        AND (singleShot = 1 OR repeatInterval IS NULL OR COALESCE(repeatQuantifier, 0) < 1));
    DELETE FROM reminder WHERE showFrom <= CAST(GETDATE() AS DATE)
        AND (singleShot = 1 OR repeatInterval IS NULL OR COALESCE(repeatQuantifier, 0) < 1);

    WHILE EXISTS (SELECT 1 FROM reminder WHERE showFrom <= CAST(GETDATE() AS DATE))
        UPDATE reminder SET showFrom = CASE repeatInterval
                WHEN 'D' THEN DATEADD(day, repeatQuantifier, showFrom)
                WHEN 'W' THEN DATEADD(week, repeatQuantifier, showFrom)
                WHEN 'M' THEN DATEADD(month, repeatQuantifier, showFrom)
                ELSE DATEADD(year, repeatQuantifier, showFrom) END
            WHERE showFrom <= CAST(GETDATE() AS DATE);

    DELETE FROM comment WHERE ownerType = 'RM' AND ownerId IN (SELECT reminderId FROM reminder
        WHERE singleShot = 0 AND showFrom > repeatUntil);
    DELETE FROM reminder WHERE singleShot = 0 AND showFrom > repeatUntil;
END;

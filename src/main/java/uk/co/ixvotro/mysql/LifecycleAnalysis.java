/*
 * Holds one row of a lifecycle analysis as plain ids and entry types, and resolves those ids on
 * demand against the shared MySQLCache maps. The ancestor accessors return a value only when
 * ancestorType names that kind of entry; the other accessors treat an id of zero or less as
 * absent. A cache miss gives an empty Optional, so results depend on what has already been loaded
 * into the caches.
 */
package uk.co.ixvotro.mysql;

import java.time.LocalDate;
import java.util.Optional;

import uk.co.ixvotro.spi.IAfflictionEvent;
import uk.co.ixvotro.spi.IGroundwork;
import uk.co.ixvotro.spi.IHusbandry;
import uk.co.ixvotro.spi.ILifecycleAnalysis;
import uk.co.ixvotro.spi.ILocation;
import uk.co.ixvotro.spi.IPlantSpecies;
import uk.co.ixvotro.spi.IPlantVariety;
import uk.co.ixvotro.spi.NotebookEntryType;

/**
 * ancestorId is read only by the ancestor accessor matching ancestorType, so the same id serves
 * husbandry, groundwork or affliction-event ancestors.
 */
record LifecycleAnalysis(LocalDate date, int ancestorId, NotebookEntryType ancestorType, int plantSpeciesId, int plantVarietyId,
        NotebookEntryType childType, int husbandryId, int afflictionEventId, int groundworkId, int locationId, boolean targetLocation)
        implements ILifecycleAnalysis {

    @Override
    public Optional<IHusbandry> ancestorHusbandry() {
        if (this.ancestorType != NotebookEntryType.HUSBANDRY) {
            return Optional.empty();
        }
        // Example: ancestorType HUSBANDRY with ancestorId 42 looks up key 42 in cacheHusbandry,
        // while the groundwork and affliction-event ancestor accessors return empty.
        return Optional.ofNullable(MySQLCache.cacheHusbandry.get(this.ancestorId));
    }

    @Override
    public Optional<IGroundwork> ancestorGroundwork() {
        if (this.ancestorType != NotebookEntryType.GROUNDWORK) {
            return Optional.empty();
        }
        return Optional.ofNullable(MySQLCache.cacheGroundwork.get(this.ancestorId));
    }

    @Override
    public Optional<IAfflictionEvent> ancestorAfflictionEvent() {
        if (this.ancestorType != NotebookEntryType.AFFLICTIONEVENT) {
            return Optional.empty();
        }
        return Optional.ofNullable(MySQLCache.cacheAfflictionEvent.get(this.ancestorId));
    }

    @Override
    public Optional<IHusbandry> husbandry() {
        if (this.husbandryId <= 0) {
            return Optional.empty();
        }
        return Optional.ofNullable(MySQLCache.cacheHusbandry.get(this.husbandryId));
    }

    @Override
    public Optional<IAfflictionEvent> afflictionEvent() {
        if (this.afflictionEventId <= 0) {
            return Optional.empty();
        }
        return Optional.ofNullable(MySQLCache.cacheAfflictionEvent.get(this.afflictionEventId));
    }

    @Override
    public Optional<IGroundwork> groundwork() {
        if (this.groundworkId <= 0) {
            return Optional.empty();
        }
        return Optional.ofNullable(MySQLCache.cacheGroundwork.get(this.groundworkId));
    }

    @Override
    public IPlantSpecies plantSpecies() {
        // Unlike the other accessors this returns null, not an empty Optional, both for an id of
        // zero or less and for a cache miss.
        if (this.plantSpeciesId <= 0) {
            return null;
        }
        return MySQLCache.cachePlantSpecies.get(this.plantSpeciesId);
    }

    @Override
    public Optional<IPlantVariety> plantVariety() {
        if (this.plantVarietyId <= 0) {
            return Optional.empty();
        }
        return Optional.ofNullable(MySQLCache.cachePlantVariety.get(this.plantVarietyId));
    }

    @Override
    public Optional<ILocation> location() {
        if (this.locationId <= 0) {
            return Optional.empty();
        }
        return Optional.ofNullable(MySQLCache.cacheLocation.get(this.locationId));
    }

}

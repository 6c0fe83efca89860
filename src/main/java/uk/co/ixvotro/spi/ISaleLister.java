/*
 * Query builder for sales, filtered by sale, plant species or plant variety, each taking varargs
 * or a List. fromDate and toDate take one LocalDate each, and fetch runs the query.
 */
package uk.co.ixvotro.spi;

import java.time.LocalDate;
import java.util.List;

public interface ISaleLister {

    List<ISale> fetch() throws GNDBException;

    ISaleLister sale(ISale... sales);

    ISaleLister sale(List<ISale> sales);

    ISaleLister plantSpecies(IPlantSpecies... plantSpecies);

    ISaleLister plantVariety(IPlantVariety... plantVarieties);

    ISaleLister plantVariety(List<IPlantVariety> plantVarieties);

    ISaleLister plantSpecies(List<IPlantSpecies> plantSpecies);

    ISaleLister fromDate(LocalDate fromDate);

    ISaleLister toDate(LocalDate toDate);

}

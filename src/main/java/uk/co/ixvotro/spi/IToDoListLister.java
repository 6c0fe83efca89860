/*
 * Query builder for to-do entries. It filters by entry, husbandry, purchase item, husbandry class,
 * plant species, plant variety or groundwork activity, and each filter has a varargs and a List
 * overload. Filters return the lister for chaining, and fetch runs the query. There is no
 * description filter and no date filter.
 */
package uk.co.ixvotro.spi;

import java.util.List;

public interface IToDoListLister {

    List<IToDoList> fetch() throws GNDBException;

    IToDoListLister toDoList(IToDoList... toDoLists);

    IToDoListLister toDoList(List<IToDoList> toDoLists);

    /**
     * The husbandry and purchase item filters match the direct references that a to-do entry
     * holds.
     */
    IToDoListLister husbandry(IHusbandry... husbandries);

    IToDoListLister husbandry(List<IHusbandry> husbandries);

    IToDoListLister purchaseItem(IPurchaseItem... purchaseItems);

    IToDoListLister purchaseItem(List<IPurchaseItem> purchaseItems);

    IToDoListLister husbandryClass(IHusbandryClass... husbandryClasses);

    IToDoListLister husbandryClass(List<IHusbandryClass> husbandryClasses);

    IToDoListLister plantSpecies(IPlantSpecies... plantSpecies);

    IToDoListLister plantSpecies(List<IPlantSpecies> plantSpecies);

    IToDoListLister plantVariety(IPlantVariety... plantVarieties);

    IToDoListLister plantVariety(List<IPlantVariety> plantVarieties);

    IToDoListLister groundworkActivity(IGroundworkActivity... groundworkActivities);

    IToDoListLister groundworkActivity(List<IGroundworkActivity> groundworkActivities);

}

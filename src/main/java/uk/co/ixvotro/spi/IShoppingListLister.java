/*
 * Query builder for shopping-list entries, filtered by entry or product. Each filter takes varargs
 * or a List, and fetch runs the query.
 */
package uk.co.ixvotro.spi;

import java.util.List;

public interface IShoppingListLister {

    List<IShoppingList> fetch() throws GNDBException;

    IShoppingListLister shoppingList(IShoppingList... shoppingLists);

    IShoppingListLister shoppingList(List<IShoppingList> shoppingLists);

    IShoppingListLister product(IProduct... products);

    IShoppingListLister product(List<IProduct> products);
}

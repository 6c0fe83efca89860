package uk.co.ixvotro.mysql;

import jakarta.json.JsonArrayBuilder;
import jakarta.json.JsonBuilderFactory;
import jakarta.json.JsonObjectBuilder;
import jakarta.json.JsonWriter;
import jakarta.json.JsonWriterFactory;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.message.EntryMessage;

import uk.co.ixvotro.spi.GNDBException;
import uk.co.ixvotro.spi.IAfflictionEvent;
import uk.co.ixvotro.spi.IGroundwork;
import uk.co.ixvotro.spi.IHusbandry;
import uk.co.ixvotro.spi.INotebookEntry;
import uk.co.ixvotro.spi.IPurchaseItem;
import uk.co.ixvotro.spi.ISaleItem;
import uk.co.ixvotro.spi.NotebookEntryType;
import uk.co.ixvotro.util.StoryLineTree;

/**
 * Specialised lister class for the StoryLineIndex data.
 * 
 * The StoryLineIndex data is not value data like the other data classes but is used to track the story-lines
 * linking the notebook entries together.
 * 
 * The index is built on the ancestor and descendant ids and types only; the entries themselves are
 * fetched into the cache from their own tables.
 */
final class StoryLineIndexLister {

	// logging methods
	private static final Logger 	 				LOGGER = LogManager.getLogger();

/***
 * 
 * these methods check for, or fetch, the linkages held in the Story Line Index.
 * There is one method for each of the incoming types.
 */

	/**
	 * Checks the index records for the Purchase Item to find any descendants.
	 */
	boolean hasDescendant(IPurchaseItem pitem) throws GNDBException {		
		return StoryLineIndexUtils.hasDescendant(
				NotebookEntryType.PURCHASEITEM,
				pitem.getKey());
	}

	
	/**
	 * Checks the index records for the Purchase Item to find all descendants in the table.
	 */
	StoryLineTree<? extends INotebookEntry> getDescendants(IPurchaseItem pitem) throws GNDBException {
		return fetchDescendants(
				NotebookEntryType.PURCHASEITEM,
				pitem.getKey());
	}

	
	/**
	 * Checks the index records for the Groundwork record to find any ancestors.
	 */
	boolean hasAncestor(IGroundwork groundwork) throws GNDBException {
		return StoryLineIndexUtils.hasAncestor(NotebookEntryType.GROUNDWORK, groundwork.getKey());
	}
	
	
	StoryLineTree<? extends INotebookEntry> getAncestors(IGroundwork groundwork) throws GNDBException {
		return fetchAncestors(
				NotebookEntryType.GROUNDWORK,
				groundwork.getKey());
	}

	
	boolean hasDescendant(IGroundwork groundwork) throws GNDBException {
		return StoryLineIndexUtils.hasDescendant(NotebookEntryType.GROUNDWORK, groundwork.getKey());
	}
	
	
	StoryLineTree<? extends INotebookEntry> getDescendants(IGroundwork groundwork) throws GNDBException {
		return fetchDescendants(
				NotebookEntryType.GROUNDWORK,
				groundwork.getKey());
	}

	
	/**
	 * Checks the index records for the Affliction record to find any ancestors.
	 */
	boolean hasAncestor(IAfflictionEvent affliction) throws GNDBException {
		return StoryLineIndexUtils.hasAncestor(NotebookEntryType.AFFLICTIONEVENT,
					affliction.getKey());
	}

	
	/**
	 * Fetches the ancestors of the Affliction record from the index.
	 */
	StoryLineTree<? extends INotebookEntry> getAncestors(IAfflictionEvent affliction) throws GNDBException {
		
		return fetchAncestors(NotebookEntryType.AFFLICTIONEVENT, affliction.getKey());
	}

	
	/**
	 * Checks the index records for the Affliction record to find any descendants.
	 */
	boolean hasDescendant(IAfflictionEvent affliction) throws GNDBException {
	
		return StoryLineIndexUtils.hasDescendant(NotebookEntryType.AFFLICTIONEVENT,
						affliction.getKey());
	}


	/**
	 * Fetches the descendants of the Affliction record from the index.
	 */
	StoryLineTree<? extends INotebookEntry> getDescendants(IAfflictionEvent affliction) throws GNDBException {
		
		return fetchDescendants(NotebookEntryType.AFFLICTIONEVENT, affliction.getKey());
	}

	
	boolean hasAncestor(IHusbandry husbandry) throws GNDBException {
		return StoryLineIndexUtils.hasAncestor(NotebookEntryType.HUSBANDRY, husbandry.getKey());
	}
	

	/**
	 * Fetches the ancestors of the Husbandry record from the index.
	 */
	StoryLineTree<? extends INotebookEntry> getAncestors(IHusbandry husbandry) throws GNDBException {
		
		return fetchAncestors(NotebookEntryType.HUSBANDRY, husbandry.getKey());
	}

	
	boolean hasDescendant(IHusbandry husbandry) throws GNDBException {
		return StoryLineIndexUtils.hasDescendant(NotebookEntryType.HUSBANDRY, husbandry.getKey());
	}
	

	/**
	 * Fetches the descendants of the Husbandry record from the index.
	 */
	StoryLineTree<? extends INotebookEntry> getDescendants(IHusbandry husbandry) throws GNDBException {
	
		return fetchDescendants(NotebookEntryType.HUSBANDRY, husbandry.getKey());	
	}

	
	/**
	 * Checks the index records for the Sale Item record to find any ancestors.
	 */
	boolean hasAncestor(ISaleItem saleItem) throws GNDBException {
		return StoryLineIndexUtils.hasAncestor(NotebookEntryType.SALEITEM, saleItem.getKey());
	}

	
	/**
	 * Fetches the ancestors of the Sale Item record from the index.
	 */
	StoryLineTree<? extends INotebookEntry> getAncestors(ISaleItem saleItem) throws GNDBException {
		
		return fetchAncestors(NotebookEntryType.SALEITEM, saleItem.getKey());
	}


	/*
	 * Descendants are the records lying below the given record in the index.
	 */
	private StoryLineTree<? extends INotebookEntry> fetchDescendants(NotebookEntryType ancestorType, int id) throws GNDBException {
		
		LOGGER.traceEntry("fetchDescendants({}, {})", ancestorType, id);
		
		/*
		 * do the SQL lookup and get all the linked items
		 */
		List<StoryLineIndex> items = new ArrayList<>();
		
		// every descendant at any depth, joined to its immediate parent link
		StringBuilder sb = new StringBuilder("select c1.depth as depth, ");
		// Pairs every descendant at any depth (c1) with each depth-1 link that ends on it (c2), so
		// each row carries the immediate parent of a descendant, which is what walkDescendantList
		// needs to place it in the tree.
		sb.append("c2.ancestorId as ancestorId, c2.ancestorType as ancestorType, ")
			.append("c2.descendantId as descendantId, c2.descendantType as descendantType, ")
			.append("c1.created as created ")
		.append("from storylineindex as c1 ")
		.append("join storylineindex as c2 on c1.descendantId = c2.descendantId and c1.descendantType = c2.descendantType ")
		.append("where c1.ancestorId = ").append(id)
			.append(" and ")
			.append("c1.ancestorType = '").append(ancestorType.type()).append("'")
			.append(" and ")
			.append("c1.depth > 0 and c2.depth=1 ")
		.append("order by depth, c1.descendantType, c1.descendantId");
		
		LOGGER.debug("fetchDescendants(): query: {}", sb);
		
	    try (Connection conn = DBConnection.getConnection();
	    		Statement stmt = conn.createStatement();
	    		) {
	    	
	    	// A query returning no rows is not an error; it yields an empty list and, later, an
	    	// empty tree.
	    	items = processResults(stmt.executeQuery(sb.toString()));
	    	stmt.close();
	    	
	    } catch (SQLException e) {
			// if nothing returned it is not an error.
			// Catch block should only get called if very
			// seriously screwed up.
			LOGGER.error("fetchDescendants(): SQLException: errorCode: {}, SQLstate: {}, message: {}",
					e.getErrorCode(),
					e.getSQLState(),
					e.getMessage());

			throw new GNDBException(e, e.getErrorCode(), e.getSQLState());
	    }
	    
		// walk the list extracting the keys by distinct type and use these
		// to build lists of records that can be read from each segregated table.

		Map<NotebookEntryType, Set<Integer>> initialFetches = new HashMap<NotebookEntryType, Set<Integer>> ();
		
		for (StoryLineIndex row : items) {
						
			// Both ends of every link are collected so that the root and every node are in the
			// cache before the tree is built. A set per type means an entry reached by several
			// paths is fetched once.
			initialFetches
				.computeIfAbsent(row.getAncestorType(), k -> new HashSet<>())
				.add(row.ancestorId());
			initialFetches
			.computeIfAbsent(row.getDescendantType(), k -> new HashSet<>())
			.add(row.descendantId());
		}
		
		// This must run before translateDescendantTree, which reads entries only from the cache;
		// an entry not loaded here becomes a null node.
		populateCache(initialFetches);	
		
		return translateDescendantTree(items);
	}
	
	
	/*
	 * Ancestors are the records lying above the given record in the index.
	 */
	private StoryLineTree<? extends INotebookEntry> fetchAncestors(NotebookEntryType descendantType, int descendantId) throws GNDBException {
		
		LOGGER.traceEntry("fetchAncestors({}, {})", descendantType, descendantId);
		
		/*
		 * do the SQL lookup and get item's linked items
		 */
		List<StoryLineIndex> items = new ArrayList<>();
		
		// The descendant id and type are echoed back as constant columns so processResults can
		// read the same six columns as in fetchDescendants.
		StringBuilder sb = new StringBuilder("select c1.depth as depth, ")
		.append("c1.ancestorId as ancestorId, c1.ancestorType as ancestorType, ")
		.append(descendantId).append(" as descendantId, ")
		.append("'").append(descendantType.type()).append("' as descendantType, ")
		.append("c1.created as created ")
		.append("from storylineindex as c1 ")
		.append("where c1.descendantId = ").append(descendantId)
		.append(" and ")
		.append("c1.descendantType = '").append(descendantType.type()).append("'")
		.append("order by depth desc");
		
		LOGGER.debug("fetchAncestors(): query: {}", sb);
	    try (Connection conn = DBConnection.getConnection();
	    		Statement stmt = conn.createStatement();) {

	    	items = processResults(stmt.executeQuery(sb.toString()));
	    	stmt.close();
	    	
	    } catch (SQLException e) {
			// if nothing returned it is not an error.
			// Catch block should only get called if very
			// seriously screwed up.
			LOGGER.error("fetchAncestors(): SQLException: errorCode: {}, SQLstate: {}, message: {}",
					e.getErrorCode(),
					e.getSQLState(),
					e.getMessage());

			throw new GNDBException(e, e.getErrorCode(), e.getSQLState());
	    }
		
		// walk the list extracting the keys by distinct type and use these
		// to build lists of records that can be read from each segregated table.
		
		Map<NotebookEntryType, Set<Integer>> initialFetches = new HashMap<NotebookEntryType, Set<Integer>> ();
		
		for (StoryLineIndex row : items) {
						
			initialFetches
				.computeIfAbsent(row.getAncestorType(), k -> new HashSet<>())
				.add(row.ancestorId());
			initialFetches
			.computeIfAbsent(row.getDescendantType(), k -> new HashSet<>())
			.add(row.descendantId());
		}
		
		// Loads the cache before translateAncestorTree reads the entries back by id.
		populateCache(initialFetches);
		
		return translateAncestorTree(items);

	}


	/**
	 * Builds one StoryLineIndex per row in query order; the order is relied on by both tree
	 * builders.
	 */
	private List<StoryLineIndex> processResults(ResultSet results) throws SQLException {
		
		EntryMessage em = LOGGER.traceEntry("processResults()");
		
		/*
		 * The depth field shows where in the tree this record lies (thereby providing the
		 * structural information).
		 */

		List<StoryLineIndex> items = new ArrayList<StoryLineIndex>();
		
		StoryLineIndex item = null;
		
		while (results.next()) {
			int ancestorId = results.getInt("ancestorId");
			String ancestorType = results.getString("ancestorType");
			int descendantId = results.getInt("descendantId");
			String descendantType = results.getString("descendantType");
			int depth = results.getInt("depth");
			// A null created column would throw NullPointerException here, so every index row is
			// expected to have a creation time.
			LocalDateTime created = results.getTimestamp("created").toLocalDateTime();
		
			LOGGER.debug("ancestorId: {}, ancestorType: {}, descendantId: {}, descendantType: {}, depth: {}, created: {}",
					ancestorId,
					ancestorType,
					descendantId,
					descendantType,
					depth,
					created);
			
			// The index row's own key is not selected by either query, so 0 is passed for it.
			item = new StoryLineIndex(
					0,
					ancestorId,
					ancestorType,
					descendantId,
					descendantType,
					depth,
					created );
			
			items.add(item);
		
		}

		LOGGER.traceExit(em);
		return items;
	}
	
	
	private void populateCache(Map<NotebookEntryType, Set<Integer>> fetchList) throws GNDBException {
		
		EntryMessage em = LOGGER.traceEntry("populateCache()");
		
		// walk the map and use the content to front-load the cache of entries
		for (NotebookEntryType key : fetchList.keySet()) {
			
			// Sets give distinct ids, so each lister is asked for each entry only once per call.
			int[] ids = fetchList.get(key)
					.stream()
					.mapToInt(Integer::intValue)
					.toArray();
			
			LOGGER.debug("populateCache(): key:{}, ids:{}", key.type(), ids);
			
			// call the cache listers and have them set up the cache links.
			switch (key) {
				case PURCHASEITEM:
					new PurchaseItemLister()
						.id(ids)
						.fetch();
					break;
				case GROUNDWORK:	
					new GroundworkLister()
						.id(ids)
						.fetch();
					break;
				case HUSBANDRY:	
					new HusbandryLister()
						.id(ids)
						.fetch();
					break;
				case AFFLICTIONEVENT:	
					new AfflictionEventLister()
						.id(ids)
						.fetch();
					break;
				case SALEITEM:	
					new SaleItemLister()
						.id(ids)
						.fetch();
					break;
				default:	
					break;
			}
		}
		
		LOGGER.traceExit(em);
	}
		

	/*
	 * Use the list (items) that defines the logical structure of the StoryLine tree to place the
	 * cached items in the correct locations. Each item is added as a leaf below the previous one,
	 * giving a single chain.
	 * 
	 * This method takes the ancestorId of each link as the entry to place.
	 */

	private StoryLineTree<? extends INotebookEntry> translateAncestorTree(List<StoryLineIndex> links) {

		EntryMessage em = LOGGER.traceEntry("translateAncestorTree()");
		
		// if we were passed an empty list then just return an empty tree
		if (links == null || links.isEmpty()) {
			
			LOGGER.debug("translateAncestorTree(): empty list");
			return StoryLineTree.emptyTree();
		}
		
		// the structure is generated from the StoryLine records passed in.
		
		StoryLineTree<INotebookEntry> tree = null;
		StoryLineTree<INotebookEntry> lowestSubtree = null;
		StoryLineTree<INotebookEntry> newSubtree = null;
		
		// The greatest depth is computed here but is not used when building the chain below.
		int level = 0;
		for (StoryLineIndex item : links) {
			
			if (item.depth() > level) {
				level = item.depth();
			}
		}
		
		// Rows arrive deepest first, so each ancestor is hung under the previous one, giving a
		// single chain from the most distant ancestor down to the entry itself. With depths 2, 1,
		// 0 the chain is grandparent, parent, entry.
		for (StoryLineIndex item : links) {
			
			LOGGER.debug("translateAncestorTree(): item: {}", item);
			
			// Only the ancestor end of each link is placed; the descendant is the same entry on
			// every row and is supplied by the depth-0 row.
			INotebookEntry article = translateIndex(item.getAncestorType(), item.ancestorId());
			
			LOGGER.debug("translateAncestorTree(): article: {}", article);
			
			// The tree is created from the first row, with level 0, and the later rows extend it.
			if (tree == null) {
				// must only be the first pass
				tree = new StoryLineTree<INotebookEntry>(article, 0);
				lowestSubtree = tree;

			} else {

				// for each pass add an element to the lowest end of lowest subtree
				newSubtree = lowestSubtree.addLeaf(article);
				lowestSubtree = newSubtree;
			}

		}
		
		LOGGER.traceExit(em);
		return tree;
	}

	
	/*
	 * Translate the list of StoryLineIndex records into a StoryLineTree.
	 * The first record's ancestor is the root and the branches are built out recursively,
	 * treating the links in the declared ancestor to descendant sense.
	 */
	private StoryLineTree<? extends INotebookEntry> translateDescendantTree(List<StoryLineIndex> links) {
		
		EntryMessage em = LOGGER.traceEntry("translateDescendantTree()");
		
		// if we were passed an empty list then just return an empty tree
		if (links == null || links.isEmpty()) {
			
			LOGGER.debug("translateAncestorTree(): empty list");
			return StoryLineTree.emptyTree();
		}
		
		// The root is taken from the first row's ancestor, which after the depth ordering is the
		// entry the descendants were requested for.
		INotebookEntry root = translateIndex(links.get(0).getAncestorType(), links.get(0).ancestorId());
		StoryLineTree<INotebookEntry> tree = new StoryLineTree<INotebookEntry>(root);
		
		walkDescendantList(tree,
				links.get(0).getAncestorType(),
				links.get(0).ancestorId(),
				links, 1);	// next depth down
		
		LOGGER.traceExit(em);
		return tree;
	}
	
	
	// fetch the cached entry for the given type and id
	private INotebookEntry translateIndex(NotebookEntryType type, int aId) {
		
		EntryMessage em = LOGGER.traceEntry("translateIndex(): type: {}, id: {}", type, aId);
		
		INotebookEntry response = null;
		
		switch (type) {
		
			case PURCHASEITEM:
				response = MySQLCache.cachePurchaseItem.get(aId);
				break;
			case GROUNDWORK:
				response = MySQLCache.cacheGroundwork.get(aId);
				break;
			case HUSBANDRY:
				response = MySQLCache.cacheHusbandry.get(aId);
				break;
			case AFFLICTIONEVENT:
				response = MySQLCache.cacheAfflictionEvent.get(aId);
				break;
			case SALEITEM:
				response = MySQLCache.cacheSaleItem.get(aId);
				break;
			default:
				break;
		}
		
		return LOGGER.traceExit(em, response);
	}
	
	
	// the list of StoryLineIndex records (links) codes the descendant structure of the StoryLineTree.
	// Each link at the given level whose ancestor matches is added as a leaf and then walked in turn.
	
	private void walkDescendantList(StoryLineTree<INotebookEntry> levelTree,
			NotebookEntryType aType,
			int aId,
			List<StoryLineIndex> list,
			int level) {
		
		EntryMessage em = LOGGER.traceEntry("walkDescendantList(): ancestorType: {}, ancestorId: {}, level: {}", aType, aId, level);
		
		// Every call scans the whole list, so building the tree costs roughly one pass per node. A
		// link is kept only when its depth matches the level being built and its ancestor is the
		// node being expanded.
		for (StoryLineIndex l : list) {
			
			// The enum types are compared with ==, which is sound for enum constants.
			if (l.depth() == level &&
					l.getAncestorType() == aType &&
					l.ancestorId() == aId) {
				
				// recursively walk down the list of Links.				
				StoryLineTree <INotebookEntry> elem = levelTree
						.addLeaf(
								translateIndex(l.getDescendantType(), l.descendantId() ));
				
				// An entry reachable by more than one path is added under each of its parents, so
				// it can appear more than once in the tree.
				walkDescendantList(elem, 
						l.getDescendantType(),
						l.descendantId(),
						list, level+1);		
			}
		}
		
		LOGGER.traceExit(em);
	}
	
	
	// Utility method to dump the index table from the database to a JSON file.
	void toJson(JsonBuilderFactory builderFactory,
			JsonWriterFactory writerFactory,
			File directory) throws GNDBException {
		
		LOGGER.traceEntry("toJson()");
			
		JsonArrayBuilder aBuilder = builderFactory.createArrayBuilder();

		// build a result set by accessing the RDBMS directly rather than the higher-level
		// service routines.
    	try (Connection conn = DBConnection.getConnection();
    			Statement stmt = conn.createStatement()) {
    		
    		// Reads the raw table rather than going through the listers, so the dump includes
    		// depth-0 self-links as well.
    		ResultSet rs = stmt.executeQuery("select * from storylineindex");
    		   		
    		while (rs.next()) {
    			
    			// dump the contents of this record
    			int id = rs.getInt("storylineindexid");
    			LOGGER.debug("id: {}", id);
    			
    			int ancestorId = rs.getInt("ancestorId");					
    			LOGGER.debug("ancestorId: {}", ancestorId);
    			String ancestorType = rs.getString("ancestorType");
    			LOGGER.debug("ancestorType: {}", ancestorType);
    			int descendantId = rs.getInt("descendantId");
    			LOGGER.debug("descendantId: {}", descendantId);
    			String descendantType = rs.getString("descendantType");
    			LOGGER.debug("descendantType: {}", descendantType);
    			int depth = rs.getInt("depth");
    			LOGGER.debug("depth: {}", depth);
    			LocalDateTime ldt = rs.getTimestamp("created").toLocalDateTime();
    			LOGGER.debug("created: {}", ldt);
    			
    			JsonObjectBuilder b = builderFactory.createObjectBuilder();
    			
    			// Each row and the wrapper object are tagged with the same mode and class markers,
    			// so a loader can recognise a dump of this table.
    			b.add("JsonMode", "DUMP");
    	    	b.add("JsonNBClass", "StoryLineIndex");
    	    	b.add("id", id);
    	    	b.add("ancestorId", ancestorId);		
    	    	b.add("ancestorType", ancestorType);
    	    	b.add("descendantId", descendantId);
    	    	b.add("descendantType", descendantType);
    	    	b.add("depth", depth);
    	    	b.add("created", (ldt.toString()));
    			
    	    	aBuilder.add(b);    			
    		}
    		
    		stmt.close();
    		
    	} catch (SQLException e) {
    		
			LOGGER.error("toJson(): SQLException: errorCode: {}, SQLstate: {}, message: {}",
					e.getErrorCode(),
					e.getSQLState(),
					e.getMessage());

			throw new GNDBException(e, e.getErrorCode(), e.getSQLState());			
		}
    	
		JsonObjectBuilder b = builderFactory.createObjectBuilder();    			
    	b.add("JsonMode", "DUMP");
    	b.add("JsonNBClass", "StoryLineIndex");
    	b.add("values", aBuilder);
		
		// write out the JsonValue object that now contains an array of all the
		// index entries to the file.
		try (JsonWriter writer = writerFactory.createWriter(new FileWriter(new File(directory, "StoryLineIndex.json"), false));) {
    		
			writer.writeObject(b.build());
			
		} catch (IOException e) {

			// A write failure is logged and, like SQL errors, raised as GNDBException.
			LOGGER.error("toJson(): IOException", e);				
			throw new GNDBException(e);
		}
    	
	}

}

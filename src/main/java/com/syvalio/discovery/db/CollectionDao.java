/*
 * Singleton data access over the entitlement database's BriteDatabase for collections, their
 * items, the items' articles and the channel links. Writes run in transactions: insertCollections
 * and insertChannelCollections upsert collection rows and then call insertItems, which upserts
 * items and articles and prunes stale items; deleteCollection removes a collection with its items
 * and links. queryCollections joins all tables into one row per item, and toCollections folds
 * those rows back into Collection objects. queryCollection instead reads the collection row and
 * then runs a separate item query. Both live queries watch the same table list, so any write
 * through database makes them emit again.
 */
package com.syvalio.discovery.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.syvalio.discovery.db.tables.CollectionChannelLinkTable;
import com.syvalio.discovery.db.tables.CollectionItemTable;
import com.syvalio.discovery.db.tables.CollectionTable;
import com.syvalio.discovery.db.tables.ContentStatusTable;
import com.syvalio.discovery.db.tables.IssueTable;
import com.syvalio.discovery.db.tables.StandaloneArticleTable;
import com.syvalio.discovery.db.tables.TitleTable;
import com.syvalio.discovery.model.Collection;
import com.syvalio.discovery.model.CollectionArticle;
import com.syvalio.discovery.model.CollectionChannel;
import com.syvalio.discovery.model.CollectionItem;
import com.syvalio.discovery.model.CollectionType;
import com.syvalio.discovery.model.StandaloneArticle;
import com.squareup.sqlbrite2.BriteDatabase;

import io.reactivex.Observable;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import timber.log.Timber;

/**
 * Reads and writes the collections: the collection rows, their items in collection_item, the
 * articles of those items in standalone_article and the channel links. Queries are live: they run
 * again whenever one of these tables changes through the BriteDatabase.
 */
public class CollectionDao {
    /**
     * Created lazily by getInstance under the class lock.
     */
    private static CollectionDao sCollectionDao;

    /**
     * Item order of a user collection sorted by title: the item's title name, then the newest
     * addition first.
     */
    public static final String TITLE_ORDER = "collection_item." + CollectionItemTable.Columns.title.name()
            + " COLLATE NOCASE ASC,collection_item." + CollectionItemTable.Columns.createDate.name() + " DESC";
    /**
     * Item order of a user collection by date: the newest addition first.
     */
    public static final String DEFAULT_ORDER = "collection_item." + CollectionItemTable.Columns.createDate.name() + " DESC";

    /**
     * The BriteDatabase of EntitlementDatabase; writes must go through it for the live queries to
     * be notified.
     */
    public final BriteDatabase database;

    /**
     * The tables a collection query reads.
     */
    private static final List<String> TABLES = Arrays.asList("collection", "collection_item",
            "collection_channel_link", "standalone_article");

    private CollectionDao() {
        EntitlementDatabase entitlementDatabase = EntitlementDatabase.getInstance();
        database = entitlementDatabase.briteDatabase;
    }

    public static synchronized CollectionDao getInstance() {
        // getInstance is synchronized, so concurrent first calls still create only one instance.
        if (sCollectionDao == null) {
            sCollectionDao = new CollectionDao();
        }
        return sCollectionDao;
    }

    /**
     * The user's own collections with their items, leaving out collections and items being
     * deleted. sortByTitle orders them by name; otherwise the last modified comes first.
     */
    public final Observable<List<Collection>> getCollections(final boolean sortByTitle) {
        // Example: with sortByTitle true the full order becomes "collection.colName COLLATE NOCASE
        // ASC,collection_item.createDate DESC", so collections are ordered by name and items
        // inside each by newest addition.
        final String order = sortByTitle
                ? "collection." + CollectionTable.Columns.colName.name() + " COLLATE NOCASE ASC"
                : "collection." + CollectionTable.Columns.lastModified.name() + " DESC";
        // The USER type is bound through args, not written into the SQL, and hideDeleting is
        // always true here.
        return queryCollections(order + "," + DEFAULT_ORDER,
                " WHERE collection." + CollectionTable.Columns.colType.name() + " = ?",
                true,
                CollectionType.USER.name());
    }

    /**
     * Collections with their items and articles. where is appended after the joins as given
     * (starting with " WHERE ") and may name collection_channel_link columns; orderBy orders the
     * joined rows. With hideDeleting, collections and items flagged as being deleted are left out.
     */
    public final Observable<List<Collection>> queryCollections(final String orderBy, final String where,
                                                               final boolean hideDeleting, final String... args) {
        // LEFT JOINs keep a collection that has no links or items. Such a collection gives one row
        // with null item columns, which addItem skips, so it comes back with an empty item list.
        final StringBuilder sql = new StringBuilder("SELECT ").append(selectColumns())
                .append(" FROM collection")
                .append(" LEFT JOIN collection_channel_link ON collection_channel_link.")
                .append(CollectionChannelLinkTable.Columns.linkColId.name()).append(" = collection.")
                .append(CollectionTable.Columns.colId.name())
                .append(joinItems(hideDeleting));
        // A null where is treated as no condition.
        String condition = where == null ? "" : where;
        if (hideDeleting) {
            // Example: a null where becomes " WHERE collection.deletingCollection = 0", while "
            // WHERE collection.colType = ?" gets " AND collection.deletingCollection = 0"
            // appended. Hidden items are filtered in the join instead, so a collection whose items
            // are all hidden still has its row.
            condition += (TextUtils.isEmpty(condition.trim()) ? " WHERE " : " AND ")
                    + "collection." + CollectionTable.Columns.deletingCollection.name() + " = 0";
        }
        sql.append(condition);
        if (!TextUtils.isEmpty(orderBy)) {
            sql.append(" ORDER BY ").append(orderBy);
        }
        final String query = sql.toString();
        // createQuery runs the SQL again whenever a table in TABLES changes, and each run builds a
        // new list from a fresh cursor.
        return database.createQuery(TABLES, query, args).map(q -> toCollections(q.run()));
    }

    /**
     * The collection with its items in the given order, as a list of one (empty when the
     * collection is not stored). The order may name collection_item columns unqualified.
     */
    public final Observable<List<Collection>> getCollection(final String collectionId, final String orderBy) {
        // Passes hideDeleting false, so items flagged as being deleted are included.
        return queryCollection(collectionId, orderBy, false);
    }

    /**
     * Like getCollection, for a collection being edited: items flagged as being deleted are left
     * out. sortOrder is TITLE_ORDER, DEFAULT_ORDER or another item order.
     */
    public final Observable<List<Collection>> loadCollection(final String collectionId, final String sortOrder) {
        return queryCollection(collectionId, sortOrder, true);
    }

    /**
     * The stored collection row alone, without items. Completes empty when there is none.
     */
    public final Observable<Collection> getCollectionById(final String collectionId) {
        // defer runs the query once per subscription, not when this method is called. Unlike the
        // other reads, it does not emit again on later changes.
        return Observable.defer(() -> {
            Collection collection = null;
            final Cursor cursor = database.query("SELECT * FROM collection WHERE "
                    + CollectionTable.Columns.colId.name() + " = ?", collectionId);
            try {
                if (cursor.moveToFirst()) {
                    collection = Collection.fromSingleTableCursor(cursor);
                }
            } finally {
                cursor.close();
            }
            // RxJava 2 does not allow null emissions, so a missing row completes the observable
            // with nothing emitted.
            return collection == null ? Observable.<Collection>empty() : Observable.just(collection);
        });
    }

    /**
     * Stores the collections and their items in one transaction. With replaceUserCollections the
     * array is the user's whole list, and the user's collections missing from it are deleted.
     */
    public final void insertCollections(final boolean replaceUserCollections, final Collection[] collections) {
        // A single transaction means the upserts, item writes and stale deletions commit together.
        // The nested deleteCollection calls open their own transactions inside this one, and live
        // queries are notified when the outer one ends.
        final BriteDatabase.Transaction transaction = database.newTransaction();
        try {
            final Set<String> ids = new HashSet<>();
            for (final Collection collection : collections) {
                upsertCollection(collection.getContentValues(), collection.getId());
                // replace is true, so stored items of this collection that are missing from its
                // list are deleted.
                insertItems(collection, true);
                ids.add(collection.getId());
            }

            // Example: stored USER collections A, B and C with an array holding A and C leave B to
            // be deleted. Only rows of USER type are checked, so collections of other types stay.
            if (replaceUserCollections) {
                final Cursor cursor = database.query("SELECT " + CollectionTable.Columns.colId.name() + " FROM collection WHERE "
                        + CollectionTable.Columns.colType.name() + " = ?", CollectionType.USER.name());
                // Stale ids are gathered first and deleted only after the cursor is closed, so no
                // rows are deleted while the cursor is being read.
                final List<String> stale = new ArrayList<>();
                try {
                    while (cursor.moveToNext()) {
                        if (!ids.contains(cursor.getString(0))) {
                            stale.add(cursor.getString(0));
                        }
                    }
                } finally {
                    cursor.close();
                }
                for (final String collectionId : stale) {
                    deleteCollection(collectionId);
                }
            }
            // Without markSuccessful, end rolls the transaction back. An exception anywhere in the
            // loop therefore leaves nothing stored.
            transaction.markSuccessful();
        } finally {
            transaction.end();
        }
    }

    /**
     * Stores the collections of a channel in their order and links them to their channels. The
     * channel's earlier links are replaced. A null list stores nothing.
     */
    public final void insertChannelCollections(final CollectionChannel channel, final List<Collection> collections) {
        if (collections == null) {
            return;
        }
        final BriteDatabase.Transaction transaction = database.newTransaction();
        try {
            // CONFLICT_IGNORE leaves an already stored channel row unchanged.
            database.insert("collection_channel", channel.getContentValues(), SQLiteDatabase.CONFLICT_IGNORE);
            // Every earlier link of this channel is removed first, so a collection no longer in
            // the list loses its link. The collection row itself stays.
            database.delete("collection_channel_link",
                    CollectionChannelLinkTable.Columns.channelType.name() + " = ? AND "
                            + CollectionChannelLinkTable.Columns.channelId.name() + " = ?",
                    channel.getChannelType().name(), channel.getChannelId());

            for (int i = 0; i < collections.size(); i++) {
                final Collection collection = collections.get(i);
                // apiOrder is set to the list index (0, 1, 2 and so on) before
                // getContentValuesForChannel builds the values, so those values can carry the
                // position.
                collection.apiOrder = i;
                upsertCollection(collection.getContentValuesForChannel(), collection.getId());
                insertItems(collection, true);

                // The collection's own channel list takes precedence. If that list exists but
                // lacks the given channel, no link to the given channel is written.
                final List<CollectionChannel> channels = collection.channels != null
                        ? collection.channels : Arrays.asList(channel);
                for (final CollectionChannel linked : channels) {
                    final ContentValues link = new ContentValues();
                    link.put(CollectionChannelLinkTable.Columns.channelType.name(), linked.getChannelType().name());
                    link.put(CollectionChannelLinkTable.Columns.channelId.name(), linked.getChannelId());
                    link.put(CollectionChannelLinkTable.Columns.linkColId.name(), collection.getId());
                    // The link is deleted before it is inserted, so the same triple of channel
                    // type, channel id and collection id never ends up stored twice.
                    database.delete("collection_channel_link",
                            CollectionChannelLinkTable.Columns.channelType.name() + " = ? AND "
                                    + CollectionChannelLinkTable.Columns.channelId.name() + " = ? AND "
                                    + CollectionChannelLinkTable.Columns.linkColId.name() + " = ?",
                            linked.getChannelType().name(), linked.getChannelId(), collection.getId());
                    database.insert("collection_channel_link", link);
                }
            }
            transaction.markSuccessful();
        } finally {
            transaction.end();
        }
    }

    /**
     * Stores the items of the collection, each under the collection's id, and the article of each
     * article or page item unless that article is stored already. With replace, stored items of
     * the collection missing from its list are deleted.
     */
    public final void insertItems(final Collection collection, final boolean replace) {
        final String collectionId = collection.getId();
        final Set<String> itemIds = new HashSet<>();
        for (final CollectionItem item : collection.items) {
            final ContentValues values = item.getContentValues();
            values.put(CollectionItemTable.Columns.itemColId.name(), collectionId);
            // Upsert keyed on item id plus collection id. The update runs first and the insert
            // only when no row matched, so the same item id in another collection is a separate
            // row.
            final int updated = database.update("collection_item", values,
                    CollectionItemTable.Columns.itemId.name() + " = ? AND "
                            + CollectionItemTable.Columns.itemColId.name() + " = ?",
                    item.itemId, collectionId);
            if (updated == 0) {
                database.insert("collection_item", values);
            }
            // If the list holds an item id twice, the second update overwrites the row written for
            // the first.
            itemIds.add(item.itemId);

            if (item instanceof CollectionArticle) {
                final StandaloneArticle article = (StandaloneArticle) item.getContainer();
                // CONFLICT_IGNORE means an article that is already stored keeps its existing row,
                // and the new values are not written.
                database.insert("standalone_article", article.getContentValues(), SQLiteDatabase.CONFLICT_IGNORE);
            }
        }

        if (replace) {
            // Example: stored items x, y and z with a list holding x and z leave y to be deleted,
            // and only from this collection.
            final Cursor cursor = database.query("SELECT " + CollectionItemTable.Columns.itemId.name()
                    + " FROM collection_item WHERE " + CollectionItemTable.Columns.itemColId.name() + " = ?", collectionId);
            final List<String> stale = new ArrayList<>();
            try {
                while (cursor.moveToNext()) {
                    if (!itemIds.contains(cursor.getString(0))) {
                        stale.add(cursor.getString(0));
                    }
                }
            } finally {
                cursor.close();
            }
            for (final String itemId : stale) {
                database.delete("collection_item", CollectionItemTable.Columns.itemId.name() + " = ? AND "
                        + CollectionItemTable.Columns.itemColId.name() + " = ?", itemId, collectionId);
            }
        }
    }

    public final void updateNote(final String itemId, final String note) {
        final ContentValues values = new ContentValues();
        values.put(CollectionItemTable.Columns.note.name(), note);
        // Only itemId is matched, so every collection_item row with that id is updated, in every
        // collection.
        database.update("collection_item", values, CollectionItemTable.Columns.itemId.name() + " = ?", itemId);
    }

    /**
     * Clears the being-deleted flag of the item, so it shows again.
     */
    public final void restoreItem(final String itemId) {
        final ContentValues values = new ContentValues();
        values.put(CollectionItemTable.Columns.deletingCollectionItem.name(), 0);
        // Like updateNote, this clears the flag on every row with that item id, whatever the
        // collection.
        database.update("collection_item", values, CollectionItemTable.Columns.itemId.name() + " = ?", itemId);
    }

    public final void deleteItem(final String itemId) {
        // Deletes the rows with that item id from every collection, not just one.
        database.delete("collection_item", CollectionItemTable.Columns.itemId.name() + " = ?", itemId);
    }

    /**
     * Deletes the collection row, its items and its channel links.
     */
    public final void deleteCollection(final String collectionId) {
        // Opens its own transaction, so the three deletes apply together; when called from
        // insertCollections it runs nested inside that transaction.
        final BriteDatabase.Transaction transaction = database.newTransaction();
        try {
            database.delete("collection", CollectionTable.Columns.colId.name() + " = ?", collectionId);
            database.delete("collection_item", CollectionItemTable.Columns.itemColId.name() + " = ?", collectionId);
            database.delete("collection_channel_link", CollectionChannelLinkTable.Columns.linkColId.name() + " = ?", collectionId);
            transaction.markSuccessful();
        } finally {
            transaction.end();
        }
    }

    private void upsertCollection(final ContentValues values, final String collectionId) {
        // Tries an update first and inserts only when no row matched. CONFLICT_IGNORE then keeps
        // the insert from failing on a row that already exists.
        if (database.update("collection", values, CollectionTable.Columns.colId.name() + " = ?", collectionId) <= 0) {
            database.insert("collection", values, SQLiteDatabase.CONFLICT_IGNORE);
        }
    }

    /**
     * The collection row is read on its own and its items in a second query, so an item order
     * may name collection_item columns unqualified.
     */
    private Observable<List<Collection>> queryCollection(final String collectionId, final String orderBy,
                                                         final boolean hideDeleting) {
        // This query is registered on all of TABLES, so a change to items or links also re-runs
        // it, and the item query below runs again with it.
        final String collectionQuery = "SELECT * FROM collection WHERE " + CollectionTable.Columns.colId.name() + " = ?";
        final StringBuilder itemQuery = new StringBuilder("SELECT ").append(selectItemColumns())
                .append(" FROM collection_item")
                .append(joinArticles())
                .append(" WHERE collection_item.").append(CollectionItemTable.Columns.itemColId.name()).append(" = ?");
        if (hideDeleting) {
            itemQuery.append(" AND collection_item.").append(CollectionItemTable.Columns.deletingCollectionItem.name())
                    .append(" = 0");
        }
        if (!TextUtils.isEmpty(orderBy)) {
            itemQuery.append(" ORDER BY ").append(orderBy);
        }
        final String items = itemQuery.toString();

        // The item query runs through database.query inside the map, so it is not live by itself;
        // fresh items come only from the outer query emitting again.
        return database.createQuery(TABLES, collectionQuery, collectionId).map(q -> {
            final List<Collection> result = new ArrayList<>(1);
            final Cursor cursor = q.run();
            try {
                // A null cursor or no matching row leaves the result empty.
                if (cursor != null && cursor.moveToFirst()) {
                    result.add(Collection.fromSingleTableCursor(cursor));
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
            if (!result.isEmpty()) {
                final Cursor itemCursor = database.query(items, collectionId);
                try {
                    while (itemCursor.moveToNext()) {
                        // A new empty set is passed for every row, so addItem does not drop
                        // repeated item ids here; it only skips rows with a null item id.
                        addItem(result.get(0), itemCursor, new HashSet<String>());
                    }
                } finally {
                    itemCursor.close();
                }
            }
            return result;
        });
    }

    /**
     * Builds one Collection per colId from joined rows, in row order, each with its items in row
     * order. A row repeated by the joins adds its item only once.
     */
    private static List<Collection> toCollections(final Cursor cursor) {
        // LinkedHashMap keeps collections in the order their first row appears, which follows the
        // SQL ORDER BY.
        final Map<String, Collection> collections = new LinkedHashMap<>();
        final Map<String, Set<String>> itemIds = new LinkedHashMap<>();
        try {
            while (cursor.moveToNext()) {
                final String collectionId = cursor.getString(cursor.getColumnIndex(CollectionTable.Columns.colId.name()));
                Collection collection = collections.get(collectionId);
                if (collection == null) {
                    // The Collection is built from the first row of its group, and later rows only
                    // add items.
                    collection = new Collection(cursor);
                    collections.put(collectionId, collection);
                    itemIds.put(collectionId, new HashSet<String>());
                }
                // Each collection has its own set of added ids, so the same item id can appear in
                // two different collections.
                addItem(collection, cursor, itemIds.get(collectionId));
            }
        } finally {
            cursor.close();
        }
        // Copies the map's values in their insertion order.
        return new ArrayList<>(collections.values());
    }

    /**
     * Adds the item of the current row, if the row has one not added yet. A row that cannot be
     * read as an item (for example an article item without its article) is skipped.
     */
    private static void addItem(final Collection collection, final Cursor cursor, final Set<String> added) {
        final String itemId = cursor.getString(cursor.getColumnIndex(CollectionItemTable.Columns.itemId.name()));
        // A null item id comes from a collection with no items in the left join. A false result
        // from add means this item was already taken from an earlier repeated row.
        if (itemId == null || !added.add(itemId)) {
            return;
        }
        try {
            // Any RuntimeException from fromCursor is logged at debug level and the item is left
            // out, so one bad row does not fail the whole emission.
            collection.items.add(CollectionItem.fromCursor(cursor));
        } catch (RuntimeException e) {
            Timber.d(e, "Skipping unreadable item %s of collection %s", itemId, collection.getId());
        }
    }

    /**
     * The item and article columns, then the collection's, so a name both have (createDate,
     * apiOrder) reads the collection's value; the aliases give the other dates.
     */
    private static String selectColumns() {
        return selectItemColumns()
                + ",collection.*"
                + ",collection." + CollectionTable.Columns.lastModified.name() + " AS colLastModified";
    }

    private static String selectItemColumns() {
        // The title and issue tables both have an _id column that their * expansions would collide
        // on, so the aliases title___id and issue__id keep each one readable. The item dates are
        // aliased for the same reason.
        return "collection_item.*"
                + ",standalone_article.*"
                + ",content_status.*"
                + ",title.*"
                + ",title." + TitleTable.Columns._id.name() + " AS title___id"
                + ",issue." + IssueTable.Columns._id.name() + " AS issue__id"
                + ",collection_item." + CollectionItemTable.Columns.createDate.name() + " AS colItemCreateDate"
                + ",collection_item." + CollectionItemTable.Columns.lastModified.name() + " AS colItemLastModified";
    }

    private static String joinItems(final boolean hideDeleting) {
        return " LEFT JOIN collection_item ON collection_item." + CollectionItemTable.Columns.itemColId.name()
                + " = collection." + CollectionTable.Columns.colId.name()
                + (hideDeleting ? " AND collection_item." + CollectionItemTable.Columns.deletingCollectionItem.name() + " = 0" : "")
                + joinArticles();
    }

    /**
     * Each item's article with its status, its title (by key code) and the title's issue of the
     * article's cover date.
     */
    private static String joinArticles() {
        // All four are LEFT JOINs, so an item with no stored article, status, title or issue still
        // gives a row, with nulls in those columns.
        return " LEFT JOIN standalone_article ON standalone_article." + StandaloneArticleTable.Columns.saRiUuid.name()
                + " = collection_item." + CollectionItemTable.Columns.riUuid.name()
                + " LEFT JOIN content_status ON content_status." + ContentStatusTable.Columns.container_id.name()
                + " = collection_item." + CollectionItemTable.Columns.riUuid.name()
                + " LEFT JOIN title ON title." + TitleTable.Columns.title_keycode.name()
                + " = standalone_article." + StandaloneArticleTable.Columns.saTkc.name()
                + " LEFT JOIN issue ON issue." + IssueTable.Columns.title_id.name() + " = title." + TitleTable.Columns._id.name()
                + " AND issue." + IssueTable.Columns.cover_sort_date.name()
                + " = standalone_article." + StandaloneArticleTable.Columns.saCoverSortDate.name();
    }
}

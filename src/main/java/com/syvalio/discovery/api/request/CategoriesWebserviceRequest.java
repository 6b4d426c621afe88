/*
 * Refreshes the local category tables from the store. It fetches the categories for the configured
 * catalog and the current locale, then replaces the category and category_title tables inside one
 * transaction and notifies observers of the categories URI. A failed or empty fetch returns before
 * the database is touched, so the existing rows stay. The refresh interval comes from an integer
 * resource.
 */
package com.syvalio.discovery.api.request;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import com.syvalio.discovery.NimApplication;
import com.syvalio.discovery.NimEnv;
import com.syvalio.discovery.Property;
import com.syvalio.discovery.R;
import com.syvalio.discovery.api.ApiProvider;
import com.syvalio.discovery.api.response.CategoriesResponse;
import com.syvalio.discovery.db.EntitlementDatabase;
import com.syvalio.discovery.model.Category;
import com.syvalio.discovery.provider.IssueContract;

import java.io.IOException;
import java.util.List;

import timber.log.Timber;

public class CategoriesWebserviceRequest extends WebserviceRequest {
  @Override protected final void performRequest() {
    // The catalog name is read through Property.CATALOG_NAME, which is given the catalog_name
    // string resource.
    String catalogName = Property.CATALOG_NAME.getString(
        NimApplication.getInstance(),
        R.string.catalog_name
    );

    final List<Category> categories;
    try {
      final CategoriesResponse body = ApiProvider.getStoreApi().getCategories(catalogName, NimEnv.getLocale())
          .execute().body();
      // A null body, which Retrofit gives for a non-2xx response, leaves the stored categories as
      // they were.
      if (body == null) {
        Timber.e("Error fetching category data.");
        return;
      }
      categories = body.result.items;
    } catch (IOException e) {
      Timber.e(e, "Error fetching category data.");
      return;
    }

    SQLiteDatabase db = EntitlementDatabase.getInstance().database;
    try {
      // The deletes and inserts share one transaction, so an exception before
      // setTransactionSuccessful rolls back to the old rows instead of leaving the tables empty.
      db.beginTransaction();
      db.delete("category", null, null);
      db.delete("category_title", null, null);

      for (Category category : categories) {
        db.insert("category", null, category.getCategoryContentValues());
      }

      // Link rows are inserted in a second pass, after every category row already exists.
      for (Category category : categories) {
        for (ContentValues ctcv : category.getCategoryTitleContentValuesList()) {
          db.insert("category_title", null, ctcv);
        }
      }
      db.setTransactionSuccessful();

      NimApplication.getInstance().getContentResolver().notifyChange(IssueContract.categoriesUri, null);
    } finally {
      db.endTransaction();
    }
  }

  @Override protected final int getMaxAgeMinutes() {
    return NimApplication.getInstance().getResources().
        getInteger(R.integer.store_categories_refresh_minutes);
  }
}

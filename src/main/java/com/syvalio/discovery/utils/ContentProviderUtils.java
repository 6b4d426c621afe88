/*
 * Reads one string value from a content URI through the application's ContentResolver, closing the
 * cursor whether the read succeeds or throws.
 */
package com.syvalio.discovery.utils;

import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import com.google.common.base.Preconditions;
import com.syvalio.discovery.NimApplication;

public class ContentProviderUtils {

	/**
	 * Queries a {@link Uri} for a single {@link String} column. It is assumed that
	 * the query will always return either 0 or 1 results. Only the first row is
	 * considered.
	 *
	 * @param uri The {@link Uri} to query.
	 * @param columnName The column.
	 *
	 * @return The string result. May be {@code null} if no results, or if the value itself is {@code null}.
	 */
	public static String queryColumn(Uri uri, String columnName) {
		// checkArgument throws IllegalArgumentException before any query is made.
		Preconditions.checkArgument(uri != null, "Uri cannot be null");
		Preconditions.checkArgument(!TextUtils.isEmpty(columnName), "Column cannot be null or empty");

		Cursor cursor = NimApplication.getInstance()
				.getContentResolver()
				.query(
						uri,
						new String[]{columnName},
						null,
						null,
						null
				);
		try {
			// The projection holds only columnName, so it sits at index 0; later rows are ignored,
			// and a null cursor or empty result gives null.
			return cursor != null && cursor.moveToFirst()
					? cursor.getString(0) : null;
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
	}

}

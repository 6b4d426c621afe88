/*
 * Carries a title's catalogue data (id, name, keycode and the details of its latest issue) and
 * moves it between a JSON object, a database cursor and ContentValues. Both cursor constructors
 * share initFromCursor and differ only in where the id comes from. The same fields feed two
 * outputs: a title row from createTitleContentValues and a latest-issue row from
 * createIssueContentValues. Identity rests on the title id alone, through equals and hashCode.
 */
package com.syvalio.discovery.model;

import android.content.ContentValues;
import android.database.Cursor;

import com.google.common.base.Objects;
import com.google.gson.annotations.SerializedName;
import com.syvalio.discovery.NimApplication;
import com.syvalio.discovery.db.CursorDecoder;
import com.syvalio.discovery.db.tables.TitleTable;
import com.syvalio.discovery.provider.IssueContract;
import com.syvalio.discovery.utils.CoverDateFormatter;

import org.json.JSONException;
import org.json.JSONObject;

public class TitleJson {
    protected long titleId;
    protected String titleName;
    protected String titleNkc;

    /**
     * Gson maps the JSON key "id" to this field, and the JSONObject constructor reads the same
     * key, so on both paths "id" means the latest issue's id rather than the title id.
     */
    @SerializedName ("id")
        protected long latestIssueId;
    protected String imageResourceBase;

    protected String coverSortDate;
    protected String coverDate;
    protected String coverDateFormat;
    protected String goLiveDate;
    protected String deliveryFrequency;

    public TitleJson() {
    }

    public TitleJson(String titleNkc) {
        this.titleNkc = titleNkc;
    }

    /**
     * goLiveDate and deliveryFrequency are not parameters here and stay null when an object is
     * built this way.
     */
    public TitleJson(long titleId, String titleName, String titleNkc, long latestIssueId, String imageResourceBase, String coverSortDate, String coverDate, String coverDateFormat) {
        this.titleId = titleId;
        this.titleName = titleName;
        this.titleNkc = titleNkc;
        this.latestIssueId = latestIssueId;
        this.imageResourceBase = imageResourceBase;
        this.coverSortDate = coverSortDate;
        this.coverDate = coverDate;
        this.coverDateFormat = coverDateFormat;
    }

    public TitleJson(JSONObject jsonTitle) throws JSONException {
        // Each getter throws JSONException when its key is absent, so a single missing field fails
        // the whole construction.
        this.titleId = jsonTitle.getLong("titleId");
        this.titleName = jsonTitle.getString("titleName");
        this.titleNkc = jsonTitle.getString("titleNkc");
        this.latestIssueId = jsonTitle.getLong("id");
        this.imageResourceBase = jsonTitle.getString("imageResourceBase");
        this.coverSortDate = jsonTitle.getString("coverSortDate");
        this.coverDate = jsonTitle.getString("coverDate");
        this.coverDateFormat = jsonTitle.getString("coverDateFormat");
        this.goLiveDate = jsonTitle.getString("goLiveDate");
        this.deliveryFrequency = jsonTitle.getString("deliveryFrequency");
    }

    public TitleJson(Cursor cursor) {
        this.titleId = cursor.getLong(cursor.getColumnIndex(TitleTable.Columns._id.name()));
        initFromCursor(cursor);
    }

    public TitleJson(long titleId, Cursor cursor) {
        this.titleId = titleId;
        initFromCursor(cursor);
    }

    private void initFromCursor(Cursor cursor) {
        // Column names come from the TitleTable column enum names; the latest_* columns feed the
        // latest-issue fields.
        this.titleName = cursor.getString(cursor.getColumnIndex(TitleTable.Columns.title_name.name()));
        this.titleNkc = cursor.getString(cursor.getColumnIndex(TitleTable.Columns.title_keycode.name()));
        this.latestIssueId = cursor.getLong(cursor.getColumnIndex(TitleTable.Columns.latest_issue_id.name()));
        this.imageResourceBase = cursor.getString(cursor.getColumnIndex(TitleTable.Columns.image_resource_base.name()));
        this.coverSortDate = cursor.getString(cursor.getColumnIndex(TitleTable.Columns.latest_cover_sort_date.name()));
        this.coverDate = cursor.getString(cursor.getColumnIndex(TitleTable.Columns.latest_cover_date.name()));
        this.coverDateFormat = cursor.getString(cursor.getColumnIndex(TitleTable.Columns.latest_cover_date_format.name()));
        this.goLiveDate = cursor.getString(cursor.getColumnIndex(TitleTable.Columns.latest_go_live_date.name()));
        this.deliveryFrequency = cursor.getString(cursor.getColumnIndex(TitleTable.Columns.delivery_frequency.name()));
    }

    public ContentValues createTitleContentValues() {
        final ContentValues values = new ContentValues();
        // The id goes under the literal "_id" key, the same name as the TitleTable _id column that
        // the cursor constructors read back.
        values.put("_id", titleId);
        values.put(IssueContract.Title.titleName, titleName);
        values.put(IssueContract.Title.titleKeycode, titleNkc);
        values.put(IssueContract.Title.latestIssueId, latestIssueId);
        values.put(IssueContract.Title.imageResourceBase, imageResourceBase);
        values.put(IssueContract.Title.latestCoverSortDate, coverSortDate);
        values.put(IssueContract.Title.latestCoverDate, coverDate);
        values.put(IssueContract.Title.latestCoverDateFormat, coverDateFormat);
        values.put(IssueContract.Title.latestGoLiveDate, goLiveDate);
        values.put(IssueContract.Title.deliveryFrequency, deliveryFrequency);
        return values;
    }

    public ContentValues createIssueContentValues() {
        // Builds the latest issue's row from the stored latest-issue fields, passing its id as a
        // string and linking the row to this title through titleId.
        return Issue.createContentValues(String.valueOf(latestIssueId), titleId, coverDate, coverSortDate, coverDateFormat, goLiveDate, imageResourceBase);
    }

    public long getTitleId() {
        return titleId;
    }

    public String getName() {
        return titleName;
    }

    public String getTitleNKC() {
        return titleNkc;
    }

    public long getLatestIssueId() {
        return latestIssueId;
    }

    public String getImageResourceBase() {
        return imageResourceBase;
    }

    public String getDeliveryFrequency() {
        return deliveryFrequency;
    }

    public String getNameOrFormattedCoverDate() {
        // A null or empty coverDateFormat returns the plain name; otherwise the formatter is given
        // the name, coverSortDate and that format.
        if (!shouldGetFormattedDate()) {
            return getName();
        }
        return CoverDateFormatter.formatCoverDate(NimApplication.getInstance(), getName(), coverSortDate, coverDateFormat);
    }

    public boolean shouldGetFormattedDate() {
        return !(coverDateFormat == null || coverDateFormat.length() <= 0);
    }

    public String getCoverDateFormat() {
        return coverDateFormat;
    }

    @Override
    public boolean equals(Object that) {
        // Equality requires the exact same runtime class, so a Title and a TitleJson with the same
        // id are not equal. Within one class only titleId is compared, and hashCode hashes that
        // same id to stay consistent with equals.
        if (that == this) {
            return true;
        } else if (that == null || getClass() != that.getClass()) {
            return false;
        } else {
            return this.titleId == ((TitleJson) that).getTitleId();
        }
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(titleId);
    }

    @Override
    public String toString() {
        return String.format("Title [ %6d : %s ]", getTitleId(), getName());
    }

    public static final CursorDecoder<TitleJson> TITLE_JSON_DECODER = new CursorDecoder<TitleJson>() {
        @Override
        public TitleJson oneFromCursor(Cursor cursor) {
            return new TitleJson(cursor);
        }
    };
}

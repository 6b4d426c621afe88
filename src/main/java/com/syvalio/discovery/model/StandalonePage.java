/*
 * Models a standalone page as a variant of StandaloneArticle. It reuses the parent's construction
 * from plain values, a cursor, a CollectionPage or a parcel, and replaces only the metablock URL,
 * the metablock request and the container type. The request reads the stored auth token at call
 * time and sends it with the device class name to the secure store API.
 */
package com.syvalio.discovery.model;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

import com.syvalio.discovery.NimApplication;
import com.syvalio.discovery.NimEnv;
import com.syvalio.discovery.Property;
import com.syvalio.discovery.api.ApiProvider;

import io.reactivex.Observable;

import okhttp3.ResponseBody;

import retrofit2.Response;

public class StandalonePage extends StandaloneArticle implements Parcelable {

    public static final Parcelable.Creator<StandalonePage> CREATOR = new Parcelable.Creator<StandalonePage>() {
        @Override
        public StandalonePage createFromParcel(Parcel in) {
            return new StandalonePage(in);
        }

        @Override
        public StandalonePage[] newArray(int size) {
            return new StandalonePage[size];
        }
    };

    public StandalonePage(String titleNkc, String coverSortDate, String riUuid) {
        super(titleNkc, coverSortDate, riUuid);
    }

    public StandalonePage(Cursor cursor) {
        super(cursor);
    }

    public StandalonePage(CollectionPage arg) {
        super(arg);
    }

    protected StandalonePage(Parcel in) {
        super(in);
    }

    @Override
    public String getMetablockUrl() {
        // The path is built from the inherited tkc, coverSortDate and riUuid fields, with riUuid
        // following "page" and no separator: tkc "a", date "d" and riUuid "7" give
        // "/articles/a/d/page7". A null field appears as the text "null".
        return "/articles/" + tkc + "/" + coverSortDate + "/page" + riUuid;
    }

    @Override
    Observable<Response<ResponseBody>> getMetablockObs(String remoteNotFoundMessage) {
        final String authToken = Property.STORE_AUTH_TOKEN.getDefaultString(NimApplication.getInstance());
        return ApiProvider.getSecureStoreApi().getPageMetablockObs(tkc, coverSortDate, riUuid, NimEnv.getDeviceClassName(), authToken);
    }

    @Override
    public ContentValues getContentValues() {
        final ContentValues values = super.getContentValues();
        return values;
    }

    @Override
    public int getContainerType() {
        return 11;
    }

}

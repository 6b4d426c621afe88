/*
 * Builds a flat, parcelable record of the metadata needed to add an item to a collection, filled
 * by static factories from a standalone or collection article, an issue plus page stack, a
 * standalone page, or an issue plus article. The standalone-based factories share
 * doCommonContainerInitialization for dates, image base and title fields and then set identity
 * fields by item type, while the issue-based ones copy those fields from Issue getters. Every
 * factory fills imageBaseUrl and secureImageBaseUrl from the same source. writeToParcel and the
 * private Parcel constructor must handle the fifteen fields in the same order, with type stored as
 * its ordinal or -1 for null.
 */
package com.syvalio.discovery.api.request_body;

import android.os.Parcel;
import android.os.Parcelable;

import com.syvalio.discovery.content.model.Article;
import com.syvalio.discovery.content.model.PageStack;
import com.syvalio.discovery.model.CollectionArticle;
import com.syvalio.discovery.model.CollectionItemType;
import com.syvalio.discovery.model.Issue;
import com.syvalio.discovery.model.StandaloneArticle;
import com.syvalio.discovery.model.StandalonePage;

/**
 * Helper class to do a boat load of copying.
 * <p/>
 * Virtual issues, standalone articles and the hybrid pageId + riUuid issues all have
 * similar enough metadata that is required for the Add Article To Collection call. This is a catch
 * all object you can use via the static initialization methods.
 */
public class AddArticleToCollection implements Parcelable {
    public String coverDate;
    public String coverDateFormat;
    public String coverSortDate;
    public String goLiveDate;
    public String imageBaseUrl;
    public String landscapeThumbnailUrl;
    public String name;
    public String note;
    public String pageId;
    public String portraitThumbnailUrl;
    public String riUuid;
    public String secureImageBaseUrl;
    public String title;
    public String tkc;
    public CollectionItemType type;

    /**
     * Unpacks the wrapped article, thumbnails and note, and passes the CollectionArticle's own
     * item type, so the type branch of the five-argument overload decides whether riUuid lands in
     * riUuid or pageId.
     */
    public static AddArticleToCollection fromCollectionArticle(CollectionArticle article) {
        return fromStandaloneArticle(article.article, article.landscapeThumbnailUrl, article.portraitThumbnailUrl, article.note, article.getType());
    }

    /**
     * Defaults the type to ARTICLE, so name and riUuid are copied and pageId stays null.
     */
    public static AddArticleToCollection fromStandaloneArticle(StandaloneArticle article, String landscapeThumbnailUrl, String portraitThumbnailUrl, String note) {
        return fromStandaloneArticle(article, landscapeThumbnailUrl, portraitThumbnailUrl, note, CollectionItemType.ARTICLE);
    }

    public static AddArticleToCollection fromStandaloneArticle(StandaloneArticle article, String landscapeThumbnailUrl, String portraitThumbnailUrl, String note, CollectionItemType type) {
        AddArticleToCollection collection = doCommonContainerInitialization(article);
        // For ARTICLE the article's riUuid is sent as riUuid along with its name; for any other
        // type, such as PAGE, the same riUuid is sent as pageId instead and name stays null.
        if (type == CollectionItemType.ARTICLE) {
            collection.name = article.name;
            collection.riUuid = article.riUuid;
        } else {
            collection.pageId = article.riUuid;
        }

        collection.type = type;
        collection.portraitThumbnailUrl = portraitThumbnailUrl;
        collection.landscapeThumbnailUrl = landscapeThumbnailUrl;
        collection.note = note;

        return collection;
    }

    /**
     * Metadata comes from the issue and page identity from the stack: pageId is the stack's
     * pageLabel, and the thumbnail URL is the issue's download root joined to pageName with no
     * separator added.
     */
    public static AddArticleToCollection fromPageStack(Issue issue, PageStack stack) {
        AddArticleToCollection collection = new AddArticleToCollection();
        collection.coverDate = issue.getCoverDate();
        collection.coverDateFormat = issue.getCoverDateFormat();
        collection.coverSortDate = issue.getCoverSortDate();
        collection.goLiveDate = issue.getGoLiveDate();
        collection.imageBaseUrl = issue.getImageResourceBase();
        collection.secureImageBaseUrl = issue.getImageResourceBase();
        collection.title = issue.getTitleName();
        collection.tkc = issue.getTitleNkc();
        // Only one thumbnail field is filled, and any orientation other than PORTRAIT goes to
        // landscape; for example root "r/" and pageName "p1.jpg" in portrait give
        // portraitThumbnailUrl "r/p1.jpg" and leave landscape null.
        if (stack.orientation == PageStack.Orientation.PORTRAIT) {
            collection.portraitThumbnailUrl = issue.getDownloadRoot() + stack.pageName;
        } else {
            collection.landscapeThumbnailUrl = issue.getDownloadRoot() + stack.pageName;
        }
        collection.pageId = stack.pageLabel;
        collection.type = CollectionItemType.PAGE;
        return collection;
    }

    /**
     * Same page identity and thumbnail rules as fromPageStack, but the metadata comes from the
     * page through the shared standalone initializer and the URL prefix from the page's own
     * download root.
     */
    public static AddArticleToCollection fromStandalonePage(StandalonePage page, PageStack stack) {
        AddArticleToCollection collection = doCommonContainerInitialization(page);
        if (stack.orientation == PageStack.Orientation.PORTRAIT) {
            collection.portraitThumbnailUrl = page.getDownloadRoot() + stack.pageName;
        } else {
            collection.landscapeThumbnailUrl = page.getDownloadRoot() + stack.pageName;
        }
        collection.pageId = stack.pageLabel;
        collection.type = CollectionItemType.PAGE;
        return collection;
    }

    /**
     * name takes the article's title and riUuid its articleCode, while title holds the issue's
     * title name; pageId and note stay null.
     */
    public static AddArticleToCollection fromIssueAndArticle(Issue issue, Article article, String landscapeThumbnailUrl, String portraitThumbnailUrl) {
        AddArticleToCollection collection = new AddArticleToCollection();
        collection.coverDate = issue.getCoverDate();
        collection.coverDateFormat = issue.getCoverDateFormat();
        collection.coverSortDate = issue.getCoverSortDate();
        collection.goLiveDate = issue.getGoLiveDate();
        collection.imageBaseUrl = issue.getImageResourceBase();
        collection.landscapeThumbnailUrl = landscapeThumbnailUrl;
        collection.portraitThumbnailUrl = portraitThumbnailUrl;
        collection.name = article.title;
        collection.riUuid = article.articleCode;
        collection.secureImageBaseUrl = issue.getImageResourceBase();
        collection.title = issue.getTitleName();
        collection.tkc = issue.getTitleNkc();
        collection.type = CollectionItemType.ARTICLE;

        return collection;
    }

    /**
     * Copies only the fields shared by standalone items, with titleName going to title; callers
     * set identity, thumbnails and type afterwards.
     */
    private static AddArticleToCollection doCommonContainerInitialization(StandaloneArticle article) {
        AddArticleToCollection collection = new AddArticleToCollection();
        collection.coverDate = article.coverDate;
        collection.coverDateFormat = article.coverDateFormat;
        collection.coverSortDate = article.coverSortDate;
        collection.goLiveDate = article.goLiveDate;
        collection.imageBaseUrl = article.imageBaseUrl;
        collection.secureImageBaseUrl = article.imageBaseUrl;
        collection.title = article.titleName;
        collection.tkc = article.tkc;
        return collection;
    }

    /**
     * Android uses this factory to rebuild instances, delegating to the private Parcel
     * constructor.
     */
    public static final Creator<AddArticleToCollection> CREATOR = new Creator<AddArticleToCollection>() {
        @Override
        public AddArticleToCollection createFromParcel(Parcel source) {
            return new AddArticleToCollection(source);
        }

        @Override
        public AddArticleToCollection[] newArray(int size) {
            return new AddArticleToCollection[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.coverDate);
        dest.writeString(this.coverDateFormat);
        dest.writeString(this.coverSortDate);
        dest.writeString(this.goLiveDate);
        dest.writeString(this.imageBaseUrl);
        dest.writeString(this.landscapeThumbnailUrl);
        dest.writeString(this.name);
        dest.writeString(this.note);
        dest.writeString(this.pageId);
        dest.writeString(this.portraitThumbnailUrl);
        dest.writeString(this.riUuid);
        dest.writeString(this.secureImageBaseUrl);
        dest.writeString(this.title);
        dest.writeString(this.tkc);
        // The enum is stored by ordinal with -1 marking null, so reordering CollectionItemType
        // constants changes which constant an already written value reads back as.
        dest.writeInt(this.type == null ? -1 : this.type.ordinal());
    }

    /**
     * Used by the factories; every field starts null until a factory sets it.
     */
    public AddArticleToCollection() {
    }

    /**
     * Reads in exactly the order writeToParcel writes, so a field added to one must be added at
     * the same position in the other.
     */
    private AddArticleToCollection(Parcel in) {
        this.coverDate = in.readString();
        this.coverDateFormat = in.readString();
        this.coverSortDate = in.readString();
        this.goLiveDate = in.readString();
        this.imageBaseUrl = in.readString();
        this.landscapeThumbnailUrl = in.readString();
        this.name = in.readString();
        this.note = in.readString();
        this.pageId = in.readString();
        this.portraitThumbnailUrl = in.readString();
        this.riUuid = in.readString();
        this.secureImageBaseUrl = in.readString();
        this.title = in.readString();
        this.tkc = in.readString();
        int tmpType = in.readInt();
        // -1 maps back to null; any other value indexes CollectionItemType.values() by ordinal.
        this.type = tmpType == -1 ? null : CollectionItemType.values()[tmpType];
    }
}

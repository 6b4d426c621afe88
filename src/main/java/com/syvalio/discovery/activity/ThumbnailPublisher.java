/*
 * Keeps one ThumbnailEntry per page stack of an orientation and pushes the whole list to observers
 * through a PublishSubject whenever it changes. populate builds the list from the magazine model.
 * getEntry hands out entries and asks the ContentManager for a thumbnail while an entry still
 * holds the missing marker. The shared callback writes returned paths into matching entries and
 * then publishes again. A PublishSubject doesn't replay, so observers must subscribe before
 * populate or a content response to see that emission, and every emission passes the same mutable
 * list object rather than a snapshot.
 */
package com.syvalio.discovery.activity;

import android.text.TextUtils;
import android.util.SparseArray;

import com.google.common.collect.Lists;
import com.syvalio.discovery.ErrorCodes;
import com.syvalio.discovery.content.manager.ContentHandle;
import com.syvalio.discovery.content.manager.ContentManager;
import com.syvalio.discovery.content.model.MagazineModel;
import com.syvalio.discovery.content.model.PageIndex;
import com.syvalio.discovery.content.model.PageStack;
import com.syvalio.discovery.service.download.Priority;
import com.syvalio.discovery.utils.ImageManager;

import io.reactivex.observers.DisposableObserver;
import io.reactivex.subjects.PublishSubject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import timber.log.Timber;

public class ThumbnailPublisher {
    final List<ThumbnailEntry> entries;
    final PublishSubject<List<ThumbnailEntry>> subject;
    private final ContentManager contentManager;
    private final MagazineModel magazineModel;
    private ImageManager<String> imageManager;
    /**
     * Shared by every requestThumbnail call, so responses for any page land in the same entries
     * list.
     */
    private ContentManager.Callback callback = new ContentManager.Callback() {
        @Override
        public void onResponse(ContentHandle handle, ErrorCodes error) {
            switch (handle.state) {
                case AVAILABLE:
                case PARTIAL:
                    // Each pair's key is matched against entry ids and its value becomes that
                    // entry's thumbPath; with duplicate ids only the first entry is updated
                    // because of the break.
                    for (Map.Entry<String, String> parts : handle.entrySet()) {
                        // find the matching entry
                        String thumbPath = parts.getKey();
                        String pageId = parts.getValue();
                        boolean found = false;
                        for (ThumbnailEntry coverFlowEntry : entries) {
                            if (thumbPath.equals(coverFlowEntry.id)) {
                                found = true;
                                coverFlowEntry.thumbPath = pageId;
                                break;
                            }
                        }
                        // Unmatched keys are logged and skipped, leaving the list unchanged for
                        // them.
                        if (!found) {
                            Timber.d("%s not found in thumbnail list (%d items)", thumbPath, entries.size());
                        }
                    }
                    // Publishes after every AVAILABLE or PARTIAL response, even when no entry
                    // matched; other states publish nothing.
                    subject.onNext(entries);
                    break;
                default:
                    break;
            }
        }
    };

    public ThumbnailPublisher(MagazineModel magazineModel, ContentManager contentManager, ImageManager<String> imageManager) {
        this.entries = new ArrayList<>();
        this.magazineModel = magazineModel;
        this.contentManager = contentManager;
        this.subject = PublishSubject.create();
        this.imageManager = imageManager;
    }

    /**
     * Returns the same observer it was given, so the caller can dispose it later to stop updates.
     */
    public final DisposableObserver subscribe(DisposableObserver<List<ThumbnailEntry>> observer) {
        return this.subject.subscribeWith(observer);
    }

    public final void populate(PageStack.Orientation orientation) {
        // Stacks are read by key 0 through size()-1, so this relies on the orientation's stacks
        // being keyed contiguously from zero.
        SparseArray stacks = this.magazineModel.stacksByOrientation.get(orientation);
        int count = stacks.size();
        List<String> thumbPaths = new ArrayList<>(count);
        String thumbPath;
        for (int i = 0; i < count; i++) {
            thumbPath = ((PageStack) stacks.get(i)).pageName;
            // A null or empty page name becomes "", so every stack still gets an entry and list
            // positions stay aligned with stack indexes.
            if (TextUtils.isEmpty(thumbPath)) {
                thumbPath = "";
            }
            thumbPaths.add(thumbPath);
        }
        // New entries start with the missing marker, so their thumbnails are fetched lazily
        // through getEntry.
        this.entries.clear();
        for (String item : thumbPaths) {
            this.entries.add(new ThumbnailEntry(item, this.imageManager));
        }
        this.subject.onNext(this.entries);
    }

    public final ThumbnailEntry getEntry(int position) {
        ThumbnailEntry entry = entries.get(position);
        // The request is issued on every such call until the callback has filled in a path.
        if (ThumbnailEntry.MISSING_THUMB_ID.equals(entry.thumbPath)) {
            this.requestThumbnail(this.magazineModel.getStack(position));
        }
        return entry;
    }

    public final void requestThumbnail(PageStack stack) {
        PageIndex index = stack.pageIndex;
        // Thumbnail requests use a negated, shifted page index: index 0 becomes -1 and index 4
        // becomes -5, which keeps them apart from any non-negative page index.
        PageIndex pageIndex = PageIndex.of((index.getIndex() + 1) * -1, index.getOrientation());
        Priority priority = Priority.TOP;
        this.contentManager.requestContent(pageIndex, Lists.newArrayList(new String[] { stack.pageName }), priority, this.callback);
    }

    public final int size() {
        return this.entries.size();
    }

    public static class ThumbnailEntry {
        public static final String MISSING_THUMB_ID = "MISSING_THUMB_ID";
        public final String id;
        public final ImageManager<String> imageManager;
        /**
         * Starts as the marker that getEntry checks; the callback overwrites it with the value
         * paired with this entry's id in the content handle.
         */
        public String thumbPath = MISSING_THUMB_ID;

        public ThumbnailEntry(String id, ImageManager<String> imageManager) {
            this.id = id;
            this.imageManager = imageManager;
        }

        @Override
        public String toString() {
            return String.format("CoverFlowEntry [id=%s imagePath=%s ]", this.id, this.thumbPath);
        }

    }
}

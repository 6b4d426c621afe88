/*
 * At creation it requests one shared set of resources, the first member of each archive, and
 * tracks that request in state. createPage records a BuildOrder per page index and queues that
 * page's own resources. Responses reach buildForContent, which assembles the page, parks its
 * content until the shared set is available, or returns an error view. Orders are dropped once
 * delivered or failed, releasePage cancels a queued request, and release detaches from the content
 * manager's callback.
 */
package com.syvalio.discovery.activity.reader;

import android.app.Activity;
import android.content.Context;
import android.os.SystemClock;
import android.support.v4.util.ArrayMap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.syvalio.discovery.ErrorCodes;
import com.syvalio.discovery.R;
import com.syvalio.discovery.content.loader.v4.ArchiveRef;
import com.syvalio.discovery.content.manager.ContentHandle;
import com.syvalio.discovery.content.manager.ContentManager;
import com.syvalio.discovery.content.model.MagazineModel;
import com.syvalio.discovery.content.model.PageIndex;
import com.syvalio.discovery.content.model.PageStack;
import com.syvalio.discovery.service.download.Priority;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import timber.log.Timber;

/**
 * Requests content from the ContentManager.  Dispatches the page to a PageAssembler if the requested page is available.
 */
public class MagazinePageFactory implements PageFactory {
  /**
   * Package-visible so the fragment can clear OFFLINE errors on the model's stacks after
   * reconnecting.
   */
  final MagazineModel model;
  private final ContentManager contentManager;
  private final PageAssembler pageAssembler;
  private Activity activity;
  /**
   * One order per requested page; a repeated createPage for the same index replaces the earlier
   * order.
   */
  final Map<PageIndex, BuildOrder> buildOrders = new ArrayMap<>();
  /**
   * State of the shared request: AVAILABLE at once when there is nothing to fetch, DOWNLOADING
   * once requested, then whatever the shared callback reports.
   */
  private ContentHandle.State state;
  /**
   * Serves the shared archive request from requestContent. When it answers, pages whose content
   * arrived early are built, or get an error view if it failed.
   */
  private ContentManager.Callback callback = new ContentManager.Callback() {
    @Override public final void onResponse(final ContentHandle stack, final ErrorCodes error) {
      state = stack.state;
      // Building delivers the view and removes its order, so the orders are iterated from a copy.
      for (final BuildOrder o : new ArrayList<>(buildOrders.values())) {
        // Only orders holding parked content are built here; the rest wait for their own page
        // response.
        if (o != null && o.readyContent != null)
          buildForContent(o.readyContent, error);
      }
    }
  };

  /**
   * Sets ContentReceiver as the manager's callback before the shared request, replacing any
   * callback already set.
   */
  public MagazinePageFactory(final NIMReader activity,
                             final MagazineModel magazineModel,
                             final ContentManager contentManager,
                             final NIMPageController pageController) {
    this.activity = activity;
    model = magazineModel;
    this.contentManager = contentManager;
    this.contentManager.setCallback(new ContentReceiver());
    pageAssembler = new StandardPageAssembler(activity, pageController);
    requestContent();
  }

  /**
   * Only the first member of each archive with at least one member is fetched, so three archives,
   * one with no members, give two resources. The fragment calls this again after reconnecting.
   */
  final void requestContent() {
    List<String> resources;
    {
      MagazineModel m = model;
      resources = new ArrayList<>(m.archives.size());
      for (ArchiveRef r : m.archives) {
        if (r.members != null && r.members.length > 0) {
          resources.add(r.members[0]);
        }
      }
    }

    if (resources.isEmpty()) {
      state = ContentHandle.State.AVAILABLE;
    } else {
      contentManager.requestContent(PageIndex.nearlyMinimum(), resources, Priority.DEFAULT_HIGH, callback);
      state = ContentHandle.State.DOWNLOADING;
    }
  }

  ///////////////////////////////////////////
  //
  // PageFactory interface
  //
  ///////////////////////////////////////////

  @Override public final int getPageCount() {
    return model.getCurrentPageCount();
  }

  /**
   * A stack with an error gets its error view at once. A ready stack queues a high-priority
   * request for its resources, and its view comes later from buildForContent. A stack not yet
   * ready requests nothing, and its order waits.
   */
  @Override public final void createPage(final PageStack stack, final PageRenderingHints renderingHints,
                                        final ViewGroup parent, final Callbacks callbacks, final Float scale) {
    BuildOrder o = new BuildOrder();
    o.pageIndex = stack.pageIndex;
    o.stack = stack;
    o.parent = parent;
    o.renderingHints = renderingHints;
    o.scale = scale;
    o.callbacks = callbacks;
    Timber.d("Received %s", o);
    buildOrders.put(stack.pageIndex, o);

    View result = null;
    if (o.stack.error != null) {
      result = createErrorView(activity, o.stack.error);
    } else {
      if (o.stack.ready) {
        PageIndex basisIndex = o.pageIndex;
        Set<String> resources = o.stack.getResourceSet();
        contentManager.enqueue(new ContentManager.Request(basisIndex, contentManager.container.getContainerId(), resources, Priority.DEFAULT_HIGH));
      }
    }
    deliverView(o, result);
  }

  /**
   * Finds the last pending task for the page under the pendingTasks lock and cancels it after the
   * lock is released. Dropping the order makes buildForContent ignore late responses for that
   * page.
   */
  @Override public final void releasePage(final PageIndex pageIdx) {
    ContentManager cm = contentManager;
    ContentManager.ContentRequestTask toCancel = null;
    synchronized (cm.pendingTasks) {
      for (ContentManager.ContentRequestTask t : cm.pendingTasks) {
        if (t.request.pageIndex.equals(pageIdx)) {
          toCancel = t;
        }
      }
      if (toCancel != null) {
        cm.pendingTasks.remove(toCancel);
      }
    }
    if (toCancel != null) toCancel.cancel(true);
    buildOrders.remove(pageIdx);
  }

  ///////////////////////////////////////////
  //
  // Callback stuff
  //
  ///////////////////////////////////////////

  private void deliverView(BuildOrder o, View view) {
    if (view == null) return;
    if (isPageManufactured(view) || o.stack.error != null) {
      buildOrders.remove(o.pageIndex);
    }
    o.callbacks.onPageComplete(o.pageIndex, view, o.stack.error);
  }

  ///////////////////////////////////////////
  //
  // Things related to view generation
  //
  ///////////////////////////////////////////

  private static View createErrorView(final Context context, final ErrorCodes code) {
    int title;

    switch (code) {
      case OFFLINE:
        title = R.string.error_title_offline;
        break;
      case INSUFFICIENT_SPACE:
        title = R.string.error_title_insufficient_space;
        break;
      default:
        title = R.string.error_title_generic;
    }

    int message;
    switch (code) {
      case OFFLINE:
        message = R.string.error_message_offline;
        break;
      case INSUFFICIENT_SPACE:
        message = R.string.error_message_insufficient_space;
        break;
      default:
        message = R.string.error_message_generic;
    }

    final int retryVisibility = (code == ErrorCodes.OFFLINE ? View.VISIBLE : View.INVISIBLE);
    final LayoutInflater inflater = LayoutInflater.from(context);
    final View view = inflater.inflate(R.layout.view_page_error, null);

    final TextView titleView = (TextView) view.findViewById(R.id.textView_pageError_title);
    titleView.setText(title);

    final TextView messageView = (TextView) view.findViewById(R.id.textView_pageError_message);
    messageView.setText(message);

    final View retryButton = view.findViewById(R.id.btn_page_retry);
    retryButton.setVisibility(retryVisibility);
    FrameLayout.LayoutParams flp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
    view.setLayoutParams(flp);
    return view;
  }

  /**
   * buildForContent tags assembled pages with Boolean true, so untagged or false-tagged views,
   * error views included, count as not manufactured.
   */
  static boolean isPageManufactured(final View view) {
    if (view == null) return false;
    Boolean val = (Boolean) view.getTag();
    if (val == null) return false;
    return val;
  }

  ///////////////////////////////////////////
  //
  // Releasing
  //
  ///////////////////////////////////////////
  @Override public final void release() {
    contentManager.setCallback(null);
    pageAssembler.release();
  }

  ///////////////////////////////////////////
  //
  // Inner classes
  //
  ///////////////////////////////////////////


  private class ContentReceiver implements ContentManager.Callback {
    @Override public final void onResponse(final ContentHandle stack, final ErrorCodes error) {
      buildForContent(stack, error);
    }
  }


  /**
   * Responses for pages without an order are dropped. A page that is AVAILABLE while the shared
   * set is AVAILABLE is assembled. A page that is AVAILABLE while the shared set is DOWNLOADING is
   * parked. OFFLINE on either side gives the offline view, and UNKNOWN, PARTIAL or ERROR gives an
   * error view. Other mixes, such as a page still DOWNLOADING, deliver nothing, and the order
   * waits.
   */
  private void buildForContent(final ContentHandle f, ErrorCodes error) {
    BuildOrder o = buildOrders.get(f.pageIndex);
    View result = null;
    if (o == null) {
      return;
    } else {
      // A missing error code becomes GENERIC_ERROR, so the error branch always stores and shows a
      // code.
      if (error == null)
        error = ErrorCodes.GENERIC_ERROR;

      // While the shared content is available or still downloading, available page content is
      // built or parked; once the shared request has failed, the page gets its error view.
      if (f.state == ContentHandle.State.AVAILABLE
          && (state == ContentHandle.State.AVAILABLE || state == ContentHandle.State.DOWNLOADING)) {
        if (state == ContentHandle.State.AVAILABLE) {
          final long startTime = SystemClock.currentThreadTimeMillis();
          if (f.state != ContentHandle.State.AVAILABLE) {
            Timber.e("Content must be AVAILABLE at this point: %s", f);
          } else {
            result = pageAssembler.assemblePage(o.stack, f, o.parent, o.renderingHints, o.scale);
            // The true tag tells deliverView and isPageManufactured that this is a finished page.
            result.setTag(true);
            long delta = SystemClock.currentThreadTimeMillis() - startTime;
            Timber.d("%s manufacture time: %dms", o, delta);
          }
        } else {
          // Assembled later, once the shared content is available.
          o.readyContent = f;
        }
      } else if (f.state == ContentHandle.State.OFFLINE || state == ContentHandle.State.OFFLINE) {
        // Marking the stack OFFLINE makes createPage show the error straight away and lets the
        // fragment's reconnect handler find and clear it.
        o.stack.error = ErrorCodes.OFFLINE;
        result = createErrorView(activity, ErrorCodes.OFFLINE);
      } else if (f.state == ContentHandle.State.UNKNOWN || f.state == ContentHandle.State.PARTIAL
          || f.state == ContentHandle.State.ERROR || state == ContentHandle.State.UNKNOWN
          || state == ContentHandle.State.PARTIAL || state == ContentHandle.State.ERROR) {
        o.stack.error = error;
        result = createErrorView(activity, error);
      }
    }
    if (result != null) deliverView(o, result);
  }

  /**
   * Everything needed to build one page once its content arrives, plus content parked until the
   * shared request is available.
   */
  static class BuildOrder {
    PageIndex pageIndex;
    PageStack stack;
    ViewGroup parent;
    PageRenderingHints renderingHints;
    Float scale;
    Callbacks callbacks;
    ContentHandle readyContent;

    /**
     * Reads stack.getId(), so the stack must be set before the order is logged.
     */
    @Override public String toString() {
      return String.format("BuildOrder %s [ id: %s // %s ]", pageIndex, stack.getId(), renderingHints);
    }
  }

}

/*
 * Shows two pages side by side, each in its own child PageFragment. The left page is rendered with
 * right gravity and the right page with left gravity. The two page indices travel in the arguments
 * and are read back in onCreate. As a PageFragment.Host, it forwards getPageFactory to its own
 * parent fragment.
 */
package com.syvalio.discovery.activity.reader;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import butterknife.ButterKnife;

import com.google.common.base.Preconditions;
import com.syvalio.discovery.R;
import com.syvalio.discovery.activity.RxBaseFragment;
import com.syvalio.discovery.content.model.PageIndex;

public class DualPageFragment extends RxBaseFragment implements PageFragment.Host {

  private PageIndex leftPage;
  private PageIndex rightPage;

  /**
   * Each PageIndex is stored as a Parcelable under a fixed key, and onCreate reads it back with
   * the same key.
   */
  public static DualPageFragment newInstance(PageIndex leftPage, PageIndex rightPage) {
    DualPageFragment fragment = new DualPageFragment();

    Bundle args = new Bundle();
    args.putParcelable("left-shark", leftPage);
    args.putParcelable("right-frog", rightPage);
    fragment.setArguments(args);

    return fragment;
  }

  @Override public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    Bundle args = getArguments();
    leftPage = (PageIndex) args.getParcelable("left-shark");
    rightPage = (PageIndex) args.getParcelable("right-frog");
  }

  @Override public View onCreateView(LayoutInflater inflater, ViewGroup container,
      Bundle savedInstanceState) {
    // Fails at once if there is no parent view group to inflate into.
    Preconditions.checkNotNull(container, "No containing view group.  :(");

    View contentView = inflater.inflate(R.layout.fragment_dual_page, container, false);
    ButterKnife.bind(container, contentView);

    // Add each page fragment only if one with its tag is not already attached.
    FragmentManager fragmentManager = getChildFragmentManager();
    FragmentTransaction ft = fragmentManager.beginTransaction();
    // A page's tag is its PageIndex string. Child fragments restored after recreation keep those
    // tags, and this check keeps them from being added twice.
    if (fragmentManager.findFragmentByTag(leftPage.toString()) == null) {
      ft.add(R.id.leftPageContainer,
        PageFragment.newInstance(leftPage, PageRenderingHints.withGravity(PageGravity.RIGHT)),
        leftPage.toString());
    }
    if (fragmentManager.findFragmentByTag(rightPage.toString()) == null) {
      ft.add(R.id.rightPageContainer,
        PageFragment.newInstance(rightPage, PageRenderingHints.withGravity(PageGravity.LEFT)),
        rightPage.toString());
    }
    // The transaction is committed even when both pages already exist, and the children are
    // attached after this method returns.
    ft.commit();

    return contentView;
  }

  /**
   * The parent fragment must implement PageFragment.Host, otherwise this cast throws.
   */
  @Override public final PageFactory getPageFactory() {
    return ((PageFragment.Host)getParentFragment()).getPageFactory();
  }

}

/*
 * View contract for MagazineFragmentPresenter, exposing only the host activity.
 */
package com.syvalio.discovery.activity.reader;

import android.app.Activity;

import com.syvalio.discovery.presenter.MvpView;

interface MagazineFragmentMvpView extends MvpView {
  Activity getHostActivity();
}

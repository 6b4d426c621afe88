package com.syvalio.discovery.activity.reader.view;

import android.support.v4.view.ViewPager;

/**
 * Common interface for page indicators, which can be hooked up to a {@link android.support.v4.view.ViewPager}.
 */
public interface PageIndicator extends ViewPager.OnPageChangeListener {
}

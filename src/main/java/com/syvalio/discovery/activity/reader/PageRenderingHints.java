package com.syvalio.discovery.activity.reader;

import android.os.Parcelable;

import com.google.auto.value.AutoValue;

/**
 * Immutable value holding a page's gravity, made Parcelable so it can travel in fragment
 * arguments. defaultHints centres the page.
 */
@AutoValue
public abstract class PageRenderingHints implements Parcelable {

  public abstract PageGravity gravity();

  public static PageRenderingHints defaultHints() {
    return withGravity(PageGravity.CENTER);
  }

  public static PageRenderingHints withGravity(PageGravity gravity) {
    return new AutoValue_PageRenderingHints(gravity);
  }
}

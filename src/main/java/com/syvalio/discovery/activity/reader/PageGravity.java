package com.syvalio.discovery.activity.reader;

import android.view.ViewGroup;

/**
 * Places a page horizontally inside its slot. scaleOffset gives the share of the free space a
 * gravity uses: CENTER half, RIGHT all of it rounded up, LEFT none. applyTranslation adds to the
 * group's current X translation, so repeated calls accumulate. Example: an offset of 10 moves a
 * RIGHT group by 23 pixels.
 */
public enum PageGravity {
  CENTER {
    @Override public final void applyTranslation(ViewGroup group, int offset) {
      group.setTranslationX(group.getTranslationX() + offset);
    }
    @Override public final float scaleOffset(float offset) {
      return offset / 2;
    }
  },
  RIGHT {
    @Override public final void applyTranslation(ViewGroup group, int offset) {
      group.setTranslationX(group.getTranslationX() + 2 * offset + 3);
    }
    @Override public final float scaleOffset(float offset) {
      return (float) Math.ceil(offset);
    }
  },
  LEFT {
    @Override public final void applyTranslation(ViewGroup group, int offset) { /* no-op */ }
    @Override public final float scaleOffset(float offset) {
      return 0;
    }
  };

  /**
   * Portion of the given offset to apply for this gravity.
   */
  public abstract float scaleOffset(float offset);

  public abstract void applyTranslation(ViewGroup group, int offset);
}

/*
 * Base fragment for reader chrome overlays that slide vertically in and out of view. A single
 * visible flag drives the state: show and hide animate translationY between zero and the view's
 * own height. When no view exists yet, the call only records the flag, and onResume applies a
 * pending hidden state. The parent fragment must implement ChromeClient, and subclasses receive
 * the magazine model and page number through the setters.
 */
package com.syvalio.discovery.activity.reader;

import android.animation.Animator;
import android.content.Context;
import android.os.Build;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewPropertyAnimator;

import com.syvalio.discovery.content.model.MagazineModel;

public abstract class AbsChromeFragment extends Fragment {
    interface ChromeClient {
        void onChromeChanged();
    }

    protected MagazineModel model = null;
    protected ChromeClient chromeClient;
    protected int page;
    protected boolean visible = true;

    @Override
    public void onAttach(Context context) {
        // Casting the parent fragment throws ClassCastException unless it implements ChromeClient,
        // so this fragment must be nested inside such a fragment.
        chromeClient = (ChromeClient) getParentFragment();
        super.onAttach(context);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Applies a hide() that was called before the view existed, when only the flag could be
        // recorded.
        if (!visible) {
            getView().setVisibility(View.INVISIBLE);
        }
    }

    public void setModel(MagazineModel model) {
        this.model = model;
    }

    public void setPage(int page) {
        this.page = page;
    }

    public final boolean isChromeVisible() {
        return visible;
    }

    public final void show() {
        if (getView() != null) {
            if (!visible) {
                visible = true;
                getView().setVisibility(View.VISIBLE);
                ViewPropertyAnimator anim = getView().animate().setDuration(300).translationY(0.0F).setListener(null);

                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                    // Below API level O, the slide-in starts only after a 300 ms delay. On O and
                    // above it starts at once.
                    anim.setStartDelay(300);
                }

                anim.start();
            }
        } else {
            // Without a view there is nothing to animate, so only the flag is set. The view stays
            // visible by default.
            visible = true;
        }
    }

    public final void hide() {
        if (getView() != null) {
            if (visible) {
                visible = false;
                // Slides the view down by its own height. It is marked INVISIBLE only when the
                // animation ends.
                ViewPropertyAnimator anim = getView().animate().setDuration(300).translationY((float) getView().getHeight()).setListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        if (getView() != null) {
                            // Re-checks the flag because show() may have run during the animation.
                            // Without this check, a quick hide-then-show would leave the view
                            // invisible.
                            if (!visible) {
                                getView().setVisibility(View.INVISIBLE);
                            }
                        }
                    }

                    @Override
                    public void onAnimationCancel(Animator animation) {
                    }

                    @Override
                    public void onAnimationRepeat(Animator animation) {
                    }
                });

                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                    anim.setStartDelay(50);
                }

                anim.start();
            }
        } else {
            visible = false;
        }
    }
}

/*
 * Animates each added item with the fade_clip_vertically animation, started after an offset that
 * grows with its layout position, and reports the holder finished when the animation ends. Other
 * item operations use the inherited DefaultItemAnimator behaviour.
 */
package com.syvalio.discovery.view.animation;

import android.support.v7.widget.RecyclerView;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import com.syvalio.discovery.NimApplication;
import com.syvalio.discovery.R;

public class HighlightsItemAnimator extends FeedItemAnimator {

    @Override
    public final boolean animateAdd(final RecyclerView.ViewHolder holder) {
        Animation animation = AnimationUtils.loadAnimation(NimApplication.getInstance(), R.anim
                .fade_clip_vertically);
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {}

            @Override
            public void onAnimationEnd(Animation animation) {
                dispatchAnimationFinished(holder);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {}
        });
        // 100 ms per step of holder.getLayoutPosition(). For example, 4 starts after 400 ms.
        animation.setStartOffset(holder.getLayoutPosition() * 100);
        holder.itemView.startAnimation(animation);
        // False because the animation starts here rather than in runPendingAnimations.
        return false;
    }
}

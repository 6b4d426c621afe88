package com.syvalio.discovery.view.preferences;

import android.content.Context;
import android.os.Handler;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceViewHolder;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * HyperLink {@link Preference} that makes links in the summary clickable.
 */
public class HyperLinkPreference extends Preference {
    public TextView summaryView;
    public Spanned summaryText;
    /**
     * new Handler() binds to the constructing thread's Looper, so the preference must be created
     * on a thread that has one.
     */
    private Handler handler = new Handler();

    public HyperLinkPreference(Context context) {
        super(context);
    }

    public HyperLinkPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public HyperLinkPreference(Context context, AttributeSet attrs, int defStyleAttr,
            int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    public final void onBindViewHolder(PreferenceViewHolder holder) {
        super.onBindViewHolder(holder);
        summaryView = (TextView) holder.itemView.findViewById(android.R.id.summary);
        summaryView.setMovementMethod(LinkMovementMethod.getInstance());
        // Links are clickable only with LinkMovementMethod. Longer summaries are cut at 10 lines.
        summaryView.setMaxLines(10);

        // if the summary text is already set, update the summary
        if (summaryText != null) {
            scheduleSummaryUpdate();
        }
    }

    /**
     * This method schedules an UI update for summary using the saved summary text.
     */
    public final void scheduleSummaryUpdate() {
        // Posting defers the update until after the current bind. summaryText is read when the
        // Runnable runs, so the latest value is used.
        handler.post(new Runnable() {
            @Override
            public void run() {
                setSummary(summaryText);
            }
        });
    }
}

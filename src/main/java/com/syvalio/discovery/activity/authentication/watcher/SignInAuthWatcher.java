/*
 * Adds to the form binding inherited from EmailAuthWatcher a terms text whose legal and privacy
 * links are formatted in and made tappable.
 */
package com.syvalio.discovery.activity.authentication.watcher;

import android.content.res.Resources;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.TextView;

import com.syvalio.discovery.Property;
import com.syvalio.discovery.R;

/**
 * It needs special WebLink binding for the privacy policy and legal notice.
 */
public class SignInAuthWatcher extends EmailAuthWatcher {

    @Override
    public final void bind(View containerView) {
        // Runs first so the form fields and text listeners are set up before the terms view is
        // handled.
        super.bind(containerView);

        TextView termsText = (TextView) containerView.findViewById(R.id.sign_in_terms_text);
        Resources resources = containerView.getResources();

        String legalLink = Property.LEGAL_NOTICE_LINK.getString(containerView.getContext(),
                R.string.legalNoticeWebStorePath);

        String privacyLink = Property.PRIVACY_POLICY_LINK.getString(containerView.getContext(),
                R.string.privacyPolicyWebStorePath);

        // The two links fill the resource's format arguments in order: legal notice first, then
        // privacy policy.
        String mobileTerm =
                resources.getString(R.string.landing_sign_in_terms_text, legalLink, privacyLink);

        termsText.setText(Html.fromHtml(mobileTerm));

        // Without this movement method the links from Html.fromHtml show but do not respond to
        // taps.
        termsText.setMovementMethod(LinkMovementMethod.getInstance());

    }
}

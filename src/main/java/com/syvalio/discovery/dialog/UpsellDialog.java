package com.syvalio.discovery.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.appboy.ui.R;
import com.syvalio.discovery.NimApplication;
import com.syvalio.discovery.Property;
import com.syvalio.discovery.activity.SubscribeUpsell;
import com.syvalio.discovery.api.request.EntitlementsWebserviceRequest;
import com.syvalio.discovery.appboy.CustomEvents;
import com.syvalio.discovery.event.Events;
import com.syvalio.discovery.event.PurchaseTypeChangedEvent;
import com.syvalio.discovery.event.UpsellDismissEvent;
import com.syvalio.discovery.metrics.UserAction;
import com.syvalio.discovery.metrics.UserAnalytics;
import com.syvalio.discovery.model.Container;
import com.syvalio.discovery.model.Title;
import com.syvalio.discovery.service.LibraryService;
import com.syvalio.discovery.utils.NetworkStateMonitor;
import com.syvalio.discovery.utils.PurchaseType;
import com.syvalio.discovery.utils.UnlimitedStatus;
import com.squareup.otto.Subscribe;

import java.util.HashSet;
import java.util.Locale;

/**
 * Premium upsell dialog. Its arguments are set only by showUpsell. It re-checks them on resume and
 * on purchase-type changes, so it closes itself once the upsell no longer applies.
 */
public class UpsellDialog extends DialogFragment {
    /**
     * Fragment tag used to find the single showing instance; showUpsell replaces or dismisses by
     * this tag.
     */
    private static final String TAG_DIALOG_UPSELL = "TAG_DIALOG_UPSELL";
    private static final String TAG_ARG_UPSELL_ALREADY_BASIC = "UpsellAlreadyBasic";
    private static final String TAG_ARG_UPSELL_PREMIUM = "UpsellPremium";

    /**
     * Dismisses first, then posts UpsellDismissEvent with reason 0; the cancel paths post reason
     * 1.
     */
    private final DialogInterface.OnClickListener continueClickListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int id) {
            // Clear the last entitlements update
            final EntitlementsWebserviceRequest request = new EntitlementsWebserviceRequest();
            request.clearLastUpdate();

            // opens trial url
            NimApplication.openTrialUrl(getActivity());

            // Appboy event for upsell dialog continue button clicked
            CustomEvents.upsellAndroidContinue.log(NimApplication.getInstance());

            UpsellDialog.this.dismiss();

            // Post dismiss event to the bus (0: continue pressed)
            Events.postOnMainThread(new UpsellDismissEvent(0));
        }
    };

    private final DialogInterface.OnClickListener cancelClickListener = new DialogInterface.OnClickListener() {
        @Override public void onClick(DialogInterface dialog, int id) {
            UpsellDialog.this.dismiss();

            // Post dismiss event to the bus (1: cancel pressed)
            Events.postOnMainThread(new UpsellDismissEvent(1));
        }
    };

    /**
     * Never a back-button call, so a limited-access user gets the subscribe screen for an
     * unentitled title.
     */
    public static boolean showUpsellForContainer(Activity context, Container container) {
        return showUpsell(context,
                container.getTitle().getSubscriptionType(),
                container.getTitle().getTitleId(),
                false,
                container.getThumbnailUrl());
    }

    /**
     * Will attempt to show the upsell dialog for Title tile in grid view. If upsell is successful it will return true.
     *
     * @param context holding activity
     * @param subscriptionType SubscriptionType of entitlement
     * @param titleId id of title
     * @param isBackButton when true, the upsell activity is not launched
     * @param thumbnailUrl thumbnail image URL for the premium upsell
     * @return status of whether upsell was shown
     */
    public static boolean showUpsell(Activity context, Title.SubscriptionType subscriptionType, Long titleId, boolean isBackButton, String thumbnailUrl) {
        // isBasic is true only when the purchase type is not unlimited and the unlimited status
        // lacks full access.
        PurchaseType purchaseType = PurchaseType.getCurrent();
        UnlimitedStatus unlimitedStatus = UnlimitedStatus.getCurrent();
        boolean isLimitedAccess = purchaseType.isLimitedAccess();
        boolean isBasic = !purchaseType.isUnlimited() && !unlimitedStatus.hasFullAccess();

        // This issue requires premium if its subscription type is unlimited premium
        boolean issueRequiresPremium = subscriptionType == Title.SubscriptionType.UNLIMITED_PREMIUM;

        // Determine whether this title is an entitled title
        boolean isEntitled = titleId != null &&
                Property.getPreferences(NimApplication.getInstance()).getStringSet(
                        Property.ENTITLED_TITLE_IDS.name(), new HashSet<String>()).contains(Long.toString(titleId));

        // We *need* to show the premium upsell if the title requires premium
        boolean needToShowPremiumUpsell = issueRequiresPremium &&
                // Don't show premium upsell if we're an entitled title
                !isEntitled  &&
                // If device state knows we are premium or premium-cancelled, don't show any upsells
                purchaseType != PurchaseType.UNLIMITED_PREMIUM &&
                unlimitedStatus != UnlimitedStatus.PREMIUM_CANCELLED_ENTITLED;

        // send event for analytics if the user is selecting a title to open but its not an entitled title
        if (((isLimitedAccess && !isEntitled) || needToShowPremiumUpsell) && titleId != null) {
            // Locale.ENGLISH keeps the digits ASCII on any device locale; titleId 42 gives
            // {"titleId":42}.
            UserAnalytics.getInstance().sendEvent(UserAction.SELECT_UNENTITLED_TITLE,
                    String.format(Locale.ENGLISH, "{\"titleId\":%d}", titleId));
        }

        // Show smart upsell with limited access when the selected title isn't an entitled title.
        if (isLimitedAccess && !isBackButton && !isEntitled) {
            // Returns before the premium branch, so this call neither shows nor dismisses the
            // dialog.
            SubscribeUpsell.launchWithPlanAndThumbnail(context, null, thumbnailUrl);
            return true;
        }

        // *Only* if we need the premium upsell, we:
        if (needToShowPremiumUpsell && NetworkStateMonitor.isNetworkConnected()) {
            // kick off a background entitlements sync to verify our status
            LibraryService.updateEntitlements(context, true);

            // if there is an instance, determine if we need to dismiss
            UpsellDialog fragmentInstance = (UpsellDialog) context.getFragmentManager().findFragmentByTag(TAG_DIALOG_UPSELL);
            // When called from onResume or onPurchaseTypeChanged, this can be the calling dialog
            // itself.
            if (fragmentInstance != null) {
                Bundle args = fragmentInstance.getArguments();
                // The flag was stored as !isBasic, so equality means basic status has flipped
                // since the dialog was shown. A non-premium instance is replaced too.
                if (args.getBoolean(TAG_ARG_UPSELL_ALREADY_BASIC) == isBasic || !args.getBoolean(TAG_ARG_UPSELL_PREMIUM)) {
                    fragmentInstance.dismiss();
                    fragmentInstance = null;
                }
            }

            // show the premium upsell
            if (fragmentInstance == null) {
                UpsellDialog upsellDialog = new UpsellDialog();
                Bundle args = new Bundle();
                // Stores the inverse of isBasic; the check above and onCreateDialog both rely on
                // this.
                args.putBoolean(TAG_ARG_UPSELL_ALREADY_BASIC, !isBasic);
                args.putBoolean(TAG_ARG_UPSELL_PREMIUM, true);
                upsellDialog.setArguments(args);
                upsellDialog.show(context.getFragmentManager(), TAG_DIALOG_UPSELL);
            }

            // True even when an existing dialog was kept rather than replaced.
            return true;

        } else {
            // otherwise dismiss any upsell that is showing
            UpsellDialog upsellDialog = (UpsellDialog) context.getFragmentManager().findFragmentByTag(TAG_DIALOG_UPSELL);
            // Being offline also lands here, so losing the network closes a showing upsell and
            // returns false.
            if (upsellDialog != null) {
                upsellDialog.dismiss();
            }

            return false;
        }
    }

    /**
     * Re-checks the premium upsell on resume, to either keep it or dismiss it
     */
    @Override
    public void onResume() {
        // The re-check passes a null titleId and isBackButton true. This sends no analytics event
        // and launches no subscribe screen, but it does start an entitlements update while the
        // premium upsell is still needed.
        super.onResume();
        // Paired with unregister in onPause, so bus events reach this dialog only while it is
        // resumed.
        Events.register(this);

        // Grab arguments from original building of dialog
        Title.SubscriptionType subscriptionType = getArguments().getBoolean(TAG_ARG_UPSELL_PREMIUM) ? Title.SubscriptionType.UNLIMITED_PREMIUM : Title.SubscriptionType.UNLIMITED_BASIC;

        // Dismiss the dialog if necessary
        showUpsell(getActivity(), subscriptionType, null, true, null);
    }

    @Override
    public void onPause() {
        // Unregisters before super so no event arrives during the rest of the pause.
        Events.unregister(this);
        super.onPause();
    }

    @Override
    public Dialog onCreateDialog(Bundle save) {
        // True when the user was not basic at show time, because showUpsell stores !isBasic.
        boolean isAlreadyBasic = getArguments().getBoolean(TAG_ARG_UPSELL_ALREADY_BASIC);
        boolean isPremium = getArguments().getBoolean(TAG_ARG_UPSELL_PREMIUM);
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        if (isAlreadyBasic) {
            View view = LayoutInflater.from(builder.getContext()).inflate(R.layout.generic_dialog, null);
            ((TextView) view.findViewById(R.id.title)).setText(R.string.upsell_premium_title);
            ((TextView) view.findViewById(android.support.design.R.id.message)).setText(R.string.upsell_premium_message);

            builder.setView(view);
            builder.setPositiveButton(R.string.upsell_upgrade, continueClickListener);

        } else {
            View titleView = getActivity().getLayoutInflater().inflate(R.layout.dialog_upsell_title, null);
            ((TextView) titleView.findViewById(R.id.title)).setText(!isPremium ? R.string.upsell_unlimited_title : R.string.upsell_premium_title);
            builder.setView(titleView);
            builder.setPositiveButton(R.string.upsell_continue, continueClickListener);
        }

        builder.setNegativeButton(R.string.not_now, cancelClickListener);
        AlertDialog alertDialog = builder.create();
        // A touch outside cancels, which reaches onCancel and posts reason 1.
        alertDialog.setCanceledOnTouchOutside(true);
        return alertDialog;
    }

    /**
     * Delivered only between onResume and onPause. isBackButton is false here, so limited access
     * can launch the subscribe screen.
     */
    @Subscribe
    public void onPurchaseTypeChanged(PurchaseTypeChangedEvent event) {
        // Grab arguments from original building of dialog
        Title.SubscriptionType subscriptionType = getArguments().getBoolean(TAG_ARG_UPSELL_PREMIUM) ? Title.SubscriptionType.UNLIMITED_PREMIUM : Title.SubscriptionType.UNLIMITED_BASIC;

        // Dismiss the dialog if necessary
        showUpsell(getActivity(), subscriptionType, null, false, null);
    }

    /**
     * Covers back press and outside touch. Button clicks dismiss instead of cancelling, so reason
     * 1 is posted once per close.
     */
    @Override
    public void onCancel(DialogInterface dialog) {
        // Post dismiss event to the bus (1: cancel pressed)
        Events.postOnMainThread(new UpsellDismissEvent(1));
        super.onCancel(dialog);
    }
}

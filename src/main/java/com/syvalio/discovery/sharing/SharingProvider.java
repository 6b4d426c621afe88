/*
 * Maps installed share-target activities to a provider constant and builds the share Intent that
 * constant's app expects. A caller first resolves an ActivityInfo with fromActivityInfo, which
 * walks the constants in declaration order and returns the first whose matches accepts the
 * activity. The caller then calls createIntent on that constant. The base createIntent yields a
 * plain-text ACTION_SEND aimed at the exact activity; Facebook, Twitter and Evernote extend it,
 * while Pinterest and Email build their own Intent. Every provider's link comes from
 * buildContentUrl plus a per-provider src query value.
 */
package com.syvalio.discovery.sharing;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.text.TextUtils;

import com.google.common.collect.ImmutableList;
import com.syvalio.discovery.NimApplication;
import com.syvalio.discovery.NimEnv;
import com.syvalio.discovery.R;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import timber.log.Timber;

/**
 * Known share target apps on the device and how to build the share intent for each.
 *
 */

public enum SharingProvider
{
    /**
     * Two package names route to this constant, and both get the same link-only text.
     */
    FACEBOOK(ImmutableList.of(
            "com.facebook.katana",
            "com.amazon.unifiedsharefacebook"

    ))
    {
        @Override
        public final Intent createIntent(ActivityInfo activityInfo, Uri contentFile, String mainContentAssetId,
                                         String articleAssetId, String ccid, String title, String publicationName,
                                         String summary, String isQuestionable, String author, String imageUrl)
        {
            // Starts from the base intent, so the share goes straight to the resolved component as
            // text/plain.
            Intent sharingIntent = super.createIntent(activityInfo, contentFile, mainContentAssetId, articleAssetId,
                    ccid, title, publicationName, summary, isQuestionable, author, imageUrl);

            // Action text that will appear in the share dialog.
            String linkText = SharingProvider.buildContentUrl(articleAssetId, mainContentAssetId, ccid)
                    + "?src=AndroidShareFacebook";

            // Only the bare link is sent as text; title, summary and author are not put on this
            // intent.
            sharingIntent.putExtra(Intent.EXTRA_TEXT, linkText);

            return sharingIntent;
        }
    },
    TWITTER(ImmutableList.of(
            "com.twitter.android",
            "com.amazon.unifiedsharetwitter"
    ))
    {
        @Override
        public final Intent createIntent(ActivityInfo activityInfo, Uri contentFile, String mainContentAssetId,
                                         String articleAssetId, String ccid, String title, String publicationName,
                                         String summary, String isQuestionable, String author, String imageUrl)
        {
            Intent sharingIntent = super.createIntent(activityInfo, contentFile, mainContentAssetId, articleAssetId,
                    ccid, title, publicationName, summary, isQuestionable, author, imageUrl);

            // Action text that will appear in the share dialog.
            String contentUrl = SharingProvider.buildContentUrl(articleAssetId, mainContentAssetId, ccid)
                    + "?src=AndroidShareTwitter";

            // The link is substituted into a string resource template before being sent, so the
            // shared text is whatever that template builds around the URL.
            String sharerURL = NimApplication.getInstance().getString(R.string.template_twitter_asset, contentUrl);

            sharingIntent.putExtra(Intent.EXTRA_TEXT, sharerURL);

            return sharingIntent;
        }
    },
    PINTEREST(ImmutableList.of(
            "com.pinterest"
    ))
    {
        @Override
        public final Intent createIntent(ActivityInfo activityInfo, Uri contentFile, String mainContentAssetId,
                                         String articleAssetId, String ccid, String title, String publicationName,
                                         String summary, String isQuestionable, String author, String imageUrl)
        {
            // Unlike the text providers, this does not reuse the base intent: Pinterest receives a
            // web URL to view rather than ACTION_SEND extras.
            Intent sharingIntent;

            // Action text that will appear in the share dialog.
            String contentUrl = SharingProvider.buildContentUrl(articleAssetId, mainContentAssetId, ccid)
                    + "?src=AndroidSharePinterest";

            String pinterestUrl = null;

            try
            {
                // A null or empty author selects the template taking title and publication;
                // otherwise the one taking author, title and publication is used.
                String description = TextUtils.isEmpty(author)
                        ? NimApplication.getInstance().getString(R.string.template_share_pinterest_2, title, publicationName)
                        : NimApplication.getInstance().getString(R.string.template_share_pinterest, author, title, publicationName);

                // %s, %s, %s -> url, media, description
                pinterestUrl = String.format("https://www.pinterest.com/pin/create/button/?url=%s&media=%s&description=%s",
                        URLEncoder.encode(contentUrl, "UTF-8"),
                        URLEncoder.encode(imageUrl, "UTF-8"),
                        URLEncoder.encode(description, "UTF-8"));
            } catch (UnsupportedEncodingException e)
            {
                Timber.d(e);
            }

            sharingIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(pinterestUrl));
            // setPackage restricts resolution of the VIEW intent to the resolved app's package
            // rather than any handler of the URL.
            sharingIntent.setPackage(activityInfo.packageName);

            return sharingIntent;
        }
    },
    EVERNOTE(ImmutableList.of(
            "com.evernote"
    ))
    {
        @Override
        public final Intent createIntent(ActivityInfo activityInfo, Uri contentFile, String mainContentAssetId,
                                         String articleAssetId, String ccid, String title, String publicationName,
                                         String summary, String isQuestionable, String author, String imageUrl)
        {
            // Keeps the base component target, then overrides the action and the MIME type below.
            Intent sharingIntent = super.createIntent(activityInfo, contentFile, mainContentAssetId, articleAssetId,
                    ccid, title, publicationName, summary, isQuestionable, author, imageUrl);

            // Action text that will appear in the share dialog.
            String linkText = SharingProvider.buildContentUrl(articleAssetId, mainContentAssetId, ccid)
                    + "?src=AndroidShareEvernote";

            sharingIntent.setAction(Intent.ACTION_SEND);
            sharingIntent.putExtra(Intent.EXTRA_SUBJECT, NimApplication.getInstance().getString(R.string.template_share_evernote,
                    publicationName, title));
            sharingIntent.putExtra(Intent.EXTRA_TEXT, linkText);
            // The link goes both into EXTRA_TEXT and into a plain string key "SOURCE_URL", which
            // is not an Intent constant.
            sharingIntent.putExtra("SOURCE_URL", linkText);
            sharingIntent.putExtra(Intent.EXTRA_STREAM, contentFile);
            sharingIntent.setType("image/*");

            return sharingIntent;
        }
    },
    EMAIL(ImmutableList.of(
            "com.google.android.gm",
            "com.android.email",
            "com.htc.android.mail",
            "com.microsoft.office.outlook",
            "ru.mail.mailapp",
            "com.my.mail",
            "com.yahoo.mobile.client.android.mail",
            "de.gmx.mobile.android.mail",
            "com.samsung.android.email.composer"
    ))
    {
        @Override
        public final Intent createIntent(ActivityInfo activityInfo, Uri contentFile, String mainContentAssetId,
                                         String articleAssetId, String ccid, String title, String publicationName,
                                         String summary, String isQuestionable, String author, String imageUrl)
        {
            // Builds a fresh intent and sets only the package, not the component, so any matching
            // send activity inside that mail app can receive it.
            Intent sharingIntent = new Intent();
            sharingIntent.setAction(Intent.ACTION_SEND);
            sharingIntent.setType("text/html");
            sharingIntent.setPackage(activityInfo.packageName);

            sharingIntent.putExtra(Intent.EXTRA_STREAM, contentFile);
            sharingIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            sharingIntent.setFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

            // Subject is the title formatted into a template resource.
            sharingIntent.putExtra(Intent.EXTRA_SUBJECT, NimApplication.getInstance().getResources().getString(
                    R.string.template_share_subject, title));

            String emailFooter = NimApplication.getInstance().getResources().getString(
                    R.string.template_share_email_footer);

            String linkText = SharingProvider.buildContentUrl(articleAssetId, mainContentAssetId, ccid)
                    + "?src=AndroidShareEmail";

            // A null or empty author picks template_share_email (title, publication, link,
            // footer); otherwise template_share_email_2 puts the author first. This is the reverse
            // of the Pinterest pair, where the _2 template is the no-author one.
            sharingIntent.putExtra(Intent.EXTRA_TEXT, TextUtils.isEmpty(author)
                    ? NimApplication.getInstance().getResources().getString(
                    R.string.template_share_email, title, publicationName, linkText, emailFooter)
                    : NimApplication.getInstance().getResources().getString(
                    R.string.template_share_email_2, author, title, publicationName, linkText, emailFooter));


            // Grant the email client access to the attachment behind the content:// URI.
            if (NimEnv.isKindleBuild())
            {
                // On Kindle builds the application context also grants the target package read and
                // write access to contentFile directly, besides the flags on the intent.
                NimApplication.getInstance().grantUriPermission(activityInfo.packageName, contentFile,
                        Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            }

            return sharingIntent;
        }
    },

    /**
     * PRINT has no package names, so fromActivityInfo never returns it; its createIntent is the
     * base one.
     */
    PRINT(ImmutableList.of()),

    /**
     * COPY lists a package but overrides matches to return false, so fromActivityInfo never
     * returns it and the list has no effect on matching.
     */
    COPY(ImmutableList.of("com.google.android.apps.docs"))
    {
        @Override
        protected final boolean matches(ActivityInfo activityInfo)
        {
            return false;
        }
    },

    /**
     * OTHER likewise never matches; without a createIntent override it uses the base
     * component-targeted text intent.
     */
    OTHER(ImmutableList.of())
    {
        @Override
        protected final boolean matches(ActivityInfo activityInfo)
        {
            return false;
        }
    },

    ;

    /**
     * Package names that identify this provider; only the default matches reads them.
     */
    protected final ImmutableList<String> packageNames;

    SharingProvider(ImmutableList<String> packageNames)
    {
        this.packageNames = packageNames;
    }

    /**
     * Example: an activity in package com.twitter.android yields TWITTER. When no constant
     * matches, the result is null, which callers must handle before calling createIntent.
     */
    public static SharingProvider fromActivityInfo(ActivityInfo activityInfo)
    {
        for (SharingProvider type : SharingProvider.values())
        {
            if (type.matches(activityInfo)) return type;
        }

        return null;
    }

    /**
     * Base send intent with no target or extras; createIntent adds the component.
     */
    public static Intent createShareIntent()
    {
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_SEND);
        intent.setType("text/plain");

        return intent;
    }

    /**
     * Default for constants without an override (PRINT, COPY, OTHER): a text/plain ACTION_SEND
     * addressed to the exact activity. The content arguments are ignored here; overriding
     * constants add their extras after calling this.
     */
    public Intent createIntent(ActivityInfo activityInfo, Uri contentFile, String mainContentAssetId,
                               String articleAssetId, String ccid, String title, String publicationName,
                               String summary, String isQuestionable, String author, String imageUrl)
    {
        Intent shareIntent = SharingProvider.createShareIntent();

        // Package plus class name pins the intent to one activity rather than letting the system
        // choose among the package's activities.
        ComponentName componentName = new ComponentName(activityInfo.packageName, activityInfo.name);

        shareIntent.setComponent(componentName);

        return shareIntent;
    }

    protected boolean matches(ActivityInfo activityInfo)
    {
        // Exact string match on the package, so a package such as com.evernote.widget would not
        // match EVERNOTE.
        return packageNames.contains(activityInfo.packageName);
    }

    // Builds the public link to the shared content: /dl/content/{main}[/{article}[/ri/{ccid}]]
    private static String buildContentUrl(String articleAssetId, String mainContentAssetId, String ccid)
    {
        // The host comes from a string resource, so the link's domain follows the build's
        // resources; the scheme is fixed to http.
        String url = "http://" + NimApplication.getInstance().getString(R.string.asset_cdn_environment)
                + "/dl/content/" + mainContentAssetId;
        // Example: main m1, article a2, ccid c3 gives .../dl/content/m1/a2/ri/c3. With a null
        // article the ccid is dropped, giving .../dl/content/m1. A null main id is appended as the
        // text null.
        if (articleAssetId != null)
        {
            url = url + "/" + articleAssetId;
            if (ccid != null)
            {
                url = url + "/ri/" + ccid;
            }
        }
        return url;
    }
}

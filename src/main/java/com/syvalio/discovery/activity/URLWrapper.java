/*
 * Turns a deep-link Uri into a route code plus the ids that route carries. parse first tests the
 * legacy host form. Otherwise it builds a UriMatcher over every configured protocol, both without
 * and with each locale prefix, matches the Uri, and reads content, cover date, page, section,
 * collection or category values from fixed path-segment positions for the matched code. Failures
 * surface as ParseException, whose offset is the index of the failing path segment, not a
 * character index. Callers read the public fields after parse returns.
 */
package com.syvalio.discovery.activity;

import android.content.UriMatcher;
import android.net.Uri;
import android.text.TextUtils;

import com.syvalio.discovery.NimApplication;
import com.syvalio.discovery.R;
import com.syvalio.discovery.metrics.UserAction;
import com.syvalio.discovery.metrics.UserAnalytics;
import com.syvalio.discovery.utils.CoverDateFormatter;
import com.syvalio.discovery.utils.StringUtil;

import java.net.URL;
import java.text.ParseException;
import java.util.List;

public class URLWrapper {
    public String url;
    public URL parsedUrl;
    public String contentId;
    public String coverSortDate;
    public long categoryId;
    public String collectionId;
    public String sectionId;
    private String view;
    private String source;
    private String pageId;
    /**
     * Holds 17 for the legacy form, one of the codes registered in addRoutes, or the starting -1.
     */
    public int matchCode;

    public URLWrapper() {
        matchCode = -1;
    }

    public final URLWrapper parse(Uri uri) throws ParseException {
        boolean hasLocaleParam;
        String[] validLocales;
        UriMatcher matcher;

        this.url = uri.toString();

        try {
            // Legacy links need the legacy host and a first path segment of "uni"; any exception
            // here, such as one from an empty path, is swallowed and the Uri falls through to the
            // matcher.
            if (NimApplication.getInstance().getString(R.string.legacy_deep_link_host).equals(uri.getHost())) {
                if ("uni".equals(uri.getPathSegments().get(0))) {
                    this.matchCode = 17;
                    this.parsedUrl = new URL(this.url);
                }
            }
        } catch (Exception ex) {
            // Do nothing!
        }

        if (this.matchCode == -1) {

            String[] protocols = NimApplication.getInstance().getResources().getStringArray(R.array
                    .protocols_array);
            String[] locales = NimApplication.getInstance().getResources().getStringArray(R.array.locales_array);
            // -1 is the code returned for no match, which the check below turns into a
            // ParseException with offset 0.
            matcher = new UriMatcher(-1);

            // Each protocol string is passed as the UriMatcher authority, so it must equal the
            // Uri's host for a route to match.
            URLWrapper.addAllPrefixes(matcher, protocols, locales);

            for (String protocol : protocols) {
                URLWrapper.addRoutes(matcher, protocol, "");

                for (String local : locales) {
                    URLWrapper.addRoutes(matcher, protocol, local + "/");
                }
            }

            this.source = uri.getQueryParameter("src");
            this.view = uri.getQueryParameter("view");

            this.matchCode = matcher.match(uri);
            check(this.matchCode != -1, 0, this.url);

            List pathSegments = uri.getPathSegments();
            validLocales = locales;
            // A first segment equal to any configured locale shifts every later position by one.
            // Example: fr/dl/content/X/D/rd/P gives a base of 1, so contentId is segment 3 (X),
            // the cover date is segment 4 (D) and pageId is segment 6 (P).
            hasLocaleParam = hasLocalePrefix(validLocales, pathSegments) == 1;
            switch (this.matchCode) {
                case 2:
                    this.readContentId(pathSegments, hasLocaleParam ? 1 : 0);
                    break;
                case 3:
                    this.readContentId(pathSegments, hasLocaleParam ? 1 : 0);
                    check(!TextUtils.isEmpty(this.contentId), (hasLocaleParam ? 1 : 0) + 2, this
                            .url);
                    // Segment base+3 is the cover date; it must be non-empty and accepted by
                    // CoverDateFormatter.
                    this.coverSortDate = (String) pathSegments.get((hasLocaleParam ? 1 : 0) + 3);
                    this.validateCoverDate(this.coverSortDate);
                    break;
                case 4:
                    this.readContentId(pathSegments, hasLocaleParam ? 1 : 0);
                    this.coverSortDate = (String) pathSegments.get((hasLocaleParam ? 1 : 0) + 3);
                    this.pageId = (String) pathSegments.get((hasLocaleParam ? 1 : 0) + 5);
                    this.validateCoverDate(this.coverSortDate);
                    check(!TextUtils.isEmpty(this.pageId), (hasLocaleParam ? 1 : 0) + 5, this
                            .url);
                    break;
                case 5:
                    this.readContentId(pathSegments, hasLocaleParam ? 1 : 0);
                    this.coverSortDate = (String) pathSegments.get((hasLocaleParam ? 1 : 0) + 3);
                    // For the ri route the section id sits where the rd route keeps the page id,
                    // at base+5.
                    this.sectionId = (String) pathSegments.get((hasLocaleParam ? 1 : 0) + 5);
                    this.validateCoverDate(this.coverSortDate);
                    check(!TextUtils.isEmpty(this.sectionId), (hasLocaleParam ? 1 : 0) + 5, this
                            .url);
                    break;
                case 6:
                    this.readContentId(pathSegments, hasLocaleParam ? 1 : 0);
                    this.coverSortDate = (String) pathSegments.get((hasLocaleParam ? 1 : 0) + 3);
                    this.pageId = (String) pathSegments.get((hasLocaleParam ? 1 : 0) + 5);
                    // Both page (base+5) and section (base+6) are required; a failure of either
                    // reports offset base+5.
                    this.sectionId = (String) pathSegments.get((hasLocaleParam ? 1 : 0) + 6);
                    this.validateCoverDate(this.coverSortDate);
                    check(!TextUtils.isEmpty(this.sectionId) && !TextUtils.isEmpty(this
                            .pageId), (hasLocaleParam ? 1 : 0) + 5, this.url);
                    break;
                // Codes 7 and 10 to 16 carry no ids; only matchCode and the src and view query
                // values are set.
                case 7:
                    break;
                case 8: {
                    // The collection id is taken as-is from base+2, without an emptiness check.
                    this.collectionId = (String) pathSegments.get((hasLocaleParam ? 1 : 0) + 2);
                    break;
                }
                case 9: {
                    try {
                        // A non-numeric category segment becomes a ParseException with offset 2,
                        // whatever the locale shift.
                        this.categoryId = Long.parseLong((String) pathSegments.get((hasLocaleParam ? 1
                                : 0) + 2));
                        break;
                    } catch (NumberFormatException e) {
                        throw new ParseException("categoryId invalid " + this.url, 2);
                    }
                }
                case 10:
                case 11:
                case 12:
                case 13: {
                    break;
                }
                case 14:
                    break;
                case 16:
                    break;
                default:
                    // Rejects any code that has no case of its own.
                    check(false, 0, this.url);
                    break;
            }
        }

        return this;
    }

    /**
     * Registers the route set from addRoutes for every protocol, once without a prefix and once
     * per locale prefix.
     */
    private static void addAllPrefixes(UriMatcher matcher, String[] protocols, String[] locales) {
        for (String protocol : protocols) {
            URLWrapper.addRoutes(matcher, protocol, "");

            for (String local : locales) {
                URLWrapper.addRoutes(matcher, protocol, local + "/");
            }
        }
    }

    private static void addRoutes(UriMatcher matcher, String protocol, String locale) {
        matcher.addURI(protocol, locale + "dl/content/*", 2);
        matcher.addURI(protocol, locale + "dl/content/*/*", 3);
        matcher.addURI(protocol, locale + "dl/content/*/*/rd/*", 4);
        matcher.addURI(protocol, locale + "dl/content/*/*/ri/*", 5);
        matcher.addURI(protocol, locale + "dl/content/*/*/rd/*/*", 6);
        matcher.addURI(protocol, locale + "dl/content", 7);
        matcher.addURI(protocol, locale + "dl/collection/*", 8);
        matcher.addURI(protocol, locale + "dl/category/*", 9);
        matcher.addURI(protocol, locale + "dl/view/highlights", 10);
        matcher.addURI(protocol, locale + "dl/view/favorites", 11);
        matcher.addURI(protocol, locale + "dl/view/usercollections", 12);
        matcher.addURI(protocol, locale + "dl/view/downloads", 13);
        matcher.addURI(protocol, locale + "dl/view/settings", 14);
        matcher.addURI(protocol, locale + "dl/view/signin", 16);
    }

    private static int hasLocalePrefix(String[] locales, List<String> segments) {
        for (String locale : locales) {
            // Reads the first segment without a size check; parse calls this only after a
            // successful match, and every registered route has segments.
            if (!locale.equals(segments.get(0))) {
                continue;
            }

            return 1;
        }

        return 0;
    }

    private void readContentId(List<String> segments, int hasLocaleParam) throws ParseException {
        // Segment base+2 follows dl and content in every content route.
        this.contentId = segments.get(hasLocaleParam + 2);
        check(!TextUtils.isEmpty(this.contentId), hasLocaleParam + 2, this.url);
    }

    private static void check(boolean valid, int offset, String value) throws ParseException {
        if (!valid) {
            // The failing segment index becomes the exception's error offset and the full URL its
            // message.
            throw new ParseException(value, offset);
        }
    }

    private void validateCoverDate(String date) throws ParseException {
        if (TextUtils.isEmpty(date)) {
            throw new ParseException("coverSortDate invalid " + this.url, 0);
        }
        // An empty string and a date that CoverDateFormatter can't parse are both rejected with
        // offset 0.
        if (CoverDateFormatter.parseDate(date) == null) {
            throw new ParseException("coverSortDate invalid " + this.url, 0);
        }
    }

    public static void logLinkError(String value) {
        // Values over 2000 characters are cut before being sent to analytics.
        value = StringUtil.truncate(value, 2000);

        UserAnalytics.getInstance().trackLinkEvent(UserAction.LINK_ERROR, value);
    }

    public static void logDeepLinkOpen(String value) {
        value = StringUtil.truncate(value, 2000);

        UserAnalytics.getInstance().trackLinkEvent(UserAction.DEEP_LINK_OPEN, value);
    }
}

/*
 * Lists each tracked user action and binds it to the MetricType whose parseData reads that
 * action's stored row; actions declared without an argument get SIMPLE, which attaches no data.
 * Several actions share one type, such as the reader taps and audio and video starts that all use
 * PAGE_EVENT. Two static helpers build a quoted list of all action names and map a section value
 * to one of two section names.
 */
package com.syvalio.discovery.metrics;

public enum UserAction implements Action {
    APP_OPEN(MetricType.DEVICE_INFO),
    APP_EXIT,
    APP_SLEEP,
    APP_BACKGROUND,
    ISSUE_DOWNLOAD_START,
    ISSUE_EXPLICIT_DOWNLOAD(MetricType.ISSUE_EVENT),
    ISSUE_EXPLICIT_DOWNLOAD_PAUSE(MetricType.ISSUE_EVENT),
    ISSUE_EXPLICIT_DOWNLOAD_DELETE(MetricType.ISSUE_EVENT),
    ISSUE_OPEN_TIME,
    ISSUE_OPEN(MetricType.ISSUE_AUTH_EVENT),
    ISSUE_CLOSE(MetricType.ISSUE_DWELL_EVENT),
    ISSUE_DOWNLOAD_TYPE(MetricType.ISSUE_EVENT),
    SETTINGS_OPEN,
    SETTINGS_CLOSE,
    STORAGE_SETTINGS_OPEN,
    STORAGE_SETTINGS_CLOSE,
    STORAGE_CLEAR_ALL(MetricType.COUNTER),
    STORAGE_CLEAR_READ(MetricType.COUNTER),
    STORAGE_CLEAR_WEEK(MetricType.COUNTER),
    STORAGE_CLEAR_MONTH(MetricType.COUNTER),
    STORAGE_CLEAR_CONFIRM,
    STORAGE_CLEAR_CANCEL,
    AUTODL_SETTINGS_SAVE(MetricType.AUTODOWNLOAD_EVENT),
    HELP_OPEN,
    HELP_CLOSED,
    LIBRARY_SYNC,
    LIBRARY_OPEN_STOREFRONT,
    LIBRARY_ADD(MetricType.LIBRARY_ADD_EVENT),
    SELECT_UNENTITLED_TITLE(MetricType.TITLE_EVENT),
    PICKER_SORTED(MetricType.LABEL_EVENT),
    LOGIN(MetricType.LABEL_EVENT),
    LOGOUT,
    LOGIN_FAIL,
    LOGIN_CANCEL,
    LOGIN_FORGOT,
    LOGIN_LAUNCHER_BUTTON,
    LOGIN_LAUNCHER_MENU,
    LOGIN_GOTO_SIGNUP,
    READER_CHROME_SHOW,
    READER_CHROME_HIDE,
    READER_VIEW_INDEX(MetricType.PAGE_EVENT),
    READER_CLOSE_INDEX,
    READER_INDEX_SELECT,
    READER_AUDIO_START(MetricType.PAGE_EVENT),
    READER_VIDEO_START(MetricType.PAGE_EVENT),
    READER_TAP_PAGE_RIGHT(MetricType.PAGE_EVENT),
    READER_TAP_PAGE_LEFT(MetricType.PAGE_EVENT),
    NETWORK_START_MOBILE,
    UPDATE_ACCEPT,
    LINK_ERROR(MetricType.DEEP_LINK_EVENT),
    DEEP_LINK_OPEN(MetricType.DEEP_LINK_EVENT),
    UPDATE_CANCEL,
    NAVIGATION_MENU_CLICK(MetricType.LABEL_EVENT),
    INITIAL_PICKER_TITLES(MetricType.LABEL_EVENT),

    FAVORITE_ADD(MetricType.FAVORITE_EVENT),
    FAVORITE_DELETE(MetricType.FAVORITE_EVENT),
    ON_CLICK_WHEEL,
    ON_RELEASE_WHEEL(MetricType.ISSUE_EVENT),
    ON_CLICK_SCRUBBER,
    ON_RELEASE_SCRUBBER(MetricType.ISSUE_EVENT),
    ON_CLICK_CAROUSEL,
    ON_RELEASE_CAROUSEL(MetricType.ISSUE_EVENT),

    ALL_SORT_FILTER(MetricType.LABEL_EVENT),
    FAVORITES_SORT_FILTER(MetricType.LABEL_EVENT),
    DOWNLOAD_SORT_FILTER(MetricType.LABEL_EVENT),
    HOMESCREEN_DEFAULT(MetricType.LABEL_EVENT),

    AUTODOWNLOAD_PUSH_QUEUE,
    AUTODOWNLOAD_PUSH_FINISH,
    DOWNLOAD_PERFORMANCE,
    PUSH_RECEIVED,

    //ARTICLE TEMPLATES
    ARTICLE_OPEN,
    ARTICLE_OPEN_TIME,
    ARTICLE_CLOSE,
    SELECT_PRESENTATION_CLASS(MetricType.LABEL_EVENT),
    ARTICLE_CTAPAGE_CLICK,
    ARTICLE_CHROME_CLICK,
    ARTICLE_READING_ACTION,
    ARTICLE_CTAPAGE,

    //USER COLLECTIONS
    COLLECTION_ITEM_ADDED,
    COLLECTION_ITEM_REMOVED,
    COLLECTION_CREATED,
    COLLECTION_DELETED,
    COLLECTION_OPEN,
    MY_COLLECTIONS_SORT_FILTER,
    IN_COLLECTION_SORT_FILTER,
    NETWORK_CHANGE,

    REFER_FRIEND_VIEW,
    REFER_FRIEND_SHARE_INTENT,
    REFER_FRIEND_SHARE_COMPLETION,
    START_PLAN_CLICK(MetricType.LABEL_EVENT),


    TAP_QUERY,
    SEARCH_QUERY,
    LOGIN_INTENT,
    LOGIN_SUCCESS,
    LINK_SUCCESS,
    IN_APP_ACCOUNT_CREATE_SUCCESS,
    SETTINGS_CONNECT_SUCCESS,
    SETTINGS_DISCONNECT_SUCCESS,

    FACEBOOK_SIGNUP,
    FACEBOOK_LOGIN,
    FACEBOOK_ACOOUNT_CREATE,
    FACEBOOK_CONNECT,
    FACEBOOK_CONNECT_CLICK,
    FACEBOOK_CONNECT_SUCCESS,
    FACEBOOK_DISCONNECT,

    PRINT_PAGE(MetricType.PAGE_EVENT),
    SHARE_INTENT(MetricType.LABEL_EVENT),
    SHARE_STORY(MetricType.ITEM_EVENT);

    /**
     * Fixed per constant when the enum is created and never reassigned.
     */
    public final MetricType metricType;

    /**
     * Constructor defaults to {@link MetricType#SIMPLE}
     */
    private UserAction() {
        this.metricType = MetricType.SIMPLE;
    }

    private UserAction(final MetricType metricType) {
        this.metricType = metricType;
    }

    /**
     * Builds the names in declaration order, such as ('APP_OPEN','APP_EXIT',...,'SHARE_STORY'):
     * each name is followed by a comma, and the last comma is then replaced by the closing
     * parenthesis.
     */
    public static String allActionNames() {
        StringBuilder sb = new StringBuilder("(");
        for (UserAction ua : UserAction.values()) {
            sb.append("'" + ua.name() + "',");
        }
        sb.replace(sb.length() - 1, sb.length(), ")");
        return sb.toString();
    }

    /**
     * Only the exact, case-sensitive string HIGHLIGHTS maps to itself; any other value, lowercase
     * highlights included, yields FAVORITE, and a null value throws NullPointerException because
     * equals is called on it.
     */
    public static String getSectionName(String value) {
        if (value.equals("HIGHLIGHTS")) {
            return "HIGHLIGHTS";
        } else {
            return "FAVORITE";
        }
    }

}

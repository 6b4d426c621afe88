/*
 * Enumerates the app's internal intent actions and builds Android intents for them. Each
 * constant's action string is built in the constructor, and the static block then registers it in
 * a lookup map so that fromAction can turn a received action back into its constant. Constants
 * that override the one-argument createIntent aim an explicit intent at the service that handles
 * them. The others get null from that form and must use the no-argument or two-argument form.
 */
package com.syvalio.discovery;

import android.content.Context;
import android.content.Intent;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.syvalio.discovery.service.LibraryService;
import com.syvalio.discovery.service.download.ArchiveDownloadService;
import com.syvalio.discovery.service.issue.IssuePreparationService;
import com.syvalio.discovery.service.notification.CleanupEntitlementNotificationIntentService;

import java.util.HashMap;
import java.util.Map;

/**
 * Internal actions. Each constant's action string is "com.syvalio.discovery." plus its name (e.g.
 * "com.syvalio.discovery.UPDATE"), and fromAction maps that string back to the constant.
 */
public enum NIMIntent {
    UPDATE,
    UPDATE_DOWNLOAD,
    INSTALL,
    POST_INSTALL,
    /**
     * Both READ overloads use the platform view action instead of the built action string, so
     * fromAction returns null, not READ, for the action of any intent they create.
     */
    READ {
        @Override public @NonNull Intent createIntent() {
            return new Intent(Intent.ACTION_VIEW);
        }

        @Override public @NonNull Intent createIntent(@NonNull Context context, @NonNull Class<?> route) {
            return new Intent(Intent.ACTION_VIEW, null, context, route);
        }
    },
    /**
     * ISSUE_DOWNLOAD through ARTICLE_STORAGE_SCRUB all target IssuePreparationService, each with
     * its own action string.
     */
    ISSUE_DOWNLOAD {
        @Override public Intent createIntent(@NonNull final Context context) {
            return createIntent(context, IssuePreparationService.class);
        }
    },
    ARCHIVE_DOWNLOAD {
        @Override public Intent createIntent(@NonNull final Context context) {
            return createIntent(context, IssuePreparationService.class);
        }
    },
    ISSUE_CANCEL {
        @Override public Intent createIntent(@NonNull final Context context) {
            return createIntent(context, IssuePreparationService.class);
        }
    },
    STORAGE_SCRUB {
        @Override public Intent createIntent(@NonNull final Context context) {
            return createIntent(context, IssuePreparationService.class);
        }
    },
    ARTICLE_STORAGE_SCRUB {
        @Override public Intent createIntent(@NonNull final Context context) {
            return createIntent(context, IssuePreparationService.class);
        }
    },
    /**
     * Unlike every other override, this intent names the component only and carries no action.
     */
    DOWNLOAD_SERVICE {
        @Override public Intent createIntent(@NonNull final Context context) {
            return new Intent(context, ArchiveDownloadService.class);
        }
    },
    /**
     * UPDATE_ENTITLEMENTS, SINGLE_LIBRARY_REQUEST and HANDLE_LIBRARY_REQUEST all target
     * LibraryService, each with its own action.
     */
    UPDATE_ENTITLEMENTS {
        @Override public Intent createIntent(@NonNull final Context context) {
            return createIntent(context, LibraryService.class);
        }
    },
    SINGLE_LIBRARY_REQUEST {
        @Override public Intent createIntent(@NonNull final Context context) {
            return createIntent(context, LibraryService.class);
        }
    },
    HANDLE_LIBRARY_REQUEST {
        @Override public Intent createIntent(@NonNull final Context context) {
            return createIntent(context, LibraryService.class);
        }
    },
    CLEANUP_ENTITLEMENT_NOTIFICATIONS {
        @Override public Intent createIntent(@NonNull final Context context) {
            return createIntent(context, CleanupEntitlementNotificationIntentService.class);
        }
    };

    private final String string;
    private static final Map<String, NIMIntent> intentsByAction = new HashMap<>();

    static {
        // Registration happens here and not in the constructor because enum constants are built
        // before the map field is initialized, so the map would still be null inside the
        // constructor.
        for (NIMIntent NIMIntent : values()) {
            NIMIntent.intentsByAction.put(NIMIntent.string, NIMIntent);
        }
    }

    NIMIntent() {
        this.string = "com.syvalio.discovery." + name();
    }

    public @NonNull Intent createIntent() {
        return new Intent(this.string);
    }

    /**
     * This is the fallback for constants with no override, so UPDATE, INSTALL, READ and the other
     * plain constants get null from it.
     */
    public @Nullable Intent createIntent(@NonNull final Context context) {
        return null;
    }

    public @NonNull Intent createIntent(@NonNull final Context context, @NonNull final Class<?> route) {
        return new Intent(this.string, null, context, route);
    }

    /**
     * Returns null for any string the constructor did not build, including null itself, because
     * the map has no null key.
     */
    public static NIMIntent fromAction(String action) {
        return intentsByAction.get(action);
    }
}

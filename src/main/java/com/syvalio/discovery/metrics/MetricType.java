/*
 * Each constant turns one row of the user event table, read through a Cursor already positioned on
 * it, into the typed data attached to an Event. parseEvent is the entry point: a row whose
 * ext_text column holds the marker transparentEventData has its label parsed as JSON, and any
 * other row goes to the constant's own parseData. The overrides read the label, scalar, ext_one,
 * ext_two and ext_text columns as their type needs, set event.data, and return the same Event they
 * were given. Several types also turn the label into a title id by running a content provider
 * query through queryIssueId.
 */
package com.syvalio.discovery.metrics;

import android.database.Cursor;
import android.text.TextUtils;

import com.google.common.base.Splitter;
import com.syvalio.discovery.NimApplication;
import com.syvalio.discovery.content.model.PresentationClass;
import com.syvalio.discovery.db.MetricsDatabase;
import com.syvalio.discovery.provider.IssueContract;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

public enum MetricType {
    SIMPLE {
        @Override
        public final Event parseData(final Cursor c, final Event event) {
            // Nothing is read from the cursor, so the event keeps whatever data it already had.
            return event;
        }
    },

    COUNTER {
        @Override
        public final Event parseData(final Cursor c, final Event event) {
            // For this type the scalar column holds the count.
            long counterValue = c.getLong(c.getColumnIndex(MetricsDatabase.UserEvent.scalar.name()));
            event.data = new CounterData(counterValue);

            return event;
        }
    },
    /**
     * An Event that contains only a String label.
     */
    LABEL_EVENT {
        @Override
        public final Event parseData(final Cursor c, final Event event) {
            String label = c.getString(c.getColumnIndex(MetricsDatabase.UserEvent.label.name()));
            event.data = new LabelData(label);

            return event;
        }
    },
    /**
     * An Event that contains a String label and extended text.
     */
    LABELED_DATA_EVENT {
        @Override
        public final Event parseData(final Cursor c, final Event event) {
            String label = c.getString(c.getColumnIndex(MetricsDatabase.UserEvent.label.name()));
            String extText = c.getString(c.getColumnIndex(MetricsDatabase.UserEvent.ext_text.name()));
            event.data = new LabeledTextData(label, extText);

            return event;
        }
    },
    TITLE_EVENT {
        @Override
        public final Event parseData(final Cursor c, final Event event) {
            String labelValue = c.getString(c.getColumnIndex(MetricsDatabase.UserEvent.label.name()));

            long titleId = 0L;
            try {
                // A label that is not a decimal long, or is null, makes parseLong throw a
                // NumberFormatException; the error is logged and the title id stays 0, so data is
                // still attached.
                titleId = Long.parseLong(labelValue);
            } catch (final NumberFormatException e) {
                Timber.e(e, String.format("Invalid analytic %s : %s", event.action.name(), e.getMessage()));
            }
            event.data = new TitleEventData(titleId);

            return event;
        }
    },
    ISSUE_EVENT {
        @Override
        public final Event parseData(final Cursor c, final Event event) {
            String labelValue;
            try {
                labelValue = c.getString(c.getColumnIndex(MetricsDatabase.UserEvent.label.name()));
            } catch (final NumberFormatException e) {
                Timber.e(e, String.format("Invalid analytic %s : %s", event.action.name(), e.getMessage()));
                labelValue = null;
            }
            // The label serves both as the issue publication code kept in the data and as the key
            // for looking up the title id, which is 0 when no issue matches.
            event.data = new IssueEventData(queryIssueId(labelValue), labelValue);

            return event;
        }
    },
    ISSUE_AUTH_EVENT {
        @Override
        public final Event parseData(final Cursor c, final Event event) {
            // These defaults are what the data gets for each value not reached before a failure,
            // because all reads share one try block.
            String labelValue = null;
            long titleId = 0L;
            String openFrom = null;
            PresentationClass presentationClass = null;
            try {
                labelValue = c.getString(c.getColumnIndex(MetricsDatabase.UserEvent.label.name()));
                titleId = c.getLong(c.getColumnIndex(MetricsDatabase.UserEvent.scalar.name()));

                String openInfo = c.getString(c.getColumnIndex(MetricsDatabase.UserEvent.ext_text.name()));
                // ext_text is split on single spaces: token 0 is not used, token 1 is the
                // open-from text and token 2 a PresentationClass constant name, so a b C gives
                // openFrom b and PresentationClass.valueOf of C. Two adjacent spaces give an empty
                // token, which the isEmpty check skips for token 2.
                List<String> params = Splitter.on(' ').splitToList(openInfo);
                if (params.size() > 1) {
                    openFrom = params.get(1);
                }
                if (params.size() > 2 && !TextUtils.isEmpty(params.get(2))) {
                    // An unknown name throws IllegalArgumentException, caught below, which leaves
                    // presentationClass null while the label, title id and openFrom already read
                    // are kept.
                    presentationClass = PresentationClass.valueOf(params.get(2));
                }

            }  catch (final Exception e) {
                // Any failure, such as a null ext_text that the splitter rejects or an unknown
                // class name, is logged and the data is still built from what was read before it.
                Timber.e(e, String.format("Invalid analytic %s : %s", event.action.name(), e.getMessage()));
            }
            event.data = new IssueAuthData(titleId, labelValue, presentationClass, openFrom);

            return event;
        }
    },
    ISSUE_DWELL_EVENT {
        @Override
        public final Event parseData(final Cursor c, final Event event) {
            String info = null;
            long titleId = 0L;
            long totalTime = 0L;
            String openFrom = null;
            PresentationClass presentationClass = null;
            try {
                info = c.getString(c.getColumnIndex(MetricsDatabase.UserEvent.label.name()));
                titleId = c.getLong(c.getColumnIndex(MetricsDatabase.UserEvent.scalar.name()));
                // ext_one holds the total dwell time; the open info in ext_text is then parsed the
                // same way as for ISSUE_AUTH_EVENT.
                totalTime = c.getLong(c.getColumnIndex(MetricsDatabase.UserEvent.ext_one.name()));

                String openInfo = c.getString(c.getColumnIndex(MetricsDatabase.UserEvent.ext_text.name()));
                List<String> params = Splitter.on(' ').splitToList(openInfo);
                if (params.size() > 1) {
                    openFrom = params.get(1);
                }
                if (params.size() > 2 && !TextUtils.isEmpty(params.get(2))) {
                    presentationClass = PresentationClass.valueOf(params.get(2));
                }
            } catch (final Exception e) {
                Timber.e(e, String.format("Invalid analytic %s : %s", event.action.name(), e.getMessage()));
            }
            event.data = new IssueDwellData(titleId, info, presentationClass, totalTime, openFrom);

            return event;
        }
    },
    PAGE_EVENT {
        @Override
        public final Event parseData(final Cursor c, final Event event) {
            String labelValue;
            try {
                labelValue = c.getString(c.getColumnIndex(MetricsDatabase.UserEvent.label.name()));
            } catch (final NumberFormatException e) {
                Timber.e(e, String.format("Invalid analytic %s : %s", event.action.name(), e.getMessage()));
                labelValue = null;
            }
            // The page number comes from scalar and the orientation from ext_two.
            long pageNumber = c.getLong(c.getColumnIndex(MetricsDatabase.UserEvent.scalar.name()));
            long orientation = c.getLong(c.getColumnIndex(MetricsDatabase.UserEvent.ext_two.name()));
            event.data = new PageEventData(queryIssueId(labelValue), labelValue, pageNumber, orientation);

            return event;
        }
    },
    DEVICE_INFO {
        @Override
        public final Event parseData(final Cursor c, final Event event) {
            // The device data is built without reading the row.
            event.data = new DeviceInfo();

            return event;
        }
    },

    DOWNLOAD_EVENT {
        @Override
        public final Event parseData(final Cursor c, final Event event) {
            String labelValue;
            try {
                labelValue = c.getString(c.getColumnIndex(MetricsDatabase.UserEvent.label.name()));
            } catch (final NumberFormatException e) {
                Timber.e(e, String.format("Invalid analytic %s : %s", event.action.name(), e.getMessage()));
                labelValue = null;
            }
            String textExt = c.getString(c.getColumnIndex(MetricsDatabase.UserEvent.ext_text.name()));
            // ext_text is passed through unparsed.
            event.data = new DownloadEventData(queryIssueId(labelValue), labelValue, textExt);

            return event;
        }
    },
    DEEP_LINK_EVENT {
        @Override
        public final Event parseData(final Cursor c, final Event event) {
            String labelValue = c.getString(c.getColumnIndex(MetricsDatabase.UserEvent.label.name()));
            event.data = new LinkEventData(labelValue);

            return event;
        }
    },

    LIBRARY_ADD_EVENT {
        @Override
        public final Event parseData(final Cursor c, final Event event) {
            try {
                // The label is parsed before ext_text is read, so a non-numeric or null label
                // skips the rest and leaves event.data as it was instead of setting it.
                long titleId = Long.valueOf(c.getString(c.getColumnIndex(MetricsDatabase.UserEvent.label.name())));
                String res = c.getString(c.getColumnIndex(MetricsDatabase.UserEvent.ext_text.name()));
                event.data = new LibraryAddEventData(titleId, res);
            } catch (final NumberFormatException e) {
                Timber.e(e, String.format("Invalid analytic %s : %s", event.action.name(), e.getMessage()));
            }

            return event;
        }
    },
    FAVORITE_EVENT {
        @Override
        public final Event parseData(final Cursor c, final Event event) {
            String labelValue;
            try {
                labelValue = c.getString(c.getColumnIndex(MetricsDatabase.UserEvent.label.name()));
            } catch (final NumberFormatException e) {
                Timber.e(e, String.format("Invalid analytic %s : %s", event.action.name(), e.getMessage()));
                labelValue = null;
            }
            String textExt = c.getString(c.getColumnIndex(MetricsDatabase.UserEvent.ext_text.name()));
            event.data = new FavoriteEventData(queryIssueId(labelValue), labelValue, textExt);

            return event;
        }
    },
    AUTODOWNLOAD_EVENT {
        @Override
        public final Event parseData(final Cursor c, final Event event) {
            String labelValue = c.getString(c.getColumnIndex(MetricsDatabase.UserEvent.label.name()));
            String textExt = c.getString(c.getColumnIndex(MetricsDatabase.UserEvent.ext_text.name()));
            // Enum.valueOf throws for a null or unknown ext_text, and nothing here catches it, so
            // the exception reaches whoever called parseEvent.
            event.data = new AutoDownloadEventData(labelValue,
                    AutoDownloadEventData.From.valueOf(textExt));

            return event;
        }
    },
    ITEM_EVENT {
        @Override
        final Event parseData(final Cursor c, final Event event) {
            // Like SIMPLE, this leaves event.data untouched.
            return event;
        }
    };
    /**
     * Returns the titleId of the first row the issue provider gives for this publication code, or
     * 0 when the query returns no cursor or no rows. Each call runs one content provider query on
     * the calling thread and closes any cursor it received.
     */
    public static long queryIssueId(final String issuePublicationCode) {
        long titleId = 0l;
        Cursor issueCursor = NimApplication.getInstance()
                .getContentResolver()
                .query(
                        IssueContract.issueUri(issuePublicationCode),
                        new String[]{IssueContract.Issue.titleId}, null, null, null);
        if (issueCursor != null && issueCursor.moveToFirst()) {
            titleId = issueCursor
                    .getLong(issueCursor.getColumnIndex(IssueContract.Issue.titleId));
        }
        if (issueCursor != null) {
            issueCursor.close();
        }

        return titleId;
    }

    /**
     * Reads the EventData of this type from the Event Cursor into the Event.
     */
    abstract Event parseData(final Cursor c, final Event event);

    /**
     * Fills the Event with EventData read from the Event Cursor data.
     */
    public final Event parseEvent(final Cursor c, final Event event) {
        // The marker check comes before the constant's own type, so a row of any action can carry
        // raw JSON in its label.
        if ("transparentEventData".equals(c.getString(c
                .getColumnIndex(MetricsDatabase.UserEvent.ext_text.name())))) {
            final String label = c.getString(c.getColumnIndex(MetricsDatabase.UserEvent.label.name()));
            if (TextUtils.isEmpty(label)) {
                // An empty or null label returns the event with its data untouched.
                return event;
            }
            try {
                final JSONObject json = new JSONObject(label);
                final TransparentEventData data = new TransparentEventData();
                data.json = json;
                event.data = data;
            } catch (final JSONException e) {
                // Not valid JSON; skip.
                Timber.d(e);
            }
        } else {
            // The return value is not needed because parseData fills and returns this same Event
            // instance.
            parseData(c, event);
        }

        return event;
    }
}

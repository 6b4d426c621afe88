/*
 * Opening of an issue in the reader, optionally pointing at an article, a section and a key, or at
 * a navTo target. Three static factories fill disjoint subsets of the optional strings through one
 * private constructor and leave the rest null. The four strings are parceled after the container
 * in a fixed order. Read time is sent as a storage event with the issue id, the current network
 * type and the downloaded size.
 */
package com.syvalio.discovery.activity.reader.open;

import android.content.Intent;
import android.os.Parcel;
import android.os.Parcelable;

import com.syvalio.discovery.content.model.PresentationClass;
import com.syvalio.discovery.metrics.OpenFrom;
import com.syvalio.discovery.metrics.UserAction;
import com.syvalio.discovery.metrics.UserAnalytics;
import com.syvalio.discovery.model.Issue;
import com.syvalio.discovery.service.download.NetworkType;
import com.syvalio.discovery.utils.NetworkStateMonitor;

public class IssueOpeningDefinition extends AbsContainerOpeningDefinition {
    public final String articleRiUuid;
    public final String sectionId;
    public final String issueKey;
    public final String navTo;

    /**
     * Leaves intent and navTo null; riUuid is stored as articleRiUuid and key as issueKey.
     */
    public static IssueOpeningDefinition forIssueWithInfo(
            Issue issue,
            OpenFrom openFrom,
            String riUuid,
            String sectionId,
            String key
    ) {
        return new IssueOpeningDefinition(issue, openFrom, null, riUuid, sectionId, key, null);
    }

    /**
     * Only navTo is set; intent and the article, section and key fields stay null.
     */
    public static IssueOpeningDefinition forIssueWithNavTo(
            Issue issue,
            OpenFrom openFrom,
            String navTo
    ) {
        return new IssueOpeningDefinition(issue, openFrom, null, null, null, null, navTo);
    }

    /**
     * Carries the launching intent; every optional string is null.
     */
    public static IssueOpeningDefinition forIssueWithIntent(
            Issue issue,
            OpenFrom openFrom,
            Intent intent) {
        return new IssueOpeningDefinition(issue, openFrom, intent, null, null, null, null);
    }

    private IssueOpeningDefinition(
            Issue issue,
            OpenFrom openFrom,
            Intent intent,
            String riUuid,
            String sectionId,
            String key,
            String navTo
    ) {
        super(openFrom, intent, issue);
        this.articleRiUuid = riUuid;
        this.sectionId = sectionId;
        this.issueKey = key;
        this.navTo = navTo;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        super.writeToParcel(out, flags);
        // The order articleRiUuid, sectionId, issueKey, navTo must match the reads in the parcel
        // constructor. writeString accepts null, so fields a factory left unset come back as null.
        out.writeString(articleRiUuid);
        out.writeString(sectionId);
        out.writeString(issueKey);
        out.writeString(navTo);
    }

    protected IssueOpeningDefinition(Parcel parcel) {
        super(parcel);
        articleRiUuid = parcel.readString();
        sectionId = parcel.readString();
        issueKey = parcel.readString();
        navTo = parcel.readString();
    }

    @Override
    public final void trackReadTime(PresentationClass presentationClass, long duration) {
        // The network type and downloaded size are read at the moment of tracking, so they reflect
        // the state when read time is reported rather than when the issue was opened.
        UserAnalytics analytics = UserAnalytics.getInstance();
        UserAction action = UserAction.ISSUE_OPEN_TIME;
        String metricName = NetworkType.fromNetworkInfo(NetworkStateMonitor.getCurrentNetworkInfo())
                .metricName;
        // The container is read from the field, so a setContainer call before tracking changes
        // which issue id and downloaded size are reported.
        analytics.trackStorageEvent(
                action,
                container.getIssueId(),
                articleRiUuid,
                presentationClass,
                duration,
                container.getContentStatus().getDownloadedSize(presentationClass),
                metricName
        );
    }

    @Override
    public final Intent getIntent() {
        return intent;
    }

    @Override
    public String toString() {
        // Includes only articleRiUuid and navTo from this class, followed by the parent's openFrom
        // and container text.
        return "IssueOpeningDefinition" +
                "{articleRiUuid='" + articleRiUuid + '\'' +
                "navto='" + navTo + '\''+
                "} " + super.toString();
    }

    public static final Parcelable.Creator<IssueOpeningDefinition> CREATOR =
            new Creator<IssueOpeningDefinition>() {
                @Override
                public IssueOpeningDefinition createFromParcel(Parcel parcel) {
                    return new IssueOpeningDefinition(parcel);
                }

                @Override
                public IssueOpeningDefinition[] newArray(int i) {
                    return new IssueOpeningDefinition[i];
                }
            };
}

/*
 * Fetches the pre-release issues for this device class from the secure store API and stores them
 * locally. A bare title row is saved for each issue before the issues themselves are bulk-inserted
 * with their pre-release flag set.
 */
package com.syvalio.discovery.api.request;

import android.content.ContentValues;

import com.syvalio.discovery.NimApplication;
import com.syvalio.discovery.NimEnv;
import com.syvalio.discovery.api.ApiProvider;
import com.syvalio.discovery.api.response.IssuesResponse;
import com.syvalio.discovery.db.EntitlementDatabase;
import com.syvalio.discovery.model.Issue;
import com.syvalio.discovery.model.TitleJson;
import com.syvalio.discovery.provider.IssueContract;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import timber.log.Timber;

public class PrereleaseIssuesWebserviceRequest extends WebserviceRequest {

    @Override
    protected final int getMaxAgeMinutes() {
        return 0;   // Always considered stale
    }

    @Override
    protected final void performRequest() {

        List<Issue> issues;

        try {
            final IssuesResponse response = ApiProvider.getSecureStoreApi().getPrereleaseIssues( NimEnv.getDeviceClassName() ).execute().body();
            // On a null body or an IOException nothing is written, but run still records the
            // current time.
            if ( response == null ) {
                Timber.e( "Error fetching pre-release issues." );
                return;
            }

             issues = response.result.items;

        } catch ( IOException e ) {
            Timber.e( e, "Error fetching pre-release issues." );
            return;
        }

        // Convert issues into a bare-bones title entities
        final List<TitleJson> titles = new ArrayList<>(issues.size());
        for ( Issue issue : issues ) {
            // The issue id arrives as a string and is parsed as a long, so a non-numeric id throws
            // NumberFormatException out of this method.
            final TitleJson title = new TitleJson(
                    issue.getTitleId(),
                    issue.getTitleName(),
                    issue.getTitleNkc(),
                    Long.parseLong(issue.getIssueId()),
                    issue.getImageResourceBase(),
                    issue.getCoverSortDate(),
                    issue.getCoverDate(),
                    issue.getCoverDateFormat() );
            titles.add( title );
        }

        // Load them into the database
        EntitlementDatabase.getInstance().saveTitles( titles, false );

        // The array has one slot per issue, so every slot is filled before bulkInsert.
        final ContentValues[] cv = new ContentValues[ issues.size() ];
        for ( int i = 0; i < issues.size(); i++ ) {
            final Issue issue = issues.get( i );
            // The flag is set before createContentValues so that the inserted row carries it.
            issue.setIsPrerelease( true );
            cv[ i ]  = issue.createContentValues();
        }

        NimApplication.getInstance().getContentResolver().bulkInsert( IssueContract.issuesUri, cv );
    }
}

/*
 * Shows issue files as pretty-printed JSON, one pager page per path passed in the intent. The
 * pager adapter resolves each path against the issue's storage and hands the result to a
 * SectionFragment through its arguments. The fragment reads and formats the file in the background
 * and swaps its spinner for the text when done. Appboy analytics sessions are opened in onStart
 * and closed in onStop, pairing each visible period of the activity.
 */
package com.syvalio.discovery.activity.reader;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.appboy.Appboy;
import com.google.common.base.Charsets;
import com.syvalio.discovery.R;
import com.syvalio.discovery.content.model.PresentationClass;
import com.syvalio.discovery.content.storage.IssueStorage;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;

import org.json.JSONObject;

import timber.log.Timber;

public class JSONViewerActivity extends FragmentActivity {
    SectionsPagerAdapter pagerAdapter;
    ViewPager viewPager;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.json_viewer_activity);
        String issueId = getIntent().getStringExtra("EXTRA_KEY_ISSUE_ID");
        ArrayList<String> filePaths = getIntent().getStringArrayListExtra("EXTRA_KEY_FILEPATHS");
        // The return keeps onCreate from building an adapter over a null or empty list; the layout
        // has already been set by then.
        if (filePaths == null || filePaths.isEmpty()) {
            finish();
            return;
        }
        pagerAdapter = new SectionsPagerAdapter(getSupportFragmentManager(), issueId, filePaths);
        viewPager = (ViewPager) findViewById(R.id.json_viewer_pager);
        viewPager.setAdapter(pagerAdapter);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Instruct the instance of AppboyAnalytics to begin recording analytics for your app.
        Appboy.getInstance(this).openSession(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Instruct the instance of AppboyAnalytics to stop recording analytics for your app.
        Appboy.getInstance(this).closeSession(this);
    }

    /**
     * A fragment containing a simple view.
     */
    public static class SectionFragment extends Fragment {

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                 Bundle savedInstanceState) {
            View rootView = inflater.inflate(R.layout.json_viewer_section, container, false);
            final ProgressBar progressBar = (ProgressBar) rootView.findViewById(R.id.loading);
            final TextView textView = (TextView) rootView.findViewById(R.id.text);
            // The read runs on the serial executor, so pages created together load their files one
            // after another rather than in parallel.
            new AsyncTask<Void, Void, String>() {
                @Override
                protected String doInBackground(Void... params) {

                    String content;
                    try {
                        content = readFile(
                                getArguments().getString("PATH"));
                        Timber.e(content);


                        JSONObject object = new JSONObject(content);
                        // toString(5) indents each nesting level by five spaces; any failure to
                        // read or parse falls into the catch below.
                        return object.toString(5);
                    } catch (Exception e) {
                        Timber.e(e, "Error reading JSON.");
                        // On failure the stack trace is captured as text and shown in place of the
                        // JSON, so the page still leaves the loading state.
                        StringWriter sw = new StringWriter();
                        PrintWriter pw = new PrintWriter(sw);
                        e.printStackTrace(pw);
                        return "Error while reading JSON:\n " + sw.toString();
                    }

                }

                @Override
                protected void onPostExecute(String s) {
                    progressBar.setVisibility(View.GONE);
                    textView.setVisibility(View.VISIBLE);
                    textView.setText(s);
                }
            }.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
            return rootView;
        }

        /**
         * Reads the whole file as UTF-8 line by line, appending the platform line separator after
         * every line, including the last; the builder is presized from the file length. A missing
         * file throws FileNotFoundException from the Scanner constructor.
         */
        private static String readFile(String path) throws FileNotFoundException {
            File file = new File(path);
            StringBuilder fileContents = new StringBuilder((int) file.length());
            Scanner scanner = new Scanner(file, Charsets.UTF_8.name());
            String lineSeparator = System.getProperty("line.separator");

            try {
                while (scanner.hasNextLine()) {
                    fileContents.append(scanner.nextLine()).append(lineSeparator);
                }
                return fileContents.toString();
            } finally {
                // Closing in finally releases the file even if reading throws.
                scanner.close();
            }

        }
    }

    /**
     * Pages map one-to-one onto filePaths, in order, and each page's title is the path as given,
     * before resolution.
     */
    public static class SectionsPagerAdapter extends FragmentPagerAdapter {
        String issueId;

        public SectionsPagerAdapter(FragmentManager fm, String issueId,
                                    List<String> filePaths) {
            super(fm);
            this.issueId = issueId;
            this.filePaths = filePaths;
        }

        List<String> filePaths;

        @Override
        public final Fragment getItem(int position) {

            JSONViewerActivity.SectionFragment fragment = new JSONViewerActivity.SectionFragment();
            Bundle args = new Bundle();
            // Resolves the path against the issue's storage for the default presentation class;
            // the resolved path is what the fragment opens.
            args.putString("PATH", IssueStorage.getIssueStorage(issueId,
                    PresentationClass.defaultPresentationClass(),
                    "").resolvePath(filePaths.get(position)));
            fragment.setArguments(args);

            return fragment;
        }

        @Override
        public final int getCount() {
            return filePaths.size();
        }

        @Override
        public final CharSequence getPageTitle(int position) {
            return filePaths.get(position);
        }
    }
}

/*
 * Shows a list of image paths in a full-screen pager with a close button, opening at a requested
 * page. The image list and options come from intent extras. The container they belong to is loaded
 * off the main thread, and only once it arrives is the pager given its adapter. The subscription
 * sits in a CompositeDisposable that is disposed in onDestroy, so a result arriving after
 * destruction is not delivered.
 */
package com.syvalio.discovery.activity.reader;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;

import com.syvalio.discovery.R;
import com.syvalio.discovery.activity.reader.view.SlideDisplayablePagerAdapter;
import com.syvalio.discovery.activity.reader.view.SlideDisplayableViewPager;
import com.syvalio.discovery.model.Container;
import com.syvalio.discovery.utils.ActivityUtil;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;

import timber.log.Timber;

/**
 * An activity that can display multiple images.
 */
public class FullscreenSlideDisplayableActivity extends Activity {
    CompositeDisposable disposables = new CompositeDisposable();
    SlideDisplayableViewPager viewPager;
    Container container;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final ArrayList<String> images = getIntent().getStringArrayListExtra("fullscreen_image_resources");
        // Landscape is requested before the image check, so it applies even when the activity then
        // finishes.
        if (getIntent().getBooleanExtra("landscape_orientation", false)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        }
        // With no images the activity finishes at once and never inflates its layout or starts the
        // container load.
        if (images == null || images.size() == 0) {
            Timber.d("No images for fullscreen slide displayable?");
            finish();
        } else {
            if (!getIntent().getBooleanExtra("can_rotate", false)) ActivityUtil.lockOrientationReverse(this);
            int pageIndex = getIntent().getIntExtra("page_index", 0);
            // Clamps the requested page into range; for example, with 5 images, -2 becomes 0 and 9
            // becomes 4.
            if (pageIndex < 0) {
                pageIndex = 0;
            } else if (pageIndex >= images.size()) {
                pageIndex = images.size() - 1;
            }
            // A final copy so the subscription lambda can capture it.
            final int focusedPage = pageIndex;

            View root = getLayoutInflater().inflate(R.layout.fullscreen_slide_displayable, null);
            viewPager = (SlideDisplayableViewPager) root.findViewById(R.id.fullscreen_slide_displayable_pager);
            root.findViewById(R.id.fullscreen_slide_displayable_close).setOnClickListener(v -> finish());
            setContentView(root);
            String issueId = getIntent().getStringExtra("issueId");
            int containerCode = getIntent().getIntExtra("containerType", 0);
            disposables.add(Container.getContainerAsync(issueId, containerCode)
                    .subscribeOn(Schedulers.from(AsyncTask.THREAD_POOL_EXECUTOR))
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(optional -> {
                        container = optional.value;
                        // If no container is found, the pager is left without an adapter and shows
                        // nothing.
                        if (container != null) {
                            SlideDisplayablePagerAdapter adapter = new SlideDisplayablePagerAdapter(container);
                            // Finally set the data
                            adapter.imagePaths = new ArrayList<String>(images);
                            viewPager.setAdapter(adapter);
                            // Set the page
                            viewPager.setCurrentItem(focusedPage);
                        }
                    }));
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        disposables.dispose();
    }
}

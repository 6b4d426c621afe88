/*
 * Shows a swipeable series of help images whose drawables come from a typed-array resource id
 * passed in the "HELP_SCREENS_KEY" extra; without that extra the activity finishes and throws. The
 * pager adapter re-reads the array for every count and page request, and a circle indicator is
 * attached only when there is more than one page. The current page survives recreation through the
 * saved state. Leaving through the Done button or the action_finish item either starts the intent
 * carried in "ON_DONE_INTENT" or returns RESULT_OK, while back always returns RESULT_OK.
 */
package com.syvalio.discovery.activity.help;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.syvalio.discovery.R;
import com.syvalio.discovery.activity.reader.view.CirclePageIndicator;

public class HelpActivity extends AppCompatActivity {

    private static final String SAVED_HELP_PAGE = "SAVED_HELP_PAGE";

    private ViewPager viewPager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.help_activity);

        final Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getDelegate().getSupportActionBar() != null) {
            getDelegate().getSupportActionBar().setDisplayShowTitleEnabled(true);
        }
        setTitle(getResources().getString(R.string.help));

        // -1 is the value returned when the extra is absent.
        int screenArrayRes = getIntent().getIntExtra("HELP_SCREENS_KEY", -1);
        if (-1 == screenArrayRes) {
            // Marks the activity as finishing before the exception leaves onCreate.
            finish();
            throw new Resources.NotFoundException("HELP_SCREENS_KEY");
        }

        viewPager = (ViewPager) findViewById(R.id.pager);
        // Keeps one page on each side of the current one alive, so a neighbouring image is built
        // before the user swipes to it.
        viewPager.setOffscreenPageLimit(1);

        HelpPagerAdapter helpPagerAdapter = new HelpPagerAdapter(this, screenArrayRes);
        viewPager.setAdapter(helpPagerAdapter);
        CirclePageIndicator pageIndicator = (CirclePageIndicator) findViewById(R.id.pager_indicator);
        // With a single page the indicator keeps its layout visibility and is never attached to
        // the pager.
        if (helpPagerAdapter.getCount() > 1) {
            pageIndicator.setVisibility(View.VISIBLE);
            pageIndicator.setViewPager(viewPager);
        }

        // Restored only after setAdapter, so the saved index applies to this adapter's pages; it
        // falls back to 0 if the key is missing.
        if (savedInstanceState != null) {
            int currentPage = savedInstanceState.getInt(SAVED_HELP_PAGE, 0);
            viewPager.setCurrentItem(currentPage);
        }

    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(SAVED_HELP_PAGE, viewPager.getCurrentItem());
    }

    @Override
    public void onBackPressed() {
        Intent result = new Intent();
        // Back reports RESULT_OK, the same result completeHelp gives when no ON_DONE_INTENT is
        // present.
        result.addFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
        setResult(RESULT_OK, result);
        super.onBackPressed();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.help_menu, menu);
        final Button finishButton = (Button) LayoutInflater.from(this).inflate(R.layout.button_done, null);
        // The action view consumes its own clicks, so it calls completeHelp directly;
        // onOptionsItemSelected covers selection of the item itself.
        finishButton.setOnClickListener((__) -> completeHelp());
        MenuItem item = menu.findItem(R.id.action_finish);
        item.setActionView(finishButton);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_finish:
                completeHelp();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * With an ON_DONE_INTENT it starts that intent and sets no result, so the caller receives
     * Android's default RESULT_CANCELED. Without one it returns RESULT_OK. Both paths finish.
     */
    final void completeHelp() {
        Intent onDoneIntent = getIntent().getParcelableExtra("ON_DONE_INTENT");
        if (onDoneIntent == null) {
            Intent result = new Intent();
            result.addFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
            setResult(RESULT_OK, result);
        } else {
            startActivity(onDoneIntent);
        }
        finish();
    }

    /**
     * Caches nothing: each call obtains a TypedArray from the resource id and recycles it before
     * returning.
     */
    public static class HelpPagerAdapter extends PagerAdapter {
        private final int screenArrayRes;
        private final Context context;

        HelpPagerAdapter(Context context, int screenArrayRes) {
            this.context = context;
            this.screenArrayRes = screenArrayRes;
        }

        @Override
        public final int getCount() {
            Resources resources = context.getResources();
            TypedArray screens = resources.obtainTypedArray(screenArrayRes);
            int length = screens.length();
            // The length is read before recycle, because a TypedArray must not be used after it is
            // recycled.
            screens.recycle();
            return length;
        }

        @Override
        public final Object instantiateItem(ViewGroup container, int position) {
            ImageView imageView = new ImageView(context);
            TypedArray screens = context.getResources().obtainTypedArray(screenArrayRes);
            // The position must be below getCount, since it indexes the same array; the drawable
            // is taken out before the array is recycled.
            imageView.setImageDrawable(screens.getDrawable(position));
            screens.recycle();
            imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            container.addView(imageView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));
            return imageView;
        }

        @Override
        public final void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((ImageView) object);
        }

        @Override
        public final boolean isViewFromObject(View view, Object object) {
            // The key returned by instantiateItem is the ImageView itself, so a page matches only
            // its own view.
            return object != null && object.equals(view);
        }
    }
}

/*
 * Declares the members-injection entry points for Library, FirstTimePickerActivity and
 * HighlightsFragment; DaggerActivityComponent implements each by passing the instance to its
 * prepared MembersInjector.
 */
package com.syvalio.discovery.injection.component;

import com.syvalio.discovery.Library;
import com.syvalio.discovery.activity.firstTimePicker.FirstTimePickerActivity;
import com.syvalio.discovery.activity.highlights.HighlightsFragment;

/**
 * Injection for one activity and its fragments, built on the application component.
 */
public interface ActivityComponent {
    void inject(Library library);

    void inject(FirstTimePickerActivity firstTimePickerActivity);

    void inject(HighlightsFragment highlightsFragment);
}

/*
 * Supplies FirstTimePickerActivity's searchPresenter from a Provider. create wraps the provider,
 * and each injectMembers call stores a fresh get() result on the given activity.
 */
package com.syvalio.discovery.activity.firstTimePicker;

import com.syvalio.discovery.activity.titleSearch.SearchPresenter;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class FirstTimePickerActivity_MembersInjector implements MembersInjector<FirstTimePickerActivity> {
  private final Provider<SearchPresenter> searchPresenterProvider;

  private FirstTimePickerActivity_MembersInjector(Provider<SearchPresenter> searchPresenterProvider) {
      // Only checked when Java assertions are enabled.
      assert searchPresenterProvider != null;
      this.searchPresenterProvider = searchPresenterProvider;
  }

  public static MembersInjector<FirstTimePickerActivity> create(Provider<SearchPresenter> searchPresenterProvider) {
      return new FirstTimePickerActivity_MembersInjector(searchPresenterProvider);
  }

  @Override
  public final void injectMembers(FirstTimePickerActivity instance) {
      // Rejects a null activity with NullPointerException rather than failing later inside the
      // assignment.
      if (instance == null) {
          throw new NullPointerException("Cannot inject members into a null reference");
      } else {
          instance.searchPresenter = this.searchPresenterProvider.get();
      }
  }
}

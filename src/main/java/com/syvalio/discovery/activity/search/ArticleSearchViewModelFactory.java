/*
 * Supplies ArticleSearchViewModel to ViewModelProvider through its package-private constructor and
 * rejects any other requested class.
 */
package com.syvalio.discovery.activity.search;

import android.arch.lifecycle.ViewModel;
import android.arch.lifecycle.ViewModelProvider;

public class ArticleSearchViewModelFactory implements ViewModelProvider.Factory {

    @Override
    public final <T extends ViewModel> T create(Class<T> modelClass) {
        // Also true when a supertype such as ViewModel is requested, since ArticleSearchViewModel
        // can be assigned to it.
        if (modelClass.isAssignableFrom(ArticleSearchViewModel.class)) {
            return (T) (new ArticleSearchViewModel());
        }
        throw new IllegalArgumentException("Unknown ViewModel class");
    }
}

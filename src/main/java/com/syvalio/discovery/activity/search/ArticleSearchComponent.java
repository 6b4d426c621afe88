/*
 * Declares a single entry point that injects dependencies into an ArticleSearchViewModel.
 */
package com.syvalio.discovery.activity.search;

public interface ArticleSearchComponent {

  void inject(ArticleSearchViewModel viewModel);

}

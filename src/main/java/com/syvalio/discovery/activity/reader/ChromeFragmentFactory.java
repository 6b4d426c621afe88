/*
 * Chooses the chrome fragment for a container. It returns ArticleChromeFragment for a
 * StandaloneArticle, or for an Issue whose type string equals the issue string of
 * ARTICLE_CONTAINER or ADVANCED_ARTICLE_CONTAINER. Every other Issue gets an IssueChromeFragment
 * built with that container.
 */
package com.syvalio.discovery.activity.reader;

import com.syvalio.discovery.model.Container;
import com.syvalio.discovery.model.Issue;
import com.syvalio.discovery.model.StandaloneArticle;

import timber.log.Timber;

public class ChromeFragmentFactory {

  public static AbsChromeFragment create(Container container) {
    if (container instanceof StandaloneArticle) {
      return ArticleChromeFragment.newInstance();
    }

    // Any container that is not a StandaloneArticle is cast to Issue, so another Container subtype
    // would throw ClassCastException here.
    Issue issue = (Issue) container;
    if (StandaloneArticle.PubType.ADVANCED_ARTICLE_CONTAINER.issueString.equals(issue.getType()) ||
      StandaloneArticle.PubType.ARTICLE_CONTAINER.issueString.equals(issue.getType()))
    {
      Timber.d("Article is pretending to be an issue.  pubType: %s", issue.getType());
      return ArticleChromeFragment.newInstance();
    }

    return IssueChromeFragment.newInstance(container);
  }
}

/*
 * Keeps the state behind article search: magazine results filtered by the current query, stories
 * built from raw search responses, and the title filters and paging values that feed new queries.
 * Magazine issues come from MagazinesSearchRepository into magazinesLiveData, and two mapped
 * LiveData views derive from it: a query-filtered list and a map keyed by title key code. Story
 * searches go through StoriesSearchRepository, which posts a Response into the given LiveData;
 * articlesLiveData turns each response into StandaloneArticle objects and adds them to the shared
 * articles list. The constructor must run injection before the repositories are touched, and
 * onCleared undoes the event registration and disposes pending database loads.
 */
package com.syvalio.discovery.activity.search;

import android.arch.lifecycle.MutableLiveData;
import android.arch.lifecycle.Transformations;
import android.arch.lifecycle.ViewModel;

import com.syvalio.discovery.NimEnv;
import com.syvalio.discovery.api.response.SearchResponse;
import com.syvalio.discovery.event.Events;
import com.syvalio.discovery.event.FavoriteChangedEvent;
import com.syvalio.discovery.metrics.SearchType;
import com.syvalio.discovery.model.Issue;
import com.syvalio.discovery.model.SearchTitle;
import com.syvalio.discovery.model.StandaloneArticle;
import com.squareup.otto.Subscribe;

import java.text.Normalizer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;

import retrofit2.Response;

/**
 * Holds state related to search activity.
 */
public class ArticleSearchViewModel extends ViewModel {

    /**
     * Set by DaggerArticleSearchComponent in the constructor; each view model builds its own
     * component, so this repository and its in-memory issue cache belong to this instance alone.
     */
    @Inject
    MagazinesSearchRepository magazinesRepository;
    @Inject
    StoriesSearchRepository storiesRepository;
    @Inject
    WhiteListTitlesRepository whiteListTitlesRepository;

    // search results
    // Magazines results are list that changes when favorite status or query changes.
    final MagazinesSearchLiveData magazinesLiveData = new MagazinesSearchLiveData();
    /**
     * Recomputed whenever magazinesLiveData emits, and only while observed; it reads this.query at
     * that moment, so changing query alone does not refilter until the source emits again.
     */
    final MutableLiveData<List<Issue>> issuesLiveData =
            (MutableLiveData<List<Issue>>) Transformations.map(magazinesLiveData, issues -> {
            // Only the title is lowercased and accent-stripped, never the query, so a match is
            // tried against both forms of the title.
            String searchQuery = this.query.toLowerCase();
            List<Issue> filteredIssues = new ArrayList<>();
            for (Issue issue : issues) {
                String title = issue.getTitle().getName().toLowerCase();
                // NFD splits accented letters into base letter plus combining mark, and the regex
                // drops the non-ASCII marks: "Café" becomes "cafe", so the query "cafe" matches,
                // while "café" still matches through the plain title.
                String titleNorm = Normalizer.normalize(title, Normalizer.Form.NFD)
                        .replaceAll("[^\\p{ASCII}]", "");
                if (title.contains(searchQuery) || titleNorm.contains(searchQuery)) {
                    filteredIssues.add(issue);
                }
            }

            return filteredIssues;
    });

    /**
     * Index of the same magazine list by title key code; if two issues share a code, the later one
     * in the list replaces the earlier.
     */
    final MutableLiveData<Map<String, Issue>> issuesByKeyLiveData =
            (MutableLiveData<Map<String, Issue>>) Transformations.map(magazinesLiveData,
                    issues -> {
                        Map<String, Issue> issuesByKeyMap = new HashMap<>();
                        for (Issue i: issues) {
                            issuesByKeyMap.put(i.getTkc(), i);
                        }
                        return issuesByKeyMap;
                    });

    // Raw search response, the stories results are built from it.
    final MutableLiveData<Response<SearchResponse>> searchResponseLiveData
            = new MutableLiveData<>();
    // Stories results are responses that are appended.
    final MutableLiveData<List<StandaloneArticle>> articlesLiveData =
            (MutableLiveData<List<StandaloneArticle>>) Transformations.map(searchResponseLiveData,
                    searchResponse -> {
                        // A null response or empty body adds nothing and still returns the
                        // accumulated articles.
                        if (searchResponse != null && searchResponse.body() != null) {
                            SearchResponse.Doc[] docs = searchResponse.body().response.docs;
                            Map<String, SearchResponse.ArticleHighlight> highlightMap =
                                    searchResponse.body().highlighting;
                            for (SearchResponse.Doc doc : docs) {
                                StandaloneArticle article = new StandaloneArticle(doc);
                                // Highlight fields replace the plain values only when the server
                                // returned at least one fragment for them; the first fragment
                                // wins.
                                if (highlightMap.containsKey(article.uuid)) {
                                    SearchResponse.ArticleHighlight highlights = highlightMap.get(
                                            article.uuid);
                                    if (highlights.article_name != null && highlights.article_name
                                            .length > 0) {
                                        article.name = highlights.article_name[0];
                                    }
                                    if (highlights.article_text != null && highlights.article_text
                                            .length > 0) {
                                        article.searchHighlight = highlights.article_text[0];
                                    }
                                    if (highlights.description != null && highlights.description
                                            .length > 0) {
                                        article.description = highlights.description[0];
                                    }
                                }
                                // Articles are appended to the shared list rather than a new one,
                                // so every emission returns the same list object with this page
                                // added.
                                this.articles.add(article);
                            }
                        }
                        return this.articles;
                    });

    /**
     * Facet-based title choices shown to the user, keyed separately from the searchTitles map
     * below.
     */
    public final MutableLiveData<Map<String, SearchTitle>> searchTitlesLiveData
            = new MutableLiveData<>();

    /**
     * Read by the issues filter above and by MagazinesSearchAdapter when highlighting titles.
     */
    String query = "";
    String lastQuery = "";
    boolean loadingFlag = false;
    int pageIndex = 0;
    int resultPageSize = 0;
    int resultStart = 0;
    public SortOrder sortOrder = SortOrder.bestMatch;
    String searchTitlesParam = "";
    Map<String, SearchTitle> searchTitles = new HashMap<>();
    List<StandaloneArticle> articles = new ArrayList<>();
    String titleFilter = "";

    /**
     * Injection has to come first because loadSearchConfig runs on an injected repository;
     * registering last means favorite events only arrive once the repositories exist.
     */
    ArticleSearchViewModel() {
        DaggerArticleSearchComponent.create().inject(this);
        whiteListTitlesRepository.loadSearchConfig();
        Events.register(this);
    }

    @Override
    protected final void onCleared() {
        // Unregistering stops the event bus from calling onFavoriteChanged on a cleared model, and
        // disposing cancels delivery of any database load still in flight.
        Events.unregister(this);
        magazinesRepository.disposables.dispose();
    }

    // Do search from scratch for given query, all search results reflect the given query.
    final void search(MutableLiveData<Response<SearchResponse>> liveData,
            String query,
            SearchType searchType) {
        // A fresh search always starts at 0. searchTitlesParam becomes the title part of the fq
        // restriction.
        Map<String, String> params = buildQueryParams(query, 0, sortOrder, searchTitlesParam);
        // titleFilter is passed to the repository separately from the fq string built out of
        // searchTitlesParam.
        storiesRepository.search(liveData, params, query, searchType, sortOrder, titleFilter);
    }

    /**
     * Builds the request parameters for a dismax query with highlighting and title facets;
     * pageIndex is sent as the result offset, with 30 rows per page.
     */
    static Map<String, String> buildQueryParams(String query, int pageIndex, SortOrder sortOrder,
            String titleFilter) {
        Map<String, String> params = new HashMap<>();
        // replace characters that have a special meaning in the query syntax
        query = query.replaceAll("[-|+'\"]", " ");
        params.put("q", query);
        // pagination of results
        params.put("start", Integer.toString(pageIndex));
        // number of results per page
        params.put("rows", Integer.toString(30));
        params.put("wt", "json");
        // run search through Dismax Query Parser
        params.put("defType", "dismax");
        // apply search match highlights to results
        params.put("hl", "true");
        // on which fields to apply search highlights
        params.put("hl.fl", "article_text article_name description");
        // Matched terms in highlighted fields come back wrapped in bold tags, which become the
        // name, text and description set on each StandaloneArticle.
        params.put("hl.simple.pre", "<b>");
        params.put("hl.simple.post", "</b>");
        // fragment size is 0 means return entire field
        params.put("f.description.hl.fragsize", "0");
        params.put("f.article_name.hl.fragsize", "0");

        // facet counts by title
        params.put("facet", "true");
        // Titles with no matching documents are left out of the facet counts.
        params.put("facet.mincount", "1");
        // These are the same title_key_code values that joinTitles restricts on.
        params.put("facet.field", "title_key_code");

        // order of results in page
        params.put("sort", sortOrder.queryValue);

        // restrict devices and titles
        if (titleFilter != null) {
            // A null titleFilter leaves out fq entirely; an empty one still restricts to the
            // device class. With joinTitles output for two titles the value reads
            // "+device_classes:<class> +title_key_code:(AB OR CD)".
            params.put("fq",
                    "+device_classes:" + NimEnv.getDeviceClassName() + " " + titleFilter);
        }

        return params;
    }

    /**
     * Example: titles with key codes AB and CD give "+title_key_code:(AB OR CD)"; an empty list
     * gives "", which adds no title restriction.
     */
    static String joinTitles(List<SearchTitle> checkedTitles) {
        StringBuilder titleFilter = new StringBuilder();
        if (checkedTitles.size() > 0) {
            titleFilter.append("+title_key_code:(");
            for (int i = 0; i < checkedTitles.size(); i++) {
                if (i != 0) {
                    titleFilter.append(" OR ");
                }
                titleFilter.append(checkedTitles.get(i).tkc);
            }
            titleFilter.append(")");
        }
        return titleFilter.toString();
    }

    /**
     * Clears the checked flag on each stored SearchTitle in place; nothing is posted to
     * searchTitlesLiveData here.
     */
    final void resetSearchTitles() {
        Iterator<SearchTitle> iterator = this.searchTitles.values().iterator();

        while (iterator.hasNext()) {
            SearchTitle searchTitle = iterator.next();
            searchTitle.checked = false;
        }

    }

    /**
     * Called through the event bus registered in the constructor; forcing the refresh skips the
     * repository cache so changed favorite flags reach both mapped views.
     */
    @Subscribe
    public void onFavoriteChanged(FavoriteChangedEvent event) {
        // Reload magazines results from the database
        magazinesRepository.refresh(magazinesLiveData, true);
    }
}

/*
 * Reads the issue JSON from the container's storage temp directory once, through Gson, into a
 * cached InterimModel, and turns it into a MagazineModel plus several lookup sets. populateModel
 * depends on a fixed order of steps. Sections come first and fill the article-to-section maps.
 * Page stacks are built next, and they fill the page-layout-UUID-to-PageIndex map; if the JSON has
 * no stack order, one is generated per orientation. Articles are linked last, to those indexes, to
 * their sections and to their orientation complements. The extract*, getReadyPageLayouts,
 * getSupportedOrientations and verifyVersionSupport methods query the same cached interim model
 * without building pages.
 */
package com.syvalio.discovery.content.loader.v4;

import android.content.Context;
import android.graphics.Rect;
import android.text.TextUtils;
import android.util.Pair;

import com.google.common.base.Charsets;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Sets;
import com.google.common.io.CharSource;
import com.google.common.io.Closer;
import com.google.common.io.Files;
import com.google.gson.Gson;
import com.syvalio.discovery.NimApplication;
import com.syvalio.discovery.NimEnv;
import com.syvalio.discovery.R;
import com.syvalio.discovery.content.archive.ArchiveDescriptor;
import com.syvalio.discovery.content.exception.ContentException;
import com.syvalio.discovery.content.loader.v1.PageType;
import com.syvalio.discovery.content.manager.ResourceMapper;
import com.syvalio.discovery.content.manager.V4ResourceMapper;
import com.syvalio.discovery.content.model.Article;
import com.syvalio.discovery.content.model.MagazineModel;
import com.syvalio.discovery.content.model.PageIndex;
import com.syvalio.discovery.content.model.PageStack;
import com.syvalio.discovery.content.model.PageStack.Orientation;
import com.syvalio.discovery.content.model.PresentationClass;
import com.syvalio.discovery.content.model.Section;
import com.syvalio.discovery.content.storage.Storage;
import com.syvalio.discovery.model.Container;
import com.syvalio.discovery.model.Issue;
import com.syvalio.discovery.utils.VersionComparator;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CancellationException;
import java.util.concurrent.atomic.AtomicBoolean;

import timber.log.Timber;

/**
 * Parses a v4 metablock (the issue JSON) into a MagazineModel.
 */
public class V4MetablockParser {

    /**
     * Used to resolve storage paths and to mark the content status as having no metablock when
     * parsing yields nothing.
     */
    private Container mContainer;
    /**
     * The file read as UTF-8 JSON by getInterimModel; taken from the storage's temp directory when
     * the parser is constructed.
     */
    final File issueJson;

    /**
     * Set only by populateModel. The article and page-stack builders call addFile on it, so they
     * depend on populateModel having run first.
     */
    private V4ResourceMapper mapper;
    /**
     * The model being filled. It is set by populateModel and read by every navigation step after
     * that.
     */
    private MagazineModel model;
    /**
     * The presentation class the caller asked for. It is used for storage lookups, archive
     * descriptors and content-status updates, and it may differ from the class read from the JSON
     * into the model.
     */
    private final PresentationClass requestedPresentationClass;
    /**
     * Checked once per article layout in extractPreviewImages; the public constructor passes a
     * fresh flag set to false.
     */
    private final AtomicBoolean isCancelled;
    /**
     * Cached parse result, null until the first getInterimModel call. Once set, later calls reuse
     * it without reading the file again, and changes made to it (such as a generated stack order)
     * persist.
     */
    public InterimModel interimModel;

    /**
     * Resolves the storage once, only to locate the JSON file; page paths are resolved again
     * later, through fresh storage lookups.
     */
    private V4MetablockParser(Container container, PresentationClass pc, AtomicBoolean isCancelled) {
        mContainer = container;
        Storage storage = Storage.getStorageFor(container, pc);
        issueJson = storage.getTempDir();
        requestedPresentationClass = pc;
        this.isCancelled = isCancelled;
    }

    /**
     * An Issue gets this parser; any other container type gets an ArticleParser built with the
     * same arguments.
     */
    public static V4MetablockParser get(Container container, PresentationClass pc) {
        if (container instanceof Issue) {
            return new V4MetablockParser(container, pc);
        } else {
            return new ArticleParser(container, pc);
        }
    }

    public V4MetablockParser(Container container, PresentationClass pc) {
        this(container, pc, new AtomicBoolean(false));
    }

    private void setInterimModel(InterimModel interimModel) {
        this.interimModel = interimModel;
    }

    /**
     * Fills the given model in place and returns that same instance. An IOException from reading
     * the JSON is rethrown as IllegalArgumentException, and an IllegalStateException (for example
     * the null-parse case in getInterimModel) is wrapped in a new IllegalStateException.
     */
    public final MagazineModel populateModel(MagazineModel model, ResourceMapper mapper) {
        // Checked before anything else, because the cast below and the later addFile calls need
        // the v4 mapper type.
        Preconditions.checkArgument(mapper instanceof V4ResourceMapper, "Resource mapper must support v4.");

        try {
            this.model = model;
            this.mapper = (V4ResourceMapper) mapper;

            long start = System.currentTimeMillis();

            InterimModel interimModel = getInterimModel();
            this.model.presentationClass = extractActualPresentationClass(interimModel);
            // dirty becomes true only when the build workflow name is REPLICA, in any letter case.
            this.model.dirty = hasReplicaWorkflow(interimModel);
            populateNewsFeedUrl(interimModel);
            // The archives map may be absent. Only archives flagged for prefetch go into the model
            // here, while extractArchives returns all of them.
            if (interimModel.archives != null) {
                for (ArchiveRef ref : interimModel.archives.values()) {
                    if (ref.prefetch) {
                        this.model.archives.add(ref);
                    }
                }
            }
            // Must run before navigationForArticles, which reads the article-to-section and
            // section-ID maps this fills.
            navigationForSections(interimModel);
            // A stack order supplied in the JSON is used as it is; otherwise one is derived from
            // the article layouts and stored on the cached interim model.
            if (interimModel.stackedOrderedPageMap == null) {
                generatePageStackOrder(interimModel);
            }
            // Must run before navigationForArticles: it creates the stacks and fills
            // pageLayoutUUIDToPageIndexMap, both of which article linking looks up.
            navigationForPageStackMap(interimModel);
            navigationForArticles(interimModel);

            long elapsed = System.currentTimeMillis() - start;
            // Converts milliseconds to seconds for the log, e.g. 2350 ms becomes 2.35.
            double elapsedSeconds = elapsed / 1000.0;
            Timber.e("Finished building issue model.  Elapsed time: %s seconds.", Double.toString(elapsedSeconds));

        } catch (IOException e) {
            throw new IllegalArgumentException("Bad model", e);
        } catch (IllegalStateException e) {
            throw new IllegalStateException("Bad JSON", e);
        }

        return this.model;
    }

    /**
     * A missing or empty class in the JSON falls back to DFT; any other string is mapped by
     * PresentationClass.
     */
    private static PresentationClass extractActualPresentationClass(InterimModel model) {
        PresentationClass pc;
        if (TextUtils.isEmpty(model.presentationClass)) {
            Timber.e("Legacy content being set to implied DFT presentation class.");
            pc = PresentationClass.DFT;
        } else {
            pc = PresentationClass.getPresentationClassFromString(model.presentationClass);
        }
        return pc;
    }

    private static boolean hasReplicaWorkflow(InterimModel model) {
        // The constant is the receiver, so a null workflow name gives false rather than throwing.
        return "REPLICA".equalsIgnoreCase(model.buildMetadata.workflowName);
    }

    /**
     * The base path is joined to each layout path by plain string concatenation, so the caller
     * must supply any separator: "issue/" plus "pages/a.json" gives "issue/pages/a.json". Layouts
     * with no path are skipped, and the LinkedHashSet keeps map order while dropping duplicates.
     * An IOException yields an empty set.
     */
    public final Set<String> extractLayoutUris(String basePath) {
        try {
            InterimModel interimModel = getInterimModel();
            Set<String> s = new LinkedHashSet<>();
            if (interimModel.pageLayouts != null) {
                for (PageLayoutRef ref: interimModel.pageLayouts.values()) {
                    if (!TextUtils.isEmpty(ref.path))  {
                        s.add(basePath + ref.path);
                    }
                }
            }
            return s;
        } catch (IOException e) {
            Timber.d(e, "Couldn't extract layouts");
            return Collections.emptySet();
        }
    }

    /**
     * Collects layouts whose path is null, meaning they are built from layout data rather than
     * loaded from a file. Only null counts here, not an empty string. A read or parse failure
     * yields an empty list.
     */
    public final List<PageLayout> getReadyPageLayouts() {
        List<PageLayout> readyLayouts = new ArrayList<>();

        try {
            InterimModel model = getInterimModel();
            for (PageLayout layout: model.pageLayouts.values()) {
                if  (layout.path == null) {
                    readyLayouts.add(layout);
                }
            }
            return readyLayouts;

        } catch (IOException | IllegalStateException e) {
            Timber.d(e);
            return Collections.emptyList();
        }
    }

    /**
     * Returns a descriptor for every archive, prefetch or not, in map order. An IOException yields
     * an empty set.
     */
    public final Set<ArchiveDescriptor> extractArchives(String issueId, String productKey) {
        try {
            InterimModel interimModel = getInterimModel();
            Set<ArchiveDescriptor> s = new LinkedHashSet<>();
            if (interimModel.archives != null) {
                for (ArchiveRef ref : interimModel.archives.values()) {
                    s.add(ArchiveDescriptor.fromArchive(productKey, requestedPresentationClass, issueId, ref));
                }
            }
            return s;
        } catch (IOException e) {
            Timber.d(e, "Couldn't extract archives");
            return Collections.emptySet();
        }
    }

    /**
     * Gathers preview and TOC images in three passes: from article layouts, then from the page
     * layouts each article references, then from every page layout. Each image is added as a
     * prefetch file descriptor, and the set drops duplicates. An image that fails selection is
     * only logged. Any other exception, cancellation included, is caught by the outer handler and
     * replaces the whole result with an empty set.
     */
    public final Set<ArchiveDescriptor> extractPreviewImages(String issueId, String productKey) {
        try {
            InterimModel interimModel = getInterimModel();
            Set<ArchiveDescriptor> images = new LinkedHashSet<>();
            if (interimModel.articles != null) {
                for (V4Article article: interimModel.articles) {
                    for (ArticleLayout layout: article.articleLayouts) {
                        // Checked once per article layout. The CancellationException lands in the
                        // outer catch, so a cancelled call returns an empty set.
                        if (isCancelled.get()) {
                            throw new CancellationException();
                        }
                        // get them from the layouts.
                        if (layout.previewImage != null) {
                            try {
                                AssetDescriptor id = extractImage(layout.previewImage);
                                ContentFile file = new ContentFile();
                                file.prefetch = true;
                                file.path = id.path;
                                images.add(ArchiveDescriptor.forFile(productKey, requestedPresentationClass, issueId, file));
                            } catch (ContentException e) {
                                Timber.d(e, "Couldn't extract preview image");
                            }
                        }
                        if (layout.tocImage != null) {
                            try {
                                AssetDescriptor id = extractImage(layout.tocImage);
                                ContentFile file = new ContentFile();
                                file.prefetch = true;
                                file.path = id.path;
                                images.add(ArchiveDescriptor.forFile(productKey, requestedPresentationClass, issueId, file));
                            } catch (ContentException e) {
                                Timber.d(e, "Couldn't extract preview image.");
                            }
                        }

                        // now also get them from the individual pages.
                        for (String pageLayoutUUID : layout.pageLayouts) {
                            // Each referenced UUID is expected in pageLayouts. A missing entry
                            // throws inside the outer try, which empties the whole result.
                            PageLayoutRef pageLayoutRef = interimModel.pageLayouts.get(pageLayoutUUID);
                            if (pageLayoutRef.previewImage != null) {
                                try {
                                    AssetDescriptor id = extractImage(pageLayoutRef.previewImage);
                                    ContentFile file = new ContentFile();
                                    file.prefetch = true;
                                    file.path = id.path;
                                    images.add(ArchiveDescriptor.forFile(productKey, requestedPresentationClass, issueId, file));
                                } catch (ContentException e) {
                                    Timber.d(e, "Couldn't extract preview image");
                                }
                            }
                        }
                    }
                }
            }

            // This pass picks up page layouts that no article layout references; images already
            // collected are skipped.
            if (interimModel.pageLayouts != null) {
                for (String key : interimModel.pageLayouts.keySet()) {
                    PageLayoutRef ref = interimModel.pageLayouts.get(key);
                    if (ref.previewImage != null) {
                        try {
                            AssetDescriptor id = extractImage(ref.previewImage);
                            ContentFile file = new ContentFile();
                            file.prefetch = true;
                            file.path = id.path;
                            ArchiveDescriptor descriptor = ArchiveDescriptor.forFile(productKey, requestedPresentationClass,
                                                                               issueId, file);
                            if (!images.contains(descriptor)) {
                                images.add(descriptor);
                            }
                        } catch (ContentException e) {
                            Timber.d(e, "Couldn't extract preview image");
                        }
                    }
                }
            }
            return images;
        } catch (Exception e) {
            Timber.d(e, "Couldn't extract archives");
            return Collections.emptySet();
        }
    }

    /**
     * An interim metablock model is generated for the current (v4) page hierarchy.
     * @return Returns the deserialized interim metablock json.
     */
    protected InterimModel getInterimModel() throws IOException {
        // The Closer closes the reader in the finally block whether parsing succeeds or throws.
        Closer closer = Closer.create();
        try {

            // The file is parsed only on the first call; afterwards the cached model is returned
            // as it is.
            if (interimModel == null) {
                Gson gson = V4ParserUtil.makeGsonInstance();
                CharSource charSource = Files.asCharSource(issueJson, Charsets.UTF_8);
                Reader reader = closer.register(charSource.openStream());
                interimModel = gson.fromJson(reader, InterimModel.class);
            }

            // When Gson produces null, the content status for the requested class is marked as
            // having no metablock before the exception. blockingSubscribe waits for that update to
            // finish first.
            if (interimModel == null) {
                mContainer.getContentStatus()
                    .setHasMetablock(false, requestedPresentationClass)
                    .blockingSubscribe();
                throw new IllegalStateException("InterimModel returned by Gson.fromJson is null. file path: " + issueJson.getAbsolutePath());
            }

            return interimModel;

        } catch (Throwable t) {
            // closer.rethrow always throws, keeping IOException and unchecked exceptions as they
            // are, so the throw statement only satisfies the compiler.
            throw closer.rethrow(t);
        } finally {
            closer.close();
        }
    }

    private void populateNewsFeedUrl(InterimModel interimModel) {
        // The model's existing currentId is kept when the JSON has no news feed.
        if (interimModel.newsFeed != null) {
            model.currentId = interimModel.newsFeed;
        }
    }

    /**
     * Makes Section models based on the interim model, and populates a map so
     * we can associate Articles with sections later.
     *
     * @param interimModel The interim model
     */
    private void navigationForSections(InterimModel interimModel) {
        // Sorts the interim list in place, so model.sections follows V4Section's natural order.
        if (interimModel.sections != null) {
            Collections.sort(interimModel.sections);
            for (V4Section interSection: interimModel.sections) {
                Section s = new Section(interSection.name, interSection.id);
                if (interSection.articles != null) {
                    for (String articleUuid: interSection.articles) {
                        // If an article appears in more than one section, the section processed
                        // last wins.
                        articleIdToSectionIdMap.put(articleUuid, interSection.id);
                    }
                }
                sectionIdToSectionMap.put(interSection.id, s);
                model.sections.add(s);
            }
        }
    }

    /**
     * Filled by navigationForSections and read in createArticleWithNavigation to find an article's
     * section.
     */
    final private Map<String, String> articleIdToSectionIdMap = new HashMap<>();
    final private Map<String, Section> sectionIdToSectionMap = new HashMap<>();

    /**
     * Maps each page layout UUID string to the PageIndex of the stack holding it. It is filled
     * while stacks are built and read when articles and complements are linked.
     */
    final private Map<String, PageIndex> pageLayoutUUIDToPageIndexMap = new HashMap<>();

    /**
     * Builds per-orientation lists of stacks, each a list of page UUIDs. A vertical layout becomes
     * one stack holding all its pages; a horizontal layout becomes one stack per page. For
     * example, a portrait vertical layout [a,b,c] and a landscape horizontal layout [d,e] give
     * PORTRAIT [[a,b,c]] and LANDSCAPE [[d],[e]]. Articles are sorted first, so stack order
     * follows article order, and an orientation with no stacks is left out of the map.
     */
    private static void generatePageStackOrder(InterimModel model) {
        Collections.sort(model.articles);
        List<List<UUID>> portrait = new ArrayList<>(model.articles.size());
        List<List<UUID>> landscape = new ArrayList<>(model.articles.size());
        // An issue-wide direction overrides each layout's own direction; see isLayoutHorizontal.
        boolean allHorizontal = "HORIZONTAL".equals(model.layoutDirection);
        boolean allVertical = "VERTICAL".equals(model.layoutDirection);
        for (V4Article article: model.articles) {
            for (ArticleLayout articleLayout: article.articleLayouts) {
                final boolean
                        uuidLayoutHorizontal = isLayoutHorizontal(articleLayout, allHorizontal, allVertical);
                if (!uuidLayoutHorizontal) {
                    List<UUID> uuids = new ArrayList<>(articleLayout.pageLayouts.size());
                    for (String pageLayoutUuid: articleLayout.pageLayouts) {
                        uuids.add(UUID.fromString(pageLayoutUuid));
                    }
                    // Only an orientation of exactly "LANDSCAPE" goes to the landscape list; any
                    // other value, null included, is treated as portrait.
                    if (isLandscape(articleLayout.orientation)) {
                        landscape.add(uuids);
                    } else {
                        portrait.add(uuids);
                    }
                } else {
                    for (String pageLayoutUuid: articleLayout.pageLayouts) {
                        List<UUID> uuids = new ArrayList<>(articleLayout.pageLayouts.size());
                        uuids.add(UUID.fromString(pageLayoutUuid));
                        if (isLandscape(articleLayout.orientation)) {
                            landscape.add(uuids);
                        } else {
                            portrait.add(uuids);
                        }
                    }
                }
            }
        }

        final Map<String, List<List<UUID>>> newPageStackMap = new HashMap<>();

        if (!portrait.isEmpty()) {
            newPageStackMap.put("PORTRAIT", portrait);
        }

        if (!landscape.isEmpty()) {
            newPageStackMap.put("LANDSCAPE", landscape);
        }

        // Stored on the cached interim model, so later calls on this parser see this order instead
        // of generating a new one.
        model.stackedOrderedPageMap = newPageStackMap;
    }

    /**
     * An issue-wide HORIZONTAL gives true and an issue-wide VERTICAL gives false. With neither
     * set, the layout's own direction decides, and only "HORIZONTAL" counts.
     */
    private static boolean isLayoutHorizontal(ArticleLayout articleLayout, boolean allHorizontal,
                                                boolean allVertical) {
        return allHorizontal ||
                (!allVertical && "HORIZONTAL".equals(articleLayout.layoutDirection));
    }

    /**
     * Sorts the articles again, so numbering matches the order generatePageStackOrder used. The
     * first article gets 1000, the next 1001, and so on.
     */
    private void navigationForArticles(InterimModel model) {
        Collections.sort(model.articles);
        // These make up the n stack Articles

        Map<String, PageIndex> articleIndexMap = new HashMap<>();

        int articleNumber = 1000;

        for (V4Article v4Article: model.articles) {
            createArticleWithNavigation(model, v4Article, articleIndexMap, articleNumber++);
        }

        // Replaces the model's index map with one keyed by normalizedNavName of each article's
        // local ID and orientation.
        this.model.pageIndexById = articleIndexMap;
    }

    /**
     * Builds one Article from its interim form and registers it in the model. This needs the
     * section maps and the page-index map filled earlier in populateModel.
     */
    private void createArticleWithNavigation(InterimModel interimModel,
                                             V4Article v4Article,
                                             Map<String, PageIndex> articleIndexMap,
                                             int articleNumber) {
        final Article article = new Article();
        article.number = articleNumber;

        // section association
        String sectionId = articleIdToSectionIdMap.get(v4Article.uuid);
        Section section = null;
        if (!TextUtils.isEmpty(sectionId)) {
            // The article's name is set to the section ID, not the section's display name.
            article.setName(sectionId);
            section = sectionIdToSectionMap.get(sectionId);
        }

        article.description = v4Article.kicker;
        article.title = v4Article.heading;
        article.subtitle = v4Article.description;
        article.articleCode = v4Article.riUuid;
        article.articleKey = v4Article.uuid;
        article.author = v4Article.author;
        // An article hidden from the TOC is marked locked.
        article.locked = v4Article.hideFromToc;
        article.label = v4Article.presentationClass;

        String locationKey = v4Article.localId;
        final ArticleLayout[] articleLayouts = v4Article.articleLayouts;
        // With exactly two layouts, pages are paired by position. When one list runs out, its last
        // ID is reused: [p1,p2,p3] against [l1,l2] pairs (p1,l1), (p2,l2), (p3,l2). The done set
        // lets each PageIndex take a complement only once per article. So l2 keeps p2, and later
        // pages that share a stack's index are skipped.
        if (articleLayouts.length == 2) {
            Iterator<String> iter1 = articleLayouts[0].pageLayouts.iterator();
            Iterator<String> iter2 = articleLayouts[1].pageLayouts.iterator();

            final Set<PageIndex> done = new HashSet<>();

            String nextId1 = null;
            String nextId2 = null;

            while (iter1.hasNext() || iter2.hasNext()) {
                if (iter1.hasNext()) nextId1 = iter1.next();
                if (iter2.hasNext()) nextId2 = iter2.next();
                final PageIndex pageIndex1 = pageLayoutUUIDToPageIndexMap.get(nextId1);
                final PageIndex pageIndex2 = pageLayoutUUIDToPageIndexMap.get(nextId2);

                // Both stacks are fetched before either putStack call and are passed back so they
                // are stored together with their complement index.
                PageStack existingStack1 = model.getStack(pageIndex1);
                PageStack existingStack2 = model.getStack(pageIndex2);

                setComplementIfNeeded(pageIndex1, pageIndex2, existingStack1, done);
                setComplementIfNeeded(pageIndex2, pageIndex1, existingStack2, done);
            }
        }

        for (ArticleLayout articleLayout: v4Article.articleLayouts) {

            // The article's entry point in each orientation is the stack of its layout's first
            // page, so every layout needs at least one page.
            final PageIndex pageIndex = pageLayoutUUIDToPageIndexMap.get(articleLayout.pageLayouts.get(0));

            // Only exactly "PORTRAIT" is treated as portrait here; any other value, null included,
            // is treated as landscape.
            if ("PORTRAIT".equals(articleLayout.orientation)) {
                article.portraitIndex = pageIndex;
                articleIndexMap.put(normalizedNavName(locationKey, PageStack.Orientation.PORTRAIT), pageIndex);
                if (section != null) {
                    PageIndex storedIndex = section.getIndex(PageStack.Orientation.PORTRAIT);
                    // A section keeps the lowest page index among its articles, i.e. the earliest
                    // page in that orientation.
                    if (storedIndex == null ||
                            storedIndex.getIndex() > pageIndex.getIndex()) {
                        section.portraitIndex = pageIndex;
                    }
                }
            } else {
                article.landscapeIndex = pageIndex;
                articleIndexMap.put(normalizedNavName(locationKey, PageStack.Orientation.LANDSCAPE), pageIndex);
                if (section != null) {
                    PageIndex storedIndex = section.getIndex(PageStack.Orientation.LANDSCAPE);
                    if (storedIndex == null ||
                            storedIndex.getIndex() > pageIndex.getIndex()) {
                        section.landscapeIndex = pageIndex;
                    }
                }
            }

            // Records, per stack, the IDs of the articles with pages in it, each ID once and in
            // the order articles are visited.
            for (String pageLayoutUuid: articleLayout.pageLayouts) {
                final PageIndex pageIndex1 = pageLayoutUUIDToPageIndexMap.get(pageLayoutUuid);
                if (this.model.articleIdsByPage.containsKey(pageIndex1)) {
                    if (!this.model.articleIdsByPage.get(pageIndex1).contains(v4Article.uuid)) {
                        this.model.articleIdsByPage.get(pageIndex1).add(v4Article.uuid);
                    }
                } else {
                    List<String> articleIds = new ArrayList<>();
                    articleIds.add(v4Article.uuid);
                    this.model.articleIdsByPage.put(pageIndex1, articleIds);
                }
            }

            try {
                // The selected TOC image is registered with the mapper. A landscape layout's image
                // becomes the cover image, and any other layout's image becomes the thumbnail.
                if (articleLayout.tocImage != null) {
                    final AssetDescriptor selected = extractImage(articleLayout.tocImage);
                    final ContentFile file = new ContentFile();
                    file.path = selected.path;
                    this.mapper.addFile(file);
                    if ("LANDSCAPE".equals(articleLayout.orientation)) {
                        article.coverImage = file.path;
                    } else {
                        article.thumbnail = file.path;
                    }
                }
            } catch (ContentException e) {
                Timber.e(e, "Error trying to extract tocImage.");
            }

            // For smooth-scrolling layouts, the stack is marked LONG_IMAGE_PAGE when its target
            // size is set and differs from its bounds, or when its bounds differ from the first
            // page's bounds; otherwise it is CONTENT_PAGE. For example, bounds 0,0,768,1024 with a
            // target size of 0,0,768,4096 give a long-image page. An ETV label overrides either
            // type.
            if ("SMOOTH".equals(articleLayout.scrollType)) {
                PageStack stack = this.model.getStack(pageIndex);
                // The first page's layout supplies the target size and the bounds to compare
                // against.
                final PageLayoutRef pageLayoutRef = interimModel.pageLayouts.get(articleLayout.pageLayouts.get(0));
                final Rect stackBounds = pageLayoutRef.bounds.toRect();
                if (pageLayoutRef.targetSize != null) {
                    stack.targetSize = pageLayoutRef.targetSize.toRect();
                }

                if (stack.targetSize != null && !stack.targetSize.equals(stack.bounds)) {
                    stack.setPageType(PageType.LONG_IMAGE_PAGE);
                } else {
                    if (!stack.bounds.equals(stackBounds)) {
                        stack.setPageType(PageType.LONG_IMAGE_PAGE);
                    } else {
                        stack.setPageType(PageType.CONTENT_PAGE);
                    }
                }
                stack.freeScrolling = true;

                if (article.label != null && "ETV".equals(article.label)) {
                    stack.setPageType(PageType.ETV_CONTENT);
                }
            }
        }

        // An article with an empty UUID is still added to the list but cannot be looked up by ID.
        if (!TextUtils.isEmpty(v4Article.uuid)) {
            this.model.articlesById.put(v4Article.uuid, article);
        }
        this.model.articles.add(article);
    }

    /** Maps each page of one orientation layout to its complement in the other. */
    private void generateOrientationComplements(ArticleLayout[] articleLayouts) {
        if (articleLayouts.length != 2) return;
        Iterator<String> iter1 = articleLayouts[0].pageLayouts.iterator();
        Iterator<String> iter2 = articleLayouts[1].pageLayouts.iterator();
        String nextId1 = null;
        String nextId2 = null;

        final Set<PageIndex> done = new HashSet<>();


        while (iter1.hasNext() || iter2.hasNext()) {
            if (iter1.hasNext()) nextId1 = iter1.next();
            if (iter2.hasNext()) nextId2 = iter2.next();
            final PageIndex pageIndex1 = pageLayoutUUIDToPageIndexMap.get(nextId1);
            final PageIndex pageIndex2 = pageLayoutUUIDToPageIndexMap.get(nextId2);

            PageStack existingStack1 = this.model.getStack(pageIndex1);
            PageStack existingStack2 = this.model.getStack(pageIndex2);

            setComplementIfNeeded(pageIndex1, pageIndex2, existingStack1, done);
            setComplementIfNeeded(pageIndex2, pageIndex1, existingStack2, done);
        }
    }

    /**
     * Stores the stack with its complement only the first time a PageIndex is seen in the given
     * set, then records it, so the first pairing wins.
     */
    private void setComplementIfNeeded(PageIndex pageIndex, PageIndex complement,
                                       PageStack existingStack, Set<PageIndex> invalidated) {
        if (invalidated.contains(pageIndex)) {
            Timber.d("%s is already mapped, skipping.", pageIndex);
            return;
        }
        this.model.putStack(pageIndex, existingStack, complement);
        invalidated.add(pageIndex);
    }


    /**
     * Turns each orientation's ordered stack lists into PageStacks. Indexes restart at 0 for each
     * orientation, and any key other than "PORTRAIT" is treated as landscape. For each page layout
     * it also fills pageLayoutUUIDToPageIndexMap and the model's page locations and resources,
     * which article linking relies on.
     */
    private void navigationForPageStackMap(InterimModel interimModel) {
        for (Map.Entry<String, List<List<UUID>>> entry: interimModel.stackedOrderedPageMap.entrySet()) {
            final PageStack.Orientation orientation;
            if (entry.getKey().equals("PORTRAIT")) {
                orientation = PageStack.Orientation.PORTRAIT;
            } else {
                orientation = PageStack.Orientation.LANDSCAPE;
            }
            final List<List<UUID>> uuidPages = entry.getValue();
            int i = 0; // keep vertical page order
            for (List<UUID> page: uuidPages) {
                final PageIndex pageIndex = PageIndex.of(i, orientation);

                final Map<String, PageLayout> pageLayouts = interimModel.pageLayouts;

                PageStack newStack = new PageStack(pageIndex.getIndex(),
                        PageType.INTERACTIVE_PAGE_TYPE);
                // The stack's first page layout supplies its bounds, fillParent, local ID and
                // preview image.
                final PageLayoutRef pageLayoutRef = pageLayouts.get(page.get(0).toString());
                newStack.setBounds(pageLayoutRef.bounds.toRect());
                newStack.fillParent = pageLayoutRef.fillParent;
                newStack.pageIndex = pageIndex;
                newStack.orientation = pageIndex.getOrientation();
                newStack.setLocalId(pageLayoutRef.localId);
                newStack.ready = false;
                if (pageLayoutRef.previewImage != null) {
                    try {
                        final AssetDescriptor selected = extractImage(pageLayoutRef.previewImage);
                        final ContentFile file = new ContentFile();
                        file.path = selected.path;
                        this.mapper.addFile(file);
                        // The stack's page name is the path of the selected preview image, which
                        // is also registered with the mapper.
                        newStack.pageName = selected.path;
                    } catch (ContentException e) {
                        Timber.i(e, "No valid preview image");
                    }
                }
                List<PageLayout> layoutsToParse = new ArrayList<>();
                Collection<String> imageResIds = new ArrayList<>();
                int pageOrder = 0;
                // pageOrder is the position within the stack, so the third UUID of a stack is
                // recorded with order 2.
                for (UUID uuid: page) {
                    pageLayoutUUIDToPageIndexMap.put(uuid.toString(), pageIndex);
                    PageLayout pageLayout = pageLayouts.get(uuid.toString());
                    // record the page's position within its stack
                    this.model.pageLocations.put(uuid.toString(), new Pair<>(pageIndex, pageOrder));

                    // A page with a resource path is recorded as a resource of the stack, and its
                    // resolved storage path is passed to the parser. A page without one is parsed
                    // from its layout.
                    if (!TextUtils.isEmpty(pageLayout.path)) {
                        if (!this.model.pageResources.containsKey(pageIndex)) {
                            this.model.pageResources.put(pageIndex, new LinkedHashSet<>());
                        }
                        this.model.pageResources.get(pageIndex).add(pageLayout.path);
                        imageResIds.add(Storage.getStorageFor(mContainer, requestedPresentationClass).resolvePath(pageLayout.path));
                    } else {
                        // No resource path: the page is built from its layout.
                        layoutsToParse.add(pageLayout);
                    }
                    pageOrder++;
                }
                // The page parser runs only when at least one page has no path. It gets the
                // whitelist of attributes from app resources. If it throws ContentException, the
                // unparsed stack built above is kept.
                if (!layoutsToParse.isEmpty()) {
                    final Set<String> pagesToGet = Sets.newHashSet(NimApplication.getInstance().getResources()
                                                                            .getStringArray(R.array.pageParserAtributeWhiteListV4));
                    V4PageParser pageParser = new V4PageParser(pageIndex, this.mapper, this.model,
                                                               pagesToGet, layoutsToParse, imageResIds);
                    try {
                        newStack = pageParser.parse(newStack);
                    } catch (ContentException e) {
                        Timber.d(e);
                    }
                }
                // The stack is registered under its PageIndex even when parsing was skipped or
                // failed.
                this.model.putStackDefault(pageIndex, newStack);
                i++; // increment page order
                // Gives other threads a chance to run between stacks during long builds.
                Thread.yield();
            }
            // The page count for an orientation is its number of stacks, not its number of page
            // layouts.
            if (orientation.equals(PageStack.Orientation.PORTRAIT)) {
                model.portraitPageCount = uuidPages.size();
            } else {
                model.landscapePageCount = uuidPages.size();
            }
        }
    }

    private void createPageStacksForOrientation(InterimModel interimModel, PageStack.Orientation orientation,
                                                List<List<UUID>> orientationUUIDs) {
        int i = 0; // keep vertical page order
        for (List<UUID> page: orientationUUIDs) {
            final PageIndex pageIndex = PageIndex.of(i, orientation);

            final Map<String, PageLayout> pageLayouts = interimModel.pageLayouts;

            PageStack newStack = new PageStack(pageIndex.getIndex(),
                    PageType.INTERACTIVE_PAGE_TYPE);
            final PageLayoutRef pageLayoutRef = pageLayouts.get(page.get(0).toString());
            newStack.setBounds(pageLayoutRef.bounds.toRect());
            newStack.fillParent = pageLayoutRef.fillParent;
            newStack.pageIndex = pageIndex;
            newStack.orientation = pageIndex.getOrientation();
            newStack.setLocalId(pageLayoutRef.localId);
            newStack.ready = false;
            if (pageLayoutRef.previewImage != null) {
                try {
                    final AssetDescriptor selected = extractImage(pageLayoutRef.previewImage);
                    final ContentFile file = new ContentFile();
                    file.path = selected.path;
                    this.mapper.addFile(file);
                    newStack.pageName = selected.path;
                } catch (ContentException e) {
                    Timber.i(e, "No valid preview image");
                }
            }
            List<PageLayout> layoutsToParse = new ArrayList<>();
            Collection<String> imageResIds = new ArrayList<>();
            int pageOrder = 0;
            for (UUID uuid: page) {
                pageLayoutUUIDToPageIndexMap.put(uuid.toString(), pageIndex);
                PageLayout pageLayout = pageLayouts.get(uuid.toString());
                // record the page's position within its stack
                this.model.pageLocations.put(uuid.toString(), new Pair<>(pageIndex, pageOrder));

                if (!TextUtils.isEmpty(pageLayout.path)) {
                    if (!this.model.pageResources.containsKey(pageIndex)) {
                        this.model.pageResources.put(pageIndex, new LinkedHashSet<>());
                    }
                    this.model.pageResources.get(pageIndex).add(pageLayout.path);
                    imageResIds.add(Storage.getStorageFor(mContainer, requestedPresentationClass).resolvePath(pageLayout.path));
                } else {
                    // No resource path: the page is built from its layout.
                    layoutsToParse.add(pageLayout);
                }
                pageOrder++;
            }
            if (!layoutsToParse.isEmpty()) {
                final Set<String> pagesToGet = Sets.newHashSet(NimApplication.getInstance().getResources()
                        .getStringArray(R.array.pageParserAtributeWhiteListV4));
                V4PageParser pageParser = new V4PageParser(pageIndex, this.mapper, this.model,
                        pagesToGet, layoutsToParse, imageResIds);
                try {
                    newStack = pageParser.parse(newStack);
                } catch (ContentException e) {
                    Timber.d(e);
                }
            }
            this.model.putStackDefault(pageIndex, newStack);
            i++; // increment page order
            Thread.yield();
        }
        if (orientation.equals(PageStack.Orientation.PORTRAIT)) {
            model.portraitPageCount = orientationUUIDs.size();
        } else {
            model.landscapePageCount = orientationUUIDs.size();
        }
    }

    private void createPageStackForPageIndex(PageIndex pageIndex, List<UUID> page, InterimModel interimModel) {
        final Map<String, PageLayout> pageLayouts = interimModel.pageLayouts;

        PageStack newStack = new PageStack(pageIndex.getIndex(),
                PageType.INTERACTIVE_PAGE_TYPE);
        final PageLayoutRef pageLayoutRef = pageLayouts.get(page.get(0).toString());
        newStack.setBounds(pageLayoutRef.bounds.toRect());
        newStack.fillParent = pageLayoutRef.fillParent;
        newStack.pageIndex = pageIndex;
        newStack.orientation = pageIndex.getOrientation();
        newStack.setLocalId(pageLayoutRef.localId);
        newStack.ready = false;
        if (pageLayoutRef.previewImage != null) {
            try {
                final AssetDescriptor selected = extractImage(pageLayoutRef.previewImage);
                final ContentFile file = new ContentFile();
                file.path = selected.path;
                this.mapper.addFile(file);
                newStack.pageName = selected.path;
            } catch (ContentException e) {
                Timber.i(e, "No valid preview image");
            }
        }
        List<PageLayout> layoutsToParse = new ArrayList<>();
        Collection<String> imageResIds = new ArrayList<>();
        int pageOrder = 0;
        for (UUID uuid: page) {
            pageLayoutUUIDToPageIndexMap.put(uuid.toString(), pageIndex);
            PageLayout pageLayout = pageLayouts.get(uuid.toString());
            // record the page's position within its stack
            this.model.pageLocations.put(uuid.toString(), new Pair<>(pageIndex, pageOrder));

            if (!TextUtils.isEmpty(pageLayout.path)) {
                if (!this.model.pageResources.containsKey(pageIndex)) {
                    this.model.pageResources.put(pageIndex, new LinkedHashSet<>());
                }
                this.model.pageResources.get(pageIndex).add(pageLayout.path);
                imageResIds.add(Storage.getStorageFor(mContainer, requestedPresentationClass).resolvePath(pageLayout.path));
            } else {
                // No resource path: the page is built from its layout.
                layoutsToParse.add(pageLayout);
            }
            pageOrder++;
        }
        if (!layoutsToParse.isEmpty()) {
            final Set<String> pagesToGet = Sets.newHashSet(NimApplication.getInstance().getResources()
                    .getStringArray(R.array.pageParserAtributeWhiteListV4));
            V4PageParser pageParser = new V4PageParser(pageIndex, this.mapper, this.model,
                    pagesToGet, layoutsToParse, imageResIds);
            try {
                newStack = pageParser.parse(newStack);
            } catch (ContentException e) {
                Timber.d(e);
            }
        }
        this.model.putStackDefault(pageIndex, newStack);
    }

    /**
     * Joins the label and the orientation's ordinal with an underscore, so the same local ID gives
     * a separate key for each orientation.
     */
    private static String normalizedNavName(String label, PageStack.Orientation orientation) {
        return label + "_" + orientation.ordinal();
    }

    private void assignBrowseThumbResourceIds(Article article, ArticleLayout articleLayout) {
        try {
            if (articleLayout.tocImage != null) {
                final AssetDescriptor selected = extractImage(articleLayout.tocImage);
                final ContentFile file = new ContentFile();
                file.path = selected.path;
                this.mapper.addFile(file);
                if ("LANDSCAPE".equals(articleLayout.orientation)) {
                    article.coverImage = file.path;
                } else {
                    article.thumbnail = file.path;
                }
            }
        } catch (ContentException e) {
            Timber.e(e, "Error trying to extract tocImage.");
        }
    }


    /**
     * Builds a fresh selector on every call, so it reflects the media types supported at that
     * moment.
     */
    private AssetDescriptor extractImage(Asset asset) throws ContentException {
        return createSelector().select(asset);
    }

    private AssetSelector createSelector() {
        Context app = NimApplication.getInstance();
        Set<String> supportedTypes = V4ParserUtil.getSupportedMediaTypes(app);
        return new AssetSelector(supportedTypes, mContainer.getContainerType() != 0);
    }

    private static boolean isLandscape(String orientation) {
        return "LANDSCAPE".equals(orientation);
    }

    private static boolean verifyVersionSupport(InterimModel model) {
        String contentVersion = null;
        if (model.buildMetadata != null && model.buildMetadata.cbjson != null) {
            contentVersion = model.buildMetadata.cbjson.get("minClientVersion").get("ANDROID");
        }
        if (TextUtils.isEmpty(contentVersion)) {
            contentVersion = "1.0"; // no minimum given
        }
        Timber.d("Verifying support for content version %s", contentVersion);
        VersionComparator versionComparator = new VersionComparator();
        final String localVersion = NimEnv.getVersionName();
        if (versionComparator.compare(localVersion, contentVersion) < 0) {
            Timber.d("ContentVersion %s > reader version %s ", contentVersion, NimEnv.getVersionName());
            return false;
        } else {
            return true;
        }
    }


    /**
     * Reads the minimum client version from the build metadata's minClientVersion entry for
     * ANDROID, using "1.0" when it is absent or empty. Returns false only when the app's version
     * compares lower: content needing 2.3 on an app at 2.1 gives false. Unlike the extract
     * methods, read failures are thrown to the caller.
     */
    public final boolean verifyVersionSupport() throws IOException {
        InterimModel model = getInterimModel();
        String contentVersion = null;
        if (model.buildMetadata != null && model.buildMetadata.cbjson != null) {
            contentVersion = model.buildMetadata.cbjson.get("minClientVersion").get("ANDROID");
        }
        if (TextUtils.isEmpty(contentVersion)) {
            contentVersion = "1.0"; // no minimum given
        }
        Timber.d("Verifying support for content version %s", contentVersion);
        VersionComparator versionComparator = new VersionComparator();
        final String localVersion = NimEnv.getVersionName();
        if (versionComparator.compare(localVersion, contentVersion) < 0) {
            Timber.d("ContentVersion %s > reader version %s ", contentVersion, NimEnv.getVersionName());
            return false;
        } else {
            return true;
        }
    }

    /**
     * Any layout whose orientation is not exactly LANDSCAPE counts as portrait. The scan stops as
     * soon as both orientations have been seen. A parse failure, or no articles at all, gives
     * PORTRAIT.
     */
    public final SupportedOrientations getSupportedOrientations() {
        final InterimModel model;
        try {
            model = getInterimModel();
        } catch (IOException | IllegalStateException e) {
            Timber.e(e, "Could not parse model");
            return SupportedOrientations.PORTRAIT;
        }
        if (model.articles == null) {
            return SupportedOrientations.PORTRAIT;
        }

        boolean hasPortrait = false;
        boolean hasLandscape = false;
        for (V4Article article: model.articles) {

            ArticleLayout[] articleLayouts = article.articleLayouts;
            for (int i = 0; i < articleLayouts.length; i++) {
                if (Orientation.LANDSCAPE.name().equals(articleLayouts[i].orientation)) {
                    hasLandscape = true;
                } else {
                    hasPortrait = true;
                }
            }
            if (hasLandscape && hasPortrait) {
                // Both orientations found; no further articles need checking.
                return SupportedOrientations.BOTH;
            }
        }
        if (hasLandscape) {
            return SupportedOrientations.LANDSCAPE;
        }
        return SupportedOrientations.PORTRAIT;
    }

    /**
     * Orientation sets an issue can support, each exposed as an immutable list through asList.
     */
    public enum SupportedOrientations {
        PORTRAIT(PageStack.Orientation.PORTRAIT),
        LANDSCAPE(PageStack.Orientation.LANDSCAPE),
        BOTH(PageStack.Orientation.PORTRAIT,
             PageStack.Orientation.LANDSCAPE);

        /**
         * Keeps the arguments in the order given, so BOTH lists PORTRAIT before LANDSCAPE.
         */
        private SupportedOrientations(Orientation... orientations) {
            ImmutableList.Builder<Orientation> listBuilder = ImmutableList.<Orientation>builder();
            for (Orientation orientation : orientations) {
                listBuilder = listBuilder.add(orientation);
            }
            this.asList = listBuilder.build();
        }

        private ImmutableList<Orientation> asPageStackOrientationList() {
            return this.asList;
        }

        public final ImmutableList<Orientation> asList;
    }
}

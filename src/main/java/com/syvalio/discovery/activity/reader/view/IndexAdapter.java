/*
 * Lists a magazine's unlocked articles for the reader index, grouped under pinned section headers
 * when there is more than one section. The constructor takes articles and sections from the page
 * controller's magazine and calls rebuildSections to group them and build the flat visibleArticles
 * list. It then asks the content manager for every article's image. Rows show a placeholder until
 * the callback stores a content handle and refreshes the list, after which images load through
 * that handle. pageIndexMap, filled during the rebuild, maps portrait and landscape page indexes
 * to their article.
 */
package com.syvalio.discovery.activity.reader.view;

import com.syvalio.discovery.R;
import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.google.auto.value.AutoValue;
import com.syvalio.discovery.activity.reader.PageController;
import com.syvalio.discovery.content.manager.ContentHandle;
import com.syvalio.discovery.content.manager.ContentManager;
import com.syvalio.discovery.content.model.Article;
import com.syvalio.discovery.content.model.MagazineModel;
import com.syvalio.discovery.content.model.PageIndex;
import com.syvalio.discovery.content.model.PageStack;
import com.syvalio.discovery.content.model.Section;
import com.syvalio.discovery.service.download.Priority;
import com.syvalio.discovery.widget.pinnedheaderlistview.SectionedBaseAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class IndexAdapter
  extends SectionedBaseAdapter
{
  public final PageController pageController;
  private final ContentManager contentManager;
  public MagazineModel magazine;
  private Context context;
  public ContentHandle contentHandle;
  private List<Article> articles = new ArrayList();
  public List<Section> sections = new ArrayList();
  private final List<Article> visibleArticles = new ArrayList();
  /**
   * Keyed by each article's getTitle() value and sorted by key; getItemView assumes
   * visibleArticles holds these groups in section order.
   */
  public TreeMap<String, List<Article>> articlesBySection;
  public final Map<PageIndex, Article> pageIndexMap = new HashMap();
  private ContentManager.Callback callback;
  
  public IndexAdapter(Context context, PageController pageController, ContentManager contentManager)
  {
    // The callback is built first because getSectionCount, at the end of the constructor, hands it
    // to the content manager.
    callback = ((handle, errorCodes) -> {
      contentHandle = handle;
      notifyDataSetChanged();
    });
    this.pageController = pageController;
    this.context = context.getApplicationContext();
    this.contentManager = contentManager;
    
    MagazineModel magazine = pageController.getMagazine();
    this.magazine = magazine;
    magazine.getArticles();
    articles = magazine.getArticles();
    magazine.getSections();
    sections = magazine.getSections();
    
    rebuildSections();
    notifyDataSetChanged();
    
    getSectionCount();
  }
  
  @Override
  public final boolean hasPinnedHeaders()
  {
    // With one section or none, the adapter acts as a flat list over visibleArticles.
    return sections.size() > 1;
  }
  
  @Override
  public final int computeSectionCount()
  {
    // Returns 0 when there is at most one section. Otherwise returns the number of sections,
    // including those with no listed articles.
    return hasPinnedHeaders() ? sections.size() : 0;
  }
  
  @Override
  public final int getFlatItemCount()
  {
    return visibleArticles.size();
  }
  
  @Override
  public final int getItemCountInSection(int sectionIndex)
  {
    // Counts the articles grouped under this section's title, or 0 when none matched it.
    String sectionName = sections.get(sectionIndex).getTitle();
    if (articlesBySection.get(sectionName) == null) {
      return 0;
    }
    return articlesBySection.get(sectionName).size();
  }
  
  public final Article getArticle(int sectionIndex, int itemIndex)
  {
    // In sectioned mode the item comes from that section's group, or null when the section has
    // none; in flat mode the section index is ignored.
    if (hasPinnedHeaders())
    {
      String sectionName = sections.get(sectionIndex).getTitle();
      if (articlesBySection.get(sectionName) == null) {
        return null;
      }
      return articlesBySection.get(sectionName).get(itemIndex);
    }
    return visibleArticles.get(itemIndex);
  }
  
  @Override
  public final long getSectionItemId(int sectionIndex, int itemIndex)
  {
    // Long.MIN_VALUE is the id for an empty list or a negative index; otherwise the article's
    // number is the id.
    if ((visibleArticles.isEmpty()) || (itemIndex < 0)) {
      return -9223372036854775808L;
    }
    if (hasPinnedHeaders())
    {
      String sectionName = sections.get(sectionIndex).getTitle();
      return articlesBySection.get(sectionName).get(itemIndex).number;
    }
    return visibleArticles.get(itemIndex).number;
  }
  
  @Override
  public final Object getSectionItem(int sectionIndex, int itemIndex)
  {
    return getArticle(sectionIndex, itemIndex);
  }
  
  @Override
  public final View getItemView(int sectionIndex, int itemIndex, View convertView, ViewGroup parent)
  {
    // A row is inflated only when no recycled view is offered, and its holder is kept under a
    // dedicated tag key so recycled rows skip the view lookups.
    if (convertView == null)
    {
      convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.reader_index_item, parent, false);
      
      ImageView imgVIndex = (ImageView)convertView.findViewById(R.id.index_image);
      TextView txtTitle = (TextView)convertView.findViewById(R.id.index_title);
      TextView txtKicker = (TextView)convertView.findViewById(R.id.index_kicker);
      
      IndexAdapter.ArticleViewHolder viewHolder = ArticleViewHolder.create(imgVIndex, txtTitle, txtKicker);
      
      convertView.setTag(R.id.view_tag_index_adapter, viewHolder);
    }
    Article article = getArticle(sectionIndex, itemIndex);
    
    IndexAdapter.ArticleViewHolder viewHolder = (IndexAdapter.ArticleViewHolder)convertView.getTag(R.id.view_tag_index_adapter);
    // Without a holder or an article, the view is returned as it came.
    if ((viewHolder == null) || (article == null)) {
      return convertView;
    }
    ImageView imageView = viewHolder.getImage();
    
    // Position of the item in the flat list across all sections
    int sectionsOffset = 0;
    // Example: sections of 3 and 2 articles, with section 1 and item 1, give 3 + 1 = 4 as the
    // index into visibleArticles.
    for (int iLoop = 0; iLoop < sectionIndex; iLoop++) {
      sectionsOffset += getItemCountInSection(iLoop);
    }
    int flatIndex = sectionsOffset + itemIndex;
    // The placeholder drawable is shown until the content manager has delivered a handle.
    if (contentHandle == null)
    {
      Glide.with(context).load(Integer.valueOf(R.drawable.index_thumbnail_placeholder)).into(imageView);
    }
    else
    {
      Article iterArticle = visibleArticles.get(flatIndex);
      if (iterArticle != null)
      {
        // Uses the thumbnail when the magazine's orientation equals
        // PageStack.Orientation.fromOsValue(1) and the cover image otherwise, then resolves that
        // path through the content handle before Glide loads it with fit-center.
        String articleThumbnail = pageController.getMagazine().orientation
          .equals(PageStack.Orientation.fromOsValue(1)) ? iterArticle.thumbnail : iterArticle.coverImage;articleThumbnail = contentHandle.get(articleThumbnail);
        
        Glide.with(context)
          .load(articleThumbnail)
          .apply(RequestOptions.fitCenterTransform())
          .into(imageView);
      }
    }
    TextView txtTitleArticle = viewHolder.getTitle();
    String title = article.title;
    if (txtTitleArticle != null)
    {
      txtTitleArticle.setVisibility(0);
      txtTitleArticle.setText(title);
    }
    // The kicker shows the description only when it exists and differs from the title. Visibility
    // 0 shows it and 8 removes it from layout, and it is set on every bind because rows are
    // recycled.
    if ((article.description != null) && (!article.description.equals(article.title)))
    {
      viewHolder.getKicker().setText(article.description);
      viewHolder.getKicker().setVisibility(0);
    }
    else
    {
      viewHolder.getKicker().setVisibility(8);
    }
    return convertView;
  }
  
  @Override
  public final View getHeaderView(int index, View convertView, ViewGroup parent)
  {
    if (convertView == null) {
      convertView = LayoutInflater.from(context).inflate(R.layout.reader_index_header, parent, false);
    }
    TextView titleView = (TextView)convertView.findViewById(R.id.index_section_title);
    String title = sections.get(index).title;
    
    titleView.setText(title);
    return convertView;
  }
  
  /**
   * Sends a content request rather than returning a count. It takes one image source per magazine
   * article, locked ones included, preferring the thumbnail in portrait and the cover image
   * otherwise, each falling back to the other, and skips articles with neither. The request goes
   * out at top priority under the orientation's sentinel page index.
   */
  public final void getSectionCount()
  {
    PageStack.Orientation articleOrientation = pageController.getMagazine().orientation;
    
    List<String> articleThumbnailSource = new ArrayList();
    for (Article article : magazine.getArticles())
    {
      String currentThumnailSource = null;
      if (PageStack.Orientation.PORTRAIT == articleOrientation)
      {
        currentThumnailSource = article.thumbnail;
        if (TextUtils.isEmpty(currentThumnailSource)) {
          currentThumnailSource = article.coverImage;
        }
      }
      else
      {
        currentThumnailSource = article.coverImage;
        if (TextUtils.isEmpty(currentThumnailSource)) {
          currentThumnailSource = article.thumbnail;
        }
      }
      if (!TextUtils.isEmpty(currentThumnailSource)) {
        articleThumbnailSource.add(currentThumnailSource);
      }
    }
    Priority priority = Priority.TOP;
    PageIndex sentinelPage = PageIndex.sentinel(articleOrientation);
    contentManager.requestContent(sentinelPage, articleThumbnailSource, priority, callback);
  }
  
  /**
   * Rebuilds visibleArticles and articlesBySection from articles, leaving locked articles out.
   * Each article is grouped by its getTitle() value, and its portrait and landscape page indexes
   * are mapped to it in pageIndexMap, which is added to rather than cleared.
   */
  public void rebuildSections()
  {
    visibleArticles.clear();
    articlesBySection = new TreeMap();
    for (Article article : articles) {
      if (!article.locked)
      {
        String title;
        if (TextUtils.isEmpty(article.getTitle()))
        {
          // Articles without a section only go into an empty leading section
          if (sections.isEmpty()) {
            // With no sections yet, an empty-titled section is created at the front to hold these
            // articles.
            sections.add(0, Section.createEmpty());
          } else if (!"".equals(sections.get(0).getTitle())) {
            // When the first section has a title, this article is left out of the index.
            continue;
          }
          title = "";
        }
        else
        {
          title = article.getTitle();
        }
        List<Article> currentArgument = articlesBySection.get(title);
        if (currentArgument == null) {
          currentArgument = new ArrayList();
        }
        currentArgument.add(article);
        articlesBySection.put(title, currentArgument);
        if (article.getIndex(PageStack.Orientation.PORTRAIT) != null)
        {
          PageIndex pageIndex = PageIndex.of(article.getIndex(PageStack.Orientation.PORTRAIT).getIndex(), 
            PageStack.Orientation.PORTRAIT);
          pageIndexMap.put(pageIndex, article);
        }
        if (article.getIndex(PageStack.Orientation.LANDSCAPE) != null)
        {
          PageIndex pageIndex = PageIndex.of(article.getIndex(PageStack.Orientation.LANDSCAPE).getIndex(), 
            PageStack.Orientation.LANDSCAPE);
          pageIndexMap.put(pageIndex, article);
        }
      }
    }
    // Without sections, the groups are flattened in the TreeMap's sorted key order. Otherwise they
    // follow the order of sections, so a group whose key matches no section title stays out of
    // visibleArticles.
    if (sections.isEmpty()) {
      for (List<Article> articles : articlesBySection.values()) {
        visibleArticles.addAll(articles);
      }
    } else {
      for (Section section : sections) {
        if (articlesBySection.get(section.getTitle()) != null) {
          visibleArticles.addAll(articlesBySection.get(section.getTitle()));
        }
      }
    }
  }
  
  /**
   * Holds a row's image, title and kicker views; AutoValue generates the implementation that
   * create returns.
   */
  @AutoValue
  abstract static class ArticleViewHolder
  {
    public static ArticleViewHolder create(ImageView img, TextView title, TextView kicker)
    {
      return new AutoValue_IndexAdapter_ArticleViewHolder(img, title, kicker);
    }
    
    public abstract ImageView getImage();
    
    public abstract TextView getTitle();
    
    public abstract TextView getKicker();
  }
}

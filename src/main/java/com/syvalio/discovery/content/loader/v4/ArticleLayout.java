/*
 * Plain holder of an article's orientation, scroll settings, preview and contents images, and page
 * layout strings.
 */
package com.syvalio.discovery.content.loader.v4;

import java.util.List;

public class ArticleLayout {

    public String orientation;
    public String layoutDirection;
    public String scrollType;
    public Asset previewImage;
    public Asset tocImage;
    public List<String> pageLayouts;
}

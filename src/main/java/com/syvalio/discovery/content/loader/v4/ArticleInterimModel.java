/*
 * Interim model holding an article's base path, uuid and publication type.
 */
package com.syvalio.discovery.content.loader.v4;

public class ArticleInterimModel extends InterimModel {
    public String s3BasePath;
    public String uuid;
    public String pubType;
}

package com.syvalio.discovery.content.loader.v4;

import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;

/**
 * Comparison of classified assets which would get the ranking in the order defined by {@link #mediaRank}.
 */
public class PreferredMediaTypeComparator implements Comparator<Classified> {

    /**
     * Lower rank sorts first. The two tables only swap the order of local and remote HTML. pdf,
     * png and jpeg keep ranks 3 to 5 in both.
     */
    private static final Map<String,Integer> preferRemoteHtmlMediaRank = new HashMap<>();
    private static final Map<String,Integer> preferLocalHtmlMediaRank = new HashMap<>();

    static {
        preferRemoteHtmlMediaRank.put("text/html;remote", 1);
        preferRemoteHtmlMediaRank.put("text/html", 2);
        preferRemoteHtmlMediaRank.put("application/pdf", 3);
        preferRemoteHtmlMediaRank.put("image/png", 4);
        preferRemoteHtmlMediaRank.put("image/jpeg", 5);

        preferLocalHtmlMediaRank.put("text/html", 1);
        preferLocalHtmlMediaRank.put("text/html;remote", 2);
        preferLocalHtmlMediaRank.put("application/pdf", 3);
        preferLocalHtmlMediaRank.put("image/png", 4);
        preferLocalHtmlMediaRank.put("image/jpeg", 5);
    }

    /**
     * Map of mediaTypes mapped to their ranks.
     */
    private final Map<String,Integer> mediaRank;

    /**
     * Creates a new instance.
     *
     * @param preferRemote if we choose to prefer HTML Media type thats remote or local.
     */
    public PreferredMediaTypeComparator(boolean preferRemote) {
        // Instances share these static tables, which are filled once and never changed afterward.
        mediaRank = preferRemote
                ? preferRemoteHtmlMediaRank
                : preferLocalHtmlMediaRank;
    }

    @Override
    public final int compare(Classified c1, Classified c2) {
        AssetClass rank1 = c1.getAssetClass();
        // Types missing from the table rank 0, which sorts them ahead of every listed type. For
        // example, with preferRemote, "text/html;remote" against "image/png" compares 1 to 4, so
        // the remote HTML comes first.
        int mediaType1 = mediaRank.containsKey(rank1.mediaType) ? mediaRank.get(rank1.mediaType) : 0;
        AssetClass rank2 = c2.getAssetClass();
        int mediaType2 = mediaRank.containsKey(rank2.mediaType) ? mediaRank.get(rank2.mediaType) : 0;
        return Integer.valueOf(mediaType1).compareTo(mediaType2);
    }
}

/*
 * Holds one content archive: its path, size in bytes and prefetch flag. toString prints the path
 * with a formatted size.
 */
package com.syvalio.discovery.content.loader.v4;

import com.syvalio.discovery.utils.StringUtil;

public class ContentFile {
    public String path;
    public long fileSize;
    public boolean prefetch;
    public boolean isBundled() { return false; }

    @Override
    public String toString() {
        return String.format("Archive [ %s : %s ]", this.path, StringUtil.formatBytes(this.fileSize));
    }
}

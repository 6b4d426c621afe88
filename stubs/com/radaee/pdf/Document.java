// Stand-in for the Radaee PDF SDK's Document (com.radaee.pdf is a vendor SDK no registry serves):
// a plain reader that counts the page objects in the file's bytes and takes the page size from
// the first /MediaBox (612x792 when there is none). It reads no page content.
package com.radaee.pdf;

import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Document {
    private static final Pattern PAGE = Pattern.compile("/Type\\s*/Page(?![A-Za-z])");
    private static final Pattern MEDIA_BOX = Pattern.compile(
            "/MediaBox\\s*\\[\\s*(-?[\\d.]+)\\s+(-?[\\d.]+)\\s+(-?[\\d.]+)\\s+(-?[\\d.]+)\\s*\\]");

    private int pageCount;
    private float pageWidth = 612;
    private float pageHeight = 792;

    /**
     * Returns 0 when the stream holds a PDF, -10 when the stream was not opened and -3 when the
     * data is not a PDF; the password is not used.
     */
    public int OpenStream(PDFFileStream stream, String password) {
        if (stream.data == null) {
            return -10;
        }
        String text = new String(stream.data, StandardCharsets.ISO_8859_1);
        if (!text.startsWith("%PDF")) {
            return -3;
        }
        // Page objects inside compressed object streams are not visible to this text scan, so such
        // files can count 0 pages though the SDK reads them.
        Matcher pages = PAGE.matcher(text);
        pageCount = 0;
        while (pages.find()) {
            pageCount++;
        }
        Matcher box = MEDIA_BOX.matcher(text);
        if (box.find()) {
            pageWidth = Float.parseFloat(box.group(3)) - Float.parseFloat(box.group(1));
            pageHeight = Float.parseFloat(box.group(4)) - Float.parseFloat(box.group(2));
        }
        return 0;
    }

    public int GetPageCount() {
        return pageCount;
    }

    /** Null for an index outside the document. */
    public Page GetPage(int pageno) {
        if (pageno < 0 || pageno >= pageCount) {
            return null;
        }
        return new Page(pageWidth, pageHeight);
    }

    /**
     * Every page reports the first MediaBox's size; the SDK gives each page its own.
     */
    public float GetPageWidth(int pageno) {
        return pageWidth;
    }

    public float GetPageHeight(int pageno) {
        return pageHeight;
    }

    public void Close() {
        pageCount = 0;
    }
}

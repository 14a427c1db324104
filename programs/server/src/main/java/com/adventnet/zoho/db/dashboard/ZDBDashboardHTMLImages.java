package com.adventnet.zoho.db.dashboard;

import com.adventnet.zoho.db.exportutil.ZDBExportUtil;
import com.adventnet.zoho.db.util.ZDBUtil;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The images of a dashboard's HTML (text) element, saved into the export's folder so that the
 * exported page shows them without the server: each &lt;img src="…"&gt; that is not inline data
 * is fetched (a relative URL from this server, or the image fetch of a file id kept as a marker)
 * and its src becomes the local file's name.
 */
class ZDBDashboardHTMLImages {
    private static final Logger LOGGER = Logger.getLogger(ZDBDashboardHTMLImages.class.getName());

    private static final Pattern IMG_SRC = Pattern.compile("(<img\\b[^>]*?\\bsrc\\s*=\\s*)([\"'])(.*?)\\2", Pattern.CASE_INSENSITIVE); // No I18N

    /** An image kept in the text by its file id, between ###-#-#-#-### markers. */
    private static final Pattern FILE_MARKER = Pattern.compile("###-#-#-#-###([0-9]+)###-#-#-#-###"); // No I18N

    static String localize(String html, Long dbId, Long dashViewId, String folderName, String expType) {
        if (html == null || html.length() == 0) {
            return html;
        }
        Matcher m = IMG_SRC.matcher(html);
        StringBuffer out = new StringBuffer();
        int n = 0;
        while (m.find()) {
            String src = m.group(3);
            Matcher marker = FILE_MARKER.matcher(src);
            if (marker.matches()) {
                src = ZDBDashboardUtils.getImageURLPrefix(null, dashViewId, dbId, false) + marker.group(1);
            }
            String local = src;
            if (!src.startsWith("data:")) {
                try {
                    String url = src.startsWith("http://") || src.startsWith("https://") ? src : ZDBUtil.getReportsServerURL(false, true) + (src.startsWith("/") ? "" : "/") + src; // No I18N
                    String ext = src.toLowerCase().contains(".png") ? "png" : src.toLowerCase().contains(".gif") ? "gif" : "jpg"; // No I18N
                    File file = ZDBExportUtil.getTempFile("dash_" + dashViewId + "_img_" + (n++), ext, folderName); // No I18N
                    try (InputStream in = new URL(url).openStream()) {
                        Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
                    }
                    local = "PDF".equalsIgnoreCase(expType) ? file.getAbsolutePath() : file.getName(); // No I18N
                } catch (Exception e) {
                    LOGGER.log(Level.WARNING, "Image of dashboard {0} not saved: {1}", new Object[] {dashViewId, src}); // No I18N
                }
            }
            m.appendReplacement(out, Matcher.quoteReplacement(m.group(1) + m.group(2) + local + m.group(2)));
        }
        m.appendTail(out);
        return out.toString();
    }
}

package com.sylevik.android.discover.jscript;

import android.webkit.JavascriptInterface;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.select.Elements;

public class JScriptInterface {
    private static final String TAG = JScriptInterface.class.getSimpleName();

    SelectionListener mListener;

    public JScriptInterface(SelectionListener listener) {
        this.mListener = listener;
    }

    /**
     * Page JavaScript calls this through the WebView bridge, which runs it on a background thread.
     * The listener is therefore called off the UI thread. Relative image sources resolve against
     * the page's url.
     */
    @JavascriptInterface
    public void processHTML(String html, String pageUrl) {
        String titleInfo = null;
        String authorInfo = null;
        String artUrl = null;
        Document doc = Jsoup.parse(html, pageUrl);
        Elements elH1 = doc.select("h1");
        Elements elH2 = doc.select("h2");
        Elements img1 = doc.select("img");

        if (!elH1.isEmpty())
            titleInfo = elH1.get(0).text();

        if (!elH2.isEmpty())
            authorInfo = elH2.get(0).text();

        if (!img1.isEmpty()) {
            // absUrl yields "" when src is missing or cannot be made absolute.
            artUrl = img1.get(0).absUrl("src");

            // fall back to the second image when the first has no usable source
            if (artUrl.equalsIgnoreCase("") && img1.size() > 1)
                artUrl = img1.get(1).absUrl("src");
        }

        // Both title and author are required. artUrl may still be null or "".
        if (titleInfo != null && authorInfo != null)
            mListener.onBookSelected(titleInfo, authorInfo, artUrl);
        else
            mListener.onNoSelection();
    }

    public interface SelectionListener {
        void onBookSelected(String titleInfo, String authorInfo, String art_url);

        void onNoSelection();
    }
}

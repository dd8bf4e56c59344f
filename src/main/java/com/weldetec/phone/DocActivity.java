/*
 * Shows one of three server pages in a WebView under a header with a back arrow. The path passed
 * to open is checked against title, falls back to /terms, and loads through docUrl. A
 * WebViewClient intercepts every navigation the page starts: it sends mailto links to a mail app,
 * reloads same-host doc links inside the viewer, and cancels everything else. The root pads itself
 * by the system-bar insets so content stays clear of the status and navigation bars.
 */
package com.weldetec.phone;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Insets;
import android.net.Uri;
import android.os.Bundle;
import android.view.WindowInsets;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.TextView;

/** In-app viewer for the server-hosted Help page and legal docs (terms / privacy),
 *  shown in a WebView so the text matches the website and updates with it — no
 *  bundled copy to drift out of sync. Each doc URL carries ?app=1. No JavaScript
 *  runs here.
 *
 *  Launch with {@link #open} and a path ("/terms", "/privacy", "/help"). */
public final class DocActivity extends Activity {

    private static final String EXTRA_PATH = "path";

    /** Opens the viewer for a server path (/terms, /privacy, /help). */
    public static void open(Context context, String path) {
        // The path travels as an Intent extra and onCreate validates it, so any string is accepted
        // here.
        context.startActivity(new Intent(context, DocActivity.class).putExtra(EXTRA_PATH, path));
    }

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Ui ui = new Ui(this);
        getWindow().getDecorView().setBackgroundColor(0xFF0B0F14); // scheme bg: no flash before the WebView paints
        getWindow().setNavigationBarContrastEnforced(false);

        String path = getIntent().getStringExtra(EXTRA_PATH);
        // title also serves as the allow-list: a null or unknown path gets no title, so the header
        // and the loaded page always agree.
        if (title(path) == null) path = "/terms"; // unknown/missing → safe default

        LinearLayout root = ui.column();

        // Header: back button + title.
        LinearLayout header = ui.row();
        TextView back = ui.link("←", 0xFFF1F5F9, v -> finish());
        back.setTextSize(22);
        back.setContentDescription("Back");
        header.addView(back);
        TextView heading = ui.heading(title(path));
        heading.setPadding(ui.dp(12), 0, 0, 0);
        header.addView(heading);
        header.setPadding(ui.dp(20), ui.dp(12), ui.dp(20), ui.dp(8));
        root.addView(header, Ui.matchWidth());

        // The page.
        WebView web = new WebView(this);
        web.setBackgroundColor(0xFF0B0F14); // no white flash while the doc loads
        WebSettings s = web.getSettings();
        s.setJavaScriptEnabled(false); // content is server-controlled anyway; keep it inert
        s.setAllowFileAccess(false);
        s.setAllowContentAccess(false);
        web.setWebViewClient(new WebViewClient() {
            // Keep navigation inside the server's docs and route mailto: to a mail
            // app; never load or pop out anything else.
            @Override public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                Uri uri = request.getUrl();
                if ("mailto".equals(uri.getScheme())) {
                    // startActivity throws when no app handles mailto; the error is swallowed and
                    // the tap does nothing.
                    try { startActivity(new Intent(Intent.ACTION_SENDTO, uri)); } catch (Exception ignored) {}
                } else if (isDoc(uri)) {
                    // Links to another doc load inside the viewer.
                    view.loadUrl(docUrl(uri.getPath()));
                }
                // Returning true for every URL means the WebView never follows a link itself. Only
                // the explicit loadUrl above moves it, and that reload replaces the link's query
                // and fragment with ?app=1.
                return true; // cancel the original navigation
            }
        });
        // A height of 0 with weight 1 lets the WebView fill all the space left under the header.
        root.addView(web, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f));

        // Edge-to-edge: inset the whole root by the system bars (top + bottom).
        root.setOnApplyWindowInsetsListener((v, insets) -> {
            Insets bars = insets.getInsets(WindowInsets.Type.systemBars());
            v.setPadding(bars.left, bars.top, bars.right, bars.bottom);
            // Consuming the insets stops child views from applying them a second time.
            return WindowInsets.CONSUMED;
        });

        setContentView(root);
        web.loadUrl(docUrl(path));
    }

    /** True for the docs this viewer owns: the configured server's /terms, /privacy,
     *  /help. Host-bound so links can't move the viewer to another site. */
    private boolean isDoc(Uri uri) {
        Uri server = Uri.parse(AppState.serverUrl(this));
        // Both hosts must be non-null and equal, and the path must be one of the three docs.
        return server.getHost() != null && server.getHost().equals(uri.getHost())
                && title(uri.getPath()) != null;
    }

    /** The doc's display title, driven by the same path that loads it (so the header
     *  can never drift from the page). Null for an unknown path. */
    private static String title(String path) {
        if ("/help".equals(path)) return "Help";
        if ("/terms".equals(path)) return "Terms of service";
        if ("/privacy".equals(path)) return "Privacy policy";
        return null;
    }

    /** The web URL for a doc path, with ?app=1 appended. */
    private String docUrl(String path) {
        // serverUrl carries no trailing slash, so /help joins straight on as the server URL
        // followed by /help?app=1.
        return AppState.serverUrl(this) + path + "?app=1";
    }
}

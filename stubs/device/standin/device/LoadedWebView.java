/*
 * Stand-in for a phone's WebView having shown a page (Robolectric's loads and lays out nothing): a shadow whose
 * content has a height once it was asked to load a page. A test names it where a screen waits for a page to show,
 * @Config(shadows = LoadedWebView.class), and tells the screen's WebViewClient the page has finished loading.
 */
package standin.device;

import android.webkit.WebView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

@Implements(WebView.class)
public class LoadedWebView extends ShadowWebView {

    @Implementation
    protected int getContentHeight() {
        // Any loaded page reports height 1, not its laid-out height.
        return getLastLoadedUrl() == null ? 0 : 1;
    }
}

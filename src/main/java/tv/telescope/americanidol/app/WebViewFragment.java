/*
 * Shows the URL passed to newInstance in a WebView that is the fragment's whole view. The page
 * loads each time the view is created, so a recreated view reloads it.
 */
package tv.telescope.americanidol.app;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.abcdigital.abc.americanidol.R;

/**
 * Loads one URL in a WebView; links it follows stay in it.
 */
public class WebViewFragment extends Fragment {
  private static final String ARG_URL = "url";

  /**
   * Null until onCreateView runs, so getFocusView returns null before then.
   */
  private WebView webView;

  public static WebViewFragment newInstance(final String url) {
    final WebViewFragment fragment = new WebViewFragment();
    final Bundle args = new Bundle();
    args.putString(ARG_URL, url);
    fragment.setArguments(args);
    return fragment;
  }

  @Override
  public View onCreateView(@NonNull final LayoutInflater inflater, @Nullable final ViewGroup container,
                           @Nullable final Bundle savedInstanceState) {
    webView = (WebView) inflater.inflate(R.layout.fragment_webview, container, false);
    // A plain WebViewClient keeps followed links inside this WebView instead of passing them to
    // another app.
    webView.setWebViewClient(new WebViewClient());
    webView.loadUrl(requireArguments().getString(ARG_URL));
    return webView;
  }

  public View getFocusView() {
    return webView;
  }
}

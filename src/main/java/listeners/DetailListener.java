package listeners;

/**
 * Implemented by the activity that hosts a detail screen; a link on the screen calls it.
 */
public interface DetailListener {
  void onOpenUrl(String url, Boolean inAppBrowser, String title);
}

/*
 * Shows one contestant row through DetailFragment, supplying only the contestant table URI, to
 * which DetailFragment appends the id from the arguments.
 */
package tv.telescope.americanidol.app;

import android.net.Uri;
import android.os.Bundle;

import tv.telescope.americanidol.app.data.DbContract;

public class ContestantFragment extends DetailFragment {
  public static ContestantFragment newInstance(final Bundle extras) {
    return withArguments(new ContestantFragment(), extras);
  }

  @Override
  protected Uri getContentUri() {
    return DbContract.ContestantUri.CONTENT_URI;
  }
}

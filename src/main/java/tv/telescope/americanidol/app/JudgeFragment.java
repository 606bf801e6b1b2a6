/*
 * Shows one judge row through DetailFragment, supplying only the judge table URI, which gets the
 * argument id appended.
 */
package tv.telescope.americanidol.app;

import android.net.Uri;
import android.os.Bundle;

import tv.telescope.americanidol.app.data.DbContract;

public class JudgeFragment extends DetailFragment {
  public static JudgeFragment newInstance(final Bundle extras) {
    return withArguments(new JudgeFragment(), extras);
  }

  @Override
  protected Uri getContentUri() {
    return DbContract.JudgeUri.CONTENT_URI;
  }
}

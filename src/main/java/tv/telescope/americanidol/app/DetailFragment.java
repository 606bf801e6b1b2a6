/*
 * Fills a detail layout from one content-provider row, picked by the subclass's table URI plus the
 * id in the arguments. When the row has a URL, the link asks the host activity, cast to
 * DetailListener, to open it in the in-app browser with the name as title. The same link view is
 * handed out as the focus target.
 */
package tv.telescope.americanidol.app;

import android.content.ContentUris;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.abcdigital.abc.americanidol.R;

import listeners.DetailListener;

/**
 * Shows one row of the content store, picked by the host's EXTRA_ID: its name, bio and a link
 * that the host opens.
 */
public abstract class DetailFragment extends Fragment {
  /**
   * Null until onViewCreated runs, and still returned for focus when it has been hidden.
   */
  private View link;

  /**
   * The table of the row, e.g. judge; the row is read from its URI with the id appended.
   */
  protected abstract Uri getContentUri();

  protected static <T extends DetailFragment> T withArguments(final T fragment, final Bundle extras) {
    fragment.setArguments(extras);
    return fragment;
  }

  @Override
  public View onCreateView(@NonNull final LayoutInflater inflater, @Nullable final ViewGroup container,
                           @Nullable final Bundle savedInstanceState) {
    return inflater.inflate(R.layout.fragment_detail, container, false);
  }

  @Override
  public void onViewCreated(@NonNull final View view, @Nullable final Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);

    link = view.findViewById(R.id.detail_link);

    // A missing EXTRA_ID reads as 0, and requireArguments throws if no bundle was set.
    final long id = requireArguments().getLong(JudgeContestantModalActivity.EXTRA_ID);
    // For example, the judge URI with id 42 ends in judge/42.
    final Uri uri = ContentUris.withAppendedId(getContentUri(), id);

    // The cursor is closed when the block ends, and try-with-resources accepts a null cursor.
    try (Cursor cursor = requireContext().getContentResolver().query(uri, null, null, null, null)) {
      // With no row, the name and bio keep the layout's text and only the link is hidden.
      if (cursor == null || !cursor.moveToFirst()) {
        link.setVisibility(View.GONE);
        return;
      }

      final String name = cursor.getString(cursor.getColumnIndexOrThrow("name"));
      final String url = cursor.getString(cursor.getColumnIndexOrThrow("url"));

      ((TextView) view.findViewById(R.id.detail_name)).setText(name);
      ((TextView) view.findViewById(R.id.detail_bio)).setText(cursor.getString(cursor.getColumnIndexOrThrow("bio")));

      if (TextUtils.isEmpty(url)) {
        link.setVisibility(View.GONE);
      } else {
        // The host is cast at click time, so a host that is not a DetailListener fails only when
        // the link is tapped.
        link.setOnClickListener(v -> ((DetailListener) requireActivity()).onOpenUrl(url, true, name));
      }
    }
  }

  public View getInitialFocusView() {
    return link;
  }

  public View getTabFocusView() {
    return link;
  }
}

/*
 * Edits one stored value, the API base URL, in a private SharedPreferences file that other code
 * can read through PREFERENCES and KEY_BASE_URL. onViewCreated loads the current value into the
 * text field and wires the save button to write the field back.
 */
package tv.telescope.americanidol.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.abcdigital.abc.americanidol.R;

/**
 * The API settings: the API base URL, kept in the app's SharedPreferences when saved.
 */
public class ApiSettingsFragment extends Fragment {
  public static final String PREFERENCES = "api_settings";
  public static final String KEY_BASE_URL = "api_base_url";

  public static ApiSettingsFragment newInstance(final Bundle args) {
    final ApiSettingsFragment fragment = new ApiSettingsFragment();
    fragment.setArguments(args);
    return fragment;
  }

  @Override
  public View onCreateView(@NonNull final LayoutInflater inflater, @Nullable final ViewGroup container,
                           @Nullable final Bundle savedInstanceState) {
    return inflater.inflate(R.layout.fragment_api_settings, container, false);
  }

  @Override
  public void onViewCreated(@NonNull final View view, @Nullable final Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);

    final SharedPreferences preferences =
        requireContext().getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    final EditText baseUrl = view.findViewById(R.id.api_base_url);

    // With nothing saved yet, the field starts empty.
    baseUrl.setText(preferences.getString(KEY_BASE_URL, ""));

    // Each tap trims surrounding spaces and overwrites the key. apply() writes in the background,
    // and an empty field stores an empty string rather than removing the key.
    view.findViewById(R.id.api_save).setOnClickListener(v ->
        preferences.edit().putString(KEY_BASE_URL, baseUrl.getText().toString().trim()).apply());
  }
}

/*
 * Wires the onboarding buttons to the host activity, which must implement IntroListener, and tells
 * it when the view is ready. refresh() can be called afterwards to show or hide the login and
 * register buttons from OneIdManager's login state.
 */
package tv.telescope.americanidol.app;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.abcdigital.abc.americanidol.R;

import listeners.IntroListener;
import oneid.OneIdManager;

/**
 * The onboarding screen: log in, register, skip or go back. Each button calls the host's
 * IntroListener.
 */
public class IntroFragment extends Fragment {
  public static IntroFragment newInstance() {
    return new IntroFragment();
  }

  @Override
  public View onCreateView(@NonNull final LayoutInflater inflater, @Nullable final ViewGroup container,
                           @Nullable final Bundle savedInstanceState) {
    return inflater.inflate(R.layout.fragment_intro, container, false);
  }

  @Override
  public void onViewCreated(@NonNull final View view, @Nullable final Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);

    // Casting here makes a host without IntroListener fail as soon as the view is created.
    final IntroListener listener = (IntroListener) requireActivity();

    view.findViewById(R.id.intro_login).setOnClickListener(v -> listener.onLoginClicked());
    view.findViewById(R.id.intro_register).setOnClickListener(v -> listener.onRegisterClicked());
    view.findViewById(R.id.intro_skip).setOnClickListener(v -> listener.onSkipClicked());
    view.findViewById(R.id.intro_back).setOnClickListener(v -> listener.onBackClicked());

    // Called last, so every button already has its listener and a refresh() made from inside this
    // call finds the view.
    listener.onIntroViewCreated();
  }

  /**
   * Log in and Register are offered only while no one is logged in.
   */
  public void refresh() {
    final View view = getView();

    // Before the view exists or after it is destroyed, refresh does nothing.
    if (view == null) {
      return;
    }

    // GONE removes both buttons from the layout rather than leaving blank space.
    final int visibility = OneIdManager.getInstance().isLoggedIn() ? View.GONE : View.VISIBLE;

    view.findViewById(R.id.intro_login).setVisibility(visibility);
    view.findViewById(R.id.intro_register).setVisibility(visibility);
  }
}

/*
 * Shared shell for modal overlays. It sets a 500 ms slide-from-bottom enter and return transition,
 * inflates a toolbar layout with a close button, and routes back and close to
 * supportFinishAfterTransition so the slide plays on the way out. Subclasses add their fragment to
 * R.id.content after super.onCreate. On TV devices, focus starts on the close button, and from
 * there D-pad down or Tab moves it into the hosted DetailFragment or WebViewFragment. setTitle
 * wraps every title in a resource template.
 */
package tv.telescope.americanidol.app;

import android.os.Bundle;
import android.text.TextUtils;
import android.transition.Slide;
import android.transition.Transition;
import android.transition.TransitionPropagation;
import android.transition.TransitionValues;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import com.abcdigital.abc.americanidol.R;

import listeners.ModalHost;
import util.DeviceUtils;

/**
 * Base Activity for displaying modal overlays.
 */
public abstract class ModalActivity extends BaseActivity implements ModalHost {
  /**
   * Assigned from the toolbar in onCreate and null until then, so subclasses use it only after
   * super.onCreate.
   */
  protected ImageButton closeButton;

  @Override
  protected void onCreate(final Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    final Slide enterTransition = new Slide(Gravity.BOTTOM);

    enterTransition.setDuration(500);

    // Status and navigation bar backgrounds are excluded, so the system bars stay in place while
    // the content slides.
    enterTransition.excludeTarget(android.R.id.statusBarBackground, true);
    enterTransition.excludeTarget(android.R.id.navigationBarBackground, true);

    enterTransition.setInterpolator(AnimationUtils.loadInterpolator(this,
        android.R.interpolator.decelerate_cubic));

    // A start delay of zero for every view makes all views slide together instead of staggering.
    enterTransition.setPropagation(new TransitionPropagation() {
      @Override
      public void captureValues(final TransitionValues transitionValues) {
      }

      @Override
      public String[] getPropagationProperties() {
        return new String[] { };
      }

      @Override
      public long getStartDelay(final ViewGroup sceneRoot, final Transition transition,
                                final TransitionValues startValues,
                                final TransitionValues endValues) {
        return 0L;
      }
    });

    final Slide returnTransition = new Slide(Gravity.BOTTOM);

    returnTransition.setDuration(500);

    returnTransition.excludeTarget(android.R.id.statusBarBackground, true);
    returnTransition.excludeTarget(android.R.id.navigationBarBackground, true);

    // The return slide speeds up as it leaves, matching the enter slide, which slows down as it
    // arrives.
    returnTransition.setInterpolator(AnimationUtils.loadInterpolator(this,
        android.R.interpolator.accelerate_cubic));

    returnTransition.setPropagation(new TransitionPropagation() {
      @Override
      public void captureValues(final TransitionValues transitionValues) {
      }

      @Override
      public String[] getPropagationProperties() {
        return new String[] { };
      }

      @Override
      public long getStartDelay(final ViewGroup sceneRoot, final Transition transition,
                            final TransitionValues startValues, final TransitionValues endValues) {
        return 0L;
      }
    });

    getWindow().setEnterTransition(enterTransition);
    // With reenter and exit set to null, this window plays no transition when another activity
    // opens over it or closes back to it.
    getWindow().setReenterTransition(null);
    getWindow().setExitTransition(null);
    getWindow().setReturnTransition(returnTransition);

    setContentView(R.layout.activity_modal);

    final Toolbar toolbar = findViewById(R.id.toolbar);

    setSupportActionBar(toolbar);

    final androidx.appcompat.app.ActionBar actionBar = getSupportActionBar();

    if (actionBar != null) {
      actionBar.setDisplayShowHomeEnabled(false);
      actionBar.setDisplayHomeAsUpEnabled(false);
      actionBar.setDisplayShowTitleEnabled(false);
    }

    closeButton = toolbar.findViewById(R.id.action_close);

    closeButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(final View view) {
        supportFinishAfterTransition();
      }
    });

    if (DeviceUtils.isTv(this)) {
      // Posting waits until the button is attached and laid out. Focusable-in-touch-mode is
      // switched on only for the request and off again afterwards.
      closeButton.post(new Runnable() {
        @Override
        public void run() {
          closeButton.setFocusableInTouchMode(true);
          closeButton.requestFocus();
          closeButton.setFocusableInTouchMode(false);
        }
      });
    }
  }

  @Override
  public boolean onKeyUp(final int keyCode, final KeyEvent event) {
    if (!DeviceUtils.isTv(this)) {
      return super.onKeyUp(keyCode, event);
    }

    // On TV, while the close button has focus, D-pad down and Tab are consumed. Down goes to the
    // fragment's initial focus view and Tab to its tab focus view, while a WebViewFragment gives
    // its single focus view for both keys. Other keys, or focus elsewhere, fall through to super.
    if (closeButton.isFocused()) {
      if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
        final Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.content);

        View view = null;

        if (fragment instanceof DetailFragment) {
          view = ((DetailFragment) fragment).getInitialFocusView();
        } else if (fragment instanceof WebViewFragment) {
          view = ((WebViewFragment) fragment).getFocusView();
        }

        // The key is consumed even when there is no target, so focus stays on the close button.
        if (view != null) {
          final View focusTarget = view;
          view.post(new Runnable() {
            @Override
            public void run() {
              focusTarget.requestFocus();
            }
          });
        }

        return true;
      } else if (keyCode == KeyEvent.KEYCODE_TAB) {
        final Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.content);

        View view = null;

        if (fragment instanceof DetailFragment) {
          view = ((DetailFragment) fragment).getTabFocusView();
        } else if (fragment instanceof WebViewFragment) {
          view = ((WebViewFragment) fragment).getFocusView();
        }

        if (view != null) {
          final View focusTarget = view;
          view.post(new Runnable() {
            @Override
            public void run() {
              focusTarget.requestFocus();
            }
          });
        }

        return true;
      }
    }

    return super.onKeyUp(keyCode, event);
  }

  @Override
  public void setTitle(CharSequence title) {
    // A blank or whitespace-only title yields the empty-title string, and any other title is
    // formatted into the not-empty template.
    String titleStr = getString(R.string.webview_activity_title_empty);

    if (!TextUtils.isEmpty(title.toString().trim())) {
      titleStr = String.format(getString(R.string.webview_activity_title_not_empty), title);
    }

    super.setTitle(titleStr);
  }

  @Override
  public void onBackPressed() {
    supportFinishAfterTransition();
  }

  @Override
  public void setCloseButtonVisible(final boolean show) {
    // GONE rather than INVISIBLE, so the hidden button takes no space in the toolbar.
    closeButton.setVisibility(show ? View.VISIBLE : View.GONE);
  }

  @Override
  public ImageButton getCloseButton() {
    return closeButton;
  }
}

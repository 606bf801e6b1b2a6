/*
 * Modal detail screen for one judge or contestant, picked by the type extra. It builds the window
 * title from type and name, adds a ContestantFragment or JudgeFragment with the launch extras, and
 * opens the links the fragment asks for. A canDismiss flag is set in onResume and cleared when a
 * link opens, which lets one link open per return to the foreground.
 */
package tv.telescope.americanidol.app;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.ImageButton;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityOptionsCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.abcdigital.abc.americanidol.R;

import listeners.DetailListener;

public class JudgeContestantModalActivity extends ModalActivity implements DetailListener {
  private final Object lock = new Object();

  /**
   * Keys carry the class's simple name as prefix, e.g. "JudgeContestantModalActivity.args.ID".
   */
  public static final String EXTRA_ID =
      JudgeContestantModalActivity.class.getSimpleName() + ".args.ID";
  public static final String EXTRA_TYPE =
      JudgeContestantModalActivity.class.getSimpleName() + ".args.TYPE";
  public static final String EXTRA_NAME =
      JudgeContestantModalActivity.class.getSimpleName() + ".args.NAME";

  static public void start(final AppCompatActivity activity, final long id,
                           final String type, final String name) {
    final Intent intent = new Intent(activity, JudgeContestantModalActivity.class);

    intent.putExtra(EXTRA_ID, id);

    // An empty type or name is left out of the intent, so onCreate falls back to a judge screen
    // with the no-name title.
    if (!TextUtils.isEmpty(type)) {
      intent.putExtra(EXTRA_TYPE, type);
    }

    if (!TextUtils.isEmpty(name)) {
      intent.putExtra(EXTRA_NAME, name);
    }

    ContextCompat.startActivity(activity,
        intent,
        ActivityOptionsCompat.makeSceneTransitionAnimation(activity).toBundle());
  }

  /**
   * True after onResume and false once a link opens, so repeated taps before the next resume are
   * ignored.
   */
  private Boolean canDismiss;

  private void allowDismiss() {
    synchronized (lock) {
      canDismiss = true;
    }
  }

  @Override
  public void onOpenUrl(final String url, final Boolean inAppBrowser, final String title) {
    // Testing and clearing the flag under one lock lets only the first of several concurrent calls
    // through.
    synchronized (lock) {
      if (!canDismiss) {
        return;
      }

      canDismiss = false;
    }

    if (isFinishing()) {
      return;
    }

    // Only an explicit FALSE hands the URL to another app through ACTION_VIEW, while TRUE or null
    // opens the in-app web view modal.
    if (Boolean.FALSE.equals(inAppBrowser)) {
      startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    } else {
      WebViewModalActivity.open(this, url, title);
    }
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {

    // Both stay empty when the intent or its extras are missing.
    String type = "";
    String name = "";

    if (getIntent() != null && getIntent().getExtras() != null) {
      if (getIntent().getExtras().containsKey(EXTRA_TYPE)) {
        type = getIntent().getStringExtra(EXTRA_TYPE);
      }

      if (getIntent().getExtras().containsKey(EXTRA_NAME)) {
        name = getIntent().getStringExtra(EXTRA_NAME);
      }
    }

    String titleStr = "";

    // Any type but "Contestant", empty included, gives a judge title, and a non-empty name
    // switches to the template that takes the name.
    if (!TextUtils.isEmpty(type) && type.equals("Contestant")) {
      titleStr = getString(R.string.contestant_activity_title_no_name);

      if (!TextUtils.isEmpty(name)) {
        titleStr = String.format(getString(R.string.contestant_activity_title_name), name);
      }
    } else {
      titleStr = getString(R.string.judge_activity_title_no_name);

      if (!TextUtils.isEmpty(name)) {
        titleStr = String.format(getString(R.string.judge_activity_title_name), name);
      }
    }

    // This passes through ModalActivity.setTitle, which wraps the string in its own title
    // template.
    setTitle(titleStr);

    super.onCreate(savedInstanceState);

    final Fragment content = getSupportFragmentManager().findFragmentById(R.id.content);

    if (content == null) {
      DetailFragment newFragment = null;

      if (!TextUtils.isEmpty(type) && type.equals("Contestant")) {
        // The fragment gets every launch extra, the id included.
        newFragment = ContestantFragment.newInstance(getIntent().getExtras());
      } else {
        newFragment = JudgeFragment.newInstance(getIntent().getExtras());
      }

      getSupportFragmentManager().beginTransaction().replace(R.id.content, newFragment).commit();
    }
  }

  @Override
  protected void onResume() {
    super.onResume();

    allowDismiss();
  }

  @Override
  public void onBackPressed() {
    supportFinishAfterTransition();
  }

  @Override
  public ImageButton getCloseButton() {
    return closeButton;
  }
}

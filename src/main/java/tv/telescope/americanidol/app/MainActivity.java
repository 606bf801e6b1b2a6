package tv.telescope.americanidol.app;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityOptionsCompat;
import androidx.core.content.ContextCompat;

import com.abcdigital.abc.americanidol.R;

/**
 * The launcher. Its one button opens the onboarding screen.
 */
public class MainActivity extends BaseActivity {
  public static void start(final AppCompatActivity activity,
      final View view) {
    final Intent intent = new Intent(activity, MainActivity.class);

    // With a view, it becomes the shared element named "main" for the scene transition. Without
    // one, the activity starts with no animation options.
    if (view != null) {
      view.setTransitionName("main");

      ContextCompat.startActivity(activity,
          intent,
          ActivityOptionsCompat.makeSceneTransitionAnimation(activity, view, "main")
              .toBundle());
    } else {
      ContextCompat.startActivity(activity, intent, null);
    }
  }

  @Override
  protected void onCreate(final Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    setContentView(R.layout.activity_main);

    final View login = findViewById(R.id.login);

    login.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(final View view) {
        IntroActivity.start(MainActivity.this, view);
      }
    });
  }
}

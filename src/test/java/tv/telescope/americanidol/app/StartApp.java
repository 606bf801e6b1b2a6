/*
 * Takes the launcher class from the package manager's launch intent instead of naming a class, and
 * takes the activity through a full Robolectric setup. It then walks the decor view tree depth
 * first, printing every visible view with its id name and text. Finally it draws the window into
 * an ARGB bitmap saved as PNG. Native graphics mode and the fixed 360x640dp xxhdpi qualifiers give
 * the drawing a real size and real pixels.
 */
package tv.telescope.americanidol.app;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The README's start command: starts the launcher activity of the manifest in Robolectric, prints
 * its visible views and writes a picture of its window to target/screen.png (Surefire runs in
 * target/).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
public class StartApp {
  @Test
  public void start() throws Exception {
    final Context context = RuntimeEnvironment.getApplication();
    // Because this comes from the manifest's launcher entry, changing the launcher activity needs
    // no change here. With no launcher declared this returns null, and the next line fails on
    // getComponent.
    final Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
    // asSubclass throws ClassCastException if the named class isn't an Activity, before any
    // activity is built.
    final Class<? extends Activity> launcher =
        Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);

    System.out.println("Launcher activity: " + launcher.getName());

    final Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
    final View root = activity.getWindow().getDecorView();

    print(root, "");

    // Any Throwable is caught, so a drawing or file error only prints a line and leaves the test
    // passing.
    try {
      // Uses the decor view's laid-out size after setup; a zero width or height makes createBitmap
      // throw, and the catch reports it.
      final Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
      root.draw(new Canvas(bitmap));
      // A relative path, so the file lands in the working directory of the test run.
      final File png = new File("screen.png");
      try (FileOutputStream out = new FileOutputStream(png)) {
        // PNG is lossless, so the quality value 100 has no effect on the output.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
      }
      System.out.println("Picture of the window: " + png.getAbsolutePath());
    } catch (Throwable e) {
      System.out.println("No picture on this machine: " + e);
    }
  }

  private static void print(final View view, final String indent) {
    // A view that isn't VISIBLE is skipped along with its whole subtree, so invisible and gone
    // views leave no lines.
    if (view.getVisibility() != View.VISIBLE) {
      return;
    }
    final String text = view instanceof TextView ? " \"" + ((TextView) view).getText() + "\"" : "";
    // A view with no id, or a non-positive one, gets no name, so no resource lookup is attempted
    // for it.
    final String id = view.getId() != View.NO_ID && view.getId() > 0
        ? " #" + view.getResources().getResourceEntryName(view.getId()) : "";
    System.out.println(indent + view.getClass().getSimpleName() + id + text);
    if (view instanceof ViewGroup) {
      final ViewGroup group = (ViewGroup) view;
      for (int i = 0; i < group.getChildCount(); i++) {
        // Each level of depth adds two spaces of indent.
        print(group.getChildAt(i), indent + "  ");
      }
    }
  }
}

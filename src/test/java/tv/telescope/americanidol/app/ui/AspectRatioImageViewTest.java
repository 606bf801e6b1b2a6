/*
 * Robolectric tests for AspectRatioImageView: its measured height comes from its measured width
 * divided by the aspectRatio attribute, and constructing it without that attribute is rejected.
 * Each test builds an attribute set and constructs the view against an Activity that has been set
 * up, and the sizing test calls measure directly instead of laying the view out.
 */
package tv.telescope.americanidol.app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import android.app.Activity;
import android.util.AttributeSet;
import android.view.View;

import com.abcdigital.abc.americanidol.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest {
  private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

  @Test
  public void heightIsWidthOverTheAspectRatio() {
    final AttributeSet attrs = Robolectric.buildAttributeSet().addAttribute(R.attr.aspectRatio, "1.5").build();
    final AspectRatioImageView view = new AspectRatioImageView(activity, attrs);

    // Traced: width is exactly 300, so the height is 300 / 1.5 = 200; the AT_MOST 50 height limit
    // is expected to be ignored.
    view.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY),
        View.MeasureSpec.makeMeasureSpec(50, View.MeasureSpec.AT_MOST));

    assertEquals(300, view.getMeasuredWidth());
    assertEquals(200, view.getMeasuredHeight());
  }

  @Test
  public void anAspectRatioIsRequired() {
    final AttributeSet attrs = Robolectric.buildAttributeSet().build();

    assertThrows(IllegalArgumentException.class, () -> new AspectRatioImageView(activity, attrs));
  }
}

package tv.telescope.americanidol.app;

import com.abcdigital.abc.americanidol.R;

/**
 * The app's styleables, as aapt makes them from res/values/attrs.xml.
 */
public final class Styleables {
  /**
   * One attribute, index 0: aspectRatio (float), width / height.
   */
  public static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;

  private Styleables() {
  }
}

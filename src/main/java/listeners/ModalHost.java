package listeners;

import android.widget.ImageButton;

/**
 * A screen shown as a modal overlay, with a close button in its toolbar.
 */
public interface ModalHost {
  void setCloseButtonVisible(boolean show);

  ImageButton getCloseButton();
}

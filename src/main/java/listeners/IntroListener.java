package listeners;

/**
 * Implemented by the activity that hosts the intro screen; the screen's buttons call it.
 */
public interface IntroListener {
  void onLoginClicked();

  void onRegisterClicked();

  void onSkipClicked();

  void onBackClicked();

  /**
   * Called once the intro screen's view exists.
   */
  void onIntroViewCreated();
}

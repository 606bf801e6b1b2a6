/*
 * Stand-in for the OneID SDK's guest data (the sign-in service is not rebuilt here): only the
 * e-mail verification state that the app reads.
 */
package com.evtetec.id.android;

public class GuestCallbackData {
  public static class Profile {
    private final Boolean emailVerified;

    Profile(final Boolean emailVerified) {
      this.emailVerified = emailVerified;
    }

    public Boolean getEmailVerified() {
      return emailVerified;
    }
  }

  public static class Guest {
    private final Profile profile;

    Guest(final Profile profile) {
      this.profile = profile;
    }

    public Profile getProfile() {
      return profile;
    }
  }

  private final Guest guest;

  public GuestCallbackData(final Boolean emailVerified) {
    guest = new Guest(new Profile(emailVerified));
  }

  public Guest getGuest() {
    return guest;
  }
}

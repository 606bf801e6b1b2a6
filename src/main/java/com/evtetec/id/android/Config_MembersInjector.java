/*
 * Dagger members injector that sets the package-visible logger field of a Config. injectMembers
 * takes a Logger from the provider and hands it to injectLogger, which assigns the field directly.
 */
package com.evtetec.id.android;

import com.evtetec.id.android.logging.Logger;

import dagger.MembersInjector;
import dagger.internal.DaggerGenerated;
import dagger.internal.InjectedFieldSignature;
import dagger.internal.QualifierMetadata;

import javax.inject.Provider;

@QualifierMetadata
@DaggerGenerated
public final class Config_MembersInjector implements MembersInjector<Config> {
  private final Provider<Logger> loggerProvider;

  public Config_MembersInjector(Provider<Logger> loggerProvider) {
    this.loggerProvider = loggerProvider;
  }

  public static MembersInjector<Config> create(Provider<Logger> loggerProvider) {
    return new Config_MembersInjector(loggerProvider);
  }

  @Override
  public void injectMembers(Config instance) {
    // The provider is queried on every call, so repeated injection may supply a different Logger,
    // depending on how Logger is bound.
    injectLogger(instance, loggerProvider.get());
  }

  @InjectedFieldSignature("com.evtetec.id.android.Config.logger")
  public static void injectLogger(Config instance, Logger logger) {
    instance.logger = logger;
  }
}

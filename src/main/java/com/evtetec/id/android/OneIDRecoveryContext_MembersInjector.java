/*
 * Dagger members injector that sets the storage field of a OneIDRecoveryContext. injectMembers
 * fetches a LocalStorage from the provider each time it runs and passes it to injectStorage.
 * injectStorage writes the field directly, so that field cannot be private.
 */
package com.evtetec.id.android;

import com.evtetec.id.android.localdata.LocalStorage;

import dagger.MembersInjector;
import dagger.internal.DaggerGenerated;
import dagger.internal.InjectedFieldSignature;
import dagger.internal.QualifierMetadata;

import javax.inject.Provider;

@QualifierMetadata
@DaggerGenerated
public final class OneIDRecoveryContext_MembersInjector implements MembersInjector<OneIDRecoveryContext> {
  private final Provider<LocalStorage> storageProvider;

  public OneIDRecoveryContext_MembersInjector(Provider<LocalStorage> storageProvider) {
    this.storageProvider = storageProvider;
  }

  public static MembersInjector<OneIDRecoveryContext> create(
      Provider<LocalStorage> storageProvider) {
    return new OneIDRecoveryContext_MembersInjector(storageProvider);
  }

  @Override
  public void injectMembers(OneIDRecoveryContext instance) {
    // The provider is asked again on each injection, so whether instances share one LocalStorage
    // depends on its binding.
    injectStorage(instance, storageProvider.get());
  }

  @InjectedFieldSignature("com.evtetec.id.android.OneIDRecoveryContext.storage")
  public static void injectStorage(OneIDRecoveryContext instance, LocalStorage storage) {
    instance.storage = storage;
  }
}

/*
 * Collects the Expo native module packages into one list of unimodules Package objects, so
 * whatever consumes that list can register them all with the app from a single call.
 */
package com.obnolio.niptoapp.generated;

import expo.modules.appauth.AppAuthPackage;
import expo.modules.application.ApplicationPackage;
import expo.modules.constants.ConstantsPackage;
import expo.modules.crypto.CryptoPackage;
import expo.modules.device.DevicePackage;
import expo.modules.errorrecovery.ErrorRecoveryPackage;
import expo.modules.facebook.FacebookPackage;
import expo.modules.filesystem.FileSystemPackage;
import expo.modules.font.FontLoaderPackage;
import expo.modules.google.signin.GoogleSignInPackage;
import expo.modules.haptics.HapticsPackage;
import expo.modules.imageloader.ImageLoaderPackage;
import expo.modules.inapppurchases.InAppPurchasesPackage;
import expo.modules.keepawake.KeepAwakePackage;
import expo.modules.localization.LocalizationPackage;
import expo.modules.notifications.NotificationsPackage;
import expo.modules.permissions.PermissionsPackage;
import expo.modules.splashscreen.SplashScreenPackage;
import expo.modules.storereview.StoreReviewPackage;
import expo.modules.updates.UpdatesPackage;

import java.util.Arrays;
import java.util.List;

import org.unimodules.core.interfaces.Package;

/**
 * Holds no fields, so every instance returns equivalent lists.
 */
public class BasePackageList {
  /**
   * Each call builds twenty new package instances, so objects from one call are never shared with
   * another.
   */
  public List<Package> getPackageList() {
    // The explicit Package type argument types the result as List<Package> and not as a narrower
    // inferred type; the list is fixed-size, so add or remove throws
    // UnsupportedOperationException.
    return Arrays.<Package>asList(
      new AppAuthPackage(),
      new ApplicationPackage(),
      new ConstantsPackage(),
      new CryptoPackage(),
      new DevicePackage(),
      new ErrorRecoveryPackage(),
      new FacebookPackage(),
      new FileSystemPackage(),
      new FontLoaderPackage(),
      new GoogleSignInPackage(),
      new HapticsPackage(),
      new ImageLoaderPackage(),
      new InAppPurchasesPackage(),
      new KeepAwakePackage(),
      new LocalizationPackage(),
      new NotificationsPackage(),
      new PermissionsPackage(),
      new SplashScreenPackage(),
      new StoreReviewPackage(),
      new UpdatesPackage()
    );
  }
}

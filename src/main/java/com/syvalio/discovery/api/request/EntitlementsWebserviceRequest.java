/*
 * Pulls the user's entitlements from the secure store endpoint and writes the result into stored
 * properties. These are the four session auth tokens, the user id, subscriber key, unlimited
 * status, purchase type, future-issue privilege and the set of entitled title ids. Along the way
 * it switches or updates the Appboy user. It also posts a PurchaseTypeChangedEvent on the main
 * thread when the purchase type differs from the stored one. fetchEntitlements is static, so it
 * can run without a request instance as well as from performRequest.
 */
package com.syvalio.discovery.api.request;

import com.appboy.Appboy;
import com.appboy.AppboyUser;
import com.syvalio.discovery.NimApplication;
import com.syvalio.discovery.Property;
import com.syvalio.discovery.R;
import com.syvalio.discovery.api.ApiProvider;
import com.syvalio.discovery.api.ResponseStatus;
import com.syvalio.discovery.api.SignInApi;
import com.syvalio.discovery.api.response.EntitlementsAccessResponse;
import com.syvalio.discovery.api.response.SignInResponse;
import com.syvalio.discovery.appboy.CustomAttributes;
import com.syvalio.discovery.event.Events;
import com.syvalio.discovery.event.PurchaseTypeChangedEvent;
import com.syvalio.discovery.utils.PurchaseType;

import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

import timber.log.Timber;

public class EntitlementsWebserviceRequest extends WebserviceRequest {
  @Override protected final void performRequest() {
    fetchEntitlements();
  }

  /**
   * Fetches entitlements by invoking the entitlements access endpoint and updating the stored
   * titles and auth tokens.
   */
  public static void fetchEntitlements() {
    EntitlementsAccessResponse response;
    try {
      // Send Entitlements Request
      response = ApiProvider.getSecureStoreApi().getEntitlementsAccess().execute().body();
    } catch (IOException e) {
      Timber.e(e, "Error requesting entitlements, bailing out.");
      return;
    }

    // A network failure, a null body or a non-OK status each return before anything is written, so
    // the previously stored tokens and ids stay.
    if (response == null || response.getResponseStatus() != ResponseStatus.OK) {
      Timber.d("Error in entitlements response: %s", response);
      return;
    }
    // Called for its effect only; the returned instance is not used.
    SignInApi.getInstance();
    SignInResponse.Session authSession = response.result.session;

    Property.STORE_AUTH_TOKEN.setString(authSession.storeAuthToken);
    Property.EVENT_AUTH_TOKEN.setString(authSession.eventAuthToken);
    Property.COLLECTIONS_AUTH_TOKEN.setString(authSession.collectionAuthToken);
    Property.SEARCH_AUTH_TOKEN.setString(authSession.searchAuthToken);

    final SignInResponse.User user = authSession.user;
    if (user != null) {
      final long userId = user.id;

      // Only a stored positive id that differs from the response's id clears entitlements; for
      // example, stored 41 with response 57 clears them, while stored 0 does not.
      if (Property.USER_ID.getLongDefault(NimApplication.getInstance()) > 0
          && Property.USER_ID.getLongDefault(NimApplication.getInstance()) != userId) {
        //logged in as different account
        NimApplication.clearEntitlements();
      }

      Property.USER_ID.putLong(NimApplication.getInstance(), userId);

      String subscriberKey = user.subscriberKey;

      // When signInEnabled is set, subscriberKeyRogers replaces subscriberKey as the key that is
      // stored and used for Appboy.
      if (SignInApi.signInEnabled) {
        subscriberKey = user.subscriberKeyRogers;
      }

      Property.SUBSCRIBER_KEY.setString(subscriberKey);

      //AppBoy User Identification and Set Appboy Custom Attributes
      NimApplication mApplication = NimApplication.getInstance();
      PurchaseType currentPurchaseType = PurchaseType.fromString(user.purchaseType);
      // Read before PURCHASE_TYPE is overwritten further down, so it still holds the last stored
      // value, or NONE when nothing is stored.
      PurchaseType previousPurchaseType = PurchaseType.fromString(
          Property.PURCHASE_TYPE.getString(mApplication, PurchaseType.NONE.name()));
      // A different subscriber key switches the Appboy user and sets its email and subscriber
      // type; for the same user, only a purchase-type change rewrites the subscriber type.
      if (!subscriberKey.equals(Appboy.getInstance(NimApplication.getInstance()).getCurrentUser().getUserId())) {
        Appboy.getInstance(mApplication).changeUser(subscriberKey);
        AppboyUser currentUser = Appboy.getInstance(mApplication).getCurrentUser();
        currentUser.setEmail(Property.USERNAME.getDefaultString(NimApplication.getInstance()));
        CustomAttributes.subscriber_type.set(currentUser, currentPurchaseType.name());
      } else if (!previousPurchaseType.equals(currentPurchaseType)) {
        AppboyUser currentUser = Appboy.getInstance(mApplication).getCurrentUser();
        CustomAttributes.subscriber_type.set(currentUser, currentPurchaseType.name());
      }

      NimApplication mcontext = NimApplication.getInstance();
      Property.UNLIMITED_STATUS.putString(mcontext, user.unlimitedStatus);

      // If purchase type changed, notify any listeners.
      PurchaseType oldPurchaseType =
          PurchaseType.fromString(Property.PURCHASE_TYPE.getString(mcontext, PurchaseType.NONE.name()));
      PurchaseType newPurchaseType = PurchaseType.fromString(user.purchaseType);
      Property.PURCHASE_TYPE.putString(mcontext, newPurchaseType.name());

      final boolean hasFuturePrivilege = user.hasFuturePrivilege;
      Property.HAS_FUTURE_PRIVILEGE.putBoolean(mcontext, hasFuturePrivilege);

      if (!oldPurchaseType.equals(newPurchaseType)) {
        Events.postOnMainThread(new PurchaseTypeChangedEvent(oldPurchaseType, newPurchaseType));
      }
    }

    // This runs even when the session has no user. A null id list is stored as null; otherwise
    // each int becomes a string and duplicates collapse, so [12, 12, 40] gives {"12", "40"}.
    Set<String> titleIds = null;
    if (response.result.titleIds != null) {
      titleIds = new HashSet<>();
      for (int id : response.result.titleIds) {
        titleIds.add(Integer.toString(id));
      }
    }

    Property.ENTITLED_TITLE_IDS.setStringSet(titleIds);
  }

  @Override protected final int getMaxAgeMinutes() {
    // The refresh interval in minutes comes from the store_entitlements_refresh_minutes integer
    // resource.
    return NimApplication.getInstance().getResources().getInteger(
        R.integer.store_entitlements_refresh_minutes);
  }
}

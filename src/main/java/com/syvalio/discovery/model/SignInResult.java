/*
 * Describes a sign-in outcome as an immutable AutoValue type whose generated implementation is
 * built through Builder. Listener is the callback that receives it.
 */
package com.syvalio.discovery.model;

import android.os.Parcelable;

import com.google.auto.value.AutoValue;
import com.syvalio.discovery.api.ResponseStatus;

/** What is returned when a sign in request has a result */
@AutoValue
public abstract class SignInResult implements Parcelable {

    public abstract String status();
    public abstract String message();
    public abstract boolean isSuccess();
    public abstract boolean hasFavorites();
    public abstract Throwable throwable();

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Pre-fills a failure: not successful, no favorites, status SERVER_ERROR. message and
     * throwable have no defaults and are not marked nullable, so AutoValue's build() throws unless
     * both are set.
     */
    public static Builder builder() {
        return new $AutoValue_SignInResult.Builder()
                .hasFavorites(false)
                .isSuccess(false)
                .status(ResponseStatus.SERVER_ERROR.name());
    }

    public interface Listener {
        void onSignInResult(SignInResult signInResult);
    }

    @AutoValue.Builder
    public abstract static class Builder {
        public abstract Builder status(String status);
        public abstract Builder message(String message);
        public abstract Builder isSuccess(boolean isSuccess);
        public abstract Builder hasFavorites(boolean hasFavorites);
        public abstract Builder throwable(Throwable throwable);
        public abstract SignInResult build();
    }
}

/*
 * Makes SignInResult values Parcelable by writing the five fields in a fixed order and reading
 * them back in the same order through CREATOR. The nullable message and throwable are each
 * preceded by an int marker, 0 when a value follows and 1 when the field is null.
 */
package com.syvalio.discovery.model;

import android.os.Parcel;
import android.os.Parcelable;

final class AutoValue_SignInResult extends $AutoValue_SignInResult {

    public static final Parcelable.Creator<AutoValue_SignInResult> CREATOR
            = new Parcelable.Creator<AutoValue_SignInResult>() {
        @Override
        public AutoValue_SignInResult createFromParcel(Parcel in) {
            // Reads must follow exactly the order writeToParcel uses, and each marker decides
            // whether a string or a serializable value is read next.
            return new AutoValue_SignInResult(
                    in.readInt() == 0 ? in.readString() : null,
                    in.readString(),
                    in.readInt() == 1,
                    in.readInt() == 1,
                    in.readInt() == 0 ? (Throwable) in.readSerializable() : null);
        }

        @Override
        public AutoValue_SignInResult[] newArray(int size) {
            return new AutoValue_SignInResult[size];
        }
    };

    AutoValue_SignInResult(
            String message,
            String status,
            boolean isSuccess,
            boolean hasFavorites,
            Throwable throwable) {
        super(message, status, isSuccess, hasFavorites, throwable);
    }

    @Override
    public final void writeToParcel(Parcel dest, int flags) {
        if (message() == null) {
            dest.writeInt(1);
        } else {
            dest.writeInt(0);
            dest.writeString(message());
        }

        dest.writeString(status());
        // Booleans are written as ints, 1 for true and 0 for false, and createFromParcel turns
        // them back by comparing with 1.
        dest.writeInt(isSuccess() ? 1 : 0);
        dest.writeInt(hasFavorites() ? 1 : 0);

        if (throwable() == null) {
            dest.writeInt(1);
        } else {
            dest.writeInt(0);
            // The throwable is stored through Java serialization.
            dest.writeSerializable(throwable());
        }
    }
}

// Stand-in for Firebase Auth's com.google.firebase.auth.AuthCredential: a provider's token (and
// the account name the provider gave with it), parcelled between the sign-in screens.
package com.google.firebase.auth;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A concrete class holding provider, token and account name itself in this stub, unlike Firebase
 * Auth, where AuthCredential is abstract and each provider has its own subclass.
 */
public class AuthCredential implements Parcelable {

    final String provider;
    final String token;
    final String displayName;

    AuthCredential(String provider, String token, String displayName) {
        this.provider = provider;
        this.token = token;
        this.displayName = displayName;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(provider);
        dest.writeString(token);
        dest.writeString(displayName);
    }

    public static final Parcelable.Creator<AuthCredential> CREATOR = new Parcelable.Creator<AuthCredential>() {
        @Override
        public AuthCredential createFromParcel(Parcel in) {
            return new AuthCredential(in.readString(), in.readString(), in.readString());
        }

        @Override
        public AuthCredential[] newArray(int size) {
            return new AuthCredential[size];
        }
    };
}

// Stand-in for the Facebook SDK's com.facebook.Profile: the profile of the account the last
// login brought.
package com.facebook;

public final class Profile {

    private static Profile currentProfile;

    private final String name;

    public Profile(String name) {
        this.name = name;
    }

    public static synchronized Profile getCurrentProfile() {
        return currentProfile;
    }

    public static synchronized void setCurrentProfile(Profile profile) {
        currentProfile = profile;
    }

    public String getName() {
        return name;
    }
}

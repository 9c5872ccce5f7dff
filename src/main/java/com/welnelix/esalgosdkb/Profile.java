package com.welnelix.esalgosdkb;

/**
 * A user profile as the native algorithm hands it back: its bytes and the fatigue value.
 */
public class Profile {
    private byte[] profile;
    private int fatigue;

    public Profile(byte[] profile, int fatigue) {
        this.profile = profile;
        this.fatigue = fatigue;
    }

    public byte[] getProfile() {
        return profile;
    }
}

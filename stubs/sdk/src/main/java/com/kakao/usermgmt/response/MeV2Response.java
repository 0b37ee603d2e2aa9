/* Stand-in for the Kakao SDK (sign-in and share service), which no registry serves: only the members the app calls. */
package com.kakao.usermgmt.response;

import java.io.Serializable;

/** A Kakao account's profile: what the service tells about the user who logged in. */
public class MeV2Response implements Serializable {
    private final long id;
    private final String nickname;
    private final String profileImagePath;

    public MeV2Response(long id, String nickname, String profileImagePath) {
        this.id = id;
        this.nickname = nickname;
        this.profileImagePath = profileImagePath;
    }

    public long getId() {
        return id;
    }

    public String getNickname() {
        return nickname;
    }

    public String getProfileImagePath() {
        return profileImagePath;
    }
}

/*
 * Carries the id of an avatar to download, tagged AVATAR_DOWNLOAD; the id is stored as given, with
 * no range check.
 */
package com.solmelor.bubblechat.request;

public final class AvatarDownloadRequest extends ClientRequest {

    private final int avatarId;

    private AvatarDownloadRequest(int avatarId) {
        super(ClientRequest.Type.AVATAR_DOWNLOAD);
        this.avatarId = avatarId;
    }

    public static AvatarDownloadRequest newAvatarDownloadRequest(int avatarId) {
        return new AvatarDownloadRequest(avatarId);
    }

    public final int getAvatarId() {
        return avatarId;
    }
}

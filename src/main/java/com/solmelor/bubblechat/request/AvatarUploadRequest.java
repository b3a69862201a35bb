/*
 * Carries raw avatar bytes tagged AVATAR_UPLOAD; the array reference is stored and returned as is,
 * so later changes to the caller's array show through the getter.
 */
package com.solmelor.bubblechat.request;

public final class AvatarUploadRequest extends ClientRequest {

    private final byte[] avatarBytes;

    private AvatarUploadRequest(byte[] avatarBytes) {
        super(ClientRequest.Type.AVATAR_UPLOAD);
        this.avatarBytes = avatarBytes;
    }

    public static AvatarUploadRequest newAvatarUploadRequest(byte[] avatarBytes) {
        return new AvatarUploadRequest(avatarBytes);
    }

    public final byte[] getAvatarBytes() {
        return avatarBytes;
    }
}

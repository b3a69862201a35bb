/*
 * Carries an avatar id under the AVATAR_MODIFICATION type and accepts only negative ids.
 */
package com.solmelor.bubblechat.request;

public final class AvatarModificationRequest extends ClientRequest {

    private final int avatarId;

    private AvatarModificationRequest(int avatarId) {
        super(ClientRequest.Type.AVATAR_MODIFICATION);
        this.avatarId = avatarId;
    }

    public static AvatarModificationRequest newAvatarModificationRequest(int avatarId)
            throws IllegalArgumentException {
        // Zero and every positive id are rejected before construction; for example -3 is accepted
        // while 0 or 7 throws IllegalArgumentException.
        if (avatarId >= 0) {
            throw new IllegalArgumentException("The requested avatar Id must be negative.");
        }
        return new AvatarModificationRequest(avatarId);
    }

    public final int getAvatarId() {
        return avatarId;
    }
}

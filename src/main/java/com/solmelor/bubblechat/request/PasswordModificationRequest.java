/*
 * Carries the current and the new password for a PASSWORD_MODIFICATION request.
 */
package com.solmelor.bubblechat.request;

public class PasswordModificationRequest extends ClientRequest {

    private final String oldPassword;
    private final String newPassword;
    
    private PasswordModificationRequest(String oldPassword, String newPassword) {
        super(Type.PASSWORD_MODIFICATION);
        // Null becomes an empty string so the getters never return null; for example, passing null
        // and "x" gives getOldPassword() as "" and getNewPassword() as "x".
        this.oldPassword = oldPassword == null ? "" : oldPassword;
        this.newPassword = newPassword == null ? "" : newPassword;
    }
    
    public static PasswordModificationRequest newPasswordModificationRequest(String oldPassword, String newPassword) {
        return new PasswordModificationRequest(oldPassword, newPassword);
    }
    
    public String getOldPassword() {
        return oldPassword;
    }
    
    public String getNewPassword() {
        return newPassword;
    }
    
}

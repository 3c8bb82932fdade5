/*
 * Runnable that signs a user out of the client and removes them, first deleting the user token
 * described by the request unless skipTokenDelete is set.
 */
package pcloud.device.service;

import org.json.JSONObject;

import pcloud.core.auth.UserTokenManager;
import pcloud.core.client.AllSharePlayClient;

final class SignOutTask implements Runnable {
    private JSONObject request;
    private String userId;
    private boolean skipTokenDelete;
    
    SignOutTask(final boolean skipTokenDelete, final JSONObject request, final String userId) {
        this.skipTokenDelete = skipTokenDelete;
        this.request = request;
        this.userId = userId;
    }
    
    public final void run() {
        // A delete result other than OK, compared without case, is only logged; sign-out and user
        // removal still run either way.
        if (!this.skipTokenDelete) {
            final String deleteUserToken = UserTokenManager.deleteUserToken(this.request);
            if (!deleteUserToken.equalsIgnoreCase("OK")) {
                DeviceService.logger.error("PUT:/device/signOut - deleteUserToken fail : " + deleteUserToken);
            }
        }
        AllSharePlayClient.signOut(this.userId);
        AllSharePlayClient.removeUser(this.userId);
    }
}

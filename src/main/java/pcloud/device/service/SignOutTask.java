package pcloud.device.service;

import org.json.JSONObject;

import pcloud.core.auth.UserTokenManager;
import pcloud.core.client.AllSharePlayClient;

final class SignOutTask implements Runnable {
    private JSONObject request;
    private String userId;
    private boolean skipTokenDelete;
    
    SignOutTask(final DeviceService service, final boolean skipTokenDelete, final JSONObject request, final String userId) {
        super();
        this.skipTokenDelete = skipTokenDelete;
        this.request = request;
        this.userId = userId;
    }
    
    public final void run() {
        final String[] array = { null };
        if (!this.skipTokenDelete) {
            final String deleteUserToken = UserTokenManager.deleteUserToken(this.request);
            if (!deleteUserToken.equalsIgnoreCase("OK")) {
                array[0] = deleteUserToken;
            }
            if (array[0] != null) {
                DeviceService.logger.error("PUT:/device/signOut - deleteUserToken fail : " + array[0]);
            }
        }
        AllSharePlayClient.signOut(this.userId);
        AllSharePlayClient.removeUser(this.userId);
    }
}

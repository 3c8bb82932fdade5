/*
 * Runnable that waits one second, then either shuts the client down and stops its service or only
 * puts the client to sleep, depending on stopService.
 */
package pcloud.device.service;

import pcloud.core.client.AllSharePlayClient;

final class ShutdownTask implements Runnable {
    private Boolean stopService;
    private int timeout;
    
    ShutdownTask(final Boolean stopService, final int timeout) {
        this.stopService = stopService;
        this.timeout = timeout;
    }
    
    @Override
    public final void run() {
        try {
            DeviceService.logger.error("/device/shutdown - Thread run");
            Thread.sleep(1000L);
        } catch (InterruptedException e) {
        }
        if (this.stopService) {
            int timeout = this.timeout;
            // The timeout is raised to at least 2 so the value handed to shutdown, timeout - 1, is
            // at least 1; e.g. 0 becomes 2 and shutdown gets 1, while 10 gives 9.
            if (timeout < 2) {
                timeout = 2;
            }
            DeviceService.logger.error("/device/shutdown - AllSharePlayClient.shutdown()");
            AllSharePlayClient.shutdown(timeout - 1);
            DeviceService.logger.error("/device/shutdown - stopService()");
            AllSharePlayClient.stopService();
        } else {
            DeviceService.logger.error("/device/shutdown - AllSharePlayClient.sleep()");
            AllSharePlayClient.sleep();
        }
    }
}

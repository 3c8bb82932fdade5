/*
 * Passes the address given at construction to AllSharePlayClient.connect when run, so an executor
 * or thread can make that call.
 */
package pcloud.device.service;

import pcloud.core.client.AllSharePlayClient;

final class ConnectTask implements Runnable
{    
    private String address;

    ConnectTask(String address)
    {
        this.address = address;
    }

    @Override
    public final void run()
    {
        AllSharePlayClient.connect(this.address);
    }
}

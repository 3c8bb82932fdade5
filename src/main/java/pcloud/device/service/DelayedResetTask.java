/*
 * Sleeps one second and then calls AllSharePlayClient.reset(0); an interrupt only shortens the
 * wait, and the reset still runs.
 */
package pcloud.device.service;

import pcloud.core.client.AllSharePlayClient;

final class DelayedResetTask implements Runnable
{    
    @Override
    public final void run()
    {
        try
        {
            Thread.sleep(1000L);
        }
        catch (InterruptedException e)
        {
        }

        AllSharePlayClient.reset(0);
    }
}

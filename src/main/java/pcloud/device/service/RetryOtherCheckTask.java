/*
 * Calls Mover.move with MoveType.OTHER, true and the stored key at most ten times, stopping at the
 * first true result and sleeping one second after each false one. An interrupted sleep just starts
 * the next try, and any exception ends the task silently.
 */
package pcloud.device.service;

import link.util.transfer.Mover;
import link.util.type.MoveType;

final class RetryOtherCheckTask implements Runnable
{ 
    private String key;

    RetryOtherCheckTask(String key)
    {
        this.key = key;
    }

    @Override
    public final void run()
    {
        try
        {
            for (int i = 10; i-- > 0;)
            {
                if (Mover.move(MoveType.OTHER, true, key))
                {
                    break;
                }

                try
                {
                    Thread.sleep(1000L);
                }
                catch (InterruptedException ex)
                {
                    continue;
                }
            }
        }
        catch (Exception ignore)
        {

        }
    }
}

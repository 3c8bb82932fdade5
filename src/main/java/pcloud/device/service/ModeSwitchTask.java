/*
 * Hands the stored target and flag to ClipQuery.switchMode when run; an IOException or
 * InterruptedException ends the task silently, and a null flag throws NullPointerException on
 * unboxing.
 */
package pcloud.device.service;

import java.io.IOException;

import query.ClipQuery;

final class ModeSwitchTask implements Runnable
{
    private String target;
    private Boolean enabled;

    ModeSwitchTask(String target, Boolean enabled)
    {
        this.target = target;
        this.enabled = enabled;
    }

    @Override
    public final void run()
    {
        try
        {
            ClipQuery.switchMode(target, enabled.booleanValue());
        }
        catch (IOException e)
        {
            return;
        }
        catch (InterruptedException e)
        {
            return;
        }
    }
}

/*
 * Drains the outer object's list of Runnables at default thread priority: each pass removes the
 * head entry and runs it if non-null, until the list is empty or an exception ends the loop, then
 * always calls b_2.access$1700 on the outer object.
 */
package com.alipay.apmobilesecuritysdk.g;

import android.os.Process;

final class c_2 implements Runnable
{
    final b_2 a;

    c_2(b_2 outer)
    {
        a = outer;
    }

    @Override
    public final void run()
    {
        try
        {
            Process.setThreadPriority(0);
            do
            {
                if(a.c.isEmpty())
                    return;
                Runnable runnable = (Runnable)a.c.get(0);
                a.c.remove(0);
                if(runnable != null)
                    runnable.run();
            } while(true);
        }
        catch(Exception exception) { }
        finally
        {
            b_2.access$1700(a);
        }
    }
}

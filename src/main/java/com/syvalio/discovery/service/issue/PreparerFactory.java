/*
 * A process-wide singleton that keeps one V4IssuePreparer per container ID, so repeated requests
 * for the same container reuse the same preparer.
 */
package com.syvalio.discovery.service.issue;

import android.content.Context;

import com.syvalio.discovery.model.Container;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class PreparerFactory
{
    private static PreparerFactory instance;
    public static synchronized PreparerFactory getInstance()
    {
        if (instance == null) {
            instance = new PreparerFactory();
        }
        return instance;
    }

    Map<String, V4IssuePreparer> preparers = new ConcurrentHashMap<>();

    private PreparerFactory()
    {
    }

    /**
     * Synchronized so that the lookup and insert happen together and two callers cannot create two
     * preparers for one ID. For an existing entry, only the command is updated, and the context
     * and container passed in are ignored.
     */
    public synchronized V4IssuePreparer getPreparer(Context context, Container c, DownloadCommand downloadCommand)
    {
        V4IssuePreparer pv4 = preparers.get(c.getContainerId());
        if (pv4 == null) {
            pv4 = new V4IssuePreparer(context, c, downloadCommand);
            preparers.put(c.getContainerId(), pv4);
        } else {
            pv4.updateCommand(downloadCommand);
        }
        return pv4;
    }
}

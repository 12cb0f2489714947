/*
 * Keeps a list of change listeners and calls each one when a subclass reports a change.
 * Registering a listener that is already present does nothing.
 */
package com.zaltatro.app.data;

import java.util.ArrayList;

public abstract class NotifyObject
{
    public static abstract class EventsListener
    {
        public abstract void onChange();
    }

    public final ArrayList listeners = new ArrayList();

    public final synchronized void fireOnChange()
    {
        if (!listeners.isEmpty())
        {
            int count = listeners.size();
            // Iterating over a copy lets an onChange callback register new listeners from the same
            // thread without disturbing this loop.
            EventsListener[] l = new EventsListener[count];
            listeners.toArray(l);
            for (int i = 0; i < count; i++)
            {
                l[i].onChange();
            }
        }
    }

    public synchronized void addEventsListener(EventsListener listener)
    {
        if (!listeners.contains(listener))
        {
            listeners.add(listener);
        }
    }
}

// Stand-in for the Bukkit server API: the handlers of one event class.
package org.bukkit.event;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import org.bukkit.craftbukkit.StandInServer;
import org.bukkit.plugin.Plugin;

public class HandlerList {
    private static final List<HandlerList> ALL = new ArrayList<>();

    private final List<Handler> handlers = new ArrayList<>();
    private volatile Handler[] snapshot = new Handler[0];

    private record Handler(Plugin plugin, Listener listener, Method method, EventPriority priority, boolean ignoreCancelled) {
    }

    public HandlerList() {
        synchronized (ALL) {
            ALL.add(this);
        }
    }

    /** Used by the server's plug-in manager; keeps registration order within a priority. */
    public synchronized void register(Plugin plugin, Listener listener, Method method, EventPriority priority, boolean ignoreCancelled) {
        handlers.add(new Handler(plugin, listener, method, priority, ignoreCancelled));
        handlers.sort(Comparator.comparing(Handler::priority));
        snapshot = handlers.toArray(new Handler[0]);
    }

    public synchronized void unregister(Plugin plugin) {
        handlers.removeIf(h -> h.plugin() == plugin);
        snapshot = handlers.toArray(new Handler[0]);
    }

    public static void unregisterAll(Plugin plugin) {
        List<HandlerList> lists;
        synchronized (ALL) {
            lists = new ArrayList<>(ALL);
        }
        for (HandlerList list : lists) {
            list.unregister(plugin);
        }
    }

    /** Runs the handlers LOWEST..MONITOR; exceptions are printed, not rethrown. */
    public void call(Event event) {
        for (Handler h : snapshot) {
            if (h.ignoreCancelled() && event instanceof Cancellable c && c.isCancelled()) {
                continue;
            }
            try {
                h.method().invoke(h.listener(), event);
            } catch (InvocationTargetException e) {
                StandInServer.error("Could not pass " + event.getClass().getSimpleName() + " to " + h.plugin().getName(), e.getCause());
            } catch (Throwable t) {
                StandInServer.error("Could not pass " + event.getClass().getSimpleName() + " to " + h.plugin().getName(), t);
            }
        }
    }
}

// Stand-in for the Bukkit server: registers listeners and calls events.
package org.bukkit.craftbukkit;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginManager;

final class StandInPluginManager implements PluginManager {
    @Override
    public void registerEvents(Listener listener, Plugin plugin) {
        if (!plugin.isEnabled()) {
            throw new IllegalStateException("Plugin " + plugin.getName() + " tried to register a listener while not enabled");
        }
        for (Method m : listener.getClass().getMethods()) {
            EventHandler h = m.getAnnotation(EventHandler.class);
            if (h == null || m.isBridge() || Modifier.isStatic(m.getModifiers()) || m.getParameterCount() != 1
                    || !Event.class.isAssignableFrom(m.getParameterTypes()[0])) {
                continue;
            }
            m.setAccessible(true);
            handlerList(m.getParameterTypes()[0]).register(plugin, listener, m, h.priority(), h.ignoreCancelled());
        }
    }

    @Override
    public void callEvent(Event event) {
        handlerList(event.getClass()).call(event);
    }

    private static HandlerList handlerList(Class<?> eventClass) {
        try {
            Method m = eventClass.getMethod("getHandlerList");
            return (HandlerList) m.invoke(null);
        } catch (ReflectiveOperationException | NullPointerException e) {
            throw new IllegalArgumentException(eventClass.getName() + " has no static getHandlerList()", e);
        }
    }
}

// Stand-in for the Bukkit API: finds the @EventHandler methods of listeners and calls them.
package org.bukkit.plugin;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;

import standin.StandInServer;

public class PluginManager {

    private record Handler(Listener listener, Method method, boolean ignoreCancelled) {
    }

    private final List<Handler> handlers = new ArrayList<>();

    public void registerEvents(Listener listener, Plugin plugin) {
        // Only public methods are found; Bukkit also registers a listener class's own non-public
        // handlers.
        for (Method method : listener.getClass().getMethods()) {
            EventHandler annotation = method.getAnnotation(EventHandler.class);
            if (annotation != null && method.getParameterCount() == 1
                    && Event.class.isAssignableFrom(method.getParameterTypes()[0])) {
                handlers.add(new Handler(listener, method, annotation.ignoreCancelled()));
            }
        }
    }

    /**
     * Each handler whose parameter type accepts the event receives it, in the order registered;
     * ignoreCancelled handlers are skipped once the event is cancelled.
     */
    public void callEvent(Event event) {
        for (Handler handler : handlers) {
            if (!handler.method.getParameterTypes()[0].isInstance(event)) continue;
            if (handler.ignoreCancelled && event.isCancelled()) continue;
            try {
                handler.method.invoke(handler.listener, event);
            } catch (IllegalAccessException | InvocationTargetException e) {
                Throwable cause = e.getCause() != null ? e.getCause() : e;
                StandInServer.get().print("Ошибка при обработке " + event.getEventName() + ": " + cause);
                cause.printStackTrace();
            }
        }
    }
}

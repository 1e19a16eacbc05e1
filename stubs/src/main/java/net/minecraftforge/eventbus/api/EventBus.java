// Stand-in for Forge's event bus: a small bus that calls @SubscribeEvent methods by parameter type.
package net.minecraftforge.eventbus.api;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class EventBus
{
    private record Listener(Object target, Method method, EventPriority priority) {}

    private final Set<Object> targets = new HashSet<>();
    private final List<Listener> listeners = new ArrayList<>();

    /** A Class adds its static listeners, any other object its instance ones; a target is added once. */
    public void register(Object target)
    {
        if (!targets.add(target)) return;
        boolean isClass = target instanceof Class<?>;
        Class<?> type = isClass ? (Class<?>) target : target.getClass();
        for (Method method : type.getDeclaredMethods())
        {
            SubscribeEvent subscribe = method.getAnnotation(SubscribeEvent.class);
            if (subscribe != null && method.getParameterCount() == 1 && Modifier.isStatic(method.getModifiers()) == isClass)
            {
                method.setAccessible(true);
                listeners.add(new Listener(isClass ? null : target, method, subscribe.priority()));
            }
        }
        listeners.sort(Comparator.comparing(Listener::priority));
    }

    /**
     * Forge's EventBus.post returns whether the event was cancelled and takes only Event
     * subclasses; this stub accepts any object, returns nothing and has no cancellation.
     */
    public void post(Object event)
    {
        for (Listener listener : List.copyOf(listeners))
        {
            if (!listener.method().getParameterTypes()[0].isInstance(event)) continue;
            try
            {
                listener.method().invoke(listener.target(), event);
            }
            catch (InvocationTargetException e)
            {
                throw new RuntimeException(e.getCause());
            }
            catch (IllegalAccessException e)
            {
                throw new IllegalStateException(e);
            }
        }
    }
}

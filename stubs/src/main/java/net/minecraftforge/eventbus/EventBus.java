// Stand-in for Forge 47's net.minecraftforge.eventbus.EventBus (plain replacement; the real Forge can't be had here).
package net.minecraftforge.eventbus;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.lang.reflect.WildcardType;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.eventbus.api.IGenericEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;

/**
 * A working event bus: listeners are kept with their event type, priority and cancel policy, and
 * {@link #post} calls every listener whose type matches the event (its class or a superclass), in
 * priority order, then registration order.
 */
public class EventBus implements IEventBus {
    private static final class Listener {
        final Object owner;
        final EventPriority priority;
        final boolean receiveCanceled;
        final Type genericFilter;
        final Consumer<Event> call;
        final long order;
        /** null while the type of a lambda listener is not known yet. */
        volatile Class<?> type;
        final Map<Class<?>, Boolean> refused = new ConcurrentHashMap<>();

        Listener(Object owner, Class<?> type, EventPriority priority, boolean receiveCanceled, Type genericFilter,
                Consumer<Event> call, long order) {
            this.owner = owner;
            this.type = type;
            this.priority = priority;
            this.receiveCanceled = receiveCanceled;
            this.genericFilter = genericFilter;
            this.call = call;
            this.order = order;
        }
    }

    private final List<Listener> listeners = new ArrayList<>();
    private final Map<Class<?>, List<Listener>> cache = new ConcurrentHashMap<>();
    private long nextOrder;

    @Override
    public void register(Object target) {
        synchronized (this) {
            for (Listener l : listeners) {
                if (l.owner == target) {
                    // Registered already: a second register adds nothing, as in Forge.
                    return;
                }
            }
        }
        if (target instanceof Class<?> cls) {
            for (Method m : cls.getMethods()) {
                if (Modifier.isStatic(m.getModifiers()) && m.isAnnotationPresent(SubscribeEvent.class)) {
                    addMethod(target, null, m);
                }
            }
        } else {
            for (Method m : target.getClass().getMethods()) {
                if (!Modifier.isStatic(m.getModifiers()) && m.isAnnotationPresent(SubscribeEvent.class)) {
                    addMethod(target, target, m);
                }
            }
        }
    }

    private void addMethod(Object owner, Object instance, Method m) {
        Class<?>[] params = m.getParameterTypes();
        if (params.length != 1 || !Event.class.isAssignableFrom(params[0])) {
            throw new IllegalArgumentException("Method " + m + " has @SubscribeEvent annotation, but does not take"
                    + " a single argument of an Event subtype.");
        }
        Type genericFilter = null;
        if (IGenericEvent.class.isAssignableFrom(params[0])
                && m.getGenericParameterTypes()[0] instanceof ParameterizedType pt) {
            Type arg = pt.getActualTypeArguments()[0];
            if (arg instanceof ParameterizedType inner) {
                arg = inner.getRawType();
            }
            if (!(arg instanceof WildcardType)) {
                genericFilter = arg;
            }
        }
        m.setAccessible(true);
        SubscribeEvent ann = m.getAnnotation(SubscribeEvent.class);
        Consumer<Event> call = event -> {
            try {
                m.invoke(instance, event);
            } catch (InvocationTargetException e) {
                // Forge hands a listener's exception to the bus's exception handler before
                // rethrowing it; here the cause is rethrown unchanged, with no handler.
                throw EventBus.<RuntimeException>sneaky(e.getCause());
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        };
        add(owner, params[0], ann.priority(), ann.receiveCanceled(), genericFilter, call);
    }

    private synchronized void add(Object owner, Class<?> type, EventPriority priority, boolean receiveCanceled, Type genericFilter,
            Consumer<Event> call) {
        listeners.add(new Listener(owner, type, priority, receiveCanceled, genericFilter, call, nextOrder++));
        cache.clear();
    }

    @SuppressWarnings("unchecked")
    private static <X extends Throwable> X sneaky(Throwable t) throws X {
        throw (X) t;
    }

    /** The event type of a plain Consumer implementation, or null for a lambda (found on first dispatch). */
    private static Class<?> typeOf(Consumer<?> consumer) {
        for (Class<?> c = consumer.getClass(); c != null && c != Object.class; c = c.getSuperclass()) {
            for (Type t : c.getGenericInterfaces()) {
                if (t instanceof ParameterizedType pt && pt.getRawType() == Consumer.class
                        && pt.getActualTypeArguments()[0] instanceof Class<?> arg && Event.class.isAssignableFrom(arg)) {
                    return arg;
                }
            }
        }
        return null;
    }

    @SuppressWarnings("unchecked")
    private void addConsumer(EventPriority priority, boolean receiveCancelled, Class<?> type, Consumer<?> consumer) {
        Consumer<Event> call = (Consumer<Event>) consumer;
        add(consumer, type != null ? type : typeOf(consumer), priority, receiveCancelled, null, call);
    }

    @Override
    public <T extends Event> void addListener(Consumer<T> consumer) {
        // Forge resolves a lambda's event type when it is added; here typeOf returns null for a
        // lambda, so the listener is offered every event until callLambda learns its type from a
        // failed cast.
        addConsumer(EventPriority.NORMAL, false, null, consumer);
    }

    @Override
    public <T extends Event> void addListener(EventPriority priority, boolean receiveCancelled, Consumer<T> consumer) {
        addConsumer(priority, receiveCancelled, null, consumer);
    }

    @Override
    public <T extends Event> void addListener(EventPriority priority, boolean receiveCancelled, Class<T> eventType,
            Consumer<T> consumer) {
        // Forge refuses a GenericEvent type here and requires addGenericListener; this stub
        // accepts it and, with no generic filter, passes every generic type to the listener.
        addConsumer(priority, receiveCancelled, eventType, consumer);
    }

    @Override
    public synchronized void unregister(Object object) {
        if (listeners.removeIf(l -> l.owner == object)) {
            cache.clear();
        }
    }

    private List<Listener> listenersFor(Class<?> eventClass) {
        List<Listener> found = cache.get(eventClass);
        if (found == null) {
            synchronized (this) {
                found = new ArrayList<>();
                for (Listener l : listeners) {
                    if (l.type == null || l.type.isAssignableFrom(eventClass)) {
                        found.add(l);
                    }
                }
                found.sort(Comparator.<Listener>comparingInt(l -> l.priority.ordinal()).thenComparingLong(l -> l.order));
                found = List.copyOf(found);
                cache.put(eventClass, found);
            }
        }
        return found;
    }

    @Override
    public boolean post(Event event) {
        Class<?> eventClass = event.getClass();
        for (Listener l : listenersFor(eventClass)) {
            if (event.isCanceled() && !l.receiveCanceled) {
                continue;
            }
            if (l.genericFilter != null && event instanceof IGenericEvent<?> ge && ge.getGenericType() != l.genericFilter) {
                continue;
            }
            if (l.type == null && l.refused.containsKey(eventClass)) {
                continue;
            }
            if (l.type == null) {
                callLambda(l, event);
            } else {
                l.call.accept(event);
            }
        }
        return event.isCancelable() && event.isCanceled();
    }

    /**
     * A lambda listener's event type can't be read back from the lambda, so the first event handed
     * to it shows it: a lambda taking another event type fails its cast before its body runs. That
     * refusal is remembered, and the type named in the cast failure is kept as the listener's type.
     */
    private void callLambda(Listener l, Event event) {
        try {
            l.call.accept(event);
        } catch (ClassCastException e) {
            StackTraceElement[] trace = e.getStackTrace();
            boolean atCast = trace.length == 0 || trace[0].getClassName().equals(EventBus.class.getName())
                    || trace[0].getClassName().contains("$$Lambda");
            if (!atCast) {
                throw e;
            }
            l.refused.put(event.getClass(), Boolean.TRUE);
            Class<?> wanted = castTarget(e.getMessage(), l.call.getClass().getClassLoader());
            if (wanted != null && !wanted.isInstance(event)) {
                l.type = wanted;
                synchronized (this) {
                    cache.clear();
                }
            }
        }
    }

    private static Class<?> castTarget(String message, ClassLoader loader) {
        if (message == null) {
            return null;
        }
        int at = message.indexOf("cannot be cast to class ");
        if (at < 0) {
            return null;
        }
        String rest = message.substring(at + "cannot be cast to class ".length());
        int end = rest.indexOf(' ');
        String name = end < 0 ? rest : rest.substring(0, end);
        try {
            return Class.forName(name, false, loader != null ? loader : EventBus.class.getClassLoader());
        } catch (ClassNotFoundException | LinkageError e) {
            return null;
        }
    }
}

/*
 * Checks how the event bus that the runtime offers as Subscriber and Publisher behaves. Events
 * published before the eager start are held and then delivered, and each handler gets only events
 * of its exact type, on its own executor or on the runtime's. Unsubscribing stops delivery, and
 * null arguments throw. Every executor runs its command inline after writing its name into
 * running, and every handler prefixes what it records with that name, so each assertion shows
 * which executor delivered each event.
 */
package com.google.firebase.components;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.google.firebase.events.Event;
import com.google.firebase.events.EventHandler;
import com.google.firebase.events.Publisher;
import com.google.firebase.events.Subscriber;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Executor;

import org.junit.Test;

/**
 * The event bus as firebase-common's ComponentRuntime creates, offers and starts it.
 */
public class EventBusTest {

    /*
     * Each delivery as "executor:payload"
     */
    private final List<String> deliveries = new ArrayList<>();
    /**
     * JUnit makes a new instance for each test, so each test gets a fresh runtime with no
     * registrars and an empty deliveries list. Handlers subscribed without an executor of their
     * own show up with the "runtime" prefix.
     */
    private final ComponentRuntime runtime = new ComponentRuntime(executor("runtime"), Collections.emptyList());
    private final Subscriber subscriber = runtime.get(Subscriber.class);
    private final Publisher publisher = runtime.get(Publisher.class);

    /**
     * Written just before a command runs. Because commands run inline, the handler inside still
     * reads the name of the executor that ran it.
     */
    private String running;

    private Executor executor(String name) {
        return command -> {
            running = name;
            command.run();
        };
    }

    /**
     * Records, for example, "own:early" when the executor named "own" delivers the payload
     * "early".
     */
    private <T> EventHandler<T> handler() {
        return event -> deliveries.add(running + ":" + event.getPayload());
    }

    @Test
    public void eventsPublishedBeforeTheEagerStartAreHeldThenDelivered() {
        subscriber.subscribe(String.class, executor("own"), handler());
        publisher.publish(new Event<>(String.class, "early"));
        // Before the eager start, publishing only holds the event.
        assertTrue(deliveries.isEmpty());

        // The eager start hands the held event to the handler's own executor, and later events
        // then go straight through.
        runtime.initializeEagerComponents(true);
        assertEquals(asList("own:early"), deliveries);
        publisher.publish(new Event<>(String.class, "late"));
        assertEquals(asList("own:early", "own:late"), deliveries);
    }

    @Test
    public void handlersGetOnlyEventsOfTheirExactTypeOnTheirExecutor() {
        runtime.initializeEagerComponents(true);
        subscriber.subscribe(Integer.class, handler());
        subscriber.subscribe(Number.class, executor("numbers"), handler());
        subscriber.subscribe(String.class, executor("strings"), handler());

        // The Number handler gets nothing here, although Integer is a Number: matching is on the
        // exact event type.
        publisher.publish(new Event<>(Integer.class, 5));
        assertEquals(asList("runtime:5"), deliveries);
        // The Long payload under Number.class reaches only the Number handler. The String handler
        // never appears in either check.
        publisher.publish(new Event<>(Number.class, 7L));
        assertEquals(asList("runtime:5", "numbers:7"), deliveries);
    }

    @Test
    public void anUnsubscribedHandlerGetsNothingMore() {
        runtime.initializeEagerComponents(true);
        EventHandler<String> kept = handler();
        // Writes a fixed string, so any delivery to it would show as "dropped".
        EventHandler<String> dropped = event -> deliveries.add("dropped");
        subscriber.subscribe(String.class, kept);
        subscriber.subscribe(String.class, dropped);
        subscriber.unsubscribe(String.class, dropped);
        // Unsubscribing a handler that was never subscribed, for a type with no handlers, must not
        // throw.
        subscriber.unsubscribe(Integer.class, handler());

        publisher.publish(new Event<>(String.class, "news"));
        assertEquals(asList("runtime:news"), deliveries);
        subscriber.unsubscribe(String.class, kept);
        publisher.publish(new Event<>(String.class, "more"));
        assertEquals(asList("runtime:news"), deliveries);
    }

    @Test
    public void nullEventsAndHandlersAreRefused() {
        runtime.initializeEagerComponents(true);
        // The eager start comes first, so these checks run against the started bus.
        assertThrows(NullPointerException.class, () -> publisher.publish(null));
        assertThrows(NullPointerException.class, () -> subscriber.subscribe(String.class, null));
        assertThrows(NullPointerException.class, () -> subscriber.subscribe(String.class, executor("own"), null));
        assertThrows(NullPointerException.class, () -> subscriber.unsubscribe(String.class, null));
    }
}

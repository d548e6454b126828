/*
 * Routes events to handlers by their exact event class. publish checks the pending queue under the
 * bus lock: while the queue exists, events are buffered. Once enablePublishingAndFlushPending sets
 * it to null, publish looks up the handlers for the event's type and hands each call to that
 * handler's own executor. subscribe and unsubscribe change the type-to-handlers map under the same
 * lock. The per-type maps are concurrent, so publish can iterate them after the lock is released.
 */
package com.google.firebase.components;

import android.support.annotation.GuardedBy;

import com.google.android.gms.common.internal.Preconditions;
import com.google.firebase.events.Event;
import com.google.firebase.events.EventHandler;
import com.google.firebase.events.Publisher;
import com.google.firebase.events.Subscriber;

import java.util.ArrayDeque;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;

/**
 * Events published before enablePublishingAndFlushPending runs are queued. After that, each event
 * goes straight to every handler subscribed to its exact type, on the executor given with that
 * handler.
 */
class EventBus implements Publisher, Subscriber {

  /**
   * Maps an event class to its handlers, each paired with the executor it runs on. A type's entry
   * is created on first subscribe and removed when its last handler goes.
   */
  @GuardedBy("this")
  private final Map<Class<?>, ConcurrentHashMap<EventHandler<Object>, Executor>> listeners = new HashMap<>();
  private final Executor executor;
  /**
   * Non-null until enablePublishingAndFlushPending runs; from then on null, which tells publish to
   * deliver at once.
   */
  @GuardedBy("this")
  private Queue<Event<?>> pendingEvents = new ArrayDeque<>();

  EventBus(Executor executor) {
    this.executor = executor;
  }

  /**
   * Returns the live entry set of the concurrent map, not a copy, so publish iterates it outside
   * the lock and may see subscriptions made meanwhile. A type with no handlers gives an empty set.
   */
  private synchronized Set<Map.Entry<EventHandler<Object>, Executor>> getSubscribers(Event<?> event) {
    Map<EventHandler<Object>, Executor> handlers = listeners.get(event.getType());
    return handlers == null?Collections.emptySet():handlers.entrySet();
  }

  /* Delivers the queued events once; after this, events are published directly */
  final void enablePublishingAndFlushPending() {
    Queue<Event<?>> queue;
    // The queue is detached and the field nulled inside the lock. A concurrent publish therefore
    // either lands in this queue or is delivered directly, and a second call finds null and does
    // nothing.
    synchronized(this) {
      if(pendingEvents != null) {
        queue = pendingEvents;
        pendingEvents = null;
      } else {
        queue = null;
      }
    }

    // Flushing runs outside the lock. Because pendingEvents is already null, each publish here
    // delivers the event instead of queueing it again.
    if(queue != null) {
      for (Event<?> event : queue) {
        publish(event);
      }
    }

  }

  public void publish(final Event<?> event) {
    Preconditions.checkNotNull(event);
    synchronized(this) {
      if(pendingEvents != null) {
        pendingEvents.add(event);
        return;
      }
    }

    // Lookup uses event.getType() exactly, so handlers subscribed to a supertype are not reached.
    // Each handler gets its own execute call, so one handler's executor does not hold up
    // another's.
    for (final Map.Entry<EventHandler<Object>, Executor> entry : getSubscribers(event)) {
      entry.getValue().execute(() -> {
        entry.getKey().handle((Event<Object>) event);
      });
    }

  }

  @Override
  public synchronized <T> void subscribe(Class<T> type, Executor handlerExecutor, EventHandler<? super T> handler) {
    Preconditions.checkNotNull(type);
    Preconditions.checkNotNull(handler);
    Preconditions.checkNotNull(handlerExecutor);
    if(!listeners.containsKey(type)) {
      listeners.put(type, new ConcurrentHashMap<>());
    }

    // The handler is the map key, so subscribing the same handler again for a type only replaces
    // its executor.
    listeners.get(type).put((EventHandler<Object>) handler, handlerExecutor);
  }

  @Override
  public <T> void subscribe(Class<T> type, EventHandler<? super T> handler) {
    // Handlers given without an executor run on the one this bus was created with.
    subscribe(type, executor, handler);
  }

  @Override
  public synchronized <T> void unsubscribe(Class<T> type, EventHandler<? super T> handler) {
    Preconditions.checkNotNull(type);
    Preconditions.checkNotNull(handler);
    if(!listeners.containsKey(type)) {
      return;
    }

    ConcurrentHashMap<EventHandler<Object>, Executor> handlers = listeners.get(type);
    handlers.remove(handler);
    // Dropping the emptied inner map keeps listeners free of empty entries. Unsubscribing from a
    // type with no handlers returns early and changes nothing.
    if(handlers.isEmpty()) {
      listeners.remove(type);
    }
  }
}

package com.google.firebase.components;

import com.google.android.gms.common.internal.Preconditions;

import java.util.concurrent.Executor;

/**
 * Events published before enablePublishingAndFlushPending runs are queued. After that, each event
 * goes straight to every handler subscribed to its exact type, on the executor given with that
 * handler.
 */
class EventBus implements com.google.firebase.events.Publisher, com.google.firebase.events.Subscriber {

  @android.support.annotation.GuardedBy("this")
  private final java.util.Map<java.lang.Class<?>, java.util.concurrent.ConcurrentHashMap<com.google.firebase.events.EventHandler<java.lang.Object>, java.util.concurrent.Executor>> listeners = new java.util.HashMap();
  private final java.util.concurrent.Executor executor;
  @android.support.annotation.GuardedBy("this")
  private java.util.Queue<com.google.firebase.events.Event<?>> pendingEvents = new java.util.ArrayDeque();

  EventBus(java.util.concurrent.Executor executor) {
    this.executor = executor;
  }

  private synchronized java.util.Set<java.util.Map.Entry<com.google.firebase.events.EventHandler<java.lang.Object>, java.util.concurrent.Executor>> getSubscribers(com.google.firebase.events.Event<?> event) {
    // Lookup uses the event's exact type, so handlers subscribed to a supertype or interface get
    // nothing.
    java.util.Map handlers = (java.util.Map)listeners.get(event.getType());
    return handlers == null?java.util.Collections.emptySet():handlers.entrySet();
  }

  /* Delivers the queued events once; after this, events are published directly */
  final void enablePublishingAndFlushPending() {
    java.util.Queue queue;
    // Nulling the queue under the lock makes every later publish deliver directly. The queued
    // events are then published outside the lock.
    synchronized(this) {
      if(pendingEvents != null) {
        queue = pendingEvents;
        pendingEvents = null;
      } else {
        queue = null;
      }
    }

    if(queue != null) {
      java.util.Iterator iterator = queue.iterator();

      while(iterator.hasNext()) {
        com.google.firebase.events.Event event = (com.google.firebase.events.Event)iterator.next();
        publish(event);
      }
    }

  }

  public void publish(final com.google.firebase.events.Event<?> event) {
    Preconditions.checkNotNull(event);
    synchronized(this) {
      // While the queue exists the event is only stored; a null event is rejected before this
      // point.
      if(pendingEvents != null) {
        pendingEvents.add(event);
        return;
      }
    }

    // The entry set is a live view of a ConcurrentHashMap, so iterating it outside the lock does
    // not fail when subscribe runs at the same time.
    java.util.Iterator iterator = getSubscribers(event).iterator();

    while(iterator.hasNext()) {
      final java.util.Map.Entry entry = (java.util.Map.Entry)iterator.next();
      ((Executor)entry.getValue()).execute(() -> {
        ((com.google.firebase.events.EventHandler)entry.getKey()).handle(event);
      });
    }

  }

  @Override
  public synchronized <T> void subscribe(java.lang.Class<T> type, java.util.concurrent.Executor handlerExecutor, com.google.firebase.events.EventHandler<? super T> handler) {
    Preconditions.checkNotNull(type);
    Preconditions.checkNotNull(handler);
    Preconditions.checkNotNull(handlerExecutor);
    // The per-type map is created on first use. Subscribing the same handler again replaces its
    // executor instead of adding a second entry.
    if(!listeners.containsKey(type)) {
      listeners.put(type, new java.util.concurrent.ConcurrentHashMap());
    }

    ((java.util.concurrent.ConcurrentHashMap)listeners.get(type)).put(handler, handlerExecutor);
  }

  @Override
  public <T> void subscribe(java.lang.Class<T> type, com.google.firebase.events.EventHandler<? super T> handler) {
    // Handlers given without an executor run on the one this bus was created with.
    subscribe(type, executor, handler);
  }

  @Override
  public synchronized <T> void unsubscribe(java.lang.Class<T> type, com.google.firebase.events.EventHandler<? super T> handler) {
    Preconditions.checkNotNull(type);
    Preconditions.checkNotNull(handler);
    if(!listeners.containsKey(type)) {
      return;
    }

    java.util.concurrent.ConcurrentHashMap handlers = (java.util.concurrent.ConcurrentHashMap)listeners.get(type);
    handlers.remove(handler);
    if(handlers.isEmpty()) {
      listeners.remove(type);
    }
  }
}

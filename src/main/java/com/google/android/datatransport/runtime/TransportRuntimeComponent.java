/*
 * Declares what a concrete component must supply: the event store, the transport runtime, and a
 * builder that takes the application context. close delegates to eventStore(), so it closes
 * whatever store that method returns and builds it first if it is created lazily.
 */
package com.google.android.datatransport.runtime;

import android.content.Context;

import com.google.android.datatransport.runtime.scheduling.persistence.EventStore;

import java.io.Closeable;
import java.io.IOException;

/**
 * Dependency injection component providing the event store and the transport runtime.
 */
abstract class TransportRuntimeComponent implements Closeable {

  abstract EventStore eventStore();

  abstract TransportRuntime getTransportRuntime();

  @Override
  public void close() throws IOException {
    eventStore().close();
  }

  interface Builder {
    Builder setApplicationContext(Context context);

    TransportRuntimeComponent build();
  }
}

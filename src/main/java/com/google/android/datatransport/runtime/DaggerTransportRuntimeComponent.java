/*
 * Builds the transport runtime's object graph from one application Context. initialize creates one
 * provider per dependency, and each provider wraps the providers it needs, so asking for the
 * runtime pulls the whole chain on demand. Providers wrapped in DoubleCheck create their object
 * once and then return it. So the executor, backend registry, package name, event store and
 * runtime are shared, while the other providers build a fresh object on each get. The builder is
 * the only way in: it requires a context before build, and the two overrides just read the scoped
 * event store and runtime.
 */
package com.google.android.datatransport.runtime;

import android.content.Context;

import com.google.android.datatransport.runtime.backends.CreationContextFactory_Factory;
import com.google.android.datatransport.runtime.backends.MetadataBackendRegistry_Factory;
import com.google.android.datatransport.runtime.dagger.internal.DoubleCheck;
import com.google.android.datatransport.runtime.dagger.internal.InstanceFactory;
import com.google.android.datatransport.runtime.dagger.internal.Preconditions;
import com.google.android.datatransport.runtime.scheduling.DefaultScheduler_Factory;
import com.google.android.datatransport.runtime.scheduling.SchedulingConfigModule_ConfigFactory;
import com.google.android.datatransport.runtime.scheduling.SchedulingModule_WorkSchedulerFactory;
import com.google.android.datatransport.runtime.scheduling.jobscheduling.Uploader_Factory;
import com.google.android.datatransport.runtime.scheduling.jobscheduling.WorkInitializer_Factory;
import com.google.android.datatransport.runtime.scheduling.persistence.EventStore;
import com.google.android.datatransport.runtime.scheduling.persistence.EventStoreModule_DbNameFactory;
import com.google.android.datatransport.runtime.scheduling.persistence.EventStoreModule_PackageNameFactory;
import com.google.android.datatransport.runtime.scheduling.persistence.EventStoreModule_SchemaVersionFactory;
import com.google.android.datatransport.runtime.scheduling.persistence.EventStoreModule_StoreConfigFactory;
import com.google.android.datatransport.runtime.scheduling.persistence.SQLiteEventStore_Factory;
import com.google.android.datatransport.runtime.scheduling.persistence.SchemaManager_Factory;
import com.google.android.datatransport.runtime.time.TimeModule_EventClockFactory;
import com.google.android.datatransport.runtime.time.TimeModule_UptimeClockFactory;

import javax.inject.Provider;

/**
 * Dagger component that wires the providers of the transport runtime.
 */
@SuppressWarnings("unchecked")
final class DaggerTransportRuntimeComponent extends TransportRuntimeComponent {
  /**
   * Wraps the Context given to the builder, so every factory that needs a context receives that
   * same instance.
   */
  private Provider contextProvider;

  private Provider creationContextFactoryProvider;

  private Provider metadataBackendRegistryProvider;

  private Provider schemaManagerProvider;

  private Provider packageNameProvider;

  private Provider eventStoreProvider;

  private Provider executorProvider;

  private Provider configProvider;

  private Provider workSchedulerProvider;

  private Provider defaultSchedulerProvider;

  private Provider uploaderProvider;

  private Provider workInitializerProvider;

  private Provider transportRuntimeProvider;

  /**
   * Private so that instances come only through builder(). The graph is wired here, but no object
   * is created until some provider's get is called.
   */
  private DaggerTransportRuntimeComponent(Context contextParam) {
    initialize(contextParam);
  }

  public static TransportRuntimeComponent.Builder builder() {
    return new DaggerComponentBuilder();
  }

  /**
   * Order matters here. Each factory captures the provider objects passed to create, so a field
   * must be assigned before any later line reads it. A field read too early would hand a null
   * provider to that factory.
   */
  private void initialize(final Context contextParam) {
    // Scoped, so the scheduler, uploader and work initializer all share a single executor.
    this.executorProvider = DoubleCheck.provider(ExecutionModule_ExecutorFactory.create());
    this.contextProvider = InstanceFactory.create(contextParam);
    this.creationContextFactoryProvider =
        CreationContextFactory_Factory.create(
            contextProvider,
            TimeModule_EventClockFactory.create(),
            TimeModule_UptimeClockFactory.create());
    // Scoped, so the unscoped creation-context factory is consulted only when this registry is
    // first built.
    this.metadataBackendRegistryProvider =
        DoubleCheck.provider(
            MetadataBackendRegistry_Factory.create(
                contextProvider, creationContextFactoryProvider));
    // Unscoped, but its only consumer is the scoped event store below, so a schema manager is made
    // only when that store is first built.
    this.schemaManagerProvider =
        SchemaManager_Factory.create(
            contextProvider,
            EventStoreModule_DbNameFactory.create(),
            EventStoreModule_SchemaVersionFactory.create());
    this.packageNameProvider =
        DoubleCheck.provider(EventStoreModule_PackageNameFactory.create(contextProvider));
    // Scoped so that one store exists. The same provider fills several parameter slots of the
    // scheduler, uploader and work initializer, and every slot receives that one instance.
    this.eventStoreProvider =
        DoubleCheck.provider(
            SQLiteEventStore_Factory.create(
                TimeModule_EventClockFactory.create(),
                TimeModule_UptimeClockFactory.create(),
                EventStoreModule_StoreConfigFactory.create(),
                schemaManagerProvider,
                packageNameProvider));
    this.configProvider =
        SchedulingConfigModule_ConfigFactory.create(TimeModule_EventClockFactory.create());
    // Unscoped: the default scheduler, the uploader and the work initializer each call get on it,
    // so each builds its own work scheduler and config.
    this.workSchedulerProvider =
        SchedulingModule_WorkSchedulerFactory.create(
            contextProvider,
            eventStoreProvider,
            configProvider,
            TimeModule_UptimeClockFactory.create());
    // Unscoped, yet the scoped runtime provider below asks for it only once, so a single scheduler
    // ends up behind the runtime.
    this.defaultSchedulerProvider =
        DefaultScheduler_Factory.create(
            executorProvider, metadataBackendRegistryProvider,
            workSchedulerProvider, eventStoreProvider, eventStoreProvider);
    this.uploaderProvider =
        Uploader_Factory.create(
            contextProvider,
            metadataBackendRegistryProvider,
            eventStoreProvider,
            workSchedulerProvider,
            executorProvider,
            eventStoreProvider,
            TimeModule_EventClockFactory.create(),
            TimeModule_UptimeClockFactory.create(),
            eventStoreProvider);
    this.workInitializerProvider =
        WorkInitializer_Factory.create(
            executorProvider, eventStoreProvider, workSchedulerProvider, eventStoreProvider);
    // Scoped so that every getTransportRuntime() call returns the same runtime.
    this.transportRuntimeProvider =
        DoubleCheck.provider(
            TransportRuntime_Factory.create(
                TimeModule_EventClockFactory.create(),
                TimeModule_UptimeClockFactory.create(),
                defaultSchedulerProvider,
                uploaderProvider,
                workInitializerProvider));
  }

  @Override
  EventStore eventStore() {
    // The cast is needed because the fields use the raw Provider type. The first call builds the
    // store through its factory chain, and later calls return that same store.
    return (EventStore) eventStoreProvider.get();
  }

  @Override
  TransportRuntime getTransportRuntime() {
    // The first call builds the runtime together with its scheduler, uploader and work
    // initializer; later calls return the stored runtime.
    return (TransportRuntime) transportRuntimeProvider.get();
  }

  /**
   * setApplicationContext must be called before build(), or checkBuilderRequirement throws.
   */
  private static final class DaggerComponentBuilder implements TransportRuntimeComponent.Builder {
    /**
     * Stays null until setApplicationContext is called; build checks it before creating the
     * component.
     */
    private Context context;

    @Override
    public DaggerComponentBuilder setApplicationContext(Context context) {
      // Rejects null here, so a null context fails at this call rather than later inside build.
      this.context = Preconditions.checkNotNull(context);
      return this;
    }

    @Override
    public TransportRuntimeComponent build() {
      Preconditions.checkBuilderRequirement(context, Context.class);
      return new DaggerTransportRuntimeComponent(context);
    }
  }
}

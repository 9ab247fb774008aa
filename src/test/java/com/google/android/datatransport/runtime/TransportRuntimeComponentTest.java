/*
 * Checks the transport runtime's wiring under Robolectric. Initializing yields one shared runtime,
 * and a component built from the application context gives an event store that keeps a persisted
 * event in SQLite after that component is closed. A second test checks that the component builder
 * rejects a null context at once.
 */
package com.google.android.datatransport.runtime;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.google.android.datatransport.Encoding;
import com.google.android.datatransport.runtime.scheduling.persistence.EventStore;

import java.lang.reflect.Method;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TransportRuntimeComponentTest {

    @Test
    public void initializeBuildsOneRuntimeWhoseStoreKeepsEventsInSqlite() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        TransportRuntime.initialize(context);
        TransportRuntime runtime = TransportRuntime.getInstance();
        assertNotNull(runtime);
        // A second getInstance call must return the same object, not build another runtime.
        assertSame(runtime, TransportRuntime.getInstance());

        TransportRuntimeComponent component =
                DaggerTransportRuntimeComponent.builder().setApplicationContext(context).build();
        EventStore store = component.eventStore();
        TransportContext backend = TransportContext.builder().setBackendName("backend").build();
        store.persist(backend, EventInternal.builder()
                .setTransportName("events")
                .setEventMillis(1)
                .setUptimeMillis(2)
                .setEncodedPayload(new EncodedPayload(Encoding.of("proto"), new byte[]{1}))
                .build());
        assertTrue(store.hasPendingEventsFor(backend));
        // getDb is not public, so reflection reaches the store's database handle to check later
        // that closing the component closes it.
        Method getDb = store.getClass().getDeclaredMethod("getDb");
        getDb.setAccessible(true);
        SQLiteDatabase db = (SQLiteDatabase) getDb.invoke(store);

        component.close();

        assertFalse(db.isOpen());
        // A fresh component over the same context must still report the event pending, which shows
        // it was written to the database rather than held only by the first component.
        TransportRuntimeComponent reopened =
                DaggerTransportRuntimeComponent.builder().setApplicationContext(context).build();
        assertTrue(reopened.eventStore().hasPendingEventsFor(backend));
    }

    @Test
    public void builderRefusesANullContext() {
        assertThrows(NullPointerException.class,
                () -> DaggerTransportRuntimeComponent.builder().setApplicationContext(null));
    }
}

package ru.zenrenix.taxophone;

import android.content.Context;
import android.graphics.Bitmap;

import org.junit.rules.ExternalResource;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.nio.ByteBuffer;

import ru.zenrenix.taxophone.api.double_gis.DoubleGisClient;
import ru.zenrenix.taxophone.api.zenrenix.ZenreNixApi;
import standin.StandInServer;

/** Starts the stand-in server on a free port of this machine and points the app's base url and 2GIS geocoder at it. */
public class StandInServerRule extends ExternalResource {
    public StandInServer server;

    @Override
    protected void before() throws IOException {
        // Robolectric loads its native graphics on their first use; loaded first from a background thread
        // (Glide decoding an image) they abort the JVM, so they are loaded here on the test's thread.
        Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888).copyPixelsToBuffer(ByteBuffer.allocate(4));
        server = StandInServer.start(0);
        RuntimeEnvironment.getApplication().getSharedPreferences(ZenreNixApi.PREFERENCES, Context.MODE_PRIVATE)
                .edit().putString(ZenreNixApi.BASE_URL, server.baseUrl())
                .putString(DoubleGisClient.BASE_URL, server.baseUrl()).commit();
    }

    @Override
    protected void after() {
        server.stop();
    }
}

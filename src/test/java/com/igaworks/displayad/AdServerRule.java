package com.igaworks.displayad;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import adserver.AdServerStub;

import java.io.File;
import java.util.function.BooleanSupplier;

import org.junit.rules.ExternalResource;

/** Starts the stand-in ad server on the sample inventory and points the JVM's HTTP proxy at it. */
public class AdServerRule extends ExternalResource {
    public AdServerStub server;

    @Override
    protected void before() throws Throwable {
        server = AdServerStub.start(new File("stubs/inventory"), 0);
        server.useAsProxy();
    }

    @Override
    protected void after() {
        server.stop();
    }

    public boolean saw(String part) {
        for (String url : server.requests()) {
            if (url.contains(part)) {
                return true;
            }
        }
        return false;
    }

    /** Runs the paused main looper until the condition holds, as background threads post to it. */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue(condition.getAsBoolean());
    }
}

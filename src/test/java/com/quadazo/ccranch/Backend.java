package com.quadazo.ccranch;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.google.gson.JsonObject;
import com.quadazo.ccranch.rest.ApiClient;

import java.io.IOException;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import stubserver.BackendServer;

/**
 * Starts the backend replacement (stubs/server) in this process on a free port, with its sample
 * data as a test changes it, and points the app's ApiClient at it.
 */
public final class Backend {

    private Backend() {
    }

    public static BackendServer start(Consumer<JsonObject> change) throws IOException {
        JsonObject data = BackendServer.readData("stubs/server/sample-data.json");
        change.accept(data);
        BackendServer server = new BackendServer(0, data);
        server.start();
        System.setProperty("ccranch.api.url", server.apiUrl());
        ApiClient.setClient();
        return server;
    }

    /** Runs the main looper, where the app's HTTP callbacks arrive, until the condition holds. */
    public static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for the app");
            }
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }
}

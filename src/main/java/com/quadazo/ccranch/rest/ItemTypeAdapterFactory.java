package com.quadazo.ccranch.rest;

import com.google.gson.Gson;
import com.google.gson.TypeAdapter;
import com.google.gson.TypeAdapterFactory;
import com.google.gson.reflect.TypeToken;

/**
 * Hook for the client's own item type adapters. The app's models need none, so every type falls
 * through to Gson's adapters.
 */
public class ItemTypeAdapterFactory implements TypeAdapterFactory {

    @Override
    public <T> TypeAdapter<T> create(Gson gson, TypeToken<T> type) {
        // Returning null tells Gson this factory has no adapter for the type, so the next factory
        // is tried.
        return null;
    }
}

package com.syvalio.discovery.api.request_body;

/**
 * Used to create a new collection.
 */
public class CreateCollectionRequestBody {
    public String name;

    /**
     * Name is stored as given, and null or empty is not rejected.
     */
    public CreateCollectionRequestBody(String name) {
        this.name = name;
    }
}

/*
 * Small replacement for the file loader library, which no registry here serves: see FileLoader.
 */
package com.krishna.fileloader.request;

public class FileLoadRequest {
    private final String uri;

    public FileLoadRequest(String uri) {
        this.uri = uri;
    }

    @Override
    public String toString() {
        return "FileLoadRequest " + uri;
    }
}

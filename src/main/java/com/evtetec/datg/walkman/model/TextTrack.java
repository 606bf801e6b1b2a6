/*
 * Holds a text track's name, language and MIME type. It passes them to BaseTrack and also keeps
 * its own final copies for the getters below.
 */
package com.evtetec.datg.walkman.model;

/**
 * Contains information for classifying a particular text track
 */
public class TextTrack extends BaseTrack {
    /**
     * All fields are final, so a track never changes after construction.
     */
    private final String name;
    private final String language;
    private final String mimeType;

    public TextTrack(
            String name,
            String language,
            String mimeType
    ) {
        super(name, language, mimeType);
        this.name = name;
        this.language = language;
        this.mimeType = mimeType;
    }

    public final String getLanguage() {
        return this.language;
    }

    public final String getMimeType() {
        return this.mimeType;
    }

    public final String getName() {
        return this.name;
    }

}

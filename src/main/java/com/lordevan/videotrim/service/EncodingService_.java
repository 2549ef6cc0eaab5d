/*
 * Subclass of EncodingService with a Builder that creates intents naming this subclass, so
 * starting the service runs its code through ServiceIntentBuilder.
 */
package com.lordevan.videotrim.service;

import android.content.Context;

import org.androidannotations.api.builder.ServiceIntentBuilder;

public final class EncodingService_ extends EncodingService {

    public static Builder create(Context context) {
        return new Builder(context);
    }

    public static final class Builder extends ServiceIntentBuilder<Builder> {

        public Builder(Context context) {
            super(context, EncodingService_.class);
        }

    }

}

/*
 * Lets a model be passed through a Parcel as one JSON string written and read by the shared Gson
 * instance. Each subclass must declare a public static CREATOR built by creator() with its own
 * class, or Android cannot recreate it. A subclass therefore has to round-trip through that Gson.
 */
package com.lanravo.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.lanravo.Lanravo;

import java.lang.reflect.Array;

/**
 * A model that travels in Bundles and Intents as its server JSON (Lanravo.GSON).
 */
public abstract class JsonParcelable implements Parcelable {

    @Override
    public int describeContents() {
        // Zero because the parcel holds only a string, no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Serialises the runtime subclass, so all its fields are included.
        dest.writeString(Lanravo.GSON.toJson(this));
    }

    /**
     * The type must match the class whose CREATOR this becomes; Gson parses the string into
     * exactly that class.
     */
    static <T> Creator<T> creator(final Class<T> type) {
        return new Creator<T>() {
            @Override
            public T createFromParcel(Parcel in) {
                return Lanravo.GSON.fromJson(in.readString(), type);
            }

            @SuppressWarnings("unchecked")
            @Override
            public T[] newArray(int size) {
                // A generic T[] cannot be created directly, so reflection builds an array of the
                // real class.
                return (T[]) Array.newInstance(type, size);
            }
        };
    }
}

package services;

import android.os.Parcelable;

/**
 * The location request sent with a LocationRequestUpdate; nothing in the app builds one.
 */
public abstract class LocationRequestParams implements Parcelable {
}

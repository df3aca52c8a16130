package services;

import android.os.Parcelable;

/**
 * The request handed to SignInService.signIn; nothing in the app builds one.
 */
public abstract class SignInRequest implements Parcelable {
}

/*
 * Binder callback interface for sign-in results: sign-in completion, record and save statuses, an
 * account result paired with a connection result, and a loaded account together with its status.
 */
package services;

import android.os.IInterface;

import com.google.android.gms.common.ConnectionResult;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.api.Status;

public interface SignInCallbacks extends IInterface {
    void onSignInComplete(SignInResponse response);

    void onRecordComplete(Status status);

    void onSaveComplete(Status status);

    void onAccountResult(ConnectionResult connectionResult, AuthResult result);

    void onAccountLoaded(Status status, GoogleSignInAccount googleSignInAccount);
}

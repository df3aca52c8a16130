/*
 * A no-op implementation of every sign-in callback. It gives callers a registrable stub when they
 * only need to start a call. The methods are final, so subclasses cannot override them, and every
 * incoming callback is dropped.
 */
package services;

import com.google.android.gms.common.ConnectionResult;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.api.Status;

public class SignInCallbacksAdapter extends SignInCallbacksStub {
	@Override
	public final void onSignInComplete(SignInResponse response) {}

	@Override
	public final void onRecordComplete(Status status) {}

	@Override
	public final void onSaveComplete(Status status) {}

	@Override
	public final void onAccountResult(ConnectionResult connectionResult, AuthResult result) {}

	@Override
	public final void onAccountLoaded(Status status, GoogleSignInAccount googleSignInAccount) {}
}

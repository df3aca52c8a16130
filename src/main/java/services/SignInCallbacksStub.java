/*
 * Dispatches incoming sign-in callback transactions. The base class handles common transactions
 * first. Codes 3, 4, 6, 7 and 8 are then decoded into typed arguments and passed to the matching
 * callback. After each handled callback, a no-exception reply is written.
 */
package services;

import android.os.Parcel;
import android.os.RemoteException;

import com.google.android.gms.common.ConnectionResult;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.api.Status;

public abstract class SignInCallbacksStub extends BinderStub implements SignInCallbacks {
	public SignInCallbacksStub() {
		attachInterface(this, "com.google.android.gms.signin.internal.ISignInCallbacks");
	}

	@Override
	public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
		if (handleBaseTransaction(code, data, reply, flags)) {
			return true;
		}
		switch (code) {
			case 3:
				// Arguments are read in the order they were written: the connection result before
				// the auth result.
				onAccountResult(ParcelCodec.readTyped(data, ConnectionResult.CREATOR), ParcelCodec.readTyped(data, AuthResult.CREATOR));
				break;
			case 4:
				onSaveComplete(ParcelCodec.readTyped(data, Status.CREATOR));
				break;
			case 6:
				onRecordComplete(ParcelCodec.readTyped(data, Status.CREATOR));
				break;
			case 7:
				onAccountLoaded(ParcelCodec.readTyped(data, Status.CREATOR), ParcelCodec.readTyped(data, GoogleSignInAccount.CREATOR));
				break;
			case 8:
				onSignInComplete(ParcelCodec.readTyped(data, SignInResponse.CREATOR));
				break;
			default:
				// Unknown codes return false without writing to the reply.
				return false;
		}
		reply.writeNoException();
		return true;
	}
}

/*
 * Binder interface of the sign-in service: save an account through an accessor under an id, clear
 * the account for an id, and start sign-in with a request and a callbacks object.
 */
package services;

import android.os.IInterface;
import android.os.RemoteException;

import com.google.android.gms.common.internal.IAccountAccessor;

public interface SignInService extends IInterface {
	void saveAccount(IAccountAccessor provider, int id, boolean value) throws RemoteException;

	void clearAccount(int id) throws RemoteException;

	void signIn(SignInRequest request, SignInCallbacks callbacks) throws RemoteException;
}

/*
 * Defines a one-way result callback as a Binder interface under a fixed descriptor string.
 * ResultCallbackStub is the receiving side: it unpacks transaction 1 into a result code and an
 * optional Bundle and calls onResult. asInterface turns an IBinder into a ResultCallback,
 * returning the local stub when the binder is in this process and a proxy around it otherwise.
 */
package support.result;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;

public interface ResultCallback extends IInterface {

    void onResult(int resultCode, Bundle resultData);

    abstract class ResultCallbackStub extends Binder implements ResultCallback {

        public ResultCallbackStub() {
            this.attachInterface(this, "android.support.v4.os.IResultReceiver");
        }

        public static ResultCallback asInterface(IBinder obj){
            if(obj == null){
                return null;
            }
            // queryLocalInterface returns the object that the stub constructor registered with
            // attachInterface, so a binder in this process is used directly.
            IInterface iin = obj.queryLocalInterface("android.support.v4.os.IResultReceiver");
            return iin != null && iin instanceof ResultCallback ? (ResultCallback)iin : new ResultCallbackProxy(obj);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // Only ordinary call codes (1 to 0xFFFFFF) carry the interface token, so system codes
            // such as the interface query skip the check.
            if(code >= 1 && code <= 16777215){
                data.enforceInterface("android.support.v4.os.IResultReceiver");
            }

            switch(code){
                // interface transaction: reply with the descriptor
                case 1598968902:
                    reply.writeString("android.support.v4.os.IResultReceiver");
                    return true;
                case 1:
                    // Reads must follow the writer's order: first the int result code, then a
                    // presence flag, then the Bundle.
                    int resultCode = data.readInt();
                    Bundle resultData = ParcelHelper.readParcelable(data, Bundle.CREATOR);
                    this.onResult(resultCode, resultData);
                    return true;
                default:
                    return super.onTransact(code, data, reply, flags);
            }
        }

        private static class ResultCallbackProxy implements ResultCallback {
            private IBinder remote;

            ResultCallbackProxy(IBinder binder) {
                this.remote = binder;
            }

            @Override
            public IBinder asBinder() {
                return this.remote;
            }


            @Override
            public void onResult(int resultCode, Bundle resultData) {

            }
        }
    }

    class ParcelHelper {
        /**
         * A zero flag means null was written and no object follows; any other value is followed by
         * the parcelled object.
         */
        private static <T> T readParcelable(Parcel parcel, Parcelable.Creator<T> creator){
            return parcel.readInt() != 0 ? creator.createFromParcel(parcel) : null;
        }
    }

}

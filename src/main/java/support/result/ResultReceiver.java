/*
 * Parcelable that lets a result be sent back across processes through a Binder. On the sending
 * side, writeToParcel lazily creates a CallbackStub and writes its binder. The copy rebuilt from
 * the parcel wraps that binder through asInterface. When the stub gets onResult, it calls
 * onReceiveResult, posted to handler if one is set and otherwise run directly on the calling
 * thread.
 */
package support.result;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcel;
import android.os.Parcelable;

@SuppressLint("BanParcelableUsage")
public class ResultReceiver implements Parcelable {

    /**
     * Set from the parcel on a rebuilt copy, or created on first write; writeToParcel guards it
     * with this.
     */
    ResultCallback callback;

    final Handler handler;
    final boolean released;

    ResultReceiver(Parcel parcel) {
        this.released = false;
        this.handler = null;
        this.callback = ResultCallback.ResultCallbackStub.asInterface(parcel.readStrongBinder());
    }

    /**
     * Does nothing by default; subclasses override it to handle delivered results.
     */
    protected void onReceiveResult(int resultCode, Bundle resultData) {
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // The lock makes concurrent writes share one stub, so every parcelled copy refers to the
        // same binder.
        synchronized(this) {
            if(this.callback == null){
                this.callback = new CallbackStub();
            }

            out.writeStrongBinder(this.callback.asBinder());
        }
    }

    class CallbackStub extends ResultCallback.ResultCallbackStub{

        @Override
        public void onResult(int resultCode, Bundle resultData) {
            Handler handler = ResultReceiver.this.handler;
            if(handler != null){
                handler.post(ResultReceiver.this.new ResultDelivery(resultCode, resultData));
            } else {
                ResultReceiver.this.onReceiveResult(resultCode, resultData);
            }
        }
    }

    class ResultDelivery implements Runnable{
        final int resultCode;
        final Bundle resultData;

        ResultDelivery(int resultCode, Bundle resultData) {
            this.resultCode = resultCode;
            this.resultData = resultData;
        }

        @Override
        public void run() {
            ResultReceiver.this.onReceiveResult(this.resultCode, this.resultData);
        }
    }

    public static final Parcelable.Creator<ResultReceiver> CREATOR = new Parcelable.Creator<ResultReceiver>(){
        @Override
        public ResultReceiver createFromParcel(Parcel in) {
            return new ResultReceiver(in);
        }

        @Override
        public ResultReceiver[] newArray(int size) {
            return new ResultReceiver[size];
        }
    };
}

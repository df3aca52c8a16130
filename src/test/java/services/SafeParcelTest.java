/*
 * Round-trips objects in the SafeParcel format. Each test writes into a Parcel, rewinds it, and
 * reads it through a creator. It then compares the bytes the read object writes with the bytes
 * expected. The rewind is needed because writing leaves the data position at the end of the
 * parcel.
 */
package services;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertThrows;

import android.content.Intent;
import android.os.Parcel;
import android.os.Parcelable;

import app.availability.ResultCreator;

import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;
import com.google.android.gms.common.internal.safeparcel.SafeParcelWriter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Objects written field by field with SafeParcelWriter come back whole through their creators. */
@RunWith(RobolectricTestRunner.class)
public class SafeParcelTest {

    private static byte[] bytesOf(Parcelable parcelable) {
        Parcel parcel = Parcel.obtain();
        parcelable.writeToParcel(parcel, 0);
        byte[] bytes = parcel.marshall();
        parcel.recycle();
        return bytes;
    }

    private static Parcel rewind(Parcel parcel) {
        parcel.setDataPosition(0);
        return parcel;
    }

    @Test
    public void authResultRoundTrip() {
        AuthResult sent = new AuthResult(1, 7, new Intent("action.RESOLVE").setPackage("com.example"));
        Parcel parcel = Parcel.obtain();
        sent.writeToParcel(parcel, 0);
        AuthResult read = AuthResult.CREATOR.createFromParcel(rewind(parcel));
        assertArrayEquals(bytesOf(sent), bytesOf(read));
    }

    @Test
    public void resultCreatorSkipsUnknownFields() {
        Parcel expected = Parcel.obtain();
        // beginObjectHeader returns where the header starts, and finishObjectHeader needs that
        // position to write the object's length into the header.
        int start = SafeParcelWriter.beginObjectHeader(expected);
        SafeParcelWriter.writeString(expected, 1, "feature", false);
        SafeParcelWriter.writeInt(expected, 2, 5);
        SafeParcelWriter.finishObjectHeader(expected, start);

        // The same object with a field this reader does not know, written between the two.
        Parcel withExtra = Parcel.obtain();
        start = SafeParcelWriter.beginObjectHeader(withExtra);
        SafeParcelWriter.writeString(withExtra, 1, "feature", false);
        // Field 9 is unknown to ResultCreator. Each SafeParcel field carries its id and size, so
        // the reader can skip it, and the object it writes back must equal the one without it.
        SafeParcelWriter.writeLong(withExtra, 9, 42L);
        SafeParcelWriter.writeInt(withExtra, 2, 5);
        SafeParcelWriter.finishObjectHeader(withExtra, start);

        Object read = new ResultCreator().createFromParcel(rewind(withExtra));
        // The cast is needed because this createFromParcel is typed to return Object.
        assertArrayEquals(expected.marshall(), bytesOf((Parcelable) read));
    }

    @Test
    public void cutObjectIsRefused() {
        Parcel parcel = Parcel.obtain();
        // A null intent is passed here, so the test depends on the other fields being read
        // correctly.
        new AuthResult(1, 7, null).writeToParcel(parcel, 0);
        // Cutting 4 bytes leaves less data than the length the object header declares. Reading
        // must then fail with ParseException rather than return a partial AuthResult.
        parcel.setDataSize(parcel.dataSize() - 4);
        assertThrows(SafeParcelReader.ParseException.class,
                () -> new AuthResultCreator().createFromParcel(rewind(parcel)));
    }
}

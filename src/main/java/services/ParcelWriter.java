package services;

import android.os.Bundle;
import android.os.IBinder;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.List;

public final class ParcelWriter {
	public static void writeDouble(Parcel parcel, int id, double value) {
		writeHeader(parcel, id, 8);
		parcel.writeDouble(value);
	}

	public static void writeFloat(Parcel parcel, int id, float value) {
		writeHeader(parcel, id, 4);
		parcel.writeFloat(value);
	}

	public static void writeLong(Parcel parcel, int id, long value) {
		writeHeader(parcel, id, 8);
		parcel.writeLong(value);
	}

	public static void writeBundle(Parcel parcel, int id, Bundle bundle, boolean writeNull) {
		// The writeNull flag is ignored here, so a null bundle writes nothing.
		if (bundle == null) {
			return;
		}
		int start = beginVariableData(parcel, id);
		parcel.writeBundle(bundle);
		finishVariableData(parcel, start);
	}

	public static void writeBinder(Parcel parcel, int id, IBinder iBinder, boolean writeNull) {
		if (iBinder == null) {
			return;
		}
		int start = beginVariableData(parcel, id);
		parcel.writeStrongBinder(iBinder);
		finishVariableData(parcel, start);
	}

	public static void writeParcelable(Parcel parcel, int id, Parcelable parcelable, int flags, boolean writeNull) {
		if (parcelable != null) {
			int start = beginVariableData(parcel, id);
			parcelable.writeToParcel(parcel, flags);
			finishVariableData(parcel, start);
		} else if (writeNull) {
			writeHeader(parcel, id, 0);
		}
	}

	public static void writeString(Parcel parcel, int id, String str, boolean writeNull) {
		if (str != null) {
			int start = beginVariableData(parcel, id);
			parcel.writeString(str);
			finishVariableData(parcel, start);
		} else if (writeNull) {
			writeHeader(parcel, id, 0);
		}
	}

	public static void writeBoolean(Parcel parcel, int id, boolean value) {
		writeHeader(parcel, id, 4);
		parcel.writeInt(value ? 1 : 0);
	}

	/**
	 * For each element, 0 marks null, otherwise writeTypedItem writes the entry.
	 */
	public static <T extends Parcelable> void writeTypedArray(Parcel parcel, int id, T[] parcelableArr, int flags, boolean writeNull) {
		if (parcelableArr == null) {
			return;
		}
		int start = beginVariableData(parcel, id);
		int length = parcelableArr.length;
		parcel.writeInt(length);
		for (int index = 0; index < length; index++) {
			Parcelable parcelable = parcelableArr[index];
			if (parcelable == null) {
				parcel.writeInt(0);
			} else {
				writeTypedItem(parcel, parcelable, flags);
			}
		}
		finishVariableData(parcel, start);
	}

	public static void writeStringArray(Parcel parcel, int id, String[] strArr, boolean writeNull) {
		if (strArr == null) {
			return;
		}
		int start = beginVariableData(parcel, id);
		parcel.writeStringArray(strArr);
		finishVariableData(parcel, start);
	}

	// Writes a presence marker and the item's size in front of the item.
	private static <T extends Parcelable> void writeTypedItem(Parcel parcel, T parcelable, int flags) {
		int markerPosition = parcel.dataPosition();
		// This is first a non-zero marker, then overwritten with the item's byte size, so a
		// present item never shows 0.
		parcel.writeInt(1);
		int itemStart = parcel.dataPosition();
		parcelable.writeToParcel(parcel, flags);
		int itemEnd = parcel.dataPosition();
		parcel.setDataPosition(markerPosition);
		parcel.writeInt(itemEnd - itemStart);
		parcel.setDataPosition(itemEnd);
	}

	// Writes a header with a size placeholder and returns where the data starts.
	private static int beginVariableData(Parcel parcel, int id) {
		// Writing the id with all high bits set means the size follows as a separate int.
		parcel.writeInt(id | -65536);
		parcel.writeInt(0);
		return parcel.dataPosition();
	}

	// Fills in the size placeholder written before the data.
	private static void finishVariableData(Parcel parcel, int start) {
		int dataPosition = parcel.dataPosition();
		// The placeholder sits 4 bytes before start.
		parcel.setDataPosition(start + -4);
		parcel.writeInt(dataPosition - start);
		parcel.setDataPosition(dataPosition);
	}

	public static void finishObjectHeader(Parcel parcel, int start) {
		finishVariableData(parcel, start);
	}

	// Sizes of 65535 or more go in a separate int after the header.
	private static void writeHeader(Parcel parcel, int id, int size) {
		// The 16 high bits can hold at most 65534, because 0xffff is reserved for the extended
		// form.
		if (size >= 65535) {
			parcel.writeInt(id | -65536);
			parcel.writeInt(size);
			return;
		}
		// For example, id 3 with size 4 gives the header 0x00040003.
		parcel.writeInt(id | (size << 16));
	}

	public static void writeInt(Parcel parcel, int id, int value) {
		writeHeader(parcel, id, 4);
		parcel.writeInt(value);
	}

	public static <T extends Parcelable> void writeTypedList(Parcel parcel, int id, List<T> list, boolean writeNull) {
		if (list == null) {
			if (writeNull) {
				writeHeader(parcel, id, 0);
			}
			return;
		}
		int start = beginVariableData(parcel, id);
		int size = list.size();
		parcel.writeInt(size);
		for (int index = 0; index < size; index++) {
			Parcelable parcelable = list.get(index);
			if (parcelable == null) {
				parcel.writeInt(0);
			} else {
				writeTypedItem(parcel, parcelable, 0);
			}
		}
		finishVariableData(parcel, start);
	}

	// Fixed id used for the object header.
	public static int beginObjectHeader(Parcel parcel) {
		// The object header uses id 20293, and its end is filled in by finishObjectHeader.
		return beginVariableData(parcel, 20293);
	}
}

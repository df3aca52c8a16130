package app.gallery;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One image of a card, handed to the full-screen gallery: an image stored in the guide database
 * (its resource id there) or an image file, with its title.
 */
public class CardImage implements Parcelable {
    private final long imageId;
    private final String file;
    private final String title;

    public CardImage(long imageId, String file, String title) {
        this.imageId = imageId;
        this.file = file;
        this.title = title;
    }

    /**
     * Reads the fields in the order writeToParcel writes them. Changing one order without the
     * other swaps the values.
     */
    protected CardImage(Parcel in) {
        imageId = in.readLong();
        file = in.readString();
        title = in.readString();
    }

    public long getImageId() {
        return imageId;
    }

    public String getFile() {
        return file;
    }

    public String getTitle() {
        return title;
    }

    /**
     * True when the image is read from the guide database rather than from a file.
     */
    public boolean hasSource() {
        // Ids of 0 or below mean a file image. CardImageLoader chooses by whether it was given a
        // database, not by this test.
        return imageId > 0;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(imageId);
        dest.writeString(file);
        dest.writeString(title);
    }

    public static final Creator<CardImage> CREATOR = new Creator<CardImage>() {
        @Override
        public CardImage createFromParcel(Parcel in) {
            return new CardImage(in);
        }

        @Override
        public CardImage[] newArray(int size) {
            return new CardImage[size];
        }
    };
}

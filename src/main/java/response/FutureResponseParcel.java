/*
 * Carries a response across a binder as a Parcelable: status, description and raw body.
 */
package response;

import android.os.Parcel;
import android.os.Parcelable;

/** A network response as it crosses the binder: status (-1 none), description and body. */
public final class FutureResponseParcel implements Parcelable {
    public int statusCode = -1;
    public String desc;
    public byte[] data;

    public FutureResponseParcel() {
    }

    public FutureResponseParcel(int statusCode, String desc, byte[] data) {
        this.statusCode = statusCode;
        this.desc = desc;
        this.data = data;
    }

    public static final Creator<FutureResponseParcel> CREATOR = new Creator<FutureResponseParcel>() {
        @Override
        public FutureResponseParcel createFromParcel(Parcel in) {
            // Java evaluates arguments left to right, so the reads happen in the order int,
            // string, bytes, matching writeToParcel; changing either side alone would misread
            // every field.
            return new FutureResponseParcel(in.readInt(), in.readString(), in.createByteArray());
        }

        @Override
        public FutureResponseParcel[] newArray(int size) {
            return new FutureResponseParcel[size];
        }
    };

    @Override
    public int describeContents() {
        // 0 because the parcel carries no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeInt(statusCode);
        out.writeString(desc);
        // A null desc or data is written as null and read back as null.
        out.writeByteArray(data);
    }
}

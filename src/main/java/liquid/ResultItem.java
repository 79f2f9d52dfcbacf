/*
 * Immutable key-and-code pair that crosses process boundaries as a Parcelable. writeToParcel
 * writes the string, then the int, and CREATOR reads them back in that same order; changing one
 * order without the other would swap what each field receives.
 */
package liquid;

import android.os.Parcel;
import android.os.Parcelable;

/** One request's result in a batch the MCS app answers: the request key and its code. */
public final class ResultItem implements Parcelable {
    public final String key;
    public final int code;

    public ResultItem(String key, int code) {
        this.key = key;
        this.code = code;
    }

    public static final Creator<ResultItem> CREATOR = new Creator<ResultItem>() {
        @Override
        public ResultItem createFromParcel(Parcel in) {
            // Java evaluates arguments left to right, so readString runs before readInt, matching
            // the write order.
            return new ResultItem(in.readString(), in.readInt());
        }

        @Override
        public ResultItem[] newArray(int size) {
            return new ResultItem[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(key);
        out.writeInt(code);
    }
}

/*
 * Carries an extension message across a binder as the id string followed by the content Bundle;
 * writeToParcel and CREATOR must keep that order.
 */
package aidl;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

/** A message the push service hands an extension service: its id and content. */
public final class ExtensionMessage implements Parcelable {
    public final String id;
    public final Bundle content;

    public ExtensionMessage(String id, Bundle content) {
        this.id = id;
        this.content = content;
    }

    public static final Creator<ExtensionMessage> CREATOR = new Creator<ExtensionMessage>() {
        @Override
        public ExtensionMessage createFromParcel(Parcel in) {
            // Reads back in the order writeToParcel wrote, loading the Bundle with this class's
            // loader so parcelables inside it can be rebuilt.
            return new ExtensionMessage(in.readString(), in.readBundle(ExtensionMessage.class.getClassLoader()));
        }

        @Override
        public ExtensionMessage[] newArray(int size) {
            return new ExtensionMessage[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(id);
        out.writeBundle(content);
    }
}

package io.base.lib.core.mvp;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Base of the parcelable models a Presenter carries as its data. It holds no fields of its own, so
 * a subclass writes its fields after super.writeToParcel and reads them after super(in).
 */
public abstract class Item implements Parcelable {

    protected Item() {
    }

    protected Item(Parcel in) {
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
    }
}

/*
 * Parcelable Item carrying four boolean flags. writeToParcel writes the superclass data, then one
 * byte per flag in the order seanceAdded, dataLimitChecked, serviceControl, claimedPage. The
 * private Parcel constructor, reached through CREATOR, reads them back in that same order, so any
 * reordering or added flag must change both sides together. A flag is written as 0x01 or 0x00, and
 * any nonzero byte reads back as true.
 */
package io.left.idatashare.model.task;

import android.os.Parcel;
import android.os.Parcelable;

import io.base.lib.core.mvp.Item;

public final class NavigationTask extends Item {
    public boolean claimedPage;
    public boolean serviceControl;
    public boolean dataLimitChecked;
    private boolean seanceAdded;

    public static final Parcelable.Creator<NavigationTask> CREATOR = new Parcelable.Creator<NavigationTask>() {
        public NavigationTask createFromParcel(Parcel in) {
            return new NavigationTask(in);
        }

        public NavigationTask[] newArray(int size) {
            return new NavigationTask[size];
        }
    };

    public NavigationTask() {
    }

    private NavigationTask(Parcel in) {
        super(in);
        seanceAdded = in.readByte() != 0x00;
        dataLimitChecked = in.readByte() != 0x00;
        serviceControl = in.readByte() != 0x00;
        claimedPage = in.readByte() != 0x00;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeByte((byte) (seanceAdded ? 0x01 : 0x00));
        dest.writeByte((byte) (dataLimitChecked ? 0x01 : 0x00));
        dest.writeByte((byte) (serviceControl ? 0x01 : 0x00));
        dest.writeByte((byte) (claimedPage ? 0x01 : 0x00));
    }
}

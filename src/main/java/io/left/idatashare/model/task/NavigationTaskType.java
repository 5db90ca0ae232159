/*
 * Parcelable set of navigation task kinds. A constant is written as its ordinal and read back by
 * indexing values(), so inserting, removing or reordering constants changes which constant an
 * already written parcel decodes to. An int outside the range throws
 * ArrayIndexOutOfBoundsException.
 */
package io.left.idatashare.model.task;

import android.os.Parcel;
import android.os.Parcelable;

import io.base.lib.core.mvp.Presenter;

public enum NavigationTaskType implements Presenter.Output {
    CONTROL_ADD_SEANCE,
    DATA_LIMIT_CHECKER,
    SERVICE_CONTROL,
    FORCE_TO_DISCOVER,
    CLAIM_TO_PURCACE_PAGE;

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.ordinal());
    }

    public static final Parcelable.Creator<NavigationTaskType> CREATOR = new Parcelable.Creator<NavigationTaskType>() {

        @Override
        public NavigationTaskType createFromParcel(Parcel source) {
            return NavigationTaskType.values()[source.readInt()];
        }

        @Override
        public NavigationTaskType[] newArray(int size) {
            return new NavigationTaskType[size];
        }
    };
}

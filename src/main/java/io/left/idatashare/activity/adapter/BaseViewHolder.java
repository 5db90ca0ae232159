/*
 * A RecyclerView holder whose subclasses bind one item of type T to its views.
 */
package io.left.idatashare.activity.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.View;

public abstract class BaseViewHolder<T> extends RecyclerView.ViewHolder {

    public BaseViewHolder(final View itemView) {
        super(itemView);
    }

    public abstract void bindItem(T item);
}

/*
 * Holds a list of items for a RecyclerView and hands the view work to subclasses.
 * onCreateViewHolder calls createItemViewHolder, and onBindViewHolder casts the holder to
 * BaseViewHolder and binds it with getItem(position), so every holder a subclass creates must be a
 * BaseViewHolder.
 */
package io.left.idatashare.activity.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

abstract public class BaseListAdapter<T> extends RecyclerView.Adapter {

    final List<T> items;

    protected abstract T getItem(int position);

    @Override
    public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createItemViewHolder(parent, viewType);
    }

    public abstract BaseViewHolder createItemViewHolder(ViewGroup parent, int viewType);

    @Override
    public final void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        final BaseViewHolder baseViewHolder = (BaseViewHolder) holder;
        baseViewHolder.bindItem(getItem(position));
    }

    public BaseListAdapter() {
        items = new ArrayList<>();
    }

    @Override
    public final int getItemCount() {
        return items.size();
    }

    /**
     * Appends each item at the end and notifies its new index, one insertion at a time. Duplicates
     * are added again, and an empty list changes nothing.
     */
    public final void addItems(List<T> list) {
        for (T item : list) {
            for (T obj : items) {
            }
            items.add(item);
            int i = items.size() - 1;
            notifyItemInserted(i);
            items.size();
        }
    }
}

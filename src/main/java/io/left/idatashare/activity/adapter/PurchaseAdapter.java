/*
 * Lists PurchaseItem entries using a single view type, 1, for every in-range position.
 * createItemViewHolder inflates item_purchase for that type and wraps it in a PurchaseViewHolder.
 * When bound, the holder fills in the title, a 1-based row number, the date and time formatted
 * from the item's timestamp string, and a status label chosen from the item's status and type.
 */
package io.left.idatashare.activity.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import io.left.idatashare.R;
import io.left.idatashare.app.model.PurchaseItem;
import io.left.idatashare.util.AppUtils;

public final class PurchaseAdapter extends BaseListAdapter {

    private Context context;
    private final int viewType;

    public PurchaseAdapter(final Activity activity) {
        super();
        this.viewType = 1;
        context = activity;
    }


    @Override
    public final int getItemViewType(int position) {
        // Out-of-range positions report -1, which createItemViewHolder has no case for, so it
        // returns null for them.
        return position >= items.size() || position < 0 ? -1 : viewType;
    }

    @Override
    public final BaseViewHolder createItemViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater;
        BaseViewHolder holder = null;
        inflater = (LayoutInflater) parent.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        switch(viewType){
            case 1:
                View view = inflater.inflate(R.layout.item_purchase, parent, false);
                holder =  new PurchaseViewHolder(view);
        }
        return holder;
    }

    @Override
    protected final Object getItem(int position) {
        // Returns null outside 0..size-1. Inside that range the item is cast to PurchaseItem, so
        // an item of another type added through addItems fails here with a ClassCastException.
        return ( position >= 0 && position < items.size())? (PurchaseItem)items.get(position) : null;
    }


    private final class PurchaseViewHolder extends BaseViewHolder {

        private TextView date;

        private TextView number;

        private TextView status;

        private TextView time;

        private TextView title;

        @Override
        public final void bindItem(Object item) {
            PurchaseItem purchaseItem = (PurchaseItem) item;
            title.setText(purchaseItem.title);
            // The row number is the adapter position plus one, computed as an int before the
            // string concatenation, so position 0 shows "1" and position 9 shows "10".
            number.setText(getAdapterPosition() + 1 + "");
            // timestamp must hold a decimal long; any other text makes parseLong throw
            // NumberFormatException before date, time or status are set.
            long timestamp = Long.parseLong(purchaseItem.timestamp);
            String formatDate = AppUtils.formatDate(timestamp);
            date.setText("Date : "+formatDate);
            String formatTime = AppUtils.formatTime(timestamp);
            time.setText("Time : "+formatTime);

            // The status "0" or "1", paired with the type "product" or "lottery", picks one of
            // four labels. For example, status "1" with type "lottery" shows "Win". Any other pair
            // leaves the status TextView's text unchanged.
            if (purchaseItem.status.equals("0")&& purchaseItem.type.equals("product")) {
                status.setText("On the way");
            }
            else if (purchaseItem.status.equals("0")&& purchaseItem.type.equals("lottery")){
                status.setText("Participated");
            }
            else if (purchaseItem.status.equals("1") && purchaseItem.type.equals("product")){
                status.setText("Delivered");
            }
            else if (purchaseItem.status.equals("1")&& purchaseItem.type.equals("lottery")){
                status.setText("Win");
            }
        }

        public PurchaseViewHolder(final View view) {
            super(view);
            title = (TextView) view.findViewById(R.id.text_purchase_list_item_title);
            number = (TextView) view.findViewById(R.id.tvNumber);
            date = (TextView) view.findViewById(R.id.text_purchase_list_date);
            time = (TextView) view.findViewById(R.id.tvTime);
            status = (TextView) view.findViewById(R.id.status);
        }
    }
}

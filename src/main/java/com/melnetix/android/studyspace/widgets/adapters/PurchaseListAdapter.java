/*
 * Lists orders as non-clickable rows. Each row shows the order's creation date plus the product
 * name, price with a dollar sign and license type taken from the order's first item.
 * updateCollection swaps the order list and triggers a rebind.
 */
package com.melnetix.android.studyspace.widgets.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.melnetix.android.studyspace.R;
import com.melnetix.android.studyspace.helpers.Utils;
import com.melnetix.android.studyspace.objects.Order;

import java.util.List;

public class PurchaseListAdapter extends BaseAdapter {

    private Context mCtx;
    private LayoutInflater lInflater;
    private List<Order> orders;

    public PurchaseListAdapter(Context context, List<Order> orderList) {
        mCtx = context;
        lInflater = (LayoutInflater) mCtx
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        orders = orderList;
    }

    @Override
    public int getCount() {
        return orders.size();
    }

    @Override
    public Object getItem(int position) {
        return orders.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        if (convertView == null) {
            convertView = lInflater.inflate(R.layout.purchase_list_item, parent, false);
        }

        Order order = (Order) getItem(position);

        TextView date = (TextView) convertView.findViewById(R.id.purchase_date);
        TextView title = (TextView) convertView.findViewById(R.id.purchase_list_title);
        TextView price =  (TextView) convertView.findViewById(R.id.purchase_list_price);
        TextView license = (TextView) convertView.findViewById(R.id.purchase_license_type);

        // Each order needs at least one item, because only the first entry of getOrderItems() is
        // read and get(0) throws on an empty list. Example: a price of 19.99 renders as "19.99$".
        date.setText(new Utils().convertTime(order.getCreatedAt()));
        title.setText(order.getOrderItems().get(0).getProductableName());
        price.setText(order.getOrderItems().get(0).getPrice()+"$");
        license.setText(order.getOrderItems().get(0).getLicenseTypeName());


        return convertView;
    }

    /**
     * Returning false for every position makes all rows non-selectable, so the list delivers no
     * item clicks.
     */
    @Override
    public boolean isEnabled(int position) {
        return false;
    }


    /**
     * Swaps the list reference and redraws; getCount and getItem then read the new list.
     */
    public void updateCollection(List<Order> collection){
        orders = collection;
        notifyDataSetChanged();
    }

}

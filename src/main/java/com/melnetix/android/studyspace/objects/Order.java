package com.melnetix.android.studyspace.objects;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One purchase of the order history with its items.
 */
public class Order {
    private String createdAt;
    private List<OrderItem> orderItems;

    /**
     * Never returns null. Elements are expected as {"order": {"created_at": ..., "order_items":
     * [{"order_item": {...}}]}}. A malformed element stops the loop, and orders parsed before it
     * are kept.
     */
    public static List<Order> parseOrdersJson(JSONArray jsonArray) {
        List<Order> orders = new ArrayList<Order>();
        try {
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject orderJson = jsonArray.getJSONObject(i).getJSONObject("order");
                Order order = new Order();
                order.createdAt = orderJson.optString("created_at");
                order.orderItems = OrderItem.parseItemsArray(orderJson.optJSONArray("order_items"));
                orders.add(order);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return orders;
    }

    public String getCreatedAt() {
        return createdAt;
    }

    public List<OrderItem> getOrderItems() {
        return orderItems;
    }
}

/*
 * Models one line of an order and builds it from JSON. parseItemsArray unwraps each element's
 * "order_item" object and hands it to parseJsonObject, which copies every field with optX reads,
 * so missing keys become 0, 0.0 or an empty string rather than errors. The rest of the class is
 * plain accessors.
 */
package com.melnetix.android.studyspace.objects;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OrderItem {

	private int id;
	private int orderId;
	/**
	 * The licensable and productable fields each come as an id, a type and a name, read from
	 * matching keys such as licensable_id, licensable_type and licensable_name.
	 */
	private int licensableId;
	private String licensableType;
	private String licensableName;
	private int licenseTypeId;
	private String licenseTypeName;
	private int productableId;
	private String productableType;
	private String productableName;
	/**
	 * Timestamps are kept as the raw strings from the server, and nothing here parses them.
	 */
	private String expiredAt;
	/**
	 * Held as a float narrowed from the double that the JSON reader returns.
	 */
	private float price;
	private String params;
	private String createdAt;
	private String updatedAt;

	public static List<OrderItem> parseItemsArray(JSONArray jsonArray) {
		List<OrderItem> orderItemArrayList = new ArrayList<OrderItem>();

		// A null or empty array yields an empty list, never null.
		if (jsonArray != null && jsonArray.length() > 0) {
			try {
				// A JSONException on any element ends the loop, and items parsed before it are
				// still returned.
				for (int i = 0; i < jsonArray.length(); i++) {
					orderItemArrayList.add(parseJsonObject((jsonArray
							.getJSONObject(i).optJSONObject("order_item"))));
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		return orderItemArrayList;
	}

	/**
	 * Builds a fresh OrderItem from a flat object, without the "order_item" wrapper.
	 */
	public static OrderItem parseJsonObject(JSONObject jsonObject) {
		OrderItem orderItem = new OrderItem();

		// An absent id reads as 0, the same as an explicit 0.
		orderItem.setId(jsonObject.optInt("id"));
		orderItem.setOrderId(jsonObject.optInt("order_id"));
		orderItem.setLicensableId(jsonObject.optInt("licensable_id"));
		orderItem.setLicensableType(jsonObject.optString("licensable_type"));
		orderItem.setLicensableName(jsonObject.optString("licensable_name"));
		orderItem.setLicenseTypeId(jsonObject.optInt("license_type_id"));
		orderItem.setLicenseTypeName(jsonObject.optString("license_type_name"));
		orderItem.setProductableId(jsonObject.optInt("productable_id"));
		orderItem.setProductableType(jsonObject.optString("productable_type"));
		orderItem.setProductableName(jsonObject.optString("productable_name"));
		orderItem.setExpiredAt(jsonObject.optString("expired_at"));
		// The explicit 0 default means a missing or non-numeric price becomes 0.0f, while a value
		// of 12.5 comes back as 12.5f.
		orderItem.setPrice((float) jsonObject.optDouble("price", 0));
		// params is copied as plain text, and any structure inside it is left to the caller.
		orderItem.setParams(jsonObject.optString("params"));
		orderItem.setCreatedAt(jsonObject.optString("created_at"));
		orderItem.setUpdatedAt(jsonObject.optString("updated_at"));

		return orderItem;
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public int getOrderId() {
		return orderId;
	}

	public void setOrderId(int orderId) {
		this.orderId = orderId;
	}

	public int getLicensableId() {
		return licensableId;
	}

	public void setLicensableId(int licensableId) {
		this.licensableId = licensableId;
	}

	public int getLicenseTypeId() {
		return licenseTypeId;
	}

	public void setLicenseTypeId(int licenseTypeId) {
		this.licenseTypeId = licenseTypeId;
	}

	public int getProductableId() {
		return productableId;
	}

	public void setProductableId(int productableId) {
		this.productableId = productableId;
	}

	public float getPrice() {
		return price;
	}

	public void setPrice(float price) {
		this.price = price;
	}

	public String getLicensableType() {
		return licensableType;
	}

	public void setLicensableType(String licensableType) {
		this.licensableType = licensableType;
	}

	public String getLicensableName() {
		return licensableName;
	}

	public void setLicensableName(String licensableName) {
		this.licensableName = licensableName;
	}

	public String getLicenseTypeName() {
		return licenseTypeName;
	}

	public void setLicenseTypeName(String licenseTypeName) {
		this.licenseTypeName = licenseTypeName;
	}

	public String getProductableType() {
		return productableType;
	}

	public void setProductableType(String productableType) {
		this.productableType = productableType;
	}

	public String getProductableName() {
		return productableName;
	}

	public void setProductableName(String productableName) {
		this.productableName = productableName;
	}

	public String getExpiredAt() {
		return expiredAt;
	}

	public void setExpiredAt(String expiredAt) {
		this.expiredAt = expiredAt;
	}

	public String getParams() {
		return params;
	}

	public void setParams(String params) {
		this.params = params;
	}

	public String getCreatedAt() {
		return createdAt;
	}

	public void setCreatedAt(String createdAt) {
		this.createdAt = createdAt;
	}

	public String getUpdatedAt() {
		return updatedAt;
	}

	public void setUpdatedAt(String updatedAt) {
		this.updatedAt = updatedAt;
	}
}

/*
 * Holds one in-app product's catalogue entry and builds a map of them keyed by product id from a
 * JSON array.
 */
package com.evsaren.alarm.enterprise.alarmstore;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ProductInfo {
    public int index;
    public String price;
    public String productId;
    public String name;
    public List<String> contents;
    public boolean showDetail;

    public ProductInfo() {
        this.index = -1;
        this.name = "";
        // price is never read from JSON; this text stays until
        // PurchaseManager.getProductsWithDetails writes the store price.
        this.price = "¥---";
        this.showDetail = true;
    }

    public static ProductInfo fromJson(JSONObject json)
    {
        ProductInfo config = new ProductInfo();
        try {
            config.index = json.getInt("index");
            config.productId = json.getString("productId");
            config.name = json.getString("name");
            config.showDetail = json.getBoolean("showDetail");
            // contents is created only here, so the plain constructor, or a parse that fails
            // earlier, leaves it null.
            config.contents = new ArrayList<String>();
            JSONArray jarray = json.getJSONArray("contents");
            for (int i = 0; i < jarray.length(); ++i)
                config.contents.add(jarray.getString(i));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return config;
    }

    public static LinkedHashMap<String, ProductInfo> productMapFromJson(JSONArray json) {
        LinkedHashMap<String, ProductInfo> list = new LinkedHashMap<String, ProductInfo>();
        try {
            for (int i = 0; i <  json.length(); ++i)
                list.put(json.getJSONObject(i).getString("productId"), ProductInfo.fromJson(json.getJSONObject(i)));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return list;
    }
}

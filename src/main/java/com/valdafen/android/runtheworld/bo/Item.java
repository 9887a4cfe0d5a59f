package com.valdafen.android.runtheworld.bo;

import org.json.JSONObject;

/**
 * Product model class
 */
public final class Item {
    /**
     * productId is the only field that equals compares.
     */
    public String productId;
    public String price;
    public String name;
    public String description;
    public String purchasedSignature;
    public JSONObject purchasedData;

    /**
     * Create item with its price
     * @param productId product identifier
     * @param price price of the product
     */
    public Item(String productId, String price) {
        // A listing item has no purchase: empty strings and an empty JSONObject instead of nulls.
        this.productId = productId;
        this.price = price;
        this.name = "";
        this.description = "";
        this.purchasedData = new JSONObject();
        this.purchasedSignature = "";
    }

    /**
     * Create item by purchased data
     * @param productId product identifier
     * @param purchasedSignature signature of the purchase
     * @param purchasedData data of the purchase
     */
    public Item(String productId, String purchasedSignature, JSONObject purchasedData) {
        // A purchased item has no price; the signature and data come from the purchase.
        this.productId = productId;
        this.price = "";
        this.name = "";
        this.description = "";
        this.purchasedData = purchasedData;
        this.purchasedSignature = purchasedSignature;
    }
    public boolean equals(Item item)
    {
        if (item == null) return false;
        return item.productId.equals(this.productId);
    }
}

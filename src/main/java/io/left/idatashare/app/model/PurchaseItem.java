/*
 * Holds one purchase's details, all as strings; the constructor stamps the creation time in epoch
 * milliseconds.
 */
package io.left.idatashare.app.model;

public final class PurchaseItem {
    public String title;
    public String description;
    public String price;
    public String currency;
    public String sku;
    public String purchaseToken;
    public String orderId;
    public String status;
    public String type;
    public String timestamp;

    public PurchaseItem(){
        timestamp = String.valueOf(System.currentTimeMillis());
    }


}

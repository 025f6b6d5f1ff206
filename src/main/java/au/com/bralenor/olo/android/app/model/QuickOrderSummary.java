/*
 * Serializable summary of a quick order: service method, identifiers, price and discount, delivery
 * address, payment, products and store, each set and read through plain accessors. No field is
 * derived from another here. formattedPrice is stored apart from price, so callers must keep the
 * two consistent themselves.
 */
package au.com.bralenor.olo.android.app.model;

import java.io.Serializable;
import java.util.List;

public class QuickOrderSummary implements Serializable {
    private String serviceMethod;
    private String orderId;
    private String savedOrderName;
    private String storeNo;
    /**
     * Price and discount are plain floats that stay 0 until set. This class computes no relation
     * between them.
     */
    private float price;
    private float discount;
    private Address deliveryAddress;
    private PaymentSummary paymentDetails;
    private List<OrderItem> products;
    private Store store;
    private String formattedPrice;

    public void setServiceMethod(String serviceMethod) {
        this.serviceMethod = serviceMethod;
    }

    public void setOrderId(String orderId) {
        this.orderId = orderId;
    }

    public void setSavedOrderName(String savedOrderName) {
        this.savedOrderName = savedOrderName;
    }

    public void setStoreNo(String storeNo) {
        this.storeNo = storeNo;
    }

    public void setPrice(float price) {
        this.price = price;
    }

    public void setDiscount(float discount) {
        this.discount = discount;
    }

    public void setDeliveryAddress(Address deliveryAddress) {
        this.deliveryAddress = deliveryAddress;
    }

    public void setPaymentDetails(PaymentSummary paymentDetails) {
        this.paymentDetails = paymentDetails;
    }

    public void setProducts(List<OrderItem> products) {
        this.products = products;
    }

    public void setStore(Store store) {
        this.store = store;
    }

    public String getServiceMethod() {
        return serviceMethod;
    }

    public String getOrderId() {
        return orderId;
    }

    public String getSavedOrderName() {
        return savedOrderName;
    }

    public String getStoreNo() {
        return storeNo;
    }

    public float getPrice() {
        return price;
    }

    public float getDiscount() {
        return discount;
    }

    public Address getDeliveryAddress() {
        return deliveryAddress;
    }

    public PaymentSummary getPaymentDetails() {
        return paymentDetails;
    }

    public List<OrderItem> getProducts() {
        return products;
    }

    public Store getStore() {
        return store;
    }

    /**
     * Compares the service method to delivery while ignoring case, so Delivery and DELIVERY both
     * give true. The call is made on the stored string, so setServiceMethod must have been given a
     * non-null value first.
     */
    public boolean isDelivery() {
        return getServiceMethod().equalsIgnoreCase("delivery");
    }

    public String getFormattedPrice(){
        return formattedPrice;
    }
    public void setFormattedPrice(String formattedPrice) {
        this.formattedPrice = formattedPrice;
    }
}

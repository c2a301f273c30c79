/*
 * Holds the member's order list, which OrdersListRequest names as its response type: a wrapper
 * around a results list of Order values. Each Order carries an id, display text, an image address,
 * a creation time, an order type and how it was acquired. The getters for title, description and
 * order type return empty strings for missing values, and a missing acquisition type comes back as
 * PURCHASE, so display code can read those without null checks; the image address may be null.
 */
package com.syromex.bigdl.view.settings.orders.model;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.util.ArrayList;
import java.util.List;

public class Orders {

    /**
     * The empty default is replaced by whatever the constructor receives; the passed list is
     * stored as is, not copied.
     */
    private List<Order> results = new ArrayList<>();

    public Orders(List<Order> results) {
        this.results = results;
    }

    @NonNull
    public List<Order> getResults() {
        return results;
    }

    public static class Order {

        private String orderId;
        private String title;
        private String description;
        private String imageUrl;
        private long createdDate;
        private String orderType;
        private AcquisitionType acquisitionType;

        public Order(String orderId, String title, String description, String imageUrl, long createdDate, String orderType, AcquisitionType acquisitionType) {
            this.orderId = orderId;
            this.title = title;
            this.description = description;
            this.imageUrl = imageUrl;
            this.createdDate = createdDate;
            this.orderType = orderType;
            this.acquisitionType = acquisitionType;
        }

        @NonNull
        public String getOrderId() {
            return orderId;
        }

        @NonNull
        public String getTitle() {
            return title != null ? title : "";
        }

        @NonNull
        public String getDescription() {
            return description != null ? description : "";
        }

        @Nullable
        public String getImageUrl() {
            return imageUrl;
        }

        public long getCreatedDate() {
            return createdDate;
        }

        @NonNull
        public String getOrderType() {
            return orderType != null ? orderType : "";
        }

        @NonNull
        public AcquisitionType getAcquisitionType() {
            // An order with no acquisition type is reported as PURCHASE, so it is treated as
            // bought rather than won.
            return acquisitionType != null ? acquisitionType : AcquisitionType.PURCHASE;
        }

        public enum AcquisitionType {
            PURCHASE("PURCHASE"),
            PRIZE("PRIZE");

            /**
             * Each constant's text equals its own name, so toString gives the same value as
             * name(), e.g. PRIZE prints as "PRIZE".
             */
            private final String text;

            AcquisitionType(String text) {
                this.text = text;
            }

            @Override
            public String toString() {
                return text;
            }
        }
    }
}

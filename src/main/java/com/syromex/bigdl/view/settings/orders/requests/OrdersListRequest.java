/*
 * Base for the authenticated request that fetches the signed-in member's order list and maps the
 * response into an Orders object.
 */
package com.syromex.bigdl.view.settings.orders.requests;

import com.syromex.bigdl.core.net.BaseAuthenticatedRequest;
import com.syromex.bigdl.view.settings.orders.model.Orders;

abstract public class OrdersListRequest extends BaseAuthenticatedRequest<Orders> {

    protected OrdersListRequest() {
        super("/members/me/orders/list", null, 0, Orders.class);
    }

    @Override
    public String getTag() {
        return "request_orders_list";
    }

}

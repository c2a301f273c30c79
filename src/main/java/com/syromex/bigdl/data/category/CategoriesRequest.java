/*
 * Fetches the category list with one GET to the configured server base plus "categories" and
 * parses the JSON body into an array of Category. The request is built once in the constructor.
 * Calling start tags it, queues it and logs it. Volley then calls the success or failure hook,
 * both of which do nothing here and are meant to be overridden.
 */
package com.syromex.bigdl.data.category;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.syromex.bigdl.R;
import com.syromex.bigdl.core.app.BaseApp_;
import com.syromex.bigdl.core.model.Category;
import com.syromex.bigdl.core.net.BDVolley;
import com.syromex.bigdl.core.net.GsonRequest;
import com.syromex.bigdl.core.utils.Tools;

public class CategoriesRequest {

    /**
     * Holds the response body; Gson fills the categories field from the JSON key of the same name.
     */
    private class CategoriesReq{
        public Category[] categories;
    }

    private final GsonRequest<CategoriesReq> req;

    public CategoriesRequest() {
        req = buildRequest();
    }

    protected GsonRequest<CategoriesReq> buildRequest(){

        return new GsonRequest<>(Request.Method.GET,
                BaseApp_.getInstance().getString(R.string.server) + "categories",
                CategoriesReq.class,
                new Response.Listener<CategoriesReq>() {
                    @Override
                    public void onResponse(CategoriesReq response) {
                        success(response.categories);
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        failure();
                    }
                });
    }

    /**
     * Empty hooks; success gets whatever Gson placed in categories, which is null if the key is
     * missing.
     */
    public void success(Category categories[]){}
    public void failure(){}

    public void start(){
        final RequestQueue queue = BDVolley.getRequestQueue();
        req.setTag("RequestTag");
        queue.add(req);
        BaseApp_.getInstance().logEventAction(Tools.getLogEntry("/categories/all","GET"),false);
    }
}

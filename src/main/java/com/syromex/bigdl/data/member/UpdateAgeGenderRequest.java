/*
 * Sends the member's gender, birth date and optional customType role as a JSON body to
 * members/me/profile with method code 2. When the request starts, it logs an analytics entry with
 * the same fields. The body is built once in the constructor and getBody returns it unchanged.
 */
package com.syromex.bigdl.data.member;

import com.android.volley.AuthFailureError;
import com.syromex.bigdl.core.app.BaseApp_;
import com.syromex.bigdl.core.net.BaseAuthenticatedRequest;
import com.syromex.bigdl.core.utils.Tools;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.json.JSONException;
import org.json.JSONObject;

public class UpdateAgeGenderRequest extends BaseAuthenticatedRequest<String>
{
    private final JSONObject params;

    public UpdateAgeGenderRequest(DateTime birthDay, String gender, String role)
    {
        super("members/me/profile", null, 2, String.class);
        // Birth dates are sent as calendar dates only, for example 1990-03-07, with the time of
        // day dropped.
        DateTimeFormatter fmt = DateTimeFormat.forPattern("yyyy-MM-dd");

        String birthDate = null;
        if(birthDay!=null)
            birthDate = fmt.print(birthDay);

        params = new JSONObject();
        try
        {
            params.put("gender", gender);
            // A null birthDay leaves birthDate null, so org.json removes the key rather than
            // sending it.
            params.put("birthDate", birthDate);
            if(role!=null)
                params.put("customType", role);
        }
        catch(JSONException e)
        {
            e.printStackTrace();
        }

    }

    @Override
    public void start()
    {
        super.start();
        BaseApp_.getInstance().logEventAction(Tools.getLogEntry(params, "/members/me/profile","POST"), false);
    }

    @Override
    protected void success(String result)
    {

    }

    @Override
    protected void failure()
    {

    }


    @Override
    public byte[] getBody() throws AuthFailureError {
        return params.toString().getBytes();
    }

}

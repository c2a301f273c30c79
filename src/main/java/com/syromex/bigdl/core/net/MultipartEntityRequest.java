/*
 * Uploads files and text fields in one multipart POST and returns the response body as plain text.
 * The constructor turns the paths into File objects and adds them, with the non-null text fields,
 * to a multipart builder. Volley later calls getBody, which builds the entity and writes it out.
 * getBodyContentType then reads the content type from that same entity, so getBody has to be
 * called before it.
 */
package com.syromex.bigdl.core.net;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.entity.mime.content.FileBody;

import timber.log.Timber;

public class MultipartEntityRequest extends Request<String> {

    private final Response.Listener<String> mListener;
    private final MultipartEntityBuilder entity = MultipartEntityBuilder.create();
    /**
     * Set only in getBody; it is null before that, and getBodyContentType would throw.
     */
    private HttpEntity httpEntity;
    private final File[] mFilePart;
    private final Map<String, String> mStringPart;

    /**
     * @param url         URL of the request to make
     * @param mListener   Listener to receive the String response
     * @param filesSRC    Paths of the files to upload, null entries are skipped
     * @param mStringPart Text parts to add to the request
     **/
    public MultipartEntityRequest(@NonNull String url, Response.ErrorListener errorListener,
                                  Response.Listener<String> mListener, @NonNull String[] filesSRC,
                                  @Nullable Map<String, String> mStringPart) {
        super(Method.POST, url, errorListener);

        // Keeps the same length and order as the paths; a null path leaves a null slot, which
        // buildMultipartEntity skips.
        mFilePart = new File[filesSRC.length];
        for (int i = 0; i < filesSRC.length; i++) {
            if (filesSRC[i] != null) {
                mFilePart[i] = new File(filesSRC[i]);
            }
        }
        this.mListener = mListener;
        this.mStringPart = mStringPart;

        entity.setMode(HttpMultipartMode.BROWSER_COMPATIBLE);
        // Called from the constructor, so an override of getFileFieldName runs before a subclass's
        // own fields are set and must not depend on them.
        buildMultipartEntity();
    }

    /**
     * Every file goes in under this one field name, so several files appear as repeated parts of
     * the same field.
     */
    public String getFileFieldName() {
        return "file";
    }

    private void buildMultipartEntity() {
        for (File aMFilePart : mFilePart) {
            if (aMFilePart != null) {
                entity.addPart(getFileFieldName(), new FileBody(aMFilePart));
            }
        }
        if (mStringPart != null) {
            for (Map.Entry<String, String> entry : mStringPart.entrySet()) {
                // Entries whose key or value is null are left out instead of failing the build.
                if (entry.getKey() != null && entry.getValue() != null) {
                    entity.addTextBody(entry.getKey(), entry.getValue());
                }
            }
        }

    }

    @Override
    public String getBodyContentType() {
        return httpEntity.getContentType().getValue();
    }

    @Override
    public byte[] getBody() throws AuthFailureError {

        ByteArrayOutputStream bos = new ByteArrayOutputStream();

        try {
            // The entity is rebuilt on each call, and the content type always comes from the
            // newest build, so the content type and the body written here stay consistent.
            httpEntity = entity.build();
            httpEntity.writeTo(bos);
        } catch (IOException e) {
            Timber.e("IOException writing to ByteArrayOutputStream");
            // A write failure is raised as AuthFailureError, the only checked exception getBody
            // may throw.
            throw new AuthFailureError("Could not write multipart body", e);
        }

        return bos.toByteArray();
    }

    @Override
    public Map<String, String> getHeaders() throws AuthFailureError {
        Map<String, String> headers = new HashMap<>();
        headers.putAll(GsonRequest.buildVersionHeader());
        headers.putAll(GsonRequest.buildUserAgent());
        return headers;
    }

    @Override
    protected Response<String> parseNetworkResponse(NetworkResponse response) {
        // Decodes with the platform default charset and gives null when there is no body; the
        // result is always a success.
        return Response.success(response != null && response.data != null
                ? new String(response.data) // return the body if present
                : null, getCacheEntry());
    }

    @Override
    protected void deliverResponse(String response) {
        mListener.onResponse(response);
    }
}

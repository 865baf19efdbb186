// Stand-in for a listener of Fast Android Networking (com.androidnetworking), which no registry serves.
package com.androidnetworking.interfaces;

import com.androidnetworking.error.ANError;
import okhttp3.Response;
import org.json.JSONObject;

public interface OkHttpResponseAndJSONObjectRequestListener {
    void onResponse(Response okHttpResponse, JSONObject response);
    void onError(ANError anError);
}

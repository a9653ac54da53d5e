/*
 * Request callback pair: the response text with an int position, or a Volley error.
 */
package com.dalvania.listener;

import com.android.volley.VolleyError;

public interface ServiceListener {

    void onServiceResponse(String response, int pos);

    void onServiceError(VolleyError error);
}

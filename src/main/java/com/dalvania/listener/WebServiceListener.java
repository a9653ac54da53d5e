/*
 * Request callback pair: the raw response text, or the Volley error.
 */
package com.dalvania.listener;

import com.android.volley.VolleyError;

public interface WebServiceListener {

    void onServiceResponse(String response);

    void onServiceError(VolleyError error);
}

/*
 * Sends JSON requests through Volley and hands each outcome to a caller-supplied listener. Most
 * methods pass the request text through Utils.encrypt, parse that output as the JSON body, and
 * append the url to ServiceConstants.BASE_URL. On success they map the reply onto Encrypte, pass
 * it through Utils.decrypt and give the result to onServiceResponse; an exception on that path
 * becomes a ParseError given to onServiceError. The variants differ in whether a ProgressDialog is
 * shown and dismissed, whether a position index is echoed back through ServiceListener, and
 * whether the url is absolute with the body and reply left unencrypted. Each method sets the same
 * retry policy, queues the request on Controller.getInstance() and returns at once, so results
 * arrive only through the listener.
 */
package com.dalvania.controller;

import android.app.ProgressDialog;
import android.content.Context;
import android.util.Log;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.google.gson.Gson;
import com.dalvania.controller.constants.ServiceConstants;
import com.dalvania.listener.ServiceListener;
import com.dalvania.listener.WebServiceListener;
import com.dalvania.model.Encrypte;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds only static methods and one constant. No request state is kept between calls: each
 * request's listener, dialog and position live only in its own callbacks.
 */
public class ServiceUtils{

    //server communications constants
    public static final int socketTimeout = 30000; // 30 seconds. You can change it.

    /**
     * Chooses a POST sender by showProgress and returns right after queuing. A requestType that
     * matches neither case queues nothing, so the listener is never called for that call.
     */
    public static void makeJSONObjectRequest(Context context, String requestType, String url, final WebServiceListener responseObj, String jsonData, boolean showProgress){
        // The type is upper-cased and then trimmed before matching, so " post " becomes "POST",
        // while "PUT" or "put" ends up in the default branch.
        switch (requestType.toUpperCase().toString().trim()){
            // The default branch is written first but is taken only when neither case label
            // matches. Its break keeps control from falling into the GET case below.
            default:
                Utils.log("REQUEST TYPE ERROR","REQUEST TYPE "+requestType);
                break;

            // both request types are sent as an encrypted POST
            case "GET":
            case "POST":
                // true selects the variant that creates and dismisses a dialog; false selects
                // funcJsonObjectRequestPOST1, which sends the same request with no dialog.
                if(showProgress){
                    funcJsonObjectRequestPOST(context, url, responseObj, jsonData);
                }else{
                    funcJsonObjectRequestPOST1(context, url, responseObj, jsonData);
                }
                break;

        }
    }


    /**
     * Encrypted POST with a progress dialog. The url is appended to BASE_URL, so "login" is sent
     * to BASE_URL + "login". The context serves here only to build the dialog.
     */
    public static void funcJsonObjectRequestPOST(Context context, String url, final WebServiceListener mListener, String jsonData){

        // The output of Utils.encrypt must itself be JSON object text, because it is parsed below
        // as the request body rather than sent as a plain string.
        String jsonData1= Utils.encrypt(jsonData);
        jsonData1.replace("\\n", "");
        // If parsing fails, json stays null: the stack trace is printed and the request is still
        // built and queued with a null body.
        JSONObject json = null;
        try {
            json = new JSONObject(jsonData1);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Log.d("debug","jsonesponseUrl"+ServiceConstants.BASE_URL+url);
        // One dialog per call, captured by both callbacks. It is handed to Utils.createProgressBar
        // before the request is queued, and each outcome path below dismisses it.
        final ProgressDialog mProgress = new ProgressDialog(context);
        Utils.createProgressBar(mProgress);
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(
                Request.Method.POST, ServiceConstants.BASE_URL+url, json, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {

                Log.d("debug","jsonresponse"+response.toString());
                // The response is mapped to Encrypte and decrypted before the listener sees it. An
                // exception from parsing, decryption or the listener reaches it as an error.
                try {
                    // Gson maps the whole reply text onto Encrypte. Fields missing from the reply
                    // keep their defaults, and text that doesn't fit the class throws, which the
                    // catch below turns into an error.
                    Encrypte encrypte=new Gson().fromJson(response.toString(),
                            Encrypte.class);
                    // The listener receives only the decrypted result, never the raw reply. An
                    // exception thrown by the listener itself is caught below like a decoding
                    // failure.
                    mListener.onServiceResponse(Utils.decrypt(encrypte));
                } catch (Exception e) {
                    e.printStackTrace();
                    // Wrapping the cause in Volley's ParseError lets callers handle decoding
                    // failures through the same onServiceError path as network failures.
                    mListener.onServiceError(new ParseError(e));
                } finally {
                    // finally closes the dialog on both the success and the caught-exception
                    // paths, including when onServiceResponse itself threw.
                    mProgress.dismiss();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.d("debug","jsonresponse"+error.toString());
                // Timeouts, non-success HTTP responses and connection failures reach this callback
                // as a VolleyError. The dialog is closed after the listener returns.
                mListener.onServiceError(error);
                mProgress.dismiss();
            }
        });

        // Uses a 30000 ms first timeout with Volley's default retry count and backoff multiplier.
        // Each retry adds the current timeout times the multiplier, so with a multiplier of 1 a
        // second attempt waits 60000 ms.
        jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(ServiceUtils.socketTimeout, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        // Adding request to request queue
        Controller.getInstance().addToRequestQueue(jsonObjectRequest);
    }

    /**
     * Plain GET with no body. The response is decrypted the same way as the POST variants, and any
     * failure in parsing, decryption or the listener reaches the listener as an error.
     */
    public static void funcJsonObjectRequestGET(Context context, String url, final WebServiceListener mListener){
        // The body is null, so nothing passes through Utils.encrypt. The url still gets the
        // BASE_URL prefix. No dialog is created, so neither callback has anything to dismiss.
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(
                Request.Method.GET, ServiceConstants.BASE_URL+url, null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {

                try {
                    Encrypte encrypte=new Gson().fromJson(response.toString(),
                            Encrypte.class);
                    mListener.onServiceResponse(Utils.decrypt(encrypte));
                } catch (Exception e) {
                    e.printStackTrace();
                    // Decoding and listener failures arrive as ParseError, the same as in the POST
                    // senders.
                    mListener.onServiceError(new ParseError(e));
                }

            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                mListener.onServiceError(error);
            }
        });

        // Same 30000 ms retry policy as the other senders in this class.
        jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(ServiceUtils.socketTimeout, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        // Adding request to request queue
        Controller.getInstance().addToRequestQueue(jsonObjectRequest);
    }


    /**
     * Overload for ServiceListener. pos is captured by the success callback and returned with the
     * decrypted reply, so the caller can match the reply to the index it passed.
     */
    public static void funcJsonObjectRequestGET(Context context, String url, final ServiceListener mListener, final int pos){
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(
                Request.Method.GET, ServiceConstants.BASE_URL+url, null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {

                try {
                    Encrypte encrypte=new Gson().fromJson(response.toString(),
                            Encrypte.class);
                    // For example, a call made with pos 3 ends in onServiceResponse(decrypted, 3).
                    mListener.onServiceResponse(Utils.decrypt(encrypte),pos);
                } catch (Exception e) {
                    e.printStackTrace();
                    // ServiceListener.onServiceError takes no position, so a failure here cannot
                    // be matched to pos through this call.
                    mListener.onServiceError(new ParseError(e));
                }

            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                mListener.onServiceError(error);
            }
        });

        jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(ServiceUtils.socketTimeout, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        // Adding request to request queue
        Controller.getInstance().addToRequestQueue(jsonObjectRequest);
    }

    /**
     * Same as funcJsonObjectRequestPOST but without a progress dialog.
     */
    public static void funcJsonObjectRequestPOST1(Context context, String url, final WebServiceListener mListener, String jsonData){

        // Builds the body the same way as funcJsonObjectRequestPOST: if the encrypted text isn't a
        // JSON object, the body is null.
        String jsonData1= Utils.encrypt(jsonData);
        jsonData1.replace("\\n", "");
        JSONObject json = null;
        try {
            json = new JSONObject(jsonData1);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Log.d("debug","jsonesponseUrl"+ServiceConstants.BASE_URL+url);
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(
                Request.Method.POST, ServiceConstants.BASE_URL+url, json, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {

                Log.d("debug","jsonresponse"+response.toString());
                // With no dialog, this try has no finally. Decoding and listener failures still
                // reach onServiceError as a ParseError.
                try {
                    Encrypte encrypte=new Gson().fromJson(response.toString(),
                            Encrypte.class);
                    mListener.onServiceResponse(Utils.decrypt(encrypte));
                } catch (Exception e) {
                    e.printStackTrace();
                    mListener.onServiceError(new ParseError(e));
                }
                       }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.d("debug","jsonresponse"+error.toString());
                mListener.onServiceError(error);
            }
        });

        jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(ServiceUtils.socketTimeout, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        // Adding request to request queue
        Controller.getInstance().addToRequestQueue(jsonObjectRequest);
    }
    /**
     * Encrypted POST with no dialog that echoes pos back through ServiceListener on success, like
     * the pos overload of funcJsonObjectRequestGET. Error callbacks carry no pos.
     */
    public static void funcJsonObjectRequestPOSTPos(Context context, String url, final ServiceListener mListener, String jsonData, final int pos){

        String jsonData1= Utils.encrypt(jsonData);
        jsonData1.replace("\\n", "");
        JSONObject json = null;
        try {
            json = new JSONObject(jsonData1);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Log.d("debug","jsonesponseUrl"+ServiceConstants.BASE_URL+url);
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(
                Request.Method.POST, ServiceConstants.BASE_URL+url, json, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {

                Log.d("debug","jsonresponse"+response.toString());
                try {
                    Encrypte encrypte=new Gson().fromJson(response.toString(),
                            Encrypte.class);
                    // pos is read from the enclosing call, so each queued request reports the
                    // index it was created with.
                    mListener.onServiceResponse(Utils.decrypt(encrypte),pos);
                } catch (Exception e) {
                    e.printStackTrace();
                    mListener.onServiceError(new ParseError(e));
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.d("debug","jsonresponse"+error.toString());
                mListener.onServiceError(error);
            }
        });

        jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(ServiceUtils.socketTimeout, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        // Adding request to request queue
        Controller.getInstance().addToRequestQueue(jsonObjectRequest);
    }

    /**
     * POST without a dialog. Exceptions in the response path are caught, printed and passed to the
     * listener as an error.
     */
    public static void funcJsonObjectRequestNewPOSTEncryptedWithoutProgress(Context context, String url, final WebServiceListener mListener, String jsonData){

        String jsonData1= Utils.encrypt(jsonData);
        jsonData1.replace("\\n", "");
        JSONObject json = null;
        try {
            json = new JSONObject(jsonData1);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Differs from funcJsonObjectRequestPOST1 only in logging nothing: not the url, the reply
        // or the error.
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(
                Request.Method.POST, ServiceConstants.BASE_URL+url, json, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {

                try {

                    Encrypte encrypte=new Gson().fromJson(response.toString(),
                            Encrypte.class);
                    mListener.onServiceResponse(Utils.decrypt(encrypte));
                } catch (Exception e) {
                    e.printStackTrace();
                    // A failure in Gson mapping, Utils.decrypt or the listener reaches the caller
                    // only as this ParseError.
                    mListener.onServiceError(new ParseError(e));
                }

            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                mListener.onServiceError(error);
            }
        });
        jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(ServiceUtils.socketTimeout, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        // Adding request to request queue
        Controller.getInstance().addToRequestQueue(jsonObjectRequest);

    }



    /**
     * Same as funcJsonObjectRequestPOST1.
     */
    public static void funcJsonObjectRequestNewPOSTWithout(Context context, String url, final WebServiceListener mListener, String jsonData){

        // Builds the same body as the other encrypted POST senders: Utils.encrypt output parsed as
        // a JSON object, or a null body if parsing fails.
        String jsonData1= Utils.encrypt(jsonData);
        jsonData1.replace("\\n", "");
        JSONObject json = null;
        try {
            json = new JSONObject(jsonData1);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Log.d("debug","jsonesponseUrl"+ServiceConstants.BASE_URL+url);
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(
                Request.Method.POST, ServiceConstants.BASE_URL+url, json, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {

                Log.d("debug","jsonresponse"+response.toString());
                try {
                    Encrypte encrypte=new Gson().fromJson(response.toString(),
                            Encrypte.class);
                    mListener.onServiceResponse(Utils.decrypt(encrypte));
                } catch (Exception e) {
                    e.printStackTrace();
                    mListener.onServiceError(new ParseError(e));
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.d("debug","jsonresponse"+error.toString());
                mListener.onServiceError(error);
            }
        });
        jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(ServiceUtils.socketTimeout, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        // Adding request to request queue
        Controller.getInstance().addToRequestQueue(jsonObjectRequest);
    }

    /**
     * Builds the same encrypted POST with a dialog as funcJsonObjectRequestPOST, without the url
     * and reply logging. getHeaders is not overridden, so no header is added here, unlike
     * funcJsonObjectRequestGet.
     */
    public static void funcJsonObjectRequestPOSTWithAuth(Context context, String url, final WebServiceListener mListener, String jsonData){

        String jsonData1= Utils.encrypt(jsonData);
        jsonData1.replace("\\n", "");
        JSONObject json = null;
        try {
            json = new JSONObject(jsonData1);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // The dialog is created before the request is queued, so it already exists when either
        // callback runs and dismisses it.
        final ProgressDialog mProgress = new ProgressDialog(context);
        Utils.createProgressBar(mProgress);

        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(
                Request.Method.POST, ServiceConstants.BASE_URL+url, json, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {

                // Catching here keeps the callback from throwing; a failure reaches the listener as
                // an error, and the dialog is closed either way.
                try {

                    Encrypte encrypte=new Gson().fromJson(response.toString(),
                            Encrypte.class);
                    mListener.onServiceResponse(Utils.decrypt(encrypte));
                } catch (Exception e) {
                    e.printStackTrace();
                    mListener.onServiceError(new ParseError(e));
                } finally {
                    mProgress.dismiss();
                }

            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // The listener runs first and the dialog is dismissed after it.
                mListener.onServiceError(error);
                mProgress.dismiss();
            }


        });

        jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(ServiceUtils.socketTimeout, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        // Adding request to request queue
        Controller.getInstance().addToRequestQueue(jsonObjectRequest);

    }



    /**
     * Follows funcJsonObjectRequestPOSTPos step for step, including its logging. pos is returned
     * only on success.
     */
    public static void funcJsonObjectRequestNewPOSTWithoutProgress(Context context, String url, final ServiceListener mListener, String jsonData, final int pos) {

        String jsonData1= Utils.encrypt(jsonData);
        jsonData1.replace("\\n", "");
        JSONObject json = null;
        try {
            json = new JSONObject(jsonData1);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Log.d("debug","jsonesponseUrl"+ServiceConstants.BASE_URL+url);
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(
                Request.Method.POST, ServiceConstants.BASE_URL+url, json, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {

                Log.d("debug","jsonresponse"+response.toString());
                try {
                    Encrypte encrypte=new Gson().fromJson(response.toString(),
                            Encrypte.class);
                    // pos is passed back unchanged alongside the decrypted reply.
                    mListener.onServiceResponse(Utils.decrypt(encrypte), pos);
                } catch (Exception e) {
                    e.printStackTrace();
                    mListener.onServiceError(new ParseError(e));
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.d("debug","jsonresponse"+error.toString());
                mListener.onServiceError(error);
            }
        });

        jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(ServiceUtils.socketTimeout, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        // Adding request to request queue
        Controller.getInstance().addToRequestQueue(jsonObjectRequest);
    }

    /**
     * Posts jsonData unencrypted to url exactly as given, with no BASE_URL prefix, and returns the
     * raw reply text with no Encrypte mapping or decryption. If jsonData isn't a JSON object, the
     * body is null and the trace is printed.
     */
    public static void funcJsonObjectRequestPOSTPaytm(Context context, String url, final WebServiceListener mListener, String jsonData){


        JSONObject json = null;
        try {
            json = new JSONObject(jsonData);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Log.d("debug","jsonesponseUrl"+ServiceConstants.BASE_URL+url);
        final ProgressDialog mProgress = new ProgressDialog(context);
        Utils.createProgressBar(mProgress);
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(
                Request.Method.POST, url, json, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {

                Log.d("debug","jsonresponse"+response.toString());
                // The reply reaches the listener as JSON text from toString, with no decryption
                // step. The dialog is dismissed after the listener returns.
                mListener.onServiceResponse(response.toString());
                mProgress.dismiss();
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.d("debug","jsonresponse"+error.toString());
                mListener.onServiceError(error);
                mProgress.dismiss();
            }
        });

        jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(ServiceUtils.socketTimeout, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        // Adding request to request queue
        Controller.getInstance().addToRequestQueue(jsonObjectRequest);

    }






    /**
     * GET to an absolute url with the DorvaRo key (ServiceConstants.DORVARO_KEY) as its bearer
     * token. The response text is returned as-is, without decryption.
     */
    public static void funcJsonObjectRequestGet(Context context, String url, final WebServiceListener mListener){



        Log.d("debug","jsonesponseUrl"+url);
        final ProgressDialog mProgress = new ProgressDialog(context);
        Utils.createProgressBar(mProgress);
        // The url is used as given, not joined to BASE_URL, and an empty JSONObject is passed as
        // the request body.
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(
                Request.Method.GET, url, new JSONObject(), new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {

                Log.d("debug","jsonresponse"+response.toString());
                // The reply text goes to the listener as-is, just as in the unencrypted POST
                // variant above.
                mListener.onServiceResponse(response.toString());
                mProgress.dismiss();
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.d("debug","jsonresponse"+error.toString());
                mListener.onServiceError(error);
                mProgress.dismiss();
            }
        }){
            // Overriding getHeaders replaces Volley's default empty header map. The key is read
            // when Volley asks for headers, not when the request is built.
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> params = new HashMap<>();
                params.put("Authorization", "Bearer " + ServiceConstants.DORVARO_KEY);
                return params;
            }
        };

        jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(ServiceUtils.socketTimeout, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        // Adding request to request queue
        Controller.getInstance().addToRequestQueue(jsonObjectRequest);
    }





}

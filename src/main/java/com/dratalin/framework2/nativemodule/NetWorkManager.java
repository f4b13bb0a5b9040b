/*
 * Runs HTTP requests described by script objects on a shared AsyncHttpClient and reports each
 * result to a script callback. HTTPRequest reads the request's fields and creates a RequestAgent
 * holding the callback. It records the agent's ObjcCache native id on the request as __native_id,
 * sends GET or POST, and gives the agent the returned RequestHandle. Both success and failure
 * responses reach the callback through RequestAgent.apply. HTTPRequestCancle later reads the
 * __native_id written on that same request object to find the agent and cancel it, so it only
 * applies to a request that has already passed through HTTPRequest.
 */
package com.dratalin.framework2.nativemodule;

import com.dratalin.framework2.utils.InstanceNotFoundException;
import com.dratalin.framework2.utils.ObjcCache;
import com.dratalin.webkit.javascriptcore.JSContext;
import com.dratalin.webkit.javascriptcore.JSException;
import com.dratalin.webkit.javascriptcore.JSObject;
import com.dratalin.webkit.javascriptcore.JSValue;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestHandle;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.HeaderElement;
import cz.msebera.android.httpclient.ParseException;
import cz.msebera.android.httpclient.entity.ContentType;
import cz.msebera.android.httpclient.entity.StringEntity;

public class NetWorkManager extends JSObject implements NetWorkManagerInterface {
    public static final String moduleName = "NetWorkManager";

    /**
     * One static client shared by every module instance and every request.
     */
    public static AsyncHttpClient asyncHttpClient = new AsyncHttpClient();

    public NetWorkManager(JSContext context) throws JSException {
        super(context, NetWorkManagerInterface.class, NetWorkManager.class);
    }

    @Override
    public boolean HTTPRequest(JSValue req, JSValue cbValue) {
        try {
            final JSObject request = req.toObject();
            String method = request.property("_method").toString();
            final String urlStr = request.property("_url").toString();
            final String body = request.property("_body").toString();
            JSObject header = request.property("_header").toObject();
            long timeout = request.property("_timeout").toNumber().longValue();

            final JSObject callback = cbValue.toObject();
            RequestHandle handler = null;
            final RequestAgent agent = new RequestAgent(callback);
            // Written back onto the script object so HTTPRequestCancle can find this agent from
            // the same request.
            request.property("__native_id", ObjcCache.nativeID(agent));

            final String[] header_fields = header.propertyNames();
            Header[] headers = new Header[header_fields.length];

            // Each name/value pair becomes a minimal Header, with the value converted by toString
            // and getElements always empty.
            for (int index = 0; index < headers.length; ++index) {
                final String field = header_fields[index];
                final String value = header.property(field).toString();
                headers[index] = new Header() {
                    @Override
                    public String getName() {
                        return field;
                    }

                    @Override
                    public String getValue() {
                        return value;
                    }

                    @Override
                    public HeaderElement[] getElements() throws ParseException {
                        return new HeaderElement[0];
                    }
                };
            }

            // Method comparison is exact and case-sensitive; any method other than GET or POST
            // sends nothing.
            if (method.equals("GET")) {
                handler = asyncHttpClient.get(null, urlStr, headers, null,
                        new AsyncHttpResponseHandler() {
                            @Override
                            public void onSuccess(int statusCode, Header[] headers,
                                                  byte[] responseBody) {
                                agent.apply(statusCode, headers, responseBody);
                            }

                            // Failure is routed exactly like success, so the script callback must
                            // tell them apart by status.code.
                            @Override
                            public void onFailure(int statusCode, Header[] headers,
                                                  byte[] responseBody, Throwable error) {
                                agent.apply(statusCode, headers, responseBody);
                            }
                        });
            } else if (method.equals("POST")) {
                // The body is always sent with the form-urlencoded content type.
                StringEntity stringEntity = new StringEntity(body, ContentType.APPLICATION_FORM_URLENCODED);
                handler = asyncHttpClient.post(null, urlStr, headers,
                        stringEntity, ContentType.APPLICATION_FORM_URLENCODED.toString(), new AsyncHttpResponseHandler() {
                            @Override
                            public void onSuccess(int statusCode, Header[] headers,
                                                  byte[] responseBody) {
                                agent.apply(statusCode, headers, responseBody);
                            }

                            @Override
                            public void onFailure(int statusCode, Header[] headers,
                                                  byte[] responseBody, Throwable error) {
                                agent.apply(statusCode, headers, responseBody);
                            }
                        });
            }
            agent.setHandler(handler);
        } catch (JSException e) {
            e.printStackTrace();
        }
        // Always false; outcomes arrive only through the callback.
        return false;
    }

    @Override
    public void HTTPRequestCancle(JSValue req) {
        try {
            // Property or lookup errors are printed, and the call returns normally.
            String native_id = req.toObject().property("__native_id").toString();
            RequestAgent agent = ObjcCache.nativeOBJ(native_id);
            agent.cancel();
        } catch (JSException e) {
            e.printStackTrace();
        } catch (InstanceNotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * Ties one request to its script callback and its client handle.
     */
    private class RequestAgent {
        private RequestHandle handler = null;
        private JSObject callback = null;

        RequestAgent(JSObject callback) {
            this.callback = callback;
        }

        void setHandler(RequestHandle handle) {
            this.handler = handle;
        }

        /**
         * Calls the callback as callback(status, response), where status is {code} and response is
         * {status, headers, data}. data is the body decoded with the default charset, or an empty
         * string when there is no body.
         */
        void apply(int statusCode, Header[] headers, byte[] data) {
            // A cancelled request's response may still arrive; it has no callback left to call.
            if (this.callback == null) {
                return;
            }
            try {
                JSObject stat = new JSObject(this.callback.getContext());
                stat.property("code", statusCode);

                JSObject header = new JSObject(this.callback.getContext());
                try {
                    for (Header h : headers) {
                        header.property(h.getName(), h.getValue());
                    }
                } catch (Throwable e) {
                    //Ignore exception for no headers.
                }

                JSObject response = new JSObject(this.callback.getContext());
                response.property("status", stat);
                response.property("headers", header);
                response.property("data", data == null ? "" : new String(data));

                JSValue[] args = new JSValue[]{stat, response};
                this.callback.callAsFunction(null, args);
            } catch (JSException e) {
                e.printStackTrace();
            }
        }

        void cancel() {
            // The agent first drops its reference to the script function. The request, if one was
            // sent, is then cancelled without interrupting a transfer already running.
            this.callback = null;
            if (this.handler != null) {
                this.handler.cancel(false);
            }
        }

    }
}

/*
 * Hosts a web page that carries out an online payment for the session's current service. onCreate
 * colours the title by connectivity, loads the bundled payment page in a WebView with JavaScript
 * on, and starts MyAsyncTask with action 1. Action 1 posts the session token and service id to the
 * payment-method endpoint and passes the returned fields to the page's setValues function. When it
 * finishes, the WebView moves on to the session's PSE address. Later navigations either close the
 * activity on the return address or start action 2, which posts the session token to the
 * CambioPendienteConfirmacion endpoint before the new URL is loaded.
 */
package com.jaldelia.togetitapp.user;

import android.app.Activity;
import android.app.ProgressDialog;
import android.net.http.SslError;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;

import com.jaldelia.togetitapp.user.beans.checkoutWebViewClient;
import com.jaldelia.togetitapp.user.support.NetworkUtil;
import com.jaldelia.togetitapp.user.support.StoreageConfigFile;
import com.jaldelia.togetitapp.user.support.VariablesSession;

import java.io.IOException;
import java.util.ArrayList;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class PSEpayment extends Activity implements checkoutWebViewClient.CheckoutResponseListener {


    /**
     * The WebView is driven both by the client below and by the background task.
     */
    WebView webView;
    /**
     * Holds only the most recently started task; each navigation replaces it.
     */
    MyAsyncTask myAsyncTask;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Log.e("ingreso pse", "ingreso pse");


        VariablesSession.context = this;
        // The connection is checked once at creation: red title when offline, white otherwise.
        int status = NetworkUtil.getConnectivityStatus(this);
        if (status == NetworkUtil.TYPE_NOT_CONNECTED) {
            this.setTitle(Html.fromHtml("<font color=\"#E41E1E\">" + getString(R.string.app_name) + "</font>"));
        } else {
            this.setTitle(Html.fromHtml("<font color=\"white\">" + getString(R.string.app_name) + "</font>"));
        }

        this.setContentView(R.layout.activity_psepayment);


        webView = findViewById(R.id.webView_pse);


        webView.setVerticalScrollBarEnabled(true);
        webView.setHorizontalScrollBarEnabled(true);
        webView.getSettings().setBuiltInZoomControls(true);

        // Needed for the javascript:setValues call the task sends to the page.
        webView.getSettings().setJavaScriptEnabled(true);

        webView.loadUrl("file:///android_asset/payment.html");
        webView.setWebViewClient(new WebViewClient() {

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {

                Log.e("url: ", "url:" + url);
                // about:blank is left to the WebView and not reported.
                if (!url.equals("about:blank")) {
                    // Reaching the return address ends the payment screen and stops that load.
                    if (url.contains("http://payment-return.example/")) {
                        PSEpayment.this.finish();
                        return true;
                    } else {
                        // Any other page change first starts action 2 and then loads the URL
                        // inside this WebView.
                        String[] params = {"2"};
                        myAsyncTask = new MyAsyncTask();
                        myAsyncTask.execute(params);
                    }
                    Log.e("url: ", "url redirect");
                    view.loadUrl(url);
                    return true;
                }

                // about:blank falls through to the WebView's default handling.
                return false;
            }


            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                Log.e("error", "ssl error: " + error.toString());
                // Cancelling stops loading any page whose certificate check fails; the error is
                // only logged.
                handler.cancel();
            }
        });


        Button buttonFinalizar = findViewById(R.id.Button_finalizar_pse);
        buttonFinalizar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Lets the user leave the payment screen at any point.
                PSEpayment.this.finish();
            }
        });

        // Action 1 fetches the payment fields, and its onPostExecute then opens the PSE address.
        String[] params = {"1"};
        myAsyncTask = new MyAsyncTask();
        myAsyncTask.execute(params);


    }

    @Override
    public void onSuccess(Bundle result) {
    }

    @Override
    public void onFailure(Bundle result) {

    }

    /**
     * Reads the field as a double and formats it with numberToString, so 15000 appears as 15000
     * and 12.5 as 12.5; a missing, non-numeric or non-finite value throws JSONException.
     */
    private static String numberLiteral(JSONObject jsonObject, String name) throws JSONException {
        return JSONObject.numberToString(jsonObject.getDouble(name));
    }

    private class MyAsyncTask extends AsyncTask<String, Integer, Double> {
        /**
         * Created with each task, so every run shows its own progress dialog.
         */
        ProgressDialog dialog = new ProgressDialog(PSEpayment.this);
        /**
         * Kept so onPostExecute knows which action ran.
         */
        String tipo;

        @Override
        protected Double doInBackground(String... params) {
            try {

                tipo = params[0];
                // The token is read from the stored config file under "key" on each run, for both
                // actions.
                String sessionToken = StoreageConfigFile.readFile(VariablesSession.context, "key");


                switch (Integer.parseInt(tipo)) {

                    case 1: {

                        HttpPost request = new HttpPost(VariablesSession.server + "LoadMetodosPago.jsn");
                        ArrayList<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
                        nameValuePairs.add(new BasicNameValuePair("sessionToken", sessionToken));

                        nameValuePairs.add(new BasicNameValuePair("id", VariablesSession.idServicio));

                        request.setEntity(new UrlEncodedFormEntity(nameValuePairs));


                        DefaultHttpClient httpClient = new DefaultHttpClient();
                        HttpResponse response = httpClient.execute(request);
                        // Defaults to an empty object when the response has no body; the first
                        // getDouble then throws and setValues is never sent.
                        String json = "{}";
                        HttpEntity entity = response.getEntity();
                        if (entity != null) {
                            json = EntityUtils.toString(entity);
                        }
                        JSONObject jsonObject = new JSONObject(json);

                        // string arguments are quoted as JS literals and numeric ones are written as JS numbers so the data cannot break the call
                        final String setValuesUrl = "javascript:setValues(" +

                                numberLiteral(jsonObject, "merchantid") + "," +
                                JSONObject.quote(jsonObject.getString("referecode")) + "," +
                                JSONObject.quote(jsonObject.getString("description")) + "," +
                                numberLiteral(jsonObject, "amount") + "," +
                                numberLiteral(jsonObject, "tax") + "," +
                                numberLiteral(jsonObject, "taxReturnBase") + "," +
                                JSONObject.quote(jsonObject.getString("signature")) + "," +
                                numberLiteral(jsonObject, "accountId") + "," +
                                JSONObject.quote(jsonObject.getString("currency")) + "," +
                                JSONObject.quote(jsonObject.getString("buyerEmail")) + "," +
                                JSONObject.quote(jsonObject.getString("extra1")) + "," +
                                JSONObject.quote(jsonObject.getString("mobilePhone")) + "," +
                                JSONObject.quote(jsonObject.getString("payerFullName")) + "," +
                                JSONObject.quote(jsonObject.getString("server")) + ")";

                        // The WebView is only touched on the main thread; this runs before
                        // onPostExecute.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                PSEpayment.this.webView.loadUrl(setValuesUrl);
                            }
                        });
                        // A JSON error above skips the setValues call, but onPostExecute still
                        // loads the PSE address.
                        break;
                    }
                    case 2: {

                        // Action 2 sends only the session token, with no service id.
                        HttpPost request = new HttpPost(VariablesSession.server + "CambioPendienteConfirmacion.jsn");
                        ArrayList<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
                        nameValuePairs.add(new BasicNameValuePair("sessionToken", sessionToken));
                        request.setEntity(new UrlEncodedFormEntity(nameValuePairs));

                        DefaultHttpClient httpClient = new DefaultHttpClient();
                        httpClient.execute(request);
                        // The response is not read; the client's connections are closed right
                        // after the request.
                        httpClient.getConnectionManager().shutdown();
                        Log.e("error", "error");
                        break;
                    }
                }


            } catch (ClientProtocolException e) {
                // Each catch only logs, so a failed request still reaches onPostExecute.
                e.printStackTrace();
                Log.e("error", e.getMessage());

            } catch (IOException e) {
                e.printStackTrace();
                Log.e("error", e.getMessage());
            } catch (JSONException e) {
                e.printStackTrace();
                Log.e("error", e.getMessage());
            }
            return null;
        }

        @Override
        protected void onPreExecute() {
            // Runs on the main thread before doInBackground, so the dialog is up during the
            // request.
            dialog.setMessage("Cargando ...");
            dialog.show();
        }

        protected void onPostExecute(Double result) {
            // Dismissed after either action, whether or not the request succeeded.
            dialog.dismiss();
            // Only action 1 goes on to the PSE address; action 2, started from navigation, leaves
            // the current page alone.
            if (tipo.equals("1")) {
                PSEpayment.this.webView.loadUrl(VariablesSession.urlPSE);

            }
        }

    }

}

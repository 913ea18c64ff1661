/*
 * Reacts to connectivity broadcasts by recoloring the title of the Activity in
 * VariablesSession.context, red when offline and white otherwise, and on reconnect calls
 * refrescar() in the shared WebView.
 */
package com.jaldelia.togetitapp.user.services;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.Html;

import com.jaldelia.togetitapp.user.support.NetworkUtil;
import com.jaldelia.togetitapp.user.support.VariablesSession;

public class NetworkChangeReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(final Context context, final Intent intent) {
        // Any status other than TYPE_NOT_CONNECTED counts as connected.
        int status = NetworkUtil.getConnectivityStatus(context);
        if (status==NetworkUtil.TYPE_NOT_CONNECTED){
            // String concatenation takes the title's plain text, so the previous color span is
            // replaced, not nested.
            if(VariablesSession.context!=null)
                VariablesSession.context.setTitle(Html.fromHtml("<font color=\"#E41E1E\">" + VariablesSession.context.getTitle() + "</font>"));
        }else{

            if(VariablesSession.context!=null)
                VariablesSession.context.setTitle(Html.fromHtml("<font color=\"white\">" + VariablesSession.context.getTitle() + "</font>"));

            if(VariablesSession.webView!=null) {
                // Runs on every connected broadcast, repeated ones included.
                VariablesSession.webView.loadUrl("javascript:refrescar()");
            }

        }

    }
}

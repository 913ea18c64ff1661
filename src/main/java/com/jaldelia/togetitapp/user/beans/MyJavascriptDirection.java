/*
 * Exposes one JavaScript-callable method that stores the string a web page passes in
 * VariablesSession.direction.
 */
package com.jaldelia.togetitapp.user.beans;

import android.webkit.JavascriptInterface;

import com.jaldelia.togetitapp.user.support.VariablesSession;

public class MyJavascriptDirection {
	@JavascriptInterface
	public void returnValue(String str) {
		VariablesSession.direction = str;
	}

}

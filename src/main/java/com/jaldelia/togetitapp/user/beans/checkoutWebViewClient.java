/*
 * Declares only a nested two-method listener; the outer class has no state or behaviour.
 */
package com.jaldelia.togetitapp.user.beans;

import android.os.Bundle;

/**
 * Holds the callbacks through which a checkout page reports how it ended.
 */
public class checkoutWebViewClient {

	public interface CheckoutResponseListener {
		void onSuccess(Bundle result);

		void onFailure(Bundle result);
	}
}

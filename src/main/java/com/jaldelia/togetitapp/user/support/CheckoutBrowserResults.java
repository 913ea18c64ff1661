/*
 * Holds string codes for browser checkout outcomes: success, checkout or browser failure, or
 * cancellation by the user.
 */
package com.jaldelia.togetitapp.user.support;

public class CheckoutBrowserResults {
    public static String
            SUCCESS = "success",
            CHECKOUT_FAILURE = "checkout_failure",
            BROWSER_FAILURE = "browser_failure",
            CANCELED_BY_USER = "canceled_by_user";
}

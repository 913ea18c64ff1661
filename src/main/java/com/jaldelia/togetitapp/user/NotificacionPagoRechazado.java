/*
 * Tells the user the payment was rejected and asks them to try again, in a dialog that cannot be
 * cancelled and closes only through its ok button, which finishes the activity. onCreate makes
 * this activity the session context before building the dialog. It then tints the title divider
 * orange and gives the ok button a green background with white text.
 */
package com.jaldelia.togetitapp.user;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.jaldelia.togetitapp.user.support.VariablesSession;

@SuppressLint("NewApi")
public class NotificacionPagoRechazado extends Activity {



    @Override
    protected void onCreate(Bundle savedInstanceState) {


        super.onCreate(savedInstanceState);
        // From here on the session context refers to this activity.
        VariablesSession.context=this;
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("Pago rechazado")
                    .setCancelable(false)
                    .setPositiveButton("ok", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            // The only way to close the screen, because back presses and outside
                            // taps cannot cancel the dialog.
                            NotificacionPagoRechazado.this.finish();
                        }
                    });


        builder.setMessage("Intente realizar el pago de nuevo");
            // Create the AlertDialog
            AlertDialog dialog = builder.show();

            // The divider is looked up by its framework name and tinted only if it exists.
            int titleDividerId = this.getResources().getIdentifier("titleDivider", "id", "android");
            View titleDivider = dialog.findViewById(titleDividerId);
            if (titleDivider != null) {
                titleDivider.setBackgroundColor(this.getResources().getColor(R.color.orange));
            }

            // Get the AlertDialog's buttons
            Button negativeButton = dialog.getButton(DialogInterface.BUTTON_NEGATIVE);
            if (negativeButton != null) {
                negativeButton.setBackgroundColor(this.getResources().getColor(R.color.red));
                negativeButton.setTextColor(this.getResources().getColor(android.R.color.white));

            }

            // getButton is called after show because the dialog's buttons are only created then.
            Button positiveButton = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
            if (positiveButton != null) {

                positiveButton.setBackgroundColor(this.getResources().getColor(R.color.green));
                positiveButton.setTextColor(this.getResources().getColor(android.R.color.white));

            }


    }


}

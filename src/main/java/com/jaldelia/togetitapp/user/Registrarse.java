/*
 * Registers a new account and then signs the user straight in. registrar sends the form through
 * Httpsender.register, and only if the reply has no error key does it call login with the same
 * email and password. A login reply carrying a sessionToken is saved to the key file that Perfil
 * later reads. The on file and VariablesSession.login are then set, push registration starts in
 * the background, and TogetitappUsuario opens. onCreate also publishes this activity as
 * VariablesSession.context for the session code that reads it.
 */
package com.jaldelia.togetitapp.user;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.jaldelia.togetitapp.user.support.Httpsender;
import com.jaldelia.togetitapp.user.support.NetworkUtil;
import com.jaldelia.togetitapp.user.support.StoreageConfigFile;
import com.jaldelia.togetitapp.user.support.VariablesSession;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class Registrarse extends Activity {
    GoogleCloudMessaging gcm;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Set before anything else so that code reading VariablesSession.context, such as Perfil's
        // profile load, finds a context to get the application context from.
        VariablesSession.context=this;
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_registrarse);

        int status = NetworkUtil.getConnectivityStatus(this);
        if(status == NetworkUtil.TYPE_NOT_CONNECTED){
            this.setTitle(Html.fromHtml("<font color=\"#E41E1E\">" +  getString(R.string.app_name)+ "</font>"));
        }else
        {
            this.setTitle(Html.fromHtml("<font color=\"white\">" +  getString(R.string.app_name) + "</font>"));
        }
    }

    public void registrar(View v){
        // The dialog is dismissed on every path, including the JSON failure path in the catch
        // block.
        ProgressDialog progressDialog=new ProgressDialog(this);
        try {
            EditText editTextNombre=findViewById(R.id.editText_nombre);
            EditText editTextApellidos=findViewById(R.id.editText_apellidos);
            EditText editTextCelular=findViewById(R.id.editText_celular);
            EditText editTextEmail=findViewById(R.id.editText_correo);
            EditText editTextClave=findViewById(R.id.editText_clave);
            progressDialog.setMessage("esperando");
            progressDialog.show();
            Httpsender httpsender=new Httpsender();
            String response=httpsender.register(editTextNombre.getText().toString(),editTextApellidos.getText().toString(),editTextCelular.getText().toString(),editTextEmail.getText().toString(),editTextClave.getText().toString());
            Log.e("response: ",response);
            JSONObject jsonObject=new JSONObject(response);
            // The server's error text is shown as it is, and no login is attempted.
            if(jsonObject.has("error")){
                Toast.makeText(this, jsonObject.getString("error"), Toast.LENGTH_SHORT).show();
                progressDialog.dismiss();
            }else {
                String responseLogin=httpsender.login(editTextEmail.getText().toString(),editTextClave.getText().toString(),this);
                progressDialog.dismiss();
                JSONObject jsonObjectResp=new JSONObject(responseLogin);
                // Only an estado of no is reported to the user. Any other estado value falls
                // through without a token, so nothing is saved and this screen stays open.
                if(jsonObjectResp.has("estado")){
                    if(jsonObjectResp.getString("estado").equals("no")){
                        Toast.makeText(this, "Usuario o contraseña incorrectos",Toast.LENGTH_SHORT).show();
                        return;
                    }
                }else{
                    // A reply with neither estado nor sessionToken makes getString throw, which
                    // ends in the generic failure toast below.
                    String token=jsonObjectResp.getString("sessionToken");
                    StoreageConfigFile.writefile(token,getApplicationContext(),"key");
                    StoreageConfigFile.writefile("1",getApplicationContext(),"on");
                    VariablesSession.login=1;
                    // Runs asynchronously, so the next screen opens without waiting for push
                    // registration to finish.
                    getRegId();
                    Intent intent = new Intent(this, TogetitappUsuario.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                }

            }
            progressDialog.dismiss();
        }catch (JSONException e){

            e.printStackTrace();
            Toast.makeText(this, "En este momento no podemos procesar su solicitud", Toast.LENGTH_SHORT).show();
            progressDialog.dismiss();
        }
    }

    public void getRegId(){
        new AsyncTask<Void, Void, String>() {

            @Override
            protected String doInBackground(Void... params) {
                String msg = "";
                try {
                    if (gcm == null) {
                        gcm = GoogleCloudMessaging.getInstance(getApplicationContext());
                    }

                    // Registers with the sender id held in VariablesSession.idPush and forwards
                    // the returned id through setPush. The gcm instance is created on the first
                    // call and reused on later ones.
                    String regid = gcm.register(VariablesSession.idPush);
                    Httpsender httpsender = new Httpsender();
                    httpsender.setPush(regid);

                } catch (IOException ex) {
                    msg = "Error :" + ex.getMessage();
                }
                // Empty on success, so the log reads just "e regId: ". On IOException it carries
                // the exception message.
                return msg;
            }

            @Override
            protected void onPostExecute(String msg) {
                Log.e("e","e regId: "+msg);
            }
        }.execute(null, null, null);
    }
}

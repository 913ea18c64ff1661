/*
 * Shows and edits the signed-in user's profile. On creation the screen binds its five text fields,
 * tints the title red when NetworkUtil reports no connection, and starts MyAsyncTask. That task
 * posts the stored session token to the server's LoadProfile.jsn and fills the fields from the
 * JSON reply. The update button starts MyAsyncTaskUpdate, which reads the fields and hands them to
 * Httpsender.updateUser. The two tasks share claveActual: the load task sets it and the update
 * task falls back on it, so an update sent before the load finishes sends an empty password when
 * the field is blank.
 */
package com.jaldelia.togetitapp.user;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.jaldelia.togetitapp.user.support.Httpsender;
import com.jaldelia.togetitapp.user.support.NetworkUtil;
import com.jaldelia.togetitapp.user.support.StoreageConfigFile;
import com.jaldelia.togetitapp.user.support.VariablesSession;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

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

public class Perfil extends Activity {
    EditText editTextNombre;
    EditText editTextApellidos;
    EditText editTextCelular;
    EditText editTextEmail;
    EditText editTextClave;
    /**
     * The password the server sent, kept off the screen and sent back when the field is left empty.
     */
    String claveActual="";
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_perfil);
        editTextNombre=findViewById(R.id.editText_nombre_actualizar);
        editTextApellidos=findViewById(R.id.editText_apellidos_actualizar);
        editTextCelular=findViewById(R.id.editText_celular_actualizar);
        editTextEmail=findViewById(R.id.editText_correo_actualizar);
        editTextClave=findViewById(R.id.editText_clave_actualizar);
        // Connectivity is checked once here, so the title color does not follow later changes in
        // network state.
        int status = NetworkUtil.getConnectivityStatus(this);
        if(status == NetworkUtil.TYPE_NOT_CONNECTED){
            this.setTitle(Html.fromHtml("<font color=\"#E41E1E\">" +  getString(R.string.app_name)+ "</font>"));
        }else
        {
            this.setTitle(Html.fromHtml("<font color=\"white\">" +  getString(R.string.app_name) + "</font>"));
        }
        String[] myTaskParams = {"1"};
        // Started only after the fields are bound above, because its onPostExecute writes into
        // them on the UI thread.
        new MyAsyncTask().execute(myTaskParams);
        Log.e("on clieck","onclick");
        Button button=findViewById(R.id.button_actualizar_action);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                String[] myTaskParams = {"1"};
                new MyAsyncTaskUpdate().execute(myTaskParams);

            }
        });

    }
    private class MyAsyncTaskUpdate extends AsyncTask<String, Integer, Double> {

        @Override
        protected Double doInBackground(String... params) {

            String nombre=editTextNombre.getText().toString();
            String apellidos=editTextApellidos.getText().toString();
            String clave=editTextClave.getText().toString();
            // A blank field keeps the current password. When LoadProfile succeeded, claveActual
            // holds the server's value and that value is resent; if loading failed or has not
            // finished yet, it is still the empty string.
            if(clave.equals("")){
                clave=claveActual;
            }
            String celular=editTextCelular.getText().toString();
            String correo=editTextEmail.getText().toString();
            Httpsender httpsender=new Httpsender();
            httpsender.updateUser(nombre,apellidos,celular,clave,correo);
            return null;

        }

        /**
         * The confirmation toast is shown whenever the background call returns, because the result
         * of updateUser is not checked.
         */
        protected void onPostExecute(Double result){
            Toast.makeText(getApplicationContext(),"Los datos fueron actualizados",Toast.LENGTH_LONG).show();
        }

    }
    private class MyAsyncTask extends AsyncTask<String, Integer, Double> {
        /**
         * Starts as an empty object so onPostExecute always has something to read, and it stays
         * empty if any request or parse step fails.
         */
        JSONObject jsonObject = new JSONObject();
        public MyAsyncTask() {
        }

        @Override
        protected Double doInBackground(String... params) {
            try {
                // The token is the one Registrarse writes under the name key after a successful
                // login. VariablesSession.context must already be set, which Registrarse.onCreate
                // does.
                String sessionToken= StoreageConfigFile.readFile(VariablesSession.context.getApplicationContext(),"key");
                HttpPost post=new HttpPost(VariablesSession.server+"LoadProfile.jsn");
                List<NameValuePair> nameValuePairs=new ArrayList<NameValuePair>();
                nameValuePairs.add(new BasicNameValuePair("sessionToken",sessionToken));
                post.setEntity(new UrlEncodedFormEntity(nameValuePairs));
                DefaultHttpClient httpClient=new DefaultHttpClient();
                HttpResponse response=httpClient.execute(post);
                Log.d("response: ","status: "+response.getStatusLine().getStatusCode());
                HttpEntity httpEntity = response.getEntity();
                // A reply without a body is treated as an empty object: {} parses without error
                // but then lacks every field, so onPostExecute reports failure.
                String jsonString="{}";
                if(httpEntity!=null){
                    jsonString= EntityUtils.toString(httpEntity);
                }
                jsonObject=new JSONObject(jsonString);
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            } catch (ClientProtocolException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }catch (JSONException e){
                e.printStackTrace();
            }
            return null;

        }

        protected void onPreExecute() {
        }

        protected void onPostExecute(Double result){
            try {
                // getString throws on the first missing key, so an empty or error reply skips the
                // remaining fields and shows the failure toast instead. Fields set before the
                // missing key keep their new values.
                editTextNombre.setText(jsonObject.getString("nombre"));
                editTextApellidos.setText(jsonObject.getString("apellidos"));
                editTextCelular.setText(jsonObject.getString("celular"));
                editTextEmail.setText(jsonObject.getString("email"));
                claveActual=jsonObject.getString("pass");
            }catch (JSONException e){
                e.printStackTrace();
                Toast.makeText(getApplicationContext(),"En este momento no podemos procesar su solicitud",Toast.LENGTH_LONG).show();
            }


        }
    }
}

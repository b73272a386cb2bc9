/*
 * Sends a phone's registration fields to a server as a URL-encoded form POST on an AsyncTask
 * background thread, then reduces the reply to a status word. doInBackground passes its four
 * strings, in order, to postData. onPostExecute and onProgressUpdate only log, so the returned
 * status is not acted on in this class.
 */
package ar.com.garveto.emobi;

import android.os.AsyncTask;
import android.util.Log;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

class postAsync extends AsyncTask<String, Integer, String>{
    
	@Override
    protected String doInBackground(String... params) {
        // params must hold at least four elements, in the order account, phone, IMEI, registration
        // id; fewer throws ArrayIndexOutOfBoundsException, and any extra ones are ignored.
        return postData(params[0], params[1], params[2], params[3]);
    }

    @Override
    protected void onPostExecute(String result) {
    	Log.d("MAIN", "onPostExecute");
    }
    
    @Override
    protected void onProgressUpdate(Integer... values) {
    	Log.d("MAIN", "onProgressUpdate");
    }
    
    // Envía los datos de registro del móvil al servidor
    public String postData(String cuentaGmail, String celular, String imei, String registrogcm) {
    	
    	Log.d("MAIN", "postData");
    	
        // Create a new HttpClient and Post Header
        HttpClient httpclient = new DefaultHttpClient();
        HttpPost httppost = new HttpPost("https://www.sample-host.example/mox/gcmpost.php");
        // Stays "Error" when the request throws (both catch blocks only log it), or when the
        // response has no body.
        String resultado = "Error";

        try {
            // Add your data
            List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
            
            nameValuePairs.add(new BasicNameValuePair("cuentaGmail", cuentaGmail));
            nameValuePairs.add(new BasicNameValuePair("celular", celular));
            nameValuePairs.add(new BasicNameValuePair("imei", imei));
            nameValuePairs.add(new BasicNameValuePair("registrogcm", registrogcm));
            // The UrlEncodedFormEntity constructor can throw UnsupportedEncodingException, which
            // is an IOException and so is handled by the second catch.
            httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));

            // Execute HTTP Post Request
            HttpResponse response = httpclient.execute(httppost);

            HttpEntity entity = response.getEntity();

            if (null != entity){

                resultado = EntityUtils.toString(entity);
                Log.d("MAIN", "Recibo de envío de regid:" + resultado);
                // The body is compared ignoring case, so "ok" or "Ok" also become "Perfecto"; any
                // other body, including an empty one or "OK" with a trailing newline, becomes
                // "MAL".
                if(resultado.equalsIgnoreCase("OK")){
                	resultado = "Perfecto";
                } else {
                	resultado = "MAL";
                }
            } else{
                Log.d("MAIN", "No string.");
            }

        } catch (ClientProtocolException e) {
        	Log.d("MAIN", "postData: " + e);
        } catch (IOException e) {
        	Log.d("MAIN", "postData: " + e);
        }
        // This is reached after success and after either caught exception, so the connection
        // manager is shut down in those cases.
        httpclient.getConnectionManager().shutdown();
		// One of "Perfecto", "MAL" or "Error".
		return resultado;
    }   
    
}

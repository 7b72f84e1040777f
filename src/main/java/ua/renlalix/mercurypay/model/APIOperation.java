/*
 * Sends one ApiRequest to the server on a background thread and reports the outcome to an
 * HttpHandler on the main thread. execute() picks the transport by operation name: "check" goes as
 * a JSON POST body, and every other operation goes as a GET with its parameters in the query
 * string. Both transports add the device IMEI and the session id. The background step returns the
 * raw body. onPostExecute then either reports a transport failure or passes the body to
 * processResponce. processResponce stores the body on the request and calls the success or error
 * callback according to its "ercode" field. The status field is the only signal carried from the
 * background step to onPostExecute.
 */
package ua.renlalix.mercurypay.model;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.json.JSONException;
import org.json.JSONObject;

import ua.renlalix.mercurypay.utils.ConstUtils;
import ua.renlalix.mercurypay.utils.RequestParams;

/**
 * Класс для работы с API. 
 * Класс выполняет запросы к указанной операции в 
 * асинхронном режиме. После завершения запроса вызывается соответствующий 
 * метод передаваемого в конструктор HttpHandler
 */
public class APIOperation {

	/**
	 * The connection timeout is 30 s and the read timeout 100 s, both in milliseconds as
	 * HttpConnectionParams expects.
	 */
	private static final int TIMEOUT_CONNECTION = 30000;
	private static final int TIMEOUT_RESPONSE = 100000;
	private static final int REQUEST_RESULT_OK = 1000;
	private static final int REQUEST_RESULT_FAIL = 2000;
	private static final int REQUEST_RESULT_ERROR = 3000;

	/**
	 * Background tasks only ever set this to FAIL. Each execute() starts it again at OK.
	 */
	private int status;
	private HttpHandler handler;
	private ApiRequest request;
	private Context context;

	
	public APIOperation(Context context, ApiRequest ar, HttpHandler handler) 
	{
		this.request = ar;
		this.handler = handler;
		this.context = context;
		status = REQUEST_RESULT_OK; 
	}
	
	/**
	 * Выполнить запрос к API 
	 */
	public void execute() 
	{	
		status = REQUEST_RESULT_OK;
		// Only an operation named exactly "check" is posted as JSON. The empty-string argument
		// passed to each task is never read.
		if(request.getOper().equals("check"))
			new AsyncHttpPostClient().execute("");
		else
			new AsyncHttpGetClient().execute("");
	}

	private String getRequestStr()
	{
		// The URL is the base URL, "/", the operation name and "?". The RequestParams string is
		// appended after that.
		String reqStr =  ConstUtils.getURL_Connect() + "/" + request.getOper() + "?";

		RequestParams rp = new RequestParams(request.getParams());
		// Every GET carries the device IMEI and the current session id besides the request's own
		// parameters.
		rp.put("imei", ConstUtils.getIMEI(context));
		rp.put("sid", ConstUtils.getSID());

		return reqStr + rp.getParamString();
	}
	private String getJSONStr() throws JSONException
	{
		JSONObject jo = new JSONObject();
		// CheckRequest, GetPaymentRequest and PaymentRequest each build a new map per getParams
		// call, so adding imei and sid here does not change later calls.
		HashMap<String, String> params = request.getParams();
		params.put("imei", ConstUtils.getIMEI(context));
		params.put("sid", ConstUtils.getSID());

		for (Map.Entry<String, String> entry : params.entrySet()) {
			// Values are put as Java strings, so every field reaches the server as a JSON string.
			jo.put(entry.getKey(), entry.getValue());
		}
		
		return jo.toString();
	}
	
	private void processResponce(String json)
	{
		// The raw body is stored before parsing, so the success handler can read it through
		// getResponce.
		request.setResponce(json);
		try {
			JSONObject jo = new JSONObject(json);

			String errCode = jo.getString("ercode");
			if (errCode == null) {
				throw new Exception("неверный формат JSON");
			}
			// "CODE0000" is the only success code. Any other code is passed on together with the
			// "ermess" text.
			if (errCode.equals("CODE0000")) {
				handler.onResponceSuccess(request);
			} else {
				String errMsg = jo.getString("ermess");
				handler.onResponceError(errCode, errMsg);
			}
		} catch (Exception e) {
			// Any parse error or missing field is reported as the client code "CODE2000" with a
			// fixed message, so the exception never reaches the handler.
			handler.onResponceError("CODE2000","Не известная ошибка клиента!");
		}
	}
	
	private class AsyncHttpPostClient extends AsyncTask<String, Void, String> {

		@Override
		protected String doInBackground(String... arg0) {

			String urlStr = ConstUtils.getURL_Connect() + "/" + request.getOper();
			InputStreamReader is = null;
			String result = null;
			try {
				HttpParams httpParams = new BasicHttpParams();
				HttpConnectionParams.setConnectionTimeout(httpParams, TIMEOUT_CONNECTION);
				HttpConnectionParams.setSoTimeout(httpParams, TIMEOUT_RESPONSE);
				DefaultHttpClient hc = new DefaultHttpClient(httpParams);
				HttpPost hp = new HttpPost(urlStr);

				StringEntity sendCheck = new StringEntity(getJSONStr(), "UTF-8");

				hp.setEntity(sendCheck);		    
				hp.setHeader("Accept", "application/json");
				hp.setHeader("Content-type", "application/json");

				HttpResponse hr = hc.execute(hp);
				// The POST task reads the body whatever the HTTP status is. A body that is not
				// JSON with an "ercode" field ends up as CODE2000 in processResponce.
				if (hr != null) {
					is = new InputStreamReader(hr.getEntity().getContent());
					BufferedReader reader = new BufferedReader(is);
					StringBuffer sb = new
							StringBuffer("");
					String line = "";
					String NL = System.getProperty("line.separator");
					while ((line = reader.readLine()) != null) {
						// Each line gets the system line separator appended. JSON parsing ignores
						// this trailing whitespace.
						sb.append(line + NL);
					}
					is.close();

					result = sb.toString();
				}
			} catch (Exception e) {
				// Any exception sets FAIL and leaves result null, whether a timeout, an I/O error
				// or a failure while building the JSON. onPostExecute then calls onRequestFail
				// instead of parsing.
				status = REQUEST_RESULT_FAIL;
				e.printStackTrace();
			} finally {
				try {
					if (is != null)
						is.close();
				}
				catch (IOException e) {
					e.printStackTrace();
				}
			}

			return result;
		}

		@Override
		protected void onPostExecute(String result) {

			// onPostExecute runs on the main thread, so the handler callbacks may update views.
			if (status == REQUEST_RESULT_FAIL) {
				handler.onRequestFail();
			} else {
				processResponce(result);
			} 
		}
	}

	public class AsyncHttpGetClient extends AsyncTask<String, Void, String> {

		@Override
		protected String doInBackground(String... arg0) {

			String urlStr = getRequestStr();
			// log only the operation URL, the query carries card data and the session id
			Log.d("URL request", ConstUtils.getURL_Connect() + "/" + request.getOper());
			InputStreamReader is = null;
			String result = null;
			try {
				HttpParams httpParams = new BasicHttpParams();
				HttpConnectionParams.setConnectionTimeout(httpParams, TIMEOUT_CONNECTION);
				HttpConnectionParams.setSoTimeout(httpParams, TIMEOUT_RESPONSE);
				DefaultHttpClient hc = new DefaultHttpClient(httpParams);
				HttpGet hg = new HttpGet(urlStr);
				HttpResponse hr = hc.execute(hg);

				int statusCode = hr.getStatusLine().getStatusCode();
				// Any status other than 200 is thrown with its code as the message, so it takes
				// the same FAIL path as a network error.
				if (statusCode == HttpStatus.SC_OK) {
					is = new InputStreamReader(hr.getEntity().getContent(), "UTF-8");
					BufferedReader reader = new BufferedReader(is);
					StringBuffer sb = new
							StringBuffer("");
					String line = "";
					String NL = System.getProperty("line.separator");
					while ((line = reader.readLine()) != null) {
						sb.append(line + NL);
					}
					is.close();

					result = sb.toString();
				} else {
					throw new Exception(String.valueOf(statusCode));
				}

			} catch (Exception e) {
				status = REQUEST_RESULT_FAIL;
				e.printStackTrace();
			} finally {
				try {
					if (is != null)
						is.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}	        
			return result;
		}

		@Override
		protected void onPostExecute(String result) {
			if (status == REQUEST_RESULT_FAIL) {
				handler.onRequestFail();
			} else {
				processResponce(result);
			} 
		}
	}

}

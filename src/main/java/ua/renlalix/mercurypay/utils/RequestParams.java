package ua.renlalix.mercurypay.utils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

/**
 * Query string parameters. A null map starts an empty set.
 */
public class RequestParams {

	private HashMap<String, String> params = new HashMap<String, String>();

	public RequestParams(HashMap<String, String> params) {
		if (params != null) {
			this.params.putAll(params);
		}
	}

	public void put(String key, String value) {
		params.put(key, value);
	}

	/**
	 * key=value pairs joined by "&", both URL-encoded as UTF-8. A null value is sent empty.
	 */
	public String getParamString() {
		StringBuilder sb = new StringBuilder();
		try {
			for (Map.Entry<String, String> entry : params.entrySet()) {
				if (sb.length() > 0) sb.append('&');
				String value = entry.getValue() == null ? "" : entry.getValue();
				sb.append(URLEncoder.encode(entry.getKey(), "UTF-8")).append('=').append(URLEncoder.encode(value, "UTF-8"));
			}
		} catch (UnsupportedEncodingException e) {
			throw new RuntimeException(e);
		}
		return sb.toString();
	}
}

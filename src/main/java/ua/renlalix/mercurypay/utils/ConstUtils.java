package ua.renlalix.mercurypay.utils;

import android.content.Context;
import android.provider.Settings;

import java.util.UUID;

/**
 * Connection settings and the ids sent with every API request.
 */
public class ConstUtils {

	/**
	 * The server's base address is read from the "mercurypay.url" setting.
	 */
	private static final String URL_SETTING = "mercurypay.url";
	private static final String URL_DEFAULT = "http://127.0.0.1:8086/api";

	private static final String SID = UUID.randomUUID().toString();

	public static String getURL_Connect() {
		return System.getProperty(URL_SETTING, URL_DEFAULT);
	}

	/**
	 * The id the server knows this terminal by. The phone's IMEI is closed to apps at the target
	 * SDK, so the device's ANDROID_ID stands for it.
	 */
	public static String getIMEI(Context context) {
		return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
	}

	/**
	 * Session id, one for the life of the process.
	 */
	public static String getSID() {
		return SID;
	}
}

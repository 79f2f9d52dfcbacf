/*
 * Gathers device-state checks, MD5 helpers and translators that turn push-connection exceptions
 * into o0_2 records tagged with an ErrorType. The four from* methods follow one pattern. Three of
 * them first unwrap a SlimBindException to its inner throwable. Each then reads a message and an
 * ErrorCodes.getCode value, picks an ErrorType, and attaches a class-name:message description only
 * for catch-all types. The cached model is mutable state read and written under the class lock in
 * getModel.
 */
package app.push;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.os.Build;
import android.os.PowerManager;
import android.text.TextUtils;
import android.text.format.DateUtils;

import logging.Logger;

import com.xiaomi.push.service.XMPushService;
import com.xiaomi.push.service.o0_2;

import java.io.IOException;
import java.net.UnknownHostException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;

public abstract class NetworkUtils {

	public static boolean screenOn;
	/**
	 * Starts at zero, so the first getModel call always sees over a day elapsed and loads
	 * Build.MODEL.
	 */
	public static long modelTimestamp = 0L;
	public static String model = null;

	public static ExtensionProviders extensionProviders;

	public static PushStatsReporter statsReporter;

	/**
	 * Reads the sticky battery broadcast without a real receiver. A failed registration, a missing
	 * intent or an absent status extra (which defaults to -1) all yield false; only CHARGING or
	 * FULL count as charging.
	 */
	public static boolean isCharging(Context ctx) {

		Intent intent = null;

		IntentFilter filter = new IntentFilter("android.intent.action.BATTERY_CHANGED");

		try {

			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {

				intent = com.galmero.gv_native.engine.PlatformCalls.registerNotExportedReceiver(ctx,filter);
			}
			else {

				// A null receiver registers nothing and just returns the last sticky battery
				// intent.
				intent = ctx.registerReceiver(null,filter,null,null);
			}

		} catch (Exception ignored) {
		}

		if (intent == null) {

			return false;
		}
		else {
			int status = intent.getIntExtra("status",-1);
			return status == BatteryManager.BATTERY_STATUS_CHARGING || status == BatteryManager.BATTERY_STATUS_FULL;
		}
	}

	public static boolean isScreenOn(XMPushService service) {

		try {

			PowerManager pm = (PowerManager)service.getSystemService("power");

			return pm.isScreenOn();

		} catch (Throwable error) {

			Logger.error("MobileStatus: Failed to get screen status, caused by ", error);
			return false;
		}
	}

	/**
	 * Synchronized so the timestamp and model change together. Math.abs also forces a refresh when
	 * the clock moved backwards by over a day, and a null Build.MODEL is returned as an empty
	 * string.
	 */
	public static synchronized String getModel() {

		long now = System.currentTimeMillis();

		// refresh the cached model at most once a day
		if (Math.abs(now - modelTimestamp) > DateUtils.DAY_IN_MILLIS) {

			modelTimestamp = now;
			model = Build.MODEL;
		}

		return model == null ? "" : model;
	}

	public static void putIfNotNull(String key, HashMap<String, String> map, String value) {

		if (map != null && value != null) {

			map.put(key,value);
		}
	}

	/**
	 * Returns 32 lowercase hex characters, two per digest byte, or null if MD5 is unavailable. The
	 * text is encoded with the platform default charset.
	 */
	public static String md5Hex(String text) {

		MessageDigest md5;

		try {
			md5 = MessageDigest.getInstance("MD5");

		} catch (NoSuchAlgorithmException e) {

			return null;
		}

		StringBuffer buffer = new StringBuffer();

		byte[] bytes = text.getBytes();

		md5.update(bytes,0,bytes.length);

		byte[] digest = md5.digest();

		for(int i = 0; i < digest.length; ++i) {

			// Keeping 7 bits and restoring bit 7 for negative bytes gives the unsigned value: byte
			// -1 becomes 127 | 128 = 255 and prints as ff, while 10 is padded to 0a.
			int b = digest[i] & 127;

			if (digest[i] < 0) {

				b |= 128;
			}

			String padding;
			if (b < 16) {

				padding = "0";
			} else {

				padding = "";
			}

			buffer.append(padding + Integer.toHexString(b).toLowerCase());
		}

		return buffer.toString();
	}

	/**
	 * Unwraps a SlimBindException first, so the inner throwable's code and class name are
	 * reported.
	 */
	public static o0_2 fromBindException(Exception exception) {

		if (exception instanceof SlimBindException) {

			Throwable wrapped = ((SlimBindException)exception).throwable;

			if (wrapped != null) {

				exception = (Exception)wrapped;
			}
		}

		String message = exception.getMessage();

		// A cause's message replaces the exception's own message, even when the cause's message is
		// null.
		if (exception.getCause() != null) {

			message = exception.getCause().getMessage();
		}

		int code = ErrorCodes.getCode(exception);

		String description = exception.getClass().getSimpleName() + ":" + message;

		o0_2 info = new o0_2(8,false);

		switch(code) {

			case 105:
				info.b = ErrorType.BIND_TCP_READ_TIMEOUT;
				break;

			case 109:
				info.b = ErrorType.BIND_TCP_CONNRESET;
				break;

			case 110:
				info.b = ErrorType.BIND_TCP_BROKEN_PIPE;
				break;

			case 199:
				info.b = ErrorType.BIND_TCP_ERR;
				break;

			case 499:
				info.b = ErrorType.BIND_BOSH_ERR;

				// A 499 whose message starts with item-not-found gets its own type, and that type
				// carries no description.
				if (message != null && message.startsWith("Terminal binding condition encountered: item-not-found")) {
					info.b = ErrorType.BIND_BOSH_ITEM_NOT_FOUND;
				}
				break;

			default:
				info.b = ErrorType.BIND_XMPP_ERR;
		}

		ErrorType type = (ErrorType)info.b;

		// Only the three catch-all types keep the description; the specific types are returned
		// without it.
		if (type == ErrorType.BIND_TCP_ERR || type == ErrorType.BIND_XMPP_ERR || type == ErrorType.BIND_BOSH_ERR) {

			info.c = description;
		}

		return info;
	}

	public static o0_2 fromConnectionException(Exception exception) {

		if (exception instanceof SlimBindException) {

			Throwable wrapped = ((SlimBindException)exception).throwable;

			if (wrapped != null) {

				exception = (Exception)wrapped;
			}
		}

		String message = exception.getMessage();

		if (exception.getCause() != null) {

			message = exception.getCause().getMessage();
		}

		int code = ErrorCodes.getCode(exception);

		String description = exception.getClass().getSimpleName() + ":" + message;

		o0_2 info = new o0_2(8,false);

		if (code != 0) {

			// The offset is from CONN_SUCCESS, so code 105 selects the type whose code is
			// CONN_SUCCESS's code plus 105. A zero code falls to CONN_XMPP_ERR.
			info.b = ErrorType.fromCode(ErrorType.CONN_SUCCESS.getCode() + code);

			if (info.b == ErrorType.CONN_BOSH_ERR) {

				Throwable cause = exception.getCause();

				// A BOSH error caused by an unresolved host is narrowed to CONN_BOSH_UNKNOWNHOST,
				// which gets no description.
				if (cause != null && cause instanceof UnknownHostException) {

					info.b = ErrorType.CONN_BOSH_UNKNOWNHOST;
				}
			}
		}
		else {

			info.b = ErrorType.CONN_XMPP_ERR;
		}

		ErrorType type = (ErrorType)info.b;

		if (type == ErrorType.CONN_TCP_ERR_OTHER || type == ErrorType.CONN_XMPP_ERR || type == ErrorType.CONN_BOSH_ERR) {

			info.c = description;
		}

		return info;
	}

	public static o0_2 fromChannelException(Exception exception) {

		if (exception instanceof SlimBindException) {

			Throwable wrapped = ((SlimBindException)exception).throwable;

			if (wrapped != null) {

				exception = (Exception)wrapped;
			}
		}

		// Unlike the bind and connection variants, this one uses the exception's own message and
		// ignores its cause.
		o0_2 info = new o0_2(8,false);

		String message = exception.getMessage();

		int code = ErrorCodes.getCode(exception);

		String description = exception.getClass().getSimpleName() + ":" + message;

		switch(code) {

			case 105:
				info.b = ErrorType.CHANNEL_TCP_READTIMEOUT;
				break;

			case 109:
				info.b = ErrorType.CHANNEL_TCP_CONNRESET;
				break;

			case 110:
				info.b = ErrorType.CHANNEL_TCP_BROKEN_PIPE;
				break;

			case 199:
				info.b = ErrorType.CHANNEL_TCP_ERR;
				break;

			case 499:
				info.b = ErrorType.CHANNEL_BOSH_EXCEPTION;

				if (message != null && message.startsWith("Terminal binding condition encountered: item-not-found")) {

					info.b = ErrorType.CHANNEL_BOSH_ITEMNOTFIND;
				}
				break;

			default:
				info.b = ErrorType.CHANNEL_XMPPEXCEPTION;
		}

		ErrorType type = (ErrorType)info.b;

		if (type == ErrorType.CHANNEL_TCP_ERR || type == ErrorType.CHANNEL_XMPPEXCEPTION || type == ErrorType.CHANNEL_BOSH_EXCEPTION) {

			info.c = description;
		}

		return info;
	}

	public static o0_2 fromIOException(IOException exception) {

		String message = exception.getMessage();

		if (exception.getCause() != null) {

			message = exception.getCause().getMessage();
		}

		String description = exception.getClass().getSimpleName() + ":" + message;

		o0_2 info = new o0_2(8,false);

		int code = ErrorCodes.getCode(exception);

		if (code != 0) {

			// Codes are offset from GSLB_REQUEST_SUCCESS. A zero code, or a sum for which fromCode
			// gives null, falls back to GSLB_TCP_ERR_OTHER.
			info.b = ErrorType.fromCode(ErrorType.GSLB_REQUEST_SUCCESS.getCode() + code);
		}

		if (info.b == null) {

			info.b = ErrorType.GSLB_TCP_ERR_OTHER;
		}

		ErrorType type = (ErrorType)info.b;

		if (type == ErrorType.GSLB_TCP_ERR_OTHER) {

			info.c = description;
		}

		return info;
	}

	/**
	 * Returns the raw 16-byte digest, or null for null or empty text or any hashing failure.
	 */
	public static byte[] md5Bytes(String text) {

		if (!TextUtils.isEmpty(text)) {

			try {
				MessageDigest md5 = MessageDigest.getInstance("MD5");

				md5.update(text.getBytes());

				return md5.digest();

			} catch (Exception e) {
			}
		}

		return null;
	}
}

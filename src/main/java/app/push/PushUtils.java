/*
 * Static helpers for the push code: registering broadcast receivers through the call each Android
 * version supports, reading and clearing an open device identifier over raw Binder transactions,
 * hashing, joining and masking strings, AES-CBC decryption, and building and writing the signed
 * BIND packet. Subclasses supply notification filtering and a type code through the two abstract
 * methods. The helpers share only the static handlers and the fixed IV.
 * registerReceiverInBackground creates its receiver thread on first use, and sendBindRequest gives
 * its finished packet to the caller's writer instead of keeping it.
 */
package app.push;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;
import android.service.notification.StatusBarNotification;
import android.text.TextUtils;

import com.xiaomi.push.service.BindParams;
import com.xiaomi.push.service.XMPushService;

import logging.Logger;

import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.InvalidParameterException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Random;
import java.util.TreeMap;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public abstract class PushUtils {
    public static final Object lock = new Object();
    /**
     * Sixteen-byte initialization vector used by decryptAes for every call; its length matches the
     * AES block size, which CBC mode requires.
     */
    public static final byte[] aesIv = new byte[]{100, 23, 84, 114, 72, 0, 4, 97, 73, 97, 2, 52, 84, 102, 18, 32};
    public static volatile Handler workerHandler;
    /**
     * Created lazily by registerReceiverInBackground and then shared by every receiver it
     * registers; volatile so the double-checked creation publishes a fully built Handler.
     */
    public static volatile Handler receiverHandler;

    /**
     * Subclasses decide whether a posted status bar notification is handled.
     */
    public abstract boolean acceptNotification(StatusBarNotification notification);

    public abstract int getType();

    /**
     * The first caller starts a single "handle_receiver" thread, and later calls reuse its
     * Handler, so every receiver registered here runs onReceive on that thread instead of the main
     * thread; the second null check inside the lock stops two racing callers from starting two
     * threads.
     */
    public static Intent registerReceiverInBackground(Context context, BroadcastReceiver broadcastReceiver, IntentFilter intentFilter) {
        if (receiverHandler == null) {
            synchronized(PushUtils.class) {
                if (receiverHandler == null) {
                    HandlerThread thread= new HandlerThread("handle_receiver");
                    thread.start();
                    receiverHandler = new Handler(thread.getLooper());
                }
            }
        }

        return registerReceiverCompat(context, broadcastReceiver, intentFilter, null, receiverHandler, Context.RECEIVER_EXPORTED);
    }

    /**
     * Returns null without registering when context or receiver is null. On API 33 and above the
     * flags overload is used; on older versions the flags are dropped because that overload does
     * not exist there.
     */
    public static Intent registerReceiverCompat(Context context, BroadcastReceiver receiver, IntentFilter filter, String permission, Handler handler, int flags) {
        if (context != null && receiver != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                return context.registerReceiver(receiver, filter, permission, handler, flags);
            } else {
                return context.registerReceiver(receiver, filter, permission, handler);
            }
        } else {
            return null;
        }
    }

    /**
     * Draws each character from a 62-symbol alphanumeric alphabet using java.util.Random; a length
     * of zero or less gives "".
     */
    public static String randomString(int length) {
        String str = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
        Random random = new Random();
        StringBuffer stringBuff = new StringBuffer();

        for(int i = 0; i < length; ++i) {
            stringBuff.append(str.charAt(random.nextInt(str.length())));
        }

        return stringBuff.toString();
    }

    /**
     * Sends transaction code 1 with the interface token and reads the reply as a string.
     * readException must come before readString so that an exception written by the remote side is
     * rethrown here instead of being read as data. Both parcels are recycled in finally even when
     * the transaction throws.
     */
    public static String readOpenDeviceId(IBinder binder) throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();

        try {
            data.writeInterfaceToken("com.uodis.opendevice.aidl.OpenDeviceIdentifierService");
            binder.transact(1, data, reply, 0);
            reply.readException();
            return reply.readString();
        } finally {
            reply.recycle();
            data.recycle();
        }
    }

    /**
     * Null or empty input gives "". Otherwise the digest is read as a positive BigInteger and
     * formatted as 32 uppercase hex digits, zero-padded on the left, so a digest that starts with
     * zero bytes still yields 32 characters.
     */
    public static String md5Hex(String value) {
        if (!TextUtils.isEmpty(value)) {
            try {
                MessageDigest messageDigest = MessageDigest.getInstance("MD5");
                messageDigest.update(toUtf8Bytes(value));
                value = String.format("%1$032X", new BigInteger(1, messageDigest.digest()));
            } catch (NoSuchAlgorithmException e) {
            }
            // falls back to the input when MD5 is unavailable
            return value;
        }

        return "";
    }

    /**
     * Calls the SystemProperties.get(key, default) method by reflection; any failure, such as a
     * missing class or method, is logged and returns defaultValue.
     */
    public static String getSystemProperty(String key, String defaultValue) {
        try {
            Class cls = Class.forName("android.os.SystemProperties");
            return (String) cls.getMethod("get", new Class[]{String.class, String.class}).invoke(null, new Object[]{key, defaultValue});
        } catch (Exception e) {
            Logger.error("SystemProperties.get: " + e);
            return defaultValue;
        }
    }

    /**
     * Null items give null and an empty array gives "". Otherwise separator must be non-null,
     * since its length sizes the buffer. Null elements add nothing but keep their separators, for
     * example ("-", {"a", null, "c"}) gives "a--c".
     */
    public static String join(String separator, Object[] items) {
        if (items == null) {
            separator = null;
        } else {
            int count = items.length;
            if (count <= 0) {
                separator = "";
            } else {
                Object v = items[0];
                // The capacity is only an estimate taken from the first element's length, with 16
                // when that element is null; the buffer grows if the guess is too small.
                int capacity = v == null ? 16 : v.toString().length();

                capacity = capacity * count + count * separator.length();
                StringBuffer buf = new StringBuffer(capacity);
                for (int i = 0; i < count; i++) {
                    if (i > 0) buf.append(separator);
                    Object v2 = items[i];
                    if (v2 != null) {
                        buf.append(v2);
                    }
                }

                separator = buf.toString();
            }
        }

        return separator;
    }

    /**
     * Null elements in a collection of two or more leave empty slots, for example [a, null, b]
     * gives "a,,b"; a single element is returned through its own toString.
     */
    public static String joinWithComma(Collection collection) {
        if (collection == null) return null;
        Iterator it = collection.iterator();
        if (it == null) return null;
        if (!it.hasNext()) return "";
        Object v = it.next();
        if (!it.hasNext()) return v.toString();

        StringBuffer buf = new StringBuffer(256);
        if (v != null) {
            buf.append(v);
        }

        while (it.hasNext()) {
            buf.append(",");
            Object v2 = it.next();
            if (v2 != null) {
                buf.append(v2);
            }
        }
        return buf.toString();
    }
    /**
     * Same Binder exchange as readOpenDeviceId but with transaction code 2; the int reply is read
     * and discarded, so only a remote exception reaches the caller.
     */
    public static void clearOpenDeviceId(IBinder binder) throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();

        try {
            data.writeInterfaceToken("com.uodis.opendevice.aidl.OpenDeviceIdentifierService");
            binder.transact(2, data, reply, 0);
            reply.readException();
            reply.readInt();
        } finally {
            reply.recycle();
            data.recycle();
        }

    }
    /**
     * Passing a null Handler makes the framework deliver broadcasts on the main thread.
     */
    public static void registerReceiverDefault(XMPushService service, BroadcastReceiver receiver, IntentFilter filter) {
        registerReceiverCompat(service, receiver, filter, null, null, Context.RECEIVER_EXPORTED);
    }
    /**
     * Fills a BindPacketBuilder from bindParams and wraps it in a BIND SlimPacket. For the two
     * PASS auth methods it also signs the bind fields with SHA1. It throws
     * InvalidParameterException when a PASS method has no security value, and
     * IllegalStateException when hashing fails.
     */
    public static void sendBindRequest(BindParams bindParams, String challenge, SlimPacketWriter slimPacketWriter) throws SlimBindException {
        BindPacketBuilder bindPacketBuilder = new BindPacketBuilder();
        bindPacketBuilder.token = "";
        bindPacketBuilder.kick = "";
        bindPacketBuilder.authMethod = "";
        bindPacketBuilder.clientAttrs = "";
        bindPacketBuilder.cloudAttrs = "";
        bindPacketBuilder.sign = "";
        // Every string starts empty and each has-flag false, so absent parameters are never sent
        // as null.
        bindPacketBuilder.cachedSize = -1;
        if (!TextUtils.isEmpty(bindParams.token)) {
            bindPacketBuilder.hasToken = true;
            bindPacketBuilder.token = bindParams.token;
        }
        if (!TextUtils.isEmpty(bindParams.clientAttrs)) {
            bindPacketBuilder.hasClientAttrs = true;
            bindPacketBuilder.clientAttrs = bindParams.clientAttrs;
        }
        if (!TextUtils.isEmpty(bindParams.cloudAttrs)) {
            bindPacketBuilder.hasCloudAttrs = true;
            bindPacketBuilder.cloudAttrs = bindParams.cloudAttrs;
        }
        String kickOn = "1";
        String kickOff = "0";
        // kick is always sent, as "1" or "0", unlike the optional fields above.
        bindPacketBuilder.hasKick = true;
        bindPacketBuilder.kick = bindParams.kick ? kickOn : kickOff;
        if (!TextUtils.isEmpty(bindParams.authMethod)) {
            bindPacketBuilder.hasAuthMethod = true;
            bindPacketBuilder.authMethod = bindParams.authMethod;
        } else {
            // An empty authMethod falls back to the SASL method, so hasAuthMethod is true on both
            // branches.
            bindPacketBuilder.hasAuthMethod = true;
            bindPacketBuilder.authMethod = "XIAOMI-SASL";
        }

        SlimPacket slimPacket = new SlimPacket();
        slimPacket.setAppId(bindParams.appId);
        // channelId must be a decimal string; any other value throws NumberFormatException before
        // anything is written.
        slimPacket.setChannelId(Integer.parseInt(bindParams.channelId));
        slimPacket.host = bindParams.host;
        slimPacket.setCommand("BIND", null);
        slimPacket.setId(slimPacket.getId());
        Logger.error("[Slim]: bind id=" + slimPacket.getId());
        // These fields exist only to build the signature input; they are not copied into the
        // packet.
        Map fields = new HashMap();
        fields.put("challenge", challenge);
        fields.put("token", bindParams.token);
        fields.put("chid", bindParams.channelId);
        fields.put("from", bindParams.appId);
        fields.put("id", slimPacket.getId());
        fields.put("to", "xiaomi.com");
        if (bindParams.kick) {
            fields.put("kick", kickOn);
        } else {
            fields.put("kick", kickOff);
        }
        if (!TextUtils.isEmpty(bindParams.clientAttrs)) {
            fields.put("client_attrs", bindParams.clientAttrs);
        } else {
            fields.put("client_attrs", "");
        }
        if (!TextUtils.isEmpty(bindParams.cloudAttrs)) {
            fields.put("cloud_attrs", bindParams.cloudAttrs);
        } else {
            fields.put("cloud_attrs", "");
        }

        // PASS methods sign the sorted bind parameters with SHA1; other methods send no signature
        String sign = null;
        if (bindPacketBuilder.authMethod.equals("XIAOMI-PASS") || bindPacketBuilder.authMethod.equals("XMPUSH-PASS")) {
            String authMethod = bindPacketBuilder.authMethod;
            String security = bindParams.security;
            if (TextUtils.isEmpty(security)) {
                throw new InvalidParameterException("security is not nullable");
            }
            ArrayList parts = new ArrayList();
            if (authMethod != null) {
                parts.add(authMethod.toUpperCase());
            }
            if (!fields.isEmpty()) {
                // The TreeMap sorts the fields by key, so the signature input is challenge, chid,
                // client_attrs, cloud_attrs, from, id, kick, to, token, in that order, no matter
                // how the HashMap iterates.
                for (Object o : new TreeMap(fields).entrySet()) {
                    Map.Entry entry = (Map.Entry) o;
                    parts.add(String.format("%s=%s", entry.getKey(), entry.getValue()));
                }
            }
            parts.add(security);
            // Joins the parts with '&', giving
            // AUTHMETHOD&challenge=...&chid=...&...&token=...&security, with the upper-cased
            // method first and the security value last.
            StringBuilder sb = new StringBuilder();
            Iterator it = parts.iterator();
            boolean first = true;
            while (it.hasNext()) {
                String part = (String) it.next();
                if (!first) {
                    sb.append('&');
                }
                sb.append(part);
                first = false;
            }
            String signSource = sb.toString();
            try {
                MessageDigest sha1 = MessageDigest.getInstance("SHA1");
                sign = String.valueOf(HexEncoder.encode(sha1.digest(signSource.getBytes("UTF-8"))));

            } catch (NoSuchAlgorithmException e) {
                Logger.error("CloudCoder.hash4SHA1 ", e);
            } catch (UnsupportedEncodingException e) {
                Logger.error("CloudCoder.hash4SHA1 ", e);
            } catch (Exception e) {
                Logger.error("CloudCoder.hash4SHA1 ", e);
            }
            if (sign == null) {
                throw new IllegalStateException("failed to SHA1");
            }
        }
        // sign stays null for non-PASS methods, so hasSign remains false and the builder keeps its
        // empty sign.
        if (sign != null) {
            bindPacketBuilder.hasSign = true;
            bindPacketBuilder.sign = sign;
        }
        // The payload is built only after every has-flag is set, and only then is the packet
        // handed to the writer.
        slimPacket.setPayload(bindPacketBuilder.build(), null);
        slimPacketWriter.write(slimPacket);
    }

    /**
     * Falls back to the platform default charset if UTF-8 is reported unsupported.
     */
    public static byte[] toUtf8Bytes(String val) {
        try {
            return val.getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            return val.getBytes();
        }

    }

    /**
     * Decrypts AES/CBC/PKCS5Padding with the shared aesIv. The key must be 16, 24 or 32 bytes, or
     * init throws InvalidKeyException. Input whose padding does not check out after decryption
     * throws BadPaddingException.
     */
    public static byte[] decryptAes(byte[] key, byte[] msg) throws InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        SecretKeySpec keySpec = new SecretKeySpec(key, "AES");
        IvParameterSpec ivSpec = new IvParameterSpec(aesIv);
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.DECRYPT_MODE, keySpec, ivSpec);
        return cipher.doFinal(msg);
    }

    // replaces every third character with '*'; strings shorter than 3 are fully masked
    public static String maskString(String value) {
        if (TextUtils.isEmpty(value)) {
            return "";
        } else {
            StringBuilder builder = new StringBuilder();
            int step = value.length();
            if (step < 3) {
                // For lengths 1 and 2, step/3 is 0, so step becomes 1 and every position satisfies
                // (i+1)%1==0.
                step = step / 3 <= 1 ? 1 : step / 3;
                if (step > 3) {
                    step = 3;
                }
            } else {
                step = 3;
            }

            int length = value.length();

            // With step 3 the mask hits positions 3, 6, 9 counting from one, for example "abcdef"
            // becomes "ab*de*" and "abcd" becomes "ab*d".
            for(int i = 0; i < length; ++i) {
                if ((i + 1) % step == 0) {
                    builder.append("*");
                } else {
                    builder.append(value.charAt(i));
                }
            }

            return builder.toString();
        }
    }

}

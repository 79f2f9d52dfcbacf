/*
 * Provides an abstract byte stream whose subclasses supply read and write, plus static helpers for
 * the push client. readFully loops over the subclass read until the requested byte count has
 * arrived. The XML helpers turn message stanzas into Message packets, and parseError and
 * parseExtension handle the nested error and extension elements. An encrypted message is
 * decrypted, and its payload is parsed again by the shared static parser through a recursive call
 * to parseMessage. reportByType and reportPacket work out a numeric code and hand it to
 * reportTinyData, which caches the network type, scales the size and submits a PerfRecord. The
 * remaining helpers create executors on demand for named tasks, set and cancel alarms, and keep a
 * launch-record file.
 */
package app.push;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.text.TextUtils;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

import crypto.CipherUtils;
import logging.Logger;
import stats.PerfRecord;
import tasks.NamedTask;
import text.StringUtils;

public abstract class PushStream {
   public static int counter;
   /**
    * Created on the first encrypted message and given new input with setInput for each decrypted
    * payload.
    */
   public static XmlPullParser encryptedParser;

   /**
    * Must be called while positioned on a start tag. Stopping only at the starting depth skips
    * the end tags of nested children.
    */
   public static String readText(XmlPullParser parser) throws IOException, XmlPullParserException {
      int depth = parser.getDepth();
      String text = "";

      // collects text until the end tag at the starting depth
      while(parser.next() != XmlPullParser.END_TAG || parser.getDepth() != depth) {
         text = new StringBuilder(text).append(parser.getText()).toString();
      }

      return text;
   }

   public static Extension parseExtension(XmlPullParser parser) throws IOException, XmlPullParserException {
      // Only a provider stored under the key built from "all" and "xm:chat" that is an instance of
      // O0_2 is used; in any other case null is returned and the parser is not moved.
      ExtensionProviders info = ExtensionProviders.getInstance();
      String key = ExtensionProviders.buildKey("all", "xm:chat");
      Object provider = info.providers.get(key);
      if(provider != null && provider instanceof com.xiaomi.push.service.O0_2) {
         int eventType;
         // Skips events until a start tag, so the provider begins on an element; reaching the end
         // of the document gives null.
         for(eventType = parser.getEventType(); eventType != XmlPullParser.END_DOCUMENT && eventType != XmlPullParser.START_TAG; eventType = parser.next()) {
            ;
         }

         if(eventType == XmlPullParser.START_TAG) {
            return com.xiaomi.push.service.O0_2.a(parser);
         }
      }

      return null;
   }

   public static Packet parseMessage(XmlPullParser parser) throws IOException, XmlPullParserException, SlimBindException {
      // Only an s attribute equal to "1" selects the encrypted branch; a missing attribute or any
      // other value parses a plain message.
      boolean isEncrypted = "1".equals(parser.getAttributeValue("", "s"));
      int done = 0;
      String thread = null;
      if(isEncrypted) {
         String channelId = parser.getAttributeValue("", "chid");
         String id = parser.getAttributeValue("", "id");
         String from = parser.getAttributeValue("", "from");
         String to = parser.getAttributeValue("", "to");
         String type = parser.getAttributeValue("", "type");
         // The channel is looked up by the to address first and then by from; if both lookups
         // miss, the message is rejected.
         com.xiaomi.push.service.m0_2 resolved = com.xiaomi.push.service.o0_2.b().a(channelId, to);
         if(resolved == null) {
            resolved = com.xiaomi.push.service.o0_2.b().a(channelId, from);
         }

         if(resolved == null) {
            throw new SlimBindException("the channel id is wrong while receiving a encrypted message");
         } else {
            Packet decrypted = null;

            // Reads until the closing message tag; each s child replaces decrypted, so the last
            // one is the one returned.
            while(done == 0) {
               int next = parser.next();
               if(next == XmlPullParser.START_TAG) {
                  if(!"s".equals(parser.getName())) {
                     throw new SlimBindException("error while receiving a encrypted message with wrong format");
                  }

                  if(parser.next() != XmlPullParser.TEXT) {
                     throw new SlimBindException("error while receiving a encrypted message with wrong format");
                  }

                  String text = parser.getText();
                  // For channel ids "5" and "6" the text is not decrypted: non-empty text is
                  // decoded by TextCodec into a single s extension, and the message is returned at
                  // once, before the closing tag is reached.
                  if("5".equals(channelId) || "6".equals(channelId)) {
                     Message message = new Message();
                     message.channelId = channelId;
                     message.encrypted = true;
                     message.from = from;
                     message.to = to;
                     message.id = id;
                     message.type = type;
                     Extension extension = new Extension();
                     extension.parent = null;
                     extension.name = "s";
                     extension.namespace = null;
                     extension.prefix = null;
                     extension.extra = null;
                     if(!TextUtils.isEmpty(text)) {
                        extension.value = TextCodec.decode(text);
                     } else {
                        extension.value = text;
                     }

                     message.extensions.add(extension);
                     return message;
                  }

                  // For other channels the text is hex-decoded and then decrypted with a key
                  // derived from resolved.i and the message id.
                  byte[] data = CipherUtils.decrypt(CipherUtils.deriveKey(resolved.i, id), HexEncoder.decode(text));
                  if(encryptedParser == null) {
                     try {
                        XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
                        encryptedParser = factory.newPullParser();
                        encryptedParser.setFeature("http://xmlpull.org/v1/doc/features.html#process-namespaces", true);
                     } catch (XmlPullParserException e) {
                        e.printStackTrace();
                     }
                  }

                  // The decrypted bytes are parsed as a separate document; next() moves onto its
                  // root start tag, and the recursive parseMessage may take either branch.
                  encryptedParser.setInput(new InputStreamReader(new ByteArrayInputStream(data)));
                  encryptedParser.next();
                  decrypted = parseMessage(encryptedParser);
                  // Goes back to reading the outer stream, which still has to reach the closing
                  // message tag.
                  continue;
               }

               if(next == XmlPullParser.END_TAG && parser.getName().equals("message")) {
                  done = 1;
               }
            }

            // If no s child appeared before the closing tag, nothing was decrypted and the message
            // is rejected.
            if(decrypted == null) {
               throw new SlimBindException("error while receiving a encrypted message with wrong format");
            } else {
               return decrypted;
            }
         }
      } else {
         Message message = new Message();
         String id = parser.getAttributeValue("", "id");
         // A message with no id attribute gets the placeholder ID_NOT_AVAILABLE.
         if(id == null) {
            id = "ID_NOT_AVAILABLE";
         }

         message.id = id;
         message.to = parser.getAttributeValue("", "to");
         message.from = parser.getAttributeValue("", "from");
         message.channelId = parser.getAttributeValue("", "chid");
         message.appId = parser.getAttributeValue("", "appid");
         String transientValue = null;

         // Each optional attribute is read in its own try block, so a failure on one still lets
         // the others be set; empty values leave the Message defaults in place.
         try {
            transientValue = parser.getAttributeValue("", "transient");
         } catch (Exception e) {
            // ignored
         }

         try {
            String seq = parser.getAttributeValue("", "seq");
            if(!TextUtils.isEmpty(seq)) {
               message.seq = seq;
            }
         } catch (Exception e) {
            // ignored
         }

         try {
            String mseq = parser.getAttributeValue("", "mseq");
            if(!TextUtils.isEmpty(mseq)) {
               message.mseq = mseq;
            }
         } catch (Exception e) {
            // ignored
         }

         try {
            String fseq = parser.getAttributeValue("", "fseq");
            if(!TextUtils.isEmpty(fseq)) {
               message.fseq = fseq;
            }
         } catch (Exception e) {
            // ignored
         }

         try {
            String status = parser.getAttributeValue("", "status");
            if(!TextUtils.isEmpty(status)) {
               message.status = status;
            }
         } catch (Exception e) {
            // ignored
         }

         // Only a case-insensitive "true" marks the message as transient; a null or empty value
         // means false.
         message.isTransient = TextUtils.isEmpty(transientValue)?false:transientValue.equalsIgnoreCase("true");
         message.type = parser.getAttributeValue("", "type");
         // The language is stored only when it has non-blank text.
         String language = getLanguage(parser);
         if(language != null && !"".equals(language.trim())) {
            message.language = language;
         }

         while(done == 0) {
            int next = parser.next();
            if(next == XmlPullParser.START_TAG) {
               String name = parser.getName();
               String namespace = parser.getNamespace();
               if(name.equals("subject")) {
                  // The return value is discarded, so the subject's own language is not kept.
                  getLanguage(parser);
                  message.subject = readText(parser);
               } else if(name.equals("body")) {
                  // The body is stored in either case; encode is recorded only when it is
                  // non-empty.
                  String encode = parser.getAttributeValue("", "encode");
                  String body = readText(parser);
                  if(!TextUtils.isEmpty(encode)) {
                     message.body = body;
                     message.encode = encode;
                  } else {
                     message.body = body;
                  }
               } else if(name.equals("thread")) {
                  // Only the first thread element is captured; the loop steps over later ones
                  // event by event.
                  if(thread == null) {
                     thread = parser.nextText();
                  }
               } else if(name.equals("error")) {
                  message.error = parseError(parser);
               } else {
                  // Any other child becomes an extension; parseExtension can return null, and that
                  // null is added to the list.
                  Extension extension = parseExtension(parser);
                  message.extensions.add(extension);
               }
            } else if(next == XmlPullParser.END_TAG && parser.getName().equals("message")) {
               done = 1;
            }
         }

         message.thread = thread;
         return message;
      }
   }

   public static void executeTask(String name, Runnable runnable) {
      AtomicReference current = LightExecutor.holder;
      // The executor is checked twice, before and inside the class lock, so a missing or
      // terminated executor is replaced once even when several callers race.
      if(current.get() == null || ((LightExecutor)current.get()).isTerminated()) {
         synchronized(LightExecutor.class) {
            if(current.get() == null || ((LightExecutor)current.get()).isTerminated()) {
               current.set(new LightExecutor(10000, "light"));
            }
         }
      }

      LightExecutor executor = (LightExecutor)current.get();
      // The runnable is wrapped in a NamedTask that carries the executor and the task name.
      executor.execute(new NamedTask(executor, name, runnable));
   }

   public static StanzaError parseError(XmlPullParser parser) throws IOException, XmlPullParserException {
      ArrayList extensions = new ArrayList();
      // code starts as "-1", so when the attribute is absent the parsed error code is -1.
      String code = "-1";
      String condition = null;
      String type = null;
      String reason = null;

      for(int index = 0; index < parser.getAttributeCount(); ++index) {
         if(parser.getAttributeName(index).equals("code")) {
            code = parser.getAttributeValue("", "code");
         }

         if(parser.getAttributeName(index).equals("type")) {
            type = parser.getAttributeValue("", "type");
         }

         if(parser.getAttributeName(index).equals("reason")) {
            reason = parser.getAttributeValue("", "reason");
         }
      }

      int done = 0;
      String text = null;

      // Reads until the closing error tag; start tags, end tags and text nodes are each handled
      // differently below.
      while(done == 0) {
         int next = parser.next();
         if(next == XmlPullParser.START_TAG) {
            if(parser.getName().equals("text")) {
               text = parser.nextText();
            } else {
               String name = parser.getName();
               // A child in the stanzas namespace names the condition, and a later one overwrites
               // an earlier one; children in other namespaces become extensions.
               if("urn:ietf:params:xml:ns:xmpp-stanzas".equals(parser.getNamespace())) {
                  condition = name;
               } else {
                  Extension extension = parseExtension(parser);
                  extensions.add(extension);
               }
            }
         } else if(next == XmlPullParser.END_TAG) {
            if(parser.getName().equals("error")) {
               done = 1;
            }
         } else if(next == XmlPullParser.TEXT) {
            // A bare text node also sets the message, so whichever text comes last wins.
            text = parser.getText();
         }
      }

      // A missing type attribute defaults to cancel.
      if(type == null) {
         type = "cancel";
      }

      int parsedCode = Integer.parseInt(code);
      StanzaError error = new StanzaError();
      error.code = parsedCode;
      error.type = type;
      error.reason = reason;
      error.condition = condition;
      error.message = text;
      error.extensions = extensions;
      return error;
   }

   public static void reportPacket(String detail, Context context, Envelope envelope, int size) {
      // Nothing is reported without a context and an envelope type.
      if(context != null && envelope.type != null) {
         int code = envelope.type.getCode();
         // A positive type code is offset by 1000, so 5 becomes 1005; any other code becomes -1,
         // which reportTinyData ignores.
         if(code > 0) {
            code += 1000;
         } else {
            code = -1;
         }

         int packetSize = size;
         // A size of zero or less is replaced by the length of the serialized envelope, or by 0 if
         // serialization gives null, which again suppresses the report.
         if(size <= 0) {
            byte[] data = TinyDataParser.serialize(envelope);
            packetSize = data != null ? data.length : 0;
         }

         reportTinyData(code, context, detail, packetSize);
      }

   }

   public static void reportTinyData(int code, Context context, String detail, int size) {
      // Both code and size must be positive, or the call does nothing.
      if(code > 0 && size > 0) {
         int networkType = NetworkTypeCache.networkType;
         // The network type is cached in NetworkTypeCache; -1 means unknown, so the lookup is
         // tried again on each call while it stays -1.
         if(networkType == -1) {
            PushNetworkMonitor monitor = NetworkManager.getInstance(context);
            NetworkTypeCache.networkType = monitor == null ? -1 : monitor.getNetworkType();
         }

         networkType = NetworkTypeCache.networkType;
         int scaledSize;
         if(-1 != networkType) {
            int factor;
            // Size is scaled by 13/10 for network type 0 and by 11/10 for any other known type,
            // with integer division: size 100 gives 130 or 110, and size 7 gives 9 or 7.
            if(networkType == 0) {
               factor = 13;
            } else {
               factor = 11;
            }

            scaledSize = size * factor / 10;
         } else {
            // An unknown network gives -1, which fails the value check below, so nothing is
            // submitted.
            scaledSize = -1;
         }

         // Codes equal to the UploadTinyData event code are never submitted.
         if(code != TinyDataParser.toCode(EventType.UploadTinyData)) {
            PushStatsReporter reporter = PushStatsReporter.getInstance(context.getApplicationContext());
            long value = scaledSize;
            if(code >= 0 && value >= 0L) {
               PerfRecord record = new PerfRecord();
               record.maxSize = 1000;
               record.maxCount = 1000;
               record.eventCode = "P100000";
               record.type = code;
               record.count = 1L;
               record.value = value;
               record.detail = detail;
               record.version = "7_12_4-C";
               reporter.submit(record);
            }
         }
      }

   }

   /**
    * The base class reports -1; ByteArrayInput overrides this with limit minus position.
    */
   public int available() {
      return -1;
   }

   /**
    * Uses the same replace-when-missing-or-terminated pattern as executeTask, but on
    * TimerExecutor, and runs the task once after the delay given in unit.
    */
   public static void scheduleTask(String name, Runnable runnable, long delay, TimeUnit unit) {
      AtomicReference current = TimerExecutor.instance;
      if(current.get() == null || ((TimerExecutor)current.get()).isTerminated()) {
         synchronized(TimerExecutor.class) {
            if(current.get() == null || ((TimerExecutor)current.get()).isTerminated()) {
               current.set(new TimerExecutor());
            }
         }
      }

      TimerExecutor executor = (TimerExecutor)current.get();
      executor.schedule(new NamedTask(executor, name, runnable), delay, unit);
   }

   public static void setExactAlarm(Context context, int type, long triggerAt, PendingIntent intent) {
      if(context != null) {
         if(intent != null) {
            try {
               // The alarm method is called through ReflectionUtils; any Throwable is logged and
               // swallowed, and a null context or intent does nothing.
               ReflectionUtils.call((AlarmManager)context.getSystemService("alarm"), "setExactAndAllowWhileIdle", type, triggerAt, intent);
            } catch (Throwable e) {
               Logger.error("[IdleState] exception occurred in setting alarm task, exception: " + e);
            }
         }

      }
   }

   public static void cancelAlarm(Context context, PendingIntent intent) {
      if(context != null) {
         if(intent != null) {
            try {
               ((AlarmManager)context.getSystemService("alarm")).cancel(intent);
            } catch (Throwable e) {
               // Failures are logged and swallowed, the same way as when setting an alarm.
               Logger.error("[IdleState] exception occurred in canceling task, exception: " + e);
            }
         }

      }
   }

   public static void reportByType(String detail, Context context, Payload payload, PacketType type, int size) {
      int code = -1;
      int baseCode;
      // These request types map to their code plus 1000 when that code is positive; types not
      // listed keep -1, which reportTinyData ignores.
      switch(type) {
      case Registration:
      case UnRegistration:
      case Subscription:
      case UnSubscription:
      case SendMessage:
      case AckMessage:
      case SetConfig:
      case ReportFeedback:
      case MultiConnectionBroadcast:
      case MultiConnectionResult: {
         int typeCode = type.getCode();
         if(typeCode > 0) {
            code = typeCode + 1000;
         }
         break;
      }
      case Notification:
         baseCode = type.getCode();
         if(baseCode > 0) {
            baseCode += 1000;
         } else {
            baseCode = -1;
         }

         // For notifications, a known event name's code wins; otherwise the type-based code is
         // used.
         if(payload != null) {
            try {
               if(payload instanceof NotificationPayload) {
                  String event = ((NotificationPayload)payload).event;
                  if(!TextUtils.isEmpty(event) && TinyDataParser.toCode(TinyDataParser.fromName(event)) != -1) {
                     code = TinyDataParser.toCode(TinyDataParser.fromName(event));
                     break;
                  }

                  code = baseCode;
                  break;
               }

               // For the extra payload, a known event code replaces baseCode, which the code after
               // the switch case then uses.
               if(payload instanceof NotificationPayloadExtra) {
                  String event = ((NotificationPayloadExtra)payload).event;
                  if(!TextUtils.isEmpty(event)) {
                     if(TinyDataParser.toCode(TinyDataParser.fromName(event)) != -1) {
                        baseCode = TinyDataParser.toCode(TinyDataParser.fromName(event));
                     }

                     // tiny data uploads leave the code at -1
                     if(EventType.UploadTinyData.equals(TinyDataParser.fromName(event))) {
                        break;
                     }
                  }
               }
            } catch (Exception e) {
               Logger.error("PERF_ERROR : parse Notification type error");
            }
         }

         code = baseCode;
         break;
      case Command:
         baseCode = type.getCode();
         if(baseCode > 0) {
            baseCode += 1000;
         } else {
            baseCode = -1;
         }

         if(payload != null) {
            try {
               if(payload instanceof CommandPayload) {
                  String command = ((CommandPayload)payload).command;
                  // A known command's perf code replaces the type-based code.
                  if(!TextUtils.isEmpty(command) && CommandCodes.getPerfCode(command) != -1) {
                     code = CommandCodes.getPerfCode(command);
                     break;
                  }

                  code = baseCode;
                  break;
               }

               // Here a recognised command's code is used directly; an unknown or empty command
               // falls through to baseCode.
               if(payload instanceof CommandPayloadExtra) {
                  String command = ((CommandPayloadExtra)payload).command;
                  if(!TextUtils.isEmpty(command) && CommandCodes.getPerfCode(command) != -1) {
                     code = CommandCodes.getPerfCode(command);
                     break;
                  }
               }
            } catch (Exception e) {
               Logger.error("PERF_ERROR : parse Command type error");
            }
         }

         code = baseCode;
         break;
      default:
         break;
      }

      reportTinyData(code, context, detail, size);
   }

   /**
    * Base defaults of position 0 and no buffer; ByteArrayInput overrides both.
    */
   public int getPosition() {
      return 0;
   }

   public byte[] getBuffer() {
      return null;
   }

   public static String getLanguage(XmlPullParser parser) {
      // Returns the first attribute that is either literally named xml:lang or named lang with
      // prefix xml, and null when there is none.
      for(int index = 0; index < parser.getAttributeCount(); ++index) {
         String name = parser.getAttributeName(index);
         // && binds tighter than ||, so the prefix check applies only to the bare lang name.
         if("xml:lang".equals(name) || "lang".equals(name) && "xml".equals(parser.getAttributePrefix(index))) {
            return parser.getAttributeValue(index);
         }
      }

      return null;
   }

   public abstract void write(byte[] data, int offset, int length) throws ReadException;

   /**
    * Calls read repeatedly until length bytes fill data from index 0 and returns length; a read of
    * 0 or less throws.
    */
   public int readFully(byte[] data, int length) throws ReadException {
      int total = 0;

      while(total < length) {
         int count = this.read(data, total, length - total);
         if(count <= 0) {
            // The message reports the requested and received counts; for example, length 8 with
            // reads of 5 and then 0 reports 8 and 5.
            throw new ReadException(StringUtils.format(length, total, "Cannot read. Remote side has closed. Tried to read ", " bytes, but only got ", " bytes."));
         }

         total += count;
      }

      return total;
   }

   /**
    * The base skip does nothing; ByteArrayInput moves its position forward.
    */
   public void skip(int count) {
   }

   public abstract int read(byte[] data, int offset, int length) throws ReadException;

   /**
    * Returns false only when another package recorded a launch within 90% of interval seconds; in
    * every other case it returns true, after rewriting the file when it can.
    */
   public static boolean recordLaunch(Context context, long interval) {
      File dir = new File(context.getFilesDir(), "/.vdevdir/");
      // If the directory cannot be ensured, nothing is recorded and the method returns true.
      if(DirUtils.ensureDir(dir)) {
         File file = new File(dir, "lcfp");
         ArrayList<String> lines = new ArrayList<>();
         long now = System.currentTimeMillis();
         String entry = "23:" + context.getPackageName() + "," + now;
         if(file.exists()) {
            BufferedReader reader = null;

            try {
               reader = new BufferedReader(new FileReader(file));

               while(true) {
                  String line = reader.readLine();
                  if(line == null) {
                     break;
                  }

                  String[] parts = line.split(":");
                  // Only lines that split into exactly two parts on ':' are considered; any other
                  // line is left out of the rewrite.
                  if(parts.length != 2) {
                     continue;
                  }

                  // Lines with prefix "23" are never copied forward, because the new entry
                  // replaces them; lines with other prefixes are kept.
                  if(TextUtils.equals(parts[0], "23")) {
                     String[] record = parts[1].split(",");
                     if(record.length != 2) {
                        continue;
                     }

                     // interval is in seconds, so interval 60 gives a window of 54000 ms.
                     long recordedAt = Long.parseLong(record[1]);
                     // another package recorded a launch within 90% of the interval
                     if(!TextUtils.equals(record[0], context.getPackageName()) && Math.abs(now - recordedAt) < 1000L * interval * 0.9F) {
                        return false;
                     }
                  } else {
                     lines.add(line);
                  }
               }
            } catch (Exception e) {
               // Any read or parse error discards the kept lines, so the file is rewritten with
               // only the new entry.
               lines.clear();
            } finally {
               ProtoMessage.closeQuietly(reader);
            }
         } else if(!ProtoMessage.createFile(file)) {
            // If the file cannot be created, the method returns true without recording anything.
            return true;
         }

         lines.add(entry);
         BufferedWriter writer = null;

         try {
            writer = new BufferedWriter(new FileWriter(file));

            for(String line : lines) {
               writer.write(line);
               writer.newLine();
               // Each line is flushed as it is written, so lines written before an IOException
               // stay in the file.
               writer.flush();
            }
         } catch (IOException e) {
            Logger.error(e.toString());
         } finally {
            ProtoMessage.closeQuietly(writer);
         }
      }

      return true;
   }
}

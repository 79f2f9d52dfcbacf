/*
 * Calls the push library's binder stubs the way other apps call them, writing interface tokens and
 * parcels by hand, and checks the stats, stanza-parsing, bind-framing, host and error-mapping
 * helpers. Recorder stands on the remote side: onTransact checks the descriptor and queues each
 * code with its decoded arguments, and next() waits up to five seconds, so answers sent from other
 * threads can still be read. transact builds the request, calls the stub directly and rewinds the
 * reply for reading. ConfigManager, KaStatsReporter and StatManager live for the whole process, so
 * counters are compared with values read beforehand and spool files are deleted before use.
 */
package com.galmero.cattery.push

import aidl.ExtensionMessage
import android.net.Uri
import android.os.Binder
import android.os.Bundle
import android.os.Looper
import android.os.Parcel
import android.os.Process
import app.push.mcs.CallbackStub
import app.push.ModemKeepAliveHolder
import app.push.BindPacketBuilder
import app.push.ConfigManager
import app.push.Environment as PushServers
import app.push.ErrorType
import app.push.HostConfig
import app.push.KaStateHolder
import app.push.KaStatsReporter
import app.push.Message
import app.push.NetworkUtils
import app.push.PushStatsReporter
import app.push.PushStream
import app.push.PushUtils
import app.push.SlimBindException
import app.push.SlimPacketWriter
import com.xiaomi.mipush.sdk.BaseExtensionService
import com.xiaomi.mipush.sdk.BaseScenePushService
import com.xiaomi.push.service.BindParams
import com.xiaomi.push.service.UploadLogSDKService
import com.xiaomi.push.service.m0_2
import com.xiaomi.push.service.o0_2
import crypto.CipherUtils
import future.FutureResponse
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBinder
import org.xmlpull.v1.XmlPullParserFactory
import response.FutureResponseParcel
import stats.StatManager
import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import java.io.File
import java.io.IOException
import java.io.StringReader
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.security.MessageDigest

/** The Xiaomi binder entry points as the vendor's services call them, and the stats and protocol helpers. */
@RunWith(RobolectricTestRunner::class)
class XiaomiPushTest {
    private val app = RuntimeEnvironment.getApplication()

    /** A binder on the other side that records what it is sent: code, then the parcel read by [read]. */
    private class Recorder(val descriptor: String, val read: (Int, Parcel) -> Any?) : Binder() {
        // A blocking queue, because onTransact may run on a service thread while the test thread
        // waits in next().
        val calls = java.util.concurrent.LinkedBlockingQueue<Pair<Int, Any?>>()
        override fun onTransact(code: Int, data: Parcel, reply: Parcel?, flags: Int): Boolean {
            // enforceInterface throws on a different token, so a call made with the wrong
            // descriptor fails instead of being recorded.
            data.enforceInterface(descriptor)
            calls.add(code to read(code, data)); return true
        }

        // On a five-second timeout poll returns null, and the !! turns that into an exception that
        // fails the test.
        fun next() = calls.poll(5, java.util.concurrent.TimeUnit.SECONDS)!!
    }

    private fun transact(binder: Binder, code: Int, descriptor: String, write: (Parcel) -> Unit): Parcel {
        val data = Parcel.obtain().apply { writeInterfaceToken(descriptor); write(this) }
        val reply = Parcel.obtain()
        // Flags 0 makes this a two-way call, so the reply is filled by the time it returns.
        binder.transact(code, data, reply, 0)
        // Rewinding lets callers read from the exception header onward.
        reply.setDataPosition(0)
        return reply
    }

    private fun uploadLog(uid: Int, bundle: Bundle): List<Pair<Int, Any?>> {
        val service = Robolectric.buildService(UploadLogSDKService::class.java).create().get()
        // Code 1 carries only an int. Any other code carries a Uri then an int, which are recorded
        // as a pair.
        val callback = Recorder("com.xiaomi.market.IUploadThirdLogServiceCallback") { code, data -> if (code == 1) data.readInt() else Uri.CREATOR.createFromParcel(data) to data.readInt() }
        // The service checks its caller by uid, and ShadowBinder makes the calling uid this value
        // for the transaction.
        ShadowBinder.setCallingUid(uid)
        transact(service.onBind(null) as CallbackStub, 1, "com.xiaomi.market.IUploadThirdLogService") {
            // The leading 1 marks the Bundle as present, following the AIDL convention for
            // nullable parcelables.
            it.writeInt(1); bundle.writeToParcel(it, 0); it.writeStrongBinder(callback)
        }
        val calls = ArrayList<Pair<Int, Any?>>()
        // Collects callbacks until code 2, which ends each upload. Any code 1 calls before it
        // carry only an int, 3002 in the success case.
        while (calls.lastOrNull()?.first != 2) calls.add(callback.next())
        return calls
    }

    @Test
    fun marketLogUploadChecksTheCallerThenHandsOverTheCompressedLog() {
        val request = Bundle().apply { putString("retrievalId", "r1"); putLong("timestamp", 7L) }
        // takeIf { false } is always null, so an unknown uid gets a single code 2 call with no Uri
        // and status 302.
        assertEquals(listOf(2 to (Uri.EMPTY.takeIf { false } to 302)), uploadLog(4321, request))
        // Mapping uid 1234 to the market package passes the caller check. No logs directory exists
        // yet, and the upload ends with 303.
        shadowOf(app.packageManager).setPackagesForUid(1234, "com.xiaomi.market")
        assertEquals(303, (uploadLog(1234, request).last().second as Pair<*, *>).second)
        File(app.filesDir, "logs").apply { mkdirs() }.resolve("push.log").writeText("connected")
        val calls = uploadLog(1234, request)
        // With a log file present, a code 1 call with 3002 comes before the final result.
        assertEquals(1 to 3002, calls.first())
        val (uri, code) = calls.last().second as Pair<*, *>
        assertEquals(0, code)
        // The file name is log_<retrievalId>_<timestamp>.zip, so r1 and 7 give log_r1_7.zip under
        // the app's logupload authority.
        assertEquals("content://${app.packageName}.logupload/logs/log_r1_7.zip", uri.toString())
        val zip = java.util.zip.ZipInputStream(app.contentResolver.openInputStream(uri as Uri))
        // Skips entries until push.log; the !! fails the test if the archive ends first.
        while (zip.nextEntry!!.name != "push.log") continue
        assertEquals("connected", zip.readBytes().decodeToString())
        // An empty Bundle has neither retrievalId nor timestamp and is refused with 301.
        assertEquals(301, (uploadLog(1234, Bundle()).last().second as Pair<*, *>).second)
    }

    @Test
    fun extensionSceneAndFutureBindersAnswerTheirCallers() {
        val shown = ArrayList<String>()
        val extension = object : BaseExtensionService() {
            override fun onRemoteNotify(message: ExtensionMessage) = shown.add(message.id)
        }
        val extensionCallback = Recorder("com.xiaomi.mipush.sdk.aidl.IExtensionCallback") { _, data -> data.readString() to data.readInt() }
        // Codes 1 and 2 send the same message shape. Only code 1 reaches onRemoteNotify, and the
        // answers are ("m1", 0) and ("m2", 1).
        for (code in 1..2) transact(CallbackStub(extension), code, "com.xiaomi.mipush.sdk.aidl.IExtensionInterface") {
            it.writeInt(1); ExtensionMessage("m$code", Bundle()).writeToParcel(it, 0); it.writeStrongBinder(extensionCallback)
        }
        val answers = listOf(extensionCallback.next(), extensionCallback.next())
        // Compared as a set, so the two answers may arrive in either order.
        assertEquals(setOf(1 to ("m1" to 0), 1 to ("m2" to 1)), answers.toSet())
        assertEquals(listOf("m1"), shown)

        val events = ArrayList<String>()
        val scene = object : BaseScenePushService() {
            override fun onQueryPushMessage(query: Bundle) = Bundle().apply { putString("pending", "for " + query.getString("scene")) }
            override fun onSceneEvent(event: Int, detail: String?) { events.add("$event $detail") }
        }
        val sceneCallback = Recorder("com.xiaomi.mipush.sdk.aidl.IScenePushCallback") { _, data -> data.readBundle(javaClass.classLoader)!!.getString("pending") }
        transact(CallbackStub(scene), 1, "com.xiaomi.mipush.sdk.aidl.IScenePushInterface") {
            it.writeInt(1); Bundle().apply { putString("scene", "home") }.writeToParcel(it, 0); it.writeStrongBinder(sceneCallback)
        }
        assertEquals(1 to "for home", sceneCallback.next())
        // Code 5 carries an int and a string, which reach onSceneEvent as (3, "wake").
        transact(CallbackStub(scene), 5, "com.xiaomi.mipush.sdk.aidl.IScenePushInterface") { it.writeInt(3); it.writeString("wake") }
        assertEquals(listOf("3 wake"), events)
        // Code 4 takes no arguments and replies, after the exception header, with the service's
        // process id.
        val pid = transact(CallbackStub(scene), 4, "com.xiaomi.mipush.sdk.aidl.IScenePushInterface") {}.apply { readException() }.readInt()
        assertEquals(Process.myPid(), pid)

        val future = FutureResponse(false)
        val stub = CallbackStub(future)
        val descriptor = "anetwork.channel.aidl.ParcelableFuture"
        // A FutureResponse built with false is not done: code 3 gives 0 before complete and 1
        // after.
        assertEquals(0, transact(stub, 3, descriptor) {}.apply { readException() }.readInt())
        future.complete(FutureResponseParcel(200, "OK", "body".toByteArray()))
        assertEquals(1, transact(stub, 3, descriptor) {}.apply { readException() }.readInt())
        // Code 4 takes a timeout of 100. The reply holds the exception header, a presence int,
        // then the FutureResponseParcel.
        val response = transact(stub, 4, descriptor) { it.writeLong(100) }.apply { readException(); readInt() }
        assertEquals(200, FutureResponseParcel.CREATOR.createFromParcel(response).statusCode)
        // A future built with true and never completed gives statusCode -1 from code 4.
        val listening = CallbackStub(FutureResponse(true))
        val none = transact(listening, 4, descriptor) { it.writeLong(100) }.apply { readException(); readInt() }
        assertEquals(-1, FutureResponseParcel.CREATOR.createFromParcel(none).statusCode)
        // Code 1 with argument 1 is sent to a fresh future first, and code 4 then also gives -1.
        val cancelled = CallbackStub(FutureResponse(false)).also { s -> transact(s, 1, descriptor) { it.writeInt(1) } }
        val empty = transact(cancelled, 4, descriptor) { it.writeLong(100) }.apply { readException(); readInt() }
        assertEquals(-1, FutureResponseParcel.CREATOR.createFromParcel(empty).statusCode)
    }

    @Test
    fun modemKeepAliveResultsAreCountedOnceAndEveryListenerHearsThem() {
        // Creates the ConfigManager singleton with this context before any callback runs.
        ConfigManager.getInstance(app)
        val holder = ModemKeepAliveHolder()
        val heard = ArrayList<String>()
        holder.listeners.add { heard.add("a $it") }
        holder.listeners.add { heard.add("b $it") }
        // Baselines are read first because these counters persist across tests.
        val before = KaStatsReporter.stats.get("MODEM_CALLBACK_SUCCESS")
        val successes = ConfigManager.getInstance(app).counters.successCount.get()
        // One OK result and one network-down result. Idling after each runs whatever was posted to
        // the main looper before the next result arrives.
        for (result in listOf("KEEP_ALIVE_RESULT_OK", "KEEP_ALIVE_NETWORK_DOWN_ERROR")) {
            transact(CallbackStub(holder), 1, "android.telephony.tcpka.IModemTcpKeepAliveIndCallback") { it.writeString(result) }
            shadowOf(Looper.getMainLooper()).idle()
        }
        // Only the OK result adds to the success counters, yet both results reach both listeners,
        // giving 4 entries.
        assertEquals(before + 1, KaStatsReporter.stats.get("MODEM_CALLBACK_SUCCESS"))
        assertEquals(successes + 1, ConfigManager.getInstance(app).counters.successCount.get())
        assertEquals(4, heard.size)
        // After the failure the state is modem_fail, and lastFailure holds
        // "modem_ok:modemKeepAliveCallbackError".
        assertEquals("modem_fail", KaStateHolder.instance.state)
        assertEquals("modem_ok:modemKeepAliveCallbackError", ConfigManager.getInstance(app).lastFailure)
        // The last line of the ka spool is the JSON record of the failure.
        val ka = StatManager.getInstance(app).spoolFile("ka").readLines().last()
        assertTrue(ka, ka.contains("\"type_str\":\"md_ka_fail\""))
    }

    @Test
    fun statsQueueUntilTenThenFlushToTheSpool() {
        val reporter = PushStatsReporter.getInstance(app)
        val manager = StatManager.getInstance(app)
        manager.spoolFile("event").delete()
        // Nine 5002 reports, then a 5001 with an empty message id. No spool appears after these
        // ten, and the tenth 5002 then yields exactly 10 lines, so the 5001 never joined the
        // queue.
        repeat(9) { reporter.reportCode5002("app", "click", "m$it", null) }
        reporter.report(5001, "app", "", 1L, "dropped", null)
        // The pause gives the background writer time, so a missing file shows that nothing was
        // flushed yet.
        Thread.sleep(200)
        assertTrue(!manager.spoolFile("event").exists())
        reporter.reportCode5002("app", "click", "m9", null)
        // Polls for up to about one second (50 × 20 ms) for the asynchronous write.
        repeat(50) { if (manager.spoolFile("event").let { !it.exists() || it.readLines().size < 10 }) Thread.sleep(20) }
        assertEquals(10, manager.spoolFile("event").readLines().size)

        manager.spoolFile("perf").delete()
        repeat(3) { PushStream.reportTinyData(1005, app, "send", 200) }
        Thread.sleep(200)
        // flushPerf is run on the manager's own executor, the one its writes go through.
        manager.executor.execute { manager.flushPerf() }
        repeat(50) { if (manager.spoolFile("perf").let { !it.exists() || it.readLines().isEmpty() }) Thread.sleep(20) }
        val perf = manager.spoolFile("perf").readLines().single()
        // Three reports of 200 bytes on a mobile network (x1.3) merge into one record.
        assertTrue(perf, perf.contains("\"count\":3") && perf.contains("\"value\":780") && perf.contains("\"code\":1005"))
    }

    private fun parse(xml: String): Message {
        val parser = XmlPullParserFactory.newInstance().apply { isNamespaceAware = true }.newPullParser()
        parser.setInput(StringReader(xml))
        // For this input, next() moves from the document start to the opening message tag, where
        // parseMessage begins.
        parser.next()
        return PushStream.parseMessage(parser) as Message
    }

    @Test
    fun stanzasParsePlainEncryptedAndEncodedBodies() {
        // thread keeps only the first value, t1, and transient="TRUE" in capitals still reads as
        // true.
        val plain = parse("""<message id="1" chid="3" from="a@x" to="b@x" transient="TRUE" xml:lang="zh"><body encode="b64">hi</body><thread>t1</thread><thread>t2</thread><error code="404" type="wait"><item-not-found xmlns="urn:ietf:params:xml:ns:xmpp-stanzas"/><text>gone</text></error></message>""")
        assertEquals(listOf("1", "3", "hi", "b64", "t1", true), listOf(plain.id, plain.channelId, plain.body, plain.encode, plain.thread, plain.isTransient))
        // The condition is the name of the element in the stanzas namespace, and the text element
        // supplies the message.
        assertEquals(listOf(404, "wait", "item-not-found", "gone"), listOf(plain.error.code, plain.error.type, plain.error.condition, plain.error.message))

        // Puts two values into o0_2.b(): "9" with "secret" and "5" with "other", both for b@x. The
        // stanzas below are chosen by chid and recipient.
        o0_2.b().put(m0_2("9", "b@x", "secret"))
        o0_2.b().put(m0_2("5", "b@x", "other"))
        val inner = """<message id="7" chid="9"><body>sealed</body></message>""".toByteArray()
        // The hex in s is made by CipherUtils.decrypt over the inner stanza, with a key derived
        // from "secret" and the message id "7". Parsing must give back the inner body, "sealed".
        val hex = CipherUtils.decrypt(CipherUtils.deriveKey("secret", "7"), inner).joinToString("") { "%02x".format(it) }
        assertEquals("sealed", parse("""<message s="1" id="7" chid="9" to="b@x"><s>$hex</s></message>""").body)
        // The chid 5 stanza carries Base64 text (flag 2 is NO_WRAP). It parses as a single
        // extension whose value is "ping".
        val encoded = parse("""<message s="1" id="8" chid="5" to="b@x" from="a@x"><s>${android.util.Base64.encodeToString("ping".toByteArray(), 2)}</s></message>""")
        assertEquals("ping", encoded.extensions.single().value)
        // A body inside the x element does not replace the outer body; x is kept as an extension.
        val wrapped = parse("""<message id="2" chid="3" to="b@x"><body>real</body><x xmlns="xm:chat"><body>inner</body></x></message>""")
        assertEquals(listOf("real", listOf("x")), listOf(wrapped.body, wrapped.extensions.map { it.name }))
        // Same chid and id, but sent to c@x, for which nothing was registered, so parsing throws
        // SlimBindException.
        assertThrows(SlimBindException::class.java) { parse("""<message s="1" id="7" chid="9" to="c@x"><s>00</s></message>""") }
    }

    @Test
    fun bindRequestIsFramedAndSignedForPassMethods() {
        // The XIAOMI-PASS method with a security value is the signed case; kick = true is written
        // as "1".
        val params = BindParams().apply { token = "tok"; appId = "1001"; channelId = "5"; authMethod = "XIAOMI-PASS"; security = "sec"; kick = true }
        val out = ByteArrayOutputStream()
        PushUtils.sendBindRequest(params, "chal", SlimPacketWriter(out))
        val input = DataInputStream(out.toByteArray().inputStream())
        // The frame starts with three unsigned shorts, the fixed 0xC2FE and then 5 and 5, followed
        // by UTF strings.
        assertEquals(listOf(0xC2FE, 5, 5), listOf(input.readUnsignedShort(), input.readUnsignedShort(), input.readUnsignedShort()))
        // The second string is not checked. The third is the packet id, which the signature
        // includes.
        assertEquals("BIND", input.readUTF()); input.readUTF()
        val id = input.readUTF()
        assertEquals("1001", input.readUTF())
        // The body is a 4-byte length followed by that many bytes of the bind packet.
        val body = ByteArray(input.readInt()).also { input.readFully(it) }
        val bind = BindPacketBuilder().apply { mergeFromBytes(body, 0, body.size) }
        assertEquals(listOf("tok", "1", "XIAOMI-PASS"), listOf(bind.token, bind.kick, bind.authMethod))
        // The signed text is the auth method, then key=value pairs in alphabetical key order
        // joined by '&' (client and cloud attrs empty), then the security value. Its SHA-1 in
        // lowercase hex must equal sign.
        val source = "XIAOMI-PASS&challenge=chal&chid=5&client_attrs=&cloud_attrs=&from=1001&id=$id&kick=1&to=xiaomi.com&token=tok&sec"
        val sha1 = MessageDigest.getInstance("SHA1").digest(source.toByteArray()).joinToString("") { "%02x".format(it) }
        assertEquals(sha1, bind.sign)

        params.security = null
        // A PASS method with no security value throws InvalidParameterException.
        assertThrows(java.security.InvalidParameterException::class.java) { PushUtils.sendBindRequest(params, "chal", SlimPacketWriter(out)) }
        params.authMethod = null
        // With no auth method, the same params are sent without throwing.
        PushUtils.sendBindRequest(params, "chal", SlimPacketWriter(ByteArrayOutputStream()))
    }

    @Test
    fun hostsAndErrorMapping() {
        PushServers.mode = 2
        assertEquals("sandbox.xmpush.xiaomi.com", HostConfig.getHost())
        // mode is shared state, and the test leaves it at 0.
        PushServers.mode = 0
        assertEquals("app.chat.xiaomi.net", HostConfig.getHost())
        // A SocketTimeoutException as cause of a bind exception maps to BIND_TCP_READ_TIMEOUT.
        assertEquals(ErrorType.BIND_TCP_READ_TIMEOUT, NetworkUtils.fromBindException(SlimBindException("bind", SocketTimeoutException("read"))).b)
        // The terminal-binding text together with an UnknownHostException cause gives
        // CONN_BOSH_UNKNOWNHOST.
        val bosh = NetworkUtils.fromConnectionException(Exception("Terminal binding condition encountered: remote", UnknownHostException("x")))
        assertEquals(ErrorType.CONN_BOSH_UNKNOWNHOST, bosh.b)
        assertEquals(ErrorType.CHANNEL_BOSH_ITEMNOTFIND, NetworkUtils.fromChannelException(Exception("Terminal binding condition encountered: item-not-found")).b)
        val gslb = NetworkUtils.fromIOException(IOException("dns"))
        assertEquals(ErrorType.GSLB_TCP_ERR_OTHER, gslb.b)
        // The expected "IOException:dns" is the class simple name and the message joined by a
        // colon.
        assertEquals("IOException:dns", gslb.c)
        // Non-ASCII input is compared with the JDK MD5 of its UTF-8 bytes in lowercase hex.
        assertEquals(MessageDigest.getInstance("MD5").digest("猫舍".toByteArray()).joinToString("") { "%02x".format(it) }, NetworkUtils.md5Hex("猫舍"))
    }
}

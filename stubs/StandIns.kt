/*
 * Stand-in entry: starts the stand-in for the outside hosts the app talks to, on loopback only.
 * One MockWebServer serves https://signal.example (127.0.0.1:443, resolved by stubs/hosts) with a
 * certificate from okhttp-tls that the test JVM trusts: the account service (AccountService), the
 * signalling WebSocket at /ws (SignalServer) and, through it, the remote PCs' agents (PcStandIn).
 */
package stubs

import android.os.Looper
import java.io.File
import java.net.InetAddress
import java.security.KeyStore
import okhttp3.Protocol
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okhttp3.tls.HandshakeCertificates
import okhttp3.tls.HeldCertificate
import androidx.core.content.FileProvider
import org.json.JSONObject
import org.junit.rules.TestRule
import org.junit.runners.model.Statement
import org.robolectric.Shadows.shadowOf

object StandIns {
    /** Alice's control-side id, as her login reply gives it. */
    const val APP_ID = "100000001"

    @Volatile lateinit var account: AccountService; private set
    @Volatile lateinit var signal: SignalServer; private set
    @Volatile lateinit var enterprise: EnterpriseStandIn; private set
    @Volatile private var pcs: Map<String, PcStandIn> = emptyMap()
    private var server: MockWebServer? = null

    fun pc(id: String): PcStandIn = pcs[id] ?: error("no PC stand-in $id")

    /**
     * Trusts a fresh certificate authority (a PKCS12 trust store in a temporary file) and serves
     * signal.example on 127.0.0.1:443. Runs once; it must run before the app builds its
     * OkHttpClient.
     */
    @Synchronized fun start() {
        if (server != null) return
        // A second Robolectric sandbox loads its own copy of this object: the JVM-wide slot lets it
        // take the port over from the first.
        (System.getProperties()["stubs.server"] as? AutoCloseable)?.close()
        val ca = HeldCertificate.Builder().certificateAuthority(0).commonName("Stand-in CA").build()
        val cert = HeldCertificate.Builder().signedBy(ca).commonName("signal.example")
            .addSubjectAlternativeName("signal.example").addSubjectAlternativeName("signal-backup.example")
            .addSubjectAlternativeName("localhost").addSubjectAlternativeName("127.0.0.1").build()
        // One trust store per JVM, so parallel runs never read each other's authority.
        val store = File.createTempFile("stubs-trust", ".p12").apply { deleteOnExit() }
        KeyStore.getInstance("PKCS12").apply {
            load(null, null)
            setCertificateEntry("stand-in-ca", ca.certificate)
            store.outputStream().use { store(it, "changeit".toCharArray()) }
        }
        System.setProperty("javax.net.ssl.trustStore", store.path)
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12")
        System.setProperty("javax.net.ssl.trustStorePassword", "changeit")
        reset()
        server = MockWebServer().apply {
            protocols = listOf(Protocol.HTTP_1_1)
            useHttps(HandshakeCertificates.Builder().heldCertificate(cert, ca.certificate).build().sslSocketFactory(), false)
            dispatcher = object : Dispatcher() {
                override fun dispatch(request: RecordedRequest): MockResponse = route(request)
            }
            start(InetAddress.getByName("signal.example"), 443)
        }
        System.getProperties()["stubs.server"] = server
        // The last test's PC folders go with the JVM.
        Runtime.getRuntime().addShutdownHook(Thread { pcs.values.forEach { it.folder.deleteRecursively() } })
    }

    /** Fresh state for a test: new accounts, PCs with new folders, every socket dropped. */
    @Synchronized fun reset() {
        if (this::signal.isInitialized) signal.shutdown()
        pcs.values.forEach { it.folder.deleteRecursively() }
        enterprise = EnterpriseStandIn()
        account = AccountService(enterprise::handle)
        pcs = account.onlineDevices().associate { it.sigId to PcStandIn(it.sigId, it.name) { signal } }
        signal = SignalServer(account, pcs)
    }

    private fun route(request: RecordedRequest): MockResponse {
        val url = request.requestUrl ?: return MockResponse().setResponseCode(400)
        if (url.encodedPath == "/ws") return signal.upgrade()
        val body = request.body.readUtf8().takeIf { it.isNotBlank() }?.let { runCatching { JSONObject(it) }.getOrNull() }
        val (code, reply) = account.handle(request.method ?: "GET", url.encodedPath, url.query, body,
            request.getHeader("Authorization")?.removePrefix("Bearer ").orEmpty())
        return MockResponse().setResponseCode(code).setHeader("Content-Type", "application/json; charset=utf-8")
            .setBody(reply.toString())
    }

    /**
     * Waits up to timeoutMs for condition, running the main looper between looks (the app posts its
     * UI work there). Fails with message when it never holds.
     */
    fun await(message: String = "condition", timeoutMs: Long = 10_000, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "timed out waiting for $message" }
            if (Looper.myLooper() == Looper.getMainLooper()) shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }
}

/** JUnit rule: the stand-ins up and reset before each test. Order it before the app's rule. */
class StandInsRule : TestRule {
    override fun apply(base: Statement, description: org.junit.runner.Description) = object : Statement() {
        override fun evaluate() {
            StandIns.start(); StandIns.reset()
            // FileProvider keeps its roots in a static map, which would outlive this test's data folder.
            (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
            base.evaluate()
        }
    }
}

// A stand-in for the user's own SMS gateway server, used by the host harness and the tests: the
// real server commands phones and is not rebuilt here. HTTPS on 127.0.0.1 (MockWebServer with a
// certificate from okhttp-tls that this JVM is made to trust), bearer-token auth (401 otherwise),
// GET api/sms/ping, POST api/sms/jobs/claim and POST api/sms/jobs/{job_id}/status. Jobs come from
// a list or a jobs file such as stubs/jobs.json: [{"job_id":..., "to":..., "message":...}].
package com.renlania.gateway.stubs

import java.io.File
import java.net.InetAddress
import java.net.URLDecoder
import java.security.KeyStore
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.TimeUnit
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okhttp3.tls.HandshakeCertificates
import okhttp3.tls.HeldCertificate

class GatewayServerStandIn private constructor(jobs: List<Job>, val token: String) {

    /** A job the server hands out; [claimToken] is set once a claim took it. */
    data class Job(val jobId: String, val to: String, val message: String)

    /** One status report as received; [json] is the whole body, [accepted] false when answered 409. */
    data class Update(val jobId: String, val json: JsonObject, val accepted: Boolean) {
        val status: String get() = json["status"]?.jsonPrimitive?.content.orEmpty()
        val sequence: Int get() = json["sequence"]?.jsonPrimitive?.int ?: -1
        val eventId: String get() = json["event_id"]?.jsonPrimitive?.content.orEmpty()
        val claimToken: String get() = json["claim_token"]?.jsonPrimitive?.content.orEmpty()
    }

    private val queued = ArrayDeque(jobs)
    /** Claim token by job id, for every job handed out. */
    private val claims = LinkedHashMap<String, String>()
    private val recorded = CopyOnWriteArrayList<Update>()
    private var claimCount = 0
    private val server = MockWebServer()

    /** Base URL to enter in Settings, e.g. https://127.0.0.1:40123/ */
    val url: String get() = "https://127.0.0.1:${server.port}/"

    /** Every status update received, in arrival order (rejected ones too, with accepted = false). */
    val updates: List<Update> get() = recorded.toList()

    /** Accepted updates of one job, in arrival order. */
    fun updatesFor(jobId: String): List<Update> = recorded.filter { it.jobId == jobId && it.accepted }

    /** Job ids handed out so far, with their claim tokens. */
    val claimed: Map<String, String> get() = synchronized(this) { LinkedHashMap(claims) }

    /** Adds jobs to the queue while running. */
    fun enqueue(vararg jobs: Job) = synchronized(this) { queued.addAll(jobs) }

    fun stop() = server.shutdown()

    private fun start(): GatewayServerStandIn {
        server.useHttps(ServerTls.serverCertificates().sslSocketFactory(), false)
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                val body = request.body.readUtf8()
                val response = runCatching { handle(request, body) }
                    .getOrElse { json(400, """{"error":"${it.javaClass.simpleName}"}""") }
                return response.also { log("${request.method} ${request.path} $body -> ${it.status}") }
            }
        }
        server.start(InetAddress.getByName("127.0.0.1"), 0)
        log("listening on $url (token \"$token\")")
        return this
    }

    private fun handle(request: RecordedRequest, body: String): MockResponse {
        if (request.getHeader("Authorization") != "Bearer $token") return json(401, """{"error":"unauthorized"}""")
        val path = request.requestUrl?.encodedPath.orEmpty()
        return when {
            request.method == "GET" && path == "/api/sms/ping" -> json(200, """{"ok":true}""")
            request.method == "POST" && path == "/api/sms/jobs/claim" -> claim(Json.parseToJsonElement(body).jsonObject)
            request.method == "POST" && path.startsWith("/api/sms/jobs/") && path.endsWith("/status") -> {
                val jobId = URLDecoder.decode(path.removePrefix("/api/sms/jobs/").removeSuffix("/status"), "UTF-8")
                status(jobId, Json.parseToJsonElement(body).jsonObject)
            }
            else -> json(404, """{"error":"not found"}""")
        }
    }

    @Synchronized
    private fun claim(request: JsonObject): MockResponse {
        // Renewals are accepted when job and token match a claim; there is no lease expiry here.
        request["renew"]?.jsonArray?.forEach {
            val jobId = it.jsonObject["job_id"]?.jsonPrimitive?.content
            val ok = jobId != null && claims[jobId] == it.jsonObject["claim_token"]?.jsonPrimitive?.content
            log("renew $jobId: ${if (ok) "renewed" else "unknown claim"}")
        }
        val limit = request["limit"]?.jsonPrimitive?.int ?: 1
        val handed = buildJsonArray {
            repeat(minOf(limit, queued.size)) {
                val job = queued.removeFirst()
                val claimToken = "claim-${job.jobId}-${++claimCount}"
                claims[job.jobId] = claimToken
                add(buildJsonObject {
                    put("job_id", job.jobId); put("to", job.to); put("message", job.message)
                    put("claim_token", claimToken)
                })
            }
        }
        return json(200, buildJsonObject { put("jobs", handed) }.toString())
    }

    @Synchronized
    private fun status(jobId: String, update: JsonObject): MockResponse {
        val token = update["claim_token"]?.jsonPrimitive?.content
        val accepted = claims[jobId] != null && claims[jobId] == token
        recorded += Update(jobId, update, accepted)
        return if (accepted) json(200, """{"accepted":true}""")
        else json(409, """{"accepted":false,"reason":"unknown job or claim token"}""")
    }

    private fun json(code: Int, body: String) =
        MockResponse().setResponseCode(code).setHeader("Content-Type", "application/json").setBody(body)

    private fun log(line: String) = println("[server] $line")

    companion object {
        const val DEFAULT_TOKEN = "stand-in-token"

        /** Starts a server handing out [jobs] to clients presenting [token]. */
        fun start(jobs: List<Job>, token: String = DEFAULT_TOKEN): GatewayServerStandIn =
            GatewayServerStandIn(jobs, token).start()

        /** Starts a server with the jobs of a JSON file such as stubs/jobs.json. */
        fun start(jobsFile: File, token: String = DEFAULT_TOKEN): GatewayServerStandIn =
            start(readJobs(jobsFile), token)

        fun readJobs(file: File): List<Job> = (Json.parseToJsonElement(file.readText()) as JsonArray).map {
            val o = it.jsonObject
            Job(o["job_id"]!!.jsonPrimitive.content, o["to"]!!.jsonPrimitive.content, o["message"]!!.jsonPrimitive.content)
        }
    }
}

/**
 * One server certificate per JVM (IP SAN 127.0.0.1 and "localhost"), trusted by the JVM's default
 * trust store: a PKCS12 file under target/stand-in-tls named by javax.net.ssl.trustStore, which
 * OkHttp's default client reads under Robolectric. The PEM's path is kept in a system property so
 * sandboxes with other class loaders in the same JVM reuse the same certificate.
 */
object ServerTls {
    private const val PEM_PROPERTY = "gateway.standin.serverPem"
    private const val PASSWORD = "stand-in"

    fun serverCertificates(): HandshakeCertificates =
        HandshakeCertificates.Builder().heldCertificate(held()).build()

    /** Makes the trust store exist and be the JVM default; call before any TLS use. */
    fun install() { held() }

    private fun held(): HeldCertificate = synchronized(System.getProperties()) {
        System.getProperty(PEM_PROPERTY)?.let { return HeldCertificate.decode(File(it).readText()) }
        val held = HeldCertificate.Builder()
            .commonName("gateway-stand-in")
            .addSubjectAlternativeName("127.0.0.1")
            .addSubjectAlternativeName("localhost")
            .duration(2, TimeUnit.DAYS)
            .build()
        val dir = File("target/stand-in-tls").apply { mkdirs() }
        val pid = ProcessHandle.current().pid()
        val pem = File(dir, "server-$pid.pem").apply { writeText(held.certificatePem() + held.privateKeyPkcs8Pem()) }
        val store = File(dir, "truststore-$pid.p12")
        KeyStore.getInstance("PKCS12").run {
            load(null, null)
            setCertificateEntry("gateway-stand-in", held.certificate)
            store.outputStream().use { store(it, PASSWORD.toCharArray()) }
        }
        System.setProperty("javax.net.ssl.trustStore", store.absolutePath)
        System.setProperty("javax.net.ssl.trustStorePassword", PASSWORD)
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12")
        System.setProperty(PEM_PROPERTY, pem.absolutePath)
        pem.deleteOnExit(); store.deleteOnExit()
        held
    }
}

/*
 * Wraps one OkHttp client for the service at config.baseUrl, adding fixed identification headers
 * and a network slug to every call and logging each call's redacted path, status and duration. The
 * generic request path joins base URL and path, attaches bearer, slug, payment-token and
 * device-proof headers, sends JSON, and unwraps the data field of an ApiEnvelope or throws an
 * ApiException built by parseError. On a 401 it invokes refreshAccessToken once and resends with
 * the new token. Streamed and in-memory multipart uploads and raw byte downloads follow the same
 * URL and error conventions, while activeNetworkSlug and refreshAccessToken are assigned from
 * outside and read during calls.
 */
package com.velvinor.hotspot.data.network

import com.google.gson.Gson
import com.google.gson.JsonParser
import com.google.gson.reflect.TypeToken
import com.velvinor.hotspot.config.AppConfig
import com.velvinor.hotspot.data.model.ApiEnvelope
import com.velvinor.hotspot.diagnostics.FieldLog
import com.velvinor.hotspot.diagnostics.FieldLogRedaction
import com.velvinor.hotspot.system.NetworkRouting
import com.velvinor.hotspot.update.AppUpdater
import java.io.File
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import okio.Buffer
import okio.BufferedSink
import okio.source

/**
 * Per-call clients are derived from http with newBuilder, so they keep its interceptor, DNS and
 * socket factory and change only timeouts.
 */
class ApiClient(
    private val config: AppConfig,
    private val gson: Gson
) {
    /** الشبكة المُفعّلة حالياً؛ يُرسلها المعترض في رأس X-Network-Slug ما لم يحمل الطلب رأسه الخاص. */
    @Volatile var activeNetworkSlug: String? = null

    /** يجدّد الـAccess Token عند 401. Unreachable معناه انقطاعٌ لا رفض. */
    var refreshAccessToken: (suspend () -> TokenRenewal?)? = null

    private val jsonMediaType = "application/json; charset=utf-8".toMediaTypeOrNull()

    /**
     * Every call made by this class, including through the derived clients, passes through the
     * interceptor below.
     */
    private val http: OkHttpClient = OkHttpClient.Builder()
        .dns(ResilientDns())
        // كل مقابس الخدمة تمرّ عبر مصنع مقابس توجيه الشبكة.
        .socketFactory(NetworkRouting.ApiSocketFactory)
        .connectTimeout(30, TimeUnit.SECONDS)
        .readTimeout(70, TimeUnit.SECONDS)   // يُستبدل لكل طلب عبر newBuilder عند تمرير timeoutSeconds
        .writeTimeout(25, TimeUnit.SECONDS)
        .addInterceptor { chain ->
            val base = chain.request()
            // header() replaces any existing value of the same name, so these identification
            // headers override whatever the caller set.
            val headers = base.newBuilder()
                .header("Accept", "application/json")
                .header("User-Agent", "VelvinorAndroid/${config.networkSlug}")
                .header("X-App-Id", "com.velvinor.hotspot")
                // رقم إصدار التطبيق.
                .header("X-App-Version", "188")
                .apply {
                    // A slug already on the request, as set by request or fetchDeviceChallenge,
                    // wins; otherwise activeNetworkSlug is used, and if that is null the
                    // configured default.
                    if (base.header("X-Network-Slug") == null) {
                        header("X-Network-Slug", activeNetworkSlug ?: config.networkSlug)
                    }
                }
                .build()
            // سجلّ الميدان: المسار مُنقّحاً مع مدة الطلب.
            val start = System.currentTimeMillis()
            // runCatching lets a transport failure be logged with its duration before getOrThrow
            // rethrows the same exception to the caller.
            val result = runCatching { chain.proceed(headers) }
            val durationMs = System.currentTimeMillis() - start
            // Only the redacted shape of the encoded path is logged; encodedPath excludes the
            // query string.
            val shape = FieldLogRedaction.pathShape(headers.url.encodedPath)
            val failure = result.exceptionOrNull()
            if (failure != null) FieldLog.error("API", "فشل الاتصال بالخادم: ${failure.javaClass.simpleName}",
                "" to (headers.method + " " + shape),
                "" to durationMs.toString(),
                "" to (failure.message ?: ""))
            val resp = result.getOrThrow()
            // Non-2xx responses are logged but still returned rather than thrown, and the calling
            // methods turn them into errors.
            if (resp.isSuccessful) FieldLog.info("API", "${headers.method} $shape${resp.code}",
                "" to durationMs.toString())
            else FieldLog.error("API", "الخادم ردّ برمز ${resp.code}",
                "" to (headers.method + " " + shape),
                "" to durationMs.toString())
            resp
        }
        .build()

    /**
     * يجلب بايتات بـGET، مع تجديد الرمز مرةً عند 401 ثم إعادة المحاولة. يعود null عند الفشل.
     */
    suspend fun fetchBytes(path: String, accessToken: String?): ByteArray? =
        withContext(Dispatchers.IO) {
            // Yields bytes with 200 on success, null with the HTTP code on a non-2xx reply, and
            // null with 0 when anything is thrown, so only a real 401 reaches the renewal step.
            fun fetchBytesOnce(full: String, bearer: String?): Pair<ByteArray?, Int> {
                val builder = Request.Builder().url(full).get()
                if (bearer != null) builder.header("Authorization", "Bearer $bearer")
                return try {
                    http.newCall(builder.build()).execute().use { resp ->
                        if (resp.isSuccessful) resp.body?.bytes() to 200
                        else null to resp.code
                    }
                } catch (_: Throwable) { null to 0 }
            }

            // Exactly one slash joins base and path: a base ending in "api/" with path
            // "/img/a.png" gives "api/img/a.png".
            val full = config.baseUrl.trimEnd('/') + "/" + path.trimStart('/')
            val (bytes1, code) = fetchBytesOnce(full, accessToken)
            if (bytes1 != null) return@withContext bytes1
            if (code != 401 || accessToken == null) return@withContext null
            // Unreachable يُعامَل كالرفض هنا.
            val renewedToken = (refreshAccessToken?.invoke() as? TokenRenewal.Renewed)?.accessToken
                ?: return@withContext null
            // Only one retry is made, and any failure on it yields null.
            fetchBytesOnce(full, renewedToken).first
        }

    /**
     * يرفع حقل ملف واحد مع حقول نصية.
     */
    suspend inline fun <reified T> postMultipart(
        path: String,
        fields: Map<String, String>,
        file: MultipartFilePart,
        accessToken: String? = null
    ): T = multipartRequest(path, fields, file, accessToken, T::class.java)

    /** يرفع ملفاً من القرص مع حقول نصية، مع إبلاغ onProgress بالتقدّم. */
    suspend inline fun <reified T> uploadFile(
        path: String,
        fields: Map<String, String>,
        fieldName: String,
        file: File,
        mediaType: String,
        accessToken: String?,
        noinline onProgress: (sent: Long, total: Long) -> Unit
    ): T = uploadFileRequest(path, fields, fieldName, file, mediaType, accessToken, onProgress, T::class.java)

    /** الملف يُبَثُّ (streaming) إلى جسم الطلب مباشرةً بطوله الحقيقي — لا byte[] في الذاكرة.
     *  يُنبَّه onProgress(أُرسِل, الإجمالي) أثناء البثّ. مهلة الكتابة سخيةٌ للملف الكبير. */
    suspend fun <T> uploadFileRequest(
        path: String,
        fields: Map<String, String>,
        fieldName: String,
        file: File,
        mediaType: String,
        accessToken: String?,
        onProgress: (Long, Long) -> Unit,
        responseClass: Class<T>
    ): T = withContext(Dispatchers.IO) {
        // The length is read once and declared as the part's content length, so the file is not
        // buffered to measure it.
        val total = file.length()
        val body = object : RequestBody() {
            override fun contentType() = mediaType.toMediaTypeOrNull()
            override fun contentLength() = total
            override fun writeTo(sink: BufferedSink) {
                // The file is opened anew on each writeTo, so a body written a second time streams
                // from the start again.
                file.source().use { src ->
                    var sent = 0L
                    val buf = Buffer()
                    while (true) {
                        // Reads up to 64 KiB per step; -1 marks end of file.
                        val read = src.read(buf, 64 * 1024L)
                        if (read == -1L) break
                        sink.write(buf, read)
                        sent += read
                        // Runs on the thread executing the call; with full reads a 150 KiB file
                        // reports 65536, 131072 and 153600 against a total of 153600.
                        onProgress(sent, total)
                    }
                }
            }
        }
        // Text fields are added first, then the file part under fieldName with the file's own name
        // as filename.
        val multipart = MultipartBody.Builder().setType(MultipartBody.FORM).apply {
            fields.forEach { (k, v) -> addFormDataPart(k, v) }
            addFormDataPart(fieldName, file.name, body)
        }.build()
        val builder = Request.Builder()
            .url(config.baseUrl.trimEnd('/') + "/" + path.trimStart('/'))
            .post(multipart)
        if (accessToken != null) builder.header("Authorization", "Bearer $accessToken")
        // لهذا الرفع مهلة أطول.
        val client = http.newBuilder()
            .writeTimeout(30, TimeUnit.MINUTES)
            .readTimeout(5, TimeUnit.MINUTES)
            .build()
        // The derived client has a 30-minute write and 5-minute read timeout, while the connect
        // timeout and interceptor stay those of http.
        val response = client.newCall(builder.build()).execute()
        // The body is read and the response closed before the status check, so error parsing and
        // envelope decoding work on the same string; a missing body becomes an empty string.
        val content = response.use { it.body?.string() ?: "" }
        if (!response.isSuccessful) throw parseError(response.code, content)
        // The envelope type is built at runtime from responseClass, because T is erased inside
        // this non-inline function.
        val type = TypeToken.getParameterized(ApiEnvelope::class.java, responseClass).type
        val envelope = gson.fromJson<ApiEnvelope<T>>(content, type)
        envelope.data ?: throw ApiException(response.code, "API_EMPTY_RESPONSE", "لم يصل رد مكتمل من الخدمة.")
    }

    /**
     * Same flow as uploadFileRequest, but the file is already in memory and the call uses http's
     * default timeouts; with responseType as Class<*>, T is an unchecked cast of the envelope's
     * data.
     */
    suspend fun <T> multipartRequest(
        path: String,
        fields: Map<String, String>,
        filePart: MultipartFilePart,
        accessToken: String?,
        responseType: Class<*>
    ): T = withContext(Dispatchers.IO) {
        val multipart = MultipartBody.Builder().setType(MultipartBody.FORM).apply {
            fields.forEach { (k, v) -> addFormDataPart(k, v) }
            addFormDataPart(
                filePart.fieldName, filePart.fileName,
                filePart.bytes.toRequestBody(filePart.mediaType.toMediaTypeOrNull())
            )
        }.build()
        val builder = Request.Builder()
            .url(config.baseUrl.trimEnd('/') + "/" + path.trimStart('/'))
            .post(multipart)
        if (accessToken != null) builder.header("Authorization", "Bearer $accessToken")
        val response = http.newCall(builder.build()).execute()
        val content = response.use { it.body?.string() ?: "" }
        if (!response.isSuccessful) throw parseError(response.code, content)
        val type = TypeToken.getParameterized(ApiEnvelope::class.java, responseType).type
        val envelope = gson.fromJson<ApiEnvelope<T>>(content, type)
        envelope.data ?: throw ApiException(response.code, "API_EMPTY_RESPONSE", "لم يصل رد مكتمل من الخدمة.")
    }

    /** [request] with the response type taken from the expected type. */
    suspend inline fun <reified T> request(path: String, body: Any? = null, method: String = "POST", accessToken: String? = null, networkSlug: String? = null): T =
        request(path, body, accessToken, T::class.java, method, networkSlug)

    /**
     * With a null body, request sends a GET; a non-null override becomes an explicit header, so
     * the interceptor does not apply activeNetworkSlug.
     */
    suspend inline fun <reified T> get(path: String, accessToken: String? = null, networkSlugOverride: String? = null): T =
        request(path, null, accessToken, T::class.java, networkSlug = networkSlugOverride)

    // timeoutSeconds يستبدل مهلتي القراءة والكتابة لهذا الطلب وحده.
    suspend inline fun <reified T> post(path: String, body: Any?, accessToken: String? = null, networkSlugOverride: String? = null, timeoutSeconds: Int? = null): T =
        request(path, body, accessToken, T::class.java, networkSlug = networkSlugOverride, timeoutSeconds = timeoutSeconds)

    /**
     * A null body here is still sent as GET, because request picks GET whenever the body is null
     * and the method is not DELETE.
     */
    suspend inline fun <reified T> put(path: String, body: Any?, accessToken: String? = null, networkSlugOverride: String? = null): T =
        request(path, body, accessToken, T::class.java, "PUT", networkSlugOverride)

    suspend inline fun <reified T> patch(path: String, body: Any?, accessToken: String? = null, networkSlugOverride: String? = null): T =
        request(path, body, accessToken, T::class.java, "PATCH", networkSlugOverride)

    suspend inline fun <reified T> delete(path: String, accessToken: String? = null): T =
        request(path, null, accessToken, T::class.java, "DELETE")

    /** الإجراء الحساس الذي يستوجب إثبات حيازة الجهاز وفق مسارات الخادم، وإلا null. */
    private fun deviceAction(rawPath: String, method: String): String? {
        // The query string and leading slashes are dropped before matching, so
        // "/wallet/transfers?x=1" becomes "wallet/transfers".
        val path = rawPath.substringBefore('?').trim().trimStart('/')
        val seg = path.split('/')
        return when {
            // Rules are tried top to bottom and the first match wins.
            method == "POST" && "marketplace/orders/" in path && path.endsWith("/purchase") -> "purchase"
            method == "POST" && path == "wallet/transfers" -> "transfer"
            // This rule matches any method.
            path.endsWith("home-subscription/renew") -> "renew"
            method == "PUT" && path.endsWith("network-admin/payout-account") -> "payout"
            (method == "POST" || method == "PATCH") && "network-admin/resellers" in path -> "reseller"
            method == "POST" && "reseller/accounts/" in path && path.endsWith("/deposit") -> "reseller"
            // The key id is the segment before "approve": POST "auth/device-keys/k1/approve"
            // splits to [auth, device-keys, k1, approve] and yields "approve:k1".
            method == "POST" && "auth/device-keys/" in path && path.endsWith("/approve") -> "approve:${seg[seg.size - 2]}"
            // The last segment is taken as the key id, so DELETE "auth/device-keys/k1" yields
            // "revoke:k1".
            method == "DELETE" && "auth/device-keys/" in path -> "revoke:${seg.last()}"
            else -> null
        }
    }

    /** يجلب تحدّي جهازٍ للطلب الحساس؛ عند غياب المفتاح أو الفشل يعود null فيُرسَل الطلب بلا رأس إثبات. */
    private fun fetchDeviceChallenge(accessToken: String?, slug: String?): String? = try {
        // No challenge is requested when DeviceKeyStore has no key id.
        if (DeviceKeyStore.keyId() == null) null else {
            val req = Request.Builder()
                .url(config.baseUrl.trimEnd('/') + "/auth/device-keys/challenge")
                .header("Authorization", "Bearer $accessToken")
                .post("{}".toRequestBody(jsonMediaType))
            // Sending the slug keeps the challenge on the same network as the sensitive call it
            // proves.
            if (slug != null) req.header("X-Network-Slug", slug)
            // Expects a body shaped as data.challenge; a non-2xx reply, another shape or any
            // exception gives null.
            http.newCall(req.build()).execute().use { resp ->
                if (!resp.isSuccessful) null else
                    JsonParser().parse(resp.body?.string() ?: "")
                        .asJsonObject.getAsJsonObject("data")?.get("challenge")?.asString
            }
        }
    } catch (_: Throwable) { null }

    /**
     * Single authenticated call. Unwraps the {data} envelope, or throws ApiException
     * carrying a user-facing message. If the server rejects with 401 (expired token) and we
     * were given a [accessToken] + can refresh, it renews once and retries the same call.
     */
    suspend fun <T> request(
        path: String,
        body: Any? = null,
        accessToken: String? = null,
        responseType: Class<*>,
        method: String = "POST",
        networkSlug: String? = null,
        timeoutSeconds: Int? = null,
        /** يميّز طلب التجديد نفسه لمنع حلقةٍ: لا يُعاد التجديد عند 401 لطلب التجديد. */
        isRefreshCall: Boolean = false,
    ): T = withContext(Dispatchers.IO) {
        // Called once; the retry after renewal reuses the returned builder and changes only
        // Authorization, so the payment token and device proof from the first build are sent
        // again.
        fun buildRequest(): Request.Builder {
            val builder = Request.Builder().url(config.baseUrl.trimEnd('/') + "/" + path.trimStart('/'))
            if (accessToken != null) builder.header("Authorization", "Bearer $accessToken")
            if (networkSlug != null) builder.header("X-Network-Slug", networkSlug)
            // رمز الدفع الطازج (إن وُجد) يُرفَق بالطلب.
            PaymentToken.fresh()?.let {
                // PaymentToken is read when the request is built, and no header is added when
                // fresh() returns null.
                builder.header("X-Payment-Token", it)
            }
            // إثبات حيازة الجهاز: تحدٍّ جديدٌ لكل طلبٍ حساس.
            if (accessToken != null) {
                // A call without a body goes out as GET (below), and a GET is never a sensitive action.
                val action = deviceAction(path, if (body == null && method != "DELETE") "GET" else method)
                // Each sensitive call costs an extra challenge round trip first; if the challenge
                // or the proof is null the call goes out without X-Device-Proof.
                if (action != null) fetchDeviceChallenge(accessToken, networkSlug)?.let { challenge ->
                    DeviceKeyStore.proof(challenge, action)?.let {
                        builder.header("X-Device-Proof", it)
                    }
                }
            }
            when {
                // DELETE never carries a body, even when one was given.
                method == "DELETE" -> builder.delete()
                // Any other method with a null body becomes GET, whatever method says.
                body == null -> builder.get()
                else -> {
                    // Methods other than PUT and PATCH are sent as POST with the Gson-serialized
                    // body.
                    val payload = gson.toJson(body).toRequestBody(jsonMediaType)
                    when (method) {
                        "PUT" -> builder.put(payload)
                        "PATCH" -> builder.patch(payload)
                        else -> builder.post(payload)
                    }
                }
            }
            return builder
        }

        val builder = buildRequest()
        // الطلب ذو المهلة الخاصة يستخدم عميلاً مشتقاً بمهلتي قراءة وكتابة مخصّصتين.
        val client = timeoutSeconds?.let {
            // Only read and write timeouts change: timeoutSeconds = 120 gives 120 s for both while
            // connect stays at 30 s.
            http.newBuilder().readTimeout(it.toLong(), TimeUnit.SECONDS)
                .writeTimeout(it.toLong(), TimeUnit.SECONDS).build()
        } ?: http

        // Returns the body text on 2xx and otherwise throws the ApiException from parseError,
        // whose statusCode the renewal check below reads.
        fun callOnce(request: Request): String {
            client.newCall(request).execute().use { response ->
                val content = response.body?.string() ?: ""
                return if (response.isSuccessful) content
                else throw parseError(response.code, content)
            }
        }

        val content = runCatching { callOnce(builder.build()) }.getOrElse { firstError ->
            val renewable = firstError is ApiException && firstError.statusCode == 401
                && accessToken != null && !isRefreshCall
            // Renewal is skipped for any error but a 401, when no token was sent, and for the
            // refresh call itself; other errors, including transport exceptions, are rethrown
            // unchanged.
            if (!renewable) throw firstError
            // Unreachable انقطاعٌ لا رفض: يُرمى خطأٌ خاص بدل الخطأ الأصلي.
            val renew = refreshAccessToken?.invoke()
            // Status 0 marks a connectivity failure rather than a server reply.
            if (renew is TokenRenewal.Unreachable) throw ApiException(
                0, "SESSION_RENEWAL_UNREACHABLE",
                "الاتصال ضعيف — تعذر إكمال الطلب. حاول مرة أخرى.")
            // If no refresher is set, or renewal yields anything but Renewed, the original 401 is
            // rethrown.
            val renewedToken = (renew as? TokenRenewal.Renewed)?.accessToken ?: throw firstError
            // A second failure, including another 401, propagates from callOnce with no further
            // renewal.
            callOnce(builder.header("Authorization", "Bearer $renewedToken").build())
        }

        val type = TypeToken.getParameterized(ApiEnvelope::class.java, responseType).type
        val envelope = gson.fromJson<ApiEnvelope<T>>(content, type)
        // Unlike the upload paths, an empty data field is reported with status 200.
        envelope.data ?: throw ApiException(200, "API_EMPTY_RESPONSE", "لم يصل رد مكتمل من الخدمة.")
    }

    /**
     * Message precedence is error.message, then a top-level message, where an array such as
     * ["a","b"] is joined into "a\nb", then a generic text.
     */
    private fun parseError(statusCode: Int, body: String): ApiException {
        return try {
            val obj = JsonParser.parseString(body).asJsonObject
            val err = obj.getAsJsonObject("error")
            val message = err?.get("message")?.asString
                ?: (obj.get("message")?.let { m -> if (m.isJsonArray) m.asJsonArray.joinToString("\n") { it.asString } else m.asString })
                ?: "تعذر إكمال الطلب."
            // The code comes only from error.code; a top-level code field is ignored.
            val code = err?.get("code")?.asString
            // الخادم يطلب تحديثاً إلزامياً — يُبلَّغ مُحدِّث التطبيق.
            if (code == "APP_UPDATE_REQUIRED") AppUpdater.onUpdateRequired()
            ApiException(statusCode, code, message)
        } catch (_: Exception) {
            // An empty or non-JSON body, or a non-object root, falls back to a generic
            // connectivity message with a null code.
            ApiException(statusCode, null, "تعذر إكمال الطلب. تحقق من الاتصال وحاول مرة أخرى.")
        }
    }
}

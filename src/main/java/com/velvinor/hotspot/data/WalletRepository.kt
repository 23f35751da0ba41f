/*
 * Wraps ApiClient calls for the subscriber's wallet: balance, transaction history, payment methods
 * and their logos, top-up requests (list, submit, preview, detail, reply, hide) and the support
 * contact. Every method evaluates token() as an argument before calling the client, so when no
 * access token is stored it throws IllegalStateException and sends nothing. JSON calls go through
 * api.request with a response class. Receipt uploads go through api.multipartRequest with one
 * "receipt" file part whose name and media type fall back to receipt.jpg and image/jpeg. The class
 * keeps no state of its own beyond the injected client and token store.
 */
package com.velvinor.hotspot.data

import com.velvinor.hotspot.data.model.PaymentMethodsResult
import com.velvinor.hotspot.data.model.ReceiptPreview
import com.velvinor.hotspot.data.model.SupportContact
import com.velvinor.hotspot.data.model.WalletBalanceResult
import com.velvinor.hotspot.data.model.WalletTopupRequestResult
import com.velvinor.hotspot.data.model.WalletTopupRequestsResult
import com.velvinor.hotspot.data.model.WalletTransactionsResult
import com.velvinor.hotspot.data.network.ApiClient
import com.velvinor.hotspot.data.network.MultipartFilePart
import com.velvinor.hotspot.security.SecureTokenStore

/**
 * واجهة المحفظة — رصيد + سجلّ عمليات + طلبات شحن.
 * كل الطلبات تحمل رمز الوصول للمشترك.
 */
class WalletRepository(
    private val api: ApiClient,
    private val tokenStore: SecureTokenStore
) {
    /**
     * Sends no body and relies on api.request's default method; the response is mapped straight
     * into WalletBalanceResult.
     */
    suspend fun balance(): WalletBalanceResult =
        api.request(
            path = "/wallet",
            body = null,
            accessToken = token(),
            responseType = WalletBalanceResult::class.java
        )

    /**
     * Same request shape as balance(), but against the transactions path.
     */
    suspend fun transactions(): WalletTransactionsResult =
        api.request(
            path = "/wallet/transactions",
            body = null,
            accessToken = token(),
            responseType = WalletTransactionsResult::class.java
        )

    /** طرق الدفع المتاحة. */
    suspend fun paymentMethods(): PaymentMethodsResult =
        api.request(
            path = "/payment-methods",
            body = null,
            accessToken = token(),
            responseType = PaymentMethodsResult::class.java
        )

    /** بايتات الشعار لطريقة دفع. */
    suspend fun methodLogo(path: String): ByteArray? = api.fetchBytes(path, token())

    /**
     * Shares its path with submitTopupRequest, which reaches the same endpoint as a multipart
     * upload instead of a bodiless request.
     */
    suspend fun topupRequests(): WalletTopupRequestsResult =
        api.request(
            path = "/wallet/topup-requests",
            body = null,
            accessToken = token(),
            responseType = WalletTopupRequestsResult::class.java
        )

    /** شحن بالإيصال — multipart: payment_method_id, amount, idempotency_key, depositor_name?, note?, receipt. */
    suspend fun submitTopupRequest(
        paymentMethodId: String,
        amount: String,
        depositorName: String?,
        note: String?,
        idempotencyKey: String,
        receiptBytes: ByteArray,
        receiptFileName: String?,
        receiptMimeType: String?
    ): WalletTopupRequestResult =
        api.multipartRequest(
            path = "/wallet/topup-requests",
            fields = buildMap {
                // The payment method id and amount are required fields and are sent unchanged,
                // blank or not; amount stays a string, so any number formatting is left to the
                // caller.
                put("payment_method_id", paymentMethodId)
                put("amount", amount)
                // The server can use this key to recognise a repeated submission, so a retry of
                // the same top-up should pass the same key rather than a fresh one.
                put("idempotency_key", idempotencyKey) // مفتاح إزالة التكرار
                // A null or blank name, such as "  ", is left out of the form entirely instead of
                // being sent as an empty field.
                depositorName?.takeIf { it.isNotBlank() }?.let { put("depositor_name", it) }
                // Note follows the same rule: only a non-blank value becomes a form field.
                note?.takeIf { it.isNotBlank() }?.let { put("note", it) }
            },
            filePart = MultipartFilePart(
                fieldName = "receipt",
                fileName = receiptFileName ?: "receipt.jpg",
                bytes = receiptBytes,
                mediaType = receiptMimeType ?: "image/jpeg"
            ),
            accessToken = token(),
            responseType = WalletTopupRequestResult::class.java
        )

    /** معاينة الإيصال قبل الإرسال. */
    suspend fun previewReceipt(
        bytes: ByteArray, fileName: String?, mimeType: String?
    ): ReceiptPreview =
        api.multipartRequest(
            path = "/wallet/topup-requests/preview",
            fields = emptyMap(),
            filePart = MultipartFilePart(
                fieldName = "receipt", fileName = fileName ?: "receipt.jpg",
                bytes = bytes, mediaType = mimeType ?: "image/jpeg"
            ),
            accessToken = token(),
            responseType = ReceiptPreview::class.java
        )

    /** تفاصيل طلب. */
    suspend fun topupRequest(id: String): WalletTopupRequestResult =
        api.request(
            path = "/wallet/topup-requests/$id",
            body = null,
            accessToken = token(),
            responseType = WalletTopupRequestResult::class.java
        )

    /** ردّ على طلب: ملاحظة نصية، أو إيصال مع ملاحظة اختيارية. */
    suspend fun replyTopupRequest(
        id: String, note: String?,
        receiptBytes: ByteArray?, receiptFileName: String?, receiptMimeType: String?
    ): WalletTopupRequestResult =
        if (receiptBytes != null) {
            // A receipt switches the reply to multipart, and the note is added only when it is
            // neither null nor blank.
            api.multipartRequest(
                path = "/wallet/topup-requests/$id/reply",
                fields = buildMap { if (!note.isNullOrBlank()) put("note", note) },
                filePart = MultipartFilePart(
                    fieldName = "receipt",
                    fileName = receiptFileName ?: "receipt.jpg",
                    bytes = receiptBytes,
                    mediaType = receiptMimeType ?: "image/jpeg"
                ),
                accessToken = token(),
                responseType = WalletTopupRequestResult::class.java
            )
        } else {
            // Without a receipt the JSON body always carries a "note" key; a null note is sent as
            // "", so the server decides whether an empty reply is acceptable.
            api.request(
                path = "/wallet/topup-requests/$id/reply",
                body = mapOf("note" to (note ?: "")),
                accessToken = token(),
                responseType = WalletTopupRequestResult::class.java
            )
        }

    /** إخفاء طلب من السجل. */
    @Suppress("UNCHECKED_CAST")
    suspend fun hideTopupRequest(id: String): Map<String, Any?> =
        api.request(
            path = "/wallet/topup-requests/$id",
            body = null,
            accessToken = token(),
            responseType = Map::class.java as Class<Map<String, Any?>>,
            method = "DELETE"
        )

    /**
     * Fetched with the subscriber's token like every other wallet call, even though it only
     * returns contact details.
     */
    suspend fun supportContact(): SupportContact =
        api.request(
            path = "/wallet/support-contact",
            body = null,
            accessToken = token(),
            responseType = SupportContact::class.java
        )

    /**
     * Reads the store on each call, so a token saved or cleared after construction takes effect on
     * the next request; a missing entry and a null accessToken both raise the same exception.
     */
    private fun token(): String =
        tokenStore.load()?.accessToken ?: throw IllegalStateException("تسجيل الدخول مطلوب.")
}

package com.velvinor.hotspot.data.model

import com.google.gson.annotations.SerializedName

/** طلب شحن كما يراه الأدمن (مع رقم المستخدم واسمه وطريقة الدفع). */
data class AdminTopupRequest(
    @SerializedName("id") val id: String = "",
    @SerializedName("request_number") val requestNumber: String? = null,
    @SerializedName("user_id") val userId: String? = null,
    @SerializedName("user_phone") val userPhone: String? = null,
    @SerializedName("user_name") val userName: String? = null,
    @SerializedName("payment_method_name") val methodName: String? = null,
    @SerializedName("bank_name") val bankName: String? = null,
    @SerializedName("account_number") val accountNumber: String? = null,
    @SerializedName("owner_name") val ownerName: String? = null,
    @SerializedName("amount") val amount: String = "0",
    @SerializedName("claimed_amount") val claimedAmount: String? = null,
    @SerializedName("depositor_name") val depositorName: String? = null,
    @SerializedName("note") val note: String? = null,
    @SerializedName("admin_note") val adminNote: String? = null,
    @SerializedName("status") val status: String = "pending",
    @SerializedName("rejection_reason") val rejectionReason: String? = null,
    @SerializedName("receipt_mime_type") val receiptMimeType: String? = null,
    @SerializedName("created_at") val createdAt: String? = null,
    @SerializedName("verification") val verification: ReceiptVerification? = null,
    /** اسم الشبكة المرتبطة بالطلب. */
    @SerializedName("network_name") val networkName: String? = null,
    /** حجم الإيصال. */
    @SerializedName("receipt_size") val receiptSize: Int? = null
)

/*
 * Builds a voucher as an HTML page and sends it to Android printing. print creates an off-screen
 * WebView, keeps it in the loading set and loads the page that html() returns. When onPageFinished
 * fires, it removes the view from the set and starts an A5 print job that uses the view's print
 * adapter. html() fills a fixed RTL template and passes each voucher value through esc before
 * inserting it.
 */
package com.velvinor.hotspot.ui.screens

import android.content.Context
import android.print.PrintAttributes
import android.print.PrintManager
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import com.velvinor.hotspot.data.model.PlatformVoucher

/**
 * Prints a voucher (سند) through Android's print service on A5 paper.
 * The voucher page is RTL Arabic HTML.
 */
object VoucherPrinter {

    // Holds each voucher WebView until its page has loaded and the print job has its adapter.
    private val loading = mutableSetOf<WebView>()

    /**
     * A null issuedBy prints an empty row for the executor. The context both creates the WebView
     * and supplies the print service.
     */
    fun print(context: Context, voucher: PlatformVoucher, issuedBy: String?) {
        val webView = WebView(context)
        // The set is the only strong reference to the WebView, which keeps it alive until its load
        // callback runs.
        loading.add(webView)
        // The page is static markup, so it needs no script.
        webView.settings.javaScriptEnabled = false
        webView.webViewClient = object : WebViewClient() {
            override fun onPageFinished(view: WebView, url: String) {
                // The view is removed before the print-service lookup, so the set is cleared even
                // when that lookup returns early.
                loading.remove(view)
                // If the print service is not available, the voucher is silently not printed.
                val printManager = context.getSystemService(Context.PRINT_SERVICE) as? PrintManager ?: return
                // The job name uses at most the first 8 characters of the reference, so
                // "ABCDEFGHIJ" becomes "ABCDEFGH".
                val name = "سند ${voucher.reference.take(8)}"
                printManager.print(
                    name,
                    view.createPrintDocumentAdapter(name),
                    PrintAttributes.Builder().setMediaSize(PrintAttributes.MediaSize.ISO_A5).build(),
                )
            }

            // The voucher page never navigates anywhere.
            override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?) = true
        }
        // Loading from a string is asynchronous, so printing can only start in onPageFinished.
        webView.loadDataWithBaseURL(null, html(voucher, issuedBy), "text/html", "UTF-8", null)
    }

    // Escapes text so that voucher values cannot inject markup into the page.
    private fun esc(text: String): String =
        text.replace("&", "&amp;")
            .replace("<", "&lt;")
            .replace(">", "&gt;")
            .replace("\"", "&quot;")

    /**
     * Null optional fields render as empty cells. The exception is networkName, which falls back
     * to a fixed label.
     */
    private fun html(voucher: PlatformVoucher, issuedBy: String?): String {
        // The match is exact and case-sensitive, so "Debit" or any other value gets the non-payout
        // title and party label.
        val payout = voucher.direction == "debit"
        val title = if (payout) "سند صرف" else "سند قبض"
        val partyLabel = if (payout) "المستلم" else "المودِع"
        // A blank userName is dropped. Name "Sami" and phone "0912" give "Sami · 0912", and if
        // both are null the party cell is empty.
        val party = listOfNotNull(voucher.userName?.takeIf { it.isNotBlank() }, voucher.userPhone)
            .joinToString(" · ")
        return """
            <!doctype html>
            <html dir="rtl" lang="ar"><head><meta charset="utf-8">
            <style>
              body { font-family: sans-serif; padding: 22px; color: #111; }
              h1 { font-size: 21px; margin: 0 0 2px; }
              .sub { color: #666; font-size: 12px; margin-bottom: 18px; }
              table { width: 100%; border-collapse: collapse; font-size: 14px; }
              td { padding: 8px 4px; border-bottom: 1px solid #e3e3e3; }
              td.k { color: #666; width: 38%; }
              .amount { font-size: 26px; font-weight: bold; margin: 16px 0; }
              .sign { margin-top: 42px; display: flex; justify-content: space-between; font-size: 13px; color: #444; }
            </style></head>
            <body>
              <h1>$title</h1>
              <div class="sub">إشعار</div>
              <div class="amount">${esc(voucher.amount)}</div>
              <table>
                <tr><td class="k">رقم السند</td><td>${esc(voucher.reference)}</td></tr>
                <tr><td class="k">التاريخ</td><td>${esc(voucher.issuedAt ?: "")}</td></tr>
                <tr><td class="k">$partyLabel</td><td>${esc(party)}</td></tr>
                <tr><td class="k">الشبكة</td><td>${esc(voucher.networkName ?: "الإدارة")}</td></tr>
                <tr><td class="k">الرصيد بعد العملية</td><td>${esc(voucher.balanceAfter ?: "")}</td></tr>
                <tr><td class="k">البيان</td><td>${esc(voucher.note ?: "")}</td></tr>
                <tr><td class="k">المنفّذ</td><td>${esc(issuedBy ?: "")}</td></tr>
              </table>
              <div class="sign"><span>توقيع المستلم: ....................</span><span>توقيع الإدارة: ....................</span></div>
            </body></html>
        """.trimIndent()
    }
}

/*
 * A print adapter that passes a PDF already written to `file` through unchanged. The print
 * framework calls `onLayout` first and then `onWrite`. Layout only describes the document, and
 * writing copies the file's bytes to the destination the framework supplies.
 */
package com.velvinor.hotspot.ui.screens

import android.os.Bundle
import android.os.CancellationSignal
import android.os.ParcelFileDescriptor
import android.print.PageRange
import android.print.PrintAttributes
import android.print.PrintDocumentAdapter
import android.print.PrintDocumentInfo
import java.io.File
import java.io.FileOutputStream

/** Hands a finished PDF (an invoice or a receipt slip) to the print service as it is. */
internal class MarketplaceInvoicePrintAdapter(private val file: File) : PrintDocumentAdapter() {
    override fun onLayout(
        oldAttributes: PrintAttributes?,
        newAttributes: PrintAttributes,
        cancellationSignal: CancellationSignal,
        callback: LayoutResultCallback,
        extras: Bundle?,
    ) {
        // A cancelled layout is reported as cancelled, and no document info is built.
        if (cancellationSignal.isCanceled) return callback.onLayoutCancelled()
        // No page count is set, so the count stays unknown and the print service works it out from
        // the PDF.
        val info = PrintDocumentInfo.Builder(file.name).setContentType(PrintDocumentInfo.CONTENT_TYPE_DOCUMENT).build()
        // The layout counts as changed whenever the attributes differ, which includes the first
        // call, when `oldAttributes` is null.
        callback.onLayoutFinished(info, oldAttributes != newAttributes)
    }

    override fun onWrite(
        pages: Array<out PageRange>,
        destination: ParcelFileDescriptor,
        cancellationSignal: CancellationSignal,
        callback: WriteResultCallback,
    ) {
        // A cancelled write is reported, and nothing is copied.
        if (cancellationSignal.isCanceled) return callback.onWriteCancelled()
        runCatching {
            // The whole file is copied whatever page ranges were requested, which is why success
            // reports `ALL_PAGES`. An I/O error becomes `onWriteFailed` with its message.
            file.inputStream().use { input -> FileOutputStream(destination.fileDescriptor).use { input.copyTo(it) } }
        }.onSuccess { callback.onWriteFinished(arrayOf(PageRange.ALL_PAGES)) }
            .onFailure { callback.onWriteFailed(it.message) }
    }
}

/*
 * Turns the screen's five file launchers into plain callbacks and hands them, with the state, view
 * model, stock map and change callback, to PackagesManagementBody. The three pickers open the
 * system chooser with no type filter. The two savers take a base name and add the extension. Each
 * callback is remembered against its own launcher, so the body gets the same lambda instance on
 * every recomposition until that launcher is replaced.
 */
package com.velvinor.hotspot.ui

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.velvinor.hotspot.data.model.OwnerStockPackage
import com.velvinor.hotspot.ui.screens.PackagesManagementBody

/**
 * Renders the packages screen and hands each file launcher to it as a plain callback.
 */
internal class PackagesManagementPage internal constructor(
    private val state: AuthUiState,
    private val viewModel: AuthViewModel,
    private val textPickerLauncher: ManagedActivityResultLauncher<Array<String>, Uri?>,
    private val xlsxPickerLauncher: ManagedActivityResultLauncher<Array<String>, Uri?>,
    private val pdfPickerLauncher: ManagedActivityResultLauncher<Array<String>, Uri?>,
    private val saveTextLauncher: ManagedActivityResultLauncher<String, Uri?>,
    private val saveExcelLauncher: ManagedActivityResultLauncher<String, Uri?>
) {
    /**
     * Called like a function from the caller's composition; stock and changed pass through
     * unchanged.
     */
    @Composable
    operator fun invoke(
        stock: Map<String, OwnerStockPackage>,
        changed: () -> Unit
    ) {
        val onPickText = remember(textPickerLauncher) { { textPickerLauncher.launch(arrayOf("*/*")) } }
        val onPickXlsx = remember(xlsxPickerLauncher) { { xlsxPickerLauncher.launch(arrayOf("*/*")) } }
        val onPickPdf = remember(pdfPickerLauncher) { { pdfPickerLauncher.launch(arrayOf("*/*")) } }
        // The extension is added here, so a base name of "stock" is offered as "stock.txt", or as
        // "stock.xlsx" below.
        val onSaveText = remember(saveTextLauncher) { { fileName: String -> saveTextLauncher.launch("$fileName.txt") } }
        val onSaveExcel = remember(saveExcelLauncher) { { fileName: String -> saveExcelLauncher.launch("$fileName.xlsx") } }
        // The arguments are positional, and the five callbacks fall into two groups of one type
        // each, so swapping two of them would still compile but would open the wrong launcher;
        // keep this order in step with PackagesManagementBody's parameters.
        PackagesManagementBody(
            state,
            viewModel,
            stock,
            changed,
            onPickText,
            onPickXlsx,
            onPickPdf,
            onSaveText,
            onSaveExcel
        )
    }
}

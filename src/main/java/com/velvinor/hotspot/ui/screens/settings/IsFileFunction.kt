package com.velvinor.hotspot.ui.screens.settings

import java.io.File

// Keeps only regular files when summing up the cache size.
internal object IsFileFunction : (File) -> Boolean {
    override fun invoke(file: File): Boolean {
        // Directories and missing paths give false, adding nothing.
        return file.isFile
    }
}

package com.velvinor.hotspot.data.network

/**
 * A file to upload as a multipart/form-data part:
 *   - [fieldName] — the multipart part name;
 *   - [fileName] — the filename sent in Content-Disposition;
 *   - [bytes] — the file content;
 *   - [mediaType] — the MIME type, e.g. "image/jpeg".
 */
data class MultipartFilePart(
    val fieldName: String,
    val fileName: String,
    val bytes: ByteArray,
    val mediaType: String,
)

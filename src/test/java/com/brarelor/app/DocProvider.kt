/*
 * Serves files from one directory as content URIs for Robolectric tests: the URI's last path
 * segment is both the display name that query returns and the file under dir that openFile opens.
 * insert, delete and update change nothing, and dir must be set before a file is opened.
 */
package com.brarelor.app

import android.content.ContentProvider
import android.content.ContentValues
import android.database.MatrixCursor
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.provider.OpenableColumns
import java.io.File

/** A documents provider for tests: content://docs/<name> is the file <name> in [dir]. */
class DocProvider : ContentProvider() {
    companion object { lateinit var dir: File }
    override fun onCreate() = true
    override fun query(uri: Uri, p: Array<String>?, s: String?, a: Array<String>?, o: String?) =
        MatrixCursor(arrayOf(OpenableColumns.DISPLAY_NAME)).apply { addRow(arrayOf(uri.lastPathSegment)) }
    /**
     * The mode string goes to parseMode unchanged, so whether an existing file is truncated
     * depends on the mode the caller asks for.
     */
    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor =
        ParcelFileDescriptor.open(File(dir, uri.lastPathSegment!!), ParcelFileDescriptor.parseMode(mode))
    override fun getType(uri: Uri) = "text/plain"
    override fun insert(uri: Uri, values: ContentValues?) = null
    override fun delete(uri: Uri, s: String?, a: Array<String>?) = 0
    override fun update(uri: Uri, v: ContentValues?, s: String?, a: Array<String>?) = 0
}

/*
 * The smallest file provider, for sharing the app's own files: it serves, read-only, the files
 * under the folders that @xml/file_paths names, as content://AUTORITA/<name>/<path in the folder>.
 */
package com.lorlalio.ijvdisplay

import android.content.ContentProvider
import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.provider.OpenableColumns
import android.webkit.MimeTypeMap
import java.io.File
import java.io.FileNotFoundException
import org.xmlpull.v1.XmlPullParser

class FileProvider : ContentProvider() {

    companion object {
        const val AUTORITA = "com.lorlalio.ijvdisplay.file"

        /** Il content Uri di [f], che deve stare in una delle cartelle di file_paths. */
        fun uriPer(ctx: Context, f: File): Uri {
            val c = f.canonicalPath
            // The deepest folder that holds the file gives the name.
            val (nome, dir) = cartelle(ctx).entries.filter { c.startsWith(it.value.path + "/") }
                .maxByOrNull { it.value.path.length } ?: throw IllegalArgumentException(c)
            return Uri.Builder().scheme("content").authority(AUTORITA).appendPath(nome)
                .appendEncodedPath(Uri.encode(c.substring(dir.path.length + 1), "/")).build()
        }

        /** Nome -> cartella (canonica) di ogni voce di file_paths. */
        private fun cartelle(ctx: Context): Map<String, File> {
            val m = HashMap<String, File>()
            val x = ctx.resources.getXml(R.xml.file_paths)
            while (x.next() != XmlPullParser.END_DOCUMENT) {
                if (x.eventType != XmlPullParser.START_TAG) continue
                val base = when (x.name) {
                    "files-path" -> ctx.filesDir
                    "cache-path" -> ctx.cacheDir
                    "external-files-path" -> ctx.getExternalFilesDir(null)
                    else -> null
                } ?: continue
                m[x.getAttributeValue(null, "name")] = File(base, x.getAttributeValue(null, "path")).canonicalFile
            }
            return m
        }
    }

    override fun onCreate() = true

    /** Il file di [uri]; solo dentro la sua cartella. */
    private fun file(uri: Uri): File {
        val dir = uri.pathSegments.firstOrNull()?.let { cartelle(context!!)[it] } ?: throw FileNotFoundException("$uri")
        val f = File(dir, uri.pathSegments.drop(1).joinToString("/")).canonicalFile
        if (!f.path.startsWith(dir.path + "/") || !f.isFile) throw FileNotFoundException("$uri")
        return f
    }

    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor {
        if (mode != "r") throw SecurityException("read-only")
        return ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.MODE_READ_ONLY)
    }

    override fun getType(uri: Uri): String =
        MimeTypeMap.getSingleton().getMimeTypeFromExtension(file(uri).extension) ?: "application/octet-stream"

    override fun query(uri: Uri, proiezione: Array<String>?, sel: String?, args: Array<String>?, ordine: String?): Cursor {
        val f = file(uri)
        val colonne = proiezione ?: arrayOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE)
        return MatrixCursor(colonne, 1).apply {
            addRow(colonne.map { when (it) { OpenableColumns.DISPLAY_NAME -> f.name; OpenableColumns.SIZE -> f.length(); else -> null } })
        }
    }

    override fun insert(uri: Uri, valori: ContentValues?): Uri? = throw UnsupportedOperationException()
    override fun update(uri: Uri, valori: ContentValues?, sel: String?, args: Array<String>?): Int =
        throw UnsupportedOperationException()
    override fun delete(uri: Uri, sel: String?, args: Array<String>?): Int = throw UnsupportedOperationException()
}

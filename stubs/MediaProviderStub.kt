// Stand-in for Android's MediaStore provider (authority "media"), which
// Robolectric does not have. Tests register it with
// Robolectric.setupContentProvider(MediaProviderStub::class.java, "media").
// Rows of every collection (content://media/external/audio/media, .../video/media,
// .../downloads, .../file) live in one SQLite table; each row's bytes live in a
// file in the cache dir.
package stubs

import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.net.Uri
import android.os.ParcelFileDescriptor
import java.io.File

class MediaProviderStub : ContentProvider() {
    private lateinit var db: SQLiteDatabase

    override fun onCreate(): Boolean {
        db = SQLiteDatabase.create(null)
        db.execSQL(
            "CREATE TABLE files (_id INTEGER PRIMARY KEY AUTOINCREMENT, collection TEXT, _display_name TEXT, " +
                "title TEXT, mime_type TEXT, _size INTEGER, date_added INTEGER, relative_path TEXT, is_pending INTEGER)"
        )
        return true
    }

    // content://media/<collection>[/<id>]: the collection's path and the row id, if any.
    private fun split(uri: Uri): Pair<String, String?> {
        val segments = uri.pathSegments
        val id = segments.lastOrNull()?.takeIf { it.all(Char::isDigit) }
        return Pair((if (id == null) segments else segments.dropLast(1)).joinToString("/"), id)
    }

    private fun where(uri: Uri, selection: String?, selectionArgs: Array<String>?): Pair<String, Array<String>> {
        val (collection, id) = split(uri)
        val clause = StringBuilder("collection = ?")
        val args = mutableListOf(collection)
        if (id != null) {
            clause.append(" AND _id = ?")
            args.add(id)
        }
        if (selection != null) {
            clause.append(" AND ($selection)")
            args.addAll(selectionArgs.orEmpty())
        }
        return Pair(clause.toString(), args.toTypedArray())
    }

    override fun insert(uri: Uri, values: ContentValues?): Uri {
        val row = ContentValues(values).apply { put("collection", split(uri).first) }
        return ContentUris.withAppendedId(uri, db.insertOrThrow("files", null, row))
    }

    override fun query(
        uri: Uri, projection: Array<String>?, selection: String?, selectionArgs: Array<String>?, sortOrder: String?,
    ): Cursor {
        val (clause, args) = where(uri, selection, selectionArgs)
        return db.query("files", projection, clause, args, null, null, sortOrder)
    }

    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<String>?): Int {
        val (clause, args) = where(uri, selection, selectionArgs)
        return db.update("files", values, clause, args)
    }

    /**
     * Delete always throws in this stub, unlike the real MediaStore provider, which removes the
     * matching rows.
     */
    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<String>?): Int =
        throw UnsupportedOperationException("not called by the app")

    override fun getType(uri: Uri): String? =
        query(uri, arrayOf("mime_type"), null, null, null).use { if (it.moveToFirst()) it.getString(0) else null }

    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor {
        val id = split(uri).second ?: throw IllegalArgumentException("not an item: $uri")
        val file = File(context!!.cacheDir, "media-$id")
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.parseMode(mode))
    }
}

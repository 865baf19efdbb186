/*
 * Two content providers that answer the app as the system's pickers do, both backed by files under
 * the context's cache dir. PickedFiles treats a URI's last path segment as a file name in the
 * cache dir and reports that file's name, size and a read-only descriptor. PickedFolder serves a
 * flat tree rooted at cacheDir/Download, with the document id "root" for the folder itself and
 * plain file names for its children; createDocument makes the files there and openDocument opens
 * them. Tests register each provider under an authority and hand its URIs back as picker results.
 * The shared flag full makes createDocument fail, and a test that sets it has to reset it.
 */
package de.pririrel.driveonweb

// Test-side stand-ins for what the device gives the app: the system's file picker and the folder the user picks.

/** A document provider as the system's file picker hands out: names and sizes of files in the cache dir. */
class PickedFiles : android.content.ContentProvider() {
    /**
     * Needs an attached context. A URI without a path segment throws on !!, and the segment is
     * used as a file name with no further checks.
     */
    private fun file(uri: android.net.Uri) = java.io.File(context!!.cacheDir, uri.lastPathSegment!!)
    override fun onCreate() = true
    override fun query(uri: android.net.Uri, p: Array<out String>?, s: String?, a: Array<out String>?, o: String?) =
        android.database.MatrixCursor(arrayOf(android.provider.OpenableColumns.DISPLAY_NAME, android.provider.OpenableColumns.SIZE))
            .apply { addRow(arrayOf(file(uri).name, file(uri).length())) }
    /**
     * The requested mode is ignored, so callers always get a read-only descriptor.
     */
    override fun openFile(uri: android.net.Uri, mode: String) =
        android.os.ParcelFileDescriptor.open(file(uri), android.os.ParcelFileDescriptor.MODE_READ_ONLY)
    override fun getType(uri: android.net.Uri) = "text/plain"
    override fun insert(uri: android.net.Uri, v: android.content.ContentValues?) = null
    override fun delete(uri: android.net.Uri, s: String?, a: Array<out String>?) = 0
    override fun update(uri: android.net.Uri, v: android.content.ContentValues?, s: String?, a: Array<out String>?) = 0
}

/** A folder on the device the user picks for downloads, as the system's documents UI hands it out. */
class PickedFolder : android.provider.DocumentsProvider() {
    /**
     * A getter, so the path is rebuilt and mkdirs runs on every access; the folder therefore
     * exists even after a test has removed it.
     */
    private val dir get() = java.io.File(context!!.cacheDir, "Download").apply { mkdirs() }
    private fun row(c: android.database.MatrixCursor, id: String) {
        // Ids are flat: "root" is the Download dir itself, and any other id is a file name
        // directly inside it, so nested documents cannot be addressed.
        val f = if (id == "root") dir else java.io.File(dir, id)
        // Every row, file or folder alike, carries FLAG_DIR_SUPPORTS_CREATE; the values follow the
        // column order set in cursor().
        c.addRow(arrayOf(id, if (f.isDirectory) android.provider.DocumentsContract.Document.MIME_TYPE_DIR else "application/octet-stream",
            f.name, android.provider.DocumentsContract.Document.FLAG_DIR_SUPPORTS_CREATE, f.length()))
    }
    private fun cursor() = android.database.MatrixCursor(arrayOf(android.provider.DocumentsContract.Document.COLUMN_DOCUMENT_ID,
        android.provider.DocumentsContract.Document.COLUMN_MIME_TYPE, android.provider.DocumentsContract.Document.COLUMN_DISPLAY_NAME,
        android.provider.DocumentsContract.Document.COLUMN_FLAGS, android.provider.DocumentsContract.Document.COLUMN_SIZE))
    /**
     * Lives in the companion, so it is shared by every instance and stays set across tests until
     * something resets it.
     */
    companion object { var full = false }
    override fun onCreate() = true
    /**
     * Matches the flat id scheme: only "root" has children.
     */
    override fun isChildDocument(parent: String, id: String) = parent == "root"
    /**
     * Returns no roots; the tests pass the tree URI straight to the app instead of going through a
     * roots list.
     */
    override fun queryRoots(projection: Array<out String>?) = cursor()
    override fun queryDocument(id: String, projection: Array<out String>?) = cursor().apply { row(this, id) }
    override fun queryChildDocuments(parent: String, projection: Array<out String>?, sort: String?) =
        cursor().apply { dir.list()!!.forEach { row(this, it) } }
    /**
     * The parent and MIME type are ignored, and the name becomes the new document's id.
     * createNewFile returns false for a file that already exists, so a second create with the same
     * name reuses that file.
     */
    override fun createDocument(parent: String, mimeType: String, name: String): String {
        if (full) throw java.io.FileNotFoundException("no space left")
        java.io.File(dir, name).createNewFile()
        return name
    }
    override fun openDocument(id: String, mode: String, signal: android.os.CancellationSignal?) =
        android.os.ParcelFileDescriptor.open(java.io.File(dir, id), android.os.ParcelFileDescriptor.parseMode(mode))
}

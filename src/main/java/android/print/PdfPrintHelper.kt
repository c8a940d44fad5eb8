/*
 * Drives a PrintDocumentAdapter through its layout and write steps by hand, with no print service
 * involved, so the adapter's PDF ends up in a given file. write builds fixed A4 attributes and
 * calls onLayout. Only from the layout-finished callback does it open the file and call onWrite.
 * The write callbacks close the descriptor and report through onDone. A layout failure, a write
 * failure and an exception while opening or starting the write all report false.
 */
package android.print

import android.os.CancellationSignal
import android.os.ParcelFileDescriptor
import java.io.File

/**
 * Saves Android Print Framework output to a PDF file.
 *
 * Implementation: asks an adapter to lay out and "print" its pages into a file descriptor, causing it to
 * render PDF bytes straight into the file.
 */
object PdfPrintHelper {

    /** Writes the adapter’s rendered PDF to a file. Calls [onDone] with true on success, false otherwise. */
    fun write(adapter: PrintDocumentAdapter, file: File, onDone: (Boolean) -> Unit) {
        // Resolution is given in dots per inch (300 by 300 here). Margins are in mils, so 400 is
        // 0.4 inch on each side.
        val attrs = PrintAttributes.Builder()
            .setMediaSize(PrintAttributes.MediaSize.ISO_A4)
            .setResolution(PrintAttributes.Resolution("pdf", "pdf", 300, 300))
            .setMinMargins(PrintAttributes.Margins(400, 400, 400, 400))
            .build()

        // The old attributes, cancellation signal and extras are all null. The layout result
        // arrives through the callback, and writing has to wait for it.
        adapter.onLayout(null, attrs, null, object : PrintDocumentAdapter.LayoutResultCallback() {
            override fun onLayoutFinished(info: PrintDocumentInfo?, changed: Boolean) {
                var pfd: ParcelFileDescriptor? = null
                try {
                    // MODE_TRUNCATE empties an existing file first, so a shorter new PDF is never
                    // followed by leftover old bytes.
                    pfd = ParcelFileDescriptor.open(
                        file,
                        ParcelFileDescriptor.MODE_READ_WRITE or ParcelFileDescriptor.MODE_CREATE or ParcelFileDescriptor.MODE_TRUNCATE
                    )
                    // ALL_PAGES is requested whatever page count the layout reported in info.
                    adapter.onWrite(arrayOf(PageRange.ALL_PAGES), pfd, CancellationSignal(),
                        object : PrintDocumentAdapter.WriteResultCallback() {
                            override fun onWriteFinished(pages: Array<out PageRange>) {
                                pfd.close(); onDone(true)
                            }

                            override fun onWriteFailed(error: CharSequence?) {
                                pfd.close(); onDone(false)
                            }
                        })
                } catch (e: Exception) {
                    pfd?.close(); onDone(false)
                }
            }

            override fun onLayoutFailed(error: CharSequence?) {
                onDone(false)
            }
        }, null)
    }
}

/*
 * Downloads a PDF from a URL and shows it in a PDFView, using one IO coroutine scope shared by
 * every call. The Utils.URLToByte fetch runs under withTimeout, and only the PDFView load switches
 * to the main dispatcher. A null result, a timeout or any other exception shows the default error
 * dialog and writes a log line. Once cancelScope runs, the scope stays cancelled, so later
 * executeTask calls launch nothing.
 */
package belnolor.belnolor.utils

import android.app.Activity
import android.util.Log

import com.github.barteksc.pdfviewer.PDFView

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.TimeoutCancellationException

class DownloadInvoice {
    companion object {
        private val scope = CoroutineScope(Dispatchers.IO)

        fun executeTask(url: String, pdfView: PDFView, context: Activity) {

            scope.launch {
                try {
                    // The 5000L is in milliseconds, so a fetch that runs past five seconds ends in
                    // the timeout handler.
                    val result = withTimeout(5000L) {
                        Utils.URLToByte(url)
                    }
                    if (result == null) {
                        DialogUtils.showDefaultErrorDialog(
                            context,
                            context.layoutInflater
                        )
                        Log.e("DownloadInvoice", "Error: Result is null")
                    } else {
                        withContext(Dispatchers.Main) {
                            pdfView.fromBytes(result.toByteArray()).load()
                        }
                    }
                } catch (e: TimeoutCancellationException) {
                    // This handler comes before the general one because
                    // TimeoutCancellationException is itself an Exception.
                    DialogUtils.showDefaultErrorDialog(
                        context,
                        context.layoutInflater
                    )
                    Log.e("DownloadInvoice", "Timeout waiting for the result", e)
                } catch (e: Exception) {
                    DialogUtils.showDefaultErrorDialog(
                        context,
                        context.layoutInflater
                    )
                    Log.e("DownloadInvoice", "Error getting result", e)
                }
            }
        }

        fun cancelScope() {
            scope.cancel()
        }
    }
}

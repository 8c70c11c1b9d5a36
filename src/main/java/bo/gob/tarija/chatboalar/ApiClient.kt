package bo.gob.tarija.chatboalar

import android.content.Context
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject

object ApiClient {
    /** The system property chatboalar.api points the app at another server, such as one on this machine. */
    private val baseUrl get() = System.getProperty("chatboalar.api") ?: "https://routes.example/api/"

    fun token(context: Context): String? = context.getSharedPreferences("auth", Context.MODE_PRIVATE).getString("token", null)

    /**
     * Sends the body as JSON and returns the JSON answer. A status of 400 or more throws an Exception
     * with the server's "message", or with none, so that the caller shows its own text.
     */
    fun request(context: Context, path: String, method: String = "POST", body: JSONObject? = null, auth: Boolean = true): JSONObject {
        // Paths are relative, with no leading slash, because the base URL already ends in one.
        val connection = URL(baseUrl + path).openConnection() as HttpURLConnection
        try {
            connection.requestMethod = method
            connection.setRequestProperty("Accept", "application/json")
            if (auth) token(context)?.let { connection.setRequestProperty("Authorization", "Bearer $it") }
            if (body != null) {
                connection.doOutput = true; connection.setRequestProperty("Content-Type", "application/json")
                connection.outputStream.use { it.write(body.toString().toByteArray()) }
            }
            // HttpURLConnection.getInputStream throws for a status of 400 or more, so the status
            // is read first and the error stream is used instead. That stream can be null.
            val failed = connection.responseCode >= 400
            val text = (if (failed) connection.errorStream else connection.inputStream)?.bufferedReader()?.use { it.readText() }.orEmpty()
            if (failed) throw Exception(runCatching { JSONObject(text).getString("message") }.getOrNull())
            // A blank body becomes an empty object rather than a JSONException.
            return if (text.isBlank()) JSONObject() else JSONObject(text)
        } finally { connection.disconnect() }
    }
}

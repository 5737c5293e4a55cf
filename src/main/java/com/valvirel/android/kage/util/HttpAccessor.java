package com.valvirel.android.kage.util;

import android.content.Context;
import android.util.Log;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Background HTTP GET accessor and local file writer.
 */
public class HttpAccessor {
    private static final String LOG_TAG = "HttpAccessor";
    /**
     * Only the connect phase is bounded here; read and write timeouts stay at the OkHttp builder
     * defaults.
     */
    private static final int CONNECTION_TIMEOUT = 20 * 1000;  // 20 seconds

    /**
     * Volatile so a status written on a background request thread is seen by callers on other
     * threads; every call made through this instance overwrites it.
     */
    private volatile int lastStatusCode;

    /**
     * Returns a simple checksum for the supplied text.
     */
    public int calculateChecksum(String text) {
        // String.hashCode(), so two different texts can give the same value.
        return text.hashCode();
    }

    /**
     * Returns last HTTP call's status code. This is only valid if this instance is not used
     * by two or more threads concurrently.
     */
    public int getLastStatusCode() {
        return lastStatusCode;
    }

    /**
     * A new client is built for every request, so no connections or caches are shared between
     * calls.
     */
    private OkHttpClient createClient() {
        return new OkHttpClient.Builder()
                .connectTimeout(CONNECTION_TIMEOUT, TimeUnit.MILLISECONDS)
                .build();
    }

    /**
     * Asks the supplied file on the supplied URL in the background and writes it to local
     * storage in the supplied context.
     * @param context Any Android Activity or Service or Application context
     * @param url URL to ask
     * @param fileName Name of file to use locally
     */
    public void writeToFileInBackground(final Context context, final String url, final String fileName) {
        // Returns at once; failures are only logged and the caller is never told when the file has
        // been written.
        new Thread(new Runnable() {
            @Override
            public void run() {
                HttpAccessor.this.writeToFileOnThread(context, url, fileName);
            }
        }, LOG_TAG).start();
    }

    /**
     * Asks the supplied file on the supplied URL and writes the file to local storage in the
     * supplied context.
     * @param context Any Android Activity or Service or Application context
     * @param url URL to ask
     * @param fileName Name of file to use locally
     */
    private void writeToFileOnThread(Context context, String url, String fileName) {
        Log.d(LOG_TAG, "Requesting " + url);

        OkHttpClient client = createClient();
        Request request = new Request.Builder()
                .url(url)
                .build();

        try (Response response = client.newCall(request).execute()) {
            // Recorded before the success check so getLastStatusCode() also reports failing
            // statuses such as 404.
            lastStatusCode = response.code();
            if (!response.isSuccessful() || response.body() == null) {
                Log.e(LOG_TAG, "Non-successful status getting " + url + " status=" + response.code());
                return;
            }

            Log.d(LOG_TAG, "Received response from " + url);
            // The whole body is read into memory as one string before it is written.
            writeToFile(context, response.body().string(), fileName);
        } catch (IOException e) {
            Log.e(LOG_TAG, "Failed to receive from " + url, e);
        }
    }

    /**
     * Writes the file to the supplied local name. If it fails it will log an error
     * but will not throw exceptions.
     */
    private void writeToFile(Context context, String fileContents, String fileName) {
        // The text is first written under the file name followed by the current time in
        // milliseconds, then renamed onto fileName.
        String tempFileName = fileName + System.currentTimeMillis();
        try (OutputStreamWriter outputStreamWriter = new OutputStreamWriter(
                context.openFileOutput(tempFileName, Context.MODE_PRIVATE), "UTF-8")) {
            outputStreamWriter.write(fileContents);
        } catch (Exception e) {
            Log.e(LOG_TAG, "Failed to write to " + fileName);
            context.deleteFile(tempFileName);
            return;
        }

        // Final file is simply overwriten.
        context.getFileStreamPath(tempFileName).renameTo(context.getFileStreamPath(fileName));
    }

    /**
     * Interface defining an operation to run when a background get() has completed on its
     * own thread.
     */
    public interface GetRequestResult {
        /**
         * httpStatus is the last status stored on this instance; contents is null whenever the
         * request failed.
         */
        void onRequestComplete(int httpStatus, String contents);
    }

    /**
     * Asks the supplied URL in the background and runs the result when done.
     * @param url URL to ask
     * @param runWhenDone Callback run on the background thread, may be null
     */
    public void getInBackground(final String url, final GetRequestResult runWhenDone) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                String result = null;
                try {
                    // get() throws on a non-successful status, so result stays null in that case.
                    result = get(url);
                } catch (Exception e) {
                    FilteredLog.e(LOG_TAG, "Request failed", e);
                } finally {
                    // In finally, so the callback runs once on both success and failure.
                    if (runWhenDone != null) {
                        runWhenDone.onRequestComplete(getLastStatusCode(), result);
                    }
                }
            }
        }, LOG_TAG).start();
    }

    /**
     * Asks the supplied URL to return its contents. Note that this does not cache anything.
     */
    private String get(String url) throws Exception {
        OkHttpClient client = createClient();
        Request request = new Request.Builder()
                .url(url)
                .build();

        try (Response response = client.newCall(request).execute()) {
            // Stored before the check so getInBackground hands the failing status to its callback.
            lastStatusCode = response.code();
            if (!response.isSuccessful() || response.body() == null) {
                Log.e(LOG_TAG, "Non-successful status getting " + url + " status=" + response.code());
                throw new IOException("Call failed");
            }

            Log.d(LOG_TAG, "Received response from " + url);
            return response.body().string();
        }
    }
}

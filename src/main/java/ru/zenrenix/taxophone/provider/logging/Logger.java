/*
 * Writes debug and error lines, caught exceptions and Retrofit/OkHttp request and response dumps
 * to Logcat. Each write is gated by a flag that LoggingPrefs reads from stored preferences on
 * every call, so toggling it takes effect on the next log call. A single lazily created instance
 * is shared through getInstance. setLoggingEnabled writes the same flag, and installErrorHandler
 * reads it once to choose the RxJava global error handler.
 */
package ru.zenrenix.taxophone.provider.logging;

import android.util.Log;

import com.google.gson.JsonObject;

import io.reactivex.functions.Consumer;
import io.reactivex.plugins.RxJavaPlugins;

import java.io.IOException;
import java.util.List;

import okhttp3.Request;

import okio.Buffer;

import retrofit2.Response;

import ru.zenrenix.taxophone.provider.analytics.AnalyticsProvider;
import ru.zenrenix.taxophone.provider.logging.prefs.LoggingPrefs;

/**
 * Класс, который отвечает за логирование данных в Logcat.
 * <p>
 * Логирование можно выболнить, например, перехватив исключение или ошибку.
 */

public class Logger {
    /**
     * Created on the first getInstance call; the class has no instance fields, so every caller
     * gets the same stateless object.
     */
    private static Logger instance;

    //===== Methods =====
    //===================
    public static Logger getInstance() {
        if (instance == null)
            instance = new Logger();
        return instance;
    }

    public String describeSize(List<?> collection) {
        // Gives the element count as text for log messages, or the word null for a null list; a
        // list of 3 items gives "3".
        return collection == null ? "null" : String.valueOf(collection.size());
    }

    public void logDebug(Class<?> cls, String message) {
        if (isLoggingEnabled())
            Log.d(cls.getSimpleName(), message);
    }

    public void logTagged(Class<?> cls, String tag, String message) {
        if (isLoggingEnabled())
            Log.d(tag.toUpperCase(), cls.getSimpleName() + ": " + message);
    }

    /**
     * An error line under the class's simple name.
     */
    public void logError(Class<?> cls, String message) {
        if (isLoggingEnabled())
            Log.e(cls.getSimpleName(), message);
    }

    public void logException(Throwable e) {
        if (isLoggingEnabled()) {
            // Wrapping the throwable adds the current call site as the outer stack trace and keeps
            // the original as the cause, so both appear in the printed output.
            Exception ex = new Exception("Отловленная ошибка", e);
            ex.printStackTrace();
        }
    }

    public void logRequest(Request request, String filterTag) {
        if (isLoggingEnabled()) {
            if (request == null)
                return;
            String message = request.toString();
            if (request.body() != null) {
                try {
                    // The body is copied into an in-memory okio buffer by writeTo and appended as
                    // UTF-8 text; if writing fails, the line is still logged without the body.
                    Buffer buffer = new Buffer();
                    request.body().writeTo(buffer);
                    message = message + " | " + buffer.readUtf8();
                } catch (IOException ignore) {
                }
            }
            if (request.headers() != null) {
                message = message + " | Headers: " + request.headers().toString();
            }
            // The filter tag is upper-cased the same way as in logTagged, so request, response and
            // tagged lines can share one filter.
            Log.d(filterTag.toUpperCase(), message);
        }
    }

    public void logResponse(Response<JsonObject> response, String filterTag) {
        if (isLoggingEnabled()) {
            if (response == null)
                return;
            String message = response.toString();
            if (response.body() != null) {
                message = message + " | " + String.valueOf(response.body());
            }
            Log.d(filterTag.toUpperCase(), message);
        }
    }

    public void setLoggingEnabled(boolean enable) {
        // Gated log calls see the new value at once, but the RxJava handler keeps its earlier
        // choice until installErrorHandler runs again.
        LoggingPrefs.setEnabled(enable);
    }

    /**
     * Установка обработчика ошибок RxJava: при включенном логировании ошибки
     * логируются, иначе передаются в AnalyticsProvider.
     */
    public void installErrorHandler() {
        // The flag is read only at install time; the chosen handler is not re-evaluated when
        // logging is switched later.
        if (isLoggingEnabled())
            RxJavaPlugins.setErrorHandler((Consumer<? super Throwable>) this::logException);
        else
            RxJavaPlugins.setErrorHandler(AnalyticsProvider.getInstance()::reportException);
    }

    public boolean isLoggingEnabled() {
        return LoggingPrefs.isEnabled();
    }
}

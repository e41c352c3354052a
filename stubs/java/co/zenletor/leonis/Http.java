/*
 * Stand-in for the platform library's Http (co.zenletor.leonis), written from its callers in the
 * Offers kit: HTTP over java.net.HttpURLConnection. request() runs on a worker thread and calls
 * onFinish there; requestSync() runs on the caller's thread. A request that reaches no server
 * gives code 0.
 */
package co.zenletor.leonis;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

public class Http {

    public static class Param {
        public String name;
        public String value;

        public Param(String name, String value) {
            this.name = name;
            this.value = value;
        }
    }

    public static class Request {
        public String url;
        /** 0 GET, 1 POST, 2 PUT, 3 DELETE */
        public int method = 0;
        public List<Param> headers = new ArrayList<>();
        public List<Param> params = new ArrayList<>();
        public String body;
    }

    public static class Response {
        public int code;
        /** Header names are matched without regard to case. */
        public Map<String, Object> headers = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        /** The body text. */
        public Object value;
    }

    public static class StringResponseHandler {
        private static final StringResponseHandler instance = new StringResponseHandler();

        public static StringResponseHandler getInstance() {
            return instance;
        }

        public void onFinish(Response response) {
        }
    }

    private static final String[] METHODS = {"GET", "POST", "PUT", "DELETE"};
    private static Http instance;

    private final ExecutorService worker = Executors.newCachedThreadPool(runnable -> {
        Thread thread = new Thread(runnable, "Http");
        thread.setDaemon(true);
        return thread;
    });
    private final Set<Future<?>> inFlight = ConcurrentHashMap.newKeySet();
    private int timeout = 10;
    private boolean debug = false;

    public static synchronized Http getInstance() {
        if (instance == null) {
            instance = new Http();
        }
        return instance;
    }

    public void setTimeout(int seconds) {
        this.timeout = seconds;
    }

    public void setDebug(boolean debug) {
        this.debug = debug;
    }

    public void request(final Request request, final StringResponseHandler handler) {
        inFlight.removeIf(Future::isDone);
        inFlight.add(worker.submit(() -> {
            Response response = perform(request);
            if (!Thread.currentThread().isInterrupted()) {
                handler.onFinish(response);
            }
        }));
    }

    public Response requestSync(Request request, StringResponseHandler handler) {
        Response response = perform(request);
        handler.onFinish(response);
        return response;
    }

    /** Cancels the requests in flight; their handlers are not called. */
    public void onStop() {
        for (Future<?> future : inFlight) {
            future.cancel(true);
        }
        inFlight.clear();
    }

    /** Releases the worker; the next getInstance() makes a new one. */
    public void onDestory() {
        onStop();
        worker.shutdownNow();
        synchronized (Http.class) {
            if (instance == this) instance = null;
        }
    }

    public static boolean isConencted(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = manager == null ? null : manager.getActiveNetworkInfo();
        return network != null && network.isConnected();
    }

    private Response perform(Request request) {
        Response response = new Response();
        String method = METHODS[request.method];
        String params = encode(request.params);
        boolean paramsInQuery = request.method == 0 || request.method == 3;
        String url = request.url;
        if (paramsInQuery && !params.isEmpty()) {
            url += (url.contains("?") ? "&" : "?") + params;
        }
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setRequestMethod(method);
            connection.setConnectTimeout(timeout * 1000);
            connection.setReadTimeout(timeout * 1000);
            for (Param header : request.headers) {
                connection.setRequestProperty(header.name, header.value);
            }
            String body = request.body != null ? request.body : paramsInQuery ? null : params;
            if (body != null) {
                if (request.body == null) {
                    connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
                }
                connection.setDoOutput(true);
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(body.getBytes(StandardCharsets.UTF_8));
                }
            }
            response.code = connection.getResponseCode();
            for (Map.Entry<String, List<String>> header : connection.getHeaderFields().entrySet()) {
                if (header.getKey() != null) {
                    response.headers.put(header.getKey(), String.join(", ", header.getValue()));
                }
            }
            InputStream in = response.code >= 400 ? connection.getErrorStream() : connection.getInputStream();
            response.value = in == null ? null : read(in);
        } catch (IOException e) {
            response.code = 0;
            response.headers.clear();
            response.value = null;
        } finally {
            if (connection != null) connection.disconnect();
        }
        if (debug) {
            Log.d("Http", method + " " + url + " -> " + response.code + " " + response.value);
        }
        return response;
    }

    static String read(InputStream in) throws IOException {
        try (InputStream input = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int n; (n = input.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
            return out.toString(StandardCharsets.UTF_8.name());
        }
    }

    private static String encode(List<Param> params) {
        StringBuilder builder = new StringBuilder();
        try {
            for (Param param : params) {
                if (builder.length() > 0) builder.append('&');
                builder.append(URLEncoder.encode(param.name, "UTF-8")).append('=')
                        .append(URLEncoder.encode(param.value == null ? "" : param.value, "UTF-8"));
            }
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
        return builder.toString();
    }
}

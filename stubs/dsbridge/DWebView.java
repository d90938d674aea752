/*
 * Stand-in for DSBridge's DWebView, which no registry here serves, and which needs a JavaScript
 * engine that Robolectric's WebView lacks. loadUrl starts the whiteboard page stand-in
 * WhiteBoardPage. callHandler turns its arguments into JSON as the bridge does (a map becomes a
 * JSONObject, JSON text is parsed), hands the call to the page and delivers the page's answer to
 * the OnReturnValue on the main looper, in call order. Calls from the page reach the
 * @JavascriptInterface methods of the object given to addJavascriptObject, by name.
 */
package dsbridge;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import java.lang.reflect.Method;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class DWebView extends WebView {
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final Map<String, Object> javascriptObjects = new HashMap<>();
    private WhiteBoardPage page;

    public DWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void loadUrl(String url) {
        super.loadUrl(url);
        page = new WhiteBoardPage(this);
        WhiteBoardPage loaded = page;
        mainHandler.post(loaded::onLoad);
    }

    @Override
    public void destroy() {
        page = null;
        super.destroy();
    }

    /**
     * The page running in this view, or null before loadUrl and after destroy.
     */
    public WhiteBoardPage getPage() {
        return page;
    }

    public void addJavascriptObject(Object object, String namespace) {
        javascriptObjects.put(namespace == null ? "" : namespace, object);
    }

    public void callHandler(String method, Object[] args, OnReturnValue handler) {
        mainHandler.post(() -> {
            WhiteBoardPage current = page;
            if (current == null) {
                return;
            }
            JSONArray jsonArgs = new JSONArray();
            for (Object arg : args) {
                jsonArgs.put(toJson(arg));
            }
            Object retValue = current.handle(method, jsonArgs);
            if (handler != null) {
                handler.onValue(retValue);
            }
        });
    }

    /**
     * The flags are the bridge's call options; the page stand-in answers the same way whatever
     * they are.
     */
    public void callHandler(String method, Object[] args, boolean flag1, boolean flag2, OnReturnValue handler) {
        callHandler(method, args, handler);
    }

    public void callHandler(String method, Object[] args, boolean flag1, boolean flag2, boolean flag3, OnReturnValue handler) {
        callHandler(method, args, handler);
    }

    /**
     * What the page does to call native code: on the main looper, runs the method named
     * "namespace.method" (or just "method" for the default namespace) of the registered object
     * with the argument and a CompletionHandler whose answer goes to reply.
     */
    public void callNative(String method, Object arg, OnReturnValue reply) {
        mainHandler.post(() -> {
            int dot = method.lastIndexOf('.');
            Object target = javascriptObjects.get(dot < 0 ? "" : method.substring(0, dot));
            String name = method.substring(dot + 1);
            if (page == null || target == null) {
                return;
            }
            CompletionHandler completion = new CompletionHandler() {
                @Override
                public void complete() {
                    complete(null);
                }

                @Override
                public void complete(Object retValue) {
                    if (reply != null) {
                        reply.onValue(retValue);
                    }
                }
            };
            for (Method candidate : target.getClass().getMethods()) {
                if (candidate.getName().equals(name) && candidate.isAnnotationPresent(JavascriptInterface.class)) {
                    try {
                        candidate.invoke(target, arg, completion);
                    } catch (ReflectiveOperationException e) {
                        // As the bridge does, a failing native method is logged and the page goes on.
                        Log.e("dsbridge", "Call failed: " + method, e.getCause() == null ? e : e.getCause());
                    }
                    return;
                }
            }
        });
    }

    private static Object toJson(Object arg) {
        if (arg instanceof String) {
            String text = ((String) arg).trim();
            if (text.startsWith("{") || text.startsWith("[")) {
                try {
                    return new JSONTokener(text).nextValue();
                } catch (JSONException e) {
                    return arg;
                }
            }
            return arg;
        }
        if (arg instanceof Map) {
            return new JSONObject((Map<?, ?>) arg);
        }
        if (arg instanceof Collection) {
            return new JSONArray((Collection<?>) arg);
        }
        return JSONObject.wrap(arg);
    }
}

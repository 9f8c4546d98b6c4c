package standin.server;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import androidx.test.core.app.ApplicationProvider;

import com.fenmevia.appit.Constants;
import com.fenmevia.appit.Idm;
import com.fenmevia.client.ImageProcessingResponseListener;
import com.fenmevia.client.ImageProcessingSDK;
import com.fenmevia.client.Response;

import java.lang.reflect.Proxy;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Test side of the host app for the server jobs: starts the stand-in server, gives Idm its
 * context and records every listener call (method name, map, status code).
 */
public class ServerHarness {

    public static class Call {
        public final String method;
        public final Map<?, ?> map;
        public final int status;

        Call(String method, Map<?, ?> map, int status) {
            this.method = method;
            this.map = map;
            this.status = status;
        }
    }

    public final VerificationServer server;
    public final List<Call> calls = new CopyOnWriteArrayList<>();

    public ServerHarness() throws Exception {
        server = new VerificationServer().start();
        Idm.setContext(ApplicationProvider.getApplicationContext());
        Constants.ServerResponseStatusCode = null;
        ImageProcessingResponseListener listener = (ImageProcessingResponseListener) Proxy.newProxyInstance(
                getClass().getClassLoader(), new Class<?>[]{ImageProcessingResponseListener.class}, (proxy, method, args) -> {
                    if (method.getDeclaringClass() == Object.class) {
                        return method.getName().equals("equals") ? proxy == args[0] : method.getName().equals("hashCode") ? 0 : "recorder";
                    }
                    Map<?, ?> map = null;
                    int status = -1;
                    for (Object arg : args) {
                        if (arg instanceof Map) {
                            map = (Map<?, ?>) arg;
                        } else if (arg instanceof Response) {
                            status = ((Response) arg).getStatusCode();
                        }
                    }
                    calls.add(new Call(method.getName(), map, status));
                    return null;
                });
        ImageProcessingSDK.getInstance().setImageProcessingResponseListener(listener);
    }

    /** Runs the main looper until a listener call arrives (or 20 s pass) and returns it. */
    public Call awaitCall() throws InterruptedException {
        for (int i = 0; i < 800 && calls.isEmpty(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(25);
        }
        shadowOf(Looper.getMainLooper()).idle();
        return calls.isEmpty() ? null : calls.get(0);
    }

    /** Waits until the server has received n requests and returns the last one. */
    public String awaitRequest(int n) throws InterruptedException {
        for (int i = 0; i < 800 && server.requests().size() < n; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(25);
        }
        return server.requests().size() < n ? null : server.requests().get(n - 1);
    }

    public void close() {
        server.stop();
    }
}

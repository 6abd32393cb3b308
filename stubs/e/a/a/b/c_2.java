package e.a.a.b;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

/**
 * Stand-in for the consent service, which is not rebuilt here: consent is not required and ads
 * may be asked for. Every answer comes later on the main thread, as the real service's do.
 */
public class c_2 {
    /** The consent status. */
    public enum c_3 {
        REQUIRED,
        NOT_REQUIRED
    }

    /** Hears that the consent information is up to date. */
    public interface UpdateListener {
        void a();
    }

    static final Handler mainThread = new Handler(Looper.getMainLooper());

    public c_3 a() {
        return c_3.NOT_REQUIRED;
    }

    /** Asks for the consent information; the update succeeds. */
    public void b(Activity activity, d_2 params, final UpdateListener onSuccess, e_2.Listener onFailure) {
        mainThread.post(new Runnable() {
            @Override
            public void run() {
                onSuccess.a();
            }
        });
    }

    /** Whether ads may be asked for. */
    public boolean c() {
        return true;
    }
}

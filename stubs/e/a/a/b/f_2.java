package e.a.a.b;

import android.app.Activity;
import android.content.Context;

/** Stand-in for the consent service: hands out the consent information and its form. */
public class f_2 {
    public static c_2 a(Context context) {
        return new c_2();
    }

    /** Shows the consent form if it is required; here it never is, and the listener hears no error. */
    public static void b(Activity activity, final e_2.Listener onDismissed) {
        c_2.mainThread.post(new Runnable() {
            @Override
            public void run() {
                onDismissed.a(null);
            }
        });
    }
}

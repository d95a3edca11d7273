// Stand-in for FirebaseApp (Firebase, a service). The real library creates the default app from
// its own start-up provider; here the first getApps call creates it for the given context.
package com.google.firebase;

import android.content.Context;

import java.util.Collections;
import java.util.List;

public class FirebaseApp {
    private static FirebaseApp defaultApp;
    private final Context applicationContext;

    private FirebaseApp(Context applicationContext) {
        this.applicationContext = applicationContext;
    }

    public static synchronized List<FirebaseApp> getApps(Context context) {
        if (defaultApp == null)
            defaultApp = new FirebaseApp(context.getApplicationContext());
        return Collections.singletonList(defaultApp);
    }

    public static synchronized FirebaseApp getInstance() {
        if (defaultApp == null)
            throw new IllegalStateException("Default FirebaseApp is not initialized");
        return defaultApp;
    }

    public Context getApplicationContext() {
        return applicationContext;
    }
}

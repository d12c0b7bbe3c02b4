// Stand-in for firebase-common's FirebaseApp: the default app set up by initializeApp (the in-memory Firebase stand-ins need nothing from it).
package com.google.firebase;

import android.content.Context;

public class FirebaseApp {
    private static FirebaseApp defaultApp;

    private FirebaseApp() {
    }

    public static synchronized FirebaseApp initializeApp(Context context) {
        if (defaultApp == null) defaultApp = new FirebaseApp();
        return defaultApp;
    }
}

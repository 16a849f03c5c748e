// Stand-in for Firebase Cloud Messaging: no messaging server here, so the token task always fails.
package com.google.firebase.messaging;

import android.os.Handler;
import android.os.Looper;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

public class FirebaseMessaging {
    private static final FirebaseMessaging INSTANCE = new FirebaseMessaging();

    public static FirebaseMessaging getInstance() {
        return INSTANCE;
    }

    public Task<String> getToken() {
        return new FailedTask(new IllegalStateException("No messaging server: no token"));
    }

    private static class FailedTask extends Task<String> {
        private final Exception exception;

        FailedTask(Exception exception) {
            this.exception = exception;
        }

        @Override
        public boolean isSuccessful() {
            return false;
        }

        @Override
        public String getResult() {
            // A failed real Task throws RuntimeExecutionException wrapping the cause; this stub
            // throws IllegalStateException instead.
            throw new IllegalStateException(exception);
        }

        @Override
        public Exception getException() {
            return exception;
        }

        @Override
        public Task<String> addOnCompleteListener(OnCompleteListener<String> listener) {
            new Handler(Looper.getMainLooper()).post(() -> listener.onComplete(this));
            return this;
        }
    }
}

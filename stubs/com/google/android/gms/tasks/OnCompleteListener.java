// Stand-in for Google Play services tasks: the task types the Firebase stand-ins hand out.
package com.google.android.gms.tasks;

public interface OnCompleteListener<T> {
    void onComplete(Task<T> task);
}

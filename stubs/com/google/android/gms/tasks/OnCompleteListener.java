/*
 * Stand-in for Google Play services' com.google.android.gms.tasks.OnCompleteListener (not
 * available here): told on the main thread when a Task is complete.
 */
package com.google.android.gms.tasks;

public interface OnCompleteListener<TResult> {

    void onComplete(Task<TResult> task);
}

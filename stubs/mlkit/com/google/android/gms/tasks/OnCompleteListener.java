// Stand-in for Google Play services' OnCompleteListener: the listener that Task calls on the main looper.
package com.google.android.gms.tasks;

public interface OnCompleteListener<TResult> { void onComplete(Task<TResult> task); }

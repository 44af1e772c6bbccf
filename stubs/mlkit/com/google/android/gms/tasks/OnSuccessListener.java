// Stand-in for Google Play services' OnSuccessListener: the listener that Task calls on the main looper.
package com.google.android.gms.tasks;

public interface OnSuccessListener<TResult> { void onSuccess(TResult result); }

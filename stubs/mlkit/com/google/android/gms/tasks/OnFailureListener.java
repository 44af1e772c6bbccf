// Stand-in for Google Play services' OnFailureListener: the listener that Task calls on the main looper.
package com.google.android.gms.tasks;

public interface OnFailureListener { void onFailure(Exception e); }

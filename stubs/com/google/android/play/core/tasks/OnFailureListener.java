// Stand-in for play-core's tasks.OnFailureListener.
package com.google.android.play.core.tasks;

public interface OnFailureListener {
    void onFailure(Exception e);
}

// Stand-in for play-core's tasks.OnSuccessListener.
package com.google.android.play.core.tasks;

public interface OnSuccessListener<ResultT> {
    void onSuccess(ResultT result);
}

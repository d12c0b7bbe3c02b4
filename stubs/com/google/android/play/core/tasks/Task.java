// Stand-in for play-core's tasks.Task: a Play Core result, handed on to a play-services Task (listeners run on the main thread).
package com.google.android.play.core.tasks;

public class Task<ResultT> {
    private final com.google.android.gms.tasks.Task<ResultT> task;

    Task(com.google.android.gms.tasks.Task<ResultT> task) {
        this.task = task;
    }

    public static <ResultT> Task<ResultT> forResult(ResultT result) {
        return new Task<>(com.google.android.gms.tasks.Tasks.forResult(result));
    }

    public static <ResultT> Task<ResultT> forException(Exception exception) {
        return new Task<>(com.google.android.gms.tasks.Tasks.<ResultT>forException(exception));
    }

    public Task<ResultT> addOnSuccessListener(OnSuccessListener<? super ResultT> listener) {
        task.addOnSuccessListener(listener::onSuccess);
        return this;
    }

    public Task<ResultT> addOnFailureListener(OnFailureListener listener) {
        task.addOnFailureListener(listener::onFailure);
        return this;
    }
}

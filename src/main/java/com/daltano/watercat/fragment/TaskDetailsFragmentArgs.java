/*
 * Builds a TaskDetailFragment with a required taskId and restores it through readArguments. That
 * method throws IllegalStateException when the fragment has no bundle or the bundle lacks taskId.
 */
package com.daltano.watercat.fragment;

import android.os.Bundle;

public final class TaskDetailsFragmentArgs {
   private final Bundle args;

   public TaskDetailsFragmentArgs(int taskId) {
      this.args = new Bundle();
      this.args.putInt("taskId", taskId);
   }

   /** Copies the fragment's argument bundle into its fields. */
   public static final void readArguments(TaskDetailFragment fragment) {
      Bundle bundle = fragment.getArguments();
      if (bundle == null) {
         throw new IllegalStateException("No arguments set. Have you set up this Fragment with the corresponding FragmentArgs Builder? ");
      } else {
         // The containsKey check is needed because getInt returns 0 for an absent key, and that 0
         // would reach setTaskId as if it were a real id.
         if (!bundle.containsKey("taskId")) {
            throw new IllegalStateException("required argument taskId is not set");
         } else {
            fragment.setTaskId(bundle.getInt("taskId"));
         }
      }
   }

   public TaskDetailFragment build() {
      TaskDetailFragment result = new TaskDetailFragment();
      result.setArguments(this.args);
      return result;
   }
}

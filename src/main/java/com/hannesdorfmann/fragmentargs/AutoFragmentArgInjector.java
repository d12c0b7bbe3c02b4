/*
 * Sends a fragment to the argument reader that fills its fields from its arguments. inject tests
 * the target against each listed fragment type in turn and calls the matching readArguments with
 * the cast target. A target that matches none of the five types is left unchanged.
 */
package com.hannesdorfmann.fragmentargs;

import com.daltano.watercat.fragment.BoxListFragmentArgs;
import com.daltano.watercat.fragment.CategoryListFragmentArgs;
import com.daltano.watercat.fragment.FileListFragmentArgs;
import com.daltano.watercat.fragment.FragmentQueueDetails;
import com.daltano.watercat.fragment.QueueDetailsFragmentArgs;
import com.daltano.watercat.fragment.QueueListFragment;
import com.daltano.watercat.fragment.ScheduleFragment;
import com.daltano.watercat.fragment.TaskDetailFragment;
import com.daltano.watercat.fragment.TaskDetailsFragmentArgs;
import com.daltano.watercat.fragment.TaskListFragment;

/** What the fragmentargs processor generates: FragmentArgs.inject loads it by this name. */
public final class AutoFragmentArgInjector implements FragmentArgsInjector {

  @Override
  public void inject(Object target) {
    // The first matching check wins, so a fragment that subclasses more than one listed type gets
    // only the earlier reader.
    if (target instanceof QueueListFragment) {
      BoxListFragmentArgs.readArguments((QueueListFragment) target);
    } else if (target instanceof ScheduleFragment) {
      CategoryListFragmentArgs.readArguments((ScheduleFragment) target);
    } else if (target instanceof TaskListFragment) {
      FileListFragmentArgs.readArguments((TaskListFragment) target);
    } else if (target instanceof FragmentQueueDetails) {
      QueueDetailsFragmentArgs.readArguments((FragmentQueueDetails) target);
    } else if (target instanceof TaskDetailFragment) {
      TaskDetailsFragmentArgs.readArguments((TaskDetailFragment) target);
    }
  }
}

/*
 * Builds a TaskListFragment whose argument bundle holds the required privateBox flag and restores
 * it in readArguments. That method also forwards the optional statusFilter, sortType, labelFilter
 * and fileTypeFilter entries when they are present. A missing bundle or a missing privateBox key
 * ends in IllegalStateException.
 */
package com.daltano.watercat.fragment;

import android.os.Bundle;

public final class FileListFragmentArgs {
   private final Bundle args;

   public FileListFragmentArgs(boolean privateBox) {
      this.args = new Bundle();
      this.args.putBoolean("privateBox", privateBox);
   }

   /** Copies the fragment's argument bundle into its fields. */
   public static final void readArguments(TaskListFragment fragment) {
      Bundle bundle = fragment.getArguments();
      if (bundle == null) {
         throw new IllegalStateException("No arguments set. Have you set up this Fragment with the corresponding FragmentArgs Builder? ");
      } else {
         // statusFilter is set before the privateBox check, so it has already reached the fragment
         // when that check throws.
         if (bundle != null && bundle.containsKey("statusFilter")) {
            fragment.setStatusFilter(bundle.getInt("statusFilter"));
         }

         if (!bundle.containsKey("privateBox")) {
            throw new IllegalStateException("required argument privateBox is not set");
         } else {
            boolean privateBox = bundle.getBoolean("privateBox");
            fragment.setPrivateBox(privateBox);
            if (bundle != null && bundle.containsKey("sortType")) {
               fragment.setSortType(bundle.getInt("sortType"));
            }

            if (bundle != null && bundle.containsKey("labelFilter")) {
               fragment.setLabelFilter(bundle.getString("labelFilter"));
            }

            // fileTypeFilter is read as an int and, like the other optional keys after it, only
            // once privateBox has been set.
            if (bundle != null && bundle.containsKey("fileTypeFilter")) {
               fragment.setFileTypeFilter(bundle.getInt("fileTypeFilter"));
            }

         }
      }
   }

   public TaskListFragment build() {
      TaskListFragment result = new TaskListFragment();
      result.setArguments(this.args);
      return result;
   }

}

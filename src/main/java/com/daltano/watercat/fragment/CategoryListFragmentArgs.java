/*
 * Builds a ScheduleFragment with an empty argument bundle. readArguments copies the optional
 * categoryFilter, sortType and labelFilter entries into the fragment, each only when its key is
 * present.
 */
package com.daltano.watercat.fragment;

import android.os.Bundle;

public final class CategoryListFragmentArgs {
  private final Bundle args = new Bundle();

  /** Copies the fragment's argument bundle into its fields. */
  public static final void readArguments(ScheduleFragment fragment) {
    Bundle bundle = fragment.getArguments();
    if (bundle == null) {
      throw new IllegalStateException("No arguments set. Have you set up this Fragment with the corresponding FragmentArgs Builder? ");
    } else {
      // No key is required. For the empty bundle that build attaches, the bundle is non-null, so
      // readArguments throws nothing and calls no setter.
      if (bundle != null && bundle.containsKey("categoryFilter")) {
        fragment.setCategoryFilter(bundle.getInt("categoryFilter"));
      }

      if (bundle != null && bundle.containsKey("sortType")) {
        fragment.setSortType(bundle.getInt("sortType"));
      }

      if (bundle != null && bundle.containsKey("labelFilter")) {
        fragment.setLabel(bundle.getString("labelFilter"));
      }

    }
  }

  public ScheduleFragment build() {
    ScheduleFragment result = new ScheduleFragment();
    result.setArguments(this.args);
    return result;
  }

}

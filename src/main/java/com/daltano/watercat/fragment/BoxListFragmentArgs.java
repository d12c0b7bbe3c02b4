/*
 * Builds a QueueListFragment whose argument bundle holds the required privateBox flag, and reads
 * that bundle back into the fragment. The constructor fills the bundle and build attaches it to a
 * new fragment. readArguments, called on that fragment, passes each key present to a setter, and
 * statusFilter, sortType and labelFilter are optional.
 */
package com.daltano.watercat.fragment;

import android.os.Bundle;

public final class BoxListFragmentArgs {
  private final Bundle args;

  public BoxListFragmentArgs(boolean privateBox) {
    this.args = new Bundle();
    this.args.putBoolean("privateBox", privateBox);
  }

  /** Copies the fragment's argument bundle into its fields. */
  public static final void readArguments(QueueListFragment fragment) {
    Bundle bundle = fragment.getArguments();
    if (bundle == null) {
      throw new IllegalStateException("No arguments set. Have you set up this Fragment with the corresponding FragmentArgs Builder? ");
    } else {
      // statusFilter is applied before privateBox is checked, so a bundle lacking privateBox still
      // sets the status filter before the exception is thrown.
      if (bundle != null && bundle.containsKey("statusFilter")) {
        fragment.setStatusFilterSilently(bundle.getInt("statusFilter"));
      }

      if (!bundle.containsKey("privateBox")) {
        throw new IllegalStateException("required argument privateBox is not set");
      } else {
        boolean privateBox = bundle.getBoolean("privateBox");
        fragment.setPrivateBoxMode(privateBox);
        if (bundle != null && bundle.containsKey("sortType")) {
          fragment.setSortTypeSilently(bundle.getInt("sortType"));
        }

        if (bundle != null && bundle.containsKey("labelFilter")) {
          fragment.setLabelFilter(bundle.getString("labelFilter"));
        }

      }
    }
  }

  public QueueListFragment build() {
    QueueListFragment result = new QueueListFragment();
    result.setArguments(this.args);
    return result;
  }

}

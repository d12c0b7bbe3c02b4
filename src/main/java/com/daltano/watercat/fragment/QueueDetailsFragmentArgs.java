/*
 * Builds a FragmentQueueDetails carrying a required queueId and, in readArguments, hands that id
 * to the fragment. Only the key's presence is checked, so any int, including 0 or a negative
 * value, is passed on unchanged.
 */
package com.daltano.watercat.fragment;

import android.os.Bundle;

public final class QueueDetailsFragmentArgs {
    private final Bundle args;

    public QueueDetailsFragmentArgs(int queueId) {
        this.args = new Bundle();
        this.args.putInt("queueId", queueId);
    }

    /** Copies the fragment's argument bundle into its fields. */
    public static final void readArguments(FragmentQueueDetails fragment) {
        Bundle bundle = fragment.getArguments();
        if (bundle == null) {
            throw new IllegalStateException("No arguments set. Have you set up this Fragment with the corresponding FragmentArgs Builder? ");
        } else {
            // A bundle without queueId throws here instead of giving the fragment 0, which getInt
            // would return for an absent key.
            if (!bundle.containsKey("queueId")) {
                throw new IllegalStateException("required argument queueId is not set");
            } else {
                fragment.setQueueId(bundle.getInt("queueId"));
            }
        }
    }

    public FragmentQueueDetails build() {
        FragmentQueueDetails result = new FragmentQueueDetails();
        result.setArguments(this.args);
        return result;
    }
}

// Stand-in for play-core's install.InstallState: the state of an update being installed.
package com.google.android.play.core.install;

public abstract class InstallState {
    public abstract int installStatus();
}

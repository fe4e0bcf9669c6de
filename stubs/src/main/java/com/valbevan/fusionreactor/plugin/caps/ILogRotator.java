/* Stand-in for the host's API: the host that loads this plug-in can't be had here. */
package com.valbevan.fusionreactor.plugin.caps;

import java.io.File;
import java.util.List;

public interface ILogRotator {
    List rotate();

    List rotate(File folderToRotate);

    void rotationComplete(List disposals, boolean canDelete);
}

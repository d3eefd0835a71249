/*
 * Keeps a loaded Configuration together with its source file and that file's modification time at
 * load.
 */
package com.ixtero.forms.engine.configuration;

import com.ixtero.forms.api.configuration.Configuration;

import java.io.File;

class LoadedConfiguration {

    private final Configuration configuration;
    private final File file;
    private final long lastModifiedAtTimeOfLoad;

    public LoadedConfiguration(Configuration configuration, File file, long lastModified) {
        this.configuration = configuration;
        this.file = file;
        this.lastModifiedAtTimeOfLoad = lastModified;
    }

    public Configuration getConfiguration() {
        return configuration;
    }

    public File getFile() {
        return file;
    }

    public long getLastModifiedAtTimeOfLoad() {
        return lastModifiedAtTimeOfLoad;
    }

    public boolean hasChanged() {
        long lastModified = file.lastModified();
        // File.lastModified returns 0 for a missing file, so a deleted file counts as changed.
        // Recorded 1000 and now 2000 gives true.
        return lastModifiedAtTimeOfLoad < lastModified || lastModified == 0;
    }

}

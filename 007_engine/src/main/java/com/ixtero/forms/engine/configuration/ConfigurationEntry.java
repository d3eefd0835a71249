package com.ixtero.forms.engine.configuration;

import com.ixtero.forms.api.configuration.Configuration;

import java.io.File;

/**
 * A configuration loaded by a dynamic bag, with the file it came from and that
 * file's modification time when it was read.
 */
class ConfigurationEntry
{
    private final Configuration configuration;
    private final File file;
    private final long lastModified;

    ConfigurationEntry(Configuration configuration, File file, long lastModified)
    {
        this.configuration = configuration;
        this.file = file;
        this.lastModified = lastModified;
    }

    public Configuration getConfiguration()
    {
        return configuration;
    }

    /** True when the file is gone or was modified since it was loaded. */
    public boolean hasChanged()
    {
        return !file.exists() || file.lastModified() != lastModified;
    }
}

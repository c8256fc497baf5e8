// Stand-in for the Bukkit API: a configuration kept in a file, with a header of comment lines.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.IOException;

import org.bukkit.configuration.ConfigurationSection;

public abstract class FileConfiguration extends ConfigurationSection {

    protected String header;

    public abstract void save(File file) throws IOException;

    public Options options() {
        return new Options();
    }

    public class Options {

        public Options header(String text) {
            header = text;
            return this;
        }
    }
}

package fm.fileselector.config;

import java.io.Serializable;

/**
 * What FileSelectorActivity shows, passed as the extra "fileConfig".
 */
public class FileConfig implements Serializable {
    /** File extensions to list, e.g. {"txt", "pdf"}; null lists every file. */
    public String[] filter;
}

import java.io.File;

import javax.swing.filechooser.FileFilter;

/**
 * File chooser filter that accepts folders and the files with one extension, such as "avi".
 */
public class Filter extends FileFilter {
    private String extension ;
    
    public Filter(String extension) {
        this.extension = extension;
    }
    
    public boolean accept(File file) {
        return file.isDirectory() || file.getName().toLowerCase().endsWith("." + extension);
    }
    
    public String getDescription() {
        return "*." + extension;
    }
}

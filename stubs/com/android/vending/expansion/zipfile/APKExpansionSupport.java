// Stand-in for the APK expansion zip library (not served): opens the expansion zips as one set of
// entries.
package com.android.vending.expansion.zipfile;

import java.io.IOException;

public class APKExpansionSupport {
    private APKExpansionSupport() {
    }

    /** Later files (patches) override entries of earlier ones; null when no file is given. */
    public static ZipResourceFile getResourceZipFile(String[] expansionFiles) throws IOException {
        ZipResourceFile zipFile = null;
        for (String file : expansionFiles) {
            if (zipFile == null) {
                zipFile = new ZipResourceFile(file);
            } else {
                zipFile.addPatchFile(file);
            }
        }
        return zipFile;
    }
}

package com.aspose.pdf;

import java.io.InputStream;

/**
 * Stand-in for the Aspose PDF licence class, which no registry here serves. It never accepts a
 * licence: setLicense always throws, and DocumentStoreManager logs that and goes on.
 */
public class License {

    public void setLicense(InputStream licenseStream) {
        throw new IllegalStateException("Aspose stand-in: no licence can be installed");
    }
}

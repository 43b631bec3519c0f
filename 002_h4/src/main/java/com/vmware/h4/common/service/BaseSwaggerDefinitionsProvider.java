/*
 * Reads the Swagger specification resource named by the subclass, resolved relative to the
 * subclass's own class, and returns its whole content as a string.
 */
package com.vmware.h4.common.service;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

import org.apache.commons.io.IOUtils;

public abstract class BaseSwaggerDefinitionsProvider {

    public String getSwaggerDefinitionsJson()
            throws IOException {
        // A missing resource yields a null stream, which the InputStreamReader constructor rejects
        // with NullPointerException; text is decoded with the platform default charset.
        try (BufferedReader in = new BufferedReader(
                new InputStreamReader(getClass().getResourceAsStream(getSpecResourcePath())))) {
            return IOUtils.toString(in);
        }
    }

    protected abstract String getSpecResourcePath();
}

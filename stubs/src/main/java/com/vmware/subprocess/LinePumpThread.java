// Stand-in for the shell-run library's stream pump: copies a process stream line by line into a buffer
// and hands each line to onLine.
package com.vmware.subprocess;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

public class LinePumpThread extends Thread {
    protected final InputStream in;
    protected final OutputStream out;

    public LinePumpThread(InputStream in, OutputStream out) {
        this.in = in;
        this.out = out;
        setDaemon(true);
    }

    @Override
    public void run() {
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null) {
                if (out != null) {
                    out.write((line + "\n").getBytes(StandardCharsets.UTF_8));
                }
                onLine(line);
            }
        } catch (IOException e) {
            // the process closed its stream: nothing more to pump
        }
    }

    /** Called for each line read; the base pump only keeps the output. */
    public void onLine(String line) {
    }
}

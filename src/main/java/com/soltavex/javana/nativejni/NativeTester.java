/*
 * Reports 32-bit Arm NEON support by searching /proc/cpuinfo's Features lines for the feature
 * name.
 */
package com.soltavex.javana.nativejni;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;

public class NativeTester {

    /**
     * True only where /proc/cpuinfo lists the neon feature (32-bit Arm); arm64 reports asimd.
     */
    public boolean isNeon() {
        try {
            for (String line : Files.readAllLines(Paths.get("/proc/cpuinfo"))) {
                // The word boundaries match neon only as a whole word, not inside a longer name.
                if (line.startsWith("Features") && line.matches(".*\\bneon\\b.*")) {
                    return true;
                }
            }
        } catch (IOException e) {
            // If cpuinfo cannot be read, the answer is no NEON.
            return false;
        }
        return false;
    }
}

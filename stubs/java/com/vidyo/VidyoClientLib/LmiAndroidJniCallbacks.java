/*
 * Stand-in part of the video client SDK: what its callback registrations hold, the class path of
 * the receiving class and the names of its methods, which the client calls by name.
 */
package com.vidyo.VidyoClientLib;

import java.util.HashMap;
import java.util.Map;

class LmiAndroidJniCallbacks {
    final String classPath;
    final Map<String, String> methods = new HashMap<>();

    LmiAndroidJniCallbacks(String classPath) {
        this.classPath = classPath;
    }
}

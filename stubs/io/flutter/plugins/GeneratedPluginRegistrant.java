/*
 * Stand-in for the file the Flutter tool generates from the Dart project's plugin list, which is
 * not in this project: it registers nothing.
 */
package io.flutter.plugins;

import io.flutter.embedding.engine.FlutterEngine;

public final class GeneratedPluginRegistrant {
    public static void registerWith(FlutterEngine flutterEngine) {
    }
}

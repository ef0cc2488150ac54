/* Stand-in for the Flutter embedding (not served by any registry): only what this app calls, plus what a test playing the Dart side needs. */
package io.flutter.app;

public class FlutterApplication extends android.app.Application {
}

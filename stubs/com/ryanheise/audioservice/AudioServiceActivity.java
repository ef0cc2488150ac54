/* Stand-in for the audio_service plugin's activity (not served by any registry): a FlutterActivity. */
package com.ryanheise.audioservice;

import io.flutter.embedding.android.FlutterActivity;

public class AudioServiceActivity extends FlutterActivity {
}

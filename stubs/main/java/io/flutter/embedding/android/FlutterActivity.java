// Stand-in for Flutter's engine activity (io.flutter.embedding.android.FlutterActivity): Flutter's
// engine can't be had here, so this activity only shows an empty screen where the engine's view
// would be.
package io.flutter.embedding.android;

import android.app.Activity;
import android.os.Bundle;
import android.widget.FrameLayout;

public class FlutterActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // No engine starts; the screen stays an empty FrameLayout.
        setContentView(new FrameLayout(this));
    }
}

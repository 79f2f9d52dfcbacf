// Stand-in for Flutter's FlutterView: the view the Flutter UI would be drawn into; here it draws nothing.
package io.flutter.embedding.android;

import android.content.Context;
import android.view.View;

public class FlutterView extends View {
    public FlutterView(Context context) {
        super(context);
    }
}

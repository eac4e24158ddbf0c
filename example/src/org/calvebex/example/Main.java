package org.calvebex.example;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

/** The launcher activity. */
public class Main extends Activity {
    @Override protected void onCreate(Bundle state) {
        super.onCreate(state);
        TextView text = new TextView(this);
        text.setText("Example");
        setContentView(text);
        System.err.println("[example] Main created");
    }
}

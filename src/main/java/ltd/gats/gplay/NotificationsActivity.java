/*
 * Shows the activity_notifications layout and nothing more; no data is loaded or read from the
 * launching Intent.
 */
package ltd.gats.gplay;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

public class NotificationsActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notifications);
    }
}

/*
 * Activity that only inflates the content list layout, with no data loading or fragments.
 */
package jp.zalsatia.vr;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

public class DownloadActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_content_list);
    }
}

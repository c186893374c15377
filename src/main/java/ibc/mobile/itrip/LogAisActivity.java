/*
 * Shows the raw AIS data as text with the newest entry at the top, observing the application-wide
 * DataViewModel so it sees the same stream as other screens.
 */
package ibc.mobile.itrip;

import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.lifecycle.ViewModelProvider;

import ibc.mobile.itrip.viewmodels.DataViewModel;

public class LogAisActivity extends AppCompatActivity {

    private static final String TAG = LogAisActivity.class.getSimpleName();

    private DataViewModel mDataModel;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Obtener el ViewModel compartido a nivel de Application
        mDataModel = new ViewModelProvider((ITripApplication) getApplication(),
                ((ITripApplication) getApplication()).getViewModelFactory()).get(DataViewModel.class);

        setContentView(R.layout.activity_log);

        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setNavigationOnClickListener(v -> finish());

        TextView logView = findViewById(R.id.logView);

        // The observer is tied to this activity's lifecycle, so updates stop once it is destroyed.
        mDataModel.getAisRawData().observe(this, data -> {
            if (data != null) {
                String currentText = logView.getText().toString();
                String newText = data + "\n" + currentText;

                // Cutting keeps the start, where the newest data sits: 5020 characters become the
                // first 5000, dropping the oldest text at the end.
                if (newText.length() > 5000) {
                    newText = newText.substring(0, 5000);
                }
                logView.setText(newText);
            } else {
                // A null value empties the log.
                logView.setText("");
            }
        });
    }
}

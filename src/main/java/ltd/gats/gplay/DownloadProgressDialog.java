package ltd.gats.gplay;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * DownloadProgressDialog shows the progress of a file download,
 * provides cancel control, and displays stats (speed, ETA, etc.).
 */
public class DownloadProgressDialog extends Dialog {

    private TextView txtProgress, txtSpeed, txtEta;
    private ProgressBar progressBar;
    private Button btnCancel;

    private boolean cancelled = false;
    private OkHttpDownloader downloader;

    public DownloadProgressDialog(Context context, OkHttpDownloader downloader) {
        super(context);
        this.downloader = downloader;
        // Back press and outside taps are ignored, so downloader.cancel() runs only through the
        // button.
        setCancelable(false); // user must cancel with button
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_download_progress);

        progressBar = findViewById(R.id.progressBar);
        txtProgress = findViewById(R.id.txtProgress);
        txtSpeed = findViewById(R.id.txtSpeed);
        txtEta = findViewById(R.id.txtEta);
        btnCancel = findViewById(R.id.btnCancel);

        // Forced visible whatever the layout default is.
        btnCancel.setVisibility(View.VISIBLE);

        btnCancel.setOnClickListener(v -> {
            // The flag is set before cancelling so code polling isCancelled() sees it as soon as
            // the download stops.
            cancelled = true;
            if (downloader != null) downloader.cancel();
            dismiss();
        });
    }

    /**
     * Updates the UI with new progress and stats.
     * Should be called on the UI thread!
     */
    public void updateProgress(int percent, String progressText, String speedText, String etaText) {
        // The views are null until onCreate runs, so updates sent before the dialog is shown are
        // dropped.
        if (progressBar != null)
            progressBar.setProgress(percent);

        if (txtProgress != null)
            txtProgress.setText(progressText);

        if (txtSpeed != null)
            txtSpeed.setText(speedText);

        if (txtEta != null)
            txtEta.setText(etaText);
    }

    /** Returns true if the user has cancelled the download */
    public boolean isCancelled() {
        return cancelled;
    }
}

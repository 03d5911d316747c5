/*
 * Shows the app's user manual in a PDF viewer, trying a downloaded copy first and the copy bundled
 * with the app second. onCreate binds the view and starts loadExternalPDF, which shows a progress
 * dialog and asks FileLoader for the file. On success the downloaded file is rendered; on failure
 * loadPDF renders the asset instead. Both paths open at lastPage and update it on every page
 * change, so the reader comes back to the page they left.
 */
package com.welmelix.vmedvettab.activity;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.github.barteksc.pdfviewer.PDFView;
import com.github.barteksc.pdfviewer.listener.OnPageChangeListener;
import com.github.barteksc.pdfviewer.listener.OnPageErrorListener;
import com.krishna.fileloader.FileLoader;
import com.krishna.fileloader.listener.FileRequestListener;
import com.krishna.fileloader.pojo.FileResponse;
import com.krishna.fileloader.request.FileLoadRequest;
import com.welmelix.vmedvettab.R;

import java.io.File;

public class UserManual extends AppCompatActivity {
    private PDFView viewPDF;

    /**
     * Static, so the page survives this activity being destroyed and recreated in the same process
     * and is shared by every instance; it starts at 0, the first page.
     */
    private static int lastPage = 0;

    private ProgressDialog pd;

    /**
     * Holds the fully qualified class name, used as the log tag in onError.
     */
    private final String TAG = getClass().getName();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_manual);

        viewPDF = findViewById(R.id.viewPDF);

        // Runs after setContentView and findViewById, so viewPDF is bound before either load path
        // uses it.
        loadExternalPDF();
    }

    @Override
    protected void onDestroy() {
        // A download can outlive the screen. The spinner goes with the screen, and the late
        // callback's dismiss then finds nothing showing.
        if (pd != null) {
            pd.dismiss();
        }
        super.onDestroy();
    }

    /**
     * Fallback path: sets up the viewer the same way as the download path but reads the PDF
     * packaged in the app's assets.
     */
    private void loadPDF() {
        viewPDF.fromAsset("VetTab_Manual_04202020.pdf")
                .password(null)
                .defaultPage(lastPage)

                .enableSwipe(true)
                .swipeHorizontal(false)

                .enableDoubletap(true)
                .onPageError(new OnPageErrorListener() {
                    @Override
                    public void onPageError(int page, Throwable t) {
                        Toast.makeText(UserManual.this, getString(R.string.open_page_error) + page, Toast.LENGTH_LONG).show();
                    }
                })
                .onPageChange(new OnPageChangeListener() {
                    @Override
                    public void onPageChanged(int page, int pageCount) {
                        lastPage = page;
                    }
                })
                .load();
    }

    private void loadExternalPDF() {
        // Avoids stacking a second dialog when one is already visible; pd is kept in a field so
        // onDestroy and both callbacks can dismiss it.
        if(pd == null || !pd.isShowing()) {
            pd = ProgressDialog.show(this, "", getString(R.string.loading), true);
        }

        // The string resource supplies the manual's address, and the result is delivered as a File
        // to the listener below.
        FileLoader.with(this).load(getString(R.string.user_manual_uri))
                .fromDirectory("PDFFiles", 1)
                .asFile(new FileRequestListener<File>() {
                    @Override
                    public void onLoad(FileLoadRequest request, FileResponse<File> response) {
                        // Dismissed before rendering so the spinner does not stay up while the
                        // viewer opens the file.
                        pd.dismiss();

                        File pdfFile = response.getBody();

                        viewPDF.fromFile(pdfFile)
                            .password(null)
                            .defaultPage(lastPage)

                            .enableSwipe(true)
                            .swipeHorizontal(false)

                            .enableDoubletap(true)
                            .onPageError(new OnPageErrorListener() {
                                @Override
                                public void onPageError(int page, Throwable t) {
                                    Toast.makeText(UserManual.this, getString(R.string.open_page_error) + page, Toast.LENGTH_LONG).show();
                                }
                            })
                            .onPageChange(new OnPageChangeListener() {
                                @Override
                                public void onPageChanged(int page, int pageCount) {
                                    lastPage = page;
                                }
                            })
                            .load();
                    }

                    @Override
                    public void onError(FileLoadRequest request, Throwable t) {
                        pd.dismiss();
                        Log.d(TAG, "on PDF Error: " + t.getMessage());
                        // Concatenating with an empty string turns a null message into the text
                        // "null" instead of passing null to makeText.
                        Toast.makeText(UserManual.this, ""+ t.getMessage(), Toast.LENGTH_LONG).show();
                        // Fall back to the bundled copy of the manual
                        loadPDF();
                    }
                });
    }
}

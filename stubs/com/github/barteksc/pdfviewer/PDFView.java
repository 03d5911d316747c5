/*
 * Stand-in for the PDF viewer library, which no registry here serves. It renders nothing: it opens
 * the document, counts its pages, and shows the document's name and the page it is at as plain
 * text. Swipe, double tap and password settings are taken and have no effect.
 */
package com.github.barteksc.pdfviewer;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.github.barteksc.pdfviewer.listener.OnPageChangeListener;
import com.github.barteksc.pdfviewer.listener.OnPageErrorListener;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PDFView extends View {

    private static final Pattern PAGE = Pattern.compile("/Type\\s*/Page(?![A-Za-z])");

    private final Paint paint = new Paint();
    private String shown = "";

    public PDFView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setBackgroundColor(Color.WHITE);
        paint.setColor(Color.BLACK);
        paint.setTextSize(32);
    }

    public Configurator fromAsset(final String assetName) {
        return new Configurator(assetName, new Source() {
            @Override
            public InputStream open() throws IOException {
                return getContext().getAssets().open(assetName);
            }
        });
    }

    public Configurator fromFile(final File file) {
        return new Configurator(file.getName(), new Source() {
            @Override
            public InputStream open() throws IOException {
                return new FileInputStream(file);
            }
        });
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.drawText(shown, 32, 64, paint);
    }

    private interface Source {
        InputStream open() throws IOException;
    }

    public class Configurator {
        private final String name;
        private final Source source;
        private int defaultPage = 0;
        private OnPageErrorListener onPageErrorListener;
        private OnPageChangeListener onPageChangeListener;

        private Configurator(String name, Source source) {
            this.name = name;
            this.source = source;
        }

        public Configurator password(String password) {
            return this;
        }

        public Configurator defaultPage(int defaultPage) {
            this.defaultPage = defaultPage;
            return this;
        }

        public Configurator enableSwipe(boolean enableSwipe) {
            return this;
        }

        public Configurator swipeHorizontal(boolean swipeHorizontal) {
            return this;
        }

        public Configurator enableDoubletap(boolean enableDoubletap) {
            return this;
        }

        public Configurator onPageError(OnPageErrorListener onPageErrorListener) {
            this.onPageErrorListener = onPageErrorListener;
            return this;
        }

        public Configurator onPageChange(OnPageChangeListener onPageChangeListener) {
            this.onPageChangeListener = onPageChangeListener;
            return this;
        }

        /**
         * Opens the document at the default page, or at its last page if it has fewer.
         */
        public void load() {
            // The stub reads and counts the whole document on the calling thread and calls the
            // page change listener before load returns, whereas the library decodes in the
            // background and answers later.
            int pageCount;
            try (InputStream in = source.open()) {
                pageCount = countPages(in);
            } catch (IOException e) {
                // A document that fails to load goes to the page error listener here, while the
                // library sends load failures to its separate error listener.
                if (onPageErrorListener != null) {
                    onPageErrorListener.onPageError(defaultPage, e);
                }
                return;
            }
            int page = Math.min(defaultPage, pageCount - 1);
            shown = String.format(Locale.US, "%s, page %d of %d", name, page + 1, pageCount);
            setContentDescription(shown);
            invalidate();
            if (onPageChangeListener != null) {
                onPageChangeListener.onPageChanged(page, pageCount);
            }
        }
    }

    private static int countPages(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) {
            bytes.write(buffer, 0, n);
        }
        String document = new String(bytes.toByteArray(), StandardCharsets.ISO_8859_1);
        if (!document.startsWith("%PDF-")) {
            throw new IOException("Not a PDF document");
        }
        int pages = 0;
        // Pages are counted by matching page objects in the raw text, not by parsing the document
        // as the library does.
        for (Matcher m = PAGE.matcher(document); m.find(); ) {
            pages++;
        }
        if (pages == 0) {
            throw new IOException("The document has no pages");
        }
        return pages;
    }
}

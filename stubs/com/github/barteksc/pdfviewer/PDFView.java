package com.github.barteksc.pdfviewer;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import java.io.IOException;
import java.io.InputStream;

/**
 * Stand-in for the PDF viewer's PDFView, a renderer that is not served here. It keeps the app's
 * calls as written: it opens the asset it is given, names it as its content description and on
 * screen, and applies the zoom it is given within the zoom range set.
 */
public class PDFView extends View {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private float minZoom = 1;
    private float maxZoom = 1;
    private String document;

    public PDFView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setColor(Color.BLACK);
        paint.setTextSize(24);
        paint.setTextAlign(Paint.Align.CENTER);
    }

    public void setMinZoom(float zoom) {
        minZoom = zoom;
    }

    public void setMidZoom(float zoom) {
    }

    public void setMaxZoom(float zoom) {
        maxZoom = zoom;
    }

    /** Starts loading the named asset. */
    public Configurator a(String assetName) {
        return new Configurator(assetName);
    }

    /** Zooms to the given scale, kept within the zoom range. */
    public void a(float zoom) {
        float scale = Math.max(minZoom, Math.min(maxZoom, zoom));
        setScaleX(scale);
        setScaleY(scale);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (document != null) {
            canvas.drawText(document, getWidth() / 2f, getHeight() / 2f, paint);
        }
    }

    /** The load options; the stand-in ignores all but the asset. */
    public class Configurator {
        private final String assetName;

        Configurator(String assetName) {
            this.assetName = assetName;
        }

        public Configurator a(int page) {
            return this;
        }

        public Configurator a(String password) {
            return this;
        }

        public Configurator a(com.github.barteksc.pdfviewer.c.a scrollHandle) {
            return this;
        }

        public Configurator a(boolean option) {
            return this;
        }

        public Configurator b(boolean option) {
            return this;
        }

        public Configurator c(boolean option) {
            return this;
        }

        public Configurator d(boolean option) {
            return this;
        }

        /** Opens the asset; a missing one leaves the view empty. */
        public void a() {
            try (InputStream in = getContext().getAssets().open(assetName)) {
                document = assetName;
                setContentDescription(assetName);
            } catch (IOException e) {
                document = null;
                setContentDescription(null);
            }
            invalidate();
        }
    }
}

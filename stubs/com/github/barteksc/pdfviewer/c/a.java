package com.github.barteksc.pdfviewer.c;

/**
 * Stand-in for the PDF viewer's scroll handle type, which the app passes as null.
 */
public interface a {
}

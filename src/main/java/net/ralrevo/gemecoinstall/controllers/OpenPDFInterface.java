/*
 * Shows a PDF given its location; each implementation builds a different viewer intent.
 */
package net.ralrevo.gemecoinstall.controllers;

public interface OpenPDFInterface {
    void displayPdf(String url);
}

/*
 * Stand-in for a class of the QR code reader view library (com.dlazaro66.qrcodereaderview.a),
 * which CuratoCameraView constructs and never uses.
 */
package com.dlazaro66.qrcodereaderview;

public class a {
    public a() {
    }
}

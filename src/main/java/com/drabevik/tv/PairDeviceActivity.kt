package com.drabevik.tv

import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.google.zxing.BarcodeFormat
import com.journeyapps.barcodescanner.BarcodeEncoder

/**
 * Shows the activation link of this device as a QR code, so a second device
 * can scan it on its activation screen.
 */
class PairDeviceActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_pair_device)
        val code = Storage.get(this, "activation_code")
        // The raw code goes into the link. The text below shows it formatted by ActivationCode.
        val link = "oneapp://activate?code=$code"
        findViewById<ImageView>(R.id.qrImage)
            .setImageBitmap(BarcodeEncoder().encodeBitmap(link, BarcodeFormat.QR_CODE, 512, 512))
        findViewById<TextView>(R.id.codeText).text = ActivationCode.format(code)
        findViewById<View>(R.id.closeBtn).setOnClickListener { finish() }
    }
}

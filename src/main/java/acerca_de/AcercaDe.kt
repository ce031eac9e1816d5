/*
 * Shows the about screen. It inflates the layout, locks the orientation to user portrait, and
 * installs a Calligraphy interceptor in ViewPump so Nunito Light becomes the default font. The
 * back button closes the screen.
 */
package acerca_de

import android.content.Context
import android.content.pm.ActivityInfo
import android.os.Bundle
import android.view.View

import androidx.appcompat.app.AppCompatActivity

import io.github.inflationx.calligraphy3.CalligraphyConfig
import io.github.inflationx.calligraphy3.CalligraphyInterceptor
import io.github.inflationx.viewpump.ViewPump
import io.github.inflationx.viewpump.ViewPumpContextWrapper

import mx.honeymustard.appzounydriver.R

class AcercaDe : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_acerca_de)
        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_USER_PORTRAIT

        // The ViewPump setup is global, so it also affects activities inflated after this one.
        ViewPump.init(ViewPump.builder()
            .addInterceptor(CalligraphyInterceptor(
                CalligraphyConfig.Builder()
                    .setDefaultFontPath("font/nunito-light.ttf")
                    .setFontAttrId(R.attr.fontPath)
                    .build()))
            .build())

        findViewById<View>(R.id.imbBack).setOnClickListener {
            finish()
        }
    }

    override fun attachBaseContext(newBase: Context?) {
        // Only a non-null base context is wrapped. The wrapper routes inflation through ViewPump
        // so the font interceptor can act on views.
        newBase?.let {
            super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase))
        }
    }
}

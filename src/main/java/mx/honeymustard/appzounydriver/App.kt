/*
 * Runs in onCreate when the process starts, so this setup is in place before any activity or
 * service of the app is created.
 */
package mx.honeymustard.appzounydriver

import android.app.Application
import com.droidnet.DroidNet
import io.github.inflationx.calligraphy3.CalligraphyConfig
import io.github.inflationx.calligraphy3.CalligraphyInterceptor
import io.github.inflationx.viewpump.ViewPump
import io.paperdb.Paper

/** Prepara lo que las pantallas usan antes de abrirse: Paper, DroidNet y la fuente por defecto. */
class App : Application() {

    override fun onCreate() {
        super.onCreate()
        // Paper must be initialised before any Paper.book() call, such as the trip id that
        // ServicioNotificaciones writes.
        Paper.init(this)
        DroidNet.init(this)
        // Views inflated through ViewPump get nunito-light from the assets unless they set their
        // own fontPath attribute.
        ViewPump.init(
            ViewPump.builder()
                .addInterceptor(
                    CalligraphyInterceptor(
                        CalligraphyConfig.Builder()
                            .setDefaultFontPath("font/nunito-light.ttf")
                            .setFontAttrId(R.attr.fontPath)
                            .build()
                    )
                )
                .build()
        )
    }
}

/*
 * Sets up app-wide state when the process starts. attachBaseContext runs before onCreate and wraps
 * the base context through LocaleProvider. onCreate then stores this instance for the static
 * accessors, builds the AppInjector, pins the font scale to 1, obtains the PreferenceStorage
 * instance and installs the Logger error handler.
 */
package ru.zenrenix.taxophone

import android.content.Context
import android.content.res.Configuration
import android.view.WindowManager
import androidx.multidex.MultiDexApplication
import ru.zenrenix.taxophone.di.AppInjector
import ru.zenrenix.taxophone.provider.locale.LocaleProvider
import ru.zenrenix.taxophone.provider.logging.Logger
import ru.zenrenix.taxophone.provider.preferences.PreferenceStorage

class TaxophoneApplication : MultiDexApplication() {

    lateinit var injector: AppInjector

    companion object {
        /**
         * Set only in onCreate; calling getApplication(), getContext() or getAppContext() earlier throws
         * UninitializedPropertyAccessException.
         */
        private lateinit var application : TaxophoneApplication

        @JvmStatic
        fun getApplication() : TaxophoneApplication = application
        @JvmStatic
        fun getContext(): Context = getApplication()
        @JvmStatic
        fun getAppContext(): Context = getApplication()
    }

    // Keeps text size independent of the system font scale
    private fun applyFontScale(configuration: Configuration) {
        val fontScale = configuration.fontScale
        // Only a non-default scale is rewritten. For example, 1.3 becomes 1, so scaledDensity
        // equals density and sp values render like dp.
        if (fontScale != 1F) {
            configuration.fontScale = 1F
            val metrics = resources.displayMetrics
            val wm = getSystemService(Context.WINDOW_SERVICE) as WindowManager
            // Refills the shared metrics object from the default display before scaledDensity is
            // recomputed.
            wm.defaultDisplay.getMetrics(metrics)
            metrics.scaledDensity = configuration.fontScale * metrics.density
            this.baseContext.resources.updateConfiguration(configuration, metrics)
        }
    }

    override fun attachBaseContext(base: Context) {
        // This runs before onCreate, so resources read in onCreate come from the wrapped context.
        super.attachBaseContext(LocaleProvider.getInstance().wrapContext(base))
    }

    override fun onCreate() {
        super.onCreate()
        // Assigned first, so the static accessors work for everything that runs after this line.
        application = this
        injector = AppInjector(this)

        applyFontScale(resources.configuration)

        // The returned instance is discarded; only the call happens here.
        PreferenceStorage.inst()
        Logger.getInstance().installErrorHandler()
    }

}

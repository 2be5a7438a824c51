package splashscreen

import android.app.Activity
import android.app.Dialog
import com.caldato.ak79.R

object SplashScreen {
    /** Shows the launch screen in a full-screen dialog over the activity. */
    fun show(activity: Activity) {
        // Nothing keeps the dialog, so nothing here dismisses it later.
        Dialog(activity, android.R.style.Theme_Material_Light_NoActionBar_Fullscreen).apply {
            setContentView(R.layout.launch_screen)
            show()
        }
    }
}

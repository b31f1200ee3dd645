/*
 * Shows one PageFragment in R.id.page and passes every activity result to
 * EIQRPopupActivity.handleOnActivityResult. startNewMainActivity stores a login result as the
 * session before it opens a fresh MainActivity.
 */
package nl.brileto.designtest

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import nl.brileto.designtest.activities.EIQRPopupActivity
import nl.brileto.designtest.fragments.PageFragment
import nl.brileto.designtest.structure.AuthenticationResult

class MainActivity : AppCompatActivity() {

    inner class BigFragmentManager {
        /**
         * Null while R.id.page is empty; a fragment of another type there makes the cast throw.
         */
        val currentActive get() = supportFragmentManager.findFragmentById(R.id.page) as PageFragment?
    }

    val bigFragmentManager = BigFragmentManager()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        // A recreated activity gets its fragment back from saved state, so adding another here
        // would stack a second page.
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction().add(R.id.page, PageFragment()).commit()
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        EIQRPopupActivity.handleOnActivityResult(requestCode, resultCode, data, this)
    }

    companion object {
        fun startNewMainActivity(activity: Activity, authenticationResult: AuthenticationResult) {
            SessionManager.instance.session = authenticationResult
            // NEW_TASK together with CLEAR_TASK removes every activity of the old task, this one
            // included.
            activity.startActivity(Intent(activity, MainActivity::class.java)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK))
        }
    }
}

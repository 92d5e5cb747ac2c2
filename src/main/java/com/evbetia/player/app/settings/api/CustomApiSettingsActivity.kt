/*
 * Hosts the custom API settings screens in one container and swaps between the list fragment and
 * the edit fragment as the fragments report clicks through ApiSettingsCallback. Add and modify
 * open the editor, and modify passes the clicked list position. Save and cancel both return to a
 * fresh list fragment. Each swap uses commitNow, so the new fragment is attached before the
 * callback returns.
 */
package com.evbetia.player.app.settings.api

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.evbetia.player.app.settings.api.list.CustomApiSettingListFragment
import com.evbetia.player.app.settings.api.ui.CustomApiSettingsFragment
import com.powerportalz.android.player.R

class CustomApiSettingsActivity : AppCompatActivity(), ApiSettingsCallback {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.api_settings_activity)

        // Only on a first launch; after recreation the fragment manager restores the current
        // fragment itself.
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction()
                .replace(R.id.container, CustomApiSettingListFragment.newInstance())
                .commitNow()
        }
    }

    override fun onAddClicked() {
        supportFragmentManager.beginTransaction()
            .replace(R.id.container, CustomApiSettingsFragment.newInstance())
            .commitNow()
    }

    override fun onModifyClicked(i: Int) {
        supportFragmentManager.beginTransaction()
            .replace(R.id.container, CustomApiSettingsFragment.newInstance(i))
            .commitNow()
    }

    override fun onSaveClicked() {
        supportFragmentManager.beginTransaction()
            .replace(R.id.container, CustomApiSettingListFragment.newInstance())
            .commitNow()
    }

    override fun onCancelClicked() {
        supportFragmentManager.beginTransaction()
            .replace(R.id.container, CustomApiSettingListFragment.newInstance())
            .commitNow()
    }
}

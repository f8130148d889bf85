/*
 * A settings screen that loads values from Prefs into its views and writes them back. Switches
 * save on each toggle, while the text fields, the list style and a full re-save of every flag go
 * through saveFields. saveFields runs on pause, on up navigation and before the save, test and
 * update-check buttons act. Entitlements, built fresh from prefs each time, decide which blocks
 * are shown and which fields may be stored. applyEntitlementUi reruns after a purchase, a restore,
 * an unbind and on resume, so the screen follows the current plan. prefs must exist before any of
 * these helpers run.
 */
package ru.valtavel.app

import android.content.Intent
import android.os.Bundle
import android.widget.ArrayAdapter
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.google.android.material.tabs.TabLayout
import kotlin.concurrent.thread
import ru.valtavel.app.databinding.ActivitySettingsBinding

class SettingsActivity : AppCompatActivity() {

    /**
     * Holds every view of the layout; it is valid only after onCreate has inflated it.
     */
    private lateinit var binding: ActivitySettingsBinding
    private lateinit var prefs: Prefs
    private lateinit var billing: BillingManager

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivitySettingsBinding.inflate(layoutInflater)
        setContentView(binding.root)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        prefs = Prefs(this)
        // Shares the same Prefs instance, so a purchase result can be read back by
        // applyEntitlementUi in its callback.
        billing = BillingManager(this, prefs)

        binding.serverInput.setText(prefs.serverUrl)
        binding.loginInput.setText(prefs.login)
        binding.passwordInput.setText(prefs.password)
        binding.deviceInfoText.text =
            "Устройство: ${DeviceInfo.deviceLabel(this)}\nВерсия ${BuildConfig.VERSION_NAME} ${BuildConfig.VERSION_CODE}"
        binding.keepScreenSwitch.isChecked = prefs.keepScreenOn
        // Applies the stored keep-screen flag right away, since the switch listener only fires on
        // a later change.
        KeepScreen.apply(this, prefs.keepScreenOn)
        binding.keepScreenSwitch.setOnCheckedChangeListener { _, checked ->
            prefs.keepScreenOn = checked
            KeepScreen.apply(this, checked)
        }
        binding.cryptoSwitch.isChecked = prefs.scanWithCrypto
        binding.cryptoSwitch.setOnCheckedChangeListener { _, checked ->
            prefs.scanWithCrypto = checked
        }
        binding.interactiveSwitch.isChecked = prefs.scanInteractive
        binding.needEanSwitch.isChecked = prefs.needEan
        binding.needKizSwitch.isChecked = prefs.needKiz
        // Runs after the three initial isChecked calls so that the enabled state of the EAN and
        // KIZ switches matches the loaded interactive flag; the listeners are attached only
        // afterwards.
        syncScanFlagsUi()
        binding.interactiveSwitch.setOnCheckedChangeListener { _, checked ->
            prefs.scanInteractive = checked
            syncScanFlagsUi()
        }
        binding.needEanSwitch.setOnCheckedChangeListener { _, checked ->
            prefs.needEan = checked
        }
        binding.needKizSwitch.setOnCheckedChangeListener { _, checked ->
            prefs.needKiz = checked
        }
        // Each tab position maps to one content block: 0 shows the device block, 1 the scan block
        // and 2 the general block; the other two are hidden.
        binding.settingsTabs.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
            override fun onTabSelected(tab: TabLayout.Tab) {
                binding.tabDevice.visibility =
                    if (tab.position == 0) android.view.View.VISIBLE else android.view.View.GONE
                binding.tabScan.visibility =
                    if (tab.position == 1) android.view.View.VISIBLE else android.view.View.GONE
                binding.tabGeneral.visibility =
                    if (tab.position == 2) android.view.View.VISIBLE else android.view.View.GONE
            }

            override fun onTabReselected(tab: TabLayout.Tab) = Unit
            override fun onTabUnselected(tab: TabLayout.Tab) = Unit
        })
        val listStyles = resources.getStringArray(R.array.assignment_list_styles)
        binding.listStyleInput.setAdapter(
            ArrayAdapter(this, android.R.layout.simple_list_item_1, listStyles)
        )
        // The stored style is an index into the string array. Passing false sets the text without
        // filtering the dropdown, so the full list still shows.
        binding.listStyleInput.setText(listStyles[prefs.assignmentListStyle], false)
        // Tapping the field opens the list directly instead of waiting for typed input.
        binding.listStyleInput.setOnClickListener { binding.listStyleInput.showDropDown() }
        binding.listStyleInput.setOnItemClickListener { _, _, pos, _ ->
            prefs.assignmentListStyle = pos
        }
        // The switch shows the inverse of msAskBeforeSend. saveFields inverts it again when
        // writing back.
        binding.msAskSwitch.isChecked = !prefs.msAskBeforeSend
        binding.msRemoveSwitch.isChecked = prefs.msRemoveEnabled

        applyEntitlementUi()

        binding.btnSupport.setOnClickListener {
            startActivity(Intent(this, SupportActivity::class.java))
        }
        binding.btnPrivacy.setOnClickListener {
            ExternalLinks.open(this, Prefs.PRIVACY_URL)
        }
        binding.btnAboutApp.setOnClickListener {
            ExternalLinks.open(this, Prefs.APP_PAGE_URL)
        }

        binding.btnBuyPro.setOnClickListener {
            billing.purchasePro { applyEntitlementUi() }
        }
        binding.btnRestorePro.setOnClickListener {
            billing.restore { applyEntitlementUi() }
        }

        // Clears the stored link and refreshes the UI, which hides the ms block and this button
        // once canMsSend turns false.
        binding.btnUnbindMs.setOnClickListener {
            prefs.clearMs()
            Toast.makeText(this, "МойСклад отключён", Toast.LENGTH_SHORT).show()
            applyEntitlementUi()
        }

        binding.btnSaveSettings.setOnClickListener {
            if (!saveFields()) return@setOnClickListener
            Toast.makeText(this, "Сохранено", Toast.LENGTH_SHORT).show()
            finish()
        }
        binding.btnTest.setOnClickListener {
            if (!saveFields()) return@setOnClickListener
            if (!Entitlements(prefs).canUseUrl) {
                Toast.makeText(this, "URL доступен в тарифе Pro", Toast.LENGTH_LONG).show()
                return@setOnClickListener
            }
            if (!prefs.hasServerEndpoint()) {
                Toast.makeText(this, "Укажите URL сервера для проверки", Toast.LENGTH_LONG).show()
                return@setOnClickListener
            }
            // The button stays disabled while a ping is running, so a second tap cannot start a
            // parallel request.
            binding.btnTest.isEnabled = false
            // The ping runs on a background thread. Its result is shown through runOnUiThread,
            // because views may only be touched on the main thread.
            thread {
                val r = ApiClient.ping(prefs.serverUrl, prefs.login, prefs.password)
                runOnUiThread {
                    binding.btnTest.isEnabled = true
                    Toast.makeText(this, r.message, Toast.LENGTH_LONG).show()
                }
            }
        }

        binding.btnCheckUpdate.setOnClickListener {
            if (!saveFields()) return@setOnClickListener
            UpdateChecker.checkAsync(
                this,
                prefs.updateUrl,
                BuildConfig.VERSION_CODE,
                true
            )
            Toast.makeText(this, "Проверка обновлений…", Toast.LENGTH_SHORT).show()
        }
    }

    override fun onResume() {
        super.onResume()
        // Guards against reading prefs before onCreate has assigned it.
        if (::prefs.isInitialized) {
            applyEntitlementUi()
            KeepScreen.apply(this, prefs.keepScreenOn)
            // Lets the update checker continue any pending result now that the activity is in the
            // foreground again.
            UpdateChecker.resumePending(this)
        }
    }

    override fun onPause() {
        if (::prefs.isInitialized) saveFields()
        // Always releases the keep-screen flag when leaving, and onResume applies it again from
        // prefs.
        KeepScreen.apply(this, false)
        super.onPause()
    }

    /**
     * Rebuilds the plan text from the status label plus an optional hint line, then shows or hides
     * the buy, server, ms and update blocks. For example, a non-Pro plan with canUseUrl false
     * shows the buy button and hides the server block.
     */
    private fun applyEntitlementUi() {
        val ent = Entitlements(prefs)
        val hint = ent.checkHint()
        val sb = StringBuilder()
        sb.append("Тариф: ${ent.statusLabel()}")
        if (hint.isNotBlank()) sb.append("\n$hint")
        binding.entitlementText.text = sb.toString()

        binding.btnBuyPro.visibility =
            if (!ent.isPro) android.view.View.VISIBLE else android.view.View.GONE
        binding.btnRestorePro.visibility = android.view.View.GONE
        binding.proServerBlock.visibility =
            if (ent.canUseUrl) android.view.View.VISIBLE else android.view.View.GONE
        binding.msBlock.visibility =
            if (ent.canMsSend) android.view.View.VISIBLE else android.view.View.GONE
        binding.btnUnbindMs.visibility =
            if (ent.canMsSend) android.view.View.VISIBLE else android.view.View.GONE
        binding.updateBlock.visibility = android.view.View.VISIBLE

        binding.msDeviceText.text = "ID: ${DeviceInfo.androidId(this)}"
        // Reloads the ms switches from prefs only while that block is visible, for example after a
        // purchase has just enabled it.
        if (ent.canMsSend) {
            binding.msAskSwitch.isChecked = !prefs.msAskBeforeSend
            binding.msRemoveSwitch.isChecked = prefs.msRemoveEnabled
        }
    }

    /**
     * Server, login and password are stored only when canUseUrl is true, so fields edited under a
     * lower plan are dropped. The login and URL are trimmed, the password is kept as typed.
     */
    private fun saveFields(): Boolean {
        val ent = Entitlements(prefs)
        if (ent.canUseUrl) {
            prefs.serverUrl = binding.serverInput.text?.toString()?.trim().orEmpty()
            prefs.login = binding.loginInput.text?.toString()?.trim().orEmpty()
            prefs.password = binding.passwordInput.text?.toString() ?: ""
        }
        if (ent.canMsSend) {
            prefs.msAskBeforeSend = !binding.msAskSwitch.isChecked
            prefs.msRemoveEnabled = binding.msRemoveSwitch.isChecked
        }
        prefs.keepScreenOn = binding.keepScreenSwitch.isChecked
        prefs.scanWithCrypto = binding.cryptoSwitch.isChecked
        prefs.scanInteractive = binding.interactiveSwitch.isChecked
        prefs.needEan = binding.needEanSwitch.isChecked
        prefs.needKiz = binding.needKizSwitch.isChecked
        val listStyles = resources.getStringArray(R.array.assignment_list_styles)
        // indexOf gives -1 when the field text matches no entry, and then the previous style index
        // is kept.
        val listIdx = listStyles.indexOf(binding.listStyleInput.text?.toString().orEmpty())
        if (listIdx >= 0) prefs.assignmentListStyle = listIdx
        return true
    }

    /**
     * The EAN and KIZ switches can be edited only while interactive scanning is on. Their stored
     * values are left unchanged when the switches are disabled.
     */
    private fun syncScanFlagsUi() {
        val on = binding.interactiveSwitch.isChecked
        binding.needEanSwitch.isEnabled = on
        binding.needKizSwitch.isEnabled = on
    }

    override fun onSupportNavigateUp(): Boolean {
        // Saves before closing, because up navigation bypasses the save button.
        saveFields()
        finish()
        return true
    }
}

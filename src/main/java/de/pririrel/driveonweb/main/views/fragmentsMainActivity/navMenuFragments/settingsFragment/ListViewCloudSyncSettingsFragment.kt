/*
 * Shows the cloud sync settings screen and keeps one stored cloud folder, saved in the database
 * against the device's image and video collections, in step with the sync toggles. setView reads
 * that stored folder, binds the preference entries and starts or stops the observer service
 * through MainActivity. setListener wires the entries so that toggles write to
 * SharedPreferencesService and add cancel markers to HttpRequest. A folder is picked through
 * ShareExtensionActivity with request code 2700 and applied in chooseLocalFolder, while reset goes
 * through removeSyncFolder. setView must run before setListener, because listeners attach only to
 * entries it has already found.
 */
package de.pririrel.driveonweb.main.views.fragmentsMainActivity.navMenuFragments.settingsFragment

import android.content.Intent
import android.os.Bundle
import android.provider.MediaStore
import android.widget.Toast
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import androidx.preference.SwitchPreference
import de.pririrel.driveonweb.R
import de.pririrel.driveonweb.main.models.cloudSettings.SyncFolderItem
import de.pririrel.driveonweb.main.views.activities.MainActivity
import de.pririrel.driveonweb.main.views.activities.ShareExtensionActivity
import de.pririrel.driveonweb.services.DowApplication
import de.pririrel.driveonweb.services.database.DatabaseManager
import de.pririrel.driveonweb.services.database.SharedPreferencesService
import de.pririrel.driveonweb.services.dow.operation_services.HttpRequest
import de.pririrel.driveonweb.services.dow.operation_services.crudOperation.FolderService
import de.pririrel.driveonweb.services.dow.validator_service.OnActivityResultService
import de.pririrel.driveonweb.services.helper.MessageBox
import de.pririrel.driveonweb.utils.CLOUDSYNC_CANCELED

/**
 * Every cast of activity to MainActivity assumes this fragment is hosted there; in any other host
 * those calls throw ClassCastException.
 */
class ListViewCloudSyncSettingsFragment : PreferenceFragmentCompat() {

    /**
     * An empty name means no folder is chosen, which disables every toggle in enableConfig and
     * skips the info update in resetView.
     */
    private var synchFolderName: String = ""
    private var syncFolderId: String = ""
    var chooseFolder: Preference? = null
    /**
     * These entries stay null until setView looks them up; all uses go through safe calls, so
     * before that they do nothing.
     */
    private var sync_Photos: SwitchPreference? = null
    private var sync_Videos: SwitchPreference? = null
    private var sync_via_wifi: SwitchPreference? = null
    private var infoCloudSync: Preference? = null
    private var reset: Preference? = null


    /**
     * Clears the static reference left by an earlier folder pick, then inflates the entries from
     * cloudsync_preferences.
     */
    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        instance = null
        setPreferencesFromResource(R.xml.cloudsync_preferences, rootKey)
    }


    /**
     * On a successful path lookup for the picked cloud folder id, this cancels sync of the stored
     * folder, replaces it with the chosen one and resets the toggles to their defaults.
     */
    fun chooseLocalFolder(folderId: String){
        FolderService.getPath(folderId, {
            var localFolderId: String? = null
            val getAllSyncFolders =
                DatabaseManager.databaseManager?.getAllSyncFolders()
            // cancel the sync of the previously chosen folder
            if ((getAllSyncFolders == null) || (getAllSyncFolders.entries.isNotEmpty())) {
                // When the map is null every safe call yields null, so nothing is flagged;
                // otherwise the first entry's folder id is put on the cancel list and the
                // CLOUDSYNC_CANCELED marker is added next to it.
                localFolderId = getAllSyncFolders?.entries?.first()?.value?.syncFolderId
                if (!localFolderId.isNullOrEmpty()){
                    HttpRequest.cancelCloudSync.add(localFolderId)
                    HttpRequest.canceledRequestSet.add(CLOUDSYNC_CANCELED)
                }
            }
            // Example: picking the already stored folder "abc" puts "abc" on the cancel list in
            // the block above, and it is taken off again here.
            if(HttpRequest.cancelCloudSync.contains(folderId)){
                HttpRequest.cancelCloudSync.remove(folderId)
            }
            // The stored folder is dropped only when its id differs from folderId.
            removeSyncFolder(folderId)
            syncFolderId = folderId
            // The name and the id saved below both come from the lookup result, not from the
            // folderId argument.
            synchFolderName = it.getString("path")
            syncFolderId = it.getString("id")
            // One row per media collection, external images and external video, both tied to the
            // same cloud folder id and name.
            DatabaseManager.databaseManager?.addSyncFolderAndLocalFolder(syncFolderId, synchFolderName, MediaStore.Images.Media.getContentUri("external").toString())
            DatabaseManager.databaseManager?.addSyncFolderAndLocalFolder(syncFolderId, synchFolderName, MediaStore.Video.Media.getContentUri("external").toString())
            // setView reloads the new folder and enables the toggles; resetView then sets photos
            // on and videos and Wi-Fi-only off.
            setView()
            resetView()
        }) {
            // A failed lookup keeps the stored folder and says why.
            Toast.makeText(DowApplication.applicationContext(), it, Toast.LENGTH_LONG).show()
        }
    }

    /**
     * Writes the default toggle state to SharedPreferencesService and mirrors it on the switches.
     * The info entry is updated only when a folder is chosen, and it is then shown only if photo
     * and video sync both read back as off.
     */
    internal fun resetView() {
        SharedPreferencesService.setPhotosSync(true)
        SharedPreferencesService.setVideoSync(false)
        SharedPreferencesService.setWIFISync(false)

        sync_Photos?.isChecked = true
        sync_Videos?.isChecked = false
        sync_via_wifi?.isChecked = false
        if (synchFolderName.isNotEmpty()) {
            infoCloudSync?.isVisible =
                !SharedPreferencesService.getPhotoSync() && !SharedPreferencesService.getVideoSync()
        }
    }


    /**
     * Removes the stored folder unless its id equals folderId. Example: reset passes "", so a
     * stored "abc" is removed and the name and id fields are cleared; passing "abc" keeps it and
     * nothing more happens. An empty store and a differing id both end with
     * startObserverService(true).
     */
    internal fun removeSyncFolder(folderId: String){
        // getAllSyncFolders below needs the manager, so MainActivity creates it when it is
        // missing.
        if (DatabaseManager.databaseManager == null) {
            (activity as MainActivity).initDatabaseManager()
        }
        val getAllSyncFolders =
            DatabaseManager.databaseManager?.getAllSyncFolders()
        if ((getAllSyncFolders == null) || (getAllSyncFolders.values.isEmpty())) {
            (activity as MainActivity).startObserverService(true)
            return
        }
        val id = DatabaseManager.databaseManager?.getAllSyncFolders()?.values?.first()?.syncFolderId
        if (id != folderId){
            if (id != null) {
                DatabaseManager.databaseManager?.removeSyncFolder()
                synchFolderName = ""
                syncFolderId = ""
            }
            (activity as MainActivity).startObserverService(true)
        }
    }

    /**
     * setView runs before setListener so the entries exist when listeners are attached to them.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        (activity as MainActivity).changeTopTitle(getString(R.string.cloud_settings))
        (activity as MainActivity).hideItems()
        setView()
        setListener()
    }


    private fun setListener() {
        // Nothing is removed until the dialog is confirmed; the confirm callback then clears the
        // stored folder and rebuilds the screen with default toggles.
        reset?.onPreferenceClickListener = object : Preference.OnPreferenceClickListener {
            override fun onPreferenceClick(preference: Preference): Boolean {
                MessageBox.showDialogDeleteCloudSync(this@ListViewCloudSyncSettingsFragment,
                    getString(R.string.reset_cloudsync),
                    getString(R.string.sure_reset_cloudsync)) {
                    removeSyncFolder("")
                    setView()
                    resetView()
                }
                return true
            }
        }

        // The fragment is stored in instance before the picker is launched, and the result goes to
        // MainActivity under request code 2700.
        chooseFolder?.onPreferenceClickListener = object : Preference.OnPreferenceClickListener {
            override fun onPreferenceClick(preference: Preference): Boolean {
                val shareExtensionActivity =
                    Intent(OnActivityResultService.context, ShareExtensionActivity::class.java)
                instance = this@ListViewCloudSyncSettingsFragment
                (activity as MainActivity).startActivityForResult(
                    shareExtensionActivity,
                    2700
                )
                return true
            }
        }

        // Turning photos on adds the cancel marker and restarts the observer. Turning photos off
        // while videos are off stops the observer and shows the info entry; every other case hides
        // it. Example: photos off with videos on leaves the observer running and the entry hidden.
        sync_Photos?.onPreferenceChangeListener = object : Preference.OnPreferenceChangeListener {
            override fun onPreferenceChange(preference: Preference, newValue: Any): Boolean {
                SharedPreferencesService.setPhotosSync(newValue as Boolean)
                if(newValue == true) {
                    HttpRequest.canceledRequestSet.add(CLOUDSYNC_CANCELED)
                    (activity as MainActivity).startObserverService(true)
                }
                if (!SharedPreferencesService.getVideoSync() && newValue == false) {
                    (activity as MainActivity).stopObserverService()
                    HttpRequest.canceledRequestSet.add(CLOUDSYNC_CANCELED)
                    infoCloudSync?.isVisible =
                        !SharedPreferencesService.getPhotoSync() && !SharedPreferencesService.getVideoSync()
                } else {
                    infoCloudSync?.isVisible = false
                }
                return true
            }
        }
        // Same steps as the photo listener, with the roles of photos and videos swapped.
        sync_Videos?.onPreferenceChangeListener = object : Preference.OnPreferenceChangeListener {
            override fun onPreferenceChange(preference: Preference, newValue: Any): Boolean {
                SharedPreferencesService.setVideoSync(newValue as Boolean)
                if(newValue == true) {
                    HttpRequest.canceledRequestSet.add(CLOUDSYNC_CANCELED)
                    (activity as MainActivity).startObserverService(true)
                }
                if (!SharedPreferencesService.getPhotoSync() && newValue == false) {
                    (activity as MainActivity).stopObserverService()
                    HttpRequest.canceledRequestSet.add(CLOUDSYNC_CANCELED)
                    infoCloudSync?.isVisible =
                        !SharedPreferencesService.getPhotoSync() && !SharedPreferencesService.getVideoSync()
                } else {
                    infoCloudSync?.isVisible = false
                }
                return true
            }
        }
        // Only the Wi-Fi flag is stored here, and the observer is restarted with false rather than
        // the true the media toggles pass.
        sync_via_wifi?.onPreferenceChangeListener = object : Preference.OnPreferenceChangeListener {
            override fun onPreferenceChange(preference: Preference, newValue: Any): Boolean {
                SharedPreferencesService.setWIFISync(newValue as Boolean)
                (activity as MainActivity).startObserverService(false)
                return true
            }
        }
    }

    /**
     * Entries are looked up by their string keys on every call, so this can rerun after the
     * database changes. With no database manager it returns before enableConfig and leaves the
     * enabled state untouched.
     */
    internal fun setView() {
        chooseFolder = findPreference(getString(R.string.chosen_folder))
        sync_Photos = findPreference(getString(R.string.synch_Photos))
        sync_Videos = findPreference(getString(R.string.sync_videos))
        sync_via_wifi = findPreference(getString(R.string.synchronize_only_via_wifi))
        infoCloudSync = findPreference(getString(R.string.sync_canceled))
        // With no stored folder the info entry stays visible and is retitled to prompt for a
        // folder; with a folder its visibility follows the two media toggles.
        infoCloudSync?.isVisible = true
        reset = findPreference(getString(R.string.reset))
        val getAllSyncFolders =
            DatabaseManager.databaseManager?.getAllSyncFolders() ?: return
        if (getAllSyncFolders.isEmpty()) {
            synchFolderName = ""
            chooseFolder?.title = getString(R.string.choose_folder)
            chooseFolder?.summary = synchFolderName
            infoCloudSync?.title = getString(R.string.choose_cloudfolder)
            (activity as MainActivity).stopObserverService()
        } else {
            // Only the first stored entry is read, since chooseLocalFolder saves both media rows
            // under one cloud folder.
            val syncedFolderItem: SyncFolderItem = getAllSyncFolders.values.first()
            syncFolderId = syncedFolderItem.syncFolderId
            synchFolderName = syncedFolderItem.name
            chooseFolder?.title = getString(R.string.chosen_folder)
            chooseFolder?.summary = synchFolderName
            infoCloudSync?.isVisible =
                !SharedPreferencesService.getPhotoSync() && !SharedPreferencesService.getVideoSync()
            infoCloudSync?.title = getString(R.string.sync_canceled)
            (activity as MainActivity).startObserverService(true)
        }
        enableConfig()
    }


    /**
     * All four entries are enabled exactly when a folder name is known, and an empty name disables
     * them.
     */
    private fun enableConfig(){
        sync_Photos?.isEnabled = synchFolderName.isNotEmpty()
        sync_Videos?.isEnabled = synchFolderName.isNotEmpty()
        sync_via_wifi?.isEnabled = synchFolderName.isNotEmpty()
        reset?.isEnabled = synchFolderName.isNotEmpty()
    }


    companion object {

        /**
         * Set only by the choose-folder click and cleared in onCreatePreferences; nothing in this
         * class reads it.
         */
        var instance: ListViewCloudSyncSettingsFragment? = null
    }
}

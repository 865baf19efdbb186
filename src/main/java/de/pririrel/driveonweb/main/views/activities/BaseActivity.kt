/*
 * Shared base for the app's activities: it keeps the current fragment, routes permission and
 * activity results to it, and turns upload progress into system notifications plus an in-app
 * progress panel. Upload callbacks arrive through UploadService.ProgressInterface and go to the
 * companion methods, which act on whichever activity resumed last. The expected order is initNot,
 * then progressNot any number of times, then finishedProgress. They share NOTIFICATION_COUNTER,
 * the dowServiceActive flag and the cancel listener. Fragments report themselves through
 * saveFragment or askPermission, and that stored fragment decides back-press counts, result
 * routing and whether the panel may appear.
 */
package de.pririrel.driveonweb.main.views.activities

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.view.KeyEvent
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider

import de.pririrel.driveonweb.R
import de.pririrel.driveonweb.main.models.BaseFragment
import de.pririrel.driveonweb.main.models.BaseItem
import de.pririrel.driveonweb.main.models.imagePreview.ImageItem
import de.pririrel.driveonweb.main.views.fragmentsMainActivity.BaseMainFragment
import de.pririrel.driveonweb.main.views.fragmentsMainActivity.MultiselectFragment
import de.pririrel.driveonweb.main.views.fragmentsMainActivity.chooseFolder.ChooseFolderCopyFragment
import de.pririrel.driveonweb.main.views.fragmentsMainActivity.chooseFolder.ChooseFolderMoveFragment
import de.pririrel.driveonweb.main.views.fragmentsMainActivity.chooseFolder.mutliselect.ChooseFolderCopyMultiElementsFragment
import de.pririrel.driveonweb.main.views.fragmentsMainActivity.chooseFolder.mutliselect.ChooseFolderMoveMultiElementsFragment
import de.pririrel.driveonweb.main.views.fragmentsMainActivity.navMenuFragments.AllPublishFragment
import de.pririrel.driveonweb.main.views.fragmentsMainActivity.navMenuFragments.ExplorerFragment
import de.pririrel.driveonweb.main.views.fragmentsMainActivity.navMenuFragments.FavoritesFragment
import de.pririrel.driveonweb.main.views.fragmentsMainActivity.navMenuFragments.LastOpenedFragment
import de.pririrel.driveonweb.main.views.fragmentsMainActivity.navMenuFragments.TrashFragment
import de.pririrel.driveonweb.main.views.fragmentsMainActivity.navMenuFragments.allShareFragment.AllShareFolderFragment
import de.pririrel.driveonweb.main.views.fragmentsMainActivity.navMenuFragments.allShareFragment.AllShareFolderGroupExpandedFragment
import de.pririrel.driveonweb.main.views.fragmentsMainActivity.navMenuFragments.allShareFragment.AllShareFolderGroupedFragment
import de.pririrel.driveonweb.main.views.fragmentsMainActivity.navMenuFragments.galerieFragment.GalerieFragment
import de.pririrel.driveonweb.main.views.fragmentsMainActivity.shareOrPublishFragment.ShareFragment
import de.pririrel.driveonweb.main.views.fragmentsSharedLinkViewActivity.MultiselectSharedLinkFragment
import de.pririrel.driveonweb.services.database.SharedPreferencesService
import de.pririrel.driveonweb.services.dow.operation_services.DowServerCommunicationService
import de.pririrel.driveonweb.services.dow.operation_services.HttpRequest
import de.pririrel.driveonweb.services.dow.operation_services.crudOperation.upload.UploadService
import de.pririrel.driveonweb.services.dow.operation_services.locale.LocaleManager
import de.pririrel.driveonweb.services.dow.validator_service.AndroidPermissions
import de.pririrel.driveonweb.services.dow.validator_service.OnActivityResultService
import de.pririrel.driveonweb.services.helper.Helper
import de.pririrel.driveonweb.services.helper.MessageBox
import de.pririrel.driveonweb.utils.NOTIFICATION_COUNTER
import de.pririrel.driveonweb.utils.REQ_CLOUDSYNC

import java.io.File
import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Date

/**
 * Subclasses inherit the shared item and image lists, fragment tracking, result dispatch and
 * upload callbacks; the ProgressInterface methods near the end only forward to the companion
 * object.
 */
abstract class BaseActivity  : AppCompatActivity(), UploadService.ProgressInterface {

    // currently loaded Fragment (CurrentFragment)
    protected var fragment: BaseMainFragment? = null
    // currently loaded Fragment (CurrentFragment)
    protected var baseFragment: BaseFragment? = null

    open fun setItems(items:ArrayList<BaseItem>){
        // ItemsSafer is reached by its name, not through an instance, so every activity using
        // these default accessors reads and writes the same lists.
        ItemsSafer.items = items
    }
    open fun setImages(items:ArrayList<ImageItem>){
        ItemsSafer.images = items
    }
    open fun getItems():ArrayList<BaseItem>{
        return ItemsSafer.items
    }
    open fun getImages():ArrayList<ImageItem>{
        return ItemsSafer.images
    }
    var items: ArrayList<BaseItem>
        @JvmName("itemsGet") get() = getItems()
        @JvmName("itemsSet") set(value) = setItems(value)
    var images: ArrayList<ImageItem>
        @JvmName("imagesGet") get() = getImages()
        @JvmName("imagesSet") set(value) = setImages(value)

    override fun onResume() {
        // Set on resume so the companion callbacks, which run without an activity reference, reach
        // the activity the user currently sees.
        instance = this
        super.onResume()
    }

    override fun onDestroy() {
        // The identity check stops an older activity that is destroyed late from clearing the
        // reference to a newer one that has already resumed.
        if (instance === this)
            instance = null
        super.onDestroy()
    }

    /**
     * The factory ignores the requested class and always returns f(), so the caller must ask for
     * the same type that f builds, or the unchecked cast fails.
     */
    fun <VM : ViewModel> viewModelFactory(f: () -> VM) = object : ViewModelProvider.Factory {
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(aClass: Class<T>) = f() as T
    }


    companion object {
        var instance: BaseActivity? = null
        var httpRequestListener : HttpRequest.HttpRequestListener? = null

        /**
         * Increments the counter before posting, so each operation gets a new notification id that
         * progressNot and finishedProgress reuse.
         */
        fun initNot(initTitle: String, initContent: String, uri: Uri?, folderId: String?, foldername: String?) {
            instance?.let {it.dowServiceActive=true}
            NOTIFICATION_COUNTER += 1
            MessageBox.createNotification(NOTIFICATION_COUNTER, initTitle, initContent, uri, folderId, foldername, true)
            // The in-app panel is used only for requests keyed by folder id and name, not by uri;
            // uri-based ones get only the system notification.
            if(uri == null && !folderId.isNullOrEmpty() && !foldername.isNullOrEmpty()  && instance != null) {
                instance?.runOnUiThread {
                    instance?.showInAppNotificationView(true,initTitle,initContent,0,0)
                }
            }
        }
        fun progressNot(currentkBytes: Long, totalkBytes: Long, progressTitle: String, progressContent: String, uri: Uri?, folderId: String?, foldername: String?) {
            MessageBox.updateProgress(NOTIFICATION_COUNTER, progressTitle, totalkBytes, currentkBytes, uri, folderId, foldername, true)
            if(uri == null && !folderId.isNullOrEmpty() && !foldername.isNullOrEmpty() && instance != null) {
                instance?.runOnUiThread {
                    instance?.showInAppNotificationView(true,progressTitle,progressContent,currentkBytes,totalkBytes)
                }
            }
            // Replaced on every progress call, so a cancel shows the values from the latest update
            // and marks the request that sent it.
            httpRequestListener = object : HttpRequest.HttpRequestListener {
                override fun cancel() {
                    instance?.runOnUiThread {
                        instance?.showInAppNotificationView(false,progressTitle,progressContent,currentkBytes,totalkBytes)
                    }
                    // a canceled request is identified by its uri or else by folder id and folder name
                    if(uri != null) {
                        HttpRequest.canceledRequestSet.add(uri.toString())
                    }
                    else{
                        // Without a uri the key is the plain concatenation, e.g. folderId "12" and
                        // foldername "Docs" give "12Docs".
                        HttpRequest.canceledRequestSet.add(folderId + foldername)
                    }
                }
            }
        }
        fun finishedProgress(successTitle: String, successContent: String, uri: Uri?, folderId: String?, foldername: String?) {
            MessageBox.createNotification(NOTIFICATION_COUNTER, successTitle, successContent, uri, folderId, foldername, false)
            // Clearing the flag ends the polling thread from initInAppNotification, which then
            // hides the panel; clearViewModel reloads the visible list.
            instance?.let {it.dowServiceActive=false}
            instance?.clearViewModel()
        }

    }

    // Hides the action icons of the top bar.
    fun hideItems() {
        findViewById<ImageView>(R.id.more)?.visibility = View.GONE
        findViewById<ImageView>(R.id.add)?.visibility = View.GONE
        findViewById<ImageView>(R.id.move)?.visibility = View.GONE
        findViewById<ImageView>(R.id.copy)?.visibility = View.GONE
        findViewById<ImageView>(R.id.sort)?.visibility = View.GONE
        findViewById<TextView>(R.id.unselectAll)?.visibility = View.GONE
        findViewById<TextView>(R.id.selectAll)?.visibility = View.GONE

    }

    // *** handle back press startPublic
    // Presses back once for every fragment opened since the last main fragment
    open fun onBackpressedToMain() = getAmountOfOnBackpress { repetition ->
        for (i in 0 until repetition)
            onBackPressed()
    }

    /**
     * Calls the callback at once with the current counter value.
     */
    private fun getAmountOfOnBackpress(finished: (amountOfFragment: Int) -> Unit) {
        finished(counter)
    }

    // *** handle back press endPublic

    // *** Key Listener for back, home and all-apps keys startPublic
    @Volatile
    var dowServiceActive = false
    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        // True only when the explorer shows the folder whose id equals the stored root folder id.
        val rootFolder = getCurrentFragment(0) is ExplorerFragment && SharedPreferencesService.getRootFolderId() == (getCurrentFragment(0) as ExplorerFragment).getParentId()
        if((keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_ALL_APPS || keyCode == KeyEvent.KEYCODE_HOME) && dowServiceActive && rootFolder){
            Toast.makeText(this, getString(R.string.dow_not_finished),Toast.LENGTH_LONG).show()
            // Sends the task to the background with a warning while an upload runs on the root
            // folder, but the event still goes to super below.
            moveTaskToBack(true)
        }
        return super.onKeyDown(keyCode, event)
    }
    // *** Key Listener for back, home and all-apps keys endPublic

    open fun clearViewModel() {
        // Copied to a local val so the smart casts below hold even if the field changes meanwhile.
        val fragment = this.fragment
        if (fragment != null) {
            if (fragment is ExplorerFragment)
                fragment.getViewModel().refreshAllExplorerItems(fragment.getParentId())
            else if (fragment is FavoritesFragment)
                fragment.getViewModel().initialLoadAllFavoriteItems{
                // Favorites reload asynchronously, so the adapter is notified in the completion
                // callback; the !! assumes an adapter is attached by then.
                fragment.recyclerview.adapter!!.notifyDataSetChanged()
            }
            else if (fragment is GalerieFragment)
                fragment.getViewModel().refreshAllGallerys()
            else if (fragment is LastOpenedFragment)
                fragment.getViewModel().refreshLastOpen()
        }
    }

    override fun attachBaseContext(base: Context) {
        super.attachBaseContext(base)
        // Applies the language stored in preferences to the base context right after attaching.
        LocaleManager.setLocale(base, SharedPreferencesService.getLanguage())
    }

    //******region KEYBOARD HANDLING startPublic

    /**
     * Hides the soft keyboard for the given view.
     */
    open fun Context.hideKeyboard(view: View) {
        val inputMethodManager = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        inputMethodManager.hideSoftInputFromWindow(view.windowToken, 0)
    }

    open fun isNetworkAvailable(): Boolean = DowServerCommunicationService.isNetworkConnected

    open fun askPermission(reqCode: Int, permission: String, fragment: BaseMainFragment) {
        // Stored before the check so dowUserActionResult acts on this fragment when the result
        // arrives.
        this.fragment = fragment
        AndroidPermissions.checkAnyPermission(this, reqCode, arrayOf(permission)) {
            dowUserActionResult(reqCode)
        }
    }

    private var counter = 0

    /**
     * Main navigation fragments reset the back-press count; any other fragment adds one. E.g.
     * Explorer, then two sub-screens, gives counter 2.
     */
    open fun saveFragment(fragment: BaseMainFragment) {
        this.fragment = fragment
        if (fragment is ExplorerFragment) {    //BackpressCount when returning to main screen from Histories, Favorites or Gallery
            counter = 0
        } else if (fragment is FavoritesFragment) {
            counter = 0
        } else if (fragment is GalerieFragment) {
            counter = 0
        } else if (fragment is AllPublishFragment) {
            counter = 0
        } else if (fragment is AllShareFolderGroupedFragment) {
            counter = 0
        } else if (fragment is LastOpenedFragment) {
            counter = 0
        } else if (fragment is AllShareFolderFragment) {
            counter = 0
        } else if (fragment is AllShareFolderGroupExpandedFragment) {
            counter = 0
        } else
            counter += 1     // for every other Fragment which is loaded this counter will increase
    }

    /**
     * The argument is ignored; the result is always the fragment last stored by saveFragment or
     * askPermission.
     */
    open fun getCurrentFragment(selleVonHinted: Int): BaseMainFragment? =  fragment

    private fun getCurrentFragment() = baseFragment

    /**
     * Each call starts a thread that polls dowServiceActive every 3 seconds. The thread ends and
     * hides the panel only once the flag is false, which finishedProgress sets.
     */
    private fun initInAppNotification(){
        // Each call starts its own thread; once dowServiceActive is false, each running thread
        // hides the panel on the UI thread.
        object : Thread()
        {
            override fun run() {
                // wait until the running operation is finished
                while(dowServiceActive) {
                    Thread.sleep(3000)
                }
                runOnUiThread{ // UI thread
                    showInAppNotificationView(false)
                }
            }
        }.start()
        // Cancel hides the toggle arrow and calls the listener that progressNot installed last, if
        // there is one.
        findViewById<Button>(R.id.cancelRequestNotification).setOnClickListener {
            val notificationHider = findViewById<ImageView>(R.id.notificationHider)
            notificationHider.visibility = View.GONE
            httpRequestListener?.cancel()
        }
        findViewById<ImageView>(R.id.notificationHider).setOnClickListener {
            val notification = findViewById<ConstraintLayout>(R.id.notification)
            if(notification.visibility == View.VISIBLE)
                notification.visibility = View.GONE
            else
                notification.visibility = View.VISIBLE
            val notificationHider = it as ImageView
            // The arrow rotation tracks the panel state: 180 degrees with the rotated drawable
            // when open, 0 when closed.
            if(notificationHider.rotation == 180.0F) {
                notificationHider.rotation = 0.0F
                notificationHider.background = getDrawable(R.drawable.notificationpopup)
            }
            else {
                notificationHider.rotation = 180.0F
                notificationHider.background = getDrawable(R.drawable.notificationpopup_rotated180f)
            }
        }
    }

    @Synchronized
    fun showInAppNotificationView(show: Boolean){
        showInAppNotificationView(show,"","",0,0)
    }
    @Synchronized
    open fun showInAppNotificationView(show: Boolean, title:String, content:String, currentkBytes: Long, totalkBytes: Long){
        // Nothing is shown or hidden while a multiselect, folder chooser, trash or shared-link
        // multiselect screen is current.
        if(fragment !is MultiselectFragment && fragment !is ChooseFolderCopyFragment && fragment !is ChooseFolderMoveFragment && fragment !is ChooseFolderCopyMultiElementsFragment && fragment !is ChooseFolderMoveMultiElementsFragment && fragment !is TrashFragment && baseFragment !is MultiselectSharedLinkFragment){
            val notificationHider = findViewById<ImageView>(R.id.notificationHider)
            val notification = findViewById<ConstraintLayout>(R.id.notification)
            // Matches the arrow to the panel's current visibility before any change.
            if(notification.visibility != View.VISIBLE) {
                notificationHider.rotation = 0.0F
                notificationHider.background = getDrawable(R.drawable.notificationpopup)
            }
            else{
                notificationHider.rotation = 180.0F
                notificationHider.background = getDrawable(R.drawable.notificationpopup_rotated180f)
            }
            if(show){
                initInAppNotification()
                notificationHider.visibility = View.VISIBLE
                findViewById<View>(R.id.divider).visibility = View.VISIBLE
                findViewById<TextView>(R.id.title).text = title
                findViewById<TextView>(R.id.content).text = content
                // The bar changes only when a total is known; a total of 0 leaves its previous
                // values, and both values are cut to Int.
                if(totalkBytes != 0L) {
                    findViewById<ProgressBar>(R.id.progress).max = totalkBytes.toInt()
                    findViewById<ProgressBar>(R.id.progress).progress = currentkBytes.toInt()
                }
            }
            else{
                // Hiding closes the panel and hides its toggle and divider.
                findViewById<ConstraintLayout>(R.id.notification).visibility = View.GONE
                notificationHider.visibility = View.GONE
                findViewById<View>(R.id.divider).visibility = View.GONE
            }
        }
    }

    // *** onActivityResult startPublic
    // e.g. 'BaseFragment' for gallery - 'BaseMainFragment' for other MainFragments
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Prefers the main fragment; the base fragment is the fallback when no main fragment is
        // stored.
        val currentFragment = getCurrentFragment(0)
        if (currentFragment != null)
            OnActivityResultService.result(requestCode, resultCode, data, currentFragment)
        else{
            val baseFragment = getCurrentFragment()
            if(baseFragment == null) {
                // With no target, the error toast appears only when OnActivityResultService has a
                // context set.
                if (OnActivityResultService.context != null)
                    Toast.makeText(this, getString(R.string.error_occurred),Toast.LENGTH_LONG).show()
            }
            else
                OnActivityResultService.result(requestCode, resultCode, data, baseFragment)
        }
    }

    // *** onActivityResult endPublic
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // The spread copies the varargs array into a plain Array for the checker.
        AndroidPermissions.checkRuntimePermission(arrayOf(*permissions), grantResults) {
            dowUserActionResult(requestCode)
        }
    }

    /**
     * Maps each request code to the fragment action it unlocks; 521 applies only when the current
     * fragment is a ShareFragment, and REQ_CLOUDSYNC does nothing here.
     */
    private fun dowUserActionResult(reqCode: Int){
            when (reqCode) {
                2202 -> getCurrentFragment(0)?.openDocumentTree()
                // createImageFile is passed as a lambda, so the file is created only if openCamera
                // calls it.
                562 -> getCurrentFragment(0)?.openCamera {
                    createImageFile()
                }
                786 -> getCurrentFragment(0)?.takeVideo()
                325 -> getCurrentFragment(0)?.choosePhotoFromGallery()
                1001 -> getCurrentFragment(0)?.intentPickDocument()
                521 -> {
                    val fragment= getCurrentFragment(0)
                    if(fragment != null && fragment is ShareFragment)
                        fragment.showEmailList()
                }
                REQ_CLOUDSYNC -> {
                }
            }
    }

    /**
     * createTempFile adds random characters between prefix and suffix, giving names like
     * IMG_<timestamp>_<random>.jpg in the cache directory.
     */
    private fun createImageFile(): File {
        // Create an image file name
        val timeStamp = SimpleDateFormat("yyyyMMdd_HHmmss").format(Date())
        val storageDir = cacheDir

        return File.createTempFile(
                "IMG_${timeStamp}_", /* prefix */
                ".jpg", /* suffix */
                storageDir /* directory */
        ).apply {
            // The absolute path is stored in Helper so that later code can find the photo after
            // the camera returns.
            Helper.currentPhotoPath = absolutePath
        }
    }

    protected fun handleSendContent(intent: Intent) {
        // The intent is handed over through OnActivityResultService; ShareExtensionActivity's
        // result comes back through onActivityResult with code 1101.
        OnActivityResultService.shareExtensionFilesIntent = intent
        startActivityForResult(Intent(OnActivityResultService.context, ShareExtensionActivity::class.java), 1101)
    }




    fun changeTopTitle(string: String){
        string.also{
            val copyTo = getString(R.string.copyTo)
            // Titles with the localized copy-to text or "Step"/"Schritt" are kept whole; others
            // over 17 characters are cut, e.g. "Quarterly reports folder" becomes "Quarterly
            // reports...".
            if(it.contains(copyTo))
                setTitle(it)
            else if(it.contains("Step") || it.contains("Schritt"))
                setTitle(it)
            else if(string.length > 17) {
                val shortenedString = string.substring(0, 17) + "..."
                setTitle(shortenedString)
            }
            else
                setTitle(it)
        }
    }

    /**
     * Synchronized so upload callbacks coming from several threads run one after another on this
     * activity; each callback only forwards to the companion method.
     */
    @Synchronized
    override fun init(uploadName: String, currentFile: Int, initTitle: String, initContent: String, uri: Uri?, folderId: String?, foldername: String?) {
        initNot(initTitle, initContent, uri, folderId, foldername)
    }
    @Synchronized
    override fun progress(currentkBytes: Long, totalkBytes: Long, currentFile: Int, totalFiles: Int, progressTitle: String, progressContent: String, uri: Uri?, folderId: String?, foldername: String?) {
        progressNot(currentkBytes, totalkBytes, progressTitle, progressContent, uri, folderId, foldername)
    }
    @Synchronized
    override fun finished(successTitle: String, successContent: String, uri: Uri?, folderId: String?, foldername: String?) {
        finishedProgress(successTitle, successContent, uri, folderId, foldername)
    }




}

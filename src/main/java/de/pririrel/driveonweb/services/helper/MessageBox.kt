package de.pririrel.driveonweb.services.helper

import android.app.AlertDialog
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.Toast

import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.fragment.app.Fragment

import de.pririrel.driveonweb.R
import de.pririrel.driveonweb.main.models.BaseItem
import de.pririrel.driveonweb.main.models.favorite.FavoriteItem
import de.pririrel.driveonweb.main.models.imagePreview.ImageGalleryItem
import de.pririrel.driveonweb.main.views.activities.LoginActivity
import de.pririrel.driveonweb.main.views.activities.NotificationActivity
import de.pririrel.driveonweb.main.views.fragmentsMainActivity.BaseMainFragment
import de.pririrel.driveonweb.main.views.fragmentsMainActivity.navMenuFragments.ExplorerFragment
import de.pririrel.driveonweb.main.views.fragmentsMainActivity.navMenuFragments.FavoritesFragment
import de.pririrel.driveonweb.main.views.fragmentsMainActivity.navMenuFragments.LastOpenedFragment
import de.pririrel.driveonweb.main.views.fragmentsMainActivity.navMenuFragments.cloudSyncFolder.CloudSyncFolder
import de.pririrel.driveonweb.main.views.fragmentsMainActivity.navMenuFragments.galerieFragment.GalerieFragment
import de.pririrel.driveonweb.main.views.fragmentsShareExtension.ShareExtensionFragment
import de.pririrel.driveonweb.services.DowApplication
import de.pririrel.driveonweb.services.dow.operation_services.DowServerCommunicationService
import de.pririrel.driveonweb.services.dow.operation_services.crudOperation.FileService
import de.pririrel.driveonweb.services.dow.operation_services.crudOperation.FolderService
import de.pririrel.driveonweb.services.dow.operation_services.dowCommunicationService.FavoriteService
import de.pririrel.driveonweb.services.dow.operation_services.dowCommunicationService.GalerieService
import de.pririrel.driveonweb.utils.REQ_CLOUDSYNC

import okhttp3.Response

import org.json.JSONObject

/**
 * dialogs for ui functions, rename, move, delete etc...
 */

object MessageBox {

    lateinit var builder: NotificationCompat.Builder

    // keeps the last notification content for progress updates
    private var notificationContentBuilder = StringBuilder()


    @Synchronized
    private fun setUpNotificationBuilder(
        notificationId: Int,
        title: String,
        textForNotification: String,
        messageLinkUri: Uri?,
        tappedFolderId: String?,
        tappedFolderName: String?,
        withCancelButton: Boolean,
        existNotification: Boolean
    ) {
        // This runs on every build with the same channel id. Android then only updates the name
        // and description of the existing channel, so the channel name follows the latest title.
        createNotificationChannel(title, textForNotification)
        // A notification with the channel id
        builder = NotificationCompat.Builder(
            DowApplication.applicationContext(), REQ_CLOUDSYNC.toString()
        )
            .setSmallIcon(R.drawable.dow)
            .setContentTitle(title)
        // setOnlyAlertOnce keeps repeated notify calls for the same id, such as progress updates,
        // from sounding again. setAutoCancel removes the notification when it is tapped.
        builder.setPriority(NotificationCompat.PRIORITY_HIGH)
            .setChannelId(REQ_CLOUDSYNC.toString())
            .setStyle(
                NotificationCompat.BigTextStyle()
                    .bigText(textForNotification)
            )
            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
            .setAutoCancel(true)
            .setOnlyAlertOnce(true)
            .setDefaults(NotificationCompat.FLAG_ONLY_ALERT_ONCE)
            .setNotificationSilent()
        // A notification with a button to cancel it and the offline work
        if (withCancelButton && !tappedFolderId.isNullOrEmpty() && !tappedFolderName.isNullOrEmpty() && messageLinkUri == null) {
            // This is reached only when the cancel button is requested, both folder values are
            // non-empty and there is no message link, so a message notification never gets this
            // action.
            val dismissIntent: PendingIntent? = NotificationActivity.getDismissIntent(
                notificationId, messageLinkUri, tappedFolderId, tappedFolderName
            )
            builder.addAction(
                R.drawable.ic_cancel_black_24dp,
                DowApplication.applicationContext().getString(R.string.bt_cancel),
                dismissIntent
            )

        }

        // The tap target is set only when the notification is first created.
        if (!existNotification) {
            // A link uri takes precedence over folder data. Ids longer than 24 characters get no
            // tap target.
            if (messageLinkUri != null) {
                // A message notification, navigates to file explorer
                val fileExplorerIntent = Intent(Intent.ACTION_GET_CONTENT).apply {
                    setDataAndType(messageLinkUri, "*/*")
                    addCategory(Intent.CATEGORY_OPENABLE)
                }
                // start the file explorer to save the file
                val fileExplorPendingIntent = PendingIntent.getActivity(
                    DowApplication.applicationContext(), 2203, fileExplorerIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
                )
                builder.setContentIntent(fileExplorPendingIntent)

            } else if (tappedFolderId != null && tappedFolderName != null && tappedFolderId.length <= 24) {
                val intent = Intent(
                    DowApplication.applicationContext(),
                    LoginActivity::class.java
                )

                // The extras are keyed by the strings "1002" and "1003". The receiving activity
                // must read the same keys.
                intent.putExtra(1002.toString(), tappedFolderId)
                intent.putExtra(1003.toString(), tappedFolderName)

                // The Intent has no data and the same target class every time, and extras do not
                // make PendingIntents distinct, so the notification id is the request code: each
                // folder notification keeps its own PendingIntent and opens its own folder.
                val pendingIntentToOpenDirectory = PendingIntent.getActivity(
                    DowApplication.applicationContext(),
                    notificationId,
                    intent,
                    PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
                )
                builder.setContentIntent(pendingIntentToOpenDirectory)
            }

        }


    }

    @Synchronized
    private fun createNotificationChannel(channelName: String, channelDescription: String) {
        // Create the NotificationChannel, but only on API 26+ because
        // the NotificationChannel class is new and not in the support library
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Channel importance is fixed when the channel is first created, and later calls
            // cannot raise it. On API 26+ it governs how the notification alerts, and the
            // builder's PRIORITY_HIGH applies only below API 26.
            val importance = NotificationManager.IMPORTANCE_DEFAULT
            val channel = NotificationChannel(REQ_CLOUDSYNC.toString(), channelName, importance).apply {
                description = channelDescription
                setShowBadge(true)
            }
            // Register the channel with the system
            val notificationManager =
                DowApplication.applicationContext().getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            notificationManager.createNotificationChannel(channel)
        }
    }

    /**
     * No link, no folder and no cancel button, so this notification has no tap target and no
     * action.
     */
    @Synchronized
    fun createNotification(notificationId: Int, title: String, content: String) {
        createNotification(
            notificationId,
            title,
            content,
            null,
            null,
            null,
            false
        )
    }

    @Synchronized
    fun createNotification(
        notificationId: Int,
        title: String,
        content: String,
        uri: Uri?,
        folderId: String?,
        foldername: String?,
        showCancelButton: Boolean
    ) {
        // One text is kept for all notification ids. A createNotification for another id replaces
        // the text that later updateProgress calls show.
        notificationContentBuilder.clear().append(content)
        setUpNotificationBuilder(
            notificationId, title, content, uri, folderId, foldername,
            showCancelButton, false
        )
        // Show the notification
        val notificationManager = NotificationManagerCompat.from(DowApplication.applicationContext())
        notificationManager.notify(notificationId, builder.build())

    }

    @Synchronized
    fun updateProgress(
        notificationId: Int,
        title: String,
        total: Long,
        progress: Long, uri: Uri?,
    folderId: String?,
    foldername: String?,
    showCancelButton: Boolean
    ) {

        // Progress updates reuse the text stored by the last createNotification. If none has run
        // yet, the text is empty.
        val textForNotification = notificationContentBuilder.toString()
        // Passing true skips the content intent. The rebuilt notification replaces the earlier
        // one, so after an update it carries no tap target, only the optional cancel action.
        setUpNotificationBuilder(
            notificationId, title, textForNotification, uri, folderId, foldername,
            showCancelButton, true
        )
        // Both values are narrowed with toInt(). Counts beyond Int.MAX_VALUE wrap, e.g. a total of
        // 3,000,000,000 becomes -1,294,967,296.
        builder.setProgress(total.toInt(), progress.toInt(), false)
        // Show the notification
        val notificationManager = NotificationManagerCompat.from(DowApplication.applicationContext())
        notificationManager.notify(notificationId, builder.build())

    }

    /**
     * Alert Dialog for renaming an item
     *
     * @param listItem item that will be renamed
     * @param fragment class that will use this dialog
     * @param failure called with the error message if renaming fails
     */
    fun showDialogRename(fragment: Fragment, listItem: BaseItem, failure: (String) -> Unit) {
        val alert = AlertDialog.Builder(fragment.context)
        alert.setTitle(R.string.rename)
        // Set an EditText view to get user input
        val input = EditText(fragment.context)
        // substringAfter returns the whole name when ".." is absent, e.g. "a..b.txt" gives "b.txt"
        // and "notes.txt" stays "notes.txt".
        val splitName = listItem.name.substringAfter("..")
        input.setText(splitName)

        // to activate keyboard immediately after popup
        val imm =
            fragment.requireContext().getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0)
        // Popup
        input.requestFocus()
        when (listItem.type) {
            "folder" -> {
                input.selectAll()
            }
            else -> {
                val fileInputText = listItem.name
                // This is the index of the last dot. For "report.pdf" it is 6, so "report" is
                // selected and typing keeps the extension. A name starting with its only dot, like
                // ".env", gets an empty selection at 0.
                val filenameWithoutExtension: Int = fileInputText.lastIndexOf('.')
                if (filenameWithoutExtension != -1) {
                    input.setSelection(0, filenameWithoutExtension)
                } else {
                    input.selectAll()
                }
            }
        }
        alert.setView(input)
        var parentId = ""
        // The parent id depends on the screen. Gallery and last-opened leave it empty, and
        // favorites use the item's own id.
        val classFragmentObj: BaseMainFragment = when (fragment) {
            is ExplorerFragment -> {
                parentId = fragment.getParentId()
                fragment;
            }
            is CloudSyncFolder -> {
                parentId = fragment.getParentId()
                fragment;
            }
            is GalerieFragment -> {
                fragment;
            }
            is FavoritesFragment -> {
                parentId = listItem.id
                fragment;
            }
            is LastOpenedFragment -> {
                fragment;
            }
            else -> {
                // Any other fragment returns before the dialog is shown, so nothing appears.
                return
            }
        }

        var renameItemId = listItem.id
        if (listItem.type == "gallery") {
            // Gallery items are renamed by their folder id. The cast throws if a "gallery" item is
            // not an ImageGalleryItem.
            renameItemId = (listItem as ImageGalleryItem).folderId
        }

        // This is built before the user types. input.text is the live Editable rather than a
        // String, so the name is read only when the object is turned into text.
        val renameItemMetaData = JSONObject().apply {
            put("parentId", parentId)
            put("id", renameItemId)
            put("description", "")
            put("isParent", "false")
            put("name", input.text)
            put("timestamp", "0")
        }

        // Set positive button and a listener
        alert.setPositiveButton(
            android.R.string.yes
        ) { _, _ ->
            when (listItem.type) {
                "folder" -> FolderService.rename(
                    renameItemId,
                    renameItemMetaData,
                    {
                        classFragmentObj.refreshItems()
                        classFragmentObj.closeKeyboard()
                    },
                    {
                        // The error callback must pass a non-null message, or this throws.
                        failure(it!!)
                        classFragmentObj.closeKeyboard()
                    })
                "shortcut" -> DowServerCommunicationService.renameShortCut(
                    listItem,
                    input
                ) {
                    classFragmentObj.refreshItems()
                    classFragmentObj.closeKeyboard()
                }
                "gallery" -> {
                    GalerieService.rename(
                        renameItemId,
                        renameItemMetaData,
                        {
                            classFragmentObj.refreshItems()
                            classFragmentObj.closeKeyboard()
                        },
                        {
                            failure(it!!)
                            classFragmentObj.closeKeyboard()
                        })
                }
                "file" -> FileService.rename(
                    renameItemId,
                    renameItemMetaData,
                    {
                        classFragmentObj.refreshItems()
                        classFragmentObj.closeKeyboard()
                    },
                    {
                        failure(it!!)
                        classFragmentObj.closeKeyboard()
                    })
            }
        }
        alert.setNegativeButton(
            android.R.string.no
        ) { _, _ ->
            classFragmentObj.closeKeyboard()
            // The toast shows the system "No" string as confirmation of the cancel.
            Toast.makeText(DowApplication.applicationContext(), android.R.string.no, Toast.LENGTH_SHORT).show()
            // Canceled.
        }
        alert.show()
    }

    /**
     * Method to start an intent for copying an file or folder,
     * this method request an extension of the choise dialog for item copy
     *
     * @param listItem item which will be copied
     * @param fragment current fragment, its activity starts the navigation
     */
    fun showDialogCopy(fragment: Fragment, listItem: BaseItem) {
        // Other fragment types do nothing. The empty third argument is passed the same way for
        // every chooser.
        when (fragment) {
            is ExplorerFragment -> fragment.mainActivity.navigateToChooserCopy(
                listItem, fragment.getParentId(), ""
            )
            is LastOpenedFragment -> fragment.mainActivity.navigateFromLastOpenToChooserCopy(
                listItem, fragment.getParentId(), ""
            )
            is CloudSyncFolder -> fragment.mainActivity.navigateFromCloudSyncChooserCopy(
                listItem, fragment.getParentId(), ""
            )
        }
    }

    /**
     *  Method to start an intent for moving an file or folder,
     *  this method request an extension of the choise dialog for item move
     *
     * @param listItem selected base item
     * @param fragment current fragment
     */
    fun showDialogMove(fragment: Fragment, listItem: BaseItem) {
        when (fragment) {
            is ExplorerFragment -> fragment.mainActivity.navigateToChooserMove(
                listItem, fragment.getParentId(), ""
            )
            is LastOpenedFragment -> fragment.mainActivity.navigateFromLAstOpenToChooserMove(
                listItem, fragment.getParentId(), ""
            )
            is CloudSyncFolder -> fragment.mainActivity.navigateFromCloudSyncToChooserMove(
                listItem, fragment.getParentId(), ""
            )
        }
    }

    /**
     * Dialog with one Button
     *
     * @param title  title of alert
     * @param message message for user
     */
    fun showDialogMessage(fragment: Fragment, title: String, message: String, cop: () -> Unit) {
        val alert = AlertDialog.Builder(fragment.activity)
        alert.setTitle(title)
        alert.setMessage(message)
        // The only button sits in the negative slot and is labelled OK. Dismissing with back or a
        // tap outside does not run cop.
        alert.setNegativeButton(android.R.string.ok) { _, _ ->
            cop()
        }
        alert.show()
    }

    /**
     * Method to delete an item from cloudsync, which refers to other Fragmen
     *
     * @param message message for user
     */
    fun showDialogDeleteCloudSync(
        fragment: Fragment,
        title: String,
        message: String,
        cop: () -> Unit
    ) {
        val alert = AlertDialog.Builder(fragment.activity)
        alert.setTitle(title)
        alert.setMessage(message)
        // Yes
        alert.setPositiveButton(
            android.R.string.yes
        ) { _, _ ->
            cop()
        }
        alert.setNegativeButton(
            android.R.string.cancel
        ) { _, _ -> }
        alert.show()
    }

    /**
     * Method to delete an item from trash, which refers to other Fragmen
     *
     * @param message message for user
     */
    fun showDialogDeleteTrash(
        fragment: Fragment,
        title: String,
        message: String,
        cop: () -> Unit
    ) {
        val alert = AlertDialog.Builder(fragment.activity)
        alert.setTitle(title)
        alert.setMessage(message)
        // Yes
        alert.setPositiveButton(
            android.R.string.yes
        ) { _, _ ->
            cop()
        }
        alert.setNegativeButton(
            android.R.string.cancel
        ) { _, _ -> }
        alert.show()
    }

    /**
     * Method to determine the class
     *
     * @param fragment fragment that is checked for its class
     * @param doo what function happens when the class fits
     */
    internal fun checkFragmentType(
        fragment: Fragment,
        doo: (ExplorerFragment?, ShareExtensionFragment?) -> Unit
    ) {
        // Other fragment types never call doo. For the matched type exactly one argument is
        // non-null.
        when (fragment) {
            is ExplorerFragment -> {
                doo(fragment, null)
            }
            is ShareExtensionFragment -> {
                doo(null, fragment)
            }
        }
    }

    /**
     * Alert Dialog for creating new folder, which refers to other Fragmen
     *
     *
     * This class creates a small popup with some infos for the user.
     * Creates a dialog where the user can enter a name for a new folder.
     *
     * @param id         receives the current folder id
     * @param fragment  current fragment session
     */
    fun showCreateFolder(fragment: Fragment, id: String) {
        val alert = AlertDialog.Builder(fragment.activity)
        val input = EditText(DowApplication.applicationContext())
        input.maxLines = 1

        alert.setTitle(R.string.create_folder)
        alert.setView(input)
        checkFragmentType(fragment) { explorer: ExplorerFragment?, _: ShareExtensionFragment? -> explorer?.closeKeyboard() }

        // Yes
        alert.setPositiveButton(
            android.R.string.yes
        ) { _, _ ->
            val foldername = input.text.toString()
            // Only an empty name is rejected. A name of spaces is sent on.
            when (foldername.isEmpty()) {
                true -> {
                    checkFragmentType(fragment) { explorer, _ -> explorer?.closeKeyboard() }
                    Toast.makeText(
                        DowApplication.applicationContext(),
                        R.string.empty_folder_msg,
                        Toast.LENGTH_SHORT
                    ).show()
                }
                false -> {
                    FolderService.create(
                        id,
                        foldername,
                        {
                            checkFragmentType(fragment) { explorer, _ -> explorer?.closeKeyboard() }
                            Toast.makeText(
                                DowApplication.applicationContext(),
                                (DowApplication.applicationContext().getString(
                                    R.string.success_create,
                                    foldername
                                )),
                                Toast.LENGTH_SHORT
                            ).show()
                            // The fragment that opened the dialog reloads the folder the new
                            // folder was created in.
                            checkFragmentType(fragment) { explorer, share ->
                                explorer?.getViewModel()?.refreshAllExplorerItems(id)
                                share?.viewModel?.refreshAllExplorerItems(id)
                            }
                        },
                        {
                            checkFragmentType(fragment) { explorer, _ -> explorer?.closeKeyboard() }
                            // The service message becomes the dialog body, and the title names the
                            // folder that failed.
                            showDialogMessage(
                                fragment,
                                (DowApplication.applicationContext().getString(
                                    R.string.failed_to_create,
                                    foldername
                                )),
                                it
                            ) {}
                        })
                }
            }
        }
        alert.setNegativeButton(
            android.R.string.no
        ) { _, _ ->
            checkFragmentType(fragment) { explorer, _ -> explorer?.closeKeyboard() }
            Toast.makeText(DowApplication.applicationContext(), android.R.string.no, Toast.LENGTH_SHORT).show()
            // Canceled.
        }
        input.requestFocus()
        alert.show()

    }

    /**
     * Popup ChangePassword, which refers to other Fragmen
     *
     * shows a popup
     *
     * @param fragment         fragment where the dialog was called
     * @param currentpassword current password we will compare the user inputs
     * @param complete  execution after successful password change
     */
    fun showChangePassword(
        fragment: Fragment, currentpassword: String, complete: (String) -> Unit
    ) {
        val alert = AlertDialog.Builder(fragment.activity)
        val layout = LinearLayout(fragment.requireContext())
        layout.orientation = LinearLayout.VERTICAL
        val passwordCurrent = EditText(fragment.requireContext())
        passwordCurrent.hint = fragment.getString(R.string.old_password)
        passwordCurrent.maxLines = 1
        layout.addView(passwordCurrent)

        val passwordNew = EditText(fragment.requireContext())
        passwordNew.hint = fragment.getString(R.string.new_password)
        passwordNew.maxLines = 1
        layout.addView(passwordNew)

        val passwordNewrepeat = EditText(fragment.requireContext())
        passwordNewrepeat.hint = fragment.getString(R.string.re_enter_password)
        passwordNewrepeat.maxLines = 1
        layout.addView(passwordNewrepeat)

        alert.setTitle(R.string.change_password)
        alert.setView(layout)
        checkFragmentType(fragment) { explorer: ExplorerFragment?, _: ShareExtensionFragment? -> explorer?.closeKeyboard() }

        // Yes-Button
        alert.setPositiveButton(
            R.string.safe_changes
        ) { _, _ ->
            // if matching, the new password is passed on
            if (currentpassword == passwordCurrent.text.toString() && passwordNew.text.toString() == passwordNewrepeat.text.toString()) {

                // The new password is accepted only if it has at least 8 characters after
                // trimming, as at registration. complete receives the untrimmed text.
                if (passwordNewrepeat.text.toString().isNotEmpty() && passwordNewrepeat.text.toString().trim().length >= 8) {
                    complete(passwordNewrepeat.text.toString())
                } else {
                    Toast.makeText(
                        fragment.requireContext(), fragment.getString(R.string.failed), Toast.LENGTH_LONG
                    ).show()
                }

            } else {
                Toast.makeText(
                    fragment.requireContext(), fragment.getString(R.string.failed), Toast.LENGTH_LONG
                ).show()
            }
        }
        alert.show()
    }

    /**
     * Alert Dialog for deleting an item
     *
     *
     * This class creates a small popup with some infos for the user.
     *
     * @param type          receives the item type
     * @param name        receives the item name
     * @param fileId  receives the item id
     */
    fun showDialogDelete(fragment: Fragment, fileId: String, name: String, type: String, cop: (Response) -> Unit, cancel: (String) -> Unit) {
        val alert: AlertDialog.Builder = AlertDialog.Builder(fragment.context)
        alert.setTitle(R.string.delete)
        // Gallery pictures share the file wording and are deleted through FileService.
        if ("file" == type || "gallerypicture" == type) {
            alert.setMessage(
                fragment.getString(R.string.question_delete_file, name)
            )
        } else {
            alert.setMessage(
                fragment.getString(R.string.question_delete_folder, name)
            )
        }
        // Yes Button
        alert.setPositiveButton(
            android.R.string.yes
        ) { _, _ ->
            when {
                "file" == type || "gallerypicture" == type -> {
                    FileService.delete(fileId, {
                        cop(it)
                    }, {
                        cancel(it)
                    })
                }
                "folder" == type || "shortcut" == type -> {
                    // shortcuts pointing to this folder are removed before the folder is deleted:
                    // the shortcuts to other folders are collected and sent as the list that stays
                    FavoriteService.getFavoriteItems({
                        val listFavorites: MutableList<BaseItem> =
                            java.util.ArrayList()
                        for (i in 0 until it.length()) {
                            val favoritePoint: JSONObject =
                                it.getJSONObject(i)
                            val favoriteName = favoritePoint.getString("name")
                            val id = favoritePoint.getString("id")
                            // This type shadows the method parameter. Inside the loop it is the
                            // favorite's type.
                            val type = favoritePoint.getString("type")
                            if (type == "shortcut") {
                                val folderId = favoritePoint.getString("folderId")
                                if (fileId != folderId) {
                                    listFavorites.add(
                                        FavoriteItem(
                                            R.drawable.ic_folder_black_24dp,
                                            favoriteName,
                                            id,
                                            type,
                                            folderId
                                        )
                                    )
                                }
                            }
                        }
                        // The folder is deleted only after the favorites are removed. If fetching
                        // or removing favorites fails, the folder stays and cancel receives the
                        // error.
                        FavoriteService.removeFavorites(listFavorites, {
                            FolderService.delete(fileId, {
                                cop(it)
                            }, {
                                cancel(it)
                            })
                        },{ cancel(it.toString()) })

                    },{ cancel(it.toString()) })
                }
                "gallery" == type -> {
                    // A gallery failure shows a toast and does not call cancel.
                    GalerieService.deleteGalerie(fileId, {
                        cop(it!!)
                    }, {
                        Toast.makeText(
                            fragment.context, it, Toast.LENGTH_SHORT
                        ).show()
                    })

                }
            }
        }
        // cancel receives the literal "cancel" here, while service failures pass their own
        // message. Types other than those handled above make the yes button do nothing.
        alert.setNegativeButton(android.R.string.no) { _, _ ->
            cancel("cancel")
            Toast.makeText(DowApplication.applicationContext(), android.R.string.no, Toast.LENGTH_SHORT).show()
        }
        alert.show()
    }


}

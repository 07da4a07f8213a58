package com.jalletix.copymyapps

/**
 * Each callback hands back the AppModel together with the file location as a string.
 */
interface IOperationListener {
        fun askForPermission()
        fun onCopyComplete(appModel: AppModel, fileUri: String?)
        fun onSendMailReady(appModel: AppModel, fileUri: String?)
        fun onShareReady(appModel: AppModel, fileUri: String?)
}

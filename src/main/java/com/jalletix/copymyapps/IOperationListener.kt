/*
 * Callbacks for a permission request and for copy, mail or share results, whose file path may be
 * null.
 */
package com.jalletix.copymyapps

interface IOperationListener {
        fun askForPermission()
        fun onCopyComplete(appModel: AppModel, filePath: String?)
        fun onSendMailReady(appModel: AppModel, filePath: String?)
        fun onShareReady(appModel: AppModel, filePath: String?)
}

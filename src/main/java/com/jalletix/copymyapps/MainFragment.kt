/*
 * Lists the apps that a background collector finds, in a searchable RecyclerView with native ads
 * mixed in, and runs interstitial ads around copying, mailing and sharing an app's file. onCreate
 * starts the native ad load and creates the Handler. onViewCreated then starts the collector
 * thread and makes this fragment the adapter's listener. The collector's result is posted back to
 * the main thread, passed through mixAds with whatever native ads have arrived by then, and handed
 * to the adapter. The IOperationListener callbacks replace the interstitial's listener so that
 * closing the ad reloads it, and for mail or share also opens the chooser. bShowAds is set false
 * before a chooser starts and true again when an activity result comes back.
 */
package com.jalletix.copymyapps

import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.ResolveInfo
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.util.Log
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.widget.SearchView
import androidx.core.content.FileProvider
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdLoader
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.InterstitialAd
import com.google.android.gms.ads.formats.UnifiedNativeAd
import java.io.File

class MainFragment : Fragment(), AppsCollector.AppsCollectorListener, IOperationListener {
    /**
     * Count passed to loadAds; mixAds can only place the ads that have arrived, so a list may get
     * fewer than this.
     */
    private val NUMBER_OF_ADS = 10
    private var search: SearchView? = null
    private var mHandler: Handler? = null
    private var adLoader: AdLoader? = null
    private var mAdapter = MyAppsAdapter()
    private var collectorThread: Thread? = null
    /**
     * Request code for both choosers; onActivityResult does not check it.
     */
    private var SHARE = 8208
    private val FULL_SCREEN_AD = "ca-app-pub-0000000000000000/0000000001"
    private val dummyTestAdID = "ca-app-pub-3940256099942544/1033173712"
    private val NATIVE_AD = "ca-app-pub-0000000000000000/0000000002"
    /**
     * Default interstitial listener, reloading after each close so the next show has an ad; the
     * copy, mail and share callbacks replace it with listeners of their own.
     */
    private val adListener = object : AdListener() {
        override fun onAdClosed() {
            super.onAdClosed()
            interstitial?.loadAd(AdRequest.Builder().build())
        }
    }
    private var interstitial: InterstitialAd? = null
    /**
     * Filled asynchronously by the loader callback; mixAds reads from it at adIndex.
     */
    private val mNativeAds = ArrayList<UnifiedNativeAd>()
    /**
     * Index of the next unused native ad. It is never reset, so each ad is placed at most once,
     * and a later mixAds call only gets ads that were not used before.
     */
    var adIndex: Int = 0

    companion object {
        /**
         * Shared through the companion; cleared just before a share chooser starts and restored in
         * onActivityResult.
         */
        var bShowAds = true
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
            inflater.inflate(R.layout.main_fragment, container, false)


    private fun loadNativeAds() {
        // Ads can arrive after the app list was already mixed; those stay unused until mixAds runs
        // again.
        adLoader = AdLoader.Builder(context, NATIVE_AD).forUnifiedNativeAd { unifiedNativeAd: UnifiedNativeAd ->
            // Keep each loaded native ad so it can be mixed into the app list.
            mNativeAds.add(unifiedNativeAd)
        }.withAdListener(object : AdListener() {
            // A failed load is only logged; nothing here retries.
            override fun onAdFailedToLoad(errorCode: Int) {
                Log.e("MainActivity", "The previous native ad failed to load. Attempting to load another.")
            }
        }).build()
        adLoader?.loadAds(AdRequest.Builder().build(), NUMBER_OF_ADS)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The overlay stays visible until onAppsCollected hides it.
        val progressDialog = requireView().findViewById<RelativeLayout>(R.id.loading)
        progressDialog.visibility = View.VISIBLE
        val loadingMsg = requireView().findViewById<TextView>(R.id.loadingMsg)
        loadingMsg.text = "Searching your apps..."
        // The collector runs on a plain thread and reports back through onAppsCollected on that
        // thread.
        val collector = AppsCollector(activity, this)
        collectorThread = Thread(collector)
        collectorThread?.start()
        mAdapter.setListener(this)
        val listView = requireView().findViewById<RecyclerView>(R.id.listView)
        listView.adapter = mAdapter
        val layoutManager = LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false)
        listView.layoutManager = layoutManager

        // A new interstitial is built for each view and first loaded here; later loads come from
        // the ad listeners.
        interstitial = InterstitialAd(context)
        interstitial?.adUnitId = FULL_SCREEN_AD
        interstitial?.adListener = adListener
        val adRequest = AdRequest.Builder().build()
        interstitial?.loadAd(adRequest)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setHasOptionsMenu(true)
        loadNativeAds()
        mHandler = Handler()
    }

    // Inserts a loaded native ad before every third item, starting at the fourth.
    fun mixAds(inputList: ArrayList<Any>): ArrayList<Any> {
        val result = ArrayList<Any>()

        var i = 0
        for (e in inputList) {
            // i counts input items only, so an ad goes before the items at indexes 3, 6, 9 and so
            // on. With 7 apps and 5 ads the result is a0 a1 a2 ad0 a3 a4 a5 ad1 a6, 9 entries.
            // With no ads loaded it is a plain copy of the input.
            if (i > 2 && i % 3 == 0 && adIndex < mNativeAds.size) {
                result.add(mNativeAds[adIndex])
                adIndex++
            }
            result.add(e)
            i++
        }
        return result
    }

    override fun onAppsCollected(appList: ArrayList<AppModel>) {
        // The collector runs on collectorThread. mHandler was built in onCreate, which runs before
        // onViewCreated starts that thread, so this block runs on the main looper where the views
        // and adapter may be touched. By then the view may be gone, if the user left or rotated.
        mHandler!!.post {
            val progressDialog = view?.findViewById<RelativeLayout>(R.id.loading)
            progressDialog?.visibility = View.GONE
            // The list now holds both AppModel and UnifiedNativeAd objects, so the adapter
            // receives both types.
            mAdapter.setAppList(mixAds(appList as ArrayList<Any>))
        }
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)
        inflater.inflate(R.menu.menu_main, menu)
        val searchItem = menu.findItem(R.id.action_search)
        // Throws if the action_search item does not carry a SearchView.
        val searchView: SearchView = searchItem.actionView as SearchView
        this.search = searchView
        this.search?.setIconified(false)
        // Returning false lets the SearchView run its own close handling after the back button is
        // hidden.
        this.search?.setOnCloseListener {
            (activity as MainActivity).showHomeBackButton(false)
            false
        }
        this.search?.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
            override fun onQueryTextSubmit(query: String?): Boolean {
                return false
            }

            // Filters on every keystroke; a null query is skipped but still reported as handled.
            override fun onQueryTextChange(query: String?): Boolean {
                if (query != null) {
                    mAdapter.applyFilter(query)
                }
                return true
            }
        })
        // Collapsed right after setIconified(false), so the menu starts with search closed. The
        // focus listener below shows the back button once the user opens it.
        this.search?.onActionViewCollapsed()
        this.search?.setOnQueryTextFocusChangeListener(object : View.OnFocusChangeListener {
            override fun onFocusChange(v: View?, hasFocus: Boolean) {
                if (hasFocus) {
                    (activity as MainActivity).showHomeBackButton(true)
                }
            }
        })
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            // The home arrow closes the search and hides itself, and the event is consumed.
            android.R.id.home -> {
                search?.onActionViewCollapsed()
                (activity as MainActivity).showHomeBackButton(false)
                return true
            }
            // Rate and about fall through to the superclass result after opening the store.
            R.id.action_rate -> {
                context?.let {
                    Helper.gotoPlayStore(requireContext())
                }
            }
            R.id.action_about -> {
                context?.let {
                    Helper.gotoPlayStoreHome(requireContext())
                }
            }
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Runs for any returning activity, which puts ads back on after a chooser.
        bShowAds = true
    }

    /**
     * Does nothing unless the host is MainActivity.
     */
    override fun askForPermission() {
        if (activity is MainActivity) {
            (activity as MainActivity).checkAndAskPermission()
        }
    }

    /**
     * Toasts the path, then shows the interstitial; the new listener only reloads after close.
     */
    override fun onCopyComplete(model: AppModel, fileName: String?) {
        context?.let { Toast.makeText(it, "File copied to " + fileName, Toast.LENGTH_LONG).show() }
        interstitial?.setAdListener(object : AdListener() {
            override fun onAdClosed() {
                super.onAdClosed()
                interstitial?.loadAd(AdRequest.Builder().build())
            }
        })
        interstitial?.isLoaded
        interstitial?.show()
    }


    /**
     * If the interstitial is not ready, the mail chooser opens at once and a reload starts.
     * Otherwise the ad is shown, and the listener set below opens the chooser when the ad closes.
     */
    override fun onSendMailReady(model: AppModel, fileName: String?) {
        if (interstitial?.isLoaded == false) {
            shareViaEmail(fileName, model)
            interstitial?.loadAd(AdRequest.Builder().build())
        } else {
            interstitial?.show()
        }
        // Binds the close event to this model and file, so each close reloads an ad and opens the
        // mail chooser.
        interstitial?.setAdListener(object : AdListener() {
            override fun onAdClosed() {
                super.onAdClosed()
                interstitial?.loadAd(AdRequest.Builder().build())
                shareViaEmail(fileName, model)
            }
        })

    }

    private fun shareViaEmail(fileName: String?, model: AppModel) {
        if (fileName != null) {
            val emailIntent = Intent(Intent.ACTION_SEND, Uri.fromParts("mailto:", "developer@mail.example", null))
            emailIntent.type = "message/rfc822"
            emailIntent.putExtra(Intent.EXTRA_SUBJECT, "Find attached apk of ${model.appName}")
            emailIntent.putExtra(Intent.EXTRA_TEXT, "Please find attached file")
            emailIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            // The authority is the package name plus ".provider" and must match the app's
            // FileProvider for getUriForFile to succeed.
            val packageName = context?.packageName + ".provider"
            val file = File(fileName)
            // A missing or unreadable file gives a toast instead of a chooser.
            if (file.exists() && file.canRead()) {
                context?.let {
                    val uri = FileProvider.getUriForFile(it, packageName, file)
                    emailIntent.putExtra(Intent.EXTRA_STREAM, uri)
                    // The chosen target is not known in advance, so every activity that can handle
                    // the intent is granted read and write access to the URI.
                    val resInfoList: List<ResolveInfo>? = context?.packageManager?.queryIntentActivities(emailIntent, PackageManager.MATCH_DEFAULT_ONLY)
                    resInfoList?.forEach { resolveInfo: ResolveInfo ->
                        it.grantUriPermission(resolveInfo.activityInfo.packageName, uri, Intent.FLAG_GRANT_WRITE_URI_PERMISSION or Intent.FLAG_GRANT_READ_URI_PERMISSION)
                    }
                    // Cleared just before the chooser; onActivityResult sets it back.
                    bShowAds = false

                    startActivityForResult(Intent.createChooser(emailIntent, "Send email..."), SHARE)
                }
            } else {
                Toast.makeText(activity, "Attachment Error", Toast.LENGTH_SHORT).show()
            }
        }
    }

    override fun onShareReady(model: AppModel, fileName: String?) {
        // Same order as the mail path: share now and reload if the ad is not ready, otherwise show
        // the ad and share when it closes.
        if (interstitial?.isLoaded == false) {
            shareViaOtherApps(fileName, model)
            interstitial?.loadAd(AdRequest.Builder().build())
        } else {
            interstitial?.show()
        }
        interstitial?.setAdListener(object : AdListener() {
            override fun onAdClosed() {
                super.onAdClosed()
                interstitial?.loadAd(AdRequest.Builder().build())
                shareViaOtherApps(fileName, model)
            }
        })

    }

    private fun shareViaOtherApps(fileName: String?, model: AppModel) {
        if (fileName != null) {
            // The generic share uses a text/plain type with the file as a stream, and the same
            // grants as the mail path.
            val emailIntent = Intent(Intent.ACTION_SEND)
            emailIntent.type = "text/plain"
            emailIntent.putExtra(Intent.EXTRA_SUBJECT, "Find attached apk of ${model.appName}")
            emailIntent.putExtra(Intent.EXTRA_TEXT, "Please find attached file")
            emailIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            val file = File(fileName)
            if (file.exists() && file.canRead()) {
                context?.let {
                    val packageName = context?.packageName + ".provider"
                    val uri = FileProvider.getUriForFile(it, packageName, file)
                    emailIntent.putExtra(Intent.EXTRA_STREAM, uri)
                    val resInfoList: List<ResolveInfo>? = context?.packageManager?.queryIntentActivities(emailIntent, PackageManager.MATCH_DEFAULT_ONLY)
                    resInfoList?.forEach { resolveInfo: ResolveInfo ->
                        it.grantUriPermission(resolveInfo.activityInfo.packageName, uri, Intent.FLAG_GRANT_WRITE_URI_PERMISSION or Intent.FLAG_GRANT_READ_URI_PERMISSION)
                    }
                    bShowAds = false
                    startActivityForResult(Intent.createChooser(emailIntent, "Send apk..."), SHARE)
                }
            } else {
                Toast.makeText(activity, "Attachment Error", Toast.LENGTH_SHORT).show()
            }
        }
    }


}

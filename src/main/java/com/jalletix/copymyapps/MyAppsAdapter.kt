/*
 * Shows a scrollable list that mixes installed-app rows (AppModel) with native ad rows
 * (UnifiedNativeAd), and turns button taps on an app row into APK copies. setAppList fills two
 * lists: appList keeps the full set, and mainAppList is what is displayed; applyFilter rebuilds
 * mainAppList from appList, and sortBy reorders mainAppList in place. Binding reads mainAppList,
 * and the row type is chosen by the runtime class of each item. A tap checks storage permission,
 * copies the APK on the IO scope, then hops to the Main scope to report the path to a weakly held
 * listener. The context comes from the attached RecyclerView, so view creation and taps need the
 * adapter to be attached.
 */
package com.jalletix.copymyapps

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.graphics.drawable.Drawable
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.RatingBar
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

import com.google.android.gms.ads.formats.UnifiedNativeAd
import com.google.android.gms.ads.formats.UnifiedNativeAdView
import com.google.firebase.inappmessaging.FirebaseInAppMessaging

import java.io.File
import java.lang.ref.WeakReference
import java.util.Calendar
import java.util.Locale

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

class MyAppsAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {


    /**
     * Full, unfiltered copy of the last list given to setAppList; applyFilter always starts from
     * here, so filters do not compound.
     */
    private val appList = ArrayList<Any>()
    /**
     * Displayed list: item count, view types and binding all index into this one, never into
     * appList.
     */
    private var mainAppList = ArrayList<Any>()
    /**
     * Set in onAttachedToRecyclerView and cleared on detach; view creation and the permission
     * checks dereference it with !!, so they throw if the adapter is detached.
     */
    internal var mContext: Context? = null
    /**
     * Held weakly so the adapter does not keep the listener alive; once it is collected, copy
     * results and permission requests are silently dropped.
     */
    internal var listenerRef: WeakReference<IOperationListener>? = null

    /**
     * Both scopes use this job as their parent, so cancelling it stops pending copies and UI
     * callbacks together.
     */
    private val job = Job()
    internal val uiScope = CoroutineScope(Dispatchers.Main + job)
    internal val backgroundScope = CoroutineScope(Dispatchers.IO + job)

    /**
     * View-type ids returned by getItemViewType and matched in onCreateViewHolder.
     */
    private var ITEM_TYPE_APP: Int = 0

    private val ITEM_TYPE_ADS: Int = 1


    /**
     * Copies the items rather than keeping the caller's list, and resets any earlier filter or
     * sort.
     */
    fun setAppList(list: ArrayList<Any>) {
        mainAppList.clear()
        mainAppList.addAll(list)
        appList.clear()
        appList.addAll(mainAppList)
        notifyDataSetChanged()
    }

    fun setListener(listener: IOperationListener) {
        listenerRef = WeakReference(listener)
    }

    /**
     * Every viewType other than ITEM_TYPE_APP gets the ad layout.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        if (viewType == ITEM_TYPE_APP) {
            val view =
                LayoutInflater.from(mContext!!).inflate(R.layout.list_item, parent, false)
            return MyAppsViewHolder(view)
        } else {
            val adView =
                LayoutInflater.from(mContext!!).inflate(R.layout.item_ads, parent, false)
            return AdViewHolder(adView)
        }

    }

    override fun getItemCount(): Int {
        return mainAppList.size
    }

    /**
     * Anything that is not an AppModel is treated as an ad, and onBindViewHolder then casts it to
     * UnifiedNativeAd, so the list may hold only these two kinds.
     */
    override fun getItemViewType(position: Int): Int {
        if (mainAppList[position] is AppModel) {
            return ITEM_TYPE_APP
        }
        return ITEM_TYPE_ADS
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (getItemViewType(position) == ITEM_TYPE_APP) {
            val holder = holder as MyAppsViewHolder

            val model = mainAppList[position] as AppModel

            holder.textAppName.text = model.appName

            holder.imageView.setImageDrawable(getIconFor(mContext, model.appPackageName))

            // Sizes use integer division and truncate: 5,500,000 bytes shows "5 MB", while exactly
            // 1,048,576 bytes is not greater than the limit and shows "1024 KB". A missing file
            // has length 0 and shows "0 KB".
            val size = File(model.appPath).length()
            if (size > 1048576) {
                holder.appSize.text =
                    (size / 1048576).toString() + " MB"
            } else {
                holder.appSize.text = (size / 1024).toString() + " KB"
            }


            holder.appDate.text = model.appInstallTime

            // Listeners are set again on every bind, so a recycled holder acts on the model
            // captured here and not on an earlier row's.
            holder.btnCopy.setOnClickListener(object : View.OnClickListener {
                override fun onClick(view: View?) {
                    // Permission is checked at tap time; when it is missing, no copy starts and
                    // the listener is asked to request it.
                    if (ContextCompat.checkSelfPermission(
                            mContext!!,
                            Manifest.permission.WRITE_EXTERNAL_STORAGE
                        ) == PackageManager.PERMISSION_GRANTED) {

                        // The copy runs off the main thread. The target name joins the app name
                        // and the current millisecond count, e.g. "Notes_123456.apk", so repeated
                        // taps give distinct names.
                        backgroundScope.launch {
                            val filePath =
                                Helper.copyFile(
                                    model.appPath,
                                    model.appName + "_" + (Calendar.getInstance().timeInMillis) + ".apk"
                                )
                            // When copyFile yields null, no callback or event follows.
                            filePath?.let {
                                // Switches back to the main thread before calling the listener.
                                uiScope.launch {
                                    listenerRef?.get()?.let {
                                        it.onCopyComplete(model, filePath)
                                        // The in-app messaging event fires only when a listener
                                        // was still present to take the result.
                                        FirebaseInAppMessaging.getInstance()
                                            .triggerEvent("file_copy_complete");
                                    }
                                }
                            }
                        }
                    } else {
                        listenerRef?.get()?.askForPermission()
                    }

                }

            })

            // Same copy flow as btnCopy, but the result goes to onSendMailReady.
            holder.btnSendMail.setOnClickListener(object :View.OnClickListener{
                override fun onClick(view: View?) {
                    if (ContextCompat.checkSelfPermission(
                            mContext!!,
                            Manifest.permission.WRITE_EXTERNAL_STORAGE
                        ) == PackageManager.PERMISSION_GRANTED) {

                        backgroundScope.launch {
                            val filePath =
                                Helper.copyFile(
                                    model.appPath,
                                    model.appName + "_" + (Calendar.getInstance().timeInMillis) + ".apk"
                                )
                            filePath?.let {
                                uiScope.launch {
                                    listenerRef?.get()?.let {
                                        it.onSendMailReady(model, filePath)
                                        FirebaseInAppMessaging.getInstance()
                                            .triggerEvent("file_copy_complete");
                                    }
                                }
                            }
                        }
                    } else {
                        listenerRef?.get()?.askForPermission()
                    }

                }


            })
            // Same copy flow again, with the result going to onShareReady.
            holder.btnShare.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View) {
                    if (ContextCompat.checkSelfPermission(
                            mContext!!,
                            Manifest.permission.WRITE_EXTERNAL_STORAGE
                        ) == PackageManager.PERMISSION_GRANTED) {

                        backgroundScope.launch {
                            val filePath =
                                Helper.copyFile(
                                    model.appPath,
                                    model.appName + "_" + (Calendar.getInstance().timeInMillis) + ".apk"
                                )
                            filePath?.let {
                                uiScope.launch {
                                    listenerRef?.get()?.let {
                                        it.onShareReady(model, filePath)
                                        FirebaseInAppMessaging.getInstance()
                                            .triggerEvent("file_copy_complete");
                                    }
                                }
                            }
                        }
                    } else {
                        listenerRef?.get()?.askForPermission()
                    }
                }
            })
        } else {
            // This cast relies on getItemViewType having put every non-AppModel item on this
            // branch.
            val nativeAd = mainAppList[position] as UnifiedNativeAd
            val adView = (holder as AdViewHolder).adView
            populateNativeAdView(nativeAd, adView)
        }

    }

    /**
     * Takes the context from the RecyclerView so that views can be inflated and permissions
     * checked.
     */
    override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
        super.onAttachedToRecyclerView(recyclerView)

        mContext = recyclerView.context
    }

    /**
     * Drops the context so the adapter no longer holds the RecyclerView's context after detach.
     */
    override fun onDetachedFromRecyclerView(recyclerView: RecyclerView) {
        mContext = null

        super.onDetachedFromRecyclerView(recyclerView)
    }


    /**
     * A null query leaves the list unchanged. Matching is case-insensitive through upper-casing in
     * the default locale, so "map" matches "Maps". An empty query matches every app, but only
     * AppModel items pass, so ad rows vanish while any filter is applied.
     */
    fun applyFilter(query: String?) {
        if (query != null) {
            mainAppList.clear()
            mainAppList.addAll(appList.filter { item ->
                item is AppModel && (item.appName.uppercase(Locale.getDefault())
                    .contains(query.uppercase(Locale.getDefault())))
            })
            notifyDataSetChanged()
        }
    }

    /**
     * by selects the key: 0 is name, 1 is install time, 2 is size; any other value leaves the
     * order unchanged but still refreshes. Sorting works on the currently displayed list, so a
     * filtered view stays filtered, and descending is the reversed ascending order. appList is
     * left unsorted, so the next applyFilter returns to the original order.
     */
    fun sortBy(by: Int, ascending: Boolean) {

        when (by) {
            0 -> {
                if (ascending) {
                    val tempList = mainAppList.sortedWith(CompareAppsByName);
                    mainAppList.clear()
                    mainAppList.addAll(tempList)
                    Log.e("", "");
                } else {
                    val tempList = mainAppList.sortedWith(CompareAppsByName).reversed();
                    mainAppList.clear()
                    mainAppList.addAll(tempList)
                    Log.e("", "")
                }
            }
            1 -> {
                if (ascending) {
                    val tempList = mainAppList.sortedWith(CompareAppsByInstallTime);
                    mainAppList.clear()
                    mainAppList.addAll(tempList)
                    Log.e("", "");
                } else {
                    val tempList = mainAppList.sortedWith(CompareAppsByInstallTime).reversed();
                    mainAppList.clear()
                    mainAppList.addAll(tempList)
                    Log.e("", "")
                }
            }
            2 -> {
                if (ascending) {
                    val tempList = mainAppList.sortedWith(CompareAppsBySize);
                    mainAppList.clear()
                    mainAppList.addAll(tempList)
                    Log.e("", "");
                } else {
                    val tempList = mainAppList.sortedWith(CompareAppsBySize).reversed();
                    mainAppList.clear()
                    mainAppList.addAll(tempList)
                    Log.e("", "")
                }
            }

        }
        notifyDataSetChanged()
    }


    /**
     * Members here are shared by every adapter instance, including the icon cache.
     */
    companion object {
        /**
         * Looks up each child view once per holder, so binding does not search the view tree
         * again.
         */
        class MyAppsViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            val imageView: ImageView = itemView.findViewById(R.id.imageView)
            val btnCopy: Button = itemView.findViewById(R.id.btnCopy)
            val btnShare: Button = itemView.findViewById(R.id.btnShare)
            val btnSendMail: Button = itemView.findViewById(R.id.btnSendMail)
            val textAppName: TextView = itemView.findViewById(R.id.textAppName)
            val appDate: TextView = itemView.findViewById(R.id.appDate)
            val appSize: TextView = itemView.findViewById(R.id.appSize)
        }

        /**
         * Icon cache keyed by package name; nothing in this adapter removes entries.
         */
        private val iconMap = hashMapOf<String, Drawable>()

        /**
         * A cache hit returns without touching the context. A miss needs a non-null context,
         * otherwise !! throws. An unknown package returns null and is not cached, so the lookup is
         * tried again on the next bind.
         */
        fun getIconFor(context: Context?, packageId: String): Drawable? {
            var iconDrawable = iconMap[packageId];
            if (iconDrawable == null) {
                val pm = context!!.packageManager
                try {
                    iconDrawable = pm.getApplicationIcon(packageId)
                    iconMap[packageId] = iconDrawable
                } catch (e: PackageManager.NameNotFoundException) {
                    e.printStackTrace()
                }

            }
            return iconDrawable
        }
    }

    /**
     * Each optional asset is hidden with INVISIBLE when it is null, which keeps its layout space,
     * and is shown and filled otherwise. The casts assume the item_ads layout uses those widget
     * types.
     */
    private fun populateNativeAdView(nativeAd: UnifiedNativeAd, adView: UnifiedNativeAdView) {
        (adView.headlineView as TextView).text = nativeAd.headline
        (adView.bodyView as TextView).text = nativeAd.body
        (adView.callToActionView as Button).text = nativeAd.callToAction

        val icon = nativeAd.icon

        if (icon == null) {
            adView.iconView.visibility = View.INVISIBLE
        } else {
            (adView.iconView as ImageView).setImageDrawable(icon.drawable)
            adView.iconView.visibility = View.VISIBLE
        }

        if (nativeAd.price == null) {
            adView.priceView.visibility = View.INVISIBLE
        } else {
            adView.priceView.visibility = View.VISIBLE
            (adView.priceView as TextView).text = nativeAd.price
        }

        if (nativeAd.store == null) {
            adView.storeView.visibility = View.INVISIBLE
        } else {
            adView.storeView.visibility = View.VISIBLE
            (adView.storeView as TextView).text = nativeAd.store
        }

        if (nativeAd.starRating == null) {
            adView.starRatingView.visibility = View.INVISIBLE
        } else {
            (adView.starRatingView as RatingBar).rating = nativeAd.starRating!!.toFloat()
            adView.starRatingView.visibility = View.VISIBLE
        }

        if (nativeAd.advertiser == null) {
            adView.advertiserView.visibility = View.INVISIBLE
        } else {
            (adView.advertiserView as TextView).text = nativeAd.advertiser
            adView.advertiserView.visibility = View.VISIBLE
        }

        // Hands the populated view over to the Mobile Ads SDK.
        adView.setNativeAd(nativeAd)
    }
}

/*
 * Shows a three-page swipeable welcome carousel of images with caption text and tappable page
 * dots, or sends a returning signed-in user straight to the home screen. onCreate picks the route,
 * records a guide view event, fills the page data and only then attaches the adapter and
 * page-change callback to the ViewPager2. The adapter reads mBitmapList and indicatorText by
 * position, so both must be filled before it binds. The callback reports each page's first view
 * once, using the tag of a placeholder View in mPageTagHolders as a sent marker.
 */
package com.group.organizer.activity

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2

import com.group.organizer.R
import com.group.organizer.manager.SpManager
import com.group.organizer.manager.StatsManager
import com.group.organizer.sp.AppSp

class GuidePageActivity : SignInActivity() {
    /**
     * The page count comes from this array: initData adds one bitmap and one holder per id, and
     * getItemCount returns the bitmap count.
     */
    private var mImgIds = intArrayOf(R.mipmap.img_guide_1, R.mipmap.img_guide_2, R.mipmap.img_guide_3)
    /**
     * These views are never attached to a layout; only their tag is used, and null means the page
     * has not been reported yet.
     */
    private val mPageTagHolders = ArrayList<View>()
    private val mBitmapList = ArrayList<Bitmap>()
    private lateinit var indicatorText: Array<String>
    private lateinit var mContext : Context

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // a returning signed-in user goes straight to the home screen
        if (!SpManager.getFirst(this) && SpManager.getUserId(this).isNotEmpty()) {
            startActivity(Intent(this, HomeActivity::class.java))
            finish()
            return
        }
        setContentView(R.layout.activity_guide_page)
        mContext = this

        //欢迎页埋点
        var map = HashMap<String, String>();
        // The flag defaults to true, so the first launch sends first=true and stores false; every
        // later launch sends first=false under the same event name.
        val guidePvFirst = AppSp.get(this, "statistic.sp", "guidePvFirst", true)
        if (guidePvFirst) {
            AppSp.put(this, "statistic.sp", "guidePvFirst", false)
            map["first"] = "true"
            StatsManager.sendEvent(this, "guide_pv", map)
        } else {
            map["first"] = "false"
            StatsManager.sendEvent(this, "guide_pv", map)
        }

        initViews()
        // This is loaded before the adapter is set because onBindViewHolder indexes it by
        // position, so the array needs at least as many entries as there are images.
        indicatorText = resources.getStringArray(R.array.indicator_text)
        initData()

        findViewById<ViewPager2>(R.id.viewPager2).apply {
            this.registerOnPageChangeCallback(MyOnPageChangeCallback())
            this.adapter = MyAdapter()
        }

//        进入欢迎页第一页埋点
        map = HashMap()
        map["page"] = "first"
        StatsManager.sendEvent(this, "guide_pv", map)
        // Marking page 0 here means a later onPageSelected(0) will not send the first-page event
        // again, since it was already sent just above.
        mPageTagHolders[0].tag = "0"
    }

    private fun initData() {
        for (i in mImgIds.indices) {
            val view = View(this)
            mPageTagHolders.add(view)
            // Every image is decoded up front, and all the bitmaps stay in memory for the life of
            // the activity.
            val bitmap = BitmapFactory.decodeResource(resources, mImgIds[i])
            mBitmapList.add(bitmap)
        }
    }

    override fun onDestroy() {
        super.onDestroy()
    }

    // ViewHolder  RecyclerView复用机制
    inner class MyAdapter : RecyclerView.Adapter<MyAdapter.ViewHolder>() {

        inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            val imageView: ImageView = itemView.findViewById(R.id.imageView)
            val textView: TextView = itemView.findViewById(R.id.textView)
            val view1: View = itemView.findViewById(R.id.view1)
            val view2: View = itemView.findViewById(R.id.view2)
            val view3: View = itemView.findViewById(R.id.view3)
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            return ViewHolder(
                    LayoutInflater.from(mContext).inflate(R.layout.item_guide, parent, false)
            )
        }

        override fun getItemCount(): Int {
            return mBitmapList.size
        }

        /**
         * The when covers positions 0 to 2 only; a fourth page would keep whatever dot selection
         * the recycled holder last had.
         */
        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            holder.imageView.setImageBitmap(mBitmapList[position])
            holder.textView.text = indicatorText[position]
            when (position) {
                0 -> { // 第一个页面
                    holder.view1.isSelected = true
                    holder.view2.isSelected = false
                    holder.view3.isSelected = false
                }
                1 -> { // 第二个页面
                    holder.view1.isSelected = false
                    holder.view2.isSelected = true
                    holder.view3.isSelected = false
                }
                2 -> { // 第三个页面
                    holder.view1.isSelected = false
                    holder.view2.isSelected = false
                    holder.view3.isSelected = true
                }
            }

            // Each dot jumps the pager to its own page. The listeners are set again on every bind,
            // so a recycled holder never keeps stale ones.
            holder.view1.setOnClickListener {
                findViewById<ViewPager2>(R.id.viewPager2).currentItem = 0
            }
            holder.view2.setOnClickListener {
                findViewById<ViewPager2>(R.id.viewPager2).currentItem = 1
            }
            holder.view3.setOnClickListener {
                findViewById<ViewPager2>(R.id.viewPager2).currentItem = 2
            }
        }
    }

    inner class MyOnPageChangeCallback : ViewPager2.OnPageChangeCallback() {
        override fun onPageScrolled(
                position: Int,
                positionOffset: Float,
                positionOffsetPixels: Int
        ) {
        }

        /**
         * Adding a page also needs a case here, and its mPageTagHolders entry, for it to be reported.
         */
        override fun onPageSelected(position: Int) {
            val map = HashMap<String, String>();
            // For example, the first swipe to page 1 sends page=second and sets the tag to "1";
            // swiping back to page 1 later sends nothing.
            when (position) {
                0 -> { // 第一个页面
                    if (mPageTagHolders[0].tag == null) {
                        map["page"] = "first"
                        StatsManager.sendEvent(mContext, "guide_pv", map)
                        mPageTagHolders[0].tag = "0"
                    }
                }
                1 -> { // 第二个页面
                    if (mPageTagHolders[1].tag == null) {
                        map["page"] = "second"
                        StatsManager.sendEvent(mContext, "guide_pv", map)
                        mPageTagHolders[1].tag = "1"
                    }
                }
                2 -> { // 第三个页面
                    if (mPageTagHolders[2].tag == null) {
                        map["page"] = "third"
                        StatsManager.sendEvent(mContext, "guide_pv", map)
                        mPageTagHolders[2].tag = "2"
                    }
                }
            }
        }

        override fun onPageScrollStateChanged(state: Int) {
        }
    }

}

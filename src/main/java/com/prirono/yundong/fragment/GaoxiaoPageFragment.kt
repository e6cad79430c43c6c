/*
 * Shows videos from HttpUtil.getVideo(10) in a two-column staggered grid. It loads a first batch
 * when the view is created, appends another batch when scrolling stops near the end, and replaces
 * the list on pull-to-refresh. All three paths share the videoIsLoading flag: each checks and sets
 * it on a background coroutine, then clears it on the main thread after applying the result or
 * showing a toast. Tapping an item opens VideoActivity with that item's position.
 */
package com.prirono.yundong.fragment

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.StaggeredGridLayoutManager
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.prirono.yundong.R
import com.prirono.yundong.VideoActivity
import com.prirono.yundong.adapter.MyGaoxiaoItemRecyclerViewAdapter
import com.prirono.yundong.data.Video
import com.prirono.yundong.util.HttpUtil
import com.zyyoona7.extensions.isNetworkConnected
import com.zyyoona7.extensions.toast
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import org.jetbrains.anko.alert
import org.jetbrains.anko.find

class GaoxiaoPageFragment : Fragment() {
    companion object {
        /**
         * These companion fields are shared by every instance, so the most recently created view
         * overwrites them.
         */
        var mGaoxiaoAdapter: MyGaoxiaoItemRecyclerViewAdapter? = null
        var mGaoxiaoRecyclerView: RecyclerView? = null
    }
    private var mColumnCount = 2
    private var mListener: OnListFragmentInteractionListener? = null
    /**
     * A batch is skipped if this is already true; only the main-thread result handlers set it back
     * to false.
     */
    var videoIsLoading = false
    /**
     * Set in onAttach; before that, the alert and toasts are silently skipped through the safe
     * calls.
     */
    var mContext: Context? = null

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.fragment_item_list, container, false)

        // Set the adapter
        with(view.find<RecyclerView>(R.id.index_video_list)) {
            // This only warns the user; the request below is still made without a connection and
            // then reports its own failure.
            if (!isNetworkConnected()) {
                mContext?.let { it.alert("网络异常，请检查").show() }
            }
            layoutManager = StaggeredGridLayoutManager(mColumnCount, StaggeredGridLayoutManager.VERTICAL)
            // onAttach runs before onCreateView, so the listener is normally present; without it,
            // the companion adapter keeps whatever value it already had.
            mListener?.let {
                // 初始化adapter
                mGaoxiaoAdapter = MyGaoxiaoItemRecyclerViewAdapter(ArrayList(), it)
            }
            GlobalScope.launch {
                if(videoIsLoading) {
                    return@launch
                }
                videoIsLoading = true
                // A null result is treated as a network failure. A non-null result counts as
                // success only when code is 1; otherwise its msg is toasted.
                val list = HttpUtil.getVideo(10)
                if(list == null) {
                    launch(Dispatchers.Main) {
                        mContext?.toast("无法获取数据，请检查网络")
                        videoIsLoading = false
                    }
                } else {
                    GlobalScope.launch(Dispatchers.Main) {
                        if (list.code == 1) {
                            // The first batch is appended to the adapter's empty list.
                            mGaoxiaoAdapter?.addItem(list.data)
                        } else {
                            mContext?.toast(list.msg)
                        }
                        videoIsLoading = false
                    }
                }
            }

            // Uses the companion adapter built above, so a reused fragment view shares the same
            // item list.
            adapter = mGaoxiaoAdapter
            this.addOnScrollListener(object : RecyclerView.OnScrollListener() {
                override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                    val layoutManager = recyclerView.layoutManager as StaggeredGridLayoutManager?
                    val totalItemCount = recyclerView.adapter!!.itemCount
                    // A staggered grid reports one last-visible position per span, and the largest
                    // is taken. max() returns null for an empty array, which becomes 0. Example:
                    // spans report 17 and 18 with 20 items, so 18 >= 20 - 5 and a load starts once
                    // scrolling is idle.
                    val lastVisibleItem = layoutManager!!.findLastVisibleItemPositions(IntArray(layoutManager.spanCount)).max() ?: 0
                    val visibleItemCount = recyclerView.childCount

                    // 判断是否滚动到底部
                    if (newState == RecyclerView.SCROLL_STATE_IDLE && lastVisibleItem >= totalItemCount - 5 && visibleItemCount > 0) {
                        //加载更多功能的代码
                        GlobalScope.launch {
                            if(videoIsLoading) {
                                return@launch
                            }
                            videoIsLoading = true
                            // Same request and result handling as the first load, but it is
                            // triggered only near the end of the list.
                            val list = HttpUtil.getVideo(10)
                            if(list == null) {
                                launch(Dispatchers.Main) {
                                    mContext?.toast("无法获取数据，请检查网络")
                                    videoIsLoading = false
                                }
                            } else {
                                GlobalScope.launch(Dispatchers.Main) {
                                    if (list.code == 1) {
                                        mGaoxiaoAdapter?.addItem(list.data)
                                    } else {
                                        mContext?.toast(list.msg)
                                    }
                                    videoIsLoading = false
                                }
                            }
                        }
                    }

                }
            })

            mGaoxiaoRecyclerView = this
        }

        val refreshLayout = view.find<SwipeRefreshLayout>(R.id.refreshLayout)
        // 设置刷新时动画的颜色
        refreshLayout.setColorSchemeColors(Color.RED, Color.YELLOW)
        refreshLayout.setOnRefreshListener {
            GlobalScope.launch {
                if(videoIsLoading) {
                    // The spinner must be stopped even when the refresh is skipped, otherwise it
                    // keeps spinning with no request running.
                    launch(Dispatchers.Main) { refreshLayout.isRefreshing = false }
                    return@launch
                }
                videoIsLoading = true
                val list = HttpUtil.getVideo(10)
                if(list == null) {
                    launch(Dispatchers.Main) {
                        mContext?.toast("无法获取数据，请检查网络")
                        videoIsLoading = false
                        refreshLayout.isRefreshing = false
                    }
                } else {
                    GlobalScope.launch(Dispatchers.Main) {
                        if (list.code == 1) {
                            // Refresh replaces the whole list instead of appending, so earlier
                            // pages are dropped.
                            mGaoxiaoAdapter?.setItems(list.data.toMutableList())
                        } else {
                            mContext?.toast(list.msg)
                        }
                        // The spinner is cleared on every reply path, including the error toast
                        // branch.
                        refreshLayout.isRefreshing = false
                        videoIsLoading = false
                    }
                }
            }
        }
        return view
    }

    override fun onAttach(context: Context?) {
        super.onAttach(context)
        mContext = context
        // The listener keeps the attach context for starting VideoActivity and is released in
        // onDetach.
        mListener = MainFragmentListener(context)
    }

    override fun onDetach() {
        super.onDetach()
        mListener = null
    }

    interface OnListFragmentInteractionListener {
        fun onListFragmentInteraction(item: Video)
    }

    inner class MainFragmentListener(private val mContext: Context?) : OnListFragmentInteractionListener {
        override fun onListFragmentInteraction(item: Video) {
            val intent = Intent(mContext, VideoActivity::class.java)
            // The position comes from indexOf on the adapter's current items, so it depends on
            // Video equality; an item not found gives -1.
            val position = mGaoxiaoAdapter!!.items.indexOf(item)
            val bundle = Bundle()
            bundle.putInt("position", position)
            // VideoActivity receives this fixed type value next to the position.
            bundle.putInt("type", 10)
            intent.putExtras(bundle)
            startActivity(intent)
        }
    }
}

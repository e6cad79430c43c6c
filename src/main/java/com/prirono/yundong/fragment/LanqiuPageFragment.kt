/*
 * Shows a two-column staggered grid of videos from HttpUtil.getVideo. It fills the grid once when
 * the view is created, appends a page when scrolling stops near the end, and replaces the whole
 * list on pull-to-refresh. All three loads share the videoIsLoading flag and the companion
 * adapter. Network calls run in GlobalScope, and the results are applied on the main dispatcher. A
 * tapped item opens VideoActivity with its list position and the same type value used for
 * fetching.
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
import com.prirono.yundong.adapter.MyLanqiuItemRecyclerViewAdapter
import com.prirono.yundong.data.Video
import com.prirono.yundong.util.HttpUtil
import com.zyyoona7.extensions.isNetworkConnected
import com.zyyoona7.extensions.toast
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import org.jetbrains.anko.alert

/**
 * A fragment representing a list of videos.
 */
class LanqiuPageFragment : Fragment() {

    /**
     * Number of spans passed to the StaggeredGridLayoutManager.
     */
    private var mColumnCount = 2
    private var mListener: OnListFragmentInteractionListener? = null
    private var mContext: Context? = null
    /**
     * Busy flag shared by all three loads. It is set on a background coroutine and cleared on the
     * main thread after the result is handled, so a load that starts while another is running
     * returns without a request.
     */
    private var videoIsLoading = false

    override fun onCreateView(
            inflater: LayoutInflater, container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.fragment_item_list, container, false)
        val recyclerView = view.findViewById<RecyclerView>(R.id.index_video_list)

        with(recyclerView) {
            // Only shows an alert; the initial request below is still launched.
            if (!isNetworkConnected) {
                mContext?.alert("网络异常，请检查")?.show()
            }

            layoutManager =
                StaggeredGridLayoutManager(mColumnCount, StaggeredGridLayoutManager.VERTICAL)
            // onAttach runs before onCreateView and sets mListener, so a fresh adapter is normally
            // built here. If mListener were null, the companion adapter would keep its previous
            // value.
            if (mListener != null) {
                mLanqiuAdapter = MyLanqiuItemRecyclerViewAdapter(arrayListOf(), mListener)
            }

            // Initial load. A null result shows a network toast. A result with code 1 appends
            // r.data, and any other code shows r.msg. The flag is cleared in all three cases.
            GlobalScope.launch {
                if (videoIsLoading) return@launch
                videoIsLoading = true

                val type = 8

                val r = HttpUtil.getVideo(type)
                if (r == null) {
                    // This child coroutine overrides the inherited background dispatcher so the
                    // toast and flag reset happen on the main thread.
                    launch (Dispatchers.Main){
                        mContext?.toast("无法获取数据，请检查网络")
                        videoIsLoading = false
                    }
                } else {
                    GlobalScope.launch(Dispatchers.Main) {
                        if (r.code == 1) {
                            mLanqiuAdapter?.addItem(r.data)
                        } else {
                            mContext?.toast(r.msg)
                        }
                        videoIsLoading = false
                    }
                }
            }

            // This attaches the same adapter instance that the coroutines above add items to.
            adapter = mLanqiuAdapter
            addOnScrollListener(object : RecyclerView.OnScrollListener() {
                override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                    val layoutManager =
                        recyclerView.layoutManager as StaggeredGridLayoutManager
                    val totalItemCount = recyclerView.adapter!!.itemCount

                    val lastVisibleItemPositions =
                        layoutManager.findLastVisibleItemPositions(IntArray(layoutManager.spanCount))
                    val visibleItemCount = recyclerView.childCount
                    // The list is more than one column wide, so the last visible position is the
                    // highest across the spans, not the last span's value.
                    val lastVisibleItemPosition = lastVisibleItemPositions.maxOrNull() ?: 0

                    // Load the next page once the list is idle near its end
                    if (newState == RecyclerView.SCROLL_STATE_IDLE
                        && (lastVisibleItemPosition >= totalItemCount - 5)
                        && visibleItemCount > 0
                    ) {
                        // Paging load with the same flow as the initial load. Its results are
                        // appended, so the list grows page by page.
                        GlobalScope.launch {
                            if (videoIsLoading) return@launch
                            videoIsLoading = true

                            val type = 8

                            val r = HttpUtil.getVideo(type)
                            if (r == null) {
                                launch (Dispatchers.Main){
                                    mContext?.toast("无法获取数据，请检查网络")
                                    videoIsLoading = false
                                }
                            } else {
                                GlobalScope.launch(Dispatchers.Main) {
                                    if (r.code == 1) {
                                        mLanqiuAdapter?.addItem(r.data)
                                    } else {
                                        mContext?.toast(r.msg)
                                    }
                                    videoIsLoading = false
                                }
                            }
                        }
                    }
                }
            })
            // Publishes this RecyclerView through the companion object so it can be reached
            // without this fragment instance.
            mLanqiuRecyclerView = this
            val refreshLayout = view.findViewById<SwipeRefreshLayout>(R.id.refreshLayout)
            refreshLayout.setColorSchemeColors(Color.RED, Color.YELLOW)
            refreshLayout.setOnRefreshListener {
                GlobalScope.launch {
                    // If a load is already running, the spinner is stopped at once and no request
                    // is made.
                    if (videoIsLoading) {
                        launch(Dispatchers.Main) { refreshLayout.isRefreshing = false }
                        return@launch
                    }
                    videoIsLoading = true
                    val type = 8

                    val r = HttpUtil.getVideo(type)
                    if (r == null) {
                        launch (Dispatchers.Main) {
                            mContext?.toast("无法获取数据，请检查网络")
                            videoIsLoading = false
                            refreshLayout.isRefreshing=false
                        }
                    } else {
                        GlobalScope.launch(Dispatchers.Main) {
                            if (r.code == 1) {
                                // Refresh replaces all items instead of appending.
                                mLanqiuAdapter?.setItems(r.data.toMutableList())
                            } else {
                                mContext?.toast(r.msg)
                            }
                            // The spinner stops whether or not the request succeeded.
                            refreshLayout.isRefreshing=false
                            videoIsLoading = false
                        }
                    }
                }
            }
        }
        return view
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        mContext = context
        // The listener captures the attaching context, which it later uses as the source of the
        // VideoActivity intent.
        mListener = MainFragmentListener(context)
    }

    override fun onDetach() {
        super.onDetach()
        mListener = null
    }

    interface OnListFragmentInteractionListener {
        fun onListFragmentInteraction(item: Video)
    }

    /**
     * Declared inner so it can call the fragment's startActivity.
     */
    inner class MainFragmentListener(private val mContext: Context?) :
        OnListFragmentInteractionListener {
        override fun onListFragmentInteraction(item: Video) {
            val intent = Intent(mContext, VideoActivity::class.java)
            // The position is the item's index in the shared adapter's list. indexOf gives -1 when
            // no equal item is found.
            val position = mLanqiuAdapter!!.items.indexOf(item)
            val bundle = Bundle()
            bundle.putInt("position", position)
            // The type matches the value passed to HttpUtil.getVideo in every load of this
            // fragment.
            bundle.putInt("type", 8)
            intent.putExtras(bundle)
            startActivity(intent)
        }
    }

    companion object {
        /**
         * Companion fields are shared by all instances and stay set after the fragment's view or
         * instance is gone.
         */
        var mLanqiuAdapter: MyLanqiuItemRecyclerViewAdapter? = null

        var mLanqiuRecyclerView: RecyclerView? = null
    }
}

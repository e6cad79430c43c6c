/*
 * Shows a two-column staggered grid of Video items from HttpUtil.getVideo, loading a page when the
 * view is created, appending a page when scrolling stops near the end, and replacing all items on
 * swipe-to-refresh. Each fetch runs in a GlobalScope coroutine and switches to Dispatchers.Main to
 * touch the adapter, toasts or the refresh spinner. The videoIsLoading flag is shared by all three
 * paths, so a fetch starts only while it is false, and it is cleared on the main thread once a
 * result is handled. Item clicks go through MainFragmentListener, which opens VideoActivity with
 * the clicked item's position.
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
import com.prirono.yundong.adapter.MyMeinvItemRecyclerViewAdapter
import com.prirono.yundong.data.Video
import com.prirono.yundong.util.HttpUtil
import com.zyyoona7.extensions.isNetworkConnected
import com.zyyoona7.extensions.toast

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

import org.jetbrains.anko.alert

/**
 * A fragment representing a list of items.
 */
class MeinvPageFragment : Fragment() {
    /**
     * Set in onAttach and read inside coroutines; every use checks it for null before showing a
     * message.
     */
    private var mContext: Context? = null
    /**
     * Set to true before calling HttpUtil.getVideo and reset on the main thread after the result
     * is handled, so a trigger that arrives while it is true does nothing except stop the refresh
     * spinner.
     */
    var videoIsLoading = false
    /**
     * Span count of the layout manager, which also sets the size of the array that receives the
     * last visible positions.
     */
    private var mColumnCount = 2
    /**
     * Created in onAttach and cleared in onDetach; the adapter is only built while it is non-null.
     */
    private var mListener: OnListFragmentInteractionListener? = null

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.fragment_item_list, container, false)
        val recyclerView = view.findViewById<RecyclerView>(R.id.index_video_list)
        // When no network is reported an alert is shown, but the fetch below still runs.
        if (!isNetworkConnected) {
            if (this.mContext != null) {
                mContext!!.alert("网络异常，请检查").show()
            }
        }
        recyclerView.layoutManager = StaggeredGridLayoutManager(mColumnCount, StaggeredGridLayoutManager.VERTICAL)
        if (mListener != null) {
            // The adapter starts empty and goes into the companion field; if mListener is null,
            // the adapter already held there is reused by the assignment below.
            mMeinvAdapter = MyMeinvItemRecyclerViewAdapter(ArrayList(), mListener!!)
        }
        // Initial load: the request runs off the main thread and its result is posted to
        // Dispatchers.Main, where adapter and toast calls are made.
        GlobalScope.launch {
            if (!videoIsLoading) {
                videoIsLoading = true
                val result = HttpUtil.getVideo(11)
                // A null result counts as a failed request, and the flag is reset so a later
                // scroll or refresh can retry.
                if (result == null) {
                    launch(Dispatchers.Main) {
                        if (mContext != null) {
                            mContext!!.toast("无法获取数据，请检查网络")
                        }
                        videoIsLoading = false
                    }
                } else {
                    GlobalScope.launch(Dispatchers.Main) {
                        // Code 1 means success and the data is appended; any other code shows the
                        // returned msg instead.
                        if (result.code == 1) {
                            if (mMeinvAdapter != null) {
                                mMeinvAdapter!!.addItem(result.data)
                            }
                        } else {
                            if (mContext != null) {
                                mContext!!.toast(result.msg)
                            }
                        }
                        videoIsLoading = false
                    }
                }
            }
        }
        recyclerView.adapter = mMeinvAdapter
        recyclerView.addOnScrollListener(object:RecyclerView.OnScrollListener(){

            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                val manager = recyclerView.layoutManager as StaggeredGridLayoutManager?
                val itemCount: Int = recyclerView.adapter!!.itemCount
                val lastPositions = IntArray(manager!!.spanCount)
                manager.findLastVisibleItemPositions(lastPositions)
                val childCount = recyclerView.childCount
                // Highest last visible position across spans, since each column can end at a
                // different item; an empty array gives 0.
                val max: Int = lastPositions.max() ?: 0
                // Checked only when scrolling stops. Example: with 40 items, a last visible
                // position of 35 or more triggers a load, and childCount > 0 skips an empty list.
                if (newState==RecyclerView.SCROLL_STATE_IDLE){
                    // Load more when the list is scrolled near its end
                    if(max >= itemCount-5 && childCount > 0){
                        GlobalScope.launch {
                            if (!videoIsLoading) {
                                videoIsLoading = true
                                val result = HttpUtil.getVideo(11)
                                if (result == null) {
                                    launch(Dispatchers.Main) {
                                        if (mContext != null) {
                                            mContext!!.toast("无法获取数据，请检查网络")
                                        }
                                        videoIsLoading = false
                                    }
                                } else {
                                    GlobalScope.launch(Dispatchers.Main) {
                                        if (result.code == 1) {
                                            if (mMeinvAdapter != null) {
                                                mMeinvAdapter!!.addItem(result.data)
                                            }
                                        } else {
                                            if (mContext != null) {
                                                mContext!!.toast(result.msg)
                                            }
                                        }
                                        videoIsLoading = false
                                    }
                                }
                            }
                        }
                    }
                }
            }
        })
        // Stored in the companion field, which every instance of this fragment shares.
        mMeinvRecyclerView = recyclerView

        val refreshLayout:SwipeRefreshLayout = view.findViewById(R.id.refreshLayout)
        refreshLayout.setColorSchemeColors(Color.RED,Color.YELLOW)
        // Refresh replaces the items with setItems instead of appending, and the spinner is turned
        // off on every outcome.
        refreshLayout.setOnRefreshListener {
            GlobalScope.launch{
                if (!videoIsLoading) {
                    videoIsLoading = true
                    val result = HttpUtil.getVideo(11)
                    if (result == null) {
                        launch(Dispatchers.Main) {
                            if (mContext != null) {
                                mContext!!.toast("无法获取数据，请检查网络")
                            }
                            videoIsLoading = false
                            refreshLayout.isRefreshing = false
                        }
                    } else {
                        GlobalScope.launch(Dispatchers.Main) {
                            if (result.code == 1) {
                                if (mMeinvAdapter != null) {
                                    mMeinvAdapter!!.setItems(result.data.toMutableList())
                                }
                            } else {
                                if (mContext != null) {
                                    mContext!!.toast(result.msg)
                                }
                            }
                            refreshLayout.isRefreshing = false
                            videoIsLoading = false
                        }
                    }
                } else {
                    // A fetch is already running, so no request is made and only the spinner is
                    // stopped on the main thread.
                    launch(Dispatchers.Main) { refreshLayout.isRefreshing = false }
                }
            }
        }
        return view
    }

    override fun onAttach(context: Context?) {
        super.onAttach(context)
        mContext = context
        // A new listener is built on every attach, bound to the attaching context.
        mListener = MainFragmentListener(context)
    }

    override fun onDetach() {
        super.onDetach()
        // After detach the listener is null, so a later onCreateView would not build a new
        // adapter.
        mListener = null
    }

    /**
     * Callback for clicks on items of the list.
     */
    interface OnListFragmentInteractionListener {
        fun onListFragmentInteraction(item: Video)
    }

    companion object {
        /**
         * Shared by every instance; MainFragmentListener reads its items to find the clicked
         * item's position.
         */
        var mMeinvAdapter: MyMeinvItemRecyclerViewAdapter? = null
        var mMeinvRecyclerView: RecyclerView? = null
    }

    /**
     * An inner class, so it can call the enclosing fragment's startActivity.
     */
    inner class MainFragmentListener(private val mContext: Context?) :
        OnListFragmentInteractionListener {
        override fun onListFragmentInteraction(item: Video) {
            // indexOf relies on Video equality; an item not in the list gives -1, which is still
            // put in the bundle.
            val index: Int = mMeinvAdapter!!.items.indexOf(item)
            val intent = Intent(mContext, VideoActivity::class.java)
            val bundle = Bundle()
            bundle.putInt("position", index)
            // The same value 11 is passed to HttpUtil.getVideo in every fetch in this fragment.
            bundle.putInt("type", 11)
            intent.putExtras(bundle)
            this@MeinvPageFragment.startActivity(intent)
        }
    }
}

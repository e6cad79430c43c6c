/*
 * Shows a video list in a two-column vertical staggered grid and fills it from
 * HttpUtil.getVideo(9) on a background coroutine, handling each result on the main thread. The
 * first batch loads when the view is created, scrolling to within five items of the end appends
 * another batch, and swipe-to-refresh replaces the list. The videoIsLoading flag keeps these three
 * triggers from starting overlapping requests. onAttach must run before onCreateView so the click
 * listener exists when the adapter is built. The adapter and RecyclerView live in the companion
 * object, and a tapped item opens VideoActivity with its list position.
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
import com.prirono.yundong.adapter.MyDianjingItemRecyclerViewAdapter
import com.prirono.yundong.data.Video
import com.prirono.yundong.util.HttpUtil
import com.zyyoona7.extensions.isNetworkConnected
import com.zyyoona7.extensions.toast
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import org.jetbrains.anko.alert

/**
 * A fragment representing a list of Items.
 */
class DianjingPageFragment : Fragment() {
    /**
     * Span count passed to StaggeredGridLayoutManager, giving two columns.
     */
    private var mColumnCount = 2
    var mContext: Context? = null

    private var mListener: OnListFragmentInteractionListener? = null

    /**
     * Set on a background thread before a request and cleared on the main thread once its result
     * is handled; a trigger that finds it true returns without requesting.
     */
    var videoIsLoading=false

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.fragment_item_list, container, false)

        val recyclerView = view.findViewById<RecyclerView>(R.id.index_video_list)
        // Only shows an alert; the initial load below still runs.
        if(!isNetworkConnected()){
            mContext?.alert("网络异常，请检查")?.show()
        }
        // Set the adapter
        recyclerView.layoutManager = StaggeredGridLayoutManager(mColumnCount, StaggeredGridLayoutManager.VERTICAL)
        // If no listener has been set, no adapter is built here and mDianjingAdapter keeps
        // whatever value it already had.
        if (mListener != null) {
            mDianjingAdapter = MyDianjingItemRecyclerViewAdapter(ArrayList(), mListener)
        }
        GlobalScope.launch{
            //初始化把数据加进来
            if(videoIsLoading) return@launch
            videoIsLoading=true
            val videoList= HttpUtil.getVideo(9)
            // A null result is treated as a failed request; otherwise code 1 means success and any
            // other code shows the server's msg.
            if(videoList==null){
                launch(Dispatchers.Main){
                    mContext?.toast("无法获取数据，请检查网络")
                    videoIsLoading=false
                }
            }else
                GlobalScope.launch(Dispatchers.Main){
                    if(videoList.code==1){
                        mDianjingAdapter?.addItem(videoList.data)
                    }else{
                        mContext?.toast(videoList.msg)
                    }
                    videoIsLoading=false
                }
        }
        // The adapter is attached right after the load is launched; the results reach it later
        // through mDianjingAdapter on the main thread.
        recyclerView.adapter = mDianjingAdapter
        recyclerView.addOnScrollListener(object: RecyclerView.OnScrollListener() {

            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                val layoutManager = recyclerView.layoutManager as StaggeredGridLayoutManager?
                val adapter = recyclerView.adapter

                val totalItemCount = adapter!!.itemCount

                val childCount = recyclerView.childCount

                // Returns one last-visible position per span, so max picks the furthest. For
                // example, spans at 17 and 18 give 18, and with 20 items 18 >= 15 starts a load.
                val lastVisibleItemPosition = layoutManager!!.findLastVisibleItemPositions(IntArray(layoutManager.spanCount)).max() ?: 0
                // Loads only once scrolling has stopped and the list has children, so a single
                // fling triggers one check instead of one per frame.
                if (newState == RecyclerView.SCROLL_STATE_IDLE && lastVisibleItemPosition >= totalItemCount - 5 && childCount > 0) {
                    // 获取更多数据
                    GlobalScope.launch{
                        if(videoIsLoading) return@launch
                        videoIsLoading=true
                        val videoList= HttpUtil.getVideo(9)
                        if(videoList==null){
                            launch(Dispatchers.Main){
                                mContext?.toast("无法获取数据，请检查网络")
                                videoIsLoading=false
                            }
                        }else
                            GlobalScope.launch(Dispatchers.Main){
                                if(videoList.code==1){
                                    mDianjingAdapter?.addItem(videoList.data)
                                }else{
                                    mContext?.toast(videoList.msg)
                                }
                                videoIsLoading=false
                            }
                    }

                }
            }
        })
        // Published through the companion object so code outside this instance can reach the list.
        mDianjingRecyclerView = recyclerView

        val refreshLayout = view.findViewById<SwipeRefreshLayout>(R.id.refreshLayout)
        refreshLayout.setColorSchemeColors(Color.RED, Color.YELLOW)
        refreshLayout.setOnRefreshListener(object: SwipeRefreshLayout.OnRefreshListener{
            override fun onRefresh() {
                GlobalScope.launch{
                    // 下拉刷新，替换列表数据
                    if(videoIsLoading){
                        launch(Dispatchers.Main){ refreshLayout.isRefreshing=false }
                        return@launch
                    }
                    videoIsLoading=true
                    val videoList= HttpUtil.getVideo(9)
                    if(videoList==null){
                        launch(Dispatchers.Main){
                            mContext?.toast("无法获取数据，请检查网络")
                            videoIsLoading=false
                            refreshLayout.isRefreshing=false
                        }
                    }else
                        GlobalScope.launch(Dispatchers.Main){
                            if(videoList.code==1){
                                // Replaces the items, whereas the initial and scroll loads append.
                                mDianjingAdapter?.setItems(videoList.data.toMutableList())
                            }else{
                                mContext?.toast(videoList.msg)
                            }
                            // Runs whether the request succeeded or not, so the spinner always
                            // stops once a response arrives.
                            refreshLayout.isRefreshing=false
                            videoIsLoading=false
                        }
                }
            }

        })
        return view
    }


    /**
     * Stores the context used for toasts and alerts and creates the click listener that
     * onCreateView hands to the adapter.
     */
    override fun onAttach(context: Context?) {
        super.onAttach(context)
        mContext=context
        mListener=MainFragmentListener(context)
    }

    override fun onDetach() {
        super.onDetach()
        // Only the listener is cleared; mContext keeps the detached context.
        mListener = null
    }

    /**
     * Callback for clicks on items of the list.
     */
    interface OnListFragmentInteractionListener {
        fun onListFragmentInteraction(item: Video)
    }

    /**
     * These fields are shared by every instance of this fragment, so a newer view replaces the
     * older one's references.
     */
    companion object {
        var mDianjingRecyclerView: RecyclerView?=null
        var mDianjingAdapter: MyDianjingItemRecyclerViewAdapter?=null
    }
    inner class MainFragmentListener(private val mContext:Context?) : OnListFragmentInteractionListener{

        override fun onListFragmentInteraction(item: Video) {
            val intent=Intent(mContext, VideoActivity::class.java)
            // Looks the item up with indexOf, which compares by equals and gives -1 when the item
            // is not in the list.
            val position=mDianjingAdapter!!.items.indexOf(item)
            val bundle=Bundle()
            bundle.putInt("position",position)
            // The same 9 that this fragment passes to HttpUtil.getVideo.
            bundle.putInt("type", 9)
            intent.putExtras(bundle)
            startActivity(intent)
        }

    }

}

/*
 * Plays one video chosen on a list page. The caller passes a type and a position. The type selects
 * the matching page fragment's static adapter, and the position indexes into its items, so this
 * screen relies on that adapter still holding the list.
 */
package com.prirono.yundong

import android.net.Uri
import android.os.Bundle
import android.widget.TextView
import android.widget.VideoView

import androidx.appcompat.app.AppCompatActivity

import com.prirono.yundong.fragment.DianjingPageFragment
import com.prirono.yundong.fragment.GaoxiaoPageFragment
import com.prirono.yundong.fragment.LanqiuPageFragment
import com.prirono.yundong.fragment.MeinvPageFragment

class VideoActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // 列表页传来的type决定从哪个页面的adapter里取视频
        val adapter = when (intent.getIntExtra("type", 0)) {
            8 -> LanqiuPageFragment.mLanqiuAdapter
            9 -> DianjingPageFragment.mDianjingAdapter
            10 -> GaoxiaoPageFragment.mGaoxiaoAdapter
            11 -> MeinvPageFragment.mMeinvAdapter
            else -> null
        }
        // A missing position defaults to -1, and getOrNull turns it, or any index past the end,
        // into null, which closes the activity before any layout is set.
        val video = adapter?.items?.getOrNull(intent.getIntExtra("position", -1))
        if (video == null) {
            finish()
            return
        }
        setContentView(R.layout.activity_video)
        findViewById<TextView>(R.id.video_title).text = video.title
        val videoView = findViewById<VideoView>(R.id.video_view)
        videoView.setVideoURI(Uri.parse(video.url))
        videoView.start()
    }
}

/*
 * Hosts four tab pages in one container, plus a mine tab. Each tab id maps to a fragment
 * constructor, so every tab click builds a fresh fragment and replaces the container's content.
 * The selected state of the four tab views is updated first, so only the clicked one is
 * highlighted. The mine tab opens settings when a user is logged in and shows the login dialog
 * otherwise.
 */
package com.prirono.yundong

import android.content.Intent
import android.os.Bundle
import android.view.View

import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment

import com.prirono.yundong.fragment.DianjingPageFragment
import com.prirono.yundong.fragment.GaoxiaoPageFragment
import com.prirono.yundong.fragment.LanqiuPageFragment
import com.prirono.yundong.fragment.MeinvPageFragment
import com.prirono.yundong.util.DialogUtil

class MainActivity : AppCompatActivity() {
    /**
     * These are constructor references, not instances: showPage calls the lambda each time, so a
     * page is recreated on every switch rather than kept between tabs.
     */
    private val pages = mapOf<Int, () -> Fragment>(
        R.id.tab_lanqiu to ::LanqiuPageFragment,
        R.id.tab_dianjing to ::DianjingPageFragment,
        R.id.tab_gaoxiao to ::GaoxiaoPageFragment,
        R.id.tab_meinv to ::MeinvPageFragment
    )

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        for (tab in pages.keys) {
            findViewById<View>(tab).setOnClickListener { showPage(tab) }
        }
        // 我的：已登录进设置，未登录弹出登录框
        findViewById<View>(R.id.tab_mine).setOnClickListener {
            if (MyApplication.user != null) {
                startActivity(Intent(this, SettingActivity::class.java))
            } else {
                DialogUtil.loginDialog(this)
            }
        }
        // Runs on every onCreate, so after the activity is recreated the first tab's page replaces
        // whatever fragment was restored.
        showPage(R.id.tab_lanqiu)
    }

    private fun showPage(tab: Int) {
        for (id in pages.keys) {
            findViewById<View>(id).isSelected = id == tab
        }
        // getValue throws for an id missing from pages; only the map's own keys are passed in
        // here.
        supportFragmentManager.beginTransaction().replace(R.id.container, pages.getValue(tab)()).commit()
    }
}

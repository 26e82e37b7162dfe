/*
 * Tests the month-grid widget's view factory under Robolectric, using a real service instance.
 * Each test commits a comma-separated month string to the package preferences and then calls
 * onDataSetChanged. The count only changes after that call, so the order matters. It then inflates
 * the returned RemoteViews into a throwaway FrameLayout and checks texts, colors, drawable
 * resource ids and visibility. Tap wiring is read back from an internal view tag through
 * reflection, since RemoteViews exposes no public getter for it.
 */
package com.calsavik.pplcalendar

import android.content.ComponentName
import android.content.Intent
import android.graphics.Color
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.RemoteViews
import android.widget.RemoteViewsService.RemoteViewsFactory
import android.widget.TextView
import com.calsavik.pplcalendar.remoteviews.service.MonthCalendarGridWidgetService
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MonthCalendarGridWidgetServiceTest {
    private val service = Robolectric.buildService(MonthCalendarGridWidgetService::class.java).create().get()
    /**
     * An empty Intent is enough here; no test relies on extras passed to the factory.
     */
    private val factory: RemoteViewsFactory = service.onGetViewFactory(Intent())

    private fun load(monthDate: String) {
        // commit() writes synchronously, so the factory sees the new value as soon as
        // onDataSetChanged runs.
        SharedPreferencesHelper.getPreferences(service).edit().putString("widget_monthDate", monthDate).commit()
        factory.onDataSetChanged()
    }

    /**
     * Applying the views against a parent layout builds real Views whose properties can be
     * asserted.
     */
    private fun cell(position: Int): View = factory.getViewAt(position).apply(service, FrameLayout(service))

    private fun text(v: View, id: Int) = v.findViewById<TextView>(id)!!

    /**
     * The Robolectric shadow records which resource id the drawable was loaded from.
     */
    private fun resId(v: View, id: Int) = shadowOf(v.findViewById<ImageView>(id)!!.drawable).createdFromResId

    @Test
    fun hostBindsServiceAndShowsLoadingView() {
        factory.onCreate()
        val info = service.packageManager.getServiceInfo(ComponentName(service, MonthCalendarGridWidgetService::class.java), 0)
        // The manifest must guard the service with this permission, or the launcher cannot bind
        // it.
        assertEquals("android.permission.BIND_REMOTEVIEWS", info.permission)
        assertEquals("Loading", (factory.loadingView.apply(service, FrameLayout(service)) as TextView).text.toString())
        assertEquals(1, factory.viewTypeCount)
        // Item ids are the positions themselves, e.g. position 3 gives id 3.
        assertEquals(3L, factory.getItemId(3))
    }

    @Test
    fun loadsNonBlankEntriesAndKeepsThemOnBlankPreference() {
        factory.onCreate()
        assertEquals(0, factory.count)
        // The empty entry between the commas and the space-only entry are dropped, leaving 2
        // cells.
        load("1:1:a:0:false:false:0,, ,2:1:b:0:false:false:0,")
        assertEquals(2, factory.count)
        // A blank preference does not clear the cells already loaded, so the count stays 2.
        load(" ")
        assertEquals(2, factory.count)
    }

    @Test
    fun drawsDayCells() {
        // The fourth entry has only two fields, to test how a short record is drawn.
        load("15:1:初五:0:false:false:0,16:1:春节:1:true:true:2,1:2:初一:3:true:false:1,9:1")
        val plain = cell(0)
        assertEquals("15", text(plain, R.id.tv_title).text.toString())
        assertEquals("初五", text(plain, R.id.tv_content).text.toString())
        assertEquals(Color.parseColor("#333333"), text(plain, R.id.tv_title).currentTextColor)
        assertEquals(Color.parseColor("#36935A"), text(plain, R.id.tv_content).currentTextColor)
        assertEquals(R.drawable.month_calendar_nor_bg, resId(plain, R.id.iv_content))
        assertEquals(R.drawable.mont_calendar_holiday_nor_bg, resId(plain, R.id.iv_holiday_bg))
        assertEquals("", text(plain, R.id.tv_holiday_content).text.toString())
        assertEquals(View.GONE, plain.findViewById<View>(R.id.top)!!.visibility)
        assertEquals(View.GONE, plain.findViewById<View>(R.id.bottom)!!.visibility)

        val selected = cell(1)
        assertEquals(Color.WHITE, text(selected, R.id.tv_title).currentTextColor)
        assertEquals(Color.WHITE, text(selected, R.id.tv_content).currentTextColor)
        assertEquals(R.drawable.month_calendar_select_bg, resId(selected, R.id.iv_content))
        assertEquals(R.drawable.mont_calendar_holiday_rest_bg, resId(selected, R.id.iv_holiday_bg))
        assertEquals("休", text(selected, R.id.tv_holiday_content).text.toString())

        val otherMonth = cell(2)
        assertEquals(Color.parseColor("#80D03E3F"), text(otherMonth, R.id.tv_title).currentTextColor)
        assertEquals(Color.parseColor("#80777777"), text(otherMonth, R.id.tv_content).currentTextColor)
        assertEquals(R.drawable.mont_calendar_holiday_work_bg, resId(otherMonth, R.id.iv_holiday_bg))
        assertEquals("班", text(otherMonth, R.id.tv_holiday_content).text.toString())

        // The short record gives an empty title and no content drawable.
        val short = cell(3)
        assertEquals("", text(short, R.id.tv_title).text.toString())
        assertEquals(null, short.findViewById<ImageView>(R.id.iv_content)!!.drawable)

        // With 35 cells, the last cell (index 34) shows both its top and bottom views.
        load(List(35) { "$it:1:x:1:false:false:0" }.joinToString(","))
        val full = cell(34)
        assertEquals(View.VISIBLE, full.findViewById<View>(R.id.top)!!.visibility)
        assertEquals(View.VISIBLE, full.findViewById<View>(R.id.bottom)!!.visibility)
    }

    @Test
    fun cellsCarryTheirPositionForTaps() {
        load("1:1:a:0:false:false:0,2:1:b:0:false:false:0")
        val rv = factory.getViewAt(1)
        // The non-public addFlags is called through reflection with value 2 before the views are
        // applied. The applied view then carries the fill-in response tag read below.
        RemoteViews::class.java.getDeclaredMethod("addFlags", Int::class.java).invoke(rv, 2)
        val fl = rv.apply(service, FrameLayout(service)).findViewById<View>(R.id.fl_content)!!
        // The tag key is the internal fillInIntent view id, found by reflection.
        val tagId = Class.forName("com.android.internal.R\$id").getField("fillInIntent").getInt(null)
        val response = fl.getTag(tagId) as RemoteViews.RemoteResponse
        val options = response.javaClass.getMethod("getLaunchOptions", View::class.java).invoke(response, fl)
        val intent = (options as android.util.Pair<*, *>).first as Intent
        // The fill-in intent carries the cell's position under this extra, here 1 for the second
        // cell.
        assertEquals(1, intent.getIntExtra("com.calsavik.pplcalendar.COLLECTION_VIEW_ACTION", -1))
    }
}

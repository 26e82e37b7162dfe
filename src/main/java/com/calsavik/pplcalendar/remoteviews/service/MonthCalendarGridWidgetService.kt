/*
 * Supplies the cells of a home-screen widget's month grid. The service hands the host a factory,
 * and the factory reads a comma-separated day string saved under "widget_monthDate" in shared
 * preferences. It splits that string into entries and turns each colon-separated entry into one
 * cell's RemoteViews, setting its text, colors, background and badge. onCreate parses whatever
 * monthDate holds, which is null at first, so the list starts empty. Each cell puts its list index
 * into a fill-in intent, so a tap tells the grid's pending-intent template which day was chosen.
 */
package com.calsavik.pplcalendar.remoteviews.service

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.view.View
import android.widget.RemoteViews
import android.widget.RemoteViewsService
import com.calsavik.pplcalendar.R
import com.calsavik.pplcalendar.SharedPreferencesHelper

class MonthCalendarGridWidgetService : RemoteViewsService() {
    /**
     * A new factory is built for each request and keeps the intent it was given.
     */
    override fun onGetViewFactory(intent: Intent?): RemoteViewsFactory {
        return GridRemoteViewsFactory(this, intent)
    }

    inner class GridRemoteViewsFactory(private val context: Context, intent: Intent?) :
        RemoteViewsFactory {
        private var intent: Intent? = null
        /**
         * Holds the raw comma-separated day list, and stays null until onDataSetChanged finds a
         * non-blank saved value.
         */
        private var monthDate: String? = null
        /**
         * Is true only when exactly 35 entries were parsed, and decides whether getViewAt shows
         * the top and bottom views.
         */
        private var fullMonth = false
        private var dayList: MutableList<String> = ArrayList()
        private val loadingView: RemoteViews
        /**
         * Rebuilds dayList from monthDate and skips blank pieces, so "a,,b," gives two entries.
         * Then it sets fullMonth: 35 entries give true, while 42 or 28 give false.
         */
        private fun loadDays() {
            dayList.clear()
            if (!monthDate.isNullOrBlank()) {
                val strDay = monthDate?.split(",")
                if (!strDay.isNullOrEmpty()) {
                    for (day in strDay) {
                        if (day.isNotBlank()) {
                            dayList.add(day)
                        }
                    }
                }
            }
            fullMonth = dayList.size == 35
        }


        init {
            this.intent = intent
            // The loading view is built once here and then returned on every getLoadingView call.
            loadingView = RemoteViews(context.packageName, R.layout.widget_load_view)
        }

        override fun onCreate() {
            loadDays()
        }

        //widget更新时会调用此方法刷新数据
        override fun onDataSetChanged() {
            val savedMonthDate = SharedPreferencesHelper.getPreferences(context)
                .getString("widget_monthDate", "")
            // A missing or blank saved value keeps the previous list instead of clearing the grid.
            if (!savedMonthDate.isNullOrBlank()) {
                this.monthDate = savedMonthDate
                loadDays()
            }
        }

        override fun onDestroy() {
            dayList.clear()
        }

        override fun getCount(): Int {
            return dayList.size
        }

        /**
         * Fields by index are: 0 title text, 1 a dimming code, 2 content text, 3 content color
         * code, 4 red title flag, 5 selected flag, 6 badge code. An entry with fewer than 7 fields
         * gets the bare layout, but still its visibility and click intent.
         */
        override fun getViewAt(position: Int): RemoteViews {

            // 使用RemoteViews定义GridView的item布局
            val rv = RemoteViews(context.packageName, R.layout.widget_month_day_calendar)
            val strItemDay = dayList[position].split(":")
            if (strItemDay.isNotEmpty()) {
                if (strItemDay.size >= 7) {
                    rv.setTextViewText(R.id.tv_title, strItemDay[0])
                    rv.setTextViewText(R.id.tv_content, strItemDay[2])
                    // Codes other than "0" and "2" use full-opacity colors. "0" and "2" use the
                    // same hues with an 80 alpha prefix, which is about half opacity.
                    if (strItemDay[1] != "0" && strItemDay[1] != "2") {
                        if (strItemDay[4] == "true") {
                            rv.setTextColor(R.id.tv_title, Color.parseColor("#D03E3F"))
                        } else {
                            rv.setTextColor(R.id.tv_title, Color.parseColor("#333333"))
                        }
                        // Code "0" makes the content green, "3" makes it grey, and any other value
                        // makes it red.
                        if (strItemDay[3] == "0") {
                            rv.setTextColor(R.id.tv_content, Color.parseColor("#36935A"))
                        } else if (strItemDay[3] == "3") {
                            rv.setTextColor(R.id.tv_content, Color.parseColor("#777777"))
                        } else {
                            rv.setTextColor(R.id.tv_content, Color.parseColor("#D03E3F"))
                        }
                    } else {
                        if (strItemDay[4] == "true") {
                            rv.setTextColor(R.id.tv_title, Color.parseColor("#80D03E3F"))
                        } else {
                            rv.setTextColor(R.id.tv_title, Color.parseColor("#80333333"))
                        }
                        if (strItemDay[3] == "0") {
                            rv.setTextColor(R.id.tv_content, Color.parseColor("#8036935A"))
                        } else if (strItemDay[3] == "3") {
                            rv.setTextColor(R.id.tv_content, Color.parseColor("#80777777"))
                        } else {
                            rv.setTextColor(R.id.tv_content, Color.parseColor("#80D03E3F"))
                        }
                    }
                    // This runs after the color steps above, so a selected cell's white text
                    // overrides them.
                    if (strItemDay[5] == "true") {
                        rv.setImageViewResource(
                            R.id.iv_content,
                            R.drawable.month_calendar_select_bg
                        )
                        rv.setTextColor(R.id.tv_title, Color.WHITE)
                        rv.setTextColor(R.id.tv_content, Color.WHITE)
                    } else {
                        rv.setImageViewResource(R.id.iv_content, R.drawable.month_calendar_nor_bg)
                    }

                    // Code "1" shows the work badge with 班, "2" shows the rest badge with 休, and
                    // any other value shows the plain badge with no text.
                    if (strItemDay[6] == "1") {
                        rv.setImageViewResource(
                            R.id.iv_holiday_bg,
                            R.drawable.mont_calendar_holiday_work_bg
                        )
                        rv.setTextViewText(R.id.tv_holiday_content, "班")
                    } else if (strItemDay[6] == "2") {
                        rv.setImageViewResource(
                            R.id.iv_holiday_bg,
                            R.drawable.mont_calendar_holiday_rest_bg
                        )
                        rv.setTextViewText(R.id.tv_holiday_content, "休")
                    } else {
                        rv.setImageViewResource(
                            R.id.iv_holiday_bg,
                            R.drawable.mont_calendar_holiday_nor_bg
                        )
                        rv.setTextViewText(R.id.tv_holiday_content, "")
                    }
                }
            }
            // Only a 35-entry month shows the top and bottom views. Other counts collapse them
            // with GONE.
            if (fullMonth) {
                rv.setViewVisibility(R.id.top, View.VISIBLE)
                rv.setViewVisibility(R.id.bottom, View.VISIBLE)
            } else {
                rv.setViewVisibility(R.id.top, View.GONE)
                rv.setViewVisibility(R.id.bottom, View.GONE)
            }

            // ！！这部分不能少，这里是用来传递item的点击事件
            val fillInIntent = Intent()
            // On a click, this position is merged into the template intent. It indexes dayList, so
            // the receiver reads the same order as the saved string.
            fillInIntent.putExtra("com.calsavik.pplcalendar.COLLECTION_VIEW_ACTION", position)
            rv.setOnClickFillInIntent(R.id.fl_content, fillInIntent)
            return rv
        }

        override fun getLoadingView(): RemoteViews {
            return loadingView
        }

        override fun getViewTypeCount(): Int {
            return 1
        }

        /**
         * The position is used as the ID. Together with hasStableIds returning true, this lets the
         * host match cells by index across refreshes.
         */
        override fun getItemId(position: Int): Long {
            return position.toLong()
        }

        override fun hasStableIds(): Boolean {
            return true
        }
    }
}

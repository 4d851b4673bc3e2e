package com.cysator.app.data

import java.util.Calendar
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class SignScheduleTest {
    @Test fun vietnameseDayWinsOverEnglishThuAndRangeStartIsTaken() {
        // "THỨ 7" is Saturday, not Thursday; the range "19-22H" starts at 19:00.
        assertEquals(SignSchedule(Calendar.SATURDAY, 19, 0), SignSchedule.parse(listOf("CẤM ĐỖ XE", "Thứ 7 19-22h")))
    }

    @Test fun sundayAndMinutes() {
        assertEquals(SignSchedule(Calendar.SUNDAY, 6, 30), SignSchedule.parse(listOf("Chủ nhật 6:30-9:00")))
    }

    @Test fun weekdayRangeIsNoHour() {
        // The days "T2-T6" come before the hours; the range starts on Monday at 7:00.
        assertEquals(SignSchedule(Calendar.MONDAY, 7, 0), SignSchedule.parse(listOf("Cấm đỗ T2-T6 7h-9h")))
        assertEquals(SignSchedule(Calendar.MONDAY, 7, 0), SignSchedule.parse(listOf("Thứ 2 - Thứ 6 7h-9h")))
    }

    @Test fun englishDayWithPm() {
        assertEquals(SignSchedule(Calendar.FRIDAY, 19, 0), SignSchedule.parse(listOf("No parking Fri 7pm-10pm")))
    }

    @Test fun noDayOrNoTimeGivesNull() {
        assertNull(SignSchedule.parse(listOf("7H-9H")))
        assertNull(SignSchedule.parse(listOf("MONDAY")))
    }
}

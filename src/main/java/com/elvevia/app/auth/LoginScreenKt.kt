package com.elvevia.app.auth

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.elvevia.app.ui.theme.Brand

import java.time.LocalDate

@Composable
internal fun BrandField(
    value: String,
    onValueChange: (String) -> Unit,
    placeholder: String,
    icon: androidx.compose.ui.graphics.vector.ImageVector,
    keyboardType: KeyboardType,
    modifier: Modifier,
) {
    // This one flag sets the border width, border colour and icon tint, and is updated by
    // onFocusChanged below.
    var focused by remember { mutableStateOf(false) }
    Row(
        modifier = modifier
            .height(52.dp)
            .clip(RoundedCornerShape(14.dp))
            .background(Brand.fieldBg)
            .border(
                if (focused) 1.5.dp else 1.dp,
                if (focused) Brand.teal else Brand.border,
                RoundedCornerShape(14.dp),
            )
            .padding(horizontal = 14.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(
            icon,
            contentDescription = null,
            modifier = Modifier.size(20.dp),
            tint = if (focused) Brand.teal else Brand.textSecondary,
        )
        Spacer(Modifier.width(10.dp))
        Box(modifier = Modifier.weight(1f)) {
            // The Box draws the placeholder under the text field, and it is shown only while the
            // value is empty.
            if (value.isEmpty()) {
                Text(placeholder, color = Color(0xFF9AA7B0), fontSize = 16.sp)
            }
            BasicTextField(
                value = value,
                onValueChange = onValueChange,
                modifier = Modifier
                    .fillMaxWidth()
                    .onFocusChanged { focused = it.isFocused },
                singleLine = true,
                textStyle = TextStyle(color = Brand.navy, fontSize = 16.sp),
                keyboardOptions = KeyboardOptions(keyboardType = keyboardType),
            )
        }
    }
}

// Counts from the last day of the birth month, so the age is never overstated.
internal fun conservativeAge(year: Int, month: Int, today: LocalDate): Int {
    // Taking the last day of the month means someone born in March 2010 is still 13 on 2024-03-15,
    // because the end date is 2010-03-31. YearMonth.of throws DateTimeException when the month is
    // outside 1–12.
    val birth = java.time.YearMonth.of(year, month).atEndOfMonth()
    // A birth month that ends after today gives 0 instead of a negative age.
    if (birth.isAfter(today)) return 0
    return java.time.Period.between(birth, today).years
}

/**
 * Branches are tested in order, so each band covers its range up to the next bound. Only the adult
 * band passes false as the last argument.
 */
internal fun ageBand(age: Int): AgeBand = when {
    age < 8 -> AgeBand("8 岁以下", "每天默认 40 分钟，22:00–06:00 夜间休息", Brand.gold, true)
    age < 14 -> AgeBand("8–13 岁", "每天默认 60 分钟，22:00–06:00 夜间休息", Brand.teal, true)
    age < 16 -> AgeBand("14–15 岁", "每天默认 90 分钟，22:00–06:00 夜间休息", Brand.teal, true)
    age < 18 -> AgeBand("16–17 岁", "每天默认 120 分钟，22:00–06:00 夜间休息", Brand.teal, true)
    else -> AgeBand("成年", "不限学习时长，可随时自己安排", Brand.mint, false)
}

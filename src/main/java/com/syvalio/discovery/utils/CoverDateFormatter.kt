/*
 * Turns a cover's stored sort date into a display title driven by a pipe-separated format spec.
 * The first segment is a date pattern whose %@ marks become quoted %s, so SimpleDateFormat leaves
 * them as literals. Each later segment yields one value for those %s slots: either a localized
 * season string from an S: token, or the date shifted by a signed day, month or year offset and
 * then formatted. An unparseable date, an unknown token, a malformed segment or a formatting error
 * returns fallbackTitle instead.
 */
package com.syvalio.discovery.utils

import android.content.Context
import com.syvalio.discovery.R
import timber.log.Timber
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

object CoverDateFormatter {
    @JvmStatic
    fun formatCoverDate(context: Context, fallbackTitle: String?, coverSortDate: String, coverDateFormat: String): String? {

        // For "%@ yyyy|S:season_spring" this yields ["%@ yyyy", "S:season_spring"]. The date
        // pattern becomes "'%s' yyyy", formats to "%s 2020", and then gets the season_spring
        // string substituted.
        val formats = Regex(pipeRegex).split(coverDateFormat)

        // replace NSString placeholders with Java ones
        val objcizeFormat = formats[0].replace(objcPlaceholder, quotedPlaceholder)

        // parse the stored sort date for this cover
        val date = parseDate(coverSortDate) ?: return fallbackTitle

        // build the list of formatted strings
        val formattedStrings = ArrayList<String>()

        // iterate through components asking for string values at the specified offsets
        for (index in 1 until formats.size) {
            val part = formats[index]
            if (part.startsWith(resourcePrefix)) {
                // Drops the "S:" prefix and lowercases, so "S:Season_Spring" still finds
                // season_spring, while an unknown token aborts with fallbackTitle.
                val lookUp = part.substring(2).toLowerCase()
                val seasonResId = seasonResIds[lookUp]
                val seasonString = if (seasonResId == null) {
                    Timber.d("Unrecognized resource token: %s", lookUp)
                    null
                } else {
                    context.getString(seasonResId)
                }
                if (seasonString == null) {
                    return fallbackTitle
                }
                formattedStrings.add(seasonString)
            } else {
                // parse apple format specifier
                val componentParts = Regex(colonRegex).split(part)
                if (componentParts.size != 2) {
                    return fallbackTitle
                }
                val singleDateComponent = componentParts[0]
                val componentFormat = componentParts[1]

                // A left side that is not d, M or y followed by a sign and digits adds no value.
                // If that leaves fewer values than %s slots, String.format throws and the final
                // catch returns fallbackTitle.
                if (Regex(offsetPattern).matches(singleDateComponent)) {
                    // matched, so the first two characters are the calendar field and the sign
                    val calendarComponent = singleDateComponent[0]
                    val plusMinusCharacter = singleDateComponent[1]
                    // The regex guarantees digits, but a number past Int range throws and is
                    // treated as offset 0.
                    val magnitude: Int = try {
                        Integer.parseInt(singleDateComponent.substring(2))
                    } catch (e: Exception) {
                        Timber.e(e)
                        0
                    }
                    val offset = if (plusMinusCharacter == minusChar)
                        magnitude * -1
                    else
                        magnitude

                    // now treat components differently
                    val calendarInt = when (calendarComponent) {
                        monthChar -> Calendar.MONTH
                        yearChar -> Calendar.YEAR
                        else -> Calendar.DAY_OF_MONTH
                    }

                    val calendar = Calendar.getInstance()
                    calendar.time = date
                    // Calendar.add carries into larger fields, so 2020-12-15 with M+1 becomes
                    // 2021-01-15, which "MMMM" renders as January in the default locale.
                    calendar.add(calendarInt, offset)
                    try {
                        // add this component to the final list
                        val mdSdf = SimpleDateFormat(componentFormat)
                        val mdString = mdSdf.format(calendar.time)
                        formattedStrings.add(mdString)
                    } catch (illegalArgumentException: IllegalArgumentException) {
                        Timber.e(illegalArgumentException)
                        return fallbackTitle
                    }

                }
            }
        }
        //use our fallback title
        if (objcizeFormat == "null") {
            return fallbackTitle
        } else try {
            // The date pattern is formatted first and the values are substituted after, so season
            // words are never read as pattern letters.
            val md = SimpleDateFormat(objcizeFormat).format(date)
            // get the final, formatted date
            val jcizeFinalFormat = md.replace(quotedPlaceholder, placeholder)
            val finalDateString = String.format(jcizeFinalFormat, *formattedStrings.toTypedArray<String>())
            return finalDateString
        } catch (ex: Exception) {
            Timber.d(ex)
            return fallbackTitle
        }

    }

    //returns null or a date
    @JvmStatic
    fun parseDate(coverSortDate: String): Date? {
        var format: SimpleDateFormat
        // sort out which format (sort date dependent) to interpret
        if (coverSortDate.length == dateFormat.length) {
            format = SimpleDateFormat(dateFormat, Locale.US)
        } else { // otherwise treat it as a timestamp
            format = SimpleDateFormat(dateTimeFormat, Locale.US)
        }

        try {
            return format.parse(coverSortDate)
        } catch (e: ParseException) {
            Timber.d(e)
        }

        return null
    }

    private const val pipeRegex = "\\|"
    private const val colonRegex = "\\:"
    private const val resourcePrefix = "S:"
    private const val offsetPattern = "[dMy][\\-\\+]\\d+"
    private const val objcPlaceholder = "%@"
    private const val placeholder = "%s"
    private const val quotedPlaceholder = "'%s'"
    private const val dayChar = 'd'
    private const val monthChar = 'M'
    private const val yearChar = 'y'
    private const val minusChar = '-'
    private const val dateTimeFormat = "yyyy-MM-dd HH:mm:ss zzz"
    private const val dateFormat = "yyyy-MM-dd"
    private const val springKey = "season_spring"
    private const val summerKey = "season_summer"
    private const val fallKey = "season_fall"
    private const val winterKey = "season_winter"
    private const val autumnKey = "season_autumn"
    private const val earlySpringKey = "season_early_spring"
    private const val earlySummerKey = "season_early_summer"
    private const val earlyFallKey = "season_early_fall"
    private const val earlyWinterKey = "season_early_winter"
    private const val earlyAutumnKey = "season_early_autumn"
    private const val midKey = "mid"
    /**
     * Keys are the lowercased text after "S:", and "mid" maps to the season_middle string.
     */
    private val seasonResIds = hashMapOf<String, Int>(
            springKey to R.string.season_spring,
            summerKey to R.string.season_summer,
            fallKey to R.string.season_fall,
            winterKey to R.string.season_winter,
            autumnKey to R.string.season_autumn,
            earlySpringKey to R.string.season_early_spring,
            earlySummerKey to R.string.season_early_summer,
            earlyFallKey to R.string.season_early_fall,
            earlyWinterKey to R.string.season_early_winter,
            earlyAutumnKey to R.string.season_early_autumn,
            midKey to R.string.season_middle
    )
}

/*
 * Converts Gregorian dates to Jalali ones through a day count. toJulianDay maps a Gregorian date
 * to a number and fromJulianDay maps it back. getYearInfo walks yearStarts to find a Jalali year's
 * leap state and the March day on which that year starts. fromGregorian joins all three, while
 * ofDate and today either keep the Gregorian fields or convert them.
 */
package app.core;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Locale;

public final class JalaliDate {
	public final int year;
	public final int month;
	public final int day;

	public JalaliDate(int year, int month, int day) {
		this.year = year;
		this.month = month;
		this.day = day;
	}

	// Converts a julian day number to a gregorian {year, month, day}.
	public static int[] fromJulianDay(long jdn) {
		int[] result = new int[3];
		long j = jdn * 4L;
		long j2 = (j + 183187720L) / 146097L * 3L / 4L * 4L + (139361631L + j) - 3908L;
		long i = mod(j2, 1461L) / 4L * 5L + 308L;
		long gd = mod(i, 153L) / 5L + 1L;
		int gm = (int) mod(i / 153L, 12L) + 1;
		long gy = j2 / 1461L - 100100L;
		// (8 - gm) / 6 is 1 for January and February and 0 for every other month; for example (8 -
		// 12) / 6 truncates to 0, so only those two months shift the year.
		result[0] = (int) ((8 - gm) / 6L + gy);
		result[1] = gm;
		result[2] = (int) gd;
		return result;
	}

	public static int daysInMonth(int year, int month, boolean jalaali) {
		if (jalaali) {
			if (month <= 6) return 31;
			// Month 12 gets 30 days only when getYearInfo's leap state is 0, and 29 otherwise; the
			// Gregorian branch asks GregorianCalendar, whose months are zero-based.
			if (month <= 11 || getYearInfo(year)[0] == 0) return 30;
			return 29;
		}
		return new GregorianCalendar(year, month - 1, 1).getActualMaximum(Calendar.DAY_OF_MONTH);
	}

	public static JalaliDate fromGregorian(int gy, int gm, int gd) {
		long jd = toJulianDay(gy, gm, gd);
		// This is the Gregorian year of the date; the Jalali year that starts in March of it is
		// that year minus 621.
		int gYear = fromJulianDay(jd)[0];
		int jy = gYear - 621;
		int[] info = getYearInfo(jy);
		long march = toJulianDay(gYear, 3, info[2]);
		// diff counts days since the Jalali new year's March day; a negative value means the date
		// still belongs to the previous Jalali year.
		long diff = jd - march;
		int jm;
		int jDay;
		if (diff >= 0) {
			// Days 0 to 185 fall in the six 31-day months: diff 40 gives month 40 / 31 + 1 = 2 and
			// day 40 % 31 + 1 = 10.
			if (diff <= 185) {
				jm = (int) (diff / 31) + 1;
				jDay = (int) mod(diff, 31) + 1;
				return new JalaliDate(jy, jm, jDay);
			}
			// Later days fill 30-day months starting at month 7, so diff 190 becomes 4, which
			// gives month 7, day 5.
			diff -= 186;
		} else {
			jy--;
			// Counts back into the previous year: diff -1 becomes 178, which gives month 12, day
			// 29, or day 30 when info[0] is 1.
			diff += 179;
			if (info[0] == 1) diff++;
		}
		jm = (int) (diff / 30) + 7;
		jDay = (int) mod(diff, 30) + 1;
		return new JalaliDate(jy, jm, jDay);
	}

	public static JalaliDate ofDate(int gy, int gm, int gd, boolean jalaali) {
		if (!jalaali) return new JalaliDate(gy, gm, gd);
		JalaliDate converted = fromGregorian(gy, gm, gd);
		return new JalaliDate(converted.year, converted.month, converted.day);
	}

	public static long toJulianDay(int gy, int gm, int gd) {
		long gYear = gy;
		long gMonth = gm;
		long gDay = gd;
		// keep is -1 for January and February and 0 for other months, since (3 - 8) / 6 truncates
		// to 0; mcat counts months from March, so January gives mod(1 + 9, 12) = 10.
		long keep = (gMonth - 8) / 6;
		long scale = ((gYear + keep + 100100) * 1461) / 4;
		long mcat = ((mod(gMonth + 9, 12) * 153) + 2) / 5;
		long jtot = scale + mcat + gDay - 34840408L;
		long ycat = (((gYear + 100100 + keep) / 100) * 3) / 4;
		return jtot - ycat + 752;
	}

	// Returns {leap state, gregorian year, march day of the jalali new year}.
	public static int[] getYearInfo(int jy) {
		int[] leapJ = yearStarts;
		int leapJi = leapJ[0];
		int march = 20;
		int leap = -14;
		int jump = 0;
		// Adds the leap days of each full span between consecutive yearStarts entries until the
		// span holding jy is reached; leapJi and jump are left as that span's start and length.
		for (int i = 1; i < leapJ.length; i++) {
			leapJi = leapJ[i - 1];
			int leapGx = leapJ[i];
			jump = leapGx - leapJi;
			if (jy < leapGx) break;
			leap += (jump / 33) * 8 + (int) ((mod(jump, 33)) / 4);
		}
		int jp = jy - leapJi;
		leap += (jp / 33) * 8 + (int) ((mod(jp, 33) + 3) / 4);
		boolean leapYear;
		long q, r;
		leapYear = mod(jump, 33) == 4 && (jump - jp) == 4;
		q = (jy + 621) / 4L;
		r = q - (((jy + 621) / 100L) + 1) * 3 / 4 - 150;
		march += (int) (leap + (leapYear ? 1 : 0) - r);
		int x = (jump - jp < 6) ? jp - jump + ((jump + 4) / 33) * 33 : jp;
		// Folds the position in the cycle into a leap state from 0 to 4: x = 0 stays 0, while x =
		// 32 wraps to mod(0 - 1, 4) = -1, which is then turned into 4.
		x = (int) mod(mod(++x, 33) - 1, 4);
		if (x == -1) x = 4;
		return new int[] {x, jy + 621, march
		};
	}

	/**
	 * A truncating remainder with the sign of a, the same as a % b: mod(-7, 4) = -3, and b = 0
	 * throws ArithmeticException.
	 */
	public static long mod(long a, long b) {
		return a - (a / b) * b;
	}

	public static String monthName(int month, boolean isJalali, boolean fa) {
		if (isJalali) {
			switch (month) {
				case 1: return fa ? "فروردین" : "Farvardin";
				case 2: return fa ? "اردیبهشت" : "Ordibehesht";
				case 3: return fa ? "خرداد" : "Khordad";
				case 4: return fa ? "تیر" : "Tir";
				case 5: return fa ? "مرداد" : "Mordad";
				case 6: return fa ? "شهریور" : "Shahrivar";
				case 7: return fa ? "مهر" : "Mehr";
				case 8: return fa ? "آبان" : "Aban";
				case 9: return fa ? "آذر" : "Azar";
				case 10: return fa ? "دی" : "Dey";
				case 11: return fa ? "بهمن" : "Bahman";
				default: return fa ? "اسفند" : "Esfand";
			}
		}
		switch (month) {
			case 1: return fa ? "ژانویه" : "January";
			case 2: return fa ? "فوریه" : "February";
			case 3: return fa ? "مارس" : "March";
			case 4: return fa ? "آوریل" : "April";
			case 5: return fa ? "مه" : "May";
			case 6: return fa ? "ژوئن" : "June";
			case 7: return fa ? "ژوئیه" : "July";
			case 8: return fa ? "اوت" : "August";
			case 9: return fa ? "سپتامبر" : "September";
			case 10: return fa ? "اکتبر" : "October";
			case 11: return fa ? "نوامبر" : "November";
			default: return fa ? "دسامبر" : "December";
		}
	}

	public static JalaliDate today(boolean isJalali) {
		Calendar c = Calendar.getInstance(Locale.getDefault());
		return ofDate(c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1, c.get(Calendar.DAY_OF_MONTH), isJalali);
	}

	public static final int[] yearStarts = {-61, 9, 38, 199, 426, 686, 756, 818, 1111, 1181, 1210, 1635, 2060, 2097, 2192, 2262, 2324, 2394, 2456, 3178};

	public int compareTo(JalaliDate other) {
		if (year != other.year) return Integer.compare(year, other.year);
		if (month != other.month) return Integer.compare(month, other.month);
		return Integer.compare(day, other.day);
	}

	public String format() {
		return year + "/" + month + "/" + day;
	}

	// The name a day's rows are stored and looked up under: "1403/1/9".
	@Override
	public String toString() {
		return format();
	}

	// Zero-padded, as "1403/01/09".
	public String toDisplayString() {
		return String.format(Locale.US, "%04d/%02d/%02d", year, month, day);
	}

	// A number that orders dates as compareTo does: 1403/1/9 gives 14030109.
	public int key() {
		return year * 10000 + month * 100 + day;
	}

	public boolean isSameDate(JalaliDate value) {
		// A null argument gives false instead of throwing.
		return value != null && (year == value.year && month == value.month && day == value.day);
	}
}
